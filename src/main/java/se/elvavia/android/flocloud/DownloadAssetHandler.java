package se.elvavia.android.flocloud;

import android.content.Context;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.models.Asset;
import se.elvavia.android.models.Meeting;
import se.elvavia.android.models.Todo;

/**
 * This class is responsible for downloading the assets to the device. The class listens for changes
 * on Firebase objects that are connected to the user. When a change is detected and the change
 * contains an asset that is not already downloaded or downloading then it downloads the asset to the device.
 */
public class DownloadAssetHandler {
    private static final String TAG = DownloadAssetHandler.class.getSimpleName();

    //If the filename is "downloading" then it is not downloaded yet.
    public static final String NOT_DOWNLOADED_YET = "downloading";

    private ChildEventListener meetingEventListener;
    private ChildEventListener userMeetingEventListener;
    private ChildEventListener todoEventListener;

    private Context appContext;

    private Firebase mFirebaseUser;
    private Firebase mFirebaseMeetings;
    private Firebase mFirebaseTodos;

    private TodoValueListener mTodoValueListener = new TodoValueListener();
    private MeetingValueListener mMeetingValueListener = new MeetingValueListener();
    /** The meetings and todos a value listener was attached to (stop() detaches them). */
    private final List<Firebase> mWatched = new ArrayList<>();

    public DownloadAssetHandler(Context context) {
        appContext = context;
        // The Firebase client needs the Android context before start() creates any references.
        Firebase.setAndroidContext(appContext);
    }

    /**
     * Start listening for new assets that should be downloaded.
     */
    public void start() {
        String userId = FloUtils.Firebase.getUserId(appContext);
        // With no stored user id nothing is registered, and stop() then finds mFirebaseUser null
        // and does nothing.
        if (userId != null) {
            startListeningForAssets(userId);
        }

    }

    /**
     * Stop listening for new assets that should be downloaded.
     */
    public void stop() {
        stopListeningForAssets();
    }

    /**
     * This method will start listening for assets 
     * 
     * @param userId
     */
    private void startListeningForAssets(String userId) {
        // New listener objects are created on every call, so stop() must run before start() is
        // called again. Otherwise the old registrations stay attached and can no longer be
        // removed.
        meetingEventListener = new MeetingEventListener();
        todoEventListener = new TodoEventListener();

        mFirebaseMeetings = new Firebase(appContext.getString(R.string.firebase)).child("meetings");
        mFirebaseUser = new Firebase(appContext.getString(R.string.firebase)).child("users").child(userId);
        mFirebaseTodos = new Firebase(appContext.getString(R.string.firebase)).child("todos");


        // Start listening for meetings that the user is owning or taking part in.
        meetingEventListener = mFirebaseUser.child("meetings").addChildEventListener(meetingEventListener);
        // Start listening for todos that the user either is owning or assigned to.
        todoEventListener = mFirebaseUser.child("todos").addChildEventListener(todoEventListener);

    }

    /**
     * This method stops the listeners for assets.
     */
    private void stopListeningForAssets() {
        // This guards against stop() running before start(), or after start() found no user id.
        if (mFirebaseUser != null) {
            //Remove all listeners so we do not get any unecessary information.
            mFirebaseUser.child("meetings").removeEventListener(meetingEventListener);
            mFirebaseUser.child("todos").removeEventListener(todoEventListener);
        }
        // The per-meeting and per-todo listeners are detached too, so that no download starts after stop.
        for (Firebase ref : mWatched) {
            ref.removeEventListener(mMeetingValueListener);
            ref.removeEventListener(mTodoValueListener);
        }
        mWatched.clear();
    }

    /**
     * This method starts downloading an asset of provided type and for provided IDs.
     * @param entityType
     * @param entityId
     * @param assetId
     * @param asset
     */
    private void startDownload(String entityType, String entityId, String assetId, Asset asset) {
        //Add the asset to list of downloads in shared preferences
        FloUtils.Assets.addAssetToList(appContext, assetId);

        // The asset id was marked as downloading just above, before the request is made. Value
        // events that arrive in the meantime then skip it. FloCloudReceiver clears the mark on
        // ACTION_ASSET_DOWNLOADED. The FloCloud user id and token are used here, not the Firebase
        // user id used for listening.
        String userid = FloUtils.FloCloud.getUserId(appContext);
        String accessToken = FloUtils.FloCloud.getAccessToken(appContext);

        //Check if the type is Todo.
        if (entityType.equals("todo")) {
            FloCloudService.TodoHelper.downloadAsset(appContext, userid, accessToken, entityId, assetId, asset.getMime(), asset.getFilename());
        } else if (entityType.equals("meeting")) {
            FloCloudService.MeetingHelper.downloadAsset(appContext, userid, accessToken, entityId, assetId, asset.getMime(), asset.getFilename());

        } else if (entityType.equals("usermeeting")) {
        }
    }

    /**
     * This inner class is responsible for listening to the meetings of the user. For each meeting
     * that is added a value listener is attached to the meeting, and it is removed again when the
     * meeting is removed from the user.
     */
    private class MeetingEventListener implements ChildEventListener {

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            // The child key is the meeting id. Its value is never read, so any value attaches the
            // listener.
            Firebase fbMeeting = mFirebaseMeetings.child(dataSnapshot.getKey());

            fbMeeting.addValueEventListener(mMeetingValueListener);
            mWatched.add(fbMeeting);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            Firebase fbMeeting = mFirebaseMeetings.child(dataSnapshot.getKey());

            // This detaches only this meeting's registration; other meetings keep theirs.
            fbMeeting.removeEventListener(mMeetingValueListener);
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {

        }
    }

    /**
     * This inner class is responsible for listening to UserTodo items. This will be triggered
     * when you vote for a todo or when you are assigned to a todo. Events are also triggered
     * when the vote for the todo is removed or you are removed from the todos assigned users.
     */
    private class TodoEventListener implements ChildEventListener {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            Firebase fbTodo = mFirebaseTodos.child(dataSnapshot.getKey());
            Boolean addTodo = dataSnapshot.getValue(Boolean.class);
            // The child value is a flag. Only true attaches the value listener; false is ignored
            // when the child is first added.
            if (addTodo) {
                fbTodo.addValueEventListener(mTodoValueListener);
                mWatched.add(fbTodo);
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            Firebase fbTodo = mFirebaseTodos.child(dataSnapshot.getKey());
            Boolean addTodo = dataSnapshot.getValue(Boolean.class);
            if (addTodo) {
                fbTodo.addValueEventListener(mTodoValueListener);
                mWatched.add(fbTodo);
            } else {
                // When the flag turns false, as on a removed vote or assignment, the listener is
                // detached just as if the child had been removed.
                fbTodo.removeEventListener(mTodoValueListener);
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            Firebase fbTodo = mFirebaseTodos.child(dataSnapshot.getKey());
            fbTodo.removeEventListener(mTodoValueListener);
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {

        }
    }


    private class TodoValueListener implements ValueEventListener {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            Todo todoItem = dataSnapshot.getValue(Todo.class);
            String todoId = dataSnapshot.getKey();

            //Check if the todoItem has any assets that should be downloaded.
            if (todoItem != null && todoItem.getAssets() != null) {
                //Check each asset to see if the asset file exists
                for (Map.Entry<String, Asset> entry : todoItem.getAssets().entrySet()) {
                    String assetId = entry.getKey();
                    Asset asset = entry.getValue();

                    //Check if the asset is uploaded
                    //If the files does not exist, check if it is downloading
                    //If not downloading then download.
                    if (asset.isUploaded() && !FloUtils.Assets.assetFileExist(asset.getFilename()) && !FloUtils.Assets.assetIsDownloading(appContext, assetId)) {
                        // Together these checks make repeated data events harmless. An asset is
                        // fetched only if it is uploaded, has no local file yet and is not marked
                        // as downloading.
                        startDownload("todo", todoId, assetId, asset);
                    }
                }
            }
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
        }
    }

    private class MeetingValueListener implements ValueEventListener {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            Meeting meetingItem = dataSnapshot.getValue(Meeting.class);
            String meetingId = dataSnapshot.getKey();

            //Check if the meetingItem has any assets that should be downloaded.
            if (meetingItem != null && meetingItem.getAssets() != null) {
                //Check each asset to see if the asset file exists

                for (Map.Entry<String, Asset> entry : meetingItem.getAssets().entrySet()) {
                    String assetId = entry.getKey();
                    Asset asset = entry.getValue();

                    //Check if the asset is uploaded
                    //If the files does not exist, check if it is downloading
                    //If not downloading then download.
                    if (asset.isUploaded() && !FloUtils.Assets.assetFileExist(asset.getFilename()) && !FloUtils.Assets.assetIsDownloading(appContext, assetId)) {
                        startDownload("meeting", meetingId, assetId, asset);
                    }
                }
            }
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {

        }
    }

}
