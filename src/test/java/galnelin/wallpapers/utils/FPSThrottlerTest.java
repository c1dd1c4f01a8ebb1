/*
 * Times one begin/end pair of FPSThrottler at 20 fps and then at 60 fps. The check is that end
 * sleeps out the rest of a frame only below 60.
 */
package galnelin.wallpapers.utils;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FPSThrottlerTest {

    private static long frameNanos(FPSThrottler throttler) {
        long start = System.nanoTime();
        throttler.begin();
        throttler.end();
        return System.nanoTime() - start;
    }

    @Test
    public void endSleepsOutTheFrameBelowSixtyAndNotAtSixty() {
        FPSThrottler throttler = new FPSThrottler();
        throttler.fps = 20;
        long throttled = frameNanos(throttler);
        assertTrue(throttled >= 49_000_000); // 1000 / 20 ms
        throttler.fps = 60;
        // At 60 fps the frame must take under a tenth of the throttled frame, which was at least
        // 49 ms.
        assertTrue(frameNanos(throttler) * 10 < throttled);
    }
}
