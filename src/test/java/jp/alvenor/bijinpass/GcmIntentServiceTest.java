/*
 * Drives GcmIntentService end to end under Robolectric. push() sends the c2dm RECEIVE broadcast,
 * idles the main looper so the receiver starts the service, then runs that service until it stops
 * itself. The tests then inspect the NotificationManager's active notifications. A JSON payload
 * with a message posts an auto-cancel notification titled with the app name: without a url,
 * tapping it opens PushNotificationActivity, and with a url it opens an ACTION_VIEW of that url. A
 * payload that is not JSON, and the send_error and deleted_messages types, post nothing.
 */
package jp.alvenor.bijinpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import jp.alvenor.bijinpass.view.PushNotificationActivity;

public class GcmIntentServiceTest extends AppTestCase {

  private static NotificationManager notifications() {
    return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Delivers a push as the device does: the c2dm broadcast to the receiver the manifest declares,
   * then the service that receiver starts, run until it stops itself.
   */
  @SuppressWarnings("unchecked")
  private static void push(String message, String type) throws Exception {
    Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE")
        .addCategory(app().getPackageName()).putExtra("message", message);
    // A null type leaves message_type out, which is the plain-message case.
    if (type != null) {
      receive.putExtra("message_type", type);
    }
    // The sender (Google Play services on a device) holds the permission the receiver requires;
    // the broadcast goes only to receivers holding the app's C2D_MESSAGE permission.
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions("com.google.android.c2dm.permission.SEND");
    app().sendBroadcast(receive, app().getPackageName() + ".permission.C2D_MESSAGE");
    // Idling runs the receiver's onReceive, which is what starts the service.
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    // Checks that the receiver started the expected service before that service is built.
    assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
    // Built from the started intent, so the service runs with exactly the extras the receiver
    // passed on; the cast is why unchecked warnings are suppressed.
    IntentServiceController<IntentService> service = Robolectric.buildIntentService(
        (Class<IntentService>) Class.forName(started.getComponent().getClassName()), started);
    // An IntentService handles the intent on its worker thread and calls stopSelf once its queue
    // is empty, which is what the wait below looks for.
    service.create().startCommand(0, 1);
    waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    // Destroyed so that the next push builds and runs its own service.
    service.destroy();
  }

  /** Taps the notification and returns the activity it opens. */
  private static Intent tap(Notification notification) throws Exception {
    // Sending the PendingIntent starts the activity, and idling lets the start be recorded.
    notification.contentIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  @Test
  public void aPushPostsANotificationThatOpensTheApp() throws Exception {
    push("{\"id\":5,\"message\":\"New topic\"}", null);
    waitFor(() -> notifications().getActiveNotifications().length == 1);
    StatusBarNotification[] posted = notifications().getActiveNotifications();
    assertEquals(1, posted.length);
    Notification n = posted[0].getNotification();
    assertEquals("New topic", shadowOf(n).getContentText().toString());
    assertEquals(app().getString(R.string.app_name), shadowOf(n).getContentTitle().toString());
    assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
    // FLAG_AUTO_CANCEL makes a tap remove the notification.
    assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    assertEquals(PushNotificationActivity.class.getName(),
        tap(n).getComponent().getClassName());
  }

  @Test
  public void aPushWithAUrlOpensItAndEachPushKeepsItsOwnId() throws Exception {
    push("{\"message\":\"one\",\"url\":\"http://localhost:18080/notice/1\"}", null);
    push("{\"message\":\"two\"}", null);
    waitFor(() -> notifications().getActiveNotifications().length == 2);
    StatusBarNotification[] posted = notifications().getActiveNotifications();
    assertEquals(2, posted.length);
    // Distinct ids keep the second push from replacing the first; with the same id there would be
    // only one active notification.
    assertNotEquals(posted[0].getId(), posted[1].getId());
    // The order of active notifications is not relied on, so the one with the url is picked by its
    // text.
    Notification withUrl = "one".equals(shadowOf(posted[0].getNotification()).getContentText())
        ? posted[0].getNotification() : posted[1].getNotification();
    Intent opened = tap(withUrl);
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("http://localhost:18080/notice/1", opened.getDataString());
  }

  @Test
  public void malformedPayloadsAndOtherMessageTypesPostNothing() throws Exception {
    push("not json", null);
    push("{\"message\":\"failed\"}", "send_error");
    push("{\"message\":\"gone\"}", "deleted_messages");
    // No wait is needed here, because each push returns only after its service has stopped itself.
    assertEquals(0, notifications().getActiveNotifications().length);
  }
}
