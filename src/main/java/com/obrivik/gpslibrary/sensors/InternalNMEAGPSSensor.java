/*
 * Adapts the device's built-in GNSS receiver, reached through Android's LocationManager, to the
 * library's Sensor and GPSSensor interface. connect and connectAndRetry call
 * startLocationServiceIfAuthorized, which registers a LocationFixListener for GPS provider updates
 * and, on API 24 and up unless a preference or the device model rules it out, an
 * NmeaMessageListener that hands raw sentences to an NMEAParser through sensorsManager. Once any
 * sentence arrives, nmeaReceived switches fix, satellite, rate and battery queries to the parser.
 * Until then, fixes come from LocationFixListener, which drops old fixes, derives speed and queues
 * the previous fix with sensorsManager. closeAndReconnect and releaseResources tear everything
 * down through stopLocationService.
 */
package com.obrivik.gpslibrary.sensors;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.GPSSatellites;
import com.obrivik.gpslibrary.model.NMEAParser;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_boolean;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.tripmaster.R;

import java.util.Locale;

import unnamed.GpsTestConstants;
import unnamed.SensorInfoBuilder;
import unnamed.GeoFileUtils;

public class InternalNMEAGPSSensor extends Sensor implements GPSSensor {

	/**
	 * The only mode this sensor uses: the constructor sets currentMode to it, numSensorModes
	 * reports 1 and connectedWithMode compares against currentMode.
	 */
	private final int defaultMode = 0;
	/**
	 * Passed as the sensor type to the superclass name lookup, whatever sensor argument the caller
	 * gave.
	 */
	private final int nmeaMode = 1;

	/**
	 * Static, so it is shared by all instances: after the first failed start on API 22 or lower,
	 * no later instance shows the dialog again while the class stays loaded.
	 */
	private static boolean dialogShown;

	/**
	 * Non-null means a start attempt is in place; startLocationServiceIfAuthorized does nothing
	 * while it is set, and stopLocationService clears it.
	 */
	private LocationManager locationManager;
	private LocationFixListener locationListener;
	private NmeaMessageListener nmeaListener;
	private NMEAParser nmeaParser;
	/**
	 * Result of the last start attempt, returned again by startLocationServiceIfAuthorized when a
	 * manager is already active, and by availableWithMode.
	 */
	private boolean started;
	/**
	 * Set by NmeaMessageListener on the first non-null sentence and cleared only when
	 * startLocationServiceIfAuthorized creates a new location manager. Every NMEA/Location branch
	 * in this class keys on it.
	 */
	private boolean nmeaReceived;
	/**
	 * Reused buffer that getSatellite fills and returns, so each call overwrites what an earlier
	 * caller received.
	 */
	private GPSSatellites.GPSSatelliteType satelliteInfo = new GPSSatellites.GPSSatelliteType();

	public InternalNMEAGPSSensor(SensorsManager sensors, Object source, Context context) {
		super(sensors, source, context);
		currentMode = defaultMode;
	}

	@Override
	public String nameWithModeAndSensorType(int mode, int sensor) {
		String appendString = " GNSS";

		// The sensor argument is ignored; nmeaMode is passed instead, and " GNSS" is appended.
		return super.nameWithModeAndSensorType(mode, nmeaMode) + appendString;
	}

	public boolean supportsSatellitesWithMode(int mode) {
		// Satellite data exists only through the parser, so support depends on NMEA having
		// arrived; mode is ignored.
		return nmeaReceived;
	}

	@Override
	public boolean supportsNMEAWithMode(int mode) {
		return nmeaReceived;
	}

	@Override
	public boolean supportsNMEA() {
		return supportsNMEAWithMode(currentMode);
	}

	@Override
	public int deviceCountForMode(int mode) {
		// A preference constant scaled by 10, independent of mode.
		return Globals.getPrefs().CONSTVALUE(23) * 10;
	}

	@Override
	public String sourceName() {
		return sourceNameForMode(currentMode);
	}

	@Override
	public boolean supportsSatellites() {
		return supportsSatellitesWithMode(currentMode);
	}

	@Override
	public String sensorStatusWithModeAndSensorType(int mode, int sensor) {
	  String statusText = super.sensorStatusWithModeAndSensorType(mode, sensor);

		// Battery text is added only while connected in this mode with NMEA data: 0xFFFF appends
		// the not-discharging string, any positive value appends the formatted battery text, and 0
		// appends nothing.
		if (connectedWithMode(mode)) {
			int percent = 0;
			if (nmeaReceived && nmeaParser != null) percent = nmeaParser.getBatteryLevel100();
			if (percent == 0xFFFF) statusText = statusText + StringUtils.LOCSTR(R.string.ls___Not_Discharging);
			else if (percent > 0) statusText = statusText + String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls___Battery__hu__), percent);
		} else return statusText;

		return statusText;
	}

	@Override
	public SensorInfoBuilder newSensorInformation(int mode, int sensor) {
		SensorInfoBuilder result = super.newSensorInformation(mode, sensor);
  	if (result != null) {
  		result.startNewSection();
  		// The new section lists talker IDs and sentence types once NMEA is flowing, otherwise it
  		// notes that the Android location service is the source.
  		if (nmeaParser != null && nmeaReceived)
  			result.addItem(StringUtils.LOCSTR(R.string.ls_NMEA_sentences_received_) + " " + allReceivedNMEACommands());
  		else
  			result.addItem(StringUtils.LOCSTR(R.string.ls_using_Android_Location_Service));
  	}
  	return result;
	}

	@Override
	public int updateRateScale(int sensor) {
		switch (sensor) {
			// Sensor type 0 uses a scale of 10; other types defer to the superclass.
			case 0: return 10;
			default: return super.updateRateScale(sensor);
		}
	}

	@Override
	public void releaseResources() {
		super.releaseResources();
		// sensorsManager is cleared before the listeners are removed, so a callback arriving in
		// between sees null and does not forward data.
		sensorsManager = null;
		stopLocationService();
		// stopLocationService releases the parser only when a manager exists, so any parser still
		// held is released here.
		if (nmeaParser != null) {
			nmeaParser.releasePeer();
			nmeaParser = null;
		}
	}

	@Override
	protected void onStateChanged() {
		super.onStateChanged();
		// The bytes-received counter of whichever source is active is reset: the parser when NMEA
		// is flowing, else the location listener's reference times.
		if (nmeaReceived) {
			if (nmeaParser != null) nmeaParser.resetBytesReceived();
		} else if (locationListener != null) locationListener.resetFixState();
	}

	@Override
	public int accuracyMethod() {
		// Without NMEA there is no parser-derived accuracy method, so 0 is reported.
		if (nmeaReceived && nmeaParser != null) return nmeaParser.getAccuracyMethod();
		else return 0;
	}

	@Override
	public void connect() {
		if (Tracing.isClassEnabled(26)) {
			Tracing.TRACE(26, 0, "call to InternalNMEAGPSSensor::connect ()");
		}

		connectAndRetry(false);

		if (Tracing.isClassEnabled(26)) {
			Tracing.TRACE(26, 1, "InternalNMEAGPSSensor::connect () returns");
		}
	}

	/**
	 * Unregisters the NMEA listener, then the location listener, and releases the parser. A null
	 * locationManager marks the sensor as not started, so the next startLocationServiceIfAuthorized
	 * registers again.
	 */
	private void stopLocationService() {
		if (Tracing.isClassEnabled(26)) {
			Tracing.TRACE(26, 0, "call to InternalNMEAGPSSensor::stopLocationService ()");
		}

		if (locationManager != null) {
			if (Tracing.isClassEnabled(26)) {
				Tracing.TRACE(26, 4, "removing Android LocationManager...");
			}

			// The NMEA listener is removed first; removeNmeaListener is called only on API 24 and
			// up, matching where it was added.
			if (nmeaListener != null) {
				if (Build.VERSION.SDK_INT >= 24) locationManager.removeNmeaListener(nmeaListener);
				nmeaListener = null;
			}
			if (locationListener != null) {
				locationManager.removeUpdates(locationListener);
				locationListener = null;
			}
			// Clearing the manager is what lets the next startLocationServiceIfAuthorized register
			// again.
			locationManager = null;

			if (nmeaParser != null) {
				nmeaParser.releasePeer();
				nmeaParser = null;
			}
		} else {
			if (Tracing.isClassEnabled(26)) {
				Tracing.TRACE(26, 4, "no action as no location manager active...");
			}
		}

		if (Tracing.isClassEnabled(26)) {
			Tracing.TRACE(26, 1, "InternalNMEAGPSSensor::stopLocationService () returns");
		}
	}

	/**
	 * Returns whether the sensor is started; when a manager is already active it only returns the
	 * previous result. A missing GPS provider or a SecurityException from the request leaves
	 * started false and tears down again, so a later call retries from scratch.
	 */
	private boolean startLocationServiceIfAuthorized() {
		if (Tracing.isClassEnabled(26)) {
			Tracing.TRACE(26, 0, "call to InternalNMEAGPSSensor::startLocationServiceIfAuthorized ()");
		}

		if (locationManager == null) {
			if (Tracing.isClassEnabled(26)) {
				Tracing.TRACE(26, 4, "adding Android LocationManager...");
			}

			// Reset so the Location path is used until the first sentence of this new session
			// arrives.
			nmeaReceived = false;

			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
				try {
					locationListener = new LocationFixListener();
					// Minimum time 0 and distance 0 request every update the GPS provider
					// delivers.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener); // request GPS
					String model = Build.MODEL.toUpperCase(Locale.ENGLISH);
					// On these models the NMEA listener is never registered, so the sensor stays
					// on the Location path.
					boolean modelHasNoNMEAAccess = model.equals("LG-D855") || model.equals("LG-D850") || model.equals("LG-D851") || model.equals("LG-D852") || model.equals("LG-K428");

					if (!PoorMansPalmOS.PrefGetAppBooleanPreference("kDisableNMEAAccess") && !modelHasNoNMEAAccess) {
						// N is API 24, where addNmeaListener with an OnNmeaMessageListener is
						// available; below it only Location fixes are used.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							nmeaParser = new NMEAParser(nmeaIntervalForMode(currentMode));
							nmeaListener = new NmeaMessageListener();
							locationManager.addNmeaListener(nmeaListener);
						}
					}

					started = true;

					// didConnect is called only after the listeners are registered.
					didConnect();

				} catch (SecurityException e) {
					started = false;
					stopLocationService();
				}
			} else {
				started = false;
				stopLocationService();
			}

		} else {
			if (Tracing.isClassEnabled(26)) {
				Tracing.TRACE(26, 4, "no action as location manager active already...");
			}
		}

		if (Tracing.isClassEnabled(26)) {
			Tracing.TRACE(26, 1, "InternalNMEAGPSSensor::startLocationServiceIfAuthorized () returns " + this.started);
		}

		return this.started;
	}

	private int nmeaIntervalForMode(int mode) {
		// 120 for every mode.
		return 120;
	}

	@Override
	public void connectAndRetry(boolean retry) {
		if (Tracing.isClassEnabled(26)) {
			Tracing.TRACE(26, 0, "call to InternalGPSSensor::connectAndRetryIfNotSuccessful (reconnect: " + (retry ? "true" : "false") + ")");
		}

		super.connectAndRetry(retry);

		// startLocationServiceIfAuthorized must stay first so the service is started on every API
		// level; only the dialog is limited to API 22 and below.
		if (!startLocationServiceIfAuthorized() && Build.VERSION.SDK_INT <= 22) {
			// The dialog shows only on the first failure; dialogShown stays true afterwards.
			if (!dialogShown) Dialog.show(9342, Defines.appName);
			dialogShown = true;
		}

		if (Tracing.isClassEnabled(26)) {
			Tracing.TRACE(26, 1, "InternalGPSSensor::connectAndRetryIfNotSuccessful () returns");
		}
	}

	@Override
	public void closeAndReconnect(boolean retry) {
		if (Tracing.isClassEnabled(26)) {
			Tracing.TRACE(26, 0, "call to InternalNMEAGPSSensor::closeAndReconnect (reconnect: " + (retry ? "true" : "false") + ")");
		}
		
	  super.closeAndReconnect(retry);
		// The superclass runs first; stopLocationService then nulls the manager, so the next
		// connectAndRetry rebuilds the listeners.
		stopLocationService();

		if (Tracing.isClassEnabled(26)) {
			Tracing.TRACE(26, 1, "InternalNMEAGPSSensor::closeAndReconnect () returns");
		}
	}

	@Override
	public boolean hasBytesReceived() {
		boolean result = false;

		if (connected) {
			// With NMEA, the parser's flag decides; otherwise any accepted location fix, which
			// sets lastFixTime above 0, counts as bytes received.
			if (nmeaReceived)
				result = nmeaParser != null && nmeaParser.getHasBytesReceived();
			else
				result = locationListener.lastFixTime > 0;
		}

		return result;
	}

	@Override
	public String allReceivedNMEACommands() {
		if (nmeaReceived && nmeaParser != null) {
			String talkers = nmeaParser.getAllReceivedNMEATalkerIDs();
			String commands = nmeaParser.getAllReceivedNMEACommands();
			// Yields "talkers: commands", or just the commands when the parser reports no talker
			// IDs.
			return talkers != null ? talkers + ": " + commands : commands;
		} else return null;
	}

	@Override
	public String allProcessedNMEACommands() {
		if (nmeaReceived && nmeaParser != null) {
			// Talker IDs come from the received set even though the commands listed are the
			// processed ones.
			String talkers = nmeaParser.getAllReceivedNMEATalkerIDs();
			String commands = nmeaParser.getAllProcessedNMEACommands();
			return talkers != null ? talkers + ": " + commands : commands;
		} else return null;
	}

	@Override
	public GPSFixType getCurrentGPSFix() {
		if (connected) {
			// Returns the parser's fix with NMEA, else the listener's last accepted fix; null when
			// disconnected.
			if (nmeaReceived)
				return nmeaParser != null ? nmeaParser.getCurrentGPSFix() : null;
			else
				return locationListener.lastFix;
		} else return null;
	}

	@Override
	public long timCurrentFix() {
		// Sentinel returned when disconnected, when no parser exists, or when the Location path
		// has no fix.
		final long kIllegalTicks = 0x80000000L;

		long result = kIllegalTicks;

		if (connected) {
			if (nmeaReceived) {
				if (nmeaParser != null) result = nmeaParser.getTimCurrentFix();
			} else if (getCurrentGPSFix().hasFix()) {
				// Converts the last fix time in seconds into ticks through toTicks.
				result = locationListener.toTicks(locationListener.lastFixTime);
			}
		}

		return result;
	}

	@Override
	public int updateRate10ForTypeAndSensorType(int type, int sensor) {
		int updateRate10 = 0;

		if (connected) {
			// A cached snapshot model reports a fixed test rate regardless of type.
			if (Defines.cachedSnapshotModel()) {
				updateRate10 = GpsTestConstants.sampleSpeedL;
			} else if (type == 0) {
				// Type 0 is the sentence rate and exists only with NMEA; types 1 and 2 fall back
				// to the superclass without NMEA; any other type yields 0.
				if (nmeaReceived && nmeaParser != null) updateRate10 = nmeaParser.getSentenceUpdateRate();
			} else if (type == 1 || type == 2) {
				if (nmeaReceived) {
					if (nmeaParser != null) updateRate10 = nmeaParser.getReceiverUpdateRate();
				}
				else updateRate10 = super.updateRate10ForTypeAndSensorType(type, sensor);
			}
		}

		return updateRate10;
	}
	
	@Override
	public int getNumSatellites() {
		int result = 0;

		if (connected && nmeaReceived && nmeaParser != null) result = nmeaParser.getNumSatellites();

		return result;
	}

	@Override
	public GPSSatellites.GPSSatelliteType getSatellite(int index) {
		// The parser fills the shared satelliteInfo; false from the parser gives null.
		if (nmeaReceived && nmeaParser != null && nmeaParser.getSatellite(index, satelliteInfo)) return satelliteInfo;
		else return null;
	}

	@Override
	public boolean satellitesChangedSince(long typeOfSensor) {
		return connected && nmeaReceived && nmeaParser != null && nmeaParser.satellitesChangedSince(typeOfSensor);
	}

	@Override
	public boolean availableWithMode(int mode) {
		// Only a started sensor counts as available, and only if enabled in that mode.
		if (enabledWithMode(mode)) return started;
		else return false;
	}

	@Override
	public boolean connectedWithMode(int mode) {
		return mode == currentMode && connected;
	}

	@Override
	public int numSensorModes() {
		return 1;
	}

	public String sourceNameForMode(int mode) {
		return "Internal";
	}

	/**
	 * Sets nmeaReceived on the first non-null sentence even if sensorsManager is already null,
	 * which moves all queries to the parser from then on.
	 */
	class NmeaMessageListener implements OnNmeaMessageListener {
		@Override
		public void onNmeaMessage(String nmeaBytes, long timestamp) {
			if (nmeaBytes != null) {
				nmeaReceived = true;
        if (sensorsManager != null) sensorsManager.processNmeaBytes(nmeaBytes.getBytes(), nmeaParser, 0, InternalNMEAGPSSensor.this);
			}
		}
	}

	/**
	 * Converts Android Location updates into GPSFixType values while no NMEA has arrived,
	 * filtering duplicates and switching between GPS and non-GPS sources.
	 */
	class LocationFixListener implements LocationListener {

		private final int filterMode = 4;
		/**
		 * Fixes less than 0.01 s newer than the last accepted fix are dropped.
		 */
		private final double minIntervalSeconds = 0.01;

		/**
		 * Time in seconds (location time divided by 1000) of the last accepted fix; 0 means none
		 * yet.
		 */
		double lastFixTime;
		double lastGpsFixTime;
		/**
		 * Offset that maps location seconds onto the tick clock; 0 means it is not yet set.
		 */
		double referenceTicks;
		private GPSFixType lastFix = new GPSFixType();
		private int lastSpeed10 = 0;

		/**
		 * 0 means no fix yet, 1 a non-GPS fix and 2 a GPS fix; 3 is tested alongside 2 but never
		 * assigned here.
		 */
		private int fixSource;

		public LocationFixListener() {
			// This calls the outer onStateChanged while the outer locationListener field is not
			// yet assigned.
			onStateChanged();
			fixSource = 0;
			referenceTicks = 0.0;
		}

		public void resetFixState() {
			// With both cleared, the next processed fix re-anchors referenceTicks.
			referenceTicks = 0.0;
			lastGpsFixTime = 0.0;
		}

		/**
		 * Gives hundredths of a second. Example: a first fix at 1000.00 s when CurrentTicks is
		 * 5000 sets the reference to 950, so a fix at 1002.50 s maps to 5250.
		 */
		private long toTicks(double seconds) {
			return (long) ((seconds - referenceTicks) * 100);
		}

		/**
		 * Keeps postSourceChangeNotifications to a single call per location update even when several conditions
		 * trigger it.
		 */
		private void signalFixOnce(out_boolean isDone) {
			if (!isDone.value) {
				isDone.value = true;
				postSourceChangeNotifications();
			}
		}

		@Override
		public void onLocationChanged(Location location) {
			// Once NMEA arrives, every Location update is ignored.
			if (!nmeaReceived && location != null) {
				if (Tracing.isClassEnabled(29)) {
					Tracing.TRACE(29, 0, "call to LocationListener::onLocationChanged (.)");
				}

				out_boolean isDone = new out_boolean(false);
				boolean newFixIsGpsFix = false;

				double lastTimeIntervalBytesReceived = lastFixTime;
				double fixTimeIntervalSinceReferenceDate = location.getTime() / 1000.0;

				if (Tracing.isClassEnabled(29)) {
					Tracing.TRACE(29, 4, "location: " + location.toString());
				}

				// a location without accuracy gets the configured default accuracy
				float accuracy = location.getAccuracy();

				if (accuracy == (float) 0.0) {
					int defaultAccuracy = PoorMansPalmOS.PrefGetAppIntPreference("kDefaultAccuracy");
					// The default accuracy is applied only when latitude and longitude are both
					// non-zero; otherwise the fix falls to the no-accuracy branch below.
					if (defaultAccuracy > 0 && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
						accuracy = defaultAccuracy;
						if (Tracing.isClassEnabled(29))
							Tracing.TRACE(29, 4, "substituted missing accuracy by " + accuracy + " meters");
					}
				}

				// Example: with the last fix at 100.000 s, a fix at 100.005 s is dropped because
				// it is not more than 0.01 s newer, and so is one at 99.9 s; the first fix always
				// passes because lastFixTime is 0.
				if (accuracy > 0) {
					if (Tracing.isClassEnabled(29))
						Tracing.TRACE(29, 4, "lastTimeIntervalBytesReceived: " + lastTimeIntervalBytesReceived + ", fixTimeIntervalSinceReferenceDate: " + fixTimeIntervalSinceReferenceDate);

					// old or doubled fix
					if (lastTimeIntervalBytesReceived != 0.0 && (!(fixTimeIntervalSinceReferenceDate > lastTimeIntervalBytesReceived) || !(fixTimeIntervalSinceReferenceDate - lastTimeIntervalBytesReceived > minIntervalSeconds))) {
						if (Tracing.isClassEnabled(29))
							Tracing.TRACE(29, 4, "doubled or old fix was ignored...");
					} else {
						if (Tracing.isClassEnabled(29))
							Tracing.TRACE(29, 4, "fix will be processed...");

						// Starting from a copy of the previous fix keeps fields that are not set
						// below, such as direction when there is no bearing.
						GPSFixType newFix = lastFix != null ? new GPSFixType(lastFix) : new GPSFixType();
						long recTime = location.getTime();
						newFix.recSeconds = Timer.palmSecondsFromMillis(recTime);
						newFix.recHundredsSeconds = Timer.secondsTens(recTime);
						if (referenceTicks == 0.0) {
							referenceTicks = (location.getTime() / 1000.0) - (Timer.CurrentTicks() / 100.0);
						}
						newFix.pos.latitude = location.getLatitude();
						newFix.pos.longitude = location.getLongitude();

						// Accuracy in tenths of a meter, for example 4.3 m becomes 43.
						newFix.accuracy10 = Math.round(accuracy * 10.0);

						newFix.HDOP100 = 0;

						if (location.hasBearing()) {
							newFix.direction10 = (int) Math.round(location.getBearing() * 10.0);
						}

						// With this preference set, the provider's speed in m/s is used: 5 m/s
						// times 3.6 times 10 gives 180, which is 18.0 km/h.
						if (Globals.getPrefs().gpsSpeedSourceCalculated) {
							if (location.hasSpeed()) {
								newFix.gpsSpeed10 = (int) Math.round(location.getSpeed() * 3.6 * 10.0);
							}
						} else {
							int kmPerHour10 = 0;

					    // The speed is derived only when both fixes are better than 50 m (500
					    // tenths) and the previous fix has an accuracy.
					    if (lastFix != null && lastFix.accuracy10 > 0 && newFix.accuracy10 < 500 && lastFix.accuracy10 < 500) {
								// Hundredths of a second: from 10 s plus 50 to 11 s plus 25 gives
								// 100 + 25 - 50 = 75.
								long secondsTensElapsedSinceLastFix = (newFix.recSeconds - lastFix.recSeconds) * 100 + newFix.recHundredsSeconds - lastFix.recHundredsSeconds;
								long metersTenElapsedSinceLastFix = (long) FixTypes.calcDistance10(lastFix.pos, newFix.pos);

								if (metersTenElapsedSinceLastFix > 0 && secondsTensElapsedSinceLastFix > 0)
									kmPerHour10 = FixTypes.calcSpeedForDistanceAndTime(metersTenElapsedSinceLastFix, secondsTensElapsedSinceLastFix);
							}

							// smoothing factor for the calculated speed, scaled down for update rates above 1/s
							double interpolationFactor = 0.5;

							// At a rate of 10 the factor stays 0.5; at a rate of 50 it becomes 0.5
							// / 50 * 10 = 0.1.
							if (updateRate10ForTypeAndSensorType(1, 1) > 10)
								interpolationFactor = 0.5 / updateRate10ForTypeAndSensorType(1, 1) * 10;

							// Blends the new speed with lastSpeed10 using the factor, and the
							// result becomes the next call's previous speed.
							int averageKmPerHour10 = Math.round(GeoFileUtils.interpolateHeading(interpolationFactor, kmPerHour10, lastSpeed10));
							newFix.gpsSpeed10 = averageKmPerHour10;

							lastSpeed10 = averageKmPerHour10;
						}

						newFix.satellites = 0;

						newFix.differential = 0;

						// Positioning 1 without altitude and 2 with it; height is stored in tenths
						// of a meter.
						if (!location.hasAltitude()) {
							newFix.positioning = 1;
							newFix.height10 = 0;
						} else {
							newFix.positioning = 2;
							newFix.height10 = (int) Math.round(location.getAltitude() * 10.0);
						}

						newFix.interpolated = false;

						// Only an accurate fix that also has altitude is treated as a GPS fix.
						newFixIsGpsFix = newFix.isAccurate() && location.hasAltitude();

						if (Tracing.isClassEnabled(29))
							Tracing.TRACE(29, 4, "newLocation is a GPS fix: " + (newFixIsGpsFix ? "true" : "false"));

						// a non-GPS fix after a GPS fix passes only once more than 4 seconds have elapsed
						boolean msg = false;
						if (!(fixSource == 0 || fixSource == 1 || newFixIsGpsFix)) {
							// Example: with fixSource 2, a non-GPS fix 3 whole seconds later is
							// dropped, while one 5 s later passes.
							if ((fixSource == 2 || fixSource == 3) && newFix.recSeconds - lastFix.recSeconds > 4) {
								msg = true;
							}
						} else {
							msg = true;
						}

						if (msg) {
							if (Tracing.isClassEnabled(29))
								Tracing.TRACE(29, 4, "newLocation passed GPS/Cell filter");

							// A source change is signalled when a GPS fix follows a non-GPS fix or
							// no fix, or when a non-GPS fix follows a GPS fix.
							if (newFixIsGpsFix) {
								if (!(fixSource == 2 || fixSource == 3)) {
									signalFixOnce(isDone);
								}
							}

							else {
								if (fixSource == 2 || fixSource == 3) {
									signalFixOnce(isDone);
								}
							}

							if (newFixIsGpsFix) {
								fixSource = 2;
								if (Tracing.isClassEnabled(29))
									Tracing.TRACE(29, 4, "sensors->fixSource set to FixSourceGPS");
							} else {
								fixSource = 1;
								if (Tracing.isClassEnabled(29))
									Tracing.TRACE(29, 4, "sensors->fixSource set to FixSourceCell");
							}

							if (fixSource == 2 || fixSource == 3) {
								GPSNotificationCenter.sharedNotificationCenter().postNotifications(4L);
							} else {
								GPSNotificationCenter.sharedNotificationCenter().postNotifications(16L);
							}

							// A change in hasFix also signals, but signalFixOnce keeps it to one
							// notification per update.
							if (!(lastFix.hasFix() == newFix.hasFix())) {
								signalFixOnce(isDone);
							}

							GPSFixType oldFix;
							// The previous fix, not the new one, is queued, stamped with its own
							// time; on the first fix nothing is queued and oldFix is empty.
							if (lastTimeIntervalBytesReceived > 0) {
								oldFix = new GPSFixType(lastFix);
								if (sensorsManager != null) {
									sensorsManager.queueFixForSensorWithTypeAtTime(lastFix, InternalNMEAGPSSensor.this, 1, toTicks(lastTimeIntervalBytesReceived));
								}
							} else
								oldFix = new GPSFixType();

							lastFix = newFix;

							if (Tracing.isClassEnabled(12))
								if (Tracing.isClassEnabled(12))
									Tracing.TRACE(12, 4, "GPS;" + toTicks(fixTimeIntervalSinceReferenceDate) + ";" + newFix.pos.latitude + ";" + newFix.pos.longitude + ";" + location.getAccuracy() + ";" + location.getSpeed() * 3.6 + ";" + location.getBearing());

							// Speed is passed for calibration only for a GPS fix with a bearing;
							// otherwise 0 is passed.
							final boolean considerHeading = newFixIsGpsFix && location.hasBearing();

							if (sensorsManager != null && sensorsManager.accelerationSensor() != null) {
								sensorsManager.accelerationSensor().calibrateWithFixes(oldFix, lastFix, newFixIsGpsFix, considerHeading ? newFix.gpsSpeed10 : 0);
							}

							if (newFixIsGpsFix) {
								if (lastGpsFixTime > 0.0) {
									double timeIntervalElapsedSinceLastGPSFix = fixTimeIntervalSinceReferenceDate - lastGpsFixTime;
									if (Tracing.isClassEnabled(29))
										Tracing.TRACE(29, 4, "from lastTimeIntervalGPSFixReceived: " + lastGpsFixTime + " and fixTimeIntervalSinceReferenceDate: " + fixTimeIntervalSinceReferenceDate + " timeIntervalElapsedSinceLastGPSFix: " + timeIntervalElapsedSinceLastGPSFix);
								}

								// Above 1.5 km/h (15 tenths).
								if (newFix.gpsSpeed10 > 15)
									Globals.getFixes().getSensors().issueStandingStartSystemTicks();

								lastGpsFixTime = fixTimeIntervalSinceReferenceDate;
							}

							// Only fixes that pass both filters advance lastFixTime, so rejected
							// fixes do not affect the duplicate check.
							lastFixTime = fixTimeIntervalSinceReferenceDate;
						}
					}
				} else {
					// With no usable accuracy, the smoothed speed restarts from 0.
					lastSpeed10 = 0;
					GPSNotificationCenter.sharedNotificationCenter().postNotifications(8L);
				}

				if (Tracing.isClassEnabled(29)) {
					Tracing.TRACE(29, 1, "LocationListener::onLocationChanged () returns");
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}
}
