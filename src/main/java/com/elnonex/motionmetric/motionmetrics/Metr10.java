/*
 * Averages sensor vectors over each window and measures the angles between the newest average and
 * the averages of earlier windows. collectSamples adds raw x, y and z values into the current sum.
 * After triggerWinEnd, process divides the sum by its sample count. Once the queue is full,
 * process fills angle[] and angleDiff[], updates latestAngle and angleSum, and drops the oldest
 * average. Metr12 and other callers read angle[] through the threshold predicates; start, stop and
 * reset control a run through PostProc.
 */
package com.elnonex.motionmetric.motionmetrics;

import android.util.Log;

import com.elnonex.commonlib.utils.ArrayQueue;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.motioncommon.Event;
import com.elnonex.motioncommon.android.SDCardCSV.StorageCard;
import com.elnonex.motioncommon.android.SensorData;
import com.elnonex.motioncommon.serviceMotion.Config;

import mivevik.Vector3;

// angles between window-averaged sensor vectors

public class Metr10 extends PostProc {
    /**
     * One slot more than the angle count, e.g. angleLength 3 gives 4 slots: the newest average
     * plus three older ones.
     */
    final int queueSize;
    ArrayQueue<Vector3> vecQueue;
    private StorageCard csvCard ;
    private StorageCard.StMode writeMode;
    public boolean isInitialized = false;
    private Vector3 sum;
    Vector3 lastVec, prevVec;
    /**
     * angle[k] is the angle between the newest average and the one k+1 windows older; reset writes
     * the first three, so angleLength must be at least 3.
     */
    public final double[] angle;
    final double[] angleDiff;
    final int angleLen;
    public double meanMagn;
    private int winLen, prevWinLen, sampleCount;
    Event event;

    public volatile double latestAngle; // used after a slider has been filled
    private double prevLatestAngle = 0 , summedAngles;
    private double longVectorAngle;
    public double angleSum = 0;
    private boolean largeAngleOccurred;

    private void startNewSum() {
        // The running sum is the object handed out by getNextObj, so each finished average stays
        // in its queue slot.
        sum = vecQueue.getNextObj();
        sum.set(0,0,0);
    }

    public void resetIsLargeAngleOccurredFlag() {
        largeAngleOccurred = false;
    }

    /**
     * Both predicates see the reset value of 30 until the first full window, so pickupAngle is
     * true and angleBelowShakeAngle false at start.
     */
    public boolean angleBelowShakeAngle() {
        if ( this.angle[0] < 4 && this.angle[1] < 5)
            return true;
        return false;
    }

    public boolean pickupAngle() {
        if ( this.angle[0] > 13 || this.angle[1] > 18 || angle[2] > 25)
            return true;
        return false;
    }

    public boolean isLargeAngleOccurred() {
        // Latched: once any pickup threshold is exceeded it stays true until
        // resetIsLargeAngleOccurredFlag.
        if (this.pickupAngle()) { // if condition is satisfied once, it's set until it is reset
            largeAngleOccurred = true;
        }
        return largeAngleOccurred;
    }

    public boolean angleAboveThreshold() {
        if ( this.angle[0] > Config.m10angle0 || this.angle[1] > Config.m10angle1)
            return true;
        return false;
    }

    public Metr10(StorageCard csvCard, StorageCard.StMode mode,float gAvg, int angleLength) {
        this.csvCard = csvCard;
        this.writeMode = mode;
        angle = new double[angleLength];
        angleDiff = new double[angleLength];

        final int bufferInc = 1;
        queueSize = (angle.length + 1) * bufferInc;
        vecQueue = new ArrayQueue(Vector3[].class, Vector3.class, queueSize);
        angleLen = angle.length;
        reset();
    }

    public void collectSamples( SensorData sensorData) {
        if (!isRunning())
            return;

        sum.add(sensorData.values[0], sensorData.values[1], sensorData.values[2]);
        ++sampleCount;
    }

    public Event process() {
        event = Event.AC_IGNORE;
        if ( !isRunning())
            return event;

        if( ! isWinEndTriggered())
            return event;

        // Turns the sum into a mean, which assumes at least one sample arrived since the last
        // window end.
        sum.divide( sampleCount); // normalization
        lastVec = sum;
        sampleCount = 0;

        // Until the queue fills, process only stores averages and leaves angle[] at its reset
        // values.
        if ( vecQueue.isNotFull()) { // still collecting samples
            startNewSum();
            return event;
        }
        this.isWinCompleted = true;
        final int bufferInc = 1;
        final int maxQueDepth = queueSize / bufferInc;
        summedAngles = 0.0;

        for ( int qx = 0; qx < maxQueDepth-1; qx++) {
            // qx 0 takes the slot just before the newest, so with 4 slots it reads indexes 2, 1
            // and 0.
            prevVec = vecQueue.get( queueSize-2-qx);
            angle[qx] = Vector3.angleBetween( prevVec, lastVec);

            // find angle between longer vector and shortest vector
            if ( prevVec.getMagnitude() < lastVec.getMagnitude()) { // lastVec is the longer vector
                // Subtracts the angle whose cosine is the magnitude ratio, e.g. magnitudes 1 and 2
                // give acos(0.5) = 60, so an angle of 70 yields 10; -1 marks a shrinking vector.
                angleDiff[qx] = angle[qx] - Math.acos( prevVec.getMagnitude() / lastVec.getMagnitude()) / Math.PI * 180.0;
            } else
                angleDiff[qx] = -1;
        }

        this.isLargeAngleOccurred(); // establishes whether there was a large angle above a threshold
        // Dropping the oldest average keeps the queue one short of full, so the next window end
        // computes angles again.
        vecQueue.dequeue();
        startNewSum();
        latestAngle = angle[0];
        // Sum of the last two angle[0] values; prevLatestAngle is not cleared by reset.
        angleSum = prevLatestAngle + latestAngle;
        prevLatestAngle = latestAngle;

        if (csvCard != null) csvCard.writeKey("Metric10 writeMode timestamp angle0 angle1 winlen sliderlen eventid seqNum", writeMode, new double[]{angle[0], angle[1], winLen});

        if (LogMsg.Mask.Metric10Msg.log)
           Log.d("Metr10", " angle[0] = " + angle[0] + " angle[2] = " + angle[2] + " angleSum = " + angleSum
              + " longVectorAngle = " + longVectorAngle + " summedAngles = " + summedAngles);
        else if (LogMsg.Mask.Metric10Msg.log)
           Log.i("Metr10", " angle[0] = " + angle[0] + " angleDiff[0] = " + angleDiff[0]
              + " angle[1] = " + angle[1] + " angleDiff[1] = " + angleDiff[1]
              + " angleDiff[2] = " + angleDiff[2] + " angleDiff[3] = " + angleDiff[3]
               + " angleSum = " + angleSum);
        return event;
    }

    @Override
    void reset() {
        // Sets 30 into the first three angles and empties the queue, then opens a fresh sum.
        angle[2] = angle[1] = angle[0] = 30;
        isInitialized = false;
        largeAngleOccurred = false;
        vecQueue.makeEmpty();
        prevWinLen = winLen;
        sampleCount = 0;
        summedAngles = 0;
        longVectorAngle = 0;
        lastVec = null;
        startNewSum();
    }

    @Override
    public void triggerWinEnd() {this.setWinEndTrigger();}

    public void start( int winLen, int samplesPerSec) {
        this.winLen = winLen;
        if ( LogMsg.Mask.UnfrequentMsg.log)
            Log.d( "Metr10", "started before begin");
        this.begin();
    }

    public void stop( int mode) {
        if (!isRunning())
            return;
        // RESET_ON also clears the queue and angles; other modes only end the run.
        if ( mode == RESET_ON)
            reset();
        this.end();
    }
}
