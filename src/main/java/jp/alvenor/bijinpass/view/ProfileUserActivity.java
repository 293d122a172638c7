/*
 * Shows the web page of one user profile in an embedded WebView, using a URL that the caller
 * passes in the Intent. The screen has a header back button and a toolbar for back, forward,
 * reload and a setting dialog, and all five clicks go through one onClick keyed on view id. The
 * page-start and page-finish hooks call page(), which keeps the arrow buttons matched to the
 * WebView's history. The finish hook also copies each page's title into the header.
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
public class ProfileUserActivity extends BaseWebViewActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be in place before setupWebView and the findViewById lookups that
        // follow.
        setContentView(R.layout.profile_user_activity);

        // webview
        setupWebView(R.id.profile_user_web, true);

        // The page to open arrives in the starting Intent under the url_profile_user key. There is
        // no fallback URL, so callers must supply this extra.
        String profileUser = getIntent().getStringExtra("url_profile_user");

        loadUrl(profileUser);

        // 戻るボタン
        Button backButton = (Button) findViewById(R.id.profile_user_back_button);
        // The header back button closes the screen. The toolbar buttons below act on the WebView.
        backButton.setOnClickListener(this);

        // 一つ前のWebページに戻るボタン
        ImageButton backWebButton = (ImageButton) findViewById(R.id.profile_user_web_back_button);
        backWebButton.setOnClickListener(this);

        // 一つ次のWebページに進むボタン
        ImageButton nextButton = (ImageButton) findViewById(R.id.profile_user_next_button);
        nextButton.setOnClickListener(this);

        // Webページをリロードするボタン
        ImageButton reloadButton = (ImageButton) findViewById(R.id.profile_user_reload_button);
        reloadButton.setOnClickListener(this);

        // Safariで開くボタン
        ImageButton safariButton = (ImageButton) findViewById(R.id.profile_user_safari_button);
        safariButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        if (resId == R.id.profile_user_back_button) {
            finish();
            // Overriding the transition right after finish makes the screen slide out to the
            // right.
            overridePendingTransition(R.anim.in_left, R.anim.out_right);

        } else if (resId == R.id.profile_user_web_back_button) {
            pageBack();

        } else if (resId == R.id.profile_user_next_button) {
            pageForward();

        } else if (resId == R.id.profile_user_reload_button) {
            pageReload();

        } else if (resId == R.id.profile_user_safari_button) {
            // The last toolbar button opens the inherited setting dialog instead of acting on the
            // page.
            showSettingDialog();

        }
    }

    @Override
    public void onBackPressed() {
        // The system back key goes to pageBack, not to the default finish.
        pageBack();
    }

    @Override
    protected void onPageStartedAction(WebView view, String url, Bitmap favicon) {
        // Updating on page start as well as page finish keeps the arrows correct while a new page
        // loads.
        page();
    }

    @Override
    protected void onPageFinishedAction(WebView view, String url) {
        page();

        // Webページごとにタイトル設定
        TextView titleText = (TextView) findViewById(R.id.profile_user_title_text);
        // The title is taken from the inherited webView after each page finishes.
        titleText.setText(webView.getTitle());
    }

    // 戻る/進むボタンの活性化/非活性化制御
    private void page() {
        ImageButton backWebButton = (ImageButton) findViewById(R.id.profile_user_web_back_button);
        // Each arrow is enabled together with its normal drawable, or disabled together with its
        // _off drawable, depending on whether history exists in that direction.
        if (webView.canGoBack()) {
            backWebButton.setEnabled(true);
            backWebButton.setBackgroundResource(R.drawable.back);
        } else {
            backWebButton.setEnabled(false);
            backWebButton.setBackgroundResource(R.drawable.back_off);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.profile_user_next_button);
        if (webView.canGoForward()) {
            nextButton.setEnabled(true);
            nextButton.setBackgroundResource(R.drawable.next);
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackgroundResource(R.drawable.next_off);
        }
    }
}
