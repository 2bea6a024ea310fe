/*
 * Drives the four toggle switches of the video configuration hover dialog. One method sets which
 * switches can be used, and the other sets which are on. Both look the switches up by id on every
 * call.
 */
package unnamed;

import android.app.Activity;
import android.widget.ToggleButton;

import com.obrivik.tripmaster.R;

public class VideoConfigurationHoverView extends HoverDialog
{

	public VideoConfigurationHoverView(Activity ownerActivity)
	{
		super(ownerActivity, R.layout.hover_videoconfiguration);
	}

	public void setLockSwitchesEnabled(boolean lockAfEnabled, boolean lockExposureEnabled, boolean externalMicEnabled, boolean gyroAvailable)
	{

		ToggleButton lockAutofocusSwitch = (ToggleButton) findViewById(R.id.lockAutofocusSwitch);
		ToggleButton lockExposureSwitch = (ToggleButton) findViewById(R.id.lockExposureSwitch);
		ToggleButton externalMicSwitch = (ToggleButton) findViewById(R.id.externalMicSwitch);
		ToggleButton stabilizerSwitch = (ToggleButton) findViewById(R.id.stabilizerSwitch);

		lockAutofocusSwitch.setEnabled(lockAfEnabled);
		lockExposureSwitch.setEnabled(lockExposureEnabled);
		externalMicSwitch.setEnabled(externalMicEnabled);
		// The stabilizer switch is usable only when gyroAvailable is true.
		stabilizerSwitch.setEnabled(gyroAvailable);

	}

	/**
	 * Only the checked state is set here. Enabling is left to setLockSwitchesEnabled, so a
	 * disabled switch can still show as checked.
	 */
	public void setLockSwitchesChecked(boolean lockAfChecked, boolean lockExposureChecked, boolean externalMicEnabled, boolean externalMicChecked, boolean imageStabilizerChecked)
	{
		// initialize fields
		ToggleButton lockAutofocusSwitch = (ToggleButton) findViewById(R.id.lockAutofocusSwitch);
		ToggleButton lockExposureSwitch = (ToggleButton) findViewById(R.id.lockExposureSwitch);
		ToggleButton externalMicSwitch = (ToggleButton) findViewById(R.id.externalMicSwitch);
		ToggleButton stabilizerSwitch = (ToggleButton) findViewById(R.id.stabilizerSwitch);

		lockAutofocusSwitch.setChecked(lockAfChecked);
		lockExposureSwitch.setChecked(lockExposureChecked);
		externalMicSwitch.setChecked(externalMicChecked);
		stabilizerSwitch.setChecked(imageStabilizerChecked);
	}
}
