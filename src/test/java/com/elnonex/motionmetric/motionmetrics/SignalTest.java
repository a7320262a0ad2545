/*
 * Tests the input side of the motion metrics. AccData parses a whitespace-separated recording.
 * AccelCalibration fits scale and offset terms from quiet windows held at different orientations.
 * BumpsMon turns a periodic bump train into an event over 512-sample blocks, and Block512
 * resamples jittered timestamps. Synthetic samples are spaced 20 ms apart around gravity G, and
 * results are checked both in public fields and in the CSV rows appended to a temporary file.
 */
package com.elnonex.motionmetric.motionmetrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;

import com.elnonex.motioncommon.Event;
import com.elnonex.motioncommon.android.SDCardCSV.StorageCard;
import com.elnonex.motioncommon.android.SensorData;
import com.elnonex.motioncommon.serviceMotion.Config;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

/** Reading a recording, calibration (metric 9) and bumps (metric 8). */
@RunWith(RobolectricTestRunner.class)
public class SignalTest {
    /**
     * Standard gravity in m/s². Each calibration window puts the measured magnitude at this value
     * plus or minus the noise.
     */
    private static final double G = 9.80665;
    /**
     * Six axis directions and two diagonals, giving eight distinct orientations. The window helper
     * normalises each one, so the diagonals also have magnitude G.
     */
    private static final double[][] ORIENTATIONS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}, {1, 1, 1}, {1, -1, 1}};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void restoreConfig() throws IllegalAccessException {
        // Several tests set Config fields such as STAND_ALONE_METRIC and calibrated, so the
        // snapshot is put back after each test.
        Rig.restoreConfig();
    }

    private static SensorData accel(long ns, double x, double y, double z) {
        return new SensorData(Sensor.TYPE_ACCELEROMETER, ns, new float[]{(float) x, (float) y, (float) z});
    }

    @Test
    public void accDataReadsRowsOfFiveNumbersAndSkipsOthers() throws IOException {
        // The header row and the rows of three and six numbers are dropped. The second column is a
        // time in microseconds, measured from the first kept row, so 1000000 and 3500000 become 0
        // and 2.5 s.
        AccData data = new AccData(new BufferedReader(new StringReader(
                "stamp time x y z\n7 1000000 0.5 -0.25 9.75\n1 2 3\n1 2 3 4 5 6\n8 3500000 -1 0 9.5\n")));
        assertEquals(2, data.sampleCount);
        assertArrayEquals(new double[]{0, 2.5}, data.timeSeconds, 1e-12);
        assertArrayEquals(new double[]{0.5, -1}, data.accel[0], 0);
        assertArrayEquals(new double[]{-0.25, 0}, data.accel[1], 0);
        assertArrayEquals(new double[]{9.75, 9.5}, data.accel[2], 0);

        // more than 200000 rows: over an hour at 50 Hz
        StringBuilder rows = new StringBuilder();
        // This builds 200001 rows, 20000 µs apart, so the last row lies 200000 × 20 ms = 4000 s
        // after the first.
        for (int i = 0; i <= 200000; i++)
            rows.append(i).append(' ').append(i * 20000L).append(" 0 0 9.8\n");
        data = new AccData(new BufferedReader(new StringReader(rows.toString())));
        assertEquals(200001, data.sampleCount);
        assertEquals(4000, data.timeSeconds[200000], 1e-9);
    }

    /** One calibration window with gravity along dir and the magnitude alternating by ±noise. */
    private static void window(AccelCalibration calibration, double[] dir, double noise) {
        double norm = Math.sqrt(dir[0] * dir[0] + dir[1] * dir[1] + dir[2] * dir[2]);
        for (int i = 0; i < Config.m9winLen; i++) {
            // The magnitude alternates between G + noise and G − noise. Dividing by norm keeps
            // that magnitude even when dir is not a unit vector.
            double g = (G + (i % 2 == 0 ? noise : -noise)) / norm;
            calibration.process(accel(i * 20_000_000L, g * dir[0], g * dir[1], g * dir[2]));
        }
    }

    @Test
    public void calibrationFitsQuietWindowsAtDistinctOrientations() throws IOException {
        File csv = tmp.newFile();
        AccelCalibration calibration = new AccelCalibration(new StorageCard(csv), StorageCard.StMode.APPEND);
        // getInstance returns the instance this constructor just made.
        assertSame(calibration, AccelCalibration.getInstance());
        for (double[] dir : ORIENTATIONS) {
            // Config.calibrated stays false until the last of the eight orientations has been
            // accepted.
            assertFalse(Config.calibrated);
            window(calibration, dir, 0.01);
        }
        assertTrue(Config.calibrated);
        // a true sensor: the squared terms carry the magnitude, the linear ones nothing
        assertArrayEquals(new double[]{1, 1, 1, 0, 0, 0},
                new double[]{SensorData.kX, SensorData.kY, SensorData.kZ, SensorData.bX, SensorData.bY, SensorData.bZ}, 1e-4);
        List<String> lines = Files.readAllLines(csv.toPath());
        String[] fit = lines.get(lines.size() - 1).split(",");
        assertEquals("Metric9", fit[0]);
        assertEquals(SensorData.kX, Double.parseDouble(fit[3]), 0);
        // The file holds one row per accepted window plus the final fit row.
        assertEquals(ORIENTATIONS.length + 1, lines.size());
    }

    @Test
    public void calibrationRefusesNoisyWindowsAndReusedOrientations() {
        AccelCalibration calibration = new AccelCalibration(null, StorageCard.StMode.APPEND);
        // A spread of ±0.5 m/s² is too noisy and writes no row. A quiet window counts once, a
        // repeat of the same orientation is refused, and a new orientation counts again.
        window(calibration, ORIENTATIONS[0], 0.5);
        assertEquals(0, calibration.rowNum);
        window(calibration, ORIENTATIONS[0], 0.01);
        assertEquals(1, calibration.rowNum);
        window(calibration, ORIENTATIONS[0], 0.01);
        assertEquals(1, calibration.rowNum);
        window(calibration, ORIENTATIONS[1], 0.01);
        assertEquals(2, calibration.rowNum);
    }

    @Test
    public void bumpsWithASteadyPeriodGiveMovingFast() throws IOException {
        File csv = tmp.newFile();
        BumpsMon bumps = new BumpsMon(new StorageCard(csv), StorageCard.StMode.APPEND);
        assertSame(bumps, BumpsMon.getInstance());
        // the end of a calibration window comes as no sample
        assertEquals(Event.AC_IGNORE, bumps.processEvent(null));
        // a bump every 25 samples of 20 ms: a 0.5 s period
        for (int i = 0; i < 3 * 512; i++) {
            // A 4 m/s² spike lands on every 25th sample on top of G, plus a ±0.05 m/s² sine
            // ripple.
            double z = G + (i % 25 == 0 ? 4 : 0) + 0.05 * Math.sin(i * 1.3);
            Event event = bumps.processEvent(accel(5_000_000_000L + i * 20_000_000L, 0, 0, z));
            // Only the last sample of the third 512-sample block yields an event; every earlier
            // call returns AC_IGNORE.
            assertEquals(i == 3 * 512 - 1 ? Event.LS_MOVINGFAST : Event.AC_IGNORE, event);
        }
        String[] row = Files.readAllLines(csv.toPath()).get(0).split(",");
        assertEquals("Metr8", row[0]);
        // Column 3 is expected to be 2.7 divided by the 0.5 s period. Column 4 holds the event
        // code, and column 5 holds the period of 25 samples.
        assertEquals(2.7 / 0.5, Double.parseDouble(row[3]), 0.01);
        assertEquals(Event.LS_MOVINGFAST.eventCode, Double.parseDouble(row[4]), 0);
        assertEquals(25, Double.parseDouble(row[5]), 0);
    }

    @Test
    public void bumpsWithoutAPeriodAreUnknownOnlyStandAlone() {
        Random random = new Random(3);
        BumpsMon bumps = new BumpsMon(null, StorageCard.StMode.APPEND);
        // The same noise with no period gives AC_UNKNOWN while STAND_ALONE_METRIC is set, and
        // AC_IGNORE once it is cleared.
        Config.STAND_ALONE_METRIC = true;
        Event last = null;
        for (int i = 0; i < 3 * 512; i++)
            last = bumps.processEvent(accel(i * 20_000_000L, 0, 0, G + random.nextGaussian()));
        assertEquals(Event.AC_UNKNOWN, last);
        Config.STAND_ALONE_METRIC = false;
        for (int i = 3 * 512; i < 4 * 512; i++)
            last = bumps.processEvent(accel(i * 20_000_000L, 0, 0, G + random.nextGaussian()));
        assertEquals(Event.AC_IGNORE, last);
    }

    @Test
    public void block512ResamplesIrregularTimesAndRefusesTooIrregularOnes() {
        Block512 block = new Block512();
        // 20 ms slots with ±3 ms jitter and slot 100 missing; z is the slot number
        boolean ready = false;
        for (int slot = 0, n = 0; n < 512; slot++) {
            if (slot == 100)
                continue;
            // The term (slot % 3 − 1) × 3 cycles through −3, 0 and +3 ms. Because slot 100 is
            // skipped, the 512 elements reach slot 512.
            ready = block.addElem(slot * 20 + (slot % 3 - 1) * 3, 0, 0, slot);
            // addElem reports ready only on the 512th element.
            assertEquals(n++ == 511, ready);
        }
        // z equals the slot number and slots are 20 ms apart, so resampling onto a 20 ms grid
        // should give z close to k, even across the gap at slot 100.
        for (int k = 0; k < 512; k++)
            assertEquals(k, block.zResampled[k], 0.2);

        Block512 irregular = new Block512();
        double t = 0;
        for (int n = 0; n < 512; n++) {
            ready = irregular.addElem(t, 0, 0, G);
            // Every 17th gap, starting at n = 0, is 5 ms instead of 20 ms. The block refuses
            // timing this irregular, so it never reports ready.
            t += n % 17 == 0 ? 5 : 20;
        }
        assertFalse(ready);
    }
}
