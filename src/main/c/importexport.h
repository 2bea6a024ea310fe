/* Import and export of GPSLibrary: the laps' recorded fixes and the shared file helpers. */
#ifndef IMPORTEXPORT_H
#define IMPORTEXPORT_H

#include <jni.h>
#include <stdbool.h>
#include <stdio.h>
#include "fixtypes.h"
#include "laps.h"

/* The recorded fixes of the laps: table "GPSRecords", one fixed-size GPSRecord each, oldest first;
   a record's lapIndex is the lap it belongs to. */
StoreTable *ie_records (void);

/* Adds a lap with its n recorded fixes (their times and distances from the first fix are filled in here;
   a lap without a lap time gets its time, distance and date from them). Returns the new lap's index, or -1. */
int ie_add_lap (LapRecord *lap, GPSRecord *records, int n);

/* A new lap record for an import: no track, the current vehicle, note = the file's name. */
void ie_new_lap (LapRecord *lap, const char *path);

/* The index of the track called name (a new track when there is none), 0 for an empty name. */
int ie_track_named (const char *name, int32_t trackID, int32_t certificate, bool overwrite);

/* The app's cache dir + "/" + name (PoorMansPalmOS.DmDesktopTmpDir()); false when it can't be had. */
bool ie_tmp_path (JNIEnv *env, const char *name, char *buf, size_t size);

/* The file's text (plain or gzip), malloc'd and NUL-terminated; NULL when it can't be read. */
char *ie_read_file (const char *path, size_t *len);

/* True when the extension of path (the text after its last '.', or all of it) is one of exts ("gpx", ...). */
bool ie_has_extension (const char *path, const char *const *exts);

/* XML helpers: writes s escaped; reads attribute name of the tag at tag (up to its '>') unescaped into buf. */
void ie_xml_escape (FILE *f, const char *s);
bool ie_xml_attr (const char *tag, const char *name, char *buf, size_t size);

/* The POI set file (.hpoil, gzip: .hpoiz) of a track: written here, read by POISetImporter. */
bool ie_write_poi_set (int trackIndex, const char *path);

/* The indoor positioning site of a track set's <pozyx> tag, stored for its track (pozyx.c). */
void pozyx_import_site (int trackIndex, const char *trackname, const char *tag);

/* Calls a Java listener's method (void result) with the arguments given (signature sig). */
void ie_call_listener (JNIEnv *env, jobject listener, const char *method, const char *sig, ...);

#endif
