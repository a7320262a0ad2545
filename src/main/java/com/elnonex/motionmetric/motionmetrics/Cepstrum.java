package com.elnonex.motionmetric.motionmetrics;

import com.elnonex.motioncommon.sputil.FFT;

/**
 * Computes a cepstrum: FFT of the input, log of each bin's power, a second FFT, then each bin's
 * magnitude.
 */
public class Cepstrum {
	private FFT fft;

	public Cepstrum(int size) {
		fft = new FFT(size, false);
	}

	public void calcCepstrum(double[] in, double[] out, int sz) {
		fft.fft(in, sz);
		for(int i = 0; i < sz; i++)
			out[i] = Math.log(fft.x[i]*fft.x[i]+fft.y[i]*fft.y[i]);
		fft.fft(out, sz);
		for(int i = 0; i < sz; i++)
			out[i] = Math.hypot(fft.x[i],fft.y[i]);
	}
}
