/*
 * Plays the video recorded for the lap given by the "lapIndex" extra and, when that lap's overlay
 * type is 2, lays a dashboard over it that follows playback. onPrepared works out appearTicks from
 * the lap's sync point for use by rewind, then builds a VideoOverlayer whose prepared callback
 * creates the LapDashboardOverlay, sets the scrubber range and sets the action bar title.
 * adjustVideoSize attaches the dashboard to the content view and starts a timer of about 30 Hz
 * that passes the player position to the overlay; onPause stops that timer and onResume starts it
 * again. Toggling the controls by hand changes the dashboard's opacity.
 */
package com.obrivik.laptimer.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.primitives.out_float;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.views.dashboard.DashboardGadget;
import com.obrivik.tripmaster.R;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import unnamed.AddOnsManager;
import unnamed.CountdownTimer;
import unnamed.LapDashboardOverlay;
import unnamed.UrlUtils2;
import unnamed.VideoOverlayer;
import unnamed.VideoSource;

public class VideoSessionPlayerActivity extends VideoPlayerActivity {
    /**
     * 65535 means no lap; with that value no video is loaded.
     */
    private int lapIndex;
    /**
     * Hundredths of a second from the start of the video to where the lap appears, used by rewind;
     * 0 means rewind falls back to the default.
     */
    private long appearTicks = 0;

    private CountdownTimer positionTimer;
    private LapDashboardOverlay overlayer;
    /**
     * Last position sent to the overlay, rounded to hundredths; it is reset to -1 after a new
     * overlay is built so the next tick always sends a frame.
     */
    private float lastPositionSeconds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            lapIndex = bundle.getInt("lapIndex", 65535);
        } else {
            lapIndex = 65535;
        }

        if (lapIndex != 65535) {
            out_int overlayType = new out_int();
            // Only the URL is needed here, so no sync point holder is passed.
            String url = Globals.getLaps().getVideoFields(lapIndex, null, overlayType);
            loadVideo(UrlUtils2.resolveLocalUrl(url));

            // A lap with more than one video still plays, but the user is told that
            // picture-in-picture is not available in real-time overlays.
            int numVideos = Globals.getLaps().getNumVideos(lapIndex, null);
            if (numVideos > 1) {
                Toast.makeText(this, StringUtils.LOCSTR(R.string.ls_Picture_in_picture_videos_are_not_available_for_real_time_overlays_), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The timer is stopped and the overlay's sources are released after the base teardown.
        super.onDestroy();
        if (positionTimer != null) {
            positionTimer.stop();
            positionTimer = null;
        }
        if (overlayer != null)
            overlayer.releaseSources();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer was discarded in onPause, so resuming rebuilds it through adjustVideoSize.
        adjustVideoSize();
    }

    private void adjustVideoSize() {
        if (overlayer != null) {
            // The dashboard is attached only while no view with its id is in the layout; a view
            // may have only one parent, so it is first detached from any other group.
            if (findViewById(R.id.dashboardGadget) == null) {
                DashboardGadget gadget = overlayer.getDashboard();
                RelativeLayout contentView = (RelativeLayout) findViewById(R.id.contentView);

                if (gadget.getParent() != null) {
                    if (gadget.getParent() instanceof ViewGroup) {
                        ViewGroup group = (ViewGroup) gadget.getParent();
                        if (group != contentView)
                            group.removeView(gadget);
                    }
                }

                if (gadget.getParent() == null)
                    contentView.addView(gadget);

                // It starts dimmed at 0.2, the same value onControlsToggled uses for hidden
                // controls, and the scrubber is raised above it.
                gadget.setAlpha(0.2f);
                contentView.bringChildToFront(scrubber);

                // The cast assumes the gadget already carries RelativeLayout params; aligning its
                // top and bottom to the video surface makes it span the video's height.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gadget.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

                params.addRule(RelativeLayout.ALIGN_TOP, R.id.videoSurface);
                params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.videoSurface);
                gadget.setLayoutParams(params);
            }
            // Any earlier timer is stopped first so that only one ticks at a time.
            if (positionTimer != null)
                positionTimer.stop();
            // Integer division gives a 33 ms period.
            positionTimer = new CountdownTimer((1000/ 30), null, true) {
                @Override
                public void onTick(Object sender) {
                    if (mediaPlayer != null) {
                        int pos = mediaPlayer.getCurrentPosition();
                        // Position is rounded to hundredths; for example, 12345 ms becomes 12.35
                        // s, and the overlay is updated only when this rounded value changes.
                        float seconds = (float) Math.round((pos / 1000.0f) * 100.0f) / 100.0f;
                        if (seconds != lastPositionSeconds) {
                            lastPositionSeconds = seconds;
                            overlayer.updateFrame(lastPositionSeconds);
                        }
                    }
                }
            };

        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        out_int overlayType = new out_int();
        out_long syncPoint = new out_long();
        Globals.getLaps().getVideoFields(lapIndex, syncPoint, overlayType);
        // Example: a sync point of 1500 and a lap time of 900 give 600 ticks, which rewind turns
        // into a 6000 ms seek; a lap time above the sync point gives 0.
        long lapTicks = Globals.getLaps().getLapTimeTime(lapIndex);
        if (lapTicks <= syncPoint.value)
            appearTicks = syncPoint.value - lapTicks;
        else
            appearTicks = 0;

        if (Tracing.isClassEnabled(10))
            Tracing.TRACE(10, 4, "ticksWhenAppearing = " + Tracing.ticksToString(appearTicks) +
                    " from lapTime = " + Tracing.ticksToString(lapTicks) +
                    " and syncPoint100 = " + Tracing.ticksToString(syncPoint.value));

        super.onPrepared(mp);

        // The dashboard overlay is built only for overlay type 2; other types play without one.
        if (overlayType.value == 2) {
            Set<Integer> videoItems = new HashSet(1);
            videoItems.add(lapIndex);
            VideoOverlayer overlay = new VideoOverlayer(videoItems, new VideoOverlayer.PreparedListener() {
                @Override
                public void onPrepared(VideoOverlayer overlay) {
                    out_float overlayStartMinutes = new out_float();
                    // Of all the outputs, only the overlay start value is used; it is divided by
                    // 60 before it goes to the scrubber.
                    overlay.calcOverlayRanges(lapIndex, 0, true, null, null, null, null, overlayStartMinutes, null, null);

                    // Both start at 65535 and are filled with the range of laps this lap's raw
                    // video covers.
                    out_int fromLap = new out_int(65535);
                    out_int toLap = new out_int(65535);
                    Globals.getLaps().lapsCoveredByLapRawVideo(lapIndex, fromLap, toLap, null);

                    Vector videoSources = overlay.calcVideoSources(lapIndex, fromLap.value, toLap.value, true, overlayStartMinutes.value, overlayStartMinutes.value, VideoSessionPlayerActivity.this);
                    // When the preview check fails, the peers of the computed sources are released
                    // and no dashboard is built.
                    if (VideoOverlayer.checkForPreviewWithVideos(videoSources, lapIndex, lapIndex, VideoSessionPlayerActivity.this)) {

                        // startSettings is 1 when the product for Defines.accuracyThreshold is not
                        // available and 2 otherwise.
                        int startSettings = !AddOnsManager.isProductAvailable(Defines.accuracyThreshold) ? 1 : 2;
                        // The video is prepared again after a stop: the earlier overlay leaves
                        // the screen and gives up its sources before it is replaced.
                        if (overlayer != null) {
                            ((ViewGroup) findViewById(R.id.contentView)).removeView(overlayer.getDashboard());
                            overlayer.releaseSources();
                        }
                        // The new overlay is placed and its position timer restarted right away
                        // through adjustVideoSize.
                        overlayer = new LapDashboardOverlay(videoSources, fromLap.value, toLap.value, true, startSettings, true, false, true, true, true, true, VideoSessionPlayerActivity.this);
                        adjustVideoSize();

                        float minutes = overlayStartMinutes.value / 60.0f;
                        scrubber.setRangeForURLAndLapRangeFromTo(minutes, videoUrl, fromLap.value, toLap.value);
                        lastPositionSeconds = -1.0f;
                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null) {
                            String subTitle;
                            // Lap numbers are shown 1-based: one lap reads "#lapIndex+1", and a
                            // range from 2 to 4 reads "#3" to "#5".
                            if (fromLap.value == toLap.value)
                                subTitle = StringUtils.LOCSTR(R.string.ls_Video) + " (" + StringUtils.LOCSTR(R.string.ls_Lap) + " #" + (1 + lapIndex) + ")";
                            else
                                subTitle = StringUtils.LOCSTR(R.string.ls_Video) + " (" + StringUtils.LOCSTR(R.string.ls_Laps) + " #" + (1 + fromLap.value) + " " + StringUtils.LOCSTR(R.string.ls_kFromTo) + " #" + (1 + toLap.value) + ")";
                            actionBar.setTitle(subTitle);
                        }
                    } else {
                        if (videoSources != null) {
                            for (Object object : videoSources)
                                ((VideoSource) object).releasePeer();
                        }
                    }
                }
            }, this);

            // The scrubber gets the overlay at once, before its prepared callback has run.
            scrubber.setOverlayer(overlay);
        }
    }

    @Override
    protected void rewind() {
        if (appearTicks != 0) {
            // Ticks are hundredths of a second, so multiplying by 10 gives milliseconds.
            int seekMilliSeconds = (int) (appearTicks * 10);
            seekTo(seekMilliSeconds);
        } else
            super.rewind();
    }

    @Override
    public void onPause() {
        // The timer is stopped and cleared before the base pause, so no tick reads the player
        // afterwards.
        if (positionTimer != null) {
            positionTimer.stop();
            positionTimer = null;
        }
        super.onPause();
    }

    @Override
    protected void onControlsToggled(boolean controlsVisible, boolean isAutomatic) {
        // Only toggles made by the user change the opacity: 1.0 with the controls visible and 0.2
        // when they are hidden.
        if (!isAutomatic) {
            if (overlayer != null)
                overlayer.getDashboard().setAlpha(controlsVisible ? 1.0f : 0.2f);
          }
    }
}
