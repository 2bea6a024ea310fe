/*
 * Handler for sensors accepted by name that keeps a per-sensor update rate preference, defaulting
 * to 5. On change it sends the Sensors model a short ASCII command chosen by that rate.
 */
package unnamed;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.views.hovers.sensorconfiguration.XGPSConfigurationHoverView;

import java.nio.charset.Charset;

public class XgpsSensorHandler extends SensorHandler {
	
	@Override
	protected Class getViewClass() {
		
		return XGPSConfigurationHoverView.class;
	}
	
	@Override
	public boolean isSupported(int sensorId) {
		
		String name = getSensorName2(sensorId);
		return (name!=null && name.contains(""));
	}
	
	@Override
	protected void notifyChanged(int sensorId) {
	
		Sensors sensors = Globals.getFixes().getSensors();
		
		int updateRate = getUpdateRate(sensorId);
		// Rates 1, 4 and 8 select their own message; any other rate, including the default 5,
		// keeps this one.
		String message = "11115";
		switch (updateRate) {
		case 1:
			message = "11111";
			break;
		case 4:
			message = "11114";
			break;
		case 8:
			message = "11118";
			break;
		}
		sensors.setSensorInitialization(sensorId, message.getBytes(Charset.forName("US-ASCII")));
	}

	@Override
	public void applyDefaults(int sensorId) {
		
		setUpdateRate(5, sensorId);
	}
	
	public int getUpdateRate(int sensorId) {

		// initializeOnce applies the defaults on the first read of the rate, so a fresh sensor
		// reads 5.
		initializeOnce(sensorId);
		return PoorMansPalmOS.PrefGetAppIntPreference(preferenceKey(sensorId, "UpdateRate"));
	}
	
	public void setUpdateRate(int rate, int sensorId) {

		initializeOnce(sensorId);
		PoorMansPalmOS.PrefSetAppIntPreference(preferenceKey(sensorId, "UpdateRate"), rate);
	}
}
