/*
 * Turns each received push message into a status-bar notification. A message with a URL opens that
 * URL, and one without opens PushNotificationActivity. The message text becomes both the ticker
 * and the body, with the app name as the title.
 */
package jp.alvenor.bijinpass;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.galrevia.gcm.NotifyMessage;

import java.util.concurrent.atomic.AtomicInteger;

import jp.alvenor.bijinpass.view.PushNotificationActivity;

public class GcmIntentService extends com.galrevia.gcm.GcmIntentService {

  /**
   * Shared across all messages so that each notification gets its own id, starting at 1 in each
   * process.
   */
  private static final AtomicInteger sequence = new AtomicInteger(1);
  
  @Override
  public void onReceiveNotification(Context context, NotifyMessage dto) {
    Intent intent = new Intent();
    if (!TextUtils.isEmpty(dto.url)) {
      try {
        Uri uri = Uri.parse(dto.url);
        intent = new Intent(Intent.ACTION_VIEW, uri);
      } catch (Exception e) {
      }
    } else {
      intent = new Intent(this, PushNotificationActivity.class);
    }
    // Used as both the PendingIntent request code and the notification id. Because of this,
    // FLAG_UPDATE_CURRENT does not overwrite the target of an earlier notification, and each one
    // stays separate in the status bar.
    int id = sequence.getAndIncrement();
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    String statusBarText = dto.message;
    // Needed because the activity is started from a service context rather than from an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent pendingIntent =
        PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    Notification notification = new Notification.Builder(context)
        .setSmallIcon(R.drawable.ic_launcher).setTicker(statusBarText)
        .setWhen(System.currentTimeMillis()).setContentTitle(getString(R.string.app_name))
        .setContentText(dto.message).setContentIntent(pendingIntent).setAutoCancel(true).build();
    notificationManager.notify(id, notification);
  }
}
