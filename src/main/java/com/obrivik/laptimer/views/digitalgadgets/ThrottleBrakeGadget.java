package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.obrivik.tripmaster.R;

/**
 * The "kThrottleBrakeDisplay" preference picks the display: 1 is brake, 2 is pedals, and anything
 * else is throttle.
 */
public class ThrottleBrakeGadget extends PercentageGadget  {
	private int throttle100;
	private int brakeRatio;
	/**
	 * Becomes true on the first positive throttle and is never reset. Until then, throttle mode
	 * shows as not applicable.
	 */
	private boolean throttleSeen;

	public ThrottleBrakeGadget(Context context, AttributeSet attrs) {
		super(context, attrs);

		onSettled();
/* make clicking on the button switch between throttle, brake, and both displays */
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cycleDisplayMode(v);
			}
		});
		setDecorationIcon(R.drawable.setting);
		throttleSeen = false;
	}

	private void onSettled() {
/* show the throttle brake indication according to our prefs */
		int mode = com.obrivik.gpslibrary.palmos.PoorMansPalmOS.PrefGetAppIntPreference("kThrottleBrakeDisplay");
		switch (mode) {
		case 1: setTitle("Brake"); break;
		case 2: setTitle("Pedals"); break;
		default: setTitle("Throttle"); break;
		}
	}

	private int getDisplayedPercentage() {
		int mode = com.obrivik.gpslibrary.palmos.PoorMansPalmOS.PrefGetAppIntPreference("kThrottleBrakeDisplay");
		switch (mode) {
		case 1:  return -this.brakeRatio; // brake modes show negative percentage
		case 2:  // pedals mode: show the throttle while it is pressed, else the brake
			return this.throttle100 > 0? this.throttle100: -this.brakeRatio;
		default:
			return this.throttle100;
		}
	}

	private boolean isApplicable() {
		int mode = com.obrivik.gpslibrary.palmos.PoorMansPalmOS.PrefGetAppIntPreference("kThrottleBrakeDisplay");
		switch (mode) {
		case 1: return true;
		// Pedals mode is applicable once throttle was seen, or while the brake is pressed.
		case 2: return throttleSeen || (this.brakeRatio > 0);
		default: return throttleSeen;
		}
	}

	private void cycleDisplayMode(View v) {
		int mode = com.obrivik.gpslibrary.palmos.PoorMansPalmOS.PrefGetAppIntPreference("kThrottleBrakeDisplay");
		// A stored value outside 0..2 is written back unchanged.
		switch (mode) {
		case 0: mode = 1; break; // switch from throttle to brake
		case 1: mode = 2; break; // switch from brake to both
		case 2: mode = 0; break; // switch from both to throttle
		}
		com.obrivik.gpslibrary.palmos.PoorMansPalmOS.PrefSetAppIntPreference("kThrottleBrakeDisplay", mode);
		onSettled();
		// Redraws from the last stored values so the switch shows without waiting for new data.
		setPercentage10NotApplicable((short)(getDisplayedPercentage() * 10), !isApplicable());
	}

	public void setThrottle100AndBrakeRatio(int throttlePercentage100, int brakeRatio) {
		this.throttle100 = throttlePercentage100;
		this.brakeRatio = brakeRatio;
		if (this.throttle100 > 0) {
			this.throttleSeen = true;
		}
		// The percentage is scaled to tenths: a brake ratio of 40 in brake mode gives -400.
		setPercentage10NotApplicable((short)(getDisplayedPercentage() * 10), !isApplicable());
	}

}
