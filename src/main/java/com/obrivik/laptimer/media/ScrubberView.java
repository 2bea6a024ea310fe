/*
 * Shows a bottom-docked scrubber over a video: once given an anchor view it inflates its controls,
 * puts a lap filmstrip inside a horizontal scroll view, and adds itself to the anchor on show and
 * removes itself on hide. Dragging the strip, or moving the seek bar handled by SeekBarListener,
 * seeks the PlaybackControl. A handler message keeps the scroll offset, time label and cursor in
 * step with playback. setAnchorView must come before show, setOverlayer or a range call, since
 * these need the filmstrip it builds. The position in milliseconds, the range in minutes and the
 * tracking flag are shared by the drag, sync and layout code.
 */
package com.obrivik.laptimer.media;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.laptimer.views.LapsFilmstripView;
import com.obrivik.tripmaster.R;

import java.lang.ref.WeakReference;

import unnamed.DrawingUtils;
import unnamed.VideoOverlayer;

public class ScrubberView extends RelativeLayout
{
    /**
     * Parent this view attaches to on show and leaves on hide; while null, show and hide do
     * nothing.
     */
    private ViewGroup anchorView;
    /**
     * Inflating with a root attaches the layout to this view and returns this view, so this refers
     * to the scrubber itself.
     */
    private View controlsView;
    private LapsFilmstripView filmstrip;
    private PlaybackControl mediaPlayer;
    /**
     * Length the filmstrip spans, in minutes; while 0, setPlaybackPosition stores the position but
     * scrolls and labels nothing.
     */
    private float rangeMinutes;
    private boolean attached;
    /**
     * True during a drag; syncPlaybackPosition then returns 0 without reading the player, so
     * playback ticks cannot pull the strip away from the finger.
     */
    private boolean tracking;
    /**
     * Last shown position in milliseconds; drags start from it and relayouts reapply it.
     */
    private int position;
    /**
     * Set by size changes and new ranges, cleared once the strip has been resized for the current
     * width and range.
     */
    private boolean layoutPending;

    private HorizontalScrollView scrollView;

    class SeekBarListener implements SeekBar.OnSeekBarChangeListener
    {
        SeekBarListener()
        {
        }

        public void onStartTrackingTouch(SeekBar bar)
        {
            ScrubberView.this.show();
            ScrubberView.this.tracking = true;
            // Stops the refresh loop so it cannot overwrite the dragged position.
            ScrubberView.this.handler.removeMessages(2);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser)
        {
            if (ScrubberView.this.mediaPlayer != null && fromuser)
            {
                // Progress is read on a 0 to 1000 scale: duration 90000 ms and progress 250 seek
                // to 22500 ms; the long cast keeps duration times progress from overflowing int.
                ScrubberView.this.mediaPlayer.seekTo((int) ((long) ScrubberView.this.mediaPlayer.getDuration() * progress / 1000L));
            }
        }

        public void onStopTrackingTouch(SeekBar bar)
        {
            // Cleared before syncing, otherwise syncPlaybackPosition would return early and skip
            // reading the player.
            ScrubberView.this.tracking = false;
            ScrubberView.this.syncPlaybackPosition();
            ScrubberView.this.show();
            ScrubberView.this.handler.sendEmptyMessage(2);
        }
    }

    /**
     * Holds the view only weakly, so pending delayed messages do not keep a detached scrubber
     * alive.
     */
    private Handler handler = new ProgressHandler(this);
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBarListener();

    public ScrubberView(Context context)
    {
        super(context);

        this.controlsView = null;

    }

    public ScrubberView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.controlsView = null;

        setBackgroundColor(Color.BLUE);
    }

    public void onFinishInflate()
    {
        if (this.controlsView != null)
        {
            setupFilmstrip();
        }
    }

    public void setMediaPlayer(PlaybackControl player)
    {
        this.mediaPlayer = player;
    }

    /**
     * Discards any earlier children and builds a fresh filmstrip, so calling it again replaces the
     * controls.
     */
    public void setAnchorView(ViewGroup view)
    {
        this.anchorView = view;
        removeAllViews();
        this.controlsView = ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(
                R.layout.view_scrubbercontrols, this);
        // Both -1 values are MATCH_PARENT.
        LayoutParams frameParams = new LayoutParams(-1, -1);
        this.controlsView.setLayoutParams(frameParams);
        setupFilmstrip();
    }

    private void setupFilmstrip()
    {
        scrollView = (HorizontalScrollView) this.controlsView.findViewById(R.id.scrollView);

        if (scrollView != null)
        {
            this.filmstrip = new LapsFilmstripView(getContext());
            this.filmstrip.setShowBorders(false);

            this.filmstrip.setClickable(false);

            // The strip is the scroll view's only child; HorizontalScrollView accepts just one.
            scrollView.addView(this.filmstrip);

            // Returning true for every event keeps the scroll view from scrolling or flinging on
            // its own; its offset moves only through setPlaybackPosition.
            scrollView.setOnTouchListener(new OnTouchListener()
            {
                // X of the previous event, so each move applies only the step since then.
                float lastX;

                @Override public boolean onTouch(View view, MotionEvent event)
                {
                    ScrubberView.this.show();

                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            ScrubberView.this.show();
                            ScrubberView.this.tracking = true;
                            ScrubberView.this.handler.removeMessages(2);
                            this.lastX = event.getX();
                            break;
                        case MotionEvent.ACTION_UP:
                            ScrubberView.this.tracking = false;
                            ScrubberView.this.syncPlaybackPosition();
                            ScrubberView.this.show();
                            ScrubberView.this.handler.sendEmptyMessage(2);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (ScrubberView.this.mediaPlayer == null)
                            {
                                return true;
                            }

                            // Content width without padding is the span that maps to the whole
                            // range.
                            int width = filmstrip.getWidth();
                            width -= filmstrip.getPaddingLeft();
                            width -= filmstrip.getPaddingRight();

                            // dragging to the right moves back in time
                            float delta_x = -rangeMinutes * 60f * (event.getX() - lastX) / width;
                            lastX = event.getX();

                            // Position is milliseconds, so it becomes seconds here and is clamped
                            // to 0 through the range end.
                            float new_pos = position / (float)1000 + delta_x;
                            if (new_pos < 0)
                            {
                                new_pos = 0;
                            }
                            if (new_pos >= rangeMinutes * 60f)
                            {
                                new_pos = rangeMinutes * 60f;
                            }

                            // Back to milliseconds; the view is updated at once rather than
                            // waiting for the player to report the new position.
                            int js_pos = Math.round(new_pos * 1000f);
                            ScrubberView.this.setPlaybackPosition(js_pos, false);
                            ScrubberView.this.mediaPlayer.seekTo(js_pos);

                            break;
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Needs a non-null anchorView; after addView, getLayoutParams is non-null.
     */
    private void attachToParent()
    {
        if (getParent() == null)
        {
            this.anchorView.addView(this);
        }
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT.
        layoutParams.width = -1;
        layoutParams.height = -2;

        // Only FrameLayout and RelativeLayout parents get bottom placement; other parents get just
        // the sizes.
        if (layoutParams instanceof FrameLayout.LayoutParams)
        {
            ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.BOTTOM;
        }
        else if (layoutParams instanceof RelativeLayout.LayoutParams)
        {
            RelativeLayout.LayoutParams parentParams2 = (RelativeLayout.LayoutParams) layoutParams;
            parentParams2.addRule(CENTER_HORIZONTAL, TRUE);
            parentParams2.addRule(ALIGN_PARENT_BOTTOM, TRUE);
        }

        // Setting the params back makes the changed values take effect in the next layout.
        setLayoutParams(layoutParams);
    }

    public void show()
    {
        // Syncing before attaching makes the first frame show the player's current position.
        if (!this.attached && this.anchorView != null)
        {
            syncPlaybackPosition();
            attachToParent();
            this.attached = true;
        }
        // Sent on every call, which restarts the refresh loop even when already attached.
        this.handler.sendEmptyMessage(2);
    }

    public boolean isShowing()
    {
        return this.attached;
    }

    public void hide()
    {
        if (this.anchorView != null)
        {
            // removeView can throw when this view is not the anchor's child; the exception is
            // ignored and attached is cleared in either case.
            try
            {
                this.anchorView.removeView(this);
                this.handler.removeMessages(2);
            }
            catch (IllegalArgumentException e)
            {
            }
            this.attached = false;
        }
    }

    /**
     * Returns 0 without a player or during a drag; otherwise returns the player's position and
     * applies it to the view only when the duration is known (above 0). The handler uses the
     * result to time its next tick.
     */
    private int syncPlaybackPosition()
    {
        if (this.mediaPlayer == null || this.tracking)
        {
            return 0;
        }
        int position = this.mediaPlayer.getCurrentPosition();
        if (this.mediaPlayer.getDuration() > 0)
        {
            setPlaybackPosition(position, false);
        }
        return position;
    }

    public boolean onTrackballEvent(MotionEvent ev)
    {
        show();
        // Shows the controls but leaves the event unconsumed.
        return false;
    }

    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // With no player every key is consumed and ignored.
        if (this.mediaPlayer == null)
        {
            return true;
        }
        int keyCode = event.getKeyCode();
        // True only for the first, unrepeated event with action 0, so a held key does not repeat
        // the action; matched keys still consume their other events.
        boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == 0;
        if (keyCode == 79 || keyCode == 85 || keyCode == 62)
        {
            if (uniqueDown)
            {
                togglePlayback();
                show();
            }
            return true;
        }
        if (keyCode == 126)
        {
            // Start and pause below act only when they would change the playing state.
            if (uniqueDown && !this.mediaPlayer.isPlaying())
            {
                this.mediaPlayer.start();
                show();
            }
            return true;
        }
        if (keyCode == 86 || keyCode == 127)
        {
            if (uniqueDown && this.mediaPlayer.isPlaying())
            {
                this.mediaPlayer.pause();
                show();
            }
            return true;
        }
        if (keyCode == 25 || keyCode == 24 || keyCode == 164)
        {
            // These keys go straight to the children without showing the controls.
            return super.dispatchKeyEvent(event);
        }
        if (keyCode == 4 || keyCode == 82)
        {
            if (uniqueDown)
            {
                hide();
            }
            return true;
        }
        // Any other key reveals the controls before normal dispatch.
        show();
        return super.dispatchKeyEvent(event);
    }

    public void togglePlayback()
    {
        if (this.mediaPlayer != null)
        {
            if (this.mediaPlayer.isPlaying())
            {
                this.mediaPlayer.pause();
            }
            else
            {
                this.mediaPlayer.start();
            }
        }
    }

    public void setEnabled(boolean enabled)
    {
        // The scroll view is enabled or disabled together with this view.
        if (scrollView != null)
        {
            this.scrollView.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    public void onInitializeAccessibilityEvent(AccessibilityEvent event)
    {
        super.onInitializeAccessibilityEvent(event);
        // Reports this class name instead of RelativeLayout to accessibility services.
        event.setClassName(ScrubberView.class.getName());
    }

    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
    {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(ScrubberView.class.getName());
    }

    public void setOverlayer(VideoOverlayer overlayer)
    {
        // Requires the filmstrip built by setAnchorView.
        this.filmstrip.lapSource = overlayer;
    }

    private void updateFilmstripLayout()
    {
        if (layoutPending)
        {
            int width = getWidth();
            // dpToPx returns an int here, so this is integer division: 1000 px over 640 px gives
            // 1, a 5 s window; 1900 px gives 2, a 10 s window.
            float window_width_seconds = 5f * (width / DrawingUtils.dpToPx(320f));
            filmstrip.setTop(0);
            filmstrip.setBottom(scrollView.getHeight());
            int strip_width = width;
            // A range shorter than the window keeps the strip one view wide before padding.
            if (window_width_seconds <= rangeMinutes * 60f)
            {
                // Example: width 1000, window 5 s, range 2 minutes gives 24000 px, then 25000 after padding.
                strip_width = Math.round(width * (rangeMinutes * 60f / window_width_seconds));
            }
            // half a view of padding on each side so both ends can be scrolled to the center
            strip_width += width;
            // Setting the frame directly gives the strip its width now, before the next layout
            // pass.
            filmstrip.setLeft(0);
            filmstrip.setRight(strip_width);
            // kept as its minimum, so the scroll view's own layout passes leave the strip this wide
            filmstrip.setMinimumWidth(strip_width);
            filmstrip.setPadding(width / 2, 0, width / 2, 0);
            // Reapplies the stored position so the scroll offset matches the new scale.
            setPlaybackPosition(this.position, false);
            layoutPending = false;
        }
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // A zero-width strip has never been sized, so the resize is forced even without a size
        // change.
        if (filmstrip.getWidth() == 0)
        {
            layoutPending = true;
        }
        if (layoutPending)
        {
            updateFilmstripLayout();
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only marks the resize; the onLayout pass that follows applies it.
        layoutPending = true;
    }

    public void setRangeForURL(float minutes, String url)
    {
        // Uses the same fixed value 65535 for both lap bounds.
        setRangeForURLAndLapRangeFromTo(minutes, url, 65535, 65535);
    }

    public void setRangeForURLAndLapRangeFromTo(float minutes, String url, int from, int to)
    {
        this.rangeMinutes = minutes;
        this.layoutPending = true;
        // Range is passed in hundredths of a second: 2 minutes gives 12000. invalidate only
        // redraws, so the strip is resized at the next layout pass.
        this.filmstrip.setLapRange(from, to, Math.round(minutes * 60f * 100f), url);
        invalidate();
    }

    /**
     * The value is in milliseconds, as the division by 1000 shows. It scrolls the strip so the
     * matching point sits under the middle of the scroll view, then moves the label and cursor to
     * that middle.
     */
    public void setPlaybackPosition(int seconds, boolean if_changing_too_much)
    {
        this.position = seconds;

        if (this.rangeMinutes > 0)
        {
            int width = filmstrip.getWidth();
            width -= filmstrip.getPaddingLeft();
            width -= filmstrip.getPaddingRight();

            int offset = scrollView.getWidth();

            float seconds_position = seconds / (float)1000;
            int filmstrip_pos = (int) Math.round(seconds_position /
                    (rangeMinutes * 60.0) * width);

            // 30000 ms over a 2-minute range on 24000 px gives 6000; a 1000 px view with 500 px
            // padding gives scrollX 6000, placing strip x 6500, the padded point, at the centre.
            int local_x = filmstrip_pos - (offset / 2) + filmstrip.getPaddingLeft();

            scrollView.setScrollX(local_x);

            TextView timeLabel = (TextView)this.findViewById(R.id.timeLabel);
            // The label takes hundredths of a second, so 30 s becomes 3000.
            timeLabel.setText(StringUtils.signedDurationString(Math.round(seconds_position * 100), true, false, null));

            View cursorLineView = this.findViewById(R.id.cursorLineView);
            View cursorLine = this.findViewById(R.id.cursorLine);
            // cursorLine is only looked up, not null-checked; both are taken to exist when
            // cursorLineView does.
            if (cursorLineView != null)
            {
                int time_position = offset / 2;
                int time_width = timeLabel.getWidth();
                int cursor_width = DrawingUtils.dpToPx(20f);
                int line_width = DrawingUtils.dpToPx(2f);

                // Centres the label on the middle, clamped to start at 0 and to end before the
                // right edge.
                int time_margin = time_position - (time_width / 2);
                if (time_margin < 0)
                {
                    time_margin = 0;
                }
                if (time_margin + time_width >= offset)
                {
                    time_margin = offset - time_width - 1;
                }
                LayoutParams timeLabelLayoutParams = (RelativeLayout.LayoutParams) timeLabel.getLayoutParams();
                timeLabelLayoutParams.leftMargin = time_margin;
                timeLabel.setLayoutParams(timeLabelLayoutParams);

                // The 20 dp cursor is centred on the middle but kept from running past the right
                // edge.
                int left_margin = time_position - (cursor_width / 2);
                left_margin = Math.min(left_margin, offset - (cursor_width / 2) - line_width);
                LayoutParams params = (RelativeLayout.LayoutParams)cursorLineView.getLayoutParams();
                params.leftMargin = left_margin;

                params.width = cursor_width;

                cursorLineView.setLayoutParams(params);

                left_margin = time_position - (line_width / 2);
                left_margin = Math.min(left_margin, offset - line_width);

                RelativeLayout.LayoutParams cursorLineParams = (RelativeLayout.LayoutParams)cursorLine.getLayoutParams();
                cursorLineParams.leftMargin = left_margin;
                cursorLineParams.width = line_width;

                cursorLine.setLayoutParams(cursorLineParams);

                // Elements become visible only once the label has been measured, so nothing shows
                // before the first layout gives it a width.
                if (time_width > 0)
                {
                    if (cursorLineView.getVisibility() != View.VISIBLE)
                    {
                        cursorLineView.setVisibility(View.VISIBLE);
                    }
                    if (timeLabel.getVisibility() != View.VISIBLE)
                    {
                        timeLabel.setVisibility(View.VISIBLE);
                    }
                    if (cursorLine.getVisibility() != View.VISIBLE)
                    {
                        cursorLine.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Positions and durations are milliseconds, as the seek and drag arithmetic uses them.
     */
    public interface PlaybackControl
    {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int i);

        boolean isPlaying();
    }

    static class ProgressHandler extends Handler
    {
        private final WeakReference<ScrubberView> viewRef;

        ProgressHandler(ScrubberView view)
        {
            this.viewRef = new WeakReference<>(view);
        }

        // message 1 hides the controls, message 2 refreshes the position and repeats on the next full second while playing
        public void handleMessage(Message msg)
        {
            ScrubberView view = (ScrubberView) this.viewRef.get();

            if (view != null)
            {
                // Without a player both messages are ignored.
                if (view.mediaPlayer != null)
                {
                    switch (msg.what)
                    {
                        case 1:
                            view.hide();
                            return;
                        case 2:
                            int position = view.syncPlaybackPosition();

                            if (!view.tracking && view.attached && view.mediaPlayer.isPlaying())
                            {
                                // Position 12340 gives a delay of 660 ms, landing on 13000; the
                                // loop stops during a drag, after hide or when paused, and show
                                // restarts it.
                                sendMessageDelayed(obtainMessage(2), (long) (1000 - (position % 1000)));
                            }
                    }
                }
            }
        }
    }
}
