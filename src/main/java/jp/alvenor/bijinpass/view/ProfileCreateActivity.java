/*
 * Shows the profile-creation web page in an embedded WebView, with a header back button and a
 * browser-style toolbar for back, forward, reload and a setting dialog. Clicks on all five buttons
 * go through one onClick that switches on the view id. The page-start and page-finish hooks both
 * call page(), so the back and forward arrows follow the WebView's history, and the header title
 * follows each finished page. The navigation itself is done by inherited methods such as pageBack,
 * pageForward and loadUrl.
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
public class ProfileCreateActivity extends BaseWebViewActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupWebView and the findViewById calls below, because
        // they look up views inside it.
        setContentView(R.layout.profile_create_activity);

        // webview
        setupWebView(R.id.profile_create_web, true);
        // The start URL comes from a fixed string resource, so this screen opens on the same page
        // every time.
        loadUrl(getString(R.string.url_profile_create));

        // 戻るボタン
        Button backButton = (Button) findViewById(R.id.profile_create_back_button);
        backButton.setOnClickListener(this);

        // 一つ前のWebページに戻るボタン
        ImageButton backWebButton = (ImageButton) findViewById(R.id.profile_create_web_back_button);
        backWebButton.setOnClickListener(this);

        // 一つ次のWebページに進むボタン
        ImageButton nextButton = (ImageButton) findViewById(R.id.profile_create_next_button);
        nextButton.setOnClickListener(this);

        // Webページをリロードするボタン
        ImageButton reloadButton = (ImageButton) findViewById(R.id.profile_create_reload_button);
        reloadButton.setOnClickListener(this);

        // Safariで開くボタン
        ImageButton safariButton = (ImageButton) findViewById(R.id.profile_create_safari_button);
        safariButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        if (resId == R.id.profile_create_back_button) {
            finish();
            // This is called right after finish so the closing screen uses the in_left/out_right
            // slide instead of the default transition.
            overridePendingTransition(R.anim.in_left, R.anim.out_right);

        } else if (resId == R.id.profile_create_web_back_button) {
            pageBack();

        } else if (resId == R.id.profile_create_next_button) {
            pageForward();

        } else if (resId == R.id.profile_create_reload_button) {
            pageReload();

        } else if (resId == R.id.profile_create_safari_button) {
            // The last toolbar button does not navigate the WebView. It opens the inherited
            // setting dialog.
            showSettingDialog();

        }
    }

    @Override
    public void onBackPressed() {
        // The system back key is routed to pageBack instead of the default Activity behaviour of
        // finishing.
        pageBack();
    }

    @Override
    protected void onPageStartedAction(WebView view, String url, Bitmap favicon) {
        // Refreshing the arrows when a page starts, as well as when it finishes, keeps them in
        // step as soon as a navigation begins.
        page();
    }

    @Override
    protected void onPageFinishedAction(WebView view, String url) {
        page();

        // Webページごとにタイトル設定
        TextView titleText = (TextView) findViewById(R.id.profile_create_title_text);
        // The header shows the inherited webView's title for the page that just finished. The
        // title is updated only here, not when a page starts.
        titleText.setText(webView.getTitle());
    }

    // 戻る/進むボタンの活性化/非活性化制御
    private void page() {
        ImageButton backWebButton = (ImageButton) findViewById(R.id.profile_create_web_back_button);
        // Each arrow is both disabled and given its _off background, so its look matches whether
        // there is history in that direction.
        if (webView.canGoBack()) {
            backWebButton.setEnabled(true);
            backWebButton.setBackgroundResource(R.drawable.back);
        } else {
            backWebButton.setEnabled(false);
            backWebButton.setBackgroundResource(R.drawable.back_off);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.profile_create_next_button);
        if (webView.canGoForward()) {
            nextButton.setEnabled(true);
            nextButton.setBackgroundResource(R.drawable.next);
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackgroundResource(R.drawable.next_off);
        }
    }
}
