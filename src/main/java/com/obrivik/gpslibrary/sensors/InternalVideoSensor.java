/*
 * Presents the device camera as a video sensor: it is available when GPSLibraryMedia reports a
 * camera, and its status shows the largest resolution the media layer returns.
 */
package com.obrivik.gpslibrary.sensors;

import android.content.Context;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.tripmaster.R;

import java.util.Locale;

public class InternalVideoSensor extends Sensor implements VideoSensor {

	public InternalVideoSensor(SensorsManager sensors, Object source, Context context) {
		super(sensors, source, context);
	}

	@Override
	public String nameWithModeAndSensorType(int mode, int sensor) {
		String appendString = " Video";
		// The mode is kept but the sensor type is fixed to 4, with " Video" appended.
		return super.nameWithModeAndSensorType(mode, 4) + appendString;
	}

	@Override
	public boolean availableWithMode(int mode) {
		return GPSLibraryMedia.hasCamera(context);
	}

	@Override
	public void connect() {
		connectAndRetry(false);
	}

	@Override
	public int deviceCountForMode(int mode) {
		// Until the globals are initialized, the preference constant is not read and the
		// superclass count is used.
		if (Globals.globalsInitialized()) return Globals.getPrefs().CONSTVALUE(28) * 10;
		else return super.deviceCountForMode(mode);
	}

	@Override
	public String sensorStatusWithModeAndSensorType(int mode, int sensor) {
		if (availableWithMode(mode)) {
			out_int width = new out_int();
			out_int height = new out_int();
			// The width and height are filled through the out_int holders and then used in the
			// status string.
			GPSLibraryMedia.getMaxResolutionDimensions(null, width, height);
			return String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Available__Resolution__hu_x__hu), width.value, height.value);
		} else return StringUtils.LOCSTR("Not Available");
	}
}
