package com.obrivik.laptimer.views.dashboard;

import android.graphics.Bitmap;
import android.view.View;

import com.obrivik.gpslibrary.media.GPSLibraryMedia;

import unnamed.LapTimerMediaManager;

public class ThumbnailRearViewRowDashboardItem extends ThumbnailRowDashboardItem
{
	public ThumbnailRearViewRowDashboardItem(GPSLibraryMedia.ResolutionType targetResolution, OverlayDetailsType overlayDetailsType, DashboardGadget gadget)
	{
      super(targetResolution, overlayDetailsType, gadget);
      // The thumbnails are laid out in a column instead of a row.
      horizontalLayout = false;
	}

	@Override
	public boolean onSnapshotReady(Bitmap bitmap, long nmeaTicks, int gpsFixAge, int obdFixAge, String snapshotFileName, String laptimerSSName, View glView)
	{
    boolean retval = false;
  
    // Only rear-view-mirror snapshots are stored; all others return false.
    if (LapTimerMediaManager.isRearViewMirrorName (laptimerSSName))
    	retval = storeThumbnail (bitmap, nmeaTicks, gpsFixAge, obdFixAge, snapshotFileName, laptimerSSName, glView);
    return retval;
	}
}
