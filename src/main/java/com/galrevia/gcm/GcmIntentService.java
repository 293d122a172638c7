/*
 * Turns a normal push message into a status-bar notification. onReceiveNormalMessage parses the
 * payload string as JSON. It copies id, message and url into a NotifyMessage and puts every other
 * top-level key into customField. It then hands the result to onReceiveNotification, which builds
 * a notification that opens the url when one is given. A static counter gives each notification
 * its own ID, shared by all instances in the process. Send-error and deleted messages are only
 * logged in debug mode.
 */
package com.galrevia.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.galrevia.GalreViaConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * GCM(Google Cloud Messaging)サーバーからのプッシュ通知を受信するためのリスナーです。
 * <p>
 * AndroidManifest.xmlにこのクラスを<service>要素として設置してください。
 * </p>
 * <p>
 * これらの作業が終われば、GCMサーバーからプッシュ通知が送られたタイミングで onReceiveNotification() メソッドが呼び出されます。
 * </p>
 *
 */
public class GcmIntentService extends AbstractGcmIntentService {

    /**
     * TAG
     */
    private static final String TAG = GcmIntentService.class.getSimpleName();

    /**
     *  notificationのIDをインクリメントするためのカウンター
     */
    private static final AtomicInteger sequence = new AtomicInteger(1);

    /**
     * 通常のプッシュ通知を受信した時に呼ばれます。
     * @param message メッセージ
     * @param extras エクストラ情報
     */
    @Override
    protected void onReceiveNormalMessage(String message, Bundle extras) {
        if (GalreViaConfig.isDebug()) {
            Log.d(TAG, "プッシュ通知で、通常のメッセージを受け取りました。 message=" + message);
        }
        try {
            // メッセージはJSON形式で送られてくるので変換(拡張プロパティ処理用) 
            JSONObject json = new JSONObject(message);
            NotifyMessage dto = new NotifyMessage();
            // 通知ID
           if (json.has("id")) {
               // An id that cannot be read as a long throws and drops the whole notification, not
               // just the id.
               dto.id = json.getLong("id");
           }
            // メッセージ部分
           if (json.has("message"))  {
               dto.message = json.getString("message");
           }
            // URLの方も
           if (json.has("url"))  {
               dto.url = json.getString("url");
           }
            // カスタムフィールドの取得用
            Iterator<?> iterator = json.keys();
           Map<String, Object> customField = new HashMap<String, Object>();
            while (iterator.hasNext()) {
                String key = iterator.next().toString();
                Object val = json.get(key);
                // The three fixed keys are skipped so customField holds only extra fields; for
                // example, {"id":5,"message":"hi","tag":"a"} gives customField {tag=a}.
                if (key.equals("id") || key.equals("message") || key.equals("url")) {
                    continue;
                }
                customField.put(key, val);
            }
            dto.customField = customField;
            if (GalreViaConfig.isDebug()) {
                Log.d(TAG, "customField=" + customField);
            }
            // The application context is passed on rather than the service itself.
            Context context = getApplicationContext();
            onReceiveNotification(context, dto);
          
        } catch (Exception e) {
            if (GalreViaConfig.isDebug()) {
                Log.d(TAG, "プッシュ通知のメッセージ処理に失敗しました。", e);
            }
        }
    }

    /**
     * プッシュ通知の受信処理を行うメソッドです。
     * <p>
     * NotifyMessageが通知されたデータになります。
     * DtoからテキストやURLとしての値を取得する事が可能です。
     * それ以外の値はカスタムフィールド(customField)から取得できます。
     * </p>
     * @param context コンテキスト
     * @param dto 通知内容dto
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceiveNotification(Context context, NotifyMessage dto) {
        if (GalreViaConfig.isDebug()) {
            Log.d(TAG, "ステータスバー通知");
        }
        // The empty intent stays in place when url is empty or parsing fails, so the notification
        // is still posted.
        Intent launchIntent = new Intent();
        if (!TextUtils.isEmpty(dto.url)) {
            try {
                Uri uri = Uri.parse(dto.url);
               launchIntent = new Intent(Intent.ACTION_VIEW, uri);
            } catch (Exception e) {
            }
        }
        // Each notification gets a new ID starting at 1, so earlier ones are not replaced. The
        // same ID serves as the PendingIntent request code, so each notification keeps its own
        // intent under FLAG_UPDATE_CURRENT.
        int id = sequence.getAndIncrement();
        // ステータスバーに通知イベントを出す
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the launcher icon by name in the app's own package. It falls back to a drawable
        // named icon when getIdentifier returns 0 for ic_launcher.
        int icon = getResources().getIdentifier("ic_launcher", "drawable", this.getPackageName());
        if (icon == 0) {
            icon = getResources().getIdentifier("icon", "drawable", this.getPackageName());
        }
        String tickerText = dto.message;
        CharSequence contentText = dto.message;
        // The app_name string supplies the title, while the message text is used for both the
        // ticker and the body.
        int appNameId = getResources().getIdentifier("app_name", "string", this.getPackageName());
        // NEW_TASK is needed because the activity is started from a service context rather than
        // from an activity.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // setAutoCancel removes the notification once the user taps it.
        Notification n = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText)
                .setWhen(System.currentTimeMillis()).setContentTitle(getString(appNameId))
                .setContentText(contentText).setContentIntent(contentIntent).setAutoCancel(true).build();
        nm.notify(id, n);
    }
    
    /**
     * 送信エラー時の通知を受信した時に呼ばれます。
     * @param message メッセージ
     * @param extras エクストラ情報
     */
    @Override
    protected void onReceiveSendErrorMessage(String message, Bundle extras) {
        if (GalreViaConfig.isDebug()) {
            Log.d(TAG, "プッシュ通知で、送信エラーのメッセージを受け取りました。 message=" + message);
        }
    }

    /**
     * サーバー側のメッセージバッファ削除時の通知を受信した時に呼ばれます。
     * 
     * @param message メッセージ
     * @param extras エクストラ情報
     */
    @Override
    protected void onReceiveDeletedMessage(String message, Bundle extras) {
        if (GalreViaConfig.isDebug()) {
            Log.d(TAG, "プッシュ通知で、削除されたメッセージを受け取りました。 message=" + message);
        }
    }
}
