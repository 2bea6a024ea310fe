/*
 * Finds cameras on the local network. startServiceDiscovery browses DNS-SD through NsdManager for
 * the _garmin-virb._tcp service type and resolves each match to a hostname. requestDeviceInfo then
 * asks that host for its device info over HTTP on a background thread. The reply is handled on the
 * main thread, where updateDevices merges it into the devices Vector keyed by hostname and passes
 * the whole list, or null when it is empty, to the registered DeviceListener. discover must run
 * before any result arrives, because it stores the listener that updateDevices calls;
 * stopDiscovery ends browsing.
 */
package unnamed;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.media.externalcam.MultiCamExternalAdapterSatellite;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GarminDeviceDiscovery {
   
   /**
    * Set by discover. updateDevices calls it without a null check.
    */
   private DeviceListener listener;
   /**
    * Holds maps with "hostname" and "model" keys. It is null rather than empty, so listeners
    * receive null when no camera remains.
    */
   private Vector devices;
   /**
    * Non-null while browsing is active. Each stop or failure path clears it, so a later
    * startServiceDiscovery can begin again.
    */
   private NsdManager nsdManager;
   private NsdManager.DiscoveryListener discoveryListener;
   /**
    * The service whose resolve is pending. Resolve callbacks for other service names are ignored,
    * and a newly found service replaces this one.
    */
   private NsdServiceInfo resolvingService;

   
   ///////////////////////////////////////////////////////////////////////////////////////////////
   // private methods
   ///////////////////////////////////////////////////////////////////////////////////////////////
   
   private void updateDevices(Map deviceInfo) {

      // don't even bother adding ipcams that do not reply to Garmin ipcams specific commands
      boolean model = deviceInfo.get("model") != null;
      // A map with no model is never added, but below it still removes any older entry for the
      // same hostname. E.g. with [h1, h2] stored, a reply for h1 without a model leaves [h2].
      if (model && devices == null)
         devices = new Vector();
      
      if (devices != null) {
         Iterator i = devices.iterator();
         while (i.hasNext()) {
            Map existingDevice = (Map) i.next();
            // Hostname is the key, so at most one entry per host is kept and the newer map
            // replaces the older.
            if (((String) existingDevice.get("hostname")).equals(deviceInfo.get("hostname"))) {
               // Breaking straight after the removal means the iterator is not used again after
               // the change, which would throw ConcurrentModificationException.
               devices.remove(existingDevice);
               break;
            }
         }
      }
      
      if (model && deviceInfo != null)
         devices.add(deviceInfo);
      
      // An emptied list is reset to null, so the next map with a model creates a fresh Vector.
      if (devices != null && devices.size() == 0)
         devices = null;
      
      Tracing.TRACE(20, (short)4, "devices updated to " + devices);
   
      // Called after every merge, even when nothing changed, with the shared Vector itself.
      listener.onDevicesChanged(devices);

   }

   /**
    * The resolve callback calls this with the resolved hostname. It returns at once and leaves the
    * network work to a new thread.
    */
   private void requestDeviceInfo(final String hostname) {

      Tracing.TRACE(20, (short)4, "creating device info request");
   
      HttpRequest request = null;
      
      try {
         request = new HttpRequest("http://" + hostname + "/virb");
         // Uses the same /virb endpoint as the camera commands, asking for deviceInfo.
         request.setPostData("application/json", "{ \"command\":\"deviceInfo\" }");
      }
      catch(MalformedURLException ex) {
         ex.printStackTrace();
         Tracing.TRACEE(20, (short)4, "...failed: " + ex.getMessage());
      }
      catch(NullPointerException ex) {
         ex.printStackTrace();
         Tracing.TRACEE(20, (short)4, "...failed: " + ex.getMessage());
      }
      
      if (request != null) {
         
         final HttpRequest httpRequest = request;
         // The blocking read runs off the main thread, and an IOException becomes null data.
         new Thread(new Runnable() {
            @Override
            public void run() {
               Tracing.TRACE(20, (short)4, "requesting device info: " + httpRequest);
               byte[] data;
               try {
                  data = MultiCamExternalAdapterSatellite.readUrlResponse(httpRequest);
               }
               catch (IOException ex) {
                  ex.printStackTrace();
                  data = null;
               }
               
               final byte[] datain = data;
               // Parsing and updateDevices run on the main thread, so changes to the device list
               // from this path happen there.
               MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {
                  @Override
                  public void execute() {
                     
                     boolean success = datain != null;
                     Tracing.TRACE(20, (short)4, "disconnecting request " + httpRequest);
                     
                     // The connection is closed before parsing, on success and failure alike.
                     httpRequest.disconnect();
                     
                     if (success) {
                        String string = new String(datain, 0, datain.length, Charset.forName("UTF-8"));
                        try {
                           JSONObject response = new JSONObject(string);
                           Tracing.TRACE(20, (short)4, "device info received: " + response);
                           Map deviceInfo = new HashMap();
                           deviceInfo.put("hostname", hostname);
                           // A result of 0 or less marks the host as no camera, so the map holds
                           // only the hostname and updateDevices removes that host. getInt throws
                           // when result is missing, which goes to the catch and leaves the list
                           // untouched.
                           boolean validDevice = response.getInt("result") > 0;
                           if (validDevice) {
                              
                              JSONArray deviceInfoArray = response.getJSONArray("deviceInfo");
                              if (deviceInfoArray != null) {
                                 // Each string in the array overwrites model, so the last one
                                 // wins, e.g. ["A","B"] stores "B".
                                 for (int j = 0; j < deviceInfoArray.length(); j++) {
                                    String model = deviceInfoArray.getString(j);
                                    deviceInfo.put("model", model);
                                 }
                              }
                              
                           }
                              
                           updateDevices(deviceInfo);
                              
                        }
                        catch(JSONException ex) {
                           // A malformed reply is only traced, and the listener is not called.
                           Tracing.TRACE(20, (short)4, "received invalid reply: " + string);
                        }
                     }
   
                     else
                        Tracing.TRACEE(20, (short)4, "error occured retrieving device info");
   
                  }
               });

            }
         }).start();
         
      }

   }
   
   private boolean startServiceDiscovery(Context context) {

      Tracing.TRACE(20, (short)0, "call to GarminDeviceDiscovery::searchForService (.)");
      
      // A non-null manager means browsing is already active, so repeated calls do nothing.
      if (nsdManager == null) {
         
         nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
         discoveryListener = new NsdManager.DiscoveryListener() {
            
            @Override
            public void onDiscoveryStarted(String serviceType) {
               Tracing.TRACE(20, (short)4, "DiscoveryListener: service discovery started");
            }
            
            @Override
            public void onServiceFound(NsdServiceInfo service) {
               
               Tracing.TRACE(20, (short)4, "DiscoveryListener: service " + service + " discovered");
               // Service types are matched by prefix, so a reported type with extra trailing
               // characters still passes.
               if (service.getServiceType().startsWith("_garmin-virb._tcp")) {
                  
                  // Only the latest found service is tracked, and the name checks in the callbacks
                  // ignore results for an earlier one.
                  resolvingService = service;
                  
                  NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {
                     
                     @Override
                     public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        // A failure for a service that is no longer pending leaves the current
                        // pending resolve alone.
                        if (resolvingService != null && serviceInfo.getServiceName().equals(resolvingService.getServiceName())) {
                           Tracing.TRACEE(20, (short)4, "DiscoveryListener: resolve failed with error " + errorCode);
                           resolvingService = null;
                        }
                     }
                     
                     @Override
                     public void onServiceResolved(NsdServiceInfo serviceInfo) {

                        if (serviceInfo != null && resolvingService != null && serviceInfo.getServiceName().equals(resolvingService.getServiceName())) {

                           Tracing.TRACE(20, (short)4, "DiscoveryListener: resolve found service info " + serviceInfo);
                        
                           // The resolved address's host name becomes the key for the HTTP request
                           // and for the devices list.
                           String hostname = serviceInfo.getHost().getHostName();
                           Tracing.TRACE(20, (short)4, "DiscoveryListener: found service IP " + hostname);

                           // Cleared before the request so that a later service can be resolved.
                           resolvingService = null;
                           requestDeviceInfo(hostname);
                        
                        }
                        
                     }
                     
                  };
                  
                  Tracing.TRACE(20, (short)4, "DiscoveryListener: starting to resolve service address...");
                  
                  // Skipped when browsing was stopped in the meantime and the manager cleared.
                  if (nsdManager != null)
                     nsdManager.resolveService(service, resolveListener);
                  
               }
               else
                  Tracing.TRACE(20, (short)4, "DiscoveryListener: unknown service type " + service.getServiceType());
               
            }
            
            @Override
            public void onServiceLost(NsdServiceInfo service) {
               Tracing.TRACEE(20, (short)4, "DiscoveryListener: service " + service + " lost");
            }
            
            @Override
            public void onDiscoveryStopped(String serviceType) {
               Tracing.TRACE(20, (short)4, "DiscoveryListener: discovery stopped for service type " + serviceType);
               // Clearing the manager lets a later startServiceDiscovery begin a new browse.
               nsdManager = null;
            }
            
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
               Tracing.TRACEE(20, (short)4, "DiscoveryListener: discovery failed with error code " + errorCode);
               nsdManager = null;
            }
            
            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
               Tracing.TRACEE(20, (short)4, "DiscoveryListener: discovery failed with error code " + errorCode);
               // Stopping is retried once before the manager is dropped, so the next start does
               // not find it still set.
               if (nsdManager != null)
                  nsdManager.stopServiceDiscovery(this);
               nsdManager = null;
            }
            
         };
         
         Tracing.TRACE(20, (short)4, "DiscoveryListener: started Garmin service discovery...");
         // Browsing runs asynchronously, and results arrive through discoveryListener.
         nsdManager.discoverServices("_garmin-virb._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener);

      }
      
      Tracing.TRACE(20, (short)1, "GarminDeviceDiscovery::searchForService () returns " + false);

      // Returns false on every path, including when browsing was started.
      return false;
      
   }
   
   ///////////////////////////////////////////////////////////////////////////////////////////////
   // package-private methods
   ///////////////////////////////////////////////////////////////////////////////////////////////
   
   GarminDeviceDiscovery(Context anyContext) {
   }
   
   void discover(DeviceListener listener, Context context) {
      
      Tracing.TRACE(20, (short)0, "call to GarminDeviceDiscovery::discover (., .)");
      this.listener = listener;
      
      // Known devices are reported straight back instead of browsing again. Browsing starts only
      // when no device is known.
      if (devices == null || devices.size() == 0) {
         if (startServiceDiscovery(context))
            Tracing.TRACE(20, (short)4, "discovery started!");
      }
      else {
         Tracing.TRACE(20, (short)4, "ignored, reporting back existing devices");
         if (this.listener !=null)
            this.listener.onDevicesChanged(devices);
      }
      
      Tracing.TRACE(20, (short)1, "GarminDeviceDiscovery::discover () returns");

   }
   
   void stopDiscovery() {
      // The listener and the devices list stay as they are, so a later discover on this object can
      // report cached devices or browse again.
      if (nsdManager != null) {
         nsdManager.stopServiceDiscovery(discoveryListener);
         nsdManager = null;
      }
   }

   
}
