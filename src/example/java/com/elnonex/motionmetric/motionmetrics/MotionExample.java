/*
 * Replays an accelerometer recording through the metric objects under Robolectric and prints each
 * event other than AC_IGNORE with its time in seconds. For each row it builds a SensorData, moves
 * the main Looper on to the row's time so that the timers of sync, standAloneVar and wavelets fire
 * in step with the data, then hands the sample to each metric and prints what its process call
 * returns. All objects share one Timers and one CSV card, which may be null. The timers are
 * started before the loop and stopped after it, and the calibration is printed only if
 * Config.calibrated has turned true.
 */
package com.elnonex.motionmetric.motionmetrics;

import android.content.Context;
import android.hardware.Sensor;

import com.elnonex.motioncommon.Event;
import com.elnonex.motioncommon.android.SDCardCSV.StorageCard;
import com.elnonex.motioncommon.android.SensorData;
import com.elnonex.motioncommon.serviceMotion.Config;
import com.elnonex.motioncommon.sputil.Timers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The README's example: drives the metrics over a recording as the motion service does, under
 * Robolectric as the Android host. Run with -Dtest=MotionExample -Drecording=FILE [-Dcsv=FILE].
 */
@RunWith(RobolectricTestRunner.class)
public class MotionExample {
    private static final int WINDOW_MS = 1000;

    @Test
    public void run() throws IOException {
        // The recording property is required, because a null path makes the FileReader constructor
        // throw.
        AccData data = new AccData(new BufferedReader(new FileReader(System.getProperty("recording"))));
        Context context = RuntimeEnvironment.getApplication();
        // Set before any metric is built, since Var.calcMinVarStat stores its learnt thresholds in
        // these preferences.
        Config.debugSettings = context.getSharedPreferences("debugSettings", Context.MODE_PRIVATE);
        String csv = System.getProperty("csv");
        // Without -Dcsv every metric gets a null card.
        StorageCard card = csv == null ? null : new StorageCard(new File(csv));
        StorageCard.StMode mode = StorageCard.StMode.APPEND;

        Timers timers = new Timers();
        Metr1 metr1 = new Metr1(card, mode, 9.81f, timers);
        Metr10 metr10 = new Metr10(card, mode, 9.81f, 3);
        Metr13 metr13 = new Metr13(card, mode, 9.81f);
        Metr6 metr6 = new Metr6(context, metr10, metr1, metr13, card, mode);
        Wavelets wavelets = new Wavelets("Wavelets", card, mode, 0, timers, -1);
        MetricSync sync = new MetricSync(metr1.syncVar, metr6, metr10, metr13, timers, wavelets);
        BumpsMon bumps = new BumpsMon(card, mode);
        AccelCalibration calibration = new AccelCalibration(card, mode);

        sync.start(WINDOW_MS, -1);
        metr1.standAloneVar.start(WINDOW_MS, -1);
        wavelets.start(-1, -1);

        Event[] events = new Event[8];
        // Records how far the main Looper has been advanced, so each step idles only the gap to
        // the next row.
        long clockMs = 0;
        for (int i = 0; i < data.sampleCount; i++) {
            double t = data.timeSeconds[i];
            // Converts microseconds to the nanoseconds SensorData expects; for example, 2,500 µs
            // becomes 2,500,000 ns.
            SensorData s = new SensorData(Sensor.TYPE_ACCELEROMETER, (long) data.timesMicros[i] * 1000,
                    new float[]{(float) data.accel[0][i], (float) data.accel[1][i], (float) data.accel[2][i]});
            // Rounds to the nearest millisecond, so t = 0.0125 s gives 13 ms.
            long rowMs = Math.round(t * 1000);
            ShadowLooper.idleMainLooper(rowMs - clockMs, TimeUnit.MILLISECONDS);
            clockMs = rowMs;

            // Both Var instances take only the magnitude, while the other metrics take the whole
            // sample.
            metr1.syncVar.collectSamples(s.ampl);
            metr1.standAloneVar.collectSamples(s.ampl);
            metr6.collectSamples(s);
            metr10.collectSamples(s);
            wavelets.collectSamples(s);

            print(t, "Var", metr1.syncVar.process());
            print(t, "StAlVar", metr1.standAloneVar.process());
            if (metr1.standAloneVar.isWinCompleted()) {
                // The flags are reset before the statistics step, so one completed window is
                // handled only once.
                metr1.standAloneVar.resetWinFlags();
                metr1.standAloneVar.calcMinVarStat(metr1);
            }
            Event velocity = metr6.process();
            print(t, "Metr6", velocity);
            if (metr6.isWinCompleted()) {
                metr6.resetWinFlags();
                // Fills events from index 0 and returns how many it wrote, so only that many
                // entries are printed.
                int n = metr6.getEvents(events, 0, velocity, true, WINDOW_MS);
                for (int e = 0; e < n; e++)
                    print(t, "Metr6", events[e]);
            }
            print(t, "Metr10", metr10.process());
            print(t, "Wavelets", wavelets.process());
            print(t, "BumpsMon", bumps.processEvent(s));
            calibration.process(s);
        }
        // Stops the repeating timers so that no runnables stay posted on the Looper.
        sync.stop(PostProc.RESET_OFF);
        metr1.standAloneVar.stop(PostProc.RESET_OFF);
        wavelets.stop(PostProc.RESET_OFF);

        if (Config.calibrated)
            System.out.printf("calibrated: kX %.4f kY %.4f kZ %.4f bX %.4f bY %.4f bZ %.4f%n",
                    SensorData.kX, SensorData.kY, SensorData.kZ, SensorData.bX, SensorData.bY, SensorData.bZ);
    }

    /**
     * The format gives a right-aligned time with two decimals in 8 columns and the metric name
     * left-aligned in 9, e.g. "    1.25 s  Metr6     AC_VELCHANGE".
     */
    private static void print(double t, String metric, Event event) {
        if (event != Event.AC_IGNORE)
            System.out.printf("%8.2f s  %-9s %s%n", t, metric, event);
    }
}
