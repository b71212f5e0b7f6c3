package com.bravorio.aridriver.ApplicationModel;

import android.content.Context;

import com.bravorio.aridriver.Utils.SharePreferences;

public class TripLog {

    /**
     * Returns an empty string instead of null when no default vehicle has been saved.
     */
    public static String getDefaultTripLogVehicleNo(Context key){
        return SharePreferences.getFromPrefs(key, "__DEFAULTTRIPLOGVEHICLENO__") != null ? SharePreferences.getFromPrefs(key, "__DEFAULTTRIPLOGVEHICLENO__") : "";
    }

    public static void setDefaultTripLogVehicleNo(Context context, String vehicleNo){
        SharePreferences.saveToPrefs(context, "__DEFAULTTRIPLOGVEHICLENO__", vehicleNo);
    }

    public static void setWorkingTripLogId(Context context, String id){
        SharePreferences.saveToPrefs(context,"__WORKINGTRIPLOGID__", id );
    }

    public static String getWorkingTripLogId(Context context){
        return SharePreferences.getFromPrefs(context, "__WORKINGTRIPLOGID__");
    }

    /**
     * When a different fringe ID is logged in, the saved default vehicle is cleared so it is not
     * carried over to another driver. Nothing changes when no fringe ID is loaded.
     */
    public static void resetForNewTripLogDriver(Context context, String tripLogFringeId) {
        if( LoginResponse.getFringeId() != null && !LoginResponse.getFringeId().equals(tripLogFringeId) )
            setDefaultTripLogVehicleNo(context,"");
    }
}
