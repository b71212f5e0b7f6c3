/*
 * Builds and shows simple alert dialogs on the given context: one that runs a callback when OK is
 * pressed, and one with a title that the user only acknowledges.
 */
package com.bravorio.aridriver.Utils;

import android.app.AlertDialog;
import android.content.Context;

import com.bravorio.aridriver.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.Callable;

public class UIHelper {

    /**
     * OK runs onOk; Cancel only closes the dialog.
     */
    public static void DisplayOKCancelDialog(Context context, String title, String message, final Callable<Void> onOk) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.Ok, (dialog, which) -> {
                    // The callback's return value is ignored; an exception it throws is recorded
                    // to Crashlytics and not passed on, and the dialog still closes.
                    try {
                        onOk.call();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    public static void DisplayOkTitleAlert(Context context, String title, String message) {
        // A null listener on OK means the button only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.Ok, null)
                .show();
    }
}
