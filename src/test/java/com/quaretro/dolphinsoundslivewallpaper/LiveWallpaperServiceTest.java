/*
 * Drives LiveWallpaperService under Robolectric through ShadowWallpaperEngine's 480x800 bitmap
 * surface. Frames are checked through canvas descriptions, taps through SoundPool playbacks and
 * started activities, and motion through the engine's private sprites list. A local HttpServer set
 * up as the HTTP proxy records the promotion registration request. Preferences a test depends on
 * at setup are written before start(), which builds and shows a fresh engine. AsyncTask work runs
 * inline, so everything start() sets off has finished when it returns.
 */
package com.quaretro.dolphinsoundslivewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperServiceTest {
    private static HttpServer promotionServer;
    /**
     * The server's handler thread writes this list while the test thread reads it, hence a
     * thread-safe list.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private WallpaperService.Engine engine;
    private ShadowWallpaperEngine host;

    /** The promotion server's fixed address is reached through a proxy on this machine. */
    @BeforeClass
    public static void startPromotionServer() throws Exception {
        promotionServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        promotionServer.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // A length of -1 sends no body, so the client sees end of stream at once.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        promotionServer.start();
        // With this proxy set, HttpURLConnection sends the promotion host's request here with the
        // absolute URL as the request URI, which is what gets recorded.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(promotionServer.getAddress().getPort()));
    }

    @AfterClass
    public static void stopPromotionServer() {
        promotionServer.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Before
    public void setUp() {
        // AsyncTask work now runs on the calling thread, so the registration request completes
        // inside start().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // requests is static and shared by every test, so it is emptied before each one.
        requests.clear();
    }

    private void start() {
        engine = Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
        host = ShadowWallpaperEngine.show(engine);
    }

    private void tap(long time, int action, float x, float y) {
        // The time is the event time, with a down time of 0, which lets the double-tap test space
        // its events 50 ms apart.
        engine.onTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    @SuppressWarnings("unchecked")
    private List<Sprite> sprites() throws Exception {
        // Reads the engine's private field by name, so renaming that field breaks these tests at
        // runtime.
        Field sprites = engine.getClass().getDeclaredField("sprites");
        sprites.setAccessible(true);
        return (List<Sprite>) sprites.get(engine);
    }

    private List<ShadowSoundPool.Playback> soundsPlayed() {
        List<ShadowSoundPool.Playback> played = new ArrayList<>();
        for (int sound : new int[]{R.raw.click, R.raw.splash, R.raw.whistle})
            played.addAll(shadowOf(Resources.getAnInstance().soundPool).getResourcePlaybacks(sound));
        return played;
    }

    @Test
    public void frameDrawsGroundsAndLayersInterleavedWithParallaxAndCentredInPreview() {
        start();
        engine.onOffsetsChanged(1f, 0, 0, 0, -480, 0);
        String frame = host.frame();
        assertEquals("Bitmap (480 x 800)\nground_sea\nsprite_fish\nground_rocks\nsprite_dolphin\nground_weeds\nsprite_bubble\nground_floor",
                frame.replaceAll("(?m)^.*drawable/(\\w+) .*$", "$1").replaceAll("(?m)^(\\w+)(\\n\\1$)+", "$1"));
        // An xPixels of -480 shifts the 960 px wide ground left by 480, showing its right half.
        assertTrue(frame.contains("ground_sea scaled to 960 x 800 with filter true at (-480,0)\n"));
        host.preview = true;
        // In preview the scroll offset no longer applies and the ground is centred: (480 - 960) /
        // 2 = -240.
        assertTrue(host.frame().contains("ground_sea scaled to 960 x 800 with filter true at (-240,0)\n"));
    }

    @Test
    public void overlayIsDrawnOverTheSceneUnlessNoneIsChosen() {
        prefs.edit().putString("listOverlay", "0").commit();
        start();
        String frame = host.frame();
        // Only the last line is searched, so the overlay must be the final thing drawn.
        assertTrue(frame.substring(frame.lastIndexOf('\n')).contains("drawable/overlay_sun scaled to 480 x 800"));
        prefs.edit().putString("listOverlay", "-1").commit();
        assertFalse(host.frame().contains("overlay"));
    }

    @Test
    public void tapInTheCentrePlaysASoundAtTheVolumeSetting() {
        prefs.edit().putInt("volumeLevel", 80).commit();
        start();
        shadowOf(Resources.getAnInstance().soundPool).clearPlayed();
        tap(0, MotionEvent.ACTION_DOWN, 100, 400);
        assertEquals(0, soundsPlayed().size());
        // (240, 400) is the centre of the 480x800 surface, and a volumeLevel of 80 plays at 0.8.
        tap(0, MotionEvent.ACTION_DOWN, 240, 400);
        assertEquals(0.8f, soundsPlayed().get(0).leftVolume, 0.001f);
        prefs.edit().putBoolean("soundsEnabled", false).commit();
        tap(0, MotionEvent.ACTION_DOWN, 240, 400);
        assertEquals(1, soundsPlayed().size());
    }

    @Test
    public void tapMakesANearbyRandomSpriteFlee() throws Exception {
        start();
        Sprite fish = sprites().get(0);
        fish.setXPosition(250 - fish.getWidth() / 2);
        fish.setYPosition(350 - fish.getHeight() / 2);
        int y = fish.getYPosition();
        tap(0, MotionEvent.ACTION_DOWN, 300, 400);
        host.frame();
        assertTrue(fish.getYPosition() < y);
    }

    @Test
    public void doubleTapOpensSettingsWhenEnabled() {
        start();
        tap(0, MotionEvent.ACTION_DOWN, 100, 100);
        tap(50, MotionEvent.ACTION_UP, 100, 100);
        tap(100, MotionEvent.ACTION_DOWN, 100, 100);
        assertEquals(SettingsActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        prefs.edit().putBoolean("double_tap", false).commit();
        tap(200, MotionEvent.ACTION_UP, 100, 100);
        tap(250, MotionEvent.ACTION_DOWN, 100, 100);
        tap(300, MotionEvent.ACTION_UP, 100, 100);
        tap(350, MotionEvent.ACTION_DOWN, 100, 100);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void animationSettingsRebuildTheSpritesWhenShownAgain() throws Exception {
        start();
        // Nine sprites stay whatever the animation settings; only the last term changes, and an
        // animationsNumber of 100 yields 20.
        assertEquals(7 + 2 + 8, sprites().size());
        prefs.edit().putBoolean("animationsEnabled", false).commit();
        engine.onVisibilityChanged(true);
        assertEquals(7 + 2, sprites().size());
        prefs.edit().putBoolean("animationsEnabled", true).putInt("animationsNumber", 100).commit();
        engine.onVisibilityChanged(true);
        assertEquals(7 + 2 + 20, sprites().size());
    }

    @Test
    public void registerTellsThePromotionServerWhenOnline() {
        start();
        assertEquals(List.of("http://promo.example/resources/promotion/register/index.php?package=com.quaretro.dolphinsoundslivewallpaper"), requests);
        // Marks the first engine hidden, both in the shadow and to the engine, before a second
        // engine starts offline; only the first start reaches the server.
        engine.onVisibilityChanged(host.visible = false);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        assertEquals(1, requests.size());
    }

    @Test
    public void spriteAdvancesOneFramePerDelayAndMovesByItsWind() throws Exception {
        Sprite dolphin = new Sprite(context, 0, 1, Bitmap.createBitmap(800, 80, Bitmap.Config.ARGB_8888), new Point(0, 0), 0, 480, 800);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        dolphin.render(canvas, 0);
        dolphin.render(canvas, 0);
        // A real 160 ms pause lets the sprite step one frame; the two renders before it draw the
        // same one.
        Thread.sleep(160);
        dolphin.render(canvas, 0);
        String frames = shadowOf(canvas).getDescription().replaceAll("(?s)[^\\n]*taken from Rect\\((\\d+)[^\\n]*", "$1");
        assertEquals("Bitmap (480 x 800)\n200\n200\n400", frames);
        assertEquals(12, dolphin.getXPosition());
    }

    @Test
    public void spritesRespawnPastTheScreenEdges() throws Exception {
        start();
        List<Sprite> sprites = sprites();
        // Index 0 is a fish, 8 a dolphin and 9 a bubble, in the engine's build order.
        Sprite fish = sprites.get(0), dolphin = sprites.get(8), bubble = sprites.get(9);
        fish.setXPosition(-481);
        dolphin.setXPosition(961);
        bubble.setYPosition(-41);
        host.frame();
        assertTrue(fish.getXPosition() > 900);
        // The dolphin past the right edge comes back at -200 and has moved 4 px in the same frame.
        assertEquals(-200 + 4, dolphin.getXPosition());
        assertEquals(400, dolphin.getYPosition());
        assertTrue(bubble.getYPosition() > 750);
    }
}
