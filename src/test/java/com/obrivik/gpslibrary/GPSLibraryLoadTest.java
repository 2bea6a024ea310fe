/*
 * Checks under Robolectric that GPSLibrary.loadLibrary leaves GPSLibrary.libraryLoaded true, which
 * the other library tests rely on.
 */
package com.obrivik.gpslibrary;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPSLibraryLoadTest {

    @Test
    public void nativeLibraryLoadsInTheSandbox() {
        GPSLibrary.loadLibrary();
        assertTrue(GPSLibrary.libraryLoaded);
    }
}
