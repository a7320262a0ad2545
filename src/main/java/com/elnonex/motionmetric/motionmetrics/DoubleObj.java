/*
 * Mutable holder for one double value.
 */
package com.elnonex.motionmetric.motionmetrics;

public class DoubleObj {

    public double val;
}
