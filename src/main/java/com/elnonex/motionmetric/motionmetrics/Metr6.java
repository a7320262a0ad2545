/*
 * Accumulates linear acceleration samples between window ends and, once a window end has been
 * triggered, turns the sums into a velocity-change magnitude and a velocity or no-velocity event.
 * collectSamples feeds the sums, filtering raw accelerometer data through DelayedAccelProcessor
 * unless platform linear acceleration is enabled. triggerWinEnd arms a one-shot flag, and process
 * consumes it, computes linVelMagn and linAccelVec and clears the sums. getEvents and
 * getEventsForExit then combine that state with the Metr1, Metr10 and Metr13 trackers to append
 * further events into a caller-supplied array, keeping counters and timestamps across windows;
 * stop with RESET_ON clears the sums, counters and the shared RepVec.
 */
package com.elnonex.motionmetric.motionmetrics;

import android.content.Context;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.util.Log;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.commonlib.appmanagement.Conf;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.motioncommon.Event;
import com.elnonex.motioncommon.android.SDCardCSV.StorageCard;
import com.elnonex.motioncommon.android.SensorData;
import com.elnonex.motioncommon.serviceMotion.Config;

import mivevik.Vector3;
import mivevik.DelayedAccelProcessor;

/**
 * Metric 6: integrates the linear acceleration over each window to estimate the velocity change
 * and derives the motion events from it.
 */
public class Metr6 extends PostProc {

    /**
     * Scratch copy of the current sample's three axes; the filter overwrites it in place when raw
     * accelerometer data is processed.
     */
    final double currentAccel[];
    int bufferSize = 512;
    int sampleBufSize = 512;
    int resetCount = 256;
    double defaultRate = 10.0;
    int sampleCount = 0;
    /**
     * Filters raw accelerometer samples in place; updateSampleAverage and reset keep its rate in
     * step through handleEvent.
     */
    final DelayedAccelProcessor sensorFilter;
    /**
     * Magnitude of the integrated acceleration over the last completed window, i.e. the velocity
     * change; RepVec.addVector reads it through its owner to decide whether to reset.
     */
    public double linVelMagn; // linear accel vector velocity;
    /**
     * Sum of this window's and the previous window's velocity magnitudes, set in process.
     */
    public double velSum;
    public double magnOfSum;

    /**
     * references
     */

    private final Metr10 angleTracker;
    private final Metr1 varTracker;
    private final Metr13 gyroTracker;

    private final StorageCard csvWriter;
    private final StorageCard.StMode writeMode;
    /**
     * Indices 0-2 hold the step-weighted acceleration integrals per axis, 3-5 the plain per-axis
     * acceleration sums; process zeroes all six once it has read them.
     */
    private double sums[];
    /**
     * Direction of the last window, built from the raw sums; getEvents and getEventsForExit feed
     * it to RepVec.
     */
    public final Vector3 linAccelVec;
    /**
     * Previous window's vector; it advances only inside the trace block of process.
     */
    private final Vector3 prevAccelVec;
    private final Vector3 yAxisVec;
    private final Vector3 tmpVec;
    private LocationManager locationManager;
    private AudioManager audioManager;

    private double prevVelMagn;
    private int sampleIndex;


    /**
     * Fixed integration step in seconds, used only when per-sample timestamp deltas are disabled.
     */
    private float timeStep;
    /**
     * Nanosecond timestamp of the previous sample; zero means no sample has arrived since the last
     * reset.
     */
    private long lastTimestamp;
    /**
     * Latest average passed to updateSampleAverage, reused to re-sync the filter on reset.
     */
    private float sampleAverage;

    /**
     * Wall-clock time in ms of the last not-moving tick, used to tell consecutive stationary ticks
     * apart.
     */
    public long stationaryTime;

    public long repVectorTime;
    public int consecStatCount;

    public long varVelRatioTime;
    public int consecutiveVarVelCount;

    public int consecMaybeIncarMoving;


    public RepVec repVec;
    private volatile int repVecCount;

    public double gyroAngleSum = 0;
    private int maybeInCarVarCount;
    PowerManager powerManager;
    private int movingCountLimit;

    public Metr6(Context context,
                 Metr10 angleTracker,
                 Metr1 varTracker,
                 Metr13 gyroTracker,
                 StorageCard csvWriter,
                 StorageCard.StMode writeMode) {
        super();

        this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        this.powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

        this.prevAccelVec = new Vector3();
        this.linAccelVec = new Vector3();
        this.yAxisVec = new Vector3();
        this.tmpVec = new Vector3();

        this.repVec = new RepVec(this);


        this.sensorFilter = new DelayedAccelProcessor(csvWriter, writeMode);

        this.yAxisVec.set(0, 1, 0);
        this.angleTracker = angleTracker;
        this.varTracker = varTracker;
        this.gyroTracker = gyroTracker;
        this.csvWriter = csvWriter;
        this.writeMode = writeMode;

        this.currentAccel = new double[3];
        this.sums = new double[6];


        if (! Config.m6CalcDeltaFeature) {
            // With timestamp deltas off, integration uses 0.01 s until updateSampleAverage
            // supplies the real rate.
            this.timeStep = 0.01F; // assume 10ms as initial step
        }

        sampleAverage = (float) defaultRate;

        // reset needs sensorFilter and sampleAverage to be set, so it runs last.
        reset();
    }

    public void updateSampleAverage(float average, int mode) {
        if (! Config.m6CalcDeltaFeature) {
            // average is treated as milliseconds between samples: 1/(1000/average) equals
            // average/1000, so 20 gives a step of 0.02 s.
            this.timeStep = 1.0F / (1000.0F / average);
        }
        sampleAverage = average;
        this.sensorFilter.handleEvent(average, mode);
    }

    private void clearArray(double[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = 0.0;
        }
    }

    /**
     * Called for each sensor event; between window ends it only adds into sums and emits nothing.
     */
    public void collectSamples(SensorData sensorData) {

        if (! isRunning()) {
            return;
        }

        long currentTimestamp = sensorData.eventTimestamp;

        currentAccel[0] = sensorData.values[0];
        currentAccel[1] = sensorData.values[1];
        currentAccel[2] = sensorData.values[2];

        // Raw accelerometer data is filtered in place into linear acceleration. When the
        // platform's linear acceleration is enabled, raw accelerometer events are dropped so that
        // only one source feeds the sums. Other sensor types pass through unfiltered.
        if ((!Config.platformLinEnabled) && sensorData.type == Sensor.TYPE_ACCELEROMETER) {
            this.sensorFilter.process(currentAccel, currentAccel, currentTimestamp);
        } else if (Config.platformLinEnabled && sensorData.type == Sensor.TYPE_ACCELEROMETER) {
            return;
        }

        float step;
        // With deltas on, the first sample after a reset only seeds lastTimestamp; samples
        // 20,000,000 ns apart then give a step of 0.02 s.
        if (Config.m6CalcDeltaFeature) {
            if (lastTimestamp == 0) { // no calculation, cuz need 2 samples at least
                lastTimestamp = currentTimestamp;
                return;
            }

            // timestamps are in nanoseconds
            step = (currentTimestamp - lastTimestamp) * 1e-09F;
            lastTimestamp = currentTimestamp;
        } else {
            step = timeStep;
        }
        // Rectangle-rule integration: acceleration times step accumulates the velocity change per
        // axis.
        sums[0] += currentAccel[0] * step;
        sums[1] += currentAccel[1] * step;
        sums[2] += currentAccel[2] * step;

        sums[3] += currentAccel[0]; // raw acceleration sums
        sums[4] += currentAccel[1];
        sums[5] += currentAccel[2];


    }

    /**
     * Produces threshold related events, based on the data populated via the SensorEvents.
     * <p>Base Event only raised if velocity threshold is passed.
     *
     * @return The event to be processed.
     */
    public Event process() {
        Event eventToPass = Event.AC_IGNORE;

        if (!isRunning()) {
            return eventToPass;
        }

        // isWinEndTriggered clears the flag as it reads it, so each trigger yields at most one
        // processed window; calls before the next trigger return AC_IGNORE.
        if (isWinEndTriggered() == false) {
            return eventToPass;
        }

        this.isWinCompleted = true;

        // Euclidean length of the integrated vector; sums of 0.3, 0.4 and 0 give 0.5.
        this.linVelMagn = Math.sqrt((sums[0] * sums[0]) + (sums[1] * sums[1]) + (sums[2] * sums[2]));
        this.velSum = prevVelMagn + linVelMagn;
        this.prevVelMagn = linVelMagn;

        linAccelVec.set(sums[3], sums[4], sums[5]);

        // Clearing here starts the next window's integration from zero; the raw sums are already
        // copied into linAccelVec.
        clearArray(sums);

        // A quarter of the speed-change threshold marks a velocity change; with a threshold of
        // 2.0, 0.6 counts as a change.
        if (linVelMagn > (Config.speedChangeThreshold / 4)) {
            eventToPass = Event.AC_VELCHANGE;
        } else {
            eventToPass = Event.AC_NOVELCHANGE;
        }



        // A pickup angle, or a change above the full threshold, counts as a rotation. A large
        // angle without rotation only clears Metr10's flag and keeps the event. With no large
        // angle, any angle difference above m10phoneRotated forces AC_NOVELCHANGE, and so does a
        // large angle with rotation.
        boolean phoneRotated = angleTracker.pickupAngle() || (linVelMagn > Config.speedChangeThreshold);
        if (angleTracker.isLargeAngleOccurred() && !phoneRotated) {
            angleTracker.resetIsLargeAngleOccurredFlag();
        } else if (!angleTracker.isLargeAngleOccurred()) {
            for (int i = 0; i < angleTracker.angleLen; i++)
            {
                if (angleTracker.angleDiff[i] > Config.m10phoneRotated ) // rotated
                {
                    eventToPass = Event.AC_NOVELCHANGE;
                    break;
                }
            }
        }
        else{
            eventToPass = Event.AC_NOVELCHANGE;
        }

        // some trace code
        if (Conf.isExperimintalProc() && (eventToPass.equals(Event.AC_VELCHANGE) || LogMsg.Mask.Metric6Msg.log)) {
            double directionDeltaAngle = 0; // directional angle between
            if (prevAccelVec.hasMagnitude()) {
                directionDeltaAngle = Vector3.angleBetween(linAccelVec, prevAccelVec);
            } else {
                // acos(1.0) is 0, so the first traced window reports a 0 degree change.
                directionDeltaAngle = Math.acos(1.0) / Math.PI * 180.0;
            }
            // Updated only when this block runs, so the reported angle is between traced windows.
            prevAccelVec.copyFrom(linAccelVec);


            double yAxisAngle = 0; // angle between local linear vector and Y axis
            yAxisAngle = Vector3.angleBetween(linAccelVec, yAxisVec);

            if (LogMsg.Mask.UnfrequentMsg.log) {
                Log.d("Metr6", "directions:  velChangeAngle = " + directionDeltaAngle + " yAngle = " + yAxisAngle + " vel = " + linVelMagn);
            }
        }

        return eventToPass;
    }

    @Override
    public void reset() {
        maybeInCarVarCount = 0;
        consecStatCount = 0;
        consecMaybeIncarMoving = 0;
        consecutiveVarVelCount = 0;

        this.lastTimestamp = 0; // no calculation, cuz need 2 samples at least

        this.sampleIndex = 0;
        this.sampleCount = this.resetCount;
        prevVelMagn = 0;
        linVelMagn = 0;
        velSum = 0;
        clearArray(sums);
        // Re-syncs the filter with the last known sample average.
        this.sensorFilter.handleEvent(sampleAverage, 2);
    }

    @Override
    public void triggerWinEnd() {
        // Only arms the flag; the work happens in the next process call.
        setWinEndTrigger();
    }

    /**
     * Both arguments are ignored; start only sets the running flag and clears the window flags.
     */
    public void start(int windLen, int sampleCountThreshold) {

        if (LogMsg.Mask.Metric6Msg.log) {
            Log.d("Metr6", "entry start()");
        }

        begin();
    }

    public void stop(int resetState) {
        if (!isRunning()) {
            return;
        }

        // stop reset
        if (resetState == PostProc.RESET_ON) {
            // RESET_ON also clears the shared RepVec; RESET_OFF keeps sums, counters and RepVec
            // intact while the metric is stopped.
            reset();
            repVec.reset();
        }

        end();

        if (LogMsg.Mask.Metric6Msg.log) {
            Log.d("Metr6", "exit stop()");
        }
    }

    /**
     * Appends up to four events from eventToPass[ind] onward and returns the next free index, so
     * the caller must leave room for them. Nothing is added unless isInCarOverall is true. It uses
     * the linVelMagn and linAccelVec left by the last process call.
     */
    public int getEvents(Event eventToPass[], int ind, Event velocityEvent, boolean isInCarOverall, int timerInterval) {

        Event calcEvent = Event.AC_IGNORE;

        double gravLinAngle = 0.0;
        double gravRawAngle = 0.0;

        if (isInCarOverall) {
            /**
             *  set the Var comparison to differentiate moving vs non moving
             */
            double ratio = Config.m6ratio + 1; // init

            double var = varTracker.standAloneVar.latestVar;
            long sysTime = System.currentTimeMillis();

            double syncVar = 0;
            if (Config.minVarStat > 0) {
                syncVar = varTracker.syncVar.latestVar;
                // With linVelMagn at zero, this double division gives Infinity or NaN, and both
                // fail the ratio < m6ratio test.
                ratio = syncVar / linVelMagn;
            }

            if (Config.minVarStat > 0) {
                // ignore this tick while audio plays through the speaker
                if(audioManager.isMusicActive()) {
                    if (LogMsg.Mask.Metric6Msg.log)
                    Log.d("speakerPhoneon", "isBluetoothA2dpOn = " + audioManager.isBluetoothA2dpOn() +
                            " isSpeakerphoneOn = " + audioManager.isSpeakerphoneOn() +
                            " isWiredHeadsetOn = " + audioManager.isWiredHeadsetOn()
                    );
                    // Returns early without adding any event, the RepVec one included, when music
                    // plays on the speakerphone or on neither A2DP nor a wired headset.
                    if (audioManager.isSpeakerphoneOn())
                        return ind;
                    if (  !audioManager.isBluetoothA2dpOn() && ! audioManager.isWiredHeadsetOn() )
                        return ind;
                }

                calcEvent = Event.AC_IGNORE;

                // syncVar between varNotMovingMaybeInCar and 1.0 counts as a consecutive
                // maybe-moving tick; any value outside that range resets the run.
                if (syncVar < Config.varNotMovingMaybeInCar || syncVar > 1.0) {
                    consecMaybeIncarMoving = 0;
                } else {
                    consecMaybeIncarMoving++;
                    Event movingEvent = Event.AC_IGNORE;

                    // The GPS provider state chooses the event kind, and the screen state chooses
                    // the limit: 900 ticks with the screen on, 550 with it off.
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        movingEvent = Event.LS_MOVINGFAST;
                        if (powerManager.isScreenOn()) movingCountLimit = 900;
                        else movingCountLimit = 550;
                    }
                    else {
                        movingEvent = Event.AC_SIM_MAYBE_MOVING_INCAR;
                        if (powerManager.isScreenOn()) movingCountLimit = 900;
                        else movingCountLimit = 550;
                    }

                    // With the screen off, the 550th consecutive tick emits the event and restarts
                    // the count.
                    if (consecMaybeIncarMoving >= movingCountLimit) {
                        consecMaybeIncarMoving = 0; // reset

                        calcEvent = movingEvent;
                        eventToPass[ind++] = calcEvent; // send the driving event to the UI
                    }
                }

                calcEvent = Event.AC_IGNORE;

                if (syncVar <= Config.varNotMovingMaybeInCar) {
                    // A not-moving tick within m6winLen*10 + timerInterval ms of the previous one
                    // counts as consecutive; m6winLen 100 and an interval of 500 give 1500 ms.
                    // consecStatCount is updated either way, and the event emitted is
                    // AC_M6NOTMOVING in both cases.
                    if ((sysTime - stationaryTime) < ((Config.m6winLen * 10) + timerInterval)) {
                        calcEvent = Event.AC_CONSEC_STATIONARY;
                        consecStatCount++;
                    } else {
                        calcEvent = Event.AC_STATIONARY;
                        consecStatCount = 0;
                    }
                    calcEvent = Event.AC_M6NOTMOVING;
                    stationaryTime = sysTime;

                } else {
                    calcEvent = Event.AC_IGNORE;
                    if (var > 1.5) {
                        calcEvent = Event.AC_M6HIGH_VAR;
                        // The id grows with variance: var 2.0 gives (2.0-0.8)*10 = 12.
                        calcEvent.setId((int) ((var - 0.8) * 10));
                    }
                    else if (ApConfig.simulateDriving) {
                        calcEvent = Event.AC_SIM_MAYBE_MOVING_INCAR;
                    }

                }

                // One event is always written here, AC_IGNORE included.
                eventToPass[ind++] = calcEvent;
            }

            /**
             *  determine if the phone is rotated. If so, essentially reset
             */
            if (!angleTracker.isLargeAngleOccurred()) {
                // Without a large rotation, the window vector extends the repeated-vector run; a
                // large angle drops the run.
                repVec.addVector(linAccelVec);
            } else {
                repVec.reset();
            }

            repVecCount = repVec.getVecCount();
            calcEvent = Event.AC_IGNORE;

            // Three or more consistent windows report a repeated vector. The first window of a run
            // starts the gyro angle sum and later ones add to it. A count of zero leaves
            // AC_IGNORE.
            if (repVecCount >= RepVec.REPVEC_WITH_RATIO_MINCOUNT) {
                gyroAngleSum += gyroTracker.latestAngle;
                calcEvent = Event.AC_REPVECTOR;
                repVectorTime = sysTime;
            } else if (repVecCount == 1) {
                calcEvent = Event.AC_NO_REPVECTOR;
                gyroAngleSum = gyroTracker.latestAngle; // start a new sum
            } else if (repVecCount > 1) {
                gyroAngleSum += gyroTracker.latestAngle;
                calcEvent = Event.AC_IGNORE;
            }
            eventToPass[ind++] = calcEvent;


            // A velocity change with a low variance-to-velocity ratio and enough variance; hits
            // within the same window-plus-interval span as above raise consecutiveVarVelCount.
            if (velocityEvent == Event.AC_VELCHANGE && ratio < Config.m6ratio && syncVar > (Config.minVarMoving / 2)) {
                calcEvent = Event.AC_VARVEL_RATIO;
                if (sysTime - varVelRatioTime < ((Config.m6winLen * 10) + timerInterval)) {
                    consecutiveVarVelCount++;
                } else {
                    consecutiveVarVelCount = 0;
                }
                varVelRatioTime = sysTime;
                eventToPass[ind++] = calcEvent;
            }

            if (LogMsg.Mask.Metric6Msg.log && LogMsg.Mask.UnfrequentMsg.log) {
                Log.d("Metr6", "config adjust consecStatCount = " + consecStatCount);
                Log.d("Metr6", " robin maybeInCarVarCount = " + maybeInCarVarCount);
                Log.d("Metr6", "  gravLinAngle = " + gravLinAngle + " gravRawAngle = " + gravRawAngle + " repVecCount = " + repVec.getVecCount() + " gyorAngleSum = " + gyroAngleSum + " bounceCount = " + repVec.getBounceCount() + " repVec.angle = " + repVec.angle + " metr10.angle0 = " + angleTracker.angle[0] + " metr10.angle1 = " + angleTracker.angle[1] + " calcEvent = " + calcEvent + " syncVar = " + syncVar + " ratio = " + ratio + " var = " + var + " vel = " + linVelMagn);
            }

            if (csvWriter != null) {
                // Logs the velocity, the threshold, the delay count and the last calculated event
                // code.
                csvWriter.writeKey("Metric6 writeMode timestamp velocity --magnOfSum-- delay  eventid seqNum", writeMode,
                        new double[] {linVelMagn, Config.speedChangeThreshold, Config.delaySampleCnt, calcEvent.eventCode});
            }

        }

        return ind;
    }

    /**
     * Exit-time variant: only the RepVec step runs, one event is written per call when carExit is
     * true, and repVectorTime is not updated.
     */
    public int getEventsForExit(Event eventToPass[], int ind, Event velocityEvent, boolean carExit) {

        Event calcEvent = Event.AC_IGNORE;

        if (carExit) {
            // determine if the phone is rotated. If so, essentially reset
            if (!angleTracker.isLargeAngleOccurred()) {
                //means its ok
                repVec.addVector(linAccelVec);
            } else {
                repVec.reset();
            }

            repVecCount = repVec.getVecCount();
            calcEvent = Event.AC_IGNORE;

            if (repVecCount >= RepVec.REPVEC_WITH_RATIO_MINCOUNT) {
                gyroAngleSum += gyroTracker.latestAngle;
                calcEvent = Event.AC_REPVECTOR;
            } else if (repVecCount == 1) {
                calcEvent = Event.AC_NO_REPVECTOR;
                gyroAngleSum = gyroTracker.latestAngle; // start a new sum
            } else if (repVecCount > 1) {
                gyroAngleSum += gyroTracker.latestAngle;
                calcEvent = Event.AC_IGNORE;
            }
            eventToPass[ind++] = calcEvent;

            if (LogMsg.Mask.Metric6Msg.log && LogMsg.Mask.UnfrequentMsg.log) {
                Log.d("Metr6", " getEventForExit repVecCount = " + repVec.getVecCount() + " bounceCount = " + repVec.getBounceCount() + " repVec.angle = " + repVec.angle + " calcEvent = " + calcEvent);
            }

            if (csvWriter != null) {
                csvWriter.writeKey("Metric6 writeMode timestamp velocity --magnOfSum-- delay  eventid seqNum", writeMode,
                        new double[] {linVelMagn, Config.speedChangeThreshold, Config.delaySampleCnt, calcEvent.eventCode});
            }
        }

        return ind;
    }

}
