/*
 * Adds no behaviour of its own; it only passes the Context to MultiCamExternalSatellite.
 */
package com.obrivik.laptimer.media.externalcam;

import android.content.Context;

import unnamed.MultiCamExternalSatellite;

public class MultiCamExternalGoProSatellite extends MultiCamExternalSatellite
{
	public MultiCamExternalGoProSatellite( Context ctx ) {
		super(ctx);
	}
}
