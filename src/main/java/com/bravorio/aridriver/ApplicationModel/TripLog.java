/*
 * Stores trip log selections in shared preferences, without the KeyStoreAccess encryption that
 * LoginResponse uses.
 */
package com.bravorio.aridriver.ApplicationModel;

import android.content.Context;

import com.bravorio.aridriver.Constant.PrefKey;
import com.bravorio.aridriver.Utils.SharePreferences;

public class TripLog {

    public static String getDefaultTripLogVehicleNo(Context context){
        // Returns "" rather than null when nothing is saved, so callers can compare the result
        // without a null check.
        return SharePreferences.getFromPrefs(context, PrefKey.DEFAULT_TRIPLOG_VEHICLE_NO) != null ? SharePreferences.getFromPrefs(context, PrefKey.DEFAULT_TRIPLOG_VEHICLE_NO) : "";
    }

    public static void setDefaultTripLogVehicleNo(Context context, String vehicleNo){
        SharePreferences.saveToPrefs(context, PrefKey.DEFAULT_TRIPLOG_VEHICLE_NO, vehicleNo);
    }

    public static void setWorkingTripLogId(Context context, String id){
        SharePreferences.saveToPrefs(context,PrefKey.WORKING_TRIPLOG_ID, id );
    }

    public static String getWorkingTripLogId(Context context){
        // Unlike the default vehicle getter, this passes through whatever getFromPrefs returns for
        // a missing key.
        return SharePreferences.getFromPrefs(context, PrefKey.WORKING_TRIPLOG_ID);
    }

    public static void resetForNewTripLogDriver(Context context, String tripLogFringeId) {
        // Clears the saved default vehicle when the logged-in fringe id differs from the trip
        // log's, so another driver's vehicle is not preselected; a null login fringe id leaves it
        // unchanged.
        if( LoginResponse.getFringeId() != null && !LoginResponse.getFringeId().equals(tripLogFringeId) )
            setDefaultTripLogVehicleNo(context,"");
    }
}
