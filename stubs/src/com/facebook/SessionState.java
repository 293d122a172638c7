/*
 * Stand-in for the Facebook SDK 3 SessionState (com.facebook): the states a stand-in Session
 * passes through.
 */
package com.facebook;

public enum SessionState {
  CREATED,
  OPENED,
  CLOSED
}
