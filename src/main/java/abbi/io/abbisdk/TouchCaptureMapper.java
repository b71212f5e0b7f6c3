package abbi.io.abbisdk;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.jsbridge.JsBridgeManager;

/**
 * The TouchCaptureMapper is responsible to go through the view tree and wrap the touch event
 * callback on all exist views.
 */

public class TouchCaptureMapper implements View.OnTouchListener, ViewPager.OnPageChangeListener {

    /**
     * the callback that will handle the touch events piped from the touchMapper
     */
    public interface TouchInterceptor {
        boolean onViewTouched(View v, int eventX, int eventY);
    }

    /**
     * holds the singleton instance
     */
    public static volatile TouchCaptureMapper instance;

    /**
     * The lock object for the singleton
     */
    public static final Object instanceLock = new Object();


    /**
     * the sdk configuration used while scanning
     */
    public FeatureFlags settings;

    /**
     * The tag key that allows as to store and retrieve
     * the previous touch listener if exists
     */
    public final int touchTagKey = R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch;

    /**
     * The tag key that stores whether a view is on a dialog.
     */
    public final int dialogTagKey = R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog;

    /**
     * a list of touch listeners the are subscribed to the TouchMapper
     */
    public final ArrayList<WeakReference<TouchInterceptor>> touchListeners = new ArrayList<>();


    /**
     * A queue that holds the recent events that passed through the touch listeners.
     * This is to prevent multiple dispatches of the same events.
     */
    public final Queue<String> recentEvents = new ArrayBlockingQueue<>(20);

    /**
     * whether a visible web view was found during the last scan
     */
    public volatile boolean webViewDetected = false;

    /**
     * the queue the view tree scans run on
     */
    public final BackgroundQueue log;


    /**
     * the singleton constructor
     *
     * @return the initialized singleton instance
     */
    public static TouchCaptureMapper getInstance() {
        // Double-checked locking; the volatile instance makes the unlocked first read see a fully
        // built object.
        TouchCaptureMapper result = instance;
        if (result == null) {
            synchronized (instanceLock) {
                result = instance;
                if (result == null) {
                    instance = result = new TouchCaptureMapper();
                }
            }
        }
        return result;
    }

    /**
     * create a unique identifier for an event
     * as a combination of view id and the event time
     *
     * @param view  the current view
     * @param event the event type
     * @return a string unique identifier of the event
     */
    public final String eventKey(View view, MotionEvent event) {
        // Views without an id fall back to toString(), so the key is unique per view instance,
        // event time and action.
        return (view.getId() != View.NO_ID ? String.valueOf(view.getId()) : view.toString()) + "_" + event.getEventTime() + "_" + event.getAction();
    }

    public TouchCaptureMapper() {

        log = new BackgroundQueue("ViewsMapper");
    }

    /**
     * adds listener to listen for touch events
     *
     * @param listener the listener that will get callback
     */
    public void addTouchListener(TouchInterceptor listener) {
        try {
            if (listener != null) {
                for (WeakReference<TouchInterceptor> tl : touchListeners) {
                    if (tl.get() != null && tl.get().equals(listener)) {
                        return;
                    }
                }
                touchListeners.add(new WeakReference<>(listener));
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * scans the activity hierarchy and binds it's touch events to this instance
     *
     * @param activity the current activity
     */
    public void onActivityResumed(final Activity activity) {
        this.settings = InspectorManager.getInstance().getSdkConfigOrNull();

        // first pass grab the entire activity or the content view
        scanActivity(activity, true);

        // In debug mode, the activity is scanned again after 2s to pick up views added late.
        if (SdkConfig.isDebugMode()) {
            // second pass grab the entire activity or the content view after a delay
            log.schedule(new Runnable() {
                @Override
                public void run() {
                    scanActivity(activity, true);
                }
            }, 2000);
        }
    }

    /**
     * @param activity            the current activity
     * @param startFromContentTag whether to root the activity view tree from the content or the root
     */
    public final void scanActivity(final Activity activity, final boolean startFromContentTag) {

        log.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    webViewDetected = false;

                    if (ViewUtils.hasContentView(activity)) {

                        // check the content
                        ViewGroup rootView = (ViewGroup) ViewUtils.findRootGroup(activity, true);
                        if (startFromContentTag) {
                            ViewGroup v = ViewUtils.findContentGroup(activity);
                            if (v != null) {
                                rootView = v;
                            }
                        }

                        if (rootView != null) {

                              /*
                                * the views are held through weak references
                                * and each child will be promoted to the next generation of weak reference
                                */

                            int isContentView = ViewUtils.isDialogGroup(rootView) ? 1 : 0;
                            scanGroup(new WeakReference<>(rootView), isContentView);

                            View dialog = ViewUtils.getDialogView();
                            if (dialog instanceof ViewGroup) {
                                scanGroup(new WeakReference<>((ViewGroup) dialog), 2);
                            }

                            // Analytics is switched on only when this scan found a visible web
                            // view; webViewDetected is reset at the start of each scan.
                            ApiManager.getInstance().setAnalyticsEnabled(webViewDetected);
                        }
                    }
                } catch (Exception e) {
                    SynoTorLog.error("error: %s", e.getMessage());
                }
            }
        });
    }

    /**
     * Call this method to record an ignored events
     *
     * @param ev the event that was triggered
     */
    public void onMotionIgnored(MotionEvent ev) {
        // Key without an action, so onTouch suppresses every action carrying this event time.
        String key = "IGNORE_" + ev.getEventTime();
        if (!recentEvents.contains(key)) {
            rememberEvent(key);
        }
    }

    @Override
    public boolean onTouch(View v, final MotionEvent event) {
        boolean eventConsumed = false;
        Object tag;
        try {
            tag = v.getTag(touchTagKey);

            final String eventKey = eventKey(v, event);
            // Keyed by time and action only, so when the same event reaches other views that share
            // this mapper, they skip it.
            final String eventKey2 = "IGNORE_" + event.getEventTime() + "_" + event.getAction();
            // Matches keys from onMotionIgnored, which cover every action at that event time.
            final String eventKey3 = "IGNORE_" + event.getEventTime();
            // Only the first view to see an event handles it; for any later view, onTouch returns
            // false without forwarding.
            if (!recentEvents.contains(eventKey) && !recentEvents.contains(eventKey3) && !recentEvents.contains(eventKey2)) {
                rememberEvent(eventKey);
                rememberEvent(eventKey2);

                // Interceptors only see ACTION_DOWN; when there are several, the last non-null
                // interceptor's result decides eventConsumed.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        for (WeakReference<TouchInterceptor> tl : touchListeners) {
                            try {
                                if (tl.get() != null) {
                                    eventConsumed = tl.get().onViewTouched(v, (int) event.getX(), (int) event.getY());
                                }
                            } catch (Exception ignore) {
                            }
                        }

                        break;
                }

                try {
                    // Touches an interceptor did not consume are forwarded to the view's earlier
                    // listener, which is saved under touchTagKey.
                    if (!eventConsumed && tag instanceof View.OnTouchListener) {
                        View.OnTouchListener prev = (View.OnTouchListener) tag;
                        // Skips a saved listener that is this mapper, so forwarding never recurses
                        // into itself.
                        if (prev != TouchCaptureMapper.this) {
                            return prev.onTouch(v, event);
                        }
                    }
                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
        return eventConsumed;
    }

    /**
     * paste the view touch events into the TouchMapper and keeps a reference to the original
     * onTouch method
     *
     * @param v           a view to add to the touch event tracking
     * @param isContentId the content flag
     */
    public final void attachTouchListener(View v, int isContentId) {
        // Views tagged "SYNOTOR_VIEW" are never hooked; scanGroup also skips whole groups with this
        // tag.
        if (v != null && (v.getTag() != null && v.getTag() instanceof String && v.getTag().equals("SYNOTOR_VIEW"))) return;

        View.OnTouchListener previousListener = ViewUtils.getTouchListener(v);
        View.OnTouchListener newListener = this;
        // Already routed through this mapper, so it is not attached twice, and the saved listener
        // is not overwritten with this.
        if (previousListener != null && previousListener.equals(newListener)) {
            return;
        }

        final WeakReference<View> viewWeakReference = new WeakReference<>(v);
        final int isDialog = isContentId;

        // the listener is set on the main thread

        android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());

        // Tags and listeners are set on the main thread because scans run on the background queue.
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (viewWeakReference.get() != null) {
                        // set the dialog anyway (also existing listeners).
                        viewWeakReference.get().setTag(dialogTagKey, isDialog);

                        // The current listener is read again at run time, because it can change
                        // between scheduling and execution.
                        View.OnTouchListener listener = ViewUtils.getTouchListener(viewWeakReference.get());
                        if (listener != null && listener != TouchCaptureMapper.this) {
                            // keep the previous listener so touches can be forwarded to it; a
                            // second attach finds the mapper itself and keeps the app's one
                            viewWeakReference.get().setTag(touchTagKey, listener);
                        }
                        // route the view's touches through this mapper
                        ViewUtils.setTouchListener(viewWeakReference.get(), TouchCaptureMapper.this);
                    }
                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                }
            }
        };

        mainHandler.post(myRunnable);
    }

    /**
     * stores the event key as one that was recently dispatched by a touch listener
     *
     * @param key the unique key of the event
     */
    public final void rememberEvent(String key) {
        // A full queue rejects offer, so the head is removed to make room for the new key.
        if (!recentEvents.offer(key)) {
            recentEvents.poll();
            recentEvents.offer(key);
        }
    }

    /**
     * scan a group content and bind the views touch listener to the TouchMapper
     *
     * @param parent      the parent view group
     * @param isContentId the root view flag
     */
    public final void scanGroup(WeakReference<ViewGroup> parent, int isContentId) {
        try {
            if (parent.get() == null || (parent.get().getTag() != null && parent.get().getTag() instanceof String && parent.get().getTag().equals("SYNOTOR_VIEW")))
                return;

            // The parent's reference is rechecked on every iteration because the group may be
            // collected partway through the scan.
            if (parent.get() != null && parent.get().getChildCount() > 0) {
                for (int i = 0; parent.get() != null && i < parent.get().getChildCount(); i++) {
                    View v = parent.get().getChildAt(i);
                    if (v instanceof ViewGroup) {
                        // Trackable groups are not descended into; only a WebView among them is
                        // handled.
                        if (!ElementTracker.getInstance().isTrackableView(v)) {
                            WeakReference<ViewGroup> p;

                    /*
                        a pager also reports its page changes to this mapper
                    */
                            if (v instanceof ViewPager) {
                                // removed first, so a rescan leaves one registration
                                ((ViewPager) v).removeOnPageChangeListener(this);
                                ((ViewPager) v).addOnPageChangeListener(this);
                                // The hook goes on the parent group, not on v, and only when the
                                // touch mapper is enabled in settings.
                                if (settings != null && settings.isTouchMapperEnabled()) {
                                    attachTouchListener(parent.get(), isContentId);
                                }
                                p = new WeakReference<>((ViewGroup) v);
                            } else {
                                if (settings != null && settings.isTouchMapperEnabled()) {
                                    attachTouchListener(parent.get(), isContentId);
                                }
                                p = new WeakReference<>((ViewGroup) v);
                            }
                            scanGroup(p, isContentId);
                        } else {
                            if (v instanceof WebView && SdkConfig.isDebugMode()) {
                                if (isViewVisible(v)) {
                                    JsBridgeManager.getInstance().attach((WebView) v);
                                    webViewDetected = true;
                                }
                            }
                        }
                    } else {
                        // Non-group views are hooked whatever the touch-mapper setting says.
                        attachTouchListener(v, isContentId);
                    }
                }
            } else {
                // An empty group is treated as a leaf and is hooked only when the touch mapper is
                // enabled.
                if (settings != null && settings.isTouchMapperEnabled()) {
                    attachTouchListener(parent.get(), isContentId);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    public final boolean isViewVisible(View v) {
        // Counts as visible only when VISIBLE with alpha above 0.3, checked the same way on up to
        // 5 ancestors; reaching a DecorView or no parent ends the check as visible.
        if (v.getVisibility() == View.VISIBLE && !(v.getAlpha() <= 0.3f)) {
            View parent = (View) v.getParent();

            for (int i = 0; i < 5; i++) {
                if (parent != null && !parent.getClass().getName().contains("DecorView")) {
                    if (parent.getVisibility() == View.VISIBLE && !(parent.getAlpha() <= 0.3f)) {
                        parent = (View) parent.getParent();
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }
            }
            // Deeper ancestors are not examined, so after 5 passing levels the view counts as
            // visible.
            return true;
        }

        return false;
    }

    public void rescanCurrentActivity() {
        this.settings = InspectorManager.getInstance().getSdkConfigOrNull();
        final Activity currentActivity = InspectorManager.getInstance().getCurrentActivity();
        if (currentActivity != null) {
            scanActivity(currentActivity, false);
        }
        if (SdkConfig.isDebugMode()) {
            log.schedule(new Runnable() {
                @Override
                public void run() {
                    if (currentActivity != null) {
                        scanActivity(currentActivity, false);
                    }
                }
            }, 2000);
        }
    }


    /**
     * remove a listener from the TouchMapper
     *
     * @param listener the listener to remove
     */
    public void removeTouchListener(TouchInterceptor listener) {
        try {
            if (listener != null) {
                for (WeakReference<TouchInterceptor> tl : touchListeners) {
                    if (tl.get() != null && tl.get().equals(listener)) {
                        // Leaves the loop right after removal, so the list iterator is not
                        // advanced after the change.
                        touchListeners.remove(tl);
                        break;
                    }
                }

            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    /**
     * notify the api once the pager has settled
     *
     * @param state the page-scroll state
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // Waits 100ms after the pager settles before reporting a view transition.
            TaskScheduler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ApiManager.getInstance().onViewTransition();
                }
            },100);
        }
    }
}
