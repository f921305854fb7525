/*
 * Mirrors a WebView's load progress onto the SecurityPrivacyActivity progress bar and makes the
 * activity's web view visible once loading reaches 100.
 */
package se.elvavia.android.activities;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class SecurityPrivacyWebChromeClient extends WebChromeClient {

    final SecurityPrivacyActivity activity;

    SecurityPrivacyWebChromeClient(SecurityPrivacyActivity activity){
        super();
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress){
        super.onProgressChanged(view, newProgress);

        this.activity.progressBar.setProgress(newProgress);
        // Only a complete load of 100 reveals the page; earlier values just move the bar along.
        if(newProgress == 100){
            this.activity.webView.setVisibility(View.VISIBLE);
        }
    }
}
