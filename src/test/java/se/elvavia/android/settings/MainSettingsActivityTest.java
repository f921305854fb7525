/*
 * Tests for the main settings screen: opening it from the main screen's toolbar, showing the
 * owner's profile, signing out through the result returned to the main screen, the help menu pages
 * and feedback mail, unlinking a file service, and the rows that open the other settings screens.
 * Every settings screen is also checked to have the help menu and a working back button. The
 * package-private static helpers find the toolbar by R.id.settings_toolbar, run menu items through
 * it and click its navigation button.
 */
package se.elvavia.android.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.activities.FaqActivity;
import se.elvavia.android.activities.FloActivity;
import se.elvavia.android.activities.LicenseActivity;
import se.elvavia.android.activities.SecurityPrivacyActivity;
import se.elvavia.android.activities.StartActivity;
import se.elvavia.android.activities.UserAgreementActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainSettingsActivityTest {

    /** The main screen's toolbar opens settings, which show the profile; sign out answers the main screen. */
    @Test
    public void openFromMainScreenAndSignOut() {
        // Stores the owner before any screen is created, so the settings screen shows this name
        // and email.
        FloUtils.Firebase.setOwner(RuntimeEnvironment.getApplication(), "Ada Lovelace", "ada@example.com", "");
        FloActivity main = Robolectric.setupActivity(FloActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The main screen starts settings for a result; the request keeps the intent used to
        // return that result.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class, request.intent).setup().get();
        assertEquals("Ada Lovelace", ((TextView) settings.findViewById(R.id.settings_profile_name)).getText().toString());
        assertEquals("ada@example.com", ((TextView) settings.findViewById(R.id.settings_profile_email)).getText().toString());

        // Sign out finishes settings with RESULT_SIGN_OUT; once that result is fed back, the main
        // screen finishes and starts StartActivity.
        settings.findViewById(R.id.settings_sign_out).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(MainSettingsActivity.RESULT_SIGN_OUT, shadowOf(settings).getResultCode());
        shadowOf(main).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertTrue(main.isFinishing());
        assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The help menu opens the page each item names; feedback is a mail to the app in the chooser. */
    @Test
    public void menuOpensPages() {
        MainSettingsActivity settings = Robolectric.setupActivity(MainSettingsActivity.class);
        assertOpens(settings, R.id.action_faq, FaqActivity.class);
        assertOpens(settings, R.id.action_securityprivacy, SecurityPrivacyActivity.class);
        assertOpens(settings, R.id.action_useragreement, UserAgreementActivity.class);
        assertOpens(settings, R.id.action_license, LicenseActivity.class);

        // Feedback starts a chooser whose inner intent, under EXTRA_INTENT, is a mailto intent to
        // the app's address.
        toolbar(settings).getMenu().performIdentifierAction(R.id.action_feedback, 0);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@elvavia.se", mail.getDataString());
    }

    /** A linked file service says so and can be unlinked; the others say they are not linked. */
    @Test
    public void unlinkFileService() {
        // A stored dropbox_username is what makes Dropbox show as linked.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("dropbox_username", "Dropbox").apply();
        MainSettingsActivity settings = Robolectric.setupActivity(MainSettingsActivity.class);
        TextView dropbox = (TextView) settings.findViewById(R.id.settings_dropbox);
        assertEquals("Dropbox: linked", dropbox.getText().toString());
        assertEquals("OneDrive: not linked", ((TextView) settings.findViewById(R.id.settings_onedrive)).getText().toString());

        // Clicking a linked row asks for confirmation; the positive button unlinks, and idling
        // lets the row text update.
        dropbox.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dropbox: not linked", dropbox.getText().toString());
        // Unlinking removes the key itself, not just its value.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).contains("dropbox_username"));
    }

    /** The rows open the calendar, wallpaper and mail and files settings. */
    @Test
    public void rowsOpenTheirScreens() {
        MainSettingsActivity settings = Robolectric.setupActivity(MainSettingsActivity.class);
        assertRowOpens(settings, R.id.settings_calendars, CalendarSettingsActivity.class);
        assertRowOpens(settings, R.id.settings_wallpaper, BackgroundSettingsActivity.class);
        assertRowOpens(settings, R.id.settings_mail_files, MailFileSettingsActivity.class);
    }

    /**
     * Clicks the row and checks the component of the next started activity, which is taken off the
     * queue, so successive calls each see their own click.
     */
    private static void assertRowOpens(Activity screen, int row, Class<?> opened) {
        screen.findViewById(row).performClick();
        assertEquals(opened.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Every settings screen's menu opens the pages and its back closes it. */
    @Test
    public void everyScreenHasHelpAndBack() {
        // The provider is installed because the calendar settings screen is among the screens set
        // up in the loop.
        CalendarProvider2.install();
        for (Class<? extends Activity> screen : Arrays.asList(MainSettingsActivity.class, CalendarSettingsActivity.class,
                BackgroundSettingsActivity.class, FloBackgroundsSettingsActivity.class)) {
            // Each screen is set up fresh and started without an intent.
            Activity settings = Robolectric.setupActivity(screen);
            assertOpens(settings, R.id.action_faq, FaqActivity.class);
            assertOpens(settings, R.id.action_license, LicenseActivity.class);
            clickBack(settings);
            assertTrue(settings.isFinishing());
        }
    }

    /**
     * performIdentifierAction returns true only when the item exists and was handled, so a missing
     * item fails here before the intent check.
     */
    static void assertOpens(Activity screen, int item, Class<?> page) {
        assertTrue(toolbar(screen).getMenu().performIdentifierAction(item, 0));
        assertEquals(page.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    static Toolbar toolbar(Activity screen) {
        return (Toolbar) screen.findViewById(R.id.settings_toolbar);
    }

    /** Taps the toolbar's navigation (back) button, its only ImageButton. */
    static void clickBack(Activity screen) {
        Toolbar toolbar = toolbar(screen);
        // The loop does not stop at the first match, so every ImageButton child of the toolbar
        // gets a click.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }
}
