/*
 * Vehicle details screen tied to the currently selected vehicle, plus a static helper that gives
 * that vehicle's name for a tile.
 */
package com.obrivik.laptimer.activities;

import android.content.Context;
import android.os.Bundle;

import com.obrivik.gpslibrary.Globals;

public class PrimaryVehicleDetailsActivity extends VehicleDetailsActivity
{
  // MARK: VehicleDetailsActivity overrides

  @Override
  protected void restoreState (Bundle savedInstanceState)
  {
    // The saved bundle is ignored, so every restore edits whichever vehicle is current at that
    // moment.
    vehicleIndex   = Globals.getVehicles ().getCurrentVehicle ();
    vehicleClasses = 4;
  }



  public static String tileDescriptionForView (String viewClass, Context context)
  {

    String  result = null;

    int     vIndx_L;

    vIndx_L = Globals.getVehicles ().getCurrentVehicle ();
    // Current vehicle index 0 yields null, so no name is returned.
    if (vIndx_L != 0)
    {
      result = Globals.getVehicles ().getVehicleName ((short) vIndx_L);
    }

    return result;
  }
}
