/*
 * Camera preview surface for video capture, adding nothing to CameraPreview beyond its
 * constructor.
 */
package com.obrivik.laptimer.media;

import android.content.Context;
import android.hardware.Camera;

import unnamed.CameraPreview;

@SuppressWarnings("deprecation")
public class VideoPreview extends CameraPreview {
    public VideoPreview(Context context, Camera camera) {
        super(context, camera);
    }
}
