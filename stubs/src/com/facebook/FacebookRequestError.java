/*
 * Stand-in for the Facebook SDK 3 FacebookRequestError (com.facebook): the error a Graph request
 * answers with.
 */
package com.facebook;

public final class FacebookRequestError {

  private final int _errorCode;
  private final String _errorType;
  private final String _errorMessage;

  FacebookRequestError(int errorCode, String errorType, String errorMessage) {
    _errorCode = errorCode;
    _errorType = errorType;
    _errorMessage = errorMessage;
  }

  public int getErrorCode() {
    return _errorCode;
  }

  public String getErrorType() {
    return _errorType;
  }

  public String getErrorMessage() {
    return _errorMessage;
  }
}
