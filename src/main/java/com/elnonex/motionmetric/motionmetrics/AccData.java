package com.elnonex.motionmetric.motionmetrics;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Scanner;

/**
 * Parses whitespace-separated rows of five numbers: a stamp, a time in microseconds and three
 * acceleration axes.
 */
public class AccData {
	int sampleCount;
	double[] stamps;
	double[] timesMicros;
	double[] timeSeconds;
	double[][] accel;

	public AccData(BufferedReader inputStream) throws IOException {
		String line;
		double[][] values = new double[200000][5];
		int cnt = 0, vcnt = 0;
		while ((line = inputStream.readLine()) != null) {
			// A full array doubles; its new rows are made as they are reached.
			if (cnt == values.length)
				values = Arrays.copyOf(values, 2 * cnt);
			if (values[cnt] == null)
				values[cnt] = new double[5];
			Scanner sc = new Scanner(line);
			vcnt = 0;
			while (sc.hasNext()) {
				if (sc.hasNextDouble()) {
					double value = sc.nextDouble();
					// Numbers past the fifth are only counted, so that their row is skipped.
					if (vcnt < 5)
						values[cnt][vcnt] = value;
					vcnt++;
				}
				else 
					sc.next(); // skip this part 
			}
			// A row is kept only when exactly five numbers were read; otherwise the next line
			// overwrites the same slot.
			if (vcnt == 5) 
				cnt++;
		}

		sampleCount = cnt;
		stamps = new double[sampleCount];
		timesMicros = new double[sampleCount];
		timeSeconds = new double[sampleCount];
		accel = new double[3][sampleCount];

		double startMicro = values[0][1];

		for (int i = 0; i < sampleCount; i++) {
			stamps[i] = values[i][0];
			timesMicros[i] = values[i][1];
			// Seconds since the first kept row; for example 2,500,000 µs after the start gives 2.5
			// s.
			timeSeconds[i] = (values[i][1] - startMicro) / 1e3 / 1e3;
			accel[0][i] = values[i][2];
			accel[1][i] = values[i][3];
			accel[2][i] = values[i][4];
		}
	}
}
