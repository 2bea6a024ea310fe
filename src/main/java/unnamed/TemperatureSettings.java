package unnamed;

public interface TemperatureSettings
{
	/**
	 * Values are passed through as ints; no range is enforced here.
	 */
	void setMinValue(int item, int channel, int minimumValue);

	void setTemperatureThresholds(short lowThreshold, short middleThreshold, short highThreshold);

	/**
	 * Temperature travels as a short, alongside two flags.
	 */
	void setTemperature10(short itemTemperature, boolean highTemperatureOverrideActivated, boolean warningHypothermia);
}
