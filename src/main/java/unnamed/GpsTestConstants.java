/*
 * Public static sample and test values, plus getters whose results switch on
 * Defines.isProductTwentyOne. The fields are mutable statics, so any code can change them at run
 * time.
 */
package unnamed;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.model.Timer;

public class GpsTestConstants {
	public static int sampleIntervalA = 1370;
	public static int sampleIntervalB = 3138;
	public static short sampleOffsetC = 150;
	public static int sampleStepD = 2;
	public static int sampleStepE = 6;
	public static short sampleOffsetF = 50;
	public static short sampleStepG = 10;
	public static int sampleTimeoutH = 500;

	public static int getPrimaryMarkerSize() {
		// Each marker-size getter returns the first constant when the flag is set and the second
		// otherwise, and reads the flag on every call.
		return Defines.isProductTwentyOne ? 0x1c2 : 0x92e;
	}

	public static int getSecondaryMarkerSize() {
		return Defines.isProductTwentyOne ? 0x96 : 0x4ce;
	}

	public static int getTertiaryMarkerSize() {
		return Defines.isProductTwentyOne ? 0x140 : 0x3fc;
	}

	public static int getQuaternaryMarkerSize() {
		return Defines.isProductTwentyOne ? 0x11f : 0x7c6;
	}

	public static int getQuinaryMarkerSize() {
		return Defines.isProductTwentyOne ? 0x1d6 : 0xb22;
	}

	public static int getSenaryMarkerSize() {
		return Defines.isProductTwentyOne ? 0xea : 0x596;
	}

	public static String sampleVinNumber = "WP0ZZZ99Z6S701347";

	public static long sampleTickJ = 0x52d5;
	public static long sampleBiasK = -0x22;
	public static long sampleTickL = 0xab9b;
	/**
	 * Derived from sampleTickL when the class initializes; later changes to sampleTickL do not
	 * update it.
	 */
	public static long sampleTickM = sampleTickL + 0x5f;
	public static long sampleTickN = 0x2eec;
	public static long sampleTickO = 0x15;

	public static int sampleCountP = 0xd;
	public static int sampleCountQ = 0x3;

	public static long sampleTickR = 0x1a4;
	public static long sampleTickS = 0x19f;
	public static long sampleTickT = 0x247;

	public static int sampleCountU = 0x7;
	public static int sampleCountV = 0x3;
	public static int sampleFlagA3 = 0x1;
	public static int sampleDelayB = 0x12c;
	public static short sampleBearingC = -0x5a;
	public static short sampleBearingD = -0x50;
	public static short sampleSpeedE = 0x78;
	public static int sampleAltitudeF = 0x7d;
	public static int sampleCountG = 0xa;
	public static int sampleCountH = 0x4;
	public static int sampleDelayI = 0x4ce;
	public static short sampleDelayJ = 0xe06;
	public static short sampleCountK = 0x5;
	public static int sampleSpeedL = 0x5a;

	public static double testLatitude = 50.37691;
	public static double testLongitude = 6.950277;

	public static String testLocationName = "Adenau";

	public static int sampleSatelliteP = 0x3f;
	public static int sampleCountQ2 = 0x4;
	public static short sampleDelayR = 0x5dc;
	public static short sampleDelayS = 0x352;
	public static short sampleDelayT = 0xf0;
	public static short sampleSpeedU = 0x48;
	public static int sampleDelayV = 0x44c;
	public static int sampleDelayW = 0xdc;
	public static int sampleCountX = 0x2a;
	public static short sampleSpeedY = 0x50;
	public static int sampleDelayZ = 0x69;

	public static HealthStatusMonitor.HealthStatus defaultHealthStatus = HealthStatusMonitor.HealthStatus.HealthStatusGreen;

	public static int sampleCountX2 = 6;
	public static int sampleCountY = 3;
	public static int sampleCountZ = 21;

	public static String sampleSatelliteSummary = "11 Satellites, 3D+ GPS (NMEA)";
	public static String sampleFixType = "3D+";

	public static short sampleCountAc = 6;
	public static int sampleDelayAd = 1350;
	public static int sampleDelayAe = 1213;
	public static int sampleTimeoutAf = 21300;

	public static int getAnimationPhase() {
		// With the flag set this is fixed. Otherwise it cycles with the tick count: (ticks % 3000)
		// * 2 lies in 0 to 5998. For example, 7500 ticks gives 1500 * 2 = 3000.
		return (int) (Defines.isProductTwentyOne ? 0x55 : (Timer.CurrentTicks() % 3000L) * 2L);
	}

	public static int getPaddedMarkerSize() {
		// Follows getTertiaryMarkerSize, so it also changes with the flag.
		return getTertiaryMarkerSize() + 0x5;
	}

}
