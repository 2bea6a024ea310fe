/*
 * Base for sensor handlers. activate checks support, runs a one-time default setup recorded in a
 * persisted boolean preference, then lets the subclass push the sensor's settings to the model.
 * Preference keys join "kSensor", the sensor name and a suffix. createView builds the subclass's
 * configuration view by reflection.
 */
package unnamed;

import android.app.Activity;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class SensorHandler {

	protected SensorHandler() {
	}

	public abstract boolean isSupported(int sensorId);

	public boolean hasViewClass() {

		return getViewClass() != null;
	}

	protected void initializeOnce(int sensorId) {

		// The flag is stored before applyDefaults because subclass defaults call setters that
		// re-enter initializeOnce; setting it afterward would recurse endlessly.
		if (!PoorMansPalmOS.PrefGetAppBooleanPreference(preferenceKey(sensorId,
				"Initialized"))) {
			PoorMansPalmOS.PrefSetAppBooleanPreference(preferenceKey(sensorId,
					"Initialized"), true);
			applyDefaults(sensorId);
		}
	}

	public SensorDialog createView(Activity activity) {

		Class<?> viewClass = getViewClass();
		if (viewClass != null) {
			try {
				// The view class needs a public (Activity, SensorHandler) constructor; any
				// reflection failure is printed and null is returned.
				Constructor<?> ctor = viewClass.getConstructor(Activity.class,
						SensorHandler.class);
				SensorDialog view = (SensorDialog) ctor.newInstance(activity,
						this);
				return view;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	protected abstract void notifyChanged(int sensorId);

	public abstract void applyDefaults(int sensorId);

	public boolean activate(int sensorId) {

		if (isSupported(sensorId)) {
			initializeOnce(sensorId);
			notifyChanged(sensorId);
			return true;
		} else {
			return false;
		}
	}

	protected static String getSensorName2(int sensorId) {

		// Sensors without a known name all share "UNKNOWN", so their preference keys coincide.
		String result = Globals.getFixes().getSensors().getSensorName(sensorId);
		if (result == null) {
			result = "UNKNOWN";
		}
		return result;
	}

	protected String preferenceKey(int sensorId, String suffix) {

		return ("kSensor" + getSensorName2(sensorId) + suffix);
	}

	protected Class<?> getViewClass() {

		return null;
	}
}
