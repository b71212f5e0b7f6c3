/*
 * Performs an automated tap on a walkthrough step's target on the main thread. It takes the
 * target's center from the owner snapshot bounds when the owner is ready, otherwise from the
 * view's visible rectangle, and picks the main or second layer from the step's element data. With
 * tap animation, a balloon overlay is shown at that point and a DelayedRevealTask taps and
 * advances 600 ms later; without it, the tap, the step report and the advance happen at once.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class StepHighlighter implements Runnable {

    public final PromotionManager promotionManager;
    public final  WeakViewWrapper viewWrapper;
    public final  PromotionStep step;
    public final  WalkthroughPromotion promotion;

    public StepHighlighter(PromotionManager component, WeakViewWrapper viewWrapper, PromotionStep step, WalkthroughPromotion promotion) {
        promotionManager = component;
        this.viewWrapper = viewWrapper;
        this.step = step;
        this.promotion = promotion;
    }

    @Override
    public void run() {
        try {
            // The center stays at 0,0 when no bounds or view are available, so the tap then lands
            // at the layer's origin.
            float centerX = 0;
            float centerY = 0;
            if (viewWrapper.isOwnerReady()) {
                ViewSnapshotController owner = viewWrapper.getOwner();
                ElementSnapshot elementSnapshot = owner.getSnapshot();
                if ( elementSnapshot != null) {
                    ElementBounds elementBounds = elementSnapshot.getBounds();
                    if (elementBounds != null) {
                        RectF rect = elementBounds.getRect();
                        centerX = rect.centerX();
                        centerY = rect.centerY();
                    }
                }
            } else {
                Rect rect = new Rect();
                View candidateView = viewWrapper.getView();
                if (candidateView != null) {
                    // getGlobalVisibleRect fills the rectangle in screen coordinates; when there
                    // is no view, the rectangle stays all zero.
                    candidateView.getGlobalVisibleRect(rect);
                }
                centerX = rect.centerX();
                centerY = rect.centerY();
            }
            boolean secondLayer = step.getTarget() != null && step.getTarget().getElementData() != null && step.getTarget().getElementData().isInSecondLayer();
            final View overlay = !secondLayer ? ViewUtils.getMainLayer() : ViewUtils.getSecondLayer();
            // Without a layer view, nothing is tapped and the walkthrough does not advance.
            if (overlay == null)
                return;
            if (step.isTapAnimated()) {
                Activity activity = InspectorManager.getInstance().getCurrentActivity();
                if (activity != null) {
                    final OverlayView ballonView = new OverlayView(activity, (int) centerX, (int) centerY);
                    if (secondLayer && viewWrapper.getView() != null) {
                        ViewGroup root = (ViewGroup) ViewUtils.getSecondLayer();
                        View owner = ViewUtils.findOwnerView(viewWrapper.getView());
                        int[] location = new int[2];
                        owner.getLocationInWindow(location);
                        // the balloon is placed relative to the owner view
                        centerX -= location[0];
                        // For example, a center at 300,500 with the owner at 0,200 in the window
                        // becomes 300,300; the delayed tap also uses these owner-relative values.
                        centerY -= location[1];
                        ballonView.setCenter((int) centerX, (int) centerY);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(owner.getWidth(), owner.getHeight());
                        ballonView.setLayoutParams(lp);
                        if (root != null) {
                            root.addView(ballonView);
                        }
                    } else {
                        ViewUtils.addOverlay(activity, ballonView, true);
                    }
                    ballonView.start();
                    Handler handler1 = new Handler(Looper.getMainLooper());
                    // The layer view, not the step's own view, receives the tap; the balloon is
                    // passed as the overlay to remove.
                    handler1.postDelayed(new DelayedRevealTask(this, ballonView, overlay, centerX, centerY), 600);
                }
            } else {
                ViewHighlighter.dispatchTap(overlay, centerX, centerY);
                if (promotionManager.walkthroughPlayer != null) {
                    try {
                        EventReporter.reportStepEvent(promotion, step, promotionManager.walkthroughPlayer.getPreviousStep(), 5);
                        promotionManager.walkthroughPlayer.advanceToNextStep();
                    } catch (Exception e) {
                        SdkLog.error("Walkthrough player step main " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }
}
