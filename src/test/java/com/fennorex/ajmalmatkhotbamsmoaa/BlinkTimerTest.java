/*
 * Checks BlinkTimer's repeating tick on the Robolectric main looper, advancing fake time instead
 * of waiting.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {

    /** Ticks now and every half second; a second start adds no second tick; stop ends it. */
    @Test
    public void repeatsUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);
        timer.start();
        timer.start();
        // Idling 1000 ms runs the ticks at 0, 500 and 1000 ms, so three in all.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(3, ticks.get());
        timer.stop();
        // After stop, another second of fake time adds no ticks.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(3, ticks.get());
    }
}
