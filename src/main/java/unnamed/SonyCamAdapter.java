/*
 * Drives a networked camera over JSON-RPC for the external-camera layer. The constructor builds
 * three tables that map each CameraCommand to a service name, an API method name and a request
 * body, and createCommand turns these into a POST request to the URL that the discovered device
 * lists for that service. Replies come back through handleData. A status reply refreshes the list
 * of supported methods that later createCommand calls check, and updates the SampleInfo and the
 * light. A streaming reply records the live view URL. setEnabled starts or stops a device
 * discovery whose callback, onDevicesFound, supplies the device that every request needs.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.media.externalcam.MultiCamExternalAdapterSatellite;
import com.obrivik.tripmaster.R;

import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SonyCamAdapter extends ExternalCameraController implements SonyDeviceDiscovery.DiscoveryListener {
    /**
     * API method names the camera listed in its last status reply; null until the first such
     * reply, and createCommand treats null as every method being allowed.
     */
    private Vector methodsAvailable;
    /**
     * Limits the API-name trace to once per discovery start; setEnabled resets it when it creates
     * a new discovery.
     */
    private boolean apiNamesLogged = false;
    /**
     * Service name per command, used by createCommand to pick the device's service URL:
     * SetDateTime goes to system, GetMediaList to avContent and the rest to camera.
     */
    private Map serviceNames = new HashMap(20);
    /**
     * API method name per command, checked against methodsAvailable before a request is built.
     */
    private Map methodNames;
    /**
     * JSON body per command; a body of NOOP makes createCommand return null for that command.
     */
    private Map requestBodies;
    /**
     * Live view URL the camera returned in reply to TurnStreamingOnCommand.
     */
    private String liveStreamUrl;
    private SonyDeviceDiscovery discovery;
    /**
     * First device from the latest non-empty discovery report; while it is null, createCommand
     * returns null for every command.
     */
    private SonyDeviceInfo device;

    /**
     * Keeps the first device of a non-empty list and tells the shared satellite, when it is the
     * adapter kind, to refresh reachability for the new hostname; a null or empty list only logs
     * and leaves the previous device in place.
     */
    @Override
    public void onDevicesFound(Vector devices) {
        if ((devices != null) && (devices.size() > 0)) {
            // The list is walked only when trace class 20 is on, so other devices cost nothing
            // otherwise.
            if (Tracing.isClassEnabled(20)) {
                Iterator iterator = devices.iterator();

                while (iterator.hasNext()) {
                    Tracing.TRACE(20, 4, "Sony device discovered: " + ((SonyDeviceInfo) iterator.next()).toString());
                }
            }

            device = (SonyDeviceInfo) devices.get(0);
            MultiCamExternalSatellite satellite = MultiCamExternalSatellite.getInstance(context);
            if (satellite instanceof MultiCamExternalAdapterSatellite) {
                ((MultiCamExternalAdapterSatellite) satellite).updateReachabilityToNewHostname();
            }
        } else {
            Tracing.TRACE(20, 4, "no Sony devices discovered...");
        }
    }

    /**
     * Hostname taken from one of the device's service URLs, or null before any device is known.
     */
    @Override
    public String getName() {
        return device != null ? device.getHostname() : null;
    }

    /**
     * Uses a localized generic name until a device has been found.
     */
    @Override
    public String getDescription() {
        return (device != null) ? ("Sony " + device.friendlyName) : StringUtils.LOCSTR(R.string.ls_Sony_Cam);
    }

    /**
     * The two recording-on states get the red thumbnail and the other listed states the plain one;
     * any state not listed returns null.
     */
    @Override
    public Bitmap getThumbnail(MultiCamExternalSatellite.ThumbnailState forState) {
        Bitmap result = null;
        switch (forState) {
            case ThumbnailRecordingLightSolidOn:
            case ThumbnailRecordingLightRecordingAlternatingOn:
                result = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.sonyredthumbnail);
                break;
            case ThumbnailRecordingLightSolidOff:
            case ThumbnailRecordingLightAvailableAlternatingOn:
            case ThumbnailRecordingLightAvailableAlternatingOff:
            case ThumbnailRecordingLightRecordingAlternatingOff:
                result = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.sonythumbnail);
                break;
        }

        return result;
    }

    /**
     * Fills the three lookup tables keyed by CameraCommand; a command that has no entry in
     * requestBodies makes createCommand log a missing implementation and return null.
     */
    public SonyCamAdapter(Context context) {
        super(context);
        serviceNames.put(CameraCommand.TurnCameraOnCommand, "NOOP");
        serviceNames.put(CameraCommand.TurnCameraOnCommand, "camera");
        serviceNames.put(CameraCommand.TurnCameraOffCommand, "camera");
        serviceNames.put(CameraCommand.StartRecordingCommand, "camera");
        serviceNames.put(CameraCommand.StopRecordingCommand, "camera");
        serviceNames.put(CameraCommand.TurnStreamingOnCommand, "camera");
        serviceNames.put(CameraCommand.TurnStreamingOffCommand, "camera");
        serviceNames.put(CameraCommand.RetrieveStatusCommand, "camera");
        serviceNames.put(CameraCommand.SetDateTimeCommand, "system");
        serviceNames.put(CameraCommand.SetVideoModeCommand, "camera");
        serviceNames.put(CameraCommand.SetMasterPresetCommand, "camera");
        serviceNames.put(CameraCommand.SetPiPPresetCommand, "camera");
        serviceNames.put(CameraCommand.SetMasterPresetAngleCommand, "camera");
        serviceNames.put(CameraCommand.SetPiPPresetAngleCommand, "camera");
        serviceNames.put(CameraCommand.GetStorageInformationCommand, "camera");
        serviceNames.put(CameraCommand.GetMediaListCommand, "avContent");
        methodNames = new HashMap(20);
        methodNames.put(CameraCommand.TurnCameraOnCommand, "startRecMode");
        methodNames.put(CameraCommand.TurnCameraOffCommand, "stopRecMode");
        methodNames.put(CameraCommand.StartRecordingCommand, "startMovieRec");
        methodNames.put(CameraCommand.StopRecordingCommand, "stopMovieRec");
        methodNames.put(CameraCommand.TurnStreamingOnCommand, "startLiveview");
        methodNames.put(CameraCommand.TurnStreamingOffCommand, "stopLiveview");
        methodNames.put(CameraCommand.RetrieveStatusCommand, "getEvent");
        methodNames.put(CameraCommand.SetDateTimeCommand, "setCurrentTime");
        methodNames.put(CameraCommand.SetVideoModeCommand, "setShootMode");
        // Each preset pair shares a method name and differs only in its parameter (HQ vs STD, 120
        // vs 170).
        methodNames.put(CameraCommand.SetMasterPresetCommand, "setMovieQuality");
        methodNames.put(CameraCommand.SetPiPPresetCommand, "setMovieQuality");
        methodNames.put(CameraCommand.SetMasterPresetAngleCommand, "setViewAngle");
        methodNames.put(CameraCommand.SetPiPPresetAngleCommand, "setViewAngle");
        methodNames.put(CameraCommand.GetStorageInformationCommand, "getStorageInformation");
        methodNames.put(CameraCommand.GetMediaListCommand, "getContentList");
        // JSON-RPC request bodies; upper-case placeholders are filled in when the request is built
        requestBodies = new HashMap(20);
        requestBodies.put(CameraCommand.TurnCameraOnCommand, "{ \"method\":\"startRecMode\",\"params\":[],\"version\":\"1.0\",\"id\":1 }");
        requestBodies.put(CameraCommand.TurnCameraOffCommand, "{ \"method\":\"stopRecMode\",\"params\":[],\"version\":\"1.0\",\"id\":1 }");
        requestBodies.put(CameraCommand.StartRecordingCommand, "{ \"method\":\"startMovieRec\",\"params\":[],\"version\":\"1.0\",\"id\":1 }");
        requestBodies.put(CameraCommand.StopRecordingCommand, "{ \"method\":\"stopMovieRec\",\"params\":[],\"version\":\"1.0\",\"id\":1 }");
        requestBodies.put(CameraCommand.TurnStreamingOnCommand, "{ \"method\":\"startLiveview\",\"params\":[],\"version\":\"1.0\",\"id\":1 }");
        requestBodies.put(CameraCommand.TurnStreamingOffCommand, "{ \"method\":\"stopLiveview\",\"params\":[],\"version\":\"1.0\",\"id\":1 }");
        // The result array of this getEvent reply is what handleData decodes for
        // RetrieveStatusCommand.
        requestBodies.put(CameraCommand.RetrieveStatusCommand, "{ \"method\":\"getEvent\",\"params\":[false],\"version\":\"1.0\",\"id\":1 }");
        // The two offset placeholders sit outside quotes because they are replaced by bare
        // integers.
        requestBodies.put(CameraCommand.SetDateTimeCommand, "{ \"method\":\"setCurrentTime\",\"params\":[{\"dateTime\":\"DATETIME\",\"timeZoneOffsetMinute\":TIMEZONEMINUTESOFFSET,\"dstOffsetMinute\":DSTMINZESOFFSET}],\"version\":\"1.0\",\"id\":1 }");
        requestBodies.put(CameraCommand.SetVideoModeCommand, "{ \"method\":\"setShootMode\",\"params\":[\"movie\"],\"version\":\"1.0\",\"id\":1 }");
        requestBodies.put(CameraCommand.SetMasterPresetCommand, "{ \"method\":\"setMovieQuality\",\"params\":[\"HQ\"],\"version\":\"1.0\",\"id\":1 }");
        requestBodies.put(CameraCommand.SetPiPPresetCommand, "{ \"method\":\"setMovieQuality\",\"params\":[\"STD\"],\"version\":\"1.0\",\"id\":1 }");
        requestBodies.put(CameraCommand.SetMasterPresetAngleCommand, "{ \"method\":\"setViewAngle\",\"params\":[120],\"version\":\"1.0\",\"id\":1 }");
        requestBodies.put(CameraCommand.SetPiPPresetAngleCommand, "{ \"method\":\"setViewAngle\",\"params\":[170],\"version\":\"1.0\",\"id\":1 }");
        requestBodies.put(CameraCommand.GetStorageInformationCommand, "{ \"method\":\"getStorageInformation\",\"params\":[],\"version\":\"1.0\",\"id\":1 }");
        // NOOP passes createCommand's first check but then yields no request, so this command
        // never reaches the camera.
        requestBodies.put(CameraCommand.GetMediaListCommand, "NOOP");
    }

    /**
     * Builds the POST request for one command. It returns null when the command has no body, no
     * device is known yet, the body is NOOP, the camera's last method list lacks the method, or
     * building the request throws.
     */
    @Override
    public HttpRequest createCommand(CameraCommand command) {
        Tracing.TRACE(20, 0, "call to SonyCamAdapter::urlRequestForCommand (command: " + command + ")");
        int dstOffset = 0;
        HttpRequest urlrq = null;
        // Looked up first, so an unmapped command is reported as a missing implementation whether
        // or not a device is known.
        String requestJSON = (String) requestBodies.get(command);
        Tracing.TRACE(20, 4, "requestJson: " + requestJSON);
        if ((requestJSON != null) && (!requestJSON.equals("NULL"))) {
            switch (command) {
                case SetDateTimeCommand:
                    // Current time in UTC with a literal Z suffix; Locale.US keeps the digits
                    // ASCII whatever the device locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                    Date now = new Date();
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String dateTime = sdf.format(now);
                    TimeZone tz = TimeZone.getDefault();
                    // DST savings are counted only while now is in daylight time, so outside it
                    // the camera receives 0 for DST.
                    if (tz.inDaylightTime(now)) {
                        dstOffset = tz.getDSTSavings() / 1000 / 60;
                    }
                    // getOffset already includes daylight time, so subtracting dstOffset leaves
                    // the standard offset. Example: a UTC+1 zone in summer has getOffset 7200000
                    // ms = 120 min and DST 60 min, giving timeZoneOffset 60 and dstOffset 60; in
                    // winter both come out as 60 and 0.
                    int timeZoneOffset = (tz.getOffset(now.getTime()) / 1000 / 60) - dstOffset;
                    requestJSON = requestJSON.replace("DATETIME", dateTime).replace("TIMEZONEMINUTESOFFSET", String.valueOf(timeZoneOffset)).replace("DSTMINZESOFFSET", String.valueOf(dstOffset));
                    break;
            }

            if (device != null) {
                // The service name picks which of the device's endpoints gets the request;
                // getServiceUrl returns null when the device advertised no such service.
                String serviceName = (String) serviceNames.get(command);
                String baseUrl = device.getServiceUrl(serviceName);
                Tracing.TRACE(20, 4, "url for service " + serviceName + " is " + baseUrl);
                if (!requestJSON.equals("NOOP")) {
                    String methodName = (String) methodNames.get(command);
                    // Before the first status reply there is no list, so the request is built
                    // anyway; after it, only methods the camera listed are sent.
                    if ((methodsAvailable == null) || (methodsAvailable.contains(methodName))) {
                        if (methodsAvailable == null) {
                            Tracing.TRACE(20, 4, "api method definitions not yet available, assume api method " + methodName + " is supported, creating urlRequest...");
                        } else {
                            Tracing.TRACE(20, 4, "api method " + methodName + " available, creating urlRequest...");
                        }

                        // Either exception leaves urlrq null, so the caller gets null rather than
                        // an exception.
                        try {
                            urlrq = new HttpRequest(baseUrl);
                            urlrq.setPostData("application/json", requestJSON);
                        } catch (MalformedURLException ex) {
                            ex.printStackTrace();
                            Tracing.TRACEE(20, 4, "...failed: " + ex.getMessage());
                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
                            Tracing.TRACEE(20, 4, "...failed: " + ex.getMessage());
                        }

                    } else {
                        Tracing.TRACE(20, 4, "api method " + methodName + " not included in methodsAvailable.");
                    }
                } else {
                    Tracing.TRACE(20, 4, "command defined as NOOP");
                }
            } else {
                Tracing.TRACE(20, 4, "no cam discovered, can't create url");
            }
        } else {
            Log.e("ERROR", "implementation missing for Sony cam command " + command);
            Tracing.TRACE(20, 4, "implementation missing for Sony cam command");
        }

        Tracing.TRACE(20, 1, "SonyCamAdapter::urlRequestForCommand () returns " + urlrq);
        return urlrq;
    }

    /**
     * Lets the superclass handle the bytes first, then decodes them as a UTF-8 JSON-RPC reply. It
     * returns true when the superclass did or when this method switched the camera status.
     */
    @Override
    public boolean handleData(byte[] data, CameraCommand forCommand, MultiCamExternalAdapterSatellite camDelegate, Object userInfo) {
        boolean isNew = super.handleData(data, forCommand, camDelegate, userInfo);
        if (data != null) {
            try {
                // Bytes that are not a JSON object throw JSONException, which the outer catch
                // absorbs, so the superclass result is returned unchanged.
                JSONObject jsonObject = new JSONObject(new String(data, 0, data.length, Charset.forName("UTF-8")));
                // optJSONArray returns null if "result" is missing. Each command handles that
                // below.
                JSONArray resultArray = jsonObject.optJSONArray("result");
                switch (forCommand) {
                    case RetrieveStatusCommand:
                        try {
                            // A result array means the camera answered; the status changes, and
                            // isNew becomes true, only on the first such reply after another
                            // status.
                            if (resultArray != null) {
                                if (camDelegate.getStatus() != MultiCamExternalSatellite.ExternalCamStatus.ExternalCamConnected) {
                                    camDelegate.setStatus(MultiCamExternalSatellite.ExternalCamStatus.ExternalCamConnected);
                                    isNew = true;
                                }

                                // event result: [0] supported API names, [1] camera status, [3] liveview status, [10] storage information
                                JSONArray apiNames = resultArray.getJSONObject(0).getJSONArray("names");
                                // The full list is traced once after each discovery start, or on
                                // every reply while trace class 44 is on.
                                if (Tracing.isClassEnabled(20) && (Tracing.isClassEnabled(44) || !apiNamesLogged)) {
                                    Tracing.TRACE(20, 2, "apiNames supported by cam:");

                                    for (int i = 0; i < apiNames.length(); i++) {
                                        Tracing.TRACE(20, 4, "apiName: " + apiNames.getString(i));
                                    }

                                    Tracing.TRACE(20, 3, "end of list");
                                    apiNamesLogged = true;
                                }

                                // The list is replaced rather than merged, so a method the camera
                                // stops listing is refused by createCommand from then on.
                                if (methodsAvailable != null) {
                                    methodsAvailable.removeAllElements();
                                } else {
                                    methodsAvailable = new Vector(apiNames.length());
                                }

                                for (int i = 0; i < apiNames.length(); i++) {
                                    methodsAvailable.add(apiNames.getString(i));
                                }

                                if (Tracing.isClassEnabled(20)) {
                                    Tracing.TRACE(20, 4, "methodsAvailable set to contain all apiNames");
                                }

                                // Any getJSONObject below that meets a missing or non-object entry
                                // throws into the inner catch, leaving the later fields and the
                                // light untouched.
                                SampleInfo sample = camDelegate.getCameraStatus();
                                // liveviewStatus is optional; without it, sample.active keeps its
                                // previous value.
                                if (resultArray.getJSONObject(3).has("liveviewStatus")) {
                                    sample.active = resultArray.getJSONObject(3).getBoolean("liveviewStatus");
                                }

                                sample.code = 100;
                                // optJSONArray gives null when entry 10 is absent or not an array,
                                // and the storage part is then skipped.
                                JSONArray recInfo = resultArray.optJSONArray(10);
                                if ((recInfo != null) && (recInfo.length() > 0)) {
                                    // recordableTime is taken as whole seconds left, with -1
                                    // stored as 0: "3600" gives offset 3600 and "-1" gives 0.
                                    // optString returns an empty string when the key is missing,
                                    // which leaves offset unchanged.
                                    String timeStr = recInfo.getJSONObject(0).optString("recordableTime");
                                    if (timeStr != null && !timeStr.isEmpty()) {
                                        int secondsLeft = Integer.valueOf(timeStr);
                                        if (secondsLeft == -1) {
                                            sample.offset = 0;
                                        } else {
                                            sample.offset = secondsLeft;
                                        }
                                    }
                                }

                                // A missing cameraStatus comes back as an empty string, so enabled
                                // becomes false. Any value starting with Movie sets enabled and so
                                // the recording light.
                                String camStatus = resultArray.getJSONObject(1).optString("cameraStatus");
                                if (camStatus != null) {
                                    sample.enabled = camStatus.startsWith("Movie");
                                }

                                sample.size = 0;

                                if (sample.enabled) {
                                    camDelegate.showRecordingLight();
                                } else {
                                    camDelegate.showAvailableLight();
                                }
                            } else {
                                // A reply with no result array, such as a JSON-RPC error reply,
                                // drops the status to available and shows the available light only
                                // if the delegate is idle.
                                if (camDelegate.getStatus() != MultiCamExternalSatellite.ExternalCamStatus.ExternalCamBacPacAvailable) {
                                    camDelegate.setStatus(MultiCamExternalSatellite.ExternalCamStatus.ExternalCamBacPacAvailable);
                                    isNew = true;
                                }
                                camDelegate.showAvailableLightIfIdle();
                            }
                        } catch (JSONException jse) {
                            jse.printStackTrace();
                        }
                        break;
                    case TurnStreamingOnCommand:
                        // The first result entry is kept as the live view URL; an empty result
                        // leaves the old URL in place.
                        if ((resultArray != null) && (resultArray.length() > 0)) {
                            liveStreamUrl = resultArray.getString(0);
                            Tracing.TRACE(20, 4, "live stream url received from Sony Cam: " + liveStreamUrl);
                        }
                        break;
                }
            } catch (JSONException jse) {
                jse.printStackTrace();
            }
        }

        return isNew;
    }

    /**
     * Enabling creates and starts one discovery and re-arms the one-time API-name trace; enabling
     * again while a discovery exists does nothing. Disabling stops the discovery and drops it so
     * the next enable starts afresh, while device keeps its last value.
     */
    @Override
    public void setEnabled(boolean newAvailable) {
        Tracing.TRACE(20, 0, "call to SonyCamAdapter::externalSatelliteMadeAvailable (newAvailable: " + newAvailable + ")");
        if (newAvailable) {
            if (discovery == null) {
                discovery = new SonyDeviceDiscovery(this.context);
                discovery.discover(this);
                apiNamesLogged = false;
            }
        } else if (discovery != null) {
            discovery.stop();
            discovery = null;
        }

        Tracing.TRACE(20, 1, "SonyCamAdapter::externalSatelliteMadeAvailable () returns");
    }
}
