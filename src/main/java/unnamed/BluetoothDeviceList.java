package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.sensors.WifiSensor;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * The list to collect and handle Bluetooth devices, persisted in the app preferences
 */
public class BluetoothDeviceList
{
	private String prefKeyPrefix;	/* prefix for preference keys to read from */
	private WifiSensor wifiSensor;
	/**
	 * Order matters: position i is stored under prefKey(i).
	 */
	private Vector devices;

	/**
	 * Set up a new list of Bluetooth devices
	 * @param prefKeyPrefix the prefix used in the preference keys, which are built as "k" + prefix + index
	 * @param wifiSensor the WiFi sensor scheduled to be notified for device collection
	 */
	public BluetoothDeviceList(String prefKeyPrefix, WifiSensor wifiSensor)
	{
		this.prefKeyPrefix = prefKeyPrefix;
		this.wifiSensor = wifiSensor;

		this.loadDevices();
	}

	/**
	 * Add a device, if it is not in the list already
	 * @param device the device to add
	 * @return true if the device was added, or false if it was in the list already
	 */
	public boolean addDevice(BluetoothDevice device)
	{
		boolean isFound = false;
		Iterator it = devices.iterator();
		// Duplicates are detected with BluetoothDevice.equals, which compares addresses.
		while (!isFound && it.hasNext())
		{
			BluetoothDevice d = (BluetoothDevice)it.next();
			isFound = d.equals(device);
		}
		if (!isFound)
		{
			devices.add(device);
			// The whole list is rewritten on every change, so preference indexes always match list
			// positions.
			this.saveDevices();
		}
		return !isFound;
	}

	/**
	 * Remove a device from the device list
	 * @param idx the index (in the list) of the device to remove
	 * @return the device that was removed, or null if the index is out of range
	 */
	public BluetoothDevice removeDevice(int idx)
	{
		BluetoothDevice device = null;
		if (idx >= 0 && idx < devices.size())
		{
			device = (BluetoothDevice)devices.remove(idx);
			this.saveDevices();
		}
		return device;
	}

	/** Return the device name for an index, or the name for no device if the index is beyond the list
	 * @param idx device index
	 * @return associated device name
	 */
	public String getDeviceName(int idx)
	{
		// Any index at or beyond the list size yields the name for no device.
		return (idx < devices.size() ? DeviceNameHelper.getDeviceName((BluetoothDevice)devices.get(idx)) : DeviceNameHelper.getDeviceName(null));
	}


	/* MANAGE DEVICES IN PREFERENCES */

	private String prefKey(int idx)
	{
		// For example, prefix "BT" and index 2 give the key "kBT2".
		return "k" + prefKeyPrefix + idx;
	}

	/** Read in devices from the preferences */
	private void loadDevices()
	{
		BluetoothAdapter btA = BluetoothAdapter.getDefaultAdapter();
		devices = new Vector(5);
		if (btA != null)
		{
			Set btDevices = btA.getBondedDevices();

			String deviceAddr;
			int idx = 0;
			// Loading stops at the first missing or empty key. A stored address that is no longer
			// bonded is skipped and drops out of the list on the next save.
			while ((deviceAddr = PoorMansPalmOS.PrefGetAppStringPreference(this.prefKey(idx))) != null && deviceAddr.length() > 0)
			{
				Iterator it = btDevices.iterator();
				while (it.hasNext())
				{
					BluetoothDevice btDevice = (BluetoothDevice)it.next();
					if (btDevice.getAddress().equals(deviceAddr))
					{
						devices.add(btDevice);
						// Only loaded devices are registered with the WiFi sensor here. addDevice
						// does not register them.
						this.wifiSensor.addSensorMode(btDevice.getAddress(), null, Sensors.NetworkType.NetworkBT);
						break;
					}
				}
				++idx;
			}
		}
	}

	/** Write out current device list to the preferences */
	private void saveDevices()
	{
		int idx = 0;
		Iterator it = devices.iterator();
		while (it.hasNext())
		{
			BluetoothDevice d = (BluetoothDevice)it.next();
			PoorMansPalmOS.PrefSetAppStringPreference(this.prefKey(idx++), d.getAddress());
		}
		// Removing the key after the last entry ends the sequence for loadDevices. For example,
		// with three stored devices and one removed, keys 0 and 1 are rewritten and key 2 is
		// removed.
		PoorMansPalmOS.PrefRemoveAppPreference(this.prefKey(idx));
	}

}
