/*
 * Draws a horizontal filmstrip for a span of recorded laps: optional border bitmaps tiled along
 * the top and bottom, a row of video frame thumbnails when a media source is set, and one bar per
 * lap placed by time, with the selected lap range, plus its intro and extro, highlighted. Times
 * are in hundredths of a second, and x positions map linearly onto 0..masterDuration. Lap
 * positions come from lapSource. setLapRange supplies the laps and media source. A new source or a
 * resize schedules loading through a 250 ms ThumbnailReloadTask, which starts a background thread
 * that fills the thumbnails vector and then hands back to the main thread to redraw or restart.
 * getThumbnail serves a placeholder image for any slot that has no loaded frame.
 */
package com.obrivik.laptimer.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.primitives.out_float;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.tripmaster.R;

import java.util.HashMap;
import java.util.Vector;

import unnamed.CountdownTimer;
import unnamed.DrawingUtils;
import unnamed.MainThreadUtils;
import unnamed.ThemeHelper;
import unnamed.UrlUtils2;
import unnamed.VideoOverlayer;

public class LapsFilmstripView extends View
{
	/**
	 * File path or URL of the video. When null, no thumbnails are drawn and the lap bars use the
	 * plain style.
	 */
	private String mediaSource;
	/**
	 * Supplies lap timing through calcOverlayRanges. When null, every lap span is empty.
	 */
	public VideoOverlayer lapSource;
	/**
	 * Non-null while a delayed thumbnail load waits to start. getThumbnail shows only placeholders
	 * meanwhile.
	 */
	private ThumbnailReloadTask pendingReload;
	/**
	 * Set while the background loader runs, and cleared on the main thread in its completion
	 * callback.
	 */
	private Thread loaderThread;
	/**
	 * Read by the loader's completion callback to decide whether to start a new load after an
	 * interrupted run.
	 */
	private boolean restartPending;
	private Bitmap placeholderBitmap;
	/**
	 * Scaled frames in left-to-right slot order, filled by the loader thread. It is null before
	 * the first load and after a load is cut short.
	 */
	private Vector thumbnails;
	private int firstLap;
	private int lastLap;
	/**
	 * Base for the lap number printed on each bar (see setLapRange).
	 */
	private int trackdayOffset;
	private int selectionStart;
	private int selectionEnd;
	private boolean hasSelection;
	/**
	 * Timeline length in hundredths of a second. At zero or less, thumbnails and bars are skipped
	 * and the missing-master text is drawn instead.
	 */
	private long masterDuration;
	private long introDuration;
	private long extroDuration;
	private Paint barPaint;
	/**
	 * Multiplies by white and adds full red, green and blue, so bitmaps drawn with it come out
	 * white while keeping their own alpha.
	 */
	private LightingColorFilter tintFilter = new LightingColorFilter(0xFFFFFFFF, 0x00FFFFFF);
	private Paint bitmapPaint;
	/**
	 * Scratch geometry reused by every draw rather than allocated inside onDraw.
	 */
	private Rect srcRect = new Rect();
	private RectF borderDest = new RectF();
	private Rect thumbRect = new Rect();
	private RectF barRect = new RectF();
	private Path barPath = new Path();
	private RectF clipRect = new RectF();
	private RectF arcRect = new RectF();
	private Bitmap borderTopBitmap;
	private Bitmap borderBottomBitmap;
	private boolean enabledFlag;
	private boolean showBorders;
	
	/**
	 * Height of each border strip. It also serves as the vertical inset for thumbnails and bars.
	 */
	public final static float borderInset = DrawingUtils.dpToPx(8.0f);
	public final static float gap = DrawingUtils.dpToPx(2.0f);
	public final static float textSize = DrawingUtils.dpToPx(18.0f);
	public final static float borderGap = DrawingUtils.dpToPx(2.0f);
	public final static float cornerRadius = DrawingUtils.dpToPx(4.0f);
	
	public LapsFilmstripView(Context context)
	{
		super(context);
		
		barPaint = new Paint();
		bitmapPaint = new Paint();
		
		setBackgroundColor(0);
		
		Resources res = getContext().getResources();

		borderTopBitmap = BitmapFactory.decodeResource(res, R.drawable.filmstripborder);
		borderBottomBitmap = BitmapFactory.decodeResource(res, R.drawable.filmstripborderbottom);
		
		enabledFlag = true;
		showBorders = true;
	}
	
	static class LapSpan
	{
		long start;
		long length;
		
		public LapSpan(long _start, long _length)
		{
			start = _start;
			length = _length;
		}
	}
	
	/**
	 * Gets the lap's duration and sync point in seconds from lapSource and converts both to
	 * hundredths, so the lap ends at the sync point. Example: a lap time of 62.5 s with a sync
	 * point of 300 s gives start 23750 and length 6250. A null lapSource or index 65535 gives an
	 * empty span at zero. Each call returns a new object, so onDraw can clip it in place.
	 */
	public LapSpan getLapSpan(int lapIndex)
	{
		if (lapSource == null || lapIndex == 65535)
		{
			return new LapSpan(0, 0);
		}
		else
		{
			out_float lapTimeSeconds = new out_float();
			out_float syncPointSeconds = new out_float();

			lapSource.calcOverlayRanges(lapIndex, 0, true, lapTimeSeconds, syncPointSeconds, null, null, null, null, null);

			long syncPoint = Math.round(syncPointSeconds.value * 100);
			long lapTime = Math.round(lapTimeSeconds.value * 100);

			return new LapSpan(syncPoint - lapTime, lapTime);
		}
	}	
	
	// converts graph X value to time
	private long xToTime(float x)
	{
		// Maps the padded content width linearly onto 0..masterDuration. Example: width 1000, no
		// padding and masterDuration 6000 map x=250 to 1500.
		return (long)(((x - getPaddingLeft()) * masterDuration) / (getWidth() - getPaddingLeft() - getPaddingRight()));
	}

	
	// returns lap index, and the offset within the lap
	public boolean findLapAt(out_int outLapIndex, out_long outLapOffset, float x)
	{
		float t = xToTime(x);

		// Laps are scanned in order and both span edges are inclusive, so where two spans touch,
		// the earlier lap wins.
		for (int i = firstLap; i <= lastLap; i++)
		{
			LapSpan span = getLapSpan(i);

			if (t >= span.start && t <= span.start + span.length)
			{
				if (outLapIndex != null)
				{
					outLapIndex.value = i;
				}
				if (outLapOffset != null)
				{
					outLapOffset.value = Math.round(t - span.start);
				}
				return true;
			}
		}

		// When no lap contains the time, both outputs get fixed no-match values and the method
		// returns false.
		if (outLapIndex != null)
		{
			outLapIndex.value = 65535;
		}
		if (outLapOffset != null)
		{
			outLapOffset.value = 2147483648L;
		}

		return false;
	}

	/**
	 * Returns 65535 when no lap lies under x, because that is what findLapAt writes on a miss.
	 */
	public int lapIndexAt(float x)
	{
		out_int lap = new out_int(65535);
		findLapAt(lap, null, x);
		return lap.value;
	}

	
	/**
	 * Must run before any bars can be drawn. A null file name leaves the current media source
	 * unchanged.
	 */
	public void setLapRange(int _firstLap, int _lastLap, long _masterDuration, String _overlayFileName)
	{
		firstLap = _firstLap;
		lastLap = _lastLap;
		masterDuration = _masterDuration;

		out_int firstTrackdayOut = new out_int();
		out_int lastTrackdayOut = new out_int();
		
		// Only the first trackday index is used, as the base for lap numbering.
		Globals.getLaps().trackdayIndexes(firstLap, firstTrackdayOut, lastTrackdayOut);
		int firstTrackday = firstTrackdayOut.value;
		
		// The printed number works out to ci - firstTrackday + 1. Example: firstTrackday 10 and
		// firstLap 12 give offset 3, so lap 12 is labelled 3.
		trackdayOffset = firstLap - firstTrackday + 1;
		
		if (_overlayFileName != null)
		{
			setMediaSource(_overlayFileName);
		}
		
		invalidate();
	}
	
	
	/**
	 * Takes inclusive lap indexes. Bars in this range get the selected style, and the highlight
	 * runs from the start of the first lap to the end of the last.
	 */
	public void setSelection(int from, int to)
	{
		hasSelection = true;
		selectionStart = from;
		selectionEnd = to;
		invalidate();
	}
	
	/**
	 * Uses hundredths of a second. Positive values widen the highlight before the first selected
	 * lap and after the last one.
	 */
	public void setIntroExtro(long intro, long extro)
	{
		introDuration = intro;
		extroDuration = extro;
		invalidate();
	}

	public int getSelectionStart()
	{
		return selectionStart;
	}
	public int getSelectionEnd()
	{
		return selectionEnd;
	}
	public long getIntroDuration()
	{
		return introDuration;
	}
	public long getExtroDuration()
	{
		return extroDuration;
	}
	
	public long getMasterDuration()
	{
		return masterDuration;
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		// Redraws only on a real change. While the view is disabled, onDraw skips the lap bars and
		// shows the missing-master text.
		if (enabled != enabledFlag)
		{
			enabledFlag = enabled;
			invalidate();
		}
	}
	
	// set whether to show the filmstrip borders 
	public void setShowBorders(boolean show)
	{
		if (show != showBorders)
		{
			showBorders = show;
			invalidate();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		canvas.save();
		// Clips all drawing to the horizontal padding. The matching restore is at the end of
		// onDraw.
		canvas.clipRect(getPaddingLeft(), 0, getWidth() - getPaddingRight(), getHeight());
		
		// filmstrip borders
		if (showBorders)
		{
			srcRect.setEmpty();
			borderDest.setEmpty();
			
			// The source is the whole border bitmap. The destination is borderInset tall and keeps
			// the bitmap's aspect ratio; for example, a 40x20 bitmap with borderInset 16 gives
			// tiles 32 wide.
			srcRect.bottom = borderTopBitmap.getHeight();
			srcRect.right = borderTopBitmap.getWidth();
	
			borderDest.bottom = (int)borderInset;
			borderDest.right = (int)(borderInset * borderTopBitmap.getWidth() / borderTopBitmap.getHeight());
			
			float w = borderDest.width();
			float h = borderDest.height();
			
			bitmapPaint.setColorFilter(tintFilter);
			
			// Tiles the top and bottom strips left to right until past the content edge. The w > 0
			// test stops an endless loop if the scaled width rounds to zero.
			while (borderDest.left < getWidth() - getPaddingRight() && w > 0)
			{
				borderDest.top = 0;
				borderDest.bottom = h;
				canvas.drawBitmap(borderTopBitmap, srcRect, borderDest, bitmapPaint);
	
				borderDest.bottom = getHeight();
				borderDest.top = borderDest.bottom - h;
				canvas.drawBitmap(borderBottomBitmap, srcRect, borderDest, bitmapPaint);
										
				borderDest.left += w;
				borderDest.right += w;
			}	
		}
		// filmstrip borders end
		
		// filmstrip images
		if (hasMediaSource() && masterDuration > 0)
		{
			// Each slot is w plus gap wide, the same slot size the loader used to pick frame
			// times, so slot t shows thumbnail t.
			int x = getPaddingLeft();
			int w = getThumbWidth();
			int h = getThumbHeight();
			int gap = getThumbGap();
			int y = 0;
			
			if (showBorders) // leave room for the film strip border
			{
				y = Math.round(borderInset + borderGap);
			}
			
			int t = 0;

			while (x < getWidth() - getPaddingRight())
			{
				thumbRect.set(x, y, x + w, y + h);
	
				Bitmap b = getThumbnail(t);
	
				if (b != null)
				{
					if (Tracing.isClassEnabled(23))
					{
						Tracing.TRACE(23, 4, "drawing thumbnail #" + t);
					}
					
					canvas.drawBitmap(b, null, thumbRect, bitmapPaint);
				}
	
				x += w + gap;
				
				t++;
			}
		}

		// lap bars
		if (masterDuration > 0 && isEnabled())
		{
			float x = getPaddingLeft();
			// Pixels per hundredth of a second.
			float s = (float)(getWidth() - getPaddingLeft() - getPaddingRight()) / masterDuration;
			long selTimeStart = 0;
			long selTimeEnd = 0;
			
			if (hasSelection)
			{
				// selected timespan includes intro and extro
				
				selTimeStart = getLapSpan(selectionStart).start;
				if (introDuration > 0)
				{
					selTimeStart -= introDuration;
				}
				// Both ends of the highlight are clamped to the timeline, so it never starts
				// before zero or ends past masterDuration.
				if (selTimeStart < 0) selTimeStart = 0;
				
				selTimeEnd = getLapSpan(selectionEnd).start + getLapSpan(selectionEnd).length;
				if (extroDuration > 0)
				{
					selTimeEnd += extroDuration;
				}
				if (selTimeEnd > masterDuration) selTimeEnd = masterDuration;
			}

			// Bars are skipped entirely when either bound is 65535.
			if (firstLap != 65535 && lastLap != 65535)
			{
				for (int ci = firstLap; ci <= lastLap; ci++)
				{
					boolean selected = ci >= selectionStart && ci <= selectionEnd;

					barPaint.reset();
					
					int fillColor;
					int strokeColor;
					int textTintColor;
					int textColor;
					
					// Over video, every lap uses the same translucent theme fill (alpha 204 of
					// 255). Without video, selection changes only the stroke and text colors.
					if (hasMediaSource())
					{
						textColor = ThemeHelper.getThemeColor(6, getContext());

						int aColor = ThemeHelper.getThemeColor(1, getContext());
						fillColor = Color.argb(204, Color.red(aColor), Color.green(aColor), Color.blue(aColor));

						textTintColor = ThemeHelper.getTintColor(getContext());

						strokeColor = 0;
					}
					else
					{
						if (selected)
						{
							strokeColor = 0;
							textColor = 0xFFFFFFFF;
						}
						else
						{
							strokeColor = 0xFFC5CCD3;
							textColor = strokeColor;
						}
						fillColor = getContext().getResources().getColor(R.color.Background);
						textTintColor = ThemeHelper.getTintColor(getContext());
					}

					LapSpan span = getLapSpan(ci);

					// Only laps that overlap the timeline are drawn. A side cut off by the
					// timeline is flagged so it is drawn straight and gets an arrow.
					if (span.start <= masterDuration && span.start + span.length >= 0)
					{
						boolean inStart = true;
						
						// A lap starting before zero is cut at zero and loses its rounded left
						// end. Example: start -300 with length 1000 becomes start 0 with length
						// 700.
						if (span.start < 0)
						{
							span.length += span.start;
							span.start = 0;
							inStart = false;
						}
						
						boolean inEnd = true;
						
						// A lap running past masterDuration is shortened to end there and loses
						// its rounded right end.
						if (span.start + span.length > masterDuration)
						{
							span.length = masterDuration - span.start;
							inEnd = false;
						}
						
						// The bar covers the lap's time range scaled by s, narrowed by half a gap
						// on each side so neighbouring bars don't touch.
						barRect.set(x + span.start * s + gap / 2, 0, x + span.start * s + gap / 2 + span.length * s - gap, getHeight());
						
						if (showBorders)
						{
							barRect.inset(0, borderInset + borderGap);
						}
						
						if (hasMediaSource())
						{
							barRect.inset(0, borderInset);
						}
						
						barPath.reset();
						
						// Clips the bar to the content area so the corner arcs below land on the
						// visible edge.
						barRect.intersect(getPaddingLeft(), 0, getWidth() - getPaddingRight(), getHeight());
						
						// Both ends are rounded when the lap is whole. A cut side gets straight
						// corners. A lap cut on both sides has only top and bottom edges.
						if (inEnd && inStart)
						{
							barPath.moveTo(barRect.left + cornerRadius, barRect.top);
							arcRect.set(barRect.right - cornerRadius * 2, barRect.top, barRect.right, barRect.top + cornerRadius * 2);
							barPath.arcTo(arcRect, -90, 90);
							arcRect.set(barRect.right - cornerRadius * 2, barRect.bottom - cornerRadius * 2, barRect.right, barRect.bottom);
							barPath.arcTo(arcRect, 0, 90);
							arcRect.set(barRect.left, barRect.bottom - cornerRadius * 2, barRect.left + cornerRadius * 2, barRect.bottom);
							barPath.arcTo(arcRect, 90, 90);
							arcRect.set(barRect.left, barRect.top, barRect.left + cornerRadius * 2, barRect.top + cornerRadius * 2);
							barPath.arcTo(arcRect, 180, 90);
							barPath.close();
						}
						else if (inEnd)
						{
							barPath.moveTo(barRect.left, barRect.top);
							arcRect.set(barRect.right - cornerRadius * 2, barRect.top, barRect.right, barRect.top + cornerRadius * 2);
							barPath.arcTo(arcRect, -90, 90);
							arcRect.set(barRect.right - cornerRadius * 2, barRect.bottom - cornerRadius * 2, barRect.right, barRect.bottom);
							barPath.arcTo(arcRect, 0, 90);
							barPath.lineTo(barRect.left, barRect.bottom);
						}
						else if (inStart)
						{
							barPath.moveTo(barRect.right, barRect.bottom);
							arcRect.set(barRect.left, barRect.bottom - cornerRadius * 2, barRect.left + cornerRadius * 2, barRect.bottom);
							barPath.arcTo(arcRect, 90, 90);
							arcRect.set(barRect.left, barRect.top, barRect.left + cornerRadius * 2, barRect.top + cornerRadius * 2);
							barPath.arcTo(arcRect, 180, 90);
							barPath.lineTo(barRect.right, barRect.top);
						}
						else
						{
							barPath.moveTo(barRect.left, barRect.top);
							barPath.lineTo(barRect.right, barRect.top);
							barPath.moveTo(barRect.right, barRect.bottom);
							barPath.lineTo(barRect.left, barRect.bottom);
						}
						
						// fill
						
						barPaint.setColor(fillColor);
						barPaint.setStyle(Paint.Style.FILL);

						canvas.drawPath(barPath, barPaint);
						
						// highlight selected area
						
						if (hasSelection)
						{
							// Repaints the bar in the tint color only where it overlaps the
							// selected time range, using a clip, so a partly selected bar shows
							// both colors.
							canvas.save();
							clipRect.set(barRect);
							clipRect.left = x + selTimeStart * s;
							clipRect.right = clipRect.left + (selTimeEnd - selTimeStart) * s;
							canvas.clipRect(clipRect);

							barPaint.setColor(textTintColor);

							canvas.drawPath(barPath, barPaint);

							canvas.restore();
						}
						
						// stroke
						
						if (strokeColor != 0)
						{
							barPaint.setColor(strokeColor);
							barPaint.setStyle(Paint.Style.STROKE);
							barPaint.setAntiAlias(true);
							barPaint.setStrokeWidth(DrawingUtils.dpToPx(1.0f));
							
							canvas.drawPath(barPath, barPaint);
						}
						
						// Marks a lap that continues off the left edge. The arrow is drawn only if
						// it fits with a gap on each side, and the bar rect is then narrowed so
						// the number centers in the remaining space.
						if (!inStart)
						{	
							Bitmap image = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.laptoleft);
							
							if (gap + image.getWidth() + gap < barRect.width())
							{
								canvas.drawBitmap(image, barRect.left + gap / 2, barRect.centerY() - image.getHeight() / 2.0f, bitmapPaint);
								barRect.left += gap + image.getWidth();
							}
						}
						
						if (!inEnd)
						{
							Bitmap image = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.laptoright);

							if (gap + image.getWidth() + gap < barRect.width())
							{
								canvas.drawBitmap(image, barRect.right - image.getWidth() - gap / 2, barRect.centerY() - image.getHeight() / 2.0f, bitmapPaint);
								barRect.right -= gap + image.getWidth();
							}
						}
						
						// draw lap number
						
						String text = String.valueOf(trackdayOffset + ci - firstLap);
						
						float textWidth = StringUtils.measureTextWidth(text, Typeface.DEFAULT, textSize);
						
						// The number is drawn only if it fits inside the bar with a gap on each
						// side.
						if (gap + textWidth + gap < barRect.width())
						{
							barPaint.setColor(textColor);
							barPaint.setStyle(Paint.Style.FILL);
							barPaint.setTypeface(Typeface.DEFAULT);
							barPaint.setTextSize(textSize);

							// Places the baseline so the text's ascent-to-descent box is centered
							// vertically on the bar.
							float y = barRect.centerY() + (-barPaint.ascent() + barPaint.descent()) / 2 - barPaint.descent();
							float ofs = (barRect.width() - textWidth) / 2;
							canvas.drawText(text, barRect.left + ofs, y, barPaint);
						}
					}
				}
			}
		}
		else
		{
			// Reached when there is no timeline or the view is disabled.
			barPaint.setTypeface(Typeface.DEFAULT);
			barPaint.setTextSize(textSize);
			barPaint.setStyle(Paint.Style.FILL);
			barPaint.setColor(Color.WHITE);
		
			String text = StringUtils.LOCSTR(R.string.ls_Master_Missing);

			float h = -barPaint.ascent() + barPaint.descent();
			// Centers the text box vertically. The baseline sits -ascent below the top of the box.
			float y = (getHeight() - h) / 2 - barPaint.ascent();

			float textWidth = StringUtils.measureTextWidth(text, barPaint.getTypeface(), barPaint.getTextSize());
			float x = (getWidth() - textWidth) / 2;

			canvas.drawText(text, x, y, barPaint);
		}	
		
		canvas.restore();
	}
	
	/**
	 * The view height, minus both border strips when they are shown. Example: 100 px with
	 * borderInset 16 gives 68, and the 16:9 width is then round(120.9) = 121.
	 */
	private int getThumbHeight()
	{
		float h = getHeight();

		if (h > 0 && showBorders)
		{
			h -= borderInset * 2;
		}
		
		return Math.round(h);
	}
	
	private int getThumbGap()
	{
		return DrawingUtils.dpToPx(2);
	}

	private int getThumbWidth()
	{
		return Math.round((float)getThumbHeight() * 16 / 9);
	}

	
	private boolean hasMediaSource()
	{
		return mediaSource != null;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (hasMediaSource())
		{
			restartThumbnails();
		}
	}

	
	/**
	 * Handles three states. With nothing loaded, it creates the delayed start or pushes it back,
	 * so repeated resizes within 250 ms start only one load. With a loader running, it interrupts
	 * it and lets the completion callback restart. Otherwise it drops the loaded thumbnails and
	 * schedules a fresh load.
	 */
	private void restartThumbnails()
	{
		if (thumbnails == null)
		{
			if (pendingReload == null)
			{
				pendingReload = new ThumbnailReloadTask();
			}
			else
			{
				pendingReload.rescheduleLoad();
			}
		}
		else if (loaderThread != null)
		{
			interruptThumbnails(true);
		}
		else
		{
			thumbnails = null;
			pendingReload = new ThumbnailReloadTask();
		}
	}
	
	
	/**
	 * Scales uniformly so the result is newHeight tall with the same aspect ratio; a 1920x1080
	 * frame scaled to 68 comes out about 121x68. Returns null for a null input.
	 */
	private Bitmap scaleBitmap(Bitmap b, int newHeight)
	{
		Bitmap b2 = null;
		
		if (b != null)
		{
			int width = b.getWidth();
			int height = b.getHeight();
			
			float scaleHeight = (float) newHeight / height;
			
			Matrix matrix = new Matrix();
			matrix.postScale(scaleHeight, scaleHeight);
			
			b2 = Bitmap.createBitmap(b, 0, 0, width, height, matrix, false);
		}
		
		return b2;
	}
	
	private void startThumbnailThread()
	{
		float w = getThumbWidth();
		
		// Enough slots of thumbnail width plus gap to cover the view, rounded up so a partial last
		// slot also gets a frame. Example: width 1000 with 123 px slots gives 9.
		final int numThumbs = (int)Math.ceil(getWidth() / (w + getThumbGap()));
		thumbnails = new Vector(numThumbs);
		restartPending = false;

		loaderThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				
				boolean error = false;
				
	            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
	            
				try 
				{
					// HTTP sources use the URL overload with empty headers. Anything else is
					// parsed as a Uri and opened through the context.
					if (UrlUtils2.isHttpUrl(mediaSource))
					{
						mmr.setDataSource(mediaSource, new HashMap<String, String>());
					}
					else
					{
						mmr.setDataSource(getContext(), Uri.parse(mediaSource));
					}
				}
				catch (IllegalArgumentException e1) 
				{
		        	// A bad source is only logged, and the loop below still runs.
		        	if (Tracing.isClassEnabled(23))
		        	{
		        		Tracing.TRACE(23, 4, "failed to access URL " + mediaSource);
		        	}
					e1.printStackTrace();
				}

				int i = 0;

				for (i = 0; i < numThumbs; i++)
				{
					// An interrupt from interruptThumbnails ends the loop early and leaves i below
					// numThumbs.
					if (Thread.interrupted())
					{
						break;
					}

					if (Tracing.isClassEnabled(23))
					{
						Tracing.TRACE(23, 4, "requesting thumbnail #" + i);
					}

					float w = getThumbWidth();
					
					// Picks the middle of slot i, converting its center x to seconds at
					// masterDuration/100 per view width. Example: masterDuration 60000, width 1000
					// and 123 px slots give slot 0 at round(0.6 × 61.5) = 37 s. getFrameAtTime
					// takes microseconds.
					int timeInSeconds = Math.round((float)masterDuration / 100 / getWidth() * ((float)i + 0.5f) * (w + getThumbGap()));
	            
					Bitmap b = mmr.getFrameAtTime(timeInSeconds * 1000000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
				
					if (b != null)
					{
						Bitmap b2 = scaleBitmap(b, getThumbHeight());

						// The full-size frame is recycled once scaled, so only the scaled copy is
						// kept.
						b.recycle();
                        
						thumbnails.add(b2);
						if (Tracing.isClassEnabled(23))
						{
							Tracing.TRACE(23, 4, "new thumbnail added.");
						}
					} 
					else if (thumbnails.size() > 0)
					{
						if (Tracing.isClassEnabled(23))
						{
							Tracing.TRACE(23, 4, "workaround for memory issues - reusing last thumbnail.");
						}
						
						Object thumb = thumbnails.lastElement();
						thumbnails.add(thumb); // for missing thumbnails, we just reuse the last one found
					}
					else
					{
						if (Tracing.isClassEnabled(23))
						{
							Tracing.TRACE(23, 4, "no fallback available from missing thumbnail generation...");
						}
					}
				}
				
				try
				{
					mmr.release();
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
				}
				
				// An early break counts as an incomplete run.
				if (i < numThumbs)
				{
					error = true;
				}
				
				final boolean incomplete = error;

	            // Results are applied on the main thread. An incomplete run drops the thumbnails
	            // and restarts only if requested; a complete run triggers a redraw.
	            MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask()
				{
					@Override
					public void execute()
					{
						loaderThread = null;
						
						if (incomplete)
						{
							thumbnails = null;
							
							if (restartPending)
							{
								restartThumbnails();
							}
						}
						else
						{
							invalidate();
						}
					}
				});
			}
		}, "ThumbnailForFilmstripThread");
		
		loaderThread.start();
	}
	
	/**
	 * restart tells the loader's completion callback whether to begin a new load after the
	 * interrupt.
	 */
	private void interruptThumbnails(boolean restart)
	{
		if (loaderThread != null)
		{
			restartPending = restart;
			loaderThread.interrupt();
		}
	}
	
	private void setMediaSource(String fileOrUrl)
	{
		if (fileOrUrl == null)
		{
			mediaSource = null;

			interruptThumbnails(false);
		}
		else
		{
			// An unchanged source is ignored, so calling setLapRange again with the same file
			// doesn't reload thumbnails.
			if (!fileOrUrl.equals(mediaSource))
			{
				mediaSource = fileOrUrl;
				
				restartThumbnails();
			}
		}
	}
	
	
	// starts thumbnail generation after a 250 ms delay
 	class ThumbnailReloadTask extends CountdownTimer
	{
 		ThumbnailReloadTask()
		{
			super(250, null, false);
		}
		
		@Override
		public void onExpired(Object param)
		{
			// Clearing pendingReload after the start lets getThumbnail serve loaded frames from
			// then on.
			startThumbnailThread();
			pendingReload = null;
		}
    	
    	/**
    	 * Moves the expiry to 250 ms from now, so restarts in quick succession start only one
    	 * load.
    	 */
    	void rescheduleLoad()
    	{
    		long ts = System.currentTimeMillis();
    		
    		setExpiry(ts + 250);
    	}
	}
	
	
	/**
	 * Returns the placeholder while a reload is pending, before the first load, or for a slot not
	 * yet filled. The placeholder is decoded once and then cached.
	 */
	private Bitmap getThumbnail(int i)
 	{
 		Bitmap thumb = null;
 		
 		if (thumbnails != null && pendingReload == null) 
 		{
 			if (i < thumbnails.size()) 
 			{
				thumb = (Bitmap) thumbnails.elementAt(i);
			} 
 		}

 		if (thumb == null)
 		{
 			if (placeholderBitmap == null) 
 			{
 	            Resources res = getResources();
 	            placeholderBitmap = BitmapFactory.decodeResource(res, R.drawable.placeholdervideo);
 			}    			

			thumb = placeholderBitmap;
 		}
 		
		return thumb;
 	}
}
