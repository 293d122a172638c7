/*
 * Opens a fixed YouTube URL in a WebView prepared by BaseWebViewActivity. A button bar is wired to
 * the base class's back, forward and reload helpers and to showSettingDialog. Page start and
 * finish callbacks enable or grey out the history buttons, and the finish callback also copies the
 * page title into the header.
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

/**
 * YouTube動画画面
 */
@SuppressLint("SetJavaScriptEnabled")
public class YoutubeMovieActivity extends BaseWebViewActivity implements View.OnClickListener
{
    // アクティビティ起動時
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube_movie_activity);

        // setContentView must run first so that this WebView id can be found in the inflated
        // layout.
        setupWebView(R.id.youtube_movie_web, true);
        loadUrl(getString(R.string.url_youtube_movie));

        // ボタン設定
        Button backButton = (Button) findViewById(R.id.youtube_movie_back_button);
        backButton.setOnClickListener(this);
        ImageButton backWebButton = (ImageButton) findViewById(R.id.youtube_movie_web_back_button);
        backWebButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.youtube_movie_next_button);
        nextButton.setOnClickListener(this);
        ImageButton reloadButton = (ImageButton) findViewById(R.id.youtube_movie_reload_button);
        reloadButton.setOnClickListener(this);
        ImageButton safariButton = (ImageButton) findViewById(R.id.youtube_movie_safari_button);
        safariButton.setOnClickListener(this);
    }

    /**
     * ボタン押下
     */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.youtube_movie_back_button) {
            // overridePendingTransition right after finish sets the slide animation used while
            // this screen closes.
            finish();
            overridePendingTransition(R.anim.in_left, R.anim.out_right);

        } else if (id == R.id.youtube_movie_web_back_button) {

            pageBack();
        } else if (id == R.id.youtube_movie_next_button) {

            pageForward();
        } else if (id == R.id.youtube_movie_reload_button) {

            pageReload();
        } else if (id == R.id.youtube_movie_safari_button) {

            showSettingDialog();
        }
    }

    /**
     * バックボタン押下
     */
    @Override
    public void onBackPressed()
    {
        // super is not called, so the hardware back key steps through web history instead of
        // finishing the activity directly; the header back button is what closes the screen.
        pageBack();
    }

    /**
     * ページ遷移開始時
     */
    @Override
    protected void onPageStartedAction(WebView view, String url, Bitmap favicon)
    {
        // The history buttons are refreshed at both start and finish because canGoBack and
        // canGoForward change as a navigation proceeds.
        page();
    }

    /**
     * ページ遷移終了時
     */
    @Override
    protected void onPageFinishedAction(WebView view, String url)
    {
        page();

        // タイトル
        TextView titleText = (TextView) findViewById(R.id.youtube_movie_title_text);
        // The title is read only when the page has finished loading.
        titleText.setText(webView.getTitle());
    }

    /**
     * ページ遷移時
     */
    private void page()
    {
        ImageButton backWebButton = (ImageButton) findViewById(R.id.youtube_movie_web_back_button);
        // Without history, the button is disabled and shows its greyed image; the forward button
        // below follows the same rule.
        if (webView.canGoBack()) {
            backWebButton.setEnabled(true);
            backWebButton.setBackgroundResource(R.drawable.back);
        } else {
            backWebButton.setEnabled(false);
            backWebButton.setBackgroundResource(R.drawable.back_off);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.youtube_movie_next_button);
        if (webView.canGoForward()) {
            nextButton.setEnabled(true);
            nextButton.setBackgroundResource(R.drawable.next);
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackgroundResource(R.drawable.next_off);
        }
    }
}
