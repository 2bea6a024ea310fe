/* value_types_core.c: utility.UUID128, Set256Type and Matrix3Type of GPSLibrary. */
#include "gpslib.h"

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define UUID128 GL_PKG "utility/UUID128"
#define SET256 GL_PKG "utility/Set256Type"
#define MATRIX3 GL_PKG "utility/Matrix3Type"

/* The Bluetooth base UUID 00000000-0000-1000-8000-00805f9b34fb that short forms are placed into. */
static const uint8_t bt_base[16] = { 0, 0, 0, 0, 0, 0, 0x10, 0, 0x80, 0, 0, 0x80, 0x5f, 0x9b, 0x34, 0xfb };

/* ---- UUID128 {private byte[] uuid} ---- */
static jfieldID uuid_fid;

static bool uuid_ids(JNIEnv *env)
{
  if (uuid_fid != NULL)
    return true;
  jclass cls = gl_class(env, UUID128);
  uuid_fid = cls != NULL ? (*env)->GetFieldID(env, cls, "uuid", "[B") : NULL;
  return uuid_fid != NULL;
}

bool gl_uuid_parse(const char *s, uint8_t out[16])
{
  char hex[33];
  int n = 0;
  if (s == NULL)
    return false;
  for (const char *p = s; *p; p++) {
    if (isxdigit((unsigned char)*p)) {
      if (n == 32)
        return false;
      hex[n++] = *p;
    } else if (*p != '-' && *p != '{' && *p != '}' && !isspace((unsigned char)*p))
      return false;
  }
  hex[n] = 0;
  uint8_t v[16];
  int first;
  if (n == 4 || n == 8) { /* 16- or 32-bit short form */
    memcpy(v, bt_base, 16);
    first = (8 - n) / 2;
  } else if (n == 32)
    first = 0;
  else
    return false;
  for (int i = 0; i < n / 2; i++) {
    char b[3] = { hex[2 * i], hex[2 * i + 1], 0 };
    v[first + i] = (uint8_t)strtoul(b, NULL, 16);
  }
  memcpy(out, v, 16);
  return true;
}

static void uuid_format(const uint8_t u[16], char s[37])
{
  snprintf(s, 37, "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x", u[0], u[1], u[2], u[3],
           u[4], u[5], u[6], u[7], u[8], u[9], u[10], u[11], u[12], u[13], u[14], u[15]);
}

jobject gl_new_uuid128(JNIEnv *env, const uint8_t bytes[16])
{
  static const uint8_t zero[16];
  jclass cls = gl_class(env, UUID128);
  jmethodID ctor = cls != NULL ? (*env)->GetMethodID(env, cls, "<init>", "()V") : NULL;
  if (ctor == NULL || !uuid_ids(env))
    return NULL;
  jobject obj = (*env)->NewObject(env, cls, ctor);
  jbyteArray a = (*env)->NewByteArray(env, 16);
  if (obj == NULL || a == NULL)
    return obj;
  (*env)->SetByteArrayRegion(env, a, 0, 16, (const jbyte *)(bytes != NULL ? bytes : zero));
  (*env)->SetObjectField(env, obj, uuid_fid, a);
  (*env)->DeleteLocalRef(env, a);
  return obj;
}

bool gl_uuid128_bytes(JNIEnv *env, jobject uuid, uint8_t out[16])
{
  memset(out, 0, 16);
  if (uuid == NULL || !uuid_ids(env))
    return false;
  jbyteArray a = (*env)->GetObjectField(env, uuid, uuid_fid);
  if (a != NULL) {
    jsize n = (*env)->GetArrayLength(env, a);
    (*env)->GetByteArrayRegion(env, a, 0, n < 16 ? n : 16, (jbyte *)out);
    (*env)->DeleteLocalRef(env, a);
  }
  return true;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_utility_UUID128_initIDs(JNIEnv *env, jclass cls)
{
  gl_class_register(env, UUID128, cls);
  uuid_fid = (*env)->GetFieldID(env, cls, "uuid", "[B");
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_utility_UUID128_toString(JNIEnv *env, jobject self)
{
  uint8_t u[16];
  char s[37];
  gl_uuid128_bytes(env, self, u);
  uuid_format(u, s);
  return gl_jstr(env, s);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_utility_UUID128_isNull(JNIEnv *env, jobject self)
{
  static const uint8_t zero[16];
  uint8_t u[16];
  gl_uuid128_bytes(env, self, u);
  return memcmp(u, zero, 16) == 0;
}

/* The UUID of a string; one that is no UUID gives the nulled UUID. */
JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_utility_UUID128_fromString(JNIEnv *env, jclass cls, jstring str)
{
  (void)cls;
  uint8_t u[16];
  char *s = gl_utf8(env, str);
  bool ok = gl_uuid_parse(s, u);
  free(s);
  return gl_new_uuid128(env, ok ? u : NULL);
}

/* The canonical lower-case form (short Bluetooth forms expanded); a string that is no UUID comes back
   unchanged. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_utility_UUID128_normalizeUUIDString(JNIEnv *env, jclass cls,
                                                                                         jstring str)
{
  (void)cls;
  uint8_t u[16];
  char out[37];
  char *s = gl_utf8(env, str);
  bool ok = gl_uuid_parse(s, u);
  free(s);
  if (!ok)
    return str;
  uuid_format(u, out);
  return gl_jstr(env, out);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_utility_UUID128_UUID128IsEqual(JNIEnv *env, jclass cls,
                                                                                     jobject u1, jobject u2)
{
  (void)cls;
  uint8_t a[16], b[16];
  gl_uuid128_bytes(env, u1, a);
  gl_uuid128_bytes(env, u2, b);
  return memcmp(a, b, 16) == 0;
}

/* ---- Set256Type {private short num; private int[8] bitmaps} ---- */
static jfieldID set_num_fid, set_bitmaps_fid;

static bool set_ids(JNIEnv *env)
{
  if (set_bitmaps_fid != NULL)
    return true;
  jclass cls = gl_class(env, SET256);
  if (cls == NULL)
    return false;
  set_num_fid = (*env)->GetFieldID(env, cls, "num", "S");
  set_bitmaps_fid = (*env)->GetFieldID(env, cls, "bitmaps", "[I");
  return set_bitmaps_fid != NULL;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_utility_Set256Type_initIDs(JNIEnv *env, jclass cls)
{
  gl_class_register(env, SET256, cls);
  set_num_fid = (*env)->GetFieldID(env, cls, "num", "S");
  set_bitmaps_fid = (*env)->GetFieldID(env, cls, "bitmaps", "[I");
}

static bool set_word(JNIEnv *env, jobject set, int value, jintArray *words, jint *word)
{
  if (set == NULL || value < 0 || value > 255 || !set_ids(env))
    return false;
  *words = (*env)->GetObjectField(env, set, set_bitmaps_fid);
  if (*words == NULL || (*env)->GetArrayLength(env, *words) < 8)
    return false;
  (*env)->GetIntArrayRegion(env, *words, value / 32, 1, word);
  return true;
}

bool gl_set256_contains(JNIEnv *env, jobject set, int value)
{
  jintArray words = NULL;
  jint word = 0;
  bool ok = set_word(env, set, value, &words, &word);
  if (words != NULL)
    (*env)->DeleteLocalRef(env, words);
  return ok && (((uint32_t)word >> (value % 32)) & 1) != 0;
}

void gl_set256_add(JNIEnv *env, jobject set, int value)
{
  jintArray words = NULL;
  jint word = 0;
  if (set_word(env, set, value, &words, &word) && (((uint32_t)word >> (value % 32)) & 1) == 0) {
    word = (jint)((uint32_t)word | (1u << (value % 32)));
    (*env)->SetIntArrayRegion(env, words, value / 32, 1, &word);
    (*env)->SetShortField(env, set, set_num_fid, (jshort)((*env)->GetShortField(env, set, set_num_fid) + 1));
  }
  if (words != NULL)
    (*env)->DeleteLocalRef(env, words);
}

void gl_set256_clear(JNIEnv *env, jobject set)
{
  if (set == NULL || !set_ids(env))
    return;
  jintArray words = (*env)->GetObjectField(env, set, set_bitmaps_fid);
  if (words != NULL) {
    jint zero[8] = { 0 };
    jsize n = (*env)->GetArrayLength(env, words);
    (*env)->SetIntArrayRegion(env, words, 0, n < 8 ? n : 8, zero);
    (*env)->DeleteLocalRef(env, words);
  }
  (*env)->SetShortField(env, set, set_num_fid, 0);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_utility_Set256Type_Set256ContainsValue(JNIEnv *env, jobject self,
                                                                                             jshort value)
{
  return gl_set256_contains(env, self, value);
}

/* ---- Matrix3Type {private double[][] cells}: Pozyx (pozyx.c) reads and writes the cells ---- */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_utility_Matrix3Type_initIDs(JNIEnv *env, jclass cls)
{
  gl_class_register(env, MATRIX3, cls);
}
