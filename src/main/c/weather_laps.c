/* The weather of GPSLibrary's laps: a lap just finished asks
   OpenWeatherMap for the weather at its place and time (weather.c's request) and keeps it. */
#include <stdint.h>
#include "gpslib.h"
#include "laps.h"
#include "weather.h"

/* The answer goes into the lap it was asked for, unless that lap has its weather already. */
static void lap_weather (void *context, int16_t condition, int16_t temperature10, int32_t pressure1000, int16_t humidity100)
{
  struct Laps *laps = laps_instance ();
  int lapIndex = (int)(intptr_t)context;
  LapRecord lap;

  if (!laps_get (laps, lapIndex, &lap) || lap.weatherCondition != 0)
    return;
  lap.weatherCondition = condition;
  lap.ambientTemperature10 = temperature10;
  lap.ambientPressure1000 = pressure1000;
  lap.relativeHumidity100 = humidity100;
  store_update (laps->lapTimes, lapIndex, &lap, sizeof lap);
  store_checkpoint (laps->lapTimes);
}

void laps_request_weather (int lapIndex)
{
  if (lapIndex >= 0 && lapIndex != LAPS_NO_LAP)
    weather_request (lap_weather, (void *)(intptr_t)lapIndex);
}
