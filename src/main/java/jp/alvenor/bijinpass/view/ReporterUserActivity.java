/*
 * Shows the web page named by the launching intent's "url_report_user" extra inside the inherited
 * web view, with a toolbar for closing, stepping through history, reloading and opening a further
 * inherited dialog. onCreate sets the layout before setupWebView and every findViewById, because
 * those lookups need the inflated views. All five buttons share this activity as their click
 * listener, and onClick routes each click by view id. The page-start and page-finish hooks call
 * page() to keep the back and forward arrows in step with the web view's history, and the finish
 * hook also copies the page title into the header.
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
public class ReporterUserActivity extends BaseWebViewActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.reporter_user_activity);

		//Web用Viewの描画
		setupWebView(R.id.reporter_user_web, true);

		// When the extra is missing this is null, and it is handed to the inherited loadUrl
		// unchanged.
		String reportUser = getIntent().getStringExtra("url_report_user");

		//URLの指定
		loadUrl(reportUser);

		//戻るボタン押下処理の登録
		Button backButton = (Button)findViewById(R.id.reporter_user_back_button);
		backButton.setOnClickListener(this);
		
		//Web戻るボタン押下処理の登録
		ImageButton backWebButton = (ImageButton)findViewById(R.id.reporter_user_web_back_button);
		backWebButton.setOnClickListener(this);

		//Web次のページ押下処理の登録
		ImageButton nextButton = (ImageButton)findViewById(R.id.reporter_user_next_button);
		nextButton.setOnClickListener(this);
		
		//リロード処理の登録
		ImageButton reloadButton = (ImageButton)findViewById(R.id.reporter_user_reload_button);
		reloadButton.setOnClickListener(this);
		
		//Safariで開く
		ImageButton safariButton = (ImageButton)findViewById(R.id.reporter_user_safari_button);
		safariButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int resId = v.getId();
		if(resId == R.id.reporter_user_back_button){
			finish();
			// Called right after finish() so that closing plays the in_left/out_right slide
			// instead of the default transition.
			overridePendingTransition(R.anim.in_left, R.anim.out_right);
		}else if(resId == R.id.reporter_user_web_back_button){
			pageBack();
		}else if(resId == R.id.reporter_user_next_button){
			pageForward();
		}else if(resId == R.id.reporter_user_reload_button){
			pageReload();
		}else if(resId == R.id.reporter_user_safari_button){
			showSettingDialog();
		}
	}

	@Override
	public void onBackPressed() {
		// The device back key steps back in web history instead of closing; only the toolbar back
		// button closes this screen.
		pageBack();
	}

	@Override
	protected void onPageStartedAction(WebView view, String url, Bitmap favicon) {
		page();
	}

	@Override
	protected void onPageFinishedAction(WebView view, String url) {
		page();

		TextView titleText = (TextView)findViewById(R.id.reporter_user_title_text);
		titleText.setText(webView.getTitle());
	}

	/**
	 * Enables each arrow only while the web view has history in that direction, and swaps to the
	 * "_off" drawable when it is disabled, so the state is shown as well as enforced.
	 */
	private void page(){
		ImageButton backWebButton = (ImageButton)findViewById(R.id.reporter_user_web_back_button);
		if(webView.canGoBack()){
			backWebButton.setEnabled(true);
			backWebButton.setBackgroundResource(R.drawable.back);
		}else{
			backWebButton.setEnabled(false);
			backWebButton.setBackgroundResource(R.drawable.back_off);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.reporter_user_next_button);
		if(webView.canGoForward()){
			nextButton.setEnabled(true);
			nextButton.setBackgroundResource(R.drawable.next);
		}else{
			nextButton.setEnabled(false);
			nextButton.setBackgroundResource(R.drawable.next_off);
		}
	}
}
