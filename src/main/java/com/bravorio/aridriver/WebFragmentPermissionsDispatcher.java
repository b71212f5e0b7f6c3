/*
 * Routes the storage permission for downloads in WebFragment: saveFileWithCheck calls saveFile at
 * once when WRITE_EXTERNAL_STORAGE is held and otherwise asks the fragment to request it.
 * onRequestPermissionsResult, called from the fragment's callback, maps the answer for this
 * request code to saveFile or one of the two denial handlers.
 */
package com.bravorio.aridriver;

import androidx.fragment.app.FragmentActivity;

import permissions.dispatcher.PermissionUtils;

final class WebFragmentPermissionsDispatcher {
  private static final int REQUEST_SAVEFILE = 7;

  private static final String[] PERMISSION_SAVEFILE = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  private WebFragmentPermissionsDispatcher() {
  }

  static void saveFileWithCheck(WebFragment target) {
    FragmentActivity activity = target.getActivity();
    if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_SAVEFILE)) {
      target.saveFile();
    } else {
      target.requestPermissions(PERMISSION_SAVEFILE, REQUEST_SAVEFILE);
    }
  }

  static void onRequestPermissionsResult(WebFragment target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SAVEFILE:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.saveFile();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SAVEFILE)) {
            target.showNeverAskForSaveFile();
          } else {
            target.showDeniedForSaveFile();
          }
        break;
      default:
        // Results for other request codes are ignored.
        break;
    }
  }
}
