/*
 * Runs a script-driven sensor inside the sensor framework and serves its GPS, OBD and TPMS data.
 * initialize builds a SensorScript from a file path and asks it which of these kinds of data it
 * provides and how. It then creates an NMEA parser, an OBD parser, its own fix state or a
 * TpmsTireTracker to match. Data then arrives in one of two ways: raw bytes the script passes to
 * parseNMEA or parseELM327, or finished values through queueGPSFix, queueOBDChannel with
 * finishOBDChannelSet, and queueTire2. Those update ownFix, obdStatus or the tracker, stamp
 * ownFixTicks and queue a fix to the sensors manager with a notification. The getters prefer a
 * parser when one exists and otherwise read that own state; initialize must run before anything
 * else.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.ChannelManager;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.GPSSatellites;
import com.obrivik.gpslibrary.model.NMEAParser;
import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.model.OBDParser;
import com.obrivik.gpslibrary.model.OBDParserStatusType;
import com.obrivik.gpslibrary.model.OBDTypes;
import com.obrivik.gpslibrary.model.SensorConfiguration;
import com.obrivik.gpslibrary.model.SensorScript;
import com.obrivik.gpslibrary.model.TPMSFixType;
import com.obrivik.gpslibrary.model.TimeAdjuster;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_boolean;
import com.obrivik.gpslibrary.primitives.out_double;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_string;
import com.obrivik.gpslibrary.sensors.BTLESensor;
import com.obrivik.gpslibrary.sensors.OBDSensor;
import com.obrivik.gpslibrary.sensors.ScriptedSensor;
import com.obrivik.gpslibrary.sensors.Sensor;
import com.obrivik.gpslibrary.sensors.SensorsManager;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.tripmaster.R;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Also acts as the PeripheralRegistry for its TpmsTireTracker, supplying the timeout, tire count,
 * peripheral identifiers and default tire positions.
 */
public class ScriptedSensorImpl implements TpmsTireTracker.PeripheralRegistry {

	/**
	 * Used in trace output and passed to the TpmsTireTracker.
	 */
	String sensorName;
	public String scriptPath;
    /**
     * Null when initialization failed or after release; many methods guard against that, but
     * several, such as getNamePrefix and onHeartbeat, use it unguarded.
     */
    public SensorScript script;

	/**
	 * Set only when the script declares GPS and asks for its own NMEA sentences to be parsed; when
	 * set it takes priority over ownFix in every GPS getter.
	 */
	NMEAParser nmeaParser;
	/**
	 * Set only for OBD connection methods 1 and 2; when it is null, OBD data comes from obdStatus,
	 * which exists only for method 3.
	 */
	OBDParser obdParser;
	TpmsTireTracker tpmsMonitor;
	/**
	 * Created only in the GPS-without-NMEA case, and queueGPSFix uses it to turn a fix's recorded
	 * seconds into system ticks.
	 */
	TimeAdjuster timeAdjuster;

    int tireCount;
    /**
     * Copied from the script configuration only when the script declares TPMS; it is returned as
     * timeoutSeconds for the tire tracker.
     */
    double updateRate;

	// As there is no OBD parser object for the virtual device, we need to
	// store obd state
	OBDParserStatusType obdStatus;


	/**
	 * Reused output buffer for getSatellite, so each call overwrites the object returned by the
	 * previous call.
	 */
	private GPSSatellites.GPSSatelliteType scratchSatellite = new GPSSatellites.GPSSatelliteType();
	/**
	 * Created lazily by the first addSatellite call; until then the satellite queries report none
	 * when there is no NMEA parser.
	 */
	GPSSatellites satellites;

	// As there is no NMEA parser object for a virtual device, we have to maintain own a time value   
	long ownFixTicks	;               // fix time of ownFix in system ticks

	// currently valid GPSFix when no NMEA parser is used
	GPSFixType ownFix;

	// as there is no NMEA parser object for a virtual device, we need to keep a copy of accuracyMethod as well
	int accuracyMethod;

	// scratch fixes for accessing last gps position without having to allocate memory in the scripted sensor callbacks 
	private GPSFixType scratchFix = new GPSFixType();

	public boolean active;
	// set from the script's peripheral definition
	public boolean isEnabled;

	public int scriptFlags;

	/**
	 * The owning sensor. Its hasType, connected flag and sensorsManager decide most branches here,
	 * and it is cast to ScriptedSensor, OBDSensor or BTLESensor where needed.
	 */
	Sensor sensor;
	
	/**
	 * Raw set of Integer channel numbers the script has queued; getPidsAvailableString builds its
	 * text from it, and it is created only for OBD connection method 3.
	 */
	Set pidsReceived;


	/**
	 * Cleared on each didConnect; nothing else in this class sets it.
	 */
	public boolean speedAndCadenceSensorPosted;

	// set once the script has queued channel 46
	boolean channel46Set;

	/**
	 * The tracker's timeout equals the configured update rate, which stays 0 unless the script
	 * declared TPMS.
	 */
	@Override public float timeoutSeconds() { return (float)updateRate; }

	// number of TPMS devices
	@Override public int peripheralCount() { return tireCount; }

	/**
	 * The tire index is only checked against the tire count and logged; the identifier is always
	 * the Bluetooth address, so all tires of one device share it.
	 */
	@Override public String identifierAt(BluetoothDevice bluetoothDevice, int tireIndex) {
		if( !(tireIndex<peripheralCount()) ) Log.e("ERROR", "unexpected tireIndex");

		return bluetoothDevice.getAddress();
	}

	/**
	 * Asks the script for a default position for the named tire, and returns 0 when no script is
	 * loaded.
	 */
	@Override public int positionForName(String name) {

		if (script != null) {
			return script.luaOnDefaultTirePosition(name);
		}
		return 0;
	}

	/**
	 * The sensor must implement ScriptedSensor, because initialize and updateConfigurations cast
	 * it. A mismatch is only logged here and construction still goes ahead.
	 */
	public ScriptedSensorImpl(String sensor_name, Sensor _sensor) {
		if (!(_sensor instanceof ScriptedSensor)) {
			Log.e("ERROR", "ScriptedSensorImplementation instanciated for sensor not implementing ScriptedSensor!");
		}
		sensorName = sensor_name;
		sensor = _sensor;
	}

	/**
	 * Loads the script, creates the parsers or state stores its configuration asks for, builds the
	 * configuration UI definition and starts heartbeats. On any error the script is released and
	 * left null, so later guarded calls do nothing.
	 */
	public void initialize(SensorsManager sensorsManager, Object scriptPathObj) {

		if (Tracing.isClassEnabled(26)) {
		    Tracing.TRACE(26, 0, "call to " + sensorName + "::setSensorsManagerWithContext (., .)");
		}

        // The path arrives as an Object and must be a String, or the cast throws.
        scriptPath = (String)scriptPathObj;

		boolean error = false;

        // just try to initialize the script. If it fails, it cannot have a configui
        script = new SensorScript(scriptPath, sensor);

        // If the script's init callback fails, nothing else is set up and the script is released
        // below.
        if (script.luaSensorInit()) {

			// check for the kind of capabilities that our script has
            sensor.initTypes();
            // Type 1 is described as GPS/GNSS, 3 as OBD/Engine and 6 as TPMS in
            // getSensorDescription; initTypes must have run before hasType gives a meaningful
            // answer.
            boolean allGPS = sensor.hasType(1);
            boolean allOBD = sensor.hasType(3);
            boolean allTPMS = sensor.hasType(6);

            // set some default values, and read configuration options

            // if we use GPS, does the script use NMEA sentences?
			out_boolean gpsGPSOnly = new out_boolean(false);
			// OBD: which connection method is set?
			out_int obdConnection = new out_int(0);
			// This local shadows the updateRate field; its 30.0 default reaches the field only
			// through the TPMS branch below.
			out_double updateRate = new out_double(30.0);
			// how many TPMS tires?
			out_int tireCount = new out_int(1);
			// what is the script heartbeat interval
			out_double timeout = new out_double();

			// Fills the out parameters from the script's configuration; any value it does not set
			// keeps the default given above.
			script.luaReadConfiguration(allGPS, allOBD, allTPMS, gpsGPSOnly, obdConnection, updateRate, tireCount, timeout);

            if (allGPS) {
                if (gpsGPSOnly.value) {
                	// the script delivers NMEA sentences, so we use the NMEA parser
                    nmeaParser = new NMEAParser(30);
                } else  {
                	// otherwise the script feeds the fix position itself
                	nmeaParser = null;
                	// With no NMEA parser, fixes come from queueGPSFix, which needs timeAdjuster
                	// and ownFix in place.
                	timeAdjuster = new TimeAdjuster();
                	// Starting ownFixTicks at this value makes hasBytesReceived report false until
                	// some fix has been queued.
                	ownFixTicks = 2147483648L;
                	ownFix = new GPSFixType();
				}
            }

			// gather information about OBD
			if (allOBD) {
				// Methods 1 and 2 both parse ELM327 bytes through an OBDParser and differ only in
				// its first constructor argument; method 3 has the script queue channel values
				// itself.
				switch (obdConnection.value) {
					case 1:
						obdParser = new OBDParser(true, 0, sensor);
						break;
					case 2:
						obdParser = new OBDParser(false, 0, sensor);
						break;
					case 3:
						obdParser = null;
						obdStatus = new OBDParserStatusType();
						// initialize set of available pids
						pidsReceived = new HashSet(16);
						break;
					// An unknown connection method, 0 included, marks the setup as failed; the
					// heartbeat is then not started and the script is released.
					default:
						error = true;
						break;
				}
            }

            if (allTPMS) {
				tpmsMonitor = new TpmsTireTracker(sensorName, this);
                this.updateRate = updateRate.value;
                this.tireCount = tireCount.value;
            }

			// A one-element array is used because the anonymous listener below cannot assign a
			// captured local variable.
			SensorConfiguration[] configs = new SensorConfiguration[1];
			configs[0] = null;

			// ask the script about its configuration definition
			script.luaIterateConfigurationDefinition(new SensorScript.IterateConfigurationDefinitionListener() {
				@Override
				public void iterateConfigurationDefinition(String name, String type, short numFractionDigits, String[] enumValues, String title, String hint, String defaultValue) {

					// The configuration is created on the first definition the script reports; if
					// it reports none, configs[0] stays null and no configuration is attached.
					if (configs[0] == null) {
						configs[0] = new SensorConfiguration(sensor.nameForSensorType(0));
					}
					if (type != null) {
						// Short.valueOf, Float.valueOf and Integer.valueOf throw
						// NumberFormatException on a bad default, for example an integer default
						// of "70000" outside the short range, and that becomes a script error.
						// Boolean.valueOf never throws and reads anything other than "true"
						// (ignoring case) as false.
						try {
						// Each type has two variants: one with the parsed default when a default
						// string is given, and one without a default.
						if (type.equals("boolean")) {
							if (defaultValue != null) {
								configs[0].addBooleanConfiguration(name, title, Boolean.valueOf(defaultValue));
							} else {
								configs[0].addFlagConfiguration(name, title);
							}
						} else if (type.equals("integer")) {
							if (defaultValue != null) {
								configs[0].addIntegerConfiguration(name, title, Short.valueOf(defaultValue));
							} else {
								configs[0].addIntConfiguration(name, title);
							}
						} else if (type.equals("number")) {
							if (defaultValue != null) {
								configs[0].addNumberConfiguration(name, title, numFractionDigits, Float.valueOf(defaultValue).floatValue());
							} else {
								configs[0].addNumericConfiguration(name, title, numFractionDigits);
							}
						} else if (type.equals("string")) {
							configs[0].addStringConfiguration(name, title, hint, defaultValue);
						} else if (type.equals("enumeration")) {
							if (defaultValue != null) {
								configs[0].addEnumerationConfiguration(name, title, enumValues, Integer.valueOf(defaultValue));
							} else {
								configs[0].addChoiceConfiguration(name, title, enumValues);
							}
						} else {
							script.showScriptError("invalid type " + type + " for configuration definition '" + name + "'");
						}
						} catch (NumberFormatException e) {
							script.showScriptError("invalid default value " + defaultValue + " for configuration definition '" + name + "'");
						}
					} else {
						script.showScriptError("missing type for configuration definition '" + name + "'");
					}
				}
			});

			// Pushes the new configuration values to the script without calling its change
			// notification; this runs before the error check, so it also happens when the OBD
			// method was invalid.
			if (configs[0] != null) {
				sensor.setConfiguration(configs[0], 0);
				((ScriptedSensor)sensor).updateConfigurationsForModeAndNotify(0, false);
			}
			((ScriptedSensor)sensor).initializeConnectionConfiguration();

			// finally, start heartbeats
			if (!error) {
				sensor.startHeartBeat(timeout.value);
			}
        } else error = true;

		if (error) {
			script.releasePeer();
			script = null;
		}

		// Resets the GPS accuracy method; queueGPSFix raises it to 1 after the first fix with a
		// positive HDOP.
		accuracyMethod = 0;

		if (Tracing.isClassEnabled(26)) 
			Tracing.TRACE(26, 1, sensorName + "::setSensorsManagerWithContext () returns");
	}

	/**
	 * Requires a loaded script; the heartbeat is only started when initialization succeeded.
	 */
	public void onHeartbeat() {
		script.luaOnHeartbeat();
	}

	/**
	 * Releases each peer and nulls its reference, so a second call finds nothing left to release;
	 * tpmsMonitor and satellites are not touched.
	 */
	public void release() {
		if (script != null) {
			script.releasePeer();
			script = null;
		}
		if (obdParser != null) {
			obdParser.releasePeer();
			obdParser = null;
		}
		if (nmeaParser != null) {
			nmeaParser.releasePeer();
			nmeaParser = null;
		}
		if (timeAdjuster != null) {
			timeAdjuster.releasePeer();
			timeAdjuster = null;
		}
		if (obdStatus != null) {
			obdStatus.releasePeer();
			obdStatus = null;
		}
	}

     // like SensorType
     public int[] getSupportedTypes() {
         // iterate through all the types that the script supports
		 if (script != null) {
		 	// The set removes duplicate types the script reports more than once; because it is a
		 	// HashSet, the order in the returned array is not defined.
		 	final Set types = new HashSet();
			// The script's return value is stored as the sensor's trace id as a side effect of
			// this query.
			sensor.traceId = script.luaInitializeSupportedTypes(new SensorScript.InitializeSupportedTypesListener() {
				@Override
				public void iterateSensorType(int sensorType) {
					types.add(Integer.valueOf(sensorType));
				}
			});
						
			int[] typesArr = new int [types.size()];
			int j = 0;
			for (Iterator i = types.iterator(); i.hasNext(); j++)
				typesArr[j] = ((Integer)i.next()).intValue();

			return typesArr;
		 }
		 // Null rather than an empty array when no script is loaded.
		 return null;
     }

    /**
     * Outside the built-in directory, writability is decided by the file system for the script
     * path; sensorMode is not used.
     */
    public boolean isFileWritable(int sensorMode) {
        // scripts in the temporary desktop directory are built-in and not writeable
        if (scriptPath.startsWith(PoorMansPalmOS.DmDesktopTmpDir())) return false;
        File file = new File(scriptPath);
        return file.canWrite();
    }

    /**
     * The result of delete is ignored, so a failed deletion goes unreported.
     */
    public void deleteFile(int sensorMode) {
        File file = new File(scriptPath);
		file.delete ();
    }


	// Return true if there is at least one option to configure the specified type
	public boolean isCustomizable(int sensorType) {
		// Answered by the script alone; sensorType is not passed to it.
		if (script != null) {
			return script.luaIsCustomizable();
		}
		return false;
	}

	
	/**
	 * Returns whatever the script reports through the callback, or null if it never calls back; a
	 * script must be loaded.
	 */
	public String getNamePrefix() {
		final String[] namePrefix = new String[1];

		namePrefix[0] = null;
		script.luaGetNamePrefix(new SensorScript.GetNamePrefixListener () {
			@Override
			public void namePrefix(String prefix) {
				namePrefix[0] = prefix;
			}
		});

		return namePrefix[0];
	}

    /**
     * Builds "prefix capability", so with a prefix P and type 6 the result is "P TPMS"; a type
     * outside 1, 2, 3 and 6 returns just the prefix.
     */
    public String getSensorDescription(int sensorMode, int sensorType) {
		if (sensorMode != 0) {
			Log.e("ERROR", sensorName + " doesn't use multiple modes");
		}
		if (script != null) {
			String devicenamePrefix = getNamePrefix();
			String capabilityName = null;
			switch (sensorType) {
				case 1:
					capabilityName = script.luaIsGPSOnly() ? "GPS" : "GNSS";
					break;
				case 3:
					capabilityName = script.luaIsOBDOnly() ? "OBD" : "Engine";
					break;
				case 2:
					capabilityName = "Accelerometer";
					break;
				case 6:
					capabilityName = "TPMS";
					break;
			}
			if (capabilityName != null) {
				return devicenamePrefix + " " + capabilityName;
			} else {
				return devicenamePrefix;
			}
		}
		return null;
    }

	/**
	 * Reports the system ticks of the current fix, or the sentinel value when disconnected or when
	 * no fix is known. Priority order is NMEA parser, then OBD parser, then the own ticks.
	 */
	public long getCurrentFixTime () {

		if (Tracing.isClassEnabled(7)) {
			Tracing.TRACE(7, 0, "call to " + sensorName + "::timCurrentFix ()");
		}

		long listEntryTicks = 2147483648L;

		// A do/while(false) block so that break can skip to the shared trace and return.
		do {
			if (!sensor.connected)
				break;

			if (nmeaParser != null) {
				if (Tracing.isClassEnabled(7))
					Tracing.TRACE(7, 4, "retrieving time from NMEA parser...");
				listEntryTicks = nmeaParser.getTimCurrentFix();
			} else if (obdParser != null) {
				if (Tracing.isClassEnabled(7))
					Tracing.TRACE(7, 4, "retrieving time from ELM327 parser...");
				listEntryTicks = obdParser.getTimCurrentFix();
			} else {
				if (Tracing.isClassEnabled(7))
					Tracing.TRACE(7, 4, "in else case...");
				// For simplicity we have an ownFixTicks value that we adjust every time there is a fix we can give out,
				// no matter whether it is GPS, OBD or TPMS
				// However, we first have to check whether there is a valid fix at all
				boolean validFix = (ownFix != null && ownFix.hasFix ()) ||
						(obdStatus != null && obdStatus.obdFix () != null && obdStatus.obdFix ().hasFix ()) ||
						(tpmsMonitor != null);
				// A TPMS tracker counts as valid as soon as it exists, so with TPMS the own ticks
				// are returned even before any tire has reported; they then still hold the
				// starting sentinel.
				if (validFix) {
					if (Tracing.isClassEnabled(7))
						Tracing.TRACE(7, 4, "using own time value...");
					listEntryTicks = ownFixTicks;
				} else {
					if (Tracing.isClassEnabled(7))
						Tracing.TRACE(7, 4, "all fixes invalid...");
				}
			}
		} while (false);
		
		if (Tracing.isClassEnabled(7)) {
			if (Timer.isValidTime(listEntryTicks)) {
				Tracing.TRACE(7, 1, sensorName + "::timCurrentFix () returns " + listEntryTicks);
			} else {
				Tracing.TRACE(7, 1, sensorName + "::timCurrentFix () returns INVALIDTICKS");
			}
		}
		
		return listEntryTicks;
	}

	
	/**
	 * Clears the per-connection flags before the script's connect callback runs, so channel 46
	 * values the script queues during that callback are still counted. The OBD parser starts only
	 * after the script has run its connect code.
	 */
	public void didConnect() {
		if (Tracing.isClassEnabled(26)) {
			Tracing.TRACE(26, 0, "call to " + sensorName + "::didConnect ()");
		}

		speedAndCadenceSensorPosted = false;

		channel46Set = false;

		if (script != null) {
			script.luaOnConnect();
		}

		if (obdParser != null) {
			// this starts processing OBD
			obdParser.startProcessing();
		}

		if (Tracing.isClassEnabled(26)) {
			Tracing.TRACE(26, 1, sensorName + "::didConnect () returns");
		}
	}
	
	/**
	 * Clearing the tires on disconnect keeps old readings from appearing as current after a
	 * reconnect.
	 */
	public void didDisconnect() {
		if (Tracing.isClassEnabled(26)) {
			Tracing.TRACE(26, 0, "call to " + sensorName + "::didDisconnect ()");
		}

		if (script != null) {
			script.luaOnDisconnect();
		}
		if (tpmsMonitor != null) {
			tpmsMonitor.clearTires();
		}
		
		if (Tracing.isClassEnabled(26)) {
			Tracing.TRACE(26, 1, sensorName + "::didDisconnect () returns");
		}
		
	}

	/**
	 * Returns the script's normalized update rate (times ten), or 0 when no script is loaded;
	 * sensorType is ignored.
	 */
	public int getNormUpdateRate10(int sensorType) {
		if (script != null) {
			return script.luaNormUpdateRate10();
		}
		return 0;
	}

	// just copy description if it was set by the sensor script
	public SensorInfoBuilder appendDescriptions (SensorInfoBuilder infoBuilder, int sensorMode, int sensorType) {
		// Held in an array because the anonymous listener needs a final reference, and because
		// writeTireReport may hand back a different builder that must replace it.
		final SensorInfoBuilder [] builderHolder = new SensorInfoBuilder [] {infoBuilder};

		if (script != null && script.hasLuaOnLocalizedDescription ()) {
			script.luaOnLocalizedDescription(sensorType, new SensorScript.OnLocalizedDescriptionListener() {
				@Override
				public void localization(String description) {
					if (description != null && description.length() > 0) {
						builderHolder [0].addItem(description);
					}
				}
			});
		}

		// for GPS, show the received NMEA sentences
		if (nmeaParser != null && sensorType == 1) {
			builderHolder[0].startNewSection();
			String nmeaStr = getNMEASentences();
			if (nmeaStr != null) {
				builderHolder [0].addItem(StringUtils.LOCSTR(R.string.ls_NMEA_sentences_received_) + " " + nmeaStr);
			}
		}

		// append OBD string to describe the OBD protocol that this device speaks
		if (sensorType == 3) {
			// getOBDSupported and getBusType read from the OBD parser or obdStatus, so this part
			// needs one of them, which only an OBD-configured script provides.
			String obdStr = OBDTypes.ShortOBDSupportedDescription(getOBDSupported ());
			if (obdStr != null) {
				builderHolder [0].addItem (String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_OBD_standard___s), obdStr));
			}
			// add information about the bus that the device runs on to the description
			String busType = OBDTypes.LongBusTypeDescription(getBusType ());
			if (busType != null) {
				builderHolder [0].addItem (String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_bus_type___s), busType));
			}
			// add information about the bus address to the description
			builderHolder [0].addItem (String.format(Locale.getDefault(),
						StringUtils.getFormattedResource(R.string.ls_ECU_s__addressed___s), OBDTypes.ecuAddressStr(OBDTypes.defaultECUAddress(getBusType()), getBusType())));
			// Reports parallel requests as enabled when getParallelRequestCount returns more than
			// one, which happens only with the value 3.
			if (getParallelRequestCount(sensorMode) > 1) {
				builderHolder [0].addItem(StringUtils.LOCSTR(R.string.ls_parallel_requests_enabled));
			} else {
				builderHolder [0].addItem(StringUtils.LOCSTR(R.string.ls_parallel_requests_not_available));
			}
			// add a section in which we add the supported pids
			builderHolder [0].startNewSection();
			// The newline separators in the list become spaces so the PIDs fit on one line.
			String pidsStr = getPidsAvailableString();
			if (pidsStr != null && pidsStr.length() > 0) {
				builderHolder [0].addItem(String.format(Locale.getDefault(),
						StringUtils.getFormattedResource(R.string.ls_PIDs_received____), pidsStr.replace("\n", " ")));
			}
		}

		if (sensorType == 6 && tpmsMonitor != null) {
			builderHolder [0] = tpmsMonitor.writeTireReport(builderHolder [0], sensorMode);
		}

		// now add author and version as a separate section
		if (script != null) {
			// The author line opens the section and the version is added under it; with no author,
			// a version-only text is used instead.
			if (script.author() != null) {
				builderHolder [0].startNewSection();
				builderHolder [0].addItem (String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_automation_by___), script.author()));
				if (script.version() != null) {
					builderHolder [0].addItem (String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_version___), script.version()));
				}
			} else if (script.version() != null) {
				builderHolder [0].startNewSection();
				builderHolder [0].addItem (String.format(Locale.getDefault(), StringUtils.LOCSTR(R.string.ls_automation_version___), script.version()));
			}
		}

		return builderHolder [0];
	}
	

	// MARK: Notifications from Script

	// queue GPS fix.
	public void queueGPSFix(GPSFixType fix) {
		// Accepts a fix pushed by the script when it supplies GPS positions without NMEA; a null
		// fix clears ownFix and posts the invalid-fix notification instead.
		if (Tracing.isClassEnabled(29)) {
			Tracing.TRACE(29, 0, "call to " + sensorName + "::queueGPSFix (.)");
		}

		// fix is null in case a script has declared to queue an invalid fix

		if (nmeaParser != null) {
			// With an NMEA parser, fixes must come through parseNMEA, so the pushed fix is
			// reported and treated like an invalid one.
			script.showScriptError("queuechannelset(., gnss) called with NMEA parser enabled");
			fix = null;			// and thus we don't modify anything in this function
		}

		if (fix != null) {
			// there is a valid GPS fix

			// remember the old GPSFix. We can use that to calibrate AccelerometerSensor
			scratchFix.copyFrom (ownFix);

			ownFix.copyFrom (fix);
			// The fix time is taken from the fix's own recorded seconds and hundredths, converted
			// to system ticks through the time adjuster.
			ownFixTicks = timeAdjuster.adjustedCurrentTicks (ownFix.recSeconds, ownFix.recHundredsSeconds);

			sensor.sensorsManager.queueFixForSensorWithTypeAtTime (ownFix, sensor, 1, ownFixTicks);

			// Once set to 1, the accuracy method stays 1 for later fixes without HDOP until
			// initialize runs again.
			if (ownFix.HDOP100 > 0) {
				accuracyMethod = 1;
			}

			boolean validFix = ownFix.hasFix();
			if (sensor.sensorsManager.accelerationSensor() != null) {
				// When the new fix has no valid position, a speed of 0 is passed to the
				// calibration.
				sensor.sensorsManager.accelerationSensor().calibrateWithFixes(scratchFix, ownFix, true, validFix ? ownFix.gpsSpeed10 : 0);
			}

			// The threshold is strict: a gpsSpeed10 of 16 triggers the standing-start call, 15
			// does not.
			if (ownFix.gpsSpeed10 > 15) {
				Globals.getFixes().getSensors().issueStandingStartSystemTicks();
			}

			if (Tracing.isClassEnabled(29)) {
				Tracing.TRACE(29, 4, "posting kNotificationGPSReceived");
			}
			GPSNotificationCenter.sharedNotificationCenter().postNotifications(4L);
		} else {
			if (ownFix != null) {
				ownFix.reset();
			}

			if (Tracing.isClassEnabled(29)) {
				Tracing.TRACE(29, 4, "posting kNotificationGPSInvalidReceived");
			}
			GPSNotificationCenter.sharedNotificationCenter().postNotifications(8L);
		}

		if (Tracing.isClassEnabled(29)) {
			Tracing.TRACE(29, 1, sensorName + "::queueGPSFix () returns");
		}
	}

	/**
	 * Only valid for OBD connection method 3, where obdStatus and pidsReceived exist; with an OBD
	 * parser the call is reported as a script error and ignored.
	 */
	public void queueOBDChannel(int channel, double value) {
		if (Tracing.isClassEnabled(4)) {
			Tracing.TRACE(4, 0, "call to " + sensorName + "::queueOBDChannel (., .)");
		}

		if (obdParser == null) {

			// A value of exactly 1.0 on channel 44 has the OBD sensor post its speed and cadence
			// sensor before the value is stored.
			if (channel == 44 && value == 1.0) {
				// The post needs the sensor to be an OBDSensor; for a sensor without the OBD type
				// the value is still stored below, and only the post is skipped and logged.
				if (sensor.hasType(3)) {
					((OBDSensor)sensor).postSpeedAndCadenceSensor();
				} else {
					Log.e("ERROR", sensorName + "::queueOBDChannel () called for non OBD sensor");
				}
			}

			if (channel == 46) {
				channel46Set = true;
			}

			obdStatus.updateChannel(channel, value);
			// Each channel is recorded once, however often it is queued, so the PID list shows
			// which channels have been seen.
			pidsReceived.add(Integer.valueOf(channel));

		} else {
			script.showScriptError("queuechannelset(., engine) called with ELM327 parser enabled");
		}

		if (Tracing.isClassEnabled(4)) {
			Tracing.TRACE(4, 1, sensorName + "::queueOBDChannel () returns");
		}
	}

	public boolean hasChannel46() {
		return channel46Set;
	}

	/**
	 * Stores the VIN text in obdStatus for method 3; nothing is queued until finishOBDChannelSet.
	 */
	public void queueOBDVINChannel(String vinStr) {
		if (Tracing.isClassEnabled(4)) {
			Tracing.TRACE(4, 0, "call to " + sensorName +  "::queueOBDVINChannel (.)");
		}
		if (obdParser == null) {
			obdStatus.updateVINChannel(vinStr);
		} else {
			script.showScriptError("queuechannelset(., engine) called with ELM327 parser enabled");
		}
		if (Tracing.isClassEnabled(4)) {
			Tracing.TRACE(4, 1, sensorName + "::queueOBDVINChannel () returns");
		}
	}

	/**
	 * Ends a batch of queued channels: a valid batch is stamped with the current ticks, queued as
	 * an OBD fix and announced, and an invalid batch only posts a different notification.
	 */
	public void finishOBDChannelSet(boolean valid) {
		if (Tracing.isClassEnabled(4)) {
			Tracing.TRACE(4, 0, "call to " + sensorName + "::finishOBDChannelSet: (isValid: " + valid + ")");
		}
		if (obdParser == null) {
			if (valid) {
				// the script provides no timestamp, so use the current system tick
				ownFixTicks = Timer.CurrentTicks ();
				sensor.sensorsManager.queueFixForSensorWithTypeAtTime(obdStatus.obdFix(), sensor, 3, ownFixTicks);

				if (Tracing.isClassEnabled(4)) {
					Tracing.TRACE(4, 4, "posting kNotificationOBDReceived");
				}

				GPSNotificationCenter.sharedNotificationCenter().postNotifications(128L);
			} else {
				GPSNotificationCenter.sharedNotificationCenter().postNotifications(1024L);
			}
		} else {
			script.showScriptError("queuechannelset(., engine) called with ELM327 parser enabled");
		}
		if (Tracing.isClassEnabled(4)) {
			Tracing.TRACE(4, 1, sensorName + "::finishOBDChannelSet: () returns");
		}
	}


	/**
	 * Merges one tire reading into the tracker entry for the given peripheral and tire, then
	 * queues the whole tire fix. A null tire, a tire without data, or a missing tracker is
	 * reported as a script error.
	 */
	public void queueTire2(final TPMSFixType.TPMSTireType tire, final int method, int peripheralIndex, int tireIndex) {
		if (Tracing.isClassEnabled(54)) {
			Tracing.TRACE(54, 0, "call to " + sensorName + "::queueTire:withCalibration:forPeripheral:andTireIndex: (., ., ., .)");
		}

		if (tpmsMonitor != null && tire != null && tire.hasData()) {
			// Ticks are taken once and used both as the fix time here and by getCurrentFixTime.
			ownFixTicks = Timer.CurrentTicks();
			tpmsMonitor.updateFix(((ScriptedSensor)sensor).peripheralIdentifier(peripheralIndex, tireIndex), new TpmsTireTracker.TireFixUpdater () {
				@Override public int applyUpdate (TPMSFixType.TPMSTireType tireFix) {
					// A zero in any incoming field means "not reported" and keeps the stored
					// value; only nonzero fields overwrite it.
					if (tire.battery100 != 0) {
						// smooth the battery value to take out some outliers
						if (tireFix.battery100 != 0) {
							double additionReduction = 0.05;
							// Blends the new battery reading with the stored one using a weight of
							// 0.05, so a single outlier moves the stored value only part of the
							// way.
							tireFix.battery100 = (int)GeoFileUtils.lerp(additionReduction, tire.battery100, tireFix.battery100);
						} else {
							tireFix.battery100 = tire.battery100;
						}
					}
					if (tire.pressure100 != 0) tireFix.pressure100 = tire.pressure100;
					if (tire.distance1000 != 0) tireFix.distance1000 = tire.distance1000;
					if (tire.txPowerLevel != 0) tireFix.txPowerLevel = tire.txPowerLevel;
					// odd and even temperature entries are taken depending on the calibration method
					if (tire.numTemperatures > 0) {
						// Method 1 copies only even slots (0, 2, ..., 14), method 2 only odd slots
						// (1, 3, ..., 15), method 3 all 16; any other method copies none.
						for(int i=0; i<16; i++ ) {
							if (((i % 2) != 0) && (method == 3 || method == 2)) {
								tireFix.temperatures10 [i] = tire.temperatures10 [i];
							}
							if (((i % 2) == 0) && (method == 3 || method == 1) ) {
								tireFix.temperatures10 [i] = tire.temperatures10 [i];
							}
						}
						// The count only grows, so with 4 stored and 8 incoming temperatures the
						// result is 8, and 8 stored with 4 incoming keeps 8.
						tireFix.numTemperatures = (short)Math.max(tireFix.numTemperatures, tire.numTemperatures);
					}

					// The calibration method is handed back to the tracker as the result of the
					// update.
					return method;
				}
			});
			// and with that, we got ourselves an up to date fix...
			sensor.sensorsManager.queueFixForSensorWithTypeAtTime(tpmsMonitor.getFix(),
					sensor, 6, ownFixTicks);
			if (Tracing.isClassEnabled(54)) {
				Tracing.TRACE (54, 4, "posting kNotificationTPMSReceived");
			}
			GPSNotificationCenter.sharedNotificationCenter().postNotifications(1125899906842624L);
		} else {
			script.showScriptError("queueTire(., engine) called with ELM327 parser enabled");
		}

		if (Tracing.isClassEnabled(54)) {
			Tracing.TRACE (54, 1, sensorName + "::queueTire:withCalibration:forPeripheral:andTireIndex: () returns");
		}
	}

	// MARK: lowlevel functions for the methods declared in the previous section

	public void addSatellite(GPSSatellites.GPSSatelliteType satellite) {
		// Creating the container here turns on satellite support for scripts without NMEA, since
		// supportsSatellites and showsSatellites check it.
		if (satellites == null) {
			satellites = new GPSSatellites();
		}
		satellites.addSatellite(satellite);
	}

	/**
	 * Does nothing until a first satellite has been added.
	 */
	public void commitSatellites() {
		if (satellites != null) {
			satellites.commitSatellitesTracked();
		}
	}

	/**
	 * Like commitSatellites, does nothing before the first addSatellite.
	 */
	public void reserveSatellite(int numSatellites) {
		if (satellites != null) {
			satellites.reserveSatelliteTracked(numSatellites);
		}
	}

	/**
	 * Routes raw sentence bytes through the sensors manager with this sensor's parser; only valid
	 * when the script configured NMEA parsing.
	 */
	public void parseNMEA(byte[] nmeaSpecBytes) {
		if (nmeaParser != null) {
			sensor.sensorsManager.processNmeaBytes(nmeaSpecBytes, nmeaParser, 0, sensor);
		} else {
			script.showScriptError("parseNMEA called without a sensor.gnss.nmea set true");
		}
	}


	/**
	 * Feeds raw adapter bytes straight to the OBD parser; only valid for connection methods 1 and
	 * 2.
	 */
	public void parseELM327(byte[] obdSpecBytes) {
		if (obdParser != null) {
			obdParser.bytesReceived(obdSpecBytes);
		} else {
			script.showScriptError("parseELM327 called without a sensor.engine.elm327 set to dialog or streaming");
		}
	}

	// preference value (times 10) depending on the requested sensor types
	public Integer getConstValue10ForTypes(int[] sensorTypes, int sensorMode) {
		// Returns null when globals are not ready or the type array is empty. Several types use
		// one shared preference; a single GPS, accelerometer or OBD type uses its own, and any
		// other single type gives null.
		if (Globals.globalsInitialized()) {
			int length = sensorTypes.length;
			if (length != 0) {
				if (length != 1) {
					// The value is scaled by ten, so a preference value of 3 becomes 30.
					return (int) (Globals.getPrefs().CONSTVALUE(27) * 10L);
				}
				switch (sensorTypes[0]) {
					case 1:
						return (int) (Globals.getPrefs().CONSTVALUE(24) * 10L);
					case 2:
						return (int) (Globals.getPrefs().CONSTVALUE(26) * 10L);
					case 3:
						return (int) (Globals.getPrefs().CONSTVALUE(25) * 10L);
					default:
						return null;
				}
			}
		}
		return null;
	}

	/**
	 * Only the OBD parser can supply an identifier; sensorType is ignored.
	 */
	public String getDeviceIdentifier(int sensorType) {
		if (obdParser != null) {
			return obdParser.getDeviceIdentifier();
		}
		return null;
	}

	/**
	 * Only the OBD parser needs stopping; force is ignored.
	 */
	public void stopProcessing(boolean force) {
		if (obdParser != null) {
			obdParser.stopProcessing();
		}
	}


	// MARK: TPMS


	public void resetTirePairing() {
		// Requires a TPMS-configured script, since tpmsMonitor is used without a null check; the
		// same holds for the other tire setup methods below.
		tpmsMonitor.resetTirePositions();
	}

	/**
	 * The legacy form of the tire fix, or null without TPMS.
	 */
	public TPMSFixType getCurrentTireFix() {
		if (tpmsMonitor != null) {
			return tpmsMonitor.getLegacyFix();
		} else {
			return null;
		}
	}

	public TPMSFixType getTireFix() {
		if (tpmsMonitor != null) {
			return tpmsMonitor.getFix();
		}
		return null;
	}

	public boolean hasTirePairing() {
		return tpmsMonitor.hasStoredPositions();
	}

	/**
	 * Searching and setup complete are exact opposites, both taken from the tracker's calibration
	 * state.
	 */
	public boolean isTireSearching() {
		return !tpmsMonitor.isCalibrated();
	}

	public boolean isTireSetupComplete() {
		return tpmsMonitor.isCalibrated();
	}

	public void swapTires(int first, int second) {
		tpmsMonitor.moveTireAtIndex(first, second);
	}

	public void startTireSearch() {
		tpmsMonitor.calibrate();
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Both connect and reconnect give the script the same connect callback with the device's
	 * peripheral id; non-BLE sensors are ignored.
	 */
	public void didConnectPeripheral(BluetoothDevice device) {
		if (sensor instanceof BTLESensor) {
			script.luaBTLEOnConnect(((BTLESensor) sensor).peripheralIdFor(device));
		}
	}

	public void didReconnectPeripheral(BluetoothDevice device) {
		if (sensor instanceof BTLESensor) {
			script.luaBTLEOnConnect(((BTLESensor) sensor).peripheralIdFor(device));
		}
	}

	/**
	 * Adds tire numbering to a channel name only for TPMS sensors with a tracker; otherwise the
	 * name is returned unchanged.
	 */
	public String translateName(String name, int sensorMode, int channel) {
		if (sensor.hasType(6)) {
			if (tpmsMonitor != null) {
				name = tpmsMonitor.appendTireCount(name, sensorMode, channel);
			}
		}
		return name;
	}

	/**
	 * Defaults to 1 without a tracker, so callers always see at least one tire.
	 */
	public int getNumTires() {
		if (tpmsMonitor != null) {
			return tpmsMonitor.contextCount();
		}
		return 1;
	}


	// MARK: OBD


	public OBDFixType getCurrentOBDFix() {
		// Like each OBD getter below, this logs a misuse but goes on, prefers the OBD parser and
		// otherwise reads obdStatus, which exists only for connection method 3.
		if (!sensor.hasType(3)) {
			Log.e("ERROR", "SensorTypeOBD method called, but sensor does not support this type");
		}
		if (obdParser != null) {
			return obdParser.getCurrentOBDFix();
		}
		return obdStatus.obdFix();
	}

	public int getVoltage100() {
		if (!sensor.hasType(3)) {
			Log.e("ERROR", "SensorTypeOBD method called, but sensor does not support this type");
		}
		if (obdParser != null) {
			return obdParser.getVoltage100();
		}
		return obdStatus.voltage100();
	}

	public int getCatalystTemperature40() {
		if (!sensor.hasType(3)) {
			Log.e("ERROR", "SensorTypeOBD method called, but sensor does not support this type");
		}
		if (obdParser != null) {
			return obdParser.getCatalystTemperature40();
		}
		return obdStatus.catalystTemperature40();
	}

	public int getOBDSupported() {
		if (!sensor.hasType(3)) {
			Log.e("ERROR", "SensorTypeOBD method called, but sensor does not support this type");
		}
		if (obdParser != null) {
			return obdParser.getOBDSupported();
		}
		return obdStatus.obdSupported();
	}

	public int getBusType() {
		if (!sensor.hasType(3)) {
			Log.e("ERROR", "SensorTypeOBD method called, but sensor does not support this type");
		}
		if (obdParser != null) {
			return obdParser.getBusType();
		}
		return obdStatus.busType();
	}

	public int getEngineType() {
		if (!sensor.hasType(3)) {
			Log.e("ERROR", "SensorTypeOBD method called, but sensor does not support this type");
		}
		if (obdParser != null) {
			return obdParser.getEngineType();
		}
		return obdStatus.engineType();
	}

	public int getIntakeType() {
		if (!sensor.hasType(3)) {
			Log.e("ERROR", "SensorTypeOBD method called, but sensor does not support this type");
		}
		if (obdParser != null) {
			return obdParser.getIntakeType();
		}
		return obdStatus.intakeType();
	}

	public boolean hasBrakingPressure() {
		if (!sensor.hasType(3)) {
			Log.e("ERROR", "SensorTypeOBD method called, but sensor does not support this type");
		}
		if (obdParser != null) {
			return obdParser.hasBrakingPressure();
		}
		return obdStatus.hasBrakingPressure();
	}

	public int getBrakingRatio100() {
		if (!sensor.hasType(3)) {
			Log.e("ERROR", "SensorTypeOBD method called, but sensor does not support this type");
		}
		if (obdParser != null) {
			return obdParser.getBrakingRatio100();
		}
		return obdStatus.getBrakingRatio100();
	}

	public int getLiter100km10(int channel, short value) {
		if (!sensor.hasType(3)) {
			Log.e("ERROR", "SensorTypeOBD method called, but sensor does not support this type");
		}
		if (obdParser != null) {
			return obdParser.getLiter100km10(channel, value);
		}
		return obdStatus.getLiter100km10(channel, value);
	}

	public long getPower1000(int channel, short value) {
		if (!sensor.hasType(3)) {
			Log.e("ERROR", "SensorTypeOBD method called, but sensor does not support this type");
		}
		if (obdParser != null) {
			return obdParser.getPower1000(channel, value);
		}
		return obdStatus.getPower1000(channel, value);
	}

	public int getTorque10(int channel, short value) {
		if (!sensor.hasType(3)) {
			Log.e("ERROR", "SensorTypeOBD method called, but sensor does not support this type");
		}
		if (obdParser != null) {
			return obdParser.getTorque10(channel, value);
		}
		return obdStatus.getTorque10(channel, value);
	}

	public String getVinString() {
		if (!sensor.hasType(3)) {
			Log.e("ERROR", "SensorTypeOBD method called, but sensor does not support this type");
		}
		if (obdParser != null) {
			return obdParser.getVinString();
		}
		return obdStatus.vinString();
	}

	public String getSVinString() {
		if (!sensor.hasType(3)) {
			Log.e("ERROR", "SensorTypeOBD method called, but sensor does not support this type");
		}
		if (obdParser != null) {
			return obdParser.getSVinString();
		}
		return obdStatus.svinString();
	}

	public String getPidsAvailableString() {
		if (!sensor.hasType(3)) {
			Log.e("ERROR", "SensorTypeOBD method called, but sensor does not support this type");
		}
		if (obdParser != null) {
			return obdParser.getPidsAvailableString();
		}
		// Without a parser the list is built from the channels the script queued, joined with a
		// comma and newline, for example "A,\nB"; the order follows the HashSet, and no channels
		// gives null.
		String pidsStr = null;
		if (pidsReceived != null && pidsReceived.size() > 0) {
			for (Integer channel : (Set<Integer>) pidsReceived) {
				int channelValue = channel;
				pidsStr = (pidsStr != null ? pidsStr + ",\n" : "") + StringUtils.LOCSTR(ChannelManager.channelName(channelValue));
			}
		}
		return pidsStr;
	}

	public int getParallelRequestCount(int sensorMode) {
		if (!sensor.hasType(3)) {
			Log.e("ERROR", "SensorTypeOBD method called, but sensor does not support this type");
		}
		if (obdParser != null && AddOnsManager.isProductAvailable(Defines.kProductMultiOBDRequests) && !PoorMansPalmOS.PrefGetAppBooleanPreference("kDisableParallelRequests")
				&& OBDTypes.isCANBusType(getBusType())) {
			// Three parallel requests are used only with an OBD parser, the parallel OBD requests product available, the
			// kDisableParallelRequests preference off and a CAN bus; otherwise one.
			return 3;
		}
		return 1;
	}

	/**
	 * Same as getNamePrefix; sensorMode is ignored.
	 */
	public String getDeviceNamePrefix(int sensorMode) {
		return getNamePrefix();
	}


	// MARK: GPS


	public boolean supportsSatellites(int sensorType) {
		if (!sensor.hasType(1)) {
			Log.e("ERROR", "SensorTypeGPS method called, but sensor does not support this type");
		}
		// With an NMEA parser satellites are always supported; otherwise only after the script has
		// added one.
		if (nmeaParser != null) {
			return true;
		}
		return satellites != null;
	}

	// the script delivers NMEA sentences
	public boolean hasGPSData(int sensorMode) {
		// True only when the script delivers NMEA sentences, whatever sensorMode is.
		return nmeaParser != null;
	}

	/**
	 * Gives received talker ids followed by the received commands as "ids: commands", or just the
	 * commands when no talker ids are known.
	 */
	public String getNMEASentences() {
		if (!sensor.hasType(1)) {
			Log.e("ERROR", "SensorTypeGPS method called, but sensor does not support this type");
		}
		if (nmeaParser != null) {
			String talkerIDs = nmeaParser.getAllReceivedNMEATalkerIDs();
			String commands = nmeaParser.getAllReceivedNMEACommands();
			if (talkerIDs != null) {
				return talkerIDs + ": " + commands;
			}
			return commands;
		}
		return null;
	}

	/**
	 * Same format as getNMEASentences, but lists the commands that were processed rather than all
	 * received ones.
	 */
	public String getProcessedNMEASentences() {
		if (!sensor.hasType(1)) {
			Log.e("ERROR", "SensorTypeGPS method called, but sensor does not support this type");
		}
		if (nmeaParser != null) {
			String talkerIDs = nmeaParser.getAllReceivedNMEATalkerIDs();
			String commands = nmeaParser.getAllProcessedNMEACommands();
			if (talkerIDs != null) {
				return talkerIDs + ": " + commands;
			}
			return commands;
		}
		return null;
	}

	public int getAccuracyMethod() {
		if (!sensor.hasType(1)) {
			Log.e("ERROR", "SensorTypeGPS method called, but sensor does not support this type");
		}
		// The parser's value is used only while connected; otherwise the stored value set by
		// initialize and queueGPSFix is returned.
		if (sensor.connected) {
			if (nmeaParser != null) {
				return nmeaParser.getAccuracyMethod();
			}
		}
		return accuracyMethod;
	}

	public boolean hasBytesReceived() {
		if (!sensor.hasType(1)) {
			Log.e("ERROR", "SensorTypeGPS method called, but sensor does not support this type");
		}
		if (sensor.connected) {
			if (nmeaParser != null) {
				return nmeaParser.getHasBytesReceived();
			}
			// Without a parser, ownFixTicks leaves its starting value when a GPS, OBD or TPMS fix
			// is queued, so any of these counts as received bytes.
			return ownFixTicks != 2147483648L;
		}
		return false;
	}

	/**
	 * Null while disconnected; otherwise the parser's fix, or ownFix, which is null if the script
	 * declared no GPS.
	 */
	public GPSFixType getCurrentGPSFix() {
		if (!sensor.hasType(1)) {
			Log.e("ERROR", "SensorTypeGPS method called, but sensor does not support this type");
		}
		if (sensor.connected) {
			if (nmeaParser != null) {
				return nmeaParser.getCurrentGPSFix();
			}
			return ownFix;
		}
		return null;
	}

	public boolean showsSatellites(int sensorType) {
		if (!sensor.hasType(1)) {
			Log.e("ERROR", "SensorTypeGPS method called, but sensor does not support this type");
		}
		return nmeaParser != null || satellites != null;
	}

	public int getNumSatellites() {
		if (!sensor.hasType(1)) {
			Log.e("ERROR", "SensorTypeGPS method called, but sensor does not support this type");
		}
		// Counts come from the NMEA parser first, then from script-added satellites, else 0.
		if (nmeaParser != null) {
			return nmeaParser.getNumSatellites();
		}
		if (satellites != null) {
			return satellites.getNumSatellites();
		}
		return 0;
	}

	/**
	 * The returned object is shared; copy it before the next call if the values must be kept.
	 */
	public GPSSatellites.GPSSatelliteType getSatellite(int index) {
		if (!sensor.hasType(1)) {
			Log.e("ERROR", "SensorTypeGPS method called, but sensor does not support this type");
		}
		if (nmeaParser != null) {
			nmeaParser.getSatellite(index, scratchSatellite);
			return scratchSatellite;
		}
		if (satellites != null) {
			satellites.getSatellite(index, scratchSatellite);
			return scratchSatellite;
		}
		return null;
	}

	/**
	 * Reports whether the satellite data changed after the given system ticks, from the parser or
	 * the script-added list, or false when there is neither.
	 */
	public boolean satellitesChangedSince(long ticks) {
		if (!sensor.hasType(1)) {
			Log.e("ERROR", "SensorTypeGPS method called, but sensor does not support this type");
		}
		if (nmeaParser != null) {
			return nmeaParser.satellitesChangedSince(ticks);
		}
		if (satellites != null) {
			return satellites.changedSince(ticks);
		}
		return false;
	}


	// MARK: Configuration


	// passes all configuration values of the given mode to the script
	public boolean updateConfigurationsForMode(int sensorMode, boolean notify) {
		// Sends every configuration entry of the mode to the script, then calls its change
		// notification once if asked to and there was at least one entry.
		if (Tracing.isClassEnabled(56)) {
			Tracing.TRACE(56, 0, "call to " + sensorName + "::updateConfigurationsForMode:andNotify: (sensorMode: " + sensorMode + ", notify: " + notify + ")");
		}
		// Assumes the mode has a configuration; the returned flag is true for any non-empty
		// configuration, even when no script is loaded.
		SensorConfiguration configuration = sensor.sensorConfigurationForMode(sensorMode);
		int numConfigurations = configuration.numConfigurations();
		boolean updated = false;
		for (int index = 0; index < numConfigurations; index++) {
			out_string name = new out_string();
			out_string title = new out_string();
			configuration.getConfigurationDefinition(index, name, title, null, null, null);
			String value = configuration.getStringConfiguration(name.value);
			if (script != null) {
				script.luaUpdateConfiguration(name.value, title.value, value);
			}
			updated = true;
		}
		if (updated && notify && script != null) {
			script.luaOnConfigurationsChanged();
		}
		if (Tracing.isClassEnabled(56)) {
			Tracing.TRACE(56, 1, sensorName + "::updateConfigurationsForMode:andNotify: () returns " + updated);
		}
		return updated;
	}

	/**
	 * Goes through the ScriptedSensor interface with notification enabled.
	 */
	public void updateConfigurations(int sensorMode) {
		((ScriptedSensor)sensor).updateConfigurationsForModeAndNotify(sensorMode, true);
	}
}
