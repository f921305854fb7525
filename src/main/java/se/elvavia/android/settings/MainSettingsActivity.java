package se.elvavia.android.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import se.elvavia.android.R;
import se.elvavia.android.activities.FaqActivity;
import se.elvavia.android.activities.LicenseActivity;
import se.elvavia.android.activities.SecurityPrivacyActivity;
import se.elvavia.android.activities.UserAgreementActivity;

/**
 * The settings, opened from the main screen's toolbar: calendars, wallpaper, mail and files, the
 * linked file services, the profile with sign out, and app info. Its static open* methods serve
 * the help menu of every settings screen.
 */
public class MainSettingsActivity extends AppCompatActivity {

    public static final String TAG = MainSettingsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_settings);
        setUpToolbar(this, R.string.settings_title, new MainSettingsActivityBackClickListener(this),
                new MainSettingsActivityMenuListener(this));
    }

    /**
     * Gives a settings screen's toolbar (layout toolbar_settings) its title, back and help menu.
     */
    static Toolbar setUpToolbar(Activity activity, int title, View.OnClickListener back,
                                Toolbar.OnMenuItemClickListener menu) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.settings_toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationOnClickListener(back);
        toolbar.inflateMenu(R.menu.menu_settings);
        toolbar.setOnMenuItemClickListener(menu);
        return toolbar;
    }

    public static void openFAQ(Activity activity) {
        activity.startActivity(new Intent(activity, FaqActivity.class));
    }

    /**
     * A mail to the app's feedback address, in the mail app the user picks.
     */
    public static void openFeedback(Activity activity) {
        Intent mail = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + activity.getString(R.string.feedback_email)));
        mail.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_subject));
        activity.startActivity(Intent.createChooser(mail, activity.getString(R.string.action_feedback)));
    }

    public static void openSecurityAndPrivacy(Activity activity) {
        activity.startActivity(new Intent(activity, SecurityPrivacyActivity.class));
    }

    public static void openUserAgreement(Activity activity) {
        activity.startActivity(new Intent(activity, UserAgreementActivity.class));
    }

    public static void openLicense(Activity activity) {
        activity.startActivity(new Intent(activity, LicenseActivity.class));
    }
}
