/*
 * Takes its sender ID from the app config. Once GCM returns an ID, it sends that ID with the
 * current user ID to the backend through ApiClient.registToken. The ID is saved locally only when
 * the backend reports success, so after a failure getRegistrationId stays null and the next regist
 * tries again.
 */
package com.galrevia.gcm;

import android.content.Context;
import android.util.Log;

import com.galrevia.ApiClient;
import com.galrevia.GalreViaConfig;
import com.galrevia.RequestListener;

/**
 * GCM(Google Cloud Messaging)サーバーにデバイスの登録を行うクラスです。
 * <p>
 * GCMを利用しているアプリをユーザーがはじめて起動した時にこのクラスを使ってGCMサーバーに登録を行ってください。
 * 登録に成功すると、登録IDをバックエンドに送信し、端末に保存します。
 * </p>
 * @see GcmIntentService
 * @see AbstractGcmIntentService
 */
public class GcmRegister extends AbstractGcmRegister {
    private static final String TAG = GcmRegister.class.getSimpleName();

    public GcmRegister(Context context) {
        super(context);
    }

    @Override
    public String getSenderId() {
        return GalreViaConfig.getSenderId();
    }

    /**
     * デバイストークンをバックエンドのBaaSのAPIに送信し、デバイストークンを登録します。
     */
    @Override
    protected void onRegistSuccess(final String registrationId) throws Exception {
        
        // registrationId is declared final so the anonymous listener can capture it for logging
        // and saving.
        ApiClient.registToken(registrationId, GalreViaConfig.getUserId(), new RequestListener<Boolean>() {
            
            // 登録に成功した時
            @Override
            public void onSuccess(Boolean result) {
                if (GalreViaConfig.isDebug()) {
                    Log.d(TAG, "デバイストークンの登録成功! " + registrationId);
                }
                saveRegistrationId(registrationId);
            }
            
            // 登録に失敗した時
            @Override
            public void onFailure(Throwable t) {  
                if (GalreViaConfig.isDebug()) {
                    Log.d(TAG, "デバイストークンの登録失敗! " + registrationId);
                }
            }
        });
    }
}
