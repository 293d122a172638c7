/*
 * Stand-in for Google Analytics v3's EasyTracker (com.google.analytics.tracking.android): the
 * app's one tracker.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker extends Tracker {

  private static EasyTracker _instance;

  private EasyTracker() {
  }

  public static synchronized EasyTracker getInstance(Context context) {
    if (_instance == null) {
      _instance = new EasyTracker();
    }
    return _instance;
  }
}
