/*
 * Finishes an animated step tap after its delay: it removes the balloon overlay, sends a tap to
 * the stored view at the stored point, and, if the manager still has a walkthrough player, reports
 * the step event with code 5 and moves to the next step.
 */
package abbi.io.abbisdk;

import android.view.View;

public class DelayedRevealTask implements Runnable {

    public final StepHighlighter highlighter;
    public final OverlayView overlay;
    public final View targetView;
    public final float centerX;
    public final float centerY;

    public DelayedRevealTask(StepHighlighter highlighterRef, OverlayView overlayView, View view, float nativeX, float nativeY) {
        highlighter = highlighterRef;
        overlay = overlayView;
        targetView = view;
        centerX = nativeX;
        centerY = nativeY;
    }

    @Override
    public void run() {
        ViewUtils.removeOverlay(overlay);
        ViewHighlighter.dispatchTap(targetView, centerX, centerY);
        // Reporting and advancing are skipped if the walkthrough ended and its player was cleared
        // in the meantime; errors from them are only logged.
        if (highlighter.promotionManager.walkthroughPlayer != null) {
            try {
                StepHighlighter stepHighlighter = highlighter;
                EventReporter.reportStepEvent(stepHighlighter.promotion, stepHighlighter.step, stepHighlighter.promotionManager.walkthroughPlayer.getPreviousStep(), 5);
                highlighter.promotionManager.walkthroughPlayer.advanceToNextStep();
            } catch (Exception e) {
                SdkLog.error("Walkthrough player step " + e.getMessage());
            }
        }
    }
}
