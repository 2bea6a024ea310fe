/* Recorded fixes of laps in GPSLibrary (the project's own native library, written here): the Fixes natives that read and edit the GPSRecords table for the lap screens. */
#include "gpslib.h"
#include "importexport.h"

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getOverallRecords (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return store_count (ie_records ());
}
