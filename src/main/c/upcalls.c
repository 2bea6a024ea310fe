/* upcalls.c: calls from GPSLibrary into Java: notifications, C listeners, blocks, dialogs, app preferences, sounds. */
#include "gpslib.h"

#include <stdatomic.h>
#include <stdlib.h>

#define NOTIFICATION_CENTER GL_PKG "model/GPSNotificationCenter"
#define CFUNCTION_LISTENER GL_PKG "model/CFunctionListener"
#define PALMOS GL_PKG "palmos/PoorMansPalmOS"

/* ---- notifications ---- */
static jobject notification_center(JNIEnv *env, jclass *cls)
{
  *cls = gl_class(env, NOTIFICATION_CENTER);
  if (*cls == NULL)
    return NULL;
  jmethodID shared = (*env)->GetStaticMethodID(env, *cls, "sharedNotificationCenter",
                                               "()L" NOTIFICATION_CENTER ";");
  return shared != NULL ? (*env)->CallStaticObjectMethod(env, *cls, shared) : NULL;
}

void gl_post_notifications(jlong ored)
{
  JNIEnv *env = gl_env();
  jclass cls;
  jobject center = notification_center(env, &cls);
  if (center != NULL) {
    jmethodID post = (*env)->GetMethodID(env, cls, "postNotifications", "(J)V");
    if (post != NULL)
      (*env)->CallVoidMethod(env, center, post, ored);
    (*env)->DeleteLocalRef(env, center);
  }
  gl_check_exception(env);
}

/* The CFunctionListener of (fn, context): made (and kept by its class's table) when `create`. */
static jobject cfunction_listener(JNIEnv *env, jclass cls, gl_event_fn fn, void *context, bool create)
{
  jmethodID mid = create
    ? (*env)->GetStaticMethodID(env, cls, "newCFunctionListenerForCallbackAndContext", "(JJ)L" CFUNCTION_LISTENER ";")
    : (*env)->GetStaticMethodID(env, cls, "existingCFunctionListenerForCallback", "(JJ)L" CFUNCTION_LISTENER ";");
  return mid != NULL ? (*env)->CallStaticObjectMethod(env, cls, mid, GL_HANDLE(fn), GL_HANDLE(context)) : NULL;
}

void gl_add_listener(jlong ored, gl_event_fn fn, void *context)
{
  JNIEnv *env = gl_env();
  jclass lcls = gl_class(env, CFUNCTION_LISTENER), ccls;
  jobject listener = lcls != NULL ? cfunction_listener(env, lcls, fn, context, true) : NULL;
  jobject center = listener != NULL ? notification_center(env, &ccls) : NULL;
  if (center != NULL) {
    jmethodID add = (*env)->GetMethodID(env, ccls, "addListenerForNotification",
                                        "(JL" NOTIFICATION_CENTER "$GPSNotificationListener;J)V");
    if (add != NULL)
      (*env)->CallVoidMethod(env, center, add, ored, listener, GL_HANDLE(context));
    (*env)->DeleteLocalRef(env, center);
  }
  if (listener != NULL)
    (*env)->DeleteLocalRef(env, listener);
  gl_check_exception(env);
}

void gl_remove_listener(gl_event_fn fn, void *context)
{
  JNIEnv *env = gl_env();
  jclass lcls = gl_class(env, CFUNCTION_LISTENER), ccls;
  jobject listener = lcls != NULL ? cfunction_listener(env, lcls, fn, context, false) : NULL;
  if (listener == NULL) {
    gl_check_exception(env);
    return;
  }
  jobject center = notification_center(env, &ccls);
  if (center != NULL) {
    jmethodID rm = (*env)->GetMethodID(env, ccls, "removeListenerForNotification",
                                       "(L" NOTIFICATION_CENTER "$GPSNotificationListener;)V");
    if (rm != NULL)
      (*env)->CallVoidMethod(env, center, rm, listener);
    (*env)->DeleteLocalRef(env, center);
  }
  jmethodID remove = (*env)->GetMethodID(env, lcls, "remove", "()V");
  if (remove != NULL)
    (*env)->CallVoidMethod(env, listener, remove);
  (*env)->DeleteLocalRef(env, listener);
  gl_check_exception(env);
}

/* CFunctionListener.onEvent: a notification registered by gl_add_listener arrives. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_CFunctionListener_onEvent(JNIEnv *env, jobject self,
                                                                                   jlong notification, jobject object)
{
  (void)object;
  jclass cls = (*env)->GetObjectClass(env, self);
  jfieldID ffn = (*env)->GetFieldID(env, cls, "callbackFctn", "J");
  jfieldID fctx = (*env)->GetFieldID(env, cls, "contextAddr", "J");
  (*env)->DeleteLocalRef(env, cls);
  if (ffn == NULL || fctx == NULL)
    return;
  gl_event_fn fn = (gl_event_fn)(intptr_t)(*env)->GetLongField(env, self, ffn);
  void *context = (void *)(intptr_t)(*env)->GetLongField(env, self, fctx);
  if (fn != NULL)
    fn(notification, context);
}

/* ---- blocks ---- */
typedef struct {
  gl_block_fn fn;
  void *context;
  void (*free_context)(void *);
  atomic_int refs;
} GLBlock;

jlong gl_block_new(gl_block_fn fn, void *context, void (*free_context)(void *))
{
  GLBlock *b = calloc(1, sizeof(GLBlock));
  if (b == NULL)
    return 0;
  b->fn = fn;
  b->context = context;
  b->free_context = free_context;
  atomic_init(&b->refs, 1);
  return GL_HANDLE(b);
}

void gl_block_release(jlong block)
{
  GLBlock *b = (GLBlock *)(intptr_t)block;
  if (b != NULL && atomic_fetch_sub(&b->refs, 1) == 1) {
    if (b->free_context != NULL)
      b->free_context(b->context);
    free(b);
  }
}

void gl_block_call(jlong block, jint arg)
{
  GLBlock *b = (GLBlock *)(intptr_t)block;
  if (b != NULL && b->fn != NULL)
    b->fn(b->context, arg);
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_jnipeer_BlockListener_copyBlock(JNIEnv *env, jclass cls, jlong block)
{
  (void)env; (void)cls;
  GLBlock *b = (GLBlock *)(intptr_t)block;
  if (b != NULL)
    atomic_fetch_add(&b->refs, 1);
  return block;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_jnipeer_BlockListener_releaseBlock(JNIEnv *env, jclass cls, jlong block)
{
  (void)env; (void)cls;
  gl_block_release(block);
}

/* DialogResultBlockListener.onSelection: the chosen button goes to the listener's block. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_views_DialogResultBlockListener_onSelection(JNIEnv *env, jobject self,
                                                                                              jint selection)
{
  jclass cls = gl_class(env, GL_PKG "jnipeer/BlockListener");
  jfieldID f = cls != NULL ? (*env)->GetFieldID(env, cls, "onCallBlock", "J") : NULL;
  if (f != NULL)
    gl_block_call((*env)->GetLongField(env, self, f), selection);
}

void gl_dialog(int alertId, const char *arg1, const char *arg2, const char *arg3, const char *arg4,
               gl_block_fn fn, void *context)
{
  JNIEnv *env = gl_env();
  jclass dcls = gl_class(env, GL_PKG "views/Dialog");
  jmethodID show = dcls != NULL ? (*env)->GetStaticMethodID(env, dcls, "show",
    "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;L" GL_PKG "views/Dialog$DialogResultListener;)V") : NULL;
  if (show == NULL) {
    gl_check_exception(env);
    return;
  }
  jobject listener = NULL;
  jlong block = 0;
  if (fn != NULL) {
    jclass lcls = gl_class(env, GL_PKG "views/DialogResultBlockListener");
    jmethodID ctor = lcls != NULL ? (*env)->GetMethodID(env, lcls, "<init>", "(J)V") : NULL;
    block = gl_block_new(fn, context, NULL);
    if (ctor != NULL)
      listener = (*env)->NewObject(env, lcls, ctor, block);
  }
  jstring a1 = gl_jstr(env, arg1), a2 = gl_jstr(env, arg2), a3 = gl_jstr(env, arg3), a4 = gl_jstr(env, arg4);
  (*env)->CallStaticVoidMethod(env, dcls, show, (jint)alertId, a1, a2, a3, a4, listener);
  gl_check_exception(env);
  gl_block_release(block); /* the listener holds its own reference */
  jobject refs[] = { a1, a2, a3, a4, listener };
  for (int i = 0; i < 5; i++)
    if (refs[i] != NULL)
      (*env)->DeleteLocalRef(env, refs[i]);
}

/* ---- PoorMansPalmOS app preferences and sounds ---- */
static jmethodID palmos_method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
  *cls = gl_class(env, PALMOS);
  return *cls != NULL ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

jint gl_pref_get_int(const char *key)
{
  JNIEnv *env = gl_env();
  jclass cls;
  jmethodID m = palmos_method(env, &cls, "PrefGetAppIntPreference", "(Ljava/lang/String;)I");
  jstring k = gl_jstr(env, key);
  jint v = m != NULL ? (*env)->CallStaticIntMethod(env, cls, m, k) : 0;
  (*env)->DeleteLocalRef(env, k);
  return gl_check_exception(env) ? 0 : v;
}

void gl_pref_set_int(const char *key, jint v)
{
  JNIEnv *env = gl_env();
  jclass cls;
  jmethodID m = palmos_method(env, &cls, "PrefSetAppIntPreference", "(Ljava/lang/String;I)V");
  jstring k = gl_jstr(env, key);
  if (m != NULL)
    (*env)->CallStaticVoidMethod(env, cls, m, k, v);
  (*env)->DeleteLocalRef(env, k);
  gl_check_exception(env);
}

jlong gl_pref_get_long(const char *key)
{
  JNIEnv *env = gl_env();
  jclass cls;
  jmethodID m = palmos_method(env, &cls, "PrefGetAppLongPreference", "(Ljava/lang/String;)J");
  jstring k = gl_jstr(env, key);
  jlong v = m != NULL ? (*env)->CallStaticLongMethod(env, cls, m, k) : 0;
  (*env)->DeleteLocalRef(env, k);
  return gl_check_exception(env) ? 0 : v;
}

void gl_pref_set_long(const char *key, jlong v)
{
  JNIEnv *env = gl_env();
  jclass cls;
  jmethodID m = palmos_method(env, &cls, "PrefSetAppLongPreference", "(Ljava/lang/String;J)V");
  jstring k = gl_jstr(env, key);
  if (m != NULL)
    (*env)->CallStaticVoidMethod(env, cls, m, k, v);
  (*env)->DeleteLocalRef(env, k);
  gl_check_exception(env);
}

jboolean gl_pref_get_boolean(const char *key)
{
  JNIEnv *env = gl_env();
  jclass cls;
  jmethodID m = palmos_method(env, &cls, "PrefGetAppBooleanPreference", "(Ljava/lang/String;)Z");
  jstring k = gl_jstr(env, key);
  jboolean v = m != NULL ? (*env)->CallStaticBooleanMethod(env, cls, m, k) : JNI_FALSE;
  (*env)->DeleteLocalRef(env, k);
  return gl_check_exception(env) ? JNI_FALSE : v;
}

void gl_pref_set_boolean(const char *key, jboolean v)
{
  JNIEnv *env = gl_env();
  jclass cls;
  jmethodID m = palmos_method(env, &cls, "PrefSetAppBooleanPreference", "(Ljava/lang/String;Z)V");
  jstring k = gl_jstr(env, key);
  if (m != NULL)
    (*env)->CallStaticVoidMethod(env, cls, m, k, v);
  (*env)->DeleteLocalRef(env, k);
  gl_check_exception(env);
}

bool gl_pref_has(const char *key)
{
  JNIEnv *env = gl_env();
  jclass cls;
  jmethodID m = palmos_method(env, &cls, "PrefHasAppPreference", "(Ljava/lang/String;)Z");
  jstring k = gl_jstr(env, key);
  jboolean v = m != NULL ? (*env)->CallStaticBooleanMethod(env, cls, m, k) : JNI_FALSE;
  (*env)->DeleteLocalRef(env, k);
  return !gl_check_exception(env) && v;
}

char *gl_pref_get_string(const char *key)
{
  JNIEnv *env = gl_env();
  jclass cls;
  jmethodID m = palmos_method(env, &cls, "PrefGetAppStringPreference", "(Ljava/lang/String;)Ljava/lang/String;");
  jstring k = gl_jstr(env, key);
  jstring v = m != NULL ? (*env)->CallStaticObjectMethod(env, cls, m, k) : NULL;
  (*env)->DeleteLocalRef(env, k);
  if (gl_check_exception(env) || v == NULL)
    return NULL;
  char *s = gl_utf8(env, v);
  (*env)->DeleteLocalRef(env, v);
  return s;
}

void gl_pref_set_string(const char *key, const char *v)
{
  JNIEnv *env = gl_env();
  jclass cls;
  jmethodID m = palmos_method(env, &cls, "PrefSetAppStringPreference", "(Ljava/lang/String;Ljava/lang/String;)V");
  jstring k = gl_jstr(env, key), s = gl_jstr(env, v);
  if (m != NULL)
    (*env)->CallStaticVoidMethod(env, cls, m, k, s);
  (*env)->DeleteLocalRef(env, k);
  if (s != NULL)
    (*env)->DeleteLocalRef(env, s);
  gl_check_exception(env);
}

void gl_play_sound(int index)
{
  JNIEnv *env = gl_env();
  jclass cls;
  jmethodID m = palmos_method(env, &cls, "playSound", "(I)V");
  if (m != NULL)
    (*env)->CallStaticVoidMethod(env, cls, m, (jint)index);
  gl_check_exception(env);
}

/* ---- classes whose IDs C uses later: their initIDs keep the class (the sensor and online modules
   look up the members they call through gl_class) ---- */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_sensors_Sensor_initIDs(JNIEnv *env, jclass cls)
{
  gl_class_register(env, GL_PKG "sensors/Sensor", cls);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_sensors_SensorsManager_initIDs(JNIEnv *env, jclass cls)
{
  gl_class_register(env, GL_PKG "sensors/SensorsManager", cls);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_GPSClient_initIDs(JNIEnv *env, jclass cls)
{
  gl_class_register(env, GL_PKG "model/GPSClient", cls);
}
