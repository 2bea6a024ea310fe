/*
 * Exports either all vehicles or the one the screen was opened from, by share or mail through
 * ExportMailer. onCreate reads the vehicle index and wires the buttons. onStart builds a one- or
 * two-entry scope spinner and selects its last entry. export turns the spinner position into the
 * index for ExportMailer.exportVehicles.
 */
package com.obrivik.laptimer.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.obrivik.gpslibrary.activities.PermissionRequestingActivity;
import com.obrivik.tripmaster.R;

import java.util.Locale;

import unnamed.ExportMailer;

public class ExportVehicleActivity extends PermissionRequestingActivity
{
    private int vehicleIndex;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // Set to 65535 when no "vehicleIndex" extra is passed; then onStart offers only the first
        // scope entry.
        vehicleIndex = (bundle != null) ? bundle.getInt("vehicleIndex", 65535): 65535;

        this.setContentView(R.layout.activity_exportvehicle);
        findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                exportByShare();
            }
        });
        findViewById(R.id.mailButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                exportByMail();
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();
        String[] items = getResources().getStringArray(R.array.spinner_exportvehiclescope_list);
        Spinner spinner = (Spinner) findViewById(R.id.selectionSpinner);
        String[] finalItems;
        if (vehicleIndex != 65535)    // If coming from vehicle view, we only want a few options
        {
            // The second entry is the one-based vehicle label, e.g. index 2 shows "#3".
            finalItems = new String[]{items[0], String.format(Locale.ENGLISH, "#%d", vehicleIndex + 1)};
        }
        else
        {
            finalItems = new String[] { items[0] };
        }
        spinner.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, finalItems));
        spinner.setSelection(finalItems.length - 1);
        ((ToggleButton) findViewById(R.id.lapTimerSwitch)).setChecked(true);
    }

    public void export(ExportMailer.ExportChannel channel)
    {
        Spinner spinner = (Spinner) findViewById(R.id.selectionSpinner);
        // Position 0 sends 65535, the same value used when no vehicle was given. Otherwise the
        // vehicle from the intent is sent.
        int vehicleIdx = ((spinner.getSelectedItemPosition() == 0) ? 65535 : vehicleIndex);
        ExportMailer.exportVehicles(vehicleIdx, this, channel, new ExportMailer.ResultCallback() {
            @Override
            public void onResult(boolean result) {
                if(result) finish();
            }
        });
    }

    public void exportByMail()
    {
        export(ExportMailer.ExportChannel.ExportChannelMail);
        // Mail closes the activity right after starting the export, without waiting for the
        // callback. Share closes only on a true result.
        finish();
    }

    public void exportByShare()
    {
        export(ExportMailer.ExportChannel.ExportChannelShare);
    }
}
