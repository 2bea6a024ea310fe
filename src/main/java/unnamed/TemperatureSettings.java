/*
 * Contract for receiving a temperature range, three thresholds, and a current value with flags.
 */
package unnamed;

public interface TemperatureSettings
{
	void setTemperatureRange(int minValue10, int maxValue10, int dividor);

	void setTemperatureThresholds(short lowThreshold, short middleThreshold, short highThreshold);

	void setTemperature10(short temperature10, boolean notApplicable, boolean animated);
}
