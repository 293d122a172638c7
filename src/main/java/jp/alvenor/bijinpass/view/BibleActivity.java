/*
 * Shows a page whose URL is built from a string resource and the device language, in a WebView
 * without zoom, with one button that closes the screen.
 */
package jp.alvenor.bijinpass.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.utils.LocaleCheck;

/**
 * 虎の巻の表示
 */
public class BibleActivity extends BaseWebViewActivity implements View.OnClickListener{

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.bible_activity);

		// WebViewの設定
		setupWebView(R.id.bible_web);
		// urlの読み込み
		String urlBible = String.format(getString(R.string.url_home_report_toranomaki),
				LocaleCheck.getLocaleLanguage());
		// The resource is a format pattern whose placeholder receives the value from
		// LocaleCheck.getLocaleLanguage(), so the URL differs by language.
		loadUrl(urlBible);

		// ボタンの設定
		Button cancelButton = (Button) findViewById(R.id.bible_cancel_button);
		cancelButton.setOnClickListener(this);
	}

	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {

		// Only the cancel button is wired up here, and back handling stays the default because
		// onBackPressed is not overridden.
		if(view.getId() == R.id.bible_cancel_button) {
			finish();
		}
	}
}
