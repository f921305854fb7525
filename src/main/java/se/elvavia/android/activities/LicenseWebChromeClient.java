/*
 * Mirrors a WebView's load progress onto the LicenseActivity progress bar and makes the activity's
 * web view visible once loading reaches 100.
 */
package se.elvavia.android.activities;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class LicenseWebChromeClient extends WebChromeClient {

    final LicenseActivity activity;

    LicenseWebChromeClient(LicenseActivity activity){
        super();
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress){
        super.onProgressChanged(view, newProgress);

        this.activity.progressBar.setProgress(newProgress);
        // Only a complete load of 100 reveals the page; lower values just move the bar.
        if(newProgress == 100){
            this.activity.webView.setVisibility(View.VISIBLE);
        }
    }
}
