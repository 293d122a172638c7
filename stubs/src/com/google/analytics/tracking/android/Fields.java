/*
 * Stand-in for Google Analytics v3's Fields (com.google.analytics.tracking.android): the names of
 * the hit fields the app sets.
 */
package com.google.analytics.tracking.android;

public final class Fields {

  /** The screen a hit belongs to. */
  public static final String SCREEN_NAME = "&cd";

  private Fields() {
  }
}
