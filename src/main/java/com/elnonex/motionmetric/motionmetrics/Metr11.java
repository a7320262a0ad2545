/*
 * Base for window metrics that holds two angles in angles[] and compares them against
 * Config.m11angle0 and Config.m11angle1.
 */
package com.elnonex.motionmetric.motionmetrics;

import com.elnonex.commonlib.utils.ArrayQueue;
import com.elnonex.motioncommon.android.SDCardCSV.StorageCard;
import com.elnonex.motioncommon.serviceMotion.Config;

public abstract class Metr11 extends PostProc {
    private int winCount;
    private  int winLen;
    private StorageCard csvCard ;
    private StorageCard.StMode writeMode;
    private  ArrayQueue<Slider> sliderQ;
    private double[] currentValues;
    private int valueCount;
    /**
     * Filled by subclasses such as Metr13 and read by Metr12.
     */
    double[] angles;

    public boolean angleAboveThreshold() {
        if ( angles[0] > Config.m11angle0 || angles[1] > Config.m11angle1)
            return true;
        return false;
    }

    private void startNewSlider() {
        // Zeroes only the first valueCount (4) entries of the slider's values.
        currentValues = (sliderQ.getNextObj()).values;
        for ( int mx = 0; mx < valueCount; mx++)
            currentValues[mx] = 0;
    }

    public Metr11(StorageCard csvCard, StorageCard.StMode writeMode) {
        this.csvCard = csvCard;
        this.writeMode = writeMode;
        angles = new double[2];
        valueCount = 4;
        winLen = Config.m10winLen;
        // Holds three slider records; the constructor opens the first one.
        sliderQ = new ArrayQueue(Slider[].class, Slider.class, 3);
        winCount = winLen;
        startNewSlider();
    }
}
