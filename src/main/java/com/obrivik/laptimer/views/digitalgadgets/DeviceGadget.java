package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.sensors.Sensor;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.gpslibrary.views.EventNotificationView;
import com.obrivik.tripmaster.R;

/**
 * Shows the sensor name for an index and, when a technical description exists, a tap icon that
 * opens it.
 */
public class DeviceGadget extends DigitalGadget {
    private int sensorIndex;

    public DeviceGadget(Context context, AttributeSet attr) {
        super(context, attr);

        // Use the invalid sensor index by default
        sensorIndex = 65535;

        // Center the value and shrink wide values
        super.centered = true;
        super.wideValueMode = WideValueMode.WideValueShrink;
    }

    public void onDetailsClicked(View v) {
        if (sensorIndex != 65535) {
            Sensors s = Globals.getFixes().getSensors();

            // The stored index may be past the current sensor count, so it is checked before use.
            if (sensorIndex < s.getNumSensors()) {
                final String details = s.getSensorTechnicalDescription(sensorIndex);

                if (details != null) {
                    Dialog.show(9260, details);
                }
            }
        }
    }

    public void setSensorIndex(int iSensor) {
        String sensorLabel = null;
        boolean valuesChanged = false;

        if (iSensor == 65535) {
            valuesChanged = (setValues("-", null) != null);
            setOnClickListener(null);
            setDecorationIcon(null);
        }
        else {
            Sensors s = Globals.getFixes().getSensors();
            sensorLabel = Sensor.sensorNameForType(iSensor);

            // If there is a space in the name, drop the last word.
            int lastSpacePos = sensorLabel.lastIndexOf(' ');
            if (lastSpacePos != -1) {
                sensorLabel = sensorLabel.substring(0, lastSpacePos);
            }

            String value = sensorLabel;

            // Adorn the sensor value if we have multiples connected
            if (s.getSensorNumPeripherals(iSensor) > 1) {
                // For example, two connected peripherals give "2× Heart Rate".
                value = s.getSensorNumPeripherals(iSensor) + "\u00d7 " + sensorLabel;
            }

            // Set the values on the instrument.
            valuesChanged = (setValues(value, null) != null);

            // Register this as a notification handler if it isn't already so
            if (getNotificationView() == null) {
                EventNotificationView.createForGadget(s.getSensorType(iSensor), this);
            }
        }

        // The icon and stored index are only refreshed when setValues returns non-null.
        if (valuesChanged) {
            // Get the technical description of the sensor, if available.
            String description = null;
            if(iSensor != 65535){
                Sensors s = Globals.getFixes().getSensors();
                description = s.getSensorTechnicalDescription(iSensor);
            }

            // if we have tech detail, add a button to launch a popup window
            if (description != null) {
                // The icon and listener are added only once; later changes just update the stored
                // index.
                if (!hasDecorationIcon()) {
                    setDecorationIcon(getContext().getResources().getDrawable(R.drawable.detail));
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onDetailsClicked(null);
                        }
                    });
                }

                this.sensorIndex = iSensor;
            }
            // otherwise, remove the button
            else {
                setDecorationIcon(null);
                // Without a description the index is reset, so a tap on the gadget does nothing.
                this.sensorIndex = 65535;
            }
        }
    }
}
