package com.elnonex.motionmetric.motionmetrics;

import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.motioncommon.sputil.Timers;

/**
 * MetricSync co-ordinates the following metrics from a single window end timer:
 *   -> Var (metric 1)
 *   -> AngleTracker (metric 10)
 *   -> MovementMetric (metric 6)
 *   -> GyroTracker (metric 13)
 *   -> Wavelets
 */
public class MetricSync extends PostProc {

  public String TAG = "MetricSync";

  /**
   * The below Trigger enumeration houses the count of window ends between processing of a metric.
   */
  public enum Trigger {
    /**
     * The count is the number of window ends between runs of the metric, so VAR(1) runs Var on
     * every window end. set() changes the shared enum constant for every MetricSync. A count of 0
     * makes the modulo in triggerWinEnd throw ArithmeticException.
     */
    VAR(1);

    int count;

    Trigger( int count ){
      this.count = count;
    }

    public void set(int count){
      this.count = count;
    }
  }

  private Var syncVar;
  private Metr6 movementMetric;
  private Metr10 angleTracker;
  private Metr13 gyroTracker;
  private Timers timers;
  private Wavelets wavelets;

  private int windowEndTimerId;

  private int winEndCount;


  public MetricSync(Var syncVar, Metr6 movementMetric, Metr10 angleTracker, Metr13 gyroTracker, Timers timers, Wavelets wavelets){

    this.syncVar = syncVar;
    this.movementMetric = movementMetric;
    this.angleTracker = angleTracker;
    this.gyroTracker = gyroTracker;
    this.timers = timers;
    this.wavelets = wavelets;


    // This timer belongs to this object. On expiry execProc forwards to triggerWinEnd.
    windowEndTimerId = this.timers.getFreeId(this, 12, "windowEndTimer");
    this.winEndCount = 0;
  }




  @Override
  void reset(){

  }

  /**
   * Starts the metrics and the window end timer for <i>winLen</i>.
   *
   * @param winLen the number of milliseconds window length
   */
  public void start(int winLen, int sampleCountThreshold) {

    // The sub-metrics get -1 as their window length, so this timer alone defines the window. The
    // gyro tracker and wavelets are never started or stopped here; they only receive window ends.
    this.syncVar.start(-1, sampleCountThreshold);
    this.movementMetric.start(-1, sampleCountThreshold);
    this.angleTracker.start(-1, sampleCountThreshold);



    if (LogMsg.Mask.UnfrequentMsg.log) {
      Log.d(TAG, "started before setting the timer winLen = " + winLen);
    }

    timers.stopTimer(windowEndTimerId);
    timers.set(windowEndTimerId, -1, winLen);

    begin();
  }


  /**
   * Stops the timer and the synchronised metrics.
   */
  public void stop(int resetState) {

    if (!isRunning()) {
      return;
    }

    this.syncVar.stop(resetState);
    this.angleTracker.stop(resetState);
    this.movementMetric.stop(resetState);

    timers.stopTimer(windowEndTimerId);

    end();
  }


  /**
   * The callback for when the window end timer expires. Passes the window end on to the
   * various metrics.
   */
  @Override
  public void triggerWinEnd() {
    // Neither stop nor start resets winEndCount, so the VAR phase carries across restarts.
    winEndCount++;

    if (this.winEndCount % Trigger.VAR.count == 0) this.syncVar.triggerWinEnd();

    this.wavelets.triggerWinEnd();


    angleTracker.triggerWinEnd();
    gyroTracker.triggerWinEnd();
    movementMetric.triggerWinEnd();


  }


}
