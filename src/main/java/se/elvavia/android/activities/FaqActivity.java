package se.elvavia.android.activities;

import android.os.Bundle;

import se.elvavia.android.R;

/**
 * The frequently asked questions (assets/faq.html), opened from the settings menus.
 */
public class FaqActivity extends InfoPageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPage(R.string.action_faq, "faq.html", new FaqWebChromeClient(this));
    }
}
