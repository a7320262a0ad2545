/*
 * Keeps a queue of recent acceleration samples and their vector sum, and classifies each new
 * sample as SIMILAR, OPPOSITE or UNDEFINED by its angle in degrees to that sum. update drives it:
 * the first sample is taken only once timeNow reaches velocityThreshold, and later similar samples
 * are added while accelDir is NOT_ESTABLISHED. addSamples keeps runningSum equal to the sum of the
 * queued samples by subtracting whatever it dequeues.
 */
package mivevik;

import com.elnonex.commonlib.utils.ArrayQueue;
import com.elnonex.motioncommon.serviceMotion.Config;
import com.elnonex.motionmetric.motionmetrics.DirSet;

/** Keeps a running sum of recent acceleration samples and classifies new
 * samples by their angle to that sum.
 */
public class DirectionDetector {
	private Vector3 runningSum;
	public ArrayQueue<Vector3> queue;
	public DirSet.AccelDir accelDir = DirSet.AccelDir.NOT_ESTABLISHED;
	private int startDirCheck = Config.dsStartDirCheck;
	private int startStrictDelta = Config.dsStartStrictDelta;
	public double velocityThreshold;
	private double samplePeriod;
	private double lastTime;
	public static enum Relation {OPPOSITE, SIMILAR, UNDEFINED};
	public double angle;

	public DirectionDetector(double msPeriod) {
		queue = new ArrayQueue<Vector3>(Vector3[].class, Vector3.class, 
				2 * (startDirCheck + startStrictDelta));
		velocityThreshold = msPeriod * Config.dsInitVelFactor;
		samplePeriod = msPeriod;
		lastTime = msPeriod;
		runningSum = new Vector3();
	}
	

	public Relation update(Vector3 sample, double timeNow) {
		Relation relation = Relation.UNDEFINED;
		angle = 0;
		if (queue.isEmpty()) {
			// velocityThreshold is msPeriod times a config factor.
			if (timeNow < velocityThreshold) {
				relation = Relation.UNDEFINED;
			}
			else {
				/* in case time expired rather than count */
				addSamples(sample, timeNow);
				relation = Relation.SIMILAR;
			}
		}
		else if ((relation = classify(sample)) == Relation.SIMILAR) {
			if (accelDir == DirSet.AccelDir.NOT_ESTABLISHED) {
				addSamples(sample, timeNow);
			}
		}
		return relation;
	}
	
	public Relation classify(Vector3 sample) {
		Relation relation = Relation.UNDEFINED;
		angle = computeAngle(sample);
		int angleDelta;
		// computeAngle returns 0 until the queue holds more than startStrictDelta samples, so
		// early samples read SIMILAR whenever the delta is positive.
		if (queue.currentSize < startStrictDelta) {
			angleDelta = Config.dsInitAngleDelta;
		}
		else {
			angleDelta = Config.dsAngleDelta;
		}
		if (angle < angleDelta) {
			relation = Relation.SIMILAR;
		} else if (angle > (180 - angleDelta) && 
			   angle < (180 + angleDelta) ) {
			relation  = Relation.OPPOSITE;
		}
		return relation;
	}


	public double computeAngle(Vector3 sample) {
		double angle = 0;
		if (queue.currentSize > startStrictDelta) {
			angle = Vector3.angleBetween(sample, runningSum);
		}
		return angle;
	}
	
	public Vector3 getLastSample() {
		return runningSum;
	}

	/** 
	 * Adds the sample once for every full sample period elapsed, at least once.
	 */
	void addSamples(Vector3 sample, double timeNow) {
		// For example, with lastTime 10, timeNow 35 and samplePeriod 10, delta is 25 and the
		// sample is added twice; delta is truncated to a whole number before dividing.
		int delta = (int) (timeNow - lastTime);
		int newFullSamples = (int) (delta / samplePeriod);
		if (newFullSamples <= 0) {
			newFullSamples = 1;
		}
		for (int t = 0; t < newFullSamples; t++) {
			if (!queue.isNotFull()) {
				/* queue is full: drop the oldest sample from the running sum */
				Vector3 oldSample = queue.dequeue();
				runningSum.subtract(oldSample);
			}
			Vector3 next = queue.getNextObj();
			next.copyFrom(sample);
			runningSum.add(next);
		}
		lastTime = timeNow;
	}


	public boolean hasEnoughSamples() {
		// Strictly more than startDirCheck queued samples are required.
		if (queue.currentSize > startDirCheck) {
			return true;
		}
		else {
			return false;
		}
	}


	public void reset() {
		accelDir = DirSet.AccelDir.NOT_ESTABLISHED;
		runningSum.reset();
		queue.makeEmpty();
	}
}
