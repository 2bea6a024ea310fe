/* ClientServer of GPSLibrary: the online service's handle and state. */
#include <stdlib.h>
#include "gpslib.h"

/* The online service (Globals.getClientServer()); its transport is the Java GPSClient. */
struct ClientServer {
  int unused;
};

static struct ClientServer clientserver_object;

struct ClientServer *clientserver_instance (void)
{
  return &clientserver_object;
}

/* Offline while no server is set: GPSClient connects to the app setting "kHostname". */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_isOffline (JNIEnv *env, jclass cls)
{
  char *host = gl_pref_get_string ("kHostname");
  bool offline = host == NULL || host[0] == 0;

  (void)env, (void)cls;
  free (host);
  return offline;
}
