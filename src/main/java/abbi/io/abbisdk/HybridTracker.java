/*
 * Tracks which element the user has selected on screen and lets the selection move up or back down
 * through enclosing levels. For ordinary views, a level is reached by walking parent views from
 * the starting view. For views the ElementTracker reports as trackable, levels come from
 * asynchronous element lookups, whose bounds are cached per level in descriptions. start must be
 * called first: it resets the state and reports the first highlight. next and previous then change
 * index and report through the TrackerCallback, and reset clears everything.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import abbi.io.abbisdk.api.ApiManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HybridTracker {

    public interface HybridListener {
        void onEnd();
        void onDescription(ElementBounds element, boolean addToHistory);
    }

    public interface TrackerCallback {
        void onReset();
        void onHighlight(WeakReference<View> view, RectF rect, boolean didMove);
    }

    /**
     * The view passed to start, held weakly so the tracker does not keep it alive.
     */
    public WeakReference<View> currentView;
    /**
     * How many levels above the starting element the selection currently is, with 0 meaning the
     * element itself.
     */
    public int index = 0;
    /**
     * The highest level that can be reached, or -1 while no limit is known. canAdvance compares
     * index against it.
     */
    public int stopIndex = -1;
    /**
     * Cached bounds for trackable views, where entry i belongs to level i. showCurrentDescription
     * extends it one level at a time.
     */
    public final List<ElementBounds> descriptions;
    public final TrackerCallback callback;
    /**
     * Snapshot of the selected element. applyDescription replaces it, and resolveDescription
     * rebuilds it.
     */
    public ElementSnapshot currentDescription;

    public HybridTracker(TrackerCallback callback) {
        this.callback = callback;
        descriptions = new ArrayList<>();
    }

    /**
     * For a non-trackable view, climbs index parents from the starting view. For example, with
     * index 2 it returns the grandparent, and if the chain ends earlier it returns null without
     * notifying. It also fixes stopIndex when the reached view has no View parent. A trackable
     * view is returned unchanged. With notify, the result, which may be null, is reported as a
     * moved highlight.
     */
    public final View findCurrentView(boolean notify) {
        View view = (currentView != null) ? currentView.get() : null;
        if (view != null) {
            // validate the level of the currentView, according to the index
            if (!ElementTracker.getInstance().isTrackableView(view)) { // only for android views
                try {
                    for (int i = 0; i < index; i++) {
                        if (view != null && view.getParent() != null)
                            view = (View) view.getParent();
                        else { // no parent at this level
                            return null;
                        }
                    }
                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                }

                if (!(view.getParent() != null && view.getParent() instanceof View)) {
                    stopIndex = index; // no parent level beyond this one
                }
            }
        }

        if (notify) {
            callback.onHighlight(new WeakReference<>(view), null, true);
        }

        return view;
    }

    /**
     * Proceeds when the tracked view is still alive or no view was ever set. A level already in
     * the cache is shown at once. Otherwise ElementTracker is asked for the parent of the previous
     * level's bounds, and the result is appended to the cache and highlighted when it arrives. A
     * missing parent resets through onReset.
     */
    public final void showCurrentDescription() {
        if (currentView == null || currentView.get() != null) {
            try {
                if (index < descriptions.size()) { // a hybrid description already exists
                    ElementBounds bounds = descriptions.get(index);

                    // The level goes into history only while it is below a known stopIndex.
                    applyDescription(bounds, (stopIndex == -1 || index < stopIndex));
                    RectF rect = bounds.getRect();
                    // A null view with a rect tells the callback to highlight by bounds rather
                    // than by view.
                    callback.onHighlight(new WeakReference<View>(null), rect, true);

                } else { // need to find the parent element of the current description
                    final WeakReference<View> view = currentView;
                    ElementTracker.getInstance().findParentElement(view.get(), descriptions.get(index - 1), new HybridListener() {
                        @Override
                        public void onEnd() {
                            callback.onReset();
                        }

                        @Override
                        public void onDescription(ElementBounds bounds, boolean addToHistory) {
                            if (bounds != null) {
                                applyDescription(bounds, addToHistory);
                                descriptions.add(bounds);

                                RectF rect = bounds.getRect();
                                callback.onHighlight(new WeakReference<View>(null), rect, true);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                SynoTorLog.error("failed to find Current Hybrid Description " + e.getMessage());
            }
        }
    }

    /**
     * Builds a fresh snapshot from the bounds, the current activity's canonical class name when
     * there is one, and the current view name from ApiManager. When addToHistory is false,
     * stopIndex is pinned to the current level, so canAdvance turns false.
     */
    public void applyDescription(ElementBounds bounds, boolean addToHistory) {
        Activity activity = InspectorManager.getInstance().getCurrentActivity();
        currentDescription = new ElementSnapshot();
        currentDescription.setElement(bounds);

        if (activity != null)
            currentDescription.setActivityName(activity.getClass().getCanonicalName());
        currentDescription.setViewName(ApiManager.getInstance().getCurrentView());

        if (!addToHistory)
            stopIndex = index;
    }

    /**
     * Clears all level state before looking up the new selection. For a trackable view, the
     * coordinates pass through ViewUtils.toPoint, and the element found there is highlighted with
     * didMove equal to shouldAdd. When shouldAdd is false, the cache is emptied instead of seeded.
     * Otherwise the view itself is highlighted, and stopIndex becomes 0 if it has no View parent.
     */
    public void start(final WeakReference<View> view, final int x, final int y, final boolean shouldAdd) {
        currentView = view;
        index = 0;
        stopIndex = -1;
        descriptions.clear();

        try {
            View target = view.get();
            if (target != null && ElementTracker.getInstance().isTrackableView(target)) {
                Point point = ViewUtils.toPoint(x, y);

                ElementTracker.getInstance().findElementAtPosition(point.x, point.y, target, new ElementTracker.ElementResultCallback() {
                        @Override
                        public void onNoElement() {
                            callback.onReset();
                        }

                        @Override
                        public void onElementResult(ElementBounds bounds) {
                            applyDescription(bounds, true);

                            if (shouldAdd) {
                                descriptions.add(bounds);
                            } else {
                                index = 0;
                                descriptions.clear();
                            }

                            RectF rect = bounds.getRect();
                            callback.onHighlight(new WeakReference<View>(null), rect, shouldAdd);

                        }
                    });
            }
            else {
                if (!(target != null && target.getParent() instanceof View)) {
                    stopIndex = index; // no parent level beyond this one
                }
                callback.onHighlight(currentView, null, shouldAdd);
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    public ElementSnapshot getDescription() {
        return currentDescription;
    }

    public int getIndex() {
        return index;
    }

    public View getCurrentView() {
        return findCurrentView(false);
    }

    /**
     * True when no limit is known or the current level is below it.
     */
    public boolean canAdvance() {
        return (stopIndex == -1 || index < stopIndex);
    }

    /**
     * Runs only when the tracked view is alive and is either non-trackable or already has a
     * description. It rebuilds the snapshot through DescriptionFactory for the view at the current
     * level. For a trackable view, the earlier element bounds are copied onto the new snapshot.
     * Returns true once that creation completes without throwing.
     */
    public boolean resolveDescription() {
        boolean didResolveDescription = false;
        if (currentView != null && (currentView.get() != null &&
                (!ElementTracker.getInstance().isTrackableView(currentView.get()) || currentDescription != null))) {
            View view = findCurrentView(false);

            if (view != null) {
                try {
                    ElementBounds bounds = null;

                    if (currentDescription != null && ElementTracker.getInstance().isTrackableView(view)) {
                        bounds = currentDescription.getElement();
                    }

                    currentDescription = DescriptionFactory.create(view, true);

                    if (currentDescription != null &&  bounds != null) {
                        currentDescription.setElement(bounds);
                    }

                    didResolveDescription = true;
                } catch (Exception e) {
                    SynoTorLog.error(e.toString());
                }
            }
        }

        return didResolveDescription;
    }

    /**
     * Moves one level back without checking index against 0 or the cache. It re-shows a valid
     * description, or otherwise climbs from the start view again.
     */
    public void previous() {
        index--;

        if (currentDescription != null && currentDescription.isValid()) {
            showCurrentDescription();
        } else {
            findCurrentView(true);
        }
    }

    /**
     * Moves one level up without checking stopIndex, so callers rely on canAdvance. The display
     * path is the same as previous.
     */
    public void next() {
        index++;

        if (currentDescription != null && currentDescription.isValid()) {
            showCurrentDescription();
        } else {
            findCurrentView(true);
        }
    }

    /**
     * Returns to the state before start, dropping the view, the snapshot and the cache.
     */
    public void reset() {
        currentView = null;
        currentDescription = null;
        index = 0;
        stopIndex = -1;
        descriptions.clear();
    }
}
