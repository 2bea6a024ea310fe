/*
 * Shows the RPM as a number with a segmented bar beneath it. Up to 12 segments fill in proportion
 * to the vehicle's maximum RPM. The bar's color depends on where the RPM sits relative to the
 * vehicle's maximum-torque and maximum-power RPMs. setRPM1 stores the value and triggers a redraw
 * only when it changes. onDraw lays out the bar from the view's size.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.views.EventNotificationView;
import com.obrivik.tripmaster.R;

import unnamed.ThemeHelper;

public class RPMGadget extends DigitalGadget {

	private int rpm;

	private static int getColorForRPM(Context context, int rpm) {
		// Below the maximum-torque RPM the bar is yellow. From 95% of the maximum-power RPM it is
		// red, so with a 6000 maximum it turns red at 5700. Anywhere in between it is green.
		if (rpm < Globals.getVehicles().getCurrentVehicleMaxTorqueRPM())
			return context.getResources().getColor(R.color.ColorYellow);
		else if (rpm >= Globals.getVehicles().getCurrentVehicleMaxPowerRPM() * 0.95)
			return context.getResources().getColor(R.color.ColorRed);
		else
			return context.getResources().getColor(R.color.ColorGreen);
	}
	
	private Rect barBounds = new Rect();
	private Rect segmentBounds = new Rect();
	
	public RPMGadget(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		EventNotificationView eventNotification = EventNotificationView.createForGadget(3, this);
		if (Defines.cachedSnapshotModel())
			eventNotification.setCurrentOredNotifications(384L);
	}
	
	@Override
	protected void onDraw(Canvas cnv) { 
		super.onDraw(cnv);

		int barWidth = getWidth();
		
		int borderGap = (int)(getContext().getResources().getDimension(R.dimen.SportChronoColumnSpacing));
		int lineGap = (int)(getContext().getResources().getDimension(R.dimen.SportChronoLineSpacing));
		
		int segNum = 12;
		int segHeight;
		
		// The bar fills the width left after the side gaps, the width of "10000" in the value
		// font, the unit width and 2 more pixels.
		barWidth = (int)((barWidth - borderGap * 2) - StringUtils.measureTextWidth("10000", getBoldTypeface(), valueSize));
		barWidth -= getUnitWidth() + 2;
		segHeight = (int)valueSize;

		Drawable backgroundImage = ThemeHelper.getThemeDrawable(25, getContext());
		// The bar is divided into 153 units: 10 per segment, 3 per gap.
		float scaleFactor = (float)barWidth / 153.0F;
		float segWidth = 10.0F * scaleFactor;
		float segDist = scaleFactor * 3.0F;

		int maxRPM = Globals.getVehicles().getCurrentVehicleMaxRPM();
		if (maxRPM != 0)
			segNum = Math.min(segNum, (rpm * segNum) / maxRPM);

		float left = borderGap;
		float borderLow = (float)(getHeight() - segHeight - lineGap / 2) - 1.0F;
		int barTop = (int)borderLow;

		barBounds.set((int)left, barTop, (int)(barWidth + left), (int)(borderLow + segHeight));
		backgroundImage.setBounds(barBounds);
		backgroundImage.draw(cnv);

		paint.setColor(getColorForRPM(getContext(), rpm));
		paint.setStyle(Paint.Style.FILL);

		// Each segment gets a little smaller than the previous one.
		float trapezeDist = (float)segHeight / 5.0F / 12.0F;
		float top = barTop;
		float bottom = barTop + segHeight;

		while (segNum > 0) {
			float right = left + segWidth;
			segmentBounds.set((int)left, (int)top, (int)right, (int)bottom);
			cnv.drawRect(segmentBounds, paint);

			left = right + segDist;
			top += trapezeDist;
			bottom -= trapezeDist;

			segNum--;
		}
	}

	public void setRPM1(int newRPM, boolean noRPM) {
		String rpmStr;
		
		// The bar is only invalidated when the value changes.
		if (rpm != newRPM) {
			rpm = newRPM;
			invalidate();
		}
		
		// An RPM of 0 displays as "-", the same as noRPM.
		if (noRPM || rpm == 0)
			rpmStr = "-";
		else
			rpmStr = Integer.toString(rpm);
		setValues(rpmStr, "rpm");
	}	
}
