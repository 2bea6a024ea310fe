package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * An external cam that is not remote controlled: it has no address, every command is skipped and
 * it sends no thumbnail.
 */
public class GenericCamera extends ExternalCameraController {
    public GenericCamera(Context context) {
        super(context);
    }

    @Override
    public String getDescription() {
        return "External Cam";
    }

    @Override
    public HttpRequest createCommand(CameraCommand command) {
        return null;
    }

    @Override
    public Bitmap getThumbnail(MultiCamExternalSatellite.ThumbnailState state) {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }
}
