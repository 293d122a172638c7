/*
 * Shows a web page, whose URL comes from a string resource, in the web view set up by
 * BaseWebViewActivity, with a toolbar to close the screen, move back or forward in page history,
 * reload, and call showSettingDialog. The page start and finish callbacks from the base class
 * refresh the enabled state and icon of the back and forward buttons, and the finish callback also
 * puts the page title in the header. The hardware back key goes to pageBack, like the toolbar's
 * back arrow.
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

@SuppressLint("SetJavaScriptEnabled")
public class LoginContactActivity extends BaseWebViewActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_contact_activity);

        // The layout must be set first so the web view can be found by id; loading starts only
        // after setup.
        setupWebView(R.id.login_contact_web, true);
		loadUrl(getString(R.string.url_login_contact));

		Button backButton = (Button)findViewById(R.id.login_contact_back_button);
		backButton.setOnClickListener(this);

		ImageButton backWebButton = (ImageButton)findViewById(R.id.login_contact_web_back_button);
		backWebButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.login_contact_next_button);
		nextButton.setOnClickListener(this);

		ImageButton reloadButton = (ImageButton)findViewById(R.id.login_contact_reload_button);
		reloadButton.setOnClickListener(this);

		ImageButton safariButton = (ImageButton)findViewById(R.id.login_contact_safari_button);
		safariButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int resId =  v.getId();
		if(resId == R.id.login_contact_back_button){
			// finish comes first, then overridePendingTransition plays the in_left/out_right
			// animation for closing.
			finish();
			overridePendingTransition(R.anim.in_left, R.anim.out_right);
		}else if(resId == R.id.login_contact_web_back_button){
        	pageBack();
		}else if(resId == R.id.login_contact_next_button){
	        	pageForward();
		}else if(resId == R.id.login_contact_reload_button){
        	pageReload();
		}else if(resId == R.id.login_contact_safari_button){
			showSettingDialog();
		}
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back does not finish the activity directly.
		pageBack();
	}

	@Override
	protected void onPageStartedAction(WebView view, String url, Bitmap favicon) {
		// Refreshing at page start updates the buttons as soon as navigation begins, before the
		// page finishes loading.
		page();
	}

	@Override
	protected void onPageFinishedAction(WebView view, String url) {
		page();
        TextView titleText =  (TextView)findViewById(R.id.login_contact_title_text);
        // webView is the base class field bound in setupWebView.
        titleText.setText(webView.getTitle());
	}

	/**
	 * Sets each button's enabled flag and drawable together, so a disabled button also shows its
	 * _off image.
	 */
	private void page(){

		ImageButton backWebButton = (ImageButton)findViewById(R.id.login_contact_web_back_button);
		if (webView.canGoBack()) {
			backWebButton.setEnabled(true);
			backWebButton.setBackgroundResource(R.drawable.back);
		} else {
			backWebButton.setEnabled(false);
			backWebButton.setBackgroundResource(R.drawable.back_off);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.login_contact_next_button);
		if (webView.canGoForward()) {
			nextButton.setEnabled(true);
			nextButton.setBackgroundResource(R.drawable.next);
		} else {
			nextButton.setEnabled(false);
			nextButton.setBackgroundResource(R.drawable.next_off);
		}
	}

}
