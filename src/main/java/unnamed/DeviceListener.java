/*
 * Callback through which device discovery reports the current device list, possibly null.
 */
package unnamed;

import java.util.Vector;

interface DeviceListener {
   void onDevicesChanged(Vector devices);
}
