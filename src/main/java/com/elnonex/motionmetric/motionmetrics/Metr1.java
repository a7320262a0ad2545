package com.elnonex.motionmetric.motionmetrics;

import com.elnonex.motioncommon.android.SDCardCSV.StorageCard;
import com.elnonex.motioncommon.sputil.Timers;

/**
 * Two Var trackers, synced and stand-alone, built with the same card, mode and timer and stopped
 * together with RESET_OFF.
 */
public class Metr1 {
    public Var syncVar, standAloneVar;

    public Metr1(StorageCard csvCard, StorageCard.StMode mode, float gAvg, Timers sensorTimer) {
        syncVar = new Var("SyncedVar", 20, csvCard, mode, sensorTimer);
        standAloneVar = new Var("StAlVar", 20, csvCard, mode, sensorTimer);
    }

    public void updateSampleAverage(float sampleAverage) {
    }

    public void stop() {
        syncVar.stop(PostProc.RESET_OFF);
        standAloneVar.stop(PostProc.RESET_OFF);
    }
}
