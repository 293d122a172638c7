/*
 * Stand-in for Google Analytics v3's Log (com.google.analytics.tracking.android): writes to the
 * Android log under the "GAV3" tag.
 */
package com.google.analytics.tracking.android;

public class Log {

  private static final String TAG = "GAV3";

  private Log() {
  }

  public static void e(String msg) {
    android.util.Log.e(TAG, msg);
  }
}
