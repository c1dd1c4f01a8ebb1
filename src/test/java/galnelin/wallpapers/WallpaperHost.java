/*
 * Harness that plays the system's part for a wallpaper engine in tests. The constructor takes the
 * engine through creation, surface creation and a first surface change; later calls feed it
 * visibility, touches, offsets and broadcasts. The static waits poll ShadowGLES20's clear count
 * from the test thread, because frames are drawn on the GL thread. Each wait gives up after about
 * five seconds and returns false rather than throwing, so tests wrap them in assertTrue.
 */
package galnelin.wallpapers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.function.BooleanSupplier;

import galnelin.wallpapers.stubs.ShadowGLES20;
import galnelin.wallpapers.stubs.ShadowWallpaperEngine;

/**
 * Does the Android system's part for a live wallpaper: binds the service, creates its engine and a
 * 1080x1920 surface, shows and hides it, hands it touches (only when the engine asked for them),
 * offsets, sensor readings and broadcasts, and tears it all down.
 */
public class WallpaperHost implements AutoCloseable {

    private final ServiceController<? extends CuteToyWallpaper> controller;
    public final CuteToyWallpaper service;
    public final ShadowWallpaperEngine system;
    public final ShadowSensorManager sensors;
    private final WallpaperService.Engine engine;
    private final SurfaceHolder holder;

    /**
     * create() runs the service's onCreate before get(). The engine then gets onCreate,
     * onSurfaceCreated and a surface size, so its surface is sized before any show.
     */
    public WallpaperHost(Class<? extends CuteToyWallpaper> type) {
        controller = Robolectric.buildService(type).create();
        service = controller.get();
        sensors = shadowOf((SensorManager) service.getSystemService(Context.SENSOR_SERVICE));
        engine = service.onCreateEngine();
        system = Shadow.extract(engine);
        holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        resize(1080, 1920);
    }

    /** Binds the wallpaper, shows it and waits for its first frames. */
    public static WallpaperHost shown(Class<? extends CuteToyWallpaper> type) throws InterruptedException {
        WallpaperHost host = new WallpaperHost(type);
        host.show(true);
        assertTrue(awaitFrames(3));
        return host;
    }

    public Toy toy() {
        return service.app;
    }

    /** Gives the device an accelerometer; the wallpaper finds it when it is shown. */
    public Sensor addAccelerometer() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        return accelerometer;
    }

    public void resize(int width, int height) {
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
    }

    public void show(boolean visible) {
        // The flag is set first so that isVisible, if read during onVisibilityChanged, already
        // gives the new value.
        system.visible = visible;
        engine.onVisibilityChanged(visible);
    }

    /** A tap (down and up) at a screen point; false when the engine did not ask for touches. */
    public boolean tap(float x, float y) {
        if (!system.touchEventsEnabled) return false;
        long now = SystemClock.uptimeMillis();
        // Both events share the down time now; the up event comes 50 ms later at the same point,
        // with no meta keys.
        engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        engine.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        return true;
    }

    public void scroll(float xOffset, float xOffsetStep) {
        // Only horizontal: the y offset, the y step and both pixel offsets are 0.
        engine.onOffsetsChanged(xOffset, 0, xOffsetStep, 0, 0, 0);
    }

    public void broadcast(String action) {
        service.sendBroadcast(new Intent(action));
        // Idling the main looper runs the pending receivers, so the broadcast has been handled
        // when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to five seconds for the condition. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10))
            if (condition.getAsBoolean()) return true;
        // One last check after the deadline, so a condition that turned true during the final
        // sleep still counts.
        return condition.getAsBoolean();
    }

    public static boolean awaitFrames(int frames) throws InterruptedException {
        // Counts only clears after the call: with 40 clears so far and frames 3, it waits for 43.
        int start = ShadowGLES20.clears;
        return await(() -> ShadowGLES20.clears >= start + frames);
    }

    /** Waits up to five seconds for a third of a second in which no frame is cleared. */
    public static boolean awaitDrawingStopped() throws InterruptedException {
        // Each try watches a fresh 300 ms window. A window started just before the deadline runs
        // past it, so this can take about 5.3 s.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            int start = ShadowGLES20.clears;
            Thread.sleep(300);
            if (ShadowGLES20.clears == start) return true;
        }
        return false;
    }

    @Override
    public void close() {
        // Undoes the constructor in reverse order. Hiding first stops drawing and sensors before
        // the surface goes, and the service is destroyed last, which is when its receivers must be
        // gone.
        show(false);
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();
        controller.destroy();
    }
}
