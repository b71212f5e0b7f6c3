package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionSource.FetchSource;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Handles the click actions of campaign elements.
 */
public class PromotionClickHandler {


    /**
     * onPromotionSelected, onStep and onPreviousStep stand in for onClickHandled in their
     * branches; branches that do not return early end with onClickHandled.
     */
    public interface ClickCallback {
        void onPromotionSelected(String clickType);
        void onStep(long pressTime, String clickType);
        void onPreviousStep(long pressTime, String clickType);
        void onClickHandled(String clickType);
    }

    /**
     * clickType must be non-null. An exception anywhere after tracking is logged, and the callback
     * is not told.
     */
    public static void handlePromotionClick(long pressTime, String clickType, WMPromotionObject promotionObject, ClickCallback callback) {

        // Clicks made while simulating are not sent to CtaTracker but are still recorded in
        // CampaignManager below.
        if (!ConfigManager.getInstance().isSimulating()) {
            CtaTracker.getInstance().trackClick(promotionObject.getPromotionId(), clickType);
        }

        try {
            // The current promotion is cleared before any action runs.
            CampaignManager.getInstance().setCurrentPromotion((WMPromotionObject) null);

            final String promotionId = promotionObject.getPromotionId();

            CampaignManager.getInstance().recordClick(promotionId, clickType);
            CampaignManager.getInstance().recordClickTime(promotionId, pressTime);

            if (isSettingsAction(clickType)) {
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.addCategory(Intent.CATEGORY_DEFAULT);

                // Without an Application, the intent carries no package data.
                Application context = ABBI.getApp();
                if (context != null) {
                    i.setData(Uri.parse("package:" + context.getPackageName()));
                }
                // Started from the current activity with request code 0; nothing happens when no
                // activity is tracked.
                Activity a = InspectorManager.getInstance().getCurrentActivity();
                if (a != null) {
                    a.startActivityForResult(i, 0);
                }

            } else if (isPromotionAction(clickType)) {
                // Launcher campaigns pass LAUNCHER as the source, others LINKED_PROMOTION; the
                // package is empty when the object has no cls.
                FetchSource fetchSource = promotionObject.isLauncher() ? FetchSource.LAUNCHER : FetchSource.LINKED_PROMOTION;
                String prmPackage = promotionObject.getCls() != null ? promotionObject.getCls().getCtaPackage() : "";
                callback.onPromotionSelected(clickType);
                handleLinkedPromotion(clickType, fetchSource, promotionId, prmPackage);
                return;

            } else if (isNextSlideAction(clickType)) {
                Bundle bundle = new Bundle();
                bundle.putString("Slide", "Next");
                EventBus.getInstance().post("synotor.sdk.NAVIGATE_BUTTON_PRESSED", bundle);
                return;
            } else if (isPreviousSlideAction(clickType)) {
                Bundle bundle = new Bundle();
                bundle.putString("Slide", "Previous");
                EventBus.getInstance().post("synotor.sdk.NAVIGATE_BUTTON_PRESSED", bundle);
                return;
            } else if (isSafeStartAction(clickType)) {

                String prmPackage = promotionObject.getCls() != null ? promotionObject.getCls().getCtaPackage() : "";
                // Unlike the linked-campaign branch, this one falls through to onClickHandled
                // after handing off.
                handlePendingPromotion(clickType, FetchSource.SAFE_START, promotionId, prmPackage);
            } else if (isPreviousStepAction(clickType)) {
                callback.onPreviousStep(pressTime, clickType);
                return;
            } else if (isWalkthroughStepAction(clickType)) {
                callback.onStep(pressTime, clickType);
                return;
            } else if (isSubmitAction(clickType) || isCancelAction(clickType)) {
                // nothing to do for submit and cancel
            } else if (isCloseAction(clickType)) {
                // - close abbi keyboard
                KeyboardVisibilityWatcher.hideKeyboardOnMainThread();
            } else if (isNoneAction(clickType)) {
                return;
            } else if (isCustomAction(clickType)) {
                handleCustomAction(clickType);
            } else {
                // The fallback treats the whole string as a link; the lowercase form only feeds
                // the parse, and openUrl gets the original text with no package restriction.
                Uri uri = Uri.parse(clickType.toLowerCase()); // Entire link
                if (uri == null) {
                    return;
                }
                openUrl(clickType, null);
            }

            callback.onClickHandled(clickType);

        } catch (Exception e) {
            SdkLog.error("Could not process clk. error: %s", e.getMessage());
        }
    }

    /**
     * Ignored in edit state; otherwise the work is posted to the main thread, so the call returns
     * before the linked campaign appears.
     */
    public static void handleLinkedPromotion(String clickType, final FetchSource source, final String oldPromotionId, final String oldPackageName) {
        if (ConfigManager.getInstance().isEditState()) {
            SdkLog.debug("Do not handle linked promotion in edit state");
            return;
        }

        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // linked promotion id
                    String[] linkedClkPrmId = clickType.split("promotion/");
                    if (linkedClkPrmId.length <= 1) {
                        return;
                    }

                    final String newPromotionId = linkedClkPrmId[1];
                    WMPromotionObject linkedPromotion = CampaignManager.getInstance().getPromotionById(newPromotionId);

                    // While simulating, the segmentation repository's copy replaces the
                    // CampaignManager lookup, even when that lookup found one.
                    if (ConfigManager.getInstance().isSimulating()) {
                        linkedPromotion = SegmentationRepository.getInstance().getPromotionById(newPromotionId);
                    }

                    if (linkedPromotion == null) {
                        SdkLog.error("Couldn't find promotion by id for linked promotion. click-type: %s", clickType);
                        return;
                    }


                    SdkLog.info("Campaign %s was linked from campaign %s", newPromotionId, oldPromotionId);
                    // The new campaign's event data records which campaign and package it came
                    // from before it is shown.
                    linkedPromotion.getPromotionEventsData().setSourcePromotionId(oldPromotionId);

                    linkedPromotion.getPromotionEventsData().setSourcePackage(oldPackageName);

                    // Each hop through a linked campaign adds one to the source's link count, so a
                    // chain of A to B to C gives C a count of 2.
                    WMPromotionObject sourcePromotion = CampaignManager.getInstance().getPromotionById(oldPromotionId);
                    int sourceLinkCount = sourcePromotion != null ? sourcePromotion.getPromotionEventsData().getLinkCount() : 0;
                    linkedPromotion.getPromotionEventsData().setLinkCount(sourceLinkCount + 1);
                    KeyboardVisibilityWatcher.hideKeyboardOnMainThread();

                    PromotionManager promotionManager = PromotionManager.getInstance();
                    // The presenter is reset before it shows the linked campaign.
                    promotionManager.reset();
                    promotionManager.presentPromotion(linkedPromotion, source);

                } catch (Exception ex) {
                    SdkLog.error(ex.toString());
                }
            }
        });
    }

    /**
     * Empty URLs are ignored; a non-empty package restricts the view intent to that app.
     */
    public static void openUrl(String clkUrl, String prmPackage) {
        if (TextUtils.isEmpty(clkUrl)) {
            return;
        }

        try {
            Intent in = new Intent(Intent.ACTION_VIEW);
            in.setData(Uri.parse(clkUrl));
            // NEW_TASK is required because the activity is started from the Application context
            // rather than from an Activity.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (prmPackage != null && !prmPackage.isEmpty()) {
                in.setPackage(prmPackage);
            }

            Application application = ABBI.getApp();
            if (application != null) {
                application.startActivity(in);
            }
        } catch (ActivityNotFoundException e) {

            SdkLog.debug("ActivityNotFoundException. message: %s. stacktrace: %s", e.getMessage(), e.getStackTrace());
            if (clkUrl.startsWith("market://")) {
                if (clkUrl.startsWith("market://details")) {
                    clkUrl = clkUrl.replace("market://", "http://play.google.com/store/apps/");
                }
                if (clkUrl.startsWith("market://search")) {
                    clkUrl = clkUrl.replace("market://", "http://play.google.com/store/");
                }

                Intent in2 = new Intent(Intent.ACTION_VIEW);
                in2.setData(Uri.parse(clkUrl));
                in2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Application application = ABBI.getApp();
                if (application != null) {
                    application.startActivity(in2);
                }
            }
        }
    }

    public static boolean isSafeStartAction(String clickType) {
        return clickType.startsWith("abbi://safestart");
    }

    /**
     * Does nothing when PromotionUrl finds no campaign id. Otherwise it opens any deep link first,
     * limited to the link-action package, then triggers the campaign with PromotionUrl's delay.
     * Errors are logged at debug level only.
     */
    public static void handlePendingPromotion(String clickType, FetchSource from, String oldPromotionId, String packageName) {

        try {
            PromotionUrl promotionUrl = new PromotionUrl(clickType);
            if (promotionUrl.getPromotionId() == null) {
                return;
            }

            String deepLink = promotionUrl.getDeepLink();
            String deepLinkPackage = promotionUrl.getLinkAction();

            if (!TextUtils.isEmpty(deepLink)) {
                openUrl(deepLink, deepLinkPackage);
            }

            SdkLog.info("Campaign %s was linked from campaign %s with deep link %s", promotionUrl.getPromotionId(), oldPromotionId, promotionUrl.getDeepLink());

            PromotionManager.getInstance().triggerCampaign(promotionUrl.getPromotionId(), from, oldPromotionId, packageName, promotionUrl.getDelay());
        } catch (Exception error) {
            SdkLog.debug("ERR handlePendingPromotionAction. message: %s. stacktrace: %s", error.getMessage(), error.getStackTrace());
        }
    }

    public static boolean isWalkthroughStepAction(String clickType) {
        return clickType.startsWith("abbi://wt/step");
    }


    public static boolean isPreviousStepAction(String clickType) {
        return clickType.startsWith("abbi://wt/step/prev");
    }

    public static boolean isNextSlideAction(String clickType) {
        return clickType.startsWith("abbi://nextSlide");
    }

    public static boolean isPreviousSlideAction(String clickType) {
        return clickType.startsWith("abbi://previousSlide");
    }

    public static boolean isSettingsAction(String clickType) {
        return clickType.startsWith("abbi://settings");
    }

    public static boolean isPromotionAction(String clickType) {
        return clickType.startsWith("abbi://promotion");
    }

    public static boolean isCustomAction(String clickType) {
        return clickType.startsWith("abbi://custom");
    }

    /**
     * The text after custom/ is decoded into a JSON object by UiUtils and its url is opened. When
     * ctaInternalPackageEnabled is true, the intent is limited to ctaInternalPackage, or to the
     * host app's package when that is missing or empty. With the flag off, the package stays
     * empty, which openUrl treats as no restriction; a missing url gives empty text and nothing
     * opens.
     */
    public static void handleCustomAction(String clkUrl) {

        try {
            String[] custom = clkUrl.split("custom/");
            if (custom.length <= 1) {
                return;
            }

            JSONObject object = UiUtils.decodeBase64Json(custom[1]);

            String packageName = "";

            if (object != null) {
                boolean internalPackage = object.optBoolean("ctaInternalPackageEnabled", false);
                if (internalPackage) {
                    Application application = ABBI.getApp();
                    if (application != null) {
                        packageName = object.optString("ctaInternalPackage", application.getPackageName());
                        if (packageName.isEmpty()) {
                            packageName = application.getPackageName();
                        }
                    }

                }
                openUrl(object.optString("url"), packageName);
            }
        } catch (Exception e) {
            SdkLog.error("Error: %s", e.getMessage());
        }
    }

    /**
     * Submit and cancel share one branch in handlePromotionClick that only reaches onClickHandled.
     */
    public static boolean isCancelAction(String clickType) {
        return clickType.startsWith("abbi://cancel");
    }

    public static boolean isSubmitAction(String clickType) {
        return clickType.startsWith("abbi://submit");
    }

    /**
     * Close hides the keyboard on the main thread, then reports onClickHandled.
     */
    public static boolean isCloseAction(String clickType) {
        return clickType.startsWith("abbi://close");
    }

    public static boolean isNoneAction(String clickType) {
        return clickType.startsWith("abbi://none");
    }
}
