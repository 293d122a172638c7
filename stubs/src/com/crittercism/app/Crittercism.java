/*
 * Stand-in for the Crittercism crash-reporting agent (com.crittercism.app.Crittercism): the
 * service can't be had here, so initialize only records that the app started it.
 */
package com.crittercism.app;

import android.content.Context;

public class Crittercism {

  private static String appId;

  public static void initialize(Context context, String crittercismAppId) {
    appId = crittercismAppId;
  }

  /** Crashes are reported nowhere, so the user name goes nowhere either. */
  public static void setUsername(String username) {
  }
}
