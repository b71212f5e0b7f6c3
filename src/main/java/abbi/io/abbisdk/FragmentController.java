/*
 * Base for the power-mode controllers. Each controller listens to touches, event-bus keys and
 * engine callbacks, and works through the shared PowerModeContext in sdk. Each controller tracks
 * one alert dialog in `dialog` and one overlay view in loaderView. All view work is posted to the
 * main looper. showStyledDialog replaces any dialog already showing, then configureDialog stores
 * and styles the new one. On a configuration change the stored dialog is dismissed and shown
 * again, with suppressDismiss keeping the reference alive. Controllers hand control to each other
 * by passing a new controller to scheduleAction, which queues it on sdk's scheduler.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class FragmentController implements TouchDispatcher.TouchListener, EventBus.BusListener, EngineListener {

    /**
     * One-shot flag. The configuration-change handler sets it before dismissing, and the dismiss
     * listener clears it instead of dropping the `dialog` reference.
     */
    public boolean suppressDismiss = false;
    /**
     * Tag used both to add the loader fragment and to find it again. It is static and not final,
     * so one value is shared by every controller.
     */
    public static String LOADER_TAG = "SYNOTOR_FRAGMENT_LOADER";

    /**
     * Adds only the touch listener. The bus registration already happens in the constructor, and
     * unregisterBus undoes both.
     */
    public void registerBus() {
        TouchDispatcher.getInstance().addListener(this);
    }

    /**
     * The engine and element listeners are cleared only while the sdk is enabled. When disabled
     * they are left as they are.
     */
    public void unregisterBus() {
        TouchDispatcher.getInstance().removeListener(this);
        EventBus.getInstance().unregister(this);
        if (isEnabled()) {
            sdk.getEngine().setEngineListener((EngineListener) null);
            sdk.getEngine().setElementListener((ElementListener) null);
        }
    }

    /**
     * Order matters: the sdk is reset and the promotion store emptied before a fresh
     * PowerModeController is queued on the same context.
     */
    public void restartSession() {
        sdk.reset();
        sdk.getPromotionStore().clear();
        scheduleAction(new PowerModeController(sdk));
    }

    public PowerModeContext sdk;
    /**
     * Registers for all these keys at construction. This class's onReceive acts on four of them;
     * the others reach it and have no effect here.
     */
    public FragmentController(PowerModeContext sdk) {
        this.sdk = sdk;
        EventBus.getInstance().register(this,
                "synotor.sdk.BUS_KEY_CONFIGURATION_CHANGED",
                "synotor.sdk.BUS_KEY_PROMOTION_CHOSEN",
                "synotor.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE",
                "synotor.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE",
                "synotor.sdk.KEY_SHOUTOUT_STARTED",
                "synotor.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN",
                "synotor.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN",
                "BUS_KEY_TOKEN_EXPIRED",
                "synotor.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE",
                "synotor.sdk.KEY_SEND_LOGS",
                "synotor.sdk.DATA_FETCHED",
                "synotor.sdk.KEY_SYNC_APP",
                "synotor.sdk.IS_APP_FOREGROUND",
                "BUS_KEY_TOKEN_EXPIRED_WITH_RE_LOGIN"
        );
    }

    public PromotionEngine getPromoEngine() {
        return sdk.getEngine();
    }

    public void stopEngine() {
        sdk.stop();
    }


    public boolean isEnabled() {
        return sdk.isEnabled();
    }

    /**
     * Short-circuits, so the engine is not queried while the sdk is disabled.
     */
    public boolean hasActivePromotion() {
        return isEnabled() && sdk.getEngine().hasActivePromotion();
    }


    /**
     * Each manager dismisses before it clears. The first exception is logged and skips the
     * remaining steps; if CampaignManager throws, PromotionManager is left untouched.
     */
    public void clearCampaigns() {
        try {
            CampaignManager.getInstance().dismissActive();
            CampaignManager.getInstance().clearActive();
            PromotionManager.getInstance().dismissActive();
            PromotionManager.getInstance().clearActive();
        } catch (Exception e) {
            SdkLog.error("dismissAllActiveCampaigns " + e.getMessage());
        }
    }

    /**
     * Posted to the main thread. Does nothing when there is no current activity or no fragment
     * under the loader tag. commit() throws once the activity state is saved, and that exception
     * is caught and logged.
     */
    public void removeLoaderFragment() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                try {
                    Activity activity = InspectorManager.getInstance().getCurrentActivity();
                    if (activity == null) {
                        return;
                    }
                    FragmentManager fragmentManager = activity.getFragmentManager();
                    Fragment loaderFragment = fragmentManager.findFragmentByTag(getLoaderTag());
                    if (loaderFragment != null) {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                        SdkLog.debug("remove fragment with tag  = ");
                        transaction.remove(loaderFragment).commit();
                    }
                } catch (Exception e) {
                    SdkLog.error(" removeLoaderFragment failed :  " + e.getMessage());
                }
            }
        });


    }

    public boolean isOffline() {
        return !ViewUtils.isNetworkAvailable();
    }

    /**
     * Adds a new LoaderFragment over android.R.id.content under the loader tag on every call,
     * without checking for an existing one. commitAllowingStateLoss lets this succeed after the
     * activity state is saved.
     */
    public void addLoaderFragment() {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                try {

                    Activity activity = InspectorManager.getInstance().getCurrentActivity();
                    if (activity == null) {
                        return;
                    }
                    FragmentManager fragmentManager = activity.getFragmentManager();
                    LoaderFragment LoaderDialog = new LoaderFragment();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                    transaction.add(android.R.id.content, LoaderDialog, getLoaderTag());
                    transaction.commitAllowingStateLoss();

                } catch (Exception e) {
                    SdkLog.error(" addLoaderFragment failed :  " + e.getMessage());
                }
            }
        });


    }

    public static String getLoaderTag() {
        return LOADER_TAG;
    }

    public void refresh() {
        sdk.refresh();
    }

    /**
     * The enabled argument is not used. The engine updates only when the sdk reports enabled and
     * power mode is on in ConfigManager.
     */
    @Override
    public void onStateChanged(boolean enabled) {
        if (isEnabled() && ConfigManager.getInstance().isPowerModeEnabled()) {
            sdk.getEngine().update();
        }
    }

    /**
     * The touch and engine callbacks are empty defaults that subclasses may override.
     */
    @Override
    public void onTouch2(MotionEvent event) {
    }

    @Override
    public void onEngineStarted() {

    }

    @Override
    public void onEngineFinished() {

    }

    @Override
    public void onEngineResult(boolean success) {

    }

    /**
     * Scheduler failures are logged rather than thrown, so callers such as dialog button handlers
     * go on normally.
     */
    public void scheduleAction(FragmentController task) {
        try {
            sdk.getScheduler().schedule(task);
        } catch (Exception e) {
            SdkLog.error("" + e.getMessage());
        }
    }

    /**
     * No title or message is passed, so the builder's own title is kept and no custom title view
     * is built.
     */
    public void showBuilder(AlertDialog.Builder builder) {
        showTitledDialog(builder, null, null);
    }

    public void showTitledDialog(final AlertDialog.Builder builder, String title, String message) {
        showStyledDialog(builder, title, message, Color.BLACK);
    }

    /**
     * The single dialog this controller tracks. It is set in onShow and in configureDialog, and
     * set to null on cancel or on a dismiss not marked by suppressDismiss.
     */
    public AlertDialog dialog;

    public void showStyledDialog(final AlertDialog.Builder builder, String title, String message, int titleColor) {
        try {
            // Only one dialog shows per controller. Dismissing the previous one fires its dismiss
            // listener, which nulls the field until the new dialog is stored.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            final AlertDialog alertDialog = builder.create();
            ListView listView = alertDialog.getListView();
            // Divider and direction styling apply only when the created dialog has a list view.
            if(listView != null) {
                try {
                    // Failures setting the direction are logged and do not stop the divider
                    // styling below.
                    listView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    listView.setTextDirection(View.TEXT_DIRECTION_LTR);
                } catch (Throwable e) {
                    SdkLog.error("" + e.getMessage());
                }
                listView.setDivider(new ColorDrawable(Color.parseColor(Colors.dividerColor)));
                listView.setDividerHeight(2);
            }
            // The dialog cannot be closed by back or by touching outside. It closes only through
            // its buttons or code.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            // Button colors are set on show, because AlertDialog.getButton returns null until the
            // dialog is shown.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog = alertDialog;

                    Button btnNeg = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if(btnNeg != null) {
                        btnNeg.setTextColor(Color.parseColor(Colors.negativeButtonColor));
                    }

                    Button btnPos = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if(btnPos != null) {
                        btnPos.setTextColor(Color.parseColor(Colors.positiveButtonColor));
                    }
                }
            });


            // With a non-empty title, a custom title view replaces the builder's title. The
            // message becomes a subtitle there only when it is non-empty too.
            if (!TextUtils.isEmpty(title)){
                LinearLayout linearLayoutParent = new LinearLayout(InspectorManager.getInstance().getCurrentActivity());

                try {
                    linearLayoutParent.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    linearLayoutParent.setTextDirection(View.TEXT_DIRECTION_LTR);
                } catch (Throwable e) {
                    SdkLog.error("" + e.getMessage());
                }

                int padding = ViewUtils.dpToPx(5);
                linearLayoutParent.setPadding(padding, padding, padding, padding);
                linearLayoutParent.setOrientation(LinearLayout.VERTICAL);

                LinearLayout linearLayout = new LinearLayout(InspectorManager.getInstance().getCurrentActivity());
                LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                int margins = ViewUtils.dpToPx(5);
                // Left margin is 10 dp; the other three are 5 dp.
                llParams.setMargins(ViewUtils.dpToPx(10), margins, margins, margins);
                linearLayout.setLayoutParams(llParams);
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                TextView mTitle = new TextView(InspectorManager.getInstance().getCurrentActivity());
                mTitle.setTextSize(20);
                // Adds 1 px of extra line spacing with a multiplier of 1.
                mTitle.setLineSpacing(1, 1);
                mTitle.setText(title);

                mTitle.setTypeface(null, Typeface.BOLD);

                mTitle.setTextColor(titleColor);
                linearLayout.addView(mTitle);

                if(!TextUtils.isEmpty(message)) {
                    TextView mSubtitle = new TextView(InspectorManager.getInstance().getCurrentActivity());
                    mSubtitle.setTextSize(18);
                    mSubtitle.setLineSpacing(1, 1);
                    mSubtitle.setText(message);

                    linearLayout.addView(mSubtitle);

                }
                linearLayoutParent.addView(linearLayout);
                alertDialog.setCustomTitle(linearLayoutParent);
            }

            // show() comes before configureDialog because the window's decor view, which
            // configureDialog tags and walks, exists only once the dialog is shown.
            alertDialog.show();
            configureDialog(alertDialog);
        } catch (Exception e) {
            SdkLog.error("setDialogStyle " + e.getMessage());
        }
    }

    /**
     * Tags the decor view, schedules text styling 50 ms later on the main thread, stores the
     * dialog and installs dismiss and cancel listeners. These listeners replace any set through
     * the builder. All exceptions are swallowed silently.
     */
    public void configureDialog(final AlertDialog dialog) {
        try {
            View v = dialog.getWindow() != null ? dialog.getWindow().peekDecorView() : null;
            if (v != null) {
                v.setTag("SYNOTOR_VIEW");
            }
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs after the 50 ms delay. It finds the content view under the decor
                        // and applies applyTextStyle to its whole tree.
                        View view = dialog.getWindow().peekDecorView();
                        if (view != null) {
                            view = ViewUtils.findContentView(new WeakReference<>(view));
                            if (view != null) {
                                applyTextStyle(view);
                            }
                        }
                    } catch (Exception e) {
                        SdkLog.error("" + e.getMessage());
                    }

                }
            }, 50);
            this.dialog = dialog;
            this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // A dismiss caused by the configuration-change re-show keeps the reference and
                    // consumes the flag. Any other dismiss forgets the dialog.
                    if(suppressDismiss){
                        suppressDismiss = false;
                    }
                    else {
                        FragmentController.this.dialog = null;
                    }

                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    // A cancel always forgets the dialog, whatever suppressDismiss holds.
                    FragmentController.this.dialog = null;

                }
            });

        } catch (Exception e) {
        }

    }

    /**
     * Walks the tree recursively. Every TextView, Buttons included, gets left-to-right direction.
     * Only pure white text is turned black; other colors are kept. Views that are neither
     * TextViews nor ViewGroups are skipped.
     */
    public final void applyTextStyle(View view) {
        if (view instanceof TextView) {
            try {
                TextView textView = (TextView) view;
                if (textView.getCurrentTextColor() == Color.WHITE) {
                    textView.setTextColor(Color.BLACK);
                }
                textView.setTextDirection(View.TEXT_DIRECTION_LTR);
                textView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } catch (Throwable e) {
                SdkLog.error("" + e.getMessage());
            }

        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                applyTextStyle(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Builds the dialog on the current activity with the SDK theme. Cancel only dismisses, while
     * Login queues a LoginController. Going through showBuilder keeps the builder's own title and
     * message.
     */
    public final void showLoginPrompt(String title, String description) {
        try {
            Activity activity = InspectorManager.getInstance().getCurrentActivity();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, Colors.dialogTheme);
            builder.setTitle(title);
            builder.setMessage(description);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    scheduleAction(new LoginController(sdk));
                }
            });
            showBuilder(builder);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    /**
     * Each key is tested in its own if, and a key equals at most one constant, so at most one
     * branch runs per call.
     */
    @Override
    public void onReceive(String key, Bundle bundle) {
        if ("synotor.sdk.BUS_KEY_CONFIGURATION_CHANGED".equals(key)) {
            try {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // dismiss and show again so the dialog is laid out for the new configuration
                            if (dialog != null) {
                                try {
                                    // The flag is set before dismiss so the listener keeps the
                                    // reference. show() sits in finally, so the dialog reappears
                                    // even if dismiss throws.
                                    suppressDismiss = true;
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    SdkLog.error("focus change on presented alert:  " + e);
                                } finally {
                                    dialog.show();
                                }
                            }

                        } catch (Exception e1) {

                            SdkLog.error(e1.getMessage());

                        }

                    }
                });
            } catch (Exception exception) {
                SdkLog.error("something went wrong with configuration change " + exception.getMessage());
            }
        }

        if ("synotor.sdk.DATA_FETCHED".equals(key)) {
            // Only in power mode and outside simulation mode are campaigns reset and the active
            // ones cleared. Simulation mode keeps its campaigns across a data fetch.
            if (ConfigManager.getInstance().isPowerModeEnabled()) {
                if (!ConfigManager.getInstance().isSimulationMode()) {
                    CampaignManager.getInstance().reset();
                    clearCampaigns();
                }

            }
        }
        if ("BUS_KEY_TOKEN_EXPIRED".equals(key)) {
            if (ConfigManager.getInstance().isPowerModeEnabled()) {
                // Active campaigns are cleared first, then restartSession resets the sdk and
                // queues a new PowerModeController.
                clearCampaigns();
                restartSession();
            }
        }
        if ("BUS_KEY_TOKEN_EXPIRED_WITH_RE_LOGIN".equals(key)) {
            if (ConfigManager.getInstance().isPowerModeEnabled()) {
                clearCampaigns();
                restartSession();
                // The login prompt is posted to the main thread after the session restart has been
                // queued. It is built on the activity current when it runs.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showLoginPrompt("Token Expired", "Your login has expired. Please re-login in order to continue using Power Mode");
                    }
                });

            }
        }

    }

    /**
     * After i milliseconds, the overlay is removed and the field cleared, but only when the
     * overlay is attached to a parent. A detached overlay stays referenced.
     */
    public void delayRemoveView(final int i) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (loaderView != null) {
                        if (loaderView.getParent() != null) {
                            ((ViewGroup) loaderView.getParent()).removeView(loaderView);
                            loaderView = null;
                        }
                    }
                } catch (Exception e) {
                    SdkLog.error(e.toString());
                }
            }
        }, i);
    }

    /**
     * Promotions are dropped silently while the sdk is disabled.
     */
    public void dispatchPromotion(Promotion promotion) {
        if (isEnabled()) {
            sdk.getEngine().showPromotion(promotion);
        }
    }

    /**
     * The highlight overlay added to the decor view by showOverlay and removed by delayRemoveView.
     */
    public View loaderView;

    /**
     * Posted to the main thread. An attached overlay is removed first, then a new highlight view
     * for bounds is added to the current activity's decor view. Nothing happens without an
     * activity or decor view.
     */
    public void showOverlay(final RectF bounds) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                try {
                    Activity activity = InspectorManager.getInstance().getCurrentActivity();
                    View view = null;
                    if (activity != null) {
                        view = activity.getWindow().peekDecorView();

                    }
                    if (view != null) {
                        ViewGroup decorView = (ViewGroup) view;
                        if (loaderView != null) {
                            if (loaderView.getParent() != null) {
                                ((ViewGroup) loaderView.getParent()).removeView(loaderView);
                                loaderView = null;
                            }
                        }
                        int overlayColor = Color.parseColor(Colors.highlightColor);
                        // Builds the view from bounds, the parsed highlight color and 10, which is
                        // passed straight through to ViewUtils.
                        loaderView = ViewUtils.createHighlightView(bounds, overlayColor, 10);
                        decorView.addView(loaderView);
                    }

                } catch (Exception e) {
                    SdkLog.error(e.toString());
                }
            }
        });

    }

    public void handleLinkedPromotions(JSONObject linkedPromotion) {
        try {
            if (linkedPromotion != null) {
                // A null linked promotion skips only the store step. The reset and cleanup below
                // still run.
                sdk.getPromotionStore().addLinkedPromotion(linkedPromotion);
            }

            ABBI.setFlag(1739);
            CampaignManager.getInstance().reset();
            // Drops the stored simulation device, promotions and goal ids, along with the
            // simulated goal names.
            SdkStore.getInstance().removeKey("POWER_MODE_SIMULATE_DEVICE_ID");
            SdkStore.getInstance().removeKey("POWER_MODE_SIMULATE_PROMOTIONS");
            SdkStore.getInstance().removeKey("POWER_MODE_SIMULATE_GOALS_IDS");
            SdkStore.getInstance().clearSimulatedGoalNames();
            removeLoaderFragment();
            clearCampaigns();
            // The LinkedPromotionsController is queued last, after the loader is removed and
            // campaigns are cleared. Any exception before this point skips it and is logged.
            scheduleAction(new LinkedPromotionsController(sdk));

        } catch (Exception e) {
            SdkLog.debug("===ERR handleLinkedPromotions add linked promotion " + e.getLocalizedMessage(), CampaignManager.class.getName(), Log.ERROR);
        }
    }
}
