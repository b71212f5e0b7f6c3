/*
 * Detects when the soft keyboard opens or closes in the current activity by listening for global
 * layout passes on a content group and measuring how much of the root view the first child's
 * visible frame no longer covers. addListener creates one watcher per callback and keeps it in a
 * static map, and removeListener detaches that watcher and drops it. The covered height, the
 * smallest height seen and the last layout time are static, so every watcher reads and writes the
 * same values. Each layout pass is measured inside a task posted through TaskScheduler, and state
 * changes are delivered to the callback on the main looper. Two helpers hide the keyboard
 * directly.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listens for global layout changes of the current activity to detect callback for keyboard visibility change.
 */
public class KeyboardVisibilityWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Callback handler to call into the SDK
     */
    public interface KeyboardToggleListener {
        void onKeyboardToggled(boolean isVisible);
    }

    /**
     * Covered height in pixels: root view height minus the visible frame height from the latest
     * pass of any watcher.
     */
    public static int currentHeight;
    /**
     * -1 means unset; otherwise the smallest covered height measured so far, because it is only
     * ever lowered.
     */
    public static int previousHeight = -1;
    /**
     * Set at class load and after every pass; a pass compares against it within a 1000 ms window.
     */
    public static long lastLayoutTime = System.currentTimeMillis();
    /**
     * At most one watcher per callback, because addListener removes any existing entry before
     * putting a new one.
     */
    public static HashMap<KeyboardToggleListener, KeyboardVisibilityWatcher> keyboardListeners = new HashMap<>();

    public KeyboardToggleListener listener;
    public WeakReference<View> watchedView;
    public float density = 1f;
    /**
     * -1 until the first measurement, then the covered height saved at the end of the previous
     * pass of this watcher.
     */
    public int keyboardHeight = -1;
    /**
     * Cleared when wasUninstallation fires and set after wasReinstallation fires, so a
     * reinstallation notice is sent once until the next uninstallation.
     */
    public boolean keyboardOpen = false;
    /**
     * Null until the first pass, which guarantees that the first pass always notifies the
     * callback.
     */
    public AtomicBoolean visibleState = null;

    public static int setCurrentHeight(int h) {
        return currentHeight = h;
    }
    public static long setLastLayoutTime(long t) {
        return lastLayoutTime = t;
    }

    public static int setPreviousHeight(int h) {
        return previousHeight = h;
    }
    public static int getPreviousHeight() {
        return previousHeight;
    }

    public static long getLastLayoutTime() {
        return lastLayoutTime;
    }

    public static int getCurrentHeight() {
        return currentHeight;
    }

    /**
     * Returns the same covered height as getCurrentHeight.
     */
    public static int getVisibleHeight() {
        return currentHeight;
    }

    public static void removeListener(KeyboardToggleListener listener) {
        SynoTorLog.debug("KeyboardUtils() remove - KeyboardToggleListener");
        // A callback that was never added is ignored.
        if(keyboardListeners.containsKey(listener)) {
            keyboardListeners.get(listener).detach();
            keyboardListeners.remove(listener);
        }
    }

    /**
     * Hides the soft keyboard of the window the given view is attached to.
     *
     * @param view a view of the window
     */
    public static void hideKeyboard(View view){
        try{
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if(imm != null)imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }catch (Exception e){
            SynoTorLog.error("forceCloseKeyboard " + e.getMessage());
        }
    }

    /**
     * Adds a listener for keyboard visibility change.
     * [Listener] should be unregistered using [KeyboardVisibilityWatcher#removeListener]
     *
     * @param activity the current activity
     * @param listener callback
     */
    public static void addListener(final WeakReference<Activity> activity, KeyboardToggleListener listener) {
        SynoTorLog.debug("KeyboardUtils() add - KeyboardToggleListener");

        // Replacing an existing registration detaches the old watcher first; if the activity is
        // already gone, the callback ends up removed and not re-added.
        removeListener(listener);
            if(activity.get() != null) {
                keyboardListeners.put(listener, new KeyboardVisibilityWatcher(activity.get(), listener));
            }
    }


    /**
     * Forces keyboard state to be closed
     *
     */
    public static void hideKeyboardOnMainThread() {
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                try {
                    Activity activity = InspectorManager.getInstance().getCurrentActivity();
                    if (activity != null) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        View currentFocusedView = activity.getCurrentFocus();
                        if (currentFocusedView == null) {
                            currentFocusedView = new View(activity);
                        }
                        if (imm != null)
                            imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    SynoTorLog.error("forceCloseKeyboard " + e.getMessage());
                }
            }
        });
    }


    public KeyboardVisibilityWatcher(Activity activity, KeyboardToggleListener keyboardListener) {
        listener = keyboardListener;
        View root = ViewUtils.getCurrentRootView();

        // With dialog windows present and more than one window root, the second-to-last root is
        // watched instead of the current one.
        if (ViewUtils.hasDialogWindows()) {
            List<View> winView = ViewUtils.getWindowRoots();
            if (winView.size() > 1) {
                root = winView.get(winView.size() - 2);
            }
        }

        ViewGroup p = ViewUtils.findGroupOf(root);
        // Falls back to the decor's android.R.id.content when no group is found for the chosen
        // root.
        if (p == null) {
            final View decor = activity.getWindow().peekDecorView();
            if (decor != null) {
                p = decor.findViewById(android.R.id.content);
            }
        }

        // If no group with children is found, watchedView stays null, nothing is registered and
        // density stays 1.
        if (p != null && p.getChildCount() > 0) {
         /*
          * weak reference to avoid memory leak
          */
            watchedView = new WeakReference<View>(p.getChildAt(0));
            if (p.getViewTreeObserver() != null) {
                p.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
            final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            // Density turns the pixel height into dp for the 200 threshold below.
            density = dm.density;
        }
    }

    public final void detach() {
        SynoTorLog.debug("KeyboardUtils() remove - removeListener");
        // Clearing the callback stops already posted notifications from firing, since the
        // main-thread runnable checks it for null.
        listener = null;
        if (watchedView != null) {
            if (watchedView.get() != null && watchedView.get().getViewTreeObserver() != null) {
                watchedView.get().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    }

    @Override
    public void onGlobalLayout() {

            TaskScheduler.post(new Runnable() {
                @Override
                public synchronized void run() {
                    try {
                        if (watchedView != null) {
                            if (watchedView.get() != null) {

                                final Rect visibleFrame = ViewHelper.getVisibleRect(watchedView.get());
                                // Example: a root of 2000 px and a visible frame from 0 to 1200
                                // gives a height of 1200 and a covered height of 800.
                                int height = visibleFrame.bottom - visibleFrame.top;
                                int screenHeight = watchedView.get().getRootView().getHeight();

                                setCurrentHeight(screenHeight - height);

                                if (keyboardHeight == -1) {
                                    keyboardHeight = getCurrentHeight();
                                }

                                if (getPreviousHeight() == -1 || getCurrentHeight() < getPreviousHeight()) {
                                    setPreviousHeight(getCurrentHeight());
                                }
                            }
                        }

                        // Example: 800 px at density 2.0 is 400 dp, which counts as open; 100 px
                        // at density 2.75 is about 36 dp, which counts as closed. When no view was
                        // measured, this uses whatever static height was left by the last pass.
                        boolean isOpen = getCurrentHeight() / density > 200f;

                        // True when the height differs from both this watcher's last pass and the
                        // smallest seen. Example: keyboardHeight 0, previousHeight 0 and current
                        // 800 gives true.
                        final boolean wasUninstallation = getCurrentHeight() != keyboardHeight && getCurrentHeight() != getPreviousHeight();

                        if (wasUninstallation) {

                            keyboardOpen = false;
                        }

                        // True when the height is unchanged from the last pass, that pass was
                        // under 1000 ms ago, and keyboardOpen is false. It forces a notification
                        // even though the open state did not change.
                        final boolean wasReinstallation = getCurrentHeight() == keyboardHeight && (System.currentTimeMillis() - getLastLayoutTime() < 1000) && !keyboardOpen;

                        // Notifies on the first pass, on an open or closed change, or when either
                        // flag fired.
                        if (visibleState == null || visibleState.get() != isOpen || wasUninstallation || wasReinstallation) {
                        /*
                         * the listener is called on the main thread and
                         * only when the keyboard state changed
                         */
                            if (visibleState == null) {
                                visibleState = new AtomicBoolean(isOpen);
                            } else {
                                visibleState.set(isOpen);
                            }

                            final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                            // The callback reads visibleState when it runs, so it reports the
                            // latest state rather than necessarily the value set here.
                            handler.post(new Runnable() {
                                public void run() {
                                    try {
                                        if (listener != null && visibleState != null)
                                            listener.onKeyboardToggled(visibleState.get());
                                    } catch (Exception e) {
                                        SynoTorLog.error("failed to call to onToggleSoftKeyboard " + e.getMessage());
                                    }
                                }
                            });

                        }

                        if(wasReinstallation){
                            keyboardOpen = true;
                        }

                        // Saved after the comparisons so the next pass compares against this one.
                        keyboardHeight = getCurrentHeight();

                        setLastLayoutTime(System.currentTimeMillis());

                    } catch (Exception e) {
                        SynoTorLog.error("failed to getWindowVisibleDisplayFrame " + e.getMessage());
                    }
                }
            });


    }

}
