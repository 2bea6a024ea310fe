/*
 * Wraps one OBDParser attached to a sensor and runs parser access under a private lock, so bytes
 * fed from one thread and queries from another do not interleave. Incoming bytes go through
 * feedByte, and the getters read back the decoded fix, identifiers and scaled engine values.
 * switchParserIfNeeded replaces the parser when a different dialect or simulation mode is
 * requested, and close releases it. buildDescription collects several getters into
 * SensorInfoBuilder sections for display.
 */
package unnamed;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.model.OBDParser;
import com.obrivik.gpslibrary.model.OBDTypes;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.sensors.Sensor;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.tripmaster.R;

import java.util.Locale;

public class ObdHandler
{
	private Sensor sensor;
	private final String name;
	private OBDParser parser;
	/**
	 * Guards parser and sensor; getParallelRequestCount reads parser outside it, and
	 * buildDescription takes it only through the getters it calls.
	 */
	private Object lock;

	public ObdHandler (String sensorName, Sensor connectedSensor)
	{
		name = sensorName;
		sensor = connectedSensor;
		// The first parser uses simulation on and sensor type 0; switchParserIfNeeded replaces it
		// when a different type or mode is requested.
		parser = new OBDParser (true, 0, sensor);
		lock = new Object ();
	}

	/**
	 * The peer is released before the reference is dropped. After close, only getDeviceIdentifier
	 * and getParallelRequestCount check for a null parser, so the other methods are meant to run
	 * before close.
	 */
	public void close ()
	{
		synchronized (lock)
		{
			if (parser != null)
			{
				parser.releasePeer ();
				parser = null;
			}
			sensor = null;
		}
	}

	public void switchParserIfNeeded (int obdSensorType, boolean ignoreOverride)
	{
		synchronized (lock)
		{
			// A switch is needed when the dialect differs. With ignoreOverride, the stored
			// communication type also counts: preference 0 means simulated, and a mismatch with
			// the current parser's mode forces a switch. Without ignoreOverride, any new parser is
			// created with simulation on.
			boolean switchIt = parser.getOBDSensorType () != obdSensorType;

			boolean isSimulatedSensor = true;

			if (ignoreOverride)
			{
				isSimulatedSensor = (PoorMansPalmOS.PrefGetAppIntPreference
									 ("kCustomOBDCommunicationType") == 0);
				boolean isCurrentlySimulated = parser.usesStimulator ();

				if ((isSimulatedSensor && !isCurrentlySimulated) ||
						(!isSimulatedSensor && isCurrentlySimulated))
				{
					switchIt = true;
				}
			}

			if (switchIt)
			{
				// As in close, the old parser releases its peer before the new one is built on the
				// same sensor.
				parser.releasePeer ();

				parser = new OBDParser (isSimulatedSensor, obdSensorType, sensor);

				if (Tracing.isClassEnabled (4))
				{
					Tracing.TRACE (4, 4, "switched parser due to wrong stimulator mode or dialect");
				}
			}
		}
	}

	public boolean isInitializing ()
	{
		synchronized (lock)
		{
			return parser.isInitializing ();
		}
	}

	public void stopProcessing ()
	{
		synchronized (lock)
		{
			parser.stopProcessing ();
		}
	}

	public void startProcessing ()
	{
		synchronized (lock)
		{
			parser.startProcessing ();
		}
	}

	public String getDeviceIdentifier (int obdSensorType)
	{
		synchronized (lock)
		{
			if (parser != null)
			{
				return parser.getDeviceIdentifier ();
			}
			return null;
		}
	}

	public long getCurrentFixTime ()
	{
		synchronized (lock)
		{
			return parser.getTimCurrentFix ();
		}
	}

	public void feedByte (byte bt)
	{
		synchronized (lock)
		{
			parser.byteReceived (bt);
		}
	}

	public OBDFixType getCurrentOBDFix ()
	{
		synchronized (lock)
		{
			return parser.getCurrentOBDFix ();
		}
	}

	public String getVin ()
	{
		synchronized (lock)
		{
			return parser.getVinString ();
		}
	}

	public String getSvin ()
	{
		synchronized (lock)
		{
			return parser.getSVinString ();
		}
	}

	public int getFuelPer100Km (int kmPerHour10, short averageFuelFlow ) // the fuel consumption in liters/100km * 10
	{
		synchronized (lock)
		{
			return parser.getLiter100km10 (kmPerHour10, averageFuelFlow);
		}
	}

	/**
	 * These getters pass straight through under the lock; the scaling of each value, such as the
	 * tenfold or hundredfold factors in the parser method names, comes from the parser.
	 */
	public long getPowerWatts (int rpm, short torque)
	{
		synchronized (lock)
		{
			return parser.getPower1000 (rpm, torque);
		}
	}

	public int getTorque (int rpm, short torque)
	{
		synchronized (lock)
		{
			return parser.getTorque10 (rpm, torque);
		}
	}

	public int getVoltage ()
	{
		synchronized (lock)
		{
			return parser.getVoltage100 ();
		}
	}

	public int getCatalystTemperature ()
	{
		synchronized (lock)
		{
			return parser.getCatalystTemperature40 ();
		}
	}

	public int getObdSupported ()
	{
		synchronized (lock)
		{
			return parser.getOBDSupported ();
		}
	}

	public int getBusType ()
	{
		synchronized (lock)
		{
			return parser.getBusType ();
		}
	}

	public int getEngineType ()
	{
		synchronized (lock)
		{
			return parser.getEngineType ();
		}
	}

	public int getIntakeType ()
	{
		synchronized (lock)
		{
			return parser.getIntakeType ();
		}
	}

	public boolean hasBrakingPressure ()
	{
		synchronized (lock)
		{
			return parser.hasBrakingPressure ();
		}
	}

	public int getBrakingRatio ()
	{
		synchronized (lock)
		{
			return parser.getBrakingRatio100 ();
		}
	}

	public String getPidsAvailable ()
	{
		synchronized (lock)
		{
			return parser.getPidsAvailableString ();
		}
	}

	public SensorInfoBuilder buildDescription (SensorInfoBuilder info, int obdSensorType)
	{
		info.startNewSection ();

		// Each optional line appears only when its OBDTypes lookup returns non-null; the ECU line
		// below is always added.
		String shortDescription = OBDTypes.ShortOBDSupportedDescription (getObdSupported ());
		if (shortDescription != null)
		{
			info.addItem (String.format (Locale.getDefault (),
										 StringUtils.getFormattedResource (R.string.ls_OBD_standard___s),
										 shortDescription));
		}
		String busDescription = OBDTypes.LongBusTypeDescription (getBusType ());
		if (busDescription != null)
		{
			info.addItem (String.format (Locale.getDefault (),
										 StringUtils.getFormattedResource (R.string.ls_bus_type___s),
										 busDescription));
		}
		info.addItem (String.format (Locale.getDefault (),
									 StringUtils.getFormattedResource (R.string.ls_ECU_s__addressed___s),
									 OBDTypes.ecuAddressStr (OBDTypes.defaultECUAddress (getBusType ()), getBusType ())));

		// A count above 1 means the add-on, preference and CAN bus conditions in
		// getParallelRequestCount all held.
		if (getParallelRequestCount (obdSensorType) > 1)
		{
			info.addItem (StringUtils.LOCSTR(R.string.ls_parallel_requests_enabled));
		}
		else
		{
			info.addItem (StringUtils.LOCSTR(R.string.ls_parallel_requests_not_available));
		}

		info.startNewSection ();

		// Newlines in the PID list become spaces so the whole list stays inside one comma-joined
		// item.
		String pidsAvailable = getPidsAvailable ();
		if (pidsAvailable != null && pidsAvailable.length () > 0)
		{
			info.addItem (String.format (Locale.getDefault (),
										 StringUtils.getFormattedResource (R.string.ls_PIDs_received____),
										 pidsAvailable.replace ("\n", " ")));
		}
		return info;
	}

	public int getParallelRequestCount (int obdSensorType)
	{
		// Returns 3 only when a parser exists, the multi-request add-on is available, the disable
		// preference is false and the bus type is CAN; every other case gets 1.
		if (parser != null)
		{
			if (AddOnsManager.isProductAvailable (Defines.kProductMultiOBDRequests) &&
					PoorMansPalmOS.PrefGetAppBooleanPreference("kDisableParallelRequests") == false &&
					OBDTypes.isCANBusType (getBusType ()))
			{
				return 3;
			}
		}

		return 1;
	}
}
