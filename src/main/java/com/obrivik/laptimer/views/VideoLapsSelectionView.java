/*
 * Shows a lap filmstrip along the top and, below it, brackets the selected laps, widened by intro
 * and extro time. A label gives the lap count, the duration and the estimated file size. The label
 * goes inside the bracket when it fits; otherwise it goes beside the bracket, on the side facing
 * the view centre. Taps and drags over the filmstrip move the selection through adjustSelection,
 * and the listener is told on finger up. The view starts disabled. While disabled, or while there
 * is no master duration, it shows a "master missing" message and passes touches to the base class.
 */
package com.obrivik.laptimer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

import java.util.Locale;

import unnamed.DrawingUtils;
import unnamed.MediaFactory;
import unnamed.ThemeHelper;
import unnamed.VideoOverlayer;

public class VideoLapsSelectionView extends RelativeLayout
{
    private LapsFilmstripView filmstrip;
    private long totalDuration;

    /**
     * Fixed filmstrip height; the bracket area starts below it.
     */
    private static final float filmstripHeight = DrawingUtils.dpToPx(58);
    private static final float edgeMargin = DrawingUtils.dpToPx(2);
    private static final float arrowGap = DrawingUtils.dpToPx(10);
    private static final float arrowSize = DrawingUtils.dpToPx(20);
    private static final float arrowOffset = DrawingUtils.dpToPx(6);
    /**
     * Arrow tips keep the filmstrip's gap away from the bracket lines.
     */
    private static final float arrowBase = LapsFilmstripView.gap;

    private Paint paint;
    private Path path;

    /**
     * Passed to the file size estimate in onDraw.
     */
    public GPSLibraryMedia.ResolutionType resolutionType = GPSLibraryMedia.ResolutionType.ResolutionHDVideo;

    public interface OnSelectionChangedListener
    {
        void onSelectionChanged(VideoLapsSelectionView sender);
    }

    private OnSelectionChangedListener listener;

    /**
     * Selection at ACTION_DOWN. Every move restarts from it, and a cancel after a drag restores
     * it.
     */
    private int savedStart;
    private int savedEnd;
    /**
     * True once a move arrives after a down, which separates a tap from a drag on ACTION_UP.
     */
    private boolean dragging;

    public VideoLapsSelectionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        paint = new Paint();
        path = new Path();

        filmstrip = new LapsFilmstripView(context);
        addView(filmstrip);

        // The cast relies on addView having given the child RelativeLayout parameters.
        RelativeLayout.LayoutParams p = (LayoutParams)filmstrip.getLayoutParams();
        p.width = LayoutParams.MATCH_PARENT;
        p.leftMargin = (int)edgeMargin;
        p.rightMargin = (int)edgeMargin;
        p.height = (int)filmstripHeight;
        p.addRule(ALIGN_PARENT_TOP, TRUE);
        filmstrip.setLayoutParams(p);

        setBackgroundColor(Color.TRANSPARENT);
        // Touch handling and bracket drawing stay off until setEnabled(true) is called.
        setEnabled(false);
    }

    public void setOverlayer(VideoOverlayer overlayer)
    {
        filmstrip.lapSource = overlayer;
    }

    public void setLapRange(int firstLap, int lastLap, long clipOffset, long totalDuration)
    {
        filmstrip.setLapRange(firstLap, lastLap, clipOffset, null);
        this.totalDuration = totalDuration;

        invalidate();
    }

    public void setSelection(int startIndex, int endIndex)
    {
        filmstrip.setSelection(startIndex, endIndex);
        this.invalidate();
    }

    public int getStartIndex()
    {
        return filmstrip.getSelectionStart();
    }

    public int getEndIndex()
    {
        return filmstrip.getSelectionEnd();
    }

    public void setIntroExtro(long intro, long extro)
    {
        filmstrip.setIntroExtro(intro, extro);
        this.invalidate();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Enabling is mirrored onto the filmstrip so both parts agree.
        filmstrip.setEnabled(enabled);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if ((filmstrip.getMasterDuration() > 0) && isEnabled())
        {
            // draw border around selected clip
            float sx = edgeMargin;
            // Pixels per time unit across the filmstrip. For example, 1000 px over a master of
            // 200000 gives 0.005, so a start of 50000 draws at x = 2 + 250.
            float scale = (float)filmstrip.getWidth() / (float)filmstrip.getMasterDuration();

            // The bracket starts at the first selected lap, moved back by the intro and clamped at
            // 0.
            long start = filmstrip.getLapSpan(filmstrip.getSelectionStart()).start;
            if (filmstrip.getIntroDuration() > 0)
                start -= filmstrip.getIntroDuration();
            if (start < 0)
                start = 0;

            // The bracket ends after the last selected lap, extended by the extro and clamped to
            // the master duration.
            float end = filmstrip.getLapSpan(filmstrip.getSelectionEnd()).start +
                        filmstrip.getLapSpan(filmstrip.getSelectionEnd()).length;
            if (filmstrip.getExtroDuration() > 0)
                end += filmstrip.getExtroDuration();
            if (end > filmstrip.getMasterDuration())
                end = filmstrip.getMasterDuration();

            float x1 = sx + ((float)start * scale);
            float x2 = sx + (end * scale);
            // The bracket area runs from just below the filmstrip to just above the bottom edge.
            RectF frame = new RectF(x1, filmstripHeight + LapsFilmstripView.borderGap, x2, getHeight() - LapsFilmstripView.borderGap);

            paint.reset();
            paint.setColor(ThemeHelper.getTintColor(getContext()));
            paint.setStrokeWidth(DrawingUtils.dpToPx(2));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);

            canvas.drawLine(frame.left, frame.top, frame.left, frame.bottom, paint);
            canvas.drawLine(frame.right, frame.top, frame.right, frame.bottom, paint);

            // The duration includes intro and extro, so the size estimate matches the bracketed
            // span.
            long duration = (long)(end - start);
            long size = MediaFactory.estimateFileSize(resolutionType, duration, 25);

            // Inclusive count, so a selection of 2..4 is 3 laps.
            int numlaps = ((filmstrip.getSelectionEnd() - filmstrip.getSelectionStart()) + 1);
            String text = String.format(Locale.getDefault(), "%d %s\n%s\n%s", numlaps, StringUtils.LOCSTR(numlaps == 1 ? R.string.ls_Lap : R.string.ls_Laps), StringUtils.ticksString(duration, true), Units.BytesNumberToString(size));
            String[] texts = text.split("\n");

            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));

            float width = 0;
            for (String str : texts)
                width = Math.max(width, StringUtils.measureTextWidth(str, paint.getTypeface(), LapsFilmstripView.textSize));

            // Centres the block of text lines vertically: half of the frame height left over after
            // the lines' total height is trimmed from the top and from the bottom.
            float yoff = (frame.height() - texts.length * LapsFilmstripView.textSize) / 2;
            frame.bottom -= yoff;
            frame.top += yoff;
            // The frame is narrowed to the widest line and centred on the bracket; the arrows and
            // text use this box.
            frame.left = frame.centerX() - width/2;
            frame.right = frame.left + width;

            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(LapsFilmstripView.textSize);
            // The ascent is negative, so subtracting it puts the first baseline one ascent below
            // the box top.
            float yline = frame.top - paint.ascent();

            // Inside placement needs room for both arrows, their offsets and gaps, and the text
            // within the bracket's pixel width.
            if (arrowBase + arrowOffset + arrowGap + width + arrowGap + arrowOffset + arrowBase < (end - start) * scale)
            {
                // draw in frame

                path.reset();
                // The tip lies left of its base, so this arrow points out toward the left bracket
                // line; the right arrow mirrors it.
                path.moveTo(frame.left - arrowGap - arrowOffset, frame.centerY());
                path.lineTo(frame.left - arrowGap, frame.centerY() - arrowSize / 2);
                path.lineTo(frame.left - arrowGap, frame.centerY() + arrowSize / 2);
                path.close();
                canvas.drawPath(path, paint);

                path.reset();
                path.moveTo(frame.right + arrowGap + arrowOffset, frame.centerY());
                path.lineTo(frame.right + arrowGap, frame.centerY() - arrowSize / 2);
                path.lineTo(frame.right + arrowGap, frame.centerY() + arrowSize / 2);
                path.close();
                canvas.drawPath(path, paint);

                for (String str : texts)
                {
                    canvas.drawText(str, frame.centerX() - StringUtils.measureTextWidth(str, paint.getTypeface(), paint.getTextSize()) / 2, yline, paint);
                    yline += LapsFilmstripView.textSize;
                }
                // Returning here skips the outside placement below.
                return;
            }

            // When the bracket's midpoint is right of the view centre, the label goes left of the
            // bracket, where there is more room.
            if (sx + (start + (end - start) / 2.0f) * scale > getWidth()/2.0f)
            {
                // draw to the left
                path.reset();
                // The tip lies right of its base, pointing at the left bracket line; the text is
                // right-aligned to the arrow.
                path.moveTo(x1 - arrowBase, frame.centerY());
                path.lineTo(x1 - arrowOffset - arrowBase, frame.centerY() - arrowSize / 2);
                path.lineTo(x1 - arrowOffset - arrowBase, frame.centerY() + arrowSize / 2);
                path.close();
                canvas.drawPath(path, paint);

                float textEdge = x1 - arrowGap - arrowOffset - arrowBase;
                for (String str : texts)
                {
                    canvas.drawText(str, textEdge - StringUtils.measureTextWidth(str, paint.getTypeface(), paint.getTextSize()), yline, paint);
                    yline += LapsFilmstripView.textSize;
                }
            }
            else
            {
                // draw to the right
                path.reset();
                // The tip lies left of its base, pointing at the right bracket line; the text
                // starts left-aligned after the arrow.
                path.moveTo(x2 + arrowBase, frame.centerY());
                path.lineTo(x2 + arrowOffset + arrowBase, frame.centerY() - arrowSize / 2);
                path.lineTo(x2 + arrowOffset + arrowBase, frame.centerY() + arrowSize / 2);
                path.close();
                canvas.drawPath(path, paint);

                float textEdge = x2 + arrowBase + arrowOffset + arrowGap;
                for (String str : texts)
                {
                    canvas.drawText(str, textEdge, yline, paint);
                    yline += LapsFilmstripView.textSize;
                }
            }
        }
        else
        {
            // draw 'master missing' message
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(LapsFilmstripView.textSize);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            String msg = StringUtils.LOCSTR(R.string.ls_Master_Missing);

            // yoff is the line height (descent minus the negative ascent), used to centre one line
            // in the filmstrip. For example, ascent -30, descent 8 and a 100 px strip give a
            // baseline at (100-38)/2+30 = 61.
            float yoff = -(paint.ascent()) + paint.descent();
            float ypos = (filmstripHeight - yoff) / 2 - paint.ascent();
            canvas.drawText(msg, (getWidth() - StringUtils.measureTextWidth(msg, paint.getTypeface(), paint.getTextSize())) / 2, ypos, paint);
        }
    }

    /**
     * A touch outside the selection moves the nearer end out to it. A touch inside shrinks the
     * selection from the side being crossed. For example, with 3..7 (mid 5): 4 gives 5..7, 6 gives
     * 3..5 and 5 gives 5..5. With 2..5 the split is 4, so 3 gives 4..5 and 4 gives 2..3.
     */
    private void adjustSelection(int item)
    {
        // set markers depending on current state

        if (item < filmstrip.getSelectionStart())
        {
            // start marker follows drag
            setSelection(item, filmstrip.getSelectionEnd());
        }
        else if (item > filmstrip.getSelectionEnd())
        {
            // end marker follows drag
            setSelection(filmstrip.getSelectionStart(), item);
        }
        else
        {
            // crossing center line
            if (((filmstrip.getSelectionEnd() - filmstrip.getSelectionStart()) % 2 == 0))
            {
                // odd number of selected items:
                // cross line when center item is touched
                int mid = filmstrip.getSelectionStart() + (filmstrip.getSelectionEnd() - filmstrip.getSelectionStart()) / 2;
                if (item < mid)
                    setSelection(item + 1, filmstrip.getSelectionEnd());
                else if (item > mid)
                    setSelection(filmstrip.getSelectionStart(), item - 1);
                else
                    setSelection(item, item);
            }
            else
            {
                // even number of selected items:
                // cross line when center line is passed
                if (item < filmstrip.getSelectionStart() + (filmstrip.getSelectionEnd() - filmstrip.getSelectionStart() + 1) / 2)
                    setSelection(item + 1, filmstrip.getSelectionEnd());
                else
                    setSelection(filmstrip.getSelectionStart(), item - 1);
            }
        }
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        if (!isEnabled())
            return super.onTouchEvent(e);

        switch(e.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                // save current state to allow cancelling moves
                savedStart = filmstrip.getSelectionStart();
                savedEnd = filmstrip.getSelectionEnd();
                break;
            case MotionEvent.ACTION_MOVE:
            {
                dragging = true;

                // restore initial setup, will adjust continually...
                setSelection(savedStart, savedEnd);

                int item = filmstrip.lapIndexAt(e.getX());
                // Positions mapped to 0xffff are ignored and leave the restored selection
                // unchanged.
                if (item != 0xffff)
                    adjustSelection(item);
            }
            break;
            case MotionEvent.ACTION_UP:
                // After a drag the selection is already applied, so only the listener is told.
                if (dragging)
                {
                    if (listener != null)
                        listener.onSelectionChanged(this);
                }
                else
                {
                    // A tap without movement applies one adjustment and notifies only when it hit
                    // a lap.
                    int item = filmstrip.lapIndexAt(e.getX());
                    if (item != 0xffff)
                    {
                        adjustSelection(item);
                        if (listener != null)
                            listener.onSelectionChanged(this);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel undoes a drag without notifying the listener.
                if (dragging)
                {
                    // restore selection
                    setSelection(savedStart, savedEnd);
                }
                break;
        }

        // Consuming every event while enabled keeps the move, up and cancel events coming to this
        // view.
        return true;
    }
}
