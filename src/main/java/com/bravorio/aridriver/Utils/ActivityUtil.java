/*
 * Guards that let UI code touch an activity, its toolbar or a dialog only while the activity is
 * neither finishing nor destroyed.
 */
package com.bravorio.aridriver.Utils;

import android.app.Activity;
import android.app.Dialog;

import com.bravorio.aridriver.AppActivity;

public class ActivityUtil {
    public static boolean activityInForeground(Activity activity){
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isDialogVisible(Dialog dialog){
        return dialog != null && dialog.isShowing();
    }

    public static void setAppActivityToolbarTitle(Activity activity, String title){
        if(activityInForeground(activity)){
            // The cast throws ClassCastException unless the activity is an AppActivity, so callers
            // must pass one.
            AppActivity appActivity = (AppActivity) activity;
            if(appActivity.getSupportActionBar() != null){
                appActivity.getSupportActionBar().setTitle(title);
            }
        }
    }

    public static void dismissDialog(Activity activity, Dialog dialog){
        if(activityInForeground(activity) && isDialogVisible(dialog)){
            dialog.dismiss();
        }
    }
}
