/*
 * Stand-in for the Facebook SDK 3 Session (com.facebook): no login is shown. openForPublish opens
 * the session at once with a token it issues ("fb-" and a random part), and
 * openActiveSessionWithAccessToken opens one with the given token. Every state change is
 * reported to the added callbacks on the main thread, as the SDK does.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

  /** Told of each state change of the session it was added to. */
  public interface StatusCallback {
    void call(Session session, SessionState state, Exception exception);
  }

  /**
   * What openForPublish is asked for. Only the callback is used: the stand-in needs no
   * permissions and shows no login.
   */
  public static final class OpenRequest {

    private StatusCallback _callback;

    public OpenRequest(Fragment fragment) {
    }

    public final OpenRequest setCallback(StatusCallback statusCallback) {
      _callback = statusCallback;
      return this;
    }

    public final OpenRequest setPermissions(List<String> permissions) {
      return this;
    }

    public final OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
      return this;
    }
  }

  private static volatile Session _activeSession;

  private final List<StatusCallback> _callbacks = new ArrayList<StatusCallback>();
  private volatile SessionState _state = SessionState.CREATED;
  private volatile String _accessToken;

  public Session(Context currentContext) {
  }

  public static final Session getActiveSession() {
    return _activeSession;
  }

  public static final void setActiveSession(Session session) {
    _activeSession = session;
  }

  /** Nothing is saved: the stand-in's sessions are not restored. */
  public static final void saveSession(Session session, Bundle bundle) {
  }

  /** Makes a new active session, opened with the given token. */
  public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken,
      StatusCallback callback) {
    Session session = new Session(context);
    setActiveSession(session);
    session.addCallback(callback);
    session.changeState(SessionState.OPENED, accessToken._token);
    return session;
  }

  /** Opens at once with a newly issued token. */
  public final void openForPublish(OpenRequest openRequest) {
    addCallback(openRequest._callback);
    changeState(SessionState.OPENED, "fb-" + UUID.randomUUID().toString().replace("-", ""));
  }

  /** No login activity is started, so no result belongs to the session. */
  public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode,
      Intent data) {
    return false;
  }

  /** A callback that is already added is not added twice. */
  public final void addCallback(StatusCallback callback) {
    synchronized (_callbacks) {
      if (callback != null && !_callbacks.contains(callback)) {
        _callbacks.add(callback);
      }
    }
  }

  public final void removeCallback(StatusCallback callback) {
    synchronized (_callbacks) {
      _callbacks.remove(callback);
    }
  }

  public final SessionState getState() {
    return _state;
  }

  /** Null unless the session is open. */
  public final String getAccessToken() {
    return _accessToken;
  }

  public final boolean isOpened() {
    return _state == SessionState.OPENED;
  }

  public final boolean isClosed() {
    return _state == SessionState.CLOSED;
  }

  public final void closeAndClearTokenInformation() {
    changeState(SessionState.CLOSED, null);
  }

  /** Sets the state, then posts it to each callback added so far. */
  private void changeState(final SessionState state, String accessToken) {
    _state = state;
    _accessToken = accessToken;
    List<StatusCallback> callbacks;
    synchronized (_callbacks) {
      callbacks = new ArrayList<StatusCallback>(_callbacks);
    }
    Handler handler = new Handler(Looper.getMainLooper());
    for (final StatusCallback callback : callbacks) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          callback.call(Session.this, state, null);
        }
      });
    }
  }
}
