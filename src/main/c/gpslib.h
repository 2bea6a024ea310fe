/* gpslib.h: shared core of GPSLibrary: JNI plumbing, peers, strings, out_* values, files dir, upcalls, tracing. */
#ifndef GPSLIB_H
#define GPSLIB_H

#include <jni.h>
#include <stdbool.h>
#include <stddef.h>
#include <stdint.h>

/* Java package prefix for class names in FindClass form. */
#define GL_PKG "com/obrivik/gpslibrary/"

/* Build facts. The build passes -DBUILDPRODUCT=n (default 1). The library's build day is the compiler's
   __DATE__ ("Mmm dd yyyy") and nothing else: the build's expiry is computed from it (gpslibrary_app.c),
   so no define or setting moves it. GPSLIB_VERSION: the version the Java
   compares store versions with (LapTimerApplication: "newer than 24.6.0"). */
#define GPSLIB_VERSION "24.6.0"
#ifndef BUILDPRODUCT
#define BUILDPRODUCT 1
#endif

/* True once this time-limited build is past its validity (gpslibrary_app.c). */
bool gl_build_expired(void);

/* ---- JNI environment ---- */
extern JavaVM *gl_vm;
/* The JNIEnv of the calling thread; attaches the thread when it is not attached yet. */
JNIEnv *gl_env(void);
/* A global ref to a class, looked up once per name and kept (NULL and a pending exception if missing). */
jclass gl_class(JNIEnv *env, const char *name);
/* Keeps the class handed to a static initIDs native under `name` (used by the initIDs natives). */
void gl_class_register(JNIEnv *env, const char *name, jclass cls);
/* Clears and logs a pending Java exception; returns true if there was one. */
bool gl_check_exception(JNIEnv *env);

/* ---- CClass peers (jnipeer.CClass: private long peer, boolean retained) ---- */
jlong gl_get_peer(JNIEnv *env, jobject obj);
void gl_set_peer(JNIEnv *env, jobject obj, jlong peer);
jboolean gl_get_retained(JNIEnv *env, jobject obj);
void gl_set_retained(JNIEnv *env, jobject obj, jboolean retained);
#define GL_PEER(env, obj, type) ((type *)(intptr_t)gl_get_peer((env), (obj)))
#define GL_HANDLE(ptr) ((jlong)(intptr_t)(ptr))

/* A new Java object of class `cls` (FindClass form) through its (JZ)V constructor. Local ref. */
jobject gl_new_peer_object(JNIEnv *env, const char *cls, void *cobj, bool retained);
/* The singleton Java object for a C object that lives as long as the library: made once through the
   (JZ)V constructor (not retained) and kept as a global ref in *slot; returns a new local ref to it. */
jobject gl_singleton(JNIEnv *env, jobject *slot, const char *cls, void *cobj);
/* Drops the global ref in *slot (used by Globals.resetGlobals). */
void gl_singleton_drop(JNIEnv *env, jobject *slot);

/* ---- strings (standard UTF-8 on the C side) ---- */
/* malloc'd UTF-8 copy of s (NULL for a null string); free() it. */
char *gl_utf8(JNIEnv *env, jstring s);
/* Copies s into buf (truncated on a character boundary, always terminated; "" for null); returns buf. */
char *gl_utf8_buf(JNIEnv *env, jstring s, char *buf, size_t size);
/* A Java string from UTF-8 (NULL for NULL). */
jstring gl_jstr(JNIEnv *env, const char *utf8);
jstring gl_jstrf(JNIEnv *env, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
/* A new Java int[] of the count values (null when it can't be made). */
jintArray gl_int_array(JNIEnv *env, const jint *values, int count);

/* ---- primitives.out_* (public field `value`) ---- */
void gl_out_boolean(JNIEnv *env, jobject out, jboolean v);
void gl_out_short(JNIEnv *env, jobject out, jshort v);
void gl_out_int(JNIEnv *env, jobject out, jint v);
void gl_out_long(JNIEnv *env, jobject out, jlong v);
void gl_out_float(JNIEnv *env, jobject out, jfloat v);
void gl_out_double(JNIEnv *env, jobject out, jdouble v);
void gl_out_string(JNIEnv *env, jobject out, const char *utf8);
/* Reading an out_* value back (for in/out arguments). */
jint gl_out_get_int(JNIEnv *env, jobject out);
jlong gl_out_get_long(JNIEnv *env, jobject out);
jshort gl_out_get_short(JNIEnv *env, jobject out);
jboolean gl_out_get_boolean(JNIEnv *env, jobject out);

/* ---- the app's files directory (PoorMansPalmOS.DmDesktopRootDir(), asked on each use; NULL until the app has a context) ---- */
const char *gl_files_dir(void);
/* files_dir + "/" + name into buf; returns buf. */
char *gl_path(char *buf, size_t size, const char *name);
/* mkdir -p of a directory path; 0 on success. */
int gl_mkdirs(const char *dir);

/* ---- time (PalmOS style: seconds since 1904-01-01 in local time; ticks are 1/100 s) ---- */
#define GL_PALM_EPOCH_OFFSET 2082844800LL /* seconds from 1904-01-01 to 1970-01-01 */
#define GL_INVALID_TIME 2147483648LL
int64_t gl_palm_seconds_now(void);          /* local time, as TimGetSeconds */
int64_t gl_palm_utc_to_local(int64_t utc);
int64_t gl_palm_local_to_utc(int64_t local);
int64_t gl_ticks_now(void);                  /* monotonic 1/100 s, as Timer.CurrentTicks */

/* ---- upcalls into Java ---- */
/* GPSNotificationCenter.sharedNotificationCenter().postNotifications(ored). */
void gl_post_notifications(jlong ored);
/* C notification callbacks: registered through CFunctionListener, delivered by its native onEvent. */
typedef void (*gl_event_fn)(jlong notification, void *context);
void gl_add_listener(jlong ored, gl_event_fn fn, void *context);
void gl_remove_listener(gl_event_fn fn, void *context);
/* C blocks (closures) handed to Java as BlockListener handles: a block starts with one reference (the
   maker's); BlockListener's copyBlock adds one and its releaseBlock drops one; the last drop frees it. */
typedef void (*gl_block_fn)(void *context, jint arg);
jlong gl_block_new(gl_block_fn fn, void *context, void (*free_context)(void *));
void gl_block_release(jlong block);
void gl_block_call(jlong block, jint arg);
/* views.Dialog.show(alertId, arg1..arg4, listener): shows alert `alertId` (arguments may be NULL); the
   chosen button index goes to fn(context, index) through a DialogResultBlockListener (fn NULL: none). */
void gl_dialog(int alertId, const char *arg1, const char *arg2, const char *arg3, const char *arg4,
               gl_block_fn fn, void *context);
/* PoorMansPalmOS app preferences (Java SharedPreferences). */
jint gl_pref_get_int(const char *key);
void gl_pref_set_int(const char *key, jint v);
jlong gl_pref_get_long(const char *key);
void gl_pref_set_long(const char *key, jlong v);
jboolean gl_pref_get_boolean(const char *key);
void gl_pref_set_boolean(const char *key, jboolean v);
bool gl_pref_has(const char *key);
/* malloc'd value (NULL when unset); free() it. */
char *gl_pref_get_string(const char *key);
void gl_pref_set_string(const char *key, const char *v);
/* PoorMansPalmOS.playSound(index) / speakTime(csecs). */
void gl_play_sound(int index);

/* ---- utility value types (value_types_core.c, md5.c) ---- */
/* A new utility.UUID128 holding the 16 bytes (NULL bytes: the nulled UUID). Local ref. */
jobject gl_new_uuid128(JNIEnv *env, const uint8_t bytes[16]);
/* The 16 bytes of a UUID128 (zeros for null or an unset one); false when obj is null. */
bool gl_uuid128_bytes(JNIEnv *env, jobject uuid, uint8_t out[16]);
/* Parses "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx" (dashes optional) or a 16/32-bit Bluetooth short form. */
bool gl_uuid_parse(const char *s, uint8_t out[16]);
/* utility.Set256Type: membership, adding (keeps its count `num`), emptying. */
bool gl_set256_contains(JNIEnv *env, jobject set, int value);
void gl_set256_add(JNIEnv *env, jobject set, int value);
void gl_set256_clear(JNIEnv *env, jobject set);
/* MD5 (RFC 1321) of a buffer, and of a file (false when it can't be read). */
void gl_md5(const void *data, size_t len, uint8_t out[16]);
bool gl_md5_file(const char *path, uint8_t out[16]);
/* A new utility.MD5Type holding the digest; the digest of an MD5Type (false when null or unset). */
jobject gl_new_md5type(JNIEnv *env, const uint8_t digest[16]);
bool gl_md5type_bytes(JNIEnv *env, jobject md5, uint8_t out[16]);

/* ---- tracing (utility/Tracing) ---- */
bool gl_trace_enabled(int cls);
void gl_trace(int cls, int prio, const char *fmt, ...) __attribute__((format(printf, 3, 4)));
void gl_trace_warn(int cls, int prio, const char *fmt, ...) __attribute__((format(printf, 3, 4)));
void gl_trace_error(int cls, int prio, const char *fmt, ...) __attribute__((format(printf, 3, 4)));
void gl_system_log(const char *fmt, ...) __attribute__((format(printf, 1, 2)));

/* ---- Globals: the library's C objects (each owned by its module) ----
   Each module provides its own instance getter (returning its one C object, made on first use) and
   init/shutdown hooks; Globals.getX hands the instance to gl_singleton. All are weak references here,
   so the library loads without a module (its getter then answers null). A module's
   init loads its tables from the files dir, its shutdown saves them. */
struct Preferences;  /* preferences.c */
struct Laps;         /* laps.c */
struct Vehicles;     /* vehicles.c */
struct Fixes;        /* fixes.c */
struct POIs;         /* pois.c */
struct ClientServer; /* clientserver.c */
struct Preferences *prefs_instance(void) __attribute__((weak));
struct Laps *laps_instance(void) __attribute__((weak));
struct Vehicles *vehicles_instance(void) __attribute__((weak));
struct Fixes *fixes_instance(void) __attribute__((weak));
struct POIs *pois_instance(void) __attribute__((weak));
struct ClientServer *clientserver_instance(void) __attribute__((weak));
/* Library life cycle hooks, called by GPSLibrary.initializeGPSLibrary (store, prefs, vehicles, laps,
   pois, fixes, clientserver) and shutdownGPSLibrary (the reverse). Each module defines its hooks (weakly
   referenced here, so a missing module is skipped). */
void prefs_module_init(void) __attribute__((weak));
void prefs_module_shutdown(void) __attribute__((weak));
void store_module_init(void) __attribute__((weak));
void store_module_shutdown(void) __attribute__((weak));
void laps_module_init(void) __attribute__((weak));
void laps_module_shutdown(void) __attribute__((weak));
void vehicles_module_init(void) __attribute__((weak));
void vehicles_module_shutdown(void) __attribute__((weak));
void fixes_module_init(void) __attribute__((weak));
void fixes_module_shutdown(void) __attribute__((weak));
void pois_module_init(void) __attribute__((weak));
void pois_module_shutdown(void) __attribute__((weak));
void clientserver_module_init(void) __attribute__((weak));
void clientserver_module_shutdown(void) __attribute__((weak));
/* Makes the Java SensorsManager and starts its communication (sensorsmanager.c). */
void sensors_module_init(void) __attribute__((weak));
/* Saves all tables (GPSLibrary.resignActiveGPSLibrary, going to the background); weak as above. */
void store_module_checkpoint(void) __attribute__((weak));
/* Called by initializeGPSLibrary, before the init hooks, when the files dir is not the one of the previous
   initialize (the app got a new data dir, as in each Robolectric test): a module forgets what it holds
   in memory, without saving it, so that it loads from the new dir. Weak as above. */
void store_module_reset(void) __attribute__((weak));
void prefs_module_reset(void) __attribute__((weak));

#endif
