/*
 * Shows the signed-in owner's name and email and routes each row tap to a settings screen, the
 * app-info dialog, sign out or unlinking a file service. The file services are three parallel
 * arrays, with index 0 Dropbox, 1 Google Drive and 2 OneDrive. A service counts as linked when its
 * key exists in default preferences, and unlink picks the handler by the same index. Link states
 * are redrawn in onResume and after each unlink. The static helpers set up every settings toolbar,
 * fetch the app's Mixpanel instance and open the help screens, logging an analytics event before
 * each.
 */
package se.elvavia.android.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Map;

import se.elvavia.android.FloAnalytics;
import se.elvavia.android.FloApp;
import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.activities.FaqActivity;
import se.elvavia.android.activities.LicenseActivity;
import se.elvavia.android.activities.SecurityPrivacyActivity;
import se.elvavia.android.activities.UserAgreementActivity;
import se.elvavia.android.helpers.cloudassets.DropBoxHandler;
import se.elvavia.android.helpers.cloudassets.GDriveHandler;
import se.elvavia.android.helpers.cloudassets.OneDriveHandler;

/**
 * The settings, opened from the main screen's toolbar: calendars, wallpaper, mail and files, the
 * linked file services, the profile with sign out, and app info. Its static open* methods serve
 * the help menu of every settings screen.
 */
public class MainSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = MainSettingsActivity.class.getSimpleName();

    /** The result when the user signs out: FloActivity, which opened settings, then signs out. */
    public static final int RESULT_SIGN_OUT = RESULT_FIRST_USER;

    /**
     * The file services' rows, their names, and the default-preferences key whose presence marks the
     * service linked.
     */
    private static final int[] FILE_SERVICE_ROWS = {R.id.settings_dropbox, R.id.settings_gdrive, R.id.settings_onedrive};
    /**
     * The order must match the index branches in unlink: 0 Dropbox, 1 Google Drive, 2 OneDrive.
     */
    private static final int[] FILE_SERVICE_NAMES = {R.string.settings_dropbox, R.string.settings_gdrive, R.string.settings_onedrive};
    private static final String[] FILE_SERVICE_KEYS = {DropBoxHandler.KEY_USERNAME, GDriveHandler.KEY_USERNAME,
            OneDriveHandler.KEY_USERNAME};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_settings);
        setUpToolbar(this, R.string.settings_title, new MainSettingsActivityBackClickListener(this),
                new MainSettingsActivityMenuListener(this));
        // name and email are cast to String; a missing key gives null, which leaves the view
        // empty.
        Map<String, Object> owner = FloUtils.Firebase.getOwnerParticipant(this);
        ((TextView) findViewById(R.id.settings_profile_name)).setText((String) owner.get("name"));
        ((TextView) findViewById(R.id.settings_profile_email)).setText((String) owner.get("email"));
        // All fixed rows share this activity as their listener; onClick tells them apart by view
        // id.
        for (int row : new int[]{R.id.settings_calendars, R.id.settings_wallpaper, R.id.settings_mail_files,
                R.id.settings_sign_out, R.id.settings_app_info}) {
            findViewById(row).setOnClickListener(this);
        }
        for (int row : FILE_SERVICE_ROWS) {
            findViewById(row).setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Done in onResume rather than onCreate, so a link made while another screen was open
        // shows on return.
        showFileServices();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        MixpanelAPI mixpanel = mixpanel(this);
        if (id == R.id.settings_calendars) {
            FloAnalytics.Settings.openedCalendars(mixpanel);
            startActivity(new Intent(this, CalendarSettingsActivity.class));
        } else if (id == R.id.settings_wallpaper) {
            FloAnalytics.Settings.openedWallpaper(mixpanel);
            startActivity(new Intent(this, BackgroundSettingsActivity.class));
        } else if (id == R.id.settings_mail_files) {
            FloAnalytics.Settings.openedData(mixpanel);
            startActivity(new Intent(this, MailFileSettingsActivity.class));
        } else if (id == R.id.settings_sign_out) {
            FloAnalytics.Settings.profileSignOut(mixpanel);
            // Only hands RESULT_SIGN_OUT to the opener and closes; the sign-out itself does not
            // happen here.
            setResult(RESULT_SIGN_OUT);
            finish();
        } else if (id == R.id.settings_app_info) {
            FloAnalytics.Settings.openedAppInfo(mixpanel);
            new AlertDialog.Builder(this).setTitle(R.string.settings_app_info)
                    .setMessage(getString(R.string.settings_app_info_text, versionName()))
                    .setPositiveButton(android.R.string.ok, null).show();
        } else {
            // Any other id is matched against the file rows; tapping an unlinked service's row
            // does nothing.
            for (int i = 0; i < FILE_SERVICE_ROWS.length; i++) {
                if (id == FILE_SERVICE_ROWS[i] && fileServiceLinked(i)) {
                    confirmUnlink(i);
                }
            }
        }
    }

    /**
     * Returns an empty string if the package info can't be read, so the info dialog still shows.
     */
    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private boolean fileServiceLinked(int service) {
        // Only the key's presence counts, not its value.
        return PreferenceManager.getDefaultSharedPreferences(this).contains(FILE_SERVICE_KEYS[service]);
    }

    /** Each file service's row says whether it is linked. */
    private void showFileServices() {
        // The row text comes from one of two format strings, each given the service's name.
        for (int i = 0; i < FILE_SERVICE_ROWS.length; i++) {
            ((TextView) findViewById(FILE_SERVICE_ROWS[i])).setText(getString(
                    fileServiceLinked(i) ? R.string.settings_linked : R.string.settings_not_linked,
                    getString(FILE_SERVICE_NAMES[i])));
        }
    }

    /**
     * Index 0 and 1 pick their handlers; every other value, not only 2, falls to OneDrive.
     */
    private void unlink(int service) {
        if (service == 0) {
            new DropBoxHandler(this).logout();
        } else if (service == 1) {
            new GDriveHandler(this).logOut();
        } else {
            new OneDriveHandler(this).logOut();
        }
    }

    /** Asks, then forgets the link; the service is linked again when the user next picks a file from it. */
    private void confirmUnlink(final int service) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.settings_unlink, getString(FILE_SERVICE_NAMES[service])))
                .setPositiveButton(R.string.settings_unlink_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unlink(service);
                        // Redrawn right away, since otherwise the rows are only refreshed in
                        // onResume.
                        showFileServices();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Gives a settings screen's toolbar (layout toolbar_settings) its title, back and help menu.
     */
    static Toolbar setUpToolbar(Activity activity, int title, View.OnClickListener back,
                                Toolbar.OnMenuItemClickListener menu) {
        // Expects the activity's layout to hold R.id.settings_toolbar, so it must run after
        // setContentView, as each onCreate here does.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.settings_toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationOnClickListener(back);
        // Inflating adds the menu's items to the toolbar, so calling this twice on one toolbar
        // would add them twice.
        toolbar.inflateMenu(R.menu.menu_settings);
        toolbar.setOnMenuItemClickListener(menu);
        return toolbar;
    }

    static MixpanelAPI mixpanel(Activity activity) {
        // Reads the Mixpanel instance held by the FloApp application object.
        return ((FloApp) activity.getApplication()).getMixpanel();
    }

    public static void openFAQ(Activity activity) {
        FloAnalytics.Settings.openedFaq(mixpanel(activity));
        activity.startActivity(new Intent(activity, FaqActivity.class));
    }

    /**
     * A mail to the app's feedback address, in the mail app the user picks.
     */
    public static void openFeedback(Activity activity) {
        FloAnalytics.Settings.openedFeedback(mixpanel(activity));
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto, with the
        // subject filled in below.
        Intent mail = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + activity.getString(R.string.feedback_email)));
        mail.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_subject));
        activity.startActivity(Intent.createChooser(mail, activity.getString(R.string.action_feedback)));
    }

    public static void openSecurityAndPrivacy(Activity activity) {
        FloAnalytics.Settings.openedPrivacyAndSecurity(mixpanel(activity));
        activity.startActivity(new Intent(activity, SecurityPrivacyActivity.class));
    }

    public static void openUserAgreement(Activity activity) {
        FloAnalytics.Settings.openedUserAgreement(mixpanel(activity));
        activity.startActivity(new Intent(activity, UserAgreementActivity.class));
    }

    public static void openLicense(Activity activity) {
        FloAnalytics.Settings.openedLicenseInformation(mixpanel(activity));
        activity.startActivity(new Intent(activity, LicenseActivity.class));
    }
}
