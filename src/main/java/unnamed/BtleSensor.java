/*
 * Drives a Bluetooth LE sensor described by a configuration vector of modes. configure adds
 * optional device-information and battery characteristics to every mode and builds one
 * PeripheralMode per mode. enable registers with BluetoothScanner, and onDeviceFound matches each
 * found device by name against the enabled modes, then starts a GATT connection on the main
 * thread. GattWrapper callbacks then run the chain: connect, service discovery,
 * onPeripheralServicesDiscovered, startConnecting and discoverCharacteristics, which enables
 * notifications, queues reads and reports readiness to the SensorHost. Each peripheral's state (0
 * unknown, 1 available, 2 connecting, 3 connected), its required services and its GattWrapper live
 * in PeripheralMode maps keyed by device address, and the active mode is the first mode that holds
 * any peripheral.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.DeadObjectException;
import android.util.Log;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.UUID128;
import com.obrivik.gpslibrary.views.Dialog;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class BtleSensor implements BluetoothScanner.ScanListener {
	/**
	 * One Map per mode. Each holds a "services" map from service UUID string to a Vector of
	 * characteristic maps with a "uuid" key and optional "optional" and "notify" flags, plus
	 * optional "name", "names" and "nameRegEx" keys used for matching. Index i here pairs with
	 * index i in modes.
	 */
	private Vector sensorConfig; // of Map
	/**
	 * One PeripheralMode per configuration entry, built by configure in the same order, so
	 * modes.indexOf(mode) is also the index into sensorConfig and the mode number passed to the
	 * host.
	 */
	private Vector modes;
	private SensorHost host;
	protected Context context;

	/**
	 * Set from the decoded 2A26 value in onCharacteristicUpdated; it stays null until such a read
	 * has been delivered.
	 */
	public String firmwareRevision;
	/**
	 * Written from the first byte of a 2A19 value in onCharacteristicUpdated; stays 0 until a read
	 * arrives.
	 */
	public int batteryLevel;

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public BtleSensor(SensorHost host, Context context) {
		this.host = host;
		this.context = context;
	}

	/**
	 * Must run before enable or any scan callback, because onDeviceFound and the mode lookups
	 * index sensorConfig and modes. The caller's maps are changed in place: each mode's services
	 * map gains 180A and 180F entries, and these replace any entries already stored under those
	 * exact keys.
	 */
	public void configure(Vector sensorConfig) {
		this.sensorConfig = sensorConfig;
		// Add services found on all sensors
		for (int i=0; i<this.sensorConfig.size(); i++) {
			Map mode = (Map)sensorConfig.get(i);
			Map services = (Map)mode.get("services");
			// Both added characteristics carry optional=true, so startConnecting does not record
			// these added services as required, and a peripheral lacking them can still reach
			// state 3.
			Map firmwareRevisionEntry = new HashMap(1);
			firmwareRevisionEntry.put("uuid", "2A26"); // firmware revision
			firmwareRevisionEntry.put("optional", true);
			Map batteryLevelEntry = new HashMap(1);
			batteryLevelEntry.put("uuid", "2A19"); // battery level
			batteryLevelEntry.put("optional", true);
			Vector v = new Vector(1);
			v.add(firmwareRevisionEntry);
			services.put("180A", v); // device information
			v = new Vector(1);
			v.add(batteryLevelEntry);
			services.put("180F", v); // battery service
		}
		if (Tracing.isClassEnabled(34)) {
			Tracing.TRACE(34, 4, "augmented sensor configuration to: " + this.sensorConfig.toString());
		}
		// Built in config order after the augmentation above, which keeps modes and sensorConfig
		// aligned by index.
		modes = new Vector(this.sensorConfig.size()); // of PeripheralMode
		for (int i=0; i<this.sensorConfig.size(); i++) {
			Map mode = (Map)sensorConfig.get(i);
			PeripheralMode bleMode = new PeripheralMode(mode);
			modes.add(bleMode);
		}
	}

	public boolean isBluetoothEnabled() {
		// A missing adapter is routed through the catch as AdapterUnavailableException and answers
		// false without any dialog; any other DeadObjectException shows a dialog before answering
		// false.
		try {
			BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService( Context.BLUETOOTH_SERVICE );
			BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
			if (bluetoothAdapter == null) {
				// no bluetooth on device
				throw new AdapterUnavailableException();
			}
			return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
		} catch (DeadObjectException e) {
			if (e instanceof AdapterUnavailableException) {
				return false;
			}			
			Dialog.show(9346, Defines.appName);
			return false;
		}
	}

	/**
	 * Registers this object as a scan listener; found devices then arrive through onDeviceFound.
	 */
	public void enable() {
		if (Tracing.isClassEnabled(34) && Tracing.isClassEnabled(44)) {
			Tracing.TRACE(34, 0, "call to " + host.getSensorName() + "::enable ()");
		}
		BluetoothScanner.startListener(this, context);
		if (Tracing.isClassEnabled(34) && Tracing.isClassEnabled(44)) {
			Tracing.TRACE(34, 1, host.getSensorName() +"::enable () returns");
		}
	}

	/**
	 * Order matters here. close hands the active mode's peripherals to the host and closes their
	 * GATT wrappers; clear then drops the remaining bookkeeping of every mode, and finally the
	 * listener is removed.
	 */
	public void disable() {
		close();
		for (Object btleMode : modes)
		{
			PeripheralMode bleMode = (PeripheralMode)btleMode;
			bleMode.clear();
		}
		BluetoothScanner.stopListener(this, getName() + " disabled");		
	}

	public boolean isScanning()
	{
		return BluetoothScanner.isListening(this);
	}

	/**
	 * iMode must be a valid index into modes. The result is true when any peripheral of that mode
	 * has reached state 1 or higher, since getOverallState returns the maximum.
	 */
	public boolean isModeAvailable(int iMode)
	{
		PeripheralMode bleMode = (PeripheralMode)modes.elementAt(iMode);
		return bleMode.getOverallState() >= 1; // at least available
	}

	/**
	 * Advances the active mode by one step according to its highest peripheral state. State 1
	 * starts characteristic discovery via startConnecting; state 0, or no active mode at all,
	 * restarts or starts scanning; state 3 and any other state are only traced.
	 */
	public void connect()
	{
		PeripheralMode bleMode = getActiveMode();
		if (bleMode != null)
		{
			switch( bleMode.getOverallState())
			{
				case 3: // connected
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "state BTLEPeripheralStateConnected ignored");
					}
					break;
				case 1: // available
					startConnecting();
					break;
				case 0: // unknown
					// With no progress yet, a listener that is already registered has its scan
					// restarted; otherwise enable registers it.
					if (BluetoothScanner.isListening(this)) {
						BluetoothScanner.restartScanning(this);
					} else {
						if (!isScanning()) {
							enable();
						}
					}
					break;
				default:
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "state " + bleMode.getOverallState()+" ignored");
					}
					break;
			}
		}
		else {
			if (BluetoothScanner.isListening(this)) {
				BluetoothScanner.restartScanning(this);
			} else {
				if (!isScanning()) {
					enable();
				}
			}
		}
	}

	public void close()
	{
		if (Tracing.isClassEnabled(34)) {
			Tracing.TRACE(34, 0, "call to BTLECentral::close ()");
		}
		// Only the active mode is emptied here; peripherals of other modes stay registered.
		PeripheralMode bleMode = getActiveMode();

		if (bleMode != null && bleMode.getPeripheralCount() > 0)
		{
			// The loop ends because removePeripheral drops each device from this mode's map, so
			// getLastPeripheral eventually returns null.
			BluetoothDevice peripheral = bleMode.getLastPeripheral();
			while( peripheral != null) {
				removePeripheral(peripheral);
				peripheral = bleMode.getLastPeripheral();
			}
		}
		BluetoothScanner.stopListener(this, "because sensor is closed");
		if (Tracing.isClassEnabled(34)) {
			Tracing.TRACE(34, 1, "BTLECentral::close () returns");
		}
	}

	@Override
	public String getName()
	{
		return host.getSensorName();
	}

	@Override
	public void onDeviceFound(BluetoothDevice device, byte[] scanRecord)
	{
		final String deviceName = DeviceNameHelper.getDeviceName(device);

		if (Tracing.isClassEnabled(34)) {
			Tracing.TRACE(34, 0, "call to " + host.getSensorName() + ".BTLECentral::centralManager:didDiscoverPeripheral: (aPeripheral: " + device + " [" + deviceName + "])");
		}
		// Modes are tested in index order, skipping those the host reports as disabled. A device
		// is taken by the first mode whose name rules match and whose state allows it, and the
		// loop then breaks.
		for (int iMode = 0; iMode<sensorConfig.size(); iMode++)
		{
			if (host.isModeEnabled(iMode))
			{
				boolean isPeripheralDefined = false;
				Map mode = (Map)sensorConfig.elementAt(iMode);
				if (Tracing.isClassEnabled(34)) {
					Tracing.TRACE(34, 4, "testing peripheral " + device + " (" + deviceName + ") for mode " + iMode +"..." );
				}
				// peripheral name constraints
				if (deviceName != null && (! deviceName.equalsIgnoreCase("Undefined")))
				{
					// try to match against name
					String name = (String)mode.get("name");
					// Names starting with "k" are replaced by an app preference value when one
					// exists, so the configured name may be a preference key.
					name = resolveString(name);
					Vector names = (Vector)mode.get("names");
					String nameRegEx = (String)mode.get("nameRegEx");
					// The rules run in the order name, names, nameRegEx, and each runs only while
					// no earlier rule matched. The first two ignore case; String.matches needs the
					// regex to match the whole name, with case as given. Example: device "ABC-12"
					// matches nameRegEx "ABC-\\d+" but not the name "ABC".
					if (name != null)
					{
						if (Tracing.isClassEnabled(34)) {
							Tracing.TRACE(34, 4, "testing name against " + name);
						}
						isPeripheralDefined = deviceName.equalsIgnoreCase(name);
					}
					if (!isPeripheralDefined && names != null)
					{
						// test name against list
						int nNames = names.size();
						for (int iName = 0; iName < nNames; iName++)
						{
							if (Tracing.isClassEnabled(34)) {
								Tracing.TRACE(34, 4, "testing name against " + (String)names.elementAt(iName));
							}
							if (deviceName.equalsIgnoreCase( (String)names.elementAt(iName) )) {
								isPeripheralDefined = true;
							}
						}
					}
					if (!isPeripheralDefined && nameRegEx != null)
					{
						// test name against regex
						if (Tracing.isClassEnabled(34)) {
							Tracing.TRACE(34, 4, "testing name against regex " + nameRegEx);
						}
						isPeripheralDefined = deviceName.matches(nameRegEx);
					}
				}
				else
				{
					// these matching rules require a *real* name - if our peripheral has an undefined name, skip it!
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "skipping, because peripheral name is undefined");

					}
				}

				if (isPeripheralDefined)
				{
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "... qualified to match mode "+iMode);
					}
					// check if we already have a peripheral registered that's not of this mode
					PeripheralMode activeBleMode =getActiveMode();
					// A device joins a mode only when no mode holds peripherals yet, or when this
					// mode is already the active one and the host reports itself connected.
					// Otherwise it is refused, which keeps peripherals of a second mode out.
					if (activeBleMode == null || ((modes.elementAt(iMode) == activeBleMode) && host.isConnected()))
					{
						final PeripheralMode bleMode = (PeripheralMode)modes.elementAt(iMode);
						// connect only if the peripheral was newly added and is not connected / connecting already
						if (bleMode.addPeripheral(device))
						{
							// addPeripheral returned true for a new address only, so a device that
							// shows up again in later scan results is not reconnected. The GATT
							// connection is started from a main-thread task.
							MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {
								@Override
								public void setPosted(final boolean asynchronous) {
									if (asynchronous && Tracing.isClassEnabled(34)) {
										Tracing.TRACE(34, 4, "asynchronous connection making on main thread...");
									}

								}

								@Override
								public void execute() {
									if (Tracing.isClassEnabled(34)) {
										Tracing.TRACE(34, 4, "starting connection to peripheral...");
									}
									bleMode.connectPeripheral(device);
								}
							});
						}
						else
						{
							if (Tracing.isClassEnabled(34)) {
								Tracing.TRACE(34, 4, "skipping connection as peripheral is connected / connecting already");
							}
						}
						// Stops testing further modes once this mode has taken the device or found
						// it already present.
						break;
					}
					else
					{
						if (Tracing.isClassEnabled(34)) {
							Tracing.TRACE(34, 4, "skipping peripheral as another sensor mode is used already or multiple peripherals are not allowed for this sensor");
						}
					}
				}
				else
				{
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "... doesn't match" );
					}
				}
			}
		}
		if (Tracing.isClassEnabled(34)) {
			Tracing.TRACE(34, 1, host.getSensorName() + ".BTLECentral::centralManager:didDiscoverPeripheral: () returns");
		}
	}

	private void onPeripheralConnected(final BluetoothGatt gatt)
	{
		if (Tracing.isClassEnabled(34)) {
			Tracing.TRACE(34, 0, "call to " + host.getSensorName() + ".BTLECentral::centralManager:didConnectPeripheral: (peripheral: " + gatt.getDevice() + ")");
		}
		// Relies on an active mode existing when the callback arrives; the device was added to a
		// mode before its connection was started.
		PeripheralMode bleMode = getActiveMode();
		// discover services only for peripherals known to the active mode
		if ( bleMode.hasPeripheral(gatt.getDevice() ))
		{
			// The wrapper is found by device equality. discoverServices posts the request to the
			// main thread, and the result arrives in onServicesDiscovered.
			GattWrapper peripheral = bleMode.getGattWrapper(gatt.getDevice());
			peripheral.discoverServices();
		}
		else
			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 4, "service discovery blocked as another peripheral did connect in parallel, expecting another try later..." );
			}
		if (Tracing.isClassEnabled(34)) {
			Tracing.TRACE(34, 1, host.getSensorName() + ".BTLECentral::centralManager:didConnectPeripheral: () returns");
		}
	}

	private void onPeripheralDisconnected(BluetoothGatt gatt)
	{
		if (Tracing.isClassEnabled(34)) {
			Tracing.TRACE(34, 0, "call to " + host.getSensorName() + ".BTLECentral::centralManager:didDisconnectPeripheral: (peripheral: " + gatt.getDevice() + ")");
		}
		PeripheralMode bleMode = getActiveMode();
		// hasGatt matches by device, so a disconnect for a device whose wrapper was already
		// removed, for example by close, is ignored.
		if (bleMode.hasGatt(gatt)) {
			// The count is read before removePeripheral because removal shrinks it. A count of 1
			// marks this disconnect as the last, and the host is told on the main thread after the
			// bookkeeping is gone.
			boolean allPeripheralsLost = false;
			// if only one peripheral is left, this is the last peripheral to go
			if (bleMode.getPeripheralCount() <= 1) {
				allPeripheralsLost = true;
			}
			removePeripheral(gatt.getDevice());
			if (allPeripheralsLost) {
				//make sure this will be executed on the main thread
				MainThreadUtils.runOnMainThread(
						new MainThreadUtils.MainThreadTask() {
							@Override
							public void execute() {
								host.onAllPeripheralsLost();
							}
						});
			}
		}
		else
		{
			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 4, "gatt ignored because it is not our bluetoothGatt.");
			}
		}

		if (Tracing.isClassEnabled(34)) {
			Tracing.TRACE(34, 1, host.getSensorName() + ".BTLECentral::centralManager:didDisconnectPeripheral: () returns");
		}
	}

	// we are called here when the services have been discovered for a certain bluetoothGatt. now we have to decide
	// if a discovered service matches the definition, which makes the peripheral available, and continue connecting
	private void onPeripheralServicesDiscovered(final BluetoothGatt gatt)
	{
		PeripheralMode bleMode = getActiveMode();
		if (bleMode.hasGatt(gatt)) {
			BluetoothDevice peripheral = gatt.getDevice();
			GattWrapper bleBluetoothGatt = bleMode.getGattWrapper(peripheral);

			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 0, "call to BTLESensor::peripheral:didDiscoverServices: (peripheral: " + DeviceNameHelper.getDeviceName(peripheral) + ")");
			}
			if (bleMode.hasPeripheral(peripheral)) {
				// Captured before setPeripheralState(1) below, so it tells whether some peripheral
				// already made the mode available. For a lone new peripheral in state 0 it is
				// false.
				boolean sensorAvailableBeforeDiscovery = bleMode.getOverallState() >= 1;
				int bleModeIndex = modes.indexOf(bleMode);
				if (bleModeIndex < 0) {
					Log.e("ERROR", "index for current mode not available");
				}
				if (Tracing.isClassEnabled(34)) {
					Tracing.TRACE(34, 4, "state of mode #" + bleModeIndex + " is " + (
							(bleMode.getOverallState() == 0) ? "Unknown" :
									((bleMode.getOverallState() == 1) ? "Available" :
											((bleMode.getOverallState() == 2) ? "Connecting" :
													(bleMode.getOverallState() == 3) ? "Connected" : "Undefined")))
							+ ", sensorAvailableBeforeDiscovery -> " + sensorAvailableBeforeDiscovery);
				}
				// The peripheral counts as available when any discovered service equals any
				// service key of the mode's definition once the key is resolved and normalized.
				// Both loops stop at the first hit.
				boolean matchingServiceFound = false;

				Map mode = (Map)sensorConfig.elementAt(bleModeIndex); // services configuration of the active mode
				Map services = (Map)mode.get("services"); // get object containing info about required services

				List gattServices = bleBluetoothGatt.getServices();
				if (gattServices.size() != 0) {
					for (Object tmp : gattServices) {
						BluetoothGattService service = (BluetoothGattService)tmp;
						String serviceUUID = service.getUuid().toString();
						if (Tracing.isClassEnabled(34)) {
							Tracing.TRACE(34, 4, "discovered service " + serviceUUID );
						}
						// check if service is in services array with arrays describing characteristics we want to access
						for (Object tmp2 : services.keySet()) {
							String serviceUUIDInDefinition = (String)tmp2;
							serviceUUIDInDefinition = normalizeUuid(serviceUUIDInDefinition);

							if (service.getUuid().equals(toUuid(serviceUUIDInDefinition))) {
								matchingServiceFound = true;
								break;
							}
						}
						if (matchingServiceFound) {
							break;
						}
					}
				}
				else
				{
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "no services published, why?");
					}
				}
				if (matchingServiceFound)
				{
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "found a service matching definition, sensor status changes to at least 'available'");
					}
					// The state is set to 1 even for a peripheral that was further along, and the
					// switch then reads the mode's maximum. Example: another peripheral in state 3
					// plus this one now in 1 gives 3, so startConnecting runs and moves this one
					// on.
					bleMode.setPeripheralState(1, peripheral);
					switch (bleMode.getOverallState()) {
						// State 0 right after setting this peripheral to 1 is not expected, so
						// this peripheral's GATT connection is closed.
						case 0: { //unknown
							Log.e("ERROR", "unexpected state during peripheral discovery");
							bleMode.disconnectPeripheral(peripheral) ;
							break;
						}
						// If a peripheral was already available, characteristic discovery
						// continues at once. For a mode that has just become available, a host
						// that allows several peripherals decides through onModeSelected;
						// otherwise connect() runs, and with state 1 it calls startConnecting.
						case 1: { //available
							if (sensorAvailableBeforeDiscovery) {
								startConnecting();
							}
							else {
								// new mode, proposed to host
								if (host.allowsMultiplePeripherals())
								{
									host.onModeSelected(bleModeIndex);
								}
								else
								{
									connect();
								}
							}
							break;
						}
						case 2: { // connecting
							if (!sensorAvailableBeforeDiscovery) {
								Log.e("ERROR", "unexpected BTLEPeripheralStateConnecting state (2)");
							}
							startConnecting();
							break;
						}
						case 3: { // connected - which is unexpected, but coded anyway
							if (!sensorAvailableBeforeDiscovery) {
								Log.e("ERROR", "unexpected BTLEPeripheralStateConnecting state (1)");
							}
							startConnecting();
							break;
						}
						default: {
							// nothing
							break;
						}
					}
				}
			}
		}
		else
			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 4, "gatt ignored because it is not our bluetoothGatt.");
			}

		if (Tracing.isClassEnabled(34)) {
			Tracing.TRACE(34, 1, "BTLESensor::peripheral:didDiscoverServices: () returns");
		}
	}

	/**
	 * Called from startConnecting only for services that match a key of the active mode's services
	 * map, so the lookup below finds a characteristics vector. The matched key is kept as written
	 * because the required-service set stores config keys in that form.
	 */
	private void discoverCharacteristics(final BluetoothDevice peripheral, BluetoothGattService service) {
		String serviceUUID = service.getUuid().toString();
		if (Tracing.isClassEnabled(34)) {
			Tracing.TRACE(34, 0, "call to " + host.getSensorName() + ".BTLECentral::peripheral:didDiscoverCharacteristicsForService: (peripheral: " +
					DeviceNameHelper.getDeviceName(peripheral) + ", aService: " + serviceUUID + ")");
		}
		PeripheralMode bleMode = getActiveMode();
		if (bleMode != null && bleMode.hasPeripheral(peripheral)) {
			int bleModeIndex = modes.indexOf(bleMode);

			Map mode = (Map)sensorConfig.elementAt(bleModeIndex); // services configuration of the active mode
			Map services = (Map)mode.get("services"); // get object containing info about required services
			Vector characteristics = null;
			String serviceUUIDInDefinition = null;
			for (Object tmp : services.keySet()) {
				String key = (String)tmp;

				if (service.getUuid().equals(toUuid(normalizeUuid(key)))) {
					serviceUUIDInDefinition = key;
					characteristics = (Vector)services.get(key); // our service definition says which characteristics we want
					break;
				}
			}

			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 4, "checking characteristics..." );
			}
			boolean areWeInterestedInAnyCharacteristic = false;

			List characteristicsList = service.getCharacteristics();
			for (Object tmp : characteristicsList) {
				BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) tmp;
				String characteristicUUID = characteristic.getUuid().toString();

				if (Tracing.isClassEnabled(34)) {
					Tracing.TRACE(34, 4, "checking characteristic " + characteristicUUID + "...");
				}
				// car becomes true when a matching definition has notify set to true. Any
				// definition match, with or without notify, counts as interest in this service.
				boolean car = false;
				for (Object tmp2 : characteristics) {
					Map characteristicContents = (Map)tmp2;
					String charUUIDInDefinition = (String)characteristicContents.get("uuid");
					charUUIDInDefinition = normalizeUuid(charUUIDInDefinition);

					if (characteristic.getUuid().equals(toUuid(charUUIDInDefinition))) {
						if (characteristicContents.containsKey("notify") && (Boolean) characteristicContents.get("notify")) {
							car = true;
						}
						areWeInterestedInAnyCharacteristic = true;
					}
				}
				if (Tracing.isClassEnabled(34)) {
					List<BluetoothGattDescriptor> descriptors =  characteristic.getDescriptors();
					if (descriptors != null && descriptors.size() > 0) {
						for (BluetoothGattDescriptor descriptor : descriptors) {
							Tracing.TRACE(34, 4, "... descriptor " + descriptor.getUuid() + " available" );
						}
					}
					else {
						Tracing.TRACE(34, 4, "... no descriptor available");
					}
				}

                // The descriptor write from enableNotification and the reads below go through this
                // wrapper's command queue, so they run one after another in the order they were
                // queued.
                final GattWrapper bleBluetoothGatt = bleMode.getGattWrapper(peripheral);
				if (car) {
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "... and enabling notifications for " + characteristicUUID + "...");
						if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ))
								!= (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ)) // if not both notify and read
							Tracing.TRACE(34, 4, "problem discovered, characteristic expected to be notifing, but it isn't");
					}
					bleBluetoothGatt.enableNotification(characteristic);
				}
				else {
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "... and skipping notification enabling for characteristic " + characteristicUUID + "...");
					}
				}
				// Reads of 2A26 and 2A19 are queued whenever the service lists them, whatever the
				// definition says. Their results are stored by onCharacteristicUpdated and not
				// passed to the host.
				if (characteristic.getUuid().equals(toUuid("2A26")))
				{
					// firmware revision
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "reading firmware revision string...");
					}
					bleBluetoothGatt.enqueue(new GattCommand() {
						@Override
						public void execute(BluetoothGatt bluetoothGatt) {
							if (Tracing.isClassEnabled(34)) {
								Tracing.TRACE(34, 4, "queued gatt access: read characteristic");
							}
							bluetoothGatt.readCharacteristic(characteristic);
						}
					});
				}
				if (characteristic.getUuid().equals(toUuid("2A19")))
				{
					// battery level
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "reading battery level...");
					}
					bleBluetoothGatt.enqueue(new GattCommand() {
						@Override
						public void execute(BluetoothGatt bluetoothGatt) {
							if (Tracing.isClassEnabled(34)) {
								Tracing.TRACE(34, 4, "queued gatt access: read characteristic");
							}
							bluetoothGatt.readCharacteristic(characteristic);
						}
					});
				}

			}
			// This service is struck from the peripheral's required set; true means no required
			// service is outstanding. Example: with required {A, B}, discovering A gives false and
			// then discovering B gives true.
			if (areWeInterestedInAnyCharacteristic)
			{
				if (bleMode.markServiceDiscovered(serviceUUIDInDefinition, peripheral))
				{
					// Both flags are taken before setPeripheralState(3), so they describe the
					// state before this service. The mode counts as already connected only if some
					// peripheral was already in state 3.
					boolean sensorPreviouslyFullyConnected = bleMode.getOverallState() >= 3;
					boolean peripheralPreviouslyConnected = true;

					if (bleMode.getPeripheralState(peripheral) < 3)
					{
						bleMode.setPeripheralState(3, peripheral);
						host.onPeripheralReady(peripheral);
						peripheralPreviouslyConnected = false;
					}

					if (!sensorPreviouslyFullyConnected)
					{
						// all required services / characteristics discovered?
						if (Tracing.isClassEnabled(34)) {
							Tracing.TRACE(34, 4, "all required services and characteristics saught for " + peripheral +" are discovered now, set sensor to 'connected'");
						}
						host.onModeConnected(modes.indexOf(bleMode));
						// Scanning stops here only when the host reports that it is not connected.
						// While the host reports connected, the listener stays registered, and
						// onDeviceFound then lets further peripherals join the active mode.
						if (!host.isConnected())
						{
							BluetoothScanner.stopListener(this, "as we are connected now");
						}
					}
					else
					{
						if (Tracing.isClassEnabled(34)) {
							if (peripheralPreviouslyConnected)
								Tracing.TRACE(34, 4, "additional service and characteristics saught for " + peripheral + " were discovered");
							else
								Tracing.TRACE(34, 4, "all required services and characteristics saught for " + peripheral + " are discovered, added a further peripheral to connected sensor");
						}
					}
                    // if the peripheral just became ready, then trigger peripheral specific initialization
					if (!peripheralPreviouslyConnected)
					{
						if (Tracing.isClassEnabled(34)) {
							Tracing.TRACE(34, 4, "triggering peripheral specific initialization..." );
						}
						host.onPeripheralInitialize(peripheral);
					}
				}
				else
				{
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "not all services required for peripheral are found yet, continuing..." );
					}
				}
			}
			else
			{
				// No characteristic of a required service matched the definition, so this
				// peripheral cannot complete and its connection is closed. An optional service
				// without matches is ignored.
				if (bleMode.isServiceRequired(serviceUUIDInDefinition, peripheral))
				{
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "something wrong with peripheral - discovered service misses expected characteristics..." );
					}
					bleMode.disconnectPeripheral(peripheral);
				}
			}
		}
		if (Tracing.isClassEnabled(34)) {
			Tracing.TRACE(34, 1, "BTLESensor::peripheral:didDiscoverCharacteristicsForService: () returns");
		}
	}

	/**
	 * Returns true once the write is queued, not when the peripheral confirms it. It returns false
	 * when the active mode has no wrapper for this device or no service offers the characteristic.
	 */
	public boolean writeCharacteristic(byte[] data, String characteristicUUID, BluetoothDevice peripheral) {
		boolean rc = false;
		PeripheralMode bleMode = getActiveMode();
		GattWrapper bleBluetoothGatt = bleMode != null ? bleMode.getGattWrapper(peripheral) : null;
		if (bleBluetoothGatt != null)
		{
			rc = bleBluetoothGatt.writeCharacteristic(data, characteristicUUID);
		}
		else
		{
			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 4, "write failed because mode or bluetoothGatt is closed..." );
			}
		}
		return rc;
	}

	/**
	 * RSSI reads bypass the command queue; the value reaches the host through onReadRemoteRssi on
	 * the main thread.
	 */
	public void readRssi(BluetoothDevice peripheral) {
		PeripheralMode bleMode = getActiveMode();
		if (bleMode != null) {
			GattWrapper bleBluetoothGatt = bleMode.getGattWrapper(peripheral);
			if (bleBluetoothGatt != null) {
				bleBluetoothGatt.readRssi();
			}
		}
	}


	/**
	 * Returns true once the read is queued. The value arrives later through onCharacteristicRead,
	 * which forwards it the same way as a notification.
	 */
	public boolean readCharacteristic(String characteristicUUID, BluetoothDevice peripheral) {
		boolean rc = false;
		PeripheralMode bleMode = getActiveMode();
		GattWrapper bleBluetoothGatt = bleMode != null ? bleMode.getGattWrapper(peripheral) : null;
		if (bleBluetoothGatt != null) {
			rc = bleBluetoothGatt.readCharacteristic(characteristicUUID);
		}
		else {
			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 4, "read failed because bluetoothGatt is closed..." );
			}
		}
		return rc;
	}

	/**
	 * Example: "kSensorName" becomes the stored preference value when there is one and stays
	 * "kSensorName" otherwise, while "180A" comes back unchanged. Any string starting with a
	 * lowercase k is treated as a key.
	 */
	public static String resolveString(String string) {
		if (string != null) {
			if (string.startsWith("k")) { // resolve constant names from the app preferences
				String resolved = PoorMansPalmOS.PrefGetAppStringPreference(string);
				if (resolved != null) {
					string = resolved;
				}
			}
		}
		return string;
	}

	/**
	 * Used on every UUID taken from configuration, so config values may be preference keys as well
	 * as UUID strings.
	 */
	public static String normalizeUuid(String uuid) {
		uuid = resolveString(uuid); // resolve constant names
		uuid = UUID128.normalizeUUIDString(uuid);
		return uuid;
	}

	/**
	 * Ill-formed input yields null instead of an exception. Callers compare with equals, so a null
	 * matches nothing, and startConnecting drops such characteristics.
	 */
	private static UUID toUuid(String UUIDString) {
		UUID rc = null;

		try {
			UUIDString = UUID128.normalizeUUIDString(UUIDString);
			rc = UUID.fromString(UUIDString);
		} catch (IllegalArgumentException e) {
			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 4, "UUID " + UUIDString + " is ill formed...");
			}
			UUIDString = null;
		}

		return rc;
	}


	/**
	 * Non-null only while the active mode's highest state is 3. With several peripherals, it
	 * returns whichever device the address map iterates last, which need not be the connected one.
	 */
	public BluetoothDevice getConnectedDevice() {
		BluetoothDevice rc = null;

		PeripheralMode bleMode = getActiveMode();
		if (bleMode != null && bleMode.getOverallState() == 3) {
			rc = bleMode.getLastPeripheral();
		}
		return (rc);
	}

	/**
	 * Searches every mode, not only the active one, by the address key PeripheralMode uses; null
	 * when no mode holds the address.
	 */
	public BluetoothDevice getDeviceByAddress(String peripheralId) {
		BluetoothDevice rc = null;

		Iterator iter = modes.iterator();
		while (iter.hasNext()) {
        	PeripheralMode bleMode = (PeripheralMode)iter.next();
        	rc = bleMode.getPeripheralByAddress(peripheralId);
    		if (rc != null) {
    			break;
    		}
		}
		return( rc );
	}


	public Vector getConfig() {
		return sensorConfig;
	}

	public int getTimeout() {
		return 40;
	}

	@Override
	public UUID[] getServiceUuids() {
		return null;
	}

	/**
	 * The first mode in index order that holds at least one peripheral is treated as active, so
	 * adding a peripheral to a mode makes that mode active. Returns null before configure or when
	 * every mode is empty.
	 */
	private PeripheralMode getActiveMode() {
		PeripheralMode rc = null;
		if (modes != null) {
			Iterator iter = modes.iterator();
			while (iter.hasNext()) {
				PeripheralMode mode = (PeripheralMode)iter.next();
				if (mode.getPeripheralCount()>0) {
					rc = mode;
					break;
				}
			}
		}
		return rc;
	}
	
	/**
	 * The host is told first, while the device is still registered; then the GATT wrapper is
	 * closed and the state entry dropped. The host callback runs on the calling thread.
	 */
	private void removePeripheral(final BluetoothDevice peripheral)
	{
		if (Tracing.isClassEnabled(26)) {
			Tracing.TRACE(26, 0, "call to BTLESensor::voidPeripheral (peripheral: " + DeviceNameHelper.getDeviceName(peripheral) + ")");
		}
		if (peripheral != null)
		{
			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 4, "peripheral named " + DeviceNameHelper.getDeviceName(peripheral) + " (" + peripheral.getAddress() + ") will be completely closed");
			}
			if (host != null) {
				host.onPeripheralClosed(peripheral);
			}

			PeripheralMode bleMode = getActiveMode();

			bleMode.disconnectPeripheral(peripheral);

			if (bleMode != null)
			{
				if (bleMode.hasPeripheral(peripheral))
				{
					bleMode.removePeripheral(peripheral);
				}
			}
		}
		if (Tracing.isClassEnabled(26)) {
			Tracing.TRACE(26, 1, "BTLESensor::voidPeripheral () returns");
		}
	}


	public boolean isActive() {
		return BluetoothScanner.isScanning(this);
	}

	public void stopScanning(String cause)
	{
		if (Tracing.isClassEnabled(34)) {
			Tracing.TRACE(34, 4, "stopping scanning");
		}
		BluetoothScanner.stopListener(this, cause);
	}

	/**
	 * Moves each peripheral in state 1 to state 2. For each GATT service the peripheral reports,
	 * it works out whether the definition wants any of its characteristics. A service counts as
	 * required unless every configured characteristic carries optional=true.
	 */
	private void startConnecting()
	{
		if (Tracing.isClassEnabled(34)) {
			Tracing.TRACE(34, 0, "call to BTLESensor::startConnecting ()");
		}

		PeripheralMode bleMode = getActiveMode();

		Vector peripherals = bleMode.getPeripheralsInState(1);
		int nPeripherals = peripherals.size();
		for (int iPeripheral = 0; iPeripheral < nPeripherals; iPeripheral++)
		{
			BluetoothDevice peripheral = (BluetoothDevice)peripherals.elementAt(iPeripheral);
			bleMode.setPeripheralState(2, peripheral);
			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 4, "triggering discovery of characteristics for peripheral "+peripheral+" in state BTLEPeripheralStateAvailable..." );
			}

			int iMode = modes.indexOf(bleMode);

			Map mode = (Map)sensorConfig.elementAt(iMode); // services configuration of the active mode
			Map services = (Map)mode.get("services"); // get object containing info about required services

			// Uses the services found by the preceding discoverServices on this peripheral's
			// wrapper.
			List advertizedServices = bleMode.getGattWrapper(peripheral).getServices();

			String serviceUUIDInDefinition;
			Vector servicesToDiscover = new Vector();
			for (Object service : advertizedServices)
			{
				// check if service is in services Object with arrays describing characteristics we are interested in.
				String serviceUUID = ((BluetoothGattService)service).getUuid().toString();
				if (Tracing.isClassEnabled(34)) {
					Tracing.TRACE(34, 2, "inspecting service " + serviceUUID + " advertized ..." );
				}
				Vector characteristics = null;
				serviceUUIDInDefinition = null;
				for (Object tmp : services.keySet()) {
					String key = (String)tmp;
					if (((BluetoothGattService)service).getUuid().equals(toUuid(normalizeUuid(key)))) {
						serviceUUIDInDefinition = key;
						characteristics = (Vector)services.get(key); // our service definition says which characteristics we want
						break;
					}
				}
				if (characteristics != null) {
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "... sensor is interested in characteristics of this service" );
					}
					Vector characteristicsToGet = new Vector(10);
					Vector uuidsOfCharacteristicsToGet = new Vector(10);

					if (Tracing.isClassEnabled(34)) {
						List<BluetoothGattCharacteristic> chars = ((BluetoothGattService)service).getCharacteristics();
						for (BluetoothGattCharacteristic ch : chars) {
							Tracing.TRACE(34, 4, "characteristic advertized: " + ch.getUuid().toString() );
						}
					}
					// Example: characteristics [{uuid 2A26, optional true}] leave the service
					// optional. Adding {uuid X} without optional, or with optional false, makes it
					// required.
					boolean servicesOptional = true; // by default service is optional
					for (Object characteristic : characteristics) {
						Map characteristicContents = (Map)characteristic;
						String characteristicUUID = (String)characteristicContents.get("uuid"); // uuid is only required key
						characteristicUUID = normalizeUuid(characteristicUUID);
						characteristicsToGet.add(characteristicUUID);

						if (servicesOptional && (!(characteristicContents.containsKey("optional")) || !((Boolean)characteristicContents.get("optional")))) {
							if (Tracing.isClassEnabled(34)) {
								Tracing.TRACE(34, 4, "non optional characteristic found, marking service " + ((BluetoothGattService)service).getUuid().toString() + " as non optional");
							}
							servicesOptional = false;
						}
					}
					if (Tracing.isClassEnabled(34)) {
						if (characteristicsToGet.size() > 0) {
							for (int i = 0; i < characteristicsToGet.size(); i++) {
								Tracing.TRACE(34, 4, "characteristic wanted: " + (String)characteristicsToGet.elementAt(i));
							}
						}
						else {
							Tracing.TRACEE(34, 4, "something's wrong - no characteristic wanted!");
						}
					}
					// convert from strings to UUIDs
					for (int i = 0; i < characteristicsToGet.size(); i++) {
						UUID uuid = toUuid((String)characteristicsToGet.elementAt(i));
						if (uuid != null) {
							uuidsOfCharacteristicsToGet.add(uuid);
						}
					}

					// Characteristics whose UUID strings toUuid cannot parse were dropped above. A
					// service left with none is skipped even if it is configured, and is not
					// recorded as required.
					if (uuidsOfCharacteristicsToGet.size() > 0) {
						// if (we want any characteristic of this service) ...
						servicesToDiscover.add(service);
						if (Tracing.isClassEnabled(34)) {
							Tracing.TRACE(34, 3, "... for characteristics " + characteristicsToGet );
						}
						if (!servicesOptional) { // if the service is required, save that we expect it to be discovered
							bleMode.addRequiredService(serviceUUIDInDefinition, peripheral);
						}
					}
					else {
						if (Tracing.isClassEnabled(34)) {
							Tracing.TRACEW(34, 3, "... skipped because definition misses valid characteristics." );
						}
					}
				}
				else {
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 3, "... skipped because not in services used." );
					}
				}
			}
			// characteristics are discovered once every required service is registered, and
			// no more once a missing required characteristic disconnected the peripheral
			for (Object service : servicesToDiscover) {
				if (bleMode.getGattWrapper(peripheral) != null) {
					discoverCharacteristics(peripheral, (BluetoothGattService)service);
				}
			}
		}
		if (Tracing.isClassEnabled(34)) {
			Tracing.TRACE(34, 1, "BTLESensor::startConnecting () returns");
		}
	}

	/**
	 * Trace names for peripheral states 0 to 3; any other value yields null.
	 */
	static String stateName(int state) {
		String rc = null;

		switch (state) {
			case 0: {
				rc = "BTLEPeripheralStatusUnknown";
				break;
			}
			case 1: {
				rc = "BTLEPeripheralStateAvailable";
				break;
			}
			case 2: {
				rc = "BTLEPeripheralStateConnecting";
				break;
			}
			case 3: {
				rc = "BTLEPeripheralStateConnected";
				break;
			}
			default: {
				break;
			}
		};
		return rc;
	}

	/**
	 * One GATT connection for one peripheral. Operations that expect a completion callback are
	 * posted as GattCommands. enqueue hands each to a single-thread executor whose runner waits on
	 * a fair one-permit semaphore, and finishAccess releases that permit from the read and write
	 * callbacks, so each command starts only after the previous one's callback.
	 */
	class GattWrapper {
		/**
		 * Used to decode the firmware revision string.
		 */
		private final Charset charset = Charset.forName("UTF-8");

		class CommandRunner implements Runnable {
			private GattCommand command;

			public CommandRunner(GattCommand command) {
				this.command = command;
			}

			@Override
			public void run() {
				// only one access can be executed after the other
				try {
					// Blocks the executor thread until the previous command's callback calls
					// finishAccess. An interrupt, such as the one from shutdownNow in close,
					// abandons the command without running it.
					accessLock.acquire();
				} catch (InterruptedException e) {
					return;
				}
				// Runs with the wrapper's gatt field as it is at run time, which may be null once
				// close has run.
				command.execute(gatt);
			}
		}

		public List getServices() {
			if (gatt != null) {
				return gatt.getServices();
			}
			else {
				return null;
			}
		}

		/**
		 * The queue list only records pending commands; execution order comes from the
		 * single-thread executor, which runs runners in the order they were submitted.
		 */
		private void enqueue(GattCommand command) {
			synchronized (queue) {
				if (Tracing.isClassEnabled(34)) {
					Tracing.TRACE(34, 4, "queued gatt access: adding to queue");
				}
				queue.add(command);
				Runnable run = new CommandRunner(command);
				executor.execute(run);
			}
		}

		/**
		 * Called from the callbacks for characteristic reads, characteristic writes and descriptor
		 * writes, whatever their status. poll drops the oldest entry, which matches the command
		 * that just finished.
		 */
		protected void finishAccess() {
			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 4, "queued gatt access: removing from queue and unlocking for next access");
			}
			synchronized (queue) {
				queue.poll();
			}
			// make sure the next one can be executed
			accessLock.release();
		}

		private BluetoothGatt gatt;
		/**
		 * One permit means one GATT operation in flight; fairness plus the single executor thread
		 * keep commands in submission order.
		 */
		private Semaphore accessLock = new Semaphore(1, true);
		private ExecutorService executor = Executors.newSingleThreadExecutor();
		private LinkedList queue = new LinkedList();

		/**
		 * autoConnect is false, so connectGatt attempts a direct connection. Returns whether a
		 * BluetoothGatt was obtained; the outcome is reported later through
		 * onConnectionStateChange.
		 */
		public boolean connect(BluetoothDevice peripheral) {
			BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
				// The handler is chosen by newState alone, and status is only traced. A failed
				// attempt that reports STATE_DISCONNECTED therefore takes the normal disconnect
				// path.
				@Override
				public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "onConnectionStateChange with status " + status + "...");
					}
					switch (newState) {
						case BluetoothProfile.STATE_CONNECTED:
							if (Tracing.isClassEnabled(34)) {
								Tracing.TRACE(34, 4, "... BluetoothGatt connection for " + gatt.getDevice() + " established");
							}
							onPeripheralConnected(gatt);
							break;
						case BluetoothProfile.STATE_DISCONNECTED:
							if (Tracing.isClassEnabled(34)) {
								Tracing.TRACE(34, 4, "... BluetoothGatt connection for " + gatt.getDevice() + " disconnected");
							}
							onPeripheralDisconnected(gatt);
							break;

						default:
							if (Tracing.isClassEnabled(34)) {
								Tracing.TRACE(34, 4, "... not handled");
							}
							break;
					}
				}
				@Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "onServicesDiscovered with status " + status + "...");
					}
					// Only GATT_SUCCESS continues the connection chain; on any other status this
					// class takes no further step for the peripheral.
					switch (status) {
						case BluetoothGatt.GATT_SUCCESS:
							BtleSensor.this.onPeripheralServicesDiscovered(gatt);
							break;
						default:
							if (Tracing.isClassEnabled(34)) {
								Tracing.TRACE(34, 4, "... not handled");
							}
							break;
					}
				}

				@Override
				public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
					// The value is fetched at callback time and handed to the main-thread task
					// together with the characteristic and device.
					final byte[] value = characteristic.getValue();
					// deliver the value on the main thread
					MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {
						@Override
						public void execute() {
							if (Tracing.isClassEnabled(34)) {
								Tracing.TRACE(34, 4, "onCharacteristicChanged (" + characteristic.getUuid() + ") ...");
							}

							onCharacteristicUpdated(gatt.getDevice(), characteristic, value);
						}
					});

				}
				@Override
				public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "onCharacteristicRead (" + characteristic.getUuid() + ") with status " + status + "...");
					}
					// Successful reads reuse the notification path, so read results are handled
					// exactly like notifications. The permit is released whatever the status.
					if (status == BluetoothGatt.GATT_SUCCESS) {
						onCharacteristicChanged(gatt, characteristic);
					}
                    finishAccess();
				}

				@Override
				public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "onDescriptorRead with descriptor " + descriptor.getUuid() + "...");
					}
				}
				@Override
				public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "onCharacteristicWrite (" + descriptor.getUuid() + ") with status " + status + "...");
					}
                    // Descriptor writes in this class come only from enableNotification's queued
                    // command, so this frees the queue for the next command.
                    finishAccess();
				}
				@Override
				public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "onCharacteristicWrite (" + characteristic.getUuid() + ") with status " + status + "...");
					}
                    finishAccess();
				}
				@Override
				public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "onReliableWriteCompleted () with status " + status + "...");
					}
				}
				// RSSI reads are not queued, so no finishAccess is called here.
				@Override
				public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "onReadRemoteRssi (rssi: " + rssi + ") with status " + status + "...");
					}
					MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {
						@Override
						public void execute() {
							host.onRssiRead(gatt.getDevice(), rssi);
						}
					});
				}
			};
			gatt = peripheral.connectGatt(context, false, mGattCallback);
			return gatt != null;
		}

		public BluetoothDevice getDevice() {
			if (gatt != null) {
				return gatt.getDevice();
			}
			return null;
		}

		/**
		 * Issued at once rather than through the command queue.
		 */
		public void readRssi() {
			gatt.readRemoteRssi();
		}

		/**
		 * Notification is first enabled locally with setCharacteristicNotification. Only if that
		 * succeeds is the client characteristic configuration descriptor write queued, which asks
		 * the peripheral to start sending. The return value is the local result, not the outcome
		 * of the remote write.
		 */
		public boolean enableNotification(BluetoothGattCharacteristic characteristic) {
			boolean rc = gatt.setCharacteristicNotification(characteristic, true);
			if (rc) {
				if (Tracing.isClassEnabled(34)) {
					Tracing.TRACE(34, 4, "... enabled notification locally" );
				}
				// client characteristic configuration descriptor
				UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
				BluetoothGattDescriptor notificationDescriptor = characteristic.getDescriptor(uuid);
				// A locally created descriptor is attached to the characteristic so the queued
				// write has an object to send.
				if (notificationDescriptor == null) {
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "... failed getting descriptor, creating our own ..." );
					}

					// the characteristic has no such descriptor, so create it ourselves
					notificationDescriptor = new BluetoothGattDescriptor(uuid, 128);
					characteristic.addDescriptor(notificationDescriptor);

					byte[] val = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
					notificationDescriptor.setValue(val);
				}

				if (Tracing.isClassEnabled(34)) {
					Tracing.TRACE(34, 4, "... set descriptor in remote" );
				}
				final BluetoothGattDescriptor original = notificationDescriptor;
				notificationDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				// enqueue takes the same lock again; Java monitors are reentrant, so the nested
				// synchronized does not block.
				synchronized (queue) {
					enqueue(new GattCommand() {
						@Override
						public void execute(BluetoothGatt bluetoothGatt) {
							if (Tracing.isClassEnabled(34)) {
								Tracing.TRACE(34, 4, "queued gatt access: write descriptor");
							}
							if (bluetoothGatt != null) {
								bluetoothGatt.writeDescriptor(original);
							}
							else
							{
								Log.w("WARNING", "gatt is not set in runCommand () - which is unexpected");
							}
						}
					});
				}
			}
			else {
				if (Tracing.isClassEnabled(34)) {
					Tracing.TRACE(34, 4, "... failed as setCharacteristicNotification did not succeed!" );
				}
			}

			return (rc);
		}

		public boolean writeCharacteristic(byte[] data, String characteristicUUID) {
			boolean rc = false;

			for (BluetoothGattService service : gatt.getServices()) {
				final BluetoothGattCharacteristic characteristic = service.getCharacteristic(toUuid(characteristicUUID));
				if (characteristic != null) {
					if (Tracing.isClassEnabled(34) && Tracing.isClassEnabled(44)) {
						Tracing.TRACE(34, 4, "writing " + StringUtils.bytesToHex(data, true) + " to characteristic " + characteristicUUID);
					}
					// Example: 45 bytes are queued as three writes of 20, 20 and 5 bytes at
					// offsets 0, 20 and 40. 15 bytes go as one write of the caller's own array. An
					// empty array queues nothing and still returns true.
					int remaining = data.length;
					int offset = 0;
					int nBytes = 0;
					// write in chunks of at most 20 bytes
					while (remaining > 0) {
						nBytes = Math.min(remaining, 20);
						final byte[] chunk;
						if (offset == 0 && nBytes == data.length) {
							chunk = data;
						}
						else {
							chunk = Arrays.copyOfRange(data, offset, offset + nBytes);
						}
						// Each chunk gets its own queued command. setValue happens at run time,
						// just before the write, because every chunk shares one characteristic
						// object.
						enqueue(new GattCommand() {
							@Override
							public void execute(BluetoothGatt bluetoothGatt) {
								if (Tracing.isClassEnabled(34)) {
									Tracing.TRACE(34, 4, "queued gatt access: write characteristic");
								}
								characteristic.setValue(chunk);
								bluetoothGatt.writeCharacteristic(characteristic);
							}
						});
						offset += nBytes;
						remaining -= nBytes;
					}
					rc = true;
					break;
				}
			}

			if (!rc) {
				if (Tracing.isClassEnabled(34)) {
					Tracing.TRACE(34, 4, "write failed because characteristic " + characteristicUUID + " is not available" );
				}
			}

			return rc;
		}

		public boolean readCharacteristic(String characteristicUUID) {
			boolean rc = false;

			// Takes the first service that offers the characteristic.
			for (BluetoothGattService service : gatt.getServices()) {
				final BluetoothGattCharacteristic characteristic = service.getCharacteristic(toUuid(characteristicUUID));
				if (characteristic != null) {
					if (Tracing.isClassEnabled(34) && Tracing.isClassEnabled(44)) {
						Tracing.TRACE(34, 4, "reading from characteristic " + characteristicUUID);
					}
					enqueue(new GattCommand() {
						@Override
						public void execute(BluetoothGatt bluetoothGatt) {
							if (Tracing.isClassEnabled(34)) {
								Tracing.TRACE(34, 4, "queued gatt access: read characteristic");
							}
							bluetoothGatt.readCharacteristic(characteristic);
						}
					});
					rc = true;
					break;
				}
			}


			if (!rc) {
				if (Tracing.isClassEnabled(34)) {
					Tracing.TRACE(34, 4, "read failed because characteristic " + characteristicUUID + " is not available" );
				}
			}

			return rc;
		}

		public void discoverServices() {
			MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {
				@Override
				public void setPosted(boolean asynchronous) {
					if (asynchronous) {
						if (Tracing.isClassEnabled(34)) {
							Tracing.TRACE(34, 4, "asynchronous discovery of services on main thread...");
						}
					}
				}

				@Override
				public void execute() {
                    // gatt is checked inside the task because close clears the field on the main
                    // thread.
                    if (gatt != null)
                    {
						if (Tracing.isClassEnabled(34)) {
							Tracing.TRACE(34, 4, "triggering discovery of services...");
						}
                        gatt.discoverServices();
                    }
                    else
                    {
						if (Tracing.isClassEnabled(34)) {
							Tracing.TRACE(34, 4, "skipping discovery of services because bluetoothGatt is ot available!");
						}
                    }
				}
			});
		}

		/**
		 * Handles a value received for a characteristic.
		 *
		 * @param peripheral
		 *            The peripheral the value was received from
		 */
		private void onCharacteristicUpdated(BluetoothDevice peripheral, final BluetoothGattCharacteristic characteristic, byte[] data) {
			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 0, "call to BTLESensor::peripheral:didUpdateValueForCharacteristic: (aPeripheral: " +
						DeviceNameHelper.getDeviceName(peripheral) + ", aCharacteristic: " + characteristic.getUuid().toString() + ")");
			}
			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 4, "data received: " + StringUtils.bytesToHex(data, true) );
			}
			// 2A26 and 2A19 values are stored in the sensor fields and not forwarded. Every other
			// characteristic goes to host.onCharacteristicData with the bytes captured in the
			// callback.
			if (characteristic.getUuid().equals(toUuid("2A26"))) {
				byte[] firmwareRevisionBytes = characteristic.getValue();
				// Trailing zero bytes are trimmed before decoding. Example: bytes '1', '.', '2',
				// 0, 0 give length 3 and firmwareRevision "1.2"; an all-zero value gives an empty
				// string.
				int i = firmwareRevisionBytes.length;
				while (i > 0 && firmwareRevisionBytes[i-1] == 0) {
					i--;
				}
				firmwareRevision = new String(firmwareRevisionBytes, 0, i, charset);
				if (Tracing.isClassEnabled(34)) {
					Tracing.TRACE(34, 4, "firmware revision received: " + firmwareRevision );
				}
			}
			else if (characteristic.getUuid().equals(toUuid("2A19"))) {
				// The first byte is taken as a signed Java byte widened to int.
				batteryLevel = characteristic.getValue()[0];
				if (Tracing.isClassEnabled(34)) {
					Tracing.TRACE(34, 4, "battery level received: " + batteryLevel + "%" );
				}
			}
			else {
				host.onCharacteristicData(peripheral, data, characteristic);
			}
			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 1, "BTLESensor::peripheral:didUpdateValueForCharacteristic: () returns");
			}
		}

		/**
		 * This cleans up and closes the bluetoothGatt
		 */
		public void close() {
			// gatt.close and clearing the field run on the main thread, while the pending list is
			// cleared and the executor is interrupted at once. A runner blocked on the semaphore
			// then returns without running its command.
			if (gatt != null)
			{
				MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {
					@Override
					public void execute() {
						if (Tracing.isClassEnabled(34)) {
							Tracing.TRACE(34, 4, "closing gatt (and freeing it up)");
						}
						gatt.close();
						gatt = null;
					}
				});
			}
			synchronized (queue) {
				queue.clear();
			}
			executor.shutdownNow();
		}




	}

	/**
	 * A single GATT operation, run by CommandRunner with the wrapper's current gatt. Its
	 * completion callback has to reach finishAccess, or later commands stay blocked on the
	 * semaphore.
	 */
	interface GattCommand
	{
		void execute(final BluetoothGatt bluetoothGatt);
	}


	/**
	 * Bookkeeping for one configured mode. peripherals maps a device address to a state map with
	 * keys "peripheral" (the BluetoothDevice), "state" (0 to 3), "requiredservices" (the set of
	 * config keys still to be discovered) and, once connecting, "gattwrapper".
	 */
	class PeripheralMode
	{
		Map peripherals = new HashMap(10);
		Map config;
		PeripheralMode (Map config)
		{
			this.config = config;
		}
		/**
		 * The maximum state over all peripherals, or 0 for an empty mode. Example: states 1 and 3
		 * give 3.
		 */
		int getOverallState()
		{
			int rc = 0;
			Iterator iter = peripherals.values().iterator();
			while (iter.hasNext()) {
				Map peripheralState = (Map)iter.next();
				rc = Math.max(rc, ((Integer)peripheralState.get("state")).intValue());
			}
			return rc;
		}

		/**
		 * Returns devices, not addresses, whose state equals exactly the given value, in map
		 * iteration order.
		 */
		Vector getPeripheralsInState(int state)
		{
			Vector rc = new Vector(peripherals.size());
			Iterator iter = peripherals.values().iterator();
			while (iter.hasNext()) {
				Map peripheralState = (Map)iter.next();
				if (((Integer)peripheralState.get("state")).intValue() == state)
				{
					rc.add(peripheralState.get("peripheral"));
				}
			}
			return rc;
		}

		/**
		 * Keys are address strings, so the cast to String holds for entries made by addPeripheral.
		 */
		void logPeripherals(String head)
		{
			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 2, head );
			}
			for (Object o : peripherals.keySet()) {
				String peripheral = (String)o;
				Map peripheralState = (Map)peripherals.get(peripheral);
				String state = BtleSensor.stateName(((Integer)peripheralState.get("state")).intValue());
				if (Tracing.isClassEnabled(34)) {
					Tracing.TRACE(34, 4, "peripheral " + peripheral + ", " + state );
				}
			}
			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 4, "overall " + BtleSensor.stateName(getOverallState()) );
			}
			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 3, "end of list" );
			}
		}

		/**
		 * Removes the entry by address without closing its wrapper; the outer removePeripheral
		 * closes it beforehand through disconnectPeripheral.
		 */
		void removePeripheral(BluetoothDevice device)
		{
			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 0, "call to BTLEMode::removePeripheral (peripheral: " + device + ")");
			}
			if (device != null)
			{
				if (Tracing.isClassEnabled(34)) {
					Tracing.TRACE(34, 4, "invalidating peripheral" );
				}
				peripherals.remove(device.getAddress());
				if (peripherals.size() == 0)
				{
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "last peripheral removed, overall state is " + BtleSensor.stateName(getOverallState()));
					}
				}
				else
				{
					if (Tracing.isClassEnabled(34)) {
						logPeripherals("list of peripherals after removal");
					}
				}
			}
			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 1, "BTLEMode::removePeripheral () returns");
			}
		}

		/**
		 * true only when the address was not yet present; a duplicate keeps its existing state and
		 * wrapper. New entries start in state 0 with an empty required-service set.
		 */
		boolean addPeripheral(BluetoothDevice peripheral)
		{
			boolean rc = false;
			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 0, "call to BTLEMode::addPeripheral (peripheral: " + peripheral + ")");
			}
			if (!peripherals.containsKey(peripheral.getAddress()))
			{
				Map peripheralState = new HashMap(3);

				peripheralState.put("peripheral",peripheral);
				peripheralState.put("requiredservices",new HashSet());
				peripheralState.put("state", 0);
				peripherals.put(peripheral.getAddress(), peripheralState);
				rc = true;
			}
			if (Tracing.isClassEnabled(34)) {
				logPeripherals("list of peripherals after addition");
			}
			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 1, "BTLEMode::addPeripheral () returns " + rc);
			}

			return rc;
		}

		/**
		 * HashMap iteration order decides which device counts as last, so this is not insertion
		 * order. Returns null for an empty mode.
		 */
		BluetoothDevice getLastPeripheral()
		{
			BluetoothDevice rc = null;
			Iterator iter = peripherals.values().iterator();
			Map peripheralState = null;
			while (iter.hasNext()) {
				peripheralState = (Map)iter.next();
			}
			if (peripheralState != null)
			{
				rc = (BluetoothDevice)peripheralState.get("peripheral");
			}
			return rc;
		}

		public BluetoothDevice getPeripheralByAddress(String address)
				// returns a reference to the specified peripheral
		{
			BluetoothDevice rc = null;

			Map peripheralState = (Map)peripherals.get(address);
			if (peripheralState != null)
			{
				rc = (BluetoothDevice)peripheralState.get("peripheral");
			}
			return rc;
		}

		/**
		 * Stores the config key as written; markServiceDiscovered and isServiceRequired must
		 * receive the same form. The peripheral must already be registered.
		 */
		void addRequiredService(String UUIDInDefinition, BluetoothDevice peripheral)
		{
			Map peripheralState = (Map)peripherals.get(peripheral.getAddress());
			Set requiredServices = (Set)peripheralState.get("requiredservices");
			requiredServices.add(UUIDInDefinition);
			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 4, "added required service "+UUIDInDefinition+" for characteristic recovery");
			}
		}

		/**
		 * Removing a key that was never required changes nothing, so an optional service returns
		 * true exactly when no required service is left.
		 */
		boolean markServiceDiscovered(String uuid, BluetoothDevice peripheral)
		{
			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 0, "call to BTLEMode::markServiceDiscovered:forPeripheral: (serviceUUIDInDefinition: " + uuid + ", .)");
			}
			Map peripheralState = (Map)peripherals.get(peripheral.getAddress());
			// remove from required services for peripheral in peripherals array
			Set requiredServices = (Set)peripheralState.get("requiredservices");
			requiredServices.remove(uuid);

			if (Tracing.isClassEnabled(34) && requiredServices.size() > 0) {
				for (Object requiredService : requiredServices) {
					Tracing.TRACE(34, 4, "remaining required service: " + (String)requiredService );
				}
			}
			if (Tracing.isClassEnabled(34)) {
				Tracing.TRACE(34, 1, "BTLEMode::markServiceDiscovered:forPeripheral: () returns " + (requiredServices.size() == 0));
			}
			return requiredServices.size() == 0; // all required services discovered?
		}

		boolean isServiceRequired(String UUIDInDefinition, BluetoothDevice peripheral)
		{
			Map peripheralState = (Map)peripherals.get(peripheral.getAddress());
			Set requiredServices = (Set)peripheralState.get("requiredservices");
			return requiredServices.contains(UUIDInDefinition);
		}

		/**
		 * The peripheral must be registered, otherwise the map lookup yields null.
		 */
		void setPeripheralState(int state, BluetoothDevice peripheral)
		{
			Map peripheralState = (Map)peripherals.get(peripheral.getAddress());
			peripheralState.put("state", state);
		}

		/**
		 * Creates a new GattWrapper even when one exists, logging an error, and the map then holds
		 * the new one. If connecting fails, the entry stays registered but without a wrapper.
		 */
		void connectPeripheral(BluetoothDevice peripheral)
		{
			Map peripheralState = (Map)peripherals.get(peripheral.getAddress());
			if (peripheralState != null)
			{
				if (peripheralState.get("gattwrapper") != null)
				{
					Log.e("ERROR", "connectPeripheral () called with peripheral connected already!");
				}
				GattWrapper bleBluetoothGatt = new GattWrapper();
				if (bleBluetoothGatt.connect(peripheral)) {
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "... connection started!");
					}
					peripheralState.put("gattwrapper",bleBluetoothGatt);
				} else {
					if (Tracing.isClassEnabled(34)) {
						Tracing.TRACE(34, 4, "... failed!");
					}
					peripheralState.remove("gattwrapper");
				}
			}
			else
			{
				Log.e("ERROR", "connectPeripheral () called with unknown peripheral!");
			}
		}

		/**
		 * Closes and removes the wrapper but keeps the peripheral entry and its state. The
		 * peripheral must be registered.
		 */
		void disconnectPeripheral(BluetoothDevice peripheral)
		{
			Map peripheralState = (Map)peripherals.get(peripheral.getAddress());
			GattWrapper gatt = (GattWrapper)peripheralState.get("gattwrapper");
			if (gatt != null )
			{
				gatt.close();
				peripheralState.remove("gattwrapper");
			}
		}

		/**
		 * Matches on the device, not on the BluetoothGatt instance, so any gatt for a registered
		 * device that has a wrapper counts.
		 */
		boolean hasGatt(BluetoothGatt bluetoothGatt) {
			return getGattWrapper(bluetoothGatt.getDevice()) != null;
		}

		/**
		 * Linear search comparing devices with equals. Entries without a wrapper are skipped, and
		 * so are wrappers whose gatt was closed, because their getDevice returns null.
		 */
		GattWrapper getGattWrapper(BluetoothDevice peripheral)
		{
			GattWrapper rc = null;

			Iterator iter = peripherals.values().iterator();
			Map peripheralState = null;
			while (iter.hasNext()) {
				peripheralState = (Map)iter.next();
				rc = (GattWrapper)(peripheralState.get("gattwrapper"));
				if (rc != null && peripheral.equals(rc.getDevice())) {
					break;
				}
				else {
					rc = null;
				}
			}
			return rc;
		}

		/**
		 * An unregistered peripheral reads as state 0.
		 */
		int getPeripheralState(BluetoothDevice peripheral)
		{
			Map peripheralState = (Map)peripherals.get(peripheral.getAddress());
			if (peripheralState != null)
			{
				return ((Integer)peripheralState.get("state")).intValue();
			}
			return 0;
		}

		boolean hasPeripheral(BluetoothDevice peripheral)
		{
			return peripherals.containsKey(peripheral.getAddress());
		}

		/**
		 * Forgets all peripherals without closing their wrappers; disable closes the active mode's
		 * wrappers first through close.
		 */
		void clear()
		{
			peripherals.clear();
		}

		int getPeripheralCount()
		{
			return peripherals.size();
		}
	}

    /**
     * Callbacks into the owning sensor. For a peripheral that has just become ready,
     * discoverCharacteristics calls onPeripheralReady, then onModeConnected if the mode was not
     * yet connected, then onPeripheralInitialize. onAllPeripheralsLost, onRssiRead and
     * onCharacteristicData run on the main thread, and onPeripheralClosed comes before the
     * peripheral's GATT is closed.
     */
    public interface SensorHost {
		public String getSensorName();
		boolean isModeEnabled(int iMode);
		void onRssiRead(BluetoothDevice peripheral, int rssi);
		void onModeSelected(int iMode);
		void onModeConnected(int iMode);
		void onAllPeripheralsLost();
		void onPeripheralClosed(BluetoothDevice peripheral);
		void onPeripheralReady(BluetoothDevice peripheral);
		void onCharacteristicData(BluetoothDevice peripheral, byte[] data, BluetoothGattCharacteristic characteristic);
		boolean isConnected();
		void onPeripheralInitialize(BluetoothDevice peripheral);
		boolean allowsMultiplePeripherals();
	}
}
