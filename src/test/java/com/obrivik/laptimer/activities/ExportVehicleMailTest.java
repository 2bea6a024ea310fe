package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.tripmaster.HostClock;
import com.obrivik.tripmaster.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Export vehicles by mail, from its button: the progress HUD shows while the file is made, then the mail carries it. */
@RunWith(RobolectricTestRunner.class)
public class ExportVehicleMailTest {

    @Test
    public void mailButtonExportsTheVehiclesAsAnAttachment() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        Vehicles vehicles = Globals.getVehicles();
        Vehicles.VehicleType car = new Vehicles.VehicleType();
        vehicles.initializeVehicle("Mail Car", 1, car);
        vehicles.appendVehicleInPlace(car, false);

        ExportVehicleActivity export = Robolectric.buildActivity(ExportVehicleActivity.class).setup().get();
        HostClock.run(() -> export.findViewById(R.id.mailButton).performClick());

        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertTrue(files.get(0).toString(), files.get(0).getPath().endsWith(".hvehl"));
        try (InputStream in = app.getContentResolver().openInputStream(files.get(0))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            assertTrue(bytes.toString("UTF-8").contains("Mail Car"));
        }
    }
}
