/*
 * Shows every sensor of the current sensor set as one row, with its name, status text, type icon
 * and connection icon. The adapter stores no sensor data: each row count and row view is read
 * fresh from Globals.getFixes().getSensors(), so refreshList only has to tell the adapter to
 * redraw. Redraws happen after a delete, after Refresh, and on each sensor notification received
 * between onStart and onStop.
 */
package com.obrivik.laptimer.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.TopLevelListActivity;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.views.cells.SensorCell;
import com.obrivik.tripmaster.R;

import unnamed.IndexPath;
import unnamed.SensorDialog;
import unnamed.TableView;

/**
 * Lists the sensors of the sensor set with their status. A tap opens the sensor's configuration
 * hover when it has one, otherwise its technical description; sensors that can be deleted offer a
 * delete action, and Refresh restarts the communication with all sensors.
 */
public class SensorListActivity extends TopLevelListActivity implements GPSNotificationCenter.GPSNotificationListener
{
    // sensor list re-registered, sensor connected, and the source changes of GPS, OBD,
    // acceleration, environment and TPMS
    private static final long REFRESH_NOTIFICATIONS = 8388608L | 4194304L | 1L | 4096L | 32768L | 70368744177664L | 562949953421312L;

    /**
     * Only types 1, 3 and 6 have their own icons; any other type gets the generic no-shape icon.
     */
    private static int imageForSensorType(int sensorType)
    {
        switch (sensorType)
        {
            case 1:  return R.drawable.listicongps;
            case 3:  return R.drawable.obdicon;
            case 6:  return R.drawable.listicontires;
            default: return R.drawable.listiconnoshape;
        }
    }

    private void refreshList()
    {
        ListView listView = (ListView) findViewById(android.R.id.list);
        // Does nothing if the list or its adapter is absent, so a notification that arrives before
        // onCreate finishes is harmless.
        if (listView != null && listView.getAdapter() != null)
            ((TableView) listView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sensorlist);
        configure(true, R.menu.activity_sensorlist, R.id.sensors_view);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(StringUtils.LOCSTR(R.string.title_sensors_view));

        ListView listView = (ListView) findViewById(android.R.id.list);
        // There is one untitled section, so a row index is the sensor index passed to every
        // Sensors call below.
        listView.setAdapter(new TableView(this, listView)
        {
            @Override
            public int getSectionCount()
            {
                return 1;
            }

            @Override
            public String getSectionTitle(int section)
            {
                return null;
            }

            @Override
            public int getRowCount(int section)
            {
                return Globals.getFixes().getSensors().getNumSensors();
            }

            @Override
            public View getRowView(IndexPath indexPath, View reusedView)
            {
                Sensors sensors = Globals.getFixes().getSensors();
                int i = indexPath.getRow();

                String title = sensors.getSensorName(i);
                String status = sensors.getSensorStatusDescription(i);
                int image = imageForSensorType(sensors.getSensorType(i));
                // Connected is checked first, then available. A sensor that is available but not
                // connected shows the connecting icon, and one that is neither shows the
                // disconnected icon.
                int statusImage = sensors.getSensorConnected(i) ? R.drawable.networkconnected_white
                        : sensors.getSensorAvailable(i) ? R.drawable.networkstatus_connecting : R.drawable.networkdisconnected_white;
                boolean configurable = SensorDialog.isSensorAvailable(i);

                SensorCell cell;
                // A recycled SensorCell is reconfigured in place; any other recycled view is
                // replaced by a new cell.
                if (reusedView instanceof SensorCell)
                {
                    cell = (SensorCell) reusedView;
                    cell.configure(title, status, image, statusImage, configurable);
                }
                else
                    cell = SensorCell.create(SensorListActivity.this, title, status, image, statusImage, configurable);
                return cell;
            }

            @Override
            public void onRowSelected(IndexPath indexPath)
            {
                int i = indexPath.getRow();
                // This uses the same test as the row's configurable flag, so tapping a
                // configurable row opens its dialog. If the technical description is null, the tap
                // does nothing.
                if (SensorDialog.isSensorAvailable(i))
                    SensorDialog.create(SensorListActivity.this, i);
                else
                {
                    String details = Globals.getFixes().getSensors().getSensorTechnicalDescription(i);
                    if (details != null)
                        Dialog.show(9260, details);
                }
            }

            @Override
            public int getRowActions(IndexPath indexPath)
            {
                // Only rows whose sensor can be deleted offer the delete action.
                return Globals.getFixes().getSensors().sensorCanBeDeleted(indexPath.getRow()) ? ACTION_DELETE : ACTION_NONE;
            }

            @Override
            public void onRowDeleted(IndexPath indexPath)
            {
                Globals.getFixes().getSensors().deleteSensor(indexPath.getRow());
                // The row count comes from the sensor set, so the redraw is what removes the
                // deleted row.
                refreshList();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.refresh_view)
        {
            Globals.getFixes().getSensors().restartCommunication();
            refreshList();
            return true;
        }
        // Any other menu item goes to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Redraws right after registering, so changes made while the screen was stopped are shown.
        GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(REFRESH_NOTIFICATIONS, this);
        refreshList();
    }

    @Override
    public void onStop()
    {
        // Unregisters with the same mask used in onStart, so the listener is removed for every
        // notification it was added for.
        GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(REFRESH_NOTIFICATIONS, this);
        super.onStop();
    }

    @Override
    public void onEvent(long notification, Object context)
    {
        // The notification type and context are ignored: any event redraws the whole list.
        refreshList();
    }
}
