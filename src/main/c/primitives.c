/* primitives.c: the primitives.out_* holders of GPSLibrary: initIDs and value setters. */
#include "gpslib.h"

enum { OUT_BOOLEAN, OUT_SHORT, OUT_INT, OUT_LONG, OUT_FLOAT, OUT_DOUBLE, OUT_STRING, OUT_COUNT };

static const char *const out_classes[OUT_COUNT] = {
  GL_PKG "primitives/out_boolean", GL_PKG "primitives/out_short", GL_PKG "primitives/out_int",
  GL_PKG "primitives/out_long", GL_PKG "primitives/out_float", GL_PKG "primitives/out_double",
  GL_PKG "primitives/out_string",
};
static const char *const out_sigs[OUT_COUNT] = { "Z", "S", "I", "J", "F", "D", "Ljava/lang/String;" };
static jfieldID out_fids[OUT_COUNT];

static void out_init(JNIEnv *env, int kind, jclass cls)
{
  gl_class_register(env, out_classes[kind], cls);
  out_fids[kind] = (*env)->GetFieldID(env, cls, "value", out_sigs[kind]);
}

/* The field ID of `value`, from initIDs or, when the class was not initialised yet, looked up now. */
static jfieldID out_fid(JNIEnv *env, int kind, jobject out)
{
  if (out == NULL)
    return NULL;
  if (out_fids[kind] == NULL) {
    jclass cls = (*env)->GetObjectClass(env, out);
    out_fids[kind] = (*env)->GetFieldID(env, cls, "value", out_sigs[kind]);
    (*env)->DeleteLocalRef(env, cls);
  }
  return out_fids[kind];
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_primitives_out_1boolean_initIDs(JNIEnv *env, jclass cls) { out_init(env, OUT_BOOLEAN, cls); }
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_primitives_out_1short_initIDs(JNIEnv *env, jclass cls) { out_init(env, OUT_SHORT, cls); }
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_primitives_out_1int_initIDs(JNIEnv *env, jclass cls) { out_init(env, OUT_INT, cls); }
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_primitives_out_1long_initIDs(JNIEnv *env, jclass cls) { out_init(env, OUT_LONG, cls); }
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_primitives_out_1float_initIDs(JNIEnv *env, jclass cls) { out_init(env, OUT_FLOAT, cls); }
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_primitives_out_1double_initIDs(JNIEnv *env, jclass cls) { out_init(env, OUT_DOUBLE, cls); }
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_primitives_out_1string_initIDs(JNIEnv *env, jclass cls) { out_init(env, OUT_STRING, cls); }

void gl_out_boolean(JNIEnv *env, jobject out, jboolean v)
{
  jfieldID f = out_fid(env, OUT_BOOLEAN, out);
  if (f != NULL)
    (*env)->SetBooleanField(env, out, f, v);
}

void gl_out_short(JNIEnv *env, jobject out, jshort v)
{
  jfieldID f = out_fid(env, OUT_SHORT, out);
  if (f != NULL)
    (*env)->SetShortField(env, out, f, v);
}

void gl_out_int(JNIEnv *env, jobject out, jint v)
{
  jfieldID f = out_fid(env, OUT_INT, out);
  if (f != NULL)
    (*env)->SetIntField(env, out, f, v);
}

void gl_out_long(JNIEnv *env, jobject out, jlong v)
{
  jfieldID f = out_fid(env, OUT_LONG, out);
  if (f != NULL)
    (*env)->SetLongField(env, out, f, v);
}

void gl_out_float(JNIEnv *env, jobject out, jfloat v)
{
  jfieldID f = out_fid(env, OUT_FLOAT, out);
  if (f != NULL)
    (*env)->SetFloatField(env, out, f, v);
}

void gl_out_double(JNIEnv *env, jobject out, jdouble v)
{
  jfieldID f = out_fid(env, OUT_DOUBLE, out);
  if (f != NULL)
    (*env)->SetDoubleField(env, out, f, v);
}

void gl_out_string(JNIEnv *env, jobject out, const char *utf8)
{
  jfieldID f = out_fid(env, OUT_STRING, out);
  if (f == NULL)
    return;
  jstring s = gl_jstr(env, utf8);
  (*env)->SetObjectField(env, out, f, s);
  if (s != NULL)
    (*env)->DeleteLocalRef(env, s);
}

jint gl_out_get_int(JNIEnv *env, jobject out)
{
  jfieldID f = out_fid(env, OUT_INT, out);
  return f != NULL ? (*env)->GetIntField(env, out, f) : 0;
}

jlong gl_out_get_long(JNIEnv *env, jobject out)
{
  jfieldID f = out_fid(env, OUT_LONG, out);
  return f != NULL ? (*env)->GetLongField(env, out, f) : 0;
}

jshort gl_out_get_short(JNIEnv *env, jobject out)
{
  jfieldID f = out_fid(env, OUT_SHORT, out);
  return f != NULL ? (*env)->GetShortField(env, out, f) : 0;
}

jboolean gl_out_get_boolean(JNIEnv *env, jobject out)
{
  jfieldID f = out_fid(env, OUT_BOOLEAN, out);
  return f != NULL ? (*env)->GetBooleanField(env, out, f) : JNI_FALSE;
}
