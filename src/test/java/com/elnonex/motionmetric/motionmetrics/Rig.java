/*
 * Builds one set of motion metrics that share a Timers and an optional StorageCard, and feeds them
 * matching accelerometer and gyroscope samples every 20 ms of simulated time. Each sample first
 * advances Robolectric's main Looper so MetricSync's timer can end windows. The sample then goes
 * to Metr1's syncVar, Metr6, Metr10 and Metr13, and each is processed. The static block snapshots
 * Config once, when the class loads, so restoreConfig can undo whatever Config fields a test
 * changes.
 */
package com.elnonex.motionmetric.motionmetrics;

import android.content.Context;
import android.hardware.Sensor;

import com.elnonex.motioncommon.Event;
import com.elnonex.motioncommon.android.SDCardCSV.StorageCard;
import com.elnonex.motioncommon.android.SensorData;
import com.elnonex.motioncommon.serviceMotion.Config;
import com.elnonex.motioncommon.sputil.Timers;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The metrics joined as the motion service (and the README's example) joins them, fed at 50 Hz
 * with MetricSync ending 1 s windows on Robolectric's main Looper.
 */
class Rig {
    /**
     * Each non-final public field of Config, paired with the value it held when Rig was first
     * loaded.
     */
    private static final Map<Field, Object> CONFIG = new HashMap<>();

    static {
        try {
            for (Field f : Config.class.getFields())
                if (!Modifier.isFinal(f.getModifiers()))
                    CONFIG.put(f, f.get(null));
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Puts Config back as it was when the tests began. */
    static void restoreConfig() throws IllegalAccessException {
        // Writes every snapshotted value back, so a test that changes Config cannot leak those
        // values into later tests.
        for (Map.Entry<Field, Object> e : CONFIG.entrySet())
            e.getKey().set(null, e.getValue());
    }

    final Context context = RuntimeEnvironment.getApplication();
    final Timers timers = new Timers();
    final Metr1 metr1;
    final Metr10 metr10;
    final Metr13 metr13;
    final Metr6 metr6;
    final Wavelets wavelets;
    final MetricSync sync;
    /**
     * The sample clock in nanoseconds. It starts at 1 s and each sample adds 20 ms, which gives
     * the 50 Hz rate.
     */
    long ns = 1_000_000_000L;
    Event velocity, gyro;

    Rig(StorageCard card) {
        StorageCard.StMode mode = StorageCard.StMode.APPEND;
        metr1 = new Metr1(card, mode, 9.81f, timers);
        metr10 = new Metr10(card, mode, 9.81f, 3);
        metr13 = new Metr13(card, mode, 9.81f);
        metr6 = new Metr6(context, metr10, metr1, metr13, card, mode);
        wavelets = new Wavelets("Wavelets", card, mode, 0, timers, -1);
        sync = new MetricSync(metr1.syncVar, metr6, metr10, metr13, timers, wavelets);
        // A 1000 ms window, with -1 as the second limit; WindowMetricsTest passes 50 in that place
        // as a count limit.
        sync.start(1000, -1);
        metr13.start(-1, -1);
    }

    /**
     * One accelerometer sample and one gyroscope sample, 20 ms after the last; velocity and gyro
     * keep the last events of Metr6 and Metr13 that were not AC_IGNORE.
     */
    void sample(double x, double y, double z, double gx, double gy, double gz) {
        ns += 20_000_000L;
        // Advancing the Looper before each sample lets the 1 s window timer fire once 50 samples,
        // or 1000 ms, have passed.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        SensorData s = new SensorData(Sensor.TYPE_ACCELEROMETER, ns, new float[]{(float) x, (float) y, (float) z});
        metr1.syncVar.collectSamples(s.ampl);
        metr6.collectSamples(s);
        metr10.collectSamples(s);
        metr13.collectSamples(new SensorData(Sensor.TYPE_GYROSCOPE, ns, new float[]{(float) gx, (float) gy, (float) gz}));
        metr1.syncVar.process();
        Event v = metr6.process(), g = metr13.process();
        metr10.process();
        if (v != Event.AC_IGNORE)
            velocity = v;
        if (g != Event.AC_IGNORE)
            gyro = g;
    }

    /** A second of samples: acceleration (x, y, z) plus a along z, a = lift * sin(pi * t). */
    void second(double x, double y, double z, double lift, double gz) {
        // Clearing both first means that after the call they hold only events from this second, or
        // AC_IGNORE if there were none.
        velocity = gyro = Event.AC_IGNORE;
        // i runs from 0 to 49, so the lift traces a half sine: 0 at i = 0, the full lift at i =
        // 25, and near 0 again at i = 49.
        for (int i = 0; i < 50; i++)
            sample(x, y, z + lift * Math.sin(Math.PI * i / 50), 0, 0, gz);
    }
}
