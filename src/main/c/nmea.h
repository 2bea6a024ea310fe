/* NMEA 0183 parser of GPSLibrary: sentences into GPS fixes and satellites. */
#ifndef NMEA_H
#define NMEA_H

#include <stdbool.h>
#include <stddef.h>
#include <stdint.h>
#include "fixtypes.h"

/* Change flags handed to NMEAParser.ProcessBytesListener.onChange, one call per sentence that changed something. */
#define NMEA_FIX_COMPLETE 1   /* an epoch (all sentences of one receiver time) is complete: lastComplete holds it */
#define NMEA_SATELLITES 2     /* the satellites in view (GSV) or in use (GSA) changed */
#define NMEA_FIX_UPDATED 4    /* the current fix got a new position, speed or course */

#define NMEA_MAX_SATELLITES 64

typedef struct {
  int nmeaID, signalStrength, azimut, height;
  bool tracked;
  char talker[2]; /* the system whose GSV sentences told of it (GP, GL, ...) */
  unsigned signals; /* a bit per signal ID (NMEA 4.10) whose GSV list holds it; bit 0 for a list of all signals */
} NMEASatellite;

typedef struct NMEAParserState {
  int comMode;
  int64_t deviceFactor;          /* the receiver's delay in ticks, taken off the fix times */
  char line[128];
  size_t lineLen;
  bool bytesReceived;
  GPSFix current, lastComplete;
  int64_t timCurrent, timLastComplete;   /* ticks; GL_INVALID_TIME until there is one */
  int64_t epochTime;             /* receiver time of day of the current epoch (1/100 s), -1 none */
  bool epochHasRMC, epochHasGGA, epochCompleted;
  int day, month, year;          /* last date from RMC/ZDA (0 = none yet) */
  int accuracyMethod;            /* 0 none, 1 HDOP, 2 GBS */
  int64_t prevEpochTime, prevEpochTicks;
  int receiverRate10, sentenceRate10;
  NMEASatellite sats[NMEA_MAX_SATELLITES], gsv[NMEA_MAX_SATELLITES];
  int numSats, gsvCount;
  int usedIDs[32], numUsed;
  int64_t gsaEpoch;              /* epoch of the GSA rows in usedIDs */
  int64_t satellitesTicks;
  char commands[160], processed[160], talkers[64];
} NMEAParserState;

void nmea_init (NMEAParserState *p, int comMode);
/* One sentence (with or without its line end). Returns the change flags; 0 for a sentence that is
   rejected (bad checksum, not NMEA) or that changes nothing. */
int nmea_sentence (NMEAParserState *p, const char *sentence);
/* Palm seconds (UTC) of a date and a time of day in 1/100 s. */
int64_t nmea_palm_seconds (int year, int month, int day, int64_t timeOfDay100);

#endif
