/*
 * Shows each entry of R.array.backgrounds as a center-cropped image in a grid. The TypedArray is
 * obtained in onCreate, read by both the adapter and the item click listener, and recycled in
 * onDestroy. finishWithResult hands back a drawable id under EXTRA_BACKGROUND with RESULT_OK and
 * closes the screen.
 */
package se.elvavia.android.settings;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import se.elvavia.android.R;

/**
 * The built-in wallpapers (R.array.backgrounds) in a grid; a tap returns the image's drawable
 * resource id to BackgroundSettingsActivity.
 */
public class FloBackgroundsSettingsActivity extends AppCompatActivity {

    /** The result's drawable resource id. */
    public static final String EXTRA_BACKGROUND = "se.elvavia.android.extras.BACKGROUND";

    /** Kept open while the screen is, for the item click listener. */
    private TypedArray mBackgrounds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flo_backgrounds_settings);
        MainSettingsActivity.setUpToolbar(this, R.string.background_flo,
                new FloBackgroundsSettingsActivityBackClickListener(this),
                new FloBackgroundsSettingsActivityMenuListener(this));

        // Obtained once and shared by the adapter and the click listener; both read it on later
        // scrolls and taps, so it must stay unrecycled until onDestroy.
        mBackgrounds = getResources().obtainTypedArray(R.array.backgrounds);
        GridView grid = (GridView) findViewById(R.id.backgrounds_grid);
        grid.setAdapter(new BackgroundsAdapter());
        grid.setOnItemClickListener(new FloBackgroundsSettingsActivityItemClickListener(this, mBackgrounds));
    }

    @Override
    protected void onDestroy() {
        // Recycling hands the TypedArray back to the resources and no reads are allowed after it,
        // so it happens only when the screen is destroyed.
        mBackgrounds.recycle();
        super.onDestroy();
    }

    /**
     * The id travels under EXTRA_BACKGROUND; finish then delivers it to the caller's
     * onActivityResult.
     */
    void finishWithResult(int background) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_BACKGROUND, background));
        finish();
    }

    /** One image a position of mBackgrounds. */
    private class BackgroundsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One cell per entry of the typed array.
            return mBackgrounds.length();
        }

        @Override
        public Object getItem(int position) {
            // The entry's drawable resource id, or 0 when the entry is not a resource.
            return mBackgrounds.getResourceId(position, 0);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids because the array does not change while the screen is open.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the cell the grid hands back when it has one; only new cells get size and
            // scale type, since a reused cell keeps both.
            ImageView image = (ImageView) convertView;
            if (image == null) {
                image = new ImageView(FloBackgroundsSettingsActivity.this);
                // Full column width and a fixed height from R.dimen.settings_grid_item_height, so
                // cells line up whatever each image's proportions.
                image.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.settings_grid_item_height)));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            // Set on every bind, so a reused cell always shows the image for its new position.
            image.setImageDrawable(mBackgrounds.getDrawable(position));
            return image;
        }
    }
}
