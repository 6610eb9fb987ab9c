/*
 * Launches MainActivity and prints its three button labels. It then builds a wallpaper engine and
 * prints the descriptions of its first three frames. Last, it prints the sounds a tap at the
 * surface centre plays, with their volume. Nothing is asserted, so the output is only for reading.
 */
package com.quaretro.dolphinsoundslivewallpaper;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import static org.robolectric.Shadows.shadowOf;

/** The start: does the Android system's part, opening the launcher screen and showing the wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (int id : new int[]{R.id.preview_button, R.id.settings_button, R.id.exit_button})
            System.out.println("button: " + ((Button) activity.findViewById(id)).getText());

        LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        ShadowWallpaperEngine host = ShadowWallpaperEngine.show(engine);
        // Each frame() call runs the main looper until the engine draws again.
        for (int frame = 1; frame <= 3; frame++)
            System.out.println("frame " + frame + ":\n" + host.frame());

        // (240, 400) is the centre of the 480x800 surface that show() sets up.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 400, 0));
        ShadowSoundPool sounds = shadowOf(Resources.getAnInstance().soundPool);
        for (int sound : new int[]{R.raw.click, R.raw.splash, R.raw.whistle})
            for (ShadowSoundPool.Playback playback : sounds.getResourcePlaybacks(sound))
                System.out.println("tap played " + service.getResources().getResourceEntryName(sound) + " at volume " + playback.leftVolume);
    }
}
