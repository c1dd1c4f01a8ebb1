/*
 * Checks how the wallpaper reacts to the device's state: power save, airplane mode, unlocking,
 * hiding, preview, a stored theme colour and service teardown. Each test drives an
 * EmojiPoolToyWallpaper through WallpaperHost and judges drawing only by ShadowGLES20's static
 * records: the clear count that marks frames, the clear colour, and the u_frame offsets of the
 * last whole frame. Frames are drawn on the GL thread, so every check on them polls through the
 * await helpers instead of reading once.
 */
package galnelin.wallpapers;

import static galnelin.wallpapers.WallpaperHost.await;
import static galnelin.wallpapers.WallpaperHost.awaitDrawingStopped;
import static galnelin.wallpapers.WallpaperHost.awaitFrames;
import static galnelin.wallpapers.WallpaperHost.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.provider.Settings;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import galnelin.wallpapers.pool.EmojiPoolToyWallpaper;
import galnelin.wallpapers.pool.PoolToy;
import galnelin.wallpapers.stubs.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
public class CuteToyWallpaperTest {

    /**
     * Sets the shadow PowerManager's flag before broadcasting, so a receiver that reads
     * isPowerSaveMode on the broadcast sees the new value; broadcast idles the main looper, so the
     * receiver has run when this returns.
     */
    private static void setPowerSave(WallpaperHost host, boolean on) {
        shadowOf(host.service.getSystemService(PowerManager.class)).setIsPowerSaveMode(on);
        host.broadcast(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
    }

    /**
     * True when every ball of the last whole frame was drawn at offset 4/5f (0.8). The Float
     * elements unbox, so values are compared, not objects. An empty list also passes, since
     * allMatch over no elements is true.
     */
    private static boolean powerSaveFrames() {
        return ShadowGLES20.frameOffsets.stream().allMatch(offset -> offset == 4 / 5f);
    }

    @Test
    public void powerSaveAndAirplaneModeFreezeTheBallsAndStopDrawing() throws Exception {
        try (WallpaperHost host = shown(EmojiPoolToyWallpaper.class)) {
            host.scroll(.25f, .25f); // Sets the balls moving.
            setPowerSave(host, true);
            assertTrue(awaitDrawingStopped());
            // Once drawing stops, frameOffsets keeps the last frame drawn, so this checks the
            // frame the wallpaper stopped on.
            assertTrue(powerSaveFrames());
            // Unlocking redraws a few frames, with the balls where they were.
            Body ball = ((PoolToy) host.toy()).bodies.get(0);
            // cpy() keeps the old value, so the later equals compares against the position from
            // before the redraw.
            Vector2 position = ball.getPosition().cpy();
            // A nonzero velocity with an unchanged position after the redraw shows the balls are
            // held, not merely at rest.
            assertTrue(ball.getLinearVelocity().len() > 0);
            host.broadcast(Intent.ACTION_USER_PRESENT);
            assertTrue(awaitFrames(2));
            assertEquals(position, ball.getPosition());
            assertTrue(awaitDrawingStopped());

            setPowerSave(host, false);
            assertTrue(awaitFrames(10));
            assertFalse(powerSaveFrames());

            // Written to Settings.Global before the broadcast, in the same order as setPowerSave,
            // so the receiver reads the new value.
            Settings.Global.putInt(host.service.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
            host.broadcast(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            assertTrue(awaitDrawingStopped());
            assertTrue(powerSaveFrames());
        }
    }

    @Test
    public void storedThemeColourIsTheBackgroundFromTheStartAndWhenChanged() throws Exception {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences(
                "galnelin.wallpapers.pool.EmojiPoolToyWallpaper", Context.MODE_PRIVATE);
        // commit() stores the colour before the service is built, so the very first frames must
        // already use it.
        preferences.edit().putString("themeColor", "#ff8800").commit();
        try (WallpaperHost host = shown(EmojiPoolToyWallpaper.class)) {
            // #ff8800 gives red 255/255 = 1, green 0x88/255 ≈ 0.533, blue 0 and alpha 1, matched
            // within 1e-6.
            assertArrayEquals(new float[]{1, 0x88 / 255f, 0, 1}, ShadowGLES20.clearColor, 1e-6f);
            preferences.edit().putString("themeColor", "#0000ff").commit();
            // The change must reach the clear colour while the wallpaper stays shown; #0000ff
            // gives blue 1 and red 0.
            assertTrue(await(() -> ShadowGLES20.clearColor[2] == 1 && ShadowGLES20.clearColor[0] == 0));
        }
    }

    @Test
    public void hiddenPausesDrawingAndSensorsAndShownAgainRedraws() throws Exception {
        // Built without shown(), so the accelerometer exists before the first show, which is when
        // the wallpaper looks for it.
        try (WallpaperHost host = new WallpaperHost(EmojiPoolToyWallpaper.class)) {
            host.addAccelerometer();
            host.show(true);
            assertTrue(awaitFrames(3));
            host.show(false);
            assertTrue(awaitDrawingStopped());
            // Hiding must unregister the sensor listener, and showing again must register it anew.
            assertTrue(host.sensors.getListeners().isEmpty());
            host.show(true);
            assertTrue(awaitFrames(2));
            assertFalse(host.sensors.getListeners().isEmpty());
            // In power save drawing stops; showing the wallpaper again still redraws it.
            setPowerSave(host, true);
            assertTrue(awaitDrawingStopped());
            host.show(false);
            host.show(true);
            assertTrue(awaitFrames(2));
        }
    }

    @Test
    public void previewStateIsLogged() throws Exception {
        try (WallpaperHost host = new WallpaperHost(EmojiPoolToyWallpaper.class)) {
            // Set before show(true), so isPreview already answers true when the engine first
            // becomes visible.
            host.system.preview = true;
            host.show(true);
            assertTrue(await(() -> ShadowLog.getLogsForTag("LiveWallpaper test").stream()
                    .anyMatch(log -> log.msg.equals("previewStateChange(isPreview:true)"))));
        }
    }

    @Test
    public void destroyingTheServiceUnregistersItsReceiver() throws Exception {
        Intent powerSave = new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        try (WallpaperHost host = shown(EmojiPoolToyWallpaper.class)) {
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(powerSave));
        }
        // close() ends in controller.destroy(), after which no receiver for the power-save action
        // may be left, though one was while the host was open.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(powerSave));
    }
}
