package se.elvavia.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider2;
import com.android.providers.media.MediaProvider;
import com.dropbox.chooser.android.DbxChooser;
import com.microsoft.onedrivesdk.picker.Picker;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.activities.FloActivity;
import se.elvavia.android.auth.CloudTest;
import se.elvavia.android.dialogs.CoreDialog;
import se.elvavia.android.helpers.FirebaseHelper;
import se.elvavia.android.host.CloudFiles;
import se.elvavia.android.models.Todo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Attachments from the forms to the Flo cloud and back to the user's devices: the pickers' results added
 * to a form, the upload on save, the download on another device, and the refusals and failures.
 */
public class AttachmentsTest extends CloudTest {
    /**
     * Fixed payloads, so byte-for-byte comparisons after upload and download show the content
     * arrived unchanged.
     */
    private static final byte[] PHOTO = "a photo of a beach".getBytes(StandardCharsets.UTF_8);
    private static final byte[] PDF = "%PDF-1.4 notes".getBytes(StandardCharsets.UTF_8);
    private final Context mApp = RuntimeEnvironment.getApplication();
    /**
     * Serves the files the cloud pickers return, and is stopped after each test in stopFiles.
     */
    private CloudFiles mFiles;
    private FloActivity mActivity;
    /**
     * A bare form added straight to the activity, for tests that feed picker results without
     * opening the dialog.
     */
    private Form mForm;

    /** A create form as the forms are made: an AssetFragment with its attachments view. */
    public static class Form extends AssetFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            LinearLayout attachments = new LinearLayout(getContext());
            // The only view is the attachments container, so the form view's child count is the
            // number of attachment rows, which later checks rely on.
            attachments.setId(R.id.asset_attachments);
            return attachments;
        }
    }

    @Before
    public void aSignedInUser() throws Exception {
        mFiles = new CloudFiles();
        CalendarProvider2.install();
        MediaProvider.install();
        server.addUser(EMAIL, PASSWORD, "Ada", "Lovelace");
        openMainScreen();
    }

    @After
    public void stopFiles() {
        mFiles.stop();
    }

    private void openMainScreen() throws Exception {
        // Signs in before the activity is built, then adds a fresh Form with commitNow so its view
        // exists at once. It is called again after sign-out to act as another device.
        signIn();
        mActivity = Robolectric.buildActivity(FloActivity.class).setup().get();
        mForm = new Form();
        mActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mForm).commitNow();
    }

    /** The picker the form started on the activity: its request code, after checking its action. */
    private int started(String action) {
        // Takes the next activity started for a result, so each call uses up one picker launch in
        // order. A wrong action fails here rather than later at the result.
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        return started.requestCode;
    }

    private void pickGallery(String name, byte[] bytes) {
        Uri picture = Uri.parse("content://se.elvavia.gallery/photos/" + name);
        // Registers the bytes under the content URI so the form can open it. The result goes
        // straight to onActivityResult with the photo request code, with no launch.
        shadowOf(mActivity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(bytes));
        mForm.onActivityResult(AssetFragment.REQUEST_PICK_PHOTO, Activity.RESULT_OK, new Intent().setData(picture));
    }

    private void pickDropbox(String name, byte[] bytes) {
        // The helper launches the chooser itself, so its request code is read back and used for
        // the result.
        se.elvavia.android.helpers.DropBoxHelper.showDropBox(mActivity);
        int code = started(DbxChooser.ACTION_GET_DIRECT);
        mForm.onActivityResult(code, Activity.RESULT_OK, CloudFiles.dropboxPick(mFiles.put(name, bytes)));
    }

    /** Taps the main screen's create button and turns to the tab: the form showing. */
    private AssetFragment create(String tab) {
        mActivity.findViewById(R.id.flo_create).performClick();
        // The looper runs after the tap and again after the tab change, so the dialog and then the
        // tab's form exist before they are looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment dialog = mActivity.getSupportFragmentManager().findFragmentByTag(CoreDialog.TAG);
        ((TabHost) dialog.getView().findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Each tab's form sits in the dialog's child fragment manager under the tab's tag.
        return (AssetFragment) dialog.getChildFragmentManager().findFragmentByTag(tab);
    }

    private static void save(AssetFragment form) {
        // The Save button belongs to the dialog, which is the form's parent fragment.
        form.getParentFragment().getView().findViewById(R.id.dialog_core_save).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private List<String> attachmentNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < mForm.getAddedAssets().size(); i++) names.add(mForm.getAddedAssets().get(i).getFilename());
        return names;
    }

    private Todo saveTodo() throws Exception {
        Todo todo = new Todo();
        todo.setTitle("Holiday");
        return new FirebaseHelper.TodoHelper.CreateTodoTask(mActivity, mForm.getAddedAssets(), false).execute(todo).get();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> assets(String entity) throws Exception {
        Map<String, Map<String, Object>> assets = (Map<String, Map<String, Object>>) read(entity + "/assets");
        // A missing assets node reads as null and becomes an empty map, so checks of size and
        // emptiness work before any upload.
        return assets == null ? java.util.Collections.<String, Map<String, Object>>emptyMap() : assets;
    }

    /** Waits until the entity has n assets, all uploaded; gives them by file name → asset id. */
    private Map<String, String> waitUploaded(String entity, int n) throws Exception {
        // Both the count and the flags must hold: an asset still marked not uploaded shows as
        // uploaded=false in the map's string. Two assets with the same file name would keep only
        // one id in the returned map.
        waitUntil(() -> assets(entity).size() == n && !assets(entity).toString().contains("uploaded=false"));
        Map<String, String> ids = new java.util.HashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : assets(entity).entrySet()) {
            ids.put((String) e.getValue().get("filename"), e.getKey());
        }
        return ids;
    }

    @Test
    public void aTodoWithAGalleryPhotoAndADropboxFileReachesTheUsersOtherDevice() throws Exception {
        pickGallery("beach.jpg", PHOTO);
        pickDropbox("notes.pdf", PDF);
        // Both fetches run in the background, so the test waits until both are added before
        // counting the rows.
        waitUntil(() -> mForm.getAddedAssets().size() == 2);
        assertEquals(2, ((ViewGroup) mForm.getView()).getChildCount());

        Todo todo = saveTodo();
        Map<String, String> ids = waitUploaded("todos/" + todo.getKey(), 2);
        assertArrayEquals(PHOTO, server.assetBytes(ids.get("beach.jpg")));
        assertArrayEquals(PDF, server.assetBytes(ids.get("notes.pdf")));
        waitUntil(() -> mApp.getString(R.string.upload_complete).equals(ShadowToast.getTextOfLatestToast()));

        // A second device of the same user: a fresh app state (storage and preferences), signed in.
        mActivity.signOut();
        // this device fetches its own uploads too (its copies are in the cache): those downloads end first
        waitUntil(() -> !FloUtils.Assets.assetIsDownloading(mApp, ids.get("notes.pdf"))
                && !FloUtils.Assets.assetIsDownloading(mApp, ids.get("beach.jpg")));
        // Deleting both folders and both preference files means nothing from the first session
        // counts as already present. Clearing the broadcasts leaves only the second session's
        // media-scan broadcasts to check.
        File storage = Environment.getExternalStorageDirectory();
        FileUtils.deleteDirectory(new File(storage, Environment.DIRECTORY_PICTURES));
        FileUtils.deleteDirectory(new File(storage, Environment.DIRECTORY_DOWNLOADS));
        mApp.getSharedPreferences("flo", Context.MODE_PRIVATE).edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().clear().commit();
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        openMainScreen();

        File photo = FloUtils.Files.getPhotoDirectory("beach.jpg");
        File pdf = FloUtils.Files.getDownloadDirectory("notes.pdf");
        // Waits for both files to exist and both download marks to clear, so the files are
        // complete before they are read.
        waitUntil(() -> photo.exists() && pdf.exists() && !FloUtils.Assets.assetIsDownloading(mApp, ids.get("notes.pdf"))
                && !FloUtils.Assets.assetIsDownloading(mApp, ids.get("beach.jpg")));
        assertArrayEquals(PHOTO, FileUtils.readFileToByteArray(photo));
        assertArrayEquals(PDF, FileUtils.readFileToByteArray(pdf));
        List<String> scanned = new ArrayList<>();
        // Each downloaded file must be announced to the media scanner by its path; the list
        // appears in the failure message.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())) scanned.add(i.getData().getPath());
        }
        assertTrue(scanned.toString(), scanned.containsAll(Arrays.asList(photo.getPath(), pdf.getPath())));
    }

    @Test
    public void theCameraButtonsPhotoIsAttachedToAMeetingAndUploaded() throws Exception {
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        AssetFragment form = create(CoreDialog.TAB_MEETING);
        ((EditText) form.getView().findViewById(R.id.fragment_meeting_title)).setText("Review");
        form.getView().findViewById(R.id.fragment_meeting_data_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera app writes its photo to the output it was given, then answers
        try (OutputStream out = mApp.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(PHOTO);
        }
        // The result carries no data, so the form must take the photo from the output URI it gave
        // the camera.
        shadowOf(mActivity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The photo's file name is chosen by the form, so it is read back and must match the first
        // attachment row.
        String photo = form.getAddedAssets().get(0).getFilename();
        assertEquals(photo, ((TextView) ((ViewGroup) form.getView().findViewById(R.id.asset_attachments)).getChildAt(0)).getText());

        save(form);
        // The meeting's key is read from the user's meetings index, where this save adds the
        // meeting.
        String key = (String) ((Map<?, ?>) read("users/" + FloUtils.Firebase.getUserId(mApp) + "/meetings"))
                .keySet().iterator().next();
        Map<String, String> ids = waitUploaded("meetings/" + key, 1);
        assertArrayEquals(PHOTO, server.assetBytes(ids.get(photo)));
    }

    @Test
    public void saveDuringAFetchUploadsEveryFileListed() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add); // the fetches and the save run when the test says
        AssetFragment form = create(CoreDialog.TAB_TODO);
        ((EditText) form.getView().findViewById(R.id.fragment_todo_title)).setText("Holiday");
        for (String name : new String[]{"a.pdf", "b.jpg", "c.txt"}) {
            form.getView().findViewById(R.id.fragment_todo_data_dropbox).performClick();
            shadowOf(mActivity).receiveResult(shadowOf(mActivity).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, CloudFiles.dropboxPick(mFiles.put(name, PDF)));
        }
        // Runs only the first two Dropbox fetches and leaves the third queued, so Save happens
        // while c.txt is still pending.
        tasks.remove(0).run();
        tasks.remove(0).run();
        waitUntil(() -> form.getAddedAssets().size() == 2);
        save(form); // c.txt is still being fetched
        tasks.remove(0).run();
        // The late fetch still adds c.txt to the form, yet the expected upload covers only a.pdf
        // and b.jpg.
        waitUntil(() -> form.getAddedAssets().size() == 3);
        tasks.remove(0).run(); // the save's upload, with the files listed when Save was pressed

        String key = (String) ((Map<?, ?>) read("users/" + FloUtils.Firebase.getUserId(mApp) + "/todos")).keySet().iterator().next();
        assertEquals(new HashSet<>(Arrays.asList("a.pdf", "b.jpg")), waitUploaded("todos/" + key, 2).keySet());
    }

    @Test
    public void oneDriveAndGoogleDriveFilesAreAttached() throws Exception {
        se.elvavia.android.helpers.OneDriveHelper.showOneDrive(mActivity);
        // The OneDrive helper launches the picker itself, so its request code is read back from
        // the launch.
        int code = started(Picker.ACTION_PICK);
        mForm.onActivityResult(code, Activity.RESULT_OK, CloudFiles.oneDrivePick(mFiles.put("plan.txt", PDF)));
        waitUntil(() -> mForm.getAddedAssets().size() == 1);

        mForm.showGDrive();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // Play services connects
        // Google Drive opens through an IntentSender, so the request code comes from the last
        // intent sender request.
        int opener = shadowOf(mActivity).getLastIntentSenderRequest().requestCode;
        mForm.onActivityResult(opener, Activity.RESULT_OK, CloudFiles.drivePick(mFiles.put("budget.csv", PHOTO)));
        waitUntil(() -> mForm.getAddedAssets().size() == 2);
        assertEquals(Arrays.asList("plan.txt", "budget.csv"), attachmentNames());
        // The Drive file is copied to a local path whose bytes must equal the served ones, and the
        // Drive account name is stored in the default preferences.
        assertArrayEquals(PHOTO, FileUtils.readFileToByteArray(new File(mForm.getAddedAssets().get(1).getCompletePath())));
        assertEquals("flo.user@gmail.com", PreferenceManager.getDefaultSharedPreferences(mApp).getString("gdrive_username", null));
    }

    @Test
    public void aCancelledOrFailedPickLeavesTheFormAsItWas() throws Exception {
        se.elvavia.android.helpers.DropBoxHelper.showDropBox(mActivity);
        mForm.onActivityResult(started(DbxChooser.ACTION_GET_DIRECT), Activity.RESULT_CANCELED, null);
        mForm.onActivityResult(AssetFragment.REQUEST_PICK_PHOTO, Activity.RESULT_CANCELED, null);
        mForm.onActivityResult(AssetFragment.REQUEST_TAKE_PHOTO, Activity.RESULT_CANCELED, null);
        // a link the service no longer serves
        mForm.onActivityResult(3001, Activity.RESULT_OK, CloudFiles.dropboxPick(Uri.parse(mFiles.put("x.pdf", PDF) + "-gone")));
        // a Drive file whose name can't be saved in the cache
        mForm.onActivityResult(2001, Activity.RESULT_OK, CloudFiles.drivePick(mFiles.put("..", PDF)));
        // Failed fetches give nothing to wait for, so the test sleeps and runs the main looper
        // before checking nothing was added.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(mForm.getAddedAssets().isEmpty());
        assertEquals(0, ((ViewGroup) mForm.getView()).getChildCount());
    }

    @Test
    public void theSameFileTwiceOnATodoIsRefused() throws Exception {
        pickDropbox("notes.pdf", PDF);
        pickDropbox("notes.pdf", PDF);
        waitUntil(() -> mForm.getAddedAssets().size() == 2);
        Todo todo = saveTodo();
        waitUploaded("todos/" + todo.getKey(), 1);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, assets("todos/" + todo.getKey()).size());
    }

    @Test
    public void aServerErrorOnTheUploadSlotIsToldAndNothingIsStored() throws Exception {
        pickGallery("beach.jpg", PHOTO);
        server.nextError = "SERVER_ERROR";
        Todo todo = saveTodo();
        waitUntil(() -> mApp.getString(R.string.upload_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(assets("todos/" + todo.getKey()).isEmpty());
    }

    @Test
    public void aServerErrorOnThePutIsToldAndTheAssetStaysNotUploaded() throws Exception {
        pickGallery("beach.jpg", PHOTO);
        // The server refuses the file upload itself, so the asset record stays marked not uploaded
        // and the server holds no bytes for its id.
        server.refusePuts = true;
        Todo todo = saveTodo();
        waitUntil(() -> mApp.getString(R.string.upload_failed).equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> asset = assets("todos/" + todo.getKey()).values().iterator().next();
        assertEquals(false, asset.get("uploaded"));
        assertNull(server.assetBytes(assets("todos/" + todo.getKey()).keySet().iterator().next()));
    }
}
