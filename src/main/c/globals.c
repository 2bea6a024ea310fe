/* globals.c: GPSLibrary and Globals of GPSLibrary: library life cycle and the singleton model objects. */
#include "gpslib.h"

#include <dirent.h>
#include <pthread.h>
#include <string.h>

#define MODEL GL_PKG "model/"

static pthread_mutex_t globals_lock = PTHREAD_MUTEX_INITIALIZER;
static bool globals_initialized;
static jobject clientserver_obj, fixes_obj, laps_obj, prefs_obj, pois_obj, vehicles_obj;
static const char *initialized_dir; /* the files dir of the last initialize (gl_files_dir keeps it valid) */

#define CALL_HOOK(hook) do { if (hook) hook(); } while (0)

/* True when the files dir holds no table file yet: the databases are made new by this start. */
static bool databases_are_new(void)
{
  const char *dir = gl_files_dir();
  DIR *d = dir != NULL ? opendir(dir) : NULL;
  if (d == NULL)
    return true;
  bool fresh = true;
  struct dirent *e;
  while (fresh && (e = readdir(d)) != NULL) {
    size_t n = strlen(e->d_name);
    if (n > 4 && strcmp(e->d_name + n - 4, ".tbl") == 0)
      fresh = false;
  }
  closedir(d);
  return fresh;
}

/* Opens the library: the modules load their tables from the files dir. shouldReset tells the app that
   the databases were made new (it then installs its bundled content). Returns 1, or 2 when this
   time-limited build has expired (the app then shows its dialog). */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_GPSLibrary_initializeGPSLibrary(JNIEnv *env, jclass cls,
                                                                                   jstring applicationName,
                                                                                   jobject shouldReset)
{
  (void)cls;
  char name[128];
  gl_utf8_buf(env, applicationName, name, sizeof name);
  const char *dir = gl_files_dir();
  if (initialized_dir != NULL && dir != NULL && strcmp(initialized_dir, dir) != 0) {
    CALL_HOOK(store_module_reset);
    CALL_HOOK(prefs_module_reset);
    CALL_HOOK(fixes_module_shutdown); /* a new start of the app has no live fix yet */
  }
  if (dir != NULL)
    initialized_dir = dir;
  bool fresh = databases_are_new();
  gl_trace(25, 0, "call to initializeGPSLibrary (%s), files in %s%s", name, dir != NULL ? dir : "?",
           fresh ? ", new databases" : "");
  CALL_HOOK(store_module_init);
  CALL_HOOK(prefs_module_init);
  CALL_HOOK(vehicles_module_init);
  CALL_HOOK(laps_module_init);
  CALL_HOOK(pois_module_init);
  CALL_HOOK(fixes_module_init);
  CALL_HOOK(clientserver_module_init);
  CALL_HOOK(sensors_module_init);
  pthread_mutex_lock(&globals_lock);
  globals_initialized = true;
  pthread_mutex_unlock(&globals_lock);
  gl_out_boolean(env, shouldReset, fresh ? JNI_TRUE : JNI_FALSE);
  jint result = gl_build_expired() ? 2 : 1;
  gl_trace(25, 1, "initializeGPSLibrary () returns %d", (int)result);
  return result;
}

/* Saves and closes the modules (in the reverse order of opening). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_GPSLibrary_shutdownGPSLibrary(JNIEnv *env, jclass cls)
{
  (void)env; (void)cls;
  gl_trace(25, 4, "shutdownGPSLibrary ()");
  CALL_HOOK(clientserver_module_shutdown);
  CALL_HOOK(fixes_module_shutdown);
  CALL_HOOK(pois_module_shutdown);
  CALL_HOOK(laps_module_shutdown);
  CALL_HOOK(vehicles_module_shutdown);
  CALL_HOOK(prefs_module_shutdown);
  CALL_HOOK(store_module_shutdown);
}

/* Back in the foreground: 1, or 2 when the build has expired meanwhile. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_GPSLibrary_enterForegroundGPSLibrary(JNIEnv *env, jclass cls)
{
  (void)env; (void)cls;
  return gl_build_expired() ? 2 : 1;
}

/* Going to the background: every table is written, as the process may end there. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_GPSLibrary_resignActiveGPSLibrary(JNIEnv *env, jclass cls)
{
  (void)env; (void)cls;
  gl_trace(25, 4, "resignActiveGPSLibrary ()");
  CALL_HOOK(store_module_checkpoint);
}

/* ---- Globals ---- */
JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_Globals_getClientServer(JNIEnv *env, jclass cls)
{
  (void)cls;
  return gl_singleton(env, &clientserver_obj, MODEL "ClientServer", clientserver_instance ? clientserver_instance() : NULL);
}

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_Globals_getFixes(JNIEnv *env, jclass cls)
{
  (void)cls;
  return gl_singleton(env, &fixes_obj, MODEL "Fixes", fixes_instance ? fixes_instance() : NULL);
}

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_Globals_getLaps(JNIEnv *env, jclass cls)
{
  (void)cls;
  return gl_singleton(env, &laps_obj, MODEL "Laps", laps_instance ? laps_instance() : NULL);
}

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_Globals_getPrefs(JNIEnv *env, jclass cls)
{
  (void)cls;
  return gl_singleton(env, &prefs_obj, MODEL "Preferences", prefs_instance ? prefs_instance() : NULL);
}

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_Globals_getPOIs(JNIEnv *env, jclass cls)
{
  (void)cls;
  return gl_singleton(env, &pois_obj, MODEL "POIs", pois_instance ? pois_instance() : NULL);
}

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_Globals_getVehicles(JNIEnv *env, jclass cls)
{
  (void)cls;
  return gl_singleton(env, &vehicles_obj, MODEL "Vehicles", vehicles_instance ? vehicles_instance() : NULL);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_Globals_globalsInitialized(JNIEnv *env, jclass cls)
{
  (void)env; (void)cls;
  pthread_mutex_lock(&globals_lock);
  bool v = globals_initialized;
  pthread_mutex_unlock(&globals_lock);
  return v;
}

/* After a shutdown: the Java objects are let go, so the next start hands out new ones. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_Globals_resetGlobals(JNIEnv *env, jclass cls)
{
  (void)cls;
  pthread_mutex_lock(&globals_lock);
  globals_initialized = false;
  pthread_mutex_unlock(&globals_lock);
  jobject *slots[] = { &clientserver_obj, &fixes_obj, &laps_obj, &prefs_obj, &pois_obj, &vehicles_obj };
  for (int i = 0; i < 6; i++)
    gl_singleton_drop(env, slots[i]);
}
