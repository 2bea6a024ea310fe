/* Laps and tracks of GPSLibrary: records in the store and their API. */
#ifndef LAPS_H
#define LAPS_H

#include <stdbool.h>
#include <stdint.h>
#include "fixtypes.h"
#include "store.h"

#define LAPS_NO_LAP 65535  /* the Java side's "no lap" index */
#define LAPS_NO_TRACK 255  /* a lap without a track */
#define LAPS_MAX_RAW_VIDEOS 4 /* raw videos (cameras) kept per lap */

/* One lap time: a record of table "LapTimes" (index = lap index, oldest first). */
typedef struct {
  int64_t lapTime100;
  int64_t dateAndTimeInSeconds; /* palm local seconds */
  int64_t overallDistance10;
  int64_t syncPoint100;
  int32_t ambientPressure1000;
  int32_t tags;
  int16_t ambientTemperature10;
  int16_t relativeHumidity100;
  int16_t vehicleIndex;
  int16_t lapRecordingType;
  int16_t weatherCondition;
  int16_t trackIndex;
  bool locked, hasData, hasOBD, hasTPMS;
  Intermediates intermediateTimes;
  char note[256];
  char videoUrl[256];
  /* The lap's videos (laps_video.c): videoUrl's overlay type (0 a linked video, 1 overlaid, 2 raw), and the
     raw videos recorded during the lap (index 0 the master) with the video position of the lap's end. */
  int32_t overlayType;
  int32_t numRawVideos;
  int64_t rawSyncPoints100[LAPS_MAX_RAW_VIDEOS];
  char rawVideos[LAPS_MAX_RAW_VIDEOS][256];
} LapRecord;

/* One track: a record of table "Tracks" (index = track index; record 0 is the "no track" entry). */
typedef struct {
  char name[64];
  int32_t trackID;     /* online track ID, 0 if none */
  int32_t certificate; /* 0 = user track, else the certification it was registered with */
  int32_t points;
  GPSCoordinate firstSpot, lastSpot;
  int64_t distance10;
} TrackRecord;

struct Laps {
  StoreTable *lapTimes;
  StoreTable *tracks;
};

/* The one Laps C object (Globals.getLaps()), its tables opened on first use. */
struct Laps *laps_instance (void);
void laps_module_init (void);
void laps_module_shutdown (void);

int laps_num_laps (struct Laps *laps);
bool laps_get (struct Laps *laps, int lapIndex, LapRecord *lap);
int laps_append (struct Laps *laps, const LapRecord *lap);
int laps_num_real_tracks (struct Laps *laps);
bool laps_get_track (struct Laps *laps, int trackIndex, TrackRecord *track);
int laps_current_track (struct Laps *laps); /* 0 when none is selected */
/* Asks for the weather at a lap just finished and keeps it in the lap (weather_laps.c). */
void laps_request_weather (int lapIndex);
/* The lap's video becomes its master raw video, unless it is one already (laps_video.c). */
void laps_keep_raw (LapRecord *lap);

#endif
