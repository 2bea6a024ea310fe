/*
 * Lists the vehicles whose type matches the vehicleClasses bitmask, and vehicleIndexes maps each
 * row to a vehicle number. loadVehicles rebuilds the rows and the selection. onCreate calls it
 * twice, and onResume calls it again while keeping the selected vehicle. Adding opens
 * VehicleDescriptionDetailsActivity for a result, and editing opens VehicleDetailsActivity.
 * pendingVehicle holds the current vehicle taken at add time, and onResume puts it back as current
 * if the current vehicle has become 0.
 */
package com.obrivik.laptimer.activities.selection;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.laptimer.activities.VehicleDescriptionDetailsActivity;
import com.obrivik.laptimer.activities.VehicleDetailsActivity;
import com.obrivik.tripmaster.R;

import java.util.Locale;
import java.util.Vector;

import unnamed.IndexPath;
import unnamed.ThemeHelper;

public class VehicleSelectionActivity extends SelectionActivity
{
    /**
     * Defaults to 4. Whether bit 4 is set decides, in loadVehicles, between the current and the
     * secondary vehicle.
     */
    private int vehicleClasses;
    /**
     * Holds Integer vehicle numbers, one per row. It is null until the first loadVehicles call.
     */
    private Vector vehicleIndexes;
    /**
     * 0 means no restore is pending.
     */
    private int pendingVehicle = 0;

    private void configureSelection()
    {
        setAddable(true);
        itemName = "Vehicle";
        inputType = 31;
        pendingVehicle = 0;
    }

    /**
     * Rebuilds the rows. Vehicle 0 is always listed whatever its type. selectedIndex ends as the
     * row holding selectedVehicle, or 65535 if selectedVehicle is not listed.
     */
    private void loadVehicles(int selectedVehicle)
    {
        int n,num,vehicleType;
        Vector<String> names;
        Vector indexes;

        num = Globals.getVehicles().getNumVehicles();
        names = new Vector<>(num);
        indexes = new Vector(num);

        // 65535 means no vehicle given: fall back to the current or the previously selected one
        if (selectedVehicle == 65535)
        {
            if (selectable)
            {
                // With bit 4 set the current vehicle is used, otherwise the secondary vehicle.
                selectedVehicle = ((vehicleClasses & 4) != 0) ? Globals.getVehicles().getCurrentVehicle() : Globals.getVehicles().getCurrentSecondaryVehicle();
            }
            else if (selectedIndex != 65535 && selectedIndex < vehicleIndexes.size())
            {
                // When the list is not selectable, the vehicle on the previous row is kept, but
                // only if that row still exists.
                selectedVehicle = (Integer) vehicleIndexes.get(selectedIndex);
            }
        }

        // Cleared before the loop so a selectedVehicle that is not listed leaves no row selected.
        selectedIndex = 65535;

        for (n = 0; n < num; n++)
        {
            vehicleType = Globals.getVehicles().getVehiclesType((short) n);
            // If the classes filter leaves out vehicle 2 out of 0 to 3, the rows are [0, 1, 3]. A
            // selectedVehicle of 3 then gives selectedIndex 2.
            if (Vehicles.vehicleTypeInClasses(vehicleType, vehicleClasses) ||
                    n == 0)
            {
                if (n == selectedVehicle)
                {
                    // names.size() before the add is the row this vehicle is about to take.
                    selectedIndex = names.size();
                }

                names.add(Globals.getVehicles().getVehicleName((short) n));
                indexes.add(n);
            }
        }

        vehicleIndexes = indexes;

        setItems(names, StringUtils.LOCSTR(R.string.ls_Vehicles), null);

        // Adding is switched on again after setItems.
        setAddable(true);
    }

    @Override
    public void onResume()
    {
        int selectedVehicle;

        super.onResume();

        if (pendingVehicle != 0)
        {
            // The vehicle recorded before the add or edit becomes current again only if the
            // current vehicle is now 0. The marker is then cleared so this happens once.
            if (Globals.getVehicles().getCurrentVehicle() == 0)
            {
                Globals.getVehicles().setCurrentVehicle(pendingVehicle);
            }
            pendingVehicle = 0;
        }

        // The row is turned back into a vehicle number before the rebuild, because rows can shift
        // when vehicles are added, deleted or change type.
        selectedVehicle = (selectedIndex != 65535) ? (Integer) vehicleIndexes.get(selectedIndex) : 65535;

        loadVehicles(selectedVehicle);

        refreshAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Bundle extras;
        int sindex;

        extras = getIntent().getExtras();
        // Without extras, class 4 and vehicle 0 are used.
        vehicleClasses = 4;
        sindex = 0;

        if (extras != null)
        {
            vehicleClasses = extras.getInt("vehicleClasses", 4);
            sindex = extras.getInt("selectedIndex", 0);
        }

        configureSelection();

        // Vehicle 0 avoids the fallback branch that would read vehicleIndexes, which is still null
        // here. The list must exist before super.onCreate runs.
        loadVehicles(0);

        super.onCreate(savedInstanceState);

        // The "selectedIndex" extra is passed in as a vehicle number, not a row. A value of 65535
        // makes loadVehicles take its fallback.
        loadVehicles(sindex);
    }

    @Override
    protected int mapIndex(int index)
    {
        return (Integer) vehicleIndexes.get(index);
    }

    @Override
    protected void confirmRemove(int index, BooleanResultListener callback)
    {
        // The vehicle is deleted and its row dropped, and every larger vehicle number is lowered
        // by one to follow the renumbering. For example, deleting vehicle 2 from [0, 1, 2, 4]
        // leaves [0, 1, 3].
        int vindex = (Integer) vehicleIndexes.get(index);

        Globals.getVehicles().deleteVehicle((short) vindex);
        vehicleIndexes.remove(index);
        for (int n = 0; n < vehicleIndexes.size(); n++)
        {
            int v = (Integer) vehicleIndexes.get(n);
            if (v > vindex)
                vehicleIndexes.set(n, v - 1);
        }
        if (callback != null)
            callback.onResult(true);
    }

    @Override
    protected void showAddDialog(View drawer)
    {
        Intent intent;

        // The current vehicle is recorded so onResume can restore it if the add leaves it at 0.
        pendingVehicle = Globals.getVehicles().getCurrentVehicle();

        intent=new Intent(this, VehicleDescriptionDetailsActivity.class);
        intent.putExtra("vehicleClasses", vehicleClasses);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode)
        {
            case 1:
                if (resultCode == RESULT_OK && data != null)
                {
                    // The current vehicle is recorded again after the add. The returned vehicle
                    // number is appended (0 if it is missing) and selected as the last row, which
                    // ends the activity when the list is selectable.
                    pendingVehicle = Globals.getVehicles().getCurrentVehicle();
                    vehicleIndexes.add(data.getIntExtra("vehicleIndex", 0));
                    selectedIndex = vehicleIndexes.size() - 1;

                    if (selectable)
                        selectAndFinish(selectedIndex);
                }
        }
    }

    @Override
    protected void showEditDialog(IndexPath indexPath)
    {
        // Editing clears the marker, so onResume does not restore any vehicle afterwards.
        pendingVehicle = 0;

        Intent intent;

        intent=new Intent(this, VehicleDetailsActivity.class);
        intent.putExtra("vehicleIndex", (Integer) vehicleIndexes.get(indexPath.getRow()));
        intent.putExtra("vehicleClasses", vehicleClasses);

        startActivity(intent);
    }

    @Override
    protected String getItemSubtitle(int index)
    {
        // Subtitles are built only when Defines.supportsAds is set. Otherwise every row has none.
        if (Defines.supportsAds)
        {
            String str = null;

            // Row 0 holds vehicle 0, which is listed first, and it always shows the no-details
            // text.
            if (index > 0)
            {
                Vehicles.VehicleType vtype;

                if ((vtype = Globals.getVehicles().getVehicle((Integer) vehicleIndexes.get(index))) != null)
                {
                    if (vtype.maintenanceOverdue)
                    {
                        str = StringUtils.LOCSTR(R.string.ls_Service_overdue_);
                    }
                    else
                    {
                        // Power and torque are stored in tenths. Each is converted to local units,
                        // divided by 10 and rounded, so a converted 1500 is shown as 150.
                        if (vtype._maxPower10 > 0 && vtype.maxTorque10 > 0)
                        {
                            str = String.format(Locale.ENGLISH, "%d %s/%d %s",
                                    Math.round(Units.localPowerFromPower((short) vtype._maxPower10) / 10.0),
                                    Units.PowerUnitStr(),
                                    Math.round(Units.localTorqueFromTorque(vtype.maxTorque10) / 10.0),
                                    Units.TorqueUnitStr());
                        }

                        // A defined VIN is added after the power and torque text with " - ", or
                        // shown alone if there is no such text.
                        if (vtype.vin != null && vtype.vin.length() > 0)
                        {
                            if (str != null)
                                str += " - " + StringUtils.LOCSTR(R.string.ls_VIN_defined);
                            else
                                str = StringUtils.LOCSTR(R.string.ls_VIN_defined);
                        }
                    }
                }
            }

            if (str == null)
                str = StringUtils.LOCSTR(R.string.ls___no_details__);

            return str;
        }
        else
            return null;
    }

    private static int getVehicleIconRes(int index)
    {
        // Vehicle 0 always uses the first icon. Every other vehicle uses the icon for its vehicle
        // type.
        return index == 0 ? ThemeHelper.vehicleIcons[0] : ThemeHelper.vehicleIcons[Globals.getVehicles().getVehiclesType((short) index)];
    }

    @Override
    protected Drawable getItemIcon(int index)
    {
        int vehicleIndex;

        vehicleIndex = (Integer) vehicleIndexes.get(index);

        return getResources().getDrawable(getVehicleIconRes((short) vehicleIndex));
    }

    /**
     * When a current vehicle is set, its name is shown, followed by a count of the vehicles left
     * once vehicle 0 and the current one are excluded. With 5 vehicles that count is 3. With no
     * current vehicle, the count is num-1 when more than one vehicle exists, and otherwise null is
     * returned.
     */
    public static String tileDescriptionForView(String current, Context context)
    {
        String description,moreFormat;int currentVehicle;
        int num;

        currentVehicle = Globals.getVehicles().getCurrentVehicle();

        num = Globals.getVehicles().getNumVehicles();

        if (currentVehicle != 0)
        {

            description = Globals.getVehicles().getVehicleName((short) currentVehicle);
            if (num > 2)
            {
                moreFormat = StringUtils.getFormattedResource(R.string.ls____and__hu_more);
                description = String.format(Locale.getDefault(), moreFormat, description, num - 2);
            }
            return description;
        }
        else
        {
            if (num > 1)
            {
                return String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls__hu_Vehicle_s_), num - 1);
            }
            else
                return null;
        }

    }
}
