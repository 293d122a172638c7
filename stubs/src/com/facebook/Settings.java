/*
 * Stand-in for the Facebook SDK 3 Settings (com.facebook): keeps the logging behaviours that are
 * added; the stand-in writes no logs.
 */
package com.facebook;

import java.util.HashSet;
import java.util.Set;

public final class Settings {

  private static final Set<LoggingBehavior> _loggingBehaviors = new HashSet<LoggingBehavior>();

  private Settings() {
  }

  public static void addLoggingBehavior(LoggingBehavior behavior) {
    synchronized (_loggingBehaviors) {
      _loggingBehaviors.add(behavior);
    }
  }
}
