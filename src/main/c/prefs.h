/* prefs.h: Preferences and units settings of GPSLibrary. */
#ifndef PREFS_H
#define PREFS_H

#include <stdbool.h>
#include <stdint.h>
#include "fixtypes.h"

/* The one Preferences C object (Globals.getPrefs() hands it to gl_singleton); made and loaded on first use.
   Declared weak in gpslib.h; defined in preferences.c. */
struct Preferences *prefs_instance(void);

/* Native settings live in <files>/Preferences.txt, one "key=value" line each, loaded once and written
   back on every change. Keys of other modules are theirs to choose (e.g. "currentVehicle"). */
int64_t prefs_get_int(const char *key, int64_t def);
void prefs_set_int(const char *key, int64_t value);
/* Pointer into the settings (valid until that key is set again), or def when unset. */
const char *prefs_get_string(const char *key, const char *def);
void prefs_set_string(const char *key, const char *value);

/* A switch of the settings screen, read from the app preferences (PoorMansPalmOS.PrefGetAppBooleanPreference),
   with its default when unset: kStartupSound on, kTickSound off, kBeepSound on, kSpeechSound off,
   kGPSSpeedSourceCalculated off, kShowManualTiming off (others off). */
bool prefs_switch(const char *key);

/* The tunable constants (Preferences.CONSTVALUE). */
int prefs_const_value(int mode);

/* Top speed and slope (overall and session), fed by the fix processing with each new fix. */
void prefs_note_fix(const GPSFix *fix, int16_t slope10);

/* Units: true for metric (km, km/h, °C, bar, kg, l, Nm, mm), false for imperial. The setting "metric"
   when stored, else PoorMansPalmOS.getMeasurementSystem() (0 = English). Power unit: 0 kW, 1 PS, 2 hp. */
bool prefs_metric(void);
int prefs_power_unit(void);

void prefs_module_init(void);
void prefs_module_shutdown(void);

#endif
