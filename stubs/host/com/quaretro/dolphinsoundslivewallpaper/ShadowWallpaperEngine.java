// Stand-in for the system's wallpaper host, which Robolectric lacks: a shadow of
// WallpaperService.Engine whose surface is a Bitmap, with preview and visibility set by the caller.
package com.quaretro.dolphinsoundslivewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Proxy;

import static org.robolectric.Shadows.shadowOf;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
    public boolean preview;
    public boolean visible;
    /** The canvas of the last frame, each on a new 480x800 Bitmap. */
    public Canvas canvas;
    /**
     * Each lockCanvas returns a fresh blank Bitmap's canvas, and other SurfaceHolder calls return
     * null and do nothing, unlike a real surface.
     */
    private final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
            new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("lockCanvas") ? (canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888))) : null);

    /** Does the host's part for a new engine: creates its 480x800 surface and shows it. */
    public static ShadowWallpaperEngine show(WallpaperService.Engine engine) {
        ShadowWallpaperEngine host = Shadow.extract(engine);
        host.visible = true;
        engine.onCreate(host.holder);
        engine.onSurfaceChanged(host.holder, PixelFormat.RGBA_8888, 480, 800);
        engine.onVisibilityChanged(true);
        return host;
    }

    /** Runs the main looper until the engine has drawn a new frame, and tells what it drew. */
    public String frame() {
        Canvas last = canvas;
        while (canvas == last)
            shadowOf(Looper.getMainLooper()).runOneTask();
        return shadowOf(canvas).getDescription();
    }

    @Implementation
    protected SurfaceHolder getSurfaceHolder() {
        return holder;
    }

    @Implementation
    protected boolean isPreview() {
        return preview;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }
}
