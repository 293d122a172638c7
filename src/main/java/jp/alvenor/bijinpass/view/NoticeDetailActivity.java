/*
 * Shows a notice detail page in an embedded WebView; the URL comes from the "URL_LINK" extra of
 * the starting Intent rather than from a resource. Five header buttons share one onClick. The two
 * page-load hooks call page(), which enables or disables the web-back and next buttons, and swaps
 * their drawables, from the inherited webView's history. The finished hook also writes the page
 * title into the header.
 */
package jp.alvenor.bijinpass.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.alvenor.bijinpass.R;

/**
 * 詳細情報
 */
@SuppressLint("SetJavaScriptEnabled")
public class NoticeDetailActivity extends BaseWebViewActivity implements OnClickListener
{

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The view lookups below, setupWebView included, search this layout, so it is set first.
        this.setContentView(R.layout.notice_detail_activity);

        //WebView設定
        setupWebView(R.id.web_view_web, true);
        //Urlロード
        loadUrl(getIntent().getStringExtra("URL_LINK"));

        //ボタンイベント設定
        ImageButton back = (ImageButton)findViewById(R.id.web_view_back_button);
        // Unlike similar screens, the close control here is an ImageButton; like the rest it sends
        // clicks to onClick.
        back.setOnClickListener(this);

        ImageButton web_back = (ImageButton)findViewById(R.id.web_view_web_back_button);
        web_back.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.web_view_next_button);
        next.setOnClickListener(this);

        ImageButton reload = (ImageButton)findViewById(R.id.web_view_reload_button);
        reload.setOnClickListener(this);

        ImageButton safari = (ImageButton)findViewById(R.id.web_view_safari_button);
        // onClick routes this button to showSettingDialog.
        safari.setOnClickListener(this);
    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View v)
    {
        // Matches the id against the five web_view ids; any other id does nothing.
        final int id = v.getId();

        if(id == R.id.web_view_back_button) {
            finish();
            // Placed directly after finish() so the closing animation is in_left/out_right.
            overridePendingTransition(R.anim.in_left, R.anim.out_right);
        } else if(id == R.id.web_view_web_back_button) {
            pageBack();
        } else if(id == R.id.web_view_next_button) {
            pageForward();
        } else if(id == R.id.web_view_reload_button) {
            pageReload();
        } else if(id == R.id.web_view_safari_button) {
            showSettingDialog();
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed()
    {
        // Back presses go to pageBack and not to super.onBackPressed; only the header back button
        // calls finish() in this class.
        pageBack();
    }

    /* (非 Javadoc)
     * @see jp.alvenor.bijinpass.view.BaseWebViewActivity#onPageStartedAction(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
     */
    @Override
    protected void onPageStartedAction(final WebView view, final String url, final Bitmap favicon)
    {
        // Brings the buttons up to date as soon as a new page starts loading.
        page();
    }

    /* (非 Javadoc)
     * @see jp.alvenor.bijinpass.view.BaseWebViewActivity#onPageFinishedAction(android.webkit.WebView, java.lang.String)
     */
    @Override
    protected void onPageFinishedAction(final WebView view, final String url)
    {
        // Repeats the button update at the end of the load and then shows the page title.
        page();

        TextView title = (TextView)findViewById(R.id.web_view_title_text);
        title.setText(webView.getTitle());
    }

    /**
     * Webページを設定する.
     */
    private void page()
    {
        //戻る
        ImageButton web_back = (ImageButton)findViewById(R.id.web_view_web_back_button);
        // Example: on the page from the Intent, canGoBack() is false, so web-back is disabled and
        // shows back_off; following a link makes it true and restores back.
        if(webView.canGoBack()) {
            web_back.setEnabled(true);
            web_back.setBackgroundResource(R.drawable.back);
        } else {
            web_back.setEnabled(false);
            web_back.setBackgroundResource(R.drawable.back_off);
        }

        //次へ
        ImageButton next = (ImageButton)findViewById(R.id.web_view_next_button);
        // Forward navigation becomes possible only after going back, so next starts disabled with
        // next_off.
        if(webView.canGoForward()) {
            next.setEnabled(true);
            next.setBackgroundResource(R.drawable.next);
        } else {
            next.setEnabled(false);
            next.setBackgroundResource(R.drawable.next_off);
        }

    }
}
