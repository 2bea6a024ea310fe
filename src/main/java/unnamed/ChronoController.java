package unnamed;

import android.content.Context;
import android.util.Log;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.primitives.out_short;
import com.obrivik.gpslibrary.utility.Sound;
import com.obrivik.gpslibrary.views.Dialog;

// make recording happy by informing about lap opening and lap closing
public class ChronoController extends LapTimerController
{
	/**
	 * Created in the constructor and never reassigned here; onValueChanged still exits early when
	 * it is null.
	 */
	public VideoControlCenter videoController;
	public Object owner;

	public ChronoController()
	{
		// associate chrono controller with the video control
		videoController = new VideoControlCenter();
	}

	public VideoControlCenter getVideoController() {return videoController;}

	// overload value update and notify advertising about video recording begin/end
	@Override
	protected void onValueChanged(int state, Context context)
	{
		// if there is no recorder, exit now
		if (videoController == null) return;

		// extract flags from state value
		boolean lapStarted = (state & 0x08) != 0;
		boolean lapFinished = (state & 0x10) != 0;

		// The restart flag only counts together with the start flag; 0x40 on its own is ignored.
		boolean lapRestarted = lapStarted && (state & 0x40) != 0;
		boolean lapInterrupted = (state & 0x80) != 0;
		boolean trackRestarted = (state & 0x20) != 0;

		// Read once, so every notification sent from this call carries the same value.
		boolean isRecentAction = lapTimerEngine.isRecentActionTriggered();

		// Checks run in a fixed order: finished, then interrupted, then started, then track
		// restarted. A state with both the finish and start bits sends one combined
		// finish-and-restart event, never a separate start.
		if (lapFinished)
		{
			// get lap index
			int nLap = lapTimerEngine.getLastLapIndex();
			long nLapStopTicks = lapTimerEngine.getLastLapStopTicks();

			// validate index
			if (nLap == 65535 || !Timer.isValidTime(nLapStopTicks))
			{
				// video recording interrupted
				videoController.onLapInterrupted(context);
			}
			else
			{
				// pronounce lap if needed if change valid
				if (nLap != 65535)
				{
					Sound.SpeakTime(Globals.getLaps().getLapTimeTime(nLap));
				}

				// advertise lap end
				if (lapStarted)
					videoController.onLapFinishedAndRestarted(nLap, nLapStopTicks, isRecentAction, context);
				else
					videoController.onLapFinished(nLap, nLapStopTicks, isRecentAction, context);
			}
		}
		else

			// if lap should be interrupted, notify about it
			if (lapInterrupted)
			{
				videoController.onLapInterrupted(context);
			}
			else

				// if lap should be started, notify about it
				if (lapStarted)
				{
					videoController.onLapStarted(isRecentAction, null, lapRestarted, context);
				}
				else
				{
					// if track should be closed without starting a new one, disable video recording
					if (trackRestarted)
					{
						videoController.onLapInterrupted(context);
					}
				}
	}

	// button actions
	public void stopStartLapping(Context context)
	{
		out_short action = new out_short();
		lapTimerEngine.stopStartManualLapping(action);
		// Recording is notified before the UI state is updated; every button action keeps this
		// order.
		onValueChanged(action.value, context);
		// update UI information
		setStateAndNotify(action.value);
	}

	public void stopLapping(Context context)
	{
		if (lapTimerEngine.isLapping())
		{
			out_short action = new out_short();
			lapTimerEngine.stopManualLapping(action);
			onValueChanged(action.value, context);
			// update UI information
			setStateAndNotify(action.value);
		}
		else
		{
			// When not lapping, recording only gets the interrupt flag and the engine is not
			// called. The UI receives 1, not the interrupt value.
			onValueChanged(0x80, context);
			setStateAndNotify(1);
		}
	}

	public void startLapping(Context context)
	{
		out_short action = new out_short();
		lapTimerEngine.startManualLapping(action);
		onValueChanged(action.value, context);
		// update UI information
		setStateAndNotify(action.value);
	}

	public void resetLapping(Context context)
	{
		out_short action = new out_short();
		lapTimerEngine.resetLapping(action);
		onValueChanged(action.value, context);
		// update UI information
		setStateAndNotify(action.value);
	}

	public void restartLapping(Context context)
	{
		out_short action = new out_short();
		lapTimerEngine.startManualLapping(action);
		// Forces the restart flag. Per the flag rules above, it only takes effect when the engine
		// also set the start flag.
		action.value |= 0x40;
		onValueChanged(action.value, context);
		// update UI information
		setStateAndNotify(action.value);
	}

	public void saveLoop(Context context)
	{
		if ( ! lapTimerEngine.isLapping()) Log.e("ERROR", "recording not started in saveLoop:!");
		// Sends the start flag without asking the engine. If the engine is not lapping, recording
		// still starts a lap and the mismatch is only logged.
		out_short action = new out_short((short) 8);
		onValueChanged(action.value, context);
		setStateAndNotify(action.value);
	}

	public void chargeLapping(Context context)
	{
		// Charging only runs below a speed of 15. Otherwise a dialog is shown and the engine is
		// left untouched.
		if ( Globals.getFixes().getSpeed() < 15)
		{
			out_short action = new out_short();
			lapTimerEngine.chargeLapping(action);
			onValueChanged(action.value, context);
			// update UI information
			setStateAndNotify(action.value);
		}
		else
			// show dialog
			Dialog.show(9220);
	}

	public void resetLappingAndTrack(Context context)
	{
		out_short action = new out_short();
		lapTimerEngine.resetLapping(action);
		// Adds the track-restart flag. If the reset sets no finish, interrupt or start flag,
		// recording is stopped via onLapInterrupted.
		action.value |= 0x20;
		onValueChanged(action.value, context);
		// update UI information
		setStateAndNotify(action.value);
	}

	public void stopIntermediate(Context context)
	{
		out_short action = new out_short();
		lapTimerEngine.stopManualIntermediate(action);
		onValueChanged(action.value, context);
		// update UI information
		setStateAndNotify(action.value);
	}

	public void setNextLapSetsReference(Context context)
	{
		if ( lapTimerEngine.isLapping())
			Dialog.show(9470);
		else
			Dialog.show(9471);

		// The dialog only depends on the lapping state. The engine call below runs in both cases.
		out_short action = new out_short();
		lapTimerEngine.setNextLapSetsReference(action);
		onValueChanged(action.value, context);
		// update UI information
		setStateAndNotify(action.value);
	}
}
