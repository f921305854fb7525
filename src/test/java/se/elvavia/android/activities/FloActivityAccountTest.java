/*
 * Runs FloActivity against CloudTest's server after a stored sign-in plus a Facebook token. It
 * checks that signing out, whether by signOut or by the Facebook token becoming null elsewhere,
 * opens StartActivity and revokes the cloud token on the server. The same checks show the cloud
 * token, Firebase uid, Facebook token and Firebase auth are cleared, leaving no session for
 * StartActivity. Signing out with no token still leaves the main screen.
 */
package se.elvavia.android.activities;

import android.content.Context;

import com.facebook.AccessToken;
import com.firebase.client.Firebase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.auth.CloudTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The signed-in user on the main screen: the user node read, signing out, the Facebook-logout watcher. */
public class FloActivityAccountTest extends CloudTest {
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Test
    public void theUserIsReadThenSignOutEndsEverySession() throws Exception {
        String token = signInWithFacebookToken();

        FloActivity activity = Robolectric.buildActivity(FloActivity.class).setup().get();
        // The user node is read after setup returns, so the test waits for isVerified before
        // checking the owner participant's email.
        waitUntil(activity::isVerified);
        assertEquals(EMAIL, FloUtils.Firebase.getOwnerParticipant(mApp).get("email"));
        activity.signOut();
        assertSignedOut(activity, token);
    }

    @Test
    public void aFacebookLogoutElsewhereSignsOutOfFlo() throws Exception {
        String token = signInWithFacebookToken();
        FloActivity activity = Robolectric.buildActivity(FloActivity.class).setup().get();
        // Setting the current Facebook token to null stands for a logout elsewhere; only the
        // activity's watcher reacts to it.
        AccessToken.setCurrentAccessToken(null);
        assertSignedOut(activity, token);
    }

    /** A stored Flo cloud session and a Facebook token; gives the cloud token. */
    private String signInWithFacebookToken() throws Exception {
        // The user must exist on the server before signIn; the token returned is the cloud token
        // that this sign-in stored.
        server.addUser(EMAIL, PASSWORD, "Ada", "Lovelace");
        signIn();
        AccessToken.setCurrentAccessToken(new AccessToken("facebook-stand-in-token"));
        return FloUtils.FloCloud.getAccessToken(mApp);
    }

    /** The start screen replaces the main screen; the cloud token is revoked, nothing of the session is left. */
    private void assertSignedOut(FloActivity activity, String token) throws Exception {
        assertStartScreen(activity);
        // Revocation reaches the server after signOut returns, so the test waits for it before
        // checking local state.
        waitUntil(() -> !server.isTokenValid(token));
        assertNull(FloUtils.FloCloud.getAccessToken(mApp));
        assertNull(FloUtils.Firebase.getUserId(mApp));
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(new Firebase(mApp.getString(R.string.firebase)).getAuth());
        assertFalse(StartActivity.hasSession(mApp));
    }

    @Test
    public void signOutWithoutATokenStillLeaves() {
        FloActivity activity = Robolectric.buildActivity(FloActivity.class).setup().get();
        activity.signOut();
        assertStartScreen(activity);
    }

    private static void assertStartScreen(FloActivity activity) {
        // StartActivity must be the only activity started, and the main screen must be finishing.
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
