/*
 * Shows the ambient temperature with one decimal place and a weather icon in the top right corner.
 * Data arrives only while the window is visible, because onWindowVisibilityChanged subscribes to
 * and unsubscribes from the shared OpenWeatherMap. onWeatherReceived sets the text, the background
 * and iconResId, then invalidates, and onDraw paints the icon tinted with the background color.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.model.OpenWeatherMap;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

import java.util.Locale;

import unnamed.DrawingUtils;
import unnamed.WeatherListener;

public class WeatherGadget extends DigitalGadget implements WeatherListener {
	private Rect iconBounds = new Rect(); // temporary
	/**
	 * Stays 0 until the first weather callback, and onDraw draws no icon while it is 0.
	 */
	private int iconResId;
	
	public WeatherGadget(Context context, AttributeSet attrs) {
		super(context, attrs);
		// blank initial weather info until weather data is received
		setValues("-", "");
	}

	@Override
	public void onWeatherReceived(OpenWeatherMap weather, int reason) {
		switch (weather.getStatus()) {
		case OpenWeatherMapStatusLoaded: // loaded
			this.iconResId = OpenWeatherMap.getWeatherIconResId((Short)weather.getWeatherData().get("kWeatherCondition"), true, getContext());
			short ambientTemp10 = Units.localTemperatureFromTemperature((Short)weather.getWeatherData().get("kWeatherAmbientTemp10"));
			// Values below 20 tenths, meaning 2.0 degrees in the local unit, get the low warning
			// background, so 15 is shown as "1.5" on that background.
			if (ambientTemp10 < 20) {
				setBackgroundValue(Background.LowWarningBackground);
			} else {
				setBackgroundValue(Background.NormalBackground);
			}
			setValues(String.format(Locale.ENGLISH, "%.1f", (float)ambientTemp10 / 10), Units.TemperatureUnitStr());
			break;
		case OpenWeatherMapStatusSearching:
		case OpenWeatherMapStatusNotAvailable:
			this.iconResId = R.drawable.weathericonunknown;
			setValues("-", "");
			setBackgroundValue(Background.NormalBackground);
			break;
		}
		// Redraws so onDraw picks up the new icon and tint.
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (this.iconResId != 0) {
			float height24 = DrawingUtils.dpToPx(24);
			Drawable drawable24 = DrawingUtils.getDrawableCompat(this, this.iconResId);
			// A zero intrinsic height would make the scale division fail, so such drawables are
			// skipped.
			if (drawable24 != null && drawable24.getIntrinsicHeight() > 0) {
				// Scales the icon to 24 dp high while keeping its aspect ratio: with 24 dp at 48
				// px and a 32 by 40 px drawable, the ratio is 1.5 and the width is 60 px.
				float aspectRatio = height24 / (float)drawable24.getIntrinsicHeight();
				int height24scaled = Math.round(height24);
				int width24scaled = Math.round(aspectRatio * (float)drawable24.getIntrinsicWidth());
				// The icon is right aligned 4 dp from the edge, and its top sits 2 dp above the
				// view.
				int left24 = this.getWidth() - DrawingUtils.dpToPx(4) - width24scaled;
				int top24 = DrawingUtils.dpToPx(-2);
				this.iconBounds.set(left24, top24, left24 + width24scaled, top24 + Math.round(height24scaled));
				
				int bgColor = getBackgroundColor();
				DrawingUtils.applyTint(drawable24, bgColor);
				drawable24.setBounds(this.iconBounds);
				drawable24.draw(canvas);
			}
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (Tracing.isClassEnabled(41)) {
			Tracing.TRACE(41, 4, (visibility == VISIBLE? "activating": "inactivating") + " weather gadget");
		}
// weather updates are only received while the gadget's window is visible
		if (visibility == VISIBLE) {
			OpenWeatherMap.sharedMap().subscribe(this, 1);
		} else {
			OpenWeatherMap.sharedMap().unsubscribe(this);
		}
	}
}
