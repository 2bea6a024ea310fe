package com.obrivik.laptimer.media.externalcam;

import java.util.Vector;

/**
 * Receives the AssetBrowserItems of the videos stored on an external cam.
 */
public interface VideoListCallback {
    void onVideoList(Vector items);
}
