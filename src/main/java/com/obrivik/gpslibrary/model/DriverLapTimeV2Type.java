/*
 * Package-private record of one driver's lap time and two identifiers; the constructor stores the
 * given references without copying them.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.utility.UUID128;

class DriverLapTimeV2Type {
  long lapTime100;
  String driverID;
  long sUDID;
  UUID128 UDID;

  DriverLapTimeV2Type (String newDriverID, long newLapTime, long newSUDID, UUID128 newUDID) {

    this.lapTime100 = newLapTime;
    this.driverID = newDriverID;
    this.sUDID = newSUDID;
    this.UDID = newUDID;
  }

}
