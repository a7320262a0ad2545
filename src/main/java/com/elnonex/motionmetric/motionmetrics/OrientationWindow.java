/*
 * Keeps a circular window of three-axis acceleration samples, with gravity removed using the last
 * pitch and roll, together with running per-axis sums over the window. setOrientation stores the
 * angles, placeNormalizedValues subtracts gravity and stores one sample through addSample, and
 * calcEvent reports maybe-moving-in-car when the summed vector is large.
 */
package com.elnonex.motionmetric.motionmetrics;

import android.hardware.SensorManager;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.motioncommon.Event;

/**
 * An array of values that are populated, translated (normalized) to the level plane orientation.
 */
public class OrientationWindow {



    private double[] xHistory;    // pitch
    private double[] yHistory;    // roll
    private double[] zHistory;    // yaw
    int minWindowLength = 500;
    int windowLength;

    int defaultStep = 2;

    /**
     * Running sums of each history array, updated incrementally so calcEvent needs no pass over
     * the window.
     */
    private double sumX = 0;
    private double sumY = 0;
    private double sumZ = 0;
    int windowPtr;
    private int lastPtr;
    private double pitch = 0;
    private double roll = 0;

    public OrientationWindow(int windowLength) {
        // Lengths under 500 are raised to 500.
        if (windowLength < minWindowLength) windowLength = minWindowLength;
        this.windowLength = windowLength;

        this.xHistory = new double[windowLength];
        this.yHistory = new double[windowLength];
        this.zHistory = new double[windowLength];

        for (int i = 0; i < windowLength; i++) {
            xHistory[i] = yHistory[i] = zHistory[i] = 0.0;
        }
        windowPtr = lastPtr = 0;
    }

    public void resetAccelValues() {
        // Rewinds to the last written slot and overwrites it with a resting sample of (0, 0, g),
        // so the sums replace that sample instead of gaining one.
        windowPtr = lastPtr;
        addSample(0, 0, SensorManager.GRAVITY_EARTH);
    }

    public void setOrientation(final float[] orientationValues) {
        pitch = orientationValues[1];
        roll = orientationValues[2];
    }

    public Event calcEvent(Event in_event) {
        Event e = in_event;
        // check sums and determine if "moving in car"

        double sum_normal = 100;
        // Sum magnitude divided by 100; a summed vector of length 250 gives 2.5 and marks maybe
        // moving.
        double sum_level = Math.sqrt((sumX * sumX + sumZ * sumZ + sumY * sumY)) / sum_normal;
        if (sum_level > 2.0) {
            e = Event.AC_MAYBE_MOVING_INCAR;
        }
        return e;

    }


    /**
     * Pitch and roll are taken in degrees. Sensor axis 2 feeds x, and ye and ze are stored in the
     * z and y slots respectively.
     */
    public void placeNormalizedValues(final float[] a) {
        // remove gravity using pitch and roll
        double xe = a[2] - SensorManager.GRAVITY_EARTH * Math.cos(pitch * Math.PI /180) * Math.cos(roll * Math.PI /180);
        double ye = a[1] - (-SensorManager.GRAVITY_EARTH) * Math.sin(pitch * Math.PI /180);
        double ze = a[0] - SensorManager.GRAVITY_EARTH * Math.cos(pitch * Math.PI /180) * Math.sin(roll * Math.PI /180);
        addSample(xe, ze, ye);
    }







    private void addSample(final double x, final double y, final double z) {
        // The slot's old value is removed before it is overwritten, so the sums cover exactly the
        // window contents.
        sumX -= xHistory[this.windowPtr];
        sumY -= yHistory[this.windowPtr];
        sumZ -= zHistory[this.windowPtr];

        xHistory[this.windowPtr] = x;
        yHistory[this.windowPtr] = y;
        zHistory[this.windowPtr] = z;

        sumX += xHistory[this.windowPtr];
        sumY += yHistory[this.windowPtr];
        sumZ += zHistory[this.windowPtr];

        lastPtr = windowPtr;
        windowPtr = wrapPtr(++windowPtr);
    }


    /**
     *
     * @param backSteps
     * @return go this many pointers back
     */
    public int goBack(int backSteps) {
        // Wraps only once: pointer 3, 5 steps back and length 500 give 498; a backSteps value
        // above windowLength stays negative.
        int lp = windowPtr - backSteps;
        if (lp < 0) lp += windowLength;
        return lp;
    }

    private int wrapPtr(int p) {
        if (p < 0) return windowLength - 1;
        else if (p >= windowLength) return 0;
        else return p;
    }

    /**
     *
     * @return how large is the window
     */
    public int getWindowLength() {
        return windowLength;
    }

    /**
     * @return the actual pointer
     */
    public int getWindowPtr() {
        return windowPtr;
    }

    public void close() {
    }
}
