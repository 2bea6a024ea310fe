/* Lap timing of GPSLibrary: the GPS fixes the sensors queue, and the laps that the engine times on them at the tracks' triggers. */
#ifndef LAPENGINE_H
#define LAPENGINE_H

#include <stdbool.h>
#include "fixtypes.h"

/* Flags of the engine's value (ChronoController): what the buttons show changed (lapping started or
   stopped), a lap started, a lap finished. */
#define LAP_BUTTONS 0x01
#define LAP_STARTED 0x08
#define LAP_FINISHED 0x10

/* A GPS fix of a sensor, stamped with the Timer ticks when it came; kept until the engine takes it. */
void lap_queue_gps (const GPSFix *fix, int64_t ticks);
int lap_num_queued (void);
/* Times the queued fixes: returns the LAP_* flags of what happened. */
int lap_process (void);
bool lap_is_lapping (void);
/* Forgets the running lap and the queue: a new LapTimerEngine (a start of the app) times no lap yet. */
void lap_reset (void);
/* The running lap's track and the intermediates it passed; false when no lap runs. */
bool lap_running_intermediates (int *track, int *passed);
/* The reference lap of the running (else the current) track, LAPS_NO_LAP without one. */
int lap_reference_index (void);
/* The running lap's track, LAPS_NO_TRACK when no lap runs. */
int lap_running_track (void);
/* A button's intermediate now in the running lap; returns the LAP_* flags. */
int lap_manual_intermediate (void);

#endif
