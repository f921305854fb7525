package se.elvavia.android.auth;

import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.FirebaseStandIn;
import com.firebase.client.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.flocloud.FloCloudService;
import se.elvavia.android.flocloud.FloError;
import se.elvavia.android.host.FloCloudServer;
import se.elvavia.android.interfaces.LoginCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The account tests' host: a fresh Flo cloud stand-in and database, no Facebook session. */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTest {
    public static final String EMAIL = "ada@example.com";
    public static final String PASSWORD = "secret";
    protected FloCloudServer server;

    @Before
    public void startCloud() throws Exception {
        FirebaseStandIn.reset();
        server = FloCloudServer.start(RuntimeEnvironment.getApplication().getString(R.string.firebase));
        AccessToken.setCurrentAccessToken(null);
        LoginManager.accountToken = "facebook-stand-in-token";
    }

    @After
    public void stopCloud() {
        FloCloudServer.stop();
    }

    /** Runs the main looper until the condition holds (answers come on OkHttp's threads), at most 10 s. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Waits for a toast and checks it is the text for the error; then forgets the toasts. */
    public static void assertErrorToast(FloError error) throws Exception {
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(FloUtils.FloCloud.getErrorText(RuntimeEnvironment.getApplication(), error), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    /** The value at a path of the database, as the app reads it. */
    public static Object read(String path) throws Exception {
        final Object[] value = new Object[1];
        final boolean[] done = new boolean[1];
        new Firebase(RuntimeEnvironment.getApplication().getString(R.string.firebase)).child(path)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        value[0] = snapshot.getValue();
                        done[0] = true;
                    }

                    @Override
                    public void onCancelled(FirebaseError error) {
                    }
                });
        waitUntil(() -> done[0]);
        return value[0];
    }

    public static void assertToast(int text) throws Exception {
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(text), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    /** Signs in with e-mail as EMAIL (a user the test added) and waits for the session to be stored. */
    public static void signIn() throws Exception {
        final boolean[] signedIn = new boolean[1];
        FloCloudService.AuthHelper.login(RuntimeEnvironment.getApplication(), EMAIL, PASSWORD, new LoginCallback() {
            @Override
            public void onLoginSuccess() {
                signedIn[0] = true;
            }

            @Override
            public void onLoginFailed() {
            }

            @Override
            public void onLoginFailed(FloError error) {
            }
        });
        waitUntil(() -> signedIn[0]);
    }
}
