package se.elvavia.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import se.elvavia.android.R;

/**
 * A help or legal page that ships with the app as an asset: a toolbar with back, a progress bar,
 * and the page, which the page's WebChromeClient shows once it has loaded.
 */
abstract class InfoPageActivity extends AppCompatActivity {

    ProgressBar progressBar;
    WebView webView;

    /**
     * Call from onCreate: loads assets/{@code page} with {@code client} moving the bar.
     */
    void showPage(int title, String page, WebChromeClient client) {
        setContentView(R.layout.activity_info_page);

        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.info_page_progress);
        webView = (WebView) findViewById(R.id.info_page_web);
        webView.setWebChromeClient(client);
        webView.loadUrl("file:///android_asset/" + page);
    }
}
