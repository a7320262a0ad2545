/*
 * Combines readings from Metr1, Metr6, Metr10 and Metr11 into yes-or-no driving predicates.
 */
package com.elnonex.motionmetric.motionmetrics;

import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.motioncommon.android.SDCardCSV.StorageCard;

public class Metr12 {

    Metr1 metr1;
    Metr6 metr6;
    Metr10 metr10;
    Metr11 metr11;
    /**
     * Set only by changeInSpeed when it returns true.
     */
    public VelLevel velLevel;
    public enum VelLevel {LOW, MODERATE, HIGH}

    public Metr12(Metr1 m1, Metr6 m6, Metr10 m10, Metr11 m11, StorageCard csvCard, StorageCard.StMode mode) {
        metr1 = m1;
        metr6 = m6;
        metr10 = m10;
        metr11 = m11;
    }

    public boolean steadyState() {
        if (metr6.linVelMagn < 0.7 && metr10.angle[0] < 7 && metr1.syncVar.latestVar < 0.4)
            return true;

        return false;
    }

    public boolean changeInSpeed() {
        if ( metr10.angle[0] < 7 && metr11.angles[0] < 6 && metr6.linVelMagn > 0.3 && metr6.linVelMagn < 3) {
            // Speed is bucketed inside the 0.3 to 3 range, e.g. 1.0 gives MODERATE, 0.5 gives LOW
            // and 2.0 gives HIGH.
            if ( metr6.linVelMagn < 0.7)
                velLevel = VelLevel.LOW;
            else
            if ( metr6.linVelMagn > 1.8)
                velLevel = VelLevel.HIGH;
            else
                velLevel = VelLevel.MODERATE;

            return true;
        }
        return false;
    }

    public boolean pickup() {
        double m10angle0 = metr10.angle[0];
        // With 24 and 20 the ratio is 1.2, inside 0.5 to 1.5, so pickup is true; a zero Metr11
        // angle makes the ratio infinite and the test false.
        double ratio_MS10_M11 = m10angle0 / metr11.angles[0];

        if ( metr10.angle[0] > 20 && ratio_MS10_M11 > 0.5 && ratio_MS10_M11 < 1.5)
            return true;

        return false;
    }

    public boolean cornering() {
        boolean res = false;
        final double m10angle1 = metr10.angle[1];
        // With 8 and 25 the ratio is 0.32, below 0.4, so cornering is true.
        final double ratio21 = m10angle1 / metr11.angles[1];
        if ( m10angle1 > 7 && ratio21 < 0.4)
            res = true;

        if (LogMsg.Mask.Metric14Msg.log)
            Log.d( "Metr12", "Metric12 cornering " + " metr10 angle1 = " + metr10.angle[1] + " metr11 angle1 = " + metr11.angles[1] + " ratio = " + ratio21 + " res = " + res);

        return res;
    }

    public boolean roughRoad() {
        boolean res = false;
        // A zero window average is treated as no data.
        if ( metr1.syncVar.windowAvg == 0)
            return res;

        if ( metr10.angle[0] < 10 && metr1.syncVar.windowAvg < 2)
            res = true;

        if (LogMsg.Mask.Metric14Msg.log)
            Log.d( "Metr12", "Metric12 rough road " + " angle0 = " + metr10.angle[0] + " varAverage = " + metr1.syncVar.windowAvg + " res = " + res);

        return res;
    }

    public boolean hardBreak() {
        boolean res = false;
        // With 12 and 3 the ratio is 4, above 3, so with speed over 1.5 hardBreak is true.
        final double ratio02 = metr10.angle[0] / metr11.angles[0];
        if ( metr10.angle[0] > 5 && metr11.angles[0] < 5 && metr6.linVelMagn > 1.5 && ratio02 > 3)
            res = true;

        if (LogMsg.Mask.Metric14Msg.log)
            Log.d( "Metr12", "Metric12 hard break " + " metr10 angle0 = " + metr10.angle[0] + " metr11 angle0 = " + metr11.angles[0] + " ratio = " + ratio02 + " res = " + res);

        return res;
    }
}
