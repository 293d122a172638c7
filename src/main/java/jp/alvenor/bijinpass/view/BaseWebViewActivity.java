/*
 * Base activity for screens built around one WebView. setupWebView finds and configures the view
 * and stores it in webView, which loadUrl, the navigation helpers and the share dialog then use.
 * Subclasses call setupWebView before loadUrl, because the helpers do nothing while webView is
 * null. Page load events reach subclasses through the onPageStartedAction and onPageFinishedAction
 * hooks, which are empty here.
 */
package jp.alvenor.bijinpass.view;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.utils.AlertDialogUtil;
import jp.alvenor.bijinpass.utils.StringUtil;

/**
 * WebViewを表示するActivityの基本処理
 */
public class BaseWebViewActivity extends BaseActivity {

	protected WebView webView;

	/**
	 * One-argument form with zoom off.
	 */
	protected WebView setupWebView(Integer id) {
		return setupWebView(id, false);
	}

	/**
	 * WebViewの設定
	 * @param id ID
	 * @param isZoom 拡大縮小の有無
	 * @return WebView
	 */
	protected WebView setupWebView(Integer id,boolean isZoom) {

		// The field is overwritten on every call, so the view set up last is the one every helper
		// uses.
		webView = (WebView) findViewById(id);
		// WEBページの設定
		if(webView == null) {
			return null;
		}
		WebSettings webSettings = webView.getSettings();
		// 拡大縮小あり
		if(isZoom) {
			webSettings.setBuiltInZoomControls(true); // ＋ー表示あり
			// Overview mode with a wide viewport opens pages zoomed out to fit the screen width.
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
		}
		webSettings.setJavaScriptEnabled(true);
		// Installing this client is what routes page events to the two hooks below.
		webView.setWebViewClient(new CustomWebViewClient());
		return webView;
	}

	/**
	 * URLを読み込む
	 * @param url URL
	 */
	protected void loadUrl(String url) {

		if(webView != null) {
			Map<String, String> extraHeaders = new HashMap<String, String>();
	        SharedPreferences mSharedPreferences
	        	= getSharedPreferences(getString(R.string.key_auth_info), Context.MODE_PRIVATE);
	        String accessToken = mSharedPreferences.getString(getString(R.string.key_access_token), "");
			// The saved access token is sent as an "Authorization: Bearer <token>" header. When no
			// token is stored, or it is blank, the URL loads with no extra headers.
			if(!StringUtil.isBlank(accessToken)) {
				extraHeaders.put("Authorization", "Bearer " + accessToken);
			}
			webView.loadUrl(url, extraHeaders);
		}
	}

	/**
	 * バック
	 */
	protected void pageBack() {

		if(webView != null) {

			// This calls the superclass back handling directly instead of this.onBackPressed,
			// because subclasses route onBackPressed to pageBack and would loop. With no history,
			// the screen is left.
			if(!webView.canGoBack()){
				// 前のページがないなら戻る
				super.onBackPressed();
			}else{
				// 前のページがあるなら戻る
			    webView.goBack();
			}
		}
	}

	/**
	 * 進む
	 */
	protected void pageForward() {

		if(webView != null && webView.canGoForward()) {
			webView.goForward();
		}
	}

	/**
	 * リロード
	 */
	protected void pageReload() {

		if(webView != null) {
			webView.reload();
		}
	}

	/**
	 * 各種設定ダイアログを表示する
	 */
	protected void showSettingDialog(){
		String[] message = { this.getString(R.string.web_dialog_safari),
				this.getString(R.string.web_dialog_copy),
				this.getString(R.string.web_dialog_mail),
				this.getString(R.string.cancel)
		};
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// which is the index into message, so cases 0 to 2 follow its order and the cancel
				// entry falls through to default.
				switch (which) {
				case 0:
					// Hands the current URL to whatever app handles ACTION_VIEW.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
					startActivity(intent);
					break;
				case 1:
					ClipboardManager clipBoard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
					clipBoard.setText(webView.getUrl());
					break;
				case 2:
					Intent mailIntent = new Intent();
					mailIntent.setAction(Intent.ACTION_SENDTO);
					// The mailto: data with no address limits the choice to mail apps and leaves
					// the recipient empty; the URL goes in as the body text.
					mailIntent.setData(Uri.parse("mailto:"));
					mailIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
					startActivity(mailIntent);
					break;
				default:
					break;
				}
			}
		};

		AlertDialogUtil.showItemsDialog(this, "", message, clickListener);

	}

	/**
	 * WebViewのページ読み込み状態を取得する
	 */
	private class CustomWebViewClient extends WebViewClient{

		/**
		 * Each callback runs the default handling first and then the matching hook.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			onPageStartedAction(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			onPageFinishedAction(view, url);
		}
	}

	/**
	 * Empty hook for subclasses, called at the start of each page load.
	 */
	protected void onPageStartedAction(WebView view, String url, Bitmap favicon) {

	}

	protected void onPageFinishedAction(WebView view, String url) {

	}
}
