/*
 * Fills the map configuration hover dialog from given settings: two toggle switches, an exclusive
 * choice among four buttons, and two sliders. setMapConfiguration sets the switches, hands the
 * button choice to setAoaSelection, and converts the two transparency values into slider
 * positions.
 */
package unnamed;

import android.app.Activity;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.obrivik.tripmaster.R;

public class MapConfigurationHoverView extends HoverDialog
{

	public enum AccuracyOrAcceleration
	{
		/**
		 * Five choices. None has no button, so selecting it leaves all four buttons as they were.
		 */
		AccuracyOrAccelerationLateral, AccuracyOrAccelerationLineal, AccuracyOrAccelerationAccuracy, AccuracyOrAccelerationReference, AccuracyOrAccelerationNone
	}

	public MapConfigurationHoverView(Activity ownerActivity)
	{
		super(ownerActivity, R.layout.hover_mapconfiguration);
	}

	/**
	 * For each of the first four values, one button is selected and the other three are explicitly
	 * unselected, so exactly one button ends up selected.
	 */
	public void setAoaSelection(AccuracyOrAcceleration aoaToSelect)
	{

		// correct aoa selection
		ImageButton lateralButton = (ImageButton) findViewById(R.id.aoalateralButton);
		ImageButton linealButton = (ImageButton) findViewById(R.id.aoalinealButton);
		ImageButton accuracyButton = (ImageButton) findViewById(R.id.aoaaccuracyButton);
		ImageButton referenceButton = (ImageButton) findViewById(R.id.aoareferenceButton);
		switch (aoaToSelect)
		{
		case AccuracyOrAccelerationLateral:
		{
			// set all other toggles off
			lateralButton.setSelected(true);
			linealButton.setSelected(false);
			accuracyButton.setSelected(false);
			referenceButton.setSelected(false);
		}
		break;
		case AccuracyOrAccelerationLineal:
		{
			// set all other toggles off
			lateralButton.setSelected(false);
			linealButton.setSelected(true);
			accuracyButton.setSelected(false);
			referenceButton.setSelected(false);
		}
		break;
		case AccuracyOrAccelerationAccuracy:
		{
			// set all other toggles off
			lateralButton.setSelected(false);
			linealButton.setSelected(false);
			accuracyButton.setSelected(true);
			referenceButton.setSelected(false);
		}
		break;
		case AccuracyOrAccelerationReference:
		{
			// set all other toggles off
			lateralButton.setSelected(false);
			linealButton.setSelected(false);
			accuracyButton.setSelected(false);
			referenceButton.setSelected(true);
		}
		break;
		default:
			break;
		}

	}

	public void setMapConfiguration(boolean gridAndMeterOff, boolean fsxOff, AccuracyOrAcceleration aoaPressed, float legendTransparency, float speedlegendTransparency, float legendHeight,
			float speedlegendHeight)
	{
		// initialize fields
		ToggleButton gridAndMeterSwitch = (ToggleButton) findViewById(R.id.gridAndMeterSwitch);
		ToggleButton fsxSwitch = (ToggleButton) findViewById(R.id.fixesSwitch);
		// A switch is checked when its feature is on, so the off flags are inverted.
		gridAndMeterSwitch.setChecked(!gridAndMeterOff);
		fsxSwitch.setChecked(!fsxOff);
		// select aoa button
		setAoaSelection(aoaPressed);
		// set sliders accordingly

		SeekBar legendSlider = (SeekBar) findViewById(R.id.legendSlider);
		SeekBar speedLegendSlider = (SeekBar) findViewById(R.id.speedLegendSlider);

		// Transparency is scaled by 100 and rounded, so 0.374 becomes round(37.4) = 37.
		legendSlider.setProgress(java.lang.Math.round(100 * legendTransparency));
		speedLegendSlider.setProgress(java.lang.Math.round(100 * speedlegendTransparency));

	}

	@Override
	public void resetTimer()
	{
		super.resetTimer();
	}

}
