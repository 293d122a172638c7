/*
 * Stand-in for Google Analytics v3's Tracker (com.google.analytics.tracking.android): keeps the
 * fields set on it; hits are sent nowhere.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

  private final Map<String, String> _fields = new HashMap<String, String>();

  Tracker() {
  }

  /** The value is used by every later hit. */
  public void set(String key, String value) {
    synchronized (_fields) {
      _fields.put(key, value);
    }
  }

  /** The hit is dropped: there is no analytics service. */
  public void send(Map<String, String> params) {
  }
}
