package mivevik;

import com.elnonex.motioncommon.serviceMotion.Config;

/**
 * A separate filter for X, Y and Z Linear Acceleration samples. Designed to
 * be used as a component in a class which delays the output and measures
 * lag.
 */
class LinearAccelFilter {
	final double qFactor = Math.sqrt(0.5);
	final double nanosToSeconds = 1e-9;
	FilterCascade xFilter;
	FilterCascade yFilter;
	FilterCascade zFilter;
	ButterworthCoefficients coeffs;
	double lastTime = 0;
	
	LinearAccelFilter() {
		coeffs = new ButterworthCoefficients(qFactor, Config.freqCutoff);
		xFilter = new FilterCascade(coeffs);
		yFilter = new FilterCascade(coeffs);
		zFilter = new FilterCascade(coeffs);
	}
	
	void filterSample(double[] out, double[] values, long timestamp) {
		double x, y, z;
		double timeNow = timestamp * nanosToSeconds;
		// lastTime of zero marks the first sample after construction or setSamplePeriod. The
		// filters are primed with it, and it is returned unfiltered.
		if (lastTime == 0) {
			/* start with a clean filter */
			x = xFilter.reset(values[0]);
			y = yFilter.reset(values[1]);
			z = zFilter.reset(values[2]);
		}
		else {
			// All three cascades share coeffs, so this retunes X, Y and Z together. With
			// fixedParams, the last period given to setSamplePeriod stays in force.
			if (!Config.fixedParams) {
				/* create the coefficients which actually determine the IIR response */
				/* equivalent to 1/Fs, where F is your sampling frequency */
				double deltaTime = timeNow - lastTime;
				coeffs.updateCoefficients(deltaTime);
			}
			x = xFilter.filter(values[0]);
			y = yFilter.filter(values[1]);
			z = zFilter.filter(values[2]);
		}
		lastTime = timeNow;
		out[0] = x;
		out[1] = y;
		out[2] = z;
	}

	void setSamplePeriod(float ms) {
		lastTime = 0;
		// Converts milliseconds to seconds, e.g. 20 ms gives 0.02.
		coeffs.updateCoefficients(ms / 1000.0F);
	}
}
