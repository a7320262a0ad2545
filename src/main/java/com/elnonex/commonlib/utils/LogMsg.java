/*
 * Each Mask constant carries its own mutable log flag, false by default, and setting it applies
 * across the whole process.
 */
package com.elnonex.commonlib.utils;

/**
 * Switches for each part's android.util.Log lines; all off until a caller sets one's log.
 */
public class LogMsg {
    public enum Mask {
        Axes, DirSet, ErrorMsg, Metric1Msg, Metric6Msg, Metric8Msg, Metric9Msg, Metric10Msg, Metric11Msg,
        Metric14Msg, UnfrequentMsg, Wavelets;

        public boolean log;
    }
}
