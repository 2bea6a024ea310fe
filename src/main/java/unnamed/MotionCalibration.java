/*
 * Decides which motion calibration method is in effect and caches the answer until something
 * invalidates it. getCalibrationMethod reads the stored preference, and when that value is 0 it
 * derives a preset from the video recording state, the vehicle type and the default locale's
 * country. setCalibrationEnabled writes the preference and clears the cache, and onEvent clears
 * the cache for matching notifications. getStatusText turns a numeric status into a label and, for
 * status 6, asks getCalibrationMethod which preset to name. getInstance creates the single shared
 * instance lazily.
 */
package unnamed;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.activities.LapTimerApplication;

import java.util.Locale;

public class MotionCalibration implements GPSNotificationCenter.GPSNotificationListener
{
	private static MotionCalibration s_pInstance;
	/**
	 * Two-letter country codes compared against Locale.getCountry; a match makes the derived
	 * method 2 instead of 1.
	 */
	private static String [] c_aEnglishCountriesWithLeftHandTraffic =
			{
					"AI", "AG", "AU", "BS", "BM", "BT", "BW", "KY", "CX", "CK", "CY", "DM", "TK", "FK", "FJ", "GD", 
					"GY","HK", "IN", "ID", "IE", "JM", "JP", "JE", "KE", "KI", "LS", "MO", "MW", "MY", "MV", "MT",
					"MU", "MS", "MZ", "NA", "NR", "NP", "NZ", "NU", "NF", "PK", "PG", "PN", "SH", "KN", "LC", "VC",
					"SC", "SG", "SB", "ZA", "LK", "SR", "SZ", "TZ", "TH", "TK", "TO", "TT", "TC", "TV", "UG", "GB",
					"VI", "ZM", "ZW"
			};

	// MARK: GPSNotificationListener interface
	@Override
	public void onEvent (long notificationId, Object context)
	{
		// If any bit of this mask is set, the cache is dropped and the next getCalibrationMethod
		// call derives the method again; the mask has the same value the constructor registers
		// with.
		if ((notificationId & 0x101100000L) != 0)
		{
			calibrationCached = false;
		}
	}

	protected MotionCalibration ()
	{
		calibrationCached = false;

		// Registering here ties listener registration to instance creation, so the single instance
		// from getInstance is registered exactly once.
		GPSNotificationCenter.sharedNotificationCenter ().addListenerForNotification (
				4312793088L, this);
	}

	@Override
	protected void finalize () throws Throwable
	{
		GPSNotificationCenter.sharedNotificationCenter ().removeListenerForNotification (this);

		super.finalize ();
	}

	public static MotionCalibration getInstance ()
	{
		// Creation is lazy and unsynchronized; later calls return the same object and its cached
		// method.
		if (s_pInstance == null)
		{
			s_pInstance = new MotionCalibration ();
		}

		return s_pInstance;
	}

	private int calibrationMethod;
	/**
	 * False forces the next getCalibrationMethod call to reread the preference and rerun the
	 * derivation below.
	 */
	private boolean calibrationCached;

	public int getCalibrationMethod ()
	{
		if (!calibrationCached)
		{
			calibrationMethod = PoorMansPalmOS.PrefGetAppIntPreference ("kMotionCalibrationMethod");

			// Set before the derivation, so the derived preset is what gets cached, not the stored
			// 0.
			calibrationCached = true;

			// A stored 0 means no explicit choice, so a preset is derived: 3 when recording or
			// autostart uses the internal camera, else 4 for vehicle types in class 512, else 2
			// for a listed country and 1 otherwise. For example, country GB with no video and a
			// vehicle outside 512 gives 2.
			if (calibrationMethod == 0)
			{
				VideoControlCenter vcc = LapTimerApplication.getSharedSelectionManager ();

				if (vcc != null && (vcc.isRecording () || vcc.isAutostart ()) &&
						VideoControlCenter.usesInternalCamera (vcc.getVideoSelection ()))
				{
					calibrationMethod = 3;
				}
				else
				{
					if (Vehicles.vehicleTypeInClasses (Globals.getVehicles ().getCurrentVehiclesType (), 512))
					{
						calibrationMethod = 4;
					}
					else
					{
						Locale locale = Locale.getDefault ();
						String country = locale.getCountry ();

						calibrationMethod = 1;

						for (String c : c_aEnglishCountriesWithLeftHandTraffic)
						{
							if (country.equals (c))
							{
								calibrationMethod = 2;
								break;
							}
						}
					}
				}
			}
		}

		return calibrationMethod;
	}

	public void setCalibrationEnabled (boolean flag)
	{
		if (flag)
		{
			// 5 is the value getStatusText reports as "Calibrated"; writing 0 instead brings back
			// the automatic preset derivation.
			PoorMansPalmOS.PrefSetAppIntPreference ("kMotionCalibrationMethod",
													5);
		}
		else
		{
			PoorMansPalmOS.PrefSetAppIntPreference ("kMotionCalibrationMethod",
													0);
		}

		calibrationCached = false;				// reload settings

		// Clears the sensor calibration so it starts over under the newly stored method.
		Globals.getFixes ().getSensors ().calibrateReset (false);
	}

	public String getStatusText (int status)
	{
		switch (status)
		{
		case 0:
		case 1:
		case 2:
		case 3:
			return "Initializing";

		case 4:
		case 5:
			return "Ready to Drive";

		case 6:
			// Status 6 names the active method; an unrecognized method is traced and falls through
			// to the case-5 label, and every branch returns, so control never reaches case 7.
			switch (getCalibrationMethod ())
			{
			default:
				Tracing.TRACE (30, 4, "unexpected calibration type for calibrated status");
			case 5:
				return "Calibrated";

			case 2:
				return "LHT Preset";

			case 1:
				return "RHT Preset";

			case 3:
				return "Video Preset";

			case 4:
				return "Motorbike Preset";
			}

		case 7:
			return "Locked";
		}

		return "Unknown";
	}
}
