/* stringutils.c: StringUtils of GPSLibrary: distances as text. */
#include "gpslib.h"
#include "units.h"

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_StringUtils_initIDs(JNIEnv *env, jclass cls)
{
  gl_class_register(env, GL_PKG "StringUtils", cls);
}

/* A distance in 1/10 m (as every caller passes it) in metres or feet, by the user's units. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_StringUtils_stringMFtFromDistance(JNIEnv *env, jclass cls,
                                                                                       jlong distance10)
{
  (void)cls;
  char s[48];
  units_mft_string(distance10, s, sizeof s);
  return gl_jstr(env, s);
}
