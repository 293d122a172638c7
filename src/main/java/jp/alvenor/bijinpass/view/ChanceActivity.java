/*
 * Shows the chance page from a URL string resource in a WebView, under a toolbar for closing,
 * history back and forward, reload and a settings dialog. One onClick handler serves every toolbar
 * button, and both page-load hooks call page() so the back and forward buttons follow the WebView
 * history.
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
public class ChanceActivity extends BaseWebViewActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set first so the WebView id can be found, and setupWebView runs before the
        // first loadUrl.
        setContentView(R.layout.chance_activity);
        setupWebView(R.id.chance_web, true);

        loadUrl(getString(R.string.url_chance));

        Button back = (Button) findViewById(R.id.chance_back_button);
        back.setOnClickListener(this);

        ImageButton backWeb = (ImageButton) findViewById(R.id.chance_web_back_button);
        backWeb.setOnClickListener(this);

        ImageButton next = (ImageButton) findViewById(R.id.chance_next_button);
        next.setOnClickListener(this);

        ImageButton reload = (ImageButton) findViewById(R.id.chance_reload_button);
        reload.setOnClickListener(this);

        ImageButton safari = (ImageButton) findViewById(R.id.chance_safari_button);
        safari.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // This header button alone closes the screen from here; finish() precedes
        // overridePendingTransition so the slide animation applies to closing.
        if (id == R.id.chance_back_button) {
            finish();
            this.overridePendingTransition(R.anim.in_left, R.anim.out_right);
        } else if (id == R.id.chance_web_back_button) {
            pageBack();
        } else if (id == R.id.chance_next_button) {
            pageForward();
        } else if (id == R.id.chance_reload_button) {
            pageReload();
        } else if (id == R.id.chance_safari_button) {
            showSettingDialog();
        }

    }

    @Override
    public void onBackPressed() {
        // The hardware back key moves back in page history instead, and super is not called, so it
        // does not finish the activity directly.
        pageBack();
    }

    @Override
    protected void onPageStartedAction(WebView view, String url, Bitmap favicon) {
        page();
    }

    @Override
    protected void onPageFinishedAction(WebView view, String url) {
        page();

        TextView title = (TextView) findViewById(R.id.chance_title_text);
        // The title is read in the finish hook, after the page has loaded, and replaces the header
        // text.
        title.setText(webView.getTitle());
    }

    private void page() {
        // 戻るボタン制御
        ImageButton backWeb = (ImageButton) findViewById(R.id.chance_web_back_button);

        // A button is enabled with its lit drawable only when history allows that move, otherwise
        // disabled with its _off drawable.
        if (webView.canGoBack()) {
            backWeb.setEnabled(true);
            backWeb.setBackgroundResource(R.drawable.back);
        } else {
            backWeb.setEnabled(false);
            backWeb.setBackgroundResource(R.drawable.back_off);
        }

        // 次へボタン制御
        ImageButton next = (ImageButton) findViewById(R.id.chance_next_button);

        if (webView.canGoForward()) {
            next.setEnabled(true);
            next.setBackgroundResource(R.drawable.next);
        } else {
            next.setEnabled(false);
            next.setBackgroundResource(R.drawable.next_off);
        }
    }

}
