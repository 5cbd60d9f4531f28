/*
 * Checks and requests fine location permission. Before Android M, this permission is granted at
 * install time, so the check passes without asking.
 */
package com.belrovan.cube.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public final class PermissionManager {
  private PermissionManager() {throw new AssertionError();}

  public static boolean hasLocationPermission(Context context) {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED;
  }

  public static void requestLocationPermission(Activity activity, int requestId) {
    // The user's answer arrives in the activity's onRequestPermissionsResult callback, tagged with
    // requestId.
    ActivityCompat.requestPermissions(
        activity,
        new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
        requestId);
  }
}
