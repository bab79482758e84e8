/*
 * Loads one URL into a WebView that fills the screen. Callers build the intent with
 * createIntentFromURL, which stores the URL under the same extra key that onCreate reads back.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a web page of the loyalty program, such as the supermarket campaign.
 */
public class WarpViewActivity extends Activity {

    private static final String EXTRA_URL = "url";

    public static Intent createIntentFromURL(Context context, String url) {
        return new Intent(context, WarpViewActivity.class).putExtra(EXTRA_URL, url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // getStringExtra returns null when the launching intent was built without the extra, for
        // example without createIntentFromURL.
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
