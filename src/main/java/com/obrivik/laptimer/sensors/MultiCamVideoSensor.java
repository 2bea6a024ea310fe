/*
 * Presents the MultiCam session as an external video sensor through the generic Sensor interface.
 * Availability, connection state, status text and the information sheet all consult the
 * MultiCamMaster singleton for the current context. Each of these paths first checks
 * Defines.supportsSnapshots, so the master is not touched when snapshots are unsupported. Only
 * availableWithMode asks the master to refresh its session. The other methods read satellite
 * counts or session proxies.
 */
package com.obrivik.laptimer.sensors;

import android.content.Context;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.sensors.Sensor;
import com.obrivik.gpslibrary.sensors.SensorsManager;
import com.obrivik.gpslibrary.sensors.VideoSensor;
import com.obrivik.tripmaster.R;

import java.util.Collection;
import java.util.Locale;

import unnamed.AddOnsManager;
import unnamed.MultiCamExternalSatellite;
import unnamed.MultiCamMaster;
import unnamed.MultiCamMaster.SatelliteProxy;
import unnamed.SensorInfoBuilder;

public class MultiCamVideoSensor extends Sensor implements VideoSensor {
    public MultiCamVideoSensor(SensorsManager manager, Object sensorArg, Context context) {
        super(manager, sensorArg, context);
    }

    /**
     * The checks run in order: snapshot support, then whether the mode is enabled, and only then
     * the session refresh. The refresh result decides availability, and the refresh is skipped
     * when either earlier check fails.
     */
    @Override public boolean availableWithMode(int mode) {
        if (!Defines.supportsSnapshots) {
            return false;
        } else if (!enabledWithMode(mode)) {
            return false;
        } else return MultiCamMaster.getInstance(context).refreshSession();
    }

    @Override public int deviceCountForMode(int mode) {
        // The global preferences are read only once they are initialized; otherwise the count
        // comes from the base class.
        if (Globals.globalsInitialized()) {
            return Globals.getPrefs().CONSTVALUE(28)*10;
        } else {
            return super.deviceCountForMode(mode);
        }
    }

    /**
     * Returns 0 without touching the master when snapshots are unsupported, so callers can use it
     * without their own check.
     */
    private int satelliteCount() {
        int count = 0;
        if (Defines.supportsSnapshots) {
            count = MultiCamMaster.getInstance(context).countSatellites(context);
        }
        return count;
    }

    @Override public boolean connectedWithMode(int mode) {
        return (Defines.supportsSnapshots && (satelliteCount() > 0));
    }

    /**
     * A formatted satellite count is appended to the base status only when at least one satellite
     * is present. For example, with 2 satellites the resource format is filled with 2, while a
     * count of 0 leaves the base string unchanged.
     */
    @Override public String sensorStatusWithModeAndSensorType(int mode, int sensorType) {
        String str = super.sensorStatusWithModeAndSensorType(mode, sensorType);
        if (Defines.supportsSnapshots) {
            int count = satelliteCount();
            if (count > 0)
                str += String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls____hu_Satellite_s_), count);
        }
        return str;
    }

    @Override public boolean sensorSupportedInAppEditionWithMode(int mode) {
        return AddOnsManager.isProductAvailable(Defines.batteryAlertThreshold);
    }

    @Override public boolean external() {
        return true;
    }

    /**
     * Builds on the base information and gives each session proxy its own section. The external
     * satellite adds one more section only when it reports being connected, so two proxies plus a
     * connected external satellite add three sections.
     */
    @Override public SensorInfoBuilder newSensorInformation(int operatingMode, int sensorTypeCode) {
        SensorInfoBuilder info = super.newSensorInformation(operatingMode, sensorTypeCode);

        if (Defines.supportsSnapshots) {
            Collection<SatelliteProxy> session = MultiCamMaster.getInstance(context).getSession();
            for (SatelliteProxy proxy : session) {
                info.startNewSection();
                info.addItem(proxy.getSensorInformation());
            }
            if (MultiCamExternalSatellite.getInstance(context).isConnected()) {
                info.startNewSection();
                info.addItem(MultiCamExternalSatellite.getInstance(context).getSensorInformation());
            }
        }

        return info;
    }

    /**
     * The name is the same for every mode and sensor type.
     */
    @Override public String nameWithModeAndSensorType(int operatingMode, int sensorTypeCode) {
        return "MultiCam Video";
    }
}
