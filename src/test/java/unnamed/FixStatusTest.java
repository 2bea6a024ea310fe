package unnamed;

import static org.junit.Assert.assertEquals;

import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.GPSFixType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fix-quality icon that the position list and the lap map draw for each recorded fix. */
@RunWith(RobolectricTestRunner.class)
public class FixStatusTest {

    private static GPSFixType fix(int positioning, int satellites, long accuracy10) {
        GPSFixType fix = new GPSFixType();
        fix.recSeconds = 1000;
        fix.pos = new GPSCoordinateType(50.37691, 6.950277);
        fix.positioning = positioning;
        fix.satellites = (short) satellites;
        fix.accuracy10 = accuracy10;
        return fix;
    }

    @Test
    public void iconFollowsSatellitesOrAccuracy() {
        // no fix at all
        assertEquals(0, FixStatus.fixIcon(fix(0, 9, 50)));
        GPSFixType noTime = fix(2, 9, 50);
        noTime.recSeconds = 0;
        assertEquals(0, FixStatus.fixIcon(noTime));
        // positioning 1: the satellite count rates it, 1 without satellites
        assertEquals(2, FixStatus.fixIcon(fix(1, 8, 0)));
        assertEquals(1, FixStatus.fixIcon(fix(1, 0, 0)));
        // positioning 2 with satellites: 3 or 1 by their count
        assertEquals(3, FixStatus.fixIcon(fix(2, 8, 0)));
        assertEquals(1, FixStatus.fixIcon(fix(2, 3, 0)));
        // without satellites the accuracy estimate stands in for them
        assertEquals(3, FixStatus.fixIcon(fix(2, 0, 250)));
        assertEquals(2, FixStatus.fixIcon(fix(2, 0, 550)));
        assertEquals(1, FixStatus.fixIcon(fix(2, 0, 800)));
        // an unknown positioning mode
        assertEquals(4, FixStatus.fixIcon(fix(7, 8, 0)));
    }
}
