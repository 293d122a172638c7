/*
 * Shows a web page whose URL arrives in the launching intent under "URL_LINK", with a toolbar for
 * closing, back, forward, reload and a share menu. Setup and navigation come from
 * BaseWebViewActivity. Its page hooks call page() so the back and forward buttons track the
 * WebView history as each page starts and finishes loading.
 */
package jp.alvenor.bijinpass.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.alvenor.bijinpass.R;

public class BannerActivity extends BaseWebViewActivity implements View.OnClickListener{

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.banner_activity);

		// Zoom is on for this screen; this call must come before loadUrl, which does nothing while
		// webView is null.
		setupWebView(R.id.banner_web,true);

		Intent intent = getIntent();
		String url = intent.getStringExtra("URL_LINK");
		loadUrl(url);

		Button backButton = (Button) findViewById(R.id.banner_back_button);
		backButton.setOnClickListener(this);
		ImageButton backWebButton = (ImageButton) findViewById(R.id.banner_web_back_button);
		backWebButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.banner_next_button);
		nextButton.setOnClickListener(this);
		ImageButton reloadButton = (ImageButton) findViewById(R.id.banner_reload_button);
		reloadButton.setOnClickListener(this);
		ImageButton safariButton = (ImageButton) findViewById(R.id.banner_safari_button);
		safariButton.setOnClickListener(this);
	}

	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {

		int resId = v.getId();

		if(resId == R.id.banner_back_button) {			// バックボタン
			// Closing the screen plays a slide-to-the-right animation instead of the default
			// transition.
			finish();
			overridePendingTransition(R.anim.in_left, R.anim.out_right);
		} else if(resId == R.id.banner_web_back_button) {// WEBバックボタン
			pageBack();
		} else if(resId == R.id.banner_next_button) {	// WEB進むボタン
			pageForward();
		} else if(resId == R.id.banner_reload_button) {	// WEBリロードボタン
			pageReload();
		} else if(resId == R.id.banner_safari_button) {
			// Opens the item menu for opening the page in a browser, copying the URL or mailing
			// it.
			showSettingDialog();
		}
	}

	/*
	 *
	 * (非 Javadoc)

	 * @see android.app.Activity#onBackPressed()
	 */
	public void onBackPressed() {
		// The hardware back key walks back through web history first and leaves the screen only
		// once there is no earlier page.
		pageBack();
	}

	@Override
	protected void onPageStartedAction(WebView view, String url, Bitmap favicon) {
		// Refreshing the buttons at load start lets them reflect the history as soon as navigation
		// begins, before the page has finished.
		page();
	}

	@Override
	protected void onPageFinishedAction(WebView view,String url) {
		page();
		TextView titleText = (TextView) findViewById(R.id.banner_title_text);
		// The title bar shows the loaded page's own title.
		titleText.setText(webView.getTitle());
	}

	/**
	 * Enables or disables each arrow and swaps its drawable between the normal and "_off" image,
	 * depending on whether the WebView can go back or forward.
	 */
	private void page(){
		// 戻るボタンを押下可能にする
		ImageButton backWebButton = (ImageButton) findViewById(R.id.banner_web_back_button);
		if(webView.canGoBack()){
			backWebButton.setEnabled(true);
			backWebButton.setBackgroundResource(R.drawable.back);
		}else{
			backWebButton.setEnabled(false);
			backWebButton.setBackgroundResource(R.drawable.back_off);
		}

		// 次に進むボタンを押下可能にする
		ImageButton nextButton = (ImageButton) findViewById(R.id.banner_next_button);
		if(webView.canGoForward()){
			nextButton.setEnabled(true);
			nextButton.setBackgroundResource(R.drawable.next);
		}else{
			nextButton.setEnabled(false);
			nextButton.setBackgroundResource(R.drawable.next_off);
		}
	}
}
