/*
 * Checks the app's launch path. The launcher activity named in the manifest must be the splash
 * screen. After a delay it opens login when no usable token is stored and Top, landing on home,
 * when one is. It opens nothing once the user leaves it early. Each test launches through
 * launch(), then moves the main looper's virtual clock with idleFor, so the splash's delayed step
 * runs without real waiting.
 */
package jp.alvenor.bijinpass.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.alvenor.bijinpass.AppTestCase;
import jp.alvenor.bijinpass.MypageApplication;
import jp.alvenor.bijinpass.R;

public class StartTest extends AppTestCase {

  /** Starts the launcher activity the manifest names, as a device's launcher would. */
  @SuppressWarnings("unchecked")
  private ActivityController<Activity> launch() throws Exception {
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app().getPackageName());
    // Takes the first activity in this package that answers MAIN/LAUNCHER; if the manifest
    // declared none, the list is empty, get(0) throws and the test fails.
    ResolveInfo info = app().getPackageManager().queryIntentActivities(main, 0).get(0);
    Class<Activity> launcher = (Class<Activity>) Class.forName(info.activityInfo.name);
    // setup() takes the activity through create, start and resume before returning it, so the
    // screen is live when the test starts moving the clock.
    return Robolectric.buildActivity(launcher, main).setup();
  }

  private static void afterSplash() {
    // Moves the main looper's clock forward by 2000 ms and runs every delayed task that falls due
    // in that span, with no real sleep.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
  }

  @Test
  public void withoutTokenTheSplashOpensLogin() throws Exception {
    ActivityController<Activity> splash = launch();
    assertTrue(splash.get() instanceof SplashActivity);
    // The application object must already be in place by the time the launcher activity exists.
    assertTrue(MypageApplication.app instanceof MypageApplication);
    // At 1900 ms nothing has been started yet; afterSplash then moves the clock on to 3900 ms, so
    // the splash delay is pinned between those two points.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
    assertNull(startedBy(splash.get()));
    afterSplash();
    assertEquals(LoginActivity.class.getName(),
        startedBy(splash.get()).getComponent().getClassName());
    assertTrue(splash.get().isFinishing());
  }

  @Test
  public void withEmptyTokenTheSplashOpensLogin() throws Exception {
    storeToken("");
    ActivityController<Activity> splash = launch();
    afterSplash();
    assertEquals(LoginActivity.class.getName(),
        startedBy(splash.get()).getComponent().getClassName());
  }

  @Test
  public void withTokenTheSplashOpensTopShowingHome() throws Exception {
    signIn(REPORTER, REPORTER_PASSWORD);
    ActivityController<Activity> splash = launch();
    afterSplash();
    Intent next = startedBy(splash.get());
    assertEquals(TopActivity.class.getName(), next.getComponent().getClassName());

    TopActivity top = Robolectric.buildActivity(TopActivity.class, next).setup().get();
    waitFor(() -> top.getSupportFragmentManager().findFragmentById(R.id.main_content_layout)
        instanceof HomeFragment);
  }

  @Test
  public void leavingTheSplashEarlyOpensNothing() throws Exception {
    ActivityController<Activity> splash = launch();
    // Pausing before the delay ends must stop the pending move, and so must pressing back on the
    // second launch below.
    splash.pause();
    afterSplash();
    assertNull(startedBy(splash.get()));

    ActivityController<Activity> back = launch();
    back.get().onBackPressed();
    afterSplash();
    assertNull(startedBy(back.get()));
  }
}
