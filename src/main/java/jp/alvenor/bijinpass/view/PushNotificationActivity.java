/*
 * Forwards to another screen and then closes itself. It opens SplashActivity when
 * MypageApplication.app is null, LoginActivity when the app object exists but no access token is
 * stored, and TopActivity when a token is present. Both onCreate and onNewIntent pass their Intent
 * to viewMain, so a reused instance routes the same way.
 */
package jp.alvenor.bijinpass.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import jp.alvenor.bijinpass.MypageApplication;
import jp.alvenor.bijinpass.R;

public class PushNotificationActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // メイン処理
        viewMain(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // メイン処理
        viewMain(intent);
    }

    // メイン処理
    private void viewMain(Intent intent) {
        // アプリ起動状態とログイン状態で遷移先を切り替え
        if (MypageApplication.app != null) {
            SharedPreferences sharedPreferences =
                    getSharedPreferences(getString(R.string.key_auth_info), MODE_PRIVATE);

            String token = sharedPreferences.getString(getString(R.string.key_access_token), "");
            if (TextUtils.isEmpty(token)) {
                // Login画面へ遷移
                startActivity(new Intent(getApplication(), LoginActivity.class));
            } else {
                startActivity(new Intent(getApplication(), TopActivity.class));
            }
        } else {
            startActivity(new Intent(getApplication(), SplashActivity.class));

        }

        // Finishing at once keeps this routing screen out of the back stack.
        finish();
    }
}
