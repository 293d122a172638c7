/*
 * Stand-in for the Facebook SDK 3 LoggingBehavior (com.facebook): what the SDK may write to its
 * logs.
 */
package com.facebook;

public enum LoggingBehavior {
  INCLUDE_ACCESS_TOKENS
}
