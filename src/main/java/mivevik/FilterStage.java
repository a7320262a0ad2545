package mivevik;

class FilterStage {
	double x1;
	double x2;
	double y1;
	double y2;
	final ButterworthCoefficients coeffs;
	FilterStage(ButterworthCoefficients coeffs) {
		this.coeffs = coeffs;
	}
	
	/**
	 * Filling the history with x lets a constant input pass straight through from the start.
	 */
	double reset(double x) {
		x2 = x1 = y2 = y1 = x;
		return x;
	}
	
	
	double filter(double x) {          
		double y = (x + x2) * coeffs.b0 + x1 * coeffs.b1 - y1 * coeffs.a1 - y2 * coeffs.a2;
		x2 = x1;
		y2 = y1;
		x1 = x;
		y1 = y;
		return y;
	}
}
