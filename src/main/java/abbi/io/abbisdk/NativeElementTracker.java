/*
 * Tracks Compose layout nodes by element id and polls their window bounds on a background queue,
 * about once a second. Two registries are kept. trackedElements feeds the player path: on each
 * poll, checkBounds sends frame and visibility callbacks. segmentationElements feeds steps:
 * updateVisibility sends GONE, INVISIBLE or VISIBLE state changes, and the element is dropped once
 * it goes GONE. For step elements, current bounds are mirrored into elementBounds, and the tracker
 * registers with TouchDispatcher so that an ACTION_DOWN inside a bound reports a click to the
 * screen listeners. Registration runs on worker tasks and starts polling; untrackElement stops it
 * when both registries are empty.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.node.LayoutNode;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NativeElementTracker implements TouchDispatcher.TouchListener {
    /**
     * One tracked node. Its bring-into-view parent is resolved once, at construction, and clips
     * visibility. lastBounds holds the bounds seen on the last poll and is compared against the
     * node's current window bounds.
     */
    public static class TrackedElement {
        public final LayoutNode node;
        public final LayoutNode parentNode;
        public final CopyOnWriteArrayList<ElementTracker.TrackedElementListener> viewListeners;
        public final CopyOnWriteArrayList<ElementTracker.ScreenElementListener> stateListeners;
        public Rect lastBounds;
        public final ViewNode meta;
        public Integer lastState = null;
        public String elementId;

        public TrackedElement(String id, LayoutNode node, ViewNode meta) {
            this.viewListeners = new CopyOnWriteArrayList<>();
            this.stateListeners = new CopyOnWriteArrayList<>();
            this.node = node;
            this.elementId = id;
            this.meta = meta;
            // Seeded with the node's bounds at construction, so the first poll reports nothing
            // unless the node has moved since then.
            this.lastBounds = SemanticsHelper.getWindowBounds(node);
            // When this is null, no outside-the-parent test is made in checkBounds or
            // updateVisibility.
            this.parentNode =  SemanticsHelper.findBringIntoViewParent(node);
        }

        public void checkBounds(){
            try {
                // Null bounds send visibility false to every view listener on every poll while
                // they stay null. lastBounds keeps its old value, so a node that returns to the
                // same place sends no frame change.
                Rect currentBounds = SemanticsHelper.getWindowBounds(node);
                if (currentBounds == null) {
                    for (ElementTracker.TrackedElementListener trackedElementListener : viewListeners) {
                        trackedElementListener.onVisibilityChanged(false);
                    }
                    return;
                }

                // Unchanged bounds send nothing, so listeners hear only about moves and resizes.
                if (currentBounds.equals(lastBounds)) {
                    return;
                }
                lastBounds = currentBounds;

                for (ElementTracker.TrackedElementListener trackedElementListener : viewListeners) {
                    // Each listener receives its own RectF built from the new bounds.
                    RectF rectFBounds = new RectF(
                            (float) currentBounds.getLeft(),
                            (float) currentBounds.getTop(),
                            (float) currentBounds.getRight(),
                            (float) currentBounds.getBottom()
                    );
                    trackedElementListener.onFrameChanged(new ElementBounds(rectFBounds, meta));
                }

                if (parentNode != null) {
                    Rect parentRect = SemanticsHelper.getWindowBounds(parentNode);
                    if (parentRect == null) return;

                    // The element counts as outside only when it lies wholly to one side of the
                    // parent. For example, an element left of 500 against a parent right of 400 is
                    // outside. Edges that merely touch, such as element right 100 and parent left
                    // 100, count as inside because the comparisons are strict.
                    if (currentBounds.getRight() < parentRect.getLeft() ||
                            currentBounds.getBottom() < parentRect.getTop() ||
                            currentBounds.getLeft() > parentRect.getRight() ||
                            currentBounds.getTop() > parentRect.getBottom()) {

                        for (ElementTracker.TrackedElementListener trackedElementListener : viewListeners) {
                            trackedElementListener.onVisibilityChanged(false);
                        }
                    }
                }
            }catch (Exception e){
                SdkLog.error("something went wrong with the checking "+e.getMessage());
            }
        }

        /**
         * add a listener that will be trigger when the view state will be changed
         */
        public void addStateListener(ElementTracker.ScreenElementListener stateListener) {
            // A repeated registration is ignored, so each listener gets every state change once.
            if (stateListeners.contains(stateListener))
                return;

            // Add the new state listener
            stateListeners.add(stateListener);
        }

        /**
         * add a listener that will be trigger when the view will be changed
         */
        public void addViewListener(ElementTracker.TrackedElementListener elementListener) {
            if (viewListeners.contains(elementListener))
                return;

            // Add the new view listener
            viewListeners.add(elementListener);
        }

        public void removeViewListener(ElementTracker.TrackedElementListener elementListener) {
            // Removing a listener that was never added changes nothing.
            viewListeners.remove(elementListener);
        }

        /**
         * update the view state, call
         * to the state listeners
         * @return - true if the node has just gone, otherwise false
         */
        public boolean updateVisibility() {
            // A state change is sent only when lastState actually changes, so listeners see
            // transitions and not a repeat on every poll.
            try {
                Rect currentBounds = SemanticsHelper.getWindowBounds(node);
                // The first poll with no bounds switches to GONE and returns true, which makes the
                // polling task remove the element. Later polls in this state return false.
                if (currentBounds == null || lastBounds == null) {
                    if(lastState == null || lastState != View.GONE) {
                        lastState = View.GONE;
                        for (ElementTracker.ScreenElementListener stateListener : stateListeners) {
                            stateListener.onVisibilityChanged(elementId, lastState);
                        }
                        return true;
                    }
                    return false;
                }

                // Unchanged bounds send VISIBLE only on the very first poll, while lastState is
                // still null. No parent test is made here.
                if (lastBounds.equals(currentBounds)) {
                    if(lastState == null) {
                        lastState = View.VISIBLE;
                        for (ElementTracker.ScreenElementListener stateListener : stateListeners) {
                            stateListener.onVisibilityChanged(elementId, lastState);
                        }
                    }

                    return false;
                }
                // From here on the bounds have changed. Without a parent node, a move sends no
                // state change.
                lastBounds = currentBounds;

                if (parentNode != null) {
                    Rect parentRect = SemanticsHelper.getWindowBounds(parentNode);
                    // If the parent has no bounds, the state stays as it was for this poll.
                    if (parentRect == null) return false;

                    if (currentBounds.getRight() < parentRect.getLeft() ||
                            currentBounds.getBottom() < parentRect.getTop() ||
                            currentBounds.getLeft() > parentRect.getRight() ||
                            currentBounds.getTop() > parentRect.getBottom()) {
                        // Sent once on entering INVISIBLE. lastBounds has already been updated, so
                        // the hidden position is still recorded.
                        if(lastState == null || lastState != View.INVISIBLE) {
                            lastState = View.INVISIBLE;

                            for (ElementTracker.ScreenElementListener stateListener : stateListeners) {
                                stateListener.onVisibilityChanged(elementId, lastState);
                            }
                        }
                        return false;
                    }

                    // Coming back inside the parent, or a first change with state still null,
                    // sends VISIBLE once.
                    if(lastState == null || lastState != View.VISIBLE) {
                        lastState = View.VISIBLE;
                        for (ElementTracker.ScreenElementListener stateListener : stateListeners) {
                            stateListener.onVisibilityChanged(elementId, lastState);
                        }
                    }
                }
            }catch (Exception e){
                SdkLog.error("something went wrong with the checking "+e.getMessage());
            }
            // Also reached after an exception, so a failure never removes the element.
            return false;
        }

        public int getViewListenerCount(){
            return viewListeners.size();
        }
    }

    /**
     * Volatile, so the unlocked first read in getOrCreateInstance sees a fully built tracker.
     */
    public static volatile NativeElementTracker instance;
    public static final Object instanceLock = new Object();

    /**
     * Concurrent maps and lists, since worker tasks change them while the polling queue reads
     * them.
     */
    public final ConcurrentHashMap<String, TrackedElement> trackedElements = new ConcurrentHashMap<>();
    /**
     * Keyed by element id and filled by trackElementForSegmentation. The polling task removes an
     * entry when updateVisibility reports it gone.
     */
    public final ConcurrentHashMap<String, TrackedElement> segmentationElements = new ConcurrentHashMap<>();
    /**
     * Screen listeners told about clicks on any step element. A listener is added once, even when
     * it tracks several elements.
     */
    public final CopyOnWriteArrayList<ElementTracker.ScreenElementListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The queue and the task that reposts itself on it. A non-null workerTask means polling is
     * scheduled, and untrackElement clears both to stop it.
     */
    public BackgroundQueue workerThread = null;
    public Runnable workerTask = null;

    // Define the ConcurrentHashMap - thread safe
    public final ConcurrentHashMap<String, RectF> elementBounds = new ConcurrentHashMap<>();

    /**
     * Checked and set by the tracking tasks before they call startWorkerThread, and cleared in
     * untrackElement when polling stops.
     */
    public boolean workerRunning = false;

    /**
     * @return ElementTracker only if we ever created one
     */
    public static NativeElementTracker getInstance() {
        // Null until getOrCreateInstance has run once.
        return instance;
    }

    /**
     * @return get existing one or create new ElementTracker if it's the first time it's required
     */
    public static NativeElementTracker getOrCreateInstance() {
        // Double-checked locking: the volatile field is read once into a local, the lock is taken
        // only when it is null, and it is checked again inside the lock so two threads cannot both
        // create a tracker.
        NativeElementTracker localRef = instance;
        if (localRef == null) {
            synchronized (instanceLock) {
                if ((localRef = instance) == null) {
                    instance = localRef = new NativeElementTracker();
                }
            }
        }
        return localRef;
    }

    public void notifyElementClicked(float x, float y) {
        // With no step bounds left, the tracker unregisters itself from touch dispatch and ignores
        // this touch.
        if (elementBounds.isEmpty()) {
            TouchDispatcher.getInstance().removeListener(this);
            return;
        }

        BackgroundTasks.run(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every element whose bounds contain the point is reported, so overlapping
                    // elements each send a click. RectF.contains includes left and top but
                    // excludes right and bottom: for bounds (0,0,100,50), a touch at (100,10)
                    // misses.
                    for (String elementId : elementBounds.keySet()) {
                        // The entry may be removed by the polling task between the key iteration
                        // and this lookup, so a null is skipped.
                        RectF rectF = elementBounds.get(elementId);
                        if (rectF == null || !rectF.contains(x, y)) {
                            continue;
                        }
                        for(ElementTracker.ScreenElementListener listener : listeners){
                            listener.onScreenElementClicked(elementId);
                        }
                    }
                }catch (Exception e){
                    SdkLog.error("updateStateForInteractedView() exception at: %s", e.getMessage());
                }
            }
        });
    }

    @Override
    public void onStateChanged(boolean shouldIntercept) {
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // Only the press starts a hit test; moves and releases are ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            notifyElementClicked(event.getX(), event.getY());
        }
    }

    /**
     * untrack a compose element
     * @param elementId - the element id
     * @param elementListener the element listener to be remove
     */
    public void untrackElement(String elementId, ElementTracker.TrackedElementListener elementListener) {
        try {
            // The element stays tracked while other view listeners remain on it.
            TrackedElement trackedElement = trackedElements.get(elementId);
            if (trackedElement != null) {
                trackedElement.removeViewListener(elementListener);
                if (trackedElement.getViewListenerCount() == 0) {
                    trackedElements.remove(elementId);
                }
            }
            // Stops polling once both maps are empty. workerThread is null if no worker ever
            // started, and the resulting exception is caught here. The task and queue are
            // cleared, so a later startWorkerThread starts polling again.
            if(trackedElements.size() == 0 && segmentationElements.size() == 0){
                workerRunning = false;
                workerThread.stop();
                workerTask = null;
                workerThread = null;
            }

        }catch (Exception e){
            SdkLog.error("failed to unTrackElement");
        }
    }
    
    /**
     * for SWT and ActionStep - the listener will be called when the view state will be changes
     * @param elementId the element to track
     *        stateCallback - called with the element bounds once the element is found
     */
    public void trackElementForSegmentation(String elementId, ActionConfig actionConfig, boolean  isStep, ElementTracker.ElementResultCallback stateCallback, ElementTracker.ScreenElementListener listener) {

        // An id already tracked triggers no new search. The snapshot's stored bounds go straight
        // to the callback, and if there is no snapshot the callback is never called.
        if(segmentationElements.get(elementId) != null){
            if(actionConfig.getElementSnapshot() != null) {
                stateCallback.onElementResult(actionConfig.getElementSnapshot().getElementBounds());
            }
             return;
        }

        // The view search and node lookup run off the caller's thread. Results arrive only through
        // stateCallback.
        BackgroundTasks.runOnWorker(new Runnable() {
            @Override
            public void run() {
                try {
                    // The search starts from the current activity, held through a weak reference.
                    ViewWrapper wrapper = ComposeNodeFinder2.findView(
                            new WeakReference<Activity>(InspectorManager.getInstance().getCurrentActivity()), actionConfig, false, false);
                    // Each early return below ends the task without calling stateCallback and
                    // without tracking the element.
                    if (wrapper == null || wrapper.getView() == null){
                        return;
                    }
                    ElementSnapshot snapshot = actionConfig.getElementSnapshot();
                    if(snapshot == null){
                        return;
                    }
                    ElementBounds bounds = snapshot.getElementBounds();
                    if(bounds == null){
                        return;
                    }
                    LayoutNode node = ComposeNodeFinder.findNode(
                            wrapper.getView(), bounds, false);
                    if (node == null) {
                        return;
                    }
                    Rect rect = SemanticsHelper.getWindowBounds(node);
                    if (rect == null){
                        return;
                    }
                    RectF rectFBounds = new RectF();
                    rectFBounds.set(
                            (float) rect.getLeft(),
                            (float) rect.getTop(),
                            (float) rect.getRight(),
                            (float) rect.getBottom()
                    );
                    // The snapshot's bounds are overwritten with the node's live window position,
                    // so the callback and the click test use where the element is now.
                    bounds.setRect(rectFBounds);
                    ViewNode meta = bounds.getViewNode();
                    TrackedElement element = new TrackedElement(elementId, node, meta);
                    // put replaces any entry another task stored for this id in the meantime.
                    segmentationElements.put(elementId, element);

                    // Only steps take part in click detection. Adding the tracker to the
                    // dispatcher is done on every step registration.
                    if (isStep) {
                        elementBounds.put(elementId, bounds.getRect());
                        TouchDispatcher.getInstance().addListener(getInstance());
                    }
                    // The listener is attached twice: to the element for state changes and to the
                    // tracker for clicks.
                    element.addStateListener(listener);
                    if(!listeners.contains(listener)){
                        listeners.add(listener);
                    }

                    if (!workerRunning) {
                        workerRunning = true;
                        startWorkerThread();
                    }
                    // Called last, after the element is registered and polling has started.
                    stateCallback.onElementResult(bounds);
                }catch (Exception e){
                    SdkLog.error("failed to trackElementForSegmentation "+e.getMessage());
                }
            }
        });
    }

    /**
     * Tracks a node for the player. When the id is already tracked, the existing node is kept and
     * the listener is only added to it. If no node is found for the view and bounds, nothing is
     * tracked and the listener is not added.
     */
    public void trackElementForWTPlayer(String elementId, View view, ElementBounds bounds, ElementTracker.TrackedElementListener elementListener) {
        BackgroundTasks.runOnWorker(new Runnable() {
            @Override
            public void run() {
                try {
                    LayoutNode node = ComposeNodeFinder.findNode(view,bounds, true);
                    if (node != null) {
                        TrackedElement trackedElement = trackedElements.get(elementId);

                        if (trackedElement == null) {
                            ViewNode meta = bounds.getViewNode();
                            trackedElement = new TrackedElement(elementId, node, meta);
                            trackedElements.put(elementId, trackedElement);
                        }
                        trackedElement.addViewListener(elementListener);

                        if (!workerRunning) {
                            workerRunning = true;
                            startWorkerThread();
                        }
                    }
                }catch (Exception e){
                    SdkLog.error("failed to trackElementForWTPlayer "+e.getMessage());
                }
            }
        });
    }


    /**
     * starting the background thread for checking all the elements
     * the segmentation elements (SWT and ActionStep) are removed once they are gone.
     * the elements for WT player will be deleted only when unTracked element will be requested
     */
    public final void startWorkerThread() {
        // Only one polling task exists. Later calls return early while workerTask is set.
        if (workerThread == null) {
            // Created lazily and kept across calls until untrackElement clears it.
            workerThread = new BackgroundQueue("WMComposeViewElementTracker");
        }

        if (workerTask != null) {
            return;
        }

        workerTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Player elements are only reported on here; they are never removed by
                    // polling.
                    for (TrackedElement trackedElement : trackedElements.values()) {
                        trackedElement.checkBounds();
                    }

                    // The loop breaks right after removing an element. Any further gone elements
                    // are handled on later polls, one per second.
                    for (TrackedElement trackedElement : segmentationElements.values()) {
                        boolean result = trackedElement.updateVisibility();

                        if(!result){
                            // For step ids, the click bounds follow the element's latest position,
                            // copied from lastBounds after updateVisibility has refreshed it.
                            if(elementBounds.containsKey(trackedElement.elementId) && trackedElement.lastBounds != null) {
                                RectF rectFBounds = new RectF();
                                rectFBounds.set(
                                        (float) trackedElement.lastBounds.getLeft(),
                                        (float) trackedElement.lastBounds.getTop(),
                                        (float) trackedElement.lastBounds.getRight(),
                                        (float) trackedElement.lastBounds.getBottom()
                                );
                                elementBounds.put(trackedElement.elementId, rectFBounds);
                            }
                        }else {
                            // A gone element loses its click bounds. If it was the last one, touch
                            // dispatch is unregistered, and the element is removed from tracking.
                            elementBounds.remove(trackedElement.elementId);
                            if (elementBounds.isEmpty()) {
                                TouchDispatcher.getInstance().removeListener(getInstance());
                            }
                            segmentationElements.remove(trackedElement.elementId);
                            break;
                        }
                    }
                }catch (Exception e){
                    SdkLog.error("something went wrong with startWorkerThread " + e.getMessage());
                } finally {
                    // The task reposts itself every 1000 ms while workerTask is set, also after an
                    // exception.
                    if (workerTask != null) {
                        workerThread.postDelayed(workerTask, 1000);
                    }
                }
            }
        };
        // The first poll runs right away; the repost in finally schedules later ones.
        workerThread.post(workerTask);
    }
}
