/*
 * Stand-in for the Facebook SDK 3 AccessToken (com.facebook): wraps a token string that was
 * stored earlier, so a Session can be opened with it.
 */
package com.facebook;

import java.util.Date;
import java.util.List;

public final class AccessToken {

  /** The token string the session is opened with. */
  final String _token;

  private AccessToken(String token) {
    _token = token;
  }

  /** Only the token string is kept; the dates, source and permissions are not used. */
  public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
      Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions) {
    return new AccessToken(accessToken);
  }
}
