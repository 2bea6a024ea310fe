/*
 * Handler for sensors accepted by name. It stores a per-sensor update rate preference, defaulting
 * to 20. On change it builds an initialization message chosen by that rate, appends a 16-bit CRC
 * and passes the result to the Sensors model.
 */
package unnamed;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.views.hovers.sensorconfiguration.VBOXConfigurationHoverView;

import java.nio.ByteBuffer;

public class VboxSensorHandler extends SensorHandler {

	@Override
	protected Class getViewClass() {

		return VBOXConfigurationHoverView.class;
	}

	@Override
	public boolean isSupported(int sensorId) {

		String name = getSensorName2(sensorId);
		return (name != null && (name.contains("VBSport") || name
				.contains("")));
	}

	@Override
	protected void notifyChanged(int sensorId) {

		Sensors sensors = Globals.getFixes().getSensors();

		ByteBuffer cfg = ByteBuffer.allocate(10);
		int updateRate = getUpdateRate(sensorId);
		// The default rate 20 matches no case and so takes the default branch.
		switch (updateRate) {
		case 1:
			cfg.put(new byte[] {});
			break;
		case 5:
			cfg.put(new byte[] {});
			break;
		case 10:
			cfg.put(new byte[] {});
			break;
		default:
			cfg.put(new byte[] {});
			break;
		}
		// Append CRC
		int checksum = 0;
		int i, j;
		// CRC-16 with polynomial 0x1021 and initial value 0, processed most significant bit first.
		// Sign extension from negative bytes is cut off by the 16-bit mask at each step.
		for (i = 0; i < cfg.position(); i++) {
			checksum = checksum ^ (cfg.get(i) * 0x100);
			for (j = 0; j <= 7; j++) {
				if ((checksum & 0x8000) == 0x8000)
					checksum = (checksum << 1) ^ 0x1021;
				else
					checksum = checksum << 1;
				checksum &= 0xFFFF;
			}
		}
		checksum &= 0xFFFF;
		// The CRC is appended high byte first.
		cfg.put((byte) (checksum >> 8));
		cfg.put((byte) (checksum & 0xFF));
		sensors.setSensorInitialization(sensorId, cfg.array());
	}

	@Override
	public void applyDefaults(int sensorId) {

		setUpdateRate(20, sensorId);
	}

	public int getUpdateRate(int sensorId) {

		initializeOnce(sensorId);
		return PoorMansPalmOS
				.PrefGetAppIntPreference(preferenceKey(sensorId, "UpdateRate"));
	}

	public void setUpdateRate(int rate, int sensorId) {

		initializeOnce(sensorId);
		PoorMansPalmOS.PrefSetAppIntPreference(
				preferenceKey(sensorId, "UpdateRate"), rate);
	}
}
