package com.obrivik.gpslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The expiry rule of this time-limited build: it runs for 90 days from the day it was built. */
@RunWith(RobolectricTestRunner.class)
public class GPSLibraryAppTest {

    @Test
    public void buildExpiresNinetyDaysAfterItsBuildDay() throws Exception {
        GPSLibrary.loadLibrary();
        // "24.6.0, Dec 15 2026": the build day follows the version.
        String built = GPSLibraryApp.versionNumberWithDate().split(", ", 2)[1].replaceAll("\\s+", " ");
        SimpleDateFormat format = new SimpleDateFormat("MMM d yyyy", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar expiry = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        expiry.setTime(format.parse(built));
        expiry.add(Calendar.DAY_OF_MONTH, 90);
        SimpleDateFormat shown = new SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH);
        shown.setTimeZone(TimeZone.getTimeZone("UTC"));

        // A build that is run on the day it is built is still valid.
        assertFalse(GPSLibraryApp.hasExpired());
        assertEquals("Expires on " + shown.format(expiry.getTime()), GPSLibraryApp.expirationString());
    }
}
