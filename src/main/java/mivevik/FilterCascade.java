/*
 * Runs each value through two second-order stages that share one coefficient object, giving a
 * fourth-order response.
 */
package mivevik;

class FilterCascade {
	FilterStage first;
	FilterStage second;
	
	FilterCascade(ButterworthCoefficients coeffs) {
		first = new FilterStage(coeffs);
		second = new FilterStage(coeffs);
	}
	
	double reset(double x) {
		first.reset(x);
		second.reset(x);
		return x;
	}
	
	double filter(double x) {
		return second.filter(first.filter(x));
	}
}
