/*
 * Holds every metric setting as a public static field, so a value written anywhere is seen by all
 * metrics in the process until it is written again. Booleans switch features on and off, ints
 * count samples or windows, and floats and doubles are thresholds in the units above.
 */
package com.elnonex.motioncommon.serviceMotion;

import android.content.SharedPreferences;

/**
 * The metrics' settings. Units: m/s² for accelerations (their variances in (m/s²)²), m/s for
 * velocity changes, degrees for angles, samples for counts.
 */
public class Config {
    public static boolean STAND_ALONE_METRIC = false;
    /**
     * MotionExample prints SensorData's coefficients only once this is true.
     */
    public static boolean calibrated = false;
    public static boolean dirSetEnabled = true;
    public static boolean dsIsResetSets = false;
    /** Keeps the linear-acceleration filter at the period last given instead of the measured one. */
    public static boolean fixedParams = false;
    public static boolean isCheckUpdateDirTest = false;
    /** Metr6 takes each sample's time step from the timestamps instead of the average rate. */
    public static boolean m6CalcDeltaFeature = true;
    /** BumpsMon looks for the period in the magnitude rather than in z. */
    public static boolean m8UseMagn = true;
    /** The platform's linear acceleration is fed, so raw accelerometer samples are dropped. */
    public static boolean platformLinEnabled = false;
    public static boolean useWaveletForTexting = false;

    /** Samples the raw acceleration is held back against the low-pass filter's lag. */
    public static int delaySampleCnt = 10;
    /**
     * In degrees, like every angle here.
     */
    public static int dsAngleDelta = 30;
    public static int dsInitAngleDelta = 45;
    /**
     * In samples; DrivingTest's bounce check relies on this being 5.
     */
    public static int dsBounceCnt = 5;
    public static int dsErrorCount = 5;
    public static int dsMaxVectorCount = 50;
    public static int dsStartDirCheck = 5;
    public static int dsStartStrictDelta = 3;
    public static int m10winLen = 100;
    /** Metr6's window in units of 10 ms, as its stationary gap rule reads it. */
    public static int m6winLen = 100;
    /** Samples in one calibration window. */
    public static int m9winLen = 100;
    /** Consecutive quiet stand-alone Var windows before calcMinVarStat learns the thresholds. */
    public static int maxStatCount = 10;
    public static int minIdenticalEventCnt = 3;
    public static int rowCnt = 8;
    public static int varWindowCnt = 5;

    /** Cut-off in Hz of the low-pass filter that takes gravity out of the acceleration. */
    public static float freqCutoff = 0.2f;
    public static float max_ac_sb_notmoving = 0.02f;
    public static float minVarMoving = 0.05f;
    /** Negative: learn it from quiet windows. */
    public static float minVarStat = -1f;
    /**
     * Variances in (m/s²)²; this one lies below varNotMovingMaybeInCar's 0.0067.
     */
    public static float varNotMovingInCar = 0.004f;
    public static float varNotMovingMaybeInCar = 0.0067f;

    public static double dsAngleBetweenSets = 150;
    public static double dsGyroGravAngleThreshold = 30;
    /**
     * Evaluates to about 1.667 and is kept as a quotient.
     */
    public static double dsInitVelFactor = 0.3 / 0.18;
    public static double dsOutlierThreshold = 45;
    public static double dsVelFactor = 2;
    public static double m10angle0 = 10;
    public static double m10angle1 = 15;
    public static double m10phoneRotated = 10;
    public static double m11angle0 = 10;
    public static double m11angle1 = 15;
    public static double m13totalGyroAngleThreshold = 10;
    public static double m14totalGyroAngleMin = 10;
    public static double m6ratio = 0.5;
    /** BumpsMon's bounds on a regular sample interval, as multiples of the mean one. */
    public static double m8DiffMax = 1.5;
    /**
     * With a 10 ms mean interval, the two bounds make gaps from 5 ms to 15 ms count as regular.
     */
    public static double m8DiffMin = 0.5;
    /** Largest amplitude variance of a calibration window that counts as quiet. */
    public static double m9var = 0.005;
    public static double speedChangeThreshold = 2.0;

    /** Set by the caller from its Context; Var.calcMinVarStat stores the learnt thresholds here. */
    public static SharedPreferences debugSettings;

    public static void setCalibrated(boolean calibrated) {
        Config.calibrated = calibrated;
    }
}
