/* tracing.c: utility.Tracing of GPSLibrary: trace classes, the trace file and the system log under the files dir. */
#include "gpslib.h"

#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define TRACE_FILE "LapTimer.log"
#define SYSTEM_LOG_FILE "System.log"
#define INITIAL_FILTER (1LL << 48) /* as Tracing.traceClassFilter starts: class 48 only */

static pthread_mutex_t trace_lock = PTHREAD_MUTEX_INITIALIZER;
static int64_t trace_filter = INITIAL_FILTER;
static FILE *trace_file; /* open while a filter other than the initial one is set */
static int trace_depth;  /* call nesting: priority 0 opens a call, priority 1 closes it */

bool gl_trace_enabled(int cls)
{
  return cls >= 0 && cls < 64 && ((trace_filter >> cls) & 1) != 0;
}

static void timestamp(char *buf, size_t size)
{
  struct timespec ts;
  struct tm tm;
  clock_gettime(CLOCK_REALTIME, &ts);
  localtime_r(&ts.tv_sec, &tm);
  snprintf(buf, size, "%04d-%02d-%02d %02d:%02d:%02d.%02d", tm.tm_year + 1900, tm.tm_mon + 1, tm.tm_mday,
           tm.tm_hour, tm.tm_min, tm.tm_sec, (int)(ts.tv_nsec / 10000000L));
}

/* One line to the trace file, or to stderr while no trace file is open. */
static void trace_write(char kind, int cls, int prio, const char *msg)
{
  char ts[96];
  timestamp(ts, sizeof ts);
  pthread_mutex_lock(&trace_lock);
  if (prio == 1 && trace_depth > 0)
    trace_depth--;
  FILE *f = trace_file != NULL ? trace_file : stderr;
  fprintf(f, "%s %c %2d %*s%s\n", ts, kind, cls, trace_depth * 2, "", msg);
  fflush(f);
  if (prio == 0 && trace_depth < 40)
    trace_depth++;
  pthread_mutex_unlock(&trace_lock);
}

static void trace_v(char kind, int cls, int prio, const char *fmt, va_list ap)
{
  char *msg = NULL;
  if (vasprintf(&msg, fmt, ap) < 0)
    return;
  trace_write(kind, cls, prio, msg);
  free(msg);
}

void gl_trace(int cls, int prio, const char *fmt, ...)
{
  if (!gl_trace_enabled(cls))
    return;
  va_list ap;
  va_start(ap, fmt);
  trace_v('I', cls, prio, fmt, ap);
  va_end(ap);
}

void gl_trace_warn(int cls, int prio, const char *fmt, ...)
{
  va_list ap;
  va_start(ap, fmt);
  trace_v('W', cls, prio, fmt, ap);
  va_end(ap);
}

void gl_trace_error(int cls, int prio, const char *fmt, ...)
{
  va_list ap;
  va_start(ap, fmt);
  trace_v('E', cls, prio, fmt, ap);
  va_end(ap);
}

void gl_system_log(const char *fmt, ...)
{
  char path[4096], ts[96], *msg = NULL;
  va_list ap;
  va_start(ap, fmt);
  int n = vasprintf(&msg, fmt, ap);
  va_end(ap);
  if (n < 0 || gl_files_dir() == NULL) {
    free(msg);
    return;
  }
  timestamp(ts, sizeof ts);
  gl_path(path, sizeof path, SYSTEM_LOG_FILE);
  pthread_mutex_lock(&trace_lock);
  FILE *f = fopen(path, "a");
  if (f != NULL) {
    fprintf(f, "%s %s\n", ts, msg);
    fclose(f);
  }
  pthread_mutex_unlock(&trace_lock);
  free(msg);
}

static void java_trace(JNIEnv *env, char kind, jint cls, jint prio, jstring msg)
{
  if (kind == 'I' && !gl_trace_enabled(cls))
    return;
  char *s = gl_utf8(env, msg);
  trace_write(kind, cls, prio, s != NULL ? s : "");
  free(s);
}

/* Takes the class filter from Tracing.traceClassFilter; a filter other than the initial one writes the
   trace file (appending to what a former run left), the initial one writes none. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_utility_Tracing_InitializeTracing(JNIEnv *env, jclass cls)
{
  jfieldID f = (*env)->GetStaticFieldID(env, cls, "traceClassFilter", "J");
  if (f == NULL) {
    gl_check_exception(env);
    return;
  }
  int64_t filter = (*env)->GetStaticLongField(env, cls, f);
  char path[4096];
  bool haveDir = gl_files_dir() != NULL;
  gl_path(path, sizeof path, TRACE_FILE);
  bool opened = false;
  pthread_mutex_lock(&trace_lock);
  trace_filter = filter;
  if (filter != INITIAL_FILTER && trace_file == NULL && haveDir) {
    trace_file = fopen(path, "a");
    opened = trace_file != NULL;
  } else if (filter == INITIAL_FILTER && trace_file != NULL) {
    fclose(trace_file);
    trace_file = NULL;
  }
  pthread_mutex_unlock(&trace_lock);
  if (opened)
    gl_trace_warn(-1, 4, "tracing started, class filter 0x%llx", (unsigned long long)filter);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_utility_Tracing_TRACE(JNIEnv *env, jclass cls, jint traceClass,
                                                                         jint priority, jstring format)
{
  (void)cls;
  java_trace(env, 'I', traceClass, priority, format);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_utility_Tracing_TRACEW(JNIEnv *env, jclass cls, jint traceClass,
                                                                          jint priority, jstring format)
{
  (void)cls;
  java_trace(env, 'W', traceClass, priority, format);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_utility_Tracing_TRACEE(JNIEnv *env, jclass cls, jint traceClass,
                                                                          jint priority, jstring format)
{
  (void)cls;
  java_trace(env, 'E', traceClass, priority, format);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_utility_Tracing_SystemLog(JNIEnv *env, jclass cls, jstring message)
{
  (void)cls;
  char *s = gl_utf8(env, message);
  gl_system_log("%s", s != NULL ? s : "");
  free(s);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_utility_Tracing_SystemLogFilename(JNIEnv *env, jclass cls)
{
  (void)cls;
  char path[4096];
  return gl_jstr(env, gl_path(path, sizeof path, SYSTEM_LOG_FILE));
}

/* The trace file to send, or null when there is none or it is empty. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_utility_Tracing_RequestTraceFile(JNIEnv *env, jclass cls)
{
  (void)cls;
  char path[4096];
  struct stat st;
  gl_path(path, sizeof path, TRACE_FILE);
  pthread_mutex_lock(&trace_lock);
  if (trace_file != NULL)
    fflush(trace_file);
  pthread_mutex_unlock(&trace_lock);
  if (stat(path, &st) != 0 || st.st_size == 0)
    return NULL;
  return gl_jstr(env, path);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_utility_Tracing_ClearTraceFile(JNIEnv *env, jclass cls)
{
  (void)env; (void)cls;
  char path[4096];
  if (gl_files_dir() == NULL)
    return;
  gl_path(path, sizeof path, TRACE_FILE);
  pthread_mutex_lock(&trace_lock);
  if (trace_file != NULL) {
    fclose(trace_file);
    trace_file = fopen(path, "w");
  } else
    unlink(path);
  pthread_mutex_unlock(&trace_lock);
}
