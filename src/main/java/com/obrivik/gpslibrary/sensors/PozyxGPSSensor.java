/*
 * Turns Pozyx positioning messages received over MQTT into GPS fixes. The constructor builds one
 * connection mode from the Pozyx settings and loads the coordinate transformation, and
 * receivedMessage then parses each JSON array, keeps only entries for the configured tag and maps
 * their x/y onto a GPS position. Consecutive fixes share currentFix, lastFix and lastFixTicks, so
 * speed and heading come from each pair of fixes. Each fix is queued with the sensors manager,
 * feeds acceleration calibration and posts a notification; status and name strings are rewritten
 * with the Pozyx track and tag.
 */
package com.obrivik.gpslibrary.sensors;

import android.content.Context;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.GPSSatellites;
import com.obrivik.gpslibrary.model.Pozyx;
import com.obrivik.gpslibrary.model.TimeAdjuster;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.utility.Matrix3Type;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.tripmaster.R;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.GeoFileUtils;
import unnamed.UrlUtils;

public class PozyxGPSSensor extends MQTTSensor implements GPSSensor
{
	/**
	 * Receives a copy of currentFix before each message overwrites it, giving the earlier point
	 * and time for speed and heading.
	 */
	private GPSFixType lastFix                          = new GPSFixType();
	/**
	 * Reused buffer for the raw x/y of the latest message before transformation.
	 */
	private float[] lastCoordinates                     = new float[2];
	private GPSFixType currentFix                       = new GPSFixType();
	// 2147483648L marks "no ticks received yet"
	private long lastFixTicks                           = 2147483648L;
	private TimeAdjuster timeAdjuster                   = new TimeAdjuster();

	/**
	 * Filled only when a hostname is configured; otherwise it keeps its default state.
	 */
	private Matrix3Type transformation                  = new Matrix3Type();

	//
	//	constructor
	//
	public PozyxGPSSensor(SensorsManager sensors, Object sensorDeviceClass, Context context)
	{
		super( sensors, sensorDeviceClass , context );

		// A single mode whose settings all come from the Pozyx configuration.
		Vector modes = new Vector(1);
		Map mode = new HashMap();
		modes.add( mode );

		String tag = Pozyx.PozyxGetHostname();
		if (tag != null)
		{
			String hostname = UrlUtils.getHost(tag);
			int port = UrlUtils.getPort(tag);
			String url = UrlUtils.getScheme(tag);

			mode.put("name",            "Pozyx Tag");
			mode.put("hostname",        hostname);
			mode.put("usewebsockets",   url.equals("wss"));
			mode.put("port",            port);
			mode.put("username",        Pozyx.PozyxGetUsername());
			mode.put("password",        Pozyx.PozyxGetPassword());
			// The topic ends with the tag ID, and receivedMessage still skips any entry whose
			// tagId differs.
			mode.put("topic",           Pozyx.PozyxGetTopic() + "/" + Pozyx.PozyxGetTagID());



			// Without a hostname no modes are set, so the sensor has nothing to connect to.
			setSensorModes(modes);

			Pozyx.PozyxGetTransformation(transformation);
		}

	}

	@Override
	public void releaseResources()
	{
		super.releaseResources();

		// The adjuster is nulled after release, so fix timing cannot be computed once this has
		// run.
		timeAdjuster.releasePeer(); timeAdjuster = null;
	}

	@Override
	protected void receivedMessage(byte[] data)
	{
		JSONArray json = null;
		try
		{
			// A parse failure leaves json null, so count is 0 and no entry is processed and no
			// notification is posted.
			json = new JSONArray(new String(data, StandardCharsets.UTF_8));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		if (Tracing.isClassEnabled(44) && Tracing.isClassEnabled(29))
			Tracing.TRACE(29,4,"PozyxSensor::newMessage (): " + json);



		int count = (json != null) ? json.length() : 0;
		for (int i = 0; i < count; ++i)
		{
			try
			{
				JSONObject message = json.getJSONObject(i);

				// optLong gives 0 when tagId is missing, so such entries are skipped unless the
				// configured tag ID is also 0.
				long tag = message.optLong("tagId");
				if (Pozyx.PozyxGetTagID() != tag)
					continue;

				boolean hasFix              = false;
				boolean errorHandled        = false;

				// currentFix is never reset, so any field this message does not set keeps its
				// previous value.
				lastFix.copyFrom(currentFix);

				boolean success = message.optBoolean("success");
				if (success)
				{
					double dTimestamp       = message.getDouble("timestamp");
					// Seconds come from the whole-second part, and hundredths are truncated
					// from the fraction. A timestamp of 12.345 gives hundredths 34.
					currentFix.recSeconds   = Timer.palmSecondsFromMillis( (long) Math.floor( dTimestamp ) * 1000 );
					currentFix.recHundredsSeconds = (short) (( dTimestamp % 1.0 ) * 100 );

					JSONObject location = message.getJSONObject("data").getJSONObject("coordinates");
					lastCoordinates[0] = (float) location.getDouble("x");
					lastCoordinates[1] = (float) location.getDouble("y");

					// Writes the mapped position straight into currentFix.pos, which decides below
					// whether this counts as a fix.
					Pozyx.PozyxPointTransformation(transformation, lastCoordinates, currentFix.pos);

					if (Tracing.isClassEnabled(29))
						Tracing.TRACE(29,4, String.format(Locale.ENGLISH, "received tag %d [%s.%02d] at x: %.1f y: %.1f, mapping to %s",
								Pozyx.PozyxGetTagID(),
								StringUtils.timeStringFromSeconds(currentFix.recSeconds, true, true), currentFix.recHundredsSeconds,
								lastCoordinates[0], lastCoordinates[1], FixTypes.GPSCoordinateToString(currentFix.pos)));

					// A valid position sets positioning 4, differential 1 and accuracy 1;
					// otherwise these are cleared, which drives hasFix on the next steps.
					if (currentFix.pos.isValid())
					{
						currentFix.positioning  = 4;
						currentFix.differential = 1;
						currentFix.accuracy10   = 1;
					}
					else
					{
						currentFix.positioning  = 0;
						currentFix.differential = 3;
						currentFix.accuracy10   = 0;
					}
					currentFix.interpolated = false;

					hasFix = currentFix.hasFix();
				}
				else
				{
					// some error codes are ignored silently, the others count as a missing lock
					String errorCode = message.optString("errorCode");
					// optString returns an empty string rather than null when the code is missing,
					// so a missing code reaches the unknown branch and counts as a missing lock.
					if (errorCode != null)
					{
						if (    errorCode.equals("NON_CHRONOLOGICAL_UPDATE") ||
								errorCode.equals("NOT_CONVERGED") ||
								errorCode.equals("OUT_OF_ZONE") ||
								errorCode.equals("POSITIONER_OVERLOAD"))
						{
							if (Tracing.isClassEnabled(29))
								Tracing.TRACEW(29,4, "message errorCode: " + errorCode + "; ignored silently");
							errorHandled = true;
						}
						else if (errorCode.equals("INSUFFICIENT_ANCHORS") ||
								errorCode.equals("INSUFFICIENT_RELIABLE_ANCHORS") ||
								errorCode.equals("NO_VALID_POSITIONER_INPUT"))
						{
							if (Tracing.isClassEnabled(29))
								Tracing.TRACEW(29,4, "message errorCode: " + errorCode + "; considering a missing lock...");
							errorHandled = false;
						}
						else
						{
							if (Tracing.isClassEnabled(29))
								Tracing.TRACEE(29,4, "message errorCode: " + errorCode + "; unknown code");
							errorHandled = false;
						}
					}

				}

				// lastFixTicks advances only here, so failed messages leave the last fix time
				// unchanged.
				if ( hasFix )
				{
					lastFixTicks = timeAdjuster.adjustedCurrentTicks(currentFix.recSeconds , currentFix.recHundredsSeconds );

					if (lastFix.hasFix())
					{
						// Distance is in tenths of a metre and the elapsed time in hundredths of a
						// second, as the trace divides them by 10 and 100.
						long distance10     = Math.round(FixTypes.calcDistance10(lastFix.pos, currentFix.pos));
						long deltaMSecs     = Timer.TimePassedSinceToSecHundreds(
								lastFix.recSeconds, lastFix.recHundredsSeconds,
								currentFix.recSeconds, currentFix.recHundredsSeconds );

						if (distance10 > 0)
						{
							// The trip speed is blended by lerp at 0.2 with the speed carried over
							// from the previous message instead of replacing it.
							int tripSpeed10 = FixTypes.calcSpeedForDistanceAndTime(distance10, deltaMSecs);
							currentFix.gpsSpeed10 = (int) Math.round(GeoFileUtils.lerp(0.2, tripSpeed10, currentFix.gpsSpeed10));

							if (Tracing.isClassEnabled(29))
								Tracing.TRACE(29,4, String.format(Locale.ENGLISH, "speed derived from distance %.1fm and %.2fs: %.1fkm/h", distance10 / 10.0, deltaMSecs / 100.0, currentFix.gpsSpeed10 / 10.0));
						}

						// Heading changes only when the tag moved and speed exceeds 15 tenths,
						// i.e. 1.5 km/h; slower fixes keep the old direction.
						if (currentFix.gpsSpeed10 > 15 && distance10 > 0)
						{
							double angle10 = FixTypes.calcCourse10(lastFix.pos, currentFix.pos);

							if (Tracing.isClassEnabled(29))
								Tracing.TRACE(29,4, String.format(Locale.ENGLISH, "new direction derived: %.1f°", angle10 / 10.0));

							currentFix.direction10 = GeoFileUtils.interpolateHeading(0.25, (int) Math.round(angle10), currentFix.direction10);
						}
					}

					if (Tracing.isClassEnabled(12))
						Tracing.TRACE(12,4,
								"POZYX2GPS;" + currentFix.recSeconds + ";" + currentFix.recHundredsSeconds + ";" + lastFixTicks + ";" +
										currentFix.pos.latitude + ";" + currentFix.pos.longitude + ";" + currentFix.direction10 + ";" + currentFix.gpsSpeed10);

					// Queued as sensor type 1 at the adjusted tick time computed above.
					sensorsManager.queueFixForSensorWithTypeAtTime( currentFix, this , 1, lastFixTicks );

					boolean validFix = currentFix.hasFix();
					if (sensorsManager.accelerationSensor() != null)
						sensorsManager.accelerationSensor().calibrateWithFixes(lastFix, currentFix, true, validFix ? currentFix.gpsSpeed10 : 0);

					// Any fix faster than 1.5 km/h signals a standing start to the sensors.
					if (currentFix.gpsSpeed10 > 15)
						Globals.getFixes().getSensors().issueStandingStartSystemTicks();

					if (Tracing.isClassEnabled(29))
						Tracing.TRACE(29,4, "posting kNotificationGPSReceived");
					// Fixes post 4L, failures not ignored post 8L, and silently ignored error
					// codes post nothing.
					GPSNotificationCenter.sharedNotificationCenter().postNotifications(4L);
				}
				else if ( !errorHandled )
				{
					if (Tracing.isClassEnabled(29))
						Tracing.TRACE(29,4, "posting kNotificationGPSInvalidReceived");
					GPSNotificationCenter.sharedNotificationCenter().postNotifications(8L);
				}

			}
			catch (JSONException e)
			{
				// A malformed entry is skipped and the remaining entries of the array are still
				// processed.
				e.printStackTrace();
			}
		}



	}



	@Override
	public int accuracyMethod() { return 0; }

	@Override
	public int deviceCountForMode(int mode)
	{
		// Once globals exist, the count is the preference value times 10; before that the
		// superclass count applies.
		return Globals.globalsInitialized() ? (int) (Globals.getPrefs().CONSTVALUE(24) * 10L) : super.deviceCountForMode(mode);
	}

	@Override
	public String sensorStatusWithModeAndSensorType(int mode, int type)
	{
		String status = super.sensorStatusWithModeAndSensorType(mode, type);

		String tag = Pozyx.PozyxGetHostname();
		String trackName = Pozyx.PozyxGetTrackname();
		long selectedTagID = Pozyx.PozyxGetTagID();

		// Matching is done against localized strings, so the base status must come from the same
		// LOCSTR text.
		if (status.equals(StringUtils.LOCSTR("Not Available")))
		{
			// A missing track name or a tag ID of 0 gives the plain text; otherwise the track name
			// is inserted.
			if (trackName == null || selectedTagID == 0)
				status = StringUtils.LOCSTR(R.string.ls_Not_Available);
			else if (trackName != null)
				status = String.format(StringUtils.getFormattedResource(R.string.ls_Not_Available_____), trackName);
		}
		else if (status.equals(StringUtils.LOCSTR("Searching...")))
		{
			// Shows the host and port taken from the configured URL while searching.
			if (tag != null)
				status = String.format(StringUtils.getFormattedResource(R.string.ls_Searching_for______),
						UrlUtils.getHost(tag), Integer.valueOf(UrlUtils.getPort(tag)).toString());
		}
		else if (status.startsWith(StringUtils.LOCSTR("Connected")) && trackName != null)
		{
			// Inserts the track name after the "Connected" prefix and keeps the rest, so
			// "Connected (2)" with track "A" becomes "Connected A (2)".
			status = StringUtils.LOCSTR("Connected") + " " + trackName +
					status.substring(StringUtils.LOCSTR("Connected").length());
		}

		return status;
	}

	@Override
	public String nameWithModeAndSensorType(int mode, int type)
	{
		long tagID = Pozyx.PozyxGetTagID();
		String name;

		// A tag ID of 0 counts as no tag selected, so the number is left out of the name.
		if (tagID != 0)
		{
			name = "Pozyx Tag #" + tagID + " " + StringUtils.LOCSTR("Triangulation");
		}
		else
		{
			name = "Pozyx " + StringUtils.LOCSTR("Triangulation");
		}

		return name;
	}

	@Override
	public long timCurrentFix()	{ return currentFix.hasFix() ? lastFixTicks : 2147483648L; }

	@Override
	public GPSFixType getCurrentGPSFix() { return currentFix; }
	@Override
	public boolean hasBytesReceived() { return lastFixTicks != 2147483648L; }
	@Override
	public String sourceName() 		{ return sourceNameForMode(currentMode); }
	/**
	 * Returns null for every mode, so sourceName is always null.
	 */
	public String sourceNameForMode(int mode)	{ return null; }


	/**
	 * Pozyx provides no NMEA or satellite data, so these queries report none.
	 */
	@Override
	public boolean supportsNMEA() { return false; }
	@Override
	public boolean supportsNMEAWithMode(int mode) { return false; }
	@Override
	public boolean supportsSatellites() { return false; }
	@Override
	public String allProcessedNMEACommands() { return null; }
	@Override
	public String allReceivedNMEACommands() { return null; }
	@Override
	public boolean satellitesChangedSince(long timeStamp) { return false; }
	@Override
	public int getNumSatellites() { return 0; }
	@Override
	public GPSSatellites.GPSSatelliteType getSatellite(int idx) { return null; }


}
