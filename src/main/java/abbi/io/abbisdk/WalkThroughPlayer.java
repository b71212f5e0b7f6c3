/*
 * Plays a walkthrough promotion one step at a time and reports progress to registered listeners. A
 * start resets state, picks the first step and calls playStep, which records the step being left,
 * reports display for some step types and hands the step to the ActionScheduler. The scheduler's
 * callbacks come back here to fire listener events and move on. Smart walkthroughs (isSWT) address
 * steps by id and follow next-step ids, regular ones use list positions, so currentIndex,
 * startIndex and index arguments mean an id in one mode and a position in the other. resetState
 * clears position and history but keeps the promotion, mode and listeners.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionEventsData;
import abbi.io.abbisdk.model.PromotionStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WalkThroughPlayer implements ActionScheduler.ActionCallbacks {

    /**
     * Callbacks fired as a walkthrough starts, moves between steps and ends.
     */
    public interface WalkThroughListener {
        void onStarted(WalkthroughPromotion promotion);

        void onStepChanged(WalkthroughPromotion promotion, PromotionStep step);

        void onStepPlaying(WalkthroughPromotion promotion, PromotionStep prevStep, PromotionStep currentStep, WeakViewWrapper weakViewWrapper);

        void onStepIdChanged(WalkthroughPromotion promotion, String stepId);

        void onInitialized(WalkthroughPromotion promotion);

        void onClosed(WalkthroughPromotion promotion);

        void onStepPlayed(WalkthroughPromotion promotion);
    }

    /**
     * Step id in smart mode, list position otherwise.
     */
    public int currentIndex;
    /**
     * Where playback began; being there again fires onStarted.
     */
    public int startIndex;
    public PromotionStep currentStep;
    public PromotionStep previousStep;
    public WalkthroughPromotion promotion;
    /**
     * Set when the walkthrough runs out of steps; advanceToNextStep does nothing while it holds,
     * and only playWalkThrough clears it.
     */
    public boolean finished;
    public ActionScheduler tracker;
    /**
     * Becomes true when onStarted fires; until then advanceToNextStep replays the current step
     * instead of moving on.
     */
    public boolean startCalledBefore = false;
    /**
     * Keeps onInitialized to one call between resets.
     */
    public boolean initCalled = false;
    public boolean swtStart = false;
    public ArrayList<WalkThroughListener> listeners = new ArrayList<>();
    /**
     * Step ids of steps left behind, popped by goToPreviousStep.
     */
    public ArrayList<Integer> promotionHistory = new ArrayList<>();
    /**
     * Holds every condition lookup started by getStartFromStepId.
     */
    public ArrayList<StepLookupRequest> stepLookupRequests = new ArrayList<>();

    public WalkThroughPlayer(WalkThroughListener listener) {
        listeners.add(listener);
        currentStep = null;
        previousStep = null;
        promotionHistory.clear();
        tracker = new ActionScheduler(this);
    }

    public final void playStepAtIndex(int index) {
        if (promotion == null) {
            SdkLog.error("playStepAtIndex() called with empty step object at index: " + index);
            return;
        }
        // Smart walkthroughs address steps by id, regular ones by position
        PromotionStep promotionStep = swtStart ? promotion.getStepById(index) : promotion.getStepAt(index);

        if (promotionStep != null) {
            // Nothing plays unless the promotion already has a current step; that outgoing step
            // gets play reason SKIPPABLE or DEFAULT before the index moves.
            if (promotion != null && promotion.getCurrentStep() != null) {
                promotion.getCurrentStep().getPromotionEventsData().setPlayReason(promotion.getCurrentStep().getPromotionEventsData().isSkippable() ? PromotionEventsData.PlayReason.SKIPPABLE : PromotionEventsData.PlayReason.DEFAULT);
                currentIndex = index;
                promotion.setCurrentStepIndex(index);
                playStep(promotionStep);
            }
        }
    }


    public void playStep(PromotionStep step) {
        try {
            if (step == null || promotion == null) {
                SdkLog.error("PlayStep() called with empty step object or mWtPromotionObject is null");
                return;
            }

            // The step being left goes into the history; on the first play there is none.
            if (currentStep != null && (currentStep != step || previousStep == null)) {
                // When playWalkThrough calls this, its start step is already currentStep and
                // previousStep is null, so that step's id is recorded and it becomes previousStep.
                promotionHistory.add(currentStep.getStepId());
                previousStep = currentStep;
            }

            currentStep = step;

            // Only step types 3, 4, 5 and 7 are reported as displayed here; the scheduler gets
            // every step.
            if (currentStep.getStepType() == 3
                    || currentStep.getStepType() == 4
                    || currentStep.getStepType() == 5
                    || currentStep.getStepType() == 7) {
                EventReporter.reportStepDisplayed(promotion, currentStep, previousStep);
            }

            tracker.scheduleStep(step);

            for (WalkThroughListener listener : listeners) {
                listener.onStepPlayed(promotion);
            }
        } catch (Exception e) {
            SdkLog.error("failed to play step " + e.getMessage());
        }
    }

    @Override
    public void onSuccess(CaptureListener value) {
        if (promotion == null) return;

        // onStarted fires every time the start position is reached, not just once.
        if (currentIndex == startIndex) {
            for (WalkThroughListener walkThroughListener : listeners) {
                walkThroughListener.onStarted(promotion);
                startCalledBefore = true;
            }
        }

        if (!initCalled) {
            for (WalkThroughListener walkThroughListener : listeners) {
                walkThroughListener.onInitialized(promotion);
                initCalled = true;
            }
        }

        for (WalkThroughListener listener : listeners) {
            if (previousStep != null && currentStep != null) {
                // value must be a WeakViewWrapper or null; no onStepPlaying goes out until a
                // previous step exists.
                listener.onStepPlaying(promotion, previousStep, currentStep, (WeakViewWrapper) value);
            }
        }
    }

    @Override
    public void onRetry() {
        // Retry goes through startCurrentStep, which reports the step action and advances.
        startCurrentStep();
    }

    @Override
    public void onSkip() {
        // A skip is handled as a success with no view.
        onSuccess(null);
    }

    @Override
    public void onCancel() {
        if (promotion == null) return;

        // Each listener hears onStepChanged for the current step, if there is one, before
        // onClosed; state is then reset while the promotion stays set.
        for (WalkThroughListener listener : listeners) {
            if (currentStep != null) {
                listener.onStepChanged(promotion, currentStep);
            }
            listener.onClosed(promotion);
        }
        resetState();
    }

    @Override
    public void onWait() {
        if (promotion == null) return;

        // Listeners receive the current step's cue data id, or null with no current step.
        String cueDataId = currentStep != null ? currentStep.getCueDataId() : null;
        for (WalkThroughListener listener : listeners) {
            listener.onStepIdChanged(promotion, cueDataId);
        }
    }

    @Override
    public void onPartialResult(CaptureListener value) {
        if (promotion == null) return;

        if (currentIndex == startIndex) {
            for (WalkThroughListener listener : listeners) {
                listener.onStarted(promotion);
                startCalledBefore = true;
            }
        }

        // The action is reported even with a null value; only a non-null answer moves playback.
        EventReporter.reportStepAction(promotion, currentStep, previousStep, 0);

        if (value != null) {
            // value must be a YesNoAnswer; its option index is read as a step id in smart mode, a
            // position otherwise.
            playStepAtIndex(((YesNoAnswer) value).getOptionIndex());
        }
    }

    public void addListener(WalkThroughListener listener) {
        if (listener == null) return;

        // Null and duplicate listeners are ignored here.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }


    public PromotionStep getCurrentStep() {
        return currentStep;
    }

    public String getPromotionId() {
        // Empty string, not null, before any promotion is set.
        if (promotion == null) return "";
        return promotion.getPromotionId();
    }

    public PromotionStep getPreviousStep() {
        return previousStep;
    }

    public void startWalkThrough(WalkthroughPromotion wtPromotion) {
        resetState();
        if (wtPromotion != null) {
            try {
                beginWalkThrough(wtPromotion);
            } catch (Exception e) {
                SdkLog.error("failed to start walkthrough " + e.getMessage());
            }
        } else {
            SdkLog.error("playWalkThrough() failed with wt promotion object == null!!");
        }
    }

    public void advanceToNextStep() {
        if (promotion == null) return;
        if (!finished) {

            if (!startCalledBefore && currentStep != null) {
                this.playStep(currentStep);
                return;
            }

            // Regular mode with 3 steps: currentIndex 1 gives 2, currentIndex 2 gives -1 and ends
            // the walkthrough. Smart mode takes the promotion's current step's next step id, or
            // -1.
            int nextIndex = swtStart ? getAdjacentIndex(true) : ((currentIndex < promotion.getStepCount() - 1) ? currentIndex + 1 : -1);
            // Smart mode continues when the promotion's current step exists and has a nextSteps
            // list or a positive nextStepId.
            if (swtStart && !(promotion.getCurrentStep() == null || promotion.getCurrentStep().getNextSteps() == null && (promotion.getCurrentStep().getNextStepId() == null || promotion.getCurrentStep().getNextStepId() <= 0))) {
                currentIndex = nextIndex;
                playStepAtIndex(currentIndex);
            } else if (!swtStart && nextIndex > 0) {
                currentIndex = nextIndex;
                playStepAtIndex(currentIndex);
            } else {
                // At the end, listeners get a null step id, finished is set and state is reset.
                for (WalkThroughListener walkThroughListener : listeners) {
                    walkThroughListener.onStepIdChanged(promotion, null);
                }
                finished = true;
                resetState();
            }
        }
    }

    public void goToPreviousStep() {

        boolean canGoBack = !promotionHistory.isEmpty();
        if (canGoBack) {
            // Setting previousStep first means playStep sees a non-null previousStep and a
            // matching step, so the restored step is not pushed back onto the history.
            previousStep = currentStep;
            // History holds step ids, looked up with getStepById; a regular walkthrough's index is
            // then the step's position.
            currentIndex = promotionHistory.remove(promotionHistory.size() - 1);
            if (promotion != null) {
                currentStep = promotion.getStepById(currentIndex);
                if (!swtStart) {
                    // indexOf yields -1 if the step is not in the list.
                    currentIndex = promotion.getSteps().indexOf(currentStep);
                }
                promotion.setCurrentStepIndex(currentIndex);
                playStep(currentStep);
            }
        }
    }


    public void resumeCurrentStep() {
        if (currentStep != null) {
            // Replaying the same step adds nothing to the history once previousStep is set.
            playStep(currentStep);
        }
    }

    /**
     * The promotion, finished flag, mode and listeners are left as they are.
     */
    public final void resetState() {
        tracker.clearPending();
        currentStep = null;
        previousStep = null;
        promotionHistory.clear();
        startIndex = 0;
        currentIndex = 0;
        startCalledBefore = false;
        initCalled = false;
    }

    /**
     * Fires onStarted at the start position, reports the step action, then advances; onRetry uses
     * it.
     */
    public final void startCurrentStep() {
        if (promotion == null) return;
        if (currentIndex == startIndex) {
            for (WalkThroughListener walkThroughListener : listeners) {
                walkThroughListener.onStarted(promotion);
                startCalledBefore = true;
            }
        }

        EventReporter.reportStepAction(promotion, currentStep, previousStep, 0);
        advanceToNextStep();
    }


    /**
     * startIndex is auto-unboxed, so null throws. Clearing finished lets advanceToNextStep work
     * again.
     */
    public void playWalkThrough(WalkthroughPromotion walkThroughPromotion, Integer startIndex) {
        resetState();
        if (walkThroughPromotion != null) {
            swtStart = walkThroughPromotion.isSWT();
            finished = false;
            promotion = walkThroughPromotion;
            currentIndex = startIndex;
            this.startIndex = startIndex;
            currentStep = swtStart ? walkThroughPromotion.getStepById(startIndex) : walkThroughPromotion.getStepAt(startIndex);
            walkThroughPromotion.setCurrentStepIndex(startIndex);
            playStep(currentStep);
        } else {
            SdkLog.error("playWalkThrough() failed with wt promotion object == null!!");
        }
    }

    public static void resumeFromStepId(WalkThroughPlayer cueWalkThroughPlayer, WalkthroughPromotion promotion) {
        cueWalkThroughPlayer.getStartFromStepId(promotion);
    }

    /**
     * Smart mode returns the start step id. Regular mode returns the first position whose step has
     * an enabled V1 condition (only when checkV1Conditions), a view name matching the current
     * view, or the start-step flag, and is either not screen dependent or matches the current
     * screen state. Null when nothing matches or on error.
     */
    public static Integer findStartStepIndex(WalkthroughPromotion promotion, boolean checkV1Conditions) {
        try {
            if (promotion.isSWT()) {
                return promotion.getStartStepId();
            } else {
                for (int i = 0; i < promotion.getStepCount(); i++) {
                    PromotionStep step = promotion.getStepAt(i);
                    boolean hasV1Condition = step != null && step.getConditions() != null && step.getConditions().getV1Condition() != null && step.getConditions().getV1Condition().isEnabled();
                    if (step != null && ((checkV1Conditions && hasV1Condition) || (step.getViewName() != null && ApiManager.getInstance().isCurrentView(step.getViewName())) || step.isStartStep())) {
                        if (!step.isScreenDependent() || (step.getConditions() != null && step.getConditions().getScreenCondition() != null && ViewUtils.getScreenState() == step.getConditions().getScreenCondition().getScreenState())) {
                            return i;
                        }
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return null;
    }

    /**
     * Regular mode returns currentIndex ± 1 with no bounds check. Smart forward gives the
     * promotion's current step's next id or -1; backward, or forward with no current step, gives
     * the current step's own id.
     */
    public final int getAdjacentIndex(boolean forward) {
        if (swtStart) {
            if (forward) {
                if (promotion != null && promotion.getCurrentStep() != null) {
                    return (promotion.getCurrentStep().getNextStepId() != null) ? promotion.getCurrentStep().getNextStepId() : -1;
                }
            }
            return currentStep != null ? currentStep.getStepId() : -1;
        } else {
            return forward ? currentIndex + 1 : currentIndex - 1;
        }
    }

    @Override
    public PromotionStep getStep() {
        PromotionStep nextStep;
        if (promotion == null) return null;
        if (!swtStart) {
            int nextStepIndex = promotion.getCurrentStepIndex() + 1;
            if (nextStepIndex < promotion.getStepCount()) {
                nextStep = promotion.getStepAt(nextStepIndex);
            } else {
                nextStep = null;
            }
        } else {
            PromotionStep currentStep = promotion.getCurrentStep();
            if (currentStep != null) {
                int nextStepId = currentStep.getNextStepId() != null ? currentStep.getNextStepId() : -1;
                nextStep = nextStepId > 0 ? promotion.getStepById(nextStepId) : null;
            } else nextStep = null;
        }

        return nextStep;
    }

    public final void beginWalkThrough(WalkthroughPromotion promotion) {
        try {
            // Smart walkthroughs post the condition-based start to the main thread after 100 ms.
            if (promotion.isSWT()) {
                MainThreadExecutor.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resumeFromStepId(WalkThroughPlayer.this, promotion);
                    }
                }, 100L);
            } else {
                // Play reason is RELEVANT past position 0 and DEFAULT at 0; with no relevant step
                // nothing plays, and the log shows the position 1-based.
                Integer startStepIndex = findStartStepIndex(promotion, true);
                if (startStepIndex != null) {
                    SdkLog.info("Walkthrough will start from relevant step index (%s)", (startStepIndex) + 1);
                    promotion.getStepAt(startStepIndex).getPromotionEventsData().setPlayReason(startStepIndex > 0 ? PromotionEventsData.PlayReason.RELEVANT : PromotionEventsData.PlayReason.DEFAULT);
                    playWalkThrough(promotion, startStepIndex);
                }
            }
        } catch (Exception e) {
            SdkLog.error("failed to getStartStep " + e.getMessage());
        }
    }

    public final void getStartFromStepId(final WalkthroughPromotion promotion) {
        try {
            // Keyed by step id as a string, filled as each lookup answers.
            final HashMap<String, Boolean> idBooleans = new HashMap<>();
            JSONObject storedJson = promotion.getStepConditions();
            if (storedJson != null) {
                // Candidate ids come from StepIdSequence over the steps, the start step id and the
                // events data's last step id.
                final List<Integer> stepIds = (new StepIdSequence(promotion.getSteps(), promotion.getStartStepId(), 0, promotion.getPromotionEventsData().getLastStepId())).getStepIds();
                for (Integer id : stepIds) {
                    final String condition = storedJson.optString(String.valueOf(id), null);
                    StepLookupRequest stepLookupRequest = new StepLookupRequest(condition, String.valueOf(id), new StepLookupRequest.StepLookupCallback() {
                        @Override
                        public void onResult(String result, String id) {
                            idBooleans.put(id, ConditionEvaluator.parse(result).evaluate());

                            // Once every step has answered, start from the last one whose condition holds
                            if (idBooleans.size() == stepIds.size()) {
                                // E.g. ids [3, 5, 8] answering true, false, true start at 8; all
                                // false falls back to the start step id.
                                for (int i = stepIds.size() - 1; i >= 0; i--) {
                                    Boolean val = idBooleans.get(String.valueOf(stepIds.get(i)));
                                    if (val != null && val) {
                                        playWalkThrough(promotion, stepIds.get(i));
                                        return;
                                    }
                                }
                                playWalkThrough(promotion, promotion.getStartStepId());
                            }
                        }
                    });
                    stepLookupRequests.add(stepLookupRequest);
                    stepLookupRequest.execute(promotion.getPromotionId());
                }
            } else {
                // Without stored conditions, or after any error, play begins at the start step id.
                playWalkThrough(promotion, promotion.getStartStepId());
            }
        } catch (Exception e) {
            SdkLog.error("failed to getStartFromStepId " + e.getMessage());
            playWalkThrough(promotion, promotion.getStartStepId());
        }
    }

    public void stop() {
        // The promotion reference stays after stopping.
        resetState();
    }
}
