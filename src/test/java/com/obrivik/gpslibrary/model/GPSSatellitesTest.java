/*
 * Checks the satellite set: adding a satellite whose NMEA ID is already present overwrites that
 * entry instead of adding one, a reservation changes the tracked flags only once it is committed,
 * and NMEA ID 33 counts as differential while 32 does not.
 */
package com.obrivik.gpslibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The satellite set: satellites are kept by NMEA ID, and only the reserved ones become tracked on commit. */
@RunWith(RobolectricTestRunner.class)
public class GPSSatellitesTest {
    /**
     * Builds a satellite record with only its ID and signal strength set; every other field keeps
     * its Java default, so `tracked` starts false.
     */
    private static GPSSatellites.GPSSatelliteType satellite(int nmeaID, int signal) {
        GPSSatellites.GPSSatelliteType s = new GPSSatellites.GPSSatelliteType();
        s.nmeaID = nmeaID;
        s.signalStrength = signal;
        return s;
    }

    @Test
    public void commitTracksTheReservedSatellitesOnly() {
        GPSSatellites set = new GPSSatellites();
        set.addSatellite(satellite(5, 40));
        set.addSatellite(satellite(12, 30));
        set.addSatellite(satellite(5, 45)); // an update, not a third satellite
        set.reserveSatelliteTracked(12);
        // Only ID 12 was reserved, so after the commit index 1 (ID 12, added second) is tracked
        // and index 0 (ID 5) is not; the strength of 45 there shows the third add replaced the 40.
        set.commitSatellitesTracked();

        GPSSatellites.GPSSatelliteType info = new GPSSatellites.GPSSatelliteType();
        assertEquals(2, set.getNumSatellites());
        set.getSatellite(0, info);
        assertEquals(45, info.signalStrength);
        assertFalse(info.tracked);
        set.getSatellite(1, info);
        assertTrue(info.tracked);
        assertTrue(set.changedSince(0));
        // The set is not used after its peer is released.
        set.releasePeer();
    }

    @Test
    public void sbasSatellitesAreDifferential() {
        assertTrue(GPSSatellites.isDifferential(33));
        assertFalse(GPSSatellites.isDifferential(32));
    }
}
