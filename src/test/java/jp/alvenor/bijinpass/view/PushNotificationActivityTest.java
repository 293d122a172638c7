/*
 * Checks where a tapped notification leads: PushNotificationActivity finishes during setup and
 * starts TopActivity when signed in, LoginActivity before any sign-in, and SplashActivity when
 * signed in but MypageApplication.app is null. Each case goes through open(), which checks the
 * finish and returns the class name of the started activity.
 */
package jp.alvenor.bijinpass.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.robolectric.Robolectric;

import jp.alvenor.bijinpass.AppTestCase;
import jp.alvenor.bijinpass.MypageApplication;

public class PushNotificationActivityTest extends AppTestCase {

  /** Opens the activity as a tapped notification does; returns the screen it started. */
  private static String open() {
    Activity activity = Robolectric.buildActivity(PushNotificationActivity.class).setup().get();
    // The activity only routes, so it must already be finishing once setup() returns.
    assertTrue(activity.isFinishing());
    return startedBy(activity).getComponent().getClassName();
  }

  @Test
  public void withATokenItOpensTop() throws Exception {
    signIn(REPORTER, REPORTER_PASSWORD);
    assertEquals(TopActivity.class.getName(), open());
  }

  @Test
  public void withoutATokenItOpensLoginAndWithoutTheAppSplash() throws Exception {
    // Nothing has signed in yet in this test, so Login is expected.
    assertEquals(LoginActivity.class.getName(), open());

    signIn(REPORTER, REPORTER_PASSWORD);
    Application running = MypageApplication.app;
    // With the static app field nulled, the same signed-in state routes to Splash; finally puts
    // the field back so later tests see the running application.
    MypageApplication.app = null;
    try {
      assertEquals(SplashActivity.class.getName(), open());
    } finally {
      MypageApplication.app = running;
    }
  }
}
