/*
 * Draws a map marker for each GPS fix found in the 40 historic fix records and removes markers
 * whose fix time is more than 240 seconds old. start registers for one notification only after the
 * base class has started and built the first markers. stop unregisters only after the base class
 * has stopped and cleared them. Each matching event rebuilds the markers through
 * updateElementsFromModel, inside the base class's startElementsUpdate/stopElementsUpdate bracket.
 */
package unnamed;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.GPSRecordType;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.views.mapannotations.MapAnnotation;

import java.util.Set;

public class FixesMapAnnotator extends MapAnnotator implements GPSNotificationCenter.GPSNotificationListener
{

	public FixesMapAnnotator(GoogleMap model, Activity context)
	{
		super(model, context);
	}

	@Override
	public void onEvent(long type, Object sender)
	{
		// The mask 0x200000000000000L is 2^57, the same value as the 144115188075855872L
		// registered in start, so only that notification triggers a rebuild.
		if ((type & 0x200000000000000L) != 0L)
		{
			updateElementsFromModel();
		}
	}

	@Override
	public boolean start()
	{
		boolean result = false;
		Tracing.TRACE(41, 0, "call to FixesMapAnnotator::start ()");
		result = super.start();
		// Registration depends on the base start succeeding, and a second start returns false, so
		// the listener is not added a second time.
		if (result == true)
		{
			// become listener
			GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(144115188075855872L, this);
		}
		Tracing.TRACE(41, 1, "FixesMapAnnotator::start () returns " + result);
		return result;
	}

	@Override
	public boolean stop()
	{
		boolean result = false;
		Tracing.TRACE(41, 0, "call to FixesMapAnnotator::stop ()");
		result = super.stop();
		if (result == true)
		{
			// remove listener
			GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(144115188075855872L, this);
		}
		Tracing.TRACE(41, 1, "FixesMapAnnotator::stop () returns " + result);
		return result;
	}

	/**
	 * Fix quality 1, 2 and 3 map to the bad, base and ok styles. Quality 0, 4, 5 and any other
	 * value fall back to the unknown style. Every marker made here gets priority 0.
	 */
	private MapAnnotation createFixAnnotation(int fixQuality, GPSCoordinateType coordinate)
	{
		MapAnnotation annotation = null;
		MapAnnotation.FeatureStyle style = MapAnnotation.FeatureStyle.FeatureStyleUnknownFix;
		switch (fixQuality)
		{
		case 0:
			style = MapAnnotation.FeatureStyle.FeatureStyleUnknownFix;
			break;
		case 1:
			style = MapAnnotation.FeatureStyle.FeatureStyleBadFix;
			break;
		case 2:
			style = MapAnnotation.FeatureStyle.FeatureStyleBaseFix;
			break;
		case 3:
			style = MapAnnotation.FeatureStyle.FeatureStyleOkFix;
			break;
		case 4:
		case 5:
		default:
			style = MapAnnotation.FeatureStyle.FeatureStyleUnknownFix;
			break;
		}
		annotation = MapAnnotation.create(style, coordinate, null, null, context);
		annotation.priority = 0;
		return annotation;
	}

	@Override
	public void updateElementsFromModel()
	{
		Tracing.TRACE(41, 0, "call to FixesMapAnnotator::updateElementsFromModel ()");
		startElementsUpdate();
		GPSRecordType currentRecord = new GPSRecordType();
		FixStatus fixStatus = new FixStatus();
		// currentRecord is a single buffer that each getHistoricRecord call refills. Its fields
		// are read before the next iteration overwrites them.
		for (int i = 0; i < 40; i++)
		{
			if (Globals.getFixes().getHistoricRecord(i, currentRecord) != null && currentRecord.gpsFix.hasFix())
			{
				// The key joins seconds and hundredths, so 1000 s and 25 hundredths give
				// "1000/25". A fix already on the map under that key is kept as it is and is not
				// restyled.
				String identifier = currentRecord.gpsFix.recSeconds + "/" + (int) currentRecord.gpsFix.recHundredsSeconds;
				MapAnnotation existingAnnotation = getAnnotation(identifier);
				if (existingAnnotation == null)
				{
					fixStatus.updateFrom(currentRecord.gpsFix);
					existingAnnotation = createFixAnnotation(fixStatus.level, currentRecord.gpsFix.pos);
					addAnnotation(existingAnnotation, identifier);
				}
			}
		}

		// pass fixes recorded within the last 240 seconds to removeAnnotation
		long currentTime = PoorMansPalmOS.TimDesktopLocalTimeToUTC(PoorMansPalmOS.TimGetSeconds());
		Set<String> elements = getElementsOfType(MapAnnotation.class);
		for (String nextKey : elements)
		{
			// With a current time of 1200, key "1000/25" gives 1000 + 240 = 1240 >= 1200, so the
			// marker is kept. At 1300 the key is not passed, and stopElementsUpdate detaches it.
			// Keys added earlier in this call are not in the snapshot, so passing them has no
			// effect.
			long recTime = Long.valueOf(nextKey.substring(0, nextKey.indexOf('/')));
			if ((recTime + 240) >= currentTime)
			{
				removeAnnotation(nextKey);
			}
		}
		stopElementsUpdate();

		Tracing.TRACE(41, 1, "FixesMapAnnotator::updateElementsFromModel () returns");
	}

}
