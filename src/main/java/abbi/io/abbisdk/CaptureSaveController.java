/*
 * Collects a name for a captured element, screen or walk-thru, sends it to the segmentations
 * service, and after success uploads the captured screenshots and moves to the next controller.
 * The first constructor shows a naming dialog whose Add button builds the payload with
 * buildReportJson and hands it to saveEdits; the second builds a walk-thru payload at once through
 * saveWalkThru. saveEdits stores the payload, update flag and screenshots in fields, so onResponse
 * can upload images and showRetryDialog can resend the same request. Results arrive through
 * onResponse and onError, which post their UI work to the main looper. captureType selects the
 * dialog, the JSON fields, the HTTP method and the follow-up screen.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;

import org.json.JSONObject;

public class CaptureSaveController extends FragmentController implements PromotionApi.ResponseListener {

    /**
     * Screenshot bytes by key; the key is a step id, an element key or a 1-based capture position,
     * depending on captureType (see onResponse). Each saveEdits call replaces this map.
     */
    public HashMap<String, byte[]> screenshots = new HashMap<>();
    /**
     * Screenshot upload base, built by saveEdits from the event manager's base URL, account id and
     * app id; null until the first save.
     */
    public String uploadUrl;
    /**
     * Capture kind, as the dialogs title them: 0 element captured, 1 walk-thru, 2 screen, 3
     * element recaptured, 4 screen recaptured, 5 walk-thru save from the second constructor, 6
     * smart walk-thru.
     */
    public int captureType;
    /**
     * Set by saveEdits: true for walk-thru saves, so onResponse reports an update and reopens the
     * walk-thru; false for dialog captures.
     */
    public boolean isUpdate;
    /**
     * Last payload sent, kept so the retry dialog can send it again.
     */
    public JSONObject savedPayload;
    public ActionConfig captureData;
    public WalkthroughPromotion promotion;
    /**
     * Only its base URL is read, in saveEdits.
     */
    public EventManager progressTracker = new EventManager();

    /**
     * Stores type and data before setupDialog runs, because setupDialog reads the captureType
     * field rather than its argument for the recapture checks.
     */
    public CaptureSaveController(SdkInstance sdkInstance, Object clientCtx, String content, int captureType, ActionConfig captureData, HashMap<String, byte[]> screenshots) {
        super(sdkInstance);
        this.captureType = captureType;
        this.captureData = captureData;
        this.setupDialog(clientCtx, content, captureType, captureData, screenshots);
    }

    /**
     * Fixes captureType to 5 so saveEdits sends the payload with postWalkthrough; the save starts
     * at once, with no dialog.
     */
    public CaptureSaveController(SdkInstance sdkInstance, String name, String walkthroughId, WalkthroughPromotion promotion, HashMap<String, byte[]> screenshots) {
        super(sdkInstance);
        this.promotion = promotion;
        this.captureType = 5;
        this.saveWalkThru(promotion, name, walkthroughId, screenshots);
    }

    @Override
    public void registerBus() {
        super.registerBus();
        // The loader is hidden on registration only for new captures; with an update pending it is
        // left as saveEdits set it.
        if (!isUpdate) {
            dispatchPromotion(UiEvents.hideLoader());
        }

    }

    @Override
    public void unregisterBus() {
        super.unregisterBus();
    }

    /**
     * Offered for any failure other than 403 and 101. Retry resends savedPayload with the stored
     * isUpdate and screenshots, so saveEdits must have run first; Cancel returns to the main menu.
     */
    public final void showRetryDialog() {
        dispatchPromotion(UiEvents.hideLoader());
        Activity activity = InspectorManager.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, Colors.DIALOG_THEME);

        builder.setTitle("Failed to save changes");
        builder.setMessage("Check your internet connection and try again");
        builder.setPositiveButton("retry",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        saveEdits(savedPayload, isUpdate, screenshots);
                    }
                });

        builder.setNegativeButton("cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            scheduleAction(new MainMenuController(sdk));
                            dialog.dismiss();
                        } catch (Exception e) {
                            SdkLog.error(e.getMessage());
                        }
                    }
                });

        configureDialog(builder);
    }


    /**
     * Shown for error 101; its only button returns to the main menu, with no retry.
     */
    public final void showLockedDialog() {
        dispatchPromotion(UiEvents.hideLoader());
        Activity activity = InspectorManager.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, Colors.DIALOG_THEME);

        builder.setTitle("Failed to save changes");
        builder.setMessage("Your account settings don't allow making changes to an element used in an active Segment. \n\nRemove the element from all active segments to edit it.");
        builder.setNegativeButton("ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            scheduleAction(new MainMenuController(sdk));
                            dialog.dismiss();
                        } catch (Exception e) {
                            SdkLog.error(e.getMessage());
                        }
                    }
                });

        configureDialog(builder);
    }

    /**
     * Returns null when there is no current activity or captureType is outside 0–6. Only element
     * types 0 and 3 prefill the field with the captured content; walk-thru and screen names start
     * empty.
     */
    public final UiUtils.InputHolder createNameInput(int captureType, String content) {
        UiUtils.InputHolder input = null;
        Activity activity = InspectorManager.getInstance().getCurrentActivity();
        if (activity == null) {
            return input;
        }
        switch (captureType) {
            case 0:
            case 3:
                input = UiUtils.createInputField(activity, "Element name", content);
                break;
            case 1:
            case 5:
            case 6:
                input = UiUtils.createInputField(activity, "Walk-Thru name", null);
               break;
            case 2:
            case 4:
                input = UiUtils.createInputField(activity, "Screen Name", null);
        }
        return input;
    }

    /**
     * Builds the save payload on top of the base JSON. Elements get category element, is_hybrid
     * and a numeric _id; walk-thrus get category walkthrough; screens get category view, an _id
     * parsed from clientCtx and value replaced by the current view name. For example, type 2 with
     * clientCtx "42" and forSave false gives _id 42, category view, type 1 and client_ctx "42". A
     * parse or JSON error is logged and the partly filled object is returned.
     */
    public final JSONObject buildReportJson(boolean forSave, String name, String value, int captureType, Object clientCtx, ActionConfig captureData) {
        JSONObject reportObj = SdkConfig.getInstance().createBaseJson();

        try {
            String category = "";
            switch (captureType) {
                case 0:
                case 3:
                    category = "element";
                    if (captureData != null) {
                        if (captureData.getElement() != null) {
                            reportObj.put("is_hybrid", captureData.getElement().isHybrid());
                        }
                        if (captureData.getId() != null) {
                            reportObj.put("_id", Long.valueOf(captureData.getId()));
                        }
                    }
                    break;

                case 1:
                case 5:
                case 6:
                    category = "walkthrough";
                    break;
                case 2:
                case 4:
                    if (clientCtx != null) {
                        reportObj.put("_id", Long.valueOf(String.valueOf(clientCtx)));
                    }
                    category = "view";
                    value = ApiManager.getInstance().getCurrentView();
                    break;
                default:
                    break;
            }

            reportObj.put("name", name);
            reportObj.put("value", value);
            reportObj.put("category", category);

            if (captureType == 1 || captureType == 6) {
                reportObj.put("type", 3); //"type" : 3
                reportObj.put("convertToSWT",  captureType == 6 );
            }
            else {
                reportObj.put("type", 1); //"type" : 1
            }

            // client_ctx goes only into dialog payloads, not into forSave ones such as walk-thru
            // saves.
            if (clientCtx != null && !forSave) {
                reportObj.put("client_ctx", clientCtx);
            }

        } catch (Exception e) {
            SdkLog.error("ReportCaptureResults() json exception. message: %s", e.getMessage());
        }
        return reportObj;
    }

    /**
     * Uses the CRC32 of the promotion JSON as value and report type 1, so the payload gets type 3
     * and convertToSWT false. An empty walkthroughId sends _id 0; a non-numeric one throws, and
     * the save is logged and dropped.
     */
    public final void saveWalkThru(WalkthroughPromotion promotion, String title, String walkthroughId, HashMap<String, byte[]> screenshots) {
        JSONObject content = promotion.toJson();
        String uid = Crc32Hasher.computeCrc32(content.toString());
        JSONObject wtObj = buildReportJson(true, title, uid, 1, null, null);
        if (wtObj != null) {
            try {
                wtObj.put("_id", TextUtils.isEmpty(walkthroughId) ? 0 : Long.parseLong(walkthroughId));
                wtObj.put("context", promotion.getContext());
                // Flag 2 is Base64.NO_WRAP, so the encoded content has no line breaks.
                wtObj.put("content", Base64.encodeToString(content.toString().getBytes("UTF-8"), 2));
                // Sent as an update, so onResponse parses the saved walk-thru and reopens it.
                saveEdits(wtObj, true, screenshots);
            } catch (Exception e) {
                SdkLog.error("Save WT edits exception. message: %s", e.getMessage());
            }
        }
    }

    @Override
    public void onError(Error error) {
        // A 403 is dropped silently. "101" means the element is locked by an active segment. Any
        // other error, including null or a message that is not a status, offers a retry.
        if (error == null || error.getMessage() == null || !error.getMessage().equals("403")) {
            // Both dialogs are posted to the main looper so they are built on the UI thread,
            // whatever thread delivers the error.
            if (error != null && error.getMessage() != null && error.getMessage().equals("101")) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        showLockedDialog();
                    }
                });
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        showRetryDialog();
                    }
                });
            }
        }
    }

    /**
     * Shows the naming dialog; nothing is sent until Add is pressed.
     */
    public final void setupDialog(Object clientCtx, String content, int type, ActionConfig data, final HashMap<String, byte[]> screenshots) {
        final CaptureDialog config = this.createDialogConfig(type);
        // A null label becomes empty and a longer one is cut to 50 characters, so a 60-character
        // label keeps its first 50.
        if (content == null) {
            content = "";
        } else if (content.length() > 50) {
            content = content.substring(0, 50);
        }
        final UiUtils.InputHolder inputHolder = this.createNameInput(type, content);
        final ActionConfig finalData = data;
        // For a recapture (3) the field is left out of the dialog, so the dialog only asks for
        // confirmation and the prefilled name is what gets sent.
        if (config != null && inputHolder != null && this.captureType != 3) {
            config.setContent(inputHolder.getView());
        }

        if (config != null) {
            final Object finalClientCtx = clientCtx;
            final int finalType = type;
            config.addButton("Add", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    JSONObject saveObj = null;
                    if (inputHolder != null) {
                        // uid is the CRC32 of the clientCtx text, or null without one; forSave
                        // false puts client_ctx into the payload. Without an input holder the
                        // payload stays null and saveEdits sends nothing, so the dialog just
                        // closes.
                        String uid = finalClientCtx != null ? Crc32Hasher.computeCrc32(finalClientCtx.toString()) : null;
                        saveObj = buildReportJson(false, inputHolder.getEditText().getText().toString(), uid, finalType, finalClientCtx, finalData);
                    }

                    config.dismiss();
                    // Sent with isUpdate false, so onResponse reports a save and ends at the main
                    // menu after any uploads.
                    saveEdits(saveObj, false, screenshots);
                }
            });
            config.addButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (sdk != null) {
                        // A recapture of an element with an id goes back to that element; every
                        // other cancel returns to the main menu.
                        if (captureType == 3 && finalData != null && finalData.getId() != null) {
                            scheduleAction(new ElementController(sdk, finalData.getId()));
                        } else {
                            scheduleAction(new MainMenuController(sdk));
                        }
                    }
                }
            });
        }

        if (inputHolder != null) {
            inputHolder.getEditText().addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                // Keeps Add disabled while the name is empty.
                public void afterTextChanged(Editable s) {
                    if (config != null) {
                        if (TextUtils.isEmpty(s)) {
                            config.disableAddButton();
                        } else {
                            config.enableAddButton();
                        }
                    }
                }
            });
        }

        // Posted so the dialog exists before the Add button state is set and the dialog is
        // tracked. Add starts disabled when the name field is shown and empty (a recapture hides it).
        if (config != null && inputHolder != null) {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                public void run() {
                    config.setAddButtonDisabled(captureType != 3 && inputHolder.getEditText().getText().toString().isEmpty());
                    AlertDialog dialog = config.getDialog();
                    if (dialog != null) {
                        trackDialog(dialog);
                    }
                }
            });
        }
    }


    @Override
    public void onResponse(final JSONObject response) {
        if (response == null) {
            return;
        }
        final PromotionApi api = new PromotionApi();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (isEnabled()) {
                    if (!isUpdate) {
                        dispatchPromotion(UiEvents.saveSucceeded());
                    } else {
                        dispatchPromotion(UiEvents.updateSucceeded());
                    }
                }
            }
        });

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                try {
                    if (isUpdate) {
                        if (null != response) {
                            // The saved promotion is the first entry of the response's data array.
                            JSONObject json = (JSONObject)response.optJSONArray("data").get(0);
                            WMPromotionObject savedPromotion = PromotionApi.parsePromotion(json);
                            if (savedPromotion instanceof WalkthroughPromotion) {
                                String saveUrl;
                                if (screenshots != null && !screenshots.isEmpty()) {
                                    for(String key : screenshots.keySet()) {
                                        // Each screenshot key is used as the step id in the path;
                                        // for example, key 12 on promotion 5 goes to
                                        // uploadUrl/promotion/5/step/12.
                                        saveUrl = uploadUrl + "/promotion/" + savedPromotion.getPromotionId() + "/step/" + key;
                                        api.uploadScreenshot(saveUrl, screenshots.get(key), key, sdk.getAppConfig().getAccessToken(), sdk.getAppConfig().getUserId());
                                    }
                                }
                                // The saved walk-thru is added to the repository and replaces the
                                // held promotion before the walk-thru controller reopens at its
                                // selected step.
                                SegmentationRepository.getInstance().add(savedPromotion);
                                promotion = (WalkthroughPromotion)savedPromotion;
                                scheduleAction(new WalkthroughController(sdk, promotion, promotion.getSelectedStep()));
                            }
                        } else if (promotion != null) {
                            promotion.reset();
                            scheduleAction(new WalkthroughController(sdk, promotion, promotion.getSelectedStep()));
                        }
                    } else {
                        if (screenshots != null && !screenshots.isEmpty()) {
                            String saveUrl;
                            if (captureType == 6) {
                                JSONObject json = (JSONObject)response.optJSONArray("data").get(0);
                                WMPromotionObject savedPromotion = PromotionApi.parsePromotion(json);
                                if (savedPromotion != null && savedPromotion.isSWT()) {
                                    // Smart walk-thru screenshots are keyed by 1-based capture
                                    // order and matched to the saved steps in order: with steps
                                    // 700 and 701, key 1 goes to step 700 and key 2 to step 701.
                                    int id = 1;
                                    for(PromotionStep step: ((WalkthroughPromotion) savedPromotion).getSteps()) {
                                        saveUrl = uploadUrl + "/promotion/" + savedPromotion.getPromotionId() + "/step/" + step.getStepId().toString();
                                        api.uploadScreenshot(saveUrl, screenshots.get(Integer.toString(id)), step.getStepId().toString(), sdk.getAppConfig().getAccessToken(), sdk.getAppConfig().getUserId());
                                        id++;
                                    }
                                }
                            } else if (captureType == 0) {
                                JSONObject json = (JSONObject)response.optJSONArray("data").get(0);
                                // For a new element, the screenshot under key 1 is uploaded to
                                // uploadUrl/element/<saved _id>; optLong gives 0 if _id is
                                // missing.
                                String elementId = Long.toString(json.optLong("_id"));
                                saveUrl = uploadUrl + "/element/" + elementId;
                                if (screenshots != null && !screenshots.isEmpty()) {
                                    api.uploadScreenshot(saveUrl, screenshots.get("1"), elementId, sdk.getAppConfig().getAccessToken(), sdk.getAppConfig().getUserId());
                                }
                            }

                        }

                        // All non-update saves end at the main menu, including screen types 2 and
                        // 4, which upload nothing.
                        scheduleAction(new MainMenuController(sdk));
                    }
                } catch (Exception e) {
                    // Any exception, for example from a response without a data array, is logged,
                    // and the remaining steps in this block are skipped.
                    SdkLog.error(e.getMessage());
                }


            }
        }, 1000);
    }

    /**
     * Sends a payload according to captureType, and does nothing when sdk or the payload is null.
     * Payload, update flag and screenshots are stored before sending, because onResponse, the PUT
     * callback and the retry dialog read those fields rather than arguments.
     */
    public final void saveEdits(final JSONObject wtObj, boolean isUpdateParam, final HashMap<String, byte[]> screenshotsParam) {
        if (sdk != null && wtObj != null) {
            try {
                // Marks the payload as coming from the SDK; if adding the mark fails, that is
                // logged and the save goes on.
                wtObj.put("qsrc", "sdk");
            } catch (Exception e) {
                SdkLog.error(e.getMessage());
            }
            this.dispatchPromotion(UiEvents.showLoader());
            this.savedPayload = wtObj;
            this.isUpdate = isUpdateParam;
            this.screenshots = screenshotsParam;
            // The result is the base URL plus private/screenshot/account/<accountId>/apps/<appId>;
            // the upload code appends /promotion/... or /element/... to it.
            this.uploadUrl = progressTracker.getBaseUrl() + "private/screenshot/account/" + sdk.getAppConfig().getAccountId() + "/apps/" + sdk.getAppConfig().getAppId();
            final PromotionApi api = new PromotionApi();
            final String saveUrl = sdk.getAppConfig().getSegmentationsUrl();
            if (saveUrl == null) {
                return;
            }
            // New captures 0, 1, 2 and 6 are POSTed with this controller as listener; recaptures 3
            // and 4 are PUT; walk-thru saves (5) use postWalkthrough; other types send nothing.
            switch (this.captureType) {
                case 0:
                case 1:
                case 2:
                case 6:
                    api.postSegmentation(saveUrl, wtObj, this);
                    break;

                case 3:
                case 4:

                    // The id goes into the path: for example, …/segmentations?a=1 with _id 42
                    // becomes …/segmentations/42?a=1. A URL without "segmentations?" is used
                    // unchanged.
                    final String editUrl = saveUrl.replace("segmentations?","segmentations/" + wtObj.optString("_id") + "?");
                    try {
                        // force is set on every recapture PUT; if adding it fails, the PUT goes
                        // ahead without it.
                        wtObj.put("force", true);
                    } catch (Exception e) {

                    }

                    api.putSegmentation(editUrl, wtObj, new PromotionApi.ResponseListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // An element recapture uploads each screenshot to
                            // uploadUrl/element/<key>, reports success, then reopens the element
                            // one second later. A screen recapture (4) is passed to onResponse,
                            // where isUpdate is false, so it reports a save and goes to the main
                            // menu.
                            if (captureType == 3) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        if (screenshots != null && !screenshots.isEmpty()) {
                                            for(String key : screenshots.keySet()) {
                                                if (sdk != null && sdk.getAppConfig() != null) {
                                                    api.uploadScreenshot(uploadUrl + "/element/" + key, screenshots.get(key), key, sdk.getAppConfig().getAccessToken(), sdk.getAppConfig().getUserId());
                                                }
                                            }
                                        }
                                        dispatchPromotion(UiEvents.saveSucceeded());
                                    }
                                });

                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    public void run() {
                                        if (captureData != null) {
                                            scheduleAction(new ElementController(sdk, captureData));
                                        }
                                    }
                                }, 1000);
                            } else {
                                CaptureSaveController.this.onResponse(response);
                            }
                        }

                        @Override
                        public void onError(Error error) {
                            // Same 403, 101 and retry handling as onError.
                            try {
                                if (error == null || error.getMessage() == null || !error.getMessage().equals("403")) {
                                    if (error != null && error.getMessage() != null && error.getMessage().equals("101")) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            public void run() {
                                                showLockedDialog();
                                            }
                                        });
                                    } else {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            public void run() {
                                                showRetryDialog();
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                SdkLog.error("failed to  handle with onErrorResponse " + e.getMessage());
                            }
                        }
                    });
                    break;
                case 5:
                    api.postWalkthrough(saveUrl, wtObj, this);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Returns the dialog for captureType, or null for a type outside 0–6, in which case
     * setupDialog adds no buttons.
     */
    public final CaptureDialog createDialogConfig(int captureType) {
        CaptureDialog config = null;
        switch (captureType) {
            case 0:
                config = new CaptureDialog("Element Captured", "Edit the element name");
                break;
            case 1:
            case 5:
                config = new CaptureDialog("Walk-Thru Recorded");
                break;
            case 2:
                config = new CaptureDialog("Enter your screen name");
                break;
            case 3:
                config = new CaptureDialog("Element Recaptured", "Are you sure you want to save the changes to element?");
                break;
            case 4:
                config = new CaptureDialog("Screen ReCaptured", "Enter your screen name");
                break;
            case 6:
                config = new CaptureDialog("Smart Walk-Thru Recorded");
                break;
        }

        return config;
    }
}
