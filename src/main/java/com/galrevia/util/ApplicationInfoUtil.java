/*
 * Reads the running app's own version name and version code from the package manager, and returns
 * a fixed default when the package lookup throws NameNotFoundException.
 */
package com.galrevia.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ApplicationInfoUtil {
  
  private ApplicationInfoUtil() {
  }
  
  public static String getVersionName(Context context) {
    // This value is returned only when the lookup below fails.
    String versionName = "1.0.0";
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      versionName = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }
    return versionName;
  }

  public static int getVersionCode(Context context) {
    // This value is returned as-is if the package lookup fails.
    int versionCode = 1;
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      versionCode = info.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
    }
    return versionCode;
  }
}
