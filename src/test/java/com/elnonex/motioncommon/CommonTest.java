/*
 * Checks the ring queue, the FFT and Timers against values worked out by hand; Robolectric
 * supplies the main Looper that Timers posts to and that ShadowLooper advances.
 */
package com.elnonex.motioncommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elnonex.commonlib.utils.ArrayQueue;
import com.elnonex.motioncommon.sputil.FFT;
import com.elnonex.motioncommon.sputil.TimerExpiredProc;
import com.elnonex.motioncommon.sputil.Timers;
import com.elnonex.motionmetric.motionmetrics.DoubleObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void arrayQueueKeepsRingOrderThroughFillDrainAndReuse() {
        ArrayQueue<DoubleObj> q = new ArrayQueue<>(DoubleObj[].class, DoubleObj.class, 3);
        assertTrue(q.isEmpty());
        for (int i = 1; i <= 3; i++)
            q.getNextObj().val = i;
        assertFalse(q.isNotFull());
        assertEquals(1, q.getFront().val, 0);
        assertEquals(3, q.get(2).val, 0);

        // Dequeue frees slot 0, so the next getNextObj wraps to it and hands back the same
        // instance, still holding 1 until it is overwritten.
        DoubleObj oldest = q.dequeue();
        assertEquals(1, oldest.val, 0);
        assertTrue(q.isNotFull());
        DoubleObj reused = q.getNextObj();
        assertSame(oldest, reused);
        reused.val = 4;
        // across the wrap the order is still oldest first
        assertEquals(2, q.getFront().val, 0);
        assertEquals(3, q.get(1).val, 0);
        assertEquals(4, q.get(2).val, 0);
        assertEquals(2, q.dequeue().val, 0);
        assertEquals(3, q.dequeue().val, 0);
        assertEquals(4, q.dequeue().val, 0);
        assertTrue(q.isEmpty());

        // makeEmpty resets only the indices, so the next object comes from slot 0 again and
        // becomes the front.
        q.getNextObj();
        q.makeEmpty();
        assertTrue(q.isEmpty());
        q.getNextObj().val = 7;
        assertEquals(7, q.getFront().val, 0);
    }

    @Test
    public void fftMatchesTransformsKnownByHand() {
        FFT fft = new FFT(8, false);
        double[] ramp = {1, 2, 3, 4};
        // By hand: X0 = 1+2+3+4 = 10, X1 = 1 − 2i − 3 + 4i = −2+2i, X2 = 1−2+3−4 = −2 and X3 =
        // −2−2i.
        fft.fft(ramp, 4);
        // The arrays are sized for 8, so only the first four entries belong to this transform.
        assertArrayEquals(new double[]{10, -2, -2, -2}, Arrays.copyOf(fft.x, 4), 1e-12);
        assertArrayEquals(new double[]{0, 2, 0, -2}, Arrays.copyOf(fft.y, 4), 1e-12);
        assertArrayEquals(new double[]{1, 2, 3, 4}, ramp, 0);

        double[] sine = new double[8];
        for (int k = 0; k < 8; k++)
            sine[k] = Math.sin(2 * Math.PI * k / 8);
        // One cycle over 8 samples puts −4i in bin 1 and +4i in bin 7, that is N/2 times ∓i, and
        // leaves every real part at zero.
        fft.fft(sine, 8);
        assertArrayEquals(new double[8], fft.x, 1e-12);
        assertArrayEquals(new double[]{0, -4, 0, 0, 0, 0, 0, 4}, fft.y, 1e-12);
    }

    @Test
    public void timersRepeatUntilStoppedAndCountDown() {
        List<Integer> fired = new ArrayList<>();
        TimerExpiredProc proc = new TimerExpiredProc() {
            @Override
            public void execProc(int timerId) {
                fired.add(timerId);
            }
        };
        Timers timers = new Timers();
        // The ids are 0 and 1, given in order of registration.
        int repeating = timers.getFreeId(proc, 12, "repeating");
        int twice = timers.getFreeId(proc, 12, "twice");
        timers.set(repeating, -1, 100);
        timers.set(twice, 2, 150);

        // At 99 ms neither the 100 ms nor the 150 ms expiry has come.
        ShadowLooper.idleMainLooper(99, TimeUnit.MILLISECONDS);
        assertTrue(fired.isEmpty());
        // By 600 ms the repeating timer has fired at each multiple of 100 ms, six times, and the
        // other at 150 and 300 ms before its count ran out.
        ShadowLooper.idleMainLooper(501, TimeUnit.MILLISECONDS);
        assertEquals(6, Collections.frequency(fired, repeating));
        assertEquals(2, Collections.frequency(fired, twice));

        // After the stop, another second adds nothing, leaving the 6 + 2 calls.
        timers.stopTimer(repeating);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(8, fired.size());
    }
}
