/*
 * Four mutable thresholds in m/s, rising from 1.0 to 2.5, that callers may retune at run time.
 */
package com.elnonex.commonlib.scoring;

/**
 * Metr14's thresholds on the velocity change of the last two windows (Metr6.velSum), in m/s.
 */
public class ScoringLevel {
    public static double m14rapidChangeMin = 1.0;
    public static double m14forwardSpeedChangeMin = 1.5;
    public static double m14hardCorneringMin = 2.0;
    public static double m14hardBrakeMin = 2.5;
}
