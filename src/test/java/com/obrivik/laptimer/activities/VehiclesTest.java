/*
 * Exercises the vehicle model through the screens and calls the app uses. Every test starts the
 * tiled main screen, which sets up the globals, then makes vehicles through the description
 * screen's save and names them. From there the tests check listing, maintenance that falls due
 * with distance from imported laps, a used car's starting odometer, gear and speed math, copies
 * and deletions that shift indexes, and an export file read back by the XML importer. Vehicles and
 * laps are shared app globals, so indexes are taken relative to counts read before each step.
 */
package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.LapTimerXMLImporter;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.model.VehicleEvents;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.model.WheelType;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.laptimer.activities.selection.VehicleSelectionActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.IndexPath;
import unnamed.LapTimerMediaManager;
import unnamed.TableView;

/** Vehicles: made through the description screen, listed, geared, serviced, copied, deleted and exported. */
@RunWith(RobolectricTestRunner.class)
public class VehiclesTest {
    /**
     * The app's vehicle list, read after each start; the screens change this same object.
     */
    private Vehicles vehicles;

    @Before
    public void startTheApp() {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        vehicles = Globals.getVehicles();
    }

    /** A new vehicle as the description screen saves it (no online match, so not resumed: its completions ask the server): appended, current, its index returned. */
    private int newVehicle(String name) {
        VehicleDescriptionDetailsActivity add = Robolectric.buildActivity(VehicleDescriptionDetailsActivity.class).create().get();
        add.saveVehicle(null);
        Intent result = shadowOf(add).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The new vehicle's index comes back in the result's extra, or 0 if it is missing.
        int index = result.getIntExtra("vehicleIndex", 0);
        VehicleDescriptionDetailsActivity.renameVehicle(name, index);
        return index;
    }

    /** The texts of all rows of the screen's list, scrolled or not. */
    private static List<String> listed(Activity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> texts = new ArrayList<String>();
        // Each adapter position builds its own row view, so off-screen rows are read too; every
        // row's texts go into the one list.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            LapListTest.texts(list.getAdapter().getView(i, null, list), texts);
        return texts;
    }

    @Test
    public void newVehicleIsStoredCurrentAndListed() {
        int before = vehicles.getNumVehicles();
        int index = newVehicle("Blue Racer");
        // A new vehicle is appended, so its index equals the count before.
        assertEquals(before, index);
        assertEquals(before + 1, vehicles.getNumVehicles());
        assertEquals(index, vehicles.getCurrentVehicle());
        assertEquals("Car", Vehicles.vehicleTypeName(vehicles.getVehiclesType(index)));
        // the start copies a vehicle's bundled picture where the media manager shows it from
        assertEquals(LapTimerMediaManager.getVehicleImagePath(index), vehicles.pngPathForVehicle(index));

        VehicleSelectionActivity list = Robolectric.buildActivity(VehicleSelectionActivity.class).setup().get();
        assertTrue(listed(list).toString(), listed(list).contains("Blue Racer"));
    }

    @Test
    public void serviceDueAfterADistanceIsOverdueUntilDone() throws Exception {
        int index = newVehicle("Service Car");
        Intent show = new Intent(RuntimeEnvironment.getApplication(), VehicleDetailsActivity.class).putExtra("vehicleIndex", index);
        VehicleDetailsActivity details = Robolectric.buildActivity(VehicleDetailsActivity.class, show).setup().get();
        // Adding a maintenance creates a definition event and starts its details screen with the
        // event's index; 65535 comes back only when that extra is missing.
        details.addMaintenance(null);
        Intent opened = shadowOf(details).getNextStartedActivity();
        int definitionIndex = opened.getIntExtra("eventIndex", 65535);

        VehicleEvents events = vehicles.getEvents();
        VehicleEvents.VehicleEventMaintenanceDefinitionType definition = (VehicleEvents.VehicleEventMaintenanceDefinitionType) events.getEvent(definitionIndex);
        // The definition's maintenance ID leads back to the same event index.
        assertEquals(definitionIndex, events.getMaintenanceDefinitionForID(definition.maintenanceID));
        definition.distancePeriod10 = definition.firstDistancePeriod10 = 1000; // every 100 m
        events.changeEvent(definitionIndex, definition);
        // With nothing driven yet, nothing is due.
        assertFalse(vehicles.hasMaintenanceOverdue(index));

        LapListTest.importLaps(1); // a lap with the current vehicle
        long odometer = vehicles.getVehicleHistoryOverallDistance10(index);
        // Over 1000 means past the first 100 m period, so the service is now due.
        assertTrue(odometer > 1000);
        assertTrue(vehicles.hasMaintenanceOverdue(index));
        assertTrue(vehicles.getVehicle(index).maintenanceOverdue);

        // The service is completed at the current odometer, passed in the details screen's intent.
        opened.putExtra("overallDistance10", odometer);
        VehicleEventDetailsActivity service = Robolectric.buildActivity(VehicleEventDetailsActivity.class, opened).setup().get();
        service.completedEvent(null);
        assertFalse(vehicles.hasMaintenanceOverdue(index));
        VehicleEvents.VehicleEventMaintenanceEventType next = (VehicleEvents.VehicleEventMaintenanceEventType)
                events.getEvent(events.getOpenMaintenanceEventForID(definition.maintenanceID));
        assertFalse(next.done);
        // The next service opens one period later, at odometer + 1000.
        assertEquals(odometer + 1000, next.distance10);
        // the regular services list the odometer and the definition; the timeline the service done and the lap
        assertEquals(2, vehicles.getVehicleHistoryNum(index, 3, 0));
        assertEquals(2, vehicles.getVehicleHistoryNum(index, 3, 1));

        // deleting the service done (the timeline's newest entry) makes it due again
        Vehicles.VehicleHistoryType done = vehicles.getVehicleHistoryElement(index, 3, 1, 0);
        assertEquals(1, done.type);
        final boolean[] deleted = new boolean[1];
        // The callback reports whether the event was removed; an array holds the flag because the
        // lambda can't assign a local.
        events.deleteEventInteractive(done.eventOrLapIndex, false, removed -> deleted[0] = removed);
        assertTrue(deleted[0]);
        assertTrue(vehicles.hasMaintenanceOverdue(index));
    }

    @Test
    public void usedCarsOdometerKeepsTheInitialRegistration() {
        int index = newVehicle("Used Car");
        Intent show = new Intent(RuntimeEnvironment.getApplication(), VehicleDetailsActivity.class).putExtra("vehicleIndex", index);
        VehicleDetailsActivity details = Robolectric.buildActivity(VehicleDetailsActivity.class, show).setup().get();
        // the timeline's odometer row with 0: the initial registration, its details opened
        details.onActivityResult(34, Activity.RESULT_OK, new Intent().putExtra("value", 0L));
        Intent opened;
        while (!(opened = shadowOf(details).getNextStartedActivity()).getComponent().getClassName().equals(VehicleEventDetailsActivity.class.getName())) ;
        VehicleEventDetailsActivity registration = Robolectric.buildActivity(VehicleEventDetailsActivity.class, opened).setup().get();
        ListView list = (ListView) registration.findViewById(android.R.id.list);
        ((TableView) list.getAdapter()).onRowSelected(IndexPath.ofRowAndSection(0, 0)); // Odometer
        // Selecting the Odometer row starts a value editor for a result, and 12000 is handed back
        // as its value.
        Intent editor = shadowOf(registration).getNextStartedActivityForResult().intent;
        shadowOf(registration).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("value", 12000L));

        VehicleEvents events = vehicles.getEvents();
        VehicleEvents.VehicleEventStartOffsetType stored = (VehicleEvents.VehicleEventStartOffsetType) events.getEvent(events.getEventForVehicle(index, 0));
        // The registration keeps 0 as its distance, while the entered reading goes into the
        // distance at start.
        assertEquals(0, stored.distance10);
        assertTrue(stored.distanceAtStart10 > 0);
    }

    @Test
    public void gearsAndPowerGiveSpeedsGearAndTopSpeed() {
        int index = newVehicle("Geared Car");
        Vehicles.VehicleType car = vehicles.getVehicle(index);
        car._rearWheels = WheelType.wheelFromWheelString("225/45 R17 91Y");
        car._maxRPM = 7000;
        car._maxPower10 = 1500; // 150 kW
        car.unladenWeight4 = 1400 * 4;
        vehicles.changeVehicle(index, car);
        // Gives the car its default gear ratios, six of them here.
        vehicles.setDefaultGearSet(index);
        assertEquals(6, vehicles.getVehicleNumGears(index));

        // Speeds at 7000 rpm in the lowest and highest gear indexes; the higher gear must be
        // faster.
        int first = vehicles.getSpeed10FromGearAndRPM(index, 0, 7000), top = vehicles.getSpeed10FromGearAndRPM(index, 5, 7000);
        assertTrue(first + " " + top, first > 400 && first < top);
        // The speed at 3000 rpm in gear index 2, turned back into rpm, must give 3000 within 20.
        assertEquals(3000, vehicles.getRPMFromSpeedAndGear(index, vehicles.getSpeed10FromGearAndRPM(index, 2, 3000), 2), 20);
        OBDFixType fix = new OBDFixType();
        fix.rpm1 = 3000;
        fix.obdSpeed10 = vehicles.getSpeed10FromGearAndRPM(index, 3, 3000);
        // The speed of gear index 3 is recognized as gear 4: gears from OBD count from 1, gear
        // indexes from 0.
        assertEquals(4, vehicles.getGearFromOBD(index, fix, 32767));

        int topSpeed = vehicles.getVehiclesMaxSpeed10(index, 0, 100, 0, null, null, null, null);
        assertTrue(topSpeed + "", topSpeed > 1500 && topSpeed <= top);
        int trailer = vehicles.appendVehicleInPlace(newTrailer(), false);
        // With the trailer's index in the second argument, the top speed must drop.
        assertTrue(vehicles.getVehiclesMaxSpeed10(index, trailer, 100, 0, null, null, null, null) < topSpeed);

        // Deleting the ratio at index 5 leaves five gears.
        vehicles.deleteGearRatio(index, 5);
        assertEquals(5, vehicles.getVehicleNumGears(index));
    }

    /**
     * A vehicle initialized as type 14, with 1200 stored times four as its weight and a body 2.6 m
     * high and 2.3 m wide in thousandths.
     */
    private Vehicles.VehicleType newTrailer() {
        Vehicles.VehicleType trailer = new Vehicles.VehicleType();
        vehicles.initializeVehicle("Caravan", 14, trailer);
        trailer.unladenWeight4 = 1200 * 4;
        trailer.bodyHeight1000 = 2600;
        trailer.bodyWidth1000 = 2300;
        return trailer;
    }

    @Test
    public void copiesAndDeletionsKeepTheOtherVehiclesAndTheirLaps() throws Exception {
        int first = newVehicle("First");
        int second = newVehicle("Second");
        LapListTest.importLaps(1);
        Laps laps = Globals.getLaps();
        // The imported lap is the last one and belongs to the current vehicle, Second.
        int lap = laps.getOverallNumLapTimes() - 1;
        assertEquals(second, laps.getLapTime(lap).vehicleIndex);

        int copy = vehicles.duplicateVehicle(first);
        assertEquals("First 2", vehicles.getVehicleName(copy));
        // Deleting First shifts every later vehicle down one; Second, the copy, the current index
        // and the lap's vehicle index all follow.
        vehicles.deleteVehicle(first);
        assertEquals("Second", vehicles.getVehicleName(second - 1));
        assertEquals(second - 1, vehicles.getCurrentVehicle());
        assertEquals(second - 1, laps.getLapTime(lap).vehicleIndex);
        assertEquals("First 2", vehicles.getVehicleName(copy - 1));

        // on the vehicle list, which leaves out a trailer between two cars, two deletions in a row each remove the car of their row
        int carA = newVehicle("Car A");
        int trailer = vehicles.appendVehicleInPlace(newTrailer(), false);
        newVehicle("Car B");
        // Car A's row is 1 plus each earlier vehicle from index 1 whose type passes
        // vehicleTypeInClasses(…, 4); if vehicles 1 and 2 pass, rowA is 3.
        int rowA = 1;
        for (int n = 1; n < carA; n++)
            if (Vehicles.vehicleTypeInClasses(vehicles.getVehiclesType(n), 4))
                rowA++;
        int count = vehicles.getNumVehicles();
        VehicleSelectionActivity list = Robolectric.buildActivity(VehicleSelectionActivity.class).setup().get();
        TableView table = (TableView) ((ListView) list.findViewById(android.R.id.list)).getAdapter();
        // The first deletion removes Car A; Car B, behind the unlisted trailer, moves into the
        // same row, and the second deletion removes it.
        table.onRowDeleted(IndexPath.ofRowAndSection(rowA, 0));
        table.onRowDeleted(IndexPath.ofRowAndSection(rowA, 0));
        assertEquals(count - 2, vehicles.getNumVehicles());
        // Only Car A stood before the trailer, so the trailer now sits one index lower and keeps
        // its type 14.
        assertEquals(14, vehicles.getVehiclesType(trailer - 1));
    }

    @Test
    public void exportedVehiclesImportBack() {
        int index = newVehicle("Export Car");
        // Exports this one vehicle to the desktop temp folder under a fixed file name.
        assertTrue(vehicles.exportLapTimerVehicleDB(index, true, null));
        File file = new File(PoorMansPalmOS.DmDesktopTmpDir(), "LapTimerVehicleDB.hvehl");
        assertTrue(file.exists());
        int before = vehicles.getNumVehicles();
        final boolean[] done = new boolean[1];
        LapTimerXMLImporter importer = new LapTimerXMLImporter();
        // The callback sets done only when the import completed.
        importer.importFile(file.getPath(), false, false, (completed, first) -> done[0] = completed);
        importer.releasePeer();
        assertTrue(done[0]);
        assertEquals(before + 1, vehicles.getNumVehicles());
        // The import appends, so the read-back vehicle sits at the earlier count.
        assertEquals("Export Car", vehicles.getVehicleName(before));
        assertNotEquals(0, vehicles.getVehiclesType(before));
    }
}
