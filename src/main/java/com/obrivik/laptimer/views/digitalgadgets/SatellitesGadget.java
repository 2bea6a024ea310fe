/*
 * Draws a red, yellow and green scale with a shadowed indicator placed by the fix's satellite
 * count out of twelve, plus a label at the bottom right. setGPSFix maps a GPS fix through
 * FixStatus and redraws only when the count or label changes; onDraw lays everything out from the
 * view size.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.views.EventNotificationView;
import com.obrivik.tripmaster.R;

import unnamed.CountdownTimer;
import unnamed.DrawingUtils;
import unnamed.FixStatus;
import unnamed.ThemeHelper;

public class SatellitesGadget extends DigitalGadget {

	/**
	 * Satellite count from the last fix, initially styled attribute 1; values above 12 put the
	 * indicator at the right end.
	 */
	int fixLevel;
	/**
	 * The label drawn right-aligned at the bottom of the gadget.
	 */
	private String label;
	
	/**
	 * Invalidates only when the count or label differs from the stored ones.
	 */
	public void setGPSFix(GPSFixType fix) {
		
		FixStatus status = FixStatus.fromFix(fix);
		boolean changed = status.satelliteCount != fixLevel || !status.label.equals(label);
		if (changed) {
			fixLevel = status.satelliteCount;
			label = status.label;
			invalidate();
		}
	}
	
	public SatellitesGadget(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		setBackgroundValue(Background.NoBackground);
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SatellitesGadget);
		label = a.getString(0);
		fixLevel = a.getInteger(1, 0);
		a.recycle();
		EventNotificationView.createForGadget(1, this);
		// In the snapshot model, a CountdownTimer created with 1000 and true posts notifications
		// with code 4 to the shared center on each tick.
		if (Defines.cachedSnapshotModel()) {
			new CountdownTimer(1000, null, true) {
				@Override
				public void onTick(Object userData) {
					GPSNotificationCenter.sharedNotificationCenter().postNotifications(4L);
				}
			};
		}
	}

	private Rect barRect = new Rect();

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		// Sizes scale with the height: 88 px gives baseHeight 16, segmentHeight 24 and
		// segmentWidth 12.
		int baseHeight = (this.getHeight() * 8) / 44;
		int segmentHeight = 6 * baseHeight / 4;
		int segmentWidth = segmentHeight / 2;
		// (segmentWidth * 2) / 2 equals segmentWidth, so half an indicator width is left at each
		// end; e.g. width 300 gives innerWidth 288 and leftEdge 6.
		int innerWidth = this.getWidth() - (segmentWidth * 2) / 2;
		int leftEdge = (this.getWidth() - innerWidth) / 2;
		
		int top = 2 + (this.getHeight() - baseHeight) / 2;
		
		// The three zones take 7/24, 6/24 and 11/24 of innerWidth, which add up to all of it: 84,
		// 72 and 132 px for 288.
		float cellWidth = innerWidth * 7.0f / 2.0f / 12.0f;
		barRect.left = leftEdge;
		barRect.top = top;
		barRect.right = barRect.left + Math.round(cellWidth);
		barRect.bottom = barRect.top + baseHeight;
		paint.setColor(getContext().getResources().getColor(R.color.ColorRed));
		canvas.drawRect(barRect, paint);
		barRect.left = barRect.right;
		cellWidth = innerWidth * 6.0f / 2.0f / 12.0f;
		barRect.right = barRect.left + Math.round(cellWidth);
		paint.setColor(getContext().getResources().getColor(R.color.ColorYellow));
		canvas.drawRect(barRect, paint);
		barRect.left = barRect.right;
		cellWidth = innerWidth * 11.0f / 2.0f / 12.0f;
		barRect.right = barRect.left + Math.round(cellWidth);
		paint.setColor(getContext().getResources().getColor(R.color.ColorGreen));
		canvas.drawRect(barRect, paint);

		if (this.label != null) {
			int right = this.getWidth() - DrawingUtils.dpToPx(4);
			// The text baseline is the view height plus baselineOffset.
			float bottom = getHeight() + this.baselineOffset;
			paint.setColor(this.getBackgroundColor());
			paint.setTextSize(this.unitSize);
			float w = StringUtils.measureTextWidth(this.label, unitTypeface, this.unitSize);
			int x = (int) (right - w);
			canvas.drawText(label, x, bottom, paint);
		}		
		// the indicator
		barRect.left = leftEdge + Math.round(innerWidth * Math.min(fixLevel, 12) / 12.0f) - segmentWidth / 2;
		barRect.right = barRect.left + segmentWidth;
		barRect.top = top - (segmentHeight - baseHeight) / 2;
		barRect.bottom = barRect.top + segmentHeight;
		// The shadow is drawn first, offset down and right by the ShadowOffset dimension; the
		// indicator in theme color 12 then goes on top at the original place.
		int r = (int)getContext().getResources().getDimension(R.dimen.ShadowOffset);
		barRect.offset(r, r);
		paint.setColor(getContext().getResources().getColor(R.color.ShadowColor));
		canvas.drawRect(barRect, paint);
		barRect.offset(-r, -r);
		paint.setColor(ThemeHelper.getThemeColor(12, getContext()));
		canvas.drawRect(barRect, paint);
	}

}
