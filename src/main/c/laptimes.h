/* Lap times of GPSLibrary: sessions, track days, tags and deletion of laps and tracks. */
#ifndef LAPTIMES_H
#define LAPTIMES_H

#include <jni.h>
#include <stdbool.h>
#include "laps.h"

/* All lap records, a malloc'd copy (*n of them; NULL when there are none). */
LapRecord *lt_all (int *n);
/* The session (laps on one track, less than LT_SESSION_GAP seconds apart) and the track day (laps on one
   track on one local day) of lap i among laps[0..n): first and last lap index; returns the number of laps. */
#define LT_SESSION_GAP 900
int lt_session (const LapRecord *laps, int n, int i, int *first, int *last);
int lt_trackday (const LapRecord *laps, int n, int i, int *first, int *last);
/* The fastest lap of a track (of one vehicle, or any with vehicle < 0) that is not incomplete; LAPS_NO_LAP if none. */
int lt_fastest (const LapRecord *laps, int n, int track, int vehicle);
/* Deletes lap i with its recorded fixes; its video URL goes to the Java queue (may be null). */
void lt_delete_lap (JNIEnv *env, int i, jobject queue);

#endif
