package com.elnonex.motionmetric.motionmetrics;

import mivevik.Vector3;

/**
 *  RepVec (RR) --> Repeated Vector :
 *      function:
 *            : gets activated when velocity over a critical threshold
 *            : applies vector summation over time
 *            : detects when angle remains the same ( or reverses )
 *            : keeps track of run lengths
 *            : keeps track of bounces
 *            : attempt to provide feedback that the linear accel vector is stable enough over time
 */
public class RepVec {

    private Metr6 owner;
    private Vector3 vector;
    public double velThreshold;
    private float scaleFactor;
    private boolean firstSample = true;
    private double angleTolerance;
    private double bounceLimit;
    private int bounceCount;
    private int bounceRun;
    private boolean inBounce;
    private int vecCount;
    /**
     * Metr6 treats a vecCount at or above this value as a stable direction.
     */
    public static final int REPVEC_WITH_RATIO_MINCOUNT = 3;

    public double angle;

    public RepVec(Metr6 owner) {
        this.owner = owner;
        this.velThreshold = 0.1;
        this.scaleFactor = 1; // default no scale factor
        this.angleTolerance = 17.0;
        this.bounceLimit = 50; // is currently not used

        this.vector = new Vector3();

        reset();
    }

    /**
     * A window whose owner linVelMagn is below velThreshold (0.1) resets the run. The first vector
     * after a reset only seeds the sum, so vecCount is 1 after the second vector.
     */
    void addVector(Vector3 vector) {
        if (owner.linVelMagn < velThreshold) {
            reset();
            return;
        }

        if (firstSample) {
            firstSample = false;
            this.vector.copyFrom(vector);
            return;
        }

        angle = Vector3.angleBetween(vector, this.vector);
        vecCount++;

        // An angle within 17 degrees counts as the same direction.
        if (angle < angleTolerance) { // same direction
            this.vector.add(vector); // adding vector
            if (this.inBounce) { // was in a bounce sequence
                bounceRun++;
            } else { // normal alignment
                inBounce = false;
            }
        }
        else if (angle > (180 - angleTolerance) && angle < (180 + angleTolerance)) { // reversal within tolerance
            // The reversed vector is subtracted, so it adds along the stored direction. Angles
            // from 163 to 197 degrees count as bounces.
            this.vector.subtract(vector);
            if (!this.inBounce) { // was not in a bounce sequence
                bounceRun++;
            }
            this.inBounce = true;
            this.bounceCount++;
        } else {
            // Any other angle starts a new run from this vector with a count of 1, not 0.
            restartWith(vector);
        }
    }

    private void restartWith(Vector3 vector) {
        this.vector.copyFrom(vector);
        this.vecCount = 1;
        this.bounceCount = 0;
        this.bounceRun = 0;
        this.inBounce = false;
    }

    /**
     * Returns the internal vector, not a copy, so changes by the caller alter the run.
     */
    public Vector3 getVector() {
        return vector;
    }

    public int getVecCount() {
        return vecCount;
    }

    public int getBounceCount() {
        return bounceCount;
    }

    public void reset() {
        this.firstSample = true;
        this.vector.reset();
        this.vecCount = 0;
        this.bounceCount = 0;
        this.bounceRun = 0;
        this.inBounce = false;
    }
}
