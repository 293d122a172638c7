/*
 * Shows the recruiting page, whose URL comes from a string resource, in an embedded WebView with a
 * header and five buttons. All five buttons are handled by one onClick. On each page start and
 * finish, page() sets the web-back and next buttons enabled or disabled, and picks their
 * drawables, from the inherited webView's canGoBack and canGoForward. On finish the header also
 * shows the page title.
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
 * ログイン画面:仲間募集中
 */
@SuppressLint("SetJavaScriptEnabled")
public class LoginRecruitActivity extends BaseWebViewActivity implements OnClickListener
{
    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The findViewById calls below and setupWebView read views from this layout, so it has to
        // be set first.
        this.setContentView(R.layout.login_recruit_activity);

        //WebView設定
        setupWebView(R.id.login_recruit_web, true);
        //Urlロード
        loadUrl(getString(R.string.url_login_recruit));

        //ボタンイベント設定
        Button back = (Button)findViewById(R.id.login_recruit_back_button);
        // All buttons share this activity as listener; onClick separates them by id.
        back.setOnClickListener(this);

        ImageButton web_back = (ImageButton)findViewById(R.id.login_recruit_web_back_button);
        web_back.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.login_recruit_next_button);
        next.setOnClickListener(this);

        ImageButton reload = (ImageButton)findViewById(R.id.login_recruit_reload_button);
        reload.setOnClickListener(this);

        ImageButton safari = (ImageButton)findViewById(R.id.login_recruit_safari_button);
        // onClick maps this button to showSettingDialog.
        safari.setOnClickListener(this);
    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View v)
    {
        // Compares the id with each toolbar id in order; any other id leaves the screen unchanged.
        final int id = v.getId();

        if(id == R.id.login_recruit_back_button) {
            finish();
            // overridePendingTransition only affects this exit when called straight after
            // finish(), giving the in_left/out_right animation.
            overridePendingTransition(R.anim.in_left, R.anim.out_right);
        } else if(id == R.id.login_recruit_web_back_button) {
            pageBack();
        } else if(id == R.id.login_recruit_next_button) {
            pageForward();
        } else if(id == R.id.login_recruit_reload_button) {
            pageReload();
        } else if(id == R.id.login_recruit_safari_button) {
            showSettingDialog();
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed()
    {
        // Overrides the default back handling without calling super, passing the key to pageBack;
        // finish() is reached in this class only through the header back button.
        pageBack();
    }

    /* (非 Javadoc)
     * @see jp.alvenor.bijinpass.view.BaseWebViewActivity#onPageStartedAction(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
     */
    @Override
    protected void onPageStartedAction(final WebView view, final String url, final Bitmap favicon)
    {
        // Button states are refreshed when a load begins, not only when it ends.
        page();
    }

    /* (非 Javadoc)
     * @see jp.alvenor.bijinpass.view.BaseWebViewActivity#onPageFinishedAction(android.webkit.WebView, java.lang.String)
     */
    @Override
    protected void onPageFinishedAction(final WebView view, final String url)
    {
        // After loading ends the buttons are refreshed again and the header takes the page title.
        page();

        TextView title = (TextView)findViewById(R.id.login_recruit_title_text);
        title.setText(webView.getTitle());
    }

    /**
     * Webページを設定する.
     */
    private void page()
    {
        //戻る
        ImageButton web_back = (ImageButton)findViewById(R.id.login_recruit_web_back_button);
        // Example: after the first load canGoBack() is false, so web-back is disabled and shows
        // back_off; after one link is followed it is enabled with back.
        if(webView.canGoBack()) {
            web_back.setEnabled(true);
            web_back.setBackgroundResource(R.drawable.back);
        } else {
            web_back.setEnabled(false);
            web_back.setBackgroundResource(R.drawable.back_off);
        }

        //次へ
        ImageButton next = (ImageButton)findViewById(R.id.login_recruit_next_button);
        // next is usable only when there is forward history, which exists only after the WebView
        // has gone back.
        if(webView.canGoForward()) {
            next.setEnabled(true);
            next.setBackgroundResource(R.drawable.next);
        } else {
            next.setEnabled(false);
            next.setBackgroundResource(R.drawable.next_off);
        }

    }
}
