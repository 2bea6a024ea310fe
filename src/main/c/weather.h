/* Weather requests of GPSLibrary. */
#ifndef WEATHER_H
#define WEATHER_H

#include <stdint.h>

/* The weather as OpenWeatherMap gives it: condition (icon code), temperature in 1/10 degree Celsius,
   air pressure * 1000, relative humidity in %. */
typedef void (*weather_fn) (void *context, int16_t condition, int16_t temperature10, int32_t pressure1000, int16_t humidity100);

/* Asks for the current weather; fn is called (on the main thread) once it is there, or never when none
   comes within OpenWeatherMap's time limit. A lap's weather fields are filled this way. */
void weather_request (weather_fn fn, void *context);

#endif
