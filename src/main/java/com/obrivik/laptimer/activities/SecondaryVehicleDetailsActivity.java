package com.obrivik.laptimer.activities;

import android.content.Context;
import android.os.Bundle;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;

public class SecondaryVehicleDetailsActivity extends VehicleDetailsActivity
{
  // MARK: VehicleDetailsActivity overrides

  @Override
  protected void restoreState (Bundle savedInstanceState)
  {
    // This screen always edits the current secondary vehicle. Its classes leave out bit 4, which
    // VehicleSelectionActivity reads as the primary vehicle.
    vehicleIndex   = Globals.getVehicles ().getCurrentSecondaryVehicle ();
    vehicleClasses = Defines.VEHICLE_CLASS_ALL & ~4;
  }



  public static String tileDescriptionForView (String viewClass, Context context)
  {

    String  result = null;

    int     vIndx_L;

    vIndx_L = Globals.getVehicles ().getCurrentSecondaryVehicle ();
    // Vehicle index 0 yields a null description.
    if (vIndx_L != 0)
    {
      result = Globals.getVehicles ().getVehicleName ((short) vIndx_L);
    }

    return result;
  }
}
