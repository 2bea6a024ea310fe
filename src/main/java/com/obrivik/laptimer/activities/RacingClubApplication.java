package com.obrivik.laptimer.activities;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;

import java.io.File;

public class RacingClubApplication extends LapTimerApplication
{
  // MARK: LapTimerApplication overrides

  @Override
  public void importDefaultTrackSet ()
  {
    // The base import runs first, so the track count below reflects its result.
    super.importDefaultTrackSet ();

    // Bundled club track set
    {
      boolean  importClubTrackSet = false;

      // check if no tracks are installed
      if (Globals.getLaps ().getNumRealTracks () == 0)
      {
        // check for configured vehicles
        if (Globals.getVehicles ().getNumVehicles () > 1)
        {
          importClubTrackSet = true;
        }
      }

      if (importClubTrackSet)
      {
        String  resFile = "KartFabrique-TrackSet.hpoil";
        String  tmpFile;

        tmpFile = PoorMansPalmOS.DmDesktopTmpDir () + "/" + resFile;

        // The resource is copied to a temporary file, imported, and then deleted. If the copy
        // fails nothing is imported, but vehicle 1 is still selected.
        if (PoorMansPalmOS.DmDesktopCopyFileFromMainBundle (resFile, tmpFile))
        {
          Globals.getLaps ().importTrack (2144, 2, "Example Kart Track", 7500, 2, tmpFile, true, null);
          (new File (tmpFile)).delete ();
        }

        // Make sure that the first vehicle is selected for the imported track
        Globals.getVehicles ().setCurrentVehicle (1);
      }
    }
  }
}
