/*
 * Runs an animated live wallpaper whose engine sizes bitmaps and sounds through Resources in
 * onSurfaceChanged, then builds Background and Sprite lists from them. Frames are drawn by the
 * iteration Runnable, and Draw reposts it to the Handler after each frame while the wallpaper is
 * visible, so hiding the wallpaper ends the loop. Each frame interleaves layers: for every index
 * it paints that background, then the sprites with that layer id, panned by the offsets stored in
 * onOffsetsChanged. A touch in the centre of the screen plays a random sound, a touch near
 * random-trajectory sprites pushes them away, and a double tap opens settings. onVisibilityChanged
 * re-reads preferences and rebuilds the sprites when the animation settings have changed.
 */
package com.quaretro.dolphinsoundslivewallpaper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Random;

public class LiveWallpaperService extends WallpaperService {

    /**
     * Each call builds a separate engine with its own sprites and draw loop.
     */
    @Override
    public Engine onCreateEngine() {
        return new LiveWallpaperEngine();
    }

    class LiveWallpaperEngine extends Engine {
        /**
         * Created with the engine, so iteration runs on that thread; it is the only scheduler of
         * frames.
         */
        private Handler handler = new Handler();
        private Random randomGenerator = new Random();
        /**
         * Rebuilt in onSurfaceChanged; Draw uses only its size, as a limit on which background
         * indices get painted.
         */
        private ArrayList<Background> backgrounds;
        /**
         * Null until the first addObjects; always replaced as a whole, never edited sprite by
         * sprite.
         */
        private ArrayList<Sprite> sprites;
        /**
         * Wallpaper scroll fraction (0 to 1) used to pan the backgrounds; xPixelOffset is the same
         * scroll in pixels, passed to sprite rendering and used in touch hit tests.
         */
        private float xOffset;
        private int xPixelOffset;
        private int displayWidth;
        private int displayHeight;
        /**
         * Sprite counts as strings, indexed by layer; addObjects parses only entries 0 and 1.
         */
        private String[] layersCapacity;
        private SharedPreferences prefs;
        private Resources resources;
        /**
         * Result of the last loadResources call; every soundPool call is guarded by it.
         */
        private boolean resourcesLoaded;
        /**
         * Stream id of the last sound played, kept so it can be stopped when the surface goes away
         * or becomes hidden.
         */
        private int soundCurrent;
        /**
         * Loaded only while the listOverlay preference is not -1, which is also the only case in
         * which Draw paints it.
         */
        private Bitmap overlayBitmap;
        //--- Gestures ---//
        private GestureDetector gestureDetector;
        //--- Animations ---//
        private boolean animationsEnabled;
        /**
         * animationsEnabled and animationsNumber hold the values seen on the last visible call, so
         * onVisibilityChanged can tell whether the sprites need rebuilding.
         */
        private int animationsNumber;

        /**
         * Non-null only while registration is running, because onPostExecute clears it; onDestroy
         * therefore cancels only a task that is still pending.
         */
        AsyncTask<Void, Void, Void> registerTask;

        /**
         * Touch events must be enabled here or onTouchEvent never fires; the resources stay
         * unloaded until the surface size is known.
         */
        public LiveWallpaperEngine() {
            super();
            //--- ActivateTouches ---//
            setTouchEventsEnabled(true);
            //--- Preferences ---//
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            layersCapacity = getResources().getStringArray(R.array.spriteAmount);
            resourcesLoaded = false;
            resources = Resources.getAnInstance();
        }

        /**
         * Registration starts in the background, then the draw loop is started, then the
         * double-tap detector is created; onTouchEvent depends on the detector existing.
         */
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            //--- Register ---//
            Initialize();
            //--- Iterate ---//
            handler.post(iteration);
            //--- Gestures ---//
            gestureDetector = new GestureDetector(getApplicationContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // The preference defaults to true, so double tap opens settings until it is
                    // switched off; NEW_TASK is needed because the activity is started from a
                    // service context.
                    if (prefs.getBoolean("double_tap", true)) {
                        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(intent);
                    }
                    // The tap is consumed even when the preference blocks opening settings.
                    return true;
                }
            });
        }

        /**
         * Utilities.register runs on a background thread so the engine's thread is not blocked
         * during setup.
         */
        private void Initialize() {
            //--- Register AsyncTask ---//
                registerTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        //--- Register ---//
                        Utilities.register(getApplicationContext());
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result) {
                        registerTask = null;
                    }
                };
                registerTask.execute();
        }

        /**
         * One run draws one frame; Draw itself schedules the next run.
         */
        private Runnable iteration = new Runnable() {
            @Override
            public void run() {
                Draw();
            }
        };

        /**
         * The loop runs to the larger of the ground and sprite counts, so z-order alternates: with
         * 5 grounds and 3 sprite layers, i runs 0 to 4 and sprite layer i is drawn just above
         * background i. In preview the background is centred; otherwise x = -(bitmapWidth -
         * displayWidth) * xOffset, so a 2160-wide bitmap on a 1080-wide display at xOffset 0.5 is
         * drawn at x = -540. Layer 3 is aligned to the bottom edge, and the other layers are
         * centred vertically.
         */
        void Draw() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas();
                if (canvas != null) {

                    for (int i = 0; i < (resources.grounds.size() > resources.sprites.size() ? resources.grounds.size() : resources.sprites.size()); i++) {

                        //-- Draw Backgrounds --//
                        if (i < backgrounds.size())
                            if (isPreview())
                                if (i == 3)
                                    canvas.drawBitmap(resources.grounds.get(i), -(resources.grounds.get(i).getWidth() - displayWidth) / 2, displayHeight - resources.grounds.get(i).getHeight(), null);
                                else
                                    canvas.drawBitmap(resources.grounds.get(i), -(resources.grounds.get(i).getWidth() - displayWidth) / 2, -(resources.grounds.get(i).getHeight() - displayHeight) / 2, null);
                            else
                            if (i == 3)
                                canvas.drawBitmap(resources.grounds.get(i), -((resources.grounds.get(i).getWidth() - displayWidth) * xOffset), displayHeight - resources.grounds.get(i).getHeight(), null);
                            else
                                canvas.drawBitmap(resources.grounds.get(i), -((resources.grounds.get(i).getWidth() - displayWidth) * xOffset), -(resources.grounds.get(i).getHeight() - displayHeight) / 2, null);

                        //-- Draw Sprites --//
                        if (i < resources.sprites.size())
                            renderLayer(canvas, i);

                        //-- Draw Overlay --//
                        if (Integer.valueOf(prefs.getString("listOverlay", "-1")) != -1)
                            canvas.drawBitmap(overlayBitmap, -(overlayBitmap.getWidth() - displayWidth) / 2, -(overlayBitmap.getHeight() - displayHeight) / 2, null);

                    }

                }
            } finally {
                // The canvas is posted only if it was locked, and any posting error is printed so
                // the frame loop still reschedules.
                if (canvas != null)
                    try {
                        holder.unlockCanvasAndPost(canvas);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }

            // Removing callbacks first keeps at most one pending frame; when the wallpaper is not
            // visible nothing is posted, and the loop resumes only when onVisibilityChanged posts
            // it again.
            handler.removeCallbacks(iteration);
            if (isVisible()) handler.post(iteration);
        }

        /**
         * Sprites that have left the screen are respawned before they are drawn. Layer 0 is reset
         * once x < -displayWidth, to a random x in [2w, 3w) and a random y. Layer 1 is reset once
         * x > 2w, to -width at half the height. Other layers are reset once y < -height, to a
         * random x in [0, 2w) and a y in [h, 2h), below the screen.
         */
        private void renderLayer(Canvas canvas, int i) {
            for (Sprite s : sprites)
                if (s.getLayerID() == i) {
                    if (s.getLayerID() == 0) {
                        if (s.getXPosition() < -displayWidth) {
                            s.setXPosition(randomGenerator.nextInt(displayWidth) + displayWidth * 2);
                            s.setYPosition(randomGenerator.nextInt(displayHeight));
                        }
                    } else if (s.getLayerID() == 1) {
                        if (s.getXPosition() > displayWidth * 2) {
                            s.setXPosition(-s.getWidth());
                            s.setYPosition(displayHeight / 2);
                        }
                    } else {
                        if (s.getYPosition() < -s.getHeight()) {
                            s.setXPosition(randomGenerator.nextInt(displayWidth * 2));
                            s.setYPosition(randomGenerator.nextInt(displayHeight) + displayHeight);
                        }
                    }
                    s.render(canvas, xPixelOffset);
                }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Touches are ignored while hidden; the gesture detector sees every event, but sounds
            // and pushes react only to ACTION_DOWN.
            if (isVisible()) {
                gestureDetector.onTouchEvent(event);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // xPixelOffset is negative while scrolled, so adding corrector moves the touch
                    // x into sprite coordinates: at offset -540 a touch at x = 100 is compared as
                    // 640.
                    float corrector = -xPixelOffset;
                    //--Sounds--//
                    if (event.getX() > displayWidth / 3 && event.getX() < displayWidth * 0.66 && event.getY() > displayHeight / 3 && event.getY() < displayHeight * 0.66)
                        if (prefs.getBoolean("soundsEnabled", true)) {
                            // A sound plays only for touches inside the middle third of both axes
                            // (360 to about 713 on a 1080-wide screen); the stored level is
                            // divided by 100, so the default 50 plays at 0.5 on both channels.
                            float volume = prefs.getInt("volumeLevel", 50); //sound level volume
                            volume /= 100;
                            //-- Sound generation --//
                            if (resourcesLoaded) {
                                // A random loaded sound plays at priority 1, with no loop and at
                                // normal rate; its stream id replaces the last one kept.
                                soundCurrent = resources.soundPool.play(resources.soundsIDs[randomGenerator.nextInt(resources.soundsIDs.length)], volume, volume, 1, 0, 1f);
                            }
                        }
                    //--Animations--//
                    if (sprites != null && sprites.size() > 0) {
                        for (Sprite s : sprites) {
                            if (s.isTrajectoryRandom()) {
                                // The four branches place the sprite centre in a quadrant around
                                // the touch point, within half a display width, and set both
                                // directions to that quadrant's signs with a counter of 10 to 19.
                                // Example: touch at (500, 800) with corrector 0 and centre (400,
                                // 700) matches the first branch, giving x and y directions -1 and
                                // -1.
                                if (s.getXPosition() + s.getWidth() / 2 > event.getX() + corrector - displayWidth / 2 && s.getXPosition() + s.getWidth() / 2 < event.getX() + corrector && s.getYPosition() + s.getHeight() / 2 > event.getY() - displayWidth / 2 && s.getYPosition() + s.getHeight() / 2 < event.getY()) {
                                    s.setTempCounter(randomGenerator.nextInt(10) + 10);
                                    s.setTempYDirection(-1);
                                    s.setTempXDirection(-1);
                                } else if (s.getXPosition() + s.getWidth() / 2 < event.getX() + corrector + displayWidth / 2 && s.getXPosition() + s.getWidth() / 2 > event.getX() + corrector && s.getYPosition() + s.getHeight() / 2 > event.getY() - displayWidth / 2 && s.getYPosition() + s.getHeight() / 2 < event.getY()) {
                                    s.setTempCounter(randomGenerator.nextInt(10) + 10);
                                    s.setTempYDirection(-1);
                                    s.setTempXDirection(1);
                                } else if (s.getXPosition() + s.getWidth() / 2 < event.getX() + corrector + displayWidth / 2 && s.getXPosition() + s.getWidth() / 2 > event.getX() + corrector && s.getYPosition() + s.getHeight() / 2 < event.getY() + displayWidth / 2 && s.getYPosition() + s.getHeight() / 2 > event.getY()) {
                                    s.setTempCounter(randomGenerator.nextInt(10) + 10);
                                    s.setTempYDirection(1);
                                    s.setTempXDirection(1);
                                } else if (s.getXPosition() + s.getWidth() / 2 > event.getX() + corrector - displayWidth / 2 && s.getXPosition() + s.getWidth() / 2 < event.getX() + corrector && s.getYPosition() + s.getHeight() / 2 < event.getY() + displayWidth / 2 && s.getYPosition() + s.getHeight() / 2 > event.getY()) {
                                    s.setTempCounter(randomGenerator.nextInt(10) + 10);
                                    s.setTempYDirection(1);
                                    s.setTempXDirection(-1);
                                }
                            }
                        }
                    }
                }
            }
            super.onTouchEvent(event);
        }

        /**
         * Layers 0 and 1 are always created, with counts from layersCapacity; higher layers exist
         * only with animations on, with (animationsNumber / 10) * layer sprites, so 40 gives 12
         * sprites on layer 3 (integer division makes 45 count as 40). The display size must
         * already be set, because getPoint and Sprite use it.
         */
        private void addObjects() {
            sprites = new ArrayList<>();
            int id = 0;
            for (int i = 0; i < resources.sprites.size(); i++) {
                if (i <= 1 || (prefs.getBoolean("animationsEnabled", true))) {
                    for (int j = 0; j < (i > 1 ? (prefs.getInt("animationsNumber", 40) / 10) * i : Integer.parseInt(layersCapacity[i])); j++) {
                        sprites.add(new Sprite(getApplicationContext(), id++, i, resources.sprites.get(i), getPoint(i), xPixelOffset, displayWidth, displayHeight));
                    }
                }
            }
            System.gc();
        }

        /**
         * Start position from a "x/y" percentage pair: x = xPct * c / 100 + c - frameWidth / 2,
         * where c is the display width (halved in preview) and frameWidth is the bitmap width
         * divided by the layer's frame count. With width 1080, pair "10/20" and an 800-wide bitmap
         * of 4 frames, x = 108 + 1080 - 100 = 1088. Any failure, such as a missing entry or a bad
         * number, gives a random point instead: layer 0 gets x in [w, 2w) and y in the top 80%,
         * and other layers get x in [0, 2w) and any y.
         */
        private Point getPoint(int id) {
            Point point;
            try {
                String[] data = getResources().getStringArray(R.array.spritePosition)[id].split("/");
                int correction = displayWidth;
                if (isPreview()) correction /= 2;
                int x = ((Integer.valueOf(data[0]) * correction) / 100) + correction - ((resources.sprites.get(id).getWidth() / Integer.valueOf(getApplicationContext().getResources().getStringArray(R.array.spriteFrames)[id])) / 2);
                int y = Integer.valueOf(data[1]) * displayHeight / 100 + displayHeight / 2 - resources.sprites.get(id).getHeight() / 2;
                point = new Point(x, y);
            } catch (Exception e) {
                if (id == 0) {
                    int x = randomGenerator.nextInt(displayWidth) + displayWidth;
                    int y = randomGenerator.nextInt((int) (displayHeight * 0.8));
                    point = new Point(x, y);
                } else {
                    int x = randomGenerator.nextInt(displayWidth * 2);
                    int y = randomGenerator.nextInt(displayHeight);
                    point = new Point(x, y);
                }
            }
            return point;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // The size is stored first, because loadResources, Background, getPoint and addObjects
            // all read it.
            displayHeight = height;
            displayWidth = width;
            resourcesLoaded = resources.loadResources(getApplicationContext(), width, height);
            backgrounds = new ArrayList<Background>();
            for (int i = 0; i < resources.grounds.size(); i++) {
                backgrounds.add(new Background(getApplicationContext(), i, resources.grounds.get(i), displayWidth, displayHeight));
            }
            if (Integer.valueOf(prefs.getString("listOverlay", "-1")) != -1) {
                overlayBitmap = resources.getOverlay(getApplicationContext(), Integer.valueOf(prefs.getString("listOverlay", "-1")), displayWidth, displayHeight);
            }
            // Every size change discards the old sprites and creates new ones at fresh start
            // points.
            addObjects();
            System.gc();
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // Only stored here; the next frame picks the new offsets up.
            this.xPixelOffset = xPixelOffset;
            this.xOffset = xOffset;
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // Stops the playing sound and the frame loop so neither outlives the surface.
            if (resourcesLoaded) resources.soundPool.stop(soundCurrent);
            handler.removeCallbacks(iteration);
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                // Preferences are re-read because settings may have been changed while the
                // wallpaper was hidden.
                prefs = PreferenceManager.getDefaultSharedPreferences(LiveWallpaperService.this);
                if ((prefs.getBoolean("animationsEnabled", true) != animationsEnabled)) {
                    // Turning animations on reloads resources if the sprite bitmaps are missing,
                    // then rebuilds; turning them off rebuilds without the higher layers, leaving
                    // only layers 0 and 1.
                    if (prefs.getBoolean("animationsEnabled", true)) {
                        if (resources.sprites == null)
                            resourcesLoaded = resources.loadResources(getApplicationContext(), displayWidth, displayHeight);
                        addObjects();
                    } else if (sprites != null) {
                        sprites.clear();
                        addObjects();
                    }
                } else if (prefs.getBoolean("animationsEnabled", true))
                    if (prefs.getInt("animationsNumber", 10) != animationsNumber)
                        if (sprites != null) {
                            sprites.clear();
                            addObjects();
                        }
                // The overlay is reloaded on every show, so a newly chosen overlay takes effect;
                // choosing -1 leaves the old bitmap unused.
                if (Integer.valueOf(prefs.getString("listOverlay", "-1")) != -1)
                    overlayBitmap = resources.getOverlay(getApplicationContext(), Integer.valueOf(prefs.getString("listOverlay", "-1")), displayWidth, displayHeight);
                //--- remember current animation settings ---//
                animationsEnabled = prefs.getBoolean("animationsEnabled", true);
                animationsNumber = prefs.getInt("animationsNumber", 10);
                //--- new animate ---//
                handler.post(iteration);
            } else {
                // While hidden the sound is stopped and no frames are scheduled.
                if (resourcesLoaded) resources.soundPool.stop(soundCurrent);
                handler.removeCallbacks(iteration);
                System.gc();
            }
        }

        @Override
        public void onDestroy() {
            // Stops sound and frames and cancels registration only if it has not finished yet.
            if (resourcesLoaded) resources.soundPool.stop(soundCurrent);
            System.gc();
            handler.removeCallbacks(iteration);
            //--- Destroy AsyncTask ---//
            if (registerTask != null)
                registerTask.cancel(true);
            System.gc();
        }

    }

}
