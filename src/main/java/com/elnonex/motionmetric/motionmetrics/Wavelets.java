/*
 * Filters an amplitude stream with five fixed FIR coefficient sets and turns their RMS levels into
 * bump, shaking and slow-walking events. collectSamples stores each sample's ampl in a 256-slot
 * ring, convolves the recent history with each active coefficient set, divides by the matching
 * norm and pushes the result into a 128-slot RMS window, leaving the latest levels in waveU to
 * waveY. process acts only once a window-end trigger has been set, skips the first three such
 * windows, and then tests those levels against fixed ranges, requiring streaks of consecutive
 * matching windows for bumps and shaking. start arms a timer in windowed mode, stop cancels it and
 * can clear all history through reset, and mode selects all five filters (-1) or detail 4 alone
 * (1).
 */
package com.elnonex.motionmetric.motionmetrics;

import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.motioncommon.Event;
import com.elnonex.motioncommon.android.SDCardCSV.StorageCard;
import com.elnonex.motioncommon.android.SensorData;
import com.elnonex.motioncommon.sputil.Timers;

public class Wavelets extends PostProc {

    String tag = "Wavelets";
    private StorageCard.StMode writeMode;
    /**
     * May be null, in which case process writes no CSV row.
     */
    private StorageCard csvCard;
    private final int mode;
    private Timers timers;

/* wavelets */
    private double coefW1[] = { -0.0009786205289005474,
            -0.001159804608502795,
            -0.0013464929132229826,
            -0.0015342513641157156,
            -0.001717750257074423,
            -0.0018907675423149026,
            -0.0020462222179910635,
            -0.0021762418334913517,
            -0.0022722675260517626,
            -0.0023251992212498813,
            -0.002325582610422618,
            -0.0022638382815158343,
            -0.002130531939560428,
            -0.001916683034694671,
            -0.0016141073562493731,
            -0.0012157872987319568,
            -0.0007162616179748901,
            -0.00011202464116230757,
            0.0005980768512214749,
            0.0014124624085776257,
            0.002326466975242302,
            0.003332035773494258,
            0.004417481018298783,
            0.005567316439534293,
                          0.00676218497097609,
                          0.007978893722949607,
                          0.009190568458906081,
                          0.010366937239241298,
                          0.011474749697735638,
                          0.012478334623580266,
                          0.013340294209982093,
                          0.014022328602091115,
                          0.014486179362912915,
                          0.014694675331072242,
                          0.014612859244779078,
                          0.014209168643942588,
                          0.013456640138527601,
                          0.012334102349806123,
                          0.010827319890403553,
                          0.008930048833207253,
                          0.006644963389836041,
                          0.0039844141068727055,
                          0.0009709798838568798,
                          -0.0023622204333326436,
                          -0.005971486232469184,
                          -0.009802786152615922,
                          -0.013792317450469065,
                          -0.017867380579353474,
                          -0.021947566332530016,
                          -0.02594624280243367,
                          -0.029772319038231677,
                          -0.03333225199560968,
                          -0.036532253534583885,
                          -0.03928064520947011,
                          -0.041490300778121186,
                          -0.04308111008067637,
                          -0.04398239350938232,
                          -0.04413519396705987,
                          -0.04349437318478997,
                          -0.04203044165668612,
                          -0.03973105628530522,
                          -0.03660212706095072,
                          -0.03266848357708714,
                          -0.02797406367882932,
                          -0.02258159973510428,
                          -0.016571792526185326,
                          -0.010041978093155261,
                          -0.0031043086036373593,
                          0.004116516181516597,
                          0.011485915443499493,
                          0.018862426881621937,
                          0.02610096255291135,
                          0.03305623457892375,
                          0.03958625728172075,
                          0.04555582814189475,
                          0.05083988887264513,
                          0.0553266699655949,
                          0.058920527264298805,
                          0.061544387325030425,
                          0.06314172928668105,
                          0.06367804434614519,
                          0.06314172928668105,
                          0.061544387325030425,
                          0.058920527264298805,
                          0.0553266699655949,
                          0.05083988887264513,
                          0.04555582814189475,
                          0.03958625728172075,
                          0.03305623457892375,
                          0.02610096255291135,
                          0.018862426881621937,
                          0.011485915443499493,
                          0.004116516181516597,
                          -0.0031043086036373593,
                          -0.010041978093155261,
                          -0.016571792526185326,
                          -0.02258159973510428,
                          -0.02797406367882932,
                          -0.03266848357708714,
                          -0.03660212706095072,
                          -0.03973105628530522,
                          -0.04203044165668612,
                          -0.04349437318478997,
                          -0.04413519396705987,
                          -0.04398239350938232,
                          -0.04308111008067637,
                          -0.041490300778121186,
                          -0.03928064520947011,
                          -0.036532253534583885,
                          -0.03333225199560968,
                          -0.029772319038231677,
                          -0.02594624280243367,
                          -0.021947566332530016,
                          -0.017867380579353474,
                          -0.013792317450469065,
                          -0.009802786152615922,
                          -0.005971486232469184,
                          -0.0023622204333326436,
                          0.0009709798838568798,
                          0.0039844141068727055,
                          0.006644963389836041,
                          0.008930048833207253,
                          0.010827319890403553,
                          0.012334102349806123,
                          0.013456640138527601,
                          0.014209168643942588,
                          0.014612859244779078,
                          0.014694675331072242,
                          0.014486179362912915,
                          0.014022328602091115,
                          0.013340294209982093,
                          0.012478334623580266,
                          0.011474749697735638,
                          0.010366937239241298,
                          0.009190568458906081,
                          0.007978893722949607,
                          0.00676218497097609,
                          0.005567316439534293,
                          0.004417481018298783,
                          0.003332035773494258,
                          0.002326466975242302,
                          0.0014124624085776257,
                          0.0005980768512214749,
                          -0.00011202464116230757,
                          -0.0007162616179748901,
                          -0.0012157872987319568,
                          -0.0016141073562493731,
                          -0.001916683034694671,
                          -0.002130531939560428,
                          -0.0022638382815158343,
                          -0.002325582610422618,
                          -0.0023251992212498813,
                          -0.0022722675260517626,
                          -0.0021762418334913517,
                          -0.0020462222179910635,
                          -0.0018907675423149026,
                          -0.001717750257074423,
                          -0.0015342513641157156,
                          -0.0013464929132229826,
                          -0.001159804608502795,
                          -0.0009786205289005474};

    /**
     * 81 taps, equal to every second entry of coefW1 (161 taps). Both sets read the same forwards
     * and backwards, so convolving from the newest sample gives the same sum as from the oldest.
     */
    private double coefW2[] = {
            -0.0009786205289005474,
            -0.0013464929132229826,
            -0.001717750257074423,
            -0.0020462222179910635,
            -0.0022722675260517626,
            -0.002325582610422618,
            -0.002130531939560428,
            -0.0016141073562493731,
            -0.0007162616179748901,
            0.0005980768512214749,
            0.002326466975242302,
            0.004417481018298783,
            0.00676218497097609,
            0.009190568458906081,
            0.011474749697735638,
            0.013340294209982093,
            0.014486179362912915,
            0.014612859244779078,
            0.013456640138527601,
            0.010827319890403553,
            0.006644963389836041,
            0.0009709798838568798,
            -0.005971486232469184,
            -0.013792317450469065,
            -0.021947566332530016,
            -0.029772319038231677,
            -0.036532253534583885,
            -0.041490300778121186,
            -0.04398239350938232,
            -0.04349437318478997,
            -0.03973105628530522,
            -0.03266848357708714,
            -0.02258159973510428,
            -0.010041978093155261,
            0.004116516181516597,
            0.018862426881621937,
            0.03305623457892375,
            0.04555582814189475,
            0.0553266699655949,
            0.061544387325030425,
            0.06367804434614519,
            0.061544387325030425,
            0.0553266699655949,
            0.04555582814189475,
            0.03305623457892375,
            0.018862426881621937,
            0.004116516181516597,
            -0.010041978093155261,
            -0.02258159973510428,
            -0.03266848357708714,
            -0.03973105628530522,
            -0.04349437318478997,
            -0.04398239350938232,
            -0.041490300778121186,
            -0.036532253534583885,
            -0.029772319038231677,
            -0.021947566332530016,
            -0.013792317450469065,
            -0.005971486232469184,
            0.0009709798838568798,
            0.006644963389836041,
            0.010827319890403553,
            0.013456640138527601,
            0.014612859244779078,
            0.014486179362912915,
            0.013340294209982093,
            0.011474749697735638,
            0.009190568458906081,
            0.00676218497097609,
            0.004417481018298783,
            0.002326466975242302,
            0.0005980768512214749,
            -0.0007162616179748901,
            -0.0016141073562493731,
            -0.002130531939560428,
            -0.002325582610422618,
            -0.0022722675260517626,
            -0.0020462222179910635,
            -0.001717750257074423,
            -0.0013464929132229826,
            -0.0009786205289005474};

    /**
     * 40 taps. The longest set, coefW1 at 161 taps, fits in the 256-sample ring, so one convolve
     * call never reads a slot twice.
     */
    private double coefW3[] = {-0.000489182807048,
            -0.000858652010111,
            -0.00113583821754,
            -0.00106498662267,
            -0.000358029941802,
            0.00116294815188,
            0.00338024348745,
            0.00573592771904,
            0.00724126323981,
            0.00672663269903,
            0.00332167463362,
            -0.00298492586564,
            -0.0109709108507,
            -0.0182613771714,
            -0.0219854832897,
            -0.0198603493183,
            -0.0112878078472,
            0.00205783949989,
            0.0165239993424,
            0.0276563694057,
            0.0318309886184,
            0.0276563694057,
            0.0165239993424,
            0.00205783949989,
            -0.0112878078472,
            -0.0198603493183,
            -0.0219854832897,
            -0.0182613771714,
            -0.0109709108507,
            -0.00298492586564,
            0.00332167463362,
            0.00672663269903,
            0.00724126323981,
            0.00573592771904,
            0.00338024348745,
            0.00116294815188,
            -0.000358029941802,
            -0.00106498662267,
            -0.00113583821754,
            -0.000858652010111};

    /**
     * 21 taps, symmetric about its middle entry.
     */
    private double coefW4[] = {-0.000978365614096,
            -0.00227167643509,
            -0.000716059883604,
            0.0067604869749,
            0.0144825264796,
            0.00664334926724,
            -0.0219418217014,
            -0.0439709665794,
            -0.0225756156944,
            0.0330479986849,
            0.0636619772368,
            0.0330479986849,
            -0.0225756156944,
            -0.0439709665794,
            -0.0219418217014,
            0.00664334926724,
            0.0144825264796,
            0.0067604869749,
            -0.000716059883604,
            -0.00227167643509,
            -0.000978365614096};

    /**
     * 10 taps; as with every set, coef[0] multiplies the newest sample.
     */
    private double coefW5[] = {-0.00195673122819,
            -0.00143211976721,
            0.0289650529593,
            -0.0438836434028,
            -0.0451512313887,
            0.127323954474,
            -0.0451512313887,
            -0.0438836434028,
            0.0289650529593,
            -0.00143211976721};


    /**
     * Each convolution is divided by its own constant before the RMS step, so the ranges in
     * process apply to these scaled values.
     */
    private double norm1 = 0.3188064260785957;
    private double norm2 = 0.22542999365761957;
    private double norm3 = 0.07968088695034897;
    private double norm4 = 0.11268429755282917;
    private double norm5 = 0.1607049607459647;

    private int sampleCount = 0;
    /**
     * 256-slot history of ampl values; samplePtr is the next slot to write, so the newest sample
     * sits at samplePtr - 1.
     */
    private double samples[];
    private int samplePtr = 0;
    /**
     * Each window holds the last 128 squared outputs of one filter.
     */
    private RmsWindow uWindow;          //detail 1
    private RmsWindow vWindow;           //detail 2
    private RmsWindow wWindow;           //detail 3
    private RmsWindow xWindow;           //detail 4
    private RmsWindow yWindow;           //detail 5
    /**
     * Counts the windows process has handled since the last reset; detection starts on the fourth.
     */
    private int warmupCount;
    /**
     * Set back to 0 by any evaluated window that misses the pattern, and by reset.
     */
    private int highCount;  /* consecutive windows matching the bumps pattern */
    private int shakeCount; /* consecutive windows matching the shaking pattern */

    private int timerId;

    public static int sampleSkipMask = 0;

    public Wavelets(String tag, StorageCard csvCard, StorageCard.StMode writeMode, float minThreshold, Timers timers, int mode) {

        // The buffers must exist before the reset call at the end, which walks samples and clears
        // each RMS window.
        samples = new double[256];
        uWindow = new RmsWindow(128);
        vWindow = new RmsWindow(128);
        wWindow = new RmsWindow(128);
        xWindow = new RmsWindow(128);
        yWindow = new RmsWindow(128);

        this.csvCard    = csvCard;
        this.writeMode  = writeMode;
        this.timers     = timers;
        this.tag        = tag;
        if (LogMsg.Mask.UnfrequentMsg.log)
            Log.d(this.tag, "entry Wavelets constructor");

        // mode is fixed for the object's lifetime and selects which filters collectSamples runs.
        this.mode = mode;
        timerId = timers.getFreeId(this, 12, "waveWindowEndTimer");
        reset();
    }

    /* ---------------------------------------------------------------------------------*/
    public void start(int standAloneBumpsWindowLen, int stopAfterSamples) {
        // start does not reset, so history, RMS buffers and streak counters carry over from a stop
        // with any saveContext other than RESET_ON.
        if (standAloneBumpsWindowLen != -1) { /* normal windowed collection */
            // paused records that the timer was armed, so stop knows to cancel it.
            paused = true;
            timers.stopTimer(timerId);
            timers.set(timerId, -1, standAloneBumpsWindowLen);
        } else /* trigger based collection mode */
            paused = false;

        begin();
    }

    /* ---------------------------------------------------------------------------------*/
    @Override
    public void triggerWinEnd() {
        setWinEndTrigger();
    }

    /* ---------------------------------------------------------------------------------*/
    public void stop(int saveContext) {
        if (LogMsg.Mask.UnfrequentMsg.log)
            Log.d(tag, "entry stop()");

        if (paused == true)  /* timer was started so need to stop it */
            timers.stopTimer(timerId);

        // Any other saveContext keeps the sample ring, the RMS windows and the streak counters for
        // the next start.
        if (saveContext == RESET_ON) /* reset if we need to forget */
            reset();

        end(); /* to disable its use */
    }

    @Override
    public void reset(){
        // Streaks restart and the three warm-up windows apply again, so patterns must build up
        // anew after a reset.
        warmupCount = highCount = shakeCount = 0;
        if (LogMsg.Mask.UnfrequentMsg.log)
            Log.d(tag, "entry reset");

        // Zeroing the history makes early convolutions treat samples not yet received as 0.
        for (int i = 0; i < samples.length; i++)
            samples[i] = 0;

        samplePtr = 0;
        sampleCount = 0;

        uWindow.clear();
        vWindow.clear();
        wWindow.clear();
        xWindow.clear();
        yWindow.clear();
    }

    /**
     * Latest RMS level of each filter, written by collectSamples and read by process; in mode 1
     * only waveX is refreshed.
     */
    private double waveU, waveV, waveW, waveX, waveY;

    public void collectSamples(SensorData motion) {
        if (!isRunning())
            return;

        double amplVal = motion.ampl;

        // The sample is written first and then samplePtr advances and wraps at 256, so samplePtr -
        // 1 is the sample just stored.
        samples[samplePtr++] = amplVal;
        samplePtr %= 256;

        // In mode -1 each sample costs 313 multiply-adds for the filters plus a 128-entry sum in
        // each of the five RMS windows. A mode other than -1 or 1 stores the sample but filters
        // nothing.
        if (mode == -1) {
            double w1pw = convolve(coefW1) / norm1;
            double w2pw = convolve(coefW2) / norm2;
            double w3pw = convolve(coefW3) / norm3;
            double w4pw = convolve(coefW4) / norm4;
            double w5pw = convolve(coefW5) / norm5;

            waveU = uWindow.push(w1pw);
            waveV = vWindow.push(w2pw);
            waveW = wWindow.push(w3pw);
            waveX = xWindow.push(w4pw);
            waveY = yWindow.push(w5pw);
        } else if (mode == 1) {  // only detail 4
            double w4pw = convolve(coefW4) / norm4;
            waveX = xWindow.push(w4pw);
        }
    }

    public Event process() {
        Event rawEvent = Event.AC_IGNORE;

        if (!isRunning())
            return rawEvent; // the processor is idle

        // Until the trigger is set this returns with no effect, while collectSamples keeps
        // filtering.
        if (!isWinEndTriggered())
            return rawEvent;

        isWinCompleted = true;

        if (LogMsg.Mask.Wavelets.log)
            Log.d(tag, " WAVELET VALUES w1pw, w2pw, w3pw, w4pw, w5pw " +" 1@ @ @ = " + waveU + " 2#0#0# = " + waveV + " 3!!!!! = " + waveW + " 4$$$$$ = " + waveX + " 5^^^^^ = " + waveY);

        // The row is written before the warm-up check, so warm-up windows are logged too.
        if (csvCard != null)
            csvCard.writeKey("WAVELET VALUES w1pw, w2pw, w3pw, w4pw, w5pw eventCode", writeMode, new double[]{waveU, waveV, waveW, waveX, waveY});


        /* no detection during the first windows */
        if (++warmupCount < 4)
            return Event.AC_IGNORE;

        // warmupCount reaches 4 on the fourth window, so windows 1 to 3 return AC_IGNORE and leave
        // the streaks untouched. Example: if windows 4 to 7 all have waveX in (0.4, 0.7) and waveU
        // in (0.7, 1.7), highCount goes from 1 to 4 and window 7 returns ACW_BUMPS. Each further
        // matching window does too, and one miss sets the streak to 0.
        if (waveX > 0.4 && waveX < .70 && waveU < 1.7 && waveU > 0.7) {
            if (++highCount >= 4)
                rawEvent = Event.ACW_BUMPS;
        } else {
            highCount = 0;
        }


        // Tested after bumps and assigned later, so when both streaks are complete in the same
        // window shaking wins. Six consecutive windows with waveW and waveV both above 1.5 are
        // needed.
        if (waveW > 1.5 && waveV > 1.5) {  //shake
            if (++shakeCount >= 6)
                rawEvent = Event.ACW_SHAKING;
        } else {
            shakeCount = 0;
        }

        if (rawEvent != Event.AC_IGNORE) return rawEvent;


        // Reached only when neither streak produced an event, and needs no streak. Its waveU range
        // (1.7, 3.0) does not overlap the bumps range.
        if (waveU > 1.7 && waveU < 3.0 && waveV > 1.0 && waveV < 5.0) {
            rawEvent = Event.ACW_SLOWWALKING;
        }

        return rawEvent;
    }

    /**
     * Multiplies coef[0] by the newest sample, coef[1] by the one before it, and so on backwards,
     * wrapping from slot 0 to slot 255. Example with samplePtr 1: slot 0 is used first, then 255,
     * then 254. A coefficient set longer than 256 would reuse samples.
     */
    private double convolve(double[] coef) {

        double result = 0;
        int start = samplePtr - 1;

        for (int i = 0; i < coef.length; i++) {
            if (start < 0)
                start = samples.length - 1;

            result += samples[start] * coef[i];
            start--;
        }
        return result;
    }

    /**
     * Root mean square over a fixed ring of the last size values, with unfilled slots counting as
     * 0.
     */
    class RmsWindow {
        int pos;
        int size;
        double[] buf;

        public RmsWindow(int size) {
            this.size = size;
            buf = new double[size];
            clear();
        }

        public void clear() {
            pos = 0;
            for (int i = 0; i < size; i++)
                buf[i] = 0;
        }

        public double push(double val) {
            // Stores the square, and the sum is recomputed over every slot on each push. Example
            // with size 128 right after clear: pushing 2.0 stores 4, so the result is sqrt(4/128),
            // about 0.177. The divisor is size rather than the number of pushes, so levels rise
            // only as the ring fills.
            buf[pos] = val * val;
            pos = ++pos % size;
            double sum = 0;

            for (int i = 0; i < buf.length; i++)
                sum += buf[i];

            return Math.sqrt(sum / size);

        }
    }
}
