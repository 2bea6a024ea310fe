/*
 * Builds a readable sensor description with a small state machine: items within a section are
 * joined with commas, and sections are separated by a period and a blank line. The constructor
 * adds the sensor name and identifier. Callers then add sections and items, and build appends
 * update rates and connection statistics before freezing the text.
 */
package unnamed;

import android.util.Log;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.sensors.Sensor;
import com.obrivik.tripmaster.R;

import java.util.Locale;

public class SensorInfoBuilder
{
	/**
	 * Initialized has no text yet, HasItem is mid-section, WantsSection means the next item opens
	 * a new section, and Finalized rejects further changes.
	 */
	enum DescriptionState
	{
		DescriptionInitialized,
		DescriptionFinalized,
		DescriptionHasItem,
		DescriptionWantsSection
	};

	private Sensor sensor;
	private int sensorType;
	private StringBuilder text;
	private DescriptionState state;

	public SensorInfoBuilder (Sensor pSen, int mode, int pSenType)
	{
		sensor = pSen;
		sensorType = pSenType;
		text = null;
		state = DescriptionState.DescriptionInitialized;

		// Once the name is added, text stays non-null unless the name is null or empty.
		addItem (pSen.nameWithModeAndSensorType (mode, pSenType));

		String identifier = pSen.deviceIdentifierWithMode (mode);

		if (identifier != null)
		{
			addItem (String.format (Locale.getDefault (),
									StringUtils.getFormattedResource (R.string.ls_identifier____),
									identifier));
		}
	}

	public void startNewSection ()
	{
		// Only a section that already holds an item becomes WantsSection, so repeated calls, or a
		// call before any item, create no empty section.
		switch (state)
		{
			case DescriptionInitialized:
			case DescriptionWantsSection:
				break;

			case DescriptionHasItem:
				state = DescriptionState.DescriptionWantsSection;
				break;

			case DescriptionFinalized:
				Log.e ("ERROR", "startNewSection () called for finalized SensorInformationBuilder");
				break;
		}
	}

	public void addItem (String itemText)
	{
		// Null or empty items are ignored and leave the state unchanged, so a pending section
		// break waits for the next real item.
		if (itemText != null && itemText.length () > 0)
		{
			switch (state)
			{
				case DescriptionInitialized:
				{
					text = new StringBuilder (itemText);
					state = DescriptionState.DescriptionHasItem;
				}
				break;

				case DescriptionHasItem:
				{
					text.append (", ");
					text.append (itemText);
				}
				break;

				case DescriptionWantsSection:
				{	// beginning new section, capitalized
					// For example, items "a" and "b", then a section, then "c d" produce "a, b", a
					// period, a blank line and "C d".
					text.append (".\n\n");
					text.append (itemText.substring (0, 1).toUpperCase ());
					text.append (itemText.substring (1));
					state = DescriptionState.DescriptionHasItem;
				}
				break;

				case DescriptionFinalized:
				{
					Log.e ("ERROR", "addItem () called for finalized SensorInformationBuilder");
				}
				break;
			}
		}
	}

	public String build ()
	{
		// The first call appends rates and connection data and finalizes; later calls return the
		// same text, and any addItem or startNewSection after that only logs an error.
		if (state != DescriptionState.DescriptionFinalized)
		{
			startNewSection ();

			String updateRatesStr = formatUpdateRates ();

			addItem (updateRatesStr);

			int timesConnected = sensor.getConnectCount ();
			if (timesConnected > 0)
			{
				addItem (String.format (Locale.getDefault (),
										StringUtils.getFormattedResource (R.string.ls__hu_connects),
										timesConnected));
			}

			long timeConnected = sensor.timeSinceConnect ();
			if (Timer.isValidTime (timeConnected))
			{
				addItem (String.format (Locale.getDefault (),
										StringUtils.getFormattedResource (R.string.ls_connection_time____),
										StringUtils.durationString (timeConnected)));
			}

			state = DescriptionState.DescriptionFinalized;
		}

		if (text != null)
		{
			return text.toString ();
		}

		// Null only when no item was ever accepted.
		return null;
	}

	private String formatUpdateRates ()
	{
		int rawRate = sensor.updateRate10ForTypeAndSensorType (0, sensorType);
		int grossRate = sensor.updateRate10ForTypeAndSensorType (1, sensorType);
		int optimizedRate = sensor.updateRate10ForTypeAndSensorType (2, sensorType);
		int requestRate = sensor.updateRate10ForTypeAndSensorType (3, sensorType);

		// If all four rates are 0 or below, null is returned and addItem ignores it. Adding 5
		// before dividing rounds half up, so 125 becomes 13 Hz and 124 becomes 12 Hz.
		if (rawRate > 0 || grossRate > 0 || optimizedRate > 0 || requestRate > 0)
		{
			// rates are given in tenths of Hz, rounded to whole Hz
			return String.format (Locale.ENGLISH,
								  StringUtils.getFormattedResource (R.string.ls_update_rates__raw_gross_net_requests____hu__hu__hu__hu_Hz),
								  (rawRate+5)/10, (grossRate+5)/10, (optimizedRate+5)/10, (requestRate+5)/10);
		}

		return null;
	}
}
