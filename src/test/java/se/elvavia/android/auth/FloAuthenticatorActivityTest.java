/*
 * Checks two landing-screen helpers directly. disableButtons and enableButtons switch all five
 * account buttons together, and openFloActivity starts FloActivity and finishes the landing
 * screen.
 */
package se.elvavia.android.auth;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.elvavia.android.R;
import se.elvavia.android.activities.FloActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloAuthenticatorActivityTest {
    /**
     * These are the five buttons that start account flows; the lock must reach each one.
     */
    private static final int[] BUTTONS = {R.id.auth_facebook_signup, R.id.auth_register, R.id.auth_facebook_login,
            R.id.auth_login, R.id.auth_forgot_password};

    @Test
    public void aSignInInProgressLocksEveryButtonUntilItEnds() {
        FloAuthenticatorActivity landing = Robolectric.buildActivity(FloAuthenticatorActivity.class).setup().get();
        // On a new screen every button starts out enabled.
        assertButtonsEnabled(landing, true);
        landing.disableButtons();
        assertButtonsEnabled(landing, false);
        landing.enableButtons();
        assertButtonsEnabled(landing, true);
    }

    @Test
    public void aSignedInUserGoesToTheMainScreen() {
        FloAuthenticatorActivity landing = Robolectric.buildActivity(FloAuthenticatorActivity.class).setup().get();
        // It is called without any session, so this checks only the navigation itself.
        landing.openFloActivity();
        assertTrue(landing.isFinishing());
        // The application's shadow records activity starts made from any activity.
        assertEquals(FloActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    private static void assertButtonsEnabled(FloAuthenticatorActivity landing, boolean enabled) {
        for (int id : BUTTONS) {
            View button = landing.findViewById(id);
            assertEquals(enabled, button.isEnabled());
        }
    }
}
