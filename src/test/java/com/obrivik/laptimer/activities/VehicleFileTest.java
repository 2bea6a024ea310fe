/*
 * Round-trips one vehicle through its shared file. A vehicle is made current and filled with text
 * fields, engine figures, six gear ratios and two wheels. The export screen's share button then
 * yields a chooser wrapping an XML send intent. The stream behind its content URI is copied to a
 * cache file, and that file is opened through the import screen's view intent. After the import
 * dialog is confirmed, the vehicle appended at the old count's index must carry every field back.
 */
package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.model.WheelType;
import com.obrivik.laptimer.model.CachedFileProvider;
import com.obrivik.tripmaster.HostClock;
import com.obrivik.tripmaster.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A vehicle shared as a file, then opened from another app, comes back as a new vehicle with its fields, engine, gears and wheels. */
@RunWith(RobolectricTestRunner.class)
public class VehicleFileTest {

    @Test
    public void aSharedVehicleFileOpenedFromAnotherAppAddsTheVehicle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Launched with the package's launch intent, as from the home screen, then idled so the
        // start's posted work finishes.
        Robolectric.buildActivity(LapTimerTiledActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        ShadowLooper.idleMainLooper();
        Vehicles vehicles = Globals.getVehicles();
        ActivityController<VehicleDescriptionDetailsActivity> add = Robolectric.buildActivity(VehicleDescriptionDetailsActivity.class).create();
        add.get().saveVehicle(null);
        add.destroy();
        int van = vehicles.getCurrentVehicle();
        Vehicles.VehicleType v = vehicles.getVehicle(van);
        v.make = "Ford";
        v.model = "Transit";
        v.year = 2019;
        v.type = 12;
        v.vin = "WF0XXXTTGXKA12345";
        v.countryCode = "DE";
        v.note = "Roof rack & \"ladder\"";
        v._maxPower10 = 960;
        v.maxTorque10 = 3850;
        v.gearRatios100 = new int[] { 442, 251, 159, 111, 100, 82 };
        v._frontWheels = WheelType.wheelFromWheelString("215/65 R16 C");
        v._rearWheels = WheelType.wheelFromWheelString("225/70 R15 R");
        vehicles.changeVehicle(van, v);
        while (shadowOf(app).getNextStartedActivity() != null) ;

        // the details' export screen shares the vehicle's file
        Intent exportIntent = new Intent(app, ExportVehicleActivity.class).putExtra("vehicleIndex", van);
        ExportVehicleActivity export = Robolectric.buildActivity(ExportVehicleActivity.class, exportIntent).setup().get();
        HostClock.run(() -> export.findViewById(R.id.shareButton).performClick());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent as its extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/xml", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);

        // another app keeps it and opens it with this one
        Robolectric.setupContentProvider(CachedFileProvider.class, "com.example.tripmaster.fileprovider");
        // Copying to a cache file stands for another app saving the attachment before opening it
        // here.
        File kept = new File(app.getCacheDir(), "Transit.hvehl");
        try (InputStream in = app.getContentResolver().openInputStream(shared)) {
            Files.copy(in, kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        int before = vehicles.getNumVehicles();
        ShadowDialog.reset();
        Robolectric.buildActivity(ImportDataActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(kept))).setup();
        // Idled 600 ms so the import's confirmation dialog is shown before its positive button is
        // clicked, and again afterwards so the import finishes.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);

        // The import appends, so the new vehicle's index is the earlier count.
        assertEquals(before + 1, vehicles.getNumVehicles());
        Vehicles.VehicleType back = vehicles.getVehicle(before);
        // The name is built from make, model and year.
        assertEquals("Ford Transit 2019", vehicles.getVehicleName(before));
        assertEquals(12, back.type);
        assertEquals("WF0XXXTTGXKA12345", back.vin);
        assertEquals("DE", back.countryCode);
        assertEquals("Roof rack & \"ladder\"", back.note);
        assertEquals(960, back._maxPower10);
        assertEquals(3850, back.maxTorque10);
        // Only the six ratios set are compared; the imported array is longer, and its seventh
        // entry must be 0.
        assertArrayEquals(new int[] { 442, 251, 159, 111, 100, 82 }, java.util.Arrays.copyOf(back.gearRatios100, 6));
        assertEquals(0, back.gearRatios100[6]);
        assertEquals("215/65 R16 C", back._frontWheels.wheelString(0));
        assertEquals("225/70 R15 R", back._rearWheels.wheelString(0));
    }
}
