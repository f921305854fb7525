/*
 * Checks where StartActivity routes a launch, going by stored session state. With no Flo access
 * token, or with only a Facebook token, it opens FloAuthenticatorActivity. With a stored Flo token
 * it opens FloActivity. The last test checks that a running FloActivity reacts to the Facebook
 * token being cleared by finishing and starting StartActivity again.
 */
package se.elvavia.android.activities;

import android.app.Application;
import android.content.Intent;

import com.facebook.AccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.elvavia.android.FloUtils;
import se.elvavia.android.auth.FloAuthenticatorActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs StartActivity through its whole lifecycle. It must finish itself, and the class it
     * started is taken from the application's queue of started intents.
     */
    private String startedAfterLaunch() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(start.isFinishing());
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void withoutSessionTheLandingScreenOpens() {
        assertEquals(FloAuthenticatorActivity.class.getName(), startedAfterLaunch());
    }

    @Test
    public void aStoredFloSessionOpensTheMainScreen() {
        // Only the Flo token is set, so routing here rests on the Flo session alone.
        FloUtils.FloCloud.setAccessToken(app, "access");
        assertEquals(FloActivity.class.getName(), startedAfterLaunch());
    }

    @Test
    public void aFacebookTokenWithoutAFloSessionOpensTheLandingScreen() {
        // A Facebook token alone is not enough to reach the main screen.
        AccessToken.setCurrentAccessToken(new AccessToken("facebook"));
        assertEquals(FloAuthenticatorActivity.class.getName(), startedAfterLaunch());
    }

    @Test
    public void aFacebookLogoutLeavesTheMainScreenForTheStart() {
        AccessToken.setCurrentAccessToken(new AccessToken("facebook"));
        // The controller is kept so the activity can be destroyed at the end of the test.
        ActivityController<FloActivity> main = Robolectric.buildActivity(FloActivity.class).setup();

        // The token is cleared while FloActivity is resumed; this change is what must make it
        // finish.
        AccessToken.setCurrentAccessToken(null);

        assertTrue(main.get().isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        main.destroy();
    }
}
