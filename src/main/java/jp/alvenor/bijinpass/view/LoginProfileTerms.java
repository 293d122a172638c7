/*
 * Shows the terms-of-use page, whose URL comes from a string resource, in an embedded WebView with
 * a header and a toolbar whose buttons all go through one onClick. Both page-load hooks call
 * page(). page() enables or disables the web-back and next buttons, and swaps their images, by
 * asking the inherited webView whether it can go back or forward. When loading finishes, the
 * header text is also set to the page title.
 */
package jp.alvenor.bijinpass.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.alvenor.bijinpass.R;

/**
 * 利用規約
 */
@SuppressLint("SetJavaScriptEnabled")
public class LoginProfileTerms extends BaseWebViewActivity  implements OnClickListener
{

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run before setupWebView and every findViewById below, because those lookups search
        // this layout and find nothing without it.
        this.setContentView(R.layout.login_profile_terms_activity);

        //WebView設定
        setupWebView(R.id.login_profile_terms_web, true);
        //Urlロード
        loadUrl(getString(R.string.url_login_profile_terms));

        //ボタンイベント設定
        Button back = (Button)findViewById(R.id.login_profile_terms_back_button);
        // The close button is a plain Button while the toolbar uses ImageButtons; all of them
        // register this same listener.
        back.setOnClickListener(this);

        ImageButton web_back = (ImageButton)findViewById(R.id.login_profile_terms_web_back_button);
        web_back.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.login_profile_terms_next_button);
        next.setOnClickListener(this);

        ImageButton reload = (ImageButton)findViewById(R.id.login_profile_terms_reload_button);
        reload.setOnClickListener(this);

        ImageButton safari = (ImageButton)findViewById(R.id.login_profile_terms_safari_button);
        // The safari button is routed by onClick to showSettingDialog, not to any navigation call.
        safari.setOnClickListener(this);
    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View v)
    {
        // Dispatches on view id through an if/else chain; an id outside the five listed ones is
        // ignored.
        final int id = v.getId();

        if(id == R.id.login_profile_terms_back_button) {
            finish();
            // Called right after finish() so that the exit uses the in_left/out_right animations.
            overridePendingTransition(R.anim.in_left, R.anim.out_right);
        } else if(id == R.id.login_profile_terms_web_back_button) {
            pageBack();
        } else if(id == R.id.login_profile_terms_next_button) {
            pageForward();
        } else if(id == R.id.login_profile_terms_reload_button) {
            pageReload();
        } else if(id == R.id.login_profile_terms_safari_button) {
            showSettingDialog();
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed()
    {
        // The hardware back key is sent to pageBack and super.onBackPressed is skipped; closing
        // the screen from this class happens only through the header back button.
        pageBack();
    }

    /* (非 Javadoc)
     * @see jp.alvenor.bijinpass.view.BaseWebViewActivity#onPageStartedAction(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
     */
    @Override
    protected void onPageStartedAction(final WebView view, final String url, final Bitmap favicon)
    {
        // Updates the buttons at the start of each load, before the page has finished.
        page();
    }

    /* (非 Javadoc)
     * @see jp.alvenor.bijinpass.view.BaseWebViewActivity#onPageFinishedAction(android.webkit.WebView, java.lang.String)
     */
    @Override
    protected void onPageFinishedAction(final WebView view, final String url)
    {
        // Runs the same button update once more when loading ends, then puts the finished page's
        // title in the header.
        page();

        TextView title = (TextView)findViewById(R.id.login_profile_terms_title_text);
        title.setText(webView.getTitle());
    }

    /**
     * Webページを設定する.
     */
    private void page()
    {
        //戻る
        ImageButton web_back = (ImageButton)findViewById(R.id.login_profile_terms_web_back_button);
        // Example: right after the first load, canGoBack() is false, so web-back becomes disabled
        // with the back_off image; once the user follows a link it is true and the back image
        // returns.
        if(webView.canGoBack()) {
            web_back.setEnabled(true);
            web_back.setBackgroundResource(R.drawable.back);
        } else {
            web_back.setEnabled(false);
            web_back.setBackgroundResource(R.drawable.back_off);
        }

        //次へ
        ImageButton next = (ImageButton)findViewById(R.id.login_profile_terms_next_button);
        // next is enabled only while canGoForward() is true, that is after the WebView has stepped
        // back from a later page.
        if(webView.canGoForward()) {
            next.setEnabled(true);
            next.setBackgroundResource(R.drawable.next);
        } else {
            next.setEnabled(false);
            next.setBackgroundResource(R.drawable.next_off);
        }

    }
}
