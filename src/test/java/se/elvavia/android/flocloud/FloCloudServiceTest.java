/*
 * Calls the cloud service's static API against the server from CloudTest and checks what each
 * callback gets. The answer helper wraps a call in a callback that stores the response body, waits
 * until one arrives and parses it as JSON, so success and error bodies read alike. A transport
 * failure becomes an error named transport. While storing a body, the helper also records how many
 * pooled connections are in use, and the session test requires that count to stay zero.
 */
package se.elvavia.android.flocloud;

import android.content.Context;

import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import se.elvavia.android.FloUtils;
import se.elvavia.android.auth.CloudTest;
import se.elvavia.android.interfaces.LogoutCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The cloud API's public calls against the stand-in: each callback gets the server's answer. */
public class FloCloudServiceTest extends CloudTest {
    private final Context mApp = RuntimeEnvironment.getApplication();
    /** The most connections still busy (an answer's body unread) when a callback ran on the main thread. */
    private int mUnread;

    @Test
    public void theCallsOfASessionGetTheServersAnswers() throws Exception {
        // The calls chain in order: the created user feeds the Firebase token, the session's
        // userid and token feed renewal, and the renewed token feeds the refresh.
        JSONObject created = answer(cb -> FloCloudService.createUser(mApp, EMAIL, PASSWORD, "Ada", "Lovelace", cb));
        JSONObject session = answer(cb -> FloCloudService.authenticateUser(mApp, EMAIL, PASSWORD, cb));
        String userId = session.getString("userid");
        JSONObject firebase = answer(cb -> FloCloudService.generateFirebaseToken(mApp, created.getString("user"), cb));
        assertEquals("Lovelace", ((java.util.Map<?, ?>) read("users/" + firebase.getString("firebase_uid"))).get("surname"));

        String renewed = answer(cb -> FloCloudService.generateToken(mApp, userId, session.getString("token"), cb)).getString("token");
        assertTrue(server.isTokenValid(renewed));
        String refreshed = answer(cb -> FloCloudService.AuthHelper.refreshToken(mApp, userId, renewed, cb)).getString("token");
        // unauthUserToken takes no callback, so the test polls until the server no longer accepts
        // the refreshed token.
        FloCloudService.unauthUserToken(mApp, refreshed);
        waitUntil(() -> !server.isTokenValid(refreshed));

        answer(cb -> FloCloudService.resetPassword(mApp, null, EMAIL, null, cb));
        assertEquals(EMAIL, server.passwordResets.get(0));
        // getPasswordResetToken reads the stored user id and access token, so both are set first.
        // The test then waits for the access token to be cleared and expects the second reset to
        // be for this user id.
        FloUtils.FloCloud.setUserId(mApp, userId);
        FloUtils.FloCloud.setAccessToken(mApp, renewed);
        FloCloudService.AuthHelper.getPasswordResetToken(mApp);
        waitUntil(() -> FloUtils.FloCloud.getAccessToken(mApp) == null);
        assertEquals(userId, server.passwordResets.get(1));
        assertEquals("answers left on the network for the main thread", 0, mUnread);
    }

    @Test
    public void errorsComeAsFloErrorNames() throws Exception {
        server.addUser(EMAIL, PASSWORD, "Ada", "Lovelace");
        assertEquals("INVALID_PASSWORD", answer(cb -> FloCloudService.authenticateUser(mApp, EMAIL, "wrong", cb)).getString("error"));
        assertEquals("EMAIL_ALREADY_REGISTERED",
                answer(cb -> FloCloudService.createUser(mApp, EMAIL, PASSWORD, "A", "L", cb)).getString("error"));
    }

    @Test
    public void logoutWithoutATokenFails() {
        // A one-slot array lets the anonymous callback record which outcome ran. The assert
        // straight after the call requires logout to report before it returns.
        final String[] outcome = new String[1];
        FloCloudService.AuthHelper.logout(mApp, new LogoutCallback() {
            @Override
            public void onLogoutSuccess() {
                outcome[0] = "success";
            }

            @Override
            public void onLogoutFailed() {
                outcome[0] = "failed";
            }
        });
        assertEquals("failed", outcome[0]);
        assertNull(FloUtils.FloCloud.getAccessToken(mApp));
    }

    interface Call {
        void run(FloCloudCallback callback) throws Exception;
    }

    /** Runs a call and waits for its answer's JSON body (an error body on failure). */
    private JSONObject answer(Call call) throws Exception {
        final String[] body = new String[1];
        call.run(new FloCloudCallback() {
            @Override
            public void onSuccess(Response response) {
                keep(response);
            }

            @Override
            public void onFailure(Request request, IOException e) {
                body[0] = "{\"error\":\"transport\"}";
            }

            @Override
            public void onFailure(Response response) {
                keep(response);
            }

            private void keep(Response response) {
                ConnectionPool pool = ConnectionPool.getDefault();
                // In-use connections are the total minus the idle ones. The largest count seen at
                // any callback is kept.
                mUnread = Math.max(mUnread, pool.getConnectionCount() - pool.getIdleConnectionCount());
                try {
                    body[0] = response.body().string();
                } catch (IOException e) {
                    // An unreadable body becomes an empty object, so the wait still ends and later
                    // lookups find no keys.
                    body[0] = "{}";
                }
            }
        });
        // Polls until a callback has stored a body; parsing throws if that body is not JSON.
        waitUntil(() -> body[0] != null);
        return new JSONObject(body[0]);
    }
}
