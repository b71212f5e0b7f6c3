/*
 * Coordinates which promotion is on screen. Each decide() pass runs as a task on taskQueue and
 * acts on the first case that applies, in this order: a triggered campaign, launchers, a parked
 * walkthrough, a pending screen refresh, a pending triggered promotion, then the first eligible
 * priority or static campaign. Plain promotions go into one of two overlay slots, promotionPlayer
 * or launcherPlayer, while walkthroughs run in walkthroughPlayer, whose callbacks here attach step
 * overlays, tap targets and report events. Bus events, handled on the same queue, dismiss, resume
 * or re-show content, and the next pass picks up the pending ids and flags that other calls set.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.info.WMCampaignInfo;
import abbi.io.abbisdk.model.PromotionClass;
import abbi.io.abbisdk.model.PromotionEventsData;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Central manager responsible for promotion playback, scheduling, and display.
 * Implements the listener interfaces for bus events, walkthrough player callbacks
 * and promotion overlay callbacks.
 */
public class PromotionManager implements EventBus.BusListener, WalkThroughPlayer.WalkThroughListener, PromotionOverlay.PromotionListener {

    /**
     * Non-null while a walkthrough runs; decide() stops at this check, and dismissCurrent() or
     * runPostActions() clear it when the walkthrough ends.
     */
    public WalkThroughPlayer walkthroughPlayer;

    /**
     * Slot for the non-launcher overlay. decide() presents nothing new while it is set, and
     * showPromotion() dismisses the previous occupant before filling it.
     */
    public PromotionOverlay promotionPlayer;

    /**
     * A separate slot for the launcher overlay, so a launcher can stay on screen next to a
     * promotion; dismissCurrent() leaves it alone.
     */
    public PromotionOverlay launcherPlayer;

    /**
     * The non-launcher promotion or walkthrough presented last; used to report cancels and to show
     * the promotion again when the app returns to the foreground.
     */
    public WMPromotionObject activePromotion;

    /**
     * Set by triggerCampaign() and used by presentPendingPromotion(). decide() clears it only
     * after presenting succeeds, so a failed attempt repeats on every pass.
     */
    public String pendingPromotionId;

    /**
     * Fetch source stored with pendingPromotionId; presentPendingPromotion() presents nothing
     * while it is null.
     */
    public PromotionEventsData.FetchSource pendingTriggerType;

    public String eventSource = "";

    public String eventDetail;

    /**
     * Set by setPendingCampaign(); decide() tries it first and clears it whether or not it was
     * shown.
     */
    public String pendingTriggerCampaignId;

    /**
     * A walkthrough parked because a promotion overlay was showing when it tried to start;
     * decide() retries it once that overlay is gone.
     */
    public WalkthroughPromotion pendingWalkthrough;

    /**
     * Step to start a walkthrough at; null or negative means the walkthrough starts at its own
     * start step.
     */
    public Integer selectedStepIndex = null;

    // true until the campaign data has been fetched
    public final AtomicBoolean dataFetching = new AtomicBoolean(true);

    /**
     * Set when the configuration changes with no walkthrough running; the next decide pass
     * refreshes launchers and screen campaigns. Until then showPromotion() skips impressions,
     * display reports and capping.
     */
    public boolean pendingScreenRefresh = false;

    /**
     * Launcher presented last from the launcher list; presentLaunchers() evaluates it again to
     * decide whether the launcher on screen stays.
     */
    public String lastPresentedPromotionId = "";

    /**
     * Stops a second static promotion from being presented while one is being drawn.
     * presentStaticCampaigns() sets it before presentPromotion(), and dismissal or an action
     * clears it.
     */
    public boolean drawingPromotion = false;

    /**
     * Volatile, so the double-checked locking in getInstance() publishes a fully constructed
     * instance.
     */
    public static volatile PromotionManager instance;

    public static final Object instanceLock = new Object();

    /**
     * Queue shared by the decide loop and by bus event handling; tasks from both change this
     * object's state.
     */
    public final BackgroundQueue taskQueue;
    /**
     * Task of the running decide loop, or null when the loop is stopped. Each run compares it by
     * identity before it reschedules itself.
     */
    public Runnable scheduledDecide = null;
    /**
     * Id of the launcher whose impression was already reported; trackImpression() skips it. It is
     * cleared whenever the launcher is closed or dropped.
     */
    public String launcherPromotionId = null;

    /**
     * Subscribes to the five bus keys handled in onBroadcastEvent3() and creates the queue that
     * runs those events and the decide loop.
     */
    public PromotionManager() {
        registerBroadcastReceivers();
        taskQueue = new BackgroundQueue("PPD");
    }

    /**
     * Returns the singleton instance of PromotionManager.
     */
    public static PromotionManager getInstance() {
        // Reads the volatile field once into a local, then checks again under the lock, so only
        // one instance is created even when threads race here.
        PromotionManager result = instance;
        if (result == null) {
            synchronized (instanceLock) {
                result = instance;
                if (result == null)
                    instance = result = new PromotionManager();
            }
        }
        return result;
    }

    /**
     * After the promotion overlay is dismissed, an interrupted walkthrough step is shown again,
     * but only while an activity is current.
     */
    @Override
    public void onDismissed() {
        dismissPromotionPlayer();
        if (walkthroughPlayer != null && InspectorManager.getInstance().getCurrentActivity() != null) {
            walkthroughPlayer.resumeCurrentStep();
        }
    }

    /**
     * Listeners can only be added while a walkthrough player exists; with none, the call does
     * nothing.
     */
    public void setWalkthroughListener(WalkThroughPlayer.WalkThroughListener listener) {
        if (walkthroughPlayer != null) {
            walkthroughPlayer.addListener(listener);
        }
    }

    /**
     * Notifies the external CampaignListener that a campaign was presented.
     */
    public final void notifyCampaignPresented(WMPromotionObject promotion) {
        // Builds the info without variant data, unlike notifyCampaignDismissed(); the attribute
        // maps are copied into new HashMaps before they reach the listener.
        final ABBI.WMCampaignInfoListener listener = SdkConfig.getCampaignListener();
        if (listener != null) {
            JSONObject selectedVariants = SdkConfig.getInstance().getSelectedVariants();
            WMCampaignInfo info = new WMCampaignInfo(
                    selectedVariants,
                    null,
                    null,
                    promotion.getPromotionId(),
                    (promotion.getCls() != null ? promotion.getCls().getValue() : null),
                    new HashMap<>(SdkConfig.getInstance().getAttributes().getUserAttributes()),
                    new HashMap<>(SdkConfig.getInstance().getAttributes().getPublicAttributes()),
                    PromotionEvaluator.getInstance().getPromotionExpression(promotion.getPromotionId()));

            listener.onCampaignPresented(info);
        }
    }

    /**
     * Reports step progress with the positions of the current and previous steps in the
     * walkthrough's step list; flag, elapsedSeconds and i3 pass through unchanged.
     */
    public void trackWalkthroughStep(WMPromotionObject promotion, int flag, int elapsedSeconds, int i3) {
        Integer currentIndex = null;
        Integer previousIndex = null;
        boolean walkthrough = promotion.isWalkthrough();
        if(walkthrough) {
            final WalkthroughPromotion wpromotion = (WalkthroughPromotion) promotion;
            if (walkthroughPlayer != null) {
                // Both positions stay null unless a walkthrough player exists; indexOf gives -1
                // for a step that is not in the list.
                currentIndex = wpromotion.getSteps().indexOf(walkthroughPlayer != null ? walkthroughPlayer.getCurrentStep() : null);
                previousIndex = wpromotion.getSteps().indexOf(walkthroughPlayer != null ? walkthroughPlayer.getPreviousStep() : null);
            }
        }
        EventReporter.reportStepProgress(promotion,currentIndex,previousIndex,flag,elapsedSeconds,i3);
    }

    @Override
    public void onAction(final WMPromotionObject promotion, final String actionUid, final long startTime) {
        // Persistent promotions keep their active state on any action. Every other promotion stops
        // being active or drawn before the click is handled, so decide() can present the next one.
        if (!(promotion instanceof PersistentPromotion)) {
            drawingPromotion = false;
            activePromotion = null;
        }

        // The handler calls one of four callbacks; the two that take a play time act only on
        // walkthroughs.
        PromotionClickHandler.handlePromotionClick(startTime, actionUid, promotion, new PromotionClickHandler.ClickCallback() {
            @Override
            public void onStepClicked(long playTime, String actionUid) {
                if(promotion.isWalkthrough()) {
                    try {
                        if (walkthroughPlayer != null) {
                            EventReporter.reportStepAction((WalkthroughPromotion) promotion, walkthroughPlayer.getCurrentStep(), walkthroughPlayer.getPreviousStep(), 0, playTime, actionUid);
                        }
                    } catch (Exception ignore) {}
                    // A click on a walkthrough step ends the whole walkthrough: the overlay is
                    // removed and the player is stopped.
                    dismissPromotionPlayer();
                    if (walkthroughPlayer != null) {
                        walkthroughPlayer.stop();
                    }
                }
            }

            @Override
            public void onStepClicked(String actionUid) {
                try {
                    if(promotion.isWalkthrough()){
                        if (walkthroughPlayer != null) {
                            EventReporter.reportStepEvent((WalkthroughPromotion) promotion, walkthroughPlayer.getCurrentStep(), walkthroughPlayer.getPreviousStep(), 0);
                        }
                    }
                }catch (Exception e) {
                    SdkLog.error("Failed to send Step Clk "+e.getMessage());
                }

                // A launcher closes only on the close action, through handleDismissAction(). Any
                // other action on a launcher, and every action on other promotions, tears down the
                // current promotion and walkthrough instead.
                if (launcherPlayer != null && promotion.isLauncher()) {
                    handleDismissAction(actionUid, promotion);
                } else {
                    dismissCurrent();
                }
                EventReporter.reportAction(promotion, startTime, actionUid);
                // The never and maybe answers remove the campaign from the campaign manager unless
                // it was force-played; for example, a force-played campaign answered with maybe
                // stays available.
                if(!promotion.getPromotionEventsData().isForcePlay() && (actionUid.equals("abbi://never") || actionUid.equals("abbi://maybe"))) {
                    CampaignManager.getInstance().removeCampaign(promotion.getPromotionId());
                }
                if(SdkConfig.getCampaignListener() != null) {
                    notifyCampaignDismissed(promotion.getPromotionId());
                }
            }

            @Override
            public void onStepFinished(long playTime, String actionUid) {
                if(promotion.isWalkthrough()){
                    try {
                        if (walkthroughPlayer != null) {
                            WalkthroughPromotion wkPromotion = (WalkthroughPromotion) promotion;
                            PromotionStep step = walkthroughPlayer.getCurrentStep();
                            if (step != null) {
                                boolean tooltip = step.getPromotionEventsData().isTooltip();
                                // Tooltip steps are reported with flag 1, other steps with 0.
                                int flag = tooltip ? 1 : 0;
                                EventReporter.reportStepAction(wkPromotion, step, walkthroughPlayer.getPreviousStep(), flag, playTime, actionUid);
                            }
                        }
                    }catch (Exception ignore) {}
                    // Unlike the click callbacks, finishing a step keeps the walkthrough going:
                    // the overlay is dismissed and the player moves to the next step.
                    dismissPromotionPlayer();
                    if (walkthroughPlayer != null) {
                        walkthroughPlayer.advanceToNextStep();
                    }
                }
            }

            @Override
            public void onStepFinished(String actionUid) {
                try {
                    if (promotion.isWalkthrough()) {
                        if (walkthroughPlayer != null) {
                            EventReporter.reportStepEvent((WalkthroughPromotion) promotion, walkthroughPlayer.getCurrentStep(), walkthroughPlayer.getPreviousStep(), 0);
                        }
                    }
                }catch (Exception e) {
                    SdkLog.error("Failed to send Step Clk "+e.getMessage());
                 }
                EventReporter.reportAction(promotion, startTime, actionUid);
                // Only the promotion overlay is removed here; the walkthrough player and
                // activePromotion stay as they are.
                dismissPromotionPlayer();
                if(SdkConfig.getCampaignListener() != null) {
                    notifyCampaignDismissed(promotion.getPromotionId());
                }
            }
        });
    }

    @Override
    public void onStarted(final WalkthroughPromotion promotion) {
        // trackImpression() reports a walkthrough only once, however often it is started.
        trackImpression(promotion);
        if(!ConfigManager.getInstance().isPreviewMode()) {
            notifyCampaignPresented(promotion);
            // Display is reported here unless the flags exist and are enabled; then onInitialized
            // reports it instead, so each walkthrough is reported once.
            FeatureFlags flag = SdkConfig.getInstance().getFeatureFlags();
            if (flag == null || !flag.isEnabled()) {
                EventReporter.reportDisplay(promotion);
            }
        }
    }

    /**
     * Counterpart of onStarted(): reports display only when feature flags exist and are enabled,
     * and never in preview mode.
     */
    @Override
    public void onInitialized(WalkthroughPromotion promotion) {
        FeatureFlags flag = SdkConfig.getInstance().getFeatureFlags();
        if (flag != null && !ConfigManager.getInstance().isPreviewMode() && flag.isEnabled()) {
            EventReporter.reportDisplay(promotion);
        }
    }

    /**
     * Used for steps whose owner snapshot is ready; onStepPlaying() runs it on the main looper
     * after a 300 ms delay.
     */
    public final void attachStepOverlay(final WalkthroughPromotion wkPromotion, final WeakViewWrapper viewWrapper) {
        try {
            Activity activity = InspectorManager.getInstance().getCurrentActivity();

            ViewSnapshotController owner = viewWrapper.getOwner();
            ElementSnapshot elementSnapshot = owner.getSnapshot();
            // Without a snapshot the step is still shown, only without a highlight. A highlight
            // also needs bounds, an activity and a live view.
            if(elementSnapshot != null) {
                wkPromotion.setElementSnapshot(elementSnapshot);
                ElementBounds elementBounds = elementSnapshot.getBounds();
                View candidateView = viewWrapper.getView();
                if (elementBounds != null && activity != null && candidateView != null) {
                    RectF bounds = elementBounds.getRect();
                    wkPromotion.setHighlight(new OverlayHighlight(activity , candidateView, bounds));
                }
            }
            showPromotion(wkPromotion);
        } catch (final Exception exception) {
            SdkLog.error(exception.toString());
        }
    }

    /**
     * Callback fired when a walkthrough step changes in the player; nothing to do here.
     */
    @Override
    public void onStepChanged(WalkthroughPromotion promotion, PromotionStep step) {
    }

    /**
     * Highlight-disabled steps are skipped entirely, so nothing here taps, reports or advances for
     * them.
     */
    public final void highlightStep(final WalkthroughPromotion promotion, final PromotionStep step, final WeakViewWrapper viewWrapper) {
        if (!step.isHighlightDisabled()) {
            Handler handler = new Handler(Looper.getMainLooper());
            // StepHighlighter runs on the main thread after the step's own delay and taps the
            // target.
            handler.postDelayed(new StepHighlighter(this, viewWrapper, step, promotion), step.getDelay());
        }
    }

    /**
     * Called when the walkthrough moves to the next step.
     * Automates, highlights or shows the step depending on how its element was found,
     * and reports the played step.
     */
    @Override
    public void onStepPlaying(final WalkthroughPromotion promotion, PromotionStep pStep, PromotionStep cStep, final WeakViewWrapper viewWrapper) {
        // Exactly one branch runs, checked in this order; for example, an automated step whose
        // owner is ready is tapped, not shown as an overlay.
        if(viewWrapper != null) {
            if (cStep.isAutomated()) {
                cStep.getPromotionEventsData().setPlayReason(PromotionEventsData.PlayReason.AUTOMATE_STEP);
                highlightStep(promotion, cStep, viewWrapper);
            } else if (viewWrapper.isOwnerReady()) {
                // The overlay is attached on the main looper 300 ms later, but the play count and
                // report below happen right away.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        attachStepOverlay(promotion, viewWrapper);
                    }
                }, 300);
            } else if (viewWrapper.getView() != null) {
                //attach to highlighter
                attachStepOverlayWithView(promotion, viewWrapper);
            } else {
                SdkLog.error(SdkLog.LogCategory.SWT, "onMoveFromStepToStepWithElement(): failed to play step !!!");
            }
            // The play count increment and the played report follow every branch above, including
            // the failure branch.
            cStep.getPromotionEventsData().setPlayCount(cStep.getPromotionEventsData().getPlayCount() + 1);
            EventReporter.reportStepPlayed(promotion, cStep, pStep);
        } else if(cStep.getExposure() == 2) {
            // Without a view wrapper, only a step whose exposure is 2 is reported and shown, as a
            // whole promotion; any other step does nothing here.
            EventReporter.reportStepPlayed(promotion, cStep, pStep);
            showPromotion(promotion);
        }
    }

    /**
     * Called when no next step exists in the walkthrough.
     * Executes any post-walkthrough CTA and reports the completion.
     */
    @Override
    public void onStepIdChanged(final WalkthroughPromotion promotion, String s) {
        // In preview mode the dismissal notice and any post actions are skipped, but the finish
        // report below is still sent.
        try {
            if(!ConfigManager.getInstance().isPreviewMode()) {
                notifyCampaignDismissed(promotion.getPromotionId());
                // A non-empty string from the player is handled as an action link; when it is
                // empty, the campaign's SAFE_START post actions run instead.
                if(!TextUtils.isEmpty(s)) {
                    // run post walk step.
                    handleConnectAction(s, promotion);
                } else {
                    runPostActions(promotion);
                }
            }
        } catch (Exception e){
            SdkLog.error(SdkLog.LogCategory.SWT, "Failed to handle post actions: " + e.getLocalizedMessage());
        }
        // The finish is always reported with the ok action, even when post-action handling threw.
        EventReporter.reportWalkthroughFinished(promotion, "abbi://ok");
    }

    /**
     * Stores a campaign to be triggered on the next decision pass
     * and cancels the active promotion.
     */
    public void setPendingCampaign(final String pendingCampaign) {
        // Not shown here; decide() picks it up on its next pass through showCampaignById().
        pendingTriggerCampaignId = pendingCampaign;
        // The current promotion is reported as cancelled before it is dismissed, and the dismissal
        // also destroys any running walkthrough.
        WMPromotionObject current = activePromotion;
        if(current != null) {
            EventReporter.reportAction(current, -1L, "abbi://cancel");
            dismissCurrent();
        }
    }

    /**
     * Dismisses launcher overlay if the user pressed Close
     * and records the closing of the launcher.
     */
    public final void handleDismissAction(final String action, WMPromotionObject promotion) {
        try {
            // Only the close action closes a launcher: it is marked closed and persisted before
            // its overlay goes. Any other action leaves the launcher on screen.
            if (launcherPlayer != null && action.equals("abbi://close")) {
                CampaignManager.getInstance().markLauncherClosed(promotion.getPromotionId());
                CampaignManager.getInstance().persist();
                launcherPromotionId = null;
                dismissLauncherPlayer();
            }
        } catch (Exception exception) {
            SdkLog.error("Can't check If Need To Dismiss Launcher, error is: " + exception.getMessage());
        }
    }

    /**
     * Stores a campaign to be presented under the given fetch source (STATIC, TRIGGER, etc.)
     * and dismisses the current promotion.
     */
    public void triggerCampaign(String campaignId, PromotionEventsData.FetchSource triggerSource, String tag, String triggerType, Integer stepIndex) {
        // These values wait for decide(), which presents them through presentPendingPromotion()
        // once no promotion overlay is showing.
        pendingPromotionId = campaignId;
        pendingTriggerType = triggerSource;
        eventSource = tag;
        eventDetail = triggerType;
        selectedStepIndex = stepIndex;
        // Only API triggers report a cancel, and only for a non-walkthrough. The dismissal below
        // runs for every source and also ends a running walkthrough.
        if(triggerSource == PromotionEventsData.FetchSource.TRIGGER_API) {
            WMPromotionObject current = activePromotion;
            if (current != null && !current.isWalkthrough()) {
                EventReporter.reportAction(activePromotion, -1L, "abbi://cancel");
            }
        }
        dismissCurrent();
    }

    /**
     * Handles all broadcast events from the framework such as:
     * - screen and configuration changes
     * - app foreground transitions
     * - internal dismissal calls
     * - data fetch signals
     */
    @Override
    public void onBroadcastEvent3(final String key, final Bundle extras) {
        // Each event is handled as a task on taskQueue, next to the decide loop, not on the thread
        // that posted it.
        taskQueue.post( (new Runnable() {
            @Override
            public void run() {
                SdkLog.debug("onBroadcastEvent() run() = called with key: %s", key);
                switch (key) {
                    case "synotor.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                        SdkLog.debug("onBroadcastEvent() called with event: Events.BUS_KEY_CONFIGURATION_CHANGE");
                        // With a walkthrough, its step is shown again for the new configuration;
                        // without one, decide() is told to refresh launchers and screen campaigns.
                        if (walkthroughPlayer != null) {
                            try {
                                dismissPromotionPlayer();
                                walkthroughPlayer.resumeCurrentStep();
                            } catch (Exception e) {
                                SdkLog.error("Walkthrough player config " + e.getMessage());
                            }
                        } else {
                            pendingScreenRefresh = true;
                            dismissPromotionPlayer();
                        }
                        break;
                    case "synotor.sdk.SCREEN_CHANGED":
                        try {
                            SdkLog.debug("onBroadcastEvent() called with event: Events.BUS_KEY_SCREEN_CHANGED");
                            Activity ownerActivity = InspectorManager.getInstance().getCurrentActivity();
                            if (promotionPlayer != null) {
                                // While the activity is changing configurations, the promotion is
                                // left to the configuration-changed event; otherwise it is
                                // refreshed and dismissed. The launcher is dismissed in both
                                // cases.
                                if(ownerActivity == null || !ownerActivity.isChangingConfigurations()) {
                                    promotionPlayer.refreshSlides();
                                    dismissPromotionPlayer();
                                    drawingPromotion = false;
                                }
                            }
                            dismissLauncherPlayer();
                        } catch (Exception e) {
                            SdkLog.error("failed to handle screen changed event " + e.getMessage());
                        }
                        break;
                    case "synotor.sdk.DATA_FETCHED":
                        // Lets decide() get past its data-fetched check.
                        dataFetching.set(false);
                        break;
                    case "synotor.sdk.IS_APP_FOREGROUND":
                        try {
                            // A missing extra counts as foreground; a background event does
                            // nothing.
                            if (extras.getBoolean("synotor.sdk.IS_APP_FOREGROUND", true)) {
                                if (walkthroughPlayer != null) {
                                    dismissPromotionPlayer();
                                    try {
                                        walkthroughPlayer.resumeCurrentStep();
                                    } catch (Exception e) {
                                        SdkLog.error("Walkthrough player foreground " + e.getMessage());
                                    }
                                } else if (activePromotion != null && !activePromotion.isWalkthrough()) {
                                    // A plain promotion that was active before the app went to the
                                    // background is shown again in a new overlay.
                                    showPromotion(activePromotion);
                                }
                            }
                        } catch (Exception e) {
                            SdkLog.error("failed to handle foreground event " + e.getMessage());
                        }
                        break;
                    case "synotor.sdk.PROMOTION_CALL_DISMISS":
                         dismissCurrent();
                         break;
                    default:
                        SdkLog.debug("onBroadcastEvent() called with event: Events.DEFAULT");
                        break;
                }
            }
        }));
    }

    /**
     * Presents the first campaign of the list that passes capping and evaluation.
     */
    public final void presentStaticCampaigns(List<String> staticCampaigns) {
        try {
            // The list is walked in order and at most one campaign is acted on; for example, for
            // [A, B, C] where A fails capping and B passes evaluation, B is handled and C is never
            // checked.
            if (staticCampaigns.isEmpty())
                return;
            for (String uniqueId : staticCampaigns) {
                if (CappingChecker.isCappingValid(uniqueId, CappingManager.getInstance().getCappingData())) {
                    if (PromotionEvaluator.getInstance().evalPromotionFilter2(uniqueId)) {
                        CampaignManager.getInstance().setCurrentCampaign(uniqueId);
                        boolean isInEditMode = InspectorManager.getInstance().isEditMode();
                        // Once a campaign qualifies, the loop ends even if an overlay, edit mode
                        // or a draw in progress blocks showing it; the next decide pass tries
                        // again.
                        if(promotionPlayer == null && !isInEditMode && !drawingPromotion) {
                            WMPromotionObject promotion = CampaignManager.getInstance().getPromotion(uniqueId);
                            // The campaign is removed from the campaign manager before presenting,
                            // whether or not presenting then succeeds.
                            CampaignManager.getInstance().removeCampaign(uniqueId);
                            if (promotion != null) {
                                if (promotion.isWalkthrough()) {
                                    WalkthroughPromotion walkthroughPromotion = (WalkthroughPromotion) promotion;
                                    // A walkthrough starts only if it has at least one step and
                                    // the player can find a start step.
                                    if (walkthroughPromotion.getStepCount() > 0
                                            && WalkThroughPlayer.findStartStepIndex(walkthroughPromotion, false) != null) {
                                        startSelectedStep(walkthroughPromotion);
                                    }
                                } else {
                                    // Set before presenting, so a later pass cannot start a second
                                    // static promotion while this one is being drawn.
                                    drawingPromotion = true;
                                    presentPromotion(promotion, PromotionEventsData.FetchSource.STATIC);
                                }
                            }
                            break;
                        } else {
                            SdkLog.debug("decide() stopped. %s is set to true.","ABPromotionFragment.isRunning() || mIsKeyboardVisible = " + isInEditMode + " || mIsInProcessOfDrawingPromotion = " + drawingPromotion);
                            break;
                        }
                    } else {
                        SdkLog.debug(SdkLog.LogCategory.SEGMENTATION, "tried to present campaign " + uniqueId + " but the evaluation is false");
                    }
                } else {
                    SdkLog.debug("tried to present campaign " + uniqueId + " but capping is not valid");
                }
            }
        } catch (Exception e) {
            SdkLog.error("tryPresentingStaticCampaigns() error: "+e.getMessage());
        }
     }

    /**
     * Displays a single promotion: walkthroughs are started in the player,
     * other promotions are registered and shown in an overlay.
     */
    public boolean presentPromotion(WMPromotionObject promotion, PromotionEventsData.FetchSource source) {
        // A label stored for this id, if there is one, is counted as an exposure first.
        String promotionEventLabel = SdkStore.getInstance().readFromPrefs(promotion.getPromotionId());
        if(promotionEventLabel != null) {
            ExposureTracker.getInstance().trackExposure(promotionEventLabel);
        }

        // The fetch source is recorded on the promotion before it is shown or started.
        promotion.getPromotionEventsData().setFetchSource(source);

        if(promotion.isWalkthrough()) {
            WalkthroughPromotion walkthroughPromotion = (WalkthroughPromotion) promotion;
            boolean started = startSelectedStep(walkthroughPromotion);
            // A forced walkthrough that did not start falls back to step 0.
            if(!started && promotion.getPromotionEventsData().isForcePlay()){
                return startWalkthrough(walkthroughPromotion, 0);
            } else{
                return started;
            }
        } else {

            // Launchers and other promotions go into separate campaign manager slots; only
            // non-launchers become activePromotion.
            if (promotion.isLauncher()) {
                CampaignManager.getInstance().setActiveLauncher(promotion);
            } else{
                CampaignManager.getInstance().setActivePromotion(promotion);
                activePromotion = promotion;
            }

            if(!ConfigManager.getInstance().isPreviewMode()) {
                notifyCampaignPresented(promotion);
            }
            showPromotion(promotion);
            // Returns true for every non-walkthrough, because errors inside showPromotion() are
            // only logged.
            return true;
        }
    }


    /**
     * Starts a walkthrough flow at a given step index.
     * This is the entry point for full walkthrough presentation.
     */
    public boolean startWalkthrough(WalkthroughPromotion promotion, Integer startStepIndex) {
        try {
            // An open promotion overlay blocks the start: everything current is dismissed, the
            // walkthrough is parked for decide() to retry, and false is returned.
            if (promotionPlayer != null) {
                dismissCurrent();
                pendingWalkthrough = promotion;
                return false;
            } else if (walkthroughPlayer == null) {
                // A player is created only when none exists; if a walkthrough is already running,
                // the call falls through and returns false.
                walkthroughPlayer = new WalkThroughPlayer(this);
                // A non-negative index such as 2 goes to playWalkThrough2(); null or a negative
                // index uses startWalkThrough().
                if (startStepIndex != null && startStepIndex >= 0) {
                    walkthroughPlayer.playWalkThrough2(promotion, startStepIndex);
                } else {
                    walkthroughPlayer.startWalkThrough(promotion);
                }

                activePromotion = promotion;

                return true;
            }
        } catch (Exception e) {
            SdkLog.error(" failed to start at step : " + startStepIndex + " with error: " + e.getMessage());
        }
        return false;
    }

    @Override
    public void onPresented() {
    }

    /**
     * Runs the campaign's SAFE_START post actions after a delay
     * and releases the player of the finished walkthrough.
     */
    public void runPostActions(final WMPromotionObject promotion) {
        // Runs on the main thread 500 ms later.
        MainThreadExecutor.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (promotion != null) {
                        for (int i = 0; i < promotion.getActions().size(); i++) {
                            PromotionAction action = (PromotionAction) promotion.getActions().get(i);
                            // Only actions of type post_action with trigger SAFE_START run, each
                            // through handleConnectAction(); such an action with no CTA is logged
                            // and skipped.
                            if (action.getType() != null && action.getType().equals("post_action")) {
                                String pid = promotion.getPromotionId();
                                String id = action.getTrigger();
                                if(id != null && id.equals("SAFE_START")) {
                                    String cta = action.getCta();
                                    SdkLog.info("Campaign %s has post action CTA %s", pid, cta);
                                    if (cta != null) {
                                        handleConnectAction(cta, promotion);
                                    }
                                }
                            }
                        }

                        try {
                            // Clearing the player of this finished walkthrough lets decide()
                            // present other content again; a player for a different walkthrough is
                            // kept.
                            if (walkthroughPlayer != null) {
                                if (promotion.isWalkthrough() && promotion.getPromotionId().equals(walkthroughPlayer.getPromotionId())) {
                                    walkthroughPlayer = null;
                                }
                            }
                        } catch (Exception e) {
                            SdkLog.error("Walkthrough player finish " + e.getMessage());
                        }


                    }
                } catch (Exception e) {
                    SdkLog.error(e.getMessage());
                }
            }
        }, 500);
    }

    /**
     * Same index lookup as trackWalkthroughStep(), but reports step completion, passing reason,
     * timeSpent and stepActionType through unchanged.
     */
    public void trackStepCompletion(WMPromotionObject promotion, int reason, int timeSpent, int stepActionType) {
        Integer currentIndex = null;
        Integer previousIndex = null;
        boolean walkthrough = promotion.isWalkthrough();
        if(walkthrough) {
            final WalkthroughPromotion wpromotion = (WalkthroughPromotion) promotion;
            if (walkthroughPlayer != null) {
                currentIndex = wpromotion.getSteps().indexOf(walkthroughPlayer != null ? walkthroughPlayer.getCurrentStep() : null);
                previousIndex = wpromotion.getSteps().indexOf(walkthroughPlayer != null ? walkthroughPlayer.getPreviousStep() : null);
            }
        }
        EventReporter.reportStepCompletion(promotion,currentIndex,previousIndex,reason,timeSpent,stepActionType);
    }

    /**
     * Fallback for steps whose owner is not ready but whose view exists: the highlight uses the
     * view alone, with no bounds.
     */
    public final void attachStepOverlayWithView(final WalkthroughPromotion promotion, final WeakViewWrapper viewWrapper) {
        try {
            View candidateView = viewWrapper.getView();
            ViewSnapshotController owner = viewWrapper.getOwner();
            ElementSnapshot elementSnapshot = owner.getSnapshot();

            Activity activity = InspectorManager.getInstance().getCurrentActivity();
            if (activity != null && candidateView != null) {
                promotion.setHighlight(new OverlayHighlight(activity, candidateView));
            }
            // The snapshot is stored even when null. An exception, for example from a missing
            // owner, is caught and logged, and then nothing is shown.
            promotion.setElementSnapshot(elementSnapshot);
            showPromotion(promotion);
        } catch (final Exception exception) {
            SdkLog.error(exception.toString());
        }
    }

    /**
     * Dispatches campaign dismissal events to the external application.
     */
    public final void notifyCampaignDismissed(final String promotionId) {
        // Runs on the main thread and tells the listener only about enrolled campaigns, those with
        // a selected variant.
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final ABBI.WMCampaignInfoListener listener = SdkConfig.getCampaignListener();
                    if (listener != null) {
                        JSONObject selectedVariants = SdkConfig.getInstance().getSelectedVariants();
                        boolean isEnrolled = CampaignManager.getInstance().getSelectedVariant(promotionId) != null;
                        if (isEnrolled) {
                            WMPromotionObject promotion = CampaignManager.getInstance().getPromotion(promotionId);
                            // Unlike the presented notice, this one carries the selected variant
                            // and its index as a string.
                            WMCampaignInfo info = new WMCampaignInfo(
                                    selectedVariants,
                                    CampaignManager.getInstance().getSelectedVariant(promotionId),
                                    String.valueOf(CampaignManager.getInstance().getVariantIndex(promotionId)),
                                    promotionId,
                                    (promotion != null && promotion.getCls() != null ? promotion.getCls().getValue() : null),
                                    new HashMap<>(SdkConfig.getInstance().getAttributes().getUserAttributes()),
                                    new HashMap<>(SdkConfig.getInstance().getAttributes().getPublicAttributes()),
                                    PromotionEvaluator.getInstance().getPromotionExpression(promotionId));

                            listener.onCampaignDismissed(info);
                        }
                    }
                } catch (Exception e) {
                    SdkLog.error("failed to call to CampaignListener " + e.getMessage());
                }
            }
        });
    }

    /**
     * Connects to the campaign or walkthrough that the action link points to.
     */
    public void handleConnectAction(String action, final WMPromotionObject promotion) {
        // Actions that are neither campaign links nor walkthrough links are ignored.
        if (PromotionClickHandler.isCampaignLink(action)) {
            dismissCurrent();
            PromotionClass cls = promotion.getCls();
            // The current promotion is dismissed even when the class is missing and no campaign
            // gets connected.
            if (cls != null) {
                PromotionClickHandler.connectToCampaign(action, PromotionEventsData.FetchSource.CONNECT_TO_CAMPAIGN, promotion.getPromotionId(), cls.getValue());
            }
        } else if (PromotionClickHandler.isWalkthroughLink(action)) {
            dismissCurrent();
            PromotionClickHandler.connectToWalkthrough(action, PromotionEventsData.FetchSource.CONNECT_TO_CAMPAIGN, promotion.getPromotionId(),
                    PromotionClass.SWT.getValue());
        }
    }

    /**
     * Decides which promotion, if any, is presented next.
     */
    public final void decide() {
        // Each pass acts on the first case that applies and returns; the explicit trigger runs
        // even before data has been fetched.
        if (!TextUtils.isEmpty(pendingTriggerCampaignId)) {
            boolean shown = showCampaignById(pendingTriggerCampaignId);
            // Cleared after one attempt, so a missing campaign is not tried again.
            pendingTriggerCampaignId = null;
            if (shown) {
                return;
            }
        }
        if (dataFetching.get()) {
            SdkLog.warn("decide() stopped. data wasn't fetched yet.");
            return;
        }
        // Launchers are checked on every pass that gets this far, apart from the promotion slot.
        presentLaunchers();
        WalkthroughPromotion pending = pendingWalkthrough;
        // A parked walkthrough blocks the rest of the pass until it starts, and it stays parked
        // while startSelectedStep() fails.
        if (pending != null && promotionPlayer == null) {
            if (startSelectedStep(pending)) {
                pendingWalkthrough = null;
            }
            return;
        }
        // A running walkthrough blocks screen refreshes, pending promotions and static campaigns.
        if (walkthroughPlayer != null) {
            try {
                SdkLog.warn("decide() stopped. WalkThrough: " + walkthroughPlayer.getPromotionId() + " is running.");
            } catch (Exception e) {
                SdkLog.error("" + e.getMessage());
            }
            return;
        }
        if (pendingScreenRefresh) {
            // The launcher on screen is refreshed only if it still passes evaluation; otherwise it
            // is dropped.
            if (!TextUtils.isEmpty(launcherPromotionId) && PromotionEvaluator.getInstance().evalPromotionFilter2(launcherPromotionId)) {
                CampaignManager.getInstance().refreshLauncher();
            } else {
                launcherPromotionId = null;
                dismissLauncherPlayer();
            }
            CampaignManager.getInstance().onScreenRefreshed();
            // The refresh uses up a whole pass, so pending and static campaigns wait for the next
            // one.
            pendingScreenRefresh = false;
            return;
        }
        // Pending trigger state is cleared only after it is presented; if presenting fails, the
        // pass falls through to the static campaigns.
        if (promotionPlayer == null && hasPendingPromotion() && presentPendingPromotion()) {
            pendingPromotionId = null;
            selectedStepIndex = null;
            return;
        }
        if (promotionPlayer == null) {
            presentNextStaticCampaign();
        }
    }

    /**
     * Reports the impression of a promotion; walkthroughs and launchers only once.
     */
    public final void trackImpression(WMPromotionObject promotion) {
        // Walkthroughs and launchers report only once; for example, a launcher whose id is already
        // in launcherPromotionId is skipped. Other promotions report each time they are shown.
        try {
            if (promotion.isWalkthrough() || promotion.isLauncher()) {
                if (promotion.getPromotionId().equals(launcherPromotionId) || promotion.wasImpressionSent()) {
                    return;
                }
                promotion.setImpressionSent();
                if (promotion.isLauncher()) {
                    launcherPromotionId = promotion.getPromotionId();
                }
            }
            // Exceptions from reporting are swallowed.
            EventReporter.reportImpression(promotion);
        } catch (Exception ignore) {}
    }

    /**
     * Dismisses the current promotion when the walkthrough is closed.
     */
    @Override
    public void onClosed(WalkthroughPromotion promotion) {
        // Outside preview mode, closing a walkthrough tears down its player and any overlay.
        if(!ConfigManager.getInstance().isPreviewMode()) {
            dismissCurrent();
        }
    }

    /**
     * Returns false for an empty id, an unknown campaign or an exception; otherwise it returns the
     * result of presentPromotion() with the trigger-API source.
     */
    public final boolean showCampaignById(String campaignId) {
        try {
            if (!TextUtils.isEmpty(campaignId)) {
                WMPromotionObject promotion = CampaignManager.getInstance().getPromotion(campaignId);
                if (promotion != null) {
                    SdkLog.info("Campaign " + campaignId + " was triggered");
                    return presentPromotion(promotion, PromotionEventsData.FetchSource.TRIGGER_API);
                }
                SdkLog.error("ABBI_SDK | Error | Can't show campaign with id " + campaignId + " because campaign does not exist");
            }
        } catch (Exception e) {
            pendingTriggerCampaignId = null;
            SdkLog.error("Error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Clears the current promotion, the registered promotion views and the launcher, each through
     * its own dismissal path.
     */
    public void destroyAllCampaigns() {
        try {
            dismissCurrent();
            PromotionViewRegistry.getInstance().clear();
            launcherPromotionId = null;
            dismissLauncherPlayer();
        } catch (Exception e) {
            SdkLog.error("failed to destroyAllCampaigns " + e.getMessage());
        }
    }

    /**
     * Shows a promotion in a new overlay and notifies the bus that it started.
     */
    public final void showPromotion(WMPromotionObject promotion) {
        try {
            FeatureFlags flags = InspectorManager.getInstance().getFeatureFlags();
            boolean overlayEnabled;
            // The overlay flag is true only when feature flags are active and the SDK status is
            // exactly enabled.
            if (flags != null && flags.isActive() && SdkConfig.getInstance().getStatus().equals("enabled")) {
                overlayEnabled = true;
            } else {
                overlayEnabled = false;
            }
            PromotionOverlay overlay;
            // Each slot dismisses its own previous overlay before storing the new one, so there is
            // at most one launcher overlay and one promotion overlay; the native rate survey uses
            // the promotion slot.
            if (promotion.isLauncher()) {
                dismissLauncherPlayer();
                overlay = new PromotionOverlay(promotion, this, overlayEnabled);
                launcherPlayer = overlay;
            } else if (promotion.isNativeInAppRateSurvey()) {
                dismissPromotionPlayer();
                overlay = new NativeRateSurveyOverlay(promotion, this, overlayEnabled);
                promotionPlayer = overlay;
            } else {
                dismissPromotionPlayer();
                overlay = new PromotionOverlay(promotion, this, overlayEnabled);
                promotionPlayer = overlay;
            }
            overlay.show();
            Bundle bundle = new Bundle();
            bundle.putString("synotor.sdk.PROMOTION_ID", promotion.getPromotionId());
            // The started event is posted on the bus with the promotion id for every promotion
            // shown, walkthroughs included.
            EventBus.getInstance().post("synotor.sdk.KEY_SHOUTOUT_STARTED", bundle);
            // Walkthrough impressions come from onStarted(); during a pending screen refresh,
            // content shown again is not reported again.
            if (!promotion.isWalkthrough() && !pendingScreenRefresh) {
                trackImpression(promotion);
                EventReporter.reportDisplay(promotion);
            }
            // Capping is recorded only for presentations made outside a screen refresh.
            if (!pendingScreenRefresh) {
                CappingChecker.recordPresentation(promotion);
            }
        } catch (Exception e) {
            SdkLog.error("failed to show promotion " + e.getMessage());
        }
    }

    @Override
    public void onPlayStep(WalkthroughPromotion promotion) {
        SdkLog.info(SdkLog.LogCategory.SWT, "Trying to play promotion: " + promotion.getPromotionId() + ", step: " + promotion.getCurrentStepId());
    }

    /**
     * Clears the promotion slot and state and destroys any walkthrough player; the launcher
     * overlay is untouched.
     */
    public void dismissCurrent() {
        dismissPromotionPlayer();
        activePromotion = null;
        drawingPromotion = false;
        WalkThroughPlayer player = walkthroughPlayer;
        if (player != null) {
            player.destroy();
            walkthroughPlayer = null;
        }
    }

    /**
     * Starts a walkthrough at the selected step, if one was given.
     */
    public final boolean startSelectedStep(WalkthroughPromotion promotion) {
        String promotionEventLabel = SdkStore.getInstance().readFromPrefs(promotion.getPromotionId());
        if (promotionEventLabel != null) {
            ExposureTracker.getInstance().trackExposure(promotionEventLabel);
        }
        // The index is read once; when it is valid, the chosen step is tagged with the
        // selected-step play reason before the start.
        Integer stepIndex = selectedStepIndex;
        if (stepIndex != null && stepIndex.intValue() >= 0) {
            WMPromotionObject step;
            // SWT walkthroughs look the step up with getSwtStep(); others get it by position with
            // getStepAt().
            if (promotion.isSWT()) {
                step = promotion.getSwtStep(selectedStepIndex);
            } else {
                step = promotion.getStepAt(selectedStepIndex.intValue());
            }
            if (step != null) {
                step.getPromotionEventsData().setPlayReason(PromotionEventsData.PlayReason.SELECTED_STEP);
            }
        }
        // The selected step index is passed on as it is. A null or negative index starts the
        // walkthrough from its default step. The result is whether it started.
        return startWalkthrough(promotion, selectedStepIndex);
    }

    /**
     * Both dismiss methods read the slot into a local, dismiss it, then set the slot to null; an
     * empty slot does nothing.
     */
    public final void dismissLauncherPlayer() {
        PromotionOverlay player = launcherPlayer;
        if (player != null) {
            player.dismiss();
            launcherPlayer = null;
        }
    }

    public final void dismissPromotionPlayer() {
        PromotionOverlay player = promotionPlayer;
        if (player != null) {
            player.dismiss();
            promotionPlayer = null;
        }
    }

    public WMPromotionObject getActivePromotion() {
        return activePromotion;
    }

    public boolean isPromotionShowing() {
        return promotionPlayer != null;
    }

    public boolean isLauncherShowing() {
        return launcherPlayer != null;
    }

    public void playNextStep() {
        WalkThroughPlayer player = walkthroughPlayer;
        if (player != null) {
            player.advanceToNextStep();
        }
    }

    public final void registerBroadcastReceivers() {
        EventBus.getInstance().register(this, "synotor.sdk.DATA_FETCHED", "synotor.sdk.BUS_KEY_CONFIGURATION_CHANGED",
                "synotor.sdk.SCREEN_CHANGED", "synotor.sdk.PROMOTION_CALL_DISMISS", "synotor.sdk.IS_APP_FOREGROUND");
    }

    /**
     * True for a non-null, non-empty id.
     */
    public final boolean hasPendingPromotion() {
        return !TextUtils.isEmpty(pendingPromotionId);
    }

    /**
     * Runs decide() now and then every second until stopped.
     */
    public synchronized void startDecideLoop() {
        // Calling this while a loop runs does nothing. After stopDecideLoop(), a new task starts,
        // and a run of the old task still in progress does not repost, because the field no longer
        // points to it.
        if (scheduledDecide == null) {
            Runnable decideTask = scheduledDecide = new Runnable() {
                @Override
                public void run() {
                    decide();
                    // Only the current loop's task reschedules, and only itself.
                    if (scheduledDecide == this) {
                        taskQueue.postDelayed(this, 1000);
                    }
                }
            };
            taskQueue.post(decideTask);
        }
    }

    /**
     * Clearing the queue also drops broadcast tasks still waiting on it.
     */
    public void stopDecideLoop() {
        scheduledDecide = null;
        taskQueue.clear();
    }

    public void clearPendingWalkthrough() {
        pendingWalkthrough = null;
    }

    public final void presentLaunchers() {
        try {
            List<String> launcherIds = CampaignManager.getInstance().getLauncherIds();
            // With no launcher ids the method returns at once, except in preview mode.
            if (launcherIds.isEmpty() && !ConfigManager.getInstance().isPreviewMode()) {
                return;
            }
            if (launcherPlayer == null) {
                // When capping reports a pending promotion, only the pending launcher is presented
                // and the evaluation loop is skipped.
                if (CappingChecker.hasPendingPromotion()) {
                    WMPromotionObject promotion = CampaignManager.getInstance().getPendingLauncher();
                    if (promotion != null) {
                        presentPromotion(promotion, promotion.getPromotionEventsData().getFetchSource());
                    }
                    return;
                }
                // The first launcher that passes evaluation is presented and remembered in
                // lastPresentedPromotionId.
                for (String launcherId : launcherIds) {
                    if (PromotionEvaluator.getInstance().evalPromotionFilter2(launcherId)) {
                        CampaignManager.getInstance().setCurrentCampaign(launcherId);
                        WMPromotionObject promotion = CampaignManager.getInstance().getPromotion(launcherId);
                        if (promotion != null) {
                            lastPresentedPromotionId = promotion.getPromotionId();
                            presentPromotion(promotion, PromotionEventsData.FetchSource.STATIC);
                            return;
                        }
                    }
                }
            } else if (!CappingChecker.hasPendingPromotion() && !PromotionEvaluator.getInstance().evalPromotionFilter2(lastPresentedPromotionId)) {
                // The launcher on screen is dropped when nothing is pending and the last presented
                // launcher no longer passes evaluation.
                launcherPromotionId = null;
                dismissLauncherPlayer();
            }
        } catch (Exception ignore) {}
    }

    /**
     * Presents the campaign stored by triggerCampaign(), setting its event source and detail
     * first.
     */
    public final boolean presentPendingPromotion() {
        try {
            if (!TextUtils.isEmpty(pendingPromotionId)) {
                WMPromotionObject promotion = CampaignManager.getInstance().getPromotion(pendingPromotionId);
                // In preview mode the promotion comes from the preview repository and replaces the
                // campaign manager's result.
                if (ConfigManager.getInstance().isPreviewMode()) {
                    promotion = PreviewRepository.getInstance().getPromotion(pendingPromotionId);
                }
                if (promotion != null && pendingTriggerType != null) {
                    promotion.getPromotionEventsData().setEventSource(eventSource);
                    promotion.getPromotionEventsData().setEventDetail(eventDetail);
                    return presentPromotion(promotion, pendingTriggerType);
                }
            }
        } catch (Exception e) {
            SdkLog.error("Error: " + e.getMessage());
            // On an exception the pending trigger state is cleared, so the failing campaign is not
            // tried again.
            pendingPromotionId = null;
            drawingPromotion = false;
            selectedStepIndex = null;
        }
        return false;
    }

    /**
     * Priority campaigns replace the static list when there are any; an empty priority list falls
     * back to the static ids.
     */
    public final void presentNextStaticCampaign() {
        presentStaticCampaigns(CampaignManager.getInstance().hasPriorityCampaigns() && !CampaignManager.getInstance().getPriorityCampaignIds().isEmpty()
                ? CampaignManager.getInstance().getPriorityCampaignIds()
                : CampaignManager.getInstance().getStaticCampaignIds());
    }
}
