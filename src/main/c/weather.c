/* Weather requests of GPSLibrary: C completion blocks that the Java OpenWeatherMap answers. */
#include <stdlib.h>
#include "gpslib.h"
#include "weather.h"

/* A completion block: counted references (the maker's, plus one per copy that a Java handler holds). */
typedef struct {
  int refs;
  weather_fn fn;
  void *context;
} WeatherBlock;

static void block_release (WeatherBlock *b)
{
  if (b != NULL && __atomic_sub_fetch (&b->refs, 1, __ATOMIC_ACQ_REL) == 0)
    free (b);
}

/* Asks OpenWeatherMap.sharedMap() for the current weather through an OpenWeatherMapNativeRequestWeatherHandler;
   fn gets it once it is loaded (OpenWeatherMap drops a request that finds no weather in time). */
void weather_request (weather_fn fn, void *context)
{
  JNIEnv *env = gl_env ();
  WeatherBlock *b = malloc (sizeof *b);
  jclass mapClass = gl_class (env, GL_PKG "model/OpenWeatherMap");
  jclass handlerClass = gl_class (env, GL_PKG "model/OpenWeatherMapNativeRequestWeatherHandler");
  jmethodID shared, request, ctor;
  jobject map, handler;

  b->refs = 1;
  b->fn = fn;
  b->context = context;
  if (mapClass != NULL && handlerClass != NULL)
    {
      shared = (*env)->GetStaticMethodID (env, mapClass, "sharedMap", "()L" GL_PKG "model/OpenWeatherMap;");
      request = (*env)->GetMethodID (env, mapClass, "requestWeather", "(L" GL_PKG "model/OpenWeatherMap$RequestWeatherHandler;)V");
      ctor = (*env)->GetMethodID (env, handlerClass, "<init>", "(J)V");
      map = shared != NULL ? (*env)->CallStaticObjectMethod (env, mapClass, shared) : NULL;
      handler = map != NULL && ctor != NULL ? (*env)->NewObject (env, handlerClass, ctor, GL_HANDLE (b)) : NULL;
      if (handler != NULL && request != NULL)
        (*env)->CallVoidMethod (env, map, request, handler);
      if (handler != NULL)
        (*env)->DeleteLocalRef (env, handler);
      if (map != NULL)
        (*env)->DeleteLocalRef (env, map);
    }
  gl_check_exception (env);
  block_release (b);
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_OpenWeatherMapNativeRequestWeatherHandler_copyOnCompletionBlock (JNIEnv *env,
                                                                                                                      jclass cls,
                                                                                                                      jlong block)
{
  WeatherBlock *b = (WeatherBlock *)(intptr_t)block;

  (void)env, (void)cls;
  if (b != NULL)
    __atomic_add_fetch (&b->refs, 1, __ATOMIC_ACQ_REL);
  return block;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_OpenWeatherMapNativeRequestWeatherHandler_releaseOnCompletionBlock (JNIEnv *env,
                                                                                                                         jclass cls,
                                                                                                                         jlong block)
{
  (void)env, (void)cls;
  block_release ((WeatherBlock *)(intptr_t)block);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_OpenWeatherMapNativeRequestWeatherHandler_onCompletion (JNIEnv *env, jobject self,
                                                                                                              jshort condition,
                                                                                                              jshort temperature10,
                                                                                                              jint pressure1000,
                                                                                                              jshort humidity100)
{
  static jfieldID blockField;
  WeatherBlock *b;

  if (blockField == NULL)
    blockField = (*env)->GetFieldID (env, (*env)->GetObjectClass (env, self), "onCompletionBlock", "J");
  b = (WeatherBlock *)(intptr_t)(*env)->GetLongField (env, self, blockField);
  if (b != NULL && b->fn != NULL)
    b->fn (b->context, condition, temperature10, pressure1000, humidity100);
}
