/*
 * Hosts the Flutter app in an Android activity, adding nothing to its base class.
 */
package com.example.ari_cx_lib_mobile_flutter

import io.flutter.embedding.android.FlutterFragmentActivity

class MainActivity : FlutterFragmentActivity()
