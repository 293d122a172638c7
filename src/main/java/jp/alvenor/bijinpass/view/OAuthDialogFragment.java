/*
 * Shows an OAuth sign-in page in a WebView inside a dialog and watches each navigation the page
 * makes. Every URL goes to the listener's findToken, and the first one it accepts is handed to
 * saveToken, after which the dialog closes. The start URL travels in the arguments Bundle, while
 * the listener is held only in a field.
 */
package jp.alvenor.bijinpass.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * OAuth認証画面をWebViewで表示するダイアログ
 */
@SuppressLint("SetJavaScriptEnabled")
public class OAuthDialogFragment extends DialogFragment {

    /**
     * 認証結果のURLを受け取るリスナー
     */
    public interface OAuthListner {
        /**
         * @param url WebViewが遷移しようとしているURL
         * @return トークンを含むURLならtrue
         */
        boolean findToken(String url);

        /**
         * @param url トークンを含むURL
         */
        void saveToken(String url);
    }

    private static final String KEY_URL = "url";

    /**
     * This is set only in newInstance and is not kept in the arguments, so the dialog must be
     * created through newInstance.
     */
    private OAuthListner _listener;

    /**
     * ダイアログを生成する
     *
     * @param url      認証画面のURL
     * @param listener リスナー
     * @return ダイアログ
     */
    public static OAuthDialogFragment newInstance(String url, OAuthListner listener) {
        OAuthDialogFragment fragment = new OAuthDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        fragment.setArguments(args);
        // Assigned directly, because an interface instance cannot be placed in the Bundle.
        fragment._listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // JavaScript is turned on because the sign-in pages need it to run their forms.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The page that carries the token is not loaded: the token is handed over and the
                // dialog closes.
                if (_listener.findToken(url)) {
                    _listener.saveToken(url);
                    dismiss();
                    return true;
                }
                // Returning false lets the WebView load every URL the listener does not accept.
                return false;
            }
        });
        // Loading starts only once the client above is installed, so the first redirect is already
        // watched.
        webView.loadUrl(getArguments().getString(KEY_URL));
        return webView;
    }
}
