package se.elvavia.android.settings;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;

import se.elvavia.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // until FloApp lands
public class BackgroundSettingsActivityTest {

    /** Wallpaper, Flo backgrounds, the third image: it is saved by name and previewed. */
    @Test
    public void chooseFloBackground() {
        BackgroundSettingsActivity wallpaper = Robolectric.setupActivity(BackgroundSettingsActivity.class);
        wallpaper.findViewById(R.id.background_flo).performClick();
        ShadowActivity.IntentForResult request = shadowOf(wallpaper).getNextStartedActivityForResult();

        FloBackgroundsSettingsActivity picker = Robolectric.buildActivity(FloBackgroundsSettingsActivity.class,
                request.intent).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.backgrounds_grid);
        assertEquals(6, grid.getCount());
        grid.performItemClick(null, 2, 2);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        shadowOf(wallpaper).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("background_3", PreferenceManager.getDefaultSharedPreferences(wallpaper)
                .getString(BackgroundSettingsActivity.KEY_WALLPAPER, null));
        assertNotNull(((ImageView) wallpaper.findViewById(R.id.background_preview)).getDrawable());
    }

    /** A gallery photo is copied into the app's files and becomes the wallpaper. */
    @Test
    public void choosePhoto() {
        BackgroundSettingsActivity wallpaper = Robolectric.setupActivity(BackgroundSettingsActivity.class);
        wallpaper.findViewById(R.id.background_photo).performClick();
        ShadowActivity.IntentForResult request = shadowOf(wallpaper).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(wallpaper.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(wallpaper).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(photo));

        String saved = PreferenceManager.getDefaultSharedPreferences(wallpaper)
                .getString(BackgroundSettingsActivity.KEY_WALLPAPER, null);
        assertEquals(3, new File(saved).length());
    }

    /** WallpaperOverView reads its margins by index in the order top, bottom, right, left. */
    @Test
    public void overlayMarginsInReadOrder() {
        assertEquals(0, R.styleable.WallpaperOverView_overlayMarginTop);
        assertEquals(1, R.styleable.WallpaperOverView_overlayMarginBottom);
        assertEquals(2, R.styleable.WallpaperOverView_overlayMarginRight);
        assertEquals(3, R.styleable.WallpaperOverView_overlayMarginLeft);
    }
}
