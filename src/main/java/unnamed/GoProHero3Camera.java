/*
 * Drives a HERO3-family camera over HTTP. The constructor fills a table that maps each command to
 * a URL template. createCommand turns a template into an HttpRequest by putting in the camera's
 * host name and Wi-Fi password. handleData reads the camera's binary replies to update the shared
 * status object and the indicator light. A SetDateTimeCommand request stores the time it sends in
 * cameraDateTime, and handleData later compares the camera's reply against it, so that request
 * must be built before its response is handled. Each command also shows a dialog once, until
 * onReset re-arms it.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.palmos.DateTimeType;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.media.externalcam.MultiCamExternalAdapterSatellite;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import unnamed.MultiCamExternalSatellite.CamUiListener;
import unnamed.MultiCamExternalSatellite.ExternalCamStatus;

public class GoProHero3Camera extends GoProSatelliteBase {
    /**
     * Maps a CameraCommand to a URL template. "NULL" marks a command with no request, and
     * createCommand logs it. "NOOP" marks one that yields no request without logging. GOPROADDRESS
     * and WIFIPASSWORD are placeholders that createCommand fills.
     */
    private Map commandUrls = new HashMap(20);

    @Override
    public String getDescription() {
        return "GoPro HERO3/3+";
    }

    /**
     * Holds the time last encoded into a SetDateTimeCommand URL. It stays null until createCommand
     * builds that request, and handleData reads it to check the camera's reply.
     */
    private DateTimeType cameraDateTime;

    public GoProHero3Camera (Context c) {
        super(c);

        // populate HERO3-specific command url map
        commandUrls.put(ExternalCameraController.CameraCommand.TurnCameraOnCommand, "NOOP");
        commandUrls.put(ExternalCameraController.CameraCommand.TurnCameraOnCommand, "http://GOPROADDRESS/bacpac/PW?t=WIFIPASSWORD&p=%01");

        commandUrls.put(ExternalCameraController.CameraCommand.TurnCameraOffCommand, "http://GOPROADDRESS/bacpac/PW?t=WIFIPASSWORD&p=%00");

        commandUrls.put(ExternalCameraController.CameraCommand.StartRecordingCommand, "http://GOPROADDRESS/bacpac/SH?t=WIFIPASSWORD&p=%01");
        commandUrls.put(ExternalCameraController.CameraCommand.StopRecordingCommand, "http://GOPROADDRESS/bacpac/SH?t=WIFIPASSWORD&p=%00");
        commandUrls.put(ExternalCameraController.CameraCommand.TurnStreamingOnCommand, "http://GOPROADDRESS/camera/PV?t=WIFIPASSWORD&p=%02");
        commandUrls.put(ExternalCameraController.CameraCommand.TurnStreamingOffCommand, "http://GOPROADDRESS/camera/PV?t=WIFIPASSWORD&p=%00");
        commandUrls.put(ExternalCameraController.CameraCommand.RetrieveStatusCommand, "http://GOPROADDRESS/camera/se?t=WIFIPASSWORD");
        // The date and time bytes are appended after this trailing p= by createCommand.
        commandUrls.put(ExternalCameraController.CameraCommand.SetDateTimeCommand, "http://GOPROADDRESS/camera/TM?t=WIFIPASSWORD&p=");
        commandUrls.put(ExternalCameraController.CameraCommand.SetVideoModeCommand, "http://GOPROADDRESS/camera/CM?t=WIFIPASSWORD&p=%00");
        commandUrls.put(ExternalCameraController.CameraCommand.SetMasterPresetCommand, "http://GOPROADDRESS/camera/VV?t=WIFIPASSWORD&p=%03");
        commandUrls.put(ExternalCameraController.CameraCommand.SetPiPPresetCommand, "http://GOPROADDRESS/camera/VV?t=WIFIPASSWORD&p=%01");
        commandUrls.put(ExternalCameraController.CameraCommand.SetMasterPresetAngleCommand, "http://GOPROADDRESS/camera/FV?t=WIFIPASSWORD&p=%01");
        commandUrls.put(ExternalCameraController.CameraCommand.SetPiPPresetAngleCommand, "http://GOPROADDRESS/camera/FV?t=WIFIPASSWORD&p=%00");

        commandUrls.put(ExternalCameraController.CameraCommand.GetStorageInformationCommand, "NULL");
        commandUrls.put(ExternalCameraController.CameraCommand.GetMediaListCommand, "http://GOPROADDRESS:8080/gp/gpMediaList");
    }

    /**
     * Returns the kGoProWifiPassword preference when one is stored, and falls back to the built-in
     * default only when the preference lookup returns null.
     */
    private String getWifiPassword() {
        String pwd = "goprohero";

        String pref = PoorMansPalmOS.PrefGetAppStringPreference("kGoProWifiPassword");
        if (pref != null) {
            pwd = pref;
        }
        return pwd;
    }

    private boolean dialogShown;

    /**
     * Shows dialog 9642 at most once per reset, so repeated commands do not re-open it until
     * onReset clears dialogShown.
     */
    private void showPasswordDialogOnce() {
        if (!dialogShown) {
            Dialog.show(9642, Defines.appName);
            dialogShown = true;
        }
    }

    @Override
    public void onCommand(ExternalCameraController.CameraCommand command) {
        // Runs the base command handling first, then the one-time dialog.
        super.onCommand(command);

        showPasswordDialogOnce();
    }

    @Override
    public void onReset() {
        super.onReset();
        // Re-arms the one-time dialog so the next command after a reset shows it again.
        dialogShown = false;
    }

    @Override
    public boolean isSupported() {
        // Supported when mock locations are allowed or when the kUseHERO3Downloads preference is
        // set.
        return Defines.allowsMockLocations || PoorMansPalmOS.PrefGetAppBooleanPreference("kUseHERO3Downloads");
    }

    @Override
    public boolean handleData(byte[] data, ExternalCameraController.CameraCommand forCommand, MultiCamExternalAdapterSatellite camera, Object extra) {
        // changed starts from the base result and is set to true here only when this method moves
        // the camera to a different status.
        boolean changed = super.handleData(data, forCommand, camera, extra);

        switch (forCommand) {

            case RetrieveStatusCommand:
                // A missing reply, or one shorter than 31 bytes (the highest index read below is
                // 29), counts as no usable status. The camera drops to BacPac-available, and the
                // light changes only if the camera is idle.
                if ((data == null)  ||  (data.length < 31)) {
                    if (camera.getStatus() != ExternalCamStatus.ExternalCamBacPacAvailable) {
                        camera.setStatus(ExternalCamStatus.ExternalCamBacPacAvailable);
                        changed = true;
                    }
                    camera.showAvailableLightIfIdle();
                }
                else {
                    if (camera.getStatus() != ExternalCamStatus.ExternalCamConnected) {
                        camera.setStatus(ExternalCamStatus.ExternalCamConnected);
                        changed = true;
                    }

                    // The fields are written into the camera's shared SampleInfo instance, so
                    // holders of that object see the new values without a new object being made.
                    SampleInfo info = camera.getCameraStatus(); // just reuse one instance here...
                    // The signed byte is widened as it is, so 0xFF becomes -1.
                    info.code = (short)data[19];
                    // Bytes 25 and 26 form a big-endian unsigned 16-bit value. For example, 0x01
                    // and 0x2C give 256 + 44 = 300. Masking with 0xFF stops sign extension for
                    // bytes at or above 0x80.
                    info.offset = ((data[25] & 0xFF) << 8) | (data[26] & 0xFF);
                    info.enabled = data[29] != 0;
                    // Only bit 0 of byte 18 is tested, so 0x03 and 0x01 both count as active.
                    info.active = (data[18] & 1) == 1;
                    int size = ((data[27] & 0xFF) << 8) | (data[28] & 0xFF);
                    info.size = size;

                    // The recording light follows the enabled flag, not the active flag.
                    if (info.enabled) {
                        camera.showRecordingLight();
                    }
                    else {
                        camera.showAvailableLight();
                    }
                }
                break;

            case SetDateTimeCommand:
                // Reply bytes 1 to 6 are each compared with the value that was sent. A mismatch is
                // only logged and does not touch changed. The signed byte is compared with an int
                // field, which agrees for values below 128.
                if ((data != null)  &&  (data.length >= 7)) {
                    if (data[1] != cameraDateTime.year - 2000) {
                        Log.e("ERROR", "problem with syncing goPro year");
                    }
                    if (data[2] != cameraDateTime.month) {
                        Log.e("ERROR", "problem with syncing goPro month");
                    }
                    if (data[3] != cameraDateTime.day) {
                        Log.e("ERROR", "problem with syncing goPro day");
                    }
                    if (data[4] != cameraDateTime.hour) {
                        Log.e("ERROR", "problem with syncing goPro hour");
                    }
                    if (data[5] != cameraDateTime.minute) {
                        Log.e("ERROR", "problem with syncing goPro minute");
                    }
                    if (data[6] != cameraDateTime.second) {
                        Log.e("ERROR", "problem with syncing goPro second");
                    }
                }
                break;
        }

        return changed;
    }

    @Override
    public HttpRequest createCommand(ExternalCameraController.CameraCommand command) {
        HttpRequest request = null;

        String url = (String)commandUrls.get(command);

        // A missing entry or "NULL" is logged and returns null. "NOOP" returns null silently,
        // skipping both substitution and request creation.
        if ((url != null)  &&  (!url.equals("NULL"))) {
            if (!url.equals("NOOP")) {

                // substitute parameters...
                String password = getWifiPassword();
                // getName() serves as the host part of every URL.
                url = url.replace("GOPROADDRESS", this.getName());
                url = url.replace("WIFIPASSWORD", password);

                switch (command) {
                    case SetDateTimeCommand:
                        // Takes the current time plus one second and keeps it in cameraDateTime,
                        // so handleData checks the reply against exactly what was sent.
                        cameraDateTime = DateTimeType.fromSeconds(PoorMansPalmOS.TimGetSeconds() + 1L);
                        // Each field is appended as a percent-escaped, two-digit, uppercase hex
                        // byte, since %% yields a literal percent sign. Minute 5 gives %05 and
                        // second 45 gives %2D. The year is sent as an offset from 2000.
                        url += String.format(Locale.ENGLISH, "%%%02X", cameraDateTime.year - 2000);
                        url += String.format(Locale.ENGLISH, "%%%02X", cameraDateTime.month);
                        url += String.format(Locale.ENGLISH, "%%%02X", cameraDateTime.day);
                        url += String.format(Locale.ENGLISH, "%%%02X", cameraDateTime.hour);
                        url += String.format(Locale.ENGLISH, "%%%02X", cameraDateTime.minute);
                        url += String.format(Locale.ENGLISH, "%%%02X", cameraDateTime.second);
                        break;
                }
            }

            // A "NOOP" template reaches here unchanged and produces no request. A
            // MalformedURLException is printed and also leaves request null.
            if (!url.equals("NOOP")) {
                try {
                    request = new HttpRequest(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            Log.e("ERROR", "implementation missing for HERO3 cam command " + command);
        }

        // The trace text, which shows null for commands that built no request, is only built when
        // trace class 20 is enabled.
        if (Tracing.isClassEnabled(20)) {
            Tracing.TRACE(20, 4, "urlRequestForCommand (" + command + "): " + request);
        }
        return request;
    }

    @Override
    public void setListener(CamUiListener listener) {
    }

    @Override
    protected String buildVideoUrl(String dir, String fileToDownload) {
        // Video files are fetched from port 8080 under /videos/DCIM/, with dir and fileToDownload
        // inserted as given.
        return "http://" + this.getName() + ":8080/videos/DCIM/" + dir + "/" + fileToDownload;
    }
}
