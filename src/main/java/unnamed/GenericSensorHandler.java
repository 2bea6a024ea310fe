/*
 * Sensor handler for sensors driven by a SensorConfiguration in the global Sensors model. It
 * counts as supported only when that configuration exists and has at least one entry. It forwards
 * change notices to the model and resets defaults on the configuration itself.
 */
package unnamed;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.SensorConfiguration;
import com.obrivik.gpslibrary.views.hovers.sensorconfiguration.GenericSensorConfigurationHoverView;

public class GenericSensorHandler extends SensorHandler {

	@Override
	protected Class getViewClass() {

		return GenericSensorConfigurationHoverView.class;
	}

	@Override
	public boolean isSupported(int sensorId) {

		SensorConfiguration configuration = Globals.getFixes().getSensors()
				.getSensorConfiguration(sensorId);
		return configuration != null && configuration.numConfigurations() > 0;
	}

	@Override
	protected void notifyChanged(int sensorId) {

		Globals.getFixes().getSensors().sensorConfigurationChanged(sensorId);
	}

	@Override
	public void applyDefaults(int sensorId) {

		SensorConfiguration configuration = Globals.getFixes().getSensors()
				.getSensorConfiguration(sensorId);
		if (configuration != null) {
			configuration.applyDefaults();
		}
	}
}
