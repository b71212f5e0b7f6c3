/*
 * Records the elements a user touches during a mapping session as an ordered list of steps, and
 * shows a spotlight overlay on captured elements. Touches arrive from TouchCaptureMapper between
 * onStart and onStop through onViewTouched and onMappedViewTouched. A WebView touch enables the JS
 * bridge, and onElementClicked later turns the reported web element into a step through
 * addHybridStep. Native views go through captureElement. Both paths may take a screenshot, stored
 * in capturedImages under the step count at capture time, and call showHighlight. notifyComplete
 * passes the collected steps and images to the callbacks.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.jsbridge.JsBridgeManager;
import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class MappingOverlay extends BaseController implements TouchCaptureMapper.TouchInterceptor,
        View.OnTouchListener,
        WMJsBridgeInterface.ElementClickListener {

    public RelativeLayout rootLayout;
    public OverlayHighlight spotlight;
    /**
     * Steps in capture order; a step's 1-based position matches the key of its image in
     * capturedImages.
     */
    public final ArrayList<HybridStep> steps;
    public final HashMap<String, byte[]> capturedImages;

    /**
     * Set only while the last touched view is a WebView; onElementClicked drops clicks when it is
     * null.
     */
    public WeakReference<WebView> webView = null;
    public WeakReference<Activity> activityRef;
    public WeakReference<ViewGroup> parentContainer;
    public FrameLayout overlayLayout;

    public MappingOverlay(BaseController.Callbacks callbacks) {
        super(callbacks);

        steps = new ArrayList<>();

        Activity activity = InspectorManager.getInstance().getCurrentActivity();
        activityRef = new WeakReference<>(activity);

        capturedImages = new HashMap<>();
    }

    @Override
    public void notifyComplete() {
        reset();
        if (callbacks != null) {
            // The live step list and image map are passed, so later captures on this instance
            // modify what the receiver holds.
            callbacks.onStepsCaptured(steps, capturedImages);
        }
    }

    @Override
    public void onElementTapped(int x, int y, View view) {
        captureElement(view, true);
    }

    @Override
    public void onElementClicked(ElementBounds element) {
        if (element != null && webView != null && webView.get() != null) {
            ElementSnapshot ElementSnapshot = new ElementSnapshot();
            ElementSnapshot.setElement(element);
            if (activityRef.get() != null) {
                ElementSnapshot.setActivityName(activityRef.get().getClass().getCanonicalName());
            }
            ElementSnapshot.setCurrentView(ApiManager.getInstance().getCurrentView());

            addHybridStep(ElementSnapshot, webView.get(), false);
        }
        // Runs even when the click is dropped, so each bridge registration serves at most one web
        // click.
        unregisterBridge();
    }

    public final void addHybridStep(ElementSnapshot sdkElement, View view, boolean isSingleTap) {
        if (sdkElement == null) {
            return;
        }

        try {
            // Prefers the activity that owns the view's context and falls back to the inspector's
            // current activity.
            Activity activity = view.getContext() instanceof Activity ? (Activity) view.getContext() : InspectorManager.getInstance().getCurrentActivity();
            ElementBounds jsonBaseElement = sdkElement.getElement();
            // A step is stored only when both the element and an activity exist, yet
            // onElementCaptured below still fires either way.
            if (jsonBaseElement != null && activity != null) {
                HybridStep hybridStep = new HybridStep(view, activity, jsonBaseElement,
                        jsonBaseElement.getIdentifier(), jsonBaseElement.getDescriptor());
                steps.add(hybridStep);

                FeatureFlags featureFlags = InspectorManager.getInstance().getSdkConfigOrNull();
                RectF bounds = jsonBaseElement.getBounds();
                if (featureFlags != null && !featureFlags.getScreenshotMode().equals("off")) {
                    // Keyed by the list size after the step was added, so the image pairs with
                    // the step just stored: the first step gives key "1", however late the
                    // callback runs.
                    final String imageKey = Integer.toString(steps.size());
                    UiUtils.takeScreenshot(bounds, new UiUtils.ScreenshotCallback() {
                        @Override
                        public void onResult(byte[] image) {
                            capturedImages.put(imageKey, image);

                            // Bridge clicks pass false, so only taps mapped through
                            // onMappedViewTouched get a spotlight from this path.
                            if (isSingleTap) {
                                showHighlight(view, bounds);
                            }
                        }
                    });
                } else {
                    if (isSingleTap) {
                        showHighlight(view, bounds);
                    }
                }

            }
            if (callbacks != null) {
                callbacks.onElementCaptured(sdkElement, view);
            }
        } catch (Exception ex) {
            SdkLog.error("Can't handle new hybrid step: " + ex.getMessage());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Never consumes the event, so touches always reach the views underneath.
        return false;
    }

    @Override
    public void onMappedViewTouched(View view, ElementSnapshot snapshot, int x, int y, boolean isMasked) {
        if (snapshot != null && snapshot.isWebElement()) {
            addHybridStep(snapshot, view, true);
        } else {
            SdkLog.warn("onMappedViewTouch() current activity returned null.");
            captureElement(view, true);
        }
    }

    public final void showHighlight(View view, RectF bounds) {
        // Stops web click capture first, so clicks are not recorded while a spotlight is on
        // screen.
        unregisterBridge();
        Activity activity = InspectorManager.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }

        int[] locations = new int[2];
        view.getLocationInWindow(locations);

        // Without bounds, the view-only constructor is used.
        spotlight = bounds == null ?
                new OverlayHighlight(activity, view) :
                new OverlayHighlight(activity, view, bounds);
        SpotlightDrawable spotlightDrawable = new SpotlightDrawable(spotlight);
        rootLayout = new RelativeLayout(activity);
        rootLayout.setTag("SYNOTOR_VIEW");

        // Held weakly so dismiss and removeOverlayView can later detach the overlay from the same
        // container.
        parentContainer = new WeakReference<>(ViewUtils.getContentRoot());

        rootLayout.setLayoutParams(buildLayoutParams());

        ViewUtils.setBackground(rootLayout, spotlightDrawable);

        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean touchConsumed = false;
                // A touch inside the highlighted area closes the overlay and is recorded as
                // ignored, so the mapper does not capture it as a new element.
                if (spotlight != null && spotlight.getHighlightBounds().contains(motionEvent.getX(), motionEvent.getY())) {
                    dismiss();

                    TouchCaptureMapper.getInstance().recordIgnoredEvent(motionEvent);

                    touchConsumed = true;
                }

                // touches inside the highlight are passed on, the rest are blocked
                return !touchConsumed;
            }
        });

        overlayLayout = new FrameLayout(activity);
        overlayLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlayLayout.setBackgroundColor(Color.TRANSPARENT);
        overlayLayout.setClickable(false);
        overlayLayout.setFocusableInTouchMode(true);
        overlayLayout.setTag("SYNOTOR_VIEW");
        overlayLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        overlayLayout.addView(rootLayout);

        // Without a content root, the overlay is built but never attached.
        if (parentContainer.get() != null) {
            parentContainer.get().addView(overlayLayout);
        }
    }

    public final void captureElement(View view, boolean isSingleTap) {
        Activity activity;
        // Prefers the activity captured at construction, falling back to the current one.
        if (activityRef.get() != null) {
            activity = activityRef.get();
        } else {
            activity = InspectorManager.getInstance().getCurrentActivity();
        }

        if (activity == null) {
            return;
        }

        try {
            // Only single taps add a step here; onViewTouched adds its own step and then passes
            // false to avoid a duplicate.
            if (isSingleTap) {
                // register single tap on view
                HybridStep hybridStep = new HybridStep(view, activity);
                steps.add(hybridStep);
            }

            FeatureFlags featureFlags = InspectorManager.getInstance().getSdkConfigOrNull();
            boolean screenshotProcessTriggered = false;
            if (featureFlags != null && !featureFlags.getScreenshotMode().equals("off")) {
                WeakReference<View> viewRef = new WeakReference<>(view);
                // A view tagged 2 is captured at once, under the current step count (for example,
                // key "3" after three steps). Other views are captured asynchronously, and the
                // spotlight is then shown from the callback.
                if (view.getTag(elementTagKey) instanceof Integer
                        && ((int) view.getTag(elementTagKey)) == 2) {
                    capturedImages.put(Integer.toString(steps.size()),
                            UiUtils.captureScreenshot(ViewUtils.getBoundsOnScreen(view)));
                } else {
                    // Marks that the callback will show the highlight, so the direct call below is
                    // skipped and it is not shown twice.
                    screenshotProcessTriggered = true;
                    final String imageKey = Integer.toString(steps.size());
                    UiUtils.takeScreenshot(ViewUtils.getBoundsOnScreen(view), new UiUtils.ScreenshotCallback() {
                        @Override
                        public void onResult(byte[] image) {
                            capturedImages.put(imageKey, image);

                            View viewFromWeakRef = viewRef.get();
                            if (viewFromWeakRef != null) {
                                showHighlight(viewFromWeakRef, null);
                            }
                        }
                    });
                }
            }
            if (callbacks != null) {
                // A null snapshot tells the receiver the element is a native view.
                callbacks.onElementCaptured(null, view);
            }

            if (!screenshotProcessTriggered) {
                showHighlight(view, null);
            }
        } catch (Exception ex) {
            SdkLog.error("handleCaptureElement#onMappedViewTouch() json exception " +
                    "while trying to parse ViewToJson. error: %s", ex.getMessage());
        }
    }

    @Override
    public boolean onViewTouched(View view, int x, int y) {
        // A view tagged with a positive value is handed to handleMappedTouch if its tag is 2 or
        // its root view carries a mapping tag, and the touch is reported as handled.
        if (view.getTag(elementTagKey) != null && ((int) view.getTag(elementTagKey)) > 0 &&
                (((int) view.getTag(elementTagKey)) == 2 || ViewUtils.hasMappingTag(view.getRootView()))) {
            handleMappedTouch(x, y, view, null, true);
            return true;
        }

        Activity activity = InspectorManager.getInstance().getCurrentActivity();
        if (activity == null) {
            SdkLog.warn("onMappedViewTouch() current activity returned null.");
            return false;
        }

        // No step yet: it is added when the bridge reports which web element was clicked.
        if (view instanceof WebView) {
            webView = new WeakReference<>((WebView) view);
            registerBridge();
        } else {
            webView = null;
            try {
                HybridStep hybridStep = new HybridStep(view, activity);
                steps.add(hybridStep);

                ViewUtils.getBoundsOnScreen(view);
                Integer.toString(steps.size());
                captureElement(view, false);
            } catch (Exception ex) {
                SdkLog.error("message: " + ex.getMessage());
            }
        }

        // Returning false lets unmapped touches continue to the app.
        return false;
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Touch events arrive only after this registration.
        TouchCaptureMapper.getInstance().addTouchListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the overlay, resets, stops web capture, then stops receiving touches.
        removeOverlayView();
        reset();
        unregisterBridge();
        TouchCaptureMapper.getInstance().removeTouchListener(this);
    }

    /**
     * Unlike removeOverlayView, also notifies the callbacks that the overlay was closed.
     */
    public final void dismiss() {
        if (parentContainer != null &&
                parentContainer.get() != null &&
                overlayLayout != null) {
            parentContainer.get().removeView(overlayLayout);
        }
        if (callbacks != null) {
            callbacks.onOverlayDismissed();
        }
    }

    public final void removeOverlayView() {
        if (parentContainer != null &&
                parentContainer.get() != null &&
                overlayLayout != null) {
            parentContainer.get().removeView(overlayLayout);
        }
    }

    public final ViewGroup.LayoutParams buildLayoutParams() {
        Activity activity;
        if (activityRef.get() != null) {
            activity = activityRef.get();
        } else {
            activity = InspectorManager.getInstance().getCurrentActivity();
        }

        View rootView = ViewUtils.getCurrentRootView();
        boolean isActionBar = UiUtils.isActionBarActivity(activity);

        // The parent is the tracked container, else the content root, else the current root view.
        ViewGroup parent;
        if (parentContainer != null && parentContainer.get() != null) {
            parent = parentContainer.get();
        } else {
            parent = ViewUtils.getContentRoot();
        }

        if (parent == null) {
            parent = (ViewGroup) rootView;
        }

        Point parentMetrics = ViewUtils.getViewSize(parent);

        int actionBarTopMargin = isActionBar ? ViewUtils.getActionBarHeight(activity) : 0;

        ViewGroup.MarginLayoutParams layoutParams;
        // In a FrameLayout, the height grows by the action bar height and is pushed down by the
        // same margin. For a 1080x1920 parent and a 168px bar, this gives 1080x2088 with top
        // margin 168. Other parents keep the parent's height and get only the margin.
        if (parent instanceof FrameLayout) {
            layoutParams = new FrameLayout.LayoutParams(parentMetrics.x, parentMetrics.y + actionBarTopMargin);
            layoutParams.topMargin = actionBarTopMargin;

        } else {
            layoutParams = new RelativeLayout.LayoutParams(parentMetrics.x, parentMetrics.y);
            layoutParams.topMargin = actionBarTopMargin;
        }

        return layoutParams;
    }

    /**
     * Adds the listener before enabling capture; unregisterBridge reverses the order.
     */
    public final void registerBridge() {
        JsBridgeManager.getInstance().addClickListener(this);
        JsBridgeManager.getInstance().setCaptureEnabled(true);
    }

    public final void unregisterBridge() {
        JsBridgeManager.getInstance().setCaptureEnabled(false);
        JsBridgeManager.getInstance().removeClickListener(this);
    }
}
