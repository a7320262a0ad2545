/*
 * Classifies in-car motion sample by sample with a small state machine, and each call to
 * processEvent returns one Event. Each call first works out gyroGravAngle, the angle between the
 * gyro axis and a low-pass filtered gravity vector. It then tests threshold predicates on the
 * latest values held by the sync, velocity, angle and gyro metrics given at construction. From
 * state 0 a predicate moves it into states 1 to 6 through enterState, and each of those states
 * returns to 0 through stateTimedOut once its condition has failed enough samples in a row. A
 * DirSet learns a driving direction from cornering samples, so that forward and backward
 * acceleration can be told apart.
 */
package com.elnonex.motionmetric.motionmetrics;

import android.util.Log;

import com.elnonex.commonlib.scoring.ScoringLevel;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.motioncommon.AppIf;
import com.elnonex.motioncommon.Event;
import com.elnonex.motioncommon.android.SDCardCSV.StorageCard;
import com.elnonex.motioncommon.serviceMotion.Config;

import mivevik.Vector3;

public class Metr14 {
    /**
     * Static, so every instance reads and writes the same state. 0 is the resting state, and
     * enterState sets 1 to 6, whose meaning the case labels in processEvent give.
     */
    public static int state;
    public final int X = 0;
    public final int Y = 1;
    public final int Z = 2;
    public DirSet dirSet;
    public VelLevel velLevel;
    double gyroGravAngle;
    Metr1 syncMetric;
    Metr6 velocityMetric;
    Metr10 angleMetric;
    Metr13 gyroMetric;
    /**
     * Counts consecutive samples in the current state whose condition failed; stateTimedOut
     * compares it with the state's threshold.
     */
    private int sameStateCount;
    /**
     * Holds gyroGravAngle from the last sample that got through processEvent. The cornering tests
     * add it to the current angle, so a single sample cannot meet them alone.
     */
    private double prevGyroGravAngle = 0;
    private Event lastEvent;
    private Vector3 crossVector;
    private double[] lpGravVector;
    /**
     * Filter memory for calcGyroGrav. Indices 0 to 2 of lpGravVector hold the filtered components
     * and index 3 holds their magnitude.
     */
    private double[] prevLpGravVector;
    /**
     * When false, the next calcGyroGrav seeds the filter with the raw gravity vector instead of
     * blending into it; dirReset clears it.
     */
    private boolean gravInitialized;
    /**
     * Set by processEvent before any state test runs, and read by isHardCornering, so
     * isHardCornering only gives a meaningful result after processEvent has set it for the current
     * sample.
     */
    private boolean cornerCandidate;

    private int unusedCounter;

    public enum IncarState{
        /**
         * Each number is how many failing samples in a row stateTimedOut allows before it returns
         * to state 0. processEvent passes UNSTEADY for states 1 and 6, CHANGE_INSPEED for 2 and 3,
         * CORNERING for 4 and HARD_CORNERING for 5.
         */
        UNSTEADY(6), HARD_CORNERING(7), CORNERING(7), CHANGE_INSPEED(4), ACCEL(2), DEACCEL(4);

        int threshold;

        IncarState(int thresh){
            threshold = thresh;
        }

        public int getThreshold (){
            return threshold;
        }
    }

    /**
     * Counts samples that processEvent finished. A velocity anomaly in state 0 decrements it
     * first, so that sample adds nothing overall.
     */
    long sampleCount;

    public Metr14(Metr1 synchMetric, Metr6 metr6, Metr10 metr10, Metr13 metr13, StorageCard sdCardCSV, StorageCard.StMode writeMode) {
        syncMetric = synchMetric;
        velocityMetric = metr6;
        angleMetric = metr10;
        gyroMetric = metr13;
        state = 0;
        sameStateCount = 0;
        unusedCounter = 0;
        lpGravVector = new double[4];
        prevLpGravVector = new double[4];
        crossVector = new Vector3();
        lastEvent = Event.AC_IGNORE;
        sampleCount = 0;

        // Made even with the direction feature off, when it is never fed: the states still ask
        // whether a direction is set.
        dirSet = new DirSet(metr6, metr13, this);
        dirReset();
    }

    /**
     * Feeds DirSet only while direction setting is enabled, and stops once a direction is set
     * unless the test flag asks for continued checks. processEvent calls it right after entering
     * either cornering state.
     */
    void updateDirection() {
        if (Config.dirSetEnabled == true) {
            if ((Config.isCheckUpdateDirTest == false) && (dirSet.isDirSet())) {
                return;
            }

            // cross product of the linear acceleration and the gyro axis
            crossVector.set(
                    velocityMetric.linAccelVec.y * gyroMetric.gyroVector[3] - velocityMetric.linAccelVec.z * gyroMetric.gyroVector[2],
                    velocityMetric.linAccelVec.z * gyroMetric.gyroVector[1] - velocityMetric.linAccelVec.x * gyroMetric.gyroVector[3],
                    velocityMetric.linAccelVec.x * gyroMetric.gyroVector[2] - velocityMetric.linAccelVec.y * gyroMetric.gyroVector[1]
            );

            // gyroVector is read from index 1, so its indices 1 to 3 are the x, y and z axes, as
            // in calcGyroGrav.
            dirSet.checkUpdateDir(crossVector);
        }
    }

    /**
     * Maps the DirSet verdict for the current linear velocity and acceleration to AGF_FORWARD or
     * AGF_BACKWARD. Any other verdict, or direction setting being disabled, gives AC_IGNORE, which
     * callers treat as no known direction.
     */
    Event getAccelDirEvent() {
        Event accelDirEvent = Event.AC_IGNORE;

        if (Config.dirSetEnabled == true) {
            DirSet.AccelDir accelDir = dirSet.getAccelDir(velocityMetric.linVelMagn, velocityMetric.linAccelVec);

            switch (accelDir) {
                case FORWARD:
                    accelDirEvent = Event.AGF_FORWARD;
                    break;

                case BACKWARD:
                    accelDirEvent = Event.AGF_BACKWARD;
                    break;

                default:
                    break;
            }
        }
        return accelDirEvent;
    }

    /**
     * Clearing gravInitialized restarts the gravity filter on the next sample, so the learned
     * direction and the filtered gravity are reset together.
     */
    public void dirReset() {
        gravInitialized = false;

        if (Config.dirSetEnabled) {
            dirSet.reset();
        }
    }

    public int getLevel(boolean isCornering) {
        return AppIf.get().getLevel(isCornering, velocityMetric.velSum, state);
    }

    private boolean isCornering() {
        boolean isCornering = false;

        // All five bounds must hold: summed gravity angles under 23 degrees, a gyro angle between
        // 8 and 18, a total gyro angle over 14, and an angle-metric angle under 0.6 of the gyro
        // angle. The division is evaluated last, after latestAngle > 8 has passed, so its divisor
        // is never zero. Example: a gyro angle of 10 and an angle-metric angle of 5 give 0.5,
        // which passes.
        if ((gyroGravAngle + prevGyroGravAngle < 23) && (gyroMetric.latestAngle > 8) && (gyroMetric.totalGyroAngle > 14) &&
            (gyroMetric.latestAngle < 18) && (angleMetric.latestAngle / gyroMetric.latestAngle < 0.6)) {
            isCornering = true;
        }

        if (LogMsg.Mask.Metric14Msg.log) {
            Log.d("Metr14", "isCornering res = " + isCornering);
        }
        return isCornering;
    }

    private boolean isHardCornering() {
        boolean isHardCornering = false;

        // The gyro-gravity limits come from cornerCandidate, so this adds only speed and total
        // gyro angle, and unlike isCornering it puts no upper bound on the gyro angle.
        if (cornerCandidate && (velocityMetric.velSum > ScoringLevel.m14hardCorneringMin) &&
            (gyroMetric.totalGyroAngle > 15.0)) {
            isHardCornering = true;
        }

        if (LogMsg.Mask.Metric14Msg.log) {
            Log.d("Metr14", "isHardCorneing res = " + isHardCornering);
        }
        return isHardCornering;
    }

    public boolean isUnsteady() {
        boolean isUnsteady = false;
        if ((angleMetric.latestAngle > 30.0) || (gyroMetric.latestAngle > 20.0)) {
            isUnsteady = true;
        }
        return isUnsteady;
    }

    public boolean isSuperUnsteady() {
        boolean isUnsteady = false;
        // Either a large gravity angle together with some rotation qualifies, or angles beyond the
        // isUnsteady limits (45 and 35 instead of 30 and 20). A sample that passes by the second
        // test therefore also passes isUnsteady.
        if (gyroGravAngle > 20 && gyroMetric.latestAngle > 8) {
            isUnsteady = true;
        }
        if ((angleMetric.latestAngle > 45.0) || (gyroMetric.latestAngle > 35.0)) {
            isUnsteady = true;
        }
        return isUnsteady;
    }

    public boolean isHardSpeedChange() {
        boolean isHardSpeedChange = false;

        // Same as isChangeInSpeed, except that it also needs a learned direction and uses the
        // forward speed-change minimum.
        if (dirSet.isDirSet() && (velocityMetric.velSum > ScoringLevel.m14forwardSpeedChangeMin) &&
            (gyroMetric.totalGyroAngle < Config.m14totalGyroAngleMin) && (syncMetric.syncVar.latestVar > Config.max_ac_sb_notmoving)) {
            isHardSpeedChange = true;
        }
        return isHardSpeedChange;
    }

    public boolean isChangeInSpeed() {
        boolean isRapidChangeSpeed = false;

        if ((velocityMetric.velSum > ScoringLevel.m14rapidChangeMin) &&
            (gyroMetric.totalGyroAngle < Config.m14totalGyroAngleMin) && (syncMetric.syncVar.latestVar > Config.max_ac_sb_notmoving)) {
            isRapidChangeSpeed = true;
        }
        return isRapidChangeSpeed;
    }

    public boolean isHardBrake() {
        boolean isHardBrake = false;


        if ((gyroMetric.totalGyroAngle < Config.m13totalGyroAngleThreshold) && (velocityMetric.velSum > ScoringLevel.m14hardBrakeMin) &&
            (angleMetric.latestAngle > 17) && (syncMetric.syncVar.latestVar > Config.max_ac_sb_notmoving)) {
            isHardBrake = true;
        }

        if (LogMsg.Mask.Metric14Msg.log) {
            Log.d("Metr14", "isHardBreak: " + " metr10 angle0 = " + angleMetric.latestAngle +
                    " metr13 angle0 = " + gyroMetric.latestAngle + " res = " + isHardBrake);
        }
        return isHardBrake;
    }

    /**
     * A true condition restarts the count and a false one adds to it. When the count reaches the
     * threshold, state goes back to 0 and the method returns true. Example with UNSTEADY (6): five
     * failures, one success, then six failures return true on the sixth. The equality test is
     * enough because the counter is reset to zero at the moment it matches.
     */
    boolean stateTimedOut(boolean cond, IncarState incarState) {

        if (LogMsg.Mask.Metric14Msg.log) {
            Log.d("Metr14", "getNewState: " + " state = " + state + " cond = " + cond);
        }

        if (cond) {
            sameStateCount = 0;
        } else {
            sameStateCount++;
        }

        int thresh = incarState.getThreshold();

        if (sameStateCount == thresh) {
            state = 0;
            sameStateCount = 0;
            return true;
        }
        return false;
    }

    boolean isVelAnomaly() {
        // Flags a linear velocity over 1.2 that is more than four times angle[0]. Example: 2.0
        // counts as an anomaly when angle[0] is below 0.5.
        if ((velocityMetric.linVelMagn > 1.2) && (velocityMetric.linVelMagn / 4.0 > angleMetric.angle[0])) {
            return true;
        }
        return false;
    }

    public Event processEvent(boolean isMaybeIncar) {
        Event event = Event.AC_IGNORE;

        // A failed or NaN gravity angle returns AC_IGNORE early, which leaves prevGyroGravAngle
        // and sampleCount unchanged.
        if (!calcGyroGrav()) {
            return event;
        }
        if (Double.isNaN(gyroGravAngle)) {
            if (LogMsg.Mask.Metric14Msg.log) {
                Log.d("Metr14", "gyroGrav = NaN");
            }
            return event;
        }

        // Needs two consecutive gravity angles under 20 degrees with a sum under 28, a positive
        // previous angle and a gyro angle over 5. prevGyroGravAngle starts at 0, so the first
        // sample never qualifies.
        cornerCandidate = (gyroGravAngle < 20) && (prevGyroGravAngle > 0) && (prevGyroGravAngle < 20) && (gyroMetric.latestAngle > 5) &&
                (gyroGravAngle + prevGyroGravAngle < 28);

        boolean velAnomally = isVelAnomaly();

        // Checked before the switch in every state. While it holds, state 6 is entered again and
        // its counter reset on each sample, each such sample returns AGF_UNSTEADY, and case 6 runs
        // only on samples that are not super unsteady.
        if (isSuperUnsteady()) {
            event = enterState(6);
        } else {
            switch (state) {
                case 0:
                    // The order of tests sets the priority: hard cornering (only without a
                    // velocity anomaly), then cornering, unsteady, the anomaly, speed changes, and
                    // finally steady.
                    sameStateCount = 0;

                    if (!velAnomally && isHardCornering()) {
                        event = enterState(5);
                        updateDirection();
                    } else if (isCornering()) {
                        event = enterState(4);
                        updateDirection();
                    } else if (isUnsteady()) {
                        event = enterState(1);
                    } else if (velAnomally) {
                        if (LogMsg.Mask.ErrorMsg.log) {
                            Log.d("Metr14", "velAnomally occured");
                        }
                        // Paired with the increment at the end of processEvent, so an anomalous
                        // sample is not counted.
                        sampleCount--;
                    } else if (isHardSpeedChange()) {
                        // The event returned is the direction event rather than the enterState
                        // result. With no direction known, state stays 0 and AC_IGNORE is
                        // returned.
                        event = getAccelDirEvent();
                        if (event != Event.AC_IGNORE) {
                            enterState(3);
                        }
                    } else if (isHardBrake()) {
                        event = enterState(2);
                        getAccelDirEvent();
                    } else if (isChangeInSpeed()) {
                        event = enterState(3);
                        getAccelDirEvent();
                    } else {
                        event = Event.AGF_STEADY;
                        if (!dirSet.isDirSet()) {
                            Event accelDirEvent = getAccelDirEvent();
                            if (accelDirEvent != Event.AC_IGNORE) {
                                if (isHardSpeedChange()) {
                                    event = accelDirEvent;
                                    enterState(3);
                                }
                            }
                        }
                    }

                    // report a steady event only once in a row
                    if (event == Event.AGF_STEADY) {
                        // The break skips updating lastEvent, which stays AGF_STEADY. Any other
                        // outcome, AC_IGNORE included, overwrites it, so the next steady sample is
                        // reported again.
                        if (event == lastEvent) {
                            event = Event.AC_IGNORE;
                            break;
                        }
                    }
                    lastEvent = event;
                    break;

                case 1: // UNSTEADY
                    // Hard cornering takes priority here, and leaving the unsteady state by either
                    // path drops the learned direction.
                    if (isHardCornering()) {
                        event = enterState(5);
                        dirReset();
                    } else {
                        boolean unsteady = isUnsteady();
                        if (stateTimedOut(unsteady, IncarState.UNSTEADY)) {
                            dirReset();
                            break;
                        }
                    }
                    break;

                case 2: // HARDBREAK
                    if (isHardCornering()) {
                        event = enterState(5);
                    } else if (!stateTimedOut(isHardBrake(), IncarState.CHANGE_INSPEED)) {
                        if (!dirSet.checkAccelDir(velocityMetric.linAccelVec)) {
                            event = Event.AGF_NEWLEVEL;
                        }
                        break;
                    }
                    break;

                case 3: // RAPID CHANGE
                    // Here cornering is tested before hard cornering, the reverse of the order in
                    // state 0, and hard braking is taken only while no direction is learned.
                    if (isCornering()) {
                        event = enterState(4);
                        break;
                    } else if (isHardCornering()) {
                        event = enterState(5);
                        break;
                    } else if (!dirSet.isDirSet()) {
                        if (isHardBrake()) {
                            event = enterState(2);
                            break;
                        }
                    }

                    if (!stateTimedOut(isHardSpeedChange() || isChangeInSpeed(), IncarState.CHANGE_INSPEED)) {
                        if (!dirSet.checkAccelDir(velocityMetric.linAccelVec)) {
                            event = Event.AGF_NEWLEVEL;
                        }
                        break;
                    }
                    break;

                case 4: // CORNERING
                    if (isHardCornering()) {
                        event = enterState(5);
                    } else {
                        boolean cornering = isCornering();
                        // AGF_CORNERING_SHORT is reported only when the caller passes
                        // isMaybeIncar, but the timeout counter runs either way.
                        if (isMaybeIncar && cornering) {
                            event = Event.AGF_CORNERING_SHORT;
                        }
                        stateTimedOut(cornering, IncarState.CORNERING);
                    }
                    break;

                case 5: // HARD_CORNERING
                    boolean cond1 = isHardCornering();
                    // The timeout is evaluated before the early break, so the counter advances on
                    // every sample spent in this state.
                    boolean timedOut = stateTimedOut(cond1, IncarState.HARD_CORNERING);

                    if (isMaybeIncar && cond1) {
                        event = Event.AGF_HARD_CORNERING_SHORT;
                        break;
                    }

                    // Without isMaybeIncar, each sample until the timeout reports AGF_NEWLEVEL,
                    // including samples where hard cornering has already stopped.
                    if (!timedOut) {
                        event = Event.AGF_NEWLEVEL;
                    }
                    break;

                case 6: // SUPER UNSTEADY
                    // Leaves after six samples in a row that are neither unsteady nor super
                    // unsteady, and drops the learned direction.
                    if (stateTimedOut(isUnsteady() || isSuperUnsteady(), IncarState.UNSTEADY)) {
                        dirReset();
                    }
                    break;

                default:
                    break;

            }
        }

        if (LogMsg.Mask.Metric14Msg.log) {
            Log.d("Metr14", "process: gyroGravAngle = " + gyroGravAngle +
                    " metr6.velSum = " + velocityMetric.velSum + " metr13.latestAngle = " + gyroMetric.latestAngle +
                    " metr10.latestAngle = " + angleMetric.latestAngle +
                    " event = " + event + " metr13.totalGyroAngle = " + gyroMetric.totalGyroAngle +
                    " metr10.angleSum = " + angleMetric.angleSum +
                    " state = " + state);
        }

        // Only samples that passed the gravity checks update the previous angle and the sample
        // count.
        prevGyroGravAngle = gyroGravAngle;
        sampleCount++;
        return event;
    }

    /**
     * Sets the shared state, restarts its timeout count and returns the event that announces the
     * entry. States 1 and 6 both announce AGF_UNSTEADY, and any number outside 1 to 6 gives
     * AC_IGNORE.
     */
    private Event enterState(int newState) {
        state = newState;
        sameStateCount = 0;

        Event evt = Event.AC_IGNORE;

        if (newState == 4) {
            evt = Event.AGF_CORNERING;
        } else if (newState == 1) {
            evt = Event.AGF_UNSTEADY;
        } else if (newState == 6) {
            evt = Event.AGF_UNSTEADY;
        } else if (newState == 2) {
            evt = Event.AGF_HARDBBRAKE;
        } else if (newState == 3) {
            evt = Event.AGF_RAPIDCHANGEINSPEED;
        } else if (newState == 5) {
            evt = Event.AGF_HARD_CORNERING;
        }

        return evt;
    }

    // angle in degrees between the gyro axis and the low-pass filtered gravity vector
    public boolean calcGyroGrav() {

        // gyroGravRad holds radians. The field gyroGravAngle receives degrees below.
        double cosAngle, angle, gyroGravRad, gyroMagn;
        double alpha;

        if (angleMetric.lastVec == null)
            return false;

        double[] cGyro = gyroMetric.gyroVector;
        Vector3 gravVector = angleMetric.lastVec;
        if (Double.isNaN(angleMetric.lastVec.getMagnitude())) {
            return false;
        }

        // Exponential filter: each sample moves the filtered gravity 5 percent toward the new
        // reading. Example: a filtered x of 9.0 and a reading of 10.0 give 9.05.
        alpha = 0.95;

        if (gravInitialized == false) {
            gravInitialized = true;
            lpGravVector[0] = gravVector.x;
            lpGravVector[1] = gravVector.y;
            lpGravVector[2] = gravVector.z;
            prevLpGravVector[0] = gravVector.x;
            prevLpGravVector[1] = gravVector.y;
            prevLpGravVector[2] = gravVector.z;
        }
        else {
            lpGravVector[0] = (prevLpGravVector[0] * alpha + (1 - alpha) * gravVector.x);
            lpGravVector[1] = (prevLpGravVector[1] * alpha + (1 - alpha) * gravVector.y);
            lpGravVector[2] = (prevLpGravVector[2] * alpha + (1 - alpha) * gravVector.z);
        }

        lpGravVector[3] = Math.sqrt(lpGravVector[0] * lpGravVector[0] +
                lpGravVector[1] * lpGravVector[1] +
                lpGravVector[2] * lpGravVector[2]);

        if (Double.isNaN(lpGravVector[3])) {
            return false;
        }

        prevLpGravVector[0] = lpGravVector[0];
        prevLpGravVector[1] = lpGravVector[1];
        prevLpGravVector[2] = lpGravVector[2];


        gyroMagn = Math.sqrt(cGyro[1] * cGyro[1] + cGyro[2] * cGyro[2] + cGyro[3] * cGyro[3]);

        // A zero gyro magnitude makes this 0/0, which is NaN, and so does a rounding result above
        // 1 after acos; the NaN check below catches both.
        cosAngle = ((cGyro[1] * lpGravVector[0] + cGyro[2] * lpGravVector[1] + cGyro[3] * lpGravVector[2])
                / (gyroMagn * lpGravVector[3]) );

        // Taking the absolute value folds the result into 0 to 90 degrees, so an axis along
        // gravity and one against it both give 0. Example: a cosine of 0.5 gives 60 degrees.
        cosAngle = Math.abs(cosAngle);

        gyroGravRad = Math.acos(cosAngle);

        angle = gyroGravRad / Math.PI * 180;

        this.gyroGravAngle = angle;


        if (Double.isNaN(this.gyroGravAngle)) {
            return false;
        }

        if (LogMsg.Mask.Metric14Msg.log) {
            Log.d("Metr14", "calcGyroGrav cosAngle = " + cosAngle + " gyroMagn = " + gyroMagn +
                    " lpGravVector Magn = " + lpGravVector[3]
                    + " gyroGravAngle = " + this.gyroGravAngle + " metr13.latestAngle = " + gyroMetric.latestAngle +
                    " metr10.latestAngle = " + angleMetric.latestAngle + " metr6.vel = " + velocityMetric.linVelMagn);
        }
        return true;
    }

    public enum VelLevel {LOW, MODERATE, HIGH, NONE}
}
