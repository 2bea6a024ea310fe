/*
 * Drives HERO4 and later cameras over HTTP with the same request-and-reply flow as the HERO3
 * class, but its URLs carry no Wi-Fi password. getCommandUrls builds the command-to-URL table
 * lazily, and createCommand reads the table only through it, so a subclass changes commands by
 * overriding that method. handleData parses JSON status replies into the camera's shared
 * SampleInfo, then sets the status and light. Building a SetDateTimeCommand request records the
 * time it sends in cameraDateTime.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.obrivik.gpslibrary.palmos.DateTimeType;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.laptimer.media.externalcam.MultiCamExternalAdapterSatellite;

import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MultiCamExternalSatellite.ExternalCamStatus;

public class GoProHero4Camera extends GoProSatelliteBase {

    private Map commandUrls;

    public GoProHero4Camera (Context c) {
        super(c);
    }

    /**
     * Built on the first call and reused afterwards. "NULL" marks a command that createCommand
     * logs and returns null for. "NOOP" makes it return null without logging.
     */
    protected Map getCommandUrls() {
        if (commandUrls == null) {
            commandUrls = new HashMap(20);

            commandUrls.put(ExternalCameraController.CameraCommand.TurnCameraOnCommand, "NOOP");
            commandUrls.put(ExternalCameraController.CameraCommand.TurnCameraOffCommand, "NOOP");

            commandUrls.put(ExternalCameraController.CameraCommand.StartRecordingCommand, "http://GOPROADDRESS/gp/gpControl/command/shutter?p=1");

            commandUrls.put(ExternalCameraController.CameraCommand.StopRecordingCommand, "http://GOPROADDRESS/gp/gpControl/command/shutter?p=0");

            commandUrls.put(ExternalCameraController.CameraCommand.TurnStreamingOnCommand, "http://GOPROADDRESS/gp/gpExec?p1=gpStreamA9&c1=restart");
            commandUrls.put(ExternalCameraController.CameraCommand.TurnStreamingOffCommand, "NOOP");

            commandUrls.put(ExternalCameraController.CameraCommand.RetrieveStatusCommand, "http://GOPROADDRESS/gp/gpControl/status");

            commandUrls.put(ExternalCameraController.CameraCommand.SetDateTimeCommand, "http://GOPROADDRESS/gp/gpControl/command/setup/date_time?p=");

            commandUrls.put(ExternalCameraController.CameraCommand.SetVideoModeCommand, "http://GOPROADDRESS/gp/gpControl/command/sub_mode?mode=0&sub_mode=0");

            commandUrls.put(ExternalCameraController.CameraCommand.SetMasterPresetCommand, "http://GOPROADDRESS/gp/gpControl/setting/2/9");
            commandUrls.put(ExternalCameraController.CameraCommand.SetPiPPresetCommand, "http://GOPROADDRESS/gp/gpControl/setting/2/12");

            commandUrls.put(ExternalCameraController.CameraCommand.SetMasterPresetAngleCommand, "http://GOPROADDRESS/gp/gpControl/setting/4/1");
            commandUrls.put(ExternalCameraController.CameraCommand.SetPiPPresetAngleCommand, "http://GOPROADDRESS/gp/gpControl/setting/4/0");

            commandUrls.put(ExternalCameraController.CameraCommand.GetStorageInformationCommand, "NULL");
            commandUrls.put(ExternalCameraController.CameraCommand.GetMediaListCommand, "http://GOPROADDRESS/gp/gpMediaList");
        }

        return commandUrls;
    }

    @Override
    public HttpRequest createCommand(ExternalCameraController.CameraCommand command) {
        HttpRequest request = null;

        // The table is read through the overridable method rather than the field, so a subclass's
        // table replaces this one.
        Map commandUrls = getCommandUrls();

        String url = (String)commandUrls.get(command);

        // A missing or "NULL" entry is logged and yields a null request.
        if ((url != null)  &&  (!url.equals("NULL"))) {
            if (!url.equals("NOOP")) {

                // substitute parameters...
                url = url.replace("GOPROADDRESS", this.getName());

                switch (command) {
                    case SetDateTimeCommand:
                        // The time sent is one second ahead of now. It is encoded as six
                        // percent-escaped hex bytes with the year as an offset from 2000, so hour
                        // 14 becomes %0E.
                        cameraDateTime = DateTimeType.fromSeconds(PoorMansPalmOS.TimGetSeconds() + 1L);
                        url += String.format(Locale.ENGLISH, "%%%02X", cameraDateTime.year - 2000);
                        url += String.format(Locale.ENGLISH, "%%%02X", cameraDateTime.month);
                        url += String.format(Locale.ENGLISH, "%%%02X", cameraDateTime.day);
                        url += String.format(Locale.ENGLISH, "%%%02X", cameraDateTime.hour);
                        url += String.format(Locale.ENGLISH, "%%%02X", cameraDateTime.minute);
                        url += String.format(Locale.ENGLISH, "%%%02X", cameraDateTime.second);
                        break;
                }
            }

            if (!url.equals("NOOP")) {
                try {
                    request = new HttpRequest(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            Log.e("ERROR", "implementation missing for HERO4 cam command " + command);
        }

        return request;
    }

    /**
     * Holds the time encoded into the last SetDateTimeCommand URL. It is null until such a request
     * is built.
     */
    private DateTimeType cameraDateTime;

    @Override
    public boolean handleData(byte[] data, ExternalCameraController.CameraCommand forCommand, MultiCamExternalAdapterSatellite camera, Object extra) {
        boolean changed = super.handleData(data, forCommand, camera, extra);

        switch (forCommand) {

            case RetrieveStatusCommand:
                // An absent or empty reply sets the BacPac-available status, and the light changes
                // only if the camera is idle.
                if ((data == null)  ||  (data.length <= 0)) {
                    if (camera.getStatus() != ExternalCamStatus.ExternalCamBacPacAvailable) {
                        camera.setStatus(ExternalCamStatus.ExternalCamBacPacAvailable);
                        changed = true;
                    }
                    camera.showAvailableLightIfIdle();
                }
                else {
                    try {
                        String utf8 = new String(data, Charset.forName("UTF-8"));
                        // The reply must be UTF-8 JSON with a "status" object. If parsing or that
                        // lookup fails, the JSONException is printed, and both the status and the
                        // light stay as they were.
                        JSONObject status = new JSONObject(utf8).getJSONObject("status");

                        if (camera.getStatus() != ExternalCamStatus.ExternalCamConnected) {
                            camera.setStatus(ExternalCamStatus.ExternalCamConnected);
                            changed = true;
                        }

                        SampleInfo smp = camera.getCameraStatus(); // just reuse one instance here...
                        // Status values are read as strings and then parsed. Field 2 is scaled by
                        // 100/3 and rounded, so "1" gives 33 and "3" gives 100.
                        smp.code = (short) Math.round(Integer.valueOf(status.getString("2")) * 100.0d / 3.0d);
                        // If a later field is missing, the values already written stay in the
                        // shared SampleInfo. A non-numeric value throws NumberFormatException,
                        // which the JSONException handler does not catch.
                        smp.offset = Integer.valueOf(status.getString("35"));
                        smp.enabled = Integer.valueOf(status.getString("10")) > 0;
                        smp.active = Integer.valueOf(status.getString("32")) > 0;
                        smp.size = Integer.valueOf(status.getString("39"));

                        // The light follows field 10, as stored in enabled.
                        if (smp.enabled) {
                            camera.showRecordingLight();
                        }
                        else {
                            camera.showAvailableLight();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }

        return changed;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isBusy() {
        return true;
    }

    @Override
    public String getDescription() {
        return "GoPro HERO4";
    }
}
