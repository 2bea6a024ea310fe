package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.tripmaster.R;

public class TrueOrMagneticGadget extends DigitalGadget implements GPSNotificationCenter.GPSNotificationListener {
	protected boolean unsupported;
	private static boolean magneticSupported;
	private static boolean sensorQueried = false; // set once isMagneticSupported has queried the sensors
	private static boolean useTrueDirection = true; // shared by all instances
	
	public static boolean isUseTrueDirection() { return useTrueDirection; }
	/**
	 * Turns the magnetic sensor on only when true direction is off. Then it posts the 0x10000 flag
	 * so every listening instance refreshes its icon.
	 */
	public static void setUseTrueDirection(boolean t) {
		Globals.getFixes().getSensors().setMagneticDirectionEnabled(!t);
		useTrueDirection = t;
		GPSNotificationCenter.sharedNotificationCenter().postNotifications(65536L);
	}
	
	@Override
	public boolean hasClickHandler() {
		// Unsupported gadgets report no click handler, matching the click listener that was never
		// set.
		return this.unsupported? false: super.hasClickHandler();
	}
	
	public TrueOrMagneticGadget(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.unsupported = !isMagneticSupported();
		// The listener and click handler are registered only when magnetic direction is supported.
		if (!this.unsupported) {
			GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(65536L, this);
// make clicking the button switch between true and magnetic, when available
			setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setUseTrueDirection(!isUseTrueDirection());
					onSettled();
				}
			});
			onSettled();
		}
		
	}
	
	@Override
	protected void finalize() throws Throwable {
		GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(this);
		super.finalize();
	}
	
	public boolean isMagneticSupported() {
/* the sensors are queried only once; the result is cached for all instances */
		if (!sensorQueried) {
			sensorQueried = true;
			// In the layout editor, sensors are not queried and magnetic direction is reported as
			// supported.
			if (isInEditMode()) {
				magneticSupported = true;
			} else {
				magneticSupported = Globals.getFixes().getSensors().sensorsSupportMagneticDirection();
			}
		}
		return magneticSupported;
	}
	
	protected void onSettled() {
/* change the icon to show whether true or magnetic direction is used */
		if (!this.unsupported) {
			if (isUseTrueDirection()) {
				setDecorationIcon(R.drawable.truedirection);
			} else {
				setDecorationIcon(R.drawable.magneticdirection);
			}
			invalidate();
		}
	}

	@Override
	public void onEvent(long notificationFlags, Object object) {
		// 0x10000 is the same flag (65536) that setUseTrueDirection posts.
		if ((notificationFlags & 0x10000L) != 0L) {
			onSettled();
		}
	}
}
