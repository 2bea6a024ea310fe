/*
 * Shows a status strip for GPS tracking: an engine status icon, a signal bar or red fix icon,
 * network and video activity icons, and a health alert icon. Callers push state in through setFix,
 * setEngineStatus, setNetworkState and setVideoState. Notification bits arriving in onEvent mark
 * short send or receive activity, and each activity kind has a 500 ms timer from restartTimer that
 * clears it again. A fix pop-up moves through PopUpState: a notification makes it waiting, the
 * next setFix charges it, and the next onDraw shows the toast. onFinishInflate must run first,
 * because it sets the initial states and registers the listeners.
 */
package com.obrivik.gpslibrary.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.tripmaster.R;

import unnamed.AddOnsManager;
import unnamed.CountdownTimer;
import unnamed.FixStatus;
import unnamed.GpsSourceToast;
import unnamed.GpsTestConstants;
import unnamed.HealthStatusController;
import unnamed.HealthStatusMonitor;
import unnamed.ThemeHelper;

public class StatusGadget
	extends LinearLayout
	implements GPSNotificationCenter.GPSNotificationListener
{
	/**
	 * Fix pop-up cycle: Inactive, then Waiting after notification bit 0x1, then Charged on the
	 * next setFix, then back to Inactive in onDraw, which shows the toast.
	 */
	enum PopUpState
	{
		InactivePopUpNotification,
		WaitingForUpdatePopUpNotification,
		ChargedPopUpNotification
	}

	/**
	 * Indexed by the status passed to setEngineStatus (0 to 4); indices 3 and 4 show the same
	 * icon.
	 */
	private static int[] engineStatusIcons = new int[]
	{
		R.drawable.record_dimmed,
		R.drawable.record_red,
		R.drawable.pause_yellow,
		R.drawable.enginestatus_speedtrigger,
		R.drawable.enginestatus_speedtrigger
	};

	/**
	 * Indexed by fix type 0 to 4 in showFixNotification; types 1 and 4 share an icon, and higher
	 * types fall back to index 0.
	 */
	private static int[] fixIcons = new int[]
	{
		R.drawable.nofix_white,
		R.drawable.twodfix_white,
		R.drawable.gpsfix_white,
		R.drawable.gpsnmeafix_white,
		R.drawable.twodfix_white
	};

	/**
	 * Indexed by strengthLevel, 0 to 12, which matches getSignalLevel's cap of 12; levels 8 and
	 * above show the same bar.
	 */
	private static int[] signalBarIcons = new int[]
	{
		R.drawable.barchart0,
		R.drawable.barchart1,
		R.drawable.barchart2,
		R.drawable.barchart3,
		R.drawable.barchart4,
		R.drawable.barchart5,
		R.drawable.barchart6,
		R.drawable.barchart7,
		R.drawable.barchart8,
		R.drawable.barchart8,
		R.drawable.barchart8,
		R.drawable.barchart8,
		R.drawable.barchart8
	};

	// indexed by network state
	private static int[] networkIcons = new int[] {
		R.drawable.networknotconnected_white,	// 0 unknown
		R.drawable.networkstatus_connecting,	// 1 connecting
		R.drawable.networkconnected_white,		// 2 connected
		R.drawable.networkdisconnected_white,	// 3 disconnected
		R.drawable.networkconnectedsend_white,		// 4 connected, sending
		R.drawable.networkconnectedreceive_white,	// 5 connected, receiving
		R.drawable.networkconnectedsendreceive_white,	// 6 connected, sending and receiving
	};

	// indexed by video state
	private static int[] videoIcons = new int[] {
		R.drawable.videodisabled_white,				// 0 disabled
		R.drawable.videowhite_white,				// 1 connected
		R.drawable.multicamstatus_connecting,		// 2 connecting
		R.drawable.videowhite_white,				// 3 online
		R.drawable.videowhitesend_white,			// 4 online, sending
		R.drawable.videowhitereceive_white,			// 5 online, receiving
		R.drawable.videowhitesendreceive_white,		// 6 online, sending and receiving
		R.drawable.videorecord_white,				// 7 recording
		R.drawable.videorecord_white,				// 8 recording, idle
		R.drawable.videowhitesend_white,			// 9 recording, sending
		R.drawable.videorecordreceive_white,		// A recording, receiving
		R.drawable.videowhitesendreceive_white,		// B recording, sending and receiving
	};
	
	/**
	 * Level of the bar currently shown, or -1 while the red no-fix icon is shown;
	 * updateStrengthBar moves it one step per fix toward the real level.
	 */
	private int strengthLevel;
    private PopUpState popUpState;
	private int engineStatus;
	private FixStatus fix;
	private int networkState;
	/**
	 * Resource id last set on the view, so an unchanged icon is not set again and its animation is
	 * not restarted.
	 */
	private int networkIcon;
	private int videoState;
	private int videoIcon;
	/**
	 * Each timer is null while its activity is idle; onFire finds which field it belongs to by
	 * reference and nulls that field.
	 */
	private CountdownTimer networkSendTimer;
	private CountdownTimer networkReceiveTimer;
	private CountdownTimer videoSendTimer;
	private CountdownTimer videoReceiveTimer;
	/**
	 * Exists only while the window is visible, so health updates do nothing while hidden.
	 */
	private HealthStatusMonitor healthMonitor;
	private HealthStatusController popUp;

	public StatusGadget(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		if(Defines.cachedLayoutHints())
		{
	        setBackgroundColor(Color.RED);
        }

        if(Defines.supportsRecording)
        {
	        // The health pop-up is built lazily on the first click and kept for later clicks.
	        setOnClickListener(new View.OnClickListener()
	        {
		        @Override
		        public void onClick(View view)
		        {
			        if(popUp == null)
			        {
				        popUp = HealthStatusController.create(healthMonitor, StatusGadget.this.getContext());
			        };

			        // Refreshes the monitor without forcing it, so the dialog shows current items.
			        updateHealthStatus(false);

			        if(healthMonitor.statusItems != null)
			        {
				        popUp.showDialog();
			        }
			        else
			        {
				        // No status items means nothing to show; dropping the controller makes the
				        // next click build a new one.
				        popUp = null;
			        }
		        }
	        });
        }
	}

    private void setWaitingForUpdatePopUp()
    {
	    popUpState = PopUpState.WaitingForUpdatePopUpNotification;
    }

    private void setInactivePopUp()
    {
	    popUpState = PopUpState.InactivePopUpNotification;
    }

    //! Restart the given activity timer or create a new one that clears the send / receive state when it fires.
    private CountdownTimer restartTimer(CountdownTimer timer)
    {
	    if (timer != null)
	    {
		    // An existing timer is pushed to 500 ms from now, so continuous traffic keeps the
		    // activity icon lit until 500 ms after the last event.
		    timer.setFireTime(System.currentTimeMillis() + 500L);
	    }
	    else
	    {
		    // A new timer runs the callback below once when 500 ms have passed.
		    timer = new CountdownTimer(500L, null, false) 
		    {
			    @Override
			    public void onFire(Object userData)
				{
					// Each timer firing also cancels any waiting or charged fix pop-up.
					setInactivePopUp();

					if(this == networkSendTimer)
					{
						networkSendTimer = null;
						// Removes only the send part and keeps receive: 6 (send and receive)
						// becomes 5 (receive), and 4 (send) becomes 2 (connected).
						if(networkState == 6)
						{
							networkState = 5;
						}
						else if(networkState == 4)
						{
							networkState = 2;
						}
						updateNetworkIcon();
					}
					else if(this == networkReceiveTimer)
					{
						networkReceiveTimer = null;
						if(networkState == 6)
						{
							networkState = 4;
						}
						else if(networkState == 5)
						{
							networkState = 2;
						}
						updateNetworkIcon();
					}
					else if(this == videoSendTimer)
					{
						videoSendTimer = null;
						// Video send clears within its own group: 6 to 5 and 4 to 3 while online,
						// 11 to 10 and 9 to 8 while recording.
						if(videoState == 6)
						{
							videoState = 5;
						}
						else if(videoState == 4)
						{
							videoState = 3;
						}
						else if(videoState == 11)
						{
							videoState = 10;
						}
						else if(videoState == 9)
						{
							videoState = 8;
						}
						updateVideoIcon();
					}
					else if(this == videoReceiveTimer)
					{
						videoReceiveTimer = null;
						if(videoState == 6)
						{
							videoState = 4;
						}
						else if(videoState == 5)
						{
							videoState = 3;
						}
						else if(videoState == 11)
						{
							videoState = 9;
						}
						else if(videoState == 10)
						{
							videoState = 8;
						}
						updateVideoIcon();
					}
				}
			};
		}

		return timer;
	}

	private void startNetworkReceive()
	{
		// Adds receive on top of the current state: 2 becomes 5 and 4 becomes 6; any other state
		// is left alone, and only the timer is restarted.
		networkReceiveTimer = restartTimer(networkReceiveTimer);
		if (networkState == 2)
		{
			networkState = 5;
		}
		else if(networkState == 4)
		{
			networkState = 6;
		}
		updateNetworkIcon();
	}

	private void startNetworkSend()
	{
		networkSendTimer = restartTimer(networkSendTimer);
		if (networkState == 2)
		{
			networkState = 4;
		}
		else if(networkState == 5)
		{
			networkState = 6;
		}
		updateNetworkIcon();
	}

	private void startVideoSend()
	{
		// Adds send within the online group (3 to 4, 5 to 6) or the recording group (8 to 9, 10 to
		// 11); the receive method mirrors this.
		videoSendTimer = restartTimer(videoSendTimer);
		if (videoState == 3)
		{
			videoState = 4;
		}
		else if(videoState == 5)
		{
			videoState = 6;
		}
		else if (videoState == 8)
		{
			videoState = 9;
		}
		else if(videoState == 10)
		{
			videoState = 11;
		}
		updateVideoIcon();
	}

	private void startVideoReceive()
	{
		videoReceiveTimer = restartTimer(videoReceiveTimer);
		if (videoState == 3)
		{
			videoState = 5;
		}
		else if(videoState == 4)
		{
			videoState = 6;
		}
		else if (videoState == 8)
		{
			videoState = 10;
		}
		else if(videoState == 9)
		{
			videoState = 11;
		}
		updateVideoIcon();
	}

	@Override
	public void onEvent(long 	  notification,
						Object	  object)
	{
		// One notification can carry several bits, and each set bit is handled in turn.
		if ((notification & 0x1L) != 0)
		{
			setWaitingForUpdatePopUp();
		}

		// Runs after the 0x1 check, so a notification with both bits ends inactive.
		if ((notification & 0x2L) != 0)
		{
			setInactivePopUp();
		}

		if ((notification & 0x20L) != 0)
		{
			startNetworkReceive();
		}
		if ((notification & 0x40L) != 0)
		{
			startNetworkSend();
		}
		if ((notification & 0x20000L) != 0)
		{
			startVideoReceive();
		}
		if ((notification & 0x40000L) != 0)
		{
			startVideoSend();
		}
	}

	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();
		// Each icon is hidden with GONE when its feature is off, so it takes no space in the row.
		ImageView engineStatusView = (ImageView) findViewById(R.id.engineStatusImageView);
		if (Defines.supportsNotifications)
		{
			engineStatusView.setVisibility(View.VISIBLE);
		}
		else
		{
			engineStatusView.setVisibility(View.GONE);
		}
		ImageView strengthBarView = (ImageView) findViewById(R.id.strengthImageView);
		if(Defines.supportsRecording)
		{
			strengthBarView.setVisibility(View.VISIBLE);
		}
		else
		{
			strengthBarView.setVisibility(View.GONE);
		}
		ImageView networkStatusView = (ImageView) findViewById(R.id.networkStatusImageView);
		if(Defines.supportsVoiceFeedback && ThemeHelper.isDetailLevelEnabled(ThemeHelper.detailLevelStandard))
		{
			networkStatusView.setVisibility(View.VISIBLE);
		}
		else
		{
			networkStatusView.setVisibility(View.GONE);
		}
		ImageView videoStatusView = (ImageView) findViewById(R.id.videoStatusImageView);
		// The video icon is always shown in the layout editor preview.
		if(this.isInEditMode() || AddOnsManager.isProductAvailable(Defines.temperatureAlertThreshold))
		{
			videoStatusView.setVisibility(View.VISIBLE);
		}
		else
		{
			videoStatusView.setVisibility(View.GONE);
		}

		// Starting at -1 makes the first usable signal go through the +1 step in
		// updateStrengthBar, so a bar is drawn on the first fix.
		strengthLevel  = -1;
		networkState = 0;
		// setEngineStatus skips a status equal to this one, so a first call with status 2 leaves
		// the layout's own image in place.
		engineStatus = 2;
		// Registers for the same values that onEvent tests: 32 and 64 are 0x20 and 0x40, and
		// 131072 and 262144 are 0x20000 and 0x40000.
		if(Defines.supportsRecording)
		{
			GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(1L, this);
			GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(2L, this);
			popUpState = PopUpState.InactivePopUpNotification;
			GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(4L, this);
			GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(16L, this);
		}
		if(Defines.supportsVoiceFeedback)
		{
			GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(32L, this);
			GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(64L, this);
		}
		if(Defines.supportsSnapshots || Defines.supportsExperimental)
		{
			GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(131072L, this);
			GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(262144L, this);
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int	visibility)
	{
		super.onWindowVisibilityChanged(visibility);

		// The monitor is created on show and stopped and dropped on hide, so it only runs while
		// the gadget can be seen.
		if (visibility == View.VISIBLE)
		{
			if(healthMonitor == null)
			{
				healthMonitor = new HealthStatusMonitor(getContext());
			}
		}
		else
		{
			if (healthMonitor != null)
			{
				healthMonitor.stop();
				healthMonitor = null;
			}
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		if (healthMonitor != null)
		{
			healthMonitor.stop();
			healthMonitor = null;
		}

		// Unregisters from the shared center for every notification it was added for.
		GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(this);

		super.finalize();
	}

	//! Compute the signal level to display in the GPS signal graphic.
	/*! Returns -1 when there is no fix, for fix levels 0 and 4 and for fix types 0 and 1 (no position, triangulation).
	 *   Otherwise it returns the minimum of 12 and the satellite count of the fix. */
	private int getSignalLevel()
	{
		int signal;

		if (fix == null)
	    {
	        signal = -1;
	    }
	    else
	    {
	        if (fix.level == 4 || fix.level == 0 || fix.type == 0 || fix.type == 1)
	        {
	            signal = -1;
	        }
	        else
	        {
	            signal = Math.min(this.fix.satelliteCount, 12);
            }
        }

        return signal;
    }

	//! Update the strength bar.
	/*! Without a usable signal a red fix icon is shown.  Otherwise the bar moves one step per update toward the current level. */
	private void updateStrengthBar()
	{
		if(Defines.supportsRecording)
		{
			int signalLevel = getSignalLevel();
			ImageView strengthBar = (ImageView) findViewById(R.id.strengthImageView);

			// No usable signal: triangulation (type 1) gets the red 2D icon, and every other case,
			// including a null fix, gets the red no-fix icon.
			if (signalLevel == -1)
			{
				if(fix == null || fix.type != 1)
				{
					strengthBar.setBackgroundResource(R.drawable.nofix_red);
				}
				else
				{
					strengthBar.setBackgroundResource(R.drawable.twodfix_red);
				}
				// With both values at -1, the step below is skipped and no bar is drawn.
				strengthLevel = signalLevel;
			}
			else if (strengthLevel == -1)
			{
				// Set one above the target so the step below moves it down to the target and draws
				// it. Example: signal 7 after no fix gives 8, then 7, and barchart7 is shown.
				strengthLevel = signalLevel + 1;
			}


			// The bar moves at most one level per fix. Example: shown 3, signal 6 gives 4 on this
			// fix, then 5, then 6 on the next fixes.
			if (strengthLevel != signalLevel)
			{
				if (strengthLevel < signalLevel)
				{
					strengthLevel++;
				}
				if (strengthLevel > signalLevel)
				{
					strengthLevel--;
				}

				strengthBar.setBackgroundResource(signalBarIcons[strengthLevel]);
			}
		}
	}

	//! Set the fix information for the status gadget.
	public void setFix(FixStatus fixStatus)
	{
		this.fix = fixStatus;
		if(Defines.supportsRecording)
		{
			updateStrengthBar();
		}
		// Only a waiting pop-up becomes charged; the toast itself waits for onDraw.
		if(popUpState == PopUpState.WaitingForUpdatePopUpNotification)
		{
			popUpState = PopUpState.ChargedPopUpNotification;
		}
		if(Defines.supportsVoiceFeedback && ThemeHelper.isDetailLevelEnabled(ThemeHelper.detailLevelStandard))
		{
			// Redraws the network icon on each fix when that icon is shown.
			findViewById(R.id.networkStatusImageView).invalidate();
		}

		// Forced update on each fix; a click uses an unforced one.
		updateHealthStatus(true);
	}

	//! Update health status.
	private void updateHealthStatus(boolean forceUpdate)
	{
		if(healthMonitor != null)
		{
			// The status is read before and after the update, so the views change only when the
			// overall status changes.
			HealthStatusMonitor.HealthStatus previousHealthStatus = healthMonitor.overallStatus;

			healthMonitor.updateStatus(forceUpdate, fix, getContext());

			HealthStatusMonitor.HealthStatus currentHealthStatus = healthMonitor.overallStatus;
			if(currentHealthStatus != previousHealthStatus)
			{
				ImageView healthStatus = (ImageView)findViewById(R.id.healthImageView);
				// Green hides the alert; red and yellow tint the white icon, and any other
				// non-green status shows it untinted.
				if(currentHealthStatus == HealthStatusMonitor.HealthStatus.HealthStatusGreen)
				{
					healthStatus.setVisibility(View.GONE);
				}
				else
				{
					Drawable healthDrawable = getContext().getResources().getDrawable(R.drawable.healthalert_white);
					switch (healthMonitor.overallStatus)
					{
						case HealthStatusRed:
							healthDrawable.setColorFilter(getContext().getResources().getColor(R.color.ColorRed), PorterDuff.Mode.SRC_ATOP);
							break;
						case HealthStatusYellow:
							healthDrawable.setColorFilter(getContext().getResources().getColor(R.color.ColorYellow), PorterDuff.Mode.SRC_ATOP);
							break;
						default:
							break;
					}
					healthStatus.setImageDrawable(healthDrawable);
					healthStatus.setVisibility(View.VISIBLE);
				}

				// The icon switches between GONE and VISIBLE, which changes the row's width, so a
				// layout pass is requested as well as a redraw.
				requestLayout();
				invalidate();
			}
		}
	}

	//! Set the engine status for the gadget engine status gadget.
	/*! Parameter status is an index into the engine status icons. */
	public void setEngineStatus(int status)
	{
		// A repeated status skips the resource reload, which would restart an animated icon.
		if(Defines.supportsNotifications && status != engineStatus)
		{
			ImageView engineStatusImage = (ImageView) findViewById(R.id.engineStatusImageView);
			engineStatusImage.setBackgroundResource(engineStatusIcons[status]);

			Drawable drawable = engineStatusImage.getBackground();
			// An animated background does not run until start() is called.
			if (drawable instanceof AnimationDrawable)
			{
				AnimationDrawable animatedDrawable = ((AnimationDrawable) drawable);
				animatedDrawable.start();
			}
		}
		engineStatus = status;
	}

	//! Update the icon based on the current network state.
	private void updateNetworkIcon()
	{
		if(Defines.supportsVoiceFeedback && ThemeHelper.isDetailLevelEnabled(ThemeHelper.detailLevelStandard))
		{
			int networkIcon = networkIcons[networkState];
			// When this returns true, the index from GpsTestConstants.sampleCountX2 replaces the
			// network state index.
			if(Defines.cachedSnapshotModel())
			{
				networkIcon = networkIcons[GpsTestConstants.sampleCountX2];
			}
			// The icon is set only when the resource changes, so several states sharing an icon do
			// not restart its animation.
			if(networkIcon != this.networkIcon)
			{
				ImageView networkStatusImage = (ImageView) findViewById(R.id.networkStatusImageView);
				networkStatusImage.setBackgroundResource(networkIcon);
				this.networkIcon = networkIcon;
				Drawable drawable = networkStatusImage.getBackground();
				if (drawable instanceof AnimationDrawable)
				{
					AnimationDrawable animatedDrawable = ((AnimationDrawable) drawable);
					animatedDrawable.start();
				}
			}
		}
	}

	//! Set the state of the network on the class to that value passed in.
	/*! Valid values are 0 (unknown), 1 (connecting), 2 (connected) or 3 (disconnected); other values reset the state to 0.
	 *   Setting connected keeps a current send / receive state. */
	public void setNetworkState(int state)
	{
		switch(state)
		{
		case 0:
		case 1:
		case 3:
			// no change for these states
			break;
		case 2:
			{
				// A connected report keeps a current send or receive state (4, 5, 6) rather than
				// dropping back to 2; the timers clear it later.
				if(networkState == 2 ||
				   networkState == 4 ||
				   networkState == 5 ||
				   networkState == 6)
				{
					state = networkState;
				}
			}
			break;
		default:
			state = 0;
			break;
		}
		// Equal values skip the icon update entirely.
		if(state != networkState)
		{
			networkState = state;
			updateNetworkIcon();
		}
	}

	//! Update the icon based on the current video state.
	private void updateVideoIcon()
	{
		// videoState must stay within 0 to 11, the bounds of videoIcons; it starts at 0
		// (disabled).
		int videoIcon = videoIcons[videoState];
		if(videoIcon != this.videoIcon)
		{
			ImageView videoStatusImage = (ImageView) findViewById(R.id.videoStatusImageView);
			videoStatusImage.setBackgroundResource(videoIcon);
			this.videoIcon = videoIcon;
			Drawable drawable = videoStatusImage.getBackground();
			if (drawable instanceof AnimationDrawable)
			{
				AnimationDrawable animatedDrawable = ((AnimationDrawable) drawable);
				animatedDrawable.start();
			}
		}
	}

	//! Set the state of the video engine to state passed in.
	/*! Online states (3 to 6) and recording states (8 to 11) keep a current send / receive state of the same group. */
	public void setVideoState(int state)
	{
		switch(state)
		{
		case 3:
		case 4:
		case 5:
		case 6:
			{
				// A plain online report during activity keeps the current online state, so send or
				// receive is not lost before its timer clears it; the recording group below works
				// the same way.
				if(videoState == 3 ||
				   videoState == 4 ||
				   videoState == 5 ||
				   videoState == 6)
				{
					state = videoState;
				}
			}
			break;
		case 8:
		case 9:
		case 10:
		case 11:
			{
				if(videoState == 8 ||
				   videoState == 9 ||
				   videoState == 10 ||
				   videoState == 11)
				{
					state = videoState;
				}
			}
			break;
		default:
			// no change for other states
			break;
		}

        ImageView videoStatusImage = (ImageView) findViewById(R.id.videoStatusImageView);
        // The icon may have been hidden in onFinishInflate because the add-on was missing; it is
        // shown once the add-on becomes available.
        if(videoStatusImage != null)
		{
			if(videoStatusImage.getVisibility() != VISIBLE)
			{
				if(AddOnsManager.isProductAvailable(Defines.temperatureAlertThreshold))
				{
					videoStatusImage.setVisibility(VISIBLE);
					requestLayout();
					invalidate();
				}
			}
		}

		// Other states, such as 0, 1, 2 and 7, are taken as given.
		if(state != videoState)
		{
			if (Tracing.isClassEnabled(9))
			{
				Tracing.TRACE(9, 4, "changing status gadget videoStatus from " + videoState + " to " + state);
			}

			videoState = state;
			updateVideoIcon();
		}
	}
	
	private void showFixNotification()
	{
		if(Defines.supportsRecording && fix != null)
		{
			int fixType = fix.type;
	        String status = null;
	        String description = null;
	        switch (fixType)
	        {
	            case 0:
	                status = "";
	                description = "No position information available";
	                break;
	            case 2:
	                status = "GPS";
	                description = "Position using device's location service";
	                break;
	            case 3:
	                // For an NMEA sensor, the status text is the sensor's own description.
	                status = Globals.getFixes().getSensors().getDescription();
	                description = "Sensor connected, using NMEA interface";
	                break;
	            case 4:
	                status = "Indoor";
	                description = "Position using indoor triangulation";
	                break;
	            case 1:
	                status = "Triangulation";
	                description = "Position using cell / WLAN triangulation";
	                break;
	            default:
	                break;
	        }

	        // fix types without an icon use the first one
	        int iconIndex = fixType >= 5 ? 0 : fixType;
	        GpsSourceToast.showGpsSource(fixIcons[iconIndex], StringUtils.LOCSTR(status), (StringUtils.LOCSTR(description)), Gravity.TOP | Gravity.CENTER_HORIZONTAL, this.getContext());
		}
	}

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // The pop-up is reset before the toast and the post, so one charge shows exactly one
        // toast.
        if(popUpState == PopUpState.ChargedPopUpNotification)
        {
	        popUpState = PopUpState.InactivePopUpNotification;

	        showFixNotification();

            // Posts bit 0x2, which this gadget's onEvent also handles by setting the pop-up
            // inactive.
            GPSNotificationCenter.sharedNotificationCenter().postNotifications(2L);

        }
    }
}
