package se.elvavia.android.flocloud;

import android.content.Context;
import android.os.Looper;

import com.firebase.client.Firebase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import se.elvavia.android.FloApp;
import se.elvavia.android.FloUtils;
import se.elvavia.android.auth.CloudTest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download sync's rules: a failed download is tried again later; stop() stops every download. */
public class DownloadAssetHandlerTest extends CloudTest {
    private final Context mApp = RuntimeEnvironment.getApplication();
    private Firebase mTodo;

    @Before
    public void aSignedInUserWithATodo() throws Exception {
        server.addUser(EMAIL, PASSWORD, "Ada", "Lovelace");
        signIn();
        Firebase root = new Firebase(FloApp.FIREBASE);
        root.child("users").child(FloUtils.Firebase.getUserId(mApp)).child("todos").child("t1").setValue(true);
        mTodo = root.child("todos").child("t1");
        mTodo.child("title").setValue("Holiday");
    }

    /** An uploaded asset of the todo, which the Flo cloud doesn't have. */
    private void addAsset(String id) {
        Map<String, Object> asset = new HashMap<>();
        asset.put("filename", id + ".pdf");
        asset.put("mime", "application/pdf");
        asset.put("uploaded", true);
        mTodo.child("assets").child(id).setValue(asset);
    }

    @Test
    public void aFailedDownloadIsNotLeftMarkedAsDownloading() throws Exception {
        addAsset("a1");
        synchronized (FloUtils.Assets.class) { // a clean-up on a download thread waits until the mark is seen
            new DownloadAssetHandler(mApp).start();
            // one task at a time: the failure told on the main thread may already be queued behind the start
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            while (!FloUtils.Assets.assetIsDownloading(mApp, "a1") && !main.isIdle()) {
                main.runOneTask();
            }
            assertTrue(FloUtils.Assets.assetIsDownloading(mApp, "a1"));
        }
        waitUntil(() -> !FloUtils.Assets.assetIsDownloading(mApp, "a1"));
    }

    @Test
    public void afterStopNoDownloadStarts() throws Exception {
        DownloadAssetHandler handler = new DownloadAssetHandler(mApp);
        handler.start();
        shadowOf(Looper.getMainLooper()).idle();
        handler.stop();
        addAsset("a2");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FloUtils.Assets.assetIsDownloading(mApp, "a2"));
    }
}
