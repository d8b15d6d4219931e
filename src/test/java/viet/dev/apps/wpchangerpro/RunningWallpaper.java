package viet.dev.apps.wpchangerpro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.HandlerThread;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import viet.dev.apps.wpchangerpro.live.MyWallpaperService;

/** Test helper: runs the live wallpaper's engine as WallpaperService does. */
final class RunningWallpaper {
    private RunningWallpaper() {
    }

    /**
     * Gives the engine the connection WallpaperService attaches; isPreview() reads it, and a blank
     * one is not a preview.
     */
    static void attach(WallpaperService.Engine engine) throws Exception {
        Object unsafe = ReflectionHelpers.getStaticField(Class.forName("sun.misc.Unsafe"), "theUnsafe");
        Object connection = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe,
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", connection);
    }

    /** Attaches the engine, gives it a surface and shows it, then lets it settle. */
    static void start(MyWallpaperService.LiveEngine engine) throws Exception {
        attach(engine);
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 360, 640);
        engine.onVisibilityChanged(true);
        settle(engine);
    }

    /** Lets the engine's worker, the main thread and the GL thread finish what they were given. */
    static void settle(MyWallpaperService.LiveEngine engine) throws Exception {
        Object changer = ReflectionHelpers.getField(engine, "photoChanger");
        Looper worker = ((HandlerThread) ReflectionHelpers.getField(changer, "thread")).getLooper();
        for (int i = 0; i < 6; i++) {
            shadowOf(worker).idle();
            ShadowLooper.idleMainLooper();
        }
        CountDownLatch gl = new CountDownLatch(1);
        engine.queueEvent(gl::countDown);
        assertTrue(gl.await(5, TimeUnit.SECONDS));
    }
}
