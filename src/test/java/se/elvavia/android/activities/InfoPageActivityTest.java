/*
 * Checks the shared info-page behaviour through two subclasses. The license page loads its bundled
 * HTML asset and keeps the web view hidden while the progress bar climbs. The FAQ page finishes
 * when its toolbar's navigation button is clicked.
 */
package se.elvavia.android.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

import se.elvavia.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoPageActivityTest {

    /** Each page loads its asset behind the bar and shows only when fully loaded. */
    @Test
    public void pageShowsAtFullProgress() throws Exception {
        // setupActivity runs create, start and resume, so the asset load must already have been
        // requested by then.
        InfoPageActivity page = Robolectric.setupActivity(LicenseActivity.class);
        assertEquals("file:///android_asset/license.html", shadowOf(page.webView).getLastLoadedUrl());
        // read returns the first byte, or -1 at the end, so a result above 0 shows the packaged
        // file exists and is not empty.
        try (InputStream in = page.getAssets().open("license.html")) {
            assertTrue(in.read() > 0);
        }

        WebChromeClient client = shadowOf(page.webView).getWebChromeClient();
        // At 60 the bar mirrors the value while the page stays INVISIBLE; only 100 makes it
        // VISIBLE.
        client.onProgressChanged(page.webView, 60);
        assertEquals(60, page.progressBar.getProgress());
        assertEquals(View.INVISIBLE, page.webView.getVisibility());
        client.onProgressChanged(page.webView, 100);
        assertEquals(View.VISIBLE, page.webView.getVisibility());
    }

    /** The toolbar's back closes the page. */
    @Test
    public void backCloses() {
        InfoPageActivity page = Robolectric.setupActivity(FaqActivity.class);
        Toolbar toolbar = (Toolbar) page.findViewById(R.id.settings_toolbar);
        // The support Toolbar's navigation button is an ImageButton child with no id of its own,
        // so every ImageButton child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(page.isFinishing());
    }
}
