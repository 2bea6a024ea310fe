/* usermanager.c: UserManager of GPSLibrary: the user's e-mail, name, status and driver ID, kept in the preferences. */
#include "gpslib.h"
#include "prefs.h"

#include <stdlib.h>
#include <string.h>

/* UserManager.placeholderDriverID: the driver ID of a user who has not set one. */
static const char *placeholder_driver_id (JNIEnv *env, char *buf, size_t size)
{
  jclass cls = gl_class (env, GL_PKG "model/UserManager");
  jfieldID fid = cls ? (*env)->GetStaticFieldID (env, cls, "placeholderDriverID", "Ljava/lang/String;") : NULL;
  jstring s = fid ? (*env)->GetStaticObjectField (env, cls, fid) : NULL;
  gl_check_exception (env);
  return gl_utf8_buf (env, s, buf, size);
}

static void set_from_java (JNIEnv *env, const char *key, jstring value)
{
  char *v = gl_utf8 (env, value);
  prefs_set_string (key, v ? v : "");
  free (v);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_UserManager_getUserEMail (JNIEnv *env, jclass cls)
{
  return gl_jstr (env, prefs_get_string ("userEMail", ""));
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_UserManager_getUserRealName (JNIEnv *env, jclass cls)
{
  return gl_jstr (env, prefs_get_string ("userRealName", ""));
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_UserManager_getUserStatus (JNIEnv *env, jclass cls)
{
  return gl_jstr (env, prefs_get_string ("userStatus", ""));
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_UserManager_setUserEMail (JNIEnv *env, jclass cls, jstring eMail)
{
  set_from_java (env, "userEMail", eMail);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_UserManager_setUserRealName (JNIEnv *env, jclass cls, jstring name)
{
  set_from_java (env, "userRealName", name);
}

/* The stored driver ID, or the placeholder when none is stored. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_UserManager_getDriverID (JNIEnv *env, jclass cls)
{
  char placeholder[64];
  const char *id = prefs_get_string ("driverID", NULL);
  return gl_jstr (env, id && *id ? id : placeholder_driver_id (env, placeholder, sizeof placeholder));
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_UserManager_setDriverID (JNIEnv *env, jclass cls, jstring driverID)
{
  set_from_java (env, "driverID", driverID);
}

/* Set when a driver ID other than the placeholder is stored. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_UserManager_isDriverIDSet (JNIEnv *env, jclass cls)
{
  char placeholder[64];
  const char *id = prefs_get_string ("driverID", NULL);
  return id && *id && strcmp (id, placeholder_driver_id (env, placeholder, sizeof placeholder)) != 0;
}

/* The nickname used for group membership: the driver ID when set, else the real name, else the placeholder. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_UserManager_getStandardNickname (JNIEnv *env, jclass cls)
{
  char placeholder[64];
  const char *id = prefs_get_string ("driverID", NULL), *name = prefs_get_string ("userRealName", NULL);
  placeholder_driver_id (env, placeholder, sizeof placeholder);
  if (id && *id && strcmp (id, placeholder) != 0)
    return gl_jstr (env, id);
  return gl_jstr (env, name && *name ? name : placeholder);
}
