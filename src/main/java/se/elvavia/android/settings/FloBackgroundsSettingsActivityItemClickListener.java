package se.elvavia.android.settings;

import android.content.res.TypedArray;
import android.view.View;
import android.widget.AdapterView;

/**
 * Turns a tap in the backgrounds list into a result by looking up the drawable resource at the
 * tapped position in the given TypedArray.
 */
class FloBackgroundsSettingsActivityItemClickListener implements AdapterView.OnItemClickListener {

    final FloBackgroundsSettingsActivity activity;
    final TypedArray imagesArray;

    FloBackgroundsSettingsActivityItemClickListener(FloBackgroundsSettingsActivity activity, TypedArray array) {
        this.activity = activity;
        this.imagesArray = array;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getResourceId returns 0 when the position holds no resource, so the activity then
        // finishes with 0.
        activity.finishWithResult(imagesArray.getResourceId(position, 0));
    }
}
