/*
 * Builds a traffic-light health report covering location and OBD sensors, fix quality, magnetic
 * conditions, storage, media, calibration, nearby track, battery and tire pressures. The
 * constructor registers a battery broadcast receiver whose callback keeps batteryStatus current,
 * and stop unregisters it. updateStatus runs the checks in a fixed order. For a full list it
 * appends NAME/STATUS/HELP maps to statusItems. Each check also folds its result into a running
 * status that becomes overallStatus. With inStatusOnly set, it only recomputes overallStatus,
 * leaves statusItems null and runs at most once per clock second, shared across all instances.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.BatteryManager;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.GPSLibraryApplication;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.model.LapTimerEngine;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.model.TPMSFixType;
import com.obrivik.gpslibrary.model.TrackSetConflicts;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.sensors.Sensor;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.laptimer.activities.LapTimerApplication;
import com.obrivik.tripmaster.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class HealthStatusMonitor
{
	public enum HealthStatus {
	HealthStatusRed,
	HealthStatusYellow,
	HealthStatusGreen}
	;

	// don't update too rapidly
	private static long lastUpdateTime;

	// status
	public Vector statusItems;
	/**
	 * Result of the last updateStatus; green until the first call.
	 */
	public HealthStatus overallStatus;

	// battery
	private BroadcastReceiver batteryReceiver;
	/**
	 * Written by the battery receiver and read by updateStatus; green until the first broadcast
	 * arrives.
	 */
	private HealthStatus batteryStatus;

	// context
	private Context context;

	public HealthStatusMonitor(Context context)
	{
		statusItems=null;
		overallStatus=HealthStatus.HealthStatusGreen;

		batteryStatus=HealthStatus.HealthStatusGreen;
		this.context=context;

		// register for battery status
		this.batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctxt, Intent intent) {
				// Reset first so each broadcast recomputes from scratch; any battery state not
				// handled below, such as full, stays green.
				batteryStatus=HealthStatus.HealthStatusGreen;

				int level=intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale=intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				// Fraction of full charge: level 15 with scale 100 gives 0.15, which is at most
				// 0.20 and counts as low.
				float batteryLevel=(float)level/(float)scale;

				int status=intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				switch(status)
				{
					case BatteryManager.BATTERY_STATUS_DISCHARGING:
					case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					{
						// On battery power, a yellow warning is raised only when the
						// kWarningPowerSupply preference is set; low charge overrides it with red.
						if(PoorMansPalmOS.PrefGetAppBooleanPreference("kWarningPowerSupply"))
						{
							batteryStatus=HealthStatus.HealthStatusYellow;
						}
						if(batteryLevel!=-1&&batteryLevel<=0.20) batteryStatus=HealthStatus.HealthStatusRed;
							break;
					}

					case BatteryManager.BATTERY_STATUS_CHARGING:
					{
						// While charging, low charge only warns yellow.
						if(batteryLevel!=-1&&batteryLevel<=0.20) batteryStatus=HealthStatus.HealthStatusYellow;
							break;
					}
				}

			}
		};

		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery state is delivered
		// right at registration; the receiver stays registered until stop.
		context.registerReceiver(this.batteryReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	/**
	 * Unregisters the receiver once; clearing the field makes later calls, including the one from
	 * finalize, do nothing.
	 */
	public void stop()
	{
		if(this.batteryReceiver!=null&&this.context!=null)
		{
			// unreg battery receiver
			this.context.unregisterReceiver(this.batteryReceiver);
			this.batteryReceiver=null;
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Fallback for a monitor that is collected without an explicit stop.
		this.stop();
		super.finalize();
	}

	private Map createEntry(String inName,HealthStatus inStatus)
	{
		return createEntry(inName,inStatus,null);
	}

	/**
	 * Builds one list row: NAME is the label, STATUS the HealthStatus enum value and HELP an
	 * optional help index, left out when null.
	 */
	private Map createEntry(String inName,HealthStatus inStatus,Integer inHelp)
	{
		Map entry = new HashMap();
		entry.put("NAME", inName);
		entry.put("STATUS", inStatus); // 0=red, 1=yellow, 2=green
		if(inHelp!=null)
		{
			entry.put("HELP",inHelp);
		}
		return entry;
	}

	/**
	 * Recomputes every check. A full update reuses the existing statusItems vector, emptied, or
	 * creates one, so a caller holding the vector sees it refilled.
	 */
	public void updateStatus(boolean inStatusOnly,FixStatus inFixStatus,Context context)
	{
		// only status?
		if(inStatusOnly)
		{
			// don't update too rapidly
			if(PoorMansPalmOS.TimGetSeconds()<=lastUpdateTime)
				return;
			// The field is static, so this throttle is shared by every monitor.
			lastUpdateTime=PoorMansPalmOS.TimGetSeconds();
		}

		// create new list or remove entries from existing list
		if(inStatusOnly)
		{
			if(statusItems!=null)
			{
				// Status-only runs leave the list null; every row add below is guarded by
				// !inStatusOnly, so the null list is never touched.
				statusItems=null;
			}
		}
		else
		{
			if(statusItems!=null)
			{
				statusItems.removeAllElements();
			}
			else
			{
				statusItems=new Vector(20);
			}
		}

		/**
		 * Fixes
		 */
		HealthStatus tmpStatus=HealthStatus.HealthStatusGreen;
		// Without sensor support every check is skipped, statusItems stays empty or null, and
		// overallStatus ends green or the snapshot default.
		if(Defines.supportsSensors!=false)
		{
			// 65535 means none found; otherwise these variables hold sensor indexes.
			int gpsSensorTypeConnected=65535;
			int obdSensorType=65535;
			int obdSensorTypeConnected=65535;
			// Index of an available external location sensor that is not connected.
			int locationSensorType=65535;
			boolean haveExternalLocator=false;
			boolean externalLocatorEnabled=false;

			// sensors
			Sensors sensors=Globals.getFixes().getSensors();
			int numSensors=sensors.getNumSensors();

			try{
				LocationManager locationManager = (LocationManager)
						context.getSystemService(Context.LOCATION_SERVICE);
				locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}catch(SecurityException e)
			{

			}

			// Classifies each sensor: type 1 is a location source, type 3 is OBD. A connected
			// sensor fills the connected slot; otherwise an available sensor is remembered, and
			// for type 1 it must also be external. When several match, the last index wins.
			for(int i=0;i<numSensors;i++)
			{
				int sensorType=sensors.getSensorType(i);
				switch(sensorType)
				{
					case 1:
					{
						if(sensors.getSensorConnected(i))
						{
							gpsSensorTypeConnected=i;
						}
						else if(sensors.getSensorAvailable(i)&&sensors.getSensorExternal(i))
						{
							locationSensorType=i;
						}
						break;
					}
					case 3:
					{
						if(sensors.getSensorConnected(i))
						{
							obdSensorTypeConnected=i;
						}

						else if(sensors.getSensorAvailable(i))
						{
							obdSensorType=i;
						}
						break;
					}
				}
			}

			// location
			if(gpsSensorTypeConnected!=65535)
			{
				// external?
				if(sensors.getSensorExternal(gpsSensorTypeConnected))
				{
					// green checkmark
					if(!inStatusOnly)
					{
						statusItems.add(createEntry(Sensor.sensorNameForType(gpsSensorTypeConnected),HealthStatus.HealthStatusGreen));
					}
				}
				else
				{
					// green checkmark
					if(!inStatusOnly)
					{
						statusItems.add(createEntry(Sensor.sensorNameForType(gpsSensorTypeConnected),HealthStatus.HealthStatusGreen));
					}
					// external present?
					if(locationSensorType!=65535)
					{
						// A built-in source is connected while an external locator is also
						// present; if that locator is enabled but not the connected one, the
						// overall status goes red.
						haveExternalLocator=true;
						if(sensors.getSensorEnabled(locationSensorType))
						{
							// red x
							// we'll show this up in the sensors list
							externalLocatorEnabled=true;
							tmpStatus=HealthStatus.HealthStatusRed;
						}
					}
				}
			}
			else
			{
				// external present?
				if(locationSensorType!=65535)
				{
					haveExternalLocator=true;
					// Nothing is connected, so record whether the external locator is enabled; the
					// listing below uses this to choose red or yellow.
					externalLocatorEnabled=sensors.getSensorEnabled(locationSensorType);
				}

				// red x
				// enable location service
				if(!inStatusOnly)
				{
					statusItems.add(createEntry("Location Service",HealthStatus.HealthStatusRed,Integer.valueOf(13)));
				}
				tmpStatus=HealthStatus.HealthStatusRed;
			}

			// now list available external locators which are not the connected one
			if(!inStatusOnly&&haveExternalLocator)
			{
				// Lists every other available external location sensor: red when
				// externalLocatorEnabled was set above, yellow otherwise.
				for(int i=0;i<numSensors;i++)
				{
					if(i==gpsSensorTypeConnected)
					{
						// don't list this again
						continue;
					}

					if(sensors.getSensorType(i)==1&&sensors.getSensorAvailable(i))
					{
						if(sensors.getSensorExternal(i))
						{
							if(externalLocatorEnabled)
							{
								// red x
								statusItems.add(createEntry(Sensor.sensorNameForType(i),HealthStatus.HealthStatusRed,Integer.valueOf(1)));
							}
							else
							{
								// yellow dot
								statusItems.add(createEntry(Sensor.sensorNameForType(i),HealthStatus.HealthStatusYellow,Integer.valueOf(2)));
							}
						}
					}
				}
			}

			// An external location sensor was connected before, and now none is connected or a
			// built-in one is.
			if(sensors.hadExternalSensorConnected(1))
			{
				if(gpsSensorTypeConnected==65535||sensors.getSensorExternal(gpsSensorTypeConnected)==false)
				{
					// we lost an external gps sensor
					if(!inStatusOnly)
					{
						statusItems.add(createEntry("External GPS",HealthStatus.HealthStatusYellow,Integer.valueOf(30)));
					}
					// This guard is the escalation rule used throughout: it lifts green to yellow
					// but never lowers red.
					if(tmpStatus!=HealthStatus.HealthStatusRed)
						tmpStatus=HealthStatus.HealthStatusYellow;
				}
			}

			// fix status
			if(inFixStatus!=null)
			{
				String positionTitle="GPS Position";
				String updateRateTitle;
				// Fix types 2 to 4 count as a position, and type 4 switches the labels to indoor;
				// any other type gives a red GPS Position row.
				switch(inFixStatus.type)
				{
					case 2:
					case 3:
					case 4:
					{
						if(inFixStatus.type==4)
						{
							positionTitle="Indoor Position";
							updateRateTitle="Indoor Update Rate";
						}
						else
						{
							updateRateTitle="GPS Update Rate";
						}

						// Location update-rate status: 1 gives a green row; 2 gives a yellow row
						// without changing the overall status; 3 gives a red row and a red overall
						// status. Other values add nothing.
						int updateRateStatus=sensors.getUpdateRateStatusForSensorType(1);
						switch(updateRateStatus)
						{
							case 1:
							{
								// green checkmark
								if(!inStatusOnly)
								{
									statusItems.add(createEntry(positionTitle,HealthStatus.HealthStatusGreen));
								}
								break;
							}
							case 2:
							{
								if(!inStatusOnly)
								{
									statusItems.add(createEntry(positionTitle,HealthStatus.HealthStatusYellow,Integer.valueOf(4)));
								}
								break;
							}
							case 3:
							{
								// red x
								if(!inStatusOnly)
								{
									statusItems.add(createEntry(updateRateTitle,HealthStatus.HealthStatusRed,Integer.valueOf(5)));
								}
								tmpStatus=HealthStatus.HealthStatusRed;
								break;
							}
						}
						break;
					}

					default:
					{
						// red x
						if(!inStatusOnly)
						{
							statusItems.add(createEntry("GPS Position",HealthStatus.HealthStatusRed,Integer.valueOf(3)));
						}
						tmpStatus=HealthStatus.HealthStatusRed;
						break;
					}
				}

				// accuracy
				switch(inFixStatus.level)
				{
					// Accuracy level 3 is green, 2 is yellow, and any other level is red.
					case 3:
					{
						if(!inStatusOnly)
						{
							statusItems.add(createEntry("Accuracy",HealthStatus.HealthStatusGreen));
						}
						break;
					}
					case 2:
					{
						if(!inStatusOnly)
						{
							statusItems.add(createEntry("Accuracy",HealthStatus.HealthStatusYellow,Integer.valueOf(7)));
						}
						if(tmpStatus!=HealthStatus.HealthStatusRed)
							tmpStatus=HealthStatus.HealthStatusYellow;
						break;
					}
					default:
					{
						// red x
						if(!inStatusOnly)
						{
							statusItems.add(createEntry("Accuracy",HealthStatus.HealthStatusRed,Integer.valueOf(6)));
						}
						tmpStatus=HealthStatus.HealthStatusRed;
						break;
					}
				}
			}

			// magnetic conditions
			KpIndexService.KpLevel level=KpIndexService.getInstance().getKpLevel();
			// Critical magnetic activity shows a red row but only lifts the overall status to
			// yellow; a level not listed here adds no row.
			switch(level)
			{
				case KpIndexCritical:
				{
					if(!inStatusOnly)
					{
						statusItems.add(createEntry("Magnetic Condition",HealthStatus.HealthStatusRed,Integer.valueOf(24)));
					}
					// overall status only goes to yellow
					if(tmpStatus!=HealthStatus.HealthStatusRed)
						tmpStatus=HealthStatus.HealthStatusYellow;
					break;
				}
				case KpIndexWarning:
				{
					if(!inStatusOnly)
					{
						statusItems.add(createEntry("Magnetic Condition",HealthStatus.HealthStatusYellow,Integer.valueOf(24)));
					}
					if(tmpStatus!=HealthStatus.HealthStatusRed)
						tmpStatus=HealthStatus.HealthStatusYellow;
					break;
				}
				case KpIndexGood:
				{
					if(!inStatusOnly)
					{
						statusItems.add(createEntry("Magnetic Condition",HealthStatus.HealthStatusGreen));
					}
					break;
				}
			}

			// OBD
			if(obdSensorTypeConnected!=65535)
			{
				// green checkmark
				if(!inStatusOnly)
				{
					// For a connected OBD sensor, an update-rate value of 10 or less gives a red
					// row but only a yellow overall status; 11 gives a green row.
					statusItems.add(createEntry(Sensor.sensorNameForType(obdSensorTypeConnected),HealthStatus.HealthStatusGreen));
				}
				// OBD update rate
				if(sensors.getUpdateRate10ForSensorType(3)<=10)
				{
					// red x
					if(!inStatusOnly)
					{
						statusItems.add(createEntry("OBD Update Rate",HealthStatus.HealthStatusRed,Integer.valueOf(14)));
					}

					// overall status only goes to yellow
					if(tmpStatus!=HealthStatus.HealthStatusRed)
						tmpStatus=HealthStatus.HealthStatusYellow;
				}
				else
				{
					// green checkmark
					if(!inStatusOnly)
					{
						statusItems.add(createEntry("OBD Update Rate",HealthStatus.HealthStatusGreen));
					}
				}
			}
			else if(obdSensorType!=65535)
			{
				// red x
				// always list discovered OBD sensor
				tmpStatus=HealthStatus.HealthStatusRed;
			}

			// now list other discovered OBD sensors
			if(!inStatusOnly&&(obdSensorTypeConnected!=65535||obdSensorType!=65535))
			{
				// Lists every other available OBD sensor. Each is red when none is connected,
				// matching the red overall status set just above, and green when one is. The
				// connected sensor was already listed.
				for(int i=0;i<numSensors;i++)
				{
					if(i==obdSensorTypeConnected)
					{
						// don't list this again
						continue;
					}

					if(sensors.getSensorType(i)!=3)
					{
						continue;
					}

					// if available
					if(sensors.getSensorAvailable(i))
					{
					if(obdSensorTypeConnected==65535)
					{
						// red x
						// no OBD adapter connected
						statusItems.add(createEntry(Sensor.sensorNameForType(i),HealthStatus.HealthStatusRed,Integer.valueOf(15)));
					}
					else
					{
						statusItems.add(createEntry(Sensor.sensorNameForType(i),HealthStatus.HealthStatusGreen));
					}
				}
				}
			}

			// external OBD lost
			if(sensors.hadExternalSensorConnected(3))
			{
				// An external OBD sensor was connected before, and none is connected now.
				if(obdSensorTypeConnected==65535)
				{
					if(!inStatusOnly)
					{
						statusItems.add(createEntry("External OBD",HealthStatus.HealthStatusYellow,Integer.valueOf(31)));
					}
					if(tmpStatus!=HealthStatus.HealthStatusRed)
						tmpStatus=HealthStatus.HealthStatusYellow;
				}
			}

			/**
			 * Storage
			 */

			long dataSpace=PoorMansPalmOS.getDataUsableSpace();
			// A negative usable-space value is clamped to 0, so it reports as low storage.
			if(dataSpace<0)
			{
				dataSpace=0;
			}
			long videoSpace=PoorMansPalmOS.getVideoUsableSpace();

			// data space
			if(dataSpace<50*1024*1024)
			{
				// Less than 50 MiB (52,428,800 bytes) of data space is yellow.
				if(!inStatusOnly)
				{
					statusItems.add(createEntry(StringUtils.LOCSTR(R.string.ls_Storage)+" "+Units.BytesNumberToString(dataSpace),HealthStatus.HealthStatusYellow,
							Integer.valueOf(16)));
				}
				if(tmpStatus!=HealthStatus.HealthStatusRed)
					tmpStatus=HealthStatus.HealthStatusYellow;
			}
			else
			{
				if(!inStatusOnly)
				{
					statusItems.add(createEntry(StringUtils.LOCSTR(R.string.ls_Storage)+" "+Units.BytesNumberToString(dataSpace),HealthStatus.HealthStatusGreen));
				}
			}

			// media space
			if(Defines.supportsCloudSync&&AddOnsManager.isProductAvailable(Defines.temperatureAlertThreshold))
			{
				// video space
				if(videoSpace<250*1024*1024)
				{
					// Less than 250 MiB (262,144,000 bytes) of media space is yellow.
					if(!inStatusOnly)
					{
						statusItems.add(createEntry(StringUtils.LOCSTR(R.string.ls_Media_Storage)+" "+Units.BytesNumberToString(videoSpace),HealthStatus.HealthStatusYellow,
								Integer.valueOf(22)));
					}
					if(tmpStatus!=HealthStatus.HealthStatusRed)
						tmpStatus=HealthStatus.HealthStatusYellow;
				}
				else
				{
					if(!inStatusOnly)
					{
						statusItems.add(createEntry(StringUtils.LOCSTR(R.string.ls_Media_Storage)+" "+Units.BytesNumberToString(videoSpace),HealthStatus.HealthStatusGreen));
					}
				}

				// can do large files?
				switch(PoorMansPalmOS.getFileSizeLimit())
				{
					// A large file limit adds no row. A 4 GB limit shows a red row but only lifts
					// the overall status to yellow. An unknown limit gives a yellow row with no
					// effect on the overall status.
					case FileSizeLimitLarge: { break; }

					case FileSizeLimit4GB:
					{
						if(!inStatusOnly)
						{
							statusItems.add(createEntry(StringUtils.LOCSTR(R.string.ls_4_GB_File_Limit),HealthStatus.HealthStatusRed,
									Integer.valueOf(28)));
						}
						if(tmpStatus!=HealthStatus.HealthStatusRed)
							tmpStatus=HealthStatus.HealthStatusYellow;
						break;
					}
					default:
					{
						if(!inStatusOnly)
						{
							statusItems.add(createEntry(StringUtils.LOCSTR(R.string.ls_Unknown_File_Limit),HealthStatus.HealthStatusYellow));
						}
						break;
					}
				}
			}

			/**
			 * Media
			 */
			if(Defines.supportsCloudSync&&AddOnsManager.isProductAvailable(Defines.temperatureAlertThreshold))
			{
				// resolution
				GPSLibraryMedia.ResolutionType resolution=GPSLibraryMedia.resolutionForQuality(PoorMansPalmOS.PrefGetAppIntPreference("kVideoPreset"));
				// Any resolution other than HD, Full HD or Ultra HD adds a yellow LoRes row; the
				// overall status is unchanged.
				if(resolution!=GPSLibraryMedia.ResolutionType.ResolutionHDVideo&&resolution!=GPSLibraryMedia.ResolutionType.ResolutionFullHDVideo&&resolution!=GPSLibraryMedia.ResolutionType.ResolutionUltraHDVideo&&!inStatusOnly)
				{
					statusItems.add(createEntry("LoRes",HealthStatus.HealthStatusYellow,Integer.valueOf(17)));
				}

				// video
				VideoControlCenter videoControlCenter=LapTimerApplication.getSharedSelectionManager();
				if(videoControlCenter!=null)
				{
					// A yellow Video row appears when video is neither recording nor set to
					// autostart; the overall status is unchanged.
					if(!videoControlCenter.isRecording()&&!videoControlCenter.isAutostart())
					{
						if(!inStatusOnly)
						{
							statusItems.add(createEntry("Video",HealthStatus.HealthStatusYellow,Integer.valueOf(19)));
						}
					}
				}
			}

			/**
			 * MultiCam
			 */
			if(Defines.supportsSnapshots&&AddOnsManager.isProductAvailable(Defines.batteryAlertThreshold))
			{
				MultiCamMaster multiCamMaster=MultiCamMaster.getInstance(context);
				// A MultiCam error adds only a yellow row.
				if(multiCamMaster.hasError()!=false)
				{
					if(!inStatusOnly)
					{
						statusItems.add(createEntry("MultiCam",HealthStatus.HealthStatusYellow,Integer.valueOf(18)));
					}
				}
			}

			/**
			 * Sensors
			 */
			if(sensors.sensorsSupportAcceleration())
			{
				// Calibration status 0 to 3 is red. Status 4 or 5 is a yellow row with the overall
				// status unchanged, and 6 is green. Other values add nothing.
				int calibrationStatus=sensors.getCalibrationStatus();
				switch(calibrationStatus)
				{
					case 0:
					case 1:
					case 2:
					case 3:
					{
						if(!inStatusOnly)
						{
							statusItems.add(createEntry("Calibration",HealthStatus.HealthStatusRed,Integer.valueOf(8)));
						}
						tmpStatus=HealthStatus.HealthStatusRed;
						break;
					}
					case 4:
					case 5:
					{
						if(!inStatusOnly)
						{
							statusItems.add(createEntry("Calibration",HealthStatus.HealthStatusYellow,Integer.valueOf(9)));
						}
						// overall status stays unchanged
						break;
					}
					case 6:
					{
						if(!inStatusOnly)
						{
							statusItems.add(createEntry("Calibration",HealthStatus.HealthStatusGreen));
						}
						break;
					}
				}
			}

			/**
			 * Nearby Track
			 */
			if(Defines.allowsSessionSharing!=false)
			{
				// The nearby track is checked only when no engine exists or the engine is not in
				// performance mode.
				boolean usePromotedTrack=false;

				// get engine
				LapTimerEngine engine=GPSLibraryApplication.currentLapTimerEngine();
				if(engine!=null)
				{
					if(engine.isInPerformanceMode()==false)
					{
						// not in performance mode
						usePromotedTrack=true;
					}
				}
				else
				{
					usePromotedTrack=true;
				}

				if(usePromotedTrack)
				{
					int trackID=Globals.getPOIs().getNearbyTrack();
					// 0xFF is handled as no nearby track, which gives the "Nearby" rows below.
					if(trackID!=0xFF)
					{
						String nameString=Globals.getLaps().getTracknameFromTrack(trackID);
						// A track with set conflicts is red overall. Otherwise the track name
						// shows green when its certificate is non-zero and yellow when it is zero,
						// with no change to the overall status.
						if(TrackSetConflicts.hasConflictsInSet(trackID))
						{
							if(!inStatusOnly)
							{
								statusItems.add(createEntry(Defines.sessionTitle+" Nearby",HealthStatus.HealthStatusRed,Integer.valueOf(11)));
							}
							tmpStatus=HealthStatus.HealthStatusRed;
						}
						else
						{
							if(!inStatusOnly)
							{
								// check for certificate
								if(Globals.getLaps().getCertificateForTrack(trackID)!=0)
								{
									// green checkmark
									statusItems.add(createEntry(nameString,HealthStatus.HealthStatusGreen));
								}
								else
								{
									// yellow dot
									// non-certified
									statusItems.add(createEntry(nameString,HealthStatus.HealthStatusYellow,Integer.valueOf(10)));
								}
							}
						}
					}
					else
					{
						// With no nearby track, isProductTwentyOne gives a yellow row with no
						// overall effect; otherwise the row and the overall status are red.
						if(Defines.isProductTwentyOne)
						{
							if(!inStatusOnly)
							{
								statusItems.add(createEntry(Defines.sessionTitle+" Nearby",HealthStatus.HealthStatusYellow,Integer.valueOf(12)));
							}

						}
						else
						{
							if(!inStatusOnly)
							{
								statusItems.add(createEntry(Defines.sessionTitle+" Nearby",HealthStatus.HealthStatusRed,Integer.valueOf(12)));
							}
							tmpStatus=HealthStatus.HealthStatusRed;
						}
					}
				}
			}

			// A non-green battery lifts a green overall status to yellow; the battery never makes
			// the overall status red or lowers a red.
			if(((this.batteryStatus!=HealthStatus.HealthStatusGreen)&&(tmpStatus==HealthStatus.HealthStatusGreen))||
					((this.batteryStatus==HealthStatus.HealthStatusRed)&&(tmpStatus==HealthStatus.HealthStatusYellow)))
			{
				tmpStatus=HealthStatus.HealthStatusYellow;
			}

			// Battery
			if(!inStatusOnly)
			{
				if(this.batteryStatus==HealthStatus.HealthStatusGreen)
				{
					statusItems.add(createEntry("Battery",HealthStatus.HealthStatusGreen));
				}
				else
				{
					statusItems.add(createEntry("Battery",this.batteryStatus,Integer.valueOf(26)));
				}
			}

			// Tires
			final HealthStatus[] status={HealthStatus.HealthStatusGreen};
			// One-element arrays let the anonymous callbacks write results back. status is the
			// Tires row, actualConstraint is the highest tirePosition seen so far, and
			// tmpStatusUpdatePointer carries the overall status.
			final int[] actualConstraint={0};
			final HealthStatus[] tmpStatusUpdatePointer={tmpStatus};
			TpmsFixCallback updateTPMSStatus=new TpmsFixCallback()
			{
				@Override
				public void onTpmsFix(TPMSFixType tirePressures,boolean isPrimary)
				{
					int tireHardness=PoorMansPalmOS.PrefGetAppIntPreference("kTireHardness");

					tirePressures.checkTiresConstraints(tireHardness,new TPMSFixType.CheckTireContraintsListener()
					{
						@Override
						public void constraintFailed(int constraint,int tirePosition,boolean belowAbove)
						{
							// highest constraint wins
							if(tirePosition<=actualConstraint[0]) return;
							actualConstraint[0]=tirePosition;

							// Values 4 and 5 make both the row and the overall status red. Value 3
							// makes both yellow unless already red. Values 1 and 2 make only the
							// row yellow.
							switch(tirePosition)
							{
								case 5:
								case 4: { status[0]=HealthStatus.HealthStatusRed; tmpStatusUpdatePointer[0]=HealthStatus.HealthStatusRed; break; }
								case 3:
								{
									if(status[0]!=HealthStatus.HealthStatusRed) status[0]=HealthStatus.HealthStatusYellow;
									if(tmpStatusUpdatePointer[0]!=HealthStatus.HealthStatusRed) tmpStatusUpdatePointer[0]=HealthStatus.HealthStatusYellow;
									break;
								}
								case 2: { if(status[0]!=HealthStatus.HealthStatusRed) status[0]=HealthStatus.HealthStatusYellow; break; }
								case 1: { if(status[0]!=HealthStatus.HealthStatusRed) status[0]=HealthStatus.HealthStatusYellow; break; }
							}
						}
					});
				}
			};

			// primary tpms
			TPMSFixType tmp=Globals.getFixes().getSensors().getCurrentTPMSFix();
			if(tmp!=null)
			{
				// The primary and secondary fixes share the same arrays, so the highest value
				// across both decides the result.
				updateTPMSStatus.onTpmsFix(tmp,true);
			}

			// secondary
			tmp=Globals.getFixes().getSensors().getCurrentSecondaryTPMSFix();

			if(tmp!=null)
			{
				updateTPMSStatus.onTpmsFix(tmp,false);
			}

			// refresh
			tmpStatus=tmpStatusUpdatePointer[0];

			// tmpStatus was just refreshed from the array and now includes any tire escalation. A
			// full update always adds a Tires row, with help entry 29 only when it is not green.
			if(!inStatusOnly)
			{
				// healthy?
				if(status[0]!=HealthStatus.HealthStatusGreen)
				{
					statusItems.add(createEntry("Tires",status[0],Integer.valueOf(29)));
				}
				else
				{
					statusItems.add(createEntry("Tires",status[0]));
				}
			}
		}

		// In the cached snapshot model, the computed status is discarded in favour of a fixed
		// default.
		if(Defines.cachedSnapshotModel()==true)
		{
			overallStatus =GpsTestConstants.defaultHealthStatus;
		}
		else
		{
			overallStatus=tmpStatus;
		}
	}

	/**
	 * Lets the same tire evaluation run for both the primary and the secondary fix.
	 */
	interface TpmsFixCallback
	{
		void onTpmsFix(TPMSFixType tirePressures,boolean isPrimary);
	}
}
