/*
 * Static controller that starts, restarts and stops the SDK and forwards app calls to its
 * managers, keeping run state in shared static fields. Many public calls are queued through
 * runOnSdkThread, and several of them skip their work once stopped is set. startSdk posts a task
 * that calls initialize and then fetchData. fetchAppData hands the fetched app config to
 * handleStartResponse, or on failure replays the copy applyConfig saved under "APP_DEF".
 * handleStartResponse applies flags, resources and debug switches, then either starts the
 * inspector and applies the config or shuts tracking down. Campaign triggers made before data
 * loads are parked and replayed on DATA_FETCHED.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.model.LaunchInfo;

public class SdkManager {
    /**
     * Guards the reflective fallback in resolveApplication, so only one thread looks up and
     * publishes the application.
     */
    public static final Object lock = new Object();

    /**
     * Volatile so the unlocked first read in resolveApplication sees a value written by another
     * thread. It is filled by setApplicationContext, initialize or the reflective lookup.
     */
    public static volatile Application application;
    /**
     * The current DATA_FETCHED subscriber, kept so initialize can unregister the previous one
     * before registering a new one.
     */
    public static EventBus.BusListener dataFetchedReceiver;

    /**
     * Created by startSdk on its first call and set to null when a config reports the SDK
     * disabled; stopSdk only detaches the inspector from it.
     */
    public static LifecycleTracker lifecycleTracker;

    /**
     * Set by initialize and cleared at the end of stopSdk; restartSdk and stopSdk do nothing while
     * it is false.
     */
    public static boolean started;
    /**
     * Set by stopSdk and cleared at the end of the startup task; the calls that check isSdkStopped
     * skip their work while it is true.
     */
    public static boolean stopped;
    /**
     * Key and deep link of a trigger made before campaign data loaded; the DATA_FETCHED receiver
     * replays them and then nulls both.
     */
    public static String pendingCampaignKey;
    /**
     * Campaign id from triggerCampaignById; handleStartResponse passes it to CampaignManager on an
     * enabled config and then clears it.
     */
    public static String pendingCampaignId;
    public static String pendingDeepLink;

    //region simple getters & setters
    public static String getPendingCampaignKey() {
        return pendingCampaignKey;
    }

    /**
     * Like the other setters here, returns the value just assigned.
     */
    public static String setPendingCampaignKey(String pendingCampaignKey) {
        return SdkManager.pendingCampaignKey = pendingCampaignKey;
    }

    public static boolean setSdkStopped(boolean stopped) {
        return SdkManager.stopped = stopped;
    }

    public static String getPendingDeepLink() {
        return pendingDeepLink;
    }

    public static String setPendingDeepLink(String pendingDeepLink) {
        return SdkManager.pendingDeepLink = pendingDeepLink;
    }

    public static String setPendingCampaignId(String pendingCampaignId) {
        return SdkManager.pendingCampaignId = pendingCampaignId;
    }
    //endregion

    //region external api
    public static synchronized void setApplicationContext(Context context) {
        // The cast throws ClassCastException when the context is not an Application, e.g. when an
        // Activity is passed.
        application = (Application) context;
    }

    /**
     * Every queued public call goes through here: with app id "-1" the task is given to
     * MainThreadExecutor.runImmediately, otherwise it is queued with MainThreadExecutor.post.
     */
    public static void runOnSdkThread(final Runnable task) {
        if (SdkConfig.getAppId().equals("-1")) {
            MainThreadExecutor.runImmediately(task);
        } else {
            MainThreadExecutor.post(task);
        }
    }

    public static void triggerCampaignById(final String campId) {
        runOnSdkThread(new Runnable () {
            @Override
            public void run() {
                SdkLog.info("ABBI_SDK | Triggered campaign by Id: " + campId);
                // Rejects an empty id, and any id while power mode is on but not allowed.
                if (TextUtils.isEmpty(campId) || (ConfigManager.getInstance().isPowerModeOn() && !ConfigManager.getInstance().isPowerModeAllowed())) {
                    SdkLog.error("ABBI_SDK | Error | Can't show campaign with empty trigger or in Power Mode");
                } else {
                    // The id is kept in two places: in PromotionManager now, and in
                    // pendingCampaignId so the next enabled config response hands it to
                    // CampaignManager.
                    SdkManager.setPendingCampaignId(campId);
                    PromotionManager.getInstance().setPendingCampaign(campId);
                }
            }
        });

    }

    /**
     * Each entry is queued separately through setPrivateAttribute; a null map throws inside the
     * try and is only logged.
     */
    public static void setPrivateUserAttributes(Map<String, Object> attributes) {
        try {
            for (String key : attributes.keySet()) {
                setPrivateAttribute(key, attributes.get(key));
            }
        } catch (Exception e) {
            SdkLog.error("Failed to setPrivateUserAttributes " +
                    " , err " + e.getLocalizedMessage());
        }
    }


    public static void setScreenId(final String currentScreenId) {
        runOnSdkThread(new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs, not when the call is made; a screen id set while
                // stopped is dropped, not remembered.
                if (!isSdkStopped()) {
                    // Parentheses become square brackets before the view is reported, e.g.
                    // "Cart(2)" becomes "Cart[2]"; a null id passes through unchanged.
                    String screenIdReplace = currentScreenId;
                    if (currentScreenId != null) {
                        screenIdReplace = currentScreenId.replace("(", "[");
                        screenIdReplace = screenIdReplace.replace(")", "]");
                    }
                    SdkLog.info("ABBI_SDK | setScreenID : " + screenIdReplace);

                    ApiManager.getInstance().setCurrentView(screenIdReplace);
                }
            }
        });
    }

    public static void setPrivateAttribute(final String key, final Object attribute) {
        runOnSdkThread(new Runnable() {
            @Override
            public void run() {
                SdkConfig.getInstance().getAttributes().getPrivateMap().put(key, attribute);
            }
        });


    }

    public static void clearPrivateAttributes() {
        runOnSdkThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception is logged instead of escaping the queued task.
                    SdkConfig.getInstance().getAttributes().getPrivateMap().clear();
                } catch (Exception e) {
                    SdkLog.error("Can't clearPrivateAttributes, err " + e.getLocalizedMessage());
                }

            }
        });

    }

    public static void setUserAttributes(final Map<String, Object> userAttributes) {
        runOnSdkThread(new Runnable() {
            @Override
            public synchronized void run() {
                try {
                    // Only the logging is guarded: if building the message throws, a Logcat line
                    // is written and the attributes are still stored below.
                    SdkLog.info("ABBI_SDK | User attributes were set" + "\nAttributes = " + (userAttributes != null ? userAttributes.toString() : "null"));
                } catch (Exception e) {
                    Log.e(ABBI.class.getName(), "attributes concurrency");
                }
                // A null map is logged as "null" and otherwise ignored.
                if (userAttributes != null) {
                    SdkConfig.getInstance().getAttributes().putUserAttributes(userAttributes);
                }
            }
        });
    }

    public static void setUserAttribute(final String key, final Object attribute) {
        runOnSdkThread(new Runnable() {
            @Override
            public void run() {
                SdkLog.info("ABBI_SDK | User attribute was set" + "\nKey = " + key + "\nValue = " + (attribute != null ? attribute.toString() : "null"));
                SdkConfig.getInstance().getAttributes().putUserAttribute(key, attribute);
            }
        });
    }

    /**
     * Used by both callbacks of the users event in handleStartResponse; it only forwards to
     * applyConfig.
     */
    public static void onConfigReceived(FeatureFlags  config, boolean isCached, JSONObject obj) {
        applyConfig(config, isCached, obj);
    }

    public static void setUserId(final String userId) {
        runOnSdkThread(new Runnable() {
            @Override
            public void run() {
                SdkLog.info("ABBI_SDK | User ID was set to: " + userId);
                SdkConfig.getInstance().setUserId(userId);
            }
        });
    }

    /**
     * Entry for a fresh server response from fetchAppData; it forwards to handleStartResponse
     * unchanged.
     */
    public static void onStartResponse(JSONObject obj, Map headers, boolean isCached){
        handleStartResponse(obj, headers, isCached);
    }
    public static void setLanguage(final String val) {
        runOnSdkThread(new Runnable() {
            @Override
            public void run() {
                if (!isSdkStopped()) {
                    SdkLog.info("ABBI_SDK | setLanguage : " + val);
                    String currentLang = SdkConfig.getInstance().getLanguage();
                    // Same-language calls return without restarting: both null or empty (e.g.
                    // current null, new "") or an exact match (e.g. "en" and "en"). A null new
                    // value against "en" is no match, so it is stored and a restart is requested.
                    if ((TextUtils.isEmpty(val) && TextUtils.isEmpty(currentLang)) ||
                            (currentLang != null && currentLang.equals(val))) {
                        SdkLog.debug("setLanguage was called with the same language " + val);
                        return;
                    }
                    // The language goes to the config and the user store before restartSdk(false)
                    // is called; a non-forced restart skips the 30-second rule, and it does
                    // nothing before the SDK has started.
                    SdkConfig.getInstance().setLanguage(val);
                    SdkStore.getInstance().saveUserString("language", val);
                    restartSdk(false);
                }
            }
        });
    }

    /**
     * Not queued through runOnSdkThread: the stop event is posted on the bus straight away.
     */
    public static void dismissCampaign() {
        if (!isSdkStopped()) {
            SdkLog.info("ABBI_SDK | dismissCampaign");
            EventBus.getInstance().post("synotor.sdk.BUS_KEY_STOP_CAMPAIGN", null);
        }
    }

    public static void triggerCampaignByKeyAndLinkIfActive(String key, String deepLink) {
        if (!isSdkStopped()) {
            showCampaignByKey(key, deepLink);
        }
    }

    public static void triggerCampaignByKeyIfActive(String key) {
        if (!isSdkStopped()) {
            showCampaignByKey(key, null);
        }
    }
    /**
     * Unlike the IfActive variants, this skips the stopped check; the DATA_FETCHED receiver uses
     * it to replay a pending key.
     */
    public static void triggerCampaign(String key, String deeplink) {

        showCampaignByKey(key, deeplink);
    }

    /**
     * Only the first promotion id mapped to the key is launched, either through a deep link or
     * directly.
     */
    public static void showCampaignByKey(final String key, final String deepLink) {
        runOnSdkThread(new Runnable() {
            @Override
            public void run() {
                SdkLog.info("ABBI_SDK | Triggered campaign with key: " + key);
                try {
                    // campaigns are not downloaded yet, keep the key until data is fetched
                    if (!CampaignManager.getInstance().isDataLoaded()) {
                        SdkLog.debug("Downloading Promotions, Can't show promotion yet");
                        // A new pending trigger overwrites an earlier one, so only the latest key
                        // and link are replayed.
                        SdkManager.setPendingCampaignKey(key);
                        SdkManager.setPendingDeepLink(deepLink);
                        return;
                    }
                    // An empty key, or power mode on without being allowed, goes to the error
                    // branch below.
                    if (!TextUtils.isEmpty(key) && (!ConfigManager.getInstance().isPowerModeOn() || ConfigManager.getInstance().isPowerModeAllowed())) {
                        // An empty id list means no campaign is mapped to the key.
                        if (CampaignManager.getInstance().getPromotionIdsForKey(key).isEmpty()) {
                            SdkLog.error("ABBI_SDK | Error | Can't show campaign with key " + key + " because key does not exist");
                        } else {
                            List promotionIds = CampaignManager.getInstance().getPromotionIdsForKey(key);
                            if (!promotionIds.isEmpty()) {
                                if (!TextUtils.isEmpty(deepLink)) {
                                    SdkLog.info("Campaign %s triggered with key %s with deep link %s", promotionIds.get(0), key, deepLink);
                                    DeepLinkHandler.handleDeepLink("abbi://safestart/" + UrlSafeEncoder.encode(new JSONObject().put("promotion_id", promotionIds.get(0))
                                            .put("url", deepLink).toString()), LaunchInfo.LaunchSource.TRIGGER_API, "", "");
                                } else {
                                    SdkLog.info("Campaign %s triggered with key %s", promotionIds.get(0), key);
                                    // Without a deep link the promotion is shown directly, tagged
                                    // with the trigger-API launch source.
                                    PromotionManager.getInstance().showPromotion((String) promotionIds.get(0), LaunchInfo.LaunchSource.TRIGGER_API, "", "", null);
                                }
                            }
                        }
                    } else {
                        SdkLog.error("ABBI_SDK | Error | Can't show campaign with empty trigger");
                    }
                } catch (Exception e) {
                    // A failure while building the JSON or in any manager call is logged at info
                    // level and the trigger is dropped.
                    SdkLog.info("ABBI_SDK | Error | Failed to launch trigger API campaign with key " + key);
                }
            }
        });
    }

    /**
     * The self-hosted URL is set before startSdk runs.
     */
    public static void startSdkWithServerUrl(String appKey, String appSecret, String selfHostedURL, Application app) {
        EventManager.setSelfHostedUrl(selfHostedURL);
        startSdk(appKey, appSecret, app);
    }

    /**
     * Only calls initialize; fetching is left to the caller, as startSdk's posted task does right
     * after.
     */
    public static void startSdkWithKey(final String key, Application application) {
        initialize(key, application);

    }

    /**
     * Clears campaign, inspector, config and API state and refetches the app config on the
     * executor. Does nothing once stopped, or before initialize has set started. A forced restart
     * within 30 seconds of start is refused, e.g. at 12 seconds with isForce true only a message
     * is logged; the same call with isForce false goes ahead.
     */
    public static void restartSdk(boolean isForce) {
        if (stopped) return;
        if (!started) {
            Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't restart because SDK is not enabled yet");
            return;
        }
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if ((SdkConfig.getInstance().getSecondsSinceStart() < 30.0) && isForce) {
                        Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Restart SDK is possible only after 30 seconds from app start");
                    }
                    else if (ConfigManager.getInstance().isPowerModeOn() && !ConfigManager.getInstance().isPowerModeAllowed()) {
                        Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't restart SDK when power mode is on");
                    } else {
                        Log.i(ABBI.class.getName(), "ABBI_SDK | Restarting SDK");
                        // Every store is reset before fetchData is called, so the fresh response
                        // arrives after the old state is cleared.
                        PromotionManager.getInstance().dismissCurrent();
                        CappingManager.getInstance().init();
                        InspectorManager.getInstance().refreshLanguageHelper();
                        InspectorManager.getInstance().clearActivities();
                        ExposureTracker.reset();
                        SdkConfig.resetForRestart();
                        ApiManager.reset();
                        OnboardingStore.reset();
                        CampaignManager.getInstance().reset();
                        ConfigManager.getInstance().shutdown();
                        // The element-tracker bridge is reset only in debug mode.
                        if (SdkConfig.isDebugMode()) {
                            ElementTracker.getInstance().resetBridge();
                        }
                        ContextStore.clear();
                        // Passes null so the inspector holds no current activity after the
                        // restart.
                        Activity currentActivity = null;
                        InspectorManager.getInstance().setCurrentActivity(currentActivity);
                        fetchData();
                        CappingManager.getInstance().reset();
                    }
                } catch (Exception e) {
                    // Exceptions are logged rather than thrown out of the posted task.
                    SdkLog.error("failed to restart abbi " + e.getMessage());
                }
            }
        });

    }

    /**
     * The four listener setters below run on the SDK thread and ignore the listener if the SDK is
     * stopped when the task runs.
     */
    public static void setCampaignInfoListener(final ABBI.WMCampaignInfoListener campaignListener) {
        runOnSdkThread(new Runnable() {
            @Override
            public void run() {
                if (!isSdkStopped()) {
                    SdkLog.info("ABBI_SDK | Campaign info delegate was set");
                    SdkConfig.setCampaignListener(campaignListener);
                }

            }
        });
    }

    public static void setAnalyticsListener(final WMListeners.WMAnalyticsListener analyticsListener) {
        runOnSdkThread(new Runnable() {
            @Override
            public void run() {

                if (!isSdkStopped()) {
                    SdkLog.info("ABBI_SDK | Analytics Listener was set");
                    SdkConfig.setAnalyticsListener(analyticsListener);
                }
            }
        });

    }

    public static void setExternalListener(final ABBI.WMExternalListener listener) {
        runOnSdkThread(new Runnable() {
            @Override
            public void run() {
                if (!isSdkStopped()) {
                    SdkLog.info("ABBI_SDK | External Listener was set");
                    ElementTracker.getInstance().setExternalListener(listener);

                }

            }
        });
    }

    public static void setExternalUiListener(final ABBI.WMExternalUiListener listener) {

        runOnSdkThread(new Runnable() {
            @Override
            public void run() {
                if (!isSdkStopped()) {
                    SdkLog.info("ABBI_SDK | External UI Listener was set");
                    InspectorManager.getInstance().setExternalUiListener(listener);
                }
            }
        });
    }

    /**
     * The ids join the inspector's extra promotion ids; handleStartResponse checks that list for
     * "users" to decide whether to skip sending user attributes.
     */
    public static void setEventFilters(final List<String> idList) {
        runOnSdkThread(new Runnable() {
            @Override
            public void run() {
                if (!isSdkStopped()) {
                    SdkLog.info("ABBI_SDK | setEventsFilter : " + String.valueOf(idList));
                    InspectorManager.getInstance().addExtraPromotionIds(idList);
                }
            }
        });
    }

    /**
     * Null or empty names are rejected and logged to Logcat and SdkLog; null properties are
     * replaced by an empty map before tracking.
     */
    public static void sendTrackedEvent(final String eventName, final Map properties, final String id_) {
        runOnSdkThread(new Runnable() {
            @Override
            public void run() {
                if (!isSdkStopped()) {
                    if ((eventName != null) && (!eventName.isEmpty())) {
                        SdkLog.info("ABBI_SDK | Send tracked event with name: " + eventName);
                        OnboardingStore.getInstance().track(eventName, properties != null? properties : new HashMap(), id_);
                    } else {
                        Log.e(ABBI.class.getName(), "ABBI_SDK | Error | Can't send empty tracked event");
                        SdkLog.info("ABBI_SDK | Error | Can't send empty tracked event");
                    }
                }
            }
        });
    }
    //endregion

    //region internal api
    public static void initialize(String appKey, Application application) {


        // Marks the SDK started and records the application first, so restartSdk and stopSdk
        // accept calls from here on.
        started = true;
        SdkManager.application = application;
        Log.i(ABBI.class.getName(), "ABBI_SDK | Started with SDK (v" + SdkConfig.getInstance().getSdkVersion() + ") with app " + SdkConfig.getInstance().getAppName() + " (v" + SdkConfig.getInstance().getAppVersion() + ") with app key " + appKey);

        // Dropping the previous receiver keeps repeated starts from leaving several DATA_FETCHED
        // listeners that would each replay the pending trigger.
        if (dataFetchedReceiver != null) {
            EventBus.getInstance().unregister(dataFetchedReceiver);
        }
        dataFetchedReceiver = new EventBus.BusListener() {
            @Override
            public void onEvent(String eventType, Bundle extras) {
                try {
                    // show a campaign that was triggered before the data was downloaded
                    if (eventType.equals("synotor.sdk.DATA_FETCHED")) {
                        if (getPendingCampaignKey() != null) {
                            // The pending fields are cleared once the trigger is queued; if
                            // campaign data is still not loaded when it runs, showCampaignByKey
                            // parks the key again.
                            triggerCampaign(getPendingCampaignKey(), getPendingDeepLink());
                            setPendingCampaignKey(null);
                            setPendingDeepLink(null);
                        }
                    }
                }catch (Exception e){
                    SdkLog.error("error handle broadcast Event " + e );
                }
            }
        };

        EventBus.getInstance().register(dataFetchedReceiver, "synotor.sdk.DATA_FETCHED");
    }

    /**
     * The activity is resumed in the inspector inside the posted task, before startSdk is given
     * its application.
     */
    public static void startSdkFromActivity(final String appKey, final String appSecret, final Activity activity) {
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                InspectorManager.getInstance().resumeActivity(activity);

                SdkManager.startSdk(appKey, appSecret, activity.getApplication());

            }
        });
    }

    public static void startSdk(final String appKey, final String appSecret, final Application application) {

        // The tracker is created before the already-running check, so it exists even when a
        // repeated call returns early.
        if (lifecycleTracker == null) {
            lifecycleTracker = new LifecycleTracker(application);
        }

        // Returns while running; after stopSdk, started is false and stopped true, so a new start
        // proceeds.
        if (started && !stopped) return;

        // appKey and appSecret must be non-null; empty values are rejected before anything is
        // stored.
        if (appKey.isEmpty() || appSecret.isEmpty()) {
            Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't start SDK with empty app key or secret");
            return;
        }

        SdkConfig.setIds(appKey, appSecret);

        // prepare runs on every start, since stopSdk shuts the executor down.
        MainThreadExecutor.prepare();
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Context ctx = application.getApplicationContext();
                    // Reads the app's managed restrictions: wmSDKDisabled set to true ends the
                    // task before initialize, so started stays false and nothing is fetched.
                    RestrictionsManager manager = (RestrictionsManager) ctx.getSystemService(Context.RESTRICTIONS_SERVICE);
                    final Bundle myRestrictions = manager.getApplicationRestrictions();

                    if (myRestrictions.getBoolean("wmSDKDisabled", false)) {
                        return;
                    }
                    // A non-empty wmSDKOrg value is queued as a user attribute and stored as the
                    // organization.
                    String org = myRestrictions.getString("wmSDKOrg", null);
                    if (!TextUtils.isEmpty(org)) {
                        SdkManager.setUserAttribute("wmSDKOrg", org);
                        SdkConfig.getInstance().setOrganization(org);
                    }
                } catch (Exception e) {
                    // Any failure reading restrictions is logged and startup continues as if none
                    // were set.
                    SdkLog.error(e.getMessage());
                }

                // initialize registers the DATA_FETCHED receiver before fetchData starts the
                // request, and stopped is cleared only after both calls.
                SdkManager.startSdkWithKey(appKey, application);
                SdkManager.fetchData();
                setSdkStopped(false);

            }
        });
    }

    public static void fetchData() {
        fetchAppData();
    }

    public static void fetchAppData() {
        try {
            MainThreadExecutor.cancelPending();
            ApiManager.getInstance().fetchAppConfig(new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject data, Map<String, List<String>> headers) {

                    SdkManager.onStartResponse(data, headers, false);
                }

                @Override
                public void onFailure(JSONObject data, Error error) {
                    // A failure whose message is exactly "thread interrupted" is taken as a stop,
                    // and no cached data is loaded.
                    if ((error != null) && "thread interrupted".equals(error.getMessage())) {
                        // stop was called
                        SdkLog.debug("Stop was called");
                        return;
                    }

                    SdkLog.error("Offline mode, loading app data from file");
                    // The cache is loaded only when the failure carries no data; a failure with a
                    // body is logged and otherwise ignored.
                    if (data == null) {
                        restoreAppData();

                    }
                }
            });
        } catch (Exception e) {
            SdkLog.error("Failed. error: %s", e.getMessage());
        }
    }

    public static void restoreAppData() {
        loadCachedAppData();
    }

    /**
     * Reads the response saved by applyConfig under "APP_DEF" and replays it with null headers and
     * fromCache true; a read error or missing entry leaves the SDK without config.
     */
    public static void loadCachedAppData() {
        JSONObject data = null;
        try {
            data = LocalStorage.getInstance().loadJson("APP_DEF");
        } catch (Exception e) {
            SdkLog.error(e.getLocalizedMessage());
        }

        if (data != null) {
            handleStartResponse(data, null, true);
        }
    }

    /**
     * Loads the flags into the inspector, saves the raw response under "APP_DEF" for offline
     * starts, then notifies ApiManager; obj must be non-null.
     */
    public static void applyConfig(FeatureFlags config, boolean isCached, JSONObject obj){
        InspectorManager.getInstance().loadConfig(config, isCached);
        LocalStorage.getInstance().saveString("APP_DEF", obj.toString());
        ApiManager.getInstance().onConfigApplied();
    }

    /**
     * Applies one app-config response, fresh or cached. Resources, debug switches and the pending
     * campaign each have their own try, so their failure does not block the enable or disable
     * step; any other exception ends the method and is logged.
     */
    public static void handleStartResponse(JSONObject data, Map<String, List<String>> headers, boolean fromCache) {

        try {

            // Flags are built and stored in SdkConfig before anything else, so later steps read
            // the new config.
            FeatureFlags config = new FeatureFlags(data);

            SdkConfig.getInstance().setConfig(config);

            try {
                Application application = resolveApplication();
                if (application != null) {
                    // Resources come from __ctx__.resources; a missing __ctx__ makes getJSONObject
                    // throw, which is logged without affecting the rest.
                    JSONObject  ctx = data.getJSONObject("__ctx__");
                    JSONObject rs = ctx.optJSONObject("resources");

                    ResourceLoader.load(application, rs);
                }
            } catch (Exception e) {
                SdkLog.logException(e);
                SdkLog.error("Failed to parse resources: %s", e.getMessage());
            }
            try {
                // Debug logging is switched on by an x-abbi-debug header or by a stored
                // debug_from_pm preference that parses as true; either path calls
                // applyDebugMode(1739).
                String debug = MultiValueMapUtils.getFirstValue(headers, "x-abbi-debug");
                if (debug != null) {
                    applyDebugMode(1739);
                }
                debug = SdkStore.getInstance().readPrefString("debug_from_pm");
                if (debug != null && Boolean.parseBoolean(debug)) {
                    applyDebugMode(1739);
                }
            } catch (Exception e) {
                SdkLog.logException(e);
                SdkLog.error("Failed to parse resources: %s", e.getMessage());
            }

            boolean sdkEnabled = config.isEnabled();
            if (sdkEnabled) {
                Application application = resolveApplication();
                if (application != null) {
                    WeakReference<Activity> activityRef = null;
                    // Without a tracker the inspector starts with a null activity reference.
                    if (lifecycleTracker != null) {
                        lifecycleTracker.attachInspector(InspectorManager.getInstance());
                        activityRef = lifecycleTracker.getActivityRef();
                    }

                    InspectorManager.getInstance().startInspector(application, activityRef);

                }
                SdkLog.info("SDK is enabled. Start gathering data..");


                try {
                    if (!TextUtils.isEmpty(pendingCampaignId)) {
                        CampaignManager.getInstance().setPendingId(pendingCampaignId);
                        // Handed on once, so a later config load does not queue it again.
                        pendingCampaignId = null;
                    }
                }catch (Exception e){
                    SdkLog.error(""+ e.getMessage());
                }

                // The config is applied at once when there are no user attributes or "users" is
                // among the extra promotion ids. Otherwise the users event is sent first, and both
                // of its callbacks apply the same config, so a failed send still applies it.
                if (SdkConfig.getInstance().getAttributes().isEmpty() || InspectorManager.getInstance().getExtraPromotionIds().contains("users")) {
                    applyConfig(config, fromCache, data);
                } else {
                    // send the user attributes first, then apply the config whatever the result
                    ApiManager.getInstance().sendUsersEvent(new ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response, Map<String, List<String>> responseHeaders) {
                            onConfigReceived(config, fromCache, data);
                        }

                        @Override
                        public void onFailure(JSONObject response, Error error) {
                            onConfigReceived(config, fromCache, data);
                        }
                    });

                }
            } else {
                // Disabled by the server: the inspector stops, and if the static application field
                // is set the lifecycle tracker is unregistered and dropped, so a later startSdk
                // creates a new one.
                InspectorManager.getInstance().stop();
                if (application != null) {
                    application.unregisterActivityLifecycleCallbacks(lifecycleTracker);
                    application.unregisterComponentCallbacks(lifecycleTracker);
                    lifecycleTracker = null;
                }
                // The disabled message is logged only when the response has a __ctx__ block.
                if (data.optJSONObject("__ctx__") != null) {
                    Log.i(ABBI.class.getName(), "ABBI_SDK | Error | Can't get data because SDK is disabled");
                    SdkLog.error("ABBI_SDK | Error | Can't get data because SDK is disabled");
                }
            }
        }catch (Exception e) {
            SdkLog.error("Failed. error: %s", e.getMessage());
        }

    }
    /**
     * Does nothing before start, and refuses while power mode is on.
     */
    public static void stopSdk() {
        if (!started) {
            Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't stop because SDK is not enabled yet");
            return;
        }
        try {
            if (ConfigManager.getInstance().isPowerModeOn()) {
                Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't stop SDK when power mode is on");
            } else {
                Log.i(ABBI.class.getName(), "ABBI_SDK | Stopping SDK");
                // stopped and started change only after every teardown call returns; an exception
                // partway is logged and leaves the SDK still marked as running.
                MainThreadExecutor.shutdown();
                ApiManager.getInstance().onSessionStop();
                PromotionManager.getInstance().destroyAllCampaigns();
                ConfigManager.getInstance().shutdown();
                ContextStore.release();
                CappingManager.getInstance().reset();
                if (lifecycleTracker != null) {
                    lifecycleTracker.attachInspector(null);
                }
                OnboardingStore.shutdown();
                SdkConfig.resetForStop();
                InspectorManager.getInstance().stop();
                SdkConfig.reset();
                // After this, startSdk may run again; it calls MainThreadExecutor.prepare once
                // more before posting.
                stopped = true;
                SdkLog.debugEnabled = false;
                SdkStore.resetInstance();
                started = false;
            }
        } catch (Exception e) {
            SdkLog.error("ABBI_SDK | Failed to stop SDK " + e.getMessage());
        }
    }

    /**
     * Applies each non-null option, then starts the SDK last, with the application if one is
     * given, else with the activity; with neither, the options are applied but nothing starts. The
     * listener setters, setLanguage, setUserId and triggerCampaignById are queued through
     * runOnSdkThread, while the URL, proxy, tracking and timeout settings are set directly.
     */
    public static void applyStartOptions(final WMStartOptions options) {
        SdkConfig.setVerbose(options.isEncryptAllData());
        if (options.getApplicationType() != null) {
            // The application type's numeric value goes through applyDebugMode, so only the values
            // it matches have any effect.
            applyDebugMode(options.getApplicationType().getValue());
        }
        if (options.isNoCallback() != null) {
            InspectorManager.setDebugMode(options.isNoCallback());
        }
        if (options.getCampaignInfoListener() != null) {
            setCampaignInfoListener(options.getCampaignInfoListener());
        }
        if (options.getAnalyticsListener() != null) {
            setAnalyticsListener(options.getAnalyticsListener());
        }
        if (options.getExternalListener() != null) {
            setExternalListener(options.getExternalListener());
        }
        if (options.getExternalUiListener() != null) {
            setExternalUiListener(options.getExternalUiListener());
        }
        if (options.getEventFilters() != null) {
            setEventFilters(options.getEventFilters());
        }
        if (options.getSelfHostedURL() != null) {

            if (options.shouldAcceptSelfSignedCertificate()) {
                SslOverrides.allowSelfSigned();
            }
            EventManager.setSelfHostedUrl(options.getSelfHostedURL());
        }

        if (options.getProxyGatewayURL() != null) {
            // In analytics mode the URL is set only as the analytics proxy; any other mode sets
            // the general proxy.
            if (options.getProxyGatewayMode() == WMProxyOptionMode.WM_PROXY_OPTION_MODE_ANALYTICS) {
                EventManager.setProxyAnalyticsUrl(options.getProxyGatewayURL());
            } else {
                EventManager.setProxyUrl(options.getProxyGatewayURL());
            }
        }

        if (options.getAutomationEnabled() != null) {
            SdkConfig.setTrackingEnabled(options.getAutomationEnabled());
        }

        if (options.isPowerModeEnabled() != null) {
            InspectorManager.getInstance().setAutoStart(options.isPowerModeEnabled());
        }
        if (options.getSessionTimeout() != null) {
            SdkConfig.setSessionTimeout(options.getSessionTimeout());
        }
        // Empty language or user id options are skipped, so they never clear a value already set.
        if (!TextUtils.isEmpty(options.getLanguage())) {
            setLanguage(options.getLanguage());
        }

        if (!TextUtils.isEmpty(options.getUserId())) {
            setUserId(options.getUserId());
        }
        // A starting campaign id is stored as pending and handed to CampaignManager on the next
        // enabled config response.
        if (!TextUtils.isEmpty(options.getStartingCampaignId())) {
            triggerCampaignById(options.getStartingCampaignId());
        }
        if (options.getApp() != null) {
            startSdk(options.getAppKey(), options.getAppSecret(), options.getApp());
        } else if (options.getActivity() != null) {
            startSdkFromActivity(options.getAppKey(), options.getAppSecret(), options.getActivity());
        }
    }


    /**
     * Maps a numeric option to a switch: 1578 turns on SdkConfig debug mode, 0 and 1111 select the
     * QA and STAGING environments, and 1739 turns on SdkLog debug output. Any other value does
     * nothing.
     */
    public static void applyDebugMode(int type) {
        switch (type) {
            case 1578:
                SdkConfig.setDebugMode(true);
                break;
            case 0: // QA
                EventManager.setEnvironment("QA");
                break;
            case 1111: // STAGING
                EventManager.setEnvironment("STAGING");
                break;
            case 1739:
                SdkLog.debugEnabled = true;
                SdkLog.info("ABBI_SDK | Logs enabled");
                break;
        }
    }

    public static Application getApplication() {
        return application;
    }

    public static boolean isSdkStopped() {
        return stopped;
    }

    /**
     * Double-checked lookup: reads the volatile field without locking, and only when it is null
     * takes the lock, reads again and falls back to the reflective lookup, caching the result. Any
     * exception yields null.
     */
    public static Application resolveApplication() {
        try {
            Application tmpApplication = application;
            if (tmpApplication == null) {
                synchronized (lock) {
                    tmpApplication = application;
                    if (tmpApplication == null) {
                        tmpApplication = loadApplicationReflectively();
                        application = tmpApplication;

                    }
                }
            }
            return tmpApplication;
        } catch (Exception e) {
            SdkLog.info("Failed get APP from Reflection..");
        }
        return null;
    }

    /**
     * Calls the static ActivityThread.currentApplication() through reflection; it throws if the
     * class or method cannot be found or invoked.
     */
    public static Application loadApplicationReflectively() throws Exception {
        Class<?> activityThread = Class.forName("android.app.ActivityThread");

        return (Application)activityThread.getMethod("currentApplication")
                .invoke(null, (Object[]) null);
    }

    //endregion
}
