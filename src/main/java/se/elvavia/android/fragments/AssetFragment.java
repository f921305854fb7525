package se.elvavia.android.fragments;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.activities.FloActivity;
import se.elvavia.android.helpers.cloudassets.AssetPath;
import se.elvavia.android.interfaces.FloObject;

/**
 * Base of the create forms (MeetingFragment, TodoFragment): their activity, the signed-in user
 * and the attachments picked in the form, shown in its {@code asset_attachments} view.
 */
public class AssetFragment extends Fragment {

    private FloActivity mFloActivity;
    private List<AssetPath> mAddedAssets = new ArrayList<>();
    private Uri mImgUri;

    @Override
    public void onAttach(Context context) {
        // Kept before super, which calls the forms' onAttach(Activity) that already use it.
        mFloActivity = (FloActivity) context;
        super.onAttach(context);
    }

    /**
     * The hosting activity. It still answers after the dialog has closed, when the tasks the form
     * started report back.
     */
    public FloActivity getFloActivity() {
        return mFloActivity;
    }

    /**
     * The object the form edits, or null: the forms only create new ones.
     */
    public <T extends FloObject> T getFloObject(Class<T> type) {
        return null;
    }

    /** The signed-in user's id in the cloud database. */
    public String getUserId() {
        return FloUtils.Firebase.getUserId(mFloActivity);
    }

    public List<AssetPath> getAddedAssets() {
        return mAddedAssets;
    }

    public void setAddedAssets(List<AssetPath> addedAssets) {
        mAddedAssets = addedAssets;
    }

    /**
     * Shows one attachment in the form; the caller has added it to getAddedAssets().
     */
    public void addAttachment(AssetPath assetPath) {
        TextView item = new TextView(mFloActivity);
        item.setText(assetPath.getFilename());
        ((ViewGroup) getView().findViewById(R.id.asset_attachments)).addView(item);
    }

    /** The file the camera is asked to write its photo to. */
    public Uri getImgUri() {
        return mImgUri;
    }

    public void setImgUri(Uri imgUri) {
        mImgUri = imgUri;
    }
}
