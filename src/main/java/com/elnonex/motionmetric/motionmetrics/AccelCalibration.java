/*
 * Estimates per-axis accelerometer calibration terms. tryAddSample sums windows of Config.m9winLen
 * samples and accepts one only when its amplitude variance is under Config.m9var and its mean
 * direction falls in a bin not used before. process turns each accepted mean into one row. After
 * Config.rowCnt rows it solves them against gravity, passes the result to SensorData.setCalib and
 * sets the calibrated flag, after which further samples are ignored.
 */
package com.elnonex.motionmetric.motionmetrics;

import Jama.Matrix;
import Jama.QRDecomposition;

import android.hardware.SensorManager;
import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.motioncommon.android.SDCardCSV.StorageCard;
import com.elnonex.motioncommon.android.SensorData;
import com.elnonex.motioncommon.serviceMotion.Config;

public class AccelCalibration {
	double[][] samples;
	static int windowRows = 8;
	int rowNum = 0;
	/**
	 * One flag per direction bin, indexed 0 to 999 by the three-digit code built in tryAddSample.
	 */
	boolean[] binUsed = new boolean[1000];

	Matrix target;
	private StorageCard storage;
	private int count;
	private double amplSum, amplSqSum;
	double sumX;
	double sumY;
	double sumZ;
	double meanX, meanY, meanZ;
	private double variance;
	private final int windowSize;
	private StorageCard.StMode writeMode;
	private static AccelCalibration instance;

	public AccelCalibration(StorageCard sdCardCSV, StorageCard.StMode writeMode) {
		windowRows = Config.rowCnt;
		windowSize = Config.m9winLen;
		samples = new double[windowRows][6]; // TODO match with target size
		double G = SensorManager.GRAVITY_EARTH;
		double[] targetValues = new double[windowRows]; // TODO change this to target length
		for (int i = 0; i < targetValues.length; i++) 
			targetValues[i] = G;
		// A column of Config.rowCnt copies of standard gravity, the right-hand side that every row
		// is fitted to.
		target =  new Matrix(targetValues, windowRows);
		storage = sdCardCSV;
		this.writeMode = writeMode;
		instance = this;
	}

	void reset() {
		rowNum = 0;
		for (int i = 0; i < binUsed.length; i++) 
			binUsed[i] = false;
        Config.setCalibrated(false);
	}

	void resetWindow() {
		amplSum = amplSqSum = sumX = sumY = sumZ = 0;
		count = 0;
	}

	boolean tryAddSample(SensorData s) {
		boolean res = false;
		amplSum += s.ampl;
		amplSqSum += s.ampl * s.ampl;
		double x = s.values[0], y = s.values[1], z = s.values[2];
		sumX += x;
		sumY += y;
		sumZ += z;
		count += 1;
		if (count < windowSize)  
			return false;
		meanX = sumX / count;
		meanY = sumY / count;
		meanZ = sumZ / count;
		// Each mean is halved, truncated and subtracted from 5 to give one decimal digit; for
		// example means (9.8, 0, 0) give digits 1, 5, 5 and bin 155.
		int binNum = (5 - (int) (meanX / 2)) * 100 + (5 - (int) (meanY / 2)) * 10 + (5 - (int) (meanZ / 2)) * 1;
		double amplMean = amplSum / count; 
		variance = (amplSqSum - count * amplMean * amplMean) / (count - 1);
		if (variance < Config.m9var) { 
            if(!binUsed[binNum]) { 
                res = true;
                binUsed[binNum] = true;
            }
        }
 		if (LogMsg.Mask.Metric9Msg.log) 
			Log.i("Calibration", " var = " + variance + " rowNum = " + rowNum + " binNum = " + binNum + " res = " + res );
		if (storage != null) {
            storage.writeKey("Metric9 var rowNum binNum res", writeMode,
					new double[]{variance, rowNum, binNum, res?1:0});
        }
		// Every complete window is cleared whether or not it was accepted, so windows never
		// overlap.
		resetWindow();  
		return res;
	}

	public void process(SensorData s) {

        if (Config.calibrated)
			return;  
		if (s == null) 
			Log.e("AccelCalib", "end of calibration window is not supported at the moment"); // TODO do we need this  
		if (!tryAddSample(s)) 
			return;

		// Reached only if the calibrated flag was cleared after a full solve; the row count and
		// every bin restart, including the bin just marked for this window.
		if (rowNum == samples.length) 
			reset();

		double mx2 = meanX * meanX;
		double my2 = meanY * meanY;
		double mz2 = meanZ * meanZ;
		double mr = Math.sqrt(mx2 + my2 + mz2);

		// Row layout is the squared means and then the plain means, each divided by the mean
		// vector's length; a mean of (9.81, 0, 0) gives (9.81, 0, 0, 1, 0, 0).
		samples[rowNum][0] = mx2 / mr;
		samples[rowNum][1] = my2 / mr;
		samples[rowNum][2] = mz2 / mr;
		samples[rowNum][3] = meanX / mr;
		samples[rowNum][4] = meanY / mr;
		samples[rowNum++][5] = meanZ / mr;

		if(rowNum < samples.length )  
			return;

		Matrix m = new Matrix(samples, rowNum, 6);
		QRDecomposition qr = new QRDecomposition(m);
		// Jama's solve returns the six-value least-squares fit and throws if the rows are rank
		// deficient.
		Matrix x = qr.solve(target);
		SensorData.setCalib(x);

 		if (LogMsg.Mask.Metric9Msg.log)
			Log.i("Calibration", " var = " + variance  + " kX = " + SensorData.kX + " kY = " + SensorData.kY + " kZ = " + SensorData.kZ
					+ " bX = " + SensorData.bX + " bY = " + SensorData.bY + " bZ = " + SensorData.bZ);

		if (storage != null) 
            storage.writeKey("Metric9 var kX kY kZ bX bY bZ", writeMode,
					new double[]{variance, SensorData.kX, SensorData.kY, SensorData.kZ, SensorData.bX, SensorData.bY, SensorData.bZ});

		Config.setCalibrated(true);
	}

	public static AccelCalibration getInstance() {
		return instance;
	}

}
