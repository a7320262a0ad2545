/*
 * Decides whether motion along a tangent is forward or backward by keeping two DirectionDetector
 * clusters, setA and setB, one of which is active at a time. getAccelDir feeds the active set each
 * tangent once the velocity and gyro gates pass. It switches to the other set when the tangent is
 * opposite, unless that happens within bounceLimit samples of the last match. checkUpdateDir sums
 * non-outlier tangents into prevTangent, and checkBounce uses that sum to label the nearer set
 * FORWARD and the other BACKWARD once the sets lie far apart. reset clears both sets and the
 * bounce state, and repeated switch errors also call it.
 */
package com.elnonex.motionmetric.motionmetrics;

import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.motioncommon.serviceMotion.Config;

import mivevik.DirectionDetector;
import mivevik.Vector3;

public class DirSet {
    /**
     * metr13 and metr14 gate getAccelDir, and metr14 supplies the sample counter; metr6 is read
     * only for logging.
     */
    private Metr6 metr6;
    private Metr13 metr13;
    private Metr14 metr14;
    /**
     * Minimum velocity for getAccelDir to do anything: 0.3 times Config.dsVelFactor, so a factor
     * of 2 gives 0.6.
     */
    public double dirVelThreshold;
    private  double baseThreshold;
    private DirectionDetector setA, setB;
    private DirectionDetector activeSet;
    private int bounceCountA = 0, bounceCountB= 0;
    private int errorCount;
    /**
     * prevTangent is the running sum of non-outlier tangents since the last clearBounce; yAxis is
     * a fixed unit y vector used only for logged angles.
     */
    private Vector3 prevTangent, yAxis;
    public static  double INIT_DIR_VEL_FACTOR = 0.3/0.18;
    /**
     * metr14.sampleCount at the last match or set switch; bounce timing is measured from it.
     */
    private long lastWinCnt;
    private boolean bounced;
    private int bounceLimit;
    public enum AccelDir {NOT_ESTABLISHED, FORWARD, BACKWARD};


    public DirSet( Metr6 m6, Metr13 m13, Metr14 m14) {
        baseThreshold =  0.3;
        dirVelThreshold = baseThreshold * Config.dsVelFactor;
        setA = new DirectionDetector( baseThreshold);
        setB = new DirectionDetector( baseThreshold);

        metr6 = m6;
        metr13 = m13;
        metr14 = m14;

        yAxis = new Vector3();
        yAxis.set( 0,1,0);
        prevTangent = new Vector3();
        baseThreshold = 0.3;
        dirVelThreshold = baseThreshold * Config.dsVelFactor;
        activeSet = setA;
        // While this is 0 the "samplesSince < bounceLimit" test in determine never blocks a switch;
        // checkBounce raises it to dsBounceCnt once the sets are labelled.
        bounceLimit = 0; // allowed immediately
        errorCount = 0;
        bounced = false;
    }

    /**
     * Only asks the active set to classify; unlike getAccelDir it does not call update.
     */
    boolean checkAccelDir( Vector3 tangent) {
        if (activeSet.classify( tangent) == DirectionDetector.Relation.OPPOSITE)
            return true;
        return false;
    }

    /**
     * checkBounce labels both sets in the same step, so setA's label stands for both.
     */
    boolean isDirSet() {
        if ( setA.accelDir == AccelDir.NOT_ESTABLISHED)
            return false;
        return true;
    }

    /**
     * Returns the active set's label, or NOT_ESTABLISHED when the gates fail, the relation is
     * undefined, a switch is refused or the switched-to set does not agree.
     */
    AccelDir getAccelDir( double vel, Vector3 tangent) {
       boolean aset = false;

        // Requires enough speed, under 3 of accumulated gyro angle from metr13, and a gravity
        // angle from metr14 at or above its threshold.
        if ( vel < dirVelThreshold  || metr13.totalGyroAngle >= 3 || metr14.gyroGravAngle < Config.dsGyroGravAngleThreshold)
            return AccelDir.NOT_ESTABLISHED;

        DirectionDetector.Relation r = activeSet.update( tangent, vel);

         switch ( r) {
           case UNDEFINED:
              return AccelDir.NOT_ESTABLISHED;
           case SIMILAR:
                aset = activeSet == setA; // update set being used
                // Restarting the bounce clock on every match means a reversal is measured from the
                // last agreeing sample.
                lastWinCnt = metr14.sampleCount;
                bounced = false;

                break;
           case OPPOSITE:
                // With bounceLimit 10, lastWinCnt 100 and sampleCount 105, samplesSince is 5, so
                // the switch is refused and the active set stays.
                long samplesSince = metr14.sampleCount - lastWinCnt;
                if ( samplesSince < Config.dsBounceCnt)
                  bounced = true;

                if ( samplesSince < bounceLimit) { // don't bother trying if we know it will fail
                   if (LogMsg.Mask.DirSet.log)
                      Log.d( "DirSet", "AllSet bounce metr14.winCnt = " + metr14.sampleCount  + " lastWinCnt = "  + lastWinCnt + " angle = "  + activeSet.angle);
                    return AccelDir.NOT_ESTABLISHED;
                }

                // Once the set switches, the clock restarts so an immediate flip back counts as a
                // bounce.
                activeSet = otherSet( activeSet);
               aset = activeSet == setA; // update set being used
               lastWinCnt = metr14.sampleCount;

                // An unlabelled set that does not answer SIMILAR to the same tangent counts as an
                // error, and more than dsErrorCount errors clear everything.
                if ( activeSet.accelDir == AccelDir.NOT_ESTABLISHED) {
                    r = activeSet.update( tangent, vel);
                    if ( r != DirectionDetector.Relation.SIMILAR) {
                        errorCount++;
                        if (errorCount > Config.dsErrorCount) {
                            reset();
                        }
                        if (LogMsg.Mask.ErrorMsg.log) {
                            Log.d( "DirSet", "Error: opposit direction is undefined set a vec count = " + setA.queue.currentSize
                                    + " set b vec count = " + setB.queue.currentSize + " errorCnt = " + errorCount);
                        }
                        return AccelDir.NOT_ESTABLISHED;
                    }
                }
                break;
        }

        // Labelling is only attempted while the sets still have no direction.
        if (activeSet.accelDir == AccelDir.NOT_ESTABLISHED) {
            checkBounce();
        }

        if (LogMsg.Mask.DirSet.log) {
            if (aset) {
                Log.d("DirSet", "ASET ExitDetermine vel = " + vel + " setAyAngle = " + setA.computeAngle(yAxis)
                        + " accelDir = " + activeSet.accelDir + " angle = " + this.activeSet.angle
                        + " currentSize = " + this.activeSet.queue.currentSize);
            } else {
                Log.d("DirSet", "BSET ExitDetermine vel = " + vel + " setByAngle = " + setB.computeAngle(yAxis)
                        + " accelDir = " + activeSet.accelDir + " angle = " + this.activeSet.angle
                        + " setByAngle = " + setB.computeAngle(yAxis) + " currentSize = " + this.activeSet.queue.currentSize);
            }
            if (LogMsg.Mask.DirSet.log)
                Log.d("DirSet", "AllSet bounce dsBounceCnt = " + bounceLimit + " metr14.winCnt = " + metr14.sampleCount
                        + " lastWinCnt = " + lastWinCnt + " angle = " + this.activeSet.angle);
        }
        return activeSet.accelDir;
    }

    public void reset() {

        setA.reset();
        setB.reset();
        activeSet = setA;
        clearBounce();
        bounceLimit = 0; // allow bouncing immediately
        errorCount = 0;
        // Resyncs the clock so the first samplesSince after a reset counts from now.
        lastWinCnt = metr14.sampleCount;
        bounced = false;
    }

    void clearBounce() {
        bounceCountB = 0;
        bounceCountA = 0;
        prevTangent.reset();
    }

    DirectionDetector otherSet( DirectionDetector cur) {
        if ( cur == setA)
            return setB;
        return setA;
    }

    public void checkUpdateDir( Vector3 tangent) {
        double outlierAngle = 0;

        // An empty sum gives angle 0, so the first tangent after clearBounce is never an outlier.
        if (!prevTangent.hasMagnitude()) outlierAngle = 0;
        else outlierAngle = Vector3.angleBetween( tangent, prevTangent);

        boolean isOutlier;

        if (outlierAngle < Config.dsOutlierThreshold)
            isOutlier = false;
        else
            isOutlier = true;

        if (LogMsg.Mask.DirSet.log) {
            double angleSetA = setA.computeAngle( tangent);
            double angleSetB = setB.computeAngle( tangent);
            double angleBetweenSets = setB.computeAngle( setA.getLastSample());
            Log.d( "DirSet", "checkUpdateDir angleSetA = " + angleSetA + " angleSetB = " + angleSetB +
                    " angleBetweenSets = " + angleBetweenSets + " outlierAngle = " + outlierAngle);
        }
        double yangle = Vector3.angleBetween( tangent, yAxis);

        if (LogMsg.Mask.DirSet.log) {
            Log.d( "DirSet", "yangle yangleProd = " + yangle + " metr13.totalGyroAngle = " + metr13.totalGyroAngle + " metr6.velSum" + metr6.velSum);
        }

        // An outlier throws away the accumulated sum and both hit counters, so labelling starts
        // over from the next tangent.
        if ( isOutlier) {
            clearBounce();
            return;
        }
        prevTangent.incrementModCount(); // start collecting only if not outlier
        prevTangent.add(tangent);

        if (LogMsg.Mask.DirSet.log) {
            double angleSetA = setA.computeAngle(prevTangent);
            double angleSetB = setB.computeAngle(prevTangent);
            Log.d( "DirSet", "checkUpdateDirProd angleSetA = " + angleSetA + " angleSetB = " + angleSetB
                    + " setAyAngle = " + setA.computeAngle(yAxis)
                    + " setByAngle = " + setB.computeAngle(yAxis));
        }
        if (this.checkBounce()) {
            if (LogMsg.Mask.DirSet.log)
                Log.d( "DirSet", "ExitCheckUpdateDir accelDir = " + setA.accelDir);
        }
    }

    /**
     * Returns true only on the call that assigns FORWARD and BACKWARD.
     */
    boolean checkBounce() {
        if( !setA.hasEnoughSamples() || !setB.hasEnoughSamples())
            return false;
        double angleSetA = setA.computeAngle(prevTangent);
        // A zero angle to either set ends the check without labelling.
        if (angleSetA == 0)
            return false;
        double angleSetB = setB.computeAngle(prevTangent);
        if (angleSetB == 0)
            return false;
        double angleBetweenSets = setB.computeAngle( setA.getLastSample());
        boolean ret = false;

        if (LogMsg.Mask.DirSet.log)
            Log.d( "DirSet", "angle between sets = " + angleBetweenSets + "setAmaxCount"
                    + setA.queue.currentSize + "setBmaxCount" + setB.queue.currentSize);

        // In reset-sets mode no labels are assigned; both sets are only cleared once each holds
        // more than dsMaxVectorCount vectors.
        if (Config.dsIsResetSets) {
            if (setA.queue.currentSize > Config.dsMaxVectorCount && setB.queue.currentSize > Config.dsMaxVectorCount)
                reset();
            return false;
        }

        if (angleBetweenSets < Config.dsAngleBetweenSets) // deal only when sets are far apart
            return false;

        // With dsAngleBetweenSets 150, the sets must be at least 150 apart and the summed tangent
        // within 60 of setA.
        if (angleSetA < Config.dsAngleBetweenSets - 90) {
            bounceCountA++;
            // A set needs a second hit before the label is set, and an outlier in between resets
            // the count.
            if (bounceCountA > 1) {
                setB.accelDir = AccelDir.BACKWARD;
                setA.accelDir = AccelDir.FORWARD;
                // From now on a reversal within dsBounceCnt samples is refused.
                bounceLimit = Config.dsBounceCnt;
                ret = true;
            }
        } else if (angleSetB < Config.dsAngleBetweenSets - 90) {
            bounceCountB++;
            if (bounceCountB > 1) {
                setA.accelDir = AccelDir.BACKWARD;
                setB.accelDir = AccelDir.FORWARD;
                bounceLimit = Config.dsBounceCnt;
                ret = true;
            }
        }
        return ret;
    }
}
