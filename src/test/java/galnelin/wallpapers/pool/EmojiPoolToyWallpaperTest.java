/*
 * Tests the pool toy's physics and drawing through WallpaperHost: ball count and animation frames,
 * accelerometer gravity and its turn with display rotation, taps, scroll pushes, knock-outs and
 * resizing. Physics state is read straight from PoolToy's Box2D bodies and world, and drawing from
 * ShadowGLES20's offsets of the last whole frame; both change on other threads, so checks run
 * inside await. Going by tapBeside, a 1080x1920 surface maps to world x from -10.8 to 10.8 and y
 * from -19.2 to 19.2, with the origin at the centre.
 */
package galnelin.wallpapers.pool;

import static galnelin.wallpapers.WallpaperHost.await;
import static galnelin.wallpapers.WallpaperHost.awaitFrames;
import static galnelin.wallpapers.WallpaperHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.view.Surface;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;

import java.util.List;

import galnelin.wallpapers.WallpaperHost;
import galnelin.wallpapers.stubs.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
public class EmojiPoolToyWallpaperTest {

    private static final float KO_FRAME = 3 / 5f;

    /**
     * Mean x or y of all ball centres; with no bodies it is 0/0, which is NaN.
     */
    private static float mean(PoolToy toy, boolean x) {
        float sum = 0;
        for (Body body : toy.bodies) sum += x ? body.getPosition().x : body.getPosition().y;
        return sum / toy.bodies.size;
    }

    private static float koStrength(Body body) {
        return ((PoolToy.BallData) body.getUserData()).koStrength;
    }

    /** Frame of each ball in the last whole frame: the normal cycle, or the knocked-out frame where allowed. */
    private static boolean drawnNormal(boolean koAllowed) {
        List<Float> offsets = ShadowGLES20.frameOffsets;
        for (int i = 0; i < offsets.size(); i++)
            if (offsets.get(i) != (i % 3) / 5f && !(koAllowed && offsets.get(i) == KO_FRAME)) return false;
        // Checked after the loop, so a frame with too few balls, or no whole frame yet, fails.
        return offsets.size() == 50;
    }

    @Test
    public void startsAndDrawsFiftyBallsInTheirFrames() throws Exception {
        try (WallpaperHost host = shown(EmojiPoolToyWallpaper.class)) {
            assertEquals(50, ((PoolToy) host.toy()).bodies.size);
            assertTrue(await(() -> drawnNormal(false)));
        }
    }

    @Test
    public void accelerometerTurnedByRotationIsGravity() throws Exception {
        // Built without shown(), so the accelerometer is added before the first show.
        try (WallpaperHost host = new WallpaperHost(EmojiPoolToyWallpaper.class)) {
            Sensor accelerometer = host.addAccelerometer();
            // The one event is sent both before and after the rotation, so only the rotation
            // differs.
            SensorEvent leftEdgeDown = SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{9.8f, 0, 0}).build();
            host.show(true);
            PoolToy toy = (PoolToy) host.toy();
            // The balls roll to the left wall (x = -10.8).
            host.sensors.sendSensorEventToListeners(leftEdgeDown);
            // A mean below -9 means the balls crowd against the wall at -10.8.
            assertTrue(await(() -> mean(toy, true) < -9));
            // The same reading with the screen turned a quarter: they fall to the bottom (y = -19.2).
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
            host.sensors.sendSensorEventToListeners(leftEdgeDown);
            // -16 against a bottom at -19.2: the same x reading now pulls along y.
            assertTrue(await(() -> mean(toy, false) < -16));
            // A shake of 30 gives gravity of length 15, not 30 or more.
            host.sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0, 30, 0}).build());
            // The gravity length must be within 0.01 of 15 for a reading of 30.
            assertTrue(await(() -> Math.abs(toy.world.getGravity().len() - 15) < .01f));
        }
    }

    /** Taps one world unit (50 px at density 1) right of the ball. */
    private static boolean tapBeside(WallpaperHost host, Body ball) {
        Vector2 position = ball.getPosition();
        // Screen x grows right from the centre at 540, and screen y grows down from 960, so y is
        // subtracted. A ball at (2, 3) is tapped at (690, 810).
        return host.tap(540 + (position.x + 1) * 50, 960 - position.y * 50);
    }

    @Test
    public void tapPushesBallsAwayAndKnocksOutNearOnes() throws Exception {
        try (WallpaperHost host = shown(EmojiPoolToyWallpaper.class)) {
            Body ball = ((PoolToy) host.toy()).bodies.get(0);
            assertTrue(tapBeside(host, ball));
            // A tap knocks out for 30 frames (a collision for 60).
            assertTrue(await(() -> koStrength(ball) > 0 && koStrength(ball) <= 30 && ball.getLinearVelocity().x < -10));
        }
    }

    @Test
    public void fastCollisionShowsTheKnockedOutFrameForAWhile() throws Exception {
        try (WallpaperHost host = shown(EmojiPoolToyWallpaper.class)) {
            host.scroll(.25f, .25f); // Throws the balls against the left wall.
            // First the knocked-out frame must appear among otherwise normal frames; then every
            // frame must return to the normal cycle.
            assertTrue(await(() -> drawnNormal(true) && ShadowGLES20.frameOffsets.contains(KO_FRAME)));
            assertTrue(await(() -> drawnNormal(false)));
        }
    }

    @Test
    public void scrollPushesAgainstItAndTapsPushOnlyOnAPageStep() throws Exception {
        try (WallpaperHost host = shown(EmojiPoolToyWallpaper.class)) {
            PoolToy toy = (PoolToy) host.toy();
            Body ball = toy.bodies.get(0);
            // Mid-swipe (0.01 is no step of 0.25): a gentle push, and taps are ignored.
            host.scroll(.01f, .25f);
            assertTrue(await(() -> !toy.allowHit));
            assertTrue(tapBeside(host, ball));
            assertTrue(awaitFrames(5));
            // A delta of 0: the ignored tap must leave koStrength exactly 0.
            assertEquals(0, koStrength(ball), 0);
            // Taken after the ignored tap, so a later drop of more than 3 units comes from the
            // page-step scroll.
            float before = mean(toy, true);
            host.scroll(.25f, .25f);
            assertTrue(await(() -> toy.allowHit && mean(toy, true) < before - 3));
            // A step of 0 counts as 1: 0.5 is no page step, and the push stays finite.
            host.scroll(.5f, 0);
            assertTrue(await(() -> !toy.allowHit));
            assertTrue(awaitFrames(2));
            assertFalse(Float.isNaN(mean(toy, true)));
        }
    }

    @Test
    public void sameSizeKeepsTheBallsAndANewSizeMovesTheWalls() throws Exception {
        try (WallpaperHost host = shown(EmojiPoolToyWallpaper.class)) {
            PoolToy toy = (PoolToy) host.toy();
            Vector2 position = toy.bodies.get(1).getPosition().cpy();
            host.resize(1080, 1920);
            assertTrue(awaitFrames(2));
            // At the same size, ball 1 may drift by less than a unit, so the balls were kept, not
            // laid out again.
            assertTrue(toy.bodies.get(1).getPosition().dst(position) < 1);
            // Landscape: the left wall moves from x = -10.8 to -19.2.
            host.resize(1920, 1080);
            host.scroll(.25f, .25f);
            assertTrue(await(() -> mean(toy, true) < -15));
            // No ball may pass the new left wall at -19.2.
            for (Body body : toy.bodies) assertTrue(body.getPosition().x > -19.2f);
        }
    }
}
