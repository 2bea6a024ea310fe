/* gpslib.c: shared core of GPSLibrary: JNI_OnLoad, env, classes, peers, singletons, strings, files dir. */
#include "gpslib.h"

#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

JavaVM *gl_vm;

static pthread_mutex_t gl_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
  (void)reserved;
  gl_vm = vm;
  return JNI_VERSION_1_6;
}

JNIEnv *gl_env(void)
{
  JNIEnv *env = NULL;
  if (gl_vm == NULL)
    return NULL;
  jint rc = (*gl_vm)->GetEnv(gl_vm, (void **)&env, JNI_VERSION_1_6);
  if (rc == JNI_EDETACHED) {
    if ((*gl_vm)->AttachCurrentThread(gl_vm, (void **)&env, NULL) != JNI_OK)
      return NULL;
  }
  return env;
}

/* ---- classes, looked up once by name and kept as global refs ---- */
#define GL_MAX_CLASSES 128
static struct { const char *name; jclass cls; } gl_classes[GL_MAX_CLASSES];
static int gl_num_classes;

static jclass gl_class_find_cached(const char *name)
{
  for (int i = 0; i < gl_num_classes; i++)
    if (strcmp(gl_classes[i].name, name) == 0)
      return gl_classes[i].cls;
  return NULL;
}

static jclass gl_class_store(JNIEnv *env, const char *name, jclass local)
{
  pthread_mutex_lock(&gl_lock);
  jclass cls = gl_class_find_cached(name);
  if (cls == NULL && gl_num_classes < GL_MAX_CLASSES) {
    cls = (*env)->NewGlobalRef(env, local);
    gl_classes[gl_num_classes].name = strdup(name);
    gl_classes[gl_num_classes].cls = cls;
    gl_num_classes++;
  }
  pthread_mutex_unlock(&gl_lock);
  return cls != NULL ? cls : local;
}

jclass gl_class(JNIEnv *env, const char *name)
{
  pthread_mutex_lock(&gl_lock);
  jclass cls = gl_class_find_cached(name);
  pthread_mutex_unlock(&gl_lock);
  if (cls != NULL)
    return cls;
  jclass local = (*env)->FindClass(env, name);
  if (local == NULL)
    return NULL;
  cls = gl_class_store(env, name, local);
  if (cls != local)
    (*env)->DeleteLocalRef(env, local);
  return cls;
}

/* Keeps a class handed to a static initIDs native (the class loader that made it is the right one). */
void gl_class_register(JNIEnv *env, const char *name, jclass cls)
{
  gl_class_store(env, name, cls);
}

bool gl_check_exception(JNIEnv *env)
{
  if (!(*env)->ExceptionCheck(env))
    return false;
  (*env)->ExceptionDescribe(env);
  (*env)->ExceptionClear(env);
  return true;
}

/* ---- CClass peers ---- */
static jfieldID gl_peer_fid, gl_retained_fid;

static bool gl_peer_ids(JNIEnv *env)
{
  if (gl_peer_fid != NULL)
    return true;
  jclass cls = gl_class(env, GL_PKG "jnipeer/CClass");
  if (cls == NULL)
    return false;
  gl_peer_fid = (*env)->GetFieldID(env, cls, "peer", "J");
  gl_retained_fid = (*env)->GetFieldID(env, cls, "retained", "Z");
  return gl_peer_fid != NULL && gl_retained_fid != NULL;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_jnipeer_CClass_initIDs(JNIEnv *env, jclass cls)
{
  gl_class_register(env, GL_PKG "jnipeer/CClass", cls);
  gl_peer_ids(env);
}

jlong gl_get_peer(JNIEnv *env, jobject obj)
{
  if (obj == NULL || !gl_peer_ids(env))
    return 0;
  return (*env)->GetLongField(env, obj, gl_peer_fid);
}

void gl_set_peer(JNIEnv *env, jobject obj, jlong peer)
{
  if (obj != NULL && gl_peer_ids(env))
    (*env)->SetLongField(env, obj, gl_peer_fid, peer);
}

jboolean gl_get_retained(JNIEnv *env, jobject obj)
{
  if (obj == NULL || !gl_peer_ids(env))
    return JNI_FALSE;
  return (*env)->GetBooleanField(env, obj, gl_retained_fid);
}

void gl_set_retained(JNIEnv *env, jobject obj, jboolean retained)
{
  if (obj != NULL && gl_peer_ids(env))
    (*env)->SetBooleanField(env, obj, gl_retained_fid, retained);
}

jobject gl_new_peer_object(JNIEnv *env, const char *clsName, void *cobj, bool retained)
{
  jclass cls = gl_class(env, clsName);
  if (cls == NULL)
    return NULL;
  jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(JZ)V");
  if (ctor == NULL)
    return NULL;
  return (*env)->NewObject(env, cls, ctor, GL_HANDLE(cobj), retained ? JNI_TRUE : JNI_FALSE);
}

jobject gl_singleton(JNIEnv *env, jobject *slot, const char *clsName, void *cobj)
{
  if (cobj == NULL)
    return NULL;
  pthread_mutex_lock(&gl_lock);
  jobject global = *slot;
  pthread_mutex_unlock(&gl_lock);
  if (global == NULL) {
    jobject local = gl_new_peer_object(env, clsName, cobj, false);
    if (local == NULL)
      return NULL;
    pthread_mutex_lock(&gl_lock);
    if (*slot == NULL)
      *slot = (*env)->NewGlobalRef(env, local);
    global = *slot;
    pthread_mutex_unlock(&gl_lock);
    (*env)->DeleteLocalRef(env, local);
  }
  return (*env)->NewLocalRef(env, global);
}

void gl_singleton_drop(JNIEnv *env, jobject *slot)
{
  pthread_mutex_lock(&gl_lock);
  jobject global = *slot;
  *slot = NULL;
  pthread_mutex_unlock(&gl_lock);
  if (global != NULL)
    (*env)->DeleteGlobalRef(env, global);
}

/* ---- strings: standard UTF-8 <-> Java UTF-16 ---- */
char *gl_utf8(JNIEnv *env, jstring s)
{
  if (s == NULL)
    return NULL;
  jsize n = (*env)->GetStringLength(env, s);
  const jchar *u = (*env)->GetStringChars(env, s, NULL);
  if (u == NULL)
    return NULL;
  char *out = malloc((size_t)n * 3 + 1);
  size_t o = 0;
  for (jsize i = 0; out != NULL && i < n; i++) {
    uint32_t c = u[i];
    if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000) {
      c = 0x10000 + ((c - 0xD800) << 10) + (u[i + 1] - 0xDC00);
      i++;
    }
    if (c < 0x80)
      out[o++] = (char)c;
    else if (c < 0x800) {
      out[o++] = (char)(0xC0 | (c >> 6));
      out[o++] = (char)(0x80 | (c & 0x3F));
    } else if (c < 0x10000) {
      out[o++] = (char)(0xE0 | (c >> 12));
      out[o++] = (char)(0x80 | ((c >> 6) & 0x3F));
      out[o++] = (char)(0x80 | (c & 0x3F));
    } else {
      out[o++] = (char)(0xF0 | (c >> 18));
      out[o++] = (char)(0x80 | ((c >> 12) & 0x3F));
      out[o++] = (char)(0x80 | ((c >> 6) & 0x3F));
      out[o++] = (char)(0x80 | (c & 0x3F));
    }
  }
  (*env)->ReleaseStringChars(env, s, u);
  if (out != NULL)
    out[o] = 0;
  return out;
}

char *gl_utf8_buf(JNIEnv *env, jstring s, char *buf, size_t size)
{
  if (size == 0)
    return buf;
  buf[0] = 0;
  char *u = gl_utf8(env, s);
  if (u == NULL)
    return buf;
  size_t n = strlen(u);
  if (n >= size) {
    n = size - 1;
    while (n > 0 && ((unsigned char)u[n] & 0xC0) == 0x80) /* don't cut a character */
      n--;
  }
  memcpy(buf, u, n);
  buf[n] = 0;
  free(u);
  return buf;
}

jintArray gl_int_array(JNIEnv *env, const jint *values, int count)
{
  jintArray a = (*env)->NewIntArray(env, count);
  if (a != NULL)
    (*env)->SetIntArrayRegion(env, a, 0, count, values);
  return a;
}

jstring gl_jstr(JNIEnv *env, const char *s)
{
  if (s == NULL)
    return NULL;
  size_t n = strlen(s);
  jchar *u = malloc((n + 1) * sizeof(jchar));
  if (u == NULL)
    return NULL;
  size_t o = 0;
  const unsigned char *p = (const unsigned char *)s;
  while (*p) {
    uint32_t c = *p++;
    int more = 0;
    if (c >= 0xF0) { c &= 0x07; more = 3; }
    else if (c >= 0xE0) { c &= 0x0F; more = 2; }
    else if (c >= 0xC0) { c &= 0x1F; more = 1; }
    else if (c >= 0x80) c = 0xFFFD; /* stray continuation byte */
    while (more > 0 && (*p & 0xC0) == 0x80) {
      c = (c << 6) | (*p++ & 0x3F);
      more--;
    }
    if (more > 0)
      c = 0xFFFD;
    if (c >= 0x10000) {
      c -= 0x10000;
      u[o++] = (jchar)(0xD800 + (c >> 10));
      u[o++] = (jchar)(0xDC00 + (c & 0x3FF));
    } else
      u[o++] = (jchar)c;
  }
  jstring r = (*env)->NewString(env, u, (jsize)o);
  free(u);
  return r;
}

jstring gl_jstrf(JNIEnv *env, const char *fmt, ...)
{
  char *s = NULL;
  va_list ap;
  va_start(ap, fmt);
  int n = vasprintf(&s, fmt, ap);
  va_end(ap);
  if (n < 0)
    return NULL;
  jstring r = gl_jstr(env, s);
  free(s);
  return r;
}

/* ---- the app's files directory ---- */
/* Asked from Java on each use, as the app's context (and so the directory) can change, e.g. from one
   Robolectric test to the next. A string handed out stays valid: a changed directory gets a new one. */
static char *gl_files;

const char *gl_files_dir(void)
{
  JNIEnv *env = gl_env();
  if (env == NULL || (*env)->ExceptionCheck(env))
    return gl_files;
  jclass cls = gl_class(env, GL_PKG "palmos/PoorMansPalmOS");
  jmethodID mid = cls != NULL ? (*env)->GetStaticMethodID(env, cls, "DmDesktopRootDir", "()Ljava/lang/String;") : NULL;
  jstring s = mid != NULL ? (*env)->CallStaticObjectMethod(env, cls, mid) : NULL;
  if (gl_check_exception(env) || s == NULL)
    return gl_files; /* no application context yet */
  char *dir = gl_utf8(env, s);
  (*env)->DeleteLocalRef(env, s);
  pthread_mutex_lock(&gl_lock);
  bool changed = dir != NULL && (gl_files == NULL || strcmp(gl_files, dir) != 0);
  if (changed)
    gl_files = dir;
  const char *current = gl_files;
  pthread_mutex_unlock(&gl_lock);
  if (changed)
    gl_mkdirs(dir);
  else
    free(dir);
  return current;
}

char *gl_path(char *buf, size_t size, const char *name)
{
  const char *dir = gl_files_dir();
  snprintf(buf, size, "%s/%s", dir != NULL ? dir : ".", name);
  return buf;
}

int gl_mkdirs(const char *dir)
{
  char path[4096];
  size_t n = strlen(dir);
  if (n == 0 || n >= sizeof(path))
    return -1;
  memcpy(path, dir, n + 1);
  for (char *p = path + 1; *p; p++) {
    if (*p == '/') {
      *p = 0;
      if (mkdir(path, 0700) != 0 && errno != EEXIST)
        return -1;
      *p = '/';
    }
  }
  if (mkdir(path, 0700) != 0 && errno != EEXIST)
    return -1;
  return 0;
}
