/*
 * Shows a lap number with an ordinal suffix, or a lap count in tenths. The first
 * setLapTodayAndLapSession call turns on session tracking. From then on, a click flips the shared
 * "kLapGadgetShowToday" preference, and onDraw adds "/Day" or "/Session" to the stored base title.
 * The title follows the flip on the next draw, but the number changes only on the next
 * setLapTodayAndLapSession call, which reads the same preference.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.tripmaster.R;

/**
 * baseTitle keeps the base title, so the "/Day" or "/Session" suffix is not appended again on every
 * draw.
 */
public class LapGadget extends DigitalGadget {
	private String baseTitle;
	boolean sessionTracking;

	public LapGadget(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		setTrackSession(false);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	@Override
	public void setTitle(String newTitle) {
		// A null title still goes to the base class but keeps the previous base title.
		if (newTitle != null) baseTitle = newTitle;
		super.setTitle(newTitle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// When setTitle was never called, the first drawn title becomes the base.
		if (baseTitle == null) {
			baseTitle = title;
		}
		
		if (sessionTracking) {
			if (PoorMansPalmOS.PrefGetAppBooleanPreference("kLapGadgetShowToday")) {
				title = StringUtils.LOCSTR(baseTitle) + "/" + StringUtils.LOCSTR(R.string.ls_Day);
			} else {
				title = StringUtils.LOCSTR(baseTitle) + "/" + StringUtils.LOCSTR(R.string.ls_Session);
			}
		}
		
		super.onDraw(canvas);
	}

	private void toggleShowToday() {
		PoorMansPalmOS.PrefSetAppBooleanPreference("kLapGadgetShowToday", !PoorMansPalmOS.PrefGetAppBooleanPreference("kLapGadgetShowToday"));
		invalidate();
	}

	/**
	 * Only switching on installs the click listener and settings icon; switching off later leaves
	 * them in place. The constructor's false call changes nothing, because the field already
	 * defaults to false.
	 */
	private void setTrackSession(boolean newValue) {
		if (sessionTracking != newValue) {
			sessionTracking = newValue;
			if (newValue) {
				this.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleShowToday();
					}
				});
				this.setDecorationIcon(R.drawable.setting);
				this.invalidate();
			}
		}
	}

	public void setLapTodayAndLapSession(int today, int session, boolean clear) {
		setTrackSession(true);
		int lap = today;
		if (!PoorMansPalmOS.PrefGetAppBooleanPreference("kLapGadgetShowToday")) {
			lap = session;
		}
		// A zero lap is shown as a dash, like a cleared value.
		if (clear || lap == 0) {
			this.setValues("-", "");
		} else {
			this.setValues(String.valueOf(lap), StringUtils.ordinalSuffix(lap));
		}
	}
	
	/**
	 * @param lap10  lap count in tenths of a lap
	 * @param clear  to show -
	 */
	public void setLap10(int lap10, boolean clear) {
    if (clear || lap10 == 0) {
      this.setValues("-", "");
    } else {
      this.setValues(String.format("%.1f", lap10 / 10.0), "");
      
      Background bg = Background.NormalBackground;
      // Below 2.0 laps uses the error background, 2.0 to 3.9 the warning one, otherwise normal;
      // e.g. 35 shows "3.5" on warning. Clearing leaves the previous background.
      if (lap10 < 20) {
        bg = Background.ErrorBackground;
      } else if (lap10 < 40) {
        bg = Background.WarningBackground;
      }
      this.setBackgroundValue(bg);
    }
	}
}
