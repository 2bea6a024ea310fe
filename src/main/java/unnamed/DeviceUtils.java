package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Questions about the device's screen. Orientations are numbered as the acceleration processing
 * reads them: 1 portrait, 2 portrait upside down, 3 landscape left, 4 landscape right.
 */
public class DeviceUtils {

	public static int getOrientation(Context context) {
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		switch (rotation) {
			case Surface.ROTATION_90: return 3;
			case Surface.ROTATION_180: return 2;
			case Surface.ROTATION_270: return 4;
			default: return 1;
		}
	}

	// the acceleration axes are mapped for the orientation the device has now
	public static int getAccelerationFilter(Context context) {
		return getOrientation(context);
	}

	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	private static int screenSize(Context context) {
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public static boolean isLargeScreen(Context context) {
		return screenSize(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isSmallScreen(Context context) {
		return screenSize(context) == Configuration.SCREENLAYOUT_SIZE_SMALL;
	}

	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean isTabletDevice(Context context) {
		return isTablet(context);
	}

	// the action bar has room for the status gadget on a tablet or in landscape
	public static boolean shouldShowStatusGadget(Context context) {
		return isTablet(context) || isLandscape(context);
	}

	public static boolean isStatusGadgetShown(Context context) {
		return shouldShowStatusGadget(context);
	}
}
