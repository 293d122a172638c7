/*
 * Shows the url_dismiss page in an in-app WebView with close, back, forward, reload and settings
 * buttons. The page start and finish callbacks keep the back and forward buttons in step with the
 * WebView history. Finish also puts the page title in the header text.
 */
package jp.alvenor.bijinpass.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.alvenor.bijinpass.R;

/**
 * url_dismissのページを表示するWeb画面。
 */
@SuppressLint("SetJavaScriptEnabled")
public class DismissActivity extends BaseWebViewActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dismiss_activity);
		
		// The WebView is set up before loadUrl so that the load goes into the prepared view.
		setupWebView(R.id.dismiss_web, true);
		loadUrl(getString(R.string.url_dismiss));

		Button backButton = (Button) findViewById(R.id.dismiss_back_button);
		backButton.setOnClickListener(this);
		ImageButton backWebButton = (ImageButton) findViewById(R.id.dismiss_web_back_button);
		backWebButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.dismiss_next_button);
		nextButton.setOnClickListener(this);
		ImageButton reloadButton = (ImageButton) findViewById(R.id.dismiss_reload_button);
		reloadButton.setOnClickListener(this);
		ImageButton safariButton = (ImageButton) findViewById(R.id.dismiss_safari_button);
		safariButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dismiss_back_button:
			// Finishes the screen, then applies the left-to-right exit animation.
			finish();
			// 戻る時のアニメーションを設定する
			overridePendingTransition(R.anim.in_left, R.anim.out_right);
			break;
		case R.id.dismiss_web_back_button:
			pageBack();
			break;
		case R.id.dismiss_next_button:
			pageForward();
			break;
		case R.id.dismiss_reload_button:
			pageReload();
			break;
		case R.id.dismiss_safari_button:
			showSettingDialog();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// System back calls pageBack instead of the default, so it steps back through the page
		// history.
		pageBack();
	}

	@Override
	protected void onPageStartedAction(WebView view, String url, Bitmap favicon) {
		// Called on start and on finish, so the arrow state follows each navigation from the
		// moment it begins.
		page();
	}

	@Override
	protected void onPageFinishedAction(WebView view, String url) {
		page();

		TextView titleText = (TextView) findViewById(R.id.dismiss_title_text);
		titleText.setText(webView.getTitle());
	}


	/**
	 * Each arrow is enabled with its normal drawable when the WebView can move that way, and
	 * disabled with the "_off" drawable when it cannot.
	 */
	private void page() {
		ImageButton backWebButton = (ImageButton) findViewById(R.id.dismiss_web_back_button);
		if (webView.canGoBack()) {
			backWebButton.setEnabled(true);
			backWebButton.setBackgroundResource(R.drawable.back);
		} else {
			backWebButton.setEnabled(false);
			backWebButton.setBackgroundResource(R.drawable.back_off);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.dismiss_next_button);
		if (webView.canGoForward()) {
			nextButton.setEnabled(true);
			nextButton.setBackgroundResource(R.drawable.next);
		} else {
			nextButton.setEnabled(false);
			nextButton.setBackgroundResource(R.drawable.next_off);
		}
	}
}
