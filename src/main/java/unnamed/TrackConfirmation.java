/*
 * Asks the user to confirm starting or stopping a track when Globals.getLaps() reports a nonzero
 * certificate for it, and otherwise confirms at once. The result arrives through the callback,
 * which may be null.
 */
package unnamed;

import com.obrivik.gpslibrary.Globals;

public class TrackConfirmation {

    public interface ConfirmationCallback {
        void onConfirmed(boolean switchTrack);
    }

    public static void confirmTrackAction (boolean startTrack, final int nTrack, final ConfirmationCallback callback) {
        if (Globals.getLaps().getCertificateForTrack (nTrack) != 0) {
            int msg = startTrack ? 8000 : 8100;
            com.obrivik.gpslibrary.views.Dialog.show(msg, Globals.getLaps().getTracknameFromTrack (nTrack), new com.obrivik.gpslibrary.views.Dialog.DialogResultListener() {
                @Override
                public void onSelection(int which) {
                    if (callback!=null) {
                        // Only the first choice, index 0, confirms; any other selection passes
                        // false.
                        callback.onConfirmed(which == 0);
                    }
                }
            });
        } else if (callback != null) {
            callback.onConfirmed(true);
        }
    }
}
