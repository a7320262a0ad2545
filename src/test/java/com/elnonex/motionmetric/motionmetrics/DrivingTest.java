/*
 * Drives the in-car metrics, either with synthetic seconds of accelerometer and gyro data from Rig
 * or by setting their fields directly, and checks the events, states and levels they report.
 * Metr14.state is static, so the tests set it by hand before each case that depends on it. The
 * @After hook restores Config because some tests change its static switches.
 */
package com.elnonex.motionmetric.motionmetrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elnonex.motioncommon.AppIf;
import com.elnonex.motioncommon.Event;
import com.elnonex.motioncommon.android.SDCardCSV.StorageCard;
import com.elnonex.motioncommon.serviceMotion.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import mivevik.DirectionDetector;
import mivevik.Vector3;

/** In-car driving: Metr14 with DirSet, Metr12 with Metr13 as its Metr11, and OrientationWindow. */
@RunWith(RobolectricTestRunner.class)
public class DrivingTest {
    /**
     * Passed alongside the null card that every metric here gets.
     */
    private static final StorageCard.StMode MODE = StorageCard.StMode.APPEND;

    @After
    public void restoreConfig() throws IllegalAccessException {
        Rig.restoreConfig();
    }

    private static Vector3 vec(double x, double y, double z) {
        Vector3 v = new Vector3();
        v.set(x, y, z);
        return v;
    }

    @Test
    public void metr14FollowsACornerAndAsksTheAppForTheLevel() {
        // The anonymous subclass registers itself through AppIf's constructor; its answer puts the
        // state in the tens and cornering in the units, so state 4 while cornering gives 41.
        new AppIf() {
            @Override
            public int getLevel(boolean isCornering, double velSum, int state) {
                return state * 10 + (isCornering ? 1 : 0);
            }
        };
        Rig rig = new Rig(null);
        Metr14 metr14 = new Metr14(rig.metr1, rig.metr6, rig.metr10, rig.metr13, null, MODE);
        List<Event> events = new ArrayList<>();
        // turning at 12°/s about gravity, then straight on with a little gyro noise
        for (int s = 0; s < 16; s++) {
            // The fifth argument carries the turn rate in radians per second: 12°/s for the first
            // six seconds, then 0.002 of noise.
            rig.second(0, 0.5, 9.81, 0, s < 6 ? Math.toRadians(12) : 0.002);
            if (rig.gyro == Event.GR_CHANGED)
                events.add(metr14.processEvent(s > 2));
            if (s == 4)
                assertEquals(41, metr14.getLevel(true));
        }
        // one event a window from the third; the corner ends at the seventh, and seven windows
        // without it lead back to steady, reported once
        assertEquals(Event.AGF_CORNERING, events.get(0));
        assertEquals(Event.AGF_CORNERING_SHORT, events.get(2));
        // Indices 11 and 12 require at least 13 of the 16 seconds to have reported GR_CHANGED.
        assertEquals(Event.AGF_STEADY, events.get(11));
        assertEquals(Event.AC_IGNORE, events.get(12));
        assertEquals(0, Metr14.state);
    }

    /** A Metr14 over real metrics whose values the test sets; the gyro axis lies level. */
    private static Metr14 metr14(Rig rig) {
        rig.metr10.lastVec = vec(0, 0, 9.81);
        rig.metr13.gyroVector = new double[]{1, 1, 0, 0, 0};
        rig.metr1.syncVar.latestVar = 0.1;
        return new Metr14(rig.metr1, rig.metr6, rig.metr10, rig.metr13, null, MODE);
    }

    @Test
    public void metr14StatesTimeOutBackToSteady() {
        Rig rig = new Rig(null);
        Metr14 metr14 = metr14(rig);
        // An angle of 35° gives UNSTEADY and state 1, which then takes five quiet calls to count
        // down.
        rig.metr10.latestAngle = 35;
        assertEquals(Event.AGF_UNSTEADY, metr14.processEvent(false));
        rig.metr10.latestAngle = 0;
        for (int i = 0; i < 5; i++) {
            metr14.processEvent(false);
            assertEquals(1, Metr14.state);
        }
        // The sixth quiet call drops the state to 0, and the next one reports STEADY once.
        metr14.processEvent(false);
        assertEquals(0, Metr14.state);
        assertEquals(Event.AGF_STEADY, metr14.processEvent(false));
        assertEquals(Event.AC_IGNORE, metr14.processEvent(false));

        // The larger angle of 50° leads to state 6 rather than 1.
        rig.metr10.latestAngle = 50;
        assertEquals(Event.AGF_UNSTEADY, metr14.processEvent(false));
        assertEquals(6, Metr14.state);

        rig.metr10.latestAngle = 20;
        Metr14.state = 0;
        // 3 m/s is above every ScoringLevel threshold, the highest being 2.5.
        rig.metr6.velSum = 3;
        assertEquals(Event.AGF_HARDBBRAKE, metr14.processEvent(false));
        assertEquals(Event.AGF_NEWLEVEL, metr14.processEvent(false));
        rig.metr6.velSum = 0;
        // Four quiet calls bring this state back to 0.
        for (int i = 0; i < 4; i++)
            metr14.processEvent(false);
        assertEquals(0, Metr14.state);

        rig.metr10.latestAngle = 0;
        // 1.2 m/s lies between m14rapidChangeMin (1.0) and m14forwardSpeedChangeMin (1.5).
        rig.metr6.velSum = 1.2;
        assertEquals(Event.AGF_RAPIDCHANGEINSPEED, metr14.processEvent(false));
        assertEquals(3, Metr14.state);

        // a corner near gravity, then fast: hard cornering, short while maybe in the car
        Metr14.state = 0;
        rig.metr6.velSum = 0;
        rig.metr13.gyroVector = new double[]{1, 0, 0.17, 0.98, 0};
        rig.metr13.latestAngle = 10;
        rig.metr13.totalGyroAngle = 20;
        // The first call after the setup is not checked; the cornering shows on the second.
        metr14.processEvent(false);
        assertEquals(Event.AGF_CORNERING, metr14.processEvent(false));
        rig.metr6.velSum = 3;
        assertEquals(Event.AGF_HARD_CORNERING, metr14.processEvent(false));
        // The same inputs with the flag true give the short form.
        assertEquals(Event.AGF_HARD_CORNERING_SHORT, metr14.processEvent(true));

        // with the direction feature off, a quiet sample is steady
        Config.dirSetEnabled = false;
        rig.metr6.velSum = 0;
        rig.metr13.latestAngle = 0;
        // A fresh Metr14 is built so that it is created under the changed switch.
        assertEquals(Event.AGF_STEADY, metr14(rig).processEvent(false));
    }

    @Test
    public void dirSetLabelsTheTwoWaysForwardAndBackward() {
        Rig rig = new Rig(null);
        Metr14 metr14 = metr14(rig);
        DirSet dirSet = metr14.dirSet;
        // Set directly on metr14 before the DirSet calls below.
        metr14.gyroGravAngle = 90;
        // tangents a little apart, as measured ones are: exactly parallel ones can give NaN angles
        Vector3 ahead = vec(1, 0.1, 0), back = vec(-1, -0.13, 0);
        // A single weaker sample does not establish a direction.
        assertEquals(DirSet.AccelDir.NOT_ESTABLISHED, dirSet.getAccelDir(0.5, ahead));
        for (int i = 0; i < 6; i++)
            assertEquals(DirSet.AccelDir.NOT_ESTABLISHED, dirSet.getAccelDir(1, vec(1, 0.1 + 0.01 * i, 0)));
        // The test moves metr14.sampleCount on itself between the two runs of samples.
        metr14.sampleCount = 10;
        for (int i = 0; i < 6; i++)
            assertEquals(DirSet.AccelDir.NOT_ESTABLISHED, dirSet.getAccelDir(1, vec(-1, -0.1 - 0.01 * i, 0)));
        assertFalse(dirSet.isDirSet());

        // the motion summed while turning lies near the first way: it becomes FORWARD
        dirSet.checkUpdateDir(vec(1, 0.2, 0));
        assertFalse(dirSet.isDirSet());
        // One checkUpdateDir near the first way was not enough; the second one sets the direction.
        dirSet.checkUpdateDir(vec(1, 0.25, 0));
        assertTrue(dirSet.isDirSet());
        assertEquals(DirSet.AccelDir.BACKWARD, dirSet.getAccelDir(1, back));
        // a reversal within dsBounceCnt samples is a bounce
        assertEquals(DirSet.AccelDir.NOT_ESTABLISHED, dirSet.getAccelDir(1, ahead));
        // 20 is ten samples after 10, beyond Config.dsBounceCnt's 5, so the same way no longer
        // counts as a bounce.
        metr14.sampleCount = 20;
        assertEquals(DirSet.AccelDir.FORWARD, dirSet.getAccelDir(1, ahead));
        assertFalse(dirSet.checkAccelDir(ahead));
        assertTrue(dirSet.checkAccelDir(back));

        // a detector adds a sample once per period since the last one, at least once
        DirectionDetector detector = new DirectionDetector(0.3);
        detector.update(ahead, 2);
        assertEquals(3, detector.queue.currentSize);
        // 2.1 is only 0.1 after 2, under one period of 0.3, yet one sample is still added.
        detector.update(vec(1, 0.12, 0), 2.1);
        assertEquals(4, detector.queue.currentSize);

        // Metr14 reports the way of a hard change of speed
        rig.metr6.linAccelVec.set(1, 0.1, 0);
        rig.metr6.linVelMagn = 1;
        // 2 m/s is at least m14forwardSpeedChangeMin and below m14hardBrakeMin.
        rig.metr6.velSum = 2;
        assertEquals(Event.AGF_FORWARD, metr14.processEvent(false));
        assertEquals(3, Metr14.state);
    }

    @Test
    public void metr12AndMetr11AnswerFromTheGyroAndTheMetrics() {
        Rig rig = new Rig(null);
        Metr12 metr12 = new Metr12(rig.metr1, rig.metr6, rig.metr10, rig.metr13, null, MODE);
        // straight on, then a corner at 16°/s about gravity whose 1.5 m/s² sideways pull tilts
        // Metr10's vector by 9°
        for (int s = 0; s < 6; s++)
            rig.second(s < 4 ? 0 : 1.5, 0, 9.81, 0, s < 4 ? 0 : Math.toRadians(16));
        // 16° is one second at 16°/s, and 32° is two.
        assertEquals(16, rig.metr13.angles[0], 0.1);
        assertEquals(32, rig.metr13.angles[1], 0.1);
        assertTrue(metr12.cornering());
        assertTrue(rig.metr13.angleAboveThreshold());
        // The same linVelMagn of 2 gives no hard brake while cornering but gives one once the
        // corner is over.
        rig.metr6.linVelMagn = 2;
        assertFalse(metr12.changeInSpeed());
        assertFalse(metr12.hardBreak());

        // out of the corner: Metr10's vector swings back while the gyro is still
        rig.second(0, 0, 9.81, 0, 0);
        assertEquals(0, rig.metr13.angles[0], 1e-6);
        assertFalse(metr12.cornering());
        rig.metr6.linVelMagn = 2;
        assertTrue(metr12.hardBreak());

        // steady, then a change in speed, on the level
        for (int s = 0; s < 2; s++)
            rig.second(0, 0, 9.81, 0, 0);
        // 0.5 gives the LOW speed level and 2 gives HIGH; both count as a change in speed, but
        // only the lower one counts as steady.
        rig.metr6.linVelMagn = 0.5;
        rig.metr1.syncVar.latestVar = 0.1;
        rig.metr1.syncVar.windowAvg = 1;
        assertFalse(rig.metr13.angleAboveThreshold());
        assertTrue(metr12.steadyState());
        assertTrue(metr12.roughRoad());
        assertTrue(metr12.changeInSpeed());
        assertEquals(Metr12.VelLevel.LOW, metr12.velLevel);
        rig.metr6.linVelMagn = 2;
        assertTrue(metr12.changeInSpeed());
        assertEquals(Metr12.VelLevel.HIGH, metr12.velLevel);
        assertFalse(metr12.steadyState());
        assertFalse(metr12.hardBreak());

        // the phone picked up by 40° about x in half a second: Metr10 and the gyro both see it
        for (int i = 0; i < 50; i++) {
            // The tilt grows by 1.6° a sample and stops at 25 × 1.6 = 40°, matching 80°/s held for
            // 25 samples over half a second; gravity is split between y and z by that angle.
            double tilt = Math.toRadians(1.6 * Math.min(i + 1, 25));
            rig.sample(0, 9.81 * Math.sin(tilt), 9.81 * Math.cos(tilt), i < 25 ? Math.toRadians(80) : 0, 0, 0);
        }
        assertEquals(40, rig.metr13.angles[0], 0.1);
        assertTrue(metr12.pickup());
        assertFalse(metr12.roughRoad());
    }

    @Test
    public void orientationWindowLeavesTheLevelPlaneResidue() {
        OrientationWindow window = new OrientationWindow(100);
        // The constructor's 100 yields a window of 500 samples.
        assertEquals(500, window.getWindowLength());
        double pitch = Math.toRadians(30);
        window.setOrientation(new float[]{0, 30, 0});
        // gravity as a phone pitched by 30° reads it: nothing is left
        for (int i = 0; i < 500; i++)
            window.placeNormalizedValues(new float[]{0, (float) (-9.80665 * Math.sin(pitch)), (float) (9.80665 * Math.cos(pitch))});
        assertEquals(Event.AC_NOTMOVING, window.calcEvent(Event.AC_NOTMOVING));
        assertEquals(499, window.goBack(1));
        // half a m/s² left on each sample adds up past the threshold
        for (int i = 0; i < 500; i++)
            window.placeNormalizedValues(new float[]{0.5f, (float) (-9.80665 * Math.sin(pitch)), (float) (9.80665 * Math.cos(pitch))});
        assertEquals(Event.AC_MAYBE_MOVING_INCAR, window.calcEvent(Event.AC_NOTMOVING));
        // After the reset, goBack(1) still gives 499, the same as after the first fill.
        window.resetAccelValues();
        assertEquals(499, window.goBack(1));
    }
}
