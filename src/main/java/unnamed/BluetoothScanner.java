package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth scanner, responsible for scanning and passing devices. It may filter devices by service UUIDs as well.
 */
public class BluetoothScanner
{
	/**
	 * Which scanner a listener uses depends on whether getServiceUuids() returns null. Every
	 * lookup below repeats that test, so a listener must keep returning null, or keep returning
	 * non-null, from start to stop.
	 */
	public interface ScanListener
	{
		UUID[] getServiceUuids();	// if null, then all Bluetooth devices are found
		void onDeviceFound(BluetoothDevice device, byte[] btAdvertisementData);
		String getName();
	}

	/* STATIC INTERFACE FOR REGISTRATION TO BLUETOOTH SCANNER */

	private static BluetoothScanner pooledScanner;	// global pooling scanner shared by all listeners without UUID filtering
	/**
	 * Raw map from listener to its own scanner, keyed by the listener's equals/hashCode. It is
	 * created on first use and set back to null once empty.
	 */
	private static Map scannersByListener;		// The scanner may be specific to a listener, if that listener defines special UUID filtering requirements

	/**
	 * Enable a scan listener.
	 * @param listener the listener receiving discovered devices.
	 * @param context the Android calling context
	 */
	public static void startListener(final ScanListener listener, Context context)
	{
		if (Tracing.isClassEnabled(34))
		{
			Tracing.TRACE(34, 0, "call to BluetoothScanner::startListener (listener: " + listener.getName() + ", .)");
		}

		// Listeners without a filter share one pooled scanner. Listeners with a filter each get a
		// scanner of their own.
		if (listener.getServiceUuids() == null)
		{
			if (pooledScanner == null)
			{
				try
				{
					// The constructor registers the listener and starts scanning at once. If there
					// is no adapter, pooledScanner stays null, the listener is not registered, and
					// the next call tries again.
					pooledScanner = new BluetoothScanner(listener, context);
					if (Tracing.isClassEnabled(34))
					{
						Tracing.TRACE(34, 4, "created pooling Bluetooth scanner");
					}
				}
				catch (RuntimeException e)
				{
					// known scanner is null (BluetoothAdapter failed to be retrieved)
					if (Tracing.isClassEnabled(34))
					{
						Tracing.TRACE(34, 4, "failed retrieving a Bluetooth adapter...");
					}
				}
			}
			else
			{
				pooledScanner.addListener(listener);
				if (Tracing.isClassEnabled(34))
				{
					Tracing.TRACE(34, 4, "added to pooling Bluetooth scanner");
				}
			}
		}
		else
		{
			if (scannersByListener == null)
			{
				scannersByListener = new HashMap();
			}

			// A listener that is already mapped keeps its existing scanner, and that scan is
			// neither restarted nor reconfigured.
			if (!scannersByListener.containsKey(listener))
			{
				// Unlike the pooled branch, a missing adapter here lets the RuntimeException reach
				// the caller, and nothing is put in the map.
				scannersByListener.put(listener, new BluetoothScanner(listener, context));
				if (Tracing.isClassEnabled(34))
				{
					Tracing.TRACE(34, 4, "added a new Bluetooth scanner for specific services filter");
				}
			}
			else
			{
				if (Tracing.isClassEnabled(34))
				{
					Tracing.TRACE(34, 4, "Bluetooth scanner for specific services filter exists already");
				}
			}
		}

		if (Tracing.isClassEnabled(34))
		{
			Tracing.TRACE(34, 1, "BluetoothScanner::startListener () returns");
		}
	}

	/** Disable special scan listener
	 * @param listener the listener to stop delivering discovered devices to
	 * @param traceStatus the Trace status indicating the reason why the listener is removed
	 */
	public static void stopListener(final ScanListener listener, String traceStatus)
	{
		if (Tracing.isClassEnabled(34))
		{
			Tracing.TRACE(34, 0, "call to BluetoothScanner::stopListener (listener: " + listener.getName() + ", traceStatus: " + traceStatus + ")");
		}

		if (listener.getServiceUuids() == null)
		{
			if (pooledScanner != null)
			{
				pooledScanner.removeListener(listener, traceStatus);
				// removeListener has already stopped the scan when this count reaches zero, so
				// only the reference is dropped here. The next startListener builds a new scanner.
				if (pooledScanner.listenerCount() == 0)
				{
					pooledScanner = null;
					if (Tracing.isClassEnabled(34))
					{
						Tracing.TRACE(34, 4, "last listener stopped, removing pooled Bluetooth scanner");
					}
				}
				else
				{
					if (Tracing.isClassEnabled(34))
					{
						Tracing.TRACE(34, 4, "listener removed from pooled Bluetooth scanner");
					}
				}
			}
		}
		else
		{
			if (scannersByListener != null)
			{
				BluetoothScanner btScanner = (BluetoothScanner)scannersByListener.get(listener);
				if (btScanner != null)
				{
					// A dedicated scanner has exactly one listener, so this removal always stops
					// its scan before the map entry goes.
					btScanner.removeListener(listener, traceStatus);
					scannersByListener.remove(listener);
					if (Tracing.isClassEnabled(34))
					{
						Tracing.TRACE(34, 4, "Bluetooth scanner for specific services filter removed");
					}
				}
				else
				{
					if (Tracing.isClassEnabled(34))
					{
						Tracing.TRACEW(34, 4, "no matching Bluetooth scanner for specific services filter found");
					}
				}
				// The map is cleared to null when empty so that the null checks elsewhere can
				// stand for "no dedicated scanners".
				if (scannersByListener.size() == 0)
				{
					scannersByListener = null;
					if (Tracing.isClassEnabled(34))
					{
						Tracing.TRACE(34, 4, "last Bluetooth scanner stopped, removed scanner set");
					}
				}
			}
			else
			{
				if (Tracing.isClassEnabled(34))
				{
					Tracing.TRACEW(34, 4, "no matching Bluetooth scanner found");
				}
			}
		}

		if (Tracing.isClassEnabled(34))
		{
			Tracing.TRACE(34, 1, "BluetoothScanner::stopListener () returns");
		}
	}

	/**
	 * Check if the listener is registered already
	 * @return true, if the listener is already registered and listening
	 */
	public static boolean isListening(final ScanListener listener)
	{
		BluetoothScanner btScanner;
		if (listener.getServiceUuids() == null)
		{
			btScanner = pooledScanner;
		}
		else
		{
			btScanner = (scannersByListener != null ? (BluetoothScanner)scannersByListener.get(listener) : null);
		}

		return (btScanner != null ? btScanner.containsListener(listener) : false);
	}

	/**
	 * Check if the listener has a scan active currently.
	 * @return true if the listener scans already
	 */
	public static boolean isScanning(final ScanListener listener)
	{
		BluetoothScanner btScanner = null;
		if (listener.getServiceUuids() == null)
		{
			// The pooled scanner may exist for other listeners, so membership must be checked. A
			// map hit already implies membership.
			if (pooledScanner != null && pooledScanner.containsListener(listener))
			{
				btScanner = pooledScanner;
			}
		}
		else if (scannersByListener != null)
		{
			btScanner = (BluetoothScanner)scannersByListener.get(listener);
		}
		return (btScanner != null ? btScanner.isScanActive() : false);
	}

	/**
	 * Restart a scan for a specific listener
	 * @param listener the listener expecting to have a scan around
	 */
	static public void restartScanning(final ScanListener listener)
	{
		if (Tracing.isClassEnabled(34))
		{
			Tracing.TRACE(34, 0, "call to BluetoothScanner::restart (listener: " + listener.getName() + ")");
		}

		// The listener must have been started first. The scanner is looked up and used without a
		// registration check.
		BluetoothScanner btScanner;
		if (listener.getServiceUuids() == null)
		{
			btScanner = pooledScanner;
		}
		else
		{
			btScanner = (BluetoothScanner)scannersByListener.get(listener);
		}

		// A scan reported as failed has scanning cleared, so this starts it again. A running scan
		// is left untouched.
		if (!btScanner.isScanActive())
		{
			btScanner.beginScan();
		}

		if (Tracing.isClassEnabled(34))
		{
			Tracing.TRACE(34, 1, "BluetoothScanner::restart () returns");
		}
	}

	/**
	 * Set up a new scanner with a first listener registered
	 * @param listener first listener for the scanner
	 * @param context calling Android context
	 * @throws RuntimeException if there is no Bluetooth adapter
	 */
	private BluetoothScanner(final ScanListener listener, Context context)
	{
		if (Tracing.isClassEnabled(34) && !Tracing.isClassEnabled(44))
		{
			Tracing.TRACE(34, 0, "call to BluetoothScanner::BluetoothScanner (., .)");
		}

		// The listener set must be filled before beginScan, which takes its service filter from
		// the first listener.
		this.listeners = new HashSet();
		this.listeners.add(listener);

		this.bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		if (this.bluetoothAdapter == null)
		{
			throw new RuntimeException("Bluetooth adapter could not be retrieved!");
		}

		// Starting from false keeps the start paths from calling stopScan on a scan that never
		// began.
		this.scanning = false;
		if (Tracing.isClassEnabled(34))
		{
			Tracing.TRACE(34, 4, "initializing centralManagerScanning with false.");
		}

		if (Tracing.isClassEnabled(34))
		{
			Tracing.TRACE(34, 4, "BluetoothAdapter retrieved...");
		}

		this.beginScan();

		if (Tracing.isClassEnabled(34) && !Tracing.isClassEnabled(44))
		{
			Tracing.TRACE(34, 1, "BluetoothScanner::BluetoothScanner () returns");
		}
	}

	/**
	 * Add a listener to scan
	 * @param listener the new listener expecting discovered devices
	 */
	private void addListener(final ScanListener listener)
	{
		if (Tracing.isClassEnabled(34))
		{
			Tracing.TRACE(34, 4, "BluetoothScanner::addListener (listener: " + listener.getName() + ")");
		}
		// The Set ignores a listener added twice. A scan that stopped or failed earlier is begun
		// again for the new listener.
		listeners.add(listener);
		if (!isScanActive())
		{
			if (Tracing.isClassEnabled(34))
			{
				Tracing.TRACE(34, 4, "not scanning currently, restarting...");
			}
			beginScan();
		}
	}

	/**
	 * Remove a scan listener
	 * @param listener the listener to stop from delivering discovered devices to
	 * @param traceStatus Trace status indicating the reason for removing the scan listener
	 */
	private void removeListener(final ScanListener listener, String traceStatus)
	{
		if (Tracing.isClassEnabled(34))
		{
			Tracing.TRACE(34, 4, "BluetoothScanner::removeListener (listener: " + listener.getName() + ", traceStatus: " + traceStatus + ")");
		}
		listeners.remove(listener);
		// The scanner object survives with no scan running. The static side drops it.
		if (listeners.size() == 0)
		{
			if (Tracing.isClassEnabled(34))
			{
				Tracing.TRACE(34, 4, "last listener removed, stopping scan...");
			}
			stopScan3("BluetoothScanner disabled because none is listening any more; latest status: " + traceStatus);
		}
		else
		{
			if (Tracing.isClassEnabled(34))
			{
				Tracing.TRACE(34, 4, listener.getName() + " stopped scan " + traceStatus + ", " + getLogName() + " continued...");
			}
		}
	}

	/**
	 * Check if the scan contains a listener.
	 * @return true, if the listener is already registered
	 */
	private boolean containsListener(final ScanListener listener)
	{
		return listeners.contains(listener);
	}

	/**
	 * Return number of listeners registered with this scanner
	 */
	private int listenerCount()
	{
		return (listeners != null ? listeners.size() : 0);
	}

	/* INSTANCE SCANNER CORE */
	private BluetoothAdapter bluetoothAdapter;		// The Bluetooth adapter
	/**
	 * Package-visible so the anonymous callback and the main-thread delivery task can read them.
	 */
	Set listeners;						// The set of listeners expecting to receive devices
	private ScanCallback scanCallback = null;		// The lazily initialized new-style Bluetooth device scan callback
	boolean scanning;					// State flag if scanner is scanning already

	final String getLogName()
	{
		return (this == pooledScanner ? "BluetoothScanner[pooled]" : "BluetoothScanner");
	}

	/** The scan listener for new-style (BLE 4.0+) Bluetooth interface */
	private ScanCallback getScanCallback()
	{
		// Created once and reused so that stopScan receives the same callback instance that
		// startScan was given. Android matches scans by that instance.
		if (scanCallback == null)
		{
			scanCallback = new ScanCallback()
			{
				// Devices whose delivery is pending. Further results for the same device are
				// dropped until that delivery runs. It is touched from the scan callback thread
				// and the main thread, hence the locking.
				Set queuedDevices = new HashSet();

				@Override
				public void onScanFailed(int errorCode)
				{
					if (Tracing.isClassEnabled(34))
					{
						Tracing.TRACEE(34, 4, "scan for BT LE devices failed: " + errorCode + ", centralManagerScanning set to false.");
					}
					// Clearing the flag lets addListener and restartScanning start a new scan.
					scanning = false;
				}

				private void processScanResult(final ScanResult result)
				{
					final BluetoothDevice device = result.getDevice();
					String deviceName = DeviceNameHelper.getDeviceName(device);
					if (Tracing.isClassEnabled(34))
					{
						Tracing.TRACE(34, 4, getLogName() + "::processScanResult called with device " + device.getAddress() + " (" + deviceName + ")");
					}

					boolean enqueue;
					// Check and add happen under one lock so two results for the same device
					// cannot both be queued.
					synchronized (this.queuedDevices)
					{
						if (this.queuedDevices.contains(device))
						{
							enqueue = false;
							if (Tracing.isClassEnabled(34))
							{
								Tracing.TRACE(34, 4, "device skipped, it is in discover queue already...");
							}
						}
						else
						{
							enqueue = true;
							this.queuedDevices.add(device);
						}
					}

					if (enqueue)
					{
						// Deliver the device to all listeners after a short delay
						MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
							@Override
							public void execute() {
								synchronized (queuedDevices) {
									// The device is removed before delivery, so the next result
									// for it can be queued again.
									queuedDevices.remove(device);
								}

								// Deliveries go to a copy, so a listener may start or stop
								// listeners inside onDeviceFound without disturbing this
								// iteration.
								Set listenersCopy = new HashSet(listeners);
								Iterator it = listenersCopy.iterator();
								while (it.hasNext())
								{
									ScanListener listener = (ScanListener) it.next();

									// Listeners get the advertisement of the first result that
									// queued the device. Results dropped while it waited are not
									// merged in.
									listener.onDeviceFound(device, result.getScanRecord().getBytes());
								}
							}
						}, 10);
					}
				}

				@Override
				public void onScanResult(final int callbackType, final ScanResult result)
				{
					if (Tracing.isClassEnabled(34))
					{
						Tracing.TRACE(34, 0, "call to " + getLogName() + "::onScanResult (.)");
					}

					this.processScanResult(result);

					if (Tracing.isClassEnabled(34))
					{
						Tracing.TRACE(34, 1, getLogName() + "::onScanResult () returns");
					}
				}

				@Override
					public void onBatchScanResults(final List results)
					{
						if (Tracing.isClassEnabled(34))
						{
							Tracing.TRACE(34, 0, "call to " + getLogName() + "::onBatchScanResults (result: " + results.size() + " devices)");
						}

						if (results != null)
						{
							Iterator it = results.iterator();
							while (it.hasNext())
							{
								ScanResult sr = (ScanResult)it.next();
								this.processScanResult(sr);
							}
						}

						if (Tracing.isClassEnabled(34))
						{
							Tracing.TRACE(34, 1, getLogName() + "::onBatchScanResults () returns");
						}
					}
			};
		}
		return scanCallback;
	}

	/**
	 * Check whether the BTLE scanner is scanning.
	 * @return true when the scanner is scanning.
	 */
	private boolean isScanActive()
	{
		return (this.scanning && this.bluetoothAdapter != null);
	}

	private void stopScan3(String logText)
	{
		// Does nothing when not scanning. getBluetoothLeScanner() returns null while Bluetooth is
		// off, and then only the flag is cleared.
		if (scanning && bluetoothAdapter != null)
		{
			scanning = false;
			if (bluetoothAdapter.getBluetoothLeScanner() != null) {
				bluetoothAdapter.getBluetoothLeScanner().stopScan(getScanCallback());
			}
			if (Tracing.isClassEnabled(34))
			{
				Tracing.TRACE(34, 4, getLogName() + " stopped scan " + logText + ", set centralManagerScanning to false...");
			}
		}
	}

	/**
	 * Return preference setting for the Bluetooth scan mode
	 * @return associated BLE scan mode
	 */
	static private int getScanMode()
	{
		// Without the preference the mode is 0, which is ScanSettings.SCAN_MODE_LOW_POWER. A
		// stored value is passed on unchecked.
		int scanMode = 0;
		if (PoorMansPalmOS.PrefHasAppPreference("kBTLESensorsScanMode"))
		{
			scanMode = PoorMansPalmOS.PrefGetAppIntPreference("kBTLESensorsScanMode");
		}
		return scanMode;
	}

	private void startFilteredScan(UUID[] services)
	{
		if (Tracing.isClassEnabled(34))
		{
			Tracing.TRACE(34, 0, "call to " + getLogName() + "::startScanning (services: .)");
		}

		// Kill any pending scan
		if (scanning)
		{
			if (Tracing.isClassEnabled(34))
			{
				Tracing.TRACE(34, 4, "stopping existing scan");
			}
			// The same callback instance is reused below. Android rejects a second startScan with
			// a callback that is still registered, so the old scan has to end first.
			bluetoothAdapter.getBluetoothLeScanner().stopScan(getScanCallback());
		}

		// Build filter list with SDK 21 and later interface
		final ScanSettings settings = new ScanSettings.Builder().setScanMode(getScanMode()).build();
		List<ScanFilter> filters = new ArrayList<>();

		// Using SDK 21 and above interface
		if (Tracing.isClassEnabled(34))
		{
			Tracing.TRACE(34, 4, "using SDK21 and later interface filtering to " + services.length + " service(s)");
		}

		// One filter per service UUID. Android reports a device if any filter matches.
		for (UUID service : services) {
			ScanFilter filter = new ScanFilter.Builder()
				.setServiceUuid(new ParcelUuid(service)).build();
			filters.add(filter);
		}

		// Start new scan
		BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
		scanning = (leScanner != null);
		if (scanning)
		{
			leScanner.startScan(filters, settings, getScanCallback());
		}
		if (Tracing.isClassEnabled(34))
		{
			Tracing.TRACE(34, 4, "started scan: " + scanning);
		}

		if (Tracing.isClassEnabled(34))
		{
			Tracing.TRACE(34, 1, getLogName() + "::startScanning () returns");
		}
	}

	private void startUnfilteredScan()
	{
		if (Tracing.isClassEnabled(34))
		{
			Tracing.TRACE(34, 0, "call to " + getLogName() + "::startScanning ()");
		}

		// Kill any pending scan
		if (scanning)
		{
			if (Tracing.isClassEnabled(34))
			{
				Tracing.TRACE(34, 4, "stopping existing scan");
			}
			bluetoothAdapter.getBluetoothLeScanner().stopScan(getScanCallback());
		}

		if (Tracing.isClassEnabled(34))
		{
			Tracing.TRACE(34, 4, "using SDK21 and later interface without filtering to services");
		}

		final ScanSettings.Builder settings = new ScanSettings.Builder().setScanMode(getScanMode());
		// A null filter list reports every advertising device.
		BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
		scanning = (leScanner != null);
		if (scanning)
		{
			leScanner.startScan(null /* unfiltered */, settings.build(), getScanCallback());
		}

		if (Tracing.isClassEnabled(34))
		{
			Tracing.TRACE(34, 4, "started scan: " + scanning);
		}

		if (Tracing.isClassEnabled(34))
		{
			Tracing.TRACE(34, 1, getLogName() + "::startScanning () returns");
		}
	}

	/**
	 * Conduct a scan with the related Bluetooth interfaces
	 */
	private void beginScan()
	{
		if (Tracing.isClassEnabled(34))
		{
			Tracing.TRACE(34, 0, "call to " + getLogName() + "::checkAvailability ()");
		}

		UUID[] services = null;
		// Only the first listener's UUIDs count. Dedicated scanners hold a single listener, and
		// pooled listeners all return null, so the first one stands for all.
		Iterator it = listeners.iterator();
		if (it.hasNext())
		{
			ScanListener listener = (ScanListener)it.next();
			services = listener.getServiceUuids();
		}

		if (Tracing.isClassEnabled(34))
		{
			Tracing.TRACE(34, 4, "starting scan...");
		}
		if (services != null)
		{
			if (Tracing.isClassEnabled(34))
			{
				Tracing.TRACE(34, 4, "... using service filtering");
			}
			startFilteredScan(services);
		}
		else
		{
			if (Tracing.isClassEnabled(34))
			{
				Tracing.TRACE(34, 4, "... using nil wildcard / no service filtering");
			}
			startUnfilteredScan();
		}

		if (Tracing.isClassEnabled(34))
		{
			Tracing.TRACE(34, 1, getLogName() + "::checkAvailability () returns");
		}
	}
}
