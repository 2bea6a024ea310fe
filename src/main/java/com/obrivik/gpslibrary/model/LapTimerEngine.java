/*
 * A native lap-timing engine held through an owned peer created at construction. It exposes the
 * performance and sport chrono sub-engines, manual lapping controls, reference handling, status,
 * and load counters. Several calls report an extra lap or reference index through an out_short
 * holder instead of the return value.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.jnipeer.CClass;
import com.obrivik.gpslibrary.primitives.out_short;

public class LapTimerEngine extends CClass
{
  public LapTimerEngine ()
  {
    super (createPeer (), true);
  }

  protected static native long createPeer ();
  @Override
  public native boolean finalizePeer ();

  /**
   * Both getters return Java objects produced by native code.
   */
  public native PerformanceEngine getPerformanceEngine ();
  public native SportChronoEngine getSportChronoEngine ();
  public native boolean setPerformanceMode (boolean performanceMode);
  public native boolean isPaused ();
  public native boolean isRecentActionTriggered ();
  public native void setNextLapSetsReference (out_short indexCombinedLapSectors);
  public native long getReference (out_short indexReference); //!< Zero if no reference
  public native boolean isInPerformanceMode ();
  public native void startManualLapping (out_short indexCombinedLapSectors);
  public native void stopStartManualLapping (out_short indexCombinedLapSectors);
  public native void stopManualLapping (out_short indexCombinedLapSectors);
  public native boolean isLapping ();
  public native void resetLapping (out_short previousLap);
  public native int getLastLapIndex ();
  public native long getLastLapStopTicks ();
  public native int[] getActiveGroupOrTrackIDs ();
  public native void chargeLapping (out_short disqualifyLap);
  public native void stopManualIntermediate (out_short indexCombinedLapSectors);
  /**
   * Returns an int and also writes a reference index into the out_short holder.
   */
  public native int process (out_short indexReference);
  public native int engineLoad ();
  /**
   * Pairs with engineLoad, whose counter it resets.
   */
  public native void resetEngineLoad ();
  public native int getStatus ();
  public native int getCurrentLaps10ToPit ();
  public native long getTimeLapped ();
  public native boolean nextLapWillSetReference ();
}
