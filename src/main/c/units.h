/* units.h: unit conversions of GPSLibrary, for the other C modules. */
#ifndef UNITS_H
#define UNITS_H

#include <stdbool.h>
#include <stddef.h>
#include <stdint.h>

/* Base units: speed 1/10 km/h, distance and height 1/10 m, temperature 1/10 °C, tyre pressure 1/100 bar
   (= kPa), atmospheric pressure hPa, weight kg, volume l, torque Nm, power kW, small size mm, small area
   1/1000 m². "Local" is the user's system (prefs_metric()): km/h|mph, km|mi, m|ft, °C|°F, bar|psi, hPa|inHg,
   kg|lb, l|gal, Nm|lb-ft, mm|in, m²|sq ft; power by prefs_power_unit(): kW|PS|hp. Every conversion is
   linear (temperatures affine), so any fixed scale of the value (×10, ×100 …) carries through. */
bool units_metric (void);
int32_t units_local_speed (int32_t speed10);
int32_t units_speed_from_local (int32_t localSpeed10);
/* Tyre pressure in local units counted in 1/units_local_pressure_fraction() (bar: 1/100, psi: 1/10). */
int units_local_pressure_fraction (void);
int32_t units_local_pressure (int32_t pressure100);
int32_t units_pressure_from_local (int32_t localPressure);
int16_t units_local_temperature (int16_t celsius10);
int16_t units_temperature_from_local (int16_t local10);
/* "12 m" / "39 ft" for a distance in 1/10 m, as StringUtils.stringMFtFromDistance shows it. */
void units_mft_string (int64_t distance10, char *buf, size_t size);

#endif
