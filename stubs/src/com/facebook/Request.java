/*
 * Stand-in for the Facebook SDK 3 Request (com.facebook): the Graph calls the app makes, answered
 * here. A "me" request answers a user whose id and link are made from the session's token; a
 * status update succeeds. Without an open session both answer the Graph API's error 2500, and a
 * token starting with "revoked" is refused with error 190, as Facebook refuses an invalidated one.
 * The answer is delivered on the main thread, as the SDK's executeAsync does.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

  public interface Callback {
    void onCompleted(Response response);
  }

  public interface GraphUserCallback {
    void onCompleted(GraphUser user, Response response);
  }

  private final Session _session;
  private final Callback _callback;
  private final GraphUserCallback _graphUserCallback;

  private Request(Session session, Callback callback, GraphUserCallback graphUserCallback) {
    _session = session;
    _callback = callback;
    _graphUserCallback = graphUserCallback;
  }

  public static Request newMeRequest(Session session, GraphUserCallback callback) {
    return new Request(session, null, callback);
  }

  /** The message is not kept anywhere. */
  public static Request newStatusUpdateRequest(Session session, String message, Callback callback) {
    return new Request(session, callback, null);
  }

  public final void executeAsync() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        deliver();
      }
    });
  }

  private void deliver() {
    String token = (_session != null && _session.isOpened()) ? _session.getAccessToken() : null;
    FacebookRequestError error = null;
    if (token == null) {
      error = new FacebookRequestError(2500, "OAuthException",
          "An active access token must be used to query information about the current user.");
    } else if (token.startsWith("revoked")) {
      error = new FacebookRequestError(190, "OAuthException",
          "Error validating access token: The session has been invalidated.");
    }
    Response response = new Response(error);
    if (_graphUserCallback != null) {
      _graphUserCallback.onCompleted(error != null ? null : new User(token), response);
    } else if (_callback != null) {
      _callback.onCompleted(response);
    }
  }

  /** The same token always gives the same id. */
  private static final class User implements GraphUser {

    private final String _id;

    User(String token) {
      _id = Long.toString(token.hashCode() & 0xffffffffL);
    }

    @Override
    public String getId() {
      return _id;
    }

    @Override
    public String getLink() {
      return "https://www.facebook.com/" + _id;
    }
  }
}
