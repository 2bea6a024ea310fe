/*
 * Lists the maintenance definitions of one vehicle after a fixed first row, "Initial
 * Registration", whose id is 0. maintenanceIds holds a Short id for each row in step with names.
 * mapIndex turns a row into an id, and indexOfMaintenanceId turns an id back into the starting
 * row.
 */
package com.obrivik.laptimer.activities.selection;

import android.os.Bundle;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.VehicleEvents;

import java.util.Vector;

public class VehicleEventDefinitionSelectionActivity extends SelectionActivity
{
    private Vector maintenanceIds;

    /**
     * Returns the first row whose id matches. If none matches it returns 0, the "Initial
     * Registration" row.
     */
    private static int indexOfMaintenanceId(short maintenaceID,Vector ids)
    {
        int n;

        for (n=0; n < ids.size(); n++)
        {
            if (((Short) ids.elementAt(n)).shortValue() == maintenaceID)
                return n;
        }
        return 0;
    }

    @Override
    public int mapIndex(int index)
    {
        return ((Short) maintenanceIds.elementAt(index)).shortValue();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        int n,event,vehicleIndex,maintenanceID;String title,help;
        Bundle extras;VehicleEvents.VehicleEventType vet;
        Vector<String>names;

        names = new Vector<>();
        maintenanceIds = new Vector<>();

        names.add("Initial Registration");
        maintenanceIds.add((short)0);

        // n counts the vehicle's event slots, starting at slot 0.
        maintenanceID=n=vehicleIndex=0;

        title="Regular Services";
        help=null;

        VehicleEvents events = Globals.getVehicles().getEvents();

        if ((extras=getIntent().getExtras())!=null)
        {

            vehicleIndex=extras.getInt("vehicleIndex",0);
            maintenanceID = extras.getInt("maintenanceID", 0);
            title = extras.getString("title", "Regular Services");
            help = extras.getString("help");
        }

        // Slots are read until 65535 comes back. Only type 2 events are listed, and each is cast
        // to a maintenance definition for its name and id.
        while ((event = events.getEventForVehicle((short)vehicleIndex,n)) != 65535)
        {
            vet=events.getEvent(event);
            if (vet.type == 2)
            {
                VehicleEvents.VehicleEventMaintenanceDefinitionType mdef = (VehicleEvents.VehicleEventMaintenanceDefinitionType) vet;
                names.add(mdef.name);
                maintenanceIds.add(mdef.maintenanceID);
            }
            n++;
        }

        setItems(names, title, help);

        super.onCreate(savedInstanceState);

        // This is set after super.onCreate. An unknown maintenanceID falls back to row 0.
        selectedIndex = indexOfMaintenanceId((short)maintenanceID,maintenanceIds);
    }
}
