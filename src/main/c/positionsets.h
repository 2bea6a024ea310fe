/* PositionSets of GPSLibrary: the online groups and tracks whose positions the user shares and sees. */
#ifndef POSITIONSETS_H
#define POSITIONSETS_H

#include <stdbool.h>
#include <stdint.h>
#include "store.h"

#define POSITIONSETS_NONE 65535 /* the Java side's "no such set" index */

/* Set types: 2 and 3 track sets, 4 a group. Statuses: 0 temporary (looked at, not joined), 1 active,
   2 disconnected, 3 awaiting activation, 4 left (deleted). Policy bit 1: members show their real name. */
typedef struct {
  int32_t groupOrTrackID, type, status, policy;
  char name[64], description[256], owner[128], nickname[32];
} PositionSetRecord;

struct PositionSets {
  StoreTable *sets;
};

/* The one PositionSets C object (Laps.getPositionSets()), its table ("PositionSets") opened on first use. */
struct PositionSets *positionsets_instance (void);
/* Index of the set of a group or track ID, POSITIONSETS_NONE when there is none. */
int positionsets_index_for_id (struct PositionSets *ps, int groupOrTrackID);
bool positionsets_get (struct PositionSets *ps, int index, PositionSetRecord *rec);
/* Stores a set (replacing the one of the same ID); returns its index. What ClientServer learns of a group goes here. */
int positionsets_put (struct PositionSets *ps, const PositionSetRecord *rec);
/* Where a group's and a user's PNG are kept (the folder is made). */
char *positionsets_group_png_path (char *buf, int size, int groupID);
char *positionsets_user_png_path (char *buf, int size, const uint8_t uuid[16]);

#endif
