/*
 * Lets the user pick the main screen's wallpaper and stores the choice under one preference key,
 * which getWallpaper later turns back into a Drawable. Each button starts a picker for a result.
 * onActivityResult then either saves a built-in drawable's entry name, or copies the photo into
 * the app's files and saves its absolute path, and then refreshes the preview. getWallpaper tells
 * the two kinds apart by a leading slash.
 */
package se.elvavia.android.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import se.elvavia.android.FloAnalytics;
import se.elvavia.android.R;

/**
 * The wallpaper behind the main screen's timeline: one of the built-in backgrounds
 * (FloBackgroundsSettingsActivity) or a photo from the gallery, which is copied into the app's
 * files so that it stays readable.
 */
public class BackgroundSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = BackgroundSettingsActivity.class.getSimpleName();

    /**
     * These request codes only need to differ from each other so that onActivityResult can tell
     * which picker answered.
     */
    static final int REQUEST_FLO_BACKGROUND = 4101;
    static final int REQUEST_PHOTO = 4102;

    /**
     * Default SharedPreferences: a built-in background's resource name (resource ids change
     * between builds) or the absolute path of the copied photo.
     */
    static final String KEY_WALLPAPER = "wallpaper";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_settings);
        MainSettingsActivity.setUpToolbar(this, R.string.settings_wallpaper,
                new BackgroundSettingsActivityBackClickListener(this),
                new BackgroundSettingsActivityMenuListener(this));
        findViewById(R.id.background_flo).setOnClickListener(this);
        findViewById(R.id.background_photo).setOnClickListener(this);
        // Shows the stored choice as soon as the screen opens.
        showPreview();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.background_flo) {
            startActivityForResult(new Intent(this, FloBackgroundsSettingsActivity.class), REQUEST_FLO_BACKGROUND);
        } else {
            FloAnalytics.Settings.wallpaperPhotoSelectorOpened(MainSettingsActivity.mixpanel(this));
            Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            startActivityForResult(Intent.createChooser(gallery, getString(R.string.background_choose_photo)), REQUEST_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FLO_BACKGROUND && resultCode == RESULT_OK) {
            // 0 is the default when the extra is missing, and 0 is never a valid resource id, so
            // nothing is saved then.
            int background = data.getIntExtra(FloBackgroundsSettingsActivity.EXTRA_BACKGROUND, 0);
            if (background != 0) {
                // Saves the entry name, so a drawable named bg_sea is stored as "bg_sea", and
                // getWallpaper resolves it again by name.
                save(getResources().getResourceEntryName(background));
                FloAnalytics.Settings.wallpaperUseDefault(MainSettingsActivity.mixpanel(this), indexOf(background));
            }
        } else if (requestCode == REQUEST_PHOTO) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                FloAnalytics.Settings.wallpaperPhotoSelected(MainSettingsActivity.mixpanel(this));
                savePhoto(data);
            } else {
                FloAnalytics.Settings.wallpaperPhotoSelectorCancelled(MainSettingsActivity.mixpanel(this));
            }
        }
        // Runs after every result, cancels included, so the preview always matches the stored
        // preference.
        showPreview();
    }

    /** The built-in background's position in R.array.backgrounds, as the analytics count it. */
    private int indexOf(int background) {
        TypedArray backgrounds = getResources().obtainTypedArray(R.array.backgrounds);
        int index = 0;
        // If the id is not in the array, the loop stops at backgrounds.length() and that count is
        // reported. With a match at the second entry, the index is 1.
        while (index < backgrounds.length() && backgrounds.getResourceId(index, 0) != background) {
            index++;
        }
        // A TypedArray must be recycled after use, so it is recycled before returning.
        backgrounds.recycle();
        return index;
    }

    /** Copies the picked photo over the app's wallpaper file. */
    private void savePhoto(Intent data) {
        // The file is named after the preference key, so each new photo overwrites the same file.
        File photo = new File(getFilesDir(), KEY_WALLPAPER);
        // try-with-resources closes the stream even when the copy throws.
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            FileUtils.copyInputStreamToFile(in, photo);
            // The path is saved only after the copy succeeds.
            save(photo.getAbsolutePath());
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "can't read the picked photo", e);
            Toast.makeText(this, R.string.background_photo_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void save(String wallpaper) {
        // apply() writes to disk later, but the in-memory preferences change at once, so the
        // showPreview call that follows sees the new value.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(KEY_WALLPAPER, wallpaper).apply();
    }

    private void showPreview() {
        ((ImageView) findViewById(R.id.background_preview)).setImageDrawable(getWallpaper(this));
    }

    /**
     * The chosen wallpaper, or null when none is chosen or it can't be read.
     */
    public static Drawable getWallpaper(Context ctx) {
        String wallpaper = PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_WALLPAPER, null);
        if (wallpaper == null) {
            return null;
        }
        // Absolute file paths start with "/" and resource entry names cannot, so the prefix
        // decides which kind was stored.
        if (wallpaper.startsWith("/")) {
            // createFromPath yields null when the file is gone or can't be decoded.
            return Drawable.createFromPath(wallpaper);
        }
        // getIdentifier returns 0 when no drawable has that name, which gives null.
        int background = ctx.getResources().getIdentifier(wallpaper, "drawable", ctx.getPackageName());
        return background == 0 ? null : ContextCompat.getDrawable(ctx, background);
    }
}
