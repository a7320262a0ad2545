package com.elnonex.motionmetric.motionmetrics;

import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.motioncommon.serviceMotion.Config;

/**
 * A ring buffer of 512 acceleration samples. Once full, it estimates the sample period, resamples
 * onto a uniform grid and keeps the unused tail in time order.
 */
public class Block512 {
	double[] times = new double[512];
	double[] xAccs = new double[512];
	double[] yAccs = new double[512];
	double[] zAccs = new double[512];
	double[] magnitudes = new double[512];

	double[] xResampled = new double[512];
	double[] yResampled = new double[512];
	double[] zResampled = new double[512];
	double[] magResampled = new double[512];

	double[] peakValuesA = new double[64];
	double[] peakValuesB = new double[64];
	int[]    sampleOffsets = new int[512];
	int[]    peakIndicesA = new int[64];
	int[]    peakIndicesB = new int[64];

	double[] cepXValues = new double[64];
	double[] cepYValues = new double[64];
	int[]    cepXIndices = new int[64];
	int[]    cepYIndices = new int[64];

	double[] velocityA = new double[64];
	double[] velocityB = new double[64];

	int[] countsA = new int[64];
	int[] countsB = new int[64];

	double[] magValuesA = new double[64];
	double[] magValuesB = new double[64];

	int[] magIndicesA = new int[64];
	int[] magIndicesB = new int[64];

	double[] sumA = new double[64];
	double[] sumB = new double[64];

	int[] hitsA = new int[64];
	int[] hitsB = new int[64];

	double[] spanA = new double[64];
	double[] spanB = new double[64];

	int[] rankA = new int[64];
	int[] rankB = new int[64];

	double[] weightA = new double[64];
	double[] weightB = new double[64];

	int[] binA = new int[64];
	int[] binB = new int[64];

    /**
     * This is the next slot to write. When the buffer is full, it is also the oldest sample.
     */
    int writeIndex = 0;
	boolean full = false; 

    double[] tmpTime = new double[512];
    double[] tmpXAcc = new double[512];
    double[] tmpYAcc = new double[512];
    double[] tmpZAcc = new double[512];
    double[] tmpMagnitude = new double[512];

	private double[] cepInput = new double[512];
	private double[] cepOutput = new double[512];
    private double[] fftRealA, fftImagA;
    private double[] fftRealB, fftImagB;

	private double[] binRealA = new double[128];
	private double[] binImagA = new double[128];
	private double[] binRealB = new double[128];
	private double[] binImagB = new double[128];

	private Cepstrum cepstrum;
	private double avgStep;

	public Block512() {
        fftRealA = new double[256];
        fftImagA = new double[256];
        fftRealB = new double[256];
        fftImagB = new double[256];
		cepstrum = new Cepstrum(512); 
    }

	public void calcSortedCep(SortedCep cep) {
		if (Config.m8UseMagn) {
			// Both branches feed calcInd the same kind of cepstrum, searched over indices 4..63.
			// Only the source signal and the scratch array differ.
			cepstrum.calcCepstrum(magResampled, cepOutput, 512); //!< computing cepstrum for resampled magnitudes
			cep.calcInd(cepOutput, 4, 63, avgStep);
		}
		else {
			cepstrum.calcCepstrum(zResampled, cepInput, 512); //!<computing cepstrum for resampled zAccs
			cep.calcInd(cepInput, 4, 63, avgStep);
		}
	}

	public boolean addElem(double ts, double xAcc, double yAcc, double zAcc) {
		times[writeIndex] = ts;
		xAccs[writeIndex] = xAcc;
		yAccs[writeIndex] = yAcc;
		zAccs[writeIndex] = zAcc;
		magnitudes[writeIndex++] = Math.sqrt(xAcc * xAcc + yAcc * yAcc + zAcc * zAcc);
		if(writeIndex >= 512) {
			writeIndex = 0;
			full = true;
		}
		// True only when a fresh resampled window is ready.
		if(!resampleWindow()) {
			return false;
		}

		return true; 
	}

	/**
	 *   		write start is the place for writing next el
	 *   write start is the place for elem 0 if we call this function
	 */
	boolean resampleWindow() {
		if(!full) 
			return false;
        double diff;
        // This is the span from the newest to the oldest sample over 511 intervals. For example,
        // 10220 ms gives a 20 ms mean step.
        if(writeIndex != 0)
			diff = (times[writeIndex - 1] - times[writeIndex]) ;
		else
			diff = (times[511] - times[0]) ;
		double timeDiffMean =   diff / 511;  //!< mean time between consequent readings
		int regularCount = 0;
		double timeDiffFinal = 0;
		double diffMax = Config.m8DiffMax * timeDiffMean;
		double diffMin = Config.m8DiffMin * timeDiffMean;
        // Intervals are visited in time order: from writeIndex to the end, then the wrap from 511
        // to 0, then up to the newest sample. Only intervals strictly inside (diffMin, diffMax)
        // are counted.
        for (int i = writeIndex; i < 511; i++) {
            diff = times[i + 1] - times[i];
            if (diff <= diffMin || diff >= diffMax)
                continue;
            timeDiffFinal += times[i + 1] - times[i];
            regularCount++;
        }
		if(writeIndex > 0) {
            if(times[0] - times[511] > diffMin && times[0] - times[511] < diffMax) {
                regularCount++;
                timeDiffFinal += times[0] - times[511];
            }
        }
        for (int i = 0; i < writeIndex-1; i++)  {
            diff = times[i + 1] - times[i];
            if (diff <= diffMin || diff >= diffMax)
                continue;
            timeDiffFinal += times[i + 1] - times[i];
            regularCount++;
        }

		if (LogMsg.Mask.Metric8Msg.log)
			Log.i("Metr8", " just testing cnt2 = " + regularCount + " timeDiffMean = " + timeDiffMean + " timeDiffFinal = " + timeDiffFinal);
		
		// At least 486 of the 511 intervals, about 95%, must be regular for the window to be used.
		if (regularCount < 486) {
			return false;
		}
		avgStep = timeDiffFinal / regularCount;

		// This is the mean phase of the timestamps against multiples of avgStep, so that the grid
		// lines up with the samples.
		double timeDiffCenter = 0;
        for (int i = writeIndex; i < 512; i++)
            timeDiffCenter += times[i] - Math.round(times[i] / avgStep) * avgStep;
        for (int i = 0; i < writeIndex; i++)
            timeDiffCenter += times[i] - Math.round(times[i] / avgStep) * avgStep;
		timeDiffCenter /= 512;
		// Offsets are grid slots counted from the oldest sample, which gets 0. With avgStep 20,
		// times 0, 21, 39, 62 give offsets 0, 1, 2, 3.
		int leftCnt = (int) Math.round((times[writeIndex] - timeDiffCenter) / avgStep);
        for (int i = writeIndex; i < 512; i++)
            sampleOffsets[i] = (int) Math.round((times[i] - timeDiffCenter) / avgStep) - leftCnt;
        for (int i = 0; i < writeIndex; i++)
            sampleOffsets[i] = (int) Math.round((times[i] - timeDiffCenter) / avgStep) - leftCnt;
		//!< end of computing sampleOffsets
/***********************************
 **************************************
 *
 *!< upsampling the signal and creating resampled zAccs for fft to work with
 ************************************************************/

		int samplesAdded = 0; //!< xResampled is actually filled starting from 1 index, not from 0 index
		int currentOffset = writeIndex;
		int aboveZeroOffset;
		xResampled[0] = xAccs[writeIndex]; //!<in case when time between samples is close to 1
		yResampled[0] = yAccs[writeIndex];
		zResampled[0] = zAccs[writeIndex];
		magResampled[0] = magnitudes[writeIndex];
		int i = writeIndex;
		while (samplesAdded < 511)
		{
            int nextInd = (i + 1) % 512; //!< next index,  i - current index. current sample is sample/others available are one sample before and one sample after
			// Shifted by writeIndex to match currentOffset, which also starts at writeIndex.
			aboveZeroOffset = writeIndex + sampleOffsets[nextInd];   //!< current time as multiple of time_diff_mean
			double xAdd = (xAccs[nextInd] - xAccs[i]) / (aboveZeroOffset - currentOffset);
			double yAdd = (yAccs[nextInd] - yAccs[i]) / (aboveZeroOffset - currentOffset);
			double zAdd = (zAccs[nextInd] - zAccs[i]) / (aboveZeroOffset - currentOffset);
			double magAdd = (magnitudes[nextInd] - magnitudes[i]) / (aboveZeroOffset - currentOffset);
			while((currentOffset < aboveZeroOffset) && samplesAdded < 511) {
                samplesAdded++;
                currentOffset++; //!<our offset in time array, goes from writeIndex to aboveZeroOffset
                // This fills the grid slot by linear interpolation back from the next source
                // sample. Resampled index k is grid slot k.
                xResampled[samplesAdded] = xAccs[nextInd] - xAdd * (aboveZeroOffset - currentOffset);
                yResampled[samplesAdded] = yAccs[nextInd] - yAdd * (aboveZeroOffset - currentOffset);
                zResampled[samplesAdded] = zAccs[nextInd] - zAdd * (aboveZeroOffset - currentOffset);
                magResampled[samplesAdded] = magnitudes[nextInd] - magAdd * (aboveZeroOffset - currentOffset);
            }
  			currentOffset  = aboveZeroOffset;
			i = nextInd;
		}
		/** feeding new values into the array */
        int nextInd = (i + 1) % 512; //!< next index,  i - current index. current sample is sample/others available are one sample before and one sample after
		// Every sample was consumed, so the buffer starts empty.
		if(nextInd == writeIndex) {
			writeIndex = 0;
		}
		else if(writeIndex < nextInd) {
            // first we copy from nextSe position to the end
            for (int r = nextInd; r < 512; r++) {
                tmpTime[r] = times[r];
                tmpXAcc[r] = xAccs[r];
                tmpYAcc[r] = yAccs[r];
                tmpZAcc[r] = zAccs[r];
                tmpMagnitude[r] = magnitudes[r];
            }
            // now we copy from 0 to writeIndex as these are later elements supposedly
            for (int r = 0; r < writeIndex; r++) {
                tmpTime[r] = times[r];
                tmpXAcc[r] = xAccs[r];
                tmpYAcc[r] = yAccs[r];
                tmpZAcc[r] = zAccs[r];
                tmpMagnitude[r] = magnitudes[r];
            }
            // now we copy back in order from 0 position
            int q = 0;
            for (int r = nextInd; r < 512; r++) { // NOTE here we write to q indexes, yes we read from them as well, but they have lower values
                times[q] = tmpTime[r];
                xAccs[q] = tmpXAcc[r];
                yAccs[q] = tmpYAcc[r];
                zAccs[q] = tmpZAcc[r];
                magnitudes[q] = tmpMagnitude[r];
                q++;
            }
            for (int r = 0; r < writeIndex; r++) {
                times[q] = tmpTime[r];
                xAccs[q] = tmpXAcc[r];
                yAccs[q] = tmpYAcc[r];
                zAccs[q] = tmpZAcc[r];
                magnitudes[q] = tmpMagnitude[r];
                q++;
            }

            // The kept count is (512 - nextInd) + writeIndex, and the next write goes after them.
            writeIndex = writeIndex - nextInd + 512; //!<now this shows us location for the write
		} else {
            // The unconsumed range nextInd..writeIndex-1 is contiguous. A forward copy is enough
            // because q never exceeds r.
            int q = 0;
            for (int r = nextInd; r < writeIndex; r++) {
                times[q] = times[r]; // rewrite array
                xAccs[q] = xAccs[r];
                yAccs[q] = yAccs[r];
                zAccs[q] = zAccs[r];
                magnitudes[q] = magnitudes[r]; // NOTE all this stuff can be copied by 1 memcpy
                q++;
            }
            writeIndex = writeIndex - nextInd;
        }
		// Cleared so that no resampling happens until the buffer fills to 512 again.
		full = false;
		
		return true;
	}
}
