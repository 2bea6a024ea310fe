/*
 * Opens the video list with selectMode cleared in the constructor and the base screen configured
 * on videolist_view after the inherited onCreate.
 */
package com.obrivik.laptimer.activities;

import android.os.Bundle;

import com.obrivik.tripmaster.R;

public class VideoListActivity extends VideoSelectionActivity
{
    public VideoListActivity()
    {
        super();
        selectMode = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        configure(true, 0, R.id.videolist_view);
    }
}
