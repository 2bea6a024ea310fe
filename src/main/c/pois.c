/* POIs of GPSLibrary: the POI table. */
#include <jni.h>
#include "pois.h"

static struct POIs pois_object;

struct POIs *pois_instance (void)
{
  if (pois_object.pois == NULL)
    pois_object.pois = store_open ("POIs", sizeof (POIRecord));
  return &pois_object;
}

void pois_module_init (void)
{
  pois_instance ();
}

void pois_module_shutdown (void)
{
  store_checkpoint (pois_object.pois);
}

int pois_count_for_track (struct POIs *pois, int trackIndex)
{
  POIRecord poi;
  int i, n = 0;

  for (i = 0; i < store_count (pois->pois); i++)
    if (store_get (pois->pois, i, &poi, sizeof poi) >= 0 && poi.trackIndex == trackIndex)
      n++;
  return n;
}

/* POIs reads no Java fields on the start path: nothing to cache. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_POIs_initIDs (JNIEnv *env, jclass cls)
{
  (void)env, (void)cls;
}
