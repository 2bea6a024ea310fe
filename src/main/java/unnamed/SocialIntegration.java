/*
 * presentPostForLap only shows a debug alert, and isChannelAvailable logs a warning and reports
 * every channel as unavailable.
 */
package unnamed;

import android.util.Log;

import com.obrivik.gpslibrary.views.Dialog;

public class SocialIntegration
{
    public static void presentPostForLap(int lapId, int channelId)
    {
        Dialog.showDebugAlert("SocialIntegration::presentPostForLapInChannelFromActivity ()");
    }
    public static boolean isChannelAvailable(int channelId)
    {
        Log.w("IMPLMISSING", "SocialIntegration::isChannelAvailable () missing");
        return false;
    }
}
