/* table.c: Table of GPSLibrary: the common base of the stored C objects (Laps, Vehicles, POIs, Fixes). */
#include "gpslib.h"
#include "store.h"

/* Writes the changed records to disk. The subclasses' tables all live in the one record store, and a
   checkpoint writes only tables that changed, so this saves the store's changed tables. Returns 0, or
   the number of tables that could not be written. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Table_checkpoint (JNIEnv *env, jobject obj)
{
  return store_checkpoint_all ();
}
