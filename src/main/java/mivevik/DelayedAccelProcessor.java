/*
 * Pairs each raw linear-acceleration sample with a low-pass filtered copy. The raw sample goes
 * into a fixed-length queue, and the filtered output is replaced by the difference between the
 * sample at the queue's front and the filtered value. handleEvent with watcher 2 clears the queue
 * and retunes the filter, which restarts the delay.
 */
package mivevik;

import com.elnonex.commonlib.utils.ArrayQueue;
import com.elnonex.motioncommon.android.SDCardCSV.StorageCard;
import com.elnonex.motioncommon.serviceMotion.Config;

/** Low-pass filters linear acceleration samples and subtracts the filtered
 * values from raw samples held back in a fixed-size delay queue.
 */
public class DelayedAccelProcessor {
	
	final LinearAccelFilter filter;
	final StorageCard storage;
	final ArrayQueue<Vector3> delayQueue;
	private final StorageCard.StMode mode;
	Vector3 current;
	
	public DelayedAccelProcessor(StorageCard storageCard, StorageCard.StMode mode) {
		this.storage = storageCard;
		this.mode = mode;
		delayQueue = new ArrayQueue<Vector3> (Vector3[].class, Vector3.class, Config.delaySampleCnt);
		filter = new LinearAccelFilter();
	}
	
	public void process(double[] out, double[] in, long timestamp) {
		Vector3 delayed;
		current = delayQueue.getNextObj();
		// The input values are copied into the queue slot, so the caller may reuse in afterwards.
		current.set(in[0], in[1], in[2]);
		filter.filterSample(out, in, timestamp);
		if (delayQueue.isNotFull()) {
			delayed = delayQueue.getFront();
		}
		else {
			/* queue is full: remove and return the oldest */
			delayed = delayQueue.dequeue();
		}
		if (storage != null) {
			String format = "LinearAccel timestamp, --no delay linear x y z; delayed linear x y z;-- a0, a1, b1, b2";
			double[] items = new double[]{timestamp, 
					filter.coeffs.b0, filter.coeffs.b1, filter.coeffs.a1, filter.coeffs.a2,
					delayQueue.currentSize, delayQueue.back, delayQueue.front, delayQueue.qLen};
			storage.writeKey(format, mode, items);
		}
		// out becomes delayed minus filtered on each axis; for example, a delayed x of 1.0 and a
		// filtered x of 0.25 give out[0] = 0.75.
		delayed.differenceFrom(out);
	}
	
	public void handleEvent(float ms, int watcher) {
		if (watcher == 2) {
			// Emptying the queue and zeroing the filter's lastTime together make the next sample
			// restart both the delay and the filter state.
			delayQueue.makeEmpty();
			filter.setSamplePeriod(ms);
		}
	}
}
