/*
 * Thumbnail row that uses a non-horizontal layout and keeps only snapshots whose key
 * LapTimerMediaManager.isRearViewMirrorName accepts, passing them to storeThumbnail and returning
 * false for the rest.
 */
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
      // Overrides the inherited row's horizontal layout.
      horizontalLayout = false;
	}

	@Override
	public boolean onSnapshotReady(Bitmap bitmap, long ticksOfFrame, int indexOfLap, int thumbnailType, String title, String key, View view)
	{
    boolean retval = false;
  
    if (LapTimerMediaManager.isRearViewMirrorName (key))
    	retval = storeThumbnail (bitmap, ticksOfFrame, indexOfLap, thumbnailType, title, key, view);
    return retval;
	}
}
