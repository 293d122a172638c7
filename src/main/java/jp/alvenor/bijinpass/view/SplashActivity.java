/*
 * Shows the splash layout for two seconds, then opens the login screen when no access token is
 * stored or the top screen otherwise, and closes itself. The delay restarts on each resume and is
 * cancelled on pause. The isStart flag guards the delayed run, so leaving early does not trigger
 * navigation.
 */
package jp.alvenor.bijinpass.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import jp.alvenor.bijinpass.R;

/**
 * スプラッシュ画面表示
 *
 */
public class SplashActivity extends Activity {

	/**
	 * 画面活性monitor
	 */
	private boolean isStart;

	/**
	 * Holds the delayed task of onResume, which onPause removes.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash_activity);
	}

	@Override
	public void onResume() {
		super.onResume();

		isStart = true;
		/*スプラッシュ画面設定*/
		handler.postDelayed(new splashHandler(), 2000);
	}

	@Override
	public void onPause() {
		super.onPause();

		isStart = false;
		// A null token removes every pending callback and message, so a delayed run that has not
		// fired yet is cancelled.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onBackPressed() {
		// 戻る操作時は画面遷移を行わない
		isStart = false;
		super.onBackPressed();
	}

	/**
	 * スプラッシュ画面表示処理
	 */
	private class splashHandler implements Runnable {
		public void run() {
			// スプラッシュ表示後、アクティビティ画面を起動し、自身を終了する
			if (isStart) {
				// アクセストークンが存在するか判定する
				SharedPreferences sharedPreferences = getSharedPreferences(
						getString(R.string.key_auth_info), Context.MODE_PRIVATE);
				String strgToken = sharedPreferences
						.getString(
								getString(R.string.key_access_token), "");
				// isEmpty covers both a token that was never stored (the default "") and one
				// blanked by logout.
				if(TextUtils.isEmpty(strgToken)) {
					// アクセストークンが存在しない場合はログイン画面へ
					startActivity(new Intent(getApplication(), LoginActivity.class));
				} else {
					// アクセストークンが存在した場合はトップ画面へ
					startActivity(new Intent(getApplication(), TopActivity.class));
				}

				// Finishing keeps back navigation from the next screen from returning to the
				// splash.
				finish();
			}

		}
	}

}
