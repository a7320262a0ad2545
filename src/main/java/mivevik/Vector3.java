package mivevik;

import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;

/**
 * A three-component vector with a lazily computed magnitude.
 */
public class Vector3 {
	public double x = 0;
	public double y = 0;
	public double z = 0;
	/* allow us to lazily compute and remember magnitude */
	private double magnitude = 0;
	private boolean magnitudeValid = false;
	private int modCount; 
	
	/**
	 * Reads only the cached field: false until getMagnitude has computed a non-zero length, and it
	 * keeps that value after later changes until getMagnitude runs again.
	 */
	public boolean hasMagnitude() {
		if (magnitude == 0) {
			return false;
		}
		else {
			return true;
		}
	}
	
	public void reset() {
		x = y = z = 0;
		modCount = 0;
		magnitude = 0;
		magnitudeValid = false;
	}
	
	public void incrementModCount() {
		modCount++;
	}

	/**
	 * Every mutator except copyFrom clears magnitudeValid, so the length is recomputed here on the
	 * next call, e.g. (3, 4, 0) gives 5.
	 */
	public double getMagnitude() {
		if (!magnitudeValid) {
			/* no priming of the pump, so any valid x-component
			 * should lead to a non-zero magnitude
			 */
			magnitude = Math.sqrt(x*x + y*y + z*z);
			magnitudeValid = true;
		}
		return magnitude;
	}
	
	/** 
	 * @param first first vector
	 * @param second second vector
	 * @return angle between the two vectors in degrees
	 */
	public static double angleBetween(Vector3 first, Vector3 second) {
		double dotProduct = first.x * second.x + first.y * second.y +
				first.z * second.z;
		// If either vector has zero length this is 0/0, so cosAngle and the returned angle are
		// NaN.
		double cosAngle = dotProduct / (first.getMagnitude() * second.getMagnitude());
		/* convert radians to degrees */
		double angle = Math.acos(cosAngle) / Math.PI * 180;
		if (LogMsg.Mask.Axes.log) {
			Log.d("Axes", "cosAngle = " + cosAngle + " firstMagn = " +
					first.getMagnitude() + " secondMagn = " + 
					second.getMagnitude() + " angle = " + angle);
		}
		return angle;
	}
	
	public void add(Vector3 that) {
		this.x += that.x;
		this.y += that.y;
		this.z += that.z;
		magnitudeValid = false;
	}
	
	public void subtract(Vector3 that) {
		/* This works because we allow doubles to go negative */
		x -= that.x;
		y -= that.y;
		z -= that.z;
		magnitudeValid = false;
	}
	
	public void add(double x, double y, double z) {
		this.x += x;
		this.y += y;
		this.z += z;
		magnitudeValid = false;
	}
	
	public void set(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
		magnitudeValid = false;
	}
	
	/**
	 * The cached magnitude and its valid flag are copied too, so no recomputation follows.
	 */
	public void copyFrom(Vector3 that) {
		this.x = that.x;
		this.y = that.y;
		this.z = that.z;
		this.magnitudeValid = that.magnitudeValid;
		this.magnitude = that.magnitude;
	}

	/**
	 * Overwrites sample in place with this minus sample, e.g. x = 5 and sample[0] = 2 leave 3.
	 */
	void differenceFrom(double[] sample) {
		sample[0] = x - sample[0];
		sample[1] = y - sample[1];
		sample[2] = z - sample[2];
	}

	/**
	 * With doubles, a cnt of zero gives infinities or NaN rather than an exception.
	 */
	public void divide(int cnt) {
		x /= cnt;
		y /= cnt;
		z /= cnt;
		magnitudeValid = false;
	}
}
