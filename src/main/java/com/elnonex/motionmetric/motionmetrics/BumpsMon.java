/*
 * Feeds each accelerometer sample, timed from the first one, into a Block512, and each time the
 * block yields a resampled window a SortedCep is computed into a three-slot queue. With three
 * windows queued, the middle one's index is checked against both neighbours. The result is
 * LS_MOVINGFAST if they agree, and otherwise AC_UNKNOWN in stand-alone mode or AC_IGNORE. It is
 * then logged and written to storage.
 */
package com.elnonex.motionmetric.motionmetrics;

import android.util.Log;

import com.elnonex.commonlib.utils.ArrayQueue;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.motioncommon.Event;
import com.elnonex.motioncommon.android.SDCardCSV.StorageCard;
import com.elnonex.motioncommon.android.SensorData;
import com.elnonex.motioncommon.serviceMotion.Config;

/**
 * bump hunch metrics
 */

public class BumpsMon { 
	private Block512 block; 
	private boolean firstSample;
	private long startTimestamp;
	private ArrayQueue<SortedCep> cepQueue; 
	private StorageCard storage = null; 
    private StorageCard.StMode writeMode;
	private static BumpsMon instance;

    public BumpsMon(StorageCard sdCardCSV, StorageCard.StMode writeMode) {
		instance = this;
		firstSample = true;
		storage = sdCardCSV;
        this.writeMode = writeMode;

		block = new Block512();
		cepQueue = new ArrayQueue<SortedCep>(SortedCep[].class, SortedCep.class, 3); 
	}
	
	public static BumpsMon getInstance() {
		return instance;
	}

	public Event processEvent(SensorData s) {  
		Event event = Event.AC_IGNORE; 

		if (s == null) { 
			Log.e("BumpsMon", "end of calibration window is not supported at the moment, also we should change to use not nano timestamp because it does not show real time - the other timestamp should be used");
			return event;
		}
		if(firstSample) {
			startTimestamp = s.eventTimestamp;
			firstSample = false;
		}

		// Integer division by one million, so 2,500,000,000 becomes 2500 and any remainder is
		// dropped.
		long deltaTime = (s.eventTimestamp - startTimestamp) / 1000 / 1000;

		if(!block.addElem(deltaTime, s.values[0], s.values[1], s.values[2])) {
			return event; 
		}

		SortedCep c = cepQueue.getNextObj();
		block.calcSortedCep(c);

		// Until three windows are held, no decision is made.
		if (cepQueue.isNotFull())
			return event;

		SortedCep currentEl = cepQueue.get(1);
		SortedCep prevEl = cepQueue.get(0);
		SortedCep nextEl = cepQueue.get(2);

		int testedInd = currentEl.get0ind();
		// Each neighbour must report zero at testedInd or at an index one step away from it.
		boolean aCond = (prevEl.zero(testedInd+1) || prevEl.zero(testedInd) || prevEl.zero(testedInd-1)) &&
				(nextEl.zero(testedInd+1) || nextEl.zero(testedInd) || nextEl.zero(testedInd-1));

		boolean bCond = prevEl.lessEqTwo(testedInd) && nextEl.lessEqTwo(testedInd);
		cepQueue.dequeue();
		// For example testedInd 20 with gridSpacing 20 gives 2.7 / 0.4 = 6.75.
		double velocity = 2.7 / (testedInd * currentEl.gridSpacing / 1000.0);
		Event calcEvent;
		// TODO check the 3 intervals here
		if (aCond || bCond) { 
			calcEvent = Event.LS_MOVINGFAST;
		} else {  
			if (Config.STAND_ALONE_METRIC)
				calcEvent = Event.AC_UNKNOWN;
			else
				calcEvent = Event.AC_IGNORE;
		}
		if(storage != null) {
			storage.writeKey("Metr8 timestamp speed event testedInd gridSpacing", writeMode,
							 new double[]{s.eventTimestamp, velocity, calcEvent.eventCode, testedInd, currentEl.gridSpacing});
		}

		//        TODO fire event calcEvent. We need to have calculated speed 
		if(LogMsg.Mask.Metric8Msg.log) {
			Log.i("Metr8", " timeStamp = " + s.eventTimestamp + " velocity = " + velocity*2.2356  + " calcEvent = " + calcEvent + " aCond = " + aCond + " bCond = " + bCond + " testedInd = " + testedInd + " gridSpacing = " + currentEl.gridSpacing);
		}

		return calcEvent;
	}

	/**
	 * Only the start time is reset; the block and queue keep their data, and the next sample
	 * becomes the new time origin.
	 */
	public void stop() {   
		firstSample = true; 
	}

}
