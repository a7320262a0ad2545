/*
 * Callback a Timers timer invokes on the main thread, given its id.
 */
package com.elnonex.motioncommon.sputil;

/**
 * What a Timers timer calls when it expires.
 */
public abstract class TimerExpiredProc {
    public abstract void execProc(int timerId);
}
