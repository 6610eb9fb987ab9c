/*
 * Loads the scene's bitmaps and tap sounds into the one instance that getAnInstance returns.
 * loadResources must run before its lists or sound pool are read. Each call rescales every bitmap,
 * but the SoundPool and its ids are built only on the first call. getOverlay decodes one overlay
 * afresh on every call.
 */
package com.quaretro.dolphinsoundslivewallpaper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;

/**
 * The scene's art and sounds, shared by every engine: grounds and sprite strips scaled to the
 * display height, overlays and the tap sounds.
 */
public class Resources {
    private static Resources instance;
    public ArrayList<Bitmap> grounds;
    public ArrayList<Bitmap> sprites;
    public SoundPool soundPool;
    public int[] soundsIDs;

    /**
     * Creates the single instance on first use; synchronized so that two threads arriving together
     * can't each make one.
     */
    public static synchronized Resources getAnInstance() {
        if (instance == null)
            instance = new Resources();
        return instance;
    }

    public boolean loadResources(Context context, int width, int height) {
        TypedArray groundsArray = context.getResources().obtainTypedArray(R.array.grounds);
        TypedArray spritesArray = context.getResources().obtainTypedArray(R.array.sprites);
        // One factor for the whole scene, so that the first ground fills the display height.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), groundsArray.getResourceId(0, 0), bounds);
        // The float cast avoids integer division. For example, a first ground 1000 px tall on an
        // 800 px display gives 0.8, so a 1200x1000 ground becomes 960x800.
        float scale = (float) height / bounds.outHeight;
        grounds = load(context, groundsArray, scale);
        sprites = load(context, spritesArray, scale);
        groundsArray.recycle();
        spritesArray.recycle();
        boolean loaded = true;
        if (soundPool == null) {
            TypedArray soundsArray = context.getResources().obtainTypedArray(R.array.sounds);
            soundPool = new SoundPool(soundsArray.length(), AudioManager.STREAM_MUSIC, 0);
            soundsIDs = new int[soundsArray.length()];
            for (int i = 0; i < soundsIDs.length; i++) {
                soundsIDs[i] = soundPool.load(context, soundsArray.getResourceId(i, 0), 1);
                // An id of 0 counts as a failed load and makes the result false, but the remaining
                // sounds still load; when the pool already exists nothing is reloaded and the
                // result is true.
                loaded &= soundsIDs[i] != 0;
            }
            soundsArray.recycle();
        }
        return loaded;
    }

    private ArrayList<Bitmap> load(Context context, TypedArray array, float scale) {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), array.getResourceId(i, 0));
            // Width and height share one factor, so proportions hold, and list order follows the
            // array order.
            bitmaps.add(Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true));
        }
        return bitmaps;
    }

    public Bitmap getOverlay(Context context, int index, int width, int height) {
        TypedArray overlays = context.getResources().obtainTypedArray(R.array.overlays);
        Bitmap overlay = BitmapFactory.decodeResource(context.getResources(), overlays.getResourceId(index, 0));
        overlays.recycle();
        // Stretched to exactly width by height, so the overlay's own proportions are not kept.
        return Bitmap.createScaledBitmap(overlay, width, height, true);
    }
}
