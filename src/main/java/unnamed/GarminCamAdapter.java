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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GarminCamAdapter extends ExternalCameraController implements DeviceListener {
   
   /**
    * Non-null only between setEnabled(true) and setEnabled(false). While it is set, another
    * setEnabled(true) does not start a second discovery.
    */
   private GarminDeviceDiscovery discovery;
   /**
    * Holds the first device from the latest non-empty discovery report, with "hostname" and
    * "model" keys. It stays null until such a report arrives, and an empty report does not clear
    * it.
    */
   private Map deviceInfo;
   /**
    * Package-visible. Holds the last URL received in a streaming reply and is left unchanged when
    * that reply is empty.
    */
   String liveStreamUrl;
   

   //=============================================================================================
   // ExternalCameraController overrides
   //=============================================================================================
   
   @Override
   public void setEnabled(boolean enable) {
      
      Tracing.TRACE(20, (short)0, "call to GarminCamAdapter::externalSatelliteMadeAvailable (newAvailable: " + enable + ")");
      
         // Disabling stops browsing and drops the discovery object, so the next enable starts a
         // fresh one whose device list is empty.
         if (enable) {
         
            if (discovery == null) {
               discovery = new GarminDeviceDiscovery(context);
               // Registers this adapter as the listener, so results arrive in onDevicesChanged.
               discovery.discover(this, context);
            }
            
         }
         else {
            
            if (discovery != null) {
               discovery.stopDiscovery();
               discovery = null;
            }
            
         }

      Tracing.TRACE(20, (short)1, "GarminCamAdapter::externalSatelliteMadeAvailable () returns");
      
   }

   //=============================================================================================
   // DeviceListener interface
   //=============================================================================================
   
   @Override
   public void onDevicesChanged(Vector devices) {
      
      // A null or empty list leaves deviceInfo as it was, so the last known camera keeps its
      // hostname and description.
      if (devices != null && devices.size() > 0) {
         
         // Each device is listed only when trace class 20 is enabled, which avoids the loop
         // otherwise.
         if (Tracing.isClassEnabled(20)) {
            
            Iterator i = devices.iterator();
            while (i.hasNext()) {
               Map deviceInfo = (Map) i.next();
               Tracing.TRACE(20, (short)4, "Garmin device discovered: " + deviceInfo.toString());
            }
            
         }

         // show the info of the first discovered Garmin device
         deviceInfo = (Map) devices.get(0);
         // Once a device is known, the satellite, when it is the adapter-based kind, is asked to
         // recheck reachability under the new hostname that getName now returns.
         MultiCamExternalSatellite multiCamExternalSatellite = MultiCamExternalSatellite.getInstance(context);
         if (multiCamExternalSatellite instanceof MultiCamExternalAdapterSatellite)
            ((MultiCamExternalAdapterSatellite)multiCamExternalSatellite).updateReachabilityToNewHostname();
         
      }
      else {
         Tracing.TRACE(20, (short)4, "no Garmin devices discovered...");
      }

   }
   
   @Override
   public String getDescription() {
      // Before any discovery this returns the localized generic label; afterwards it returns the
      // model with a prefix, e.g. model X gives "Garmin X".
      return deviceInfo != null ? "Garmin " + (String) deviceInfo.get("model") : StringUtils.LOCSTR(R.string.ls_Garmin_Cam);
   }
   
   @Override
   public String getName() {
      // createCommand uses this hostname to build the request URL, and a null value makes it skip
      // the request.
      return deviceInfo != null ? (String) deviceInfo.get("hostname") : null;
   }

   @Override
   public Bitmap getThumbnail(MultiCamExternalSatellite.ThumbnailState thumbnailState) {
   
      Bitmap thumbnail = null;
   
      // Alternating states blink between a coloured image and the plain one: recording alternates
      // red and plain, and available alternates green and plain. Solid on is red, solid off is
      // plain, and any other state yields null.
      switch (thumbnailState) {
         case ThumbnailRecordingLightRecordingAlternatingOn:
            thumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.garminredthumbnail);
            break;
         case ThumbnailRecordingLightAvailableAlternatingOn:
            thumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.garmingreenthumbnail);
            break;
         case ThumbnailRecordingLightRecordingAlternatingOff:
         case ThumbnailRecordingLightAvailableAlternatingOff:
            thumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.garminthumbnail);
            break;
         case ThumbnailRecordingLightSolidOff:
            thumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.garminthumbnail);
            break;
         case ThumbnailRecordingLightSolidOn:
            thumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.garminredthumbnail);
            break;
         default:
            thumbnail = null;
            break;
      }
   
      return thumbnail;
      
   }
   
   
   //=============================================================================================
   // camera commands
   //=============================================================================================
   
   private static Map commands;
   
   public GarminCamAdapter(Context context) {
      
      super(context);
      
      // The static table is rebuilt with the same entries on each construction. A capacity of 20
      // covers the 15 entries.
      commands = new HashMap(20);
      
      // "NOOP" marks commands that need no request, for which createCommand returns null quietly.
      // "NULL" marks a command with no implementation, for which createCommand logs an error.
      // Every other value is a JSON body posted to /virb.
      commands.put(CameraCommand.TurnCameraOnCommand, "NOOP");
      commands.put(CameraCommand.TurnCameraOffCommand, "NOOP");
      commands.put(CameraCommand.StartRecordingCommand, "{ \"command\":\"startRecording\" }");
      commands.put(CameraCommand.StopRecordingCommand, "{ \"command\":\"stopRecording\" }");
      commands.put(CameraCommand.TurnStreamingOnCommand, "{ \"command\":\"livePreview\",\"streamType\":\"rtp\" }");
      commands.put(CameraCommand.TurnStreamingOffCommand, "NOOP");
      commands.put(CameraCommand.RetrieveStatusCommand, "{ \"command\":\"status\" }");
      commands.put(CameraCommand.SetDateTimeCommand, "NOOP");
      commands.put(CameraCommand.SetVideoModeCommand, "NOOP");
      // Master and PiP presets differ in resolution (1920x1080 against 1280x720) and in field of
      // view (zoom against wide).
      commands.put(CameraCommand.SetMasterPresetCommand, "{ \"command\":\"updateFeature\",\"feature\":\"videoModeRes\",\"value\":\"1920x1080\" }");
      commands.put(CameraCommand.SetPiPPresetCommand, "{ \"command\":\"updateFeature\",\"feature\":\"videoModeRes\",\"value\":\"1280x720\" }");
      commands.put(CameraCommand.SetMasterPresetAngleCommand, "{ \"command\":\"updateFeature\",\"feature\":\"fieldOfView\",\"value\":\"zoom\" }");
      commands.put(CameraCommand.SetPiPPresetAngleCommand, "{ \"command\":\"updateFeature\",\"feature\":\"fieldOfView\",\"value\":\"wide\" }");
      commands.put(CameraCommand.GetStorageInformationCommand, "NULL");
      commands.put(CameraCommand.GetMediaListCommand, "{ \"command\":\"mediaList\" }");

   }

   @Override
   public HttpRequest createCommand(CameraCommand cameraCommand) {

      Tracing.TRACE(20, (short) 0, "call to GarminCamAdapter::urlRequestForCommand (command: " + cameraCommand + ")");
      // No hostname means no device has been discovered yet, so no request is built and null is
      // returned.
      String hostName = (String) getName();
      HttpRequest request=null;
   
      if (hostName != null) {
         
         String requestJson = (String) commands.get(cameraCommand);
         Tracing.TRACE(20, (short)4, "requestJson: " + requestJson);
         // A command missing from the table is treated like "NULL" and is reported through the
         // else branch.
         if (requestJson != null && !requestJson.equals("NULL")) {
            
            // "NOOP" passes through with request still null, so callers get null for commands the
            // camera does not need.
            if (!requestJson.equals("NOOP")) {
               
               try {
                  request = new HttpRequest("http://" + hostName + "/virb");
                  request.setPostData("application/json", requestJson);
               }
               catch(MalformedURLException ex) {
                  ex.printStackTrace();
                  Tracing.TRACEE(20, (short)4, "...failed: " + ex.getMessage());
               }
                  catch(NullPointerException ex) {
                     ex.printStackTrace();
                     Tracing.TRACEE(20, (short)4, "...failed: " + ex.getMessage());
                  }
               
            }

         }
         else {

            Log.e("ERROR", "implementation missing for Garmin cam command " + cameraCommand);
            Tracing.TRACEE(20, (short)4, "implementation missing for Garmin cam command");
         
         }
         
      }
      else
         Tracing.TRACE(20, (short)4, "skipping url request creation - no hostname so far");

      Tracing.TRACE(20, (short)1, "GarminCamAdapter::urlRequestForCommand () returns " + request);
   
      return request;
      
   }

   @Override
   public boolean handleData(byte[] data, CameraCommand command, MultiCamExternalAdapterSatellite satellite, Object parameter) {
      
      // The superclass result is the starting value, and this method only raises it to true on a
      // status change.
      boolean handled = super.handleData(data, command, satellite, parameter);
   
      if (data != null) {
         
         try {
            // The whole reply must parse as a JSON object. If it does not, the outer catch prints
            // the trace and the superclass result is returned.
            String dataString = new String(data, 0, data.length, Charset.forName("UTF-8"));
            JSONObject response = new JSONObject(dataString);
            switch (command) {

               case RetrieveStatusCommand:

                  // Any parsable status reply shows the camera is reachable, so the satellite is
                  // switched to connected. handled becomes true only on that transition.
                  if (satellite.getStatus() != MultiCamExternalSatellite.ExternalCamStatus.ExternalCamConnected) {
                     satellite.setStatus(MultiCamExternalSatellite.ExternalCamStatus.ExternalCamConnected);
                     handled = true;
                  }

                  SampleInfo info = satellite.getCameraStatus();
                  info.active = false;
                  // The battery level is rounded to a whole number, e.g. 87.6 becomes 88. A
                  // missing field gives NaN from optDouble, and Math.round turns that into 0.
                  info.code = (short) (int) Math.round(response.optDouble("batteryLevel"));
                  // The remaining recording time is divided by 60 and the remainder is dropped,
                  // e.g. 3725 gives 62. A missing field counts as 0.
                  info.offset = response.optInt("recordingTimeRemaining") / 60;

                  String recordingStatus = response.optString("status");
                  // optString returns an empty string when status is absent, and that sets enabled
                  // to false.
                  if (recordingStatus != null) {
                     // Both "record" and "stillRecording" count as recording.
                     info.enabled = recordingStatus.equals("record") || recordingStatus.equals("stillRecording");
                  }

                  info.size = 0;

                  // The light follows the recording flag computed just above.
                  if (info.enabled)
                     satellite.showRecordingLight();
                  else
                     satellite.showAvailableLight();
                  break;
               case TurnStreamingOnCommand:
                  // An empty object keeps the previous URL. A non-empty reply without "url" makes
                  // getString throw, and the outer catch handles it.
                  if (response.length() > 0) {
                     liveStreamUrl = response.getString("url");
                     Tracing.TRACE(20, (short) 4, "live stream url received from Garmin Cam: " + liveStreamUrl);
                  }
                  break;

               case GetMediaListCommand:
                  if (response.length() > 0) {

                     Tracing.TRACE(20, (short) 4, "received media list...");

                     // collect Garmin cam recordings into the caller's recordings vector
                     Vector recordings = (Vector) parameter;

                     try {
                        JSONArray mediaArray = response.getJSONArray("media");
                        // Only items of type "video" are kept. Each becomes a map with url and
                        // size, plus seconds when the date is positive.
                        for (int i = 0; i < mediaArray.length(); i++) {
                           JSONObject mediaInfo = mediaArray.getJSONObject(i);
                           String mediaType = mediaInfo.getString("type");
                           if (mediaType.equals("video")) {
                              String url = mediaInfo.getString("url");
                              long seconds = mediaInfo.getLong("date");
                              long size = mediaInfo.getLong("fileSize");
                              Tracing.TRACE(20, (short) 4, "video file found: " + url);
                              Map recording = new HashMap();
                              recording.put("url", url);
                              if (seconds > 0)
                                 recording.put("seconds", seconds + 2082844800);
                              recording.put("size", size);
                              recordings.add(recording);
                           }
                        }
                     }
                     catch (JSONException ex) {
                        Tracing.TRACE(20, (short) 4, "received an illformed reply: " + ex.getLocalizedMessage());
                     }
                     catch (NumberFormatException ex) {
                        Tracing.TRACE(20, (short) 4, "received an illformed reply: " + ex.getLocalizedMessage());
                     }
                  }
                  else
                     Tracing.TRACEE(20, (short) 4, "received an illformed reply");
                  break;
               default:
                  break;
            }
         }
         catch(JSONException ex) {
            ex.printStackTrace();
         }

      }
      
      return handled;
      
   }
   
   @Override
   public boolean isSupported() {
      return true;
   }
   
   @Override
   public boolean isBusy() {
      // Reports busy in every state.
      return true;
   }
}
