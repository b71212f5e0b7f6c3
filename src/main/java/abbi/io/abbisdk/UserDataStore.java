/*
 * Persists SDK user data in a lazily opened Room database, encrypting most values with an
 * Encryptor. Three stores are used: tracking rows read and written by key through trackingInfoDao,
 * per-user JSON records addressed by user id and name through userDataDao, and grouped key/value
 * pairs through savedValueDao. JSON writes are read-modify-write: the record is loaded, decrypted
 * if flagged, changed, then re-encrypted and upserted. Most methods log failures and return null
 * or do nothing instead of throwing; saveString falls back to an in-memory map that getSavedString
 * consults when the database yields nothing.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.db.WMDatabase;

import android.content.Context;
import android.text.TextUtils;

import androidx.room.Room;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class UserDataStore {

	/**
	 * Null until getDatabase first succeeds; any method may open it.
	 */
	public WMDatabase database;
	/**
	 * Holds plain values that saveString could not persist; nothing here is written to disk.
	 */
	public final Map<String, String> memoryCache = new HashMap<>();
	public final Encryptor cipher;

	public UserDataStore(Context applicationContext) {
		cipher = new Encryptor(applicationContext);
	}

	/**
	 * Keeps retrying on each call while the app context is missing or building fails; the
	 * destructive migration fallback drops stored data when the schema version changes without a
	 * migration.
	 */
	public final WMDatabase getDatabase() {
		if (database == null) {
			try {
				Context context = ViewUtils.getAppContext();
				if (context != null) {
					database = Room.databaseBuilder(context, WMDatabase.class, "synotor")
							.fallbackToDestructiveMigration().build();
				}
			} catch (Exception ex) {
				SdkLog.error(ex.getMessage());
			}
		}
		return database;
	}

	/**
	 * The first row for the key wins; a missing row, a decrypt failure or a missing database fall
	 * through to the memory cache.
	 */
	public String getSavedString(String key) {
		WMDatabase database = getDatabase();
		String value = null;
		if (database != null) {
			try {
				TrackingInfo trackingInfo = null;
				List<TrackingInfo> idResults = database.trackingInfoDao().getByKey(key);
				if (idResults.size() > 0) {
					trackingInfo = idResults.get(0);
				}
				if (trackingInfo != null) {
					value = cipher.decrypt(trackingInfo.getDetail());
				}
			} catch (Exception ex) {
				SdkLog.error(ex.getMessage());
			}
		}
		if (value == null && memoryCache.containsKey(key)) {
			value = memoryCache.get(key);
		}
		return value;
	}

	/**
	 * Decrypts only when the record is flagged encrypted; empty data or invalid JSON both give
	 * null.
	 */
	public final JSONObject readJsonData(UserDataRecord wmRecord) {
		if (wmRecord != null) {
			try {
				String json =  wmRecord.isEncrypted() ? cipher.decrypt(wmRecord.getData()) :
						wmRecord.getData();
				if (!TextUtils.isEmpty(json)) {
					return new JSONObject(json);
				}
			} catch (Exception ex) {
				SdkLog.error("failed to get data " + ex.getMessage());
			}
		}
		return null;
	}

	public JSONObject getJsonData(String userId, String spName) {

		try {
			UserDataRecord wmRecord = queryUserData(userId, spName);
			if (wmRecord != null) {
				return readJsonData(wmRecord);
			}
		} catch (Exception ex) {
			SdkLog.error("failed to get data " + ex.getMessage());
		}
		return null;
	}

	/**
	 * The key's value must itself be JSON text: {"k":"{\"a\":1}"} with key "k" yields {"a":1}; a
	 * missing or empty value yields null.
	 */
	public JSONObject getNestedJsonData(String userId, String spName, String key) {
		try {
			UserDataRecord wmRecord = queryUserData(userId, spName);
			JSONObject jsonObject = null;
			if (wmRecord != null) {
				jsonObject = readJsonData(wmRecord);
			}
			if (jsonObject != null) {
				String value = jsonObject.optString(key, "");
				if (!TextUtils.isEmpty(value)) {
					return new JSONObject(value);
				}
			}
		} catch (Exception ex) {

			SdkLog.error(String.format("Failed to load data from shared preferences : %s", ex.getMessage()));
		}
		return null;
	}

	/**
	 * If encryption returns null the record keeps its previous data but is still upserted.
	 */
	public final void writeJsonData(UserDataRecord wmRecord, JSONObject data) {
		try {
			WMDatabase database = getDatabase();
			if (database != null) {
				if (wmRecord.isEncrypted()) {
					String newData = cipher.encrypt(data.toString());
					if(newData != null) {
						wmRecord.setData(newData);
					}
				} else {
					wmRecord.setData(data.toString());
				}
				database.userDataDao().upsert(wmRecord);
			}
		} catch (Exception ex) {
			SdkLog.error("failed to dave data " + ex.getMessage());
		}
	}

	/**
	 * Creates a new record with empty data when none exists for this user and name, taking its
	 * last constructor argument from SdkConfig.isVerbose().
	 */
	public void putValue(String userId, String spName, String key, Object value) {
		try {
			UserDataRecord wmRecord = queryUserData(userId, spName);

			if (wmRecord == null) {
				wmRecord = new UserDataRecord(spName, userId, "", SdkConfig.isVerbose());
			}

			JSONObject jsonObject = readJsonData(wmRecord);
			if (jsonObject == null) {
				jsonObject = new JSONObject();
			}
			jsonObject.put(key, value);
			writeJsonData(wmRecord, jsonObject);


		} catch (Exception e) {

			SdkLog.error("something went wrong. spName: %s. key: %s. value: %s error: %s", spName, key, value, e.getMessage());
		}
	}

	/**
	 * Synchronized so the look-up and the insert or update for one key cannot interleave with
	 * other synchronized writers of this store.
	 */
	public synchronized void saveString(String saveKey, String trigger, String category, String value) {
		try {
			WMDatabase database = getDatabase();
			String encrypted = cipher.encrypt(value);
			if (encrypted != null && database != null) {
				List<TrackingInfo> idResults = database.trackingInfoDao().getByKey(saveKey);
				TrackingInfo trackingInfo = null;
				if (idResults.size() > 0) {
					trackingInfo = idResults.get(0);
				}
				if (trackingInfo == null) {
					database.trackingInfoDao().insert(new TrackingInfo(saveKey, trigger, category, encrypted));
				} else {
					// A null trigger becomes "-1" only on update; a new row stores the trigger as
					// passed.
					if (trigger == null) {
						trigger = "-1";
					}
					trackingInfo.setTrigger(trigger);
					trackingInfo.setDetail(encrypted);
					database.trackingInfoDao().update(trackingInfo);
				}
			} else {
				// Reached when encryption fails or no database is open; the value is kept
				// unencrypted in memory only.
				memoryCache.put(saveKey, value);
			}
		} catch (Exception ex) {
			SdkLog.error(ex.getMessage());
		}
	}

	/**
	 * Merges items into the nested JSON object stored as a string under key, so existing entries
	 * survive unless overwritten.
	 */
	public void putMapValues(String userId, String spName, String key, Map items) {

		try {

			UserDataRecord wmRecord = queryUserData(userId, spName);

			if (wmRecord == null) {
				wmRecord = new UserDataRecord(spName, userId, "", SdkConfig.isVerbose());

			}

			JSONObject jsonObject = readJsonData(wmRecord);

			if (jsonObject == null) {
				jsonObject = new JSONObject();
			}

			JSONObject itemsToSave =  new JSONObject();

			try {
				if (jsonObject.opt(key) != null) {
					// If the stored value is not valid JSON the error is logged and merging starts
					// from an empty object, dropping the old entries on write.
					itemsToSave = new JSONObject(jsonObject.opt(key).toString());
				}
			} catch (Exception ex) {
				SdkLog.error("failed to create json " + ex.getMessage());
			}

			if (items != null) {
				// Under the promotions key only TimedState values are kept, each stored as its
				// JSON text; other values are skipped.
				if (key.equals("ABBI_SDK_PROMOS")) {
					for (Object item : items.keySet()) {
						if (items.get(item) instanceof TimedState) {
							itemsToSave.put(item.toString(), ((TimedState) items.get(item)).toJson().toString());
						}
					}
				} else {
					for (Object item : items.keySet()) {
						itemsToSave.put(item.toString(), items.get(item));
					}
				}
				jsonObject.put(key, itemsToSave.toString());
			} else {
				// Putting null with org.json removes the key, so a null map deletes the entry.
				jsonObject.put(key, null);
			}

			writeJsonData(wmRecord, jsonObject);

		} catch (Exception e) {

			SdkLog.error("something went wrong. spName: %s. key: %s. value: %s error: %s", spName, key, items, e.getMessage());

		}

	}

	/**
	 * Stores data unencrypted as given, with a plain insert rather than an upsert.
	 */
	public void insertData(String key, String data, boolean sync, String userId) {
		try {
			WMDatabase database = getDatabase();
			if (database != null) {
				UserDataRecord wmRecord = new UserDataRecord(key, userId, data, sync);
				database.userDataDao().insert(wmRecord);
			}

		} catch (Exception ex) {
			SdkLog.error("failed to insert and save data " + ex.getMessage());
		}

	}

	public void saveAll(Map<String, ?> prefsMap, String userId) {
		for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {

			String key = entry.getKey();
			// The "SynoTorUser" entry is skipped, and only string values are copied over.
			if (!"SynoTorUser".equals(key)) {
				Object rawValue = entry.getValue();
				if (rawValue instanceof String) {
					String data = (String) rawValue;
					// Each string preference becomes its own record, named by its preference key.
					insertData(key, data, SdkConfig.isVerbose(), userId);

				}
			}
		}
	}

	/**
	 * The clean-up is handed to MainThreadExecutor, and the set is copied when the task runs, not
	 * when this is called.
	 */
	public void removeSavedPromotions(final Set<String> availablePromotions) {
		MainThreadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					WMDatabase database = getDatabase();
					if (database != null) {
						database.trackingInfoDao().cleanSavedPromotions(new ArrayList(availablePromotions));
					}
				} catch (Exception ex) {
					SdkLog.error("failed to cleanSavedPromotions " + ex.getMessage());
				}
			}
		});
	}

	/**
	 * Replaces all saved values: everything is deleted first, then each second-level pair is
	 * inserted encrypted; {"g":{"a":"1"}} gives one row ("g", "a", encrypted "1"), and top-level
	 * values that are not objects are skipped.
	 */
	public synchronized void saveJsonData(JSONObject data) {

		try {
			WMDatabase database = getDatabase();
			if (database != null) {
				database.savedValueDao().deleteAll();
				Iterator<?> keys = data.keys();

				while (keys.hasNext()) {
					String key = (String) keys.next();
					JSONObject innerObject = data.optJSONObject(key);
					if (innerObject != null) {
						Iterator<?> KeysInner = innerObject.keys();
						while (KeysInner.hasNext()) {
							String keyInner = (String) KeysInner.next();
							String rawValue = innerObject.optString(keyInner);
							SavedValue savedValue = new SavedValue(key, keyInner, cipher.encrypt(rawValue));
							database.savedValueDao().insert(savedValue);

						}
					}

				}
			}

		} catch (Exception ex) {
			SdkLog.error(ex.getMessage());
		}
	}

	/**
	 * Missing keys and empty-string values both return null.
	 */
	public Object getObjectValue(String userId, String spName, String key) {
		try {
			JSONObject jsonObject = getJsonData(userId, spName);
			if (jsonObject != null && !TextUtils.isEmpty(jsonObject.optString(key))) {
				return jsonObject.opt(key);
			}
		} catch (Exception e) {
			SdkLog.error(String.format("Failed to get object : %s : %s , %s ", spName, key, e.getMessage()));
		}
		return null;
	}

	public String getPromotionData(String key) {
		WMDatabase database = getDatabase();

		if (database != null) {
			return database.trackingInfoDao().getPromotionData(key);

		}
		return null;
	}

	/**
	 * Returns a shallow copy of the record's top-level entries, or null when there is no record or
	 * its JSON cannot be read.
	 */
	public Map<String, ?> getJsonMap(String userId, String spName) {
		try {

			HashMap newMap = new HashMap();
			JSONObject jsonObject = getJsonData(userId, spName);
			if (jsonObject != null) {
				Iterator<?> iterator = jsonObject.keys();

				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					newMap.put(key, jsonObject.opt(key));
				}
				return newMap;
			}
		} catch (Exception ex) {
			SdkLog.error(ex.getMessage());
		}

		return null;
	}

	public final UserDataRecord queryUserData(String userId, String spName) {
		try {
			WMDatabase database = getDatabase();
			if (database != null) {
				return database.userDataDao().getRecord(spName, userId);
			}
		} catch (Exception ex) {
			SdkLog.error("failed to getWMUserDataObject " + ex.getMessage());
		}
		return null;
	}

	public String getStringValue(String userId, String spName, String key) {
		try {
			JSONObject jsonObject = getJsonData(userId, spName);
			if (jsonObject != null && !TextUtils.isEmpty(jsonObject.optString(key))) {
				return jsonObject.optString(key);
			}
		} catch (Exception e) {
			SdkLog.error(String.format("Failed to get object : %s : %s , %s ", spName, key, e.getMessage()));
		}
		return null;
	}

	/**
	 * Reads back the pairs saveJsonData stored under this group key, decrypted; returns null, not
	 * an empty map, when there are none.
	 */
	public Map<String, String> getPreferenceMap(String key) {
		Map<String, String> values = null;
		WMDatabase database = getDatabase();
		if (database != null) {
			try {
				List<SavedValue> savedValues = database.savedValueDao().getValues(key);
				if (savedValues != null && !savedValues.isEmpty()) {
					values = new HashMap<String, String>();
					for (SavedValue value : savedValues) {
						String cVal = cipher.decrypt(value.getValue());
						values.put(value.getKey(), cVal);
					}
				}
			} catch (Exception ex) {
				SdkLog.error(ex.getMessage());

			}
		}
		return values;
	}


	/**
	 * Not wrapped in a try, so database errors reach the caller. Saved "3" with trigger "3" gives
	 * false, with "5" gives true, with "-1" gives false; a missing row or saved "-1" always gives
	 * true. triggerString must be non-null when a saved value other than "-1" exists.
	 */
	public boolean shouldUpdatePromotion(String promotionName, String triggerString) {
		WMDatabase database = getDatabase();
		if (database == null) {
			return true;
		}
		TrackingInfo trackingInfo = null;
		List<TrackingInfo> idResults = database.trackingInfoDao().getByKey(promotionName);
		if (idResults.size() > 0) {
			trackingInfo = idResults.get(0);
		}
		String savedTrigger = null;
		if (trackingInfo != null) {
			savedTrigger = trackingInfo.getValue();
		}
		return savedTrigger == null || savedTrigger.equals("-1") || (!savedTrigger.equals(triggerString) && !triggerString.equals("-1"));
	}

	/**
	 * Sets the row's category to the owner; does nothing when no row has that key.
	 */
	public synchronized void updatePromotionOwner(String saveKey, String owner) {
		try {
			WMDatabase database = getDatabase();
			if (database != null) {
				TrackingInfo trackingInfo = null;
				List<TrackingInfo> idResults = database.trackingInfoDao().getByKey(saveKey);
				if (idResults.size() > 0) {
					trackingInfo = idResults.get(0);
				}
				if (trackingInfo != null) {
					trackingInfo.setCategory(owner);
					database.trackingInfoDao().update(trackingInfo);
				}
			}
		} catch (Exception ex) {
			SdkLog.error(ex.getMessage());
		}
	}

	/**
	 * Updates every record with this name across all users; errors are not caught here.
	 */
	public void updateUserDataValue(String spName, String value) {
		WMDatabase database = getDatabase();
		if (database != null) {

			List<UserDataRecord> wmRecordList = database.userDataDao().getRecords(spName);
			if (wmRecordList != null) {
				for (UserDataRecord wmRecord : wmRecordList) {
					wmRecord.setValue(value);
					database.userDataDao().update(wmRecord);
				}
			}
		}

	}
}
