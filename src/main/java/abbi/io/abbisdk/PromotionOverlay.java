/*
 * Shows a promotion on screen as a set of slide views and forwards what the user does to a
 * listener and the promotion manager. start registers for back-button and stop-campaign bus
 * events. Then, on the main thread, it picks a window and context, builds the slides and attaches
 * them. destroy undoes this, unregisters, and announces the promotion's destruction on the bus.
 * Slide actions, bus events and CTA clicks all end in dispatchAction, which hands the promotion,
 * the action string and a step id to the listener.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionType;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import java.util.List;

public class PromotionOverlay implements ClickableLink.CtaListener, EventBus.BusListener, PromotionEventSink {
    public WMPromotionObject promotion;
    public PromotionListener listener;
    public List<OverlayLayout> slides;
    public FrameLayout overlay;
    public ViewGroup container;
    public Context context;
    /**
     * Target view of the current walkthrough step, if any; it is passed on to the view factory.
     */
    public View currentView = null;
    /**
     * When set, destroy makes the content under the overlay important for accessibility again and
     * sends it a focus event.
     */
    public boolean fixAccessibility;

    public interface PromotionListener {
        void onStarted();
        void onDismissed();
        void onAction(WMPromotionObject promotion, String cta, long stepId);
    }

    @Override public void onDismissed() {
        if(listener != null) {
            listener.onDismissed();
        }
    }

    public PromotionOverlay(WMPromotionObject promotion, PromotionListener listener, boolean fixAccessibility) {
        this.promotion = promotion;
        this.listener = listener;
        this.fixAccessibility = fixAccessibility;
    }

    /**
     * Calls with a null action are dropped, and exceptions thrown by the listener are swallowed so
     * they don't reach the slide or bus caller.
     */
    public void dispatchAction(long stepId, String cta) {
        try {
            if (listener != null && cta != null) {
                listener.onAction(promotion, cta, stepId);
            }
        } catch (Exception ignored) {}
    }

    /**
     * The extra value is ignored; only the step id and action name reach the listener.
     */
    @Override public void dispatchActionWithExtra(long stepId, String actionName, String extra) {
        dispatchAction(stepId, actionName);
    }

    @Override public void onCtaSelected(ClickableLink cta) {
        dispatchAction(cta.getCtaId(), cta.getCta());
    }

    @Override public void onBroadcastEvent2(String key, Bundle extras) {
        try {
            SynoTorLog.debug("onBroadcastEvent() called with key: %s", key);
            switch (key) {
                case "synotor.sdk.BUS_KEY_STOP_CAMPAIGN":
                case "synotor.sdk.BACK_BUTTON_PRESSED":
                    if (!promotion.isLauncher()) {
                        dispatchAction(-1, "abbi://cancel");
                    }
                    break;
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    @Override public void onSlideTransfer(int promotionId, Integer templateId, int index) {
        try {
            PromotionManager.getInstance().trackStepCompletion(promotion, promotionId, templateId, index);
        } catch (Exception e) {
            SynoTorLog.error("failed to send transfer slide" + e);
        }
    }

    @Override public void onSlideClicked(int promotionId, Integer templateId, int index) {
        try {
            PromotionManager.getInstance().trackWalkthroughStep(promotion, promotionId, templateId, index);
        } catch (Exception e) {
            SynoTorLog.error("failed to send slide clicked " + e);
        }
    }

    /**
     * By default the overlay goes into the activity's top view. A walkthrough or SWT promotion may
     * have a current step that is a WT step with a target view. In that case the target's root
     * view is used instead, so the slides land in the window that holds the target. context comes
     * from the chosen view, or from the activity when there is no view, and container is left null
     * without a view.
     */
    public final void resolveContext() {
        Activity activity = InspectorManager.getInstance().getCurrentActivity();
        if (activity == null) return;
        PromotionType type = promotion.getCls();
        View vg = ViewUtils.getTopView(activity, true);
        if (type == PromotionType.WALKTHROUGH || type == PromotionType.SWT) {
            WalkthroughPromotion wt = (WalkthroughPromotion) promotion;
            if (wt.isCurrentStepWT() && wt.getCurrentStep() != null) {
                if (wt.getCurrentStep().getTargetView() != null) {
                    this.currentView = wt.getCurrentStep().getTargetView();
                    vg = wt.getCurrentStep().getTargetView().getRootView();
                }
            }
        }
        this.context = vg != null ? vg.getContext() : activity;
        this.container = vg != null ? ViewUtils.getContentGroup(vg) : null;
    }

    public void start() {
        EventBus.getInstance().register(this, "synotor.sdk.BACK_BUTTON_PRESSED", "synotor.sdk.BUS_KEY_STOP_CAMPAIGN");
        // The view work is posted, so it runs later on the main thread; onStarted below is
        // therefore called before any slide exists.
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                try {
                    resolveContext();
                    slides = PromotionViewFactory.createPromotionViews(promotion, PromotionOverlay.this, PromotionOverlay.this, container, context, currentView);
                    showSlides();
                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                }
            }
        });
        if (listener != null) {
            listener.onStarted();
        }
    }

    /**
     * Tells each current slide it has been dismissed, without removing any of them from the list.
     */
    public void refreshSlides() {
        try {
            if (slides != null) {
                for (OverlayLayout s: slides) {
                    s.onDismissed();
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(""+e.getMessage());
        }
    }

    public void destroy() {
        // Teardown runs later on the main thread, but the listener is cleared and the bus listener
        // removed right away. As a result, actions and bus events are not forwarded once destroy
        // returns.
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (slides != null) {
                    for (OverlayLayout s: slides) {
                        s.hideOverlay();
                    }
                    try {
                        // This step runs before removeOverlay because it needs the overlay's
                        // parent. The parent's first child is made accessible again and then
                        // focused 300 ms later.
                        if (fixAccessibility && overlay != null && overlay.getParent() != null) {
                            final View child = ((ViewGroup)overlay.getParent()).getChildAt(0);
                            child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                            new android.os.Handler(Looper.getMainLooper())
                                    .postDelayed(new Runnable() {
                                        @Override public void run() {try {
                                            child.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                                        } catch (Exception e) {
                                            SynoTorLog.error("failed to sendAccessibilityEvent " + e.getMessage());
                                        }}
                                    }, 300);

                        }
                    } catch (Exception e) {
                        SynoTorLog.error("failed to setImportantForAccessibility " + e.getMessage());
                    }
                    removeOverlay();
                    slides.clear();
                    slides = null;
                }
            }
        });
        this.listener = null;
        EventBus.getInstance().unregister(this);

        // The bus event carries the promotion id under promotion_id and is posted at once, before
        // the posted teardown has run.
        Bundle e = new Bundle();
        e.putString("promotion_id", promotion.getPromotionId());
        EventBus.getInstance().post("synotor.sdk.PROMOTION_DESTROYED", e);
    }

    public final void showSlides() {
        if (slides != null) {
            // The first slide goes inside a full-size transparent frame that is added to
            // container. If the highest elevation in container is above the slide's, the slide is
            // raised to one above it: highest 4 and slide 2 give 5.
            View slide = slides.get(0);
            if (container != null && slide != null && context != null) {
                float viewElevation = ViewHelper.getHighestElevation(container);
                float slideElevation = ViewCompat.getElevation(slide);
                if ((viewElevation > slideElevation)) {
                    ViewCompat.setElevation(slide, Math.min(viewElevation + 1, Float.MAX_VALUE));
                }
                overlay = new FrameLayout(context);
                overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                overlay.setBackgroundColor(Color.TRANSPARENT);
                // The frame itself doesn't handle clicks and is excluded from accessibility,
                // leaving both to the slide inside it.
                overlay.setClickable(false);
                overlay.setFocusableInTouchMode(true);
                overlay.setTag("SYNOTOR_VIEW");
                overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                overlay.addView(slide);
                container.addView(overlay);
            }
        }
        if (slides != null &&  slides.size() > 1) {
            // start is computed once, so every later slide goes into the same root view, whose
            // index is the slide count minus two. With three slides, slides 1 and 2 both go into
            // root view 1.
            int start = slides.size()-2;
            for (int i=1; i<slides.size(); i++) {
                OverlayLayout s = slides.get(i);
                List<View> rootViews = ViewUtils.getRootViews();
                View v = start < rootViews.size() ? rootViews.get(start) : null;
                ViewGroup parent = v != null ? ViewUtils.getContentGroup(v) : null;
                // If there is no such root view, or it has no content group, the current activity's
                // android.R.id.content is used instead; when neither exists, the slide is not
                // added.
                if (parent == null) {
                    Activity activity = InspectorManager.getInstance().getCurrentActivity();
                    if (activity != null) {
                        View decor = activity.getWindow().peekDecorView();
                        if (decor != null) {
                            parent = decor.findViewById(android.R.id.content);
                        }
                    }
                }
                if (parent != null) {
                    parent.addView(s);
                }
            }
        }
    }

    /**
     * overlay is cleared only when it had a parent; a detached frame stays referenced.
     */
    public final void removeOverlay() {
        try {
            if (overlay != null) {
                if (overlay.getParent() != null) {
                    ((ViewGroup) overlay.getParent()).removeView(overlay);
                    overlay = null;
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }
}
