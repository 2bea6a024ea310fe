package com.obrivik.gpslibrary.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.laptimer.views.digitalgadgets.DigitalGadget;
import com.obrivik.tripmaster.R;

import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;

import unnamed.CountdownTimer;

/**
 * Shows an icon for the notification bits currently set; each heard bit stays set for its
 * configured duration.
 */
public class EventNotificationView extends ImageView implements
	GPSNotificationCenter.GPSNotificationListener
{
	private CountdownTimer[] bitTimers;
	private long[] bitDurations;
	private long currentNotifications;
	private Dictionary drawablesByBit;

	/*
	 * constructor setup method
	 */

	private void initState ()
	{
		// make the view visible while debugging layouts

		if (Defines.cachedLayoutHints ())
		{
			setBackgroundColor (Color.RED);
		}

		currentNotifications = 0;
		drawablesByBit = new Hashtable ();

		// One slot per bit 0 to 58; bits 59 and above get no duration or timer.
		bitTimers = new CountdownTimer[59];
		bitDurations = new long[59];
	}

	public EventNotificationView (Context context)
	{
		super (context);
		initState ();
	}

	public EventNotificationView (Context context, AttributeSet attributes)
	{
		super (context, attributes);
		initState ();
	}

	/*
	 * creates an EventNotificationView for a particular sensor type, adds it
	 * to the top right corner of the layout and configures the notifications
	 * it shows
	 */

	public static EventNotificationView createForSensorType (int sensorType,
		RelativeLayout layout, Point relativePosition)
	{
		EventNotificationView notificationView =
			new EventNotificationView (layout.getContext ());

		// configure based upon the sensor type:

		switch (sensorType)
		{
			case 1:

				// 4, 8 and 16 are bits 2, 3 and 4; 8 and 16 share one icon.
				notificationView.setBitDuration (4L, 300);
				notificationView.setBitDuration (8L, 300);
				notificationView.setBitDuration (16L, 300);
				notificationView.setDrawableForBit (
					layout.getContext ().getResources ().getDrawable (
						R.drawable.receive_white),
					4L);
				notificationView.setDrawableForBit (
					layout.getContext ().getResources ().getDrawable (
						R.drawable.receiveerror_white),
					8L);
				notificationView.setDrawableForBit (
					layout.getContext ().getResources ().getDrawable (
						R.drawable.receiveerror_white),
					16L);

			break;
			case 3:

				// 128, 256, 1024 and 2048 are bits 7, 8, 10 and 11.
				notificationView.setBitDuration (128L, 300);
				notificationView.setBitDuration (1024L, 300);
				notificationView.setBitDuration (256L, 300);
				notificationView.setBitDuration (2048L, 300);

				// Single-bit icons come first, then exact-match icons for two bits at once: 384 =
				// 128|256, 1280 = 1024|256, 2176 = 2048|128, 3072 = 2048|1024.
				notificationView.setDrawableForBit (
					layout.getContext ().getResources ().getDrawable (
						R.drawable.send_white),
					256L);

				notificationView.setDrawableForBit (
					layout.getContext ().getResources ().getDrawable (
						R.drawable.receive_white),
					128L);

				notificationView.setDrawableForBit (
					layout.getContext ().getResources ().getDrawable (
						R.drawable.senderror_white),
					2048L);

				notificationView.setDrawableForBit (
					layout.getContext ().getResources ().getDrawable (
						R.drawable.receiveerror_white),
					1024L);

				// combinations of the bits above:

				notificationView.setDrawableForBit (
					layout.getContext ().getResources ().getDrawable (
						R.drawable.sendreceive_white),
					384L);

				notificationView.setDrawableForBit (
					layout.getContext ().getResources ().getDrawable (
						R.drawable.sendreceiveerror_white),
					1280L);

				notificationView.setDrawableForBit (
					layout.getContext ().getResources ().getDrawable (
						R.drawable.senderrorreceive_white),
					2176L);

				notificationView.setDrawableForBit (
					layout.getContext ().getResources ().getDrawable (
						R.drawable.receiveerror_white),
					3072L);

			break;
			case 5:

				// 140737488355328 is 1L << 47.
				notificationView.setBitDuration (140737488355328L, 300);
				notificationView.setDrawableForBit (
					layout.getContext ().getResources ().getDrawable (
						R.drawable.receive_white),
					140737488355328L);

			break;
			case 6:

				// 1125899906842624 is 1L << 50.
				notificationView.setBitDuration (1125899906842624L, 300);
				notificationView.setDrawableForBit (
					layout.getContext ().getResources ().getDrawable (
						R.drawable.receive_white),
					1125899906842624L);

			break;
			default:

				// An unknown sensor type still adds the view, with no bits or drawables
				// configured.
				Log.e ("ERROR",
					"invalid sensor type passed into eventNotificationViewForSensorType constructor");
			break;
		}

		layout.addView (notificationView);

		RelativeLayout.LayoutParams params =
			new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// relativePosition is measured from the top-right corner: x becomes the right margin and y
		// the top margin.
		params.addRule (RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		params.addRule (
			RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.rightMargin = relativePosition.x;
		params.topMargin = relativePosition.y;

		notificationView.setLayoutParams (params);

		return notificationView;
	}

	public static EventNotificationView createForGadget (int sensorType,
		DigitalGadget gadget)
	{
		// The gadget serves as the RelativeLayout, and the view sits flush in its top-right
		// corner.
		return createForSensorType (sensorType, gadget, new Point (0, 0));
	}

	/*
	 * stop listening for notifications and cancel any running timers
	 */

	@Override
	protected void finalize () throws Throwable
	{
		// Stops notifications reaching this view and cancels timers that would otherwise clear
		// bits on it.
		GPSNotificationCenter.sharedNotificationCenter ().removeListenerForNotification (
			this);

		for (int i = 0; i < 59; i++)
		{
			if (bitTimers[i] != null)
			{
				bitTimers[i].cancel ();
				bitTimers[i] = null;
			}
		}

		super.finalize ();
	}

	/*
	 * a heard notification sets its bit for the configured duration of that
	 * bit; a timer clears the bit again when the duration runs out
	 */

	@Override
	public void onEvent (long notificationsHeard, Object parameterPassed)
	{
		// Only a single-bit notification in bits 0 to 58 is handled; a combined mask such as 384
		// matches no i and is ignored.
		for (int i = 0; i < 59; i++)
		{
			if (notificationsHeard == (0x01l << i))
			{
				// A repeated notification extends the running timer instead of starting a second
				// one.
				if (bitTimers[i] != null)
				{
					// a timer is already running for this bit: move its
					// firing time

					bitTimers[i].setFireTime (System.currentTimeMillis ()
						+ bitDurations[i]);
				}
				else
				{
					// An unset duration is 0 ms. The bit index travels as the timer parameter so
					// the callback knows which bit to clear.
					bitTimers[i] =
						new CountdownTimer (bitDurations[i], (long) i, false)
						{
							@Override
							public void onTimerFired (Object parameter)
							{
								int timerIndex = ((Long) parameter).intValue ();

								bitTimers[timerIndex].cancel ();
								bitTimers[timerIndex] = null;

								// Clears only this bit; other bits stay until their own timers
								// fire.
								currentNotifications =
									(currentNotifications & ~(0x01l << timerIndex));
								updateImage ();
							}
						};
				}

				// let's set the current notification flag to be the currently
				// ORed notifications:

				currentNotifications |= notificationsHeard;

				updateImage ();
			}
		}
	}

	/*
	 * sets how long a notification bit stays shown and starts listening for
	 * that notification
	 */

	public void setBitDuration (long notification, long milliseconds)
	{
		// Bits outside 0 to 58 get no duration, but the listener below is still registered for
		// them.
		for (int i = 0; i < 59; i++)
		{
			if (notification == (0x01l << i))
			{
				bitDurations[i] = milliseconds;
			}
		}

		GPSNotificationCenter.sharedNotificationCenter ().addListenerForNotification (
			notification, this);
	}

	public void setDrawableForBit (Drawable image, long notification)
	{
		if (drawablesByBit == null)
		{
			drawablesByBit = new Hashtable ();
		}

		// A later drawable for the same notification replaces the earlier one.
		drawablesByBit.put (new Long (notification), image);
	}

	/*
	 * replaces the currently shown notifications and updates what's on
	 * display
	 */

	public void setCurrentOredNotifications (long oredNotifications)
	{
		// Only acts when cachedSnapshotModel() is set, and bits set here start no timers.
		if (Defines.cachedSnapshotModel ())
		{
			currentNotifications = oredNotifications;

			updateImage ();
		}
	}

	/*
	 * attempts to display a full match, and failing that to display the
	 * drawable of the first partially matching key
	 */

	private void updateImage ()
	{
		// Exact matches are checked first, so a two-bit key such as 384 wins over its single bits
		// when both 128 and 256 are set.
		Iterator drawableIterator =
			Collections.list (drawablesByBit.keys ()).iterator ();
		Number currentKey;

		while (drawableIterator.hasNext ())
		{
			currentKey = (Number) drawableIterator.next ();

			if (currentNotifications == currentKey.longValue ())
			{
				// we have an exact match, do it and return

				setImageDrawable ((Drawable) drawablesByBit.get (currentKey));

				return;
			}
		}

		drawableIterator =
			Collections.list (drawablesByBit.keys ()).iterator ();

		// Hashtable key order is unspecified, so when several keys overlap, the icon shown is not
		// fixed. For example, with 128 set, keys 128, 384 and 2176 all match.
		while (drawableIterator.hasNext ())
		{
			currentKey = (Number) drawableIterator.next ();

			if ((currentNotifications & currentKey.longValue ()) != 0)
			{
				// we have a partial match, show its drawable

				setImageDrawable ((Drawable) drawablesByBit.get (currentKey));

				return;
			}
		}

		// no drawable matches: clear the image

		setImageDrawable (null);
	}
}
