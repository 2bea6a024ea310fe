/*
 * Hover dialog on the diagram configuration layout; updateLapOptions copies lap display flags into
 * its switches and marks the selected comparison lap.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

public class DiagramConfigurationView extends HoverDialog
{
	public DiagramConfigurationView(Activity activity)
	{
		super(activity, R.layout.hover_diagramconfiguration);
	}

	/**
	 * Switch states invert the hidden and off flags, e.g. mapHidden false shows a checked map
	 * switch; only the time gap switch is also enabled or disabled.
	 */
	public void updateLapOptions(boolean hasReference, boolean referenceOff, boolean mapHidden, boolean timeGapHidden, boolean timeGapSwitchEnabled, boolean allVehiclesEnabled, int referenceIndex, boolean bestSelected, boolean lastSelected)
	{
		ToggleButton referenceLapSwitch = (ToggleButton) findViewById(R.id.referenceLapSwitch);
		ToggleButton mapLapSwitch = (ToggleButton) findViewById(R.id.mapSwitch);
		ToggleButton timeGapSwitch = (ToggleButton) findViewById(R.id.timeGapSwitch);
		ToggleButton allVehiclesSwitch = (ToggleButton) findViewById(R.id.allVehiclesSwitch);

		referenceLapSwitch.setChecked(!referenceOff);

		mapLapSwitch.setChecked(!mapHidden);

		timeGapSwitch.setChecked(!timeGapHidden);
		timeGapSwitch.setEnabled(timeGapSwitchEnabled);

		allVehiclesSwitch.setChecked(allVehiclesEnabled);

		// mark active views
		Button bestLapButton = (Button) findViewById(R.id.bestLap);
		Button lastLapButton = (Button) findViewById(R.id.lastLap);
		Button referenceLapButton = (Button) findViewById(R.id.referenceLap);

		int referenceLapVisibility = View.VISIBLE;

		// Best takes precedence over last. When neither is set, the reference lap gets the
		// checkmark and a label ending in referenceIndex + 1, e.g. index 2 shows 3.
		if (bestSelected)
		{
			referenceLapVisibility = View.GONE;
			bestLapButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.greencheckmarksmall, 0, 0, 0);
			lastLapButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		else
		{
			if (lastSelected)
			{
				referenceLapVisibility = View.GONE;
				bestLapButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				lastLapButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.greencheckmarksmall, 0, 0, 0);
			}
			else
			{
				bestLapButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				lastLapButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				referenceLapButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.greencheckmarksmall, 0, 0, 0);
				referenceLapButton.setText(StringUtils.LOCSTR(R.string.ls_Lap__) + (referenceIndex + 1));
			}
		}

		// With best or last selected, the reference button and its separator are hidden and the
		// row weight sum drops from 3 to 2, so the two remaining buttons share the row.
		findViewById(R.id.referenceLap).setVisibility(referenceLapVisibility);
		findViewById(R.id.referenceLapSep).setVisibility(referenceLapVisibility == View.GONE ? View.GONE : View.VISIBLE);
		((LinearLayout) findViewById(R.id.buttonRow)).setWeightSum(referenceLapVisibility == View.GONE ? 2 : 3);
	}
}
