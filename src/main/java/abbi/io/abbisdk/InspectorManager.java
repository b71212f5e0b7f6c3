/*
 * Process-wide singleton that tracks the foreground activity, starts the campaign session and
 * routes lifecycle events to ExternalDelegate and ApiManager. start stores the session config,
 * then either restores campaigns from storage or runs an asynchronous chain: list downloads, then
 * the language map, then the campaign fetch, which ends by building a RefreshTimer. Activity
 * references are held weakly in two fields that the lifecycle and resume paths update together.
 * onSdkDestroyed pauses the timer and the next onActivityStarted resumes it, while stop cancels it
 * and restores the uncaught-exception handler captured at construction.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.SimpleArrayMap;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InspectorManager implements ActivityCallbacks, KeyboardVisibilityWatcher.KeyboardToggleListener, RefreshTimer.Listener {

    private static final Object instanceLock = new Object();
    /**
     * Double-checked locking in getInstance relies on this field being volatile, so other threads
     * see a fully built object.
     */
    private static volatile InspectorManager instance = null;

    private boolean inspectorStarted;
    /**
     * Read only by the constructor, so setDebugMode must be called before the first getInstance
     * for the value to reach ExternalDelegate.
     */
    public static Boolean debugMode;


    private LanguageHelper languageHelper;

    private FeatureFlags sdkConfig;
    /**
     * Keyed by simple class name, so two activities with the same simple name share one entry;
     * true while started, false after a stop.
     */
    private SimpleArrayMap<String, Boolean> startedActivities = new SimpleArrayMap<>();;
    private CampaignManager promotionManager = null;

    private BroadcastReceiver configReceiver;

    /**
     * Set by markInspectorActive and cleared by resetActivities; while true, crashes are reported
     * through ApiManager before the prior handler runs.
     */
    protected boolean inspectorActive = false;
    /**
     * Mirrors keyboard visibility as reported by onKeyboardToggled.
     */
    private boolean editMode = false;
    /**
     * When false, start skips ConfigManager.loadConfig.
     */
    private boolean autoStart = true;
    private RefreshTimer refreshTimer = null;
    private List<String> extraPromotionIds = new ArrayList<>();
    /**
     * Set by onSdkDestroyed; tells the next onActivityStarted to unpause the refresh timer.
     */
    private boolean stopPending;
    /**
     * Weak so a finished activity can be collected; resumedActivityRef is the one
     * getCurrentActivity reads and may refill from UiUtils.
     */
    private WeakReference<Activity> resumedActivityRef = new WeakReference<>(null);
    private WeakReference<Activity> currentActivityRef = new WeakReference<>(null);
    /**
     * Handler that was in place when the singleton was built; restored by stop and called last by
     * handleUncaughtException.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;


    ExternalDelegate externalDelegate;

    public static InspectorManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new InspectorManager();
                }
            }
        }
        return instance;
    }

    public static void setDebugMode(Boolean debugMode) {
        InspectorManager.debugMode = debugMode;
    }

    private InspectorManager() {
        inspectorStarted = false;
        configReceiver = new ConfigChangeReceiver();
        // Captured once here, before installUncaughtHandler can replace the default, so chaining
        // and stop both use the handler in place at construction time.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        externalDelegate = new ExternalDelegate(debugMode);
    }
    @Override
    public void onSdkDestroyed() {
        if (refreshTimer != null) {
            refreshTimer.setPaused(true);
        }
        stopPending = true;
    }

    /**
     * A null listener is ignored; otherwise it receives the shared ExternalDelegate.
     */
    public void setExternalUiListener(ABBI.WMExternalUiListener listener) {
        if (listener != null) {
            listener.setExternalDelegate(externalDelegate);
        }
    }

    public void start(FeatureFlags sdkSessionConfig, boolean isInternetReady) {
        sdkConfig = sdkSessionConfig;
        // Requested before the caches and session tracking are reset below.
        ApiManager.getInstance().fetchAppConfig(sdkConfig.getApiConfig());
        logSessionConfig();
        if (autoStart) {
            ConfigManager.getInstance().loadConfig();
        }
        ImageLoader2.getInstance().clearCache();
        SessionTracker.getInstance().reset();
        // Without a user ID the previous LanguageHelper is kept and DeviceInfo is not initialised.
        if (sdkConfig.getUserId() != null) {
            // The old helper is closed before it is replaced, so only one is open at a time.
            if (languageHelper != null) {
                languageHelper.close();
                languageHelper = null;
            }
            languageHelper = new LanguageHelper(sdkConfig);
            new DeviceInfo().init(sdkConfig.getUserId(), sdkConfig.getAppId());
        }

        // Offline and not previewing: campaigns are restored from storage only. Otherwise the list,
        // language and campaign fetch chain runs, which ends in scheduleSessionTimer.
        if (!isInternetReady && !ConfigManager.getInstance().isPreviewMode()) {
            try {
                // A snapshot stored under PROMOTION_DATA is loaded with the second argument true;
                // when none is stored, promotionManager keeps its value, and this path schedules
                // no session timer.
                JSONObject stored = SdkStorage.getInstance().getJsonObject("PROMOTION_DATA");
                if (stored != null) {
                    promotionManager = CampaignManager.getInstance();
                    promotionManager.loadFromJson(stored, true);
                }
            } catch (Exception exception) {
                SdkLog.error(exception.getLocalizedMessage());
            }
        } else {
            loadPromotionLists();
        }
    }

    @Override
    public void onActivityCreated(Activity activity) {
        // The created activity becomes both the current and the resumed one right away, before it
        // is actually resumed.
        SdkLog.info("onActivityCreated : " + activity.getClass().getName());

        resumedActivityRef = new WeakReference<>(activity);
        currentActivityRef = new WeakReference<>(activity);

        // Activities with this class name are kept away from ExternalDelegate; onActivityResumed
        // and onActivityPaused apply the same check.
        if (!"com.google.android.gms.ads.AdActivity".equals(activity.getClass().getCanonicalName())) {
            if(externalDelegate!=null) {
                // The external config is attached again on every creation, whenever one is
                // present.
                if (sdkConfig != null && sdkConfig.getExternalConfig() != null) {
                    externalDelegate.attachConfig(sdkConfig.getExternalConfig());
                }
                externalDelegate.setCurrentActivity(activity);
            }
        }
    }

    /**
     * The parameter shadows the field of the same name; this.currentActivityRef is the tracked
     * one.
     */
    public void startInspector(Application application, WeakReference<Activity> currentActivityRef) {
        SdkLog.info("App Inspector Started");
        inspectorStarted = true;
        // Registered on the Application for configuration changes; stop does not unregister it.
        application.registerReceiver(this.configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

        if(externalDelegate!=null){
            externalDelegate.start();
        }

        try {
            // Only when no activity is tracked yet: it prefers the caller's activity, else
            // whatever getCurrentActivity finds, and replays the started and resumed events for
            // it.
            if (this.currentActivityRef.get() == null) {
                if (currentActivityRef != null && currentActivityRef.get() != null) {
                    resumeActivity(currentActivityRef.get());
                } else {
                    resumeActivity(getCurrentActivity());
                }
            }
        } catch (Exception exception) {
            SdkLog.error(exception.getMessage());
        }
    }

    /**
     * Crash path: it logs, reports to the API only while the inspector is active and waits one
     * second. It then hands the crash to the handler captured at construction, or ends the process
     * with status 1 if there was none. The finally block runs even when reporting or the sleep
     * throws.
     */
    private void handleUncaughtException(Thread th, Throwable ex) {
        SdkLog.logException(ex);
        SdkLog.error("==ERR Failed to init handleUncaughtException " + ex.getLocalizedMessage());
        try {
            if(inspectorActive) {
                ApiManager.getInstance().sendErrorLog(th,ex);
            }
            Thread.sleep(1_000);

        } catch (Exception e) {

        } finally {
            if (defaultExceptionHandler != null) {
                defaultExceptionHandler.uncaughtException(th, ex);
            } else {
                System.exit(1);
            }
        }
    }

    /**
     * Appends without removing duplicates; getExtraPromotionIds returns this same list, so callers
     * can see and change it.
     */
    public void addExtraPromotionIds(List<String> promotionIds) {
        extraPromotionIds.addAll(promotionIds);
    }

    /**
     * Collects the msg of each promotion under __ctx__.promotions whose filter.pmode.status is
     * FILTER. One filtered promotion with msg x yields a dash, x and two line separators. A
     * missing __ctx__ or promotions object throws inside the outer try and is only logged.
     */
    private void showSimulateDialog(JSONObject json) {
        try {
            JSONObject promotions = json.optJSONObject("__ctx__")
                    .optJSONObject("promotions");

            StringBuilder errorMsg = new StringBuilder();
            // An error on one promotion, such as a missing filter, ends the loop but keeps the
            // messages gathered so far.
            try {
                JSONArray promotionIds = promotions.names();
                if (promotionIds != null) {
                    for (int i = 0; i < promotionIds.length(); i++) {
                        JSONObject promotionObj = promotions.optJSONObject((String) promotionIds.get(i));
                        JSONObject filter = promotionObj.optJSONObject("filter");

                        JSONObject pmode = filter.optJSONObject("pmode");
                        if (pmode != null && pmode.optString("status").equals("FILTER")) {
                            String msg = pmode.optString("msg");
                            errorMsg.append("- ");
                            errorMsg.append(msg);
                            errorMsg.append(System.getProperty("line.separator"));
                            errorMsg.append(System.getProperty("line.separator"));
                        }
                    }
                }
            } catch (Exception e) {
                SdkLog.logException(e);
            }



            SdkLog.debug("simulate dialog \n" + errorMsg);

            // Posts to the event bus only when at least one promotion was filtered.
            if (errorMsg.length() != 0) {
                Bundle bundle = new Bundle();
                bundle.putString("message", errorMsg.toString());
                EventBus.getInstance().post("synotor.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE", bundle);
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    public void setAutoStart(boolean autostart){
        autoStart = autostart;

    }

    @Override
    public void markInspectorActive() {
        // Enables crash reporting in handleUncaughtException.
        inspectorActive = true;
    }

    /**
     * Ignores null and activities that ViewUtils rejects. Otherwise it tracks the activity and
     * replays onActivityStarted then onActivityResumed, which also handle its intent and keyboard
     * listener.
     */
    public void resumeActivity(Activity currentActivity) {
        if (currentActivity != null && ViewUtils.isActivityEligible(currentActivity)) {
            currentActivityRef = new WeakReference<>(currentActivity);
            resumedActivityRef = new WeakReference<>(currentActivity);

            onActivityStarted(currentActivity);
            onActivityResumed(currentActivity);
        }
    }

    @Override
    public void resetActivities() {
        resumedActivityRef = new WeakReference<>(null);
        currentActivityRef = new WeakReference<>(null);
        inspectorActive = false;
    }

    /**
     * Passing null clears both references, so the next getCurrentActivity asks UiUtils.
     */
    public void setCurrentActivity(Activity activity) {
        resumedActivityRef = new WeakReference<>(activity);
        currentActivityRef = new WeakReference<>(activity);
    }



    @Override
    public void onKeyboardToggled(boolean isVisible) {
        editMode = isVisible;
    }



    /**
     * Stops the inspector and releases its state.
     */
    public void stop() {
        // The field is read into a local, then cancelled and nulled, so a later
        // scheduleSessionTimer starts fresh.
        RefreshTimer refreshTimer = this.refreshTimer;
        if (refreshTimer != null) {
            refreshTimer.cancel();
            this.refreshTimer = null;
        }

        inspectorStarted = false;
        // clearActivities only resets ExternalDelegate; the activity references are cleared just
        // below.
        clearActivities();
        languageHelper = null;
        resumedActivityRef = new WeakReference<>(null);
        currentActivityRef = new WeakReference<>(null);

        // Restores the handler captured at construction, undoing installUncaughtHandler.
        Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
    }

    public FeatureFlags getSdkConfigOrNull() {
        return sdkConfig;
    }
    /**
     * Returns the resumed activity while it is still reachable. Otherwise it asks UiUtils and
     * caches the answer, which may be null, in which case the lookup repeats on the next call.
     */
    public Activity getCurrentActivity() {
        if (resumedActivityRef.get() != null) {
            return resumedActivityRef.get();
        } else {
            Activity latestActivity = UiUtils.getCurrentActivity();
            resumedActivityRef = new WeakReference<>(latestActivity);
            return latestActivity;
        }
    }

    public List<String> getExtraPromotionIds() {
        return extraPromotionIds;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Returns null when multi-language is off or on error, and an empty string when a lookup key
     * is absent, since optString yields empty text. With a language key set, the id comes from
     * languageKeys[key]; otherwise it comes from the id field of languageIds[languageIdKey], whose
     * name is stored as well. Only a non-empty id is written to SdkConfig.
     */
    private String fetchLanguageId() {
        String languageId = null;
        try {
            if (sdkConfig != null && sdkConfig.isMultiLanguageEnabled()) {
                String langKey = SdkConfig.getInstance().getLanguageKey();
                if (!TextUtils.isEmpty(langKey)) {
                    JSONObject langKeys = sdkConfig.getLanguageKeys();
                    if (langKeys != null) {
                        languageId = langKeys.optString(langKey);
                    }

                } else {
                    JSONObject langIds = sdkConfig.getLanguageIds();
                    if (langIds != null) {
                        JSONObject langIdKey = langIds.optJSONObject(SdkConfig.getInstance().getLanguageIdKey());
                        if (langIdKey != null) {
                            String id = langIdKey.optString("id");
                            languageId = id;
                            String name = langIdKey.optString("name");
                            SdkConfig.getInstance().setLanguageName(name);

                        }
                    }

                }
                if (!TextUtils.isEmpty(languageId)) {
                    SdkConfig.getInstance().setLanguageId(languageId);
                }
            }
        } catch (Exception error) {
            SdkLog.error("failed to get language id " + error.getMessage());
        }

        return languageId;
    }

    /**
     * Both response callbacks and the no-id branch continue to fetchPromotionCampaigns, so a
     * language failure never stops the campaign fetch.
     */
    private void fetchMultiLanguageMap() {
        String languageId = fetchLanguageId();

        if (!TextUtils.isEmpty(languageId)) {
            SdkLog.info("Fetching multi language map");
            ApiManager.getInstance().fetchLanguages(languageId, new ResponseCallback() {
                @Override
                public void httpCallCompletedWithOk(JSONObject jsonObject, Map<String, List<String>> map) {
                    SdkLog.debug("Fetching multi language map - httpCallCompletedWithOk");
                    if (jsonObject != null) {
                        promotionManager = CampaignManager.getInstance();
                        // The map is not stored in test mode or when the config disables it.
                        if (!ConfigManager.getInstance().isTestMode()) {
                            if (sdkConfig == null || !sdkConfig.isLanguageMapDisabled()) {

                                SdkStore.getInstance().setLanguageMap(jsonObject);
                            }
                        }
                    }
                    fetchPromotionCampaigns();
                }

                @Override
                public void httpCallCompletedWithError(JSONObject jsonObject, Error error) {
                    SdkLog.error("Fetching multi language map - httpCallCompletedWithError");
                    fetchPromotionCampaigns();
                }
            });

        } else {
            fetchPromotionCampaigns();
        }
    }

    private void loadPromotionLists() {
        // Without lists in the config, it goes straight to the language step; otherwise it waits
        // for every list download to finish first.
        if (sdkConfig == null || sdkConfig.getLists() == null || sdkConfig.getLists().length() <= 0) {
            fetchMultiLanguageMap();
        } else {

            // Holds each list key still downloading; each onComplete removes its key, and the one
            // that empties the list starts the language step. For keys a and b: a completes,
            // leaving b; then b completes, leaving none, and fetchMultiLanguageMap runs.
            final List<String> pending = new ArrayList<>();

            try {
                Activity ac = getCurrentActivity();
                if (ac != null) {
                    // Previously downloaded lists under the files dir are deleted first, but only
                    // when a current activity is available to supply that dir.
                    File path = new File(ac.getFilesDir(), "/lists");
                    ViewUtils.deleteFolder(path);
                }
            } catch (Exception error) {
                SdkLog.error("failed to delete folder " + error.getMessage());
            }

            final JSONObject lists = sdkConfig.getLists();

            // All keys are queued before any task starts, so an early completion cannot empty the
            // list while other keys are still unadded.
            Iterator<String> iterator = lists.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                pending.add(key);
            }

            Iterator<String> keys = lists.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Runnable task = new FileDownloadTask(key, lists.optString(key), new FileDownloadListener() {


                    @Override
                    public void onComplete(String key) {
                        pending.remove(key);
                        if (pending.isEmpty()) {
                            fetchMultiLanguageMap();
                        }
                    }

                });
                MainThreadExecutor.execute(task);
            }
        }
    }



    /**
     * These defaults apply only before start has stored a config: 5 taps here, 10 for the duration
     * and 1000 for the trigger delay.
     */
    public int getPowerModeTaps() {
        if (sdkConfig == null) {
            return 5;
        }
        return sdkConfig.getTapThreshold();
    }


    public int getPowerModeDuration() {
        if (sdkConfig == null) {
            return 10;
        }
        return sdkConfig.getTapWindow();
    }

    public int getMaxTriggerDelay() {
        if (sdkConfig == null) {
            return 1000;
        }
        return sdkConfig.getMaxTriggerDelay();
    }

    /**
     * ActivityLifecycle functions
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only forwards to ExternalDelegate; the tracked references are left as they are.
        SdkLog.info("onActivityDestroyed : " + activity.getClass().getName());
        if(externalDelegate!=null){
            externalDelegate.onActivityDestroyed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            String currentActivityName = activity.getClass().getCanonicalName();
            SdkLog.debug("onActivityPaused() for activity: %s", currentActivityName);

            ApiManager.getInstance().setScreenVisible(true);

            if (!"com.google.android.gms.ads.AdActivity".equals(currentActivityName)) {
                if(externalDelegate!=null){
                    externalDelegate.onActivityPaused(activity);
                }
            }
        } catch (Exception exception) {
            SdkLog.error("Error: %s", exception.toString());
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            // The resumed activity is tracked first, so it stays current even if a later step
            // throws.
            resumedActivityRef = new WeakReference<>(activity);
            currentActivityRef = new WeakReference<>(activity);

            ApiManager.getInstance().setScreenVisible(false);

            if (!"com.google.android.gms.ads.AdActivity".equals(activity.getClass().getCanonicalName())) {
                if(externalDelegate!=null) {
                    externalDelegate.setCurrentActivity(activity);
                }
            }

            ApiManager.getInstance().onViewTransition();
            // Registers this manager for keyboard changes of the resumed activity;
            // onKeyboardToggled then updates editMode.
            KeyboardVisibilityWatcher.addListener(resumedActivityRef, this);
        } catch (Exception exception) {
            SdkLog.error("Error: %s", exception.toString());
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            String activityName = activity.getClass().getSimpleName();
            SdkLog.info("onActivityStarted : " + activityName);

            // Resumes a timer paused by onSdkDestroyed; stopPending is cleared on every start,
            // even when there is no timer.
            if (refreshTimer != null) {
                if (stopPending) {
                    refreshTimer.setPaused(false);
                }
            }
            stopPending = false;

            startedActivities.put(activityName, true);

            // The wm__DONE extra marks the intent as handled, so restarting the same activity does
            // not handle it again; an intent without the extra is handled once.
            if (!activity.getIntent().hasExtra("wm__DONE")) {
                IntentHandler.handleIntent(activity.getIntent());
                activity.getIntent().putExtra("wm__DONE", 0);
            }
        } catch (Exception error) {
            SdkLog.error("cant handle with getIntent " + error);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            String activityName = activity.getClass().getSimpleName();
            SdkLog.info("onActivityStopped : " + activityName);


            // Only an entry already marked as started is flipped to false; unknown names are not
            // added, and the containsKey check keeps get from returning null.
            if (startedActivities != null && startedActivities.containsKey(activityName) && startedActivities.get(activityName)) {
                startedActivities.put(activityName, false);
            }

        } catch (Exception exception) {
            SdkLog.error("Error: %s", exception.toString());
        }
    }

    public int getMaxSessionImpressionsApi() {
        // Falls back to 5000 without a config; otherwise it returns the config's power mode tap
        // duration.
        if (sdkConfig != null) {
            return sdkConfig.getPowerModeTapDuration();
        } else {
            return 5000;
        }
    }

    public int getMaxSessionImpressions() {
        // Falls back to 5 without a config.
        if (sdkConfig != null) {
            return sdkConfig.getPowerModeTaps();
        } else {
            return 5;
        }
    }


    /**
     * Fetches the campaigns from the server, loads them and then starts the session timer.
     */
    private void fetchPromotionCampaigns() {
        SdkLog.info("Fetching campaigns from server (getPromotions)");

        ApiManager.getInstance().sendUsersEvent(new ResponseCallback() {
            @Override
            public void httpCallCompletedWithOk(JSONObject jsonObject, Map<String, List<String>> map) {
                // On success, the filtered-campaign messages are posted first, then the campaigns
                // are loaded and the timer is built.
                showSimulateDialog(jsonObject);
                PromotionManager.getInstance();
                promotionManager = CampaignManager.getInstance();
                promotionManager.loadFromJson(jsonObject, false);
                scheduleSessionTimer();
            }

            @Override
            public void httpCallCompletedWithError(JSONObject jsonObject, Error error) {
                SdkLog.error("httpCallCompletedWithError() promotion request went wrong. error: " + (jsonObject == null ? new JSONObject() : jsonObject).toString());
                // onFetchFailed is only called when a manager was assigned earlier, for example by
                // the offline restore or the language callback; the timer is scheduled either way,
                // so the session still starts.
                if (promotionManager != null) {
                    promotionManager.onFetchFailed();
                }
                scheduleSessionTimer();
            }
        });
    }

    private void logSessionConfig() {
        // Each session limit prints Unknown when its key is missing from getSessionLimits.
        if (sdkConfig != null) {
            SdkLog.info(
                    /* Max impressions for 1 session */
                    "App data loaded successfully:\nMax impressions in a session: " + sdkConfig.getSessionLimits().optString("max_session_imps", "Unknown") +
                            "\nMax impressions of trigger API in a session: " + sdkConfig.getSessionLimits().optString("max_session_api_imps", "Unknown") +
                            "\nMax impressions of static campaigns in a session: " + sdkConfig.getSessionLimits().optString("max_session_static_imps", "Unknown") +
                            "\nPower mode number of taps: " + sdkConfig.getPowerModeTaps() +
                            "\nPower mode duration of tap: " + sdkConfig.getPowerModeTapDuration() + "\n"
            );
        }
    }

    public void installUncaughtHandler() {
        // Replaces the process default handler; the handler captured at construction still
        // receives each crash after handleUncaughtException.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handleUncaughtException(t, e);
            }
        });
    }


    private void scheduleSessionTimer() {
        // 30 * 60 = 1800, used only while no config is stored; its unit follows getSessionLength.
        long defLongMaxSessionLength = 30 * 60;

        long sessionLength = defLongMaxSessionLength;
        if (sdkConfig != null) {
            sessionLength = sdkConfig.getSessionLength();
        }

        // Any earlier timer is cancelled before it is replaced.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        // The timer gets this manager as its listener and the current languageHelper, which may be
        // null when start had no user ID.
        refreshTimer = new RefreshTimer(this, SdkConfig.getInstance(), sessionLength, languageHelper);

        ApiManager.getInstance().onSessionStart();
    }

    public void clearActivities() {
        // Only calls ExternalDelegate.reset; this class's own activity references are unchanged.
        if (externalDelegate != null) {
            externalDelegate.reset();
        }
    }

    public void refreshLanguageHelper() {
        // Closes the helper but keeps the reference, so the closed instance is what
        // scheduleSessionTimer passes until start replaces it.
        if (languageHelper != null) {
            languageHelper.close();
        }
    }

    public boolean isInspectorStarted() {
        return inspectorStarted;
    }
}
