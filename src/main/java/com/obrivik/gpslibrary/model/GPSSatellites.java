package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.jnipeer.CClass;

/**
 * Owns a native peer created in the constructor and released by finalizePeer.
 */
public class GPSSatellites extends CClass {
  /**
   * Filled by getSatellite. The ranges are given in the field comments.
   */
  public static class GPSSatelliteType {
    public int nmeaID;          //!< The NMEA ID of the satellite.
    public int signalStrength;  //!< Signal strength, 0 means no signal, 255 max signal.
    public int azimut;          //!< The azimut of the satellite, 0 - 360, degrees
    public int height;          //!< The height of the satellite over horizon, 0 - 90, degrees
    public boolean tracked;     //!< True if this is one of the satellites that are actually tracked
    public boolean markedAsTracked; //!< If this satellite is to be marked as tracked on commit

    static {
      GPSLibrary.loadLibrary();
      initIDs ();
    }

    private static native void initIDs ();
  }

  public GPSSatellites ()
  {
    // true: this object owns the peer.
    super (createPeer (), true);
  }
  
  protected static native long createPeer ();
  @Override
  public native boolean finalizePeer ();

  public static native boolean isDifferential (int nmeaID);

  public native int  getNumSatellites ();
  public native void addSatellite (GPSSatelliteType gpsSatellite);
  /**
   * Call before commitSatellitesTracked. Commit applies what was marked.
   */
  public native void reserveSatelliteTracked (int satellitesTracked); //!< Mark space for tracked satellites (out of "all” satellites)
  public native void commitSatellitesTracked (); //!< Commit all "may be tracked” satellites as "tracked”
  public native boolean changedSince (long ticks); //!< True if the satellites changed since the given time
  /**
   * Fills the caller's info object instead of returning a new one.
   */
  public native void getSatellite (int satelliteIndex, GPSSatelliteType info);
}
