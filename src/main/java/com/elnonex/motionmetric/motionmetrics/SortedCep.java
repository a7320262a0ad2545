/*
 * Finds the indices of the three largest values in an inclusive array range, then tells whether a
 * slot holds the largest value or one of the top three.
 */
package com.elnonex.motionmetric.motionmetrics;

import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;

public class SortedCep {



  public int indexOf0;
  public int indexOf1;
  public int indexOf2;

  public double gridSpacing;
  public boolean zero(int slot){
    if (slot == indexOf0) return true;
    else return false;
  }
  public boolean lessEqTwo(int slot){
    if (slot == indexOf0 || slot == indexOf1  || slot == indexOf2 ) return true;
    else return false;
  }

  public int get0ind(){
    return indexOf0;
  }

  /**
   * Scans a[start+1..end] against a[start], so end is inclusive and must be at least start; ties
   * keep the earlier index.
   */
  public static int min(double a[], int start, int end){
    int r = start;
    int i = start;
    while (i++ != end) if (a[i] < a[r]) r = i;
    return r;
  }

  public static int max(double a[], int start, int end){
    int r = start;
    int i = start;
    while (i++ != end) if (a[i] > a[r]) r = i;
    return r;
  }

  /**
   * Changes the input: the top two entries are lowered to the range minimum so the next max call
   * finds the next one. {1,5,3,4} over 0..3 gives indices 1, 3, 2 and leaves {1,1,3,1}.
   */
  public void calcInd(double a[], int start, int end, double gridSpacing){

    double base = a[min(a, start, end)];

    // find the three largest values, lowering each found one to the minimum
    this.indexOf0 = max(a,start, end);
    a[this.indexOf0] = base;

    this.indexOf1 = max(a,start, end);
    a[this.indexOf1] = base;

    this.indexOf2 = max(a,start, end);

    this.gridSpacing = gridSpacing;

    if (LogMsg.Mask.Metric8Msg.log) {
      Log.i("Metric8", " indexOf0 = " + this.indexOf0 + " indexOf1 = " + this.indexOf1 + " indexOf2 = " + this.indexOf2 + " gridSpacing = " + gridSpacing);
    }

  }
}
