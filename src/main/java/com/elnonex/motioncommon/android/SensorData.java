/*
 * Carries one sample's sensor type, nanosecond time, axis values and magnitude, along with the
 * process-wide calibration coefficients that setCalib fills.
 */
package com.elnonex.motioncommon.android;

import Jama.Matrix;

/**
 * One sensor sample, as a caller copies it from a SensorEvent.
 */
public class SensorData {
    /** The accelerometer calibration, AccelCalibration's least-squares solution. */
    public static double kX, kY, kZ, bX, bY, bZ;

    /** android.hardware.Sensor.TYPE_... */
    public int type;
    /** nanoseconds */
    public long eventTimestamp;
    /** x, y, z */
    public float[] values;
    /** magnitude of values */
    public float ampl;

    public SensorData(int type, long eventTimestamp, float[] values) {
        this.type = type;
        this.eventTimestamp = eventTimestamp;
        this.values = values;
        // Computed once here, so later edits to values leave ampl unchanged; for example, (0, 0,
        // 9.81) gives 9.81.
        ampl = (float) Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
    }

    /**
     * Takes the 6×1 solution in the order kX, kY, kZ, bX, bY, bZ.
     */
    public static void setCalib(Matrix x) {
        // The matrix needs at least six rows; only column 0 is read.
        kX = x.get(0, 0);
        kY = x.get(1, 0);
        kZ = x.get(2, 0);
        bX = x.get(3, 0);
        bY = x.get(4, 0);
        bZ = x.get(5, 0);
    }
}
