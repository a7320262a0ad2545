/*
 * Holds one process-wide flag; isExperimintalProc simply reads it.
 */
package com.elnonex.commonlib.appmanagement;

public class Conf {
    /** Turns on the experimental processing, such as Metr6's direction trace. */
    public static boolean experimintalProc = false;

    public static boolean isExperimintalProc() {
        return experimintalProc;
    }
}
