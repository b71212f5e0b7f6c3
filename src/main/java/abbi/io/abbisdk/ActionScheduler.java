/*
 * Runs one promotion step at a time: scheduleStep picks a handler from the step type and posts a
 * delayed attempt to the main thread, and that attempt binds the step to the handler with a
 * StepListener. The listener either reports a result, which is routed to one ActionCallbacks
 * method by step type, or reports a timeout, which reposts the same attempt until the retry budget
 * is used up and then cancels. While the pending field is set, new steps are ignored; clearing it
 * on a result, a final timeout or a bind failure lets the next step be scheduled.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.model.PromotionStep;

public class ActionScheduler {

    public ActionCallbacks callbacks;
    public Runnable pending;
    /**
     * Attempts left for the pending step: zero for a one-shot step, otherwise the handler's count,
     * lowered by one on each timeout.
     */
    public int retryCount;
    /**
     * Delay in milliseconds before the first attempt and between retries, taken from the handler's
     * getViewType value.
     */
    public int timeoutMs;
    /**
     * Set from ApiManager's current view on each result and handed back through
     * StepListener.getErrorMessage.
     */
    public String lastError = null;

    public interface ActionCallbacks {
        PromotionStep getStep();
        void onSuccess(StepResult result);
        void onCancel();
        void onPartialResult(StepResult result);
        void onWait();
        void onRetry();
        void onSkip();
    }

    public interface StepListener {
        PromotionStep getStep();
        void onResult(StepResult result);
        void onTimeout(boolean success);
        String getErrorMessage();
    }

    public ActionScheduler(ActionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public synchronized void scheduleStep(PromotionStep step) {
        // A step scheduled while another is pending is dropped, not queued.
        if (pending != null) {
            return;
        }

        PromotionSource handler = HandlerFactory.createHandler(step.getType());
        retryCount = step.isOneShot() ? 0 : handler.getCount();
        timeoutMs = handler.getViewType();

        pending = new Runnable() {
            @Override
            public void run() {
                // Keeps this runnable so that a timeout can tell whether it still belongs to the
                // pending attempt.
                final Runnable attempt = this;
                try {
                    handler.bindItem(step, new StepListener() {
                        @Override
                        public PromotionStep getStep() {
                            return callbacks.getStep();
                        }

                        @Override
                        public void onResult(StepResult result) {
                            lastError = ApiManager.getInstance().getCurrentView();
                            clearPending();
                            // Types 0 and 1 report success, 2 a skip, 5 a partial result, 7 a
                            // wait, and 3, 4 and 8 a retry; any other type clears pending without
                            // calling back.
                            switch (step.getType()) {
                                case 0:
                                case 1:
                                    callbacks.onSuccess(result);
                                    break;
                                case 2:
                                    callbacks.onSkip();
                                    break;
                                case 5:
                                    callbacks.onPartialResult(result);
                                    break;
                                case 7:
                                    callbacks.onWait();
                                    break;
                                case 3:
                                case 4:
                                case 8:
                                    callbacks.onRetry();
                                    break;
                            }
                        }

                        @Override
                        public void onTimeout(boolean success) {
                            // A listener whose step is no longer the pending one leaves it alone.
                            if (pending != attempt) {
                                return;
                            }
                            // Example: a count of 3 runs the first attempt, reposts at 2 and at 1,
                            // and cancels when the count reaches 0; a one-shot step goes from 0 to
                            // -1 and cancels on its first timeout.
                            --retryCount;

                            if (success) {
                                // A timeout reported with success stops retrying at once, so it
                                // still ends in onCancel.
                                retryCount = 0;
                            }

                            if (retryCount > 0) {
                                // Reposts the same runnable, which binds the step again with a new
                                // listener.
                                MainThreadExecutor.postDelayed(pending, timeoutMs);
                            } else {
                                clearPending();
                                if (step.getType() == 8) {
                                    SdkLog.debug(SdkLog.LogCategory.SWT, "SwtActionStep - time out - stop WT");
                                }
                                callbacks.onCancel();
                            }
                        }

                        @Override
                        public String getErrorMessage() {
                            return lastError;
                        }
                    });
                } catch (Exception e) {
                    SdkLog.error(e.toString());
                    // A step that cannot be bound ends, so the scheduler takes the next one.
                    clearPending();
                    callbacks.onCancel();
                }
            }
        };

        MainThreadExecutor.postDelayed(pending, timeoutMs);
    }

    public void clearPending() {
        pending = null;
    }
}
