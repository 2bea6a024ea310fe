package unnamed;

import android.hardware.usb.UsbDevice;

/**
 * Thrown when a USB device cannot be opened, usually because the app has no permission for it yet;
 * the caller asks for that permission on device.
 */
public class DeviceOpenException extends Exception
{
	public final UsbDevice device;

	public DeviceOpenException (UsbDevice device)
	{
		super ("cannot open USB device " + (device != null ? device.getDeviceName () : null));
		this.device = device;
	}
}
