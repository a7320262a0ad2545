/*
 * Integrates gyroscope samples into a rotation quaternion per window and reports the window's
 * rotation angle and the variance of the angular speed. collectSamples turns each sample's rate
 * and time step into a small rotation and multiplies it into quaternion, while summing speed and
 * speed squared. After triggerWinEnd, process converts the quaternion to an angle and stores it in
 * the current slider record. Once sliderQ is full, it also sets totalGyroAngle and the angles[]
 * inherited from Metr11, and returns GR_CHANGED.
 */
package com.elnonex.motionmetric.motionmetrics;

import android.util.Log;

import com.elnonex.commonlib.utils.ArrayQueue;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.motioncommon.Event;
import com.elnonex.motioncommon.android.SDCardCSV.StorageCard;
import com.elnonex.motioncommon.android.SensorData;

public class Metr13 extends Metr11 {
    private float lastMagnitude;
    /**
     * Metr13's own queue; it shadows the one Metr11 creates, and its records use five values, with
     * the angle in index 4.
     */
    public ArrayQueue<Slider> sliderQ;
    private int valueCount;
    private final float radToDeg = (float) (180.0 / Math.PI);
    private long lastTimestamp;
    private int pendingCount;
    Event event;
    public double latestVar;
    /**
     * Read by DirSet as a gate on direction detection.
     */
    public double totalGyroAngle; // used after a slider has been filled
    private float[] quaternion;
    private final float[] deltaQuat = new float[4];
    private double[] curValues;
    double[] gyroVector;
    private double sumSq, mean, sumValue;
    private int sampleCount;

    private StorageCard csvCard;
    private StorageCard.StMode writeMode;
    public volatile double latestAngle;

    public Metr13(StorageCard csvCard, StorageCard.StMode writeMode,float gAvg) {
        super(csvCard, writeMode);
        this.csvCard = csvCard;
        this.writeMode = writeMode;
        quaternion = new float[4];

        sliderQ = new ArrayQueue(Slider[].class, Slider.class, 3);

        valueCount = 5;
        // reset must run after quaternion and sliderQ exist, because startNewSlider sets the
        // quaternion back to identity.
        reset();
    }

    private void resetQuaternion() { // reset
        quaternion[0] = 1;
        quaternion[1] = 0;
        quaternion[2] = 0;
        quaternion[3] = 0;
    }

    private void startNewSlider() {

        curValues = sliderQ.getNextObj().values;
        for (int m11x = 0; m11x < valueCount; m11x++)
            curValues[m11x] = 0;

        resetQuaternion();
    }

    public void collectSamples(SensorData sensorData) {
        if ( ! isRunning())
            return;

        // The first sample after reset only seeds the timestamp, since no time step exists yet.
        if ( lastTimestamp == 0) {
            lastTimestamp = sensorData.eventTimestamp;
            return;
        }
        // Timestamps 20,000,000 ns apart give dT = 0.02 s.
        final float dT = (sensorData.eventTimestamp - lastTimestamp) * (1.0f / 1e9f); // convert timestamp from nanoseconds to seconds
        lastTimestamp = sensorData.eventTimestamp;
        float rotX = sensorData.values[0];
        float rotY = sensorData.values[1];
        float rotZ = sensorData.values[2];

        lastMagnitude = (float) Math.sqrt(rotX*rotX + rotY*rotY + rotZ*rotZ);
        // Near-zero rates are left unnormalized; the rotation they add is tiny anyway.
        if (lastMagnitude > 0.001f) {
            rotX /= lastMagnitude;
            rotY /= lastMagnitude;
            rotZ /= lastMagnitude;
        }

        // Integrate around this axis with the angular speed by the time step
        // in order to get a delta rotation from this sample over the time step,
        // expressed as a quaternion.
        final float thetaOverTwo = dT * lastMagnitude / 2.0f;

        final float sinThetaOverTwo = (float) Math.sin(thetaOverTwo);
        final float cosThetaOverTwo = (float) Math.cos(thetaOverTwo);
        deltaQuat[0] = cosThetaOverTwo;
        deltaQuat[1] = sinThetaOverTwo * rotX;
        deltaQuat[2] = sinThetaOverTwo * rotY;
        deltaQuat[3] = sinThetaOverTwo * rotZ;

        // Folds this sample's rotation into the window quaternion, which startNewSlider sets back
        // to identity; each product takes the old components.
        final float q0 = deltaQuat[0] * quaternion[0] - deltaQuat[1] * quaternion[1]
                - deltaQuat[2] * quaternion[2] - deltaQuat[3] * quaternion[3];
        final float q1 = deltaQuat[0] * quaternion[1] + deltaQuat[1] * quaternion[0]
                + deltaQuat[2] * quaternion[3] - deltaQuat[3] * quaternion[2];
        final float q2 = deltaQuat[0] * quaternion[2] - deltaQuat[1] * quaternion[3]
                + deltaQuat[2] * quaternion[0] + deltaQuat[3] * quaternion[1];
        final float q3 = deltaQuat[0] * quaternion[3] + deltaQuat[1] * quaternion[2]
                - deltaQuat[2] * quaternion[1] + deltaQuat[3] * quaternion[0];
        quaternion[0] = q0;
        quaternion[1] = q1;
        quaternion[2] = q2;
        quaternion[3] = q3;

        --pendingCount;

        // Sums of speed and squared speed feed the variance computed in process.
        sumValue += lastMagnitude;
        sumSq += (lastMagnitude * lastMagnitude);

         sampleCount++;
    }


    public Event process() {
        event = Event.AC_IGNORE;
        if (!isRunning())
            return event;

        if( ! isWinEndTriggered())
            return event;

        mean = sumValue / sampleCount;
        // Sample variance: magnitudes 1, 2 and 3 give sum 6, sumSq 14 and mean 2, so (14 - 12) / 2
        // = 1; at least two samples are needed for a finite result.
        latestVar = (sumSq - sampleCount * mean * mean) / (sampleCount - 1);

        if (LogMsg.Mask.Metric11Msg.log)
           Log.i("Metr13", "latestVar = "+ latestVar + " tail = " + sampleCount
               + " totalSum = " + sumValue + " latestMean = " + mean
               + " isRunning = " + this.isRunning());

        sampleCount = 0;
        sumValue = 0;
        sumSq = 0;

        curValues[0] = quaternion[0];
        curValues[1] = quaternion[1];
        curValues[2] = quaternion[2];
        curValues[3] = quaternion[3];
        // Rotation angle from the scalar part, e.g. q0 = 0.5 gives acos of 60 degrees, times 2 =
        // 120 degrees.
        latestAngle = curValues[4] = (2 * Math.acos(curValues[0]) * radToDeg);
        if (LogMsg.Mask.Metric11Msg.log)
           Log.i("Metr13", "angle = " + curValues[4] + " angle cos = " + curValues[0] + " latestAngle = " + latestAngle);
        if (csvCard != null) csvCard.writeKey("Metric13 writeMode timestamp angle", writeMode, new double[]{curValues[4]});

        // Until the queue fills, each window just opens a new record with an identity quaternion.
        if( sliderQ.isNotFull()) {
            startNewSlider();
            return event;
        }
        this .isWinCompleted = true;

        event = Event.GR_CHANGED;
        // Adds the current window's angle to the one stored in record 1 of sliderQ.
        totalGyroAngle = sliderQ.get(1).values[4] + curValues[4];
        angles[0] = curValues[4];
        angles[1] = totalGyroAngle;
        // Keeps a reference to this window's values array, not a copy.
        gyroVector = curValues;
        sliderQ.dequeue();
        startNewSlider();
        return event;
    }

    @Override
    void reset() {
        // Clears lastTimestamp so the next sample only restarts timing; totalGyroAngle and
        // angles[] keep their values.
        lastTimestamp = 0;
        sliderQ.makeEmpty();
        startNewSlider();
        sampleCount = 0;
        sumValue = 0 ;
        sumSq = 0;
    }

    @Override
    public void triggerWinEnd() {this.setWinEndTrigger();}

    public void start( int m10winLen, int m11sliderLen) {
        // The reset after begin drops any partial window, and its arguments are not used.
        this.begin();
        this.reset();
    }

    public void stop(int mode) {
        if (!isRunning())
            return;
        if ( mode == RESET_ON)
            reset();
        this.end();
    }
}
