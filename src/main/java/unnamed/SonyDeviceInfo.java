/*
 * Holds one discovered device: its friendly name, its version and a map from service name to full
 * endpoint URL, from which the hostname is derived.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class SonyDeviceInfo {
    String friendlyName;
    String version;
    private Map serviceUrls;

    /**
     * Stores the base URL plus a slash plus the service name, so base with camera becomes
     * base/camera; a repeated name replaces the earlier URL.
     */
    void addService(String serviceName, String url) {
        if (serviceUrls == null)
            serviceUrls = new HashMap(20);
        serviceUrls.put(serviceName, url + "/" + serviceName);
    }

    public String getServiceUrl(String serviceName) {
        return serviceUrls != null ? (String) serviceUrls.get(serviceName) : null;
    }

    /**
     * Host of whichever stored URL the HashMap yields first, which has no defined order; null when
     * there are no services.
     */
    public String getHostname() {
        return (serviceUrls != null) && (serviceUrls.size() > 0) ? (UrlUtils.getHost((String) serviceUrls.values().toArray()[0])) : null;
    }

    @Override
    public String toString() {
        String servicesString = "none";
        if (serviceUrls != null) {
            servicesString = serviceUrls.keySet().toString();
        }

        return super.toString() + "; friendlyName = \"" + friendlyName + "\"; version = " + version + "; hostname = " + getHostname() + "; services = " + servicesString;
    }

    /**
     * Device with three services on one base URL, which discovery hands to the listener when it
     * receives the fake marker.
     */
    public static SonyDeviceInfo createFakeDevice() {
        SonyDeviceInfo device = new SonyDeviceInfo();

        device.friendlyName = "Cam";
        device.version = "1.0";

        device.addService("guide", "http://10.0.0.1:10000/sony");
        device.addService("accessControl", "http://10.0.0.1:10000/sony");
        device.addService("camera", "http://10.0.0.1:10000/sony");

        return device;
    }
}
