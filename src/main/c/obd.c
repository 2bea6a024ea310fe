/* OBD of GPSLibrary: ELM327 parser, its request stimulator, channel-fed OBD status, OBD type names. */
#include <ctype.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "gpslib.h"
#include "fixtypes.h"

#define OBD_TRACE 4
#define OBD_NOTIFICATION_RECEIVED 128LL
#define OBD_NOTIFICATION_VIN 0x200LL

/* ---------------------------------------------------------------------------------------------
   OBD state: what the parser (from ELM327 answers) or a script/device (from channels) learnt. */
typedef struct {
  OBDFix fix;
  char vin[32], svin[32];
  int obdSupported;      /* mode 01 PID 1C: the OBD standard */
  int busType;           /* ELM327 protocol number 1..12 (ATDPN), 0 unknown */
  int engineType;        /* 1 combustion, 2 diesel, 3 electric, 4 hybrid; 0 unknown (PID 51) */
  int intakeType;        /* 1 natural, 2 charged; 0 unknown (MAP against barometric pressure) */
  int baroKPa;           /* PID 33 */
  bool hasBrakingPressure;
  int brakeMaxKPa;       /* highest brake pressure seen, the 100 % of the braking ratio */
  int brakeKPa;
  int catalyst40;        /* degrees Celsius + 40 */
  int voltage100;
  uint32_t pidsSupported[8]; /* mode 01 PIDs 01..FF, as the 0100/0120/... bitmaps answer them */
  bool pidsKnown;
  int64_t fixTicks;
} OBDState;

static void state_reset (OBDState *s)
{
  memset (s, 0, sizeof *s);
  s->fixTicks = GL_INVALID_TIME;
}

/* A fix holds data from now on (OBDFixType.hasFix). */
static void state_mark (OBDState *s)
{
  s->fix.fixType = 1;
}

/* Air mass flow in g/s: the MAF reading, else a speed-density estimate from RPM, MAP and intake air
   temperature for an engine of displacement1000 (cm3) at volumetric efficiency ve100 (%). */
static double state_maf (const OBDState *s, int displacement1000, int ve100)
{
  double kelvin;

  if (s->fix.maf100 > 0)
    return s->fix.maf100 / 100.0;
  if (s->fix.rpm1 <= 0 || s->fix.map1 <= 0 || displacement1000 <= 0)
    return 0.0;
  kelvin = s->fix.iatCelsius40 > 0 ? s->fix.iatCelsius40 - 40 + 273.15 : 293.15;
  /* m = p V / (R T): air (28.97 g/mol, R = 8.314), one intake per two revolutions */
  return s->fix.rpm1 / 120.0 * (s->fix.map1 * 1000.0) * (displacement1000 / 1e6) * (ve100 > 0 ? ve100 / 100.0 : 0.85)
    * 28.97 / (8.314 * kelvin);
}

/* Fuel flow in g/s (stoichiometric petrol 14.7:1, diesel 14.5:1). */
static double state_fuel_flow (const OBDState *s, int displacement1000, int ve100)
{
  return state_maf (s, displacement1000, ve100) / (s->engineType == 2 ? 14.5 : 14.7);
}

/* Consumption in l/100 km * 10 (fuel density 745 g/l, diesel 832 g/l); 0 while standing. */
static int state_liter100km10 (const OBDState *s, int displacement1000, int ve100)
{
  double litersPerHour = state_fuel_flow (s, displacement1000, ve100) * 3600.0 / (s->engineType == 2 ? 832.0 : 745.0);

  if (s->fix.obdSpeed10 <= 0)
    return 0;
  return (int)lround (litersPerHour / (s->fix.obdSpeed10 / 10.0) * 100.0 * 10.0);
}

/* Engine power in W: the fuel's heat (43 kJ/g) at an efficiency of 30 % (40 % for a diesel). */
static int64_t state_power1000 (const OBDState *s, int displacement1000, int ve100)
{
  return llround (state_fuel_flow (s, displacement1000, ve100) * 43000.0 * (s->engineType == 2 ? 0.40 : 0.30));
}

/* Torque in Nm * 10 from that power at the current RPM. */
static int state_torque10 (const OBDState *s, int displacement1000, int ve100)
{
  if (s->fix.rpm1 <= 0)
    return 0;
  return (int)lround (state_power1000 (s, displacement1000, ve100) / (2.0 * M_PI * s->fix.rpm1 / 60.0) * 10.0);
}

static int state_braking_ratio100 (const OBDState *s)
{
  if (!s->hasBrakingPressure || s->brakeMaxKPa <= 0)
    return 0;
  return s->brakeKPa * 100 / s->brakeMaxKPa;
}

static void state_brake (OBDState *s, double kPa)
{
  s->hasBrakingPressure = true;
  s->brakeKPa = (int)lround (kPa);
  if (s->brakeKPa > s->brakeMaxKPa)
    s->brakeMaxKPa = s->brakeKPa;
  s->fix.brakePressureI50 = (int16_t)lround (kPa / 50.0); /* in steps of 50 kPa */
}

static void state_map (OBDState *s, int kPa)
{
  s->fix.map1 = (int16_t)kPa;
  if (s->baroKPa > 0 && kPa > s->baroKPa + 15)
    s->intakeType = 2;
  else if (s->intakeType == 0)
    s->intakeType = 1;
}

/* ---------------------------------------------------------------------------------------------
   Mode 01 PIDs: their data length and decoding into the state. */
static int pid_length (int pid)
{
  switch (pid)
    {
    case 0x00: case 0x20: case 0x40: case 0x60: case 0x80: case 0xA0: case 0xC0: case 0xA6:
      return 4;
    case 0x0C: case 0x10: case 0x3C: case 0x42:
      return 2;
    default:
      return 1;
    }
}

static void pid_decode (OBDState *s, int pid, const uint8_t *d)
{
  int ab = d[0] * 256 + (pid_length (pid) > 1 ? d[1] : 0);

  switch (pid)
    {
    case 0x00: case 0x20: case 0x40: case 0x60: case 0x80: case 0xA0: case 0xC0:
      s->pidsSupported[pid / 32] = (uint32_t)d[0] << 24 | (uint32_t)d[1] << 16 | (uint32_t)d[2] << 8 | d[3];
      s->pidsKnown = true;
      return;
    case 0x05: s->fix.coolantTemperature10 = (int16_t)((d[0] - 40) * 10); break;
    case 0x0B: state_map (s, d[0]); break;
    case 0x0C: s->fix.rpm1 = ab / 4; break;
    case 0x0D: s->fix.obdSpeed10 = d[0] * 10; break;
    case 0x0F: s->fix.iatCelsius40 = d[0]; break;
    case 0x10: s->fix.maf100 = ab; break;
    case 0x11: s->fix.throttlePos100 = (int16_t)(d[0] * 100 / 255); break;
    case 0x1C: s->obdSupported = d[0]; return;
    case 0x2F: s->fix.fuelLevel100 = (int16_t)(d[0] * 100 / 255); break;
    case 0x33: s->baroKPa = d[0]; return;
    case 0x3C: s->catalyst40 = ab / 10; return;
    case 0x42: s->voltage100 = ab / 10; return;
    case 0x51:
      s->engineType = d[0] == 4 || d[0] == 0x0C || d[0] == 0x13 ? 2 : d[0] == 8 ? 3 : d[0] >= 0x0F ? 4 : d[0] > 0 ? 1 : 0;
      return;
    case 0x5C: s->fix.oilTemperature10 = (int16_t)((d[0] - 40) * 10); break;
    case 0xA6: s->fix.odometer1000 = ((int64_t)d[0] << 24 | d[1] << 16 | d[2] << 8 | d[3]) * 100; break;
    default:
      return;
    }
  state_mark (s);
}

static bool pid_supported (const OBDState *s, int pid)
{
  if (!s->pidsKnown || (pid & 0x1f) == 0)
    return true;
  return (s->pidsSupported[pid / 32] >> (31 - ((pid - 1) & 0x1f))) & 1;
}

/* Hex bytes of a line ("41 0C 1A F8" or "410C1AF8"); -1 if it holds anything but hex digits and blanks. */
static int hex_bytes (const char *line, uint8_t *out, int max)
{
  int n = 0, half = -1;

  for (; *line; line++)
    {
      int v;

      if (*line == ' ')
        continue;
      if (!isxdigit ((unsigned char)*line))
        return -1;
      v = isdigit ((unsigned char)*line) ? *line - '0' : toupper ((unsigned char)*line) - 'A' + 10;
      if (half < 0)
        half = v;
      else if (n < max)
        {
          out[n++] = (uint8_t)(half << 4 | v);
          half = -1;
        }
    }
  return half < 0 ? n : -1;
}

/* A mode 01 answer "41 pid data [pid data ...]" (several PIDs when they were asked together). */
static bool decode_mode01 (OBDState *s, const uint8_t *b, int n)
{
  int i = 1;

  if (n < 3 || b[0] != 0x41)
    return false;
  while (i < n)
    {
      int pid = b[i], len = pid_length (pid);

      if (i + 1 + len > n)
        break;
      pid_decode (s, pid, b + i + 1);
      i += 1 + len;
    }
  return true;
}

/* ---------------------------------------------------------------------------------------------
   OBDParser: ELM327 answers, byte by byte. In stimulated mode it asks the adapter itself: an init
   sequence, then a loop over the live PIDs, one request per answer ('>' prompt), paced by the Java
   OBDTimerContext of its OBDStimulator. Otherwise the adapter (or a script) asks, and it decodes. */
static const char *const obd_init_sequence[] = { "ATZ", "ATE0", "ATL0", "ATS1", "ATH0", "ATSP0", "0100", "ATDPN",
                                                  "0120", "0140", "0133", "011C", "0151", "0902" };
#define OBD_INIT_COUNT ((int)(sizeof obd_init_sequence / sizeof obd_init_sequence[0]))
static const uint8_t obd_live_pids[] = { 0x0C, 0x0D, 0x11, 0x10, 0x0B, 0x05, 0x0F, 0x2F, 0x5C, 0x3C, 0x42 };
#define OBD_LIVE_COUNT ((int)sizeof obd_live_pids)

typedef struct {
  pthread_mutex_t lock;
  OBDState state;
  bool stimulated, processing, awaiting;
  int obdSensorType;
  jobject sensor;        /* global ref: the connected sensor (sendBytes, its SensorsManager) */
  jobject stimulator;    /* global refs: OBDStimulator and its OBDTimerContext (stimulated only) */
  jobject timerContext;
  int step;              /* < OBD_INIT_COUNT: init command; else live PID index + OBD_INIT_COUNT */
  char command[16];      /* the command awaiting its answer */
  char line[128];
  int lineLen;
  char answer[512];      /* the lines of the current answer, '\n' separated */
  char deviceIdentifier[64];
} OBDParser;

static void timer_call (JNIEnv *env, OBDParser *p, const char *name, const char *sig, ...)
{
  jclass cls;
  jmethodID m;
  va_list ap;

  if (p->timerContext == NULL)
    return;
  cls = (*env)->GetObjectClass (env, p->timerContext);
  m = (*env)->GetMethodID (env, cls, name, sig);
  (*env)->DeleteLocalRef (env, cls);
  if (m == NULL)
    {
      gl_check_exception (env);
      return;
    }
  va_start (ap, sig);
  (*env)->CallVoidMethodV (env, p->timerContext, m, ap);
  va_end (ap);
  gl_check_exception (env);
}

static void send_command (JNIEnv *env, OBDParser *p, const char *cmd)
{
  char buf[24];
  int n = snprintf (buf, sizeof buf, "%s\r", cmd);
  jbyteArray bytes;
  jclass cls;
  jmethodID m;

  snprintf (p->command, sizeof p->command, "%s", cmd);
  p->answer[0] = 0;
  p->awaiting = true;
  gl_trace (OBD_TRACE, 4, "sending OBD request %s", cmd);
  if (p->sensor == NULL)
    return;
  cls = (*env)->GetObjectClass (env, p->sensor);
  m = (*env)->GetMethodID (env, cls, "sendBytes", "([B)Z");
  (*env)->DeleteLocalRef (env, cls);
  if (m == NULL)
    {
      gl_check_exception (env);
      return;
    }
  bytes = (*env)->NewByteArray (env, n);
  (*env)->SetByteArrayRegion (env, bytes, 0, n, (const jbyte *)buf);
  (*env)->CallBooleanMethod (env, p->sensor, m, bytes);
  gl_check_exception (env);
  (*env)->DeleteLocalRef (env, bytes);
  timer_call (env, p, "installReplyExpirationTimer", "(D)V", strcmp (cmd, "ATZ") == 0 || strcmp (cmd, "0100") == 0 ? 5.0 : 1.0);
}

/* Hands the current fix to the sensor's SensorsManager as an OBD fix (type 3) and posts it. */
static void queue_fix (JNIEnv *env, OBDParser *p)
{
  jobject manager, fix;
  jclass cls;
  jfieldID f;
  jmethodID m;

  p->state.fixTicks = gl_ticks_now ();
  if (p->sensor == NULL)
    return;
  cls = (*env)->GetObjectClass (env, p->sensor);
  f = (*env)->GetFieldID (env, cls, "sensorsManager", "L" GL_PKG "sensors/SensorsManager;");
  (*env)->DeleteLocalRef (env, cls);
  manager = f != NULL ? (*env)->GetObjectField (env, p->sensor, f) : NULL;
  if (manager == NULL)
    {
      gl_check_exception (env);
      return;
    }
  cls = (*env)->GetObjectClass (env, manager);
  m = (*env)->GetMethodID (env, cls, "queueFixForSensorWithTypeAtTime", "(Ljava/lang/Object;L" GL_PKG "sensors/Sensor;IJ)V");
  (*env)->DeleteLocalRef (env, cls);
  fix = obdfix_new (env, &p->state.fix);
  if (m != NULL && fix != NULL)
    (*env)->CallVoidMethod (env, manager, m, fix, p->sensor, (jint)3, (jlong)p->state.fixTicks);
  gl_check_exception (env);
  (*env)->DeleteLocalRef (env, fix);
  (*env)->DeleteLocalRef (env, manager);
  gl_post_notifications (OBD_NOTIFICATION_RECEIVED);
}

/* The VIN of a mode 09 PID 02 answer: the printable characters of its data, the last 17 of them.
   CAN answers come as a byte count line and "n:" frames, older buses as "49 02 nn ..." lines. */
static void decode_vin (OBDState *s, const char *answer)
{
  char vin[64];
  int len = 0;
  bool isVin = false;
  const char *line = answer;

  while (*line)
    {
      const char *end = strchr (line, '\n'), *colon;
      char buf[128];
      uint8_t b[64];
      int n, i = 0;

      n = end ? (int)(end - line) : (int)strlen (line);
      snprintf (buf, sizeof buf, "%.*s", n, line);
      colon = strchr (buf, ':');
      n = hex_bytes (colon ? colon + 1 : buf, b, sizeof b);
      if (n >= 3 && b[0] == 0x49 && b[1] == 0x02)
        i = 3, isVin = true;
      for (; n > 0 && i < n; i++)
        if (b[i] > 0x20 && b[i] < 0x7f && len < (int)sizeof vin - 1)
          vin[len++] = (char)b[i];
      line = end ? end + 1 : line + strlen (line);
    }
  vin[len] = 0;
  if (isVin && len >= 17 && strcmp (s->vin, vin + len - 17) != 0)
    {
      snprintf (s->vin, sizeof s->vin, "%s", vin + len - 17);
      gl_post_notifications (OBD_NOTIFICATION_VIN);
    }
}

/* One line of an answer. Returns true when it carried live data. */
static bool parse_line (OBDParser *p, const char *line)
{
  uint8_t b[64];
  int n;

  if (strncmp (line, "ELM327", 6) == 0 || strstr (line, "STN") == line || strstr (line, "OBDII") != NULL)
    {
      snprintf (p->deviceIdentifier, sizeof p->deviceIdentifier, "%.63s", line);
      return false;
    }
  if (strcmp (p->command, "ATDPN") == 0 && line[0] != 0)
    {
      const char *d = line[0] == 'A' && line[1] != 0 ? line + 1 : line;

      p->state.busType = (int)strtol (d, NULL, 16);
      return false;
    }
  if (strcmp (p->command, "ATRV") == 0 && isdigit ((unsigned char)line[0]))
    {
      p->state.voltage100 = (int)lround (atof (line) * 100.0);
      return false;
    }
  n = hex_bytes (line, b, sizeof b);
  return n > 0 && decode_mode01 (&p->state, b, n);
}

static void advance (JNIEnv *env, OBDParser *p)
{
  if (strcmp (p->command, "0902") == 0)
    decode_vin (&p->state, p->answer);
  p->awaiting = false;
  p->step++;
  if (p->step >= OBD_INIT_COUNT + OBD_LIVE_COUNT)
    {
      queue_fix (env, p);
      p->step = OBD_INIT_COUNT;
    }
  timer_call (env, p, "installRequestOBDSequenceTimer", "(I)V", (jint)0);
}

static void parser_byte (JNIEnv *env, OBDParser *p, char c)
{
  if (c == '\r' || c == '\n' || c == '>')
    {
      p->line[p->lineLen] = 0;
      if (p->lineLen > 0)
        {
          size_t used = strlen (p->answer);

          snprintf (p->answer + used, sizeof p->answer - used, "%s\n", p->line);
          if (parse_line (p, p->line) && !p->stimulated)
            queue_fix (env, p);
        }
      p->lineLen = 0;
      if (c == '>')
        {
          if (p->stimulated && p->awaiting)
            {
              timer_call (env, p, "uninstallReplyExpirationTimer", "()V");
              advance (env, p);
            }
          else if (!p->stimulated)
            {
              decode_vin (&p->state, p->answer);
              p->answer[0] = 0;
            }
        }
    }
  else if (c != ' ' || p->lineLen > 0)
    {
      if (p->lineLen < (int)sizeof p->line - 1)
        p->line[p->lineLen++] = c;
    }
}

/* The next request of the sequence (OBDStimulator.startNextLoop): live PIDs the car lacks are skipped. */
static void next_request (JNIEnv *env, OBDParser *p)
{
  char cmd[8];

  if (!p->processing || p->awaiting)
    return;
  while (p->step >= OBD_INIT_COUNT && !pid_supported (&p->state, obd_live_pids[p->step - OBD_INIT_COUNT]))
    {
      p->step++;
      if (p->step >= OBD_INIT_COUNT + OBD_LIVE_COUNT)
        {
          queue_fix (env, p);
          p->step = OBD_INIT_COUNT;
          break;
        }
    }
  if (p->step < OBD_INIT_COUNT)
    send_command (env, p, obd_init_sequence[p->step]);
  else
    {
      snprintf (cmd, sizeof cmd, "01%02X", obd_live_pids[p->step - OBD_INIT_COUNT]);
      send_command (env, p, cmd);
    }
}

static OBDParser *parser_of (JNIEnv *env, jobject self)
{
  return GL_PEER (env, self, OBDParser);
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_OBDParser_createPeer (JNIEnv *env, jclass cls, jboolean stimulated,
                                                                                 jint obdSensorType, jobject sensor)
{
  OBDParser *p = calloc (1, sizeof *p);
  pthread_mutexattr_t attr;

  (void)cls;
  pthread_mutexattr_init (&attr);
  pthread_mutexattr_settype (&attr, PTHREAD_MUTEX_RECURSIVE);
  pthread_mutex_init (&p->lock, &attr);
  pthread_mutexattr_destroy (&attr);
  state_reset (&p->state);
  p->stimulated = stimulated;
  p->obdSensorType = obdSensorType;
  if (sensor != NULL)
    p->sensor = (*env)->NewGlobalRef (env, sensor);
  if (stimulated)
    {
      jobject stim = gl_new_peer_object (env, GL_PKG "model/OBDStimulator", p, false);
      jclass ctxClass = gl_class (env, GL_PKG "model/OBDTimerContext");
      jmethodID ctor = ctxClass != NULL ? (*env)->GetMethodID (env, ctxClass, "<init>", "(L" GL_PKG "model/OBDStimulator;)V") : NULL;
      jobject ctx = stim != NULL && ctor != NULL ? (*env)->NewObject (env, ctxClass, ctor, stim) : NULL;

      gl_check_exception (env);
      if (stim != NULL)
        p->stimulator = (*env)->NewGlobalRef (env, stim);
      if (ctx != NULL)
        p->timerContext = (*env)->NewGlobalRef (env, ctx);
    }
  return GL_HANDLE (p);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_OBDParser_finalizePeer (JNIEnv *env, jobject self)
{
  OBDParser *p = parser_of (env, self);

  if (p == NULL)
    return JNI_FALSE;
  gl_set_peer (env, self, 0);
  timer_call (env, p, "invalidateTimers", "()V");
  if (p->stimulator != NULL)
    {
      gl_set_peer (env, p->stimulator, 0);
      (*env)->DeleteGlobalRef (env, p->stimulator);
    }
  if (p->timerContext != NULL)
    (*env)->DeleteGlobalRef (env, p->timerContext);
  if (p->sensor != NULL)
    (*env)->DeleteGlobalRef (env, p->sensor);
  pthread_mutex_destroy (&p->lock);
  free (p);
  return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_OBDParser_startProcessing (JNIEnv *env, jobject self)
{
  OBDParser *p = parser_of (env, self);

  pthread_mutex_lock (&p->lock);
  p->processing = true;
  p->awaiting = false;
  p->step = 0;
  p->lineLen = 0;
  timer_call (env, p, "installRequestOBDSequenceTimer", "(I)V", (jint)0);
  pthread_mutex_unlock (&p->lock);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_OBDParser_stopProcessing (JNIEnv *env, jobject self)
{
  OBDParser *p = parser_of (env, self);

  pthread_mutex_lock (&p->lock);
  p->processing = false;
  p->awaiting = false;
  timer_call (env, p, "invalidateTimers", "()V");
  pthread_mutex_unlock (&p->lock);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_OBDParser_byteReceived (JNIEnv *env, jobject self, jbyte b)
{
  OBDParser *p = parser_of (env, self);

  pthread_mutex_lock (&p->lock);
  parser_byte (env, p, (char)b);
  pthread_mutex_unlock (&p->lock);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_OBDParser_bytesReceived (JNIEnv *env, jobject self, jbyteArray bytes)
{
  OBDParser *p = parser_of (env, self);
  jsize n = bytes != NULL ? (*env)->GetArrayLength (env, bytes) : 0;
  jbyte *b = n > 0 ? (*env)->GetByteArrayElements (env, bytes, NULL) : NULL;

  pthread_mutex_lock (&p->lock);
  for (jsize i = 0; i < n; i++)
    parser_byte (env, p, (char)b[i]);
  pthread_mutex_unlock (&p->lock);
  if (b != NULL)
    (*env)->ReleaseByteArrayElements (env, bytes, b, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_OBDStimulator_startNextLoop (JNIEnv *env, jobject self)
{
  OBDParser *p = GL_PEER (env, self, OBDParser);

  if (p == NULL)
    return;
  pthread_mutex_lock (&p->lock);
  next_request (env, p);
  pthread_mutex_unlock (&p->lock);
}

/* No answer in time: the request counts as unanswered and the sequence goes on. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_OBDStimulator_replyExpired (JNIEnv *env, jobject self)
{
  OBDParser *p = GL_PEER (env, self, OBDParser);

  if (p == NULL)
    return;
  pthread_mutex_lock (&p->lock);
  if (p->awaiting)
    {
      gl_trace_warn (OBD_TRACE, 4, "no answer to OBD request %s", p->command);
      advance (env, p);
    }
  pthread_mutex_unlock (&p->lock);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_OBDParser_usesStimulator (JNIEnv *env, jobject self)
{
  return parser_of (env, self)->stimulated;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_OBDParser_getOBDSensorType (JNIEnv *env, jobject self)
{
  return parser_of (env, self)->obdSensorType;
}

/* Still running the adapter's init sequence. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_OBDParser_isInitializing (JNIEnv *env, jobject self)
{
  OBDParser *p = parser_of (env, self);

  return p->stimulated && p->processing && p->step < OBD_INIT_COUNT;
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_OBDParser_getDeviceIdentifier (JNIEnv *env, jobject self)
{
  OBDParser *p = parser_of (env, self);

  return p->deviceIdentifier[0] ? gl_jstr (env, p->deviceIdentifier) : NULL;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_OBDParser_getTimCurrentFix (JNIEnv *env, jobject self)
{
  return parser_of (env, self)->state.fixTicks;
}

/* The supported mode 01 PIDs in hex, ",\n" separated; null before the car answered 0100. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_OBDParser_getPidsAvailableString (JNIEnv *env, jobject self)
{
  OBDParser *p = parser_of (env, self);
  char buf[1024] = "";
  size_t len = 0;

  if (!p->state.pidsKnown)
    return NULL;
  for (int pid = 1; pid < 256 && len < sizeof buf - 8; pid++)
    if ((pid & 0x1f) != 0 && pid_supported (&p->state, pid))
      len += (size_t)snprintf (buf + len, sizeof buf - len, "%s%02X", len ? ",\n" : "", pid);
  return gl_jstr (env, buf);
}

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_OBDParser_getCurrentOBDFix (JNIEnv *env, jobject self)
{
  return obdfix_new (env, &parser_of (env, self)->state.fix);
}

/* ---- state accessors, the same on OBDParser and OBDParserStatusType ---- */
#define OBD_STATE_ACCESSORS(CLASS, STATE, VIN, SVIN, SUPPORTED, BUS, ENGINE, INTAKE, CATALYST, VOLTAGE)                       \
  JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_##CLASS##_##VIN (JNIEnv *env, jobject self)                    \
  { OBDState *s = STATE; return s->vin[0] ? gl_jstr (env, s->vin) : NULL; }                                                 \
  JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_##CLASS##_##SVIN (JNIEnv *env, jobject self)                   \
  { OBDState *s = STATE; return s->svin[0] ? gl_jstr (env, s->svin) : NULL; }                                               \
  JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_##CLASS##_##SUPPORTED (JNIEnv *env, jobject self)                 \
  { return (STATE)->obdSupported; }                                                                                          \
  JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_##CLASS##_##BUS (JNIEnv *env, jobject self)                       \
  { return (STATE)->busType; }                                                                                               \
  JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_##CLASS##_##ENGINE (JNIEnv *env, jobject self)                    \
  { return (STATE)->engineType; }                                                                                            \
  JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_##CLASS##_##INTAKE (JNIEnv *env, jobject self)                    \
  { return (STATE)->intakeType; }                                                                                            \
  JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_##CLASS##_##CATALYST (JNIEnv *env, jobject self)                  \
  { return (STATE)->catalyst40; }                                                                                            \
  JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_##CLASS##_##VOLTAGE (JNIEnv *env, jobject self)                   \
  { return (STATE)->voltage100; }                                                                                            \
  JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_##CLASS##_hasBrakingPressure (JNIEnv *env, jobject self)      \
  { return (STATE)->hasBrakingPressure; }                                                                                    \
  JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_##CLASS##_getBrakingRatio100 (JNIEnv *env, jobject self)          \
  { return state_braking_ratio100 (STATE); }                                                                                 \
  JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_##CLASS##_getLiter100km10 (JNIEnv *env, jobject self, jint displacement1000, jshort ve100) \
  { return state_liter100km10 (STATE, displacement1000, ve100); }                                                            \
  JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_##CLASS##_getPower1000 (JNIEnv *env, jobject self, jint displacement1000, jshort ve100) \
  { return state_power1000 (STATE, displacement1000, ve100); }                                                               \
  JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_##CLASS##_getTorque10 (JNIEnv *env, jobject self, jint displacement1000, jshort ve100) \
  { return state_torque10 (STATE, displacement1000, ve100); }

/* The int and short arguments of getLiter100km10/getPower1000/getTorque10 are the vehicle's displacement
   (cm3) and volumetric efficiency (%), used when the car reports no air mass flow. */
OBD_STATE_ACCESSORS (OBDParser, &parser_of (env, self)->state, getVinString, getSVinString, getOBDSupported, getBusType,
                     getEngineType, getIntakeType, getCatalystTemperature40, getVoltage100)

/* ---------------------------------------------------------------------------------------------
   OBDParserStatusType: the same state, fed channel by channel (scripts, data loggers). */
static jfieldID statusCachedFix;

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_OBDParserStatusType_initIDs (JNIEnv *env, jclass cls)
{
  statusCachedFix = (*env)->GetFieldID (env, cls, "cachedOBDFix", "L" GL_PKG "model/OBDFixType;");
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_OBDParserStatusType_createPeer (JNIEnv *env, jclass cls)
{
  OBDState *s = malloc (sizeof *s);

  (void)env, (void)cls;
  state_reset (s);
  return GL_HANDLE (s);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_OBDParserStatusType_finalizePeer (JNIEnv *env, jobject self)
{
  free (GL_PEER (env, self, OBDState));
  gl_set_peer (env, self, 0);
  return JNI_FALSE;
}

OBD_STATE_ACCESSORS (OBDParserStatusType, GL_PEER (env, self, OBDState), vinString, svinString, obdSupported, busType,
                     engineType, intakeType, catalystTemperature40, voltage100)

/* The fix, in the object kept in cachedOBDFix (made on first use). */
JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_OBDParserStatusType_obdFix (JNIEnv *env, jobject self)
{
  OBDState *s = GL_PEER (env, self, OBDState);
  jobject fix = (*env)->GetObjectField (env, self, statusCachedFix);

  if (fix == NULL)
    {
      fix = obdfix_new (env, &s->fix);
      (*env)->SetObjectField (env, self, statusCachedFix, fix);
    }
  else
    obdfix_to_java (env, &s->fix, fix);
  return fix;
}

/* One channel reading: 13 fuel level %, 14 battery V, 16 coolant, 17 oil, 18 intake air (degrees
   Celsius), 20 MAP kPa, 21 MAF g/s, 24 RPM, 25 throttle %, 26 speed km/h, 34 brake pressure kPa.
   Returns 1 when the channel was taken, 0 for a channel this state has no place for. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_OBDParserStatusType_updateChannel (JNIEnv *env, jobject self, jint channel,
                                                                                           jdouble value)
{
  OBDState *s = GL_PEER (env, self, OBDState);

  switch (channel)
    {
    case 13: s->fix.fuelLevel100 = (int16_t)lround (value); break;
    case 14: s->voltage100 = (int)lround (value * 100.0); return 1;
    case 16: s->fix.coolantTemperature10 = (int16_t)lround (value * 10.0); break;
    case 17: s->fix.oilTemperature10 = (int16_t)lround (value * 10.0); break;
    case 18: s->fix.iatCelsius40 = (int16_t)lround (value + 40.0); break;
    case 20: state_map (s, (int)lround (value)); break;
    case 21: s->fix.maf100 = (int32_t)lround (value * 100.0); break;
    case 24: s->fix.rpm1 = (int32_t)lround (value); break;
    case 25: s->fix.throttlePos100 = (int16_t)lround (value); break;
    case 26: s->fix.obdSpeed10 = (int32_t)lround (value * 10.0); break;
    case 34: state_brake (s, value); break;
    default:
      return 0;
    }
  state_mark (s);
  return 1;
}

/* True when the VIN changed. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_OBDParserStatusType_updateVINChannel (JNIEnv *env, jobject self,
                                                                                                 jstring vin)
{
  OBDState *s = GL_PEER (env, self, OBDState);
  char buf[32];

  gl_utf8_buf (env, vin, buf, sizeof buf);
  if (strcmp (buf, s->vin) == 0)
    return JNI_FALSE;
  snprintf (s->vin, sizeof s->vin, "%s", buf);
  gl_post_notifications (OBD_NOTIFICATION_VIN);
  return JNI_TRUE;
}

/* ---------------------------------------------------------------------------------------------
   OBDTypes: bus types are the ELM327 protocol numbers. */
static const char *const bus_names[] = {
  NULL, "SAE J1850 PWM (41.6 kbaud)", "SAE J1850 VPW (10.4 kbaud)", "ISO 9141-2 (5 baud init)",
  "ISO 14230-4 KWP (5 baud init)", "ISO 14230-4 KWP (fast init)", "ISO 15765-4 CAN (11 bit ID, 500 kbaud)",
  "ISO 15765-4 CAN (29 bit ID, 500 kbaud)", "ISO 15765-4 CAN (11 bit ID, 250 kbaud)",
  "ISO 15765-4 CAN (29 bit ID, 250 kbaud)", "SAE J1939 CAN (29 bit ID, 250 kbaud)", "User1 CAN (11 bit ID, 125 kbaud)",
  "User2 CAN (11 bit ID, 50 kbaud)"
};

static bool bus_is_can (int busType)
{
  return busType >= 6 && busType <= 12;
}

static bool bus_is_29bit (int busType)
{
  return busType == 7 || busType == 9 || busType == 10;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_OBDTypes_isCANBusType (JNIEnv *env, jclass cls, jint busType)
{
  (void)env, (void)cls;
  return bus_is_can (busType);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_OBDTypes_LongBusTypeDescription (JNIEnv *env, jclass cls, jint busType)
{
  (void)cls;
  return busType > 0 && busType <= 12 ? gl_jstr (env, bus_names[busType]) : NULL;
}

/* The header requests go to by default (the adapter's functional address for OBD requests). */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_OBDTypes_defaultECUAddress (JNIEnv *env, jclass cls, jint busType)
{
  (void)env, (void)cls;
  if (bus_is_29bit (busType))
    return 0x18DB33F1;
  if (bus_is_can (busType))
    return 0x7DF;
  switch (busType)
    {
    case 1: return 0x616AF1;
    case 2: return 0x686AF1;
    case 3: return 0x686AF1;
    case 4: case 5: return 0xC133F1;
    default: return 0;
    }
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_OBDTypes_ecuAddressStr (JNIEnv *env, jclass cls, jlong address, jint busType)
{
  (void)cls;
  if (bus_is_29bit (busType))
    return gl_jstrf (env, "%08llX", (unsigned long long)address);
  if (bus_is_can (busType))
    return gl_jstrf (env, "%03llX", (unsigned long long)address);
  return gl_jstrf (env, "%06llX", (unsigned long long)address);
}

/* The OBD standard the car says it meets (mode 01 PID 1C); null when unknown. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_OBDTypes_ShortOBDSupportedDescription (JNIEnv *env, jclass cls, jint supported)
{
  static const char *const names[] = {
    NULL, "OBD-II (CARB)", "OBD (EPA)", "OBD and OBD-II", "OBD-I", "no OBD", "EOBD", "EOBD and OBD-II", "EOBD and OBD",
    "EOBD, OBD and OBD-II", "JOBD", "JOBD and OBD-II", "JOBD and EOBD", "JOBD, EOBD and OBD-II", NULL, NULL, NULL,
    "EMD", "EMD+", "HD OBD-C", "HD OBD", "WWH OBD", NULL, "HD EOBD-I", "HD EOBD-I N", "HD EOBD-II", "HD EOBD-II N", NULL,
    "OBDBr-1", "OBDBr-2", "KOBD", "IOBD I", "IOBD II", "HD EOBD-IV"
  };

  (void)cls;
  return supported > 0 && supported < (int)(sizeof names / sizeof names[0]) ? gl_jstr (env, names[supported]) : NULL;
}
