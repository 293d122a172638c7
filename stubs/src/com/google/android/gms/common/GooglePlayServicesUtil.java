/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common): the
 * device's services are taken as present.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

  public static int isGooglePlayServicesAvailable(Context context) {
    return ConnectionResult.SUCCESS;
  }
}
