/*
 * Permission checks and the dialog shown after a refusal: hasRequiredPermissions says whether
 * every listed permission is held, and openPermissionDialog explains the refusal and offers the
 * app's settings page, where it can be granted.
 */
package com.bravorio.aridriver.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.bravorio.aridriver.R;

public class Permission {

    public static final String pFineLocation = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Asked for when the resources page opens.
     */
    public static final String[] resourcesPermissions = {pFineLocation};

    /**
     * Stops at the first permission that is not granted; an empty array counts as all granted.
     */
    public static boolean hasRequiredPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Explains a refused permission and offers the app's settings page, where it can be granted.
     */
    public static void openPermissionDialog(final Activity activity, String message) {
        // The package: Uri built from the app's own package name makes the details settings screen
        // open on this app; Cancel only closes the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.Settings, (dialog, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }
}
