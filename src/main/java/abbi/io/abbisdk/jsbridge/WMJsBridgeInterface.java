/*
 * Connects page JavaScript in a WebView to native listeners: each @JavascriptInterface method
 * parses what the page sends and fans it out to one of three registries. Screen listeners get
 * bridge unload, URL changes, clicks by id and visibility maps. Click listeners get an
 * ElementBounds for each clicked element. Tracked-element listeners are keyed by track id and
 * receive only events whose parsed track id matches. handleMessage offers a second route, calling
 * any public method by name through reflection. Every method except onScreenElementClicked catches
 * exceptions and logs them, so a bad payload or failing listener never reaches the page.
 */
package abbi.io.abbisdk.jsbridge;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.AppDataAttribute;
import abbi.io.abbisdk.ViewHelper;
import abbi.io.abbisdk.SynoTorLog;
import abbi.io.abbisdk.ElementBounds;
import abbi.io.abbisdk.ElementTracker;
import abbi.io.abbisdk.FeatureFlags;
import abbi.io.abbisdk.InspectorManager;

import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class WMJsBridgeInterface {

    public interface ScreenListener {
        void onBridgeUnloaded2();
        void onScreenChange2(String url);
        void onScreenElementClicked(String url);
        void onScreenElementsVisibilityChanged(final HashMap<String, Integer> arrayList);
    }

    public interface ElementClickListener {
        void onElementClicked2(ElementBounds element);
    }

    private final String                        TAG = "WMJsBridgeInterface";
    /**
     * Held weakly so the bridge does not keep the WebView alive; every ElementBounds is built
     * relative to this reference through ViewHelper.forWebView.
     */
    private final WeakReference<WebView>        mWebView;
    // Concurrent, since page JavaScript calls in on its own thread while the app adds and removes
    // listeners on the main thread.
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<ElementTracker.TrackedElementListener>> mElementListeners;
    /**
     * Copy-on-write lists let the dispatch loops iterate a snapshot while listeners are added or
     * removed at the same time.
     */
    private final CopyOnWriteArrayList<ScreenListener>     mScreenListeners;
    private final CopyOnWriteArrayList<ElementClickListener> mClickListeners;

    public WMJsBridgeInterface(final WebView webView) {
        mElementListeners = new ConcurrentHashMap<>();
        mScreenListeners = new CopyOnWriteArrayList<>();
        mClickListeners = new CopyOnWriteArrayList<>();
        mWebView = new WeakReference<>(webView);
    }

    /**
     * Null and already-registered listeners are ignored, so each listener is notified once per
     * click.
     */
    public void addClickListener(final ElementClickListener listener) {
        if (listener != null && !mClickListeners.contains(listener)) {
            mClickListeners.add(listener);
        }
    }

    /**
     * Unlike the other add methods this one has no duplicate check, so a listener added twice for
     * the same id is called twice per event and must be removed twice.
     */
    public void addElementListener(final String elementId, final ElementTracker.TrackedElementListener listener) {
        if (elementId != null && listener != null) {
            final CopyOnWriteArrayList<ElementTracker.TrackedElementListener> listeners = mElementListeners.get(elementId);
            if (listeners != null) {
                listeners.add(listener);
            } else {
                final CopyOnWriteArrayList<ElementTracker.TrackedElementListener> elementListeners = new CopyOnWriteArrayList<>();
                elementListeners.add(listener);
                mElementListeners.put(elementId, elementListeners);
            }
        }
    }

    public void addScreenListener(final ScreenListener screenListener) {
        if (screenListener != null && !mScreenListeners.contains(screenListener)) {
            mScreenListeners.add(screenListener);
        }
    }

    /**
     * Returns 0 for an unknown or null id; because removeElementListener drops emptied lists, 0
     * also means no entry exists for the id.
     */
    public int getElementListenersCount(final String id) {
        final CopyOnWriteArrayList<ElementTracker.TrackedElementListener> listeners = mElementListeners.get(id);
        if (listeners != null) {
            return listeners.size();
        }
        return 0;
    }

    // Dispatches to the public method named by "handler", passing "data" when present.
    public void handleMessage(final JSONObject message) {
        // For example {"handler":"onScreenChange","data":"/home"} calls onScreenChange("/home"),
        // while {"handler":"onBridgeUnloaded"} with no data calls the no-argument overload.
        // optString yields an empty string for a missing key, so an absent or empty "data" selects
        // the no-argument form. An unknown name or wrong arity throws NoSuchMethodException, which
        // is only logged.
        try {
            final String handlerName = message.optString("handler");
            final String payloadStr = message.optString("data");
            if (!TextUtils.isEmpty(handlerName)) {
                final Method method;
                if (!TextUtils.isEmpty(payloadStr)) {
                    method = this.getClass().getMethod(handlerName, String.class);
                    method.invoke(this, payloadStr);
                } else {
                    method = this.getClass().getMethod(handlerName);
                    method.invoke(this);
                }
            }
        } catch (final Exception e) {
            SynoTorLog.error(e.toString());
        }
    }

    @JavascriptInterface
    public void onAppDataLoaded(final String json) {
        try {
            // Without a loaded SDK config the whole payload is dropped, with no retry.
            final FeatureFlags config = InspectorManager.getInstance().getSdkConfigOrNull();
            if (config != null) {
                final ArrayList<AppDataAttribute> promotionTags = config.getAppDataAttributes();
                final JSONObject values = new JSONObject(json);
                final Iterator<String> keys = values.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    // Each incoming key is compared case-insensitively with every configured
                    // attribute key, and the attribute decides between the public and private
                    // setter. The key is stored with the page's casing, and every matching
                    // attribute triggers its own setter call.
                    for (final AppDataAttribute attribute : promotionTags) {
                        if (null != attribute.getKey() && attribute.getKey().equalsIgnoreCase(key)) {
                            if (attribute.isPublic()) {
                                ABBI.setUserAttribute(key, values.optString(key));
                            } else {
                                ABBI.setPrivateUserAttribute(key, values.optString(key));
                            }
                        }
                    }
                }
            }
        } catch (final Exception e) {
            SynoTorLog.error(TAG, "FAILED onAppDataLoaded: " + json);
        }
    }

    public void onBridgeUnloaded() {
        try {
            // The try block wraps the whole loop, so an exception from one listener skips every
            // listener after it; the other dispatch methods behave the same way.
            for (final ScreenListener listener : mScreenListeners) {
                listener.onBridgeUnloaded2();
            }
        } catch (final Exception e) {
            SynoTorLog.error(TAG, e.toString());
        }
    }

    @JavascriptInterface
    public void onElementClicked(final String json) {
        try {
            // When the JSON cannot be parsed into ElementBounds, no click listener is notified and
            // only the raw JSON is logged.
            final ElementBounds element = new ElementBounds(json, ViewHelper.forWebView(mWebView));
            for (final ElementClickListener listener : mClickListeners) {
                listener.onElementClicked2(element);
            }
        } catch (final Exception e) {
            SynoTorLog.error(TAG, "onElementClicked: " + json);
        }
    }

    @JavascriptInterface
    public void onScreenChange(final String url) {
        try {
            for (final ScreenListener listener : mScreenListeners) {
                listener.onScreenChange2(url);
            }
        } catch (final Exception e) {
            SynoTorLog.error(TAG, e.toString());
        }
    }

    @JavascriptInterface
    public void onScreenElementClicked(final String id) {
        // This method has no try block, so an exception thrown by a listener is not caught here.
        if (id == null) {
            return;
        }
        for (final ScreenListener listener : mScreenListeners) {
            listener.onScreenElementClicked(id);
        }
    }

    @JavascriptInterface
    public void onScreenElementsChangedVisibility(final String json) {
        try {
            final JSONObject jsonObject = new JSONObject(json);
            final HashMap<String, Integer> hashMap = new HashMap<>();
            final Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                // Values map as 1 to VISIBLE, 0 to INVISIBLE and anything else to GONE; for
                // {"a":1,"b":0,"c":-1} the result is a VISIBLE, b INVISIBLE, c GONE. optInt
                // returns 0 for a value it cannot convert to a number, so such a value becomes
                // INVISIBLE rather than GONE.
                final int val = jsonObject.optInt(key);
                switch (val) {
                    case 1:
                        hashMap.put(key, View.VISIBLE);
                        break;
                    case 0:
                        hashMap.put(key, View.INVISIBLE);
                        break;
                    default:
                        hashMap.put(key, View.GONE);
                        break;
                }
            }
            // Every listener receives the same map instance, so a change made by one listener is
            // seen by the listeners after it.
            for (final ScreenListener listener : mScreenListeners) {
                listener.onScreenElementsVisibilityChanged(hashMap);
            }
        } catch (final Exception e) {
            SynoTorLog.error(TAG, e.toString());
        }
    }

    @JavascriptInterface
    public void onTrackElementChangedFrame(final String json) {
        try {
            final ElementBounds element = new ElementBounds(json, ViewHelper.forWebView(mWebView));
            // The parsed track id selects the listener list, so events for ids with no registered
            // listener are dropped.
            final String trackId = element.getTrackId();
            final CopyOnWriteArrayList<ElementTracker.TrackedElementListener> listeners = mElementListeners.get(trackId);
            if (listeners != null) {
                for (final ElementTracker.TrackedElementListener listener : listeners) {
                    listener.onFrameChanged(element);
                }
            }
        } catch (final Exception e) {
            SynoTorLog.error(TAG, "FAILED onTrackElementChangedFrame: " + json);
        }
    }

    @JavascriptInterface
    public void onTrackElementChangedVisibility(final String json) {
        try {
            final ElementBounds element = new ElementBounds(json, ViewHelper.forWebView(mWebView));
            final String trackId = element.getTrackId();
            final CopyOnWriteArrayList<ElementTracker.TrackedElementListener> listeners = mElementListeners.get(trackId);
            if (listeners != null && listeners.size() > 0) {
                for (final ElementTracker.TrackedElementListener listener : listeners) {
                    // View.VISIBLE is 0, so listeners receive true only when the element reports
                    // itself visible.
                    listener.onVisibilityChanged(element.getVisibility() == 0);
                }
            }
        } catch (final Exception e) {
            SynoTorLog.error(TAG, "onTrackElementChangedVisibility: " + json);
        }
    }

    @JavascriptInterface
    public void onTrackElementClicked(final String json) {
        try {
            final ElementBounds element = new ElementBounds(json, ViewHelper.forWebView(mWebView));
            final String trackId = element.getTrackId();
            final CopyOnWriteArrayList<ElementTracker.TrackedElementListener> listeners = mElementListeners.get(trackId);
            if (listeners != null) {
                for (final ElementTracker.TrackedElementListener listener : listeners) {
                    // A click on a tracked element is reported to its listeners through
                    // onElementUpdated, with the freshly parsed bounds.
                    listener.onElementUpdated(element);
                }
            }
        } catch (final Exception e) {
            SynoTorLog.error(TAG, e.toString());
        }
    }

    @JavascriptInterface
    public void onTrackElementEditorAction(final String json) {
        try {
            final ElementBounds element = new ElementBounds(json, ViewHelper.forWebView(mWebView));
            final String trackId = element.getTrackId();
            final CopyOnWriteArrayList<ElementTracker.TrackedElementListener> listeners = mElementListeners.get(trackId);
            if (listeners != null && listeners.size() > 0) {
                for (final ElementTracker.TrackedElementListener listener : listeners) {
                    // An editor action on a tracked element is reported through onElementSelected.
                    listener.onElementSelected(element);
                }
            }
        } catch (final Exception e) {
            SynoTorLog.error(TAG, e.toString());
        }
    }

    @JavascriptInterface
    public void onTrackElementFocusOut(final String json) {
        try {
            final ElementBounds element = new ElementBounds(json, ViewHelper.forWebView(mWebView));
            final String trackId = element.getTrackId();
            final CopyOnWriteArrayList<ElementTracker.TrackedElementListener> listeners = mElementListeners.get(trackId);
            if (listeners != null && listeners.size() > 0) {
                for (final ElementTracker.TrackedElementListener listener : listeners) {
                    // The parsed element only selects the listeners; onFocusOut itself carries no
                    // element data.
                    listener.onFocusOut();
                }
            }
        } catch (final Exception e) {
            SynoTorLog.error(TAG, "onTrackElementFocusOut: " + json);
        }
    }

    /**
     * Removing a listener that was never added has no effect.
     */
    public void removeClickListener(final ElementClickListener listener) {
        if (listener != null) {
            mClickListeners.remove(listener);
        }
    }

    /**
     * Removes one occurrence of the listener. Once the list becomes empty its entry is dropped, so
     * the count for that id falls to 0 and a later add creates a new list.
     */
    public void removeElementListener(final String id, final ElementTracker.TrackedElementListener listener) {
        if (id != null) {
            final CopyOnWriteArrayList<ElementTracker.TrackedElementListener> listeners = mElementListeners.get(id);
            if (listeners != null) {
                listeners.remove(listener);
                if (listeners.size() == 0) {
                    mElementListeners.remove(id);
                }
            }
        }
    }

    /**
     * A null listener, or one that was never added, leaves the registry unchanged.
     */
    public void removeScreenListener(final ScreenListener screenListener) {
        if (screenListener != null) {
            mScreenListeners.remove(screenListener);
        }
    }
}
