/*
 * Handles the fine-location permission for WebViewActivity: initGpsTrackerWithCheck runs
 * initGpsTracker at once when the permission is held and otherwise requests it.
 * onRequestPermissionsResult runs initGpsTracker only when the request with this class's code was
 * granted; a denial does nothing, so the page stays without location.
 */
package com.bravorio.aridriver;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class WebViewActivityPermissionsDispatcher {
  private static final int REQUEST_INITGPSTRACKER = 8;

  private static final String[] PERMISSION_INITGPSTRACKER = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  private WebViewActivityPermissionsDispatcher() {
  }

  static void initGpsTrackerWithCheck(WebViewActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_INITGPSTRACKER)) {
      target.initGpsTracker();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_INITGPSTRACKER, REQUEST_INITGPSTRACKER);
    }
  }

  static void onRequestPermissionsResult(WebViewActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_INITGPSTRACKER:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.initGpsTracker();
        }
        break;
      default:
        break;
    }
  }
}
