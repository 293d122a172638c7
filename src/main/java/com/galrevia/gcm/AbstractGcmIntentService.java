package com.galrevia.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * 本クラス自体の機能として追加しているものは以下の通りです。
 * <p>
 * ・プッシュ通知をした際のペイロードの解析。
 * </p> 
 * <p>
 * ・受け取ったペイロードの種類ごとに呼び出すメソッドの振り分け。
 * </p> 
 * 
 *
 */
public abstract class AbstractGcmIntentService extends IntentService {

  
    /**
     * コンストラクタ
     */
    public AbstractGcmIntentService() {
        // The name is passed to IntentService, which uses it for its worker thread; intents are
        // handled there one at a time.
        super("GcmIntentService");
    }

    /**
     * IntentServiceの開始時に呼ばれる処理です。
     * ここではGCMからの通知に応じた処理分岐をしています。
     * @param intent インテント
     */
    @Override
    protected void onHandleIntent(Intent intent) {
      // 通知情報を取得
      Bundle extras = intent.getExtras();

      // データがある場合のみ以下の処理を行う
      if (extras != null && !extras.isEmpty()) {
          // Null when the payload has no "message" key; the subclass hooks receive it as is.
          String message = extras.getString("message");
          GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
          // GoogleCloudMessaging の getMessageType メソッドを使って受信メッセージのタイプを確認
          String messageType = gcm.getMessageType(intent);
          
          // Message types other than these three are ignored without a callback. The wake lock is
          // still released below, also when the extras are null or empty.
          if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
              // 通常メッセージの場合
              // 受け取ったメッセージをユーザに通知。
              onReceiveNormalMessage(message, extras);
          } else if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
              // 送信エラー通知の場合
              onReceiveSendErrorMessage(message, extras);
          } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
              // サーバー側のバッファ削除通知の場合
              onReceiveDeletedMessage(message, extras);
          }
      }
      // Release the wake lock provided by the WakefulBroadcastReceiver.
      GcmBroadcastReceiver.completeWakefulIntent(intent);
  }
    
    /**
     * 通常のプッシュ通知を受信した時に呼ばれます。
     * @param message メッセ－ジ
     * @param extras エクストラ情報
     */
    protected abstract void onReceiveNormalMessage(String message, Bundle extras);

    /**
     * 送信エラー時の通知を受信した時に呼ばれます。
     * @param message メッセ－ジ
     * @param extras エクストラ情報
     */
    protected abstract void onReceiveSendErrorMessage(String message, Bundle extras);

    /**
     * サーバー側のメッセージバッファ削除時の通知を受信した時に呼ばれます。
     * @param message メッセ－ジ
     * @param extras エクストラ情報
     */
    protected abstract void onReceiveDeletedMessage(String message, Bundle extras);
    
    /**
     * プッシュ通知の受信処理を行うメソッドです。
     * <p>
     * このメソッドをオーバーライドし、通知領域に表示したりデバイスをバイブさせるなどの処理を実装して下さい。
     * </p>
     * <p>
     * NotifyMessageが通知されたデータになります。
     * DtoからテキストやURLとしての値を取得する事が可能です。
     * それ以外の値はカスタムフィールド(customField)から取得できます。
     * </p>
     * @param context コンテキスト
     * @param dto 通知内容dto
     */
    public abstract void onReceiveNotification(Context context, NotifyMessage dto);
}
