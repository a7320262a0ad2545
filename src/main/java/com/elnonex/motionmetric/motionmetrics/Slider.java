/*
 * Holds a public array of six doubles, zeroed at construction.
 */
package com.elnonex.motionmetric.motionmetrics;

public class Slider {
  public double [] values;

  public Slider(){
    values = new double[6];
  }
}
