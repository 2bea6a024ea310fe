/*
 * Plays one video, given by the "url" extra, on a SurfaceView with a ScrubberView as its controls.
 * onCreate creates the player and sets its source, but preparation starts only in surfaceCreated,
 * once a display exists. onPrepared, or a handled error, then calls initScrubber, which links the
 * scrubber to the player, sizes the surface and shows the controls. onStop releases the player and
 * onStart rebuilds it from videoUrl, so each stop and start cycle prepares again. The prepared
 * flag gates duration, seeking, the play button and resizing, and a touch toggles the scrubber and
 * the toolbar.
 */
package com.obrivik.laptimer.activities;

import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.obrivik.gpslibrary.activities.BackgroundLayerActivity;
import com.obrivik.laptimer.media.ScrubberView;
import com.obrivik.tripmaster.R;

import java.io.IOException;

import unnamed.DeviceUtils;
import unnamed.MainThreadUtils;

public class VideoPlayerActivity extends BackgroundLayerActivity
                                implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener
{
    /**
     * Null between onStop and the next onStart, which is why the callbacks check it before use.
     */
    protected MediaPlayer mediaPlayer;
    protected ScrubberView scrubber;
    private SurfaceView surfaceView;
    /**
     * Assigned only after setDataSource succeeds; onStart reloads from it after the player has
     * been released.
     */
    protected String  videoUrl;
    
    // when set, playback is rewound to the start before it is started again
    protected boolean replayPending = false;
    
    private ScrubberView.PlaybackControl scrubberListener = null;
    /**
     * True only after onPrepared; surfaceCreated resets it before each new prepareAsync, and the
     * error path sets it to false.
     */
    private boolean    prepared = false;
    
    /**
     * Sets the stream type, listeners and source but does not prepare; surfaceCreated does that.
     * Every exception is only printed, and on failure videoUrl keeps its earlier value.
     */
    protected void  loadVideo(String url)
    {
        try
        {
            // MediaPlayer needs the stream type set before preparation.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setDataSource(this, Uri.parse(url));
            videoUrl = url;
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The play and pause items are reported as handled here without starting or pausing
        // anything; home and all other items go to the parent class.
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                return super.onOptionsItemSelected(item);
            }
            
            case R.id.play_button:
            case R.id.pause_button:
                return true;
            
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }
    
    @Override
    public boolean    onPrepareOptionsMenu(Menu menu)
    {
        // Runs again after each invalidateOptionsMenu. Play shows only when prepared and not
        // playing, pause whenever playing, and both are hidden without a player.
        boolean rv = super.onPrepareOptionsMenu(menu);
        MenuItem playItem = menu.findItem(R.id.play_button);
        MenuItem pauseItem = menu.findItem(R.id.pause_button);
        
        if (mediaPlayer != null)
        {
            playItem.setVisible(prepared && !mediaPlayer.isPlaying());
            pauseItem.setVisible(mediaPlayer.isPlaying());
        }
        else
        {
            playItem.setVisible(false);
            pauseItem.setVisible(false);
        }
        return rv;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_videoplayer, menu);
        return true;
    }

    /**
     * Hides the status bar while the video shows.
     */
    public void enterFullscreen()
    {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Without extras the url stays null; a player is still created but nothing is loaded.
        Bundle extras = getIntent().getExtras();
        String url = null;
        if (extras != null)
            url = extras.getString("url");
        
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_videoplayer);
        
        Toolbar tb = (Toolbar)findViewById(R.id.toolbar);
        if (tb != null)
            setSupportActionBar(tb);

        enterFullscreen();

        // prepare surface view to display the video
        surfaceView = (SurfaceView)findViewById(R.id.videoSurface);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // Preparation waits for the surface so the player has a display to draw on.
        surfaceHolder.addCallback(new SurfaceHolder.Callback(){
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                // Without a player nothing happens here.
                if (mediaPlayer != null)
                {
                    mediaPlayer.setDisplay(holder);
                    mediaPlayer.setScreenOnWhilePlaying(true);
                    // Cleared so controls and menus treat the media as unplayable until onPrepared
                    // arrives.
                    prepared = false;
                    try
                    {
                        mediaPlayer.prepareAsync();
                    }
                    catch (IllegalStateException e)
                    {
                        // prepareAsync throws this when the player is in the wrong state, for
                        // example when loadVideo failed and no source was set; initScrubber(false)
                        // still shows controls so the user can leave.
                        e.printStackTrace();
                        initScrubber(false);
                    }
                }
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {}
        });
        
        mediaPlayer = new MediaPlayer();
        // The scrubber is created once per activity and kept across stop and start; only the
        // player is rebuilt.
        scrubber = new ScrubberView(this);
        
        if (url != null)
            loadVideo(url);
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        // recreate the player released in onStop; surfaceCreated prepares it again
        if (mediaPlayer == null && videoUrl != null)
        {
            mediaPlayer = new MediaPlayer();
            loadVideo(videoUrl);
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Shows the controls on every resume, without animation.
        updateControlsVisibility(true, false);
    }
    
    @Override
    public void onStop()
    {
        if (mediaPlayer != null)
        {
            // Releasing frees the player's resources; nulling it lets onStart rebuild it and makes
            // callbacks skip it. prepared keeps its value until surfaceCreated resets it.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        
        super.onStop();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Only ACTION_DOWN toggles the controls, and that event is consumed; other actions go to
        // the parent class.
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                if (!scrubber.isShowing())
                    updateControlsVisibility(true, true);
                else
                    updateControlsVisibility(false, true);
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }
    
    /**
     * Fits the video inside contentView while keeping its aspect ratio. A 1920x1080 video (1.78)
     * in a 1000x1000 container (1.0) is wider, so it gets width 1000 and height 1000 / 1.78 = 562.
     * In a 2000x1000 container (2.0) it gets height 1000 and width 1.78 * 1000 = 1778.
     */
    private void   adjustVideoSize()
    {
        if (mediaPlayer != null)
        {
            // Get the dimensions of the video
            int videoWidth = mediaPlayer.getVideoWidth();
            int videoHeight = mediaPlayer.getVideoHeight();
            float videoProportion = (float) videoWidth / (float) videoHeight;
             
            // Get the width of the containing element
            View layout = findViewById(R.id.contentView);
            float containerProportion = (float) layout.getWidth() / (float) layout.getHeight();
          
            // Get the SurfaceView layout parameters
            ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            if (videoProportion > containerProportion) {
                lp.width = layout.getWidth();
                lp.height = (int) ((float) layout.getWidth() / videoProportion);
            } else {
                lp.width = (int) (videoProportion * (float) layout.getHeight());
                lp.height = layout.getHeight();
            }
         
            // Commit the layout parameters
            surfaceView.setLayoutParams(lp);
        }
    }

    /**
     * Each direction returns early when the scrubber is already in that state, so repeated calls
     * do nothing. The onControlsToggled hook is called with done false and then true around each
     * switch.
     */
    private void   updateControlsVisibility(boolean visible, boolean animated)
    {
        ImageButton playButton = (ImageButton)findViewById(R.id.playButton);
        Toolbar tb = (Toolbar)findViewById(R.id.toolbar);

        if (visible)
        {
            // scrubber's already shown, no need to show it again...
            if (!scrubber.isShowing())
            {
                scrubber.show();
                onControlsToggled(false, false);
                onControlsToggled(false, true);
                // While the controls show, the large play button is hidden; it reappears on hide
                // only when prepared media is paused.
                playButton.setVisibility(View.GONE);
                if (tb != null)
                    tb.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // scrubber's hidden already, no need to hide it again...
            if (scrubber.isShowing())
            {
                if (prepared && mediaPlayer != null && !mediaPlayer.isPlaying())
                    playButton.setVisibility(View.VISIBLE);
                onControlsToggled(true, false);
                scrubber.hide();
                onControlsToggled(true, true);
                if (tb != null)
                    tb.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // something went wrong, so feed the scrubber what it needs
        // to show itself so the user can at least navigate back...
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN || what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
            initScrubber(false);
        
        // the error is handled here, so OnCompletionListener is not called
        return true;
    }
    
    /**
     * Called once for each successful prepareAsync.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        initScrubber(true);
    }
    
    /**
     * Runs once per preparation: with true after preparation, or with false after an error. Unplayable
     * media gets a zero range and no URL.
     */
    private void    initScrubber(boolean playable)
    {
        // remember whether the media can be played
        prepared = playable;

        // hide progress bar...
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        
        // a small inline class to link controller to media
        // and vice versa
        scrubberListener = new ScrubberView.PlaybackControl() {
                
                @Override
                public void start() {
                    // rewind the media first, if pending
                    if (replayPending) {
                        replayPending = false;
                        // Uses the activity's clamped seekTo, which does nothing unless prepared.
                        VideoPlayerActivity.this.seekTo(0);
                    }
                    // start player if we have one
                    if (mediaPlayer != null)
                        mediaPlayer.start();
                    
                    // trigger menus to redraw
                    invalidateOptionsMenu();
                    
                    // and hide the controls shortly if scrubber is still visible
                    if (scrubber.isShowing()) {
                        // After playback starts, the controls hide after 1200 ms;
                        // updateControlsVisibility checks again whether they are still showing, so
                        // an earlier manual hide is harmless.
                        MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
                            @Override
                            public void execute() {
                                updateControlsVisibility(false, true);
                            }
                        }, 1200);
                    }
                }
                
                @Override
                public void pause()
                {
                    if (mediaPlayer != null)
                        mediaPlayer.pause();

                    // trigger menus to redraw
                    invalidateOptionsMenu();
                }
                
                @Override
                public int getDuration()
                {
                    // Reports 0 until the media is prepared, so the scrubber never asks an
                    // unprepared player for its duration.
                    int rv = 0;
                    if (mediaPlayer != null && prepared)
                        rv = mediaPlayer.getDuration();
                    return rv;
                }
                
                @Override
                public int getCurrentPosition()
                {
                    int rv = 0;
                    if (mediaPlayer != null)
                        rv = mediaPlayer.getCurrentPosition();
                    return rv;
                }
                
                // Unlike the activity's seekTo, this passes the position straight to the player
                // without clamping.
                @Override
                public void seekTo(int pos)
                {
                    if (mediaPlayer != null)
                        mediaPlayer.seekTo(pos);
                }
                
                @Override
                public boolean isPlaying()
                {
                    boolean rv = false;
                    if (mediaPlayer != null)
                        rv = mediaPlayer.isPlaying();
                    return rv;
                }
            };
            
        // update menus and show the controls when playback completes
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Redraws the menu so play shows again, and brings the controls back when
                    // playback reaches the end.
                    invalidateOptionsMenu();
                    updateControlsVisibility(true, true);
                }
            });
        
        // set controller to use the media
        scrubber.setMediaPlayer(scrubberListener);
        // Anchors the scrubber to contentView, the same container adjustVideoSize measures.
        scrubber.setAnchorView((RelativeLayout)findViewById(R.id.contentView));
        adjustVideoSize();
                    
        // rewind the prepared media but let the user start it
        if (prepared) {
            // Rewinding goes through the clamped seekTo; starting is left to the user.
            rewind();
        }
        
        // The range is given in minutes: a 90000 ms video gives 90000 / 1000 / 60 = 1.5.
        scrubber.show();

        // set the scrubber range in minutes
        if (prepared)
            scrubber.setRangeForURL(
                    mediaPlayer.getDuration() / 1000.0f / 60.0f, videoUrl);
        else
            scrubber.setRangeForURL(0, null);
        // Redraws the menu so the play item reflects the new prepared state.
        invalidateOptionsMenu();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Resizing is posted 200 ms later on the main thread instead of running inside this
        // callback, and only for prepared media.
        MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
            @Override
            public void execute() {
                if (prepared)
                    adjustVideoSize();
            }
        }, 200);
    }
    
    /**
     * Before initScrubber there is no listener, so this only hides the large play button.
     */
    public void    play(View view)
    {
        if (scrubberListener != null)
            scrubberListener.start();
        ImageButton button = (ImageButton)findViewById(R.id.playButton);
        button.setVisibility(View.GONE);
    }
    
    /**
     * Menu entry point; it delegates with a null view because play(View) does not use the view.
     */
    public void    play(MenuItem item)
    {
        play((View)null);
    }
    
    public void    pause(View view)
    {
        if (scrubberListener  != null)
            scrubberListener.pause();
    }

    public void    pause(MenuItem item)
    {
        pause((View)null);
    }
    
    protected void rewind()
    {
        seekTo(0);
    }
    
    /**
     * Does nothing unless prepared, so getDuration is asked only of prepared media. Positions are
     * clamped to the media: with a 60000 ms duration, -500 becomes 0 and 70000 becomes 60000.
     */
    protected void  seekTo(int pos)
    {
        if (!prepared)
            return;

        if (pos < 0)
            pos = 0;
        if (pos >= mediaPlayer.getDuration())
            pos = mediaPlayer.getDuration();
        
        mediaPlayer.seekTo(pos);
    }
    
    /**
     * Callback invoked by internal methods when the visibility of controls (
     * the scrubber and the titlebar) are toggled.
     * 
     *
     * @param hidden True, if the controls are being hidden, false if shown.
     * @param done False, if called before the visibility switch, true, if
     * called after it.
     */
    protected void   onControlsToggled(boolean hidden, boolean done) {}
    
    @Override
    public int  getBannerResId()
    {
        // Tablets get 0; all other devices get the portrait banner.
        if (DeviceUtils.isTabletDevice(this))
            return 0;
        else
            return R.drawable.banner_portrait;
    }
}
