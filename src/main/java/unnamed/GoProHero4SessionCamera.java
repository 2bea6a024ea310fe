/*
 * Adapts the HERO4 driver for the Session model. It copies the HERO4 command table and replaces
 * three entries. It turns the camera on with a Wake-on-LAN packet instead of an HTTP request.
 * Other commands go through the inherited executeCommand and createCommand, which read the table
 * through the overridden getCommandUrls.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoProHero4SessionCamera extends GoProHero4Camera {
    public GoProHero4SessionCamera (Context c) {
        super(c);
    }

    /**
     * Kept apart from the parent's cached table, which stays unchanged because this one is a copy.
     */
    private Map sessionCommandUrls;

    @Override
    protected boolean useAlternateThumbnails() {
        return true;
    }

    @Override
    public String getDescription() {
        return "GoPro HERO4 Session";
    }

    @Override
    protected Map getCommandUrls() {
        if (sessionCommandUrls == null) {
            sessionCommandUrls = new HashMap(super.getCommandUrls());

            sessionCommandUrls.put(ExternalCameraController.CameraCommand.TurnCameraOffCommand, "http://GOPROADDRESS/gp/gpControl/command/system/sleep");
            // "NOOP" makes createCommand return null, so no date-time request is sent.
            sessionCommandUrls.put(ExternalCameraController.CameraCommand.SetDateTimeCommand, "NOOP");
            sessionCommandUrls.put(ExternalCameraController.CameraCommand.SetVideoModeCommand, "http://GOPROADDRESS/gp/gpControl/command/mode?p=0");
        }
        return sessionCommandUrls;
    }

    @Override
    public boolean executeCommand(ExternalCameraController.CameraCommand command, ExternalCameraController.BooleanCallback callback) {
        // Power-on is handled here because its table entry is "NOOP". The packet is sent off the
        // calling thread, and true returns at once, before the send result is known. The callback
        // gets that result on the main thread 1500 ms later.
        if (command == ExternalCameraController.CameraCommand.TurnCameraOnCommand) {
            // wake the camera with a magic packet instead of an HTTP command
            new Thread(new Runnable() {
                public void run() {
                    final boolean result = WakeOnLanSender.sendWakeOnLan(getName());

                    if (callback != null) {
                        // report the result on the main thread after a delay
                        MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
                            @Override
                            public void execute() {
                                callback.onResult(result);
                            }
                        }, 1500L);
                    }
                }
            }).start();
            return true;
        }
        else {
            return super.executeCommand(command, callback);
        }
    }
}
