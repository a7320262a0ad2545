/*
 * Computes an iterative radix-2 FFT into the reusable x and y arrays. The input is first copied in
 * bit-reversed order with zero imaginary parts, then log2(n) stages of butterflies combine pairs
 * len/2 apart. The arrays are sized once, so n must not exceed the constructor's size, and each
 * call overwrites the previous result.
 */
package com.elnonex.motioncommon.sputil;

/**
 * Radix-2 discrete Fourier transform of real input; the result is left in x (real part) and y
 * (imaginary part).
 */
public class FFT {
    public double[] x;
    public double[] y;

    /**
     * @param size the largest transform length, a power of two
     * @param inverse false, as Cepstrum passes it: only the forward transform is held
     */
    public FFT(int size, boolean inverse) {
        x = new double[size];
        y = new double[size];
    }

    /**
     * Transforms in[0..n-1], n a power of two, leaving in unchanged.
     */
    public void fft(double[] in, int n) {
        // For a power of two the trailing zeros give log2(n), e.g. 3 for n = 8.
        int bits = Integer.numberOfTrailingZeros(n);
        for (int i = 0; i < n; i++) {
            // Reverses the low bits of i: for n = 4, i = 1 (01) goes to j = 2 (10).
            int j = Integer.reverse(i) >>> (32 - bits);
            x[j] = in[i];
            y[j] = 0;
        }
        for (int len = 2; len <= n; len <<= 1) {
            // The twiddle is e^(-2πik/len); its minus sign makes this the forward transform.
            double angle = -2 * Math.PI / len;
            for (int start = 0; start < n; start += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
                    int a = start + k, b = a + len / 2;
                    double br = x[b] * wr - y[b] * wi;
                    double bi = x[b] * wi + y[b] * wr;
                    // Butterfly: b becomes a − w·b and a becomes a + w·b, with b written first so
                    // that both use the old a.
                    x[b] = x[a] - br;
                    y[b] = y[a] - bi;
                    x[a] += br;
                    y[a] += bi;
                }
            }
        }
    }
}
