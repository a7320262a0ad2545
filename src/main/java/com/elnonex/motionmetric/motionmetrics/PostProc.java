package com.elnonex.motionmetric.motionmetrics;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.motioncommon.sputil.TimerExpiredProc;

/**
 * Base class of the post processing metrics. A timer expiry triggers the end of a window,
 * after which the window is processed.
 */
public abstract class PostProc extends TimerExpiredProc {

  /**
   * These values are passed to stop(). RESET_ON makes the metric clear its state.
   */
  public static final int RESET_OFF = 1;
  public static final int RESET_ON = 2;


  boolean running, paused;

  /** flag for completion of process - reset via resetWinFlags() */
  public boolean isWinCompleted;

  /** flag for triggering of the processing - reset via isWinEndTriggered() */
  protected boolean winEndTriggered;

  /**
   * Constructr for post process. Does not start the process, the start
   * method must be called.
   */
  PostProc(){
    resetWinFlags();
    this.running = false;
    this.paused = false;
  }

  public void resetWinFlags(){
    this.isWinCompleted = false;
    this.winEndTriggered = false;
  }

  public boolean isRunning(){
    return this.running;
  }

  /**
   * Sets the "is running" flag to false.
   */
  public void end() {
    // keep running while driving is simulated
    if (!ApConfig.simulateDriving) {
      this.running = false;
    }
  }

  /**
   * Sets the "is running" flag to true.
   */
  public void begin(){
    // Also drops any trigger left from before, so a stale window end is not processed.
    this.running = true;
    resetWinFlags();
  }

  /**
   * Sets a flag for when the process should be triggered.
   */
  public void setWinEndTrigger(){
    this.winEndTriggered = true;
  }


  /**
   * Has the post-processing been completed.
   * @return - TRUE if completed, FALSE otherwise.
   */
  public boolean isWinCompleted(){
    return this.isWinCompleted;
  }

  /**
   * Has the trigger for post-processing been set.
   * @return - TRUE if the processing will be triggered, FALSE otherwise.
   */
  public boolean isWinEndTriggered(){
    // Read-and-clear: only the first call after a trigger returns true.
    boolean tmp = false;
    if (this.winEndTriggered){
      tmp = true;
      this.winEndTriggered = false;
    }
    return tmp;
  }

  /**
   * The default Timer callback - i.e. for when the timer
   * expires it will trigger the window end.
   * @param timerId The owner timer-id. Unused.
   */
  public void execProc(int timerId){
    // Every expiry ends a window, whichever timer id fired.
    triggerWinEnd();
  }


  /**
   * Resets the various flags for the objects implementing the PostProc extention.
   */
  abstract void reset();

  /**
   * The callback for when the trigger is set.
   */
  abstract void triggerWinEnd();

}
