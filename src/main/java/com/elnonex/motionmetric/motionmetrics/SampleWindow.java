/*
 * Has no state, and its close method does nothing.
 */
package com.elnonex.motionmetric.motionmetrics;

public class SampleWindow {

  public void close() {
  }


}
