/*
 * Turns a stream of scalar readings into a per-window sample variance and sorts each variance into
 * a motion band. collectSamples adds to a count, a sum and a sum of squares while the processor
 * runs. process closes a window when the window-end trigger is set, or when the count passes the
 * threshold given to start. getEvent then computes the variance, files its band into the
 * VarEventWindow ring and takes a vote over the most recent bands to choose the returned event.
 * calcMinVarStat separately adapts the shared Config still and in-car thresholds from runs of low
 * variance and saves them, and startIncarMode and stopIncarMode choose which of those thresholds
 * the not-moving band uses.
 */
package com.elnonex.motionmetric.motionmetrics;

import android.content.SharedPreferences;
import android.util.Log;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.commonlib.utils.ArrayQueue;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.motioncommon.Event;
import com.elnonex.motioncommon.android.SDCardCSV.StorageCard;
import com.elnonex.motioncommon.serviceMotion.Config;
import com.elnonex.motioncommon.sputil.Timers;

public class Var extends PostProc {
    /**
     * Variance of the most recently closed window. It is NaN when that window held fewer than two
     * samples, and 0 after stop with RESET_ON. calcMinVarStat reads it from the standalone
     * processor.
     */
    public double latestVar = 0;
    public VarEventWindow varEventWindow;

    /**
     * Running total of the values held in valueQueue: calcWindowEvent subtracts a dequeued value
     * before adding a new one, so the total matches the queue contents.
     */
    private double windowSum = 0;
    private String tag;
    private ArrayQueue<DoubleObj> valueQueue;
    private StorageCard.StMode writeMode;
    /**
     * May be null, in which case placeValue writes no CSV row.
     */
    private StorageCard csvCard;

    /**
     * Capacity of valueQueue and the divisor for windowAvg; the constructor sets it before the
     * queue is built.
     */
    private int windowLen; //two readings are enough
    double windowAvg = 0;
    double meanValue = 0;
    double sumValue = 0;
    public int amplWindowLen = 0;

    /**
     * Running moments of the current window, filled by collectSamples and consumed and then
     * cleared by getEvent; they give the variance without storing the samples.
     */
    private int sampleCount;
    private double sampleSum;
    private double sampleSqSum;

    private int timerId;
    private Timers timers;

    /**
     * Used by placeValue; startIncarMode and stopIncarMode switch it between two Config
     * thresholds.
     */
    private float noMovingThreshold;  /* thresholdLimit for "no move" event */
    /**
     * Starts at Config.minVarStat, so while calibration is pending (negative value) the first
     * positive variance replaces it.
     */
    private float minObservedVar = Config.minVarStat;

    /**
     * Counts consecutive calcMinVarStat readings below 0.015; any higher reading sets it back to
     * zero.
     */
    private int statCount;

    /**
     * A value of -1 disables the count limit, so only the window-end trigger closes a window.
     */
    private int sampleCountThreshold; /* number of samples to stop at if no winEnd trigger */

    /* ---------------------------------------------------------------------------------*/
    // constructor

    Var(String tag, int varBufLen, StorageCard csvCard, StorageCard.StMode writeMode, Timers timers) {
        this.tag = tag;
        this.csvCard = csvCard;
        this.writeMode = writeMode;
        this.varEventWindow = new VarEventWindow(varBufLen);

        noMovingThreshold = Config.max_ac_sb_notmoving;
        windowLen = 2; //two readings are enough
        // Built after windowLen is assigned, since its capacity comes from that field.
        valueQueue = new ArrayQueue<>(DoubleObj[].class, DoubleObj.class, windowLen);
        this.timers = timers;
        // Reserves a timer slot registered against this processor; start arms it and stop cancels
        // it.
        timerId = timers.getFreeId(this, 12, "varWindowEndTimer");
        reset();
    }

    /* ---------------------------------------------------------------------------------*/
    public void calcMinVarStat(Metr1 metr1Obj) {

        // Calibration below stores a positive value here, so once it has finished every later call
        // returns at this point.
        if (Config.minVarStat > 0) return;  /* Using the minVarStat from config file. No calcstat from values */
        double vartest = metr1Obj.standAloneVar.latestVar;

        if (Double.isNaN(vartest))
            return;

        // Only a negative setting starts calibration; exactly zero skips it and just logs.
        if (Config.minVarStat < 0) {  // calc from observed values
            // Low readings must be consecutive: one reading at or above 0.015 restarts the count,
            // while the smallest positive reading keeps being tracked.
            if (vartest < 0.015f) {
                statCount++;
                if (minObservedVar < 0 && vartest > 0)
                    minObservedVar = (float)  vartest;

                if (vartest < minObservedVar)
                    minObservedVar = (float) vartest;
            } else
                statCount = 0;

            // Example with x = 0.001: holderfactor = 0.002/0.0005 = 4 and holder = 0.004. If
            // varNotMovingInCar was 0.003, then firstadjust = 0.001 is added to minVarMoving and
            // max_ac_sb_notmoving, varNotMovingInCar becomes 0.004 and varNotMovingMaybeInCar
            // becomes 0.0067.
            if (statCount >= Config.maxStatCount) { /* calculate various thresholds */
                float minVarStat = minObservedVar;
                // The floor keeps x - 0.0005 positive for the factor below. It also covers a
                // minObservedVar that is still negative because no positive reading arrived.
                if (minObservedVar < 0.00097f)
                    minVarStat = 0.00097f;
                Config.minVarStat = minVarStat;
                float holderfactor = (2.0f * minVarStat) / (minVarStat - 0.0005f); //2*x/(x - C)
                float holder = minVarStat * holderfactor;
                // The difference must be taken before varNotMovingInCar is overwritten below.
                float firstadjust = holder - Config.varNotMovingInCar;
                Config.minVarMoving += firstadjust;
                Config.max_ac_sb_notmoving += firstadjust;
                Config.varNotMovingInCar = holder;
                Config.varNotMovingMaybeInCar = holder + 0.0027f;
                // Reapplies the new max_ac_sb_notmoving to the standalone processor's not-moving
                // threshold.
                metr1Obj.standAloneVar.stopIncarMode();

                // commit writes synchronously, so the new values are stored before the method
                // returns.
                SharedPreferences.Editor debugEditor = Config.debugSettings.edit();
                debugEditor.putString("minVarStat", String.valueOf(Config.minVarStat));
                debugEditor.putString("minVarMoving", String.valueOf(Config.minVarMoving));
                debugEditor.putString("max_ac_sb_notmoving", String.valueOf(Config.max_ac_sb_notmoving));
                debugEditor.putString("varNotMovingInCar", String.valueOf(Config.varNotMovingInCar));
                debugEditor.putString("varNotMovingMaybeInCar", String.valueOf(Config.varNotMovingMaybeInCar));
                debugEditor.commit();
            }
        }
        if (LogMsg.Mask.UnfrequentMsg.log)
            Log.d(tag, "config adjust minVarStat = " + minObservedVar + " statCount = " + statCount + " Config.minVarStat = " + Config.minVarStat
                + " varNotMovingInCar = " + Config.varNotMovingInCar + " max_ac_sb_notmoving = " + Config.max_ac_sb_notmoving);
    }


    public void collectSamples(double val) {
        if (!isRunning()) return;  // the processor is not in use - don't collect samples

        // Only the sums are kept, so memory does not grow with the window length.
        sampleSum += val;
        sampleSqSum += val * val;
        sampleCount++;
    }

    public Event process() {
        Event msg = Event.AC_IGNORE;

        if (!isRunning())
            return msg; // the processor is idle

        // The trigger is read once, so both tests below see the same value.
        boolean winEndTriggerSet = isWinEndTriggered();

        if ((winEndTriggerSet == false) && (sampleCountThreshold == -1))
            return msg;  /* nothing to do */

        // Example with threshold 50: the window closes on the 51st sample, not the 50th, because
        // the test is strictly greater.
        if (((sampleCountThreshold != -1) && (sampleCount > sampleCountThreshold)) || (winEndTriggerSet == true))
            return getEvent();

        return msg;
    }

    /* ---------------------------------------------------------------------------------*/
    public Event getEvent()
    {

        Event calcEvent = Event.AC_IGNORE;

        if (LogMsg.Mask.Metric1Msg.log)
            Log.d(tag, " entry to getEvent tail = " + sampleCount);

        isWinCompleted = true;

        // With zero samples this is 0/0, so the mean is NaN as well.
        meanValue    = sampleSum / sampleCount;
        sumValue     = sampleSum;
        // Sample variance with an n - 1 divisor. For samples 1, 2, 3: sum 6, squares 14, mean 2,
        // so (14 - 3*4)/2 = 1. With fewer than two samples this is 0/0, so latestVar becomes NaN,
        // which calcMinVarStat skips and which does not enter the window sums or bands.
        latestVar    = (sampleSqSum -  sampleCount * meanValue * meanValue) / (sampleCount - 1);

// compute the value threshold
        if (!Double.isNaN(latestVar))
            calcWindowEvent(latestVar);
// find the event
       calcEvent = varEventWindow.findMostBandEventType(Event.AC_SS_UNKNOWN, Config.varWindowCnt, Config.minIdenticalEventCnt);

       if (LogMsg.Mask.Metric1Msg.log)
            Log.d(tag, "process: calcEvent = " + calcEvent + " varEventWindow = " + varEventWindow);

        //Let's reset the metrics here
        reset();
        // reset has cleared the sums. latestVar, meanValue and the band ring keep this window's
        // result, and the vote above runs even when latestVar was NaN, so it then reflects only
        // earlier bands.
        return calcEvent;
    }

    /* ---------------------------------------------------------------------------------*/
    public int getTail() {  return sampleCount; }

    /* ---------------------------------------------------------------------------------*/
    @Override
    void reset() {
        // Clears only the per-window sums; the value queue, windowSum and latestVar are cleared
        // only by stop with RESET_ON.
        sampleCount = 0;
        sampleSum = 0.0;
        sampleSqSum = 0.0;
    }

    /* ---------------------------------------------------------------------------------*/
    @Override
    public void triggerWinEnd() {
        setWinEndTrigger();
    }

    /* ---------------------------------------------------------------------------------*/
    public void stop(int saveContext) {
        // Only RESET_ON clears state. Any other value keeps the sums, and since start does not reset
        // them, the next run keeps adding to the same window.
        if (saveContext == RESET_ON) /* discard all collected values */ {
            // The band ring in varEventWindow is left as it is, so earlier bands still vote after
            // a restart.
            valueQueue.makeEmpty();
            reset();
            latestVar = 0;
            windowAvg = 0;
            meanValue = 0;
            sumValue = 0;
            windowSum = 0;
        }
        if (paused == true)  /* timer was started so need to stop it */
            timers.stopTimer(timerId);

        end(); /* to disable its use */
    }

    /* ---------------------------------------------------------------------------------*/
    public synchronized void start(int amplWindowLen, int amplSampleCount)
    {
/* amplWindowLen equal to -1 means the caller expects to stop this processor when var is triggered;
   otherwise a window end timer is set. */

        if (amplWindowLen != -1) { /* normal windowed collection */
            // paused records that the timer was armed, which stop uses to decide whether to cancel
            // it.
            paused = true;
            // Any pending run is stopped before the slot is set again with the new length.
            timers.stopTimer(timerId);
            timers.set(timerId, -1, amplWindowLen);
        } else           /* trigger based collection mode */
            paused = false;

        // A value of -1 leaves closing the window to the trigger alone; see process.
        sampleCountThreshold = amplSampleCount;
        begin();   // set start mode
    }

    /* ---------------------------------------------------------------------------------*/
    public void stopIncarMode() { /* stop varInCar detection */
        // Reads Config at call time, so later Config changes apply only after the next call to
        // this method or to startIncarMode.
        noMovingThreshold = Config.max_ac_sb_notmoving;
    }

    /* ---------------------------------------------------------------------------------*/

    public void startIncarMode() { /* start varInCar detection */
        noMovingThreshold = Config.varNotMovingInCar;
    }

    /**************************************************************************************/
    public class VarEventWindow  {
        int windowLength;
        private Event bandEvents[];
        /**
         * Next slot to write, so the newest entry sits just before it.
         */
        int windowPtr;
        /**
         * Advanced only inside the Metric1Msg log call, so the CSV rows show 0 when that log is
         * off.
         */
        int winCount = 0;  //debug only

        public VarEventWindow(int wl) {
            windowLength = wl;
            bandEvents = new Event[wl];
            windowPtr = 0;

            // AC_SB_UNKNOWN matches no counted case, so unfilled slots add to no tally.
            for (int i=0; i < wl; i++)
                bandEvents[i] =  Event.AC_SB_UNKNOWN;
        }

        /**********************************************************************************/
        public Event findMostBandEventType(Event unknownType, int... args) {
            int windowLength, minMatches;
            Event mostType = Event.AC_IGNORE;

            // args[0] is the number of entries to scan and shadows the field. args[1], when given,
            // is the minimum count. adjustPtr wraps at the field's length, so scanning more
            // entries than that revisits slots.
            windowLength = args[0];
            if (args.length > 1)
                minMatches = args[1];
            else
                minMatches = 0; /* default to zero */

            /* initialize */
            int windowPos = windowPtr;  /* trailing the walking ptr */
            int inCarBandCnt = 0;
            int outsideBandCnt = 0;
            int tappingBandCnt = 0;
            int notMovingBandCnt = 0;

            /* compute number of matches */
            for (int i = 0; i < windowLength; i++) {
                // Stepping back before reading means the newest entry is visited first.
                windowPos = adjustPtr(windowPos - 1);
                Event curEvent = getBandEvent(windowPos);
                switch (curEvent) {
                    case AC_SB_NOTMOVING: //still
                        notMovingBandCnt++;
                        break;
                    case AC_SB_MOVINGINCAR:
                        inCarBandCnt++; //car
                        break;
                    case AC_SB_MOVINGOUTSIDE: //openspace
                        outsideBandCnt++;
                        break;
                    case AC_SB_TAPPING:
                        tappingBandCnt++; //texting
                        break;
                    default:
                        break;
                }
            }

            // Tests run in priority order, car, then still, then outside, so the earlier one wins
            // a tie; with the default minMatches of 0 the first test always succeeds. Example with
            // minMatches 3 over car, still, still, still, outside: 1 car and 3 still give
            // AC_NOTMOVING.
            if (inCarBandCnt >= minMatches)
                mostType = Event.AC_MAYBE_MOVING_INCAR;
            else if (notMovingBandCnt >= minMatches)
                mostType = Event.AC_NOTMOVING;
            else if (outsideBandCnt >= minMatches)
                mostType = Event.AC_HIGH_VAR;
            else
                mostType = Event.AC_IGNORE;

            if (LogMsg.Mask.Metric1Msg.log)
                Log.d(tag, "findMost: windowPtr = " + windowPtr + " event = " + mostType);

            mostType.setObj(this);
            return mostType;
        }
        /**********************************************************************************/
        public void placeValue(double var) {

            // Example with noMovingThreshold 0.01: 3.0 gives MOVINGOUTSIDE; 0.3 gives TAPPING when
            // useWaveletForTexting is on and MOVINGINCAR when it is off; 0.005 gives NOTMOVING.
            // simulateDriving overrides all of these, and a threshold of 0.5 or more leaves no
            // room for TAPPING.
            Event binEvent = Event.AC_SB_UNKNOWN;

             if (ApConfig.simulateDriving)
                 binEvent = Event.AC_SB_MOVINGINCAR;

            else if (var > 2.5)                  //high variance outside car
                binEvent = Event.AC_SB_MOVINGOUTSIDE;   //open space

            else if (var < 0.5 && var >= noMovingThreshold && Config.useWaveletForTexting == true)
                binEvent = Event.AC_SB_TAPPING;

            else if (var < noMovingThreshold)
                binEvent = Event.AC_SB_NOTMOVING;

            else
                binEvent = Event.AC_SB_MOVINGINCAR;



            // The ring is written first and then advanced, so windowPtr ends on the oldest slot,
            // which the next write replaces.
            bandEvents[windowPtr] = binEvent;
            windowPtr = adjustPtr(++windowPtr);

            // getEvent calls this before reset, so sampleCount and the sums in the row belong to
            // the window that produced var.
            if (csvCard != null)
                csvCard.writeKey("M1 Var timestamp var bEventCode tail totalSum totalSumSquare winCount", writeMode,
                        new double[]{var, binEvent.getCode(), sampleCount, sampleSum, sampleSqSum, winCount});

            if (LogMsg.Mask.Metric1Msg.log)
                Log.i(tag, "metric1 placeValue var = " + var + " event = " + binEvent + " winCount = " + winCount++);
                 }

        /**********************************************************************************/
        public int adjustPtr(int ptr) {
            // Any negative index maps to the last slot and any index at or past the length maps to
            // 0. This is exact for the single steps used here: with length 5, -1 becomes 4 and 5
            // becomes 0.
            if (ptr < 0)
                return windowLength - 1;
            else if (ptr >= windowLength)
                return 0;
            else
                return ptr;
        }

        /**********************************************************************************/
        public int getWindowLength()  { return windowLength; }

        /**********************************************************************************/
        public int getWindowPtr()  { return windowPtr; }

        /**********************************************************************************/
        public void close() {
            // nothing to release
        }

        /**********************************************************************************/
        public Event getBandEvent(int eventPtr) {
            return bandEvents[eventPtr];
        }
    }

    /**
     * Keeps the last windowLen variances in valueQueue, with windowSum as their total, then files
     * var into the band ring.
     */
    public void calcWindowEvent(double var) {
        if (!valueQueue.isNotFull()) /* period's passed, drop the first entry */ {
            DoubleObj old = valueQueue.dequeue();
            windowSum -= old.val;
        }

        DoubleObj doubleObj = valueQueue.getNextObj();

        /* store the latest reading */
        doubleObj.val = var;
        windowSum += doubleObj.val;
        windowAvg = windowSum / windowLen;
        // Band classification uses this variance alone; windowAvg is not passed on.
        varEventWindow.placeValue(var);
    }

}
