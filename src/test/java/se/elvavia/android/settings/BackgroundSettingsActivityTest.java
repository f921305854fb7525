/*
 * Tests for the wallpaper settings: picking a bundled background through the picker screen,
 * picking a gallery photo, checking that the choice shows on the main screen, and the index order
 * of the overlay margin attributes. Separately built activities do not pass results to each other
 * here. So each test reads the request from the wallpaper screen, builds the picker from that
 * request's intent, and hands the picker's result back with receiveResult, just as the system
 * would. The chosen wallpaper is read back from the default shared preferences under
 * KEY_WALLPAPER.
 */
package se.elvavia.android.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.activities.FloActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSettingsActivityTest {

    /** Wallpaper, Flo backgrounds, the third image: it is saved by name and previewed. */
    @Test
    public void chooseFloBackground() {
        // setupActivity takes the screen through create, start and resume, so its views exist and
        // respond to clicks.
        BackgroundSettingsActivity wallpaper = Robolectric.setupActivity(BackgroundSettingsActivity.class);
        wallpaper.findViewById(R.id.background_flo).performClick();
        // The click starts the picker for a result; the recorded request keeps the intent needed
        // to return the result to this screen.
        ShadowActivity.IntentForResult request = shadowOf(wallpaper).getNextStartedActivityForResult();

        // Building the picker from the request's intent gives it the same extras it would get on a
        // device.
        FloBackgroundsSettingsActivity picker = Robolectric.buildActivity(FloBackgroundsSettingsActivity.class,
                request.intent).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.backgrounds_grid);
        assertEquals(6, grid.getCount());
        // Position 2 is the third item, and the saved name is 1-based: position 2 is saved as
        // background_3.
        grid.performItemClick(null, 2, 2);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Delivers the picker's result intent to the wallpaper screen, which saves the choice and
        // loads the preview.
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
        // The photo request is wrapped in a chooser intent rather than sent straight to a gallery.
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        // Registers three bytes as the content behind the photo URI, so the screen can open a
        // stream for it.
        shadowOf(wallpaper.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(wallpaper).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(photo));

        String saved = PreferenceManager.getDefaultSharedPreferences(wallpaper)
                .getString(BackgroundSettingsActivity.KEY_WALLPAPER, null);
        // The preference holds a file path; a length of 3 shows that the whole three-byte stream
        // was copied into that file.
        assertEquals(3, new File(saved).length());
    }

    /** From the main screen: settings, wallpaper, Flo backgrounds, the third; the main screen shows it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void chosenBackgroundShowsOnMainScreen() throws Exception {
        // the first-run hints (CoachmarksFragment) would cover the screen
        RuntimeEnvironment.getApplication().getSharedPreferences(FloUtils.PREFS, 0).edit().putBoolean("coachmarks_seen", true).apply();
        // visible() attaches the window, so the decor view has a size and can be drawn into a
        // bitmap later.
        ActivityController<FloActivity> main = Robolectric.buildActivity(FloActivity.class).setup().visible();
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.settings_wallpaper).performClick();
        BackgroundSettingsActivity wallpaper = Robolectric.buildActivity(BackgroundSettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        wallpaper.findViewById(R.id.background_flo).performClick();
        ShadowActivity.IntentForResult request = shadowOf(wallpaper).getNextStartedActivityForResult();
        FloBackgroundsSettingsActivity picker = Robolectric.buildActivity(FloBackgroundsSettingsActivity.class,
                request.intent).setup().get();
        ((GridView) picker.findViewById(R.id.backgrounds_grid)).performItemClick(null, 2, 2);
        shadowOf(wallpaper).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // A pause and resume of the main screen stands in for returning from settings, the point
        // where it is expected to show the new wallpaper.
        main.pause().resume();
        View screen = main.get().getWindow().getDecorView();
        // The bitmap matches the decor view's size; with w360dp-h640dp at xhdpi (2x) that is 720
        // by 1280 pixels.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The screenshot is also written as a PNG under target for inspection; try-with-resources
        // closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/settings-wallpaper.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // background_3 is #6E9E5C, a green, under the overlay's light dimming; read beside the
        // timeline, whose hour lines move with the clock
        int middle = shot.getPixel(shot.getWidth() * 7 / 8, shot.getHeight() * 3 / 4);
        // Requiring green to exceed both red and blue by more than 30 accepts the dimmed green
        // while rejecting greys and other hues.
        assertTrue(Color.green(middle) > Color.red(middle) + 30 && Color.green(middle) > Color.blue(middle) + 30);
    }

    /** WallpaperOverView reads its margins by index in the order top, bottom, right, left. */
    @Test
    public void overlayMarginsInReadOrder() {
        // The styleable constants are the attribute indexes into the TypedArray, so these four
        // checks pin the read order top, bottom, right, left.
        assertEquals(0, R.styleable.WallpaperOverView_overlayMarginTop);
        assertEquals(1, R.styleable.WallpaperOverView_overlayMarginBottom);
        assertEquals(2, R.styleable.WallpaperOverView_overlayMarginRight);
        assertEquals(3, R.styleable.WallpaperOverView_overlayMarginLeft);
    }
}
