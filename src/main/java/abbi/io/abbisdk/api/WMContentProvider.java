/*
 * A ContentProvider that stores string key/value entries in a Room database named "synotorGlobal"
 * through WmDataDao. onCreate builds the database from the application context, or from the
 * current activity when no app is set. If neither exists the DAO stays null and every operation
 * does nothing, returning null or 0. insert adds one entry per ContentValues pair, update
 * overwrites only keys that already exist, query hands only the selection string to the DAO, and
 * delete and getType do nothing.
 */
package abbi.io.abbisdk.api;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.InspectorManager;
import abbi.io.abbisdk.SynoTorLog;
import abbi.io.abbisdk.WmDataDao;
import abbi.io.abbisdk.WmDataEntry;
import abbi.io.abbisdk.db.WMGlobalDatabase;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.room.Room;

import java.util.Set;

public class WMContentProvider extends ContentProvider {
    public static final String BASE_PATH = "wmData";
    public static final String AUTHORITY_SUFFIX = ".abbi.io.abbisdk.api.WMContentProvider";

    /**
     * The authority repeats the package prefix, giving
     * "abbi.io.abbisdk.abbi.io.abbisdk.api.WMContentProvider".
     */
    public static final String AUTHORITY = "abbi.io.abbisdk"+AUTHORITY_SUFFIX;
    public static final Uri CONTENT_URI = createContentUri(AUTHORITY);
    private WmDataDao mWmDataDao;
    private static final String DBNAME = "synotorGlobal";

    public static Uri createContentUri(String authority) {
        return Uri.parse("content://" + authority + "/" + BASE_PATH);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Always returns null, even after a successful insert; errors are logged.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            if (values != null && mWmDataDao != null) {
                Set<String> keys = values.keySet();
                for (String key : keys) {
                    WmDataEntry wmp = new WmDataEntry(key, values.getAsString(key));
                    mWmDataDao.insert(wmp);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to insert value " + e.getMessage());
        }

        return null;
    }

    /**
     * Returns true even when no context is found and the DAO was not created.
     */
    @Override
    public boolean onCreate() {
        Context context;
        Application app = ABBI.getApp();
        if (app != null) {
            context = app.getApplicationContext();
        } else {
            context = InspectorManager.getInstance().getCurrentActivity();
        }

        if (context != null) {
            WMGlobalDatabase mWMGDatabase = Room.databaseBuilder(context, WMGlobalDatabase.class, DBNAME).build();
            mWmDataDao = mWMGDatabase.wmDataDao();
        }
        return true;
    }

    /**
     * The uri, projection, selection arguments and sort order are ignored.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mWmDataDao != null ? mWmDataDao.query(selection) : null;
    }

    /**
     * Returns how many of the given keys already existed and were overwritten; keys without an
     * entry are skipped rather than inserted.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updated = 0;
        try {
            if (values != null && mWmDataDao != null) {
                Set<String> keys = values.keySet();
                for (String key : keys) {
                    WmDataEntry wmData = mWmDataDao.findByKey(key);
                    if (wmData != null) {
                        wmData.setValue(values.getAsString(key));
                        mWmDataDao.update(wmData);
                        updated++;
                    }
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to update value " + e.getMessage());
        }

        return updated;
    }
}
