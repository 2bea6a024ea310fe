/*
 * Shows one bar per reported satellite, with its signal strength, inside a horizontal scroll view,
 * or a centered status message when no satellite data is available. setSatellitesFromSensors
 * chooses between the message and the bars and hands the Sensors object to SatelliteBarView, whose
 * onMeasure widens the view with the satellite count so the scroll view can scroll. onLayout sizes
 * the cells so twelve columns fill the gadget, then switches the bars to two-row wrapping, so 24
 * bars fit before scrolling is needed. The bar view's fitToWidth depends on the FrameLayout
 * parameters set in the constructor.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSSatellites;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.tripmaster.R;

import java.util.Locale;

import unnamed.DrawingUtils;
import unnamed.ThemeHelper;

public class SatellitesBarGadget extends DigitalGadget {

	private TextView statusText;
	private SatelliteScrollView scrollView;
	private SatelliteBarView barView;
	/**
	 * Starts false and is set to true by the first onLayout; it picks the 24- or 12-satellite
	 * threshold for the scroll icon and mirrors barView.threeRows.
	 */
	private boolean threeRowsHigh;
	
	/**
	 * Makes the scroll bars visible for a moment through the scroll view's awakenScrollBars.
	 */
	public void onSettled() {
		scrollView.flashScrollBars();
	}
	
	/**
	 * Forwarded only on change; because this runs on every onLayout, the check keeps repeated
	 * layouts from requesting another layout of the bars.
	 */
	private void setThreeRowsHigh(boolean value) {
		if (threeRowsHigh != value) {
			threeRowsHigh = value;
			barView.setThreeRows(threeRowsHigh);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		super.onLayout(changed, left, top, right, bottom);
		// The cell width is recomputed from the new gadget width before wrapping is switched on.
		barView.fitToWidth(right - left);
		setThreeRowsHigh(true);
	}

	/**
	 * Null sensors only clear the text and icon and leave the bars as they are; missing satellite
	 * status or a zero count hide the bars behind a localized message; otherwise the bars get the
	 * sensors and the text is cleared.
	 */
	public void setSatellitesFromSensors(Sensors sensors) {
		
		if (sensors != null) {
			if (sensors.hasSatellitesStatus()) {
				int satelliteCount = sensors.getNumSatellites();
				if (satelliteCount > 0) {
					barView.setVisibility(VISIBLE);
					barView.setSensors(sensors);
					statusText.setText("");
					// The scroll icon appears when more satellites are reported than fit without
					// scrolling, 24 in two-row mode and 12 otherwise; e.g. 30 satellites with
					// wrapping show it, 20 do not. The null check avoids reloading the drawable on
					// every update.
					if (threeRowsHigh && satelliteCount > 24 || !threeRowsHigh && satelliteCount > 12) {
						if (decorationIcon == null) {
							setDecorationIcon(getResources().getDrawable(R.drawable.scroll));
						}
					} else {
						setDecorationIcon(null);
					}
				} else {
					setDecorationIcon(null);
					barView.setVisibility(GONE);
					statusText.setText(StringUtils.LOCSTR("Acquiring Satellites..."));
				}
			} else {
				setDecorationIcon(null);
				barView.setVisibility(GONE);
				statusText.setText(StringUtils.LOCSTR("No supported NMEA device connected."));
			}
		} else {
			setDecorationIcon(null);
			statusText.setText("");
		}
	}
	
	/**
	 * Draws a background slot and a signal bar per satellite column, with the satellite number
	 * below each bar and the signal in dB written upward inside it.
	 */
	static class SatelliteBarView extends View {
		
		private Paint textPaint = new Paint();
		static int barGap = DrawingUtils.dpToPx(4);
		/**
		 * Pixel width of one bar; fitToWidth replaces it so that twelve bars and eleven gaps fill
		 * the inner width.
		 */
		int cellWidth = DrawingUtils.dpToPx(22);
		static int verticalPadding = DrawingUtils.dpToPx(2);
		static int labelSpace = DrawingUtils.dpToPx(6);
		static int sidePadding = DrawingUtils.dpToPx(2);
		private Rect barRect = new Rect();
		private Paint barPaint = new Paint();
		private GPSSatellites.GPSSatelliteType satelliteInfo = new GPSSatellites.GPSSatelliteType();
		Sensors sensors;
		/**
		 * Time of the last setSensors call, from Timer.CurrentTicks.
		 */
		long lastUpdateTicks;
		/**
		 * When true and more than twelve satellites are reported, the bars wrap into two rows.
		 */
		boolean threeRows;
		
		public SatelliteBarView(Context context, float textSize, int textColor) {
			super(context);
			textPaint.setTextSize(textSize);
			textPaint.setTypeface(regularTypeface);
			textPaint.setColor(textColor);
			textPaint.setAntiAlias(true);
		}
		
		/**
		 * At least twelve columns are always laid out; columns past the satellite count are drawn
		 * as background slots only.
		 */
		int columnCount(int satelliteCount) {
			return (Math.max(12, satelliteCount));
		}
		
		/**
		 * Width in pixels that onMeasure reports, so the scroll view knows how far to scroll. With
		 * wrapping, up to 24 satellites keep twelve columns and more need half the count rounded
		 * up, e.g. 29 gives 15; without wrapping each satellite gets its own column. Example: 15
		 * columns of 25 px with 8 px gaps give 15*25 + 14*8 = 487.
		 */
		private int measureWidth(int satelliteCount) {
			
			int columnCount = 12;
			if (this.threeRows) {
				if (satelliteCount > 12) {
					if (satelliteCount > 24) {
						columnCount = columnCount((satelliteCount + 1) / 2);
					}
				}
			} else {
				columnCount = columnCount(satelliteCount);
			}
			return Math.round(columnCount * cellWidth + ((columnCount - 1) * barGap));
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// The height follows the parent's spec; only the width depends on the satellite count.
			int x = measureWidth(sensors != null ? sensors.getNumSatellites() : 0);
			int y = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(x, y);
		}

		public void setSensors(Sensors value) {

			if (sensors != value) {
				sensors = value;
			}
			int satelliteCount = sensors.getNumSatellites();
			measureWidth(satelliteCount);
			getWidth();
			sensors.satellitesChangedSince(lastUpdateTicks);
			// A new count can change the measured width, so a layout pass is requested as well as
			// a redraw.
			requestLayout();
			lastUpdateTicks = Timer.CurrentTicks();
			invalidate();
		}

		void setThreeRows(boolean value) {
			if (this.threeRows != value) {
				this.threeRows = value;
				requestLayout();
				invalidate();
			}
		}
		
		/**
		 * Called from the gadget's onLayout with its width. Example with 2 px side padding and 8
		 * px gaps: width 400 gives innerWidth 396 and bar (396 - 88) / 12 = 25. The margins center
		 * twelve columns of the cell width held before this call. Params and layout are only
		 * requested when the bar width or margin changes, so repeated layouts settle.
		 */
		void fitToWidth(int width) {

			int innerWidth = width - (sidePadding * 2);
			int bar = (innerWidth - (11 * barGap)) / 12;
			int edge = (width - (12 * cellWidth + 11 * barGap)) / 2;
			int oldBar = cellWidth;
			// This cast relies on the FrameLayout.LayoutParams set in the gadget's constructor.
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.getLayoutParams();
			if (oldBar != bar || lp.leftMargin != edge) {
				lp.leftMargin = edge;
				lp.rightMargin = edge;
				setLayoutParams(lp);
				cellWidth = bar;
				requestLayout();
				invalidate();
			}
		}

		/**
		 * Checks run in order: no signal gives gray even for a differential satellite, then
		 * differential gives green, tracked gives the tint color, and anything else gives orange.
		 */
		int colorFor(GPSSatellites.GPSSatelliteType sat) {
			if (sat.signalStrength == 0) {
				return Color.GRAY;
			}
			if (GPSSatellites.isDifferential(sat.nmeaID)) {
				return getContext().getResources().getColor(R.color.ColorGreen);
			}
			if (sat.tracked) {
				return getContext().getResources().getColor(R.color.ColorTint);
			}
			return Color.argb(255, 255, 128, 0);
		}

		@Override
		public void onDraw(Canvas canvas) {
			
			super.onDraw(canvas);
			int satelliteCount = 0;
			if (sensors != null) {
				satelliteCount = sensors.getNumSatellites();
				// Dumps each satellite's number, elevation, azimuth, signal and tracked flag, only
				// when trace class 3 is enabled.
				if (Tracing.isClassEnabled(3)) {
					Tracing.TRACE(3, 2, "start satellite alamanch: " + satelliteCount + " satellites");
					for (int i = 0; i < satelliteCount; ++i) {
						if (sensors.getSatellite(i, satelliteInfo)) {
							Tracing.TRACE(3, 4, String.format(Locale.getDefault(), "satellite [%02d] { %3d, %3d, %3d, %2d, %s }",
									i, satelliteInfo.nmeaID, satelliteInfo.height, satelliteInfo.azimut,
									satelliteInfo.signalStrength, String.valueOf(satelliteInfo.tracked)));
						}
					}
					Tracing.TRACE(3, 3, "end satellite alamanch.");
				}
			}
			if (satelliteCount > 0) {
				boolean wrapping = this.threeRows && satelliteCount > 12;
				// Wrapping pads the column count: up to 24 satellites use 24 slots in two rows of
				// 12, and more use an even count so both rows match, e.g. 13 satellites give 24
				// slots and 29 give 30 slots in rows of 15.
				int columnCount = columnCount(satelliteCount);
				if (wrapping) {
					if (columnCount < 24) {
						columnCount = 24;
					} else {
						columnCount += columnCount % 2;
					}
				}
				int labelHeight = (int) -textPaint.getFontMetrics().ascent;
				for (int i = 0; i < columnCount; ++i) {
					
					int column = i;
					int bar = cellWidth;
					int barHeight;
					if (wrapping) {
						// Slots from halfColumns on wrap to the start of the second row, which is
						// where column differs from i.
						int halfColumns = columnCount / 2;
						if (satelliteCount > 24) {
							column = i % halfColumns; 
						} else {
							column = i % 12;
						}
						barRect.left = column * (barGap + bar);
						// The two rows share the height left after three paddings, two label lines
						// and the label space.
						barHeight = (getHeight() - (verticalPadding * 3) - (labelHeight * 2) - labelSpace) / 2;
						if (column != i) {
							barRect.top = barHeight + verticalPadding + labelHeight + verticalPadding;
						} else {
							barRect.top = 0;
						}
					} else {
						barRect.left = i * (barGap + bar);
						barHeight = getHeight() - verticalPadding - labelHeight - labelSpace;
						barRect.top = 0;
					}
					barRect.right = barRect.left + bar;
					barRect.bottom = barRect.top + barHeight;
					// Every slot gets a full-height background bar in theme color 1, including
					// slots past the satellite count.
					barPaint.setColor(ThemeHelper.getThemeColor(1, getContext()));
					canvas.drawRect(barRect, barPaint);
					if (i < satelliteCount && sensors.getSatellite(i, satelliteInfo)) {
	
						int height = DrawingUtils.dpToPx(8);
						if (satelliteInfo.signalStrength > 0) {
							// The signal fills the slot in proportion to strength / 50, capped at
							// full height: a 100 px slot shows 50 px for 25 and 100 px for 60.
							// Zero strength keeps an 8 dp stub.
							height = (int) Math.round(Math.min(barRect.height(), barRect.height() * satelliteInfo.signalStrength / 50.0));
						}
						// The bar is bottom-aligned within its slot.
						barRect.top += barRect.height() - height;
						barRect.bottom = barRect.top + height;
						barPaint.setColor(colorFor(satelliteInfo));
						canvas.drawRect(barRect, barPaint);
						String str = String.valueOf(satelliteInfo.nmeaID);
						float w = StringUtils.measureTextWidth(str, textPaint.getTypeface(), textPaint.getTextSize());
						float x = barRect.left + barRect.width() / 2 - w / 2.0f;
						// The number label's baseline sits one label height plus padding below the
						// bar.
						float y = barRect.bottom + verticalPadding + labelHeight;
						canvas.drawText(str, x, y, textPaint);
						if (satelliteInfo.signalStrength > 0) {
							// The dB text is rotated -90 degrees around this point, so it reads
							// upward inside the bar, above the number label.
							x = barRect.left + (barRect.width() + labelHeight) / 2 - DrawingUtils.dpToPx(1);
							y -= labelHeight + DrawingUtils.dpToPx(6);
							canvas.save();
							canvas.rotate(-90, x, y);
							canvas.drawText(String.valueOf(satelliteInfo.signalStrength) + " dB", x, y, textPaint);
							canvas.restore();
						}
					}
				}
			}
		}
	}

	/**
	 * Makes the protected awakenScrollBars callable from onSettled.
	 */
	static class SatelliteScrollView extends HorizontalScrollView {

		public SatelliteScrollView(Context context) {
			super(context);
		}
		
		void flashScrollBars() {
			awakenScrollBars();
		}
	}
	
	public SatellitesBarGadget(Context context, AttributeSet attrs) {

		super(context, attrs);
		setBackgroundValue(Background.NoBackground);
		statusText = new TextView(getContext());
		addView(statusText);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		statusText.setLayoutParams(lp);
		statusText.setTextColor(Color.GRAY);
		statusText.setGravity(Gravity.CENTER);
		statusText.setTextSize(17);
		// With cached layout hints on, the status text gets a translucent red background that
		// shows its bounds.
		if (Defines.cachedLayoutHints()) {
			statusText.setBackgroundColor(Color.argb(128, 255, 0, 0));
		} else {
			statusText.setBackgroundColor(Color.TRANSPARENT);
		}
		scrollView = new SatelliteScrollView(getContext());
		addView(scrollView);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The scroll view starts below the icon area plus 5 dp.
		lp1.topMargin = getIconSize() + DrawingUtils.dpToPx(5);
		scrollView.setLayoutParams(lp1);
		scrollView.setFillViewport(true);
		barView = new SatelliteBarView(getContext(), this.titleSize, getBackgroundColor());
		barView.setClickable(false);
		scrollView.addView(barView);
		// onMeasure replaces the initial width of 100; fitToWidth casts to this FrameLayout type.
		barView.setLayoutParams(new FrameLayout.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
