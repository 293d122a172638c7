/*
 * Stand-in for the Facebook SDK 3 AccessTokenSource (com.facebook): where a token came from. The
 * app passes null for it, so no sources are listed.
 */
package com.facebook;

public enum AccessTokenSource {
}
