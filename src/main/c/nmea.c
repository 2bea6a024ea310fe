/* NMEAParser of GPSLibrary: NMEA 0183 sentences (RMC, GGA, GLL, VTG, GSA, GSV, GBS, ZDA) into fixes and satellites. */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "gpslib.h"
#include "nmea.h"

#define MAX_FIELDS 40

static jclass satelliteClass;
static struct { jfieldID nmeaID, signalStrength, azimut, height, tracked, markedAsTracked; } satF;
static jmethodID onChangeMethod;

void nmea_init (NMEAParserState *p, int comMode)
{
  memset (p, 0, sizeof *p);
  p->comMode = comMode;
  gpsfix_reset (&p->current);
  p->current.positioning = 0;
  p->lastComplete = p->current;
  p->timCurrent = p->timLastComplete = GL_INVALID_TIME;
  p->epochTime = p->prevEpochTime = -1;
}

int64_t nmea_palm_seconds (int year, int month, int day, int64_t timeOfDay100)
{
  struct tm tm;

  memset (&tm, 0, sizeof tm);
  tm.tm_year = year - 1900;
  tm.tm_mon = month - 1;
  tm.tm_mday = day;
  return (int64_t)timegm (&tm) + GL_PALM_EPOCH_OFFSET + timeOfDay100 / 100;
}

/* Adds name to a ", "-separated list unless it is there. */
static void list_add (char *list, size_t size, const char *name)
{
  const char *s = list;
  size_t n = strlen (name);

  while ((s = strstr (s, name)) != NULL)
    {
      if ((s == list || s[-1] == ' ') && (s[n] == ',' || s[n] == '\0'))
        return;
      s += n;
    }
  if (strlen (list) + n + 3 < size)
    {
      if (list[0] != '\0')
        strcat (list, ", ");
      strcat (list, name);
    }
}

/* hhmmss.ss into 1/100 s of the day; -1 when empty. */
static int64_t parse_time (const char *f)
{
  if (strlen (f) < 6)
    return -1;
  return ((f[0] - '0') * 10 + f[1] - '0') * 360000LL + ((f[2] - '0') * 10 + f[3] - '0') * 6000LL
    + (int64_t)llround (atof (f + 4) * 100.0);
}

/* ddmm.mmmm / dddmm.mmmm plus hemisphere into degrees; false when empty. */
static bool parse_angle (const char *f, const char *hemisphere, double *out)
{
  double v, deg;

  if (f[0] == '\0')
    return false;
  v = atof (f);
  deg = floor (v / 100.0);
  *out = deg + (v - deg * 100.0) / 60.0;
  if (hemisphere[0] == 'S' || hemisphere[0] == 'W')
    *out = -*out;
  return true;
}

static int64_t fix_ticks (NMEAParserState *p)
{
  return gl_ticks_now () - p->deviceFactor;
}

/* The current epoch is complete: it becomes the last complete fix. */
static int complete_epoch (NMEAParserState *p)
{
  int64_t now = gl_ticks_now ();

  p->lastComplete = p->current;
  p->timLastComplete = fix_ticks (p);
  p->epochCompleted = true;
  if (p->prevEpochTime >= 0 && p->epochTime > p->prevEpochTime)
    p->receiverRate10 = (int)(1000 / (p->epochTime - p->prevEpochTime));
  if (p->prevEpochTime >= 0 && now > p->prevEpochTicks)
    p->sentenceRate10 = (int)(1000 / (now - p->prevEpochTicks));
  p->prevEpochTime = p->epochTime;
  p->prevEpochTicks = now;
  return NMEA_FIX_COMPLETE;
}

/* A sentence with a receiver time: a new time closes the epoch before it. */
static int start_epoch (NMEAParserState *p, int64_t time)
{
  int flags = 0;

  if (time < 0 || time == p->epochTime)
    return 0;
  if (p->epochTime >= 0 && !p->epochCompleted)
    flags = complete_epoch (p);
  p->epochTime = time;
  p->epochHasRMC = p->epochHasGGA = p->epochCompleted = false;
  return flags;
}

static void set_time (NMEAParserState *p, int64_t tod)
{
  if (p->year == 0)
    {
      time_t now = time (NULL);
      struct tm tm;

      gmtime_r (&now, &tm);
      p->year = tm.tm_year + 1900, p->month = tm.tm_mon + 1, p->day = tm.tm_mday;
    }
  p->current.recSeconds = nmea_palm_seconds (p->year, p->month, p->day, tod);
  p->current.recHundredsSeconds = (int16_t)(tod % 100);
}

static int parse_rmc (NMEAParserState *p, char **f, int n)
{
  int64_t time = n > 1 ? parse_time (f[1]) : -1;
  int flags = start_epoch (p, time);
  double lat, lon;

  if (n < 10)
    return flags;
  if (strlen (f[9]) == 6)
    {
      p->day = (f[9][0] - '0') * 10 + f[9][1] - '0';
      p->month = (f[9][2] - '0') * 10 + f[9][3] - '0';
      p->year = 2000 + (f[9][4] - '0') * 10 + f[9][5] - '0';
    }
  if (time >= 0)
    set_time (p, time);
  if (f[2][0] != 'A')
    p->current.positioning = 0;
  else
    {
      if (parse_angle (f[3], f[4], &lat) && parse_angle (f[5], f[6], &lon))
        p->current.pos.latitude = lat, p->current.pos.longitude = lon;
      if (p->current.positioning == 0)
        p->current.positioning = 2;
      if (f[7][0] != '\0')
        p->current.gpsSpeed10 = (int32_t)lround (atof (f[7]) * 18.52);
      if (f[8][0] != '\0')
        p->current.direction10 = (int32_t)lround (atof (f[8]) * 10.0) % 3600;
    }
  p->timCurrent = fix_ticks (p);
  p->epochHasRMC = true;
  flags |= NMEA_FIX_UPDATED;
  if (p->epochHasGGA && !p->epochCompleted)
    flags |= complete_epoch (p);
  return flags;
}

static void set_hdop (NMEAParserState *p, const char *f)
{
  if (f[0] == '\0')
    return;
  p->current.HDOP100 = (int32_t)lround (atof (f) * 100.0);
  if (p->accuracyMethod != 2)
    {
      /* an HDOP of 1 is taken as 5 m */
      p->current.accuracy10 = p->current.HDOP100 / 2;
      p->accuracyMethod = 1;
    }
}

static int parse_gga (NMEAParserState *p, char **f, int n)
{
  int64_t time = n > 1 ? parse_time (f[1]) : -1;
  int flags = start_epoch (p, time);
  double lat, lon;
  int quality;

  if (n < 10)
    return flags;
  quality = atoi (f[6]);
  if (time >= 0)
    set_time (p, time);
  if (quality == 0)
    p->current.positioning = 0;
  else
    {
      if (parse_angle (f[2], f[3], &lat) && parse_angle (f[4], f[5], &lon))
        p->current.pos.latitude = lat, p->current.pos.longitude = lon;
      p->current.differential = quality == 2 || quality == 4 || quality == 5;
      if (quality == 6)
        p->current.positioning = 3;
      else if (p->current.positioning == 0 || p->current.positioning == 3)
        p->current.positioning = 2;
      p->current.satellites = (int16_t)atoi (f[7]);
      set_hdop (p, f[8]);
      if (f[9][0] != '\0')
        p->current.height10 = (int32_t)lround (atof (f[9]) * 10.0);
    }
  p->timCurrent = fix_ticks (p);
  p->epochHasGGA = true;
  flags |= NMEA_FIX_UPDATED;
  if (p->epochHasRMC && !p->epochCompleted)
    flags |= complete_epoch (p);
  return flags;
}

static int parse_gll (NMEAParserState *p, char **f, int n)
{
  int64_t time = n > 5 ? parse_time (f[5]) : -1;
  int flags = start_epoch (p, time);
  double lat, lon;

  if (n < 7 || f[6][0] != 'A')
    return flags;
  if (time >= 0)
    set_time (p, time);
  if (parse_angle (f[1], f[2], &lat) && parse_angle (f[3], f[4], &lon))
    p->current.pos.latitude = lat, p->current.pos.longitude = lon;
  p->timCurrent = fix_ticks (p);
  return flags | NMEA_FIX_UPDATED;
}

static int parse_vtg (NMEAParserState *p, char **f, int n)
{
  if (n < 8)
    return 0;
  if (f[1][0] != '\0')
    p->current.direction10 = (int32_t)lround (atof (f[1]) * 10.0) % 3600;
  if (f[7][0] != '\0')
    p->current.gpsSpeed10 = (int32_t)lround (atof (f[7]) * 10.0);
  return NMEA_FIX_UPDATED;
}

static void mark_tracked (NMEAParserState *p)
{
  int i, j;

  for (i = 0; i < p->numSats; i++)
    {
      p->sats[i].tracked = false;
      for (j = 0; j < p->numUsed; j++)
        if (p->usedIDs[j] == p->sats[i].nmeaID)
          p->sats[i].tracked = true;
    }
}

static int parse_gsa (NMEAParserState *p, char **f, int n)
{
  int i, mode;

  if (n < 18)
    return 0;
  mode = atoi (f[2]);
  p->current.positioning = mode >= 2 ? mode - 1 : 0;
  /* a receiver sends one GSA per constellation in an epoch: the rows add up */
  if (p->gsaEpoch != p->epochTime)
    p->numUsed = 0;
  p->gsaEpoch = p->epochTime;
  for (i = 3; i < 15; i++)
    if (f[i][0] != '\0' && p->numUsed < 32)
      p->usedIDs[p->numUsed++] = atoi (f[i]);
  set_hdop (p, f[16]);
  mark_tracked (p);
  p->satellitesTicks = gl_ticks_now ();
  return NMEA_SATELLITES;
}

static int parse_gsv (NMEAParserState *p, char **f, int n)
{
  int total, index, i, j;
  unsigned signal;

  if (n < 4)
    return 0;
  total = atoi (f[1]);
  index = atoi (f[2]);
  signal = (n - 4) % 4 == 1 ? 1u << (strtol (f[n - 1], NULL, 16) & 15) : 1u;
  /* a new list replaces its system's satellites of its signal (of all signals without a signal ID, or with ID 0);
     those of the other signals and systems stay */
  if (index == 1)
    {
      for (i = j = 0; i < p->gsvCount; i++)
        if (memcmp (p->gsv[i].talker, f[0], 2) != 0 || (p->gsv[i].signals &= signal == 1u ? 0u : ~(signal | 1u)) != 0)
          p->gsv[j++] = p->gsv[i];
      p->gsvCount = j;
    }
  for (i = 4; i + 3 < n; i += 4) /* whole blocks only: NMEA 4.10 ends with a signal ID */
    if (f[i][0] != '\0')
      {
        NMEASatellite *s = p->gsv, *end = p->gsv + p->gsvCount;

        /* a satellite counts once, whichever signals list it; the lowest signal's list gives its values */
        while (s < end && (s->nmeaID != atoi (f[i]) || memcmp (s->talker, f[0], 2) != 0))
          s++;
        if (s == end && p->gsvCount == NMEA_MAX_SATELLITES)
          continue;
        if (s == end)
          p->gsvCount++, s->signals = 0;
        s->signals |= signal;
        if ((s->signals & (signal - 1)) != 0)
          continue;
        memcpy (s->talker, f[0], 2);
        s->nmeaID = atoi (f[i]);
        s->height = i + 1 < n ? atoi (f[i + 1]) : 0;
        s->azimut = i + 2 < n ? atoi (f[i + 2]) : 0;
        s->signalStrength = i + 3 < n ? atoi (f[i + 3]) : 0;
        s->tracked = false;
      }
  if (index != total)
    return 0;
  memcpy (p->sats, p->gsv, sizeof p->gsv);
  p->numSats = p->gsvCount;
  mark_tracked (p);
  p->satellitesTicks = gl_ticks_now ();
  return NMEA_SATELLITES;
}

static int parse_gbs (NMEAParserState *p, char **f, int n)
{
  double la, lo;

  if (n < 3 || f[2][0] == '\0' || f[3][0] == '\0')
    return 0;
  la = atof (f[2]), lo = atof (f[3]);
  p->current.accuracy10 = (int64_t)llround (sqrt (la * la + lo * lo) * 10.0);
  p->accuracyMethod = 2;
  return NMEA_FIX_UPDATED;
}

static int parse_zda (NMEAParserState *p, char **f, int n)
{
  if (n < 5 || f[2][0] == '\0')
    return 0;
  p->day = atoi (f[2]), p->month = atoi (f[3]), p->year = atoi (f[4]);
  return 0;
}

int nmea_sentence (NMEAParserState *p, const char *sentence)
{
  char buf[128], *fields[MAX_FIELDS], *star, *s, talker[3], command[8];
  int n = 0, flags = 0;

  while (*sentence == ' ' || *sentence == '\r' || *sentence == '\n')
    sentence++;
  if (sentence[0] != '$' || strlen (sentence) >= sizeof buf)
    return 0;
  strcpy (buf, sentence + 1);
  buf[strcspn (buf, "\r\n")] = '\0';
  star = strchr (buf, '*');
  if (star != NULL)
    {
      unsigned sum = 0;
      const char *c;

      for (c = buf; c < star; c++)
        sum ^= (unsigned char)*c;
      if (strlen (star + 1) < 2 || strtoul (star + 1, NULL, 16) != sum)
        return 0;
      *star = '\0';
    }
  for (s = buf; n < MAX_FIELDS; )
    {
      fields[n++] = s;
      s = strchr (s, ',');
      if (s == NULL)
        break;
      *s++ = '\0';
    }
  if (strlen (fields[0]) < 5)
    return 0;
  if (fields[0][0] == 'P')
    {
      snprintf (command, sizeof command, "%s", fields[0]);
      talker[0] = '\0';
    }
  else
    {
      memcpy (talker, fields[0], 2);
      talker[2] = '\0';
      snprintf (command, sizeof command, "%s", fields[0] + 2);
      list_add (p->talkers, sizeof p->talkers, talker);
    }
  list_add (p->commands, sizeof p->commands, command);
  if (strcmp (command, "RMC") == 0)
    flags = parse_rmc (p, fields, n);
  else if (strcmp (command, "GGA") == 0)
    flags = parse_gga (p, fields, n);
  else if (strcmp (command, "GLL") == 0)
    flags = parse_gll (p, fields, n);
  else if (strcmp (command, "VTG") == 0)
    flags = parse_vtg (p, fields, n);
  else if (strcmp (command, "GSA") == 0)
    flags = parse_gsa (p, fields, n);
  else if (strcmp (command, "GSV") == 0)
    flags = parse_gsv (p, fields, n);
  else if (strcmp (command, "GBS") == 0)
    flags = parse_gbs (p, fields, n);
  else if (strcmp (command, "ZDA") == 0)
    flags = parse_zda (p, fields, n);
  else
    return 0;
  list_add (p->processed, sizeof p->processed, command);
  return flags;
}

/* ---- JNI ---- */

static NMEAParserState *self_parser (JNIEnv *env, jobject self)
{
  return GL_PEER (env, self, NMEAParserState);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_NMEAParser_initIDs (JNIEnv *env, jclass cls)
{
  jclass c;

  (void)cls;
  satelliteClass = gl_class (env, "com/obrivik/gpslibrary/model/GPSSatellites$GPSSatelliteType");
  if (satelliteClass != NULL)
    {
      satF.nmeaID = (*env)->GetFieldID (env, satelliteClass, "nmeaID", "I");
      satF.signalStrength = (*env)->GetFieldID (env, satelliteClass, "signalStrength", "I");
      satF.azimut = (*env)->GetFieldID (env, satelliteClass, "azimut", "I");
      satF.height = (*env)->GetFieldID (env, satelliteClass, "height", "I");
      satF.tracked = (*env)->GetFieldID (env, satelliteClass, "tracked", "Z");
      satF.markedAsTracked = (*env)->GetFieldID (env, satelliteClass, "markedAsTracked", "Z");
    }
  c = gl_class (env, "com/obrivik/gpslibrary/model/NMEAParser$ProcessBytesListener");
  if (c != NULL)
    onChangeMethod = (*env)->GetMethodID (env, c, "onChange", "(I)V");
  gl_check_exception (env);
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_NMEAParser_createPeer (JNIEnv *env, jclass cls, jint comMode)
{
  NMEAParserState *p = malloc (sizeof *p);

  (void)env, (void)cls;
  if (p != NULL)
    nmea_init (p, comMode);
  return GL_HANDLE (p);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_NMEAParser_finalizePeer (JNIEnv *env, jobject self)
{
  NMEAParserState *p = self_parser (env, self);

  if (p == NULL)
    return JNI_FALSE;
  gl_set_peer (env, self, 0);
  free (p);
  return JNI_TRUE;
}

/* Parses the sentence gathered in p->line and tells the listener what changed; false when the listener threw. */
static bool take_line (JNIEnv *env, NMEAParserState *p, jobject listener, int *count)
{
  int flags;

  p->line[p->lineLen] = '\0';
  p->lineLen = 0;
  (*count)++;
  flags = nmea_sentence (p, p->line);
  if (flags != 0 && listener != NULL && onChangeMethod != NULL)
    {
      (*env)->CallVoidMethod (env, listener, onChangeMethod, flags);
      return !gl_check_exception (env);
    }
  return true;
}

/* Feeds bytes (up to a NUL, or all of them; malloc_length is the size of the buffer they came in).
   A sentence ends at its line end, at the next '$', or at the end of the bytes once its checksum is
   there; one split over calls is joined. Returns the number of sentences taken. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_NMEAParser_processBytes (JNIEnv *env, jobject self, jbyteArray bytes,
                                                                               jint malloc_length, jobject listener)
{
  NMEAParserState *p = self_parser (env, self);
  jsize len, i;
  jbyte *b;
  int count = 0;
  bool ok = true;

  (void)malloc_length;
  if (p == NULL || bytes == NULL)
    return 0;
  len = (*env)->GetArrayLength (env, bytes);
  b = (*env)->GetByteArrayElements (env, bytes, NULL);
  if (b == NULL)
    return 0;
  if (len > 0)
    p->bytesReceived = true;
  for (i = 0; ok && i < len && b[i] != 0; i++)
    {
      char c = (char)b[i];

      if (c == '$' && p->lineLen > 0)
        ok = take_line (env, p, listener, &count);
      if (c == '\n' || c == '\r')
        {
          if (p->lineLen > 0)
            ok = take_line (env, p, listener, &count);
        }
      else if (p->lineLen + 1 < sizeof p->line)
        p->line[p->lineLen++] = c;
      else
        p->lineLen = 0;
    }
  if (ok && p->lineLen > 3 && p->line[p->lineLen - 3] == '*')
    take_line (env, p, listener, &count);
  (*env)->ReleaseByteArrayElements (env, bytes, b, JNI_ABORT);
  return count;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_NMEAParser_getReceiverUpdateRate (JNIEnv *env, jobject self)
{
  NMEAParserState *p = self_parser (env, self);
  return p != NULL ? p->receiverRate10 : 0;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_NMEAParser_getSentenceUpdateRate (JNIEnv *env, jobject self)
{
  NMEAParserState *p = self_parser (env, self);
  return p != NULL ? p->sentenceRate10 : 0;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_NMEAParser_resetBytesReceived (JNIEnv *env, jobject self)
{
  NMEAParserState *p = self_parser (env, self);
  if (p != NULL)
    p->bytesReceived = false;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_NMEAParser_getHasBytesReceived (JNIEnv *env, jobject self)
{
  NMEAParserState *p = self_parser (env, self);
  return p != NULL && p->bytesReceived;
}

static jstring list_or_null (JNIEnv *env, const char *list)
{
  return list[0] != '\0' ? gl_jstr (env, list) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_NMEAParser_getAllReceivedNMEACommands (JNIEnv *env, jobject self)
{
  NMEAParserState *p = self_parser (env, self);
  return p != NULL ? list_or_null (env, p->commands) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_NMEAParser_getAllProcessedNMEACommands (JNIEnv *env, jobject self)
{
  NMEAParserState *p = self_parser (env, self);
  return p != NULL ? list_or_null (env, p->processed) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_NMEAParser_getAllReceivedNMEATalkerIDs (JNIEnv *env, jobject self)
{
  NMEAParserState *p = self_parser (env, self);
  return p != NULL ? list_or_null (env, p->talkers) : NULL;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_NMEAParser_setGPSDeviceFactor (JNIEnv *env, jobject self, jlong factor)
{
  NMEAParserState *p = self_parser (env, self);
  if (p != NULL)
    p->deviceFactor = factor;
}

/* No standard sentence reports the receiver's battery: 0 means nothing to show. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_NMEAParser_getBatteryLevel100 (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return 0;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_NMEAParser_getNumSatellites (JNIEnv *env, jobject self)
{
  NMEAParserState *p = self_parser (env, self);
  return p != NULL ? p->numSats : 0;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_NMEAParser_getSatellite (JNIEnv *env, jobject self, jint index, jobject info)
{
  NMEAParserState *p = self_parser (env, self);
  NMEASatellite *s;

  if (p == NULL || info == NULL || index < 0 || index >= p->numSats || satelliteClass == NULL)
    return JNI_FALSE;
  s = &p->sats[index];
  (*env)->SetIntField (env, info, satF.nmeaID, s->nmeaID);
  (*env)->SetIntField (env, info, satF.signalStrength, s->signalStrength);
  (*env)->SetIntField (env, info, satF.azimut, s->azimut);
  (*env)->SetIntField (env, info, satF.height, s->height);
  (*env)->SetBooleanField (env, info, satF.tracked, s->tracked);
  (*env)->SetBooleanField (env, info, satF.markedAsTracked, s->tracked);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_NMEAParser_satellitesChangedSince (JNIEnv *env, jobject self, jlong rawTime)
{
  NMEAParserState *p = self_parser (env, self);
  return p != NULL && p->satellitesTicks != 0 && (rawTime == GL_INVALID_TIME || p->satellitesTicks > rawTime);
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_NMEAParser_getTimCurrentFix (JNIEnv *env, jobject self)
{
  NMEAParserState *p = self_parser (env, self);
  return p != NULL ? p->timCurrent : GL_INVALID_TIME;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_NMEAParser_getTimLastCompleteFix (JNIEnv *env, jobject self)
{
  NMEAParserState *p = self_parser (env, self);
  return p != NULL ? p->timLastComplete : GL_INVALID_TIME;
}

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_NMEAParser_getCurrentGPSFix (JNIEnv *env, jobject self)
{
  NMEAParserState *p = self_parser (env, self);
  return p != NULL ? gpsfix_new (env, &p->current) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_NMEAParser_getLastCompleteGPSFix (JNIEnv *env, jobject self)
{
  NMEAParserState *p = self_parser (env, self);
  return p != NULL ? gpsfix_new (env, &p->lastComplete) : NULL;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_NMEAParser_getAccuracyMethod (JNIEnv *env, jobject self)
{
  NMEAParserState *p = self_parser (env, self);
  return p != NULL ? p->accuracyMethod : 0;
}
