/*
 * Robolectric test of the vehicle type and engine type pickers. Each picker is started with a
 * vehicleClasses bit mask in its intent. The test checks that mask 4 lists drivable types but no
 * trailer, that every class except bit 4 lists towed types, and that the list positions map back
 * to stored type numbers through mapIndex.
 */
package com.obrivik.laptimer.activities.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The type pickers: the vehicle types of the screen's classes (primary: drivable, secondary: towed), the engine types. */
@RunWith(RobolectricTestRunner.class)
public class VehicleTypeSelectionTest {

    private static SelectionActivity typesFor(int vehicleClasses) {
        // The mask passed as the "vehicleClasses" extra decides which types the picker lists.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VehicleTypeSelectionActivity.class).putExtra("vehicleClasses", vehicleClasses);
        return Robolectric.buildActivity(VehicleTypeSelectionActivity.class, intent).setup().get();
    }

    @Test
    public void typeListsFollowTheVehicleClasses() {
        // The home activity is set up first, before either picker is built.
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        SelectionActivity primary = typesFor(4);
        assertTrue(primary.items.toString(), primary.items.contains("Car") && primary.items.contains("Bicycle") && primary.items.contains("Quad"));
        assertFalse(primary.items.contains("Trailer"));
        // All classes with bit value 4 cleared: the towed types, which the mask 4 list above
        // leaves out.
        SelectionActivity towed = typesFor(Defines.VEHICLE_CLASS_ALL & ~4);
        assertTrue(towed.items.toString(), towed.items.contains("Caravan") && towed.items.contains("HorseTrailer"));
        // mapIndex turns a list position into the stored type number; for "Caravan" that number is
        // 14.
        assertEquals(14, towed.mapIndex(towed.items.indexOf("Caravan")));

        SelectionActivity engines = Robolectric.buildActivity(EngineTypeSelectionActivity.class).setup().get();
        // The engine picker needs no extra and shows exactly four types.
        assertEquals(4, engines.items.size());
        assertTrue(engines.items.contains("Electric"));
    }
}
