/*
 * Stand-in for the Facebook SDK 3 SessionLoginBehavior (com.facebook): how a login is shown. The
 * stand-in Session opens at once, so the value is only kept.
 */
package com.facebook;

public enum SessionLoginBehavior {
  SUPPRESS_SSO
}
