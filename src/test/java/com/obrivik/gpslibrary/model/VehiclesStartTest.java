/*
 * Checks the vehicle table from Globals.getVehicles: entry 0 exists under its name and has no
 * overdue maintenance, and a current vehicle past the table's end is refused.
 */
package com.obrivik.gpslibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The vehicle table always holds vehicle 0 ("no vehicle"); the current vehicle is one of the table's. */
@RunWith(RobolectricTestRunner.class)
public class VehiclesStartTest {
    @Before
    public void giveTheLibraryItsFilesDir() {
        // The library reaches its files through this context, so it is set before each test
        // touches Globals.
        PoorMansPalmOS.setApplicationContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void vehicleZeroIsAlwaysThereAndNeverOverdue() {
        Vehicles vehicles = Globals.getVehicles();
        assertTrue(vehicles.getNumVehicles() >= 1);
        assertEquals("No Vehicle", vehicles.getVehicleName(0));
        assertFalse(vehicles.hasMaintenanceOverdue(0));
    }

    @Test
    public void currentVehiclePastTheTableIsNotTaken() {
        Vehicles vehicles = Globals.getVehicles();
        vehicles.setCurrentVehicle(0);
        // getNumVehicles() is one past the last index, so this call is refused. The current
        // vehicle stays at 0, the value set just before, and its type is 0.
        vehicles.setCurrentVehicle(vehicles.getNumVehicles());
        assertEquals(0, vehicles.getCurrentVehicle());
        assertEquals(0, vehicles.getCurrentVehiclesType());
    }
}
