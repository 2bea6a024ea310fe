/*
 * Answers video capability questions. Camera and video availability both depend on an add-on
 * product check. It maps a frame height or a CamcorderProfile quality to a ResolutionType, and
 * gives the pixel dimensions and estimated bitrate for a type. maxDeviceResolution probes
 * CamcorderProfile from low to high quality, and getMaxResolutionDimensions passes its result to
 * getResolutionDimensions. The camera feature lookup is done once and then cached in static
 * fields.
 */
package com.obrivik.gpslibrary.media;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.CamcorderProfile;
import android.os.Build;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.primitives.out_double;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.utility.Tracing;

import unnamed.AddOnsManager;
import unnamed.MediaFactory;

public class GPSLibraryMedia {

	/**
	 * cameraChecked records that cameraAvailable already holds the PackageManager answer; this
	 * class never resets either field.
	 */
	private static boolean cameraAvailable = false, cameraChecked = false;
	public static boolean hasCamera (Context context) {
		// When the product is unavailable the result is false and the cache is left untouched, so
		// a later call made once the product is available still does the lookup.
		if(AddOnsManager.isProductAvailable(Defines.temperatureAlertThreshold)) {
			if(cameraChecked)
				return cameraAvailable;
			else {
				cameraChecked = true;
				cameraAvailable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
				return cameraAvailable;
			}
		} else
			return false;
	}

	public enum ResolutionType {
		ResolutionUltraHDVideo,
		ResolutionFullHDVideo,
		ResolutionHDVideo,
		ResolutionSDVideo,
		ResolutionOnScreenVideo,
		ResolutionOnScreenLive,
		ResolutionThumbnail
	}

	public static boolean isVideoSupported () {
		return AddOnsManager.isProductAvailable(Defines.temperatureAlertThreshold);
	}
	/**
	 * Thumbnail counts as on-screen along with both OnScreen types; all three get 640x480 in
	 * getResolutionDimensions.
	 */
	public static boolean isOnScreenType (ResolutionType type) {
		return
		    type == ResolutionType.ResolutionOnScreenVideo ||
            type == ResolutionType.ResolutionOnScreenLive ||
            type == ResolutionType.ResolutionThumbnail;
	}

	public static ResolutionType resolutionForSize (int width, int height) {
		// Only the height decides and the width is ignored: for example 3840x1600 gives FullHD
		// because 1600 is at least 1080 but below 2160.
		if(height >= 2160)
			return ResolutionType.ResolutionUltraHDVideo;
		else if(height >= 1080)
			return ResolutionType.ResolutionFullHDVideo;
		else if (height >= 720)
			return ResolutionType.ResolutionHDVideo;
		else
			return ResolutionType.ResolutionSDVideo;
	}

  public static void getResolutionDimensions (ResolutionType res, out_double size, out_int width, out_int height) {
    int _width = 640, _height = 480;
    switch (res) {
      case ResolutionUltraHDVideo:
        _width = 3840;
        _height = 2160;
        break;
      case ResolutionFullHDVideo:
        _width = 1920;
        _height = 1080;
        break;
      case ResolutionHDVideo:
        _width = 1280;
        _height = 720;
        break;
      case ResolutionSDVideo:
      case ResolutionOnScreenVideo:
      case ResolutionOnScreenLive:
      case ResolutionThumbnail:
        _width = 640;
        _height = 480;
        break;
    }
    // size is the estimate for 25 frames per second divided by 1024 twice, so an estimate of
    // 2097152 becomes 2.0; each out parameter may be null to skip it.
    if(size != null)
      size.value = MediaFactory.estimateBitrate (_width, _height, 25) / 1024.0 / 1024.0;
    if(width != null)
      width.value = _width;
    if(height != null)
      height.value = _height;
  }

	public static ResolutionType maxDeviceResolution () {
		// The checks run from 720p up to 2160p and each one overwrites res, so the highest
		// supported profile wins; if none is supported, SD is returned.
		ResolutionType res = ResolutionType.ResolutionSDVideo;

    if(Tracing.isClassEnabled(9))
			Tracing.TRACE(9, 0, "call to GPSLibraryMedia::maxDeviceResolution ()");

		if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
      if(Tracing.isClassEnabled(9))
        Tracing.TRACE(9, 4, "CamcorderProfile.QUALITY_720P available, raising max resolution");
      res = ResolutionType.ResolutionHDVideo;
    }
		if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
      if(Tracing.isClassEnabled(9))
        Tracing.TRACE(9, 4, "CamcorderProfile.QUALITY_1080P available, raising max resolution");
      res = ResolutionType.ResolutionFullHDVideo;
    }
		// 2160P is queried only on SDK 21 and later; below that the result tops out at FullHD.
		if(Build.VERSION.SDK_INT>= 21) {
			if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_2160P)) {
        if(Tracing.isClassEnabled(9))
          Tracing.TRACE(9, 4, "CamcorderProfile.QUALITY_2160P available, raising max resolution");
        res = ResolutionType.ResolutionUltraHDVideo;
      }
		} else {
      if(Tracing.isClassEnabled(9))
        Tracing.TRACE(9, 4, "testing availability of CamcorderProfile.QUALITY_2160P not possible (SDK: " + Build.VERSION.SDK_INT + ")");
    }

    if(Tracing.isClassEnabled(9))
			Tracing.TRACE(9, 1, "GPSLibraryMedia::maxDeviceResolution () returns " + res);

    return res;
	}

  /**
   * Probes the device again on every call, tracing included, and then fills the out values as
   * getResolutionDimensions does.
   */
  public static void getMaxResolutionDimensions (out_double size, out_int width, out_int height) {
    getResolutionDimensions(GPSLibraryMedia.maxDeviceResolution(), size, width, height);
  }

  public static ResolutionType resolutionForQuality (int quality)
  {
    // Quality values not listed fall back to SD, and QUALITY_HIGH always maps to UltraHD, whatever
    // the device's high profile is.
    ResolutionType res = ResolutionType.ResolutionSDVideo;

    switch (quality) {
      case CamcorderProfile.QUALITY_480P:
        res = ResolutionType.ResolutionSDVideo;
        break;
      case CamcorderProfile.QUALITY_720P:
        res = ResolutionType.ResolutionHDVideo;
        break;
      case CamcorderProfile.QUALITY_1080P:
        res = ResolutionType.ResolutionFullHDVideo;
        break;
      case CamcorderProfile.QUALITY_HIGH:
        res = ResolutionType.ResolutionUltraHDVideo;
        break;
    }

    return res;
  }
}
