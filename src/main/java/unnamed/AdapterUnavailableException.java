package unnamed;

import android.os.DeadObjectException;

/**
 * Thrown when the device has no Bluetooth adapter; callers treat it as a dead Bluetooth service.
 */
public class AdapterUnavailableException extends DeadObjectException
{
	public AdapterUnavailableException ()
	{
		super ("no Bluetooth adapter on this device");
	}
}
