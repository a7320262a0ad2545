/*
 * Tests each windowed metric alone and also joined through Rig. Var gives variance bands, learns
 * still thresholds and has an in-car mode. Metr6 reports velocity and repeated-vector events,
 * Metr10 measures tilt angles between windows, and Metr13 measures gyro rotation per window.
 * MetricSync ends every window at once on its 1 s timer, Wavelets gives frequency-based events,
 * and each metric appends CSV rows. A window ends either when the main Looper is advanced past a
 * timer or when triggerWinEnd is called before process, and Config is restored after every test.
 */
package com.elnonex.motionmetric.motionmetrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;

import com.elnonex.motioncommon.Event;
import com.elnonex.motioncommon.android.SDCardCSV.StorageCard;
import com.elnonex.motioncommon.android.SensorData;
import com.elnonex.motioncommon.serviceMotion.Config;
import com.elnonex.motioncommon.sputil.Timers;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The windowed metrics: Var (1), Metr6, Metr10, Metr13, MetricSync, Wavelets and their CSV rows. */
@RunWith(RobolectricTestRunner.class)
public class WindowMetricsTest {
    private static final StorageCard.StMode MODE = StorageCard.StMode.APPEND;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void restoreConfig() throws IllegalAccessException {
        Rig.restoreConfig();
    }

    /** A second of amplitudes alternating by ±spread around g, ending the 1 s timer window. */
    private static Event varSecond(Var var, double spread) {
        Event event = Event.AC_IGNORE;
        for (int i = 0; i < 50; i++) {
            // Each sample advances 20 ms, so the 1000 ms timer ends the window on the 50th sample.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            var.collectSamples(9.81 + (i % 2 == 0 ? spread : -spread));
            Event e = var.process();
            // Only a completed window's event is kept. resetWinFlags clears the completion, so the
            // next second starts a fresh window.
            if (var.isWinCompleted()) {
                var.resetWinFlags();
                event = e;
            }
        }
        return event;
    }

    @Test
    public void varWindowsGiveTheBandSeenMost() {
        Metr1 metr1 = new Metr1(null, MODE, 9.81f, new Timers());
        Var var = metr1.standAloneVar;
        var.start(1000, -1);
        // Quiet windows return AC_IGNORE twice, and the band event is reported from the third
        // window on.
        assertEquals(Event.AC_IGNORE, varSecond(var, 0.01));
        assertEquals(Event.AC_IGNORE, varSecond(var, 0.01));
        assertEquals(Event.AC_NOTMOVING, varSecond(var, 0.01));
        varSecond(var, 0.5);
        varSecond(var, 0.5);
        assertEquals(Event.AC_MAYBE_MOVING_INCAR, varSecond(var, 0.5));
        // A spread of ±0.5 about the mean gives squared deviations of 0.25 each. Dividing their
        // sum by n − 1 = 49 instead of 50 gives 0.25 × 50 / 49.
        assertEquals(0.25 * 50 / 49, var.latestVar, 1e-9);
        varSecond(var, 2);
        varSecond(var, 2);
        assertEquals(Event.AC_HIGH_VAR, varSecond(var, 2));
        var.stop(PostProc.RESET_ON);
        assertEquals(Event.AC_IGNORE, varSecond(var, 2));
    }

    @Test
    public void varCountLimitIncarModeAndLearntThresholds() {
        Metr1 metr1 = new Metr1(null, MODE, 9.81f, new Timers());
        Var var = metr1.syncVar;
        // No time limit and a count limit of 50. The loop shows the window completes only after
        // the 51st sample.
        var.start(-1, 50);
        for (int i = 0; i < 51; i++) {
            assertFalse(var.isWinCompleted());
            var.collectSamples(i % 2 == 0 ? 10 : 11);
            var.process();
        }
        assertTrue(var.isWinCompleted());
        // Alternating 10 and 11 gives squared deviations near 0.25, which the n − 1 divisor raises
        // to about 0.255.
        assertEquals(0.255, var.latestVar, 0.001);

        // 0.01 is still, but in the car the still band ends at varNotMovingInCar
        Var.VarEventWindow bands = var.varEventWindow;
        // In car mode the same 0.01 variance falls in the moving band, and after stopIncarMode it
        // falls back in the still band. getWindowPtr() − 1 indexes the value just placed.
        var.startIncarMode();
        bands.placeValue(0.01);
        assertEquals(Event.AC_SB_MOVINGINCAR, bands.getBandEvent(bands.getWindowPtr() - 1));
        var.stopIncarMode();
        bands.placeValue(0.01);
        assertEquals(Event.AC_SB_NOTMOVING, bands.getBandEvent(bands.getWindowPtr() - 1));

        // a loud window restarts the count of quiet ones
        Config.debugSettings = RuntimeEnvironment.getApplication().getSharedPreferences("debug", 0);
        Var standAlone = metr1.standAloneVar;
        // Nine windows at 0.005 are followed by one at 0.02. That loud last window leaves
        // Config.minVarStat unlearnt, still negative.
        for (double v : new double[]{0.005, 0.005, 0.005, 0.005, 0.005, 0.005, 0.005, 0.005, 0.005, 0.02}) {
            standAlone.latestVar = v;
            standAlone.calcMinVarStat(metr1);
        }
        assertTrue(Config.minVarStat < 0);
        // Config.maxStatCount quiet windows in a row, each 0.0001 below the one before, are enough
        // for minVarStat to be learnt.
        for (int i = 0; i < Config.maxStatCount; i++) {
            standAlone.latestVar = 0.002 - i * 0.0001;
            standAlone.calcMinVarStat(metr1);
        }
        assertEquals(0.0011f, Config.minVarStat, 1e-7);
        // With m = 0.0011, the expected value is 2 × m² / (m − 0.0005) = 2.42e-6 / 0.0006 ≈
        // 0.00403.
        float holder = 2 * 0.0011f * 0.0011f / (0.0011f - 0.0005f);
        assertEquals(holder, Config.varNotMovingInCar, 1e-7);
        // Each learnt value is also stored as its String form.
        assertEquals(String.valueOf(Config.minVarStat), Config.debugSettings.getString("minVarStat", null));
        assertEquals(String.valueOf(Config.varNotMovingInCar), Config.debugSettings.getString("varNotMovingInCar", null));
        assertEquals(String.valueOf(Config.max_ac_sb_notmoving), Config.debugSettings.getString("max_ac_sb_notmoving", null));
    }

    @Test
    public void metr6FindsAVelocityChangeAndItsEvents() {
        // A learnt still level is set before the Rig's metrics are built.
        Config.minVarStat = 0.001f;
        Rig rig = new Rig(null);
        Event[] events = new Event[8];
        for (int i = 0; i < 6; i++)
            rig.second(0, 0, 9.81, 0, 0);
        assertEquals(Event.AC_NOVELCHANGE, rig.velocity);
        // Six still seconds give AC_NOVELCHANGE. getEvents fills the array from index 0 and
        // returns how many events it wrote.
        int n = rig.metr6.getEvents(events, 0, rig.velocity, true, 1000);
        assertEquals(Arrays.asList(Event.AC_M6NOTMOVING, Event.AC_IGNORE), Arrays.asList(events).subList(0, n));

        // lifted by a half sine of 1.5 m/s² over the window: about 0.95 m/s
        rig.second(0, 0, 9.81, 1.5, 0);
        assertEquals(Event.AC_VELCHANGE, rig.velocity);
        // The half sine's integral is 1.5 × 2/π ≈ 0.95 m/s, which is checked against 0.9 within
        // 0.1.
        assertEquals(0.9, rig.metr6.linVelMagn, 0.1);
        // Forcing a high variance on standAloneVar makes Metr6's first event AC_M6HIGH_VAR.
        rig.metr1.standAloneVar.latestVar = 2.0;
        n = rig.metr6.getEvents(events, 0, rig.velocity, true, 1000);
        assertEquals(Event.AC_M6HIGH_VAR, events[0]);
        assertEquals(Event.AC_VARVEL_RATIO, events[n - 1]);
        // With the fourth argument false, getEvents writes nothing.
        assertEquals(0, rig.metr6.getEvents(events, 0, rig.velocity, false, 1000));
    }

    @Test
    public void metr6RepeatsAVectorThatKeepsItsDirection() {
        Rig rig = new Rig(null);
        for (int i = 0; i < 6; i++)
            rig.second(0, 0, 9.81, 0, 0);
        // acceleration growing steadily along x
        List<Event> events = new ArrayList<>();
        Event[] out = new Event[8];
        for (int s = 0; s < 6; s++) {
            for (int i = 0; i < 50; i++)
                rig.sample(0.006 * (s * 50 + i), 0, 9.81, 0, 0, 0);
            int n = rig.metr6.getEvents(out, 0, rig.velocity, true, 1000);
            events.addAll(Arrays.asList(out).subList(0, n));
        }
        // The events include AC_NO_REPVECTOR at some point and end with AC_REPVECTOR. The whole
        // list serves as the failure message.
        assertTrue(events.toString(), events.contains(Event.AC_NO_REPVECTOR));
        assertEquals(Event.AC_REPVECTOR, events.get(events.size() - 1));
        // getEventsForExit reports the same repeated vector as its last event.
        int n = rig.metr6.getEventsForExit(out, 0, rig.velocity, true);
        assertEquals(Event.AC_REPVECTOR, out[n - 1]);
    }

    @Test
    public void metr10AnglesToTheEarlierWindows() {
        Metr10 metr10 = new Metr10(null, MODE, 9.81f, 3);
        metr10.start(-1, -1);
        for (int w = 0; w < 4; w++) {
            // Window w tilts gravity by 10w degrees from z toward y, keeping its magnitude at
            // 9.81.
            double tilt = Math.toRadians(10 * w);
            for (int i = 0; i < 10; i++)
                metr10.collectSamples(new SensorData(Sensor.TYPE_ACCELEROMETER, 0,
                        new float[]{0, (float) (9.81 * Math.sin(tilt)), (float) (9.81 * Math.cos(tilt))}));
            // No timer runs here, so triggerWinEnd before process is what ends each window.
            metr10.triggerWinEnd();
            metr10.process();
        }
        // The windows sit at 0°, 10°, 20° and 30°, so the last one is 10°, 20° and 30° from the
        // three before it. latestAngle is the 10° to the window just before.
        assertArrayEquals(new double[]{10, 20, 30}, metr10.angle, 1e-3);
        assertEquals(10, metr10.latestAngle, 1e-3);
        assertTrue(metr10.pickupAngle());
        assertTrue(metr10.angleAboveThreshold());
        assertFalse(metr10.angleBelowShakeAngle());
        assertTrue(metr10.isLargeAngleOccurred());
        assertEquals(9.81, metr10.lastVec.getMagnitude(), 1e-4);
    }

    @Test
    public void metr13RotationPerWindow() {
        Metr13 metr13 = new Metr13(null, MODE, 9.81f);
        metr13.start(-1, -1);
        long ns = 1;
        for (int w = 0; w < 3; w++) {
            for (int i = 0; i < 50; i++) {
                // about z at 90°/s on average, alternating by ±0.5 rad/s
                float rate = (float) (Math.PI / 2 + (i % 2 == 0 ? 0.5 : -0.5));
                metr13.collectSamples(new SensorData(Sensor.TYPE_GYROSCOPE, ns += 20_000_000L, new float[]{0, 0, rate}));
            }
            metr13.triggerWinEnd();
            // Only the third window returns GR_CHANGED.
            assertEquals(w == 2 ? Event.GR_CHANGED : Event.AC_IGNORE, metr13.process());
        }
        assertEquals(90, metr13.latestAngle, 0.5);
        assertEquals(180, metr13.totalGyroAngle, 1);
        assertEquals(0.25 * 50 / 49, metr13.latestVar, 1e-4);
        assertEquals(Math.sqrt(0.5), metr13.gyroVector[3], 0.01);
        assertEquals(0, metr13.gyroVector[1], 1e-6);

        // a half turn about a slanted axis in one window: 360°/s for 0.5 s
        float turn = (float) (2 * Math.PI);
        for (int i = 0; i < 25; i++)
            metr13.collectSamples(new SensorData(Sensor.TYPE_GYROSCOPE, ns += 20_000_000L, new float[]{0.6f * turn, 0, 0.8f * turn}));
        metr13.triggerWinEnd();
        assertEquals(Event.GR_CHANGED, metr13.process());
        assertEquals(180, metr13.latestAngle, 0.5);

        // a reset drops the samples of the window it cut short: a steady rate then has no variance
        for (int i = 0; i < 10; i++)
            metr13.collectSamples(new SensorData(Sensor.TYPE_GYROSCOPE, ns += 20_000_000L, new float[]{0, 0, 3 * (i % 2)}));
        // The ten alternating samples are dropped. Only the steady 1 rad/s samples that follow
        // form the next window, which gives AC_IGNORE.
        metr13.stop(PostProc.RESET_ON);
        metr13.start(-1, -1);
        for (int i = 0; i < 50; i++)
            metr13.collectSamples(new SensorData(Sensor.TYPE_GYROSCOPE, ns += 20_000_000L, new float[]{0, 0, 1}));
        metr13.triggerWinEnd();
        assertEquals(Event.AC_IGNORE, metr13.process());
        assertEquals(0, metr13.latestVar, 1e-9);
    }

    @Test
    public void metricSyncEndsEveryMetricsWindowTogether() {
        Rig rig = new Rig(null);
        rig.wavelets.start(-1, -1);
        // One simulated second lets MetricSync's 1000 ms timer mark a window end on all five
        // metrics at once.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        for (PostProc metric : new PostProc[]{rig.metr1.syncVar, rig.metr6, rig.metr10, rig.metr13, rig.wavelets})
            assertTrue(metric.isWinEndTriggered());
        // After stop with RESET_OFF, three more seconds pass without Metr6 being triggered, and
        // Metr6 is no longer running.
        rig.sync.stop(PostProc.RESET_OFF);
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertFalse(rig.metr6.isWinEndTriggered());
        assertFalse(rig.metr6.isRunning());
    }

    /** Windows of 50 amplitudes g + a1 sin(2 pi f1 t) + a2 sin(2 pi f2 t), and their events. */
    private static List<Event> wavelets(int windows, double f1, double a1, double f2, double a2) {
        Wavelets wavelets = new Wavelets("Wavelets", null, MODE, 0, new Timers(), -1);
        wavelets.start(-1, -1);
        List<Event> events = new ArrayList<>();
        for (int n = 0; n < windows * 50; n++) {
            double t = n / 50.0;
            double ampl = 9.81 + a1 * Math.sin(2 * Math.PI * f1 * t) + a2 * Math.sin(2 * Math.PI * f2 * t);
            wavelets.collectSamples(new SensorData(Sensor.TYPE_ACCELEROMETER, 0, new float[]{0, 0, (float) ampl}));
            // The window end is triggered before process on every 50th sample. So that call's
            // result is the window's event, and it is the only one collected.
            if (n % 50 == 49)
                wavelets.triggerWinEnd();
            Event e = wavelets.process();
            if (n % 50 == 49)
                events.add(e);
        }
        return events;
    }

    @Test
    public void waveletsTellShakingAfterWarmUp() {
        // Two tones at 2 and 4 Hz, each 1 m/s². The first three windows are warm-up and return
        // AC_IGNORE, and window 9 gives ACW_SHAKING.
        List<Event> events = wavelets(10, 2, 1, 4, 1);
        assertEquals(Arrays.asList(Event.AC_IGNORE, Event.AC_IGNORE, Event.AC_IGNORE), events.subList(0, 3));
        assertEquals(Event.ACW_SHAKING, events.get(9));
    }

    @Test
    public void waveletsStreaksForBumpsAndOneWindowForSlowWalking() {
        // the bumps band holds from window 4, once the start-up step has left the history
        List<Event> bumps = wavelets(9, 1, 0.2, 8, 0.35);
        // A 1 Hz tone at 0.2 with an 8 Hz tone at 0.35 leaves window 6 at AC_IGNORE and gives
        // ACW_BUMPS in window 7. A 1 Hz tone at 0.45 with a 2 Hz tone at 0.5 gives ACW_SLOWWALKING
        // by window 5.
        assertEquals(Event.AC_IGNORE, bumps.get(6));
        assertEquals(Event.ACW_BUMPS, bumps.get(7));
        List<Event> walking = wavelets(6, 1, 0.45, 2, 0.5);
        assertEquals(Event.ACW_SLOWWALKING, walking.get(5));
    }

    @Test
    public void everyMetricWritesItsRowsToTheCard() throws Exception {
        File csv = tmp.newFile();
        Rig rig = new Rig(new StorageCard(csv));
        rig.wavelets.start(-1, -1);
        for (int i = 0; i < 4; i++)
            rig.second(0, 0, 9.81, 1, 0.2);
        // Rig.sample never calls Wavelets.process, so this single call is what writes the WAVELET
        // row.
        rig.wavelets.process();
        List<String> lines = Files.readAllLines(csv.toPath());
        Set<String> keys = new HashSet<>();
        String metr13Row = null;
        for (String line : lines) {
            keys.add(line.split(",")[0]);
            if (line.startsWith("Metric13,APPEND,"))
                metr13Row = line;
        }
        // These five first-column keys are the only ones that appear in the file.
        assertEquals(new HashSet<>(Arrays.asList("LinearAccel", "M1", "Metric10", "Metric13", "WAVELET")), keys);
        // Column 2 of the last Metric13 row holds Metr13's latest angle, exactly.
        assertEquals(rig.metr13.latestAngle, Double.parseDouble(metr13Row.split(",")[2]), 0);
    }
}
