/*
 * Keeps per-user promotion state for the SDK, split between a key-value preferences helper and a
 * user database. Two section names scope the data: prefsName for app-wide values and userKey for
 * the current user, and both end in "__wm__" plus a CRC32 of the app id. The constructor opens
 * preferences, reads or creates the user id, derives userKey, migrates legacy data, and then loads
 * four in-memory maps; mutators change a map and persist it whole through saveMap. Database writes
 * made on the main thread are queued through MainThreadExecutor. Database reads on the main thread
 * log an error and return null, except containsKey, which returns true.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Storage facade for SDK
 *
 */

public class SdkStore {
    /**
     * Database and preferences section for the current user, set by updateUserKey; it stays null
     * until that succeeds.
     */
    public String userKey;
    public static String sdkPackageName = "io.abbi.abbisdk";

    public static String defaultPrefsName = "io.abbi.abbisdk.default";

    public  String userId;
    /**
     * App-wide section name, fixed at construction: the default prefs name, "__wm__" and the CRC32
     * of the app id.
     */
    public final String prefsName;


    public final  UserDataStore database;

    /**
     * Volatile so that the double-checked locking in getInstance sees a fully built store.
     */
    public static volatile SdkStore instance;
    public static final Object instanceLock = new Object();


    /**
     * Maps each promotion id to its last state and time; the entry is replaced on every status
     * change or shown mark.
     */
    public final Map<String, TimedState> promotions = new HashMap<>();
    public final Map<String, Integer> impressionCounts = new HashMap<>();
    /**
     * Counts sessions since each promotion was last shown; incrementSessionCounters advances only
     * ids already present.
     */
    public final Map<String, Integer> sessionCounters = new HashMap<>();
    /**
     * Maps each priority group id to the promotion last played from it.
     */
    public final Map<String, String> playedPriorityPromotions = new HashMap<>();
    public final PreferencesHelper storage = new PreferencesHelper();

    /**
     * The order matters: initPreferences precedes any preference read, and updateUserKey must run
     * before migrateLegacyPreferences, migrateUser and the load methods, because they all address
     * data by userKey.
     */
    public SdkStore() {
        Context appContext = ViewUtils.getContext();
        database = new UserDataStore(appContext);

        String localPrefsName = defaultPrefsName;
        prefsName = localPrefsName + "__wm__" + Crc32Hasher.computeCrc32(SdkConfig.getAppId());

        storage.initPreferences(prefsName);

        userId = storage.getOrCreateUserId();
        updateUserKey();

        storage.migrateLegacyPreferences(userKey);

        migrateLegacyData();
        migrateUser();
        loadPromotions();
        loadImpressions();
        loadSessionCounters();
        loadPriorityList();

    }

    /**
     * These static accessors are used by the queued Runnables and read the field only when the
     * Runnable runs. If userKey changes in the meantime, the new key is the one written to.
     */
    public static String getUserKey(SdkStore store) {
        return store.userKey;
    }

    public static UserDataStore getDatabase(SdkStore store) {
        return store.database;
    }

    public static String getPrefsName(SdkStore store) {
        return store.prefsName;
    }

    /**
     * The unsynchronized read serves the common case, and the second read inside the lock stops
     * two threads from both building a store. The local copy avoids reading the volatile field
     * again.
     */
    public static SdkStore getInstance() {
        SdkStore existing = instance;
        if (existing == null) {
            synchronized(instanceLock) {
                existing = instance;
                if (existing == null) {
                    existing = new SdkStore();
                    instance = existing;
                }
            }
        }
        return existing;
    }

    /**
     * Only drops the reference; the next getInstance builds a new store and reloads everything
     * from storage.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * Reads through the preferences helper, not the database, so it has no main-thread check.
     */
    public Object readValue(String section, String key) {
        return storage.getValue(section, key);
    }

    /**
     * Returns the user id held by the preferences helper.
     */
    public String getDeviceId()
    {
        return storage.getStoredUserId();
    }

    public void updatePromotionStatus(String promotionId, String promotionStatus) {

        TimedState promoStatus = new TimedState();

        promoStatus.setState(promotionStatus);

        if (promotionStatus.equals("abbi://maybe")) {
            Long nextTime = FrequencyChecker.getNextTime();
            promoStatus.setTime(nextTime);
        } else {
            promoStatus.setTime(new Date().getTime());
        }

        promotions.put(promotionId, promoStatus);
        SdkLog.debug("updated promotionId: " + promotionId + " promoStatus : " + promoStatus);
        saveMap(userKey, sdkPackageName, "ABBI_SDK_PROMOS", promotions);
    }

    /**
     * Stores a fresh TimedState with only the time set, so any state recorded earlier for this id
     * by updatePromotionStatus is dropped.
     */
    public final void markPromotionShown(String promotionId) {
        TimedState promoStatus = new TimedState();
        promoStatus.setTime(new Date().getTime());
        promotions.put(promotionId, promoStatus);
        saveMap(userKey, sdkPackageName, "ABBI_SDK_PROMOS", promotions);
    }

    /**
     * Increments the count, then marks the promotion shown and restarts its session counter, which
     * takes three saves. Example: a count of 2 becomes 3, and the session counter becomes 0.
     */
    public void recordImpression(String promotionId) {
        int impressionCount = getImpressionCount(promotionId) + 1;
        impressionCounts.put(promotionId, impressionCount);
        saveMap(userKey, sdkPackageName, "ABBI_SDK_PROMOTIONS_IMPRESSION", impressionCounts);

        markPromotionShown(promotionId);
        resetSessionCounter(promotionId);

    }

    /**
     * The count never goes below zero, and an id with no entry is stored with 0. Example: 1
     * becomes 0, and 0 stays 0.
     */
    public void decrementImpressions(String promotionId) {
        int impressionCount = getImpressionCount(promotionId);
        if (impressionCount > 0) {
            impressionCount--;
        } else {
            impressionCount = 0;
        }
        impressionCounts.put(promotionId, impressionCount);
        saveMap(userKey, sdkPackageName, "ABBI_SDK_PROMOTIONS_IMPRESSION", impressionCounts);

    }

    /**
     * Unknown ids count as 0.
     */
    public int getImpressionCount(String promotionId) {
        int impressionCount = 0;
        if (impressionCounts.containsKey(promotionId)) {
            impressionCount =  impressionCounts.get(promotionId);
        }
        return impressionCount;
    }

    /**
     * Only ids already in the map advance, so a promotion takes part only after
     * resetSessionCounter or a load has added it. Replacing the value of an existing key is not a
     * structural change, so the put inside the keySet loop does not throw
     * ConcurrentModificationException.
     */
    public void incrementSessionCounters() {
        for (String promotionId : sessionCounters.keySet()) {
            Integer counter = sessionCounters.get(promotionId);
            if (counter == null) {
                counter = 0;
            }
            sessionCounters.put(promotionId, counter + 1);
        }
        saveMap(userKey, sdkPackageName, "ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER", sessionCounters);

    }

    public final void resetSessionCounter(String promotionId) {
        sessionCounters.put(promotionId, 0);
        saveMap(userKey, sdkPackageName, "ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER", sessionCounters);

    }

    /**
     * Keeps one promotion per group; a later call for the same group replaces the earlier id.
     */
    public void recordPriorityPromotion(String promoGroupId, String promotionId) {
        playedPriorityPromotions.put(promoGroupId, promotionId);
        saveMap(userKey, sdkPackageName, "ABBI_SDK_PRIORITY_LIST_PLAYED_PROMOTIONS", playedPriorityPromotions);
    }

    /**
     * Returns null for an id with no stored state.
     */
    public String getPromotionStatus(String promotionId) {
        String promoStatus = null;
        if (promotions.containsKey(promotionId)) {
            promoStatus = promotions.get(promotionId).getState();
        }
        return promoStatus;
    }

    /**
     * Recomputes the user id and key but leaves the in-memory maps as they are; reloadAll loads
     * them again.
     */
    public void refresh() {
        storage.clearSimulatedDevice();
        userId = storage.getOrCreateUserId();
        updateUserKey();
    }

    /**
     * The load methods add to the existing maps without clearing them, so entries absent from
     * storage stay in memory.
     */
    public void reloadAll() {
        loadPromotions();
        loadImpressions();
        loadSessionCounters();
        loadPriorityList();

    }

    public Map<String, TimedState> getPromotions() {
        return promotions;
    }

    public Map<String, Integer> getSessionCounters() {
        return sessionCounters;
    }

    public Map<String, String> getPlayedPriorityPromotions() {
        return playedPriorityPromotions;
    }

    /**
     * Each stored value is a JSON string that TimedState parses, and non-string values are
     * skipped. An error stops the loop and is logged, leaving the entries read so far in place.
     */
    public final void loadPromotions() {
        try {
            JSONObject data = database.getNestedJsonData(userKey, sdkPackageName, "ABBI_SDK_PROMOS");

            if (data != null) {
                Iterator<?> keys = data.keys();
                while (keys.hasNext()) {
                    String dataKey = (String) keys.next();
                    if (data.opt(dataKey) instanceof String) {
                        JSONObject jsonObject = new JSONObject(data.opt(dataKey).toString());
                        TimedState promoStatus = new TimedState();
                        promoStatus.readFromJson(jsonObject);
                        promotions.put(dataKey, promoStatus);
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.error(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }


    }

    /**
     * Only values that JSON reads as Integer are kept; other number types are skipped.
     */
    public final void loadImpressions() {
        try {
            JSONObject data = database.getNestedJsonData(userKey, sdkPackageName, "ABBI_SDK_PROMOTIONS_IMPRESSION");

            if (data != null) {
                Iterator<?> keys = data.keys();
                while (keys.hasNext()) {
                    String dataKey = (String) keys.next();
                    if (data.opt(dataKey) instanceof Integer) {
                        impressionCounts.put(dataKey, (Integer) data.opt(dataKey));
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.error(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }
    }

    public final void loadSessionCounters() {
        try {
            JSONObject data = database.getNestedJsonData(userKey, sdkPackageName, "ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER");

            if (data != null) {
                Iterator<?> keys = data.keys();
                while (keys.hasNext()) {
                    String dataKey = (String) keys.next();
                    if (data.opt(dataKey) instanceof Integer) {
                        sessionCounters.put(dataKey, (Integer) data.opt(dataKey));
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.error(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }
    }

    /**
     * Only String values are restored.
     */
    public final void loadPriorityList() {
        try {
            JSONObject data = database.getNestedJsonData(userKey, sdkPackageName, "ABBI_SDK_PRIORITY_LIST_PLAYED_PROMOTIONS");

            if (data != null) {
                Iterator<?> keys = data.keys();
                while (keys.hasNext()) {
                    String dataKey = (String) keys.next();
                    if (data.opt(dataKey) instanceof String) {
                        playedPriorityPromotions.put(dataKey, (String) data.opt(dataKey));
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.error(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }
    }

    /**
     * If no user id was stored before, the data under the old user key is copied to the new key in
     * both preferences and the database. If an id already existed, the singleton is dropped and
     * the SDK restarted. This store then keeps its old id and key, and later getInstance calls
     * build a new one.
     */
    public void setUserId(String userId) {
        String oldId =  storage.readPreference( prefsName, "userId");

        storage.setUserId( userId);
        if (TextUtils.isEmpty(oldId)) {
            String oldKey = userKey;
            this.userId = userId;

            updateUserKey();

            if (oldKey != null && userKey != null ) {
                storage.copyAllPreferences(oldKey, userKey);
                database.updateUserDataValue(oldKey, userKey);
            }
        } else {
            instance = null;
            SdkManager.restartSdk(false);
        }
    }

   /**
    * Legacy data is moved out of preferences into the database only when a SynoTorUser entry
    * exists. The preferences are cleared, and only that JSON is written back.
    */
   public final void migrateUser() {
        // userKey stays null when updateUserKey failed, and then there is no section to migrate.
        if (userKey == null) {
            return;
        }

        // The SynoTorUser JSON is read before clearing, because clearPreferences would remove it.
        JSONObject prefs =  storage.getJsonPreference(userKey, "SynoTorUser");
        if (prefs != null) {

            Map<String, ?> allPrefs = storage.getAllPreferences(userKey);
            if (allPrefs != null) {

                database.saveAll(allPrefs, userKey);
                storage.clearPreferences(userKey);
                storage.copyJsonToPreferences(prefs, userKey);
            }
        }
    }


    /**
     * Reads a preference from the current user's section.
     */
    public String readUserPrefString(String key) {
        return storage.readPreference(userKey, key);

    }

    /**
     * Reads from the app-wide section rather than the user's.
     */
    public String readPrefString(String key) {
        return storage.readPreference(prefsName, key);

    }


    public void saveMapForKey(String key, Map values) {
        storage.updateSimulateData(prefsName, key, values);
    }

    /**
     * Writes to the database under the user's key. On the main thread the write is queued through
     * MainThreadExecutor instead of running inline.
     */
    public void saveObjectForUser(final String key, final String dataKey, final Object values) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    SdkStore.getDatabase(SdkStore.this).putValue(SdkStore.getUserKey(SdkStore.this), key, dataKey, values);

                }
            });
        } else {

            database.putValue(userKey, key, dataKey, values);

        }

    }

    /**
     * Same as saveObjectForUser but under the app-wide prefsName.
     */
    public void saveObject(final String key,final String dataKey, final Object values) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    SdkStore.getDatabase(SdkStore.this).putValue(SdkStore.getPrefsName(SdkStore.this), key, dataKey, values);
                }
            });

        } else {
            database.putValue(prefsName, key, dataKey, values);
        }
    }

    public void saveStrings(final String appId, final String key, final String galleryId, final String galleryValue) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    SdkStore.getDatabase(SdkStore.this).saveString(appId, key, galleryId, galleryValue);

                }
            });

        } else {
            database.saveString(appId, key, galleryId, galleryValue);
        }
    }

    /**
     * Writes to preferences, not the database, so it runs inline on any thread.
     */
    public void saveUserString(final String dataKey, final String values) {
        storage.setValue(userKey, dataKey, values);
    }

    public void saveStringValue(final String dataKey, final String galleryValue) {
        storage.setValue(prefsName, dataKey, galleryValue);
    }

    /**
     * Persists a whole map under the given section, key and sub-key. Off the main thread it writes
     * the caller's map directly and synchronously.
     */
    public final void saveMap(final String appId, final String key, final String galleryId, final Map galleryValue) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The queued save gets a copy, since the caller's map keeps changing meanwhile.
            final Map copy = new HashMap(galleryValue);
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    SdkStore.getDatabase(SdkStore.this).putMapValues(appId, key, galleryId, copy);
                }
            });

        } else {
            database.putMapValues(appId, key, galleryId, galleryValue);
        }
    }

    /**
     * Failures are logged rather than thrown; getGroupPromotions reads the same key back.
     */
    public void savePromotionForGroup(Map<String, String> map) {
        try {
            saveMap(userKey, sdkPackageName, "ABBI_SDK_PROMOTION_FOR_GROUP", map);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    public void savePromotionForAbTest(Map<String, String> map) {
        try {
            saveMap(userKey, sdkPackageName, "ABBI_SDK_PROMOTION_FOR_AB_TEST", map);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    public void removeKeys(final Set<String> stateNames) {

        if (Looper.myLooper() == Looper.getMainLooper()) {

            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    SdkStore.getDatabase(SdkStore.this).removeSavedPromotions(stateNames);
                }
            });

        } else {
            database.removeSavedPromotions(stateNames);
        }
    }

    public void removeKey(String key) {
         storage.removeKey(prefsName, key);
    }

    public void saveJson(final JSONObject js) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    SdkStore.getDatabase(SdkStore.this).saveJsonData(js);
                }
            });

        } else {
            database.saveJsonData(js);
        }

    }

    /**
     * Database reads refuse the main thread: they log and return null, so callers must run them on
     * a background thread.
     */
    public Object readData(String propertyId, String dataName) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SdkLog.error("Tried to get data from db on main thread");
            return null;
        }
        return database.getObjectValue(prefsName, propertyId, dataName);
    }

    public Object readUserData(String propertyId, String dataName) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SdkLog.error("Tried to get data from db on main thread");
            return null;
        }
        return database.getObjectValue(userKey, propertyId, dataName);
    }

    public Map<String, String> readAllStrings(String propertyId) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SdkLog.error("Tried to get data from db on main thread");
            return null;
        }
        return database.getPreferenceMap(propertyId);
    }

    public Map<String, ?> readAll(String classKeyName) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SdkLog.error("Tried to get data from db on main thread");
            return null;
        }
        return database.getJsonMap(userKey, classKeyName);
    }
    
    public String readString(String appId) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SdkLog.error("Tried to get data from db on main thread");
            return null;
        }
        return database.getSavedString(appId);
    }

    public String readUserString(String appId, String propertyId) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SdkLog.error("Tried to get data from db on main thread");
            return null;
        }
        return database.getStringValue(userKey, appId, propertyId);
    }


    public String readFromPrefs(String key) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SdkLog.error("Tried to get data from db on main thread");
            return null;
        }
        return database.getPromotionData(key);
    }

    public void writeString(final String key,final String value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    SdkStore.getDatabase(SdkStore.this).updatePromotionOwner(key, value);
                }
            });

        } else {
            database.updatePromotionOwner(key, value);
        }

    }

    /**
     * Returns true on the main thread without asking the database.
     */
    public boolean containsKey(String appId, String key) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SdkLog.error("Tried to get data from db on main thread");
            return true;
        }
        return database.shouldUpdatePromotion(appId, key);
    }


    /**
     * Removes an entry named after the SDK package from the app-wide preferences when one is
     * present.
     */
    public final void migrateLegacyData() {
        if (storage.hasPreference(prefsName, sdkPackageName)) {
            storage.removeKey(prefsName,sdkPackageName );
        }
    }

    /**
     * Builds userId + "__wm__" + CRC32 of the app id and URL-encodes it as UTF-8, so a space in
     * the id becomes '+'. On failure the error is logged and userKey keeps its previous value.
     */
    public final void updateUserKey() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(userId);
            sb.append("__wm__");
            sb.append(Crc32Hasher.computeCrc32(SdkConfig.getAppId()));

            userKey = URLEncoder.encode(sb.toString(), "UTF-8");

        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    public void clearSimulatedGoalNames() {
        storage.removeKey(prefsName, "POWER_MODE_SIMULATE_GOALS_NAMES");
    }


    /**
     * Parses the stored JSON object that maps goal ids to names. Missing or empty text gives an
     * empty map, and non-string values are skipped. A key that is not a number makes Long.valueOf
     * throw, and then null is returned instead of a partial map.
     */
    public HashMap<Long, String> getSimulatedGoalNames() {
       HashMap<Long, String> data = null;

        try {
            HashMap<Long, String> goalsIdsList = new HashMap<>();
            String stringList = storage.readPreference( prefsName, "POWER_MODE_SIMULATE_GOALS_NAMES");

            JSONObject goalsList = null;

            if (!TextUtils.isEmpty(stringList)) {
                goalsList = new JSONObject(stringList);
            }

            if (goalsList != null) {

                Iterator<String> goalsKeys = goalsList.keys();

                while (goalsKeys.hasNext()) {

                    String goalId = null;
                    goalId = goalsKeys.next();

                    if (goalsList.opt(goalId) instanceof String) {
                        String goalName = (String) goalsList.opt(goalId);
                        goalsIdsList.put(Long.valueOf(goalId), goalName);
                    }
                }
            }
            data = goalsIdsList;

        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }

        return data;

    }

    /**
     * Always returns a map: empty when nothing is stored or the read fails, and partial if an
     * error occurs mid-loop.
     */
    public Map<String, String> getAbTestPromotions() {
        Map <String, String>abTestPromotions = new HashMap<>();
        try {
            JSONObject data = database.getNestedJsonData(userKey, sdkPackageName, "ABBI_SDK_PROMOTION_FOR_AB_TEST");

            if (data != null) {
                Iterator<?> keys = data.keys();
                while (keys.hasNext()) {
                    String dataKey = (String) keys.next();
                    if (data.opt(dataKey) instanceof String) {
                        abTestPromotions.put(dataKey, (data.optString(dataKey)));
                    }
                }
            }

        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return abTestPromotions;
    }

    public Map<String, String> getGroupPromotions() {
        Map <String, String>groupTestPromotions = new HashMap<>();
        try {

            JSONObject data = database.getNestedJsonData(userKey, sdkPackageName, "ABBI_SDK_PROMOTION_FOR_GROUP");

            if (data != null) {
                Iterator<?> keys = data.keys();
                while (keys.hasNext()) {
                    String dataKey = (String) keys.next();
                    if (data.opt(dataKey) instanceof String) {
                        groupTestPromotions.put(dataKey, (data.optString(dataKey)));
                    }
                }
            }

        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return groupTestPromotions;
    }

    /**
     * Returns what resolveDeviceId gives, not SdkConfig.getAppId().
     */
    public String getAppId() {
        return storage.resolveDeviceId();
    }

}
