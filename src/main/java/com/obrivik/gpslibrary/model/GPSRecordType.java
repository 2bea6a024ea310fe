/*
 * A record that combines GPS, acceleration, OBD and TPMS fixes with a lap index and distance and
 * tick offsets from the start of the recording. Every constructor path runs initDefaults, so all
 * four fix objects exist before copyFrom copies into them rather than replacing them.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.jnipeer.CClass;

public class GPSRecordType extends CClass {
  public GPSFixType          gpsFix;
  public AccelerationFixType accelerationFix;
  public OBDFixType          obdFix;
  public TPMSFixType         tpmsFix;
  public int                 lapIndex;

  public long   	     distanceFromStart10;   //!< The distance from the beginning of the GPS recording
  public long  	             ticksFromStart100;     //!< The ticks from the beginning of the GPS recording, 1/100s

  static {
    GPSLibrary.loadLibrary();
    initIDs();
  }

  public void copyFrom (GPSRecordType other)
  {
    lapIndex = other.lapIndex;
    distanceFromStart10 = other.distanceFromStart10;
    ticksFromStart100 = other.ticksFromStart100;
    gpsFix.copyFrom (other.gpsFix);
    accelerationFix.copyFrom (other.accelerationFix);
    obdFix.copyFrom (other.obdFix);
    tpmsFix.copyTiresFrom (other.tpmsFix);
  }

  private void initDefaults ()
  {
    // The initial lap index is 0xffff (65535), not 0.
    lapIndex = 0xffff;
    gpsFix = new GPSFixType ();
    accelerationFix = new AccelerationFixType ();
    obdFix = new OBDFixType ();
    tpmsFix = new TPMSFixType ();
  }

  protected GPSRecordType(long cPeer, boolean peerOwned)
  {
    super(cPeer, peerOwned);
    initDefaults ();
  }

  public GPSRecordType ()
  {
    // Passes a zero peer that is not owned, as GPSFixType's default constructor does.
    this (0, false);
  }

  private static native void initIDs ();
}
