/* Fixes of GPSLibrary: the live fused fix state. */
#ifndef FIXES_H
#define FIXES_H

#include <stdbool.h>
#include "fixtypes.h"

/* The live state: the newest fix of each kind that the sensors queued, fused into one record. */
struct Fixes {
  GPSRecord fused;
  bool hasGPS, hasOBD;
  int64_t gpsTicks;   /* gl_ticks_now () when the GPS fix came */
  uint32_t gpsCount;  /* GPS fixes queued so far */
};

/* The one Fixes C object (Globals.getFixes()). */
struct Fixes *fixes_instance (void);
void fixes_module_init (void);
void fixes_module_shutdown (void);

/* Feeding the live state (the sensors' queueFix). */
void fixes_queue_gps (struct Fixes *fixes, const GPSFix *fix);
void fixes_queue_acceleration (struct Fixes *fixes, const AccelerationFix *fix);
void fixes_queue_obd (struct Fixes *fixes, const OBDFix *fix);
void fixes_queue_tpms (struct Fixes *fixes, const TPMSFix *fix);

bool gpsfix_has_fix (const GPSFix *fix);
bool obdfix_has_fix (const OBDFix *fix);
/* Speed (km/h * 10) of a GPS and an OBD fix: the GPS speed while it has a fix, else the OBD speed, else 0. */
int32_t fixes_speed10 (const GPSFix *gps, const OBDFix *obd);

/* The flattened slope (1/10 percent) after a new GPS fix (sensors_gps.c). */
int16_t fixes_note_slope (const GPSFix *fix);
/* The trip computers, speed extremes and speed history take each GPS fix (fixes_tripcomputer.c). */
void fixes_trip_take (const GPSFix *fix);
/* Forgets what the fixes added up to (the live state of an earlier start of the app). */
void fixes_trip_reset (void);
/* The average speed moving (km/h * 10) of the trip (false) or the continuous trip computer (true). */
int32_t fixes_trip_moving_average10 (bool continuous);
/* A point of the calories' height history (1/10 m at 1/10 m from the start). */
void fixes_calories_add_height (int32_t height10, int64_t distance10);

#endif
