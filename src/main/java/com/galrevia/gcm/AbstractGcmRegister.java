/*
 * Registers the device with Google Cloud Messaging and remembers the resulting ID in a local JSON
 * file, tagged with the app's version code. regist first checks that Google Play Services is
 * usable. It then starts registration on a background thread, unless an ID stored for the current
 * version already exists. Subclasses supply the sender ID and handle the new ID in
 * onRegistSuccess. This class never writes the file itself, so a subclass must call
 * saveRegistrationId for a later regist to skip. Loading and saving are synchronized on the
 * instance, so reads and writes on one register object do not interleave.
 */
package com.galrevia.gcm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galrevia.GalreViaConfig;
import com.galrevia.util.ApplicationInfoUtil;
import com.galrevia.util.LocalFileUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

/**
 * GCM(Google Cloud Messaging)サーバーにデバイスの登録を行うクラスです。
 * <p>
 * GCMを利用しているアプリをユーザーがはじめて起動した時にこのクラスを使ってGCMサーバーに登録を行ってください。
 * 登録に成功すると onRegistSuccess() に登録IDが渡されます。
 * </p>
 * @see AbstractGcmIntentService
 */
public abstract class AbstractGcmRegister {

    private static final String TAG = AbstractGcmRegister.class.getSimpleName();

    /** デバイスの登録情報を保存するローカルファイル名 */
    private static final String FILENAME_GCM_REGIST = "GcmManager_gcmRegist";

     /** アプリケーションコンテキスト */
    protected final Context context;

    /**
     * コンストラクタ
     */
    public AbstractGcmRegister(Context context) {
        this.context = context;
    }
    
    /**
     * GCMサーバーへの登録を行います。登録済みの場合は何もしません。
     */
    public void regist() {
        regist(false);
    }
    
    /**
     * Registration runs when force is true or when getRegistrationId returns null. That covers
     * both a missing file and a file written under another version code: an ID saved at version 3
     * is ignored at version 4, and a new one is requested. The call returns before registration
     * finishes, since the work happens on a new thread.
     */
    public void regist(boolean force) {
        // Google Play Services の存在チェック
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Fails fast with an unchecked exception on a device without usable Play Services, before
        // any file is read or thread started.
        if (result != ConnectionResult.SUCCESS) {
            throw new RuntimeException("Google Play Servicesが使用可能ではありません。");
        }

        // すでにGCMサーバーに登録済みかチェック
        // バージョンが変わった場合だと強制的に登録なおし
        if (force || TextUtils.isEmpty(getRegistrationId())) {
            registInBackground();
        } else {
            if (GalreViaConfig.isDebug()) {
                Log.d(TAG, "すでにGCMサーバーに登録されているので、処理をスキップします。");
            }
        }
    }
    
    /**
     * GCMの送信者ID(Sender ID)を取得します。
     * @return senderId
     */
    public abstract String getSenderId();

    /**
     * 登録に成功した後の処理です。
     * @param registrationId 登録したID
     */
    protected abstract void onRegistSuccess(String registrationId) throws Exception;
 
    /**
     * GCMサーバーへの登録ID(Registration ID)を取得します。
     * <p>
     * 端末内にGCMサーバーへの登録が済み、情報が保存されていればその登録IDを返します。
     * </p>
     * <p>
     * GCMサーバーへの登録が未だ行われていないか、このAndroidアプリケーションがバージョンアップされていた場合はnullを返します。
     * </p>
     * @return 登録ID（nullの時はGCMサーバーに登録されていない事を意味します）
     */
    public String getRegistrationId() {
        // Stays null unless a stored ID exists and its version matches, so callers read null as a
        // signal to register again.
        String registrationId = null;

        // ローカルファイルにGCMサーバーへの登録IDが保存されているかチェック
        GcmRegistDto dto = loadGcmRegistDtoFromLocal();
        // A missing or unreadable file yields a null dto, which lands in the not-saved branch.
        if (dto != null && !TextUtils.isEmpty(dto.registrationId)) {
            // 現在の Application Version を取得
            int currentVersion = ApplicationInfoUtil.getVersionCode(context);
            int registeredVersion = dto.applicationVersionCode;
            // Application Version が一致すれば、処理を終え現在の登録IDを返す。
            if (registeredVersion == currentVersion) {
                registrationId = dto.registrationId;
            } else if (GalreViaConfig.isDebug()) {
                Log.d(TAG,
                        "以前に登録したときからアプリのバージョンが変化しています。 registeredVersion=" + registeredVersion + ", currentVersion="
                                + currentVersion);
            }
        } else if (GalreViaConfig.isDebug()) {
            Log.d(TAG, "GCMの登録情報がローカルに保存されていません");
        }

        return registrationId;
    }
 
    
    /**
     * GCMサーバーを利用して通知を受け取るための情報をGCMサーバーに登録します。
     * <p>登録に成功すると、サーバーから登録IDが取得できます。</p>
     */
    protected void registInBackground() {
        // A plain thread is used because gcm.register blocks on the network. Nothing joins it, so
        // regist returns at once, and the outcome shows only through onRegistSuccess or the debug
        // log.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                      GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    // Sender ID を指定してこのデバイスを GCM サーバーに登録
                    String registrationId = gcm.register(getSenderId());
                    if (GalreViaConfig.isDebug()) {
                        Log.d(TAG, "GCMサーバーへの登録成功! 登録ID=" + registrationId);
                    }
                    // Exceptions thrown by the subclass callback fall into the same catch as
                    // registration failures, so neither reaches the caller of regist and nothing
                    // is retried.
                    onRegistSuccess(registrationId);
                } catch (Exception e) {
                    if (GalreViaConfig.isDebug()) {
                        Log.d(TAG, "GCMサーバーへの登録処理に失敗しました。", e);
                    }
                }
            }
        }).start();
    }
    
    /**
     * 現在の端末に保存されているGCMの登録情報を読み込みます。
     * @return GCMの登録情報。未登録時はnullを返します。
     */
    protected synchronized GcmRegistDto loadGcmRegistDtoFromLocal() {
        String fileName = FILENAME_GCM_REGIST;
        try {
            // A missing file returns null without logging. A file that exists but lacks either key
            // makes getString or getInt throw, and also returns null after the debug log.
            if (LocalFileUtil.exists(context, fileName)) {
                // ローカルファイル読み込み＆変換
                String json = LocalFileUtil.readString(context, fileName);
                JSONObject jsonObject = new JSONObject(json);
                GcmRegistDto dto = new GcmRegistDto();
                dto.registrationId = jsonObject.getString("registrationId");
                dto.applicationVersionCode = jsonObject.getInt("applicationVersionCode");
                return dto;
            }
        } catch (Exception e) {
            if (GalreViaConfig.isDebug()) {
                Log.d(TAG, "GCMの登録情報のファイルの読み込みに失敗しました。", e);
            }
        }
        return null;
    }

    /**
     * 端末にGCMの登録IDをファイルに保存します。
     * @param registrationId 登録ID
     */
    protected synchronized void saveRegistrationId(String registrationId) {
        String fileName = FILENAME_GCM_REGIST;
        GcmRegistDto dto = new GcmRegistDto();
        dto.registrationId = registrationId;
        // The current version code is stored with the ID so getRegistrationId can later discard
        // the ID after an app upgrade.
        dto.applicationVersionCode = ApplicationInfoUtil.getVersionCode(context);

        try {
            // 変数からファイル書き込み用JSON文字列に変換
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("registrationId", dto.registrationId);
            jsonObject.put("applicationVersionCode", dto.applicationVersionCode);
            String json = jsonObject.toString();
            // ローカルファイルへ書き込み
            LocalFileUtil.writeString(context, fileName, json);
        } catch (Exception e) {
            if (GalreViaConfig.isDebug()) {
                Log.d(TAG, "登録IDのファイルへの保存に失敗しました。", e);
            }
            // Unlike loading, a write failure is rethrown wrapped in RuntimeException, so the
            // caller learns the ID was not kept.
            throw new RuntimeException(e);
        }
    }
}
