/*
 * Gives the GoPro drivers their shared parts. getName takes the phone's Wi-Fi gateway as the cam's
 * address, and buildVideoUrl builds download links on it. getThumbnail draws a stand-alone
 * placeholder picture whose light color follows the recording state. handleData turns the cam's
 * JSON media list into per-video maps. Subclasses can override useAlternateThumbnails to get a
 * square thumbnail.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.laptimer.media.externalcam.MultiCamExternalAdapterSatellite;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common part of the GoPro drivers: the cam's address, the thumbnail with its recording light and
 * the media list.
 */
public abstract class GoProSatelliteBase extends ExternalCameraController {

    public GoProSatelliteBase(Context context) {
        super(context);
    }

    /**
     * The cam is the Wi-Fi access point the phone joined, so its address is the default gateway;
     * with no gateway it has none (empty), and its requests reach no host.
     */
    @Override
    public String getName() {
        String gateway = "";
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager != null ? wifiManager.getDhcpInfo() : null;
        if (dhcp != null && dhcp.gateway != 0) {
            // formatIpAddress turns the packed int from DhcpInfo into dotted-quad text.
            gateway = Formatter.formatIpAddress(dhcp.gateway);
        }
        return gateway;
    }

    /**
     * Session-type cams (a small cube) get a square thumbnail.
     */
    protected boolean useAlternateThumbnails() {
        return false;
    }

    protected String buildVideoUrl(String dir, String fileToDownload) {
        return "http://" + this.getName() + "/videos/DCIM/" + dir + "/" + fileToDownload;
    }

    @Override
    public Bitmap getThumbnail(MultiCamExternalSatellite.ThumbnailState state) {
        int light;
        // Both recording-on states show red, available-on shows green and None gives no picture.
        // Every other state, such as the off phases of the alternating states, falls to dark gray.
        switch (state) {
            case ThumbnailRecordingLightSolidOn:
            case ThumbnailRecordingLightRecordingAlternatingOn:
                light = Color.RED;
                break;
            case ThumbnailRecordingLightAvailableAlternatingOn:
                light = Color.GREEN;
                break;
            case ThumbnailRecordingLightNone:
                return null;
            default:
                light = Color.DKGRAY;
                break;
        }
        // The picture is 128x96, or 96x96 when square. A black disc of radius 30 is centered
        // across at y 52, and the light is a radius-8 dot 14 px in from the top-right corner.
        final int width = useAlternateThumbnails() ? 96 : 128;
        final Bitmap bitmap = Bitmap.createBitmap(width, 96, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.LTGRAY);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(width / 2f, 52f, 30f, paint);
        paint.setColor(light);
        canvas.drawCircle(width - 14f, 14f, 8f, paint);
        return bitmap;
    }

    /**
     * Fills the Vector given as source with one Map ("url", "size", "seconds") per video of the
     * cam's media list.
     */
    @Override
    public boolean handleData(byte[] data, CameraCommand command, MultiCamExternalAdapterSatellite adapter, Object source) {
        if (command == CameraCommand.GetMediaListCommand && data != null && source instanceof Vector) {
            try {
                final JSONArray media = new JSONObject(new String(data, Charset.forName("UTF-8"))).getJSONArray("media");
                for (int i = 0; i < media.length(); i++) {
                    final JSONObject folder = media.getJSONObject(i);
                    final String dir = folder.getString("d");
                    final JSONArray files = folder.getJSONArray("fs");
                    for (int j = 0; j < files.length(); j++) {
                        final JSONObject file = files.getJSONObject(j);
                        final String name = file.getString("n");
                        // The match ignores case, so "clip.mp4" is kept, while photos and other
                        // files are skipped.
                        if (!name.toUpperCase().endsWith(".MP4"))
                            continue;
                        final Map entry = new HashMap(3);
                        entry.put("url", buildVideoUrl(dir, name));
                        // An entry with no "s" field gets size 0.
                        entry.put("size", Long.valueOf(file.optLong("s", 0L)));
                        // "seconds" is set only when "mod" is present, so readers of the map must
                        // allow for it missing. The value is scaled from seconds to milliseconds
                        // before conversion.
                        if (file.has("mod")) {
                            // the cam's clock runs in local time
                            entry.put("seconds", Long.valueOf(Timer.palmSecondsFromMillis(file.getLong("mod") * 1000L)));
                        }
                        ((Vector) source).add(entry);
                    }
                }
            } catch (JSONException e) {
                // A malformed entry ends parsing there, and the videos added before it stay in the
                // Vector.
                e.printStackTrace();
            }
        }
        // The result is false in every case, including after a successful fill.
        return false;
    }
}
