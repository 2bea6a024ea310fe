/*
 * Passes camera replies as byte arrays to handleData of the GoPro HERO4, GoPro HERO3 and Sony
 * adapters. For status commands the test checks the shared satellite's connection status and the
 * SampleInfo from getCameraStatus. For the media-list command it checks the entries added to the
 * Vector passed in. setUp resets the satellite to not connected before each test, so every test
 * starts from the same state. HERO4 and Sony replies are JSON; HERO3 status is a raw byte block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.laptimer.media.externalcam.MultiCamExternalAdapterSatellite;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** External action cams: their status replies set the satellite's state, their media lists name the videos to download. */
@RunWith(RobolectricTestRunner.class)
public class ExternalCamStatusTest {

    private Context context;
    private MultiCamExternalAdapterSatellite satellite;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The library and the PoorMansPalmOS context are set up before the satellite instance is
        // fetched.
        GPSLibrary.loadLibrary();
        PoorMansPalmOS.setApplicationContext(context);
        satellite = (MultiCamExternalAdapterSatellite) MultiCamExternalSatellite.getInstance(context);
        satellite.setStatus(MultiCamExternalSatellite.ExternalCamStatus.ExternalCamNotConnected);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(Charset.forName("UTF-8"));
    }

    @Test
    public void hero4StatusReplyConnectsTheCamAndFillsItsInformation() {
        GoProHero4Camera cam = new GoProHero4Camera(context);
        boolean changed = cam.handleData(utf8("{\"status\":{\"2\":\"2\",\"35\":\"95\",\"10\":\"1\",\"32\":\"0\",\"39\":\"12\"}}"),
                ExternalCameraController.CameraCommand.RetrieveStatusCommand, satellite, null);

        // true means the reply changed the satellite, here from not connected to connected.
        assertTrue(changed);
        assertEquals(MultiCamExternalSatellite.ExternalCamStatus.ExternalCamConnected, satellite.getStatus());
        SampleInfo info = satellite.getCameraStatus();
        // Level 2 of 3 is 66.7 percent, which becomes 67.
        assertEquals(67, info.code);          // battery level 2 of 3
        assertEquals(95, info.offset);        // remaining minutes
        assertTrue(info.enabled);             // recording
        assertFalse(info.active);
        assertEquals(12, info.size);
        // the same reply again changes nothing
        assertFalse(cam.handleData(utf8("{\"status\":{\"2\":\"2\",\"35\":\"95\",\"10\":\"1\",\"32\":\"0\",\"39\":\"12\"}}"),
                ExternalCameraController.CameraCommand.RetrieveStatusCommand, satellite, null));
    }

    @Test
    public void emptyOrForeignRepliesLeaveOnlyTheBacPacOrTheOldState() {
        GoProHero4Camera cam = new GoProHero4Camera(context);
        // A null reply leaves the satellite at BacPac available, not connected.
        cam.handleData(null, ExternalCameraController.CameraCommand.RetrieveStatusCommand, satellite, null);
        assertEquals(MultiCamExternalSatellite.ExternalCamStatus.ExternalCamBacPacAvailable, satellite.getStatus());
        // a reply without a status object keeps the state
        cam.handleData(utf8("{\"other\":1}"), ExternalCameraController.CameraCommand.RetrieveStatusCommand, satellite, null);
        assertEquals(MultiCamExternalSatellite.ExternalCamStatus.ExternalCamBacPacAvailable, satellite.getStatus());
        // HERO3 needs 31 status bytes to count as connected
        GoProHero3Camera hero3 = new GoProHero3Camera(context);
        satellite.setStatus(MultiCamExternalSatellite.ExternalCamStatus.ExternalCamNotConnected);
        // 30 bytes, one short of the 31 needed, still gives only BacPac available.
        hero3.handleData(new byte[30], ExternalCameraController.CameraCommand.RetrieveStatusCommand, satellite, null);
        assertEquals(MultiCamExternalSatellite.ExternalCamStatus.ExternalCamBacPacAvailable, satellite.getStatus());
        byte[] status = new byte[31];
        // The remaining time is a big-endian 16-bit value in bytes 25 and 26: 0x01 × 256 + 0x2C =
        // 256 + 44 = 300.
        status[25] = 0x01; status[26] = 0x2C;   // 300 minutes
        status[29] = 1;                         // recording
        hero3.handleData(status, ExternalCameraController.CameraCommand.RetrieveStatusCommand, satellite, null);
        assertEquals(MultiCamExternalSatellite.ExternalCamStatus.ExternalCamConnected, satellite.getStatus());
        assertEquals(300, satellite.getCameraStatus().offset);
        assertTrue(satellite.getCameraStatus().enabled);
        // a Sony cam's error reply carries no result: only the BacPac is left
        assertTrue(new SonyCamAdapter(context).handleData(utf8("{\"error\":[1,\"Not Available Now\"],\"id\":1}"),
                ExternalCameraController.CameraCommand.RetrieveStatusCommand, satellite, null));
        assertEquals(MultiCamExternalSatellite.ExternalCamStatus.ExternalCamBacPacAvailable, satellite.getStatus());
    }

    @Test
    public void mediaListNamesEachVideoOfTheCamWithItsSize() {
        GoProHero3Camera hero3 = new GoProHero3Camera(context);
        // For a media-list command, results are appended to this Vector rather than to the
        // satellite.
        Vector list = new Vector();
        hero3.handleData(utf8("{\"id\":\"1\",\"media\":[{\"d\":\"100GOPRO\",\"fs\":[{\"n\":\"GOPR0001.MP4\",\"s\":\"1234\"},{\"n\":\"GOPR0001.THM\",\"s\":\"9\"}]}]}"),
                ExternalCameraController.CameraCommand.GetMediaListCommand, satellite, list);
        // Only the MP4 is listed; the THM file in the same folder is left out.
        assertEquals(1, list.size());
        Map entry = (Map) list.get(0);
        // The URL joins folder d and name n under /videos/DCIM on port 8080; only the ending is
        // checked, since the host comes from the adapter.
        assertTrue(((String) entry.get("url")).endsWith(":8080/videos/DCIM/100GOPRO/GOPR0001.MP4"));
        // The size arrives as the string "1234" and is stored as a Long.
        assertEquals(1234L, entry.get("size"));
    }
}
