/*
 * Shows the password-reset web page, whose URL comes from a string resource, in an embedded
 * WebView under a header with five buttons. All five buttons share one onClick. The inherited page
 * hooks onPageStartedAction and onPageFinishedAction both call page(). page() enables or disables
 * the web-back and next buttons, and swaps their drawables, to match the inherited webView's
 * history. The finished hook also copies the page title into the header text.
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
 * パスワードリセット
 */
@SuppressLint("SetJavaScriptEnabled")
public class LoginPasswordResetActivity extends BaseWebViewActivity implements OnClickListener
{

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // findViewById returns null until a layout is set, so this must come before setupWebView
        // and the button lookups below.
        this.setContentView(R.layout.login_password_reset_activity);

        //WebView設定
        setupWebView(R.id.login_password_reset_web, true);
        //Urlロード
        loadUrl(getString(R.string.url_login_password_reset));

        //ボタンイベント設定
        Button back = (Button)findViewById(R.id.login_password_reset_back_button);
        // Every button, the plain Button that closes the screen included, uses this activity as
        // its listener, and onClick tells them apart by view id.
        back.setOnClickListener(this);

        ImageButton web_back = (ImageButton)findViewById(R.id.login_password_reset_web_back_button);
        web_back.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.login_password_reset_next_button);
        next.setOnClickListener(this);

        ImageButton reload = (ImageButton)findViewById(R.id.login_password_reset_reload_button);
        reload.setOnClickListener(this);

        // This button opens nothing by itself; onClick hands it to showSettingDialog.
        ImageButton safari = (ImageButton)findViewById(R.id.login_password_reset_safari_button);
        safari.setOnClickListener(this);

    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View v)
    {
        // Checks the clicked id against each toolbar id in turn; a view with any other id matches
        // no branch and nothing happens.
        final int id = v.getId();

        if(id == R.id.login_password_reset_back_button) {
            finish();
            // overridePendingTransition has to follow finish() directly so that closing plays
            // in_left/out_right instead of the default transition.
            overridePendingTransition(R.anim.in_left, R.anim.out_right);
        } else if(id == R.id.login_password_reset_web_back_button) {
            pageBack();
        } else if(id == R.id.login_password_reset_next_button) {
            pageForward();
        } else if(id == R.id.login_password_reset_reload_button) {
            pageReload();
        } else if(id == R.id.login_password_reset_safari_button) {
            showSettingDialog();
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is not called here, so the default Activity back handling is
        // replaced by pageBack; in this class only the header back button calls finish().
        pageBack();
    }

    /* (非 Javadoc)
     * @see jp.alvenor.bijinpass.view.BaseWebViewActivity#onPageStartedAction(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
     */
    @Override
    protected void onPageStartedAction(final WebView view, final String url, final Bitmap favicon)
    {
        // Refreshes the buttons as soon as a load begins, so they track the history without
        // waiting for the page to finish.
        page();
    }

    /* (非 Javadoc)
     * @see jp.alvenor.bijinpass.view.BaseWebViewActivity#onPageFinishedAction(android.webkit.WebView, java.lang.String)
     */
    @Override
    protected void onPageFinishedAction(final WebView view, final String url)
    {
        // Refreshes the buttons again at the end of the load, then shows the loaded page's title
        // in the header.
        page();

        TextView title = (TextView)findViewById(R.id.login_password_reset_title_text);
        title.setText(webView.getTitle());
    }

    /**
     * Webページを設定する.
     */
    private void page()
    {
        //戻る
        ImageButton web_back = (ImageButton)findViewById(R.id.login_password_reset_web_back_button);
        // Example: on the first page loaded in onCreate, canGoBack() is false, so web-back is
        // disabled and drawn with back_off. After one link is followed it is true, and the button
        // switches to the back drawable.
        if(webView.canGoBack()) {
            web_back.setEnabled(true);
            web_back.setBackgroundResource(R.drawable.back);
        } else {
            web_back.setEnabled(false);
            web_back.setBackgroundResource(R.drawable.back_off);
        }

        //次へ
        ImageButton next = (ImageButton)findViewById(R.id.login_password_reset_next_button);
        // Forward history follows the same rule: next is live only when the WebView has gone back
        // and a later page is still ahead.
        if(webView.canGoForward()) {
            next.setEnabled(true);
            next.setBackgroundResource(R.drawable.next);
        } else {
            next.setEnabled(false);
            next.setBackgroundResource(R.drawable.next_off);
        }
    }
}
