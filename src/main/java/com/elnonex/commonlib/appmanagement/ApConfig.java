/*
 * Holds one process-wide switch, off unless a caller sets it.
 */
package com.elnonex.commonlib.appmanagement;

public class ApConfig {
    /** Makes the metrics act as if driving: they keep running and report in-car bands. */
    public static boolean simulateDriving = false;
}
