/*
 * Finds, locates and tracks on-screen elements across three kinds of host view, choosing a backend
 * by the view's type. WebViews go to the JsBridgeManager, an AndroidComposeView goes to Compose
 * layout-node lookups or the NativeElementTracker, and any other view goes to an external listener
 * registered through setExternalListener. Answers from the external side arrive through the
 * WMExternalDelegate and ScreenListener callbacks at the bottom, which look up the listener stored
 * under the element id by trackElement or trackSegment. A list of delegates receives the ready,
 * count and log events. One shared instance is obtained through getInstance.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.JsBridgeManager;
import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.node.LayoutNode;
import androidx.compose.ui.platform.AndroidComposeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ElementTracker implements ABBI.WMExternalDelegate, WMJsBridgeInterface.ScreenListener {
    /**
     * Volatile so that a thread which reads it as non-null in getInstance also sees a fully
     * constructed object under double-checked locking.
     */
    public static volatile ElementTracker instance;

    public static final Object LOCK = new Object();

    /**
     * Keyed by element id and filled by trackSegment whatever the backend; read by
     * onScreenElementChangedVisibility and onScreenElementClicked. A second trackSegment with the
     * same id replaces the earlier listener.
     */
    public final Map<String, ScreenElementListener> screenElementListeners = new HashMap<>();
    /**
     * Holds only listeners of elements tracked through the external listener; the WebView and
     * Compose paths hand their listener to their own tracker instead.
     */
    public final Map<String, TrackedElementListener> trackedElementListeners = new HashMap<>();

    /**
     * Receivers of onReady, onElementCounts and onLog, called in the order they were added.
     */
    public final List<DelegateListener> delegates = new ArrayList<>();

    public final NativeElementTracker nativeTracker = NativeElementTracker.getOrCreateInstance();

    /**
     * Set on the first trackSegment call that tracks for interaction through the external
     * listener, so this class adds its touch forwarder to TouchDispatcher once; this class never
     * clears it.
     */
    public boolean touchListenerRegistered = false;

    /**
     * Receives updates for one element tracked by trackElement; on the external path the onTrack*
     * callbacks below forward to it by element id.
     */
    public interface TrackedElementListener {
        void onFrameChanged(ElementBounds bounds);
        void onElementUpdated(ElementBounds elementData);
        void onVisibilityChanged(boolean isVisible);
        void onElementSelected(ElementBounds elementData);
        void onRequestFocus();
        void onFocusOut();
    }

    /**
     * Receives visibility and click events for a segment element registered by trackSegment.
     */
    public interface ScreenElementListener{
        void onVisibilityChanged(String elemId, Integer visibility);
        void onScreenElementClicked(String elemId);
    }

    public interface DelegateListener {
        void onReady();

        void onElementCounts(HashMap<String, Integer> counts);

        void onLog(String message);
    }

    /**
     * Used by trackSegment and findElementAtPosition: onElementResult carries the found bounds,
     * onNoElement reports a miss or a failure.
     */
    public interface ElementResultCallback {
        void onElementResult(ElementBounds bounds);
        void onNoElement();
    }

    /**
     * Receives the wrapper of the found view, or null when nothing usable was found.
     */
    public interface ElementFoundCallback {
        void onElementFound(WeakViewWrapper element);
    }

    /**
     * setExternalListener only assigns it while it is still null; its presence gates every path
     * that is neither WebView nor Compose.
     */
    public ABBI.WMExternalListener externalListener;

    /**
     * Double-checked locking: the unsynchronized read avoids taking LOCK once the instance exists,
     * and the second read under LOCK stops two threads that both saw null from each creating an
     * instance.
     */
    public static ElementTracker getInstance() {
        ElementTracker localInstance = instance;
        if (localInstance == null) {
            synchronized (LOCK) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ElementTracker();
                }
            }
        }
        return localInstance;
    }

    /**
     * Searches the view hierarchy for a child whose class name contains FlutterView and, through
     * reflection, calls getAttachedFlutterEngine, getRenderer and getBitmap on it in turn,
     * returning the first Bitmap obtained. It does nothing unless an external listener is set, and
     * any reflection failure is logged and yields null.
     */
    public Bitmap getFlutterBitmap(View view) {
        try {
            if (externalListener != null) {
                // descends at most 10 levels, following the first child group on each level
                for (int depth = 10; depth > 0; depth--) {
                    if (view instanceof ViewGroup) {
                        int childCount = ((ViewGroup) view).getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            View child = ((ViewGroup) view).getChildAt(i);
                            // A FlutterView that yields no bitmap can still be descended into
                            // below if it is a ViewGroup.
                            if (child.getClass().toString().contains("FlutterView")) {
                                Object engine = child.getClass().getMethod("getAttachedFlutterEngine").invoke(child);
                                if (engine != null) {
                                    Object renderer = engine.getClass().getMethod("getRenderer").invoke(engine);
                                    if (renderer != null) {
                                        Object bitmap = renderer.getClass().getMethod("getBitmap").invoke(renderer);
                                        if (bitmap instanceof Bitmap) {
                                            return (Bitmap) bitmap;
                                        }
                                    }
                                }
                            }
                            // Descent takes the first child that is a ViewGroup, so later siblings
                            // on that level are not examined; once view is not a ViewGroup the
                            // remaining iterations do nothing.
                            if (child instanceof ViewGroup) {
                                view = child;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return null;
    }

    public void setExternalListener(ABBI.WMExternalListener listener) {
        // Once a listener is set, later calls, including ones passing null, are ignored; a call
        // with null while none is set leaves room for a later listener.
        if (this.externalListener != null) return;
        this.externalListener = listener;
        if (listener != null) {
            // Registers this tracker as the listener's delegate so the external side can report
            // back through the onTrack* and onScreen* methods.
            listener.setExternalDelegate(this);
        }
    }

    public void addDelegate(DelegateListener delegate) {
        // Also subscribes this tracker to JsBridgeManager screen events, which arrive through
        // onScreenElementChangedVisibility and onScreenElementClicked; this is done on every call,
        // not just the first.
        JsBridgeManager.getInstance().addScreenListener(this);
        delegates.add(delegate);
    }

    /**
     * Locates the view described by config in the current activity, then refines the result per
     * backend: the snapshot bounds stored in config are overwritten with the freshest bounds
     * found, and the wrapper's enabled flag is set before the wrapper is passed to callback.
     */
    public void findElementForDescription(ActionConfig config, boolean includeScrolling, final ElementFoundCallback callback) {
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(InspectorManager.getInstance().getCurrentActivity());
        final WeakViewWrapper elementWrapper = ElementFinder.findElement(activityRef, config, includeScrolling, false);
        // No host view found: report null at once without asking any backend.
        if (elementWrapper == null || elementWrapper.getView() == null) {
            if (callback != null) callback.onElementFound(null);
            return;
        }
        if (elementWrapper.getView() instanceof WebView) {
            JsBridgeManager.getInstance().findElementForDescription(config, includeScrolling, new ElementResultCallback() {
                @Override
                public void onElementResult(ElementBounds bounds) {
                    try {
                        Point size = ViewUtils.getScreenSize();
                        RectF elementFrame = bounds.getFrame();
                        // Example: on a 1080 by 1920 screen, a frame of (1000, 0, 1200, 100) has
                        // area 20000 and overlaps the screen in (1000, 0, 1080, 100), area 8000;
                        // 8000 is at least 2000, so the element counts as on screen.
                        RectF intersection = new RectF(0, 0, size.x, size.y);
                        boolean isIntersecting = intersection.intersect(elementFrame);
                        // an element with less than a tenth of its area on screen counts as not visible
                        if (isIntersecting && intersection.intersect(elementFrame)) {
                            // The first intersect call narrowed intersection in place to its
                            // overlap with the frame, and repeating it with the same frame changes
                            // nothing, so these sizes are the overlap's.
                            float intersectionArea = intersection.width() * intersection.height();
                            float elementArea = elementFrame.width() * elementFrame.height();
                            isIntersecting = intersectionArea >= (elementArea * 0.1);
                        }

                        ElementSnapshot current = config.getSnapshot();
                        if (current != null) {
                            current.setBounds(bounds);
                        }
                        // Enabled only when the bridge reports visibility code 0 and at least a
                        // tenth of the element is on screen; the wrapper is still passed on when
                        // not enabled, so callers must read the flag.
                        boolean enabled = bounds.getVisibilityCode() == 0 && isIntersecting;
                        elementWrapper.setEnabled(enabled);
                        if (callback != null) {
                            callback.onElementFound(elementWrapper);
                        }
                    } catch (Exception e) {
                        SdkLog.error(SdkLog.Category.FIND_ELEMENT, e.toString());
                        if (callback != null) callback.onElementFound(null);
                    }
                }

                @Override
                public void onNoElement() {
                    if (callback != null) callback.onElementFound(null);
                }
            });
        } else if (elementWrapper.getView() instanceof AndroidComposeView) {
            try {
                ElementSnapshot snapshot = config.getSnapshot();
                if (snapshot != null) {
                    ElementBounds data = snapshot.getBounds();
                    if (data != null) {
                        // Finds the Compose layout node that matches the stored bounds, then
                        // replaces the stored frame with that node's current window bounds.
                        LayoutNode node = ComposeNodeFinder.findNode(elementWrapper.getView(), data, includeScrolling);
                        if (node != null) {
                            Rect zRect = SemanticsHelper.getWindowBounds(node);
                            if (zRect != null) {
                                RectF bounds = new RectF();
                                bounds.set(zRect.getLeft(),zRect.getTop(),zRect.getRight(), zRect.getBottom());
                                data.setFrame(bounds);
                                snapshot.setBounds(data);
                                // The enabled state comes from ComposeNodeFinder rather than from
                                // the on-screen area test used in the WebView branch.
                                elementWrapper.setEnabled(ComposeNodeFinder.isNodeEnabled(elementWrapper.getView(), node));
                                if (callback != null) callback.onElementFound(elementWrapper);
                            } else {
                                if (callback != null) callback.onElementFound(null);
                            }
                        } else {
                            if (callback != null) callback.onElementFound(null);
                        }
                    }
                }
            } catch (Exception e) {
                SdkLog.error(SdkLog.Category.FIND_ELEMENT, e.toString());
                if (callback != null) callback.onElementFound(null);
            }
        } else {
            if (externalListener != null && config.getSnapshot() != null && config.getSnapshot().getBounds() != null) {
                JSONObject descriptionObj = config.getSnapshot().getBounds().toJson();
                try {
                    // Adds the scrolling flag to the bounds JSON sent to the external side.
                    descriptionObj.put("allowScroll", includeScrolling);
                } catch (Exception e) {
                    SdkLog.error(e.getMessage());
                }
                externalListener.elementForDescription(descriptionObj, new ABBI.WMExternalResponse() {
                    @Override
                    public void onResponse(Object result) {
                        if (result != null) {
                            // The response text is parsed into new bounds, combined with view info
                            // from the host view found earlier.
                            ElementBounds bounds = new ElementBounds(result.toString(), ViewHelper.getViewInfo(elementWrapper.getView()));
                            config.getSnapshot().setBounds(bounds);
                            // Any non-null response counts as enabled; no visibility check is made
                            // on this path.
                            elementWrapper.setEnabled(true);
                            if (callback != null) callback.onElementFound(elementWrapper);
                        } else {
                            if (callback != null) callback.onElementFound(null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Routes tracking by the host view's type. Only the external path stores listener in
     * trackedElementListeners, because only that path receives updates through this class's
     * onTrack* callbacks; put can throw JSONException, which is logged and leaves nothing
     * registered.
     */
    public void trackElement(String elemId, ElementBounds bounds, View view, TrackedElementListener listener) {
        try {
            if (view instanceof WebView) {
                JsBridgeManager.getInstance().trackElement(bounds, listener);
            } else if (view instanceof AndroidComposeView) {
                nativeTracker.trackElementForWTPlayer(elemId, view, bounds, listener);
            } else {
                if (externalListener != null) {
                    JSONObject elementBounds = bounds.toJson();
                    elementBounds.put("elemId", elemId);
                    elementBounds.put("isInput", bounds.isInput());
                    elementBounds.put("inputAutoFocus", bounds.isInputAutoFocus());
                    externalListener.trackElementForSWT(elementBounds);
                    trackedElementListeners.put(elemId, listener);
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    /**
     * Called without the host view, so it asks all three backends to drop the element, whichever
     * one tracked it.
     */
    public void untrackElement(String elemId, TrackedElementListener listener) {
        try {
            JsBridgeManager.getInstance().untrackElement(elemId, listener);
            nativeTracker.untrackElement(elemId, listener);
            if (externalListener != null) {
                externalListener.untrackElementForSWT(elemId);
                // Mirrors trackElement, which adds to this map only when an external listener is
                // set.
                trackedElementListeners.remove(elemId);
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }

    }

    /**
     * Registers a segment element with each backend that may hold it: the JS bridge always, the
     * native tracker when the stored bounds are native, and the external listener when one is set
     * and bounds exist. The screen listener is stored last, so an exception earlier in the method
     * leaves it unregistered.
     */
    public void trackSegment(String elemId, ActionConfig config, boolean isTrackedForInteraction, ElementResultCallback callback, ScreenElementListener listener) {
        try {
            JsBridgeManager.getInstance().trackSegment(elemId, config, callback);
            ElementSnapshot snapshot = config.getSnapshot();
            if (snapshot != null && snapshot.getBounds() != null && snapshot.getBounds().isNative()) {
                nativeTracker.trackElementForSegmentation(elemId, config, isTrackedForInteraction, callback, listener);
            }

            if (externalListener != null) {

                if (snapshot != null && snapshot.getBounds() != null) {
                    JSONObject descriptionObj = snapshot.getBounds().toJson();
                    descriptionObj.put("elemId", elemId);
                    descriptionObj.put("isTrackedForInteraction", isTrackedForInteraction);
                    externalListener.trackElementForSegment(descriptionObj, new ABBI.WMExternalResponse() {
                        @Override
                        public void onResponse(Object result) {
                            try {
                                if (result != null) {
                                    // Segment results carry no view info, so the second argument
                                    // is null; a null callback throws here and the exception is
                                    // caught and logged.
                                    ElementBounds bounds = new ElementBounds(result.toString(), null);
                                    callback.onElementResult(bounds);
                                } else {
                                    callback.onNoElement();
                                }
                            } catch (Exception e) {
                                SdkLog.error(e.getMessage());
                            }
                        }
                    });

                    // The touch forwarder is added on the first segment tracked for interaction;
                    // later segments rely on that same forwarder.
                    if (isTrackedForInteraction && !touchListenerRegistered) {
                        touchListenerRegistered = true;
                        TouchDispatcher.getInstance().addListener(new TouchDispatcher.TouchListener() {
                            @Override
                            public void onTouchEvent(MotionEvent event) {
                                try {
                                    // Only ACTION_DOWN is forwarded, and the null check reads the
                                    // config captured by the call that registered the listener,
                                    // not that of later segments.
                                    if (event.getAction() == MotionEvent.ACTION_DOWN && config.getSnapshot() != null && config.getSnapshot().getBounds() != null) {
                                        JSONObject descriptionObj = config.getSnapshot().getBounds().toJson();
                                        descriptionObj.put("x", event.getX());
                                        descriptionObj.put("y", event.getY());
                                        // Coordinates pass through ViewUtils.toDp before reaching
                                        // the external side.
                                        externalListener.onTouch(ViewUtils.toDp((int)event.getX()), ViewUtils.toDp((int)event.getY()));
                                    }
                                } catch (Exception e) {
                                    SdkLog.error(e.getMessage());
                                }
                            }

                            @Override
                            public void onStateChanged(boolean isVisible) {
                            }
                        });
                    }
                }
            }

            screenElementListeners.put(elemId, listener);

        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    /**
     * Reports the parent of the element described by bounds through hybridListener: onDescription
     * with isSelected true when a parent is found, onEnd when the search cannot go further or
     * fails.
     */
    public void findParentElement(View view, ElementBounds bounds, HybridTracker.HybridListener hybridListener) {
        try {
            if (view instanceof WebView) {
                // The WebView path forwards the bridge's answers unchanged; bounds is not passed
                // to the bridge.
                JsBridgeManager.getInstance().findParentElement(new HybridTracker.HybridListener() {
                    @Override
                    public void onEnd() {
                        hybridListener.onEnd();
                    }

                    @Override
                    public void onDescription(ElementBounds data, boolean isSelected) {
                        hybridListener.onDescription(data, isSelected);
                    }
                });
            } else if (view instanceof AndroidComposeView) {
                LayoutNode node = ComposeNodeFinder.findNode(view, bounds, false);
                if (node != null) {
                    // The root node has no parent, so the search ends there.
                    LayoutNode parent = node.getParent$ui_release();
                    if (parent == null) {
                        hybridListener.onEnd();
                        return;
                    }
                    ViewNode viewNode = ComposeNodeFinder.getViewNode(parent);
                    // A parent without window bounds falls through to onEnd below, as does a
                    // bounds match that finds no node.
                    Rect zRect = SemanticsHelper.getWindowBounds(parent);
                    if (zRect != null) {
                        RectF bounds1 = new RectF();
                        bounds1.set(zRect.getLeft(), zRect.getTop(), zRect.getRight(), zRect.getBottom());
                        ElementBounds data = new ElementBounds(bounds1, viewNode);
                        hybridListener.onDescription(data, true);
                        return;
                    }
                }
                hybridListener.onEnd();
            } else {
                if (externalListener != null) {
                    externalListener.parentElementDescriptionForLastCapturedElement(bounds.toJson(), new ABBI.WMExternalResponse() {
                        @Override
                        public void onResponse(Object result) {
                            // Only a JSONObject answer counts as a parent; any other result,
                            // including null, ends the search.
                            if (result instanceof JSONObject) {
                                ElementBounds data = new ElementBounds(result.toString(), null);
                                hybridListener.onDescription(data, true);
                            } else {
                                hybridListener.onEnd();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            SdkLog.error(SdkLog.Category.FIND_ELEMENT, e.toString());
            hybridListener.onEnd();
        }
    }

    /**
     * Finds the element under the point (x, y) in the given view and reports its bounds through
     * callback.
     */
    public void findElementAtPosition(int x, int y, View view, final ElementResultCallback callback) {
        try {
            if (view instanceof WebView) {
                JsBridgeManager.getInstance().findElementAtPosition(x, y, callback);
            } else if (view instanceof AndroidComposeView) {
                // The Compose search starts at the root layout node and uses x and y as given,
                // while the external path converts them with ViewUtils.toDp.
                LayoutNode node = ComposeNodeFinder.findNodeAt(((AndroidComposeView) view).getRoot(), x, y);
                if (node != null) {
                    Rect zRect = ComposeNodeFinder.getBounds(node);
                    ViewNode viewNode = ComposeNodeFinder.getViewNode(node);
                    RectF bounds = new RectF();
                    // Without bounds from ComposeNodeFinder the element is still reported, with a
                    // RectF whose edges are all zero.
                    if (zRect != null) {
                        bounds.left = zRect.getLeft();
                        bounds.right = zRect.getRight();
                        bounds.top = zRect.getTop();
                        bounds.bottom = zRect.getBottom();
                    }
                    callback.onElementResult(new ElementBounds(bounds, viewNode));
                } else {
                    callback.onNoElement();
                }
            } else {
                if (externalListener != null) {
                    externalListener.elementForPosition(ViewUtils.toDp(x), ViewUtils.toDp(y), new ABBI.WMExternalResponse() {
                        @Override
                        public void onResponse(Object result) {
                            if (result instanceof JSONObject) {
                                ElementBounds data = new ElementBounds(result.toString(), null);
                                callback.onElementResult(data);
                            } else {
                                callback.onNoElement();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
            // Any failure, including one in the Compose lookup, is reported to callback as no
            // element.
            callback.onNoElement();
        }
    }

    public boolean isComposeView(View view) {
        return view instanceof AndroidComposeView;
    }

    /**
     * Depth-first search of the whole subtree, returning at the first AndroidComposeView found; a
     * layout with no children gives false.
     */
    public boolean hasComposeView(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (isComposeView(view)) {
                return true;
            } else if (view instanceof ViewGroup) {
                if (hasComposeView((ViewGroup) view)) return true;
            }
        }
        return false;
    }

    public boolean isTrackableView(View view) {
        // Trackable means a WebView, an AndroidComposeView, or a view whose class name contains
        // flutter in any letter case and that has no children, either because it is not a
        // ViewGroup or because the group is empty.
        return view instanceof WebView || view instanceof AndroidComposeView || (view.getClass().toString().toLowerCase().contains("flutter") && (!(view instanceof ViewGroup) || ((ViewGroup) view).getChildCount() <= 0));
    }

    public boolean isExternalListenerSet() {
        return externalListener != null;
    }

    public boolean hasExternalListener(){
        return externalListener != null;
    }

    public boolean hasComposeRoot(View view){
        // True only for a Compose view whose root layout node has at least one child, so an
        // AndroidComposeView with nothing composed is rejected.
        return view instanceof AndroidComposeView && !((AndroidComposeView) view).getRoot().getChildren$ui_release().isEmpty();
    }

    @Override
    public void onReady() {
        // Fans the event out to each registered delegate in order of addition, as do
        // onElementCounts and onLog below.
        for (DelegateListener delegate : delegates) {
            delegate.onReady();
        }
    }

    @Override
    public void onElementCounts(HashMap<String, Integer> countMap) {
        for (DelegateListener delegate : delegates) {
            delegate.onElementCounts(countMap);
        }
    }

    @Override
    public void onLog(String message) {
        for (DelegateListener delegate : delegates) {
            delegate.onLog(message);
        }
    }

    public void removeDelegate(DelegateListener delegate) {
        delegates.remove(delegate);
    }

    @Override
    public void onTrackElementChangedFrame(String elemId, String bounds) {
        // Bounds strings from the external side are parsed without view info; events for ids not
        // in trackedElementListeners are dropped, here and in the three methods below.
        TrackedElementListener listener = trackedElementListeners.get(elemId);
        if (listener != null) {
            listener.onFrameChanged(new ElementBounds(bounds, null));
        }
    }

    @Override
    public void onTrackElementChangedVisibility(String elemId, boolean isVisible) {
        TrackedElementListener listener = trackedElementListeners.get(elemId);
        if (listener != null) {
            listener.onVisibilityChanged(isVisible);
        }
    }

    /**
     * Clicks on tracked elements are not forwarded to any listener.
     */
    @Override
    public void onTrackElementClicked(String elemId, String bounds) {

    }

    @Override
    public void onTrackElementRequestFocus(String elemId) {
        TrackedElementListener listener = trackedElementListeners.get(elemId);
        if (listener != null) {
            listener.onRequestFocus();
        }
    }

    @Override
    public void onTrackElementFocusOut(String elemId) {
        TrackedElementListener listener = trackedElementListeners.get(elemId);
        if (listener != null) {
            listener.onFocusOut();
        }
    }

    @Override
    public void onScreenElementChangedVisibility(String elemId, Integer visibility) {
        // Screen-element events go to the listener stored by trackSegment; unknown ids are
        // ignored.
        ScreenElementListener listener = screenElementListeners.get(elemId);
        if (listener != null) {
            listener.onVisibilityChanged(elemId, visibility);
        }
    }

    @Override
    public void onScreenElementClicked(String elemId) {
        ScreenElementListener listener = screenElementListeners.get(elemId);
        if (listener != null){
            listener.onScreenElementClicked(elemId);
        }
    }

    @Override
    public void logToNative(String text, String level) {
        // Only the debug and error levels are logged, each prefixed with external_bridge; other
        // levels are dropped.
        if (level.equals("debug")) {
            SdkLog.debug("external_bridge " + text);
        } else if (level.equals("error")) {
            SdkLog.error("external_bridge " + text);
        }
    }

    public void resetBridge(){
        // Resets only the JS bridge; the listener maps, the delegates and the external listener
        // are kept.
        JsBridgeManager.getInstance().reset();
    }

}
