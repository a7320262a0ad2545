/*
 * Computes second-order low-pass filter coefficients from a Q factor and a cutoff frequency; they
 * stay zero until updateCoefficients first runs.
 */
package mivevik;

class ButterworthCoefficients {
	double norm;
	double invQ;
	double tanK;
	double cutoff;
	double b0;
	double b1;
	double a1;
	double a2;
	ButterworthCoefficients(double q, float freqCutoff) {
		invQ = 1/q;
		cutoff = freqCutoff;
	}
	
	void updateCoefficients(double samplePeriod) {
		// samplePeriod must be in the time unit whose inverse is the cutoff's unit, such as
		// seconds for hertz.
		tanK = Math.tan(Math.PI * cutoff * samplePeriod);
		norm = 1 / (tanK * tanK + tanK * invQ + 1);
		b0 = tanK * tanK * norm;
		b1 = 2 * b0;
		a1 = 2 * (tanK * tanK - 1) * norm;
		a2 = (tanK * tanK - tanK * invQ + 1) * norm;
	}
}
