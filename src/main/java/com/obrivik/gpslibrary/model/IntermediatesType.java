package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.GPSLibrary;

public class IntermediatesType {
  /**
   * Both arrays hold 8 entries. Only the first numIntermediates are valid, so it must stay at most
   * 8.
   */
  public long intermediateTime100[]      = new long[8];  //!< The actual intermediate times
  public long distanceFromStart10[]      = new long[8];  //!< Distance from start
  public short numIntermediates          = 0;            //!< The number of intermediates which are valid

  static {
    GPSLibrary.loadLibrary();
    initIDs ();
  }

  private static native void initIDs ();
}
