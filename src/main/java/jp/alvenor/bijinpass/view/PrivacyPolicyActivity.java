/*
 * Shows the privacy-policy page, whose URL comes from a string resource, in an embedded WebView
 * with a header and toolbar. All of its buttons are handled by one onClick. Both page-load hooks
 * run page(), which enables or disables web-back and next, and swaps their images, according to
 * the inherited webView's canGoBack and canGoForward. When a load finishes, the header text is
 * also set to the page title.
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
 * プライバシーポリシー
 */
@SuppressLint("SetJavaScriptEnabled")
public class PrivacyPolicyActivity extends BaseWebViewActivity implements OnClickListener
{

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // findViewById finds nothing until a layout is set, so this comes before setupWebView and
        // the button lookups.
        this.setContentView(R.layout.privacy_policy_activity);

        //WebView設定
        setupWebView(R.id.privacy_policy_web, true);
        //Urlロード
        loadUrl(getString(R.string.url_privacy_policy));

        //ボタンイベント設定
        Button back = (Button)findViewById(R.id.privacy_policy_back_button);
        // The close Button and the four ImageButtons share this activity as listener, separated by
        // id in onClick.
        back.setOnClickListener(this);

        ImageButton web_back = (ImageButton)findViewById(R.id.privacy_policy_web_back_button);
        web_back.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.privacy_policy_next_button);
        next.setOnClickListener(this);

        ImageButton reload = (ImageButton)findViewById(R.id.privacy_policy_reload_button);
        reload.setOnClickListener(this);

        ImageButton safari = (ImageButton)findViewById(R.id.privacy_policy_safari_button);
        // onClick routes this button to showSettingDialog.
        safari.setOnClickListener(this);

    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View v)
    {
        // Checks the id against each privacy_policy id; unmatched ids do nothing.
        final int id = v.getId();

        if(id == R.id.privacy_policy_back_button) {
            finish();
            // Placed directly after finish() so the exit uses the in_left/out_right animations.
            overridePendingTransition(R.anim.in_left, R.anim.out_right);
        } else if(id == R.id.privacy_policy_web_back_button) {
            pageBack();
        } else if(id == R.id.privacy_policy_next_button) {
            pageForward();
        } else if(id == R.id.privacy_policy_reload_button) {
            pageReload();
        } else if(id == R.id.privacy_policy_safari_button) {
            showSettingDialog();
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed()
    {
        // Replaces the default back handling with pageBack, with no super call; finish() is
        // reached in this class only from the header back button.
        pageBack();
    }

    /* (非 Javadoc)
     * @see jp.alvenor.bijinpass.view.BaseWebViewActivity#onPageStartedAction(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
     */
    @Override
    protected void onPageStartedAction(final WebView view, final String url, final Bitmap favicon)
    {
        // Keeps the buttons current from the moment a load starts.
        page();
    }

    /* (非 Javadoc)
     * @see jp.alvenor.bijinpass.view.BaseWebViewActivity#onPageFinishedAction(android.webkit.WebView, java.lang.String)
     */
    @Override
    protected void onPageFinishedAction(final WebView view, final String url)
    {
        // Updates the buttons once more at the end of the load and then puts the page title in the
        // header.
        page();

        TextView title = (TextView)findViewById(R.id.privacy_policy_title_text);
        title.setText(webView.getTitle());
    }

    /**
     * Webページを設定する.
     */
    private void page()
    {
        //戻る
        ImageButton web_back = (ImageButton)findViewById(R.id.privacy_policy_web_back_button);
        // Example: after the first load canGoBack() is false, so web-back is disabled and shows
        // back_off; once a link has been followed it is enabled and shows back.
        if(webView.canGoBack()) {
            web_back.setEnabled(true);
            web_back.setBackgroundResource(R.drawable.back);
        } else {
            web_back.setEnabled(false);
            web_back.setBackgroundResource(R.drawable.back_off);
        }

        //次へ
        ImageButton next = (ImageButton)findViewById(R.id.privacy_policy_next_button);
        // next is enabled only while forward history exists, which requires the WebView to have
        // gone back first.
        if(webView.canGoForward()) {
            next.setEnabled(true);
            next.setBackgroundResource(R.drawable.next);
        } else {
            next.setEnabled(false);
            next.setBackgroundResource(R.drawable.next_off);
        }

    }
}
