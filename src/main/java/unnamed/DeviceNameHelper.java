/*
 * Returns a Bluetooth device's name, falling back to the localized undefined string when the
 * device is null or its name is unavailable.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

public class DeviceNameHelper
{
    public static String getDeviceName (
        BluetoothDevice device)
    {
        String name = StringUtils.LOCSTR (R.string.ls_Undefined);
        if (device != null)
        {
            try
            {
                name = device.getName ();
            }
            catch (NullPointerException npe)
            {
                // name unavailable; the fallback below applies
            }
            finally
            {
                // Runs after success or a caught NullPointerException alike, replacing a null name
                // with the fallback.
                if (name == null)
                {
                    name = StringUtils.LOCSTR (R.string.ls_Undefined);
                }
            }
        }        
        return (name);
    }
}
