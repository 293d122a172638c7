package jp.alvenor.bijinpass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backend.StubServer;

/**
 * Base of the app's tests: the backend stand-in runs in-process on localhost:18080, reset to its
 * seed before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

  public static final String REPORTER = "hanako@example.com";
  public static final String REPORTER_PASSWORD = "hanako1234";
  public static final String ENTRY_USER = "taro@example.com";
  public static final String ENTRY_PASSWORD = "taro1234";

  @BeforeClass
  public static void startServer() {
    StubServer.start();
  }

  @Before
  public void resetServer() {
    StubServer.reset();
  }

  /**
   * Lets requests still in flight on the app's one static Volley queue deliver (up to 10 s): a GET
   * whose answer is dropped with this test's main looper never finishes, and Volley then holds
   * every later GET of the same URL behind it, in the tests that follow.
   */
  @org.junit.After
  public void drainRequests() throws Exception {
    java.util.Set<?> current = org.robolectric.util.ReflectionHelpers.getField(
        jp.alvenor.bijinpass.api.ApiUtils.newRequestQueueBySSL(app()), "mCurrentRequests");
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      synchronized (current) {
        if (current.isEmpty()) {
          return;
        }
      }
      Thread.sleep(20);
    }
  }

  protected static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Runs the main looper, with Volley's threads answering, until the condition holds (10 s). */
  protected static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting");
      }
      Thread.sleep(20);
    }
  }

  /** Lets pending network calls finish and runs what they posted. */
  protected static void settle() throws Exception {
    for (int i = 0; i < 25; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Moves the clock past TimerUtillity's 500 ms guard between clicks. The guard keeps its last
   * click in a static field while the test clock restarts with each test, so that is reset too.
   */
  protected static void nextClick() {
    ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
    org.robolectric.util.ReflectionHelpers.setStaticField(
        jp.alvenor.bijinpass.utils.TimerUtillity.class, "mOldClickTime", 0L);
  }

  /** Signs in against the server as LoginActivity would and stores the token as it does. */
  protected static String signIn(String user, String password) throws Exception {
    String token = new JSONObject(post(StubServer.BASE + "/oauth/token",
        "grant_type=password&client_id=" + app().getString(R.string.client_id)
            + "&client_secret=" + app().getString(R.string.client_secret) + "&scope=all"
            + "&username=" + URLEncoder.encode(user, "UTF-8")
            + "&password=" + URLEncoder.encode(password, "UTF-8")))
        .getString("access_token");
    storeToken(token);
    return token;
  }

  protected static void storeToken(String token) {
    app().getSharedPreferences(app().getString(R.string.key_auth_info), Context.MODE_PRIVATE)
        .edit().putString(app().getString(R.string.key_access_token), token).commit();
  }

  protected static String storedToken() {
    return app().getSharedPreferences(app().getString(R.string.key_auth_info), Context.MODE_PRIVATE)
        .getString(app().getString(R.string.key_access_token), null);
  }

  /** The activity the given one started last, or null. */
  protected static Intent startedBy(Activity activity) {
    return shadowOf(activity).getNextStartedActivity();
  }

  protected static String post(String url, String form) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    OutputStream out = connection.getOutputStream();
    out.write(form.getBytes("UTF-8"));
    out.close();
    Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
    return scanner.hasNext() ? scanner.next() : "";
  }
}
