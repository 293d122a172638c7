/*
 * Shows the new-project page, whose URL comes from a string resource, in an embedded WebView with
 * a header and toolbar buttons that all go through one onClick. Page start and page finish both
 * call page(). page() enables or disables web-back and next, and swaps their images, by querying
 * the inherited webView's history. At finish, the header text also becomes the page title.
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
 * 新企画
 */
@SuppressLint("SetJavaScriptEnabled")
public class NoveltyActivity extends BaseWebViewActivity implements OnClickListener
{

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before setupWebView and the findViewById calls, which look up views in this layout.
        this.setContentView(R.layout.novelty_activity);

        //WebView設定
        setupWebView(R.id.novelty_web, true);
        //Urlロード
        loadUrl(getString(R.string.url_novelty));

        //ボタンイベント設定
        Button back = (Button)findViewById(R.id.novelty_back_button);
        // All five controls use this activity as listener and are told apart by id in onClick.
        back.setOnClickListener(this);

        ImageButton web_back = (ImageButton)findViewById(R.id.novelty_web_back_button);
        web_back.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.novelty_next_button);
        next.setOnClickListener(this);

        ImageButton reload = (ImageButton)findViewById(R.id.novelty_reload_button);
        reload.setOnClickListener(this);

        ImageButton safari = (ImageButton)findViewById(R.id.novelty_safari_button);
        // onClick sends this button to showSettingDialog.
        safari.setOnClickListener(this);

    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View v)
    {
        // Each novelty id is tested in turn; clicks from any other view are ignored.
        final int id = v.getId();

        if(id == R.id.novelty_back_button) {
            finish();
            // Must follow finish() immediately for the in_left/out_right exit animation to apply.
            overridePendingTransition(R.anim.in_left, R.anim.out_right);
        } else if(id == R.id.novelty_web_back_button) {
            pageBack();
        } else if(id == R.id.novelty_next_button) {
            pageForward();
        } else if(id == R.id.novelty_reload_button) {
            pageReload();
        } else if(id == R.id.novelty_safari_button) {
            showSettingDialog();
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed()
    {
        // The back key reaches pageBack and super is not called; finish() appears in this class
        // only under the header back button.
        pageBack();
    }

    /* (非 Javadoc)
     * @see jp.alvenor.bijinpass.view.BaseWebViewActivity#onPageStartedAction(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
     */
    @Override
    protected void onPageStartedAction(final WebView view, final String url, final Bitmap favicon)
    {
        // Refreshes the buttons when a load starts, ahead of completion.
        page();
    }

    /* (非 Javadoc)
     * @see jp.alvenor.bijinpass.view.BaseWebViewActivity#onPageFinishedAction(android.webkit.WebView, java.lang.String)
     */
    @Override
    protected void onPageFinishedAction(final WebView view, final String url)
    {
        // Refreshes them again when the load completes and copies the title into the header.
        page();

        TextView title = (TextView)findViewById(R.id.novelty_title_text);
        title.setText(webView.getTitle());
    }

    /**
     * Webページを設定する.
     */
    private void page()
    {
        //戻る
        ImageButton web_back = (ImageButton)findViewById(R.id.novelty_web_back_button);
        // Example: after the first load canGoBack() is false, so web-back is disabled with
        // back_off; after a link is followed it is enabled with back.
        if(webView.canGoBack()) {
            web_back.setEnabled(true);
            web_back.setBackgroundResource(R.drawable.back);
        } else {
            web_back.setEnabled(false);
            web_back.setBackgroundResource(R.drawable.back_off);
        }

        //次へ
        ImageButton next = (ImageButton)findViewById(R.id.novelty_next_button);
        // next turns on only when canGoForward() is true, which requires an earlier step back.
        if(webView.canGoForward()) {
            next.setEnabled(true);
            next.setBackgroundResource(R.drawable.next);
        } else {
            next.setEnabled(false);
            next.setBackgroundResource(R.drawable.next_off);
        }

    }
}
