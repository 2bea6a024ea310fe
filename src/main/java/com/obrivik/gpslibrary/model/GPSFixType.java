/*
 * One GPS fix: a timestamp split into whole and hundredth seconds, a position, and speed, height,
 * heading, accuracy and satellite data stored as scaled integers. Every constructor runs reset,
 * which guarantees that pos is a non-null coordinate. copyFrom relies on this because it copies
 * into the existing pos. hasFix, isAccurate and getQuality derive a status from the stored fields.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.jnipeer.CClass;

public class GPSFixType extends CClass {
  public long recSeconds;        // measure time,s
  public short recHundredsSeconds;     // measure time, hs

  public GPSCoordinateType pos; // fix position
  /**
   * Example: 1234 means 123.4 km/h.
   */
  public int 		gpsSpeed10;   // fix gps speed, kph/10
  public int 		height10;    // fix height, meters/10
  public int             differential;
  public int             positioning;  // 0: no fix, 3: estimated
  public boolean         interpolated; // true if the fix has been interpolated from other data
  public short           satellites;   // number of satellites used for position fix
  /**
   * Stored in tenths, so the range is 0 to 3599.
   */
  public int             direction10;  // up = 0, CW to 359.9
  public int             HDOP100;
  public long		 accuracy10;    // accuracy estimate, m/10

  static {
    GPSLibrary.loadLibrary();
    initIDs();
  }

  public void copyFrom (GPSFixType other)
  {
    recSeconds = other.recSeconds;
    recHundredsSeconds = other.recHundredsSeconds;

    // Copies into the existing pos rather than sharing other's object, so the two fixes keep
    // independent coordinates. pos must therefore be non-null.
    pos.copyFrom (other.pos);
    gpsSpeed10 = other.gpsSpeed10;
    height10 = other.height10;
    differential = other.differential;
    positioning = other.positioning;
    interpolated = other.interpolated;
    satellites = other.satellites;
    direction10 = other.direction10;
    HDOP100 = other.HDOP100;
    accuracy10 = other.accuracy10;
  }
  
  public boolean hasFix ()
  {
    // All three checks must pass: a non-zero time, a position away from (0, 0), and a positioning
    // value other than 0.
    if (recSeconds == 0)
      return (false);

    if (pos.isZero ())
      return (false);

    if (positioning == 0)	// no fix
      return (false);

    return (true);
  }

  public boolean isAccurate ()
  {
    // accuracy10 is in tenths of a metre, so 999 (99.9 m) counts as accurate and 1000 does not.
    return (hasFix () && accuracy10 < 1000);
  }

  public int getQuality ()
  {
    // A satellite count of zero never triggers the first two low-quality cases. So positioning 2
    // with 0 satellites yields 3, while positioning 2 with 5 satellites yields 2.
    int retval;

    // 4 for estimated fixes, else 1 (few satellites or no fix), 2 (fewer than 7 satellites or positioning 1) or 3
    if (positioning == 3)
      retval = 4;
    else if (satellites != 0 && satellites < 4
             || positioning == 0)
      retval = 1;
    else if (satellites != 0 && satellites < 7
             || positioning == 1)
      retval = 2;
    else
      retval = 3;

    return (retval);
  }

  public void reset ()
  {
    recSeconds = 0;
    recHundredsSeconds = 0;
    
    // Keeps an existing pos object so that references held elsewhere stay valid. The first call,
    // from the constructor, creates it.
    if (pos != null)
      pos.reset ();
    else
      pos = new GPSCoordinateType ();

    gpsSpeed10 = 0;
    height10 = 0;
    differential = 0;
    positioning = 0;
    interpolated = false;
    satellites = 0;
    direction10 = 0;
    HDOP100 = 0;
    accuracy10 = 0;
  }
  
  protected GPSFixType(long cPeer, boolean peerOwned)
  {
    super(cPeer, peerOwned);
    reset ();
  }

  public GPSFixType ()
  {
    // Passes a zero peer that is not owned; the protected constructor then calls reset.
    this (0, false);
  }

  public GPSFixType (GPSFixType other)
  {
    this (0, false);
    recSeconds = other.recSeconds;
    recHundredsSeconds = other.recHundredsSeconds;

    // Replaces the pos created by reset with a fresh copy, so this fix never shares other's
    // coordinate object.
    pos = new GPSCoordinateType (other.pos);
    gpsSpeed10 = other.gpsSpeed10;
    height10 = other.height10;
    differential = other.differential;
    positioning = other.positioning;
    interpolated = other.interpolated;
    satellites = other.satellites;
    direction10 = other.direction10;
    HDOP100 = other.HDOP100;
    accuracy10 = other.accuracy10;
  }

  private static native void initIDs (); 
}
