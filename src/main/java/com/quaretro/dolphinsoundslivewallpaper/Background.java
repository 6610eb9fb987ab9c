/*
 * Holds a ground bitmap together with its resource id, a context and the display width and height
 * it was sized for, all fixed once by the constructor.
 */
package com.quaretro.dolphinsoundslivewallpaper;

import android.content.Context;
import android.graphics.Bitmap;

/** One ground of the scene, as it was sized for the display. */
public class Background {
    private Context context;
    private int id;
    private Bitmap bitmap;
    private int displayWidth;
    private int displayHeight;

    public Background(Context context, int id, Bitmap bitmap, int displayWidth, int displayHeight) {
        this.context = context;
        this.id = id;
        this.bitmap = bitmap;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
    }
}
