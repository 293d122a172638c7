/*
 * Shows the pass page in an embedded WebView, loading the pass_url string resource into the
 * profile_create layout and its view ids. The five header buttons all go through one onClick. On
 * every page start and finish, page() sets the web-back and next buttons enabled or disabled, and
 * picks their drawables, from the inherited webView's history. The finish hook also sets the
 * header to the page title.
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
 * パスページ
 */
@SuppressLint("SetJavaScriptEnabled")
public class PassActivity extends BaseWebViewActivity implements OnClickListener
{
    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This layout supplies every id used below, so it must be set before setupWebView and the
        // findViewById calls.
        this.setContentView(R.layout.profile_create_activity);

        //WebView設定
        setupWebView(R.id.profile_create_web, true);
        //Urlロード
        loadUrl(getString(R.string.pass_url));

        //ボタンイベント設定
        Button back = (Button)findViewById(R.id.profile_create_back_button);
        // Each button registers this activity as its listener; onClick tells them apart by the
        // profile_create ids.
        back.setOnClickListener(this);

        ImageButton web_back = (ImageButton)findViewById(R.id.profile_create_web_back_button);
        web_back.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.profile_create_next_button);
        next.setOnClickListener(this);

        ImageButton reload = (ImageButton)findViewById(R.id.profile_create_reload_button);
        reload.setOnClickListener(this);

        ImageButton safari = (ImageButton)findViewById(R.id.profile_create_safari_button);
        // onClick maps this button to showSettingDialog.
        safari.setOnClickListener(this);
    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View v)
    {
        // Tests the id against the five profile_create ids one after another; any other id falls
        // through.
        final int id = v.getId();

        if(id == R.id.profile_create_back_button) {
            finish();
            // Called right after finish() so the screen leaves with the in_left/out_right
            // animations.
            overridePendingTransition(R.anim.in_left, R.anim.out_right);
        } else if(id == R.id.profile_create_web_back_button) {
            pageBack();
        } else if(id == R.id.profile_create_next_button) {
            pageForward();
        } else if(id == R.id.profile_create_reload_button) {
            pageReload();
        } else if(id == R.id.profile_create_safari_button) {
            showSettingDialog();
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed()
    {
        // The back key is handed to pageBack without calling super.onBackPressed; the header back
        // button is the only path in this class that calls finish().
        pageBack();
    }

    /* (非 Javadoc)
     * @see jp.alvenor.bijinpass.view.BaseWebViewActivity#onPageStartedAction(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
     */
    @Override
    protected void onPageStartedAction(final WebView view, final String url, final Bitmap favicon)
    {
        // Updates the buttons as soon as a page starts loading.
        page();
    }

    /* (非 Javadoc)
     * @see jp.alvenor.bijinpass.view.BaseWebViewActivity#onPageFinishedAction(android.webkit.WebView, java.lang.String)
     */
    @Override
    protected void onPageFinishedAction(final WebView view, final String url)
    {
        // Updates them again once the page has finished loading, then shows its title.
        page();

        TextView title = (TextView)findViewById(R.id.profile_create_title_text);
        title.setText(webView.getTitle());
    }

    /**
     * Webページを設定する.
     */
    private void page()
    {
        //戻る
        ImageButton web_back = (ImageButton)findViewById(R.id.profile_create_web_back_button);
        // Example: after pass_url first loads, canGoBack() is false, so web-back is disabled and
        // drawn with back_off; after one link is followed it becomes enabled and drawn with back.
        if(webView.canGoBack()) {
            web_back.setEnabled(true);
            web_back.setBackgroundResource(R.drawable.back);
        } else {
            web_back.setEnabled(false);
            web_back.setBackgroundResource(R.drawable.back_off);
        }

        //次へ
        ImageButton next = (ImageButton)findViewById(R.id.profile_create_next_button);
        // next is enabled only while forward history exists, which happens only after going back.
        if(webView.canGoForward()) {
            next.setEnabled(true);
            next.setBackgroundResource(R.drawable.next);
        } else {
            next.setEnabled(false);
            next.setBackgroundResource(R.drawable.next_off);
        }

    }
}
