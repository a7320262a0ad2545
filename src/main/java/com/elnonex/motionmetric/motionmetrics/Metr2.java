/*
 * Holds per-axis values and scales that all start at zero, plus an amplitude window length copied
 * from the given Metr1's syncVar, which must already exist when the constructor runs.
 */
package com.elnonex.motionmetric.motionmetrics;

import com.elnonex.motioncommon.android.SDCardCSV.StorageCard;

public class Metr2 {
    double valueX, valueY, valueZ;
    float scaleX, scaleY, scaleZ;
    boolean isValid;
    int amplWindowLen;
    int windowIndex = 0;
    private int frameCount = 0;
    private StorageCard sdCard;
    private StorageCard.StMode writeMode;
    private Metr1 metr1;

    public Metr2(Metr1 metr1, StorageCard csvCard, StorageCard.StMode writeMode, float sampleAverage) {
        valueX = 0.0;
        valueY = 0.0;
        valueZ = 0.0;
        scaleX = 0;
        scaleY = 0;
        scaleZ = 0;
        isValid = true;
        sdCard = csvCard;
        this.writeMode = writeMode;
        this.metr1 = metr1;
        // Copied once as an int, so later changes made through metr1 are not seen here.
        amplWindowLen = metr1.syncVar.amplWindowLen;
    }
}
