/* POIs of GPSLibrary: POI and trigger records in the store. */
#ifndef POIS_H
#define POIS_H

#include <stdbool.h>
#include <stdint.h>
#include "fixtypes.h"
#include "store.h"

/* One POI or trigger of a track: a record of table "POIs" (POIs.GPSPOIType plus its track and settings). */
typedef struct {
  int32_t trackIndex;
  int32_t level, direction1, poiPosition, triggerType, timerType, primaryType, detection, displayDirection10;
  bool isUserDefined;
  GPSCoordinate pos;
  char description[128];
} POIRecord;

struct POIs {
  StoreTable *pois;
};

/* The one POIs C object (Globals.getPOIs()), its table opened on first use. */
struct POIs *pois_instance (void);
void pois_module_init (void);
void pois_module_shutdown (void);

int pois_count_for_track (struct POIs *pois, int trackIndex);
/* A new POIs.GPSPOIType of a POI record (triggers.c). */
jobject pois_poi_to_java (JNIEnv *env, const POIRecord *poi);

#endif
