/*
 * Wraps SharedPreferences for SDK data: a main file kept in a static field, a simulated-device
 * file named from the app id's CRC32, and other files opened by name. String values pass through
 * the Encryptor on write and read, gated on SdkConfig.isVerbose(). Several methods resolve a user
 * or device id by trying keys in a fixed order, falling back to a generated UUID or the platform
 * ANDROID_ID. Methods that open a file by name get the Application from ABBI.getApp() and skip the
 * file access when it is absent; most catch and log errors instead of throwing.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Reads and writes SDK values in SharedPreferences. Values are encrypted and decrypted only when
 * SdkConfig.isVerbose() is true.
 */
public class PreferencesHelper {
    /**
     * Last id resolved by getOrCreateUserId; setUserId compares against it so an unchanged id is
     * not rewritten.
     */
    public String cachedUserId;
    /**
     * Static, so every instance shares the file initPreferences opened last; until then the
     * methods using it skip their work.
     */
    public static SharedPreferences preferences;
    public final Encryptor encryptor;

    public PreferencesHelper() {
        Activity currentActivity = InspectorManager.getInstance().getCurrentActivity();
        encryptor = new Encryptor(currentActivity);
    }

    /**
     * Reads from an already-loaded map such as getAll(); if decryption throws, the raw stored
     * value is returned because the assignment happens only on success.
     */
    public final Object readValue(Map<String, ?> previousConfigurations, String key) {
        Object cacheObject = previousConfigurations.get(key);
        try {
            if (SdkConfig.isVerbose() && cacheObject != null) {
                cacheObject = encryptor.decrypt(cacheObject.toString());
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }

        return cacheObject;
    }

    /**
     * A missing key gives null without reaching the Encryptor; a failed decryption returns the
     * stored text unchanged.
     */
    public final String readString(SharedPreferences preferences, String key) {
        String simulatedUserId = preferences.getString(key, null);
        try {
            if (SdkConfig.isVerbose() && simulatedUserId != null) {
                simulatedUserId = encryptor.decrypt(simulatedUserId);
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return simulatedUserId;
    }

    /**
     * The simulated device id doubles as a preferences file name, and that file is emptied; with
     * no simulated id nothing is cleared.
     */
    public void clearSimulatedDevice() {
        if (!TextUtils.isEmpty(readSimulateValue("POWER_MODE_SIMULATE_DEVICE_ID"))) {
            try {
                Application application = ABBI.getApp();
                if (application != null) {
                    SharedPreferences prefs = application.
                            getSharedPreferences(readSimulateValue("POWER_MODE_SIMULATE_DEVICE_ID"),
                                    Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.clear();
                    editor.apply();
                }
            } catch (Exception e) {
                SdkLog.error("failed to clean simulate sp " + e.getMessage());
            }
        }
    }

    /**
     * Only stages the write, so the caller must apply the editor. A null value, or a null result
     * from encryption, writes nothing and the old value stays.
     */
    public final void putEncryptedString(SharedPreferences.Editor editor, String key, String value) {
        try {
            if (SdkConfig.isVerbose()) {
                value = encryptor.encrypt(value);
            }

            if (value != null) {
                editor.putString(key, value);
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    /**
     * If the Application is unavailable, the static field keeps the file it held before.
     */
    public void initPreferences(String sharedPrefsName) {
        Application application = ABBI.getApp();
        if (application != null) {
            preferences = application.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        }

        // A new, still empty preferences file gets the defaults.
        if (preferences != null && preferences.getAll().isEmpty()) {
            copyPreferences(SdkStore.defaultPrefsName, sharedPrefsName);
        }
    }

    public void removeKey(String prefsName, String keyName) {
        try {
            Application application = ABBI.getApp();
            if (application != null) {
                SharedPreferences prefs = application.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editorRemove = prefs.edit();
                editorRemove.remove(keyName);
                editorRemove.apply();
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    /**
     * Opens the named file, writes through putEncryptedString and applies asynchronously.
     */
    public void setValue(String selectedPrefName, String key, String value) {
        Application application = ABBI.getApp();
        if (application != null) {
            SharedPreferences prefs = application.getSharedPreferences(selectedPrefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            putEncryptedString(editor, key, value);
            editor.apply();
        }
    }

    /**
     * Keys become strings via toString and the whole map is stored as one JSON string under key,
     * encrypted like any other value; a null map writes nothing.
     */
    public void updateSimulateData(String prefsName, String key, Map data) {
        try {
            JSONObject json = new JSONObject();
            if (data != null) {
                for (Object dataKey : data.keySet()) {
                    json.put(dataKey.toString(), data.get(dataKey));
                }
                setValue(prefsName, key, json.toString());
            }

        } catch (Exception e) {
            SdkLog.error("failed to update simulate data " + e.getMessage());
        }
    }

    /**
     * Each entry is written as text via optString without encryption, so numbers and booleans
     * become strings; keys not in the JSON stay untouched.
     */
    public void copyJsonToPreferences(JSONObject jsonObject, String prefsName) {
        try {
            Application application = ABBI.getApp();
            if (application != null) {
                SharedPreferences prefs = application.
                        getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    editor.putString(key, jsonObject.optString(key));
                }

                editor.apply();
            }
        } catch (Exception e) {
            SdkLog.error("failed to copySharedPreferences " + e.getMessage());
        }
    }

    /**
     * Order is simulated device id, then userId, then uuid; only when all are missing is a
     * "default_"-prefixed random UUID made and stored under both uuid and deviceId. With
     * preferences null, the last cached id, possibly null, is returned.
     */
    public String getOrCreateUserId() {
        if (preferences != null) {
            if (!TextUtils.isEmpty(readSimulateValue("POWER_MODE_SIMULATE_DEVICE_ID"))) {
                cachedUserId = readSimulateValue("POWER_MODE_SIMULATE_DEVICE_ID");
            } else {
                if (preferences.contains("userId")) {
                    cachedUserId = readString(preferences, "userId");
                } else if (preferences.contains("uuid")) {
                    cachedUserId = readString(preferences, "uuid");
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    cachedUserId = "default_" + UUID.randomUUID().toString();

                    putEncryptedString(editor, "uuid", cachedUserId);
                    putEncryptedString(editor, "deviceId", cachedUserId);
                    editor.apply();
                }
            }
        }

        return cachedUserId;
    }

    /**
     * Copying must come before the clears or the old file's values would be lost; the source is
     * the file named after the stored identifier.
     */
    public void migrateLegacyPreferences(String currentPrefs) {
        copyPreferences(getStoredIdentifier(), currentPrefs);
        clearPreferences(getStoredIdentifier());
        clearPreferences(SdkStore.defaultPrefsName);
    }

    public String getStoredUserId() {
        return (preferences != null) ? readString(preferences, "userId") : null;
    }

    public void clearPreferences(String preferencesName) {
        try {
            Application application = ABBI.getApp();
            if (application != null) {
                SharedPreferences preferences = application.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.clear();
                    editor.apply();
                }
            }
        } catch (Exception e) {
            SdkLog.error("failed to clear SP " + e.getMessage());
        }

    }

    /**
     * Returns the raw stored value without decryption; null for a missing key, an absent
     * Application or an error.
     */
    public Object getStoredObject(String preferencesName, String key) {
        try {
            Application application = ABBI.getApp();

            if (application != null) {
                SharedPreferences preferences = application.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

                if (preferences.contains(key))
                    return preferences.getAll().get(key);
            }
        } catch (Exception e) {
            SdkLog.error(String.format("Failed to get object : %s : %s , %s ", preferencesName, key, e.getMessage()));
        }
        return null;
    }

    /**
     * Reads the default file, not the main one: simulated device id, then userId, then uuid; null
     * if none is found.
     */
    public String getStoredIdentifier() {
        Application application = ABBI.getApp();
        if (application != null) {
            SharedPreferences previousSP = application.
                    getSharedPreferences(SdkStore.defaultPrefsName, Context.MODE_PRIVATE);

            if (previousSP != null) {
                if (!TextUtils.isEmpty(readSimulateValue("POWER_MODE_SIMULATE_DEVICE_ID"))) {
                    return readSimulateValue("POWER_MODE_SIMULATE_DEVICE_ID");
                } else if (previousSP.contains("userId")) {
                    return readString(previousSP, "userId");
                } else if (previousSP.contains("uuid")) {
                    return readString(previousSP, "uuid");
                }
            }
        }
        return null;
    }

    public final void copyPreferences(String fromPreferences, String toPreferences) {
        try {
            // Null or empty names skip the copy.
            if (!TextUtils.isEmpty(fromPreferences) && !TextUtils.isEmpty(toPreferences)) {
                copyAllPreferences(fromPreferences, toPreferences);
            }
        } catch (Exception e) {
            SdkLog.error("failed to copy old shared preferences " + e.getMessage());
        }
    }


    /**
     * Only String values are copied, exactly as stored, so encrypted text stays encrypted; ints,
     * booleans, floats, longs and string sets are dropped. The target is not cleared, so
     * same-named keys are overwritten and others kept.
     */
    public void copyAllPreferences(String fromPreferences, String toPreferences) {
        try {
            Application application = ABBI.getApp();
            if (application != null) {
                SharedPreferences oldPreferences = application.getSharedPreferences(fromPreferences, Context.MODE_PRIVATE);
                if (oldPreferences != null && !oldPreferences.getAll().isEmpty()) {
                    SharedPreferences newPreferences = application.getSharedPreferences(toPreferences
                            , Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = newPreferences.edit();

                    for (Map.Entry<String, ?> entry : oldPreferences.getAll().entrySet()) {
                        Object value = entry.getValue();
                        String key = entry.getKey();
                        if (value instanceof String) {
                            editor.putString(key, (String) value);
                        }
                    }
                    editor.apply();
                }
            }
        } catch (Exception e) {
            SdkLog.error("failed to copySharedPreferences " + e.getMessage());
        }
    }

    public Map<String, ?> getAllPreferences(String prefsToGet) {
        try {
            Application application = ABBI.getApp();
            if (application != null) {
                SharedPreferences prefs = application.getSharedPreferences(prefsToGet, Context.MODE_PRIVATE);
                // Returns null rather than an empty map when the file has no entries.
                if (prefs != null && !prefs.getAll().isEmpty()) {
                    return prefs.getAll();
                }
            }
        } catch (Exception e) {
            SdkLog.error("failed to getSharedPreferencesToCopyFrom " + e.getMessage());
        }

        return null;
    }

    /**
     * Order is userId, then deviceId, then ANDROID_ID; unlike getOrCreateUserId it ignores uuid
     * and the simulated id and stores nothing.
     */
    public String resolveDeviceId() {
        String uuid = null;
        try {
            if (preferences == null) {
                return null;
            } else if (preferences.contains("userId")) {
                uuid = readString(preferences, "userId");
            } else if (preferences.contains("deviceId")) {
                uuid = readString(preferences, "deviceId");
            } else {
                Application application = ABBI.getApp();
                if (application != null) {
                    uuid = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            }
        } catch (Exception e) {
            SdkLog.error("failed to update device id " + e.getMessage());
        }

        return uuid;
    }

    public final String readSimulateValue(String key) {
        // Each app id gets its own simulated-device file: the default name, "__wm__", then the
        // CRC32 of the app id.
        String prefName = SdkStore.defaultPrefsName + "__wm__" + Crc32Hasher.computeCrc32(SdkConfig.getAppId());
        String value = readPreference(prefName, key);
        return value;
    }

    /**
     * Null for a null file name or a missing key; an absent Application, a non-string value or
     * unparsable text yields an empty JSONObject instead.
     */
    public JSONObject getJsonPreference(String preferencesName, String key) {
        JSONObject jsonPreference;
        if (preferencesName == null) {
            return null;
        }
        jsonPreference = new JSONObject();
        try {
            Application application = ABBI.getApp();
            if (application != null) {
                SharedPreferences preferences = application.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
                if (preferences.contains(key)) {
                    Object prefsValue = readValue(preferences.getAll(), key);
                    if (prefsValue instanceof String) {
                        jsonPreference = new JSONObject((String) prefsValue);
                    }
                } else return null;
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }

        return jsonPreference;
    }

    public String readPreference(String preferencesName, String key) {
        Application application = ABBI.getApp();
        SharedPreferences preferences = null;

        if (application != null) {
            preferences = application.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        }

        return preferences != null ? readString(preferences, key) : null;
    }

    public void setUserId(String userId) {
        try {
            // Writes only when the main file is open, no simulated device is active, and the id is
            // non-empty and differs from cachedUserId. cachedUserId is not updated here; the next
            // getOrCreateUserId reads the new userId because it outranks uuid.
            if (preferences != null && TextUtils.isEmpty(readSimulateValue("POWER_MODE_SIMULATE_DEVICE_ID")) && !TextUtils.isEmpty(userId) && !userId.equals(cachedUserId)) {
                SdkLog.debug("set new user id " + userId);
                SharedPreferences.Editor editor = preferences.edit();
                putEncryptedString(editor, "userId", userId);
                editor.apply();
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    /**
     * False for a null name, an absent Application or an error.
     */
    public boolean hasPreference(String preferencesName, String key) {
        try {
            Application application = ABBI.getApp();

            if (preferencesName != null && application != null) {
                SharedPreferences preferences = application.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
                return preferences.contains(key);
            }
        } catch (Exception e) {
            SdkLog.error("failed to check " + e.getMessage());
        }

        return false;
    }
}
