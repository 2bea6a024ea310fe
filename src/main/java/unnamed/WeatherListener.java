/*
 * Callback that receives weather data tagged with an integer sequence number.
 */
package unnamed;

import com.obrivik.gpslibrary.model.OpenWeatherMap;

public interface WeatherListener
{
	public void onWeatherReceived(OpenWeatherMap inWeather,int inSequenceNumber);
}
