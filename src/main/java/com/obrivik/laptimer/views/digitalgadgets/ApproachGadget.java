/*
 * Shows centred approach text. In cached-snapshot mode it shows a fixed test location name, and
 * when not applicable it shows "-". Otherwise it shows the POI approach description, with
 * POIs.emptyText shown as "Manual Trigger". With no description it falls back to "@ " plus the
 * nearby track name, or the localized "None".
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.POIs;
import com.obrivik.tripmaster.R;

import unnamed.GpsTestConstants;

public class ApproachGadget extends DigitalGadget
{
	public ApproachGadget(Context context, AttributeSet atts)
	{
		super(context, atts);
		centered = true;
	}

	//------------------------------------------------------------------------
	private void setApproachDescription(String pszText)
	{
		// Without a description, show the nearby track or "None"
		if ( pszText == null )
		{
			// 255 is treated as no nearby track, and is also used when POIs are unavailable.
			int tracknum = Globals.getPOIs() != null ? Globals.getPOIs().getNearbyTrack() : 255;
			if ( tracknum != 255 )
				pszText = "@ " + StringUtils.LOCSTR(Globals.getLaps().getTracknameFromTrack(tracknum));
			else
				pszText = StringUtils.LOCSTR(R.string.ls_None);
		}

		setValues(pszText, null);

	}

	//------------------------------------------------------------------------
	public void updateApproach(boolean na)
	{
		if ( Defines.cachedSnapshotModel() )
		{
			setApproachDescription(GpsTestConstants.testLocationName);
			return;
		}

		String pszText = null;

		if ( na )
		{
			setApproachDescription("-");
			return;
		}

		if ( Globals.getPOIs() != null )
			pszText = Globals.getPOIs().getApproachDescription();

		if ( pszText != null )
		{
			if ( pszText.equals(POIs.emptyText) )
				pszText = "Manual Trigger";
			setApproachDescription(pszText);
			return;
		}

		// Reached only with a null description, which falls back to the nearby track text.
		setApproachDescription(pszText);
	}
}
