/*
 * Shows the reporter terms page in a WebView. The URL is built by putting the current locale
 * language into a string-resource format. The only button, cancel, finishes the activity.
 */
package jp.alvenor.bijinpass.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.utils.LocaleCheck;

public class ReporterTermsActivity extends BaseWebViewActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reporter_terms_activity);

        setupWebView(R.id.terms_web);
        // The language code fills the placeholder in the resource format, so each language gets
        // its own terms page.
        String urlTerms = String.format(getString(R.string.url_reporter_terms),
                LocaleCheck.getLocaleLanguage());
        loadUrl(urlTerms);

        // キャンセルボタン
        Button cancelButton = (Button) findViewById(R.id.terms_cancel_button);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.terms_cancel_button) {
            finish();
        }
    }
}
