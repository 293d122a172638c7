/*
 * Tests ApiClient.notifySuccess against the in-process stub server. On success the server records
 * the message id and user id, and the listener gets TRUE on the main thread. When the server
 * answers 404, the listener gets a BadResponseCodeException carrying that code, also on the main
 * thread.
 */
package com.galrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.galrevia.exception.BadResponseCodeException;
import com.google.gson.JsonObject;

import org.junit.Test;

import backend.StubServer;
import jp.alvenor.bijinpass.AppTestCase;

public class ApiClientTest extends AppTestCase {

  /** Keeps what the listener got and whether it ran on the main thread. */
  private static class Answer implements RequestListener<Boolean> {
    /**
     * volatile, because the callback may run on a different thread from the one polling in
     * waitFor.
     */
    volatile Object result;
    volatile boolean onMain;

    @Override
    public void onSuccess(Boolean data) {
      onMain = Looper.myLooper() == Looper.getMainLooper();
      result = data;
    }

    @Override
    public void onFailure(Throwable e) {
      onMain = Looper.myLooper() == Looper.getMainLooper();
      result = e;
    }
  }

  @Test
  public void notifySuccessReachesTheServerAndAnswersOnTheMainThread() throws Exception {
    Answer answer = new Answer();
    ApiClient.notifySuccess(42L, "user-1", answer);
    // waitFor idles the main looper, which is what delivers callbacks posted to the main thread.
    waitFor(() -> answer.result != null);
    assertEquals(Boolean.TRUE, answer.result);
    assertTrue(answer.onMain);
    // The stub records each call under push, then the app id key, in a notified array. Index 0 is
    // this test's own call, since the server is reset before each test.
    JsonObject notified = StubServer.snapshot().getAsJsonObject("push")
        .getAsJsonObject("YOUR_APP_ID").getAsJsonArray("notified").get(0).getAsJsonObject();
    assertEquals(42, notified.get("messageId").getAsInt());
    assertEquals("user-1", notified.get("userId").getAsString());
  }

  @Test
  public void aStatusOtherThan200ReachesOnFailureWithTheCode() throws Exception {
    // Adding /nowhere sends the call to paths the stub does not serve, and the stub answers 404,
    // as the assertion below checks.
    ApiClient.setBaseUrl(StubServer.BASE + "/nowhere");
    try {
      Answer answer = new Answer();
      ApiClient.notifySuccess(42L, "user-1", answer);
      waitFor(() -> answer.result != null);
      assertTrue(answer.onMain);
      assertEquals(404, ((BadResponseCodeException) answer.result).getResponseCode());
    } finally {
      // The base URL is static, so it is restored even when an assertion fails; otherwise later
      // tests would hit the 404 path too.
      ApiClient.setBaseUrl(StubServer.BASE);
    }
  }
}
