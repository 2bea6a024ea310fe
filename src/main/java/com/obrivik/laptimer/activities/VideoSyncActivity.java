/*
 * Lets the user pick the point in a video, in hundredths of a second, that lines up with a given
 * lap, and stores it with the lap data. onCreate reads the lap index and two video URLs from the
 * intent, loads the displayed video's metadata and then jumps to any stored sync point. The slider
 * and four step buttons all move the position through seekTo, which clamps it and queues a
 * thumbnail request. A timer created in onStart turns the queued request into a preview image. The
 * Set button saves the point and returns RESULT_OK, while Cancel returns RESULT_CANCELED.
 */
package com.obrivik.laptimer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.media.AssetBrowserItem;
import com.obrivik.tripmaster.R;

import unnamed.CountdownTimer;
import unnamed.LapTimerMediaManager;
import unnamed.RepeatTouchListener;
import unnamed.UrlUtils2;

public class VideoSyncActivity extends AppCompatActivity {

    private AssetBrowserItem videoItem;
    /**
     * Current sync position in hundredths of a second, since the slider maximum is the video
     * length times 100; seekTo keeps it between 0 and that maximum.
     */
    private long syncPosition;
    /**
     * Set from the "lapIndex" extra, or 65535 when that extra or the whole extras bundle is
     * absent.
     */
    private int lapIndex;
    /**
     * videoUrlLinked is the key under which the sync point is read and stored; videoUrlDisplayed
     * is the video whose metadata and thumbnails are shown. Both stay null without extras.
     */
    private String videoUrlLinked;
    private String videoUrlDisplayed;

    public VideoSyncActivity() {
        Log.d("ACTIVITYCREATE", "created " + getClass().getSimpleName());
    }

    private CountdownTimer previewRefreshTimer;
    /**
     * These two fields pass the last requested position from refreshSyncLabel to the timer
     * callback. Only the newest request is kept, so rapid slider moves collapse into the latest
     * one.
     */
    private long pendingPosition;
    private boolean pendingPreviewRefresh;

    public void onStart()
    {
        super.onStart();

        // 2147483648 marks "no pending position"
        pendingPosition = 2147483648L;
        pendingPreviewRefresh = false;
        previewRefreshTimer = new CountdownTimer(500, null, true) {
            @Override
            public void onTimerFired(Object param) {
                long pos;
                int enqueued;

                synchronized (this) {
                    // Takes the queued request and puts the marker back, so the same position is
                    // not loaded again unless refreshSyncLabel queues it anew.
                    pos = pendingPosition;
                    enqueued = pendingPreviewRefresh ? 1 : 0;
                    pendingPosition = 2147483648L;
                    pendingPreviewRefresh = false;
                }

                ImageView preview = (ImageView)findViewById(R.id.previewView);
                int width = preview.getHeight();
                // Only positions that Timer.isValidTime accepts reach the media manager; the
                // enqueued flag passes on whether the request came from a seek.
                if (Timer.isValidTime(pos)) {
                    LapTimerMediaManager.getInstance(VideoSyncActivity.this).loadThumbnail(preview, width, pos, enqueued, videoUrlDisplayed, null, VideoSyncActivity.this);
                }
            }
        };

        SeekBar seekBar = (SeekBar)findViewById(R.id.filmView);
        // Puts the slider back at the current position whenever the activity is shown again.
        seekBar.setProgress((int) syncPosition);

        Button cancel = (Button)findViewById(R.id.cancelButton);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // discard results
                Intent result = new Intent();
                setResult(RESULT_CANCELED, result);
                finish();
            }
        });

        Button set = (Button)findViewById(R.id.setButton);
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSyncPoint();
            }
        });

        // Passing false still queues the current position for the timer, but with its refresh flag
        // cleared.
        refreshSyncLabel(false);
    }

    public void onStop()
    {
        super.onStop();

        // The timer is rebuilt in onStart, so a stopped activity loads no thumbnails.
        if (previewRefreshTimer != null) previewRefreshTimer.cancel();
        previewRefreshTimer = null;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle intentExtras = this.getIntent().getExtras();
        lapIndex = 65535;
        if (intentExtras != null) {
            lapIndex = intentExtras.getInt("lapIndex", 65535);
            videoUrlLinked = intentExtras.getString("videoUrlLinked");
            videoUrlDisplayed = intentExtras.getString("videoUrlDisplayed");
        }

        setContentView(R.layout.activity_videosync);

        final SeekBar seekBar = (SeekBar)this.findViewById(R.id.filmView);
        // Loading is asynchronous: only when the listener fires does the slider get its range of
        // duration × 100 and jump to the stored sync point for this lap and linked URL. For
        // example, 90.5 s gives a maximum of 9050.
        videoItem = AssetBrowserItem.loadFromUrl(UrlUtils2.normalizeUrl(videoUrlDisplayed), new AssetBrowserItem.AssetLoadListener() {
            @Override
            public void onLoaded(AssetBrowserItem item) {
                seekBar.setMax((int) (item.durationSeconds * 100.0));
                seekTo(Globals.getLaps().getSyncPoint(lapIndex, UrlUtils2.normalizeUrl(videoUrlLinked)));
            }
        }, this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress inside seekTo also lands here. The nested call carries the already
                // clamped value, so the slider sees no change and the cycle stops.
                seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The next and previous buttons step by 1 (a hundredth of a second) or 10 (a tenth) from
        // the current position. Holding a button repeats through RepeatTouchListener, and seekTo
        // stops the steps at either end.
        ImageButton nextCent = (ImageButton)this.findViewById(R.id.nextHundredsButton);
        nextCent.setOnTouchListener(new RepeatTouchListener(400, 200, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekTo(syncPosition + 1);
            }
        }));
        ImageButton nextTenth = (ImageButton)this.findViewById(R.id.nextTenthButton);
        nextTenth.setOnTouchListener(new RepeatTouchListener(400, 200, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekTo(syncPosition + 10);
            }
        }));
        ImageButton prevCent = (ImageButton)this.findViewById(R.id.prevHundredsButton);
        prevCent.setOnTouchListener(new RepeatTouchListener(400, 200, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekTo(syncPosition - 1);
            }
        }));
        ImageButton prevTenth = (ImageButton)this.findViewById(R.id.prevTenthButton);
        prevTenth.setOnTouchListener(new RepeatTouchListener(400, 200, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekTo(syncPosition - 10);
            }
        }));

    }

    /**
     * Queues the current position for the preview timer and rewrites the label from it;
     * updatePreview becomes the enqueued flag of the thumbnail load.
     */
    private void refreshSyncLabel(boolean updatePreview)
    {
        synchronized (this) {
            pendingPosition = syncPosition;
            pendingPreviewRefresh = updatePreview;
        }
        TextView syncLabel = (TextView)findViewById(R.id.syncPointLabel);
        syncLabel.setText(StringUtils.ticksString(syncPosition, true));
    }

    private void seekTo(long index)
    {
        syncPosition = index;
        // Example: with 90.5 s the maximum is 9050, so a request of 9060 becomes 9050 and a
        // request of -10 becomes 0.
        long maxPosition = Math.round(videoItem.durationSeconds * 100.0);
        if (syncPosition > maxPosition)
            syncPosition = maxPosition;
        if (syncPosition < 0)
            syncPosition = 0;

        SeekBar slider = (SeekBar)findViewById(R.id.filmView);
        slider.setProgress((int)syncPosition);

        refreshSyncLabel(true);
    }

    /**
     * With saveToAllVideos set, the video's duration in hundredths and its overlay status go along
     * with the sync point; otherwise both are passed as 0. The activity then finishes with
     * RESULT_OK and an empty intent.
     */
    private void saveSyncPoint(boolean saveToAllVideos)
    {
        long duration = 0;
        int overlayStatus = 0;
        if (saveToAllVideos) {
            duration = Math.round(videoItem.durationSeconds * 100.0);
            overlayStatus = videoItem.overlayStatus;
        }
        Globals.getLaps().setSyncPoint(lapIndex, UrlUtils2.normalizeUrl(videoUrlLinked), syncPosition, saveToAllVideos, duration, overlayStatus);

        Intent result = new Intent();
        setResult(RESULT_OK, result);
        finish();
    }

    private void confirmSyncPoint()
    {
        out_int lapStart = new out_int();
        out_int lapEnd = new out_int();
        // The return value of sessionIndexes decides the path. Above 1, dialog 9282 asks the user,
        // and choice 1 applies the point to all videos; otherwise the point is saved for this
        // video alone without asking.
        long assoc = Globals.getLaps().sessionIndexes(lapIndex, lapStart, lapEnd);
        if (assoc > 1) {
            Dialog.show(9282, new Dialog.DialogResultListener() {
                @Override
                public void onSelection(int index) {
                    boolean saveToAllVideos = (index == 1);

                    saveSyncPoint(saveToAllVideos);
                }
            });
        }
        else {
            saveSyncPoint(false);
        }
    }
}
