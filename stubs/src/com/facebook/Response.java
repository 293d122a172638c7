/*
 * Stand-in for the Facebook SDK 3 Response (com.facebook): the outcome of a Graph request, which
 * carries an error or none.
 */
package com.facebook;

public class Response {

  private final FacebookRequestError _error;

  Response(FacebookRequestError error) {
    _error = error;
  }

  /** Null when the request succeeded. */
  public final FacebookRequestError getError() {
    return _error;
  }
}
