/*
 * Shows the help page, whose URL comes from a string resource, in the inherited web view, with
 * toolbar buttons to close, move back or forward, reload and open a further inherited dialog. The
 * buttons are registered in a different order from the sibling screens, but onClick dispatches by
 * view id, so the order has no effect. The page-start and page-finish hooks call page() to keep
 * the arrows in step with history, and the finish hook shows the page title.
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
 * ヘルプ画面
 */
@SuppressLint("SetJavaScriptEnabled")

public class SupportActivity extends BaseWebViewActivity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support_activity);		
		
		//Web用Viewの描画
		setupWebView(R.id.support_web, true);
		//URLの指定
		loadUrl(getString(R.string.url_support));	
		
		//戻るボタン押下
		Button backButton = (Button)findViewById(R.id.support_back_button);
		backButton.setOnClickListener(this);
		
		//Safariで開く
		ImageButton safariButton = (ImageButton)findViewById(R.id.support_safari_button);
		safariButton.setOnClickListener(this);
		
		//Web戻るボタン押下処理の登録
		ImageButton backWebButton = (ImageButton)findViewById(R.id.support_web_back_button);
		backWebButton.setOnClickListener(this);
		
		//リロード処理の登録
		ImageButton reloadButton = (ImageButton)findViewById(R.id.support_reload_button);
		reloadButton.setOnClickListener(this);
	
		//Web次のページ押下処理の登録
		ImageButton nextButton = (ImageButton)findViewById(R.id.support_next_button);
		nextButton.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		int resId = v.getId();
		if(resId == R.id.support_back_button){
			finish();
			// Placed after finish() so that closing slides in_left/out_right instead of using the
			// default transition.
			overridePendingTransition(R.anim.in_left, R.anim.out_right);
		}else if(resId == R.id.support_web_back_button){
			pageBack();
		}else if(resId == R.id.support_next_button){
			pageForward();
		}else if(resId == R.id.support_reload_button){
			pageReload();
		}else if(resId == R.id.support_safari_button){
			showSettingDialog();
		}
	}

	@Override
	public void onBackPressed() {
		// The device back key goes back in web history only; the screen closes only through the
		// toolbar back button.
		pageBack();
	}

	@Override
	protected void onPageStartedAction(WebView view, String url, Bitmap favicon) {
		page();
	}

	@Override
	protected void onPageFinishedAction(WebView view, String url) {
		page();

		TextView titleText = (TextView)findViewById(R.id.support_title_text);
		titleText.setText(webView.getTitle());
	}

	/**
	 * Enables the back and forward arrows only when the web view has history that way, and shows
	 * the "_off" drawable otherwise, so the state can be seen.
	 */
	private void page(){
		ImageButton backWebButton = (ImageButton)findViewById(R.id.support_web_back_button);
		if(webView.canGoBack()){
			backWebButton.setEnabled(true);
			backWebButton.setBackgroundResource(R.drawable.back);
		}else{
			backWebButton.setEnabled(false);
			backWebButton.setBackgroundResource(R.drawable.back_off);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.support_next_button);
		if(webView.canGoForward()){
			nextButton.setEnabled(true);
			nextButton.setBackgroundResource(R.drawable.next);
		}else{
			nextButton.setEnabled(false);
			nextButton.setBackgroundResource(R.drawable.next_off);
		}
	}

}
