/*
 * Stand-in for Google Analytics v3's MapBuilder (com.google.analytics.tracking.android): builds
 * the fields of one hit.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

  private final Map<String, String> _map = new HashMap<String, String>();

  private MapBuilder() {
  }

  /** A screen view hit; the screen name is the one set on the tracker. */
  public static MapBuilder createAppView() {
    MapBuilder builder = new MapBuilder();
    builder._map.put("&t", "appview");
    return builder;
  }

  public Map<String, String> build() {
    return new HashMap<String, String>(_map);
  }
}
