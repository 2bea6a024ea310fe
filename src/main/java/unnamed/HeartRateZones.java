/*
 * Sorts a pulse value into one of six zones by its integer percentage of 1700, and keeps Unknown
 * for a pulse of zero.
 */
package unnamed;

public class HeartRateZones {
    public HeartRateZones() {
    }

    public static HeartRateZones.HeartRateLevel zoneForHeartRate(int pulse) {
        HeartRateZones.HeartRateLevel zone = HeartRateZones.HeartRateLevel.HeartRateLevelUnknown;
        if(pulse != 0) {
            // Integer division truncates: pulse 1020 gives 102000/1700 = 60, which is not below 60
            // and lands in FatBurning, and pulse 1700 gives 100, which is Red. A negative pulse
            // gives a negative percentage and falls into Low.
            int percentage = pulse * 100 / 1700;
            if (percentage < 50)
                zone = HeartRateLevel.HeartRateLevelLow;
            else if (percentage < 60)
                zone = HeartRateLevel.HeartRateLevelHealth;
            else if (percentage < 70)
                zone = HeartRateLevel.HeartRateLevelFatBurning;
            else if (percentage < 80)
                zone = HeartRateLevel.HeartRateLevelAerobic;
            else if (percentage < 90)
                zone = HeartRateLevel.HeartRateLevelAnaerobic;
            else
                zone = HeartRateLevel.HeartRateLevelRed;
        }

        return zone;
    }

    public static enum HeartRateLevel {
        HeartRateLevelUnknown,
        HeartRateLevelLow,
        HeartRateLevelHealth,
        HeartRateLevelFatBurning,
        HeartRateLevelAerobic,
        HeartRateLevelAnaerobic,
        HeartRateLevelRed;

        private HeartRateLevel() {
        }
    }
}
