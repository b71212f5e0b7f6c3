/*
 * A process-wide singleton that ties screen tracking to analytics posting and to config, promotion
 * and translation requests. A ViewTracker holds the current screen, and the class keeps the
 * previous screen and per-screen visit counts. Each screen change passes through
 * sendViewTransitionData, whether it comes from a new activity, a tab or list position, a web view
 * log or an explicit transition. sendViewTransitionData posts a view_transition event through
 * sendAnalyticsEvent. sendAnalyticsEvent builds each event from the base params plus mode and view
 * fields and posts it with the EventManager; on failure it stores the event in ScreenMetrics, and
 * those stored events are resent as a batch when the bus reports DATA_FETCHED. The fetch methods
 * wrap EventManager.request and forward results to the caller's callback.
 */
package abbi.io.abbisdk.api;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.ConfigManager;
import abbi.io.abbisdk.ContextStore;
import abbi.io.abbisdk.ElementTracker;
import abbi.io.abbisdk.EventBus;
import abbi.io.abbisdk.EventManager;
import abbi.io.abbisdk.InspectorManager;
import abbi.io.abbisdk.MainThreadExecutor;
import abbi.io.abbisdk.ResponseCallback;
import abbi.io.abbisdk.ScreenMetrics;
import abbi.io.abbisdk.SdkConfig;
import abbi.io.abbisdk.SdkConfig;
import abbi.io.abbisdk.SdkStore;
import abbi.io.abbisdk.UiUtils;
import abbi.io.abbisdk.ViewTracker;
import abbi.io.abbisdk.ViewUtils;
import abbi.io.abbisdk.SynoTorLog;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives bus events for the two keys subscribed in init, and becomes an ElementTracker delegate
 * once the JS bridge key arrives.
 */
public class ApiManager implements EventBus.BusListener, ElementTracker.DelegateListener {
    /**
     * Each value is sent as the "type" field of an event; USERS's value is also the path suffix of
     * the users endpoint.
     */
    public enum AnalyticsEvent {
        SESSION_STARTED("session_started"),
        SESSION_STOPPED("session_stopped"),
        APP_ENTERED_FG("app_entered_fg"),
        APP_ENTERED_BG("app_entered_bg"),
        PROMO_IMP("promo_imp"),
        PROMO_CLK("promo_clk"),
        STEP_IMP("step_imp"),
        STEP_CLK("step_clk"),
        GOAL("goal"),
        VIEW_TRANSITION("view_transition"),
        USERS("users"),
        OB_ITM_COMPLETED("ob_itm_completed")
         ;

        public final String value;

        AnalyticsEvent(@NonNull String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Double-checked locking: volatile makes the fully built instance visible to threads that skip
     * the lock after a non-null check.
     */
    public static volatile ApiManager instance = null;
    public static final Object instanceLock = new Object();

    /**
     * Atomic so that setScreenVisible changes the flag, and posts SCREEN_CHANGED, only on a real
     * change of state.
     */
    public final AtomicBoolean screenVisible = new AtomicBoolean(false);
    /**
     * Off at start; sendAnalyticsEvent drops every event until setAnalyticsEnabled(true) is
     * called.
     */
    public boolean analyticsEnabled = false;

    public EventManager eventManager;
    public ViewTracker viewTracker;
    public ScreenMetrics screenMetrics;

    /**
     * Counts consecutive batch resends in sendEventsBatch; it is set back to 0 only by a
     * successful batch or by init.
     */
    public int eventRetryCount;

    /**
     * Holds the tracker's screen as captured just before the tracker is moved;
     * sendViewTransitionData compares it with the tracker to decide whether the screen changed.
     */
    public String currentView; // current screen
    public String previousView; // previous screen
    /**
     * Reset to 0 by init and onSessionStart and sent as views_cnt in each event.
     */
    public int viewsCount; // amount of views in session

    // view was shown on screen during the session
    public HashMap<String, Integer> viewCounts;
    /**
     * Runs init, so constructing an instance also creates its tracker and subscribes it to the
     * event bus.
     */
    public ApiManager() {
        init();
    }

    public static ApiManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new ApiManager();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the singleton with a newly initialised instance; code still holding the old
     * reference keeps using the old one.
     */
    public static void reset() {
        instance = null;
        getInstance();
    }

    /**
     * ElementTracker delegate callback: stores the tracker's screen as the previous view, then
     * clears the web view screen name on the tracker.
     */
    @Override
    public void onReady() {
        previousView = viewTracker.getCurrentView();
        viewTracker.setWebViewScreen((String) null);
    }

    /**
     * The snapshot of currentView must come before setListPosition so that sendViewTransitionData
     * can see whether the new position changed the screen name; any error is only logged.
     */
    public void sendListViewTransition(int indexPath) {
        try {
            Activity currentActivity = InspectorManager.getInstance().getCurrentActivity();
            currentView = viewTracker.getCurrentView();
            viewTracker.setListPosition(indexPath, currentActivity);
            sendViewTransitionData();
        } catch (Exception e) {
            SynoTorLog.error ("===ERR sendListOrRecyclerViewTransition" + e.getMessage());
        }
    }

    /**
     * Same as dispatchEvent: both pass straight to sendAnalyticsEvent.
     */
    public void sendEvent (@NonNull AnalyticsEvent event, @Nullable JSONObject additionalProperties) {
        sendAnalyticsEvent(event, additionalProperties);
    }

    /**
     * Requests the "apps" config from the config base URL. Endpoint points saved from an earlier
     * "locations" answer are restored into EventManager before the request is made.
     */
    public void fetchAppConfig(final ResponseCallback callback) {
        JSONObject params = SdkConfig.getInstance().getBaseParams();
        try {
            params.put("x-abbi-pmode", SdkConfig.getInstance().getPMode());
        } catch (Exception e) {
            SynoTorLog.error("failed to set x-abbi-pmode " + e.getMessage());
        }

        try {
            // This is the value that onFailure below saves when the server answers with a
            // "locations" object.
            String envPointsJson = SdkStore.getInstance().readUserString("APP_URL_REDIRECT_GDPR","env");
            if (!TextUtils.isEmpty(envPointsJson)) {
                JSONObject envPoints = new JSONObject(envPointsJson);
                EventManager.setEnvironmentPoints(envPoints);
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getLocalizedMessage());
        }

        // The false argument is the same flag that fetchLanguages names shouldEncrypt.
        eventManager.request(params, eventManager.getConfigBaseUrl() + "apps", false,new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headerFields) {
                SynoTorLog.debug("getIsSDKEnabled Success");
                // optString gives "" when "err" is missing, so the comparisons cannot fail on
                // null. The caller's onSuccess runs for every response, including the two error
                // codes that are only logged.
                String errCode = response.optString("err");
                if(errCode.equals("200814")) {
                    Log.e(ABBI.class.getName(), "ABBI_SDK | Error | Wrong platform - Pleas make sure you have created an iOS app on console");
                    SynoTorLog.error("ABBI_SDK | Error | Wrong platform - Pleas make sure you have created an iOS app on console");
                } else if(errCode.equals("090218")) {
                    Log.e(ABBI.class.getName(), "ABBI_SDK | Error | Application key not found");
                    SynoTorLog.error("ABBI_SDK | Error | Application key not found");
                }
                callback.onSuccess(response, headerFields);
            }

            @Override
            public void onFailure(JSONObject error, Error err) {
                SynoTorLog.error("getIsSDKEnabled FAILED");
                try {
                    // A null error body goes straight to the caller's onFailure. A body with
                    // "locations" stores those endpoints, sets them, then retries the whole fetch.
                    // Any other body also goes to onFailure. The retry has no limit, so a server
                    // that keeps answering with "locations" keeps triggering new fetches.
                    if (error == null) {
                        callback.onFailure(error, err);
                    } else if (error.optJSONObject("locations") != null) {
                        JSONObject envPoints = error.optJSONObject("locations");
                        if (envPoints != null) {
                            SdkStore.getInstance().saveObjectForUser("APP_URL_REDIRECT_GDPR", "env", envPoints.toString());
                            EventManager.setEnvironmentPoints(envPoints);
                        }
                        fetchAppConfig(callback);
                    } else {
                        callback.onFailure(error, err);
                    }
                } catch (Exception e) {
                    SynoTorLog.error( "getIsSDKEnabled FAILED " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Passes the flag to the tracker's web view state; it is the same switch that onLog turns on.
     */
    public void setTrackerEnabled(Boolean enabled) {
        viewTracker.setWebViewActive(enabled);
    }

    /**
     * ElementTracker delegate callback. It takes a screen name from the message and marks the web
     * view as active on that screen. It then updates ContextStore and sends a transition only if
     * the resulting name differs from the snapshot taken just before. A null message is ignored.
     */
    @Override
    public void onLog(String message) {
        if (message != null) {
            String view = UiUtils.getScreenName(message);
            currentView = viewTracker.getCurrentView();
            viewTracker.setWebViewScreen(view);
            viewTracker.setWebViewActive(Boolean.TRUE);
            ContextStore.getInstance().setCurrentScreen(viewTracker.getCurrentView());
            sendViewTransitionData();
        }
    }

    /**
     * Uses the base params without encryption; for key "en" the URL is the config base URL
     * followed by "translations/en".
     */
    public void fetchTranslations(String languageKey, final ResponseCallback callback) {
        fetchLanguages(SdkConfig.getInstance().getBaseParams(), eventManager.getConfigBaseUrl() + "translations/" + languageKey, false, callback);
    }

    /**
     * DATA_FETCHED triggers a resend of stored events. The bridge key adds this object as an
     * ElementTracker delegate, so onReady, onLog and onElementCounts arrive only after that event.
     * Other keys are ignored.
     */
    @Override
    public void onBusEvent(String key, Bundle payload) {
        switch (key) {
            case "synotor.sdk.DATA_FETCHED":
                sendStoredEvents();
                break;

            case "synotor.sdk.BUS_KEY_JS_BRIDGE_LOADED":
                // subscription for bridge readiness
                ElementTracker.getInstance().addDelegate(this);
                break;

            default: break;
        }
    }


    /**
     * Requests promotions/<id> with revision_id added to the base params. On success, the
     * promotion JSON comes from the base64 "content" field. revision_id and context_id are copied
     * into it from the envelope, defaulting to "-1", and steps_filter, start_point and elements
     * are copied when present.
     */
    public void fetchPromotion(String promotionsID, String revisionId, final ResponseCallback callback) {
        JSONObject params = SdkConfig.getInstance().getBaseParams();
        try {
            params.put("revision_id", revisionId);
        } catch (Exception ex) {
            SynoTorLog.error(ex.getMessage());
        }
        EventManager eventManager = this.eventManager;
        // For promotionsID "42" the format yields "promotions/42".
        Object[] objArr = new Object[1];
        objArr[0] = promotionsID;
        eventManager.request(params, this.eventManager.getConfigBaseUrl() + String.format("promotions/%s", objArr),false, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headerFields) {
                SynoTorLog.debug("getPromotions Success");
                try {
                    String base64 = response.optString("content");
                    // optString gives "" for a missing key; an empty or non-JSON payload makes the
                    // JSONObject constructor throw, and the catch reports onFailure with the raw
                    // response.
                    if (base64 != null) {
                        byte[] base64Bytes = base64.getBytes(Charset.defaultCharset());
                        // Flag 0 is Base64.DEFAULT.
                        byte[] bytes = Base64.decode(base64Bytes, 0);
                        String jsonPromotion = new String(bytes, "UTF-8");
                        JSONObject promotionObj = new JSONObject(jsonPromotion);
                        promotionObj.put("revision_id", response.optString("revision_id", "-1"));
                        promotionObj.put("context_id", response.optString("context_id", "-1"));
                        JSONObject jsonObj = response.optJSONObject("steps_filter");
                        if (jsonObj != null) {
                            promotionObj.put("steps_filter", jsonObj);
                        }
                        JSONObject jsonObj1 = response.optJSONObject("start_point");
                        if (jsonObj1 != null) {
                            promotionObj.put("start_point", jsonObj1);
                        }
                        JSONObject jsonObj2 = response.optJSONObject("elements");
                        if (jsonObj2 != null) {
                            promotionObj.put("elements", jsonObj2);
                        }
                        callback.onSuccess(promotionObj, headerFields);
                    }
                } catch (Exception ex) {
                    SynoTorLog.error(ex.getMessage());
                    // The undecoded envelope is passed as the error body, with no Error object.
                    callback.onFailure(response, (Error) null);
                }
            }

            @Override
            public void onFailure(JSONObject error, Error err) {
                SynoTorLog.error("getPromotions FAILED");
                callback.onFailure(error, err);
            }
        });
    }

    /**
     * Sends an ob_itm_completed event with the promotion id, the step id as goal_id, the item type
     * as trigger, and the current user attribute map under __attributes__; failures are only
     * logged.
     */
    public void sendObItemCompleted(final String stepId, final String promoId, final String obItemType) {
        try {
            JSONObject event = new JSONObject();
            event.put("promotion_id", promoId);
            event.put("goal_id",stepId);
            event.put("trigger",obItemType);
            Map<String,Object> attributes = SdkConfig.getInstance().getUserAttributes().getAttributes();
            JSONObject attributesJson = new JSONObject(attributes);
            event.put("__attributes__",attributesJson);
            sendAnalyticsEvent(AnalyticsEvent.OB_ITM_COMPLETED,event);
        }catch (Exception ex) {
            SynoTorLog.error("failed to send OB event "+ex.getMessage());
        }

    }

    /**
     * Builds a goal event. In simulate mode it first posts the goal name on the bus.
     * __attributes__ always holds an object, an empty one when attributes is null, and trigger is
     * added only when it is non-null.
     */
    public void sendGoalReached(final String goalName, final JSONObject attributes, final String trigger) {
        try {
            // in simulate mode, announce the reached goal on the event bus
            if (ConfigManager.getInstance().isSimulateMode()) {
                Bundle bundle = new Bundle();
                bundle.putString("goalName", goalName);
                EventBus.getInstance().post("synotor.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE", bundle);
            }

            JSONObject customAttributes = (attributes == null) ? new JSONObject() : attributes;

            JSONObject jsonAttributes = new JSONObject();
            jsonAttributes.put("__attributes__", customAttributes);
            jsonAttributes.put("goal_id", goalName);
            if(trigger!=null)
                jsonAttributes.put("trigger", trigger);

            // The goal fields are merged over a fresh copy of the base params: __attributes__
            // stays an object and other keys become strings, with "-1" as the fallback.
            // sendAnalyticsEvent then copies all of them over its own fields, so goal_id and
            // trigger end up in the event.
            JSONObject jsonData = SdkConfig.getInstance().getBaseParams();

            Iterator<String> keys = jsonAttributes.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equals("__attributes__")) {
                    jsonData.put("__attributes__", jsonAttributes.optJSONObject("__attributes__"));
                } else {
                    jsonData.put(key, jsonAttributes.optString(key, "-1"));
                }
            }
            sendAnalyticsEvent(AnalyticsEvent.GOAL, jsonData);
        } catch (Exception ex) {
            SynoTorLog.error(ex.toString());
        }
    }

    /**
     * Builds an error log from the base params, the exception class, message and stack trace, the
     * time on the current view and the current and previous screens, then posts it to the "logs"
     * endpoint.
     */
    public void sendErrorLog(Thread thread, Throwable ex) {
        JSONObject jsonData = SdkConfig.getInstance().getBaseParams();
        try
        {
            jsonData.put("thread", thread);
            jsonData.put("log_type", "Error");
            jsonData.put("msg_type", ex.getClass().getName());
            jsonData.put("msg_name", ex.getMessage());
            jsonData.put("view_duration", getViewDuration());

            StringBuilder contentBuilder = new StringBuilder();
            // Appends at most the first 20 frames, each followed by "-->"; a trace with frames f0,
            // f1, f2 gives "f0-->f1-->f2-->".
            for (int i = 0; i < 20; i++) {
                if (i < ex.getStackTrace().length) {
                    contentBuilder.append(ex.getStackTrace()[i]).append("-->");
                } else {
                    break;
                }
            }

            jsonData.put("msg_content", contentBuilder.toString());
            jsonData.put("cur_view", ViewUtils.truncate(viewTracker.getCurrentView(), 128));
            jsonData.put("prev_view", ViewUtils.truncate(previousView, 128));
        }
        catch (Exception e) {
            SynoTorLog.logException(e);
            SynoTorLog.error("==ERR Failed to send error log " + ex.getLocalizedMessage());
        }
        // The post happens after the try, so if building fails part-way the fields set so far are
        // still sent.
        eventManager.post((Object) jsonData, eventManager.getAnalyticsBaseUrl() + "logs",new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headerFields) {
                SynoTorLog.info("sendErrorLog Success");
            }

            @Override
            public void onFailure(JSONObject error, Error err) {
                SynoTorLog.error("sendErrorLog FAILED");
            }
        });
    }

    /**
     * Element counts from the ElementTracker delegate are ignored.
     */
    @Override
    public void onElementCounts(HashMap<String, Integer> map) {
        // do nothing
    }

    /**
     * Posts the stored array to "events". A success clears the store, resets the retry count and
     * calls sendStoredEvents again to pick up events stored in the meantime. A failure with a body
     * resends the same array while eventRetryCount is below 5, so there are 5 resends at most. The
     * count is not reset on giving up, so later failed batches are not retried until a batch
     * succeeds.
     */
    public final void sendEventsBatch(final JSONArray events) {
        eventManager.post(events, eventManager.getAnalyticsBaseUrl() + "events", new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headerFields) {
                if (screenMetrics != null) {
                    screenMetrics.clearStoredEvents();
                }
                eventRetryCount = 0;
                sendStoredEvents();
            }

            @Override
            public void onFailure(JSONObject response, Error err) {
                if (response != null) {
                    if (eventRetryCount < 5) {
                        eventRetryCount++;
                        sendEventsBatch(events);
                    }
                }
            }
        });
    }

    /**
     * Thin wrapper over EventManager.request that logs the outcome and forwards both results
     * unchanged.
     */
    public void fetchLanguages(JSONObject params, String url, boolean shouldEncrypt,final ResponseCallback callback) {
        eventManager.request(params, url, shouldEncrypt, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headerFields) {
                SynoTorLog.info("getAppLanguages Success Event-manager");
                callback.onSuccess(response, headerFields);
            }

            @Override
            public void onFailure(JSONObject error, Error err) {
                SynoTorLog.error("getAppLanguages FAILED Event-manager");
                callback.onFailure(error, err);
            }
        });
    }

    public void setAnalyticsEnabled(boolean enabled) {
        analyticsEnabled = enabled;
    }

    /**
     * Reads the stored seen timestamp under the key String.valueOf(timestamp). It is true only
     * when a value exists and is later than SdkConfig's current timestamp, and a stored value that
     * is not a Long makes the cast throw.
     */
    public boolean wasPromoSeenAfter(long timestamp) {
        long currentTimeStamp = SdkConfig.getInstance().getCurrentTimestamp();
        Object promoTimeStamp = SdkStore.getInstance().readUserData("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(timestamp));

        Long promoTimeStampLong=null;
        if(promoTimeStamp!=null){
            promoTimeStampLong = (Long) promoTimeStamp;
        }

        boolean result = false;

        if(promoTimeStampLong != null){
            result = promoTimeStampLong > currentTimeStamp;
        }
        return result;
    }

    public String getCurrentView() {
        return viewTracker.getCurrentView();
    }

     /**
     * Sends the native transition for a tabbed view, passing the selected
     * position to the view tracker.
     *
     * @param position to set for the view tracker
     */
    public void sendTabbedViewTransition(int position) {
        // As in sendListViewTransition, the snapshot is taken before setTabPosition so that a
        // changed tab can be detected.
        try {
            Activity currentActivity = InspectorManager.getInstance().getCurrentActivity();
            currentView = viewTracker.getCurrentView();
            viewTracker.setTabPosition(position, currentActivity);
            sendViewTransitionData();
        } catch (Exception e) {
            SynoTorLog.error ("===ERR sendTabbedViewTransition" + e.getMessage());
        }
    }



    /**
     * Builds and posts one analytics event; only setAnalyticsEnabled turns it on.
     */
    public final void sendAnalyticsEvent(@NonNull AnalyticsEvent event, @Nullable JSONObject additionalProperties) {
        if (!analyticsEnabled) return;

        // prevent sending certain analytic events if necessary
        List<String> extraPromoIds = InspectorManager.getInstance().getExtraPromotionIds();
        // Matching is done on the event's string value; for example, "goal" in this list blocks
        // every goal event.
        if (extraPromoIds.contains(event.getValue())) {
            return;
        }

        JSONObject eventJson = SdkConfig.getInstance().getBaseParams();
        try {
            String mode;
            // The checks run in order, so preview wins over simulate and simulate over power mode;
            // when none is set the mode is "player".
            if (ConfigManager.getInstance().isPreviewMode()) {
                mode = "pm_preview";
            } else if (ConfigManager.getInstance().isSimulateMode()) {
                mode = "pm_simulate";
            } else if (ConfigManager.getInstance().isPowerMode()) {
                mode = "pm";
            } else {
                mode = "player";
            }
            eventJson.put("mode", mode);
            eventJson.put("type",  event.getValue());
            eventJson.put("to_view", ViewUtils.truncate(viewTracker.getCurrentView(), 128));
            eventJson.put("from_view", ViewUtils.truncate(previousView, 128));
            eventJson.put("views_cnt", viewsCount);
            eventJson.put("view_duration", getViewDuration());
            eventJson.put("offline", "0");
            eventJson.put("multi_lang", SdkConfig.getInstance().getMultiLanguage());

            // Extra properties are copied last, so they overwrite any field of the same name set
            // above.
            if (additionalProperties != null) {
                Iterator<String> it = additionalProperties.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    eventJson.put(key, additionalProperties.opt(key));
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(e.toString());
        }

        // The listener gets the event before the post and whatever its outcome.
        if (SdkConfig.getAnalyticsListener() != null) {
            SdkConfig.getAnalyticsListener().onSendAnalyticsEvent(event.getValue(), eventJson);
        }

        // When the post fails the event is stored for batch resending. An app_entered_bg event
        // also persists ScreenMetrics, on success and on failure, so the queue is saved as the app
        // goes to the background. Without initScreenMetrics a failed event is dropped.
        eventManager.post((Object) eventJson, eventManager.getAnalyticsBaseUrl() + "events", new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headerFields) {
                SynoTorLog.info("\"%s\" event was sent to server", event.getValue());
                if (event == AnalyticsEvent.APP_ENTERED_BG && screenMetrics != null) {
                    screenMetrics.persist();
                }
            }

            @Override
            public void onFailure(JSONObject response, Error err) {
                SynoTorLog.error("Couldn't send \"%s\" event to server", event.getValue());
                if (screenMetrics != null) {
                    screenMetrics.storeEvent(eventJson);
                    if (event == AnalyticsEvent.APP_ENTERED_BG) {
                        screenMetrics.persist();
                    }
                }
            }
        });
        // Every analytics event that gets this far is followed by a users post.
        sendUsersEvent(null);
    }

    /**
     * Requests the promotion list with pmode added; self-hosted setups use the
     * "promotionsSelfHosted" path instead of "promotions".
     */
    public void fetchPromotionList(final ResponseCallback callback) {
        JSONObject params = SdkConfig.getInstance().getBaseParams();
        try {
            params.put("x-abbi-pmode", SdkConfig.getInstance().getPMode());
        } catch (Exception e) {
            SynoTorLog.error("failed to set x-abbi-pmode "+e.getMessage());
        }
        String urlString = eventManager.getConfigBaseUrl() + "promotions";

        if(eventManager.isSelfHosted())
            urlString = eventManager.getConfigBaseUrl() + "promotionsSelfHosted";

        SynoTorLog.debug("getPromotions Event-manager");
        eventManager.request(params, urlString, false,new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headerFields) {
                SynoTorLog.info("getPromotions Success Event-manager");
                callback.onSuccess(response, headerFields);
            }

            @Override
            public void onFailure(JSONObject error, Error err) {
                SynoTorLog.error("getPromotions FAILED Event-manager");
                callback.onFailure(error, err);
            }
        });
    }



    /**
     * Updates the screen visibility state; when it turns visible,
     * a screen change is posted on the event bus.
     *
     * @param visible boolean to control the screenVisible state
     */
    public void setScreenVisible(boolean visible) {
        // compareAndSet(!visible, visible) succeeds only on a real change: two calls with true
        // post SCREEN_CHANGED once, and setting false never posts.
        if (screenVisible.compareAndSet(!visible, visible)) {
            if (visible) {
                EventBus.getInstance().post("synotor.sdk.SCREEN_CHANGED", null);
            }
        }
    }

    /**
     * Null or empty names give false; otherwise the name is compared exactly with the tracker's
     * current view.
     */
    public boolean isCurrentView(final String screen) {
        try {
            if(!TextUtils.isEmpty(screen)){
                return screen.equals(getCurrentView());
            }
        }catch (Exception e) {
            SynoTorLog.error("failed to check screen "+e.getMessage());
        }
        return false;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public void dispatchEvent(@NonNull AnalyticsEvent event, @Nullable JSONObject additionalProperties) {
        sendAnalyticsEvent(event, additionalProperties);
    }

    /**
     * Sends the user attributes to the server.
     */
    public void sendUsersEvent(final ResponseCallback callback) {
        // Builds the users payload from the user attributes and the base params; a null payload
        // means nothing is sent and the callback is not called. The callback is optional.
        JSONObject params = SdkConfig.getInstance().getBaseParams();
        try {
            final JSONObject usersData = SdkConfig.getInstance().getUserAttributes().toUsersPayload(params);
            if (usersData == null) return;

            List<String> extraPromoIds = InspectorManager.getInstance().getExtraPromotionIds();
            if (extraPromoIds.contains(AnalyticsEvent.USERS.getValue())) {
                return;
            }

            if (SdkConfig.getAnalyticsListener() != null) {
                SdkConfig.getAnalyticsListener().onSendAnalyticsEvent(AnalyticsEvent.USERS.getValue(), usersData);
            }

            // The URL is the analytics base URL followed by "users". A failure stores the payload
            // for batch resending and reports onFailure with a null body.
            eventManager.post((Object) usersData, eventManager.getAnalyticsBaseUrl() + AnalyticsEvent.USERS.getValue(), new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response, Map<String, List<String>> headerFields) {
                    SynoTorLog.info("\"users\" event was sent to server (atts: %s)", SdkConfig.getInstance().getUserAttributes().getAttributes());
                    if (callback != null) {
                        callback.onSuccess(response, headerFields);
                    }
                }

                @Override
                public void onFailure(JSONObject response, Error error) {
                    SynoTorLog.error("send \"users\" FAILED");
                    // if request failed, store it in the screen metrics
                    if (screenMetrics != null) {
                        screenMetrics.storeEvent(usersData);
                    }
                    if (callback != null) {
                        callback.onFailure(null, error);
                    }
                }
            });

        } catch (Exception ex) {
            SynoTorLog.error(ex.toString());
        }
    }

    /**
     * Like isCurrentView but without the try, and it logs the comparison.
     */
    public boolean isInView2(String viewClassName) {
        if (TextUtils.isEmpty(viewClassName)) {
            return false; // invalid data
        }

        boolean isInCurrentView = viewClassName.equals(viewTracker.getCurrentView());
        SynoTorLog.debug(" Eval : isInView() mCurrentView [ " + viewTracker.getCurrentView() + "] viewClassName [" + viewClassName + "] ==> isInCurrentView [" + isInCurrentView + "]");

        return isInCurrentView;
    }

    /**
     * True only when a Long timestamp is stored for this key and it is earlier than SdkConfig's
     * current timestamp; with no stored value the result is false.
     */
    public boolean hasPromoBeenSeen(String value) {

        long currentTimeStamp = SdkConfig.getInstance().getCurrentTimestamp();
        Object promoTimeStamp = SdkStore.getInstance().readUserData("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", value);

        Long promoTimeStampLong=null;
        if(promoTimeStamp!=null){
            promoTimeStampLong = (Long) promoTimeStamp;
        }

        boolean result = false;

        if(promoTimeStampLong!=null) {
            result = promoTimeStampLong < currentTimeStamp;
        }

        return result;

    }

    /**
     * Time since launch minus the start time of the current view, which updateTimeInView sets on
     * each transition; for 5000 and 3000 the result is 2000.
     */
    public int getViewDuration() {
        int currentTimeInView = (int) SdkConfig.getInstance().getTimeSinceLaunch() - SdkConfig.getInstance().getViewStartTime();

        return currentTimeInView;
    }

    /**
     * Moves the tracker to a new activity, updates ContextStore and sends a transition if the
     * screen name changed.
     */
    public void setCurrentView(final String activityName) {
        try {
            // A null name always counts as a new screen; otherwise the screen is new when the name
            // differs from the tracker's stored activity.
            boolean isNewScreen = (activityName != null) ? !activityName.equals(viewTracker.getActivityName()) : true;
            // Trace, from activity "A" with the flag false: a call with "B" sets the flag true,
            // posting SCREEN_CHANGED, then false as a new screen. A second call with "B" sets it
            // true again and posts again. A null name sets it true.
            if (activityName != null && viewTracker.getActivityName() != null) {
                setScreenVisible(true);
            }

             currentView = viewTracker.getCurrentView();
            viewTracker.setActivity(activityName);
            ContextStore.getInstance().setCurrentScreen(viewTracker.getCurrentView());

            if (isNewScreen) {
                setScreenVisible(activityName == null);
            }
            sendViewTransitionData();
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    /**
     * Creates the EventManager, the visit counts and a new tracker, and counts the tracker's
     * starting screen as one visit. It then resets previousView, viewsCount and the retry count
     * and subscribes to the two bus keys. restart calls it again.
     */
    public final void init() {
        eventManager = new EventManager();
        viewCounts = new HashMap<>();
        viewTracker = new ViewTracker();
        countView(viewTracker.getCurrentView());
        previousView = "";
        viewsCount = 0;
        eventRetryCount = 0;
        // subscription for events to send
        EventBus.getInstance().subscribe(this, "synotor.sdk.DATA_FETCHED","synotor.sdk.BUS_KEY_JS_BRIDGE_LOADED");
    }

    /**
     * Increments the count for the view, starting at 1 on the first visit: "Home" goes 1, then 2.
     * A null view is stored under the null key.
     */
    public final void countView(String view) {
        Integer val = viewCounts.get(view);
        if (val != null && val >= 1) {
            viewCounts.put(view, val + 1);
        } else {
            viewCounts.put(view, 1);
        }
    }

    /**
     * Until this runs screenMetrics is null, so failed events are not stored and sendStoredEvents
     * sends nothing.
     */
    public void initScreenMetrics() {
        int powerModeEventNumber = InspectorManager.getInstance().getPowerModeEventNumber();
        int maxTriggerDelay = InspectorManager.getInstance().getMaxTriggerDelay();
        int powerModeDuration = InspectorManager.getInstance().getPowerModeDuration();
        screenMetrics = new ScreenMetrics(powerModeEventNumber, maxTriggerDelay, powerModeDuration);
    }

    /**
     * For the screen currently shown, a count above 1 is needed, meaning an earlier visit: "Home"
     * counted once and current gives false, and after leaving and coming back (count 2) gives
     * true. For any other screen, one visit is enough.
     */
    public boolean isViewShown(final String currentView) {
        if (TextUtils.isEmpty(currentView)) {
            return false;
        }
        boolean isInCurrentView = currentView.equals(viewTracker.getCurrentView());
        if (viewCounts.get(currentView) != null) {
            Integer val = viewCounts.get(currentView);

            if (val != null && isInCurrentView ) {
                return val > 1;
            } else if (val != null) {
                return val >= 1;
            }
        }
        return false;
    }

    public void restart() {
        init();
    }

    /**
     * Only the tracker is replaced; viewCounts keeps its entries, and the new tracker's starting
     * screen gets one more visit.
     */
    public void recreateTracker() {
        viewTracker = new ViewTracker();
        countView(viewTracker.getCurrentView());
    }

    public void onAppBackground() {
        sendAnalyticsEvent(AnalyticsEvent.APP_ENTERED_BG, null);
    }

    public void onAppForeground() {
        sendAnalyticsEvent(AnalyticsEvent.APP_ENTERED_FG, null);
    }

    /**
     * The batch is sent from a task on the main thread; a null screenMetrics or store sends
     * nothing.
     */
    public final void sendStoredEvents() {
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (screenMetrics != null) {
                        JSONArray storedEvents = screenMetrics.getStoredEvents();
                        if (storedEvents != null) {
                            sendEventsBatch(storedEvents);
                        }
                    }
                }catch (Exception e) {
                    SynoTorLog.error("failed to sendEventsStored "+e.getMessage());
                }
            }
        });
    }

    /**
     * The count is reset before the event is built, so session_started carries views_cnt 0.
     */
    public void onSessionStart() {
        viewsCount = 0;
        sendAnalyticsEvent(AnalyticsEvent.SESSION_STARTED, null);
    }

    public void onSessionStop() {
        sendAnalyticsEvent(AnalyticsEvent.SESSION_STOPPED, null);
    }

    /**
     * The snapshot is taken before refresh so that sendViewTransitionData can compare the old and
     * new screen names.
     */
    public void onViewTransition() {
        try {
            currentView = viewTracker.getCurrentView();
            viewTracker.refresh();
            ContextStore.getInstance().setCurrentScreen(viewTracker.getCurrentView());
            sendViewTransitionData();
        } catch (Exception e) {
            SynoTorLog.error ("===ERR sendViewTransition" + e.getMessage());
        }
    }

    /**
     * Synchronized so the compare and update of currentView and previousView cannot interleave
     * between callers. When the snapshot equals the tracker's view it returns without effect.
     * Otherwise the snapshot becomes previousView (from_view) and the new view is counted and
     * sent. The view start time is reset only after the send, so this event's view_duration covers
     * the screen being left.
     */
    public final synchronized void sendViewTransitionData() {
        try {
            if (currentView != null && currentView.equals(viewTracker.getCurrentView())) {
                return;
            }
            if (currentView != null) {
                previousView = currentView;
            }

            countView(viewTracker.getCurrentView());
            sendAnalyticsEvent(ApiManager.AnalyticsEvent.VIEW_TRANSITION, null);
            updateTimeInView();

        } catch (Exception e) {
            SynoTorLog.error("===ERR sendViewTransitionDataToServer " + e.getMessage());
        }
    }

    /**
     * Stores the time since launch, truncated to int, as the new view start time, which
     * getViewDuration then measures from.
     */
    public final void updateTimeInView() {
        try {
            int timeSinceAppLaunch = (int) SdkConfig.getInstance().getTimeSinceLaunch();

            SdkConfig.getInstance().setViewStartTime(timeSinceAppLaunch);
        } catch (Exception ex) {
            SynoTorLog.error("===ERR updateTimeInView " + ex.getLocalizedMessage());
        }
    }




}
