/* Lap videos of GPSLibrary: the Laps natives that link videos to laps,
   their raw videos, sync points and overlay types, on the lap records of the store. */
#include <ctype.h>
#include <stdlib.h>
#include <string.h>
#include "gpslib.h"
#include "importexport.h"
#include "laptimes.h"

#define NO_LAP 65535

/* A URL in the form laps keep: a file URL ("file:/p", "file:///p", "file://localhost/p") becomes "file://" and its
   path with "." and ".." segments and doubled slashes resolved, percent-encoded as Android's Uri.fromFile encodes
   (letters, digits, "_-!.~'()*" and "/" stay); any other URL stays as it is. */
static void normalize (const char *in, char *out, size_t size)
{
  static const char keep[] = "_-!.~'()*/";
  char *path, *seg, *save, *dec;
  size_t n = 0, len;
  const char *p;

  if (strncmp (in, "file:", 5) != 0)
    {
      snprintf (out, size, "%s", in);
      return;
    }
  p = in + 5;
  if (strncmp (p, "//", 2) == 0)
    {
      p += 2;
      if (strncmp (p, "localhost", 9) == 0)
        p += 9;
    }
  len = strlen (p);
  dec = malloc (len + 1);
  path = malloc (len + 2);
  for (n = 0; *p != '\0'; p++) /* percent-decoding */
    {
      unsigned v;

      if (*p == '%' && isxdigit ((unsigned char)p[1]) && isxdigit ((unsigned char)p[2]) && sscanf (p + 1, "%2x", &v) == 1)
        dec[n++] = (char)v, p += 2;
      else
        dec[n++] = *p;
    }
  dec[n] = '\0';
  path[0] = '\0';
  for (seg = strtok_r (dec, "/", &save); seg != NULL; seg = strtok_r (NULL, "/", &save))
    if (strcmp (seg, "..") == 0)
      {
        char *slash = strrchr (path, '/');

        if (slash != NULL)
          *slash = '\0';
      }
    else if (strcmp (seg, ".") != 0)
      strcat (strcat (path, "/"), seg);
  if (path[0] == '\0')
    strcpy (path, "/");
  n = (size_t)snprintf (out, size, "file://");
  for (p = path; *p != '\0' && n + 4 < size; p++)
    if (isalnum ((unsigned char)*p) || strchr (keep, *p) != NULL)
      out[n++] = *p;
    else
      n += (size_t)sprintf (out + n, "%%%02X", (unsigned char)*p);
  out[n < size ? n : size - 1] = '\0';
  free (dec);
  free (path);
}

static bool same_url (const char *stored, const char *url)
{
  char a[512];

  if (stored[0] == '\0')
    return false;
  normalize (stored, a, sizeof a);
  return strcmp (a, url) == 0;
}

/* The normalized URL of a Java string into buf (false for a null or empty one). */
static bool url_arg (JNIEnv *env, jstring url, char *buf, size_t size)
{
  char raw[512];

  if (url == NULL)
    return false;
  gl_utf8_buf (env, url, raw, sizeof raw);
  if (raw[0] == '\0')
    return false;
  normalize (raw, buf, size);
  return true;
}

static int raw_index (const LapRecord *lap, const char *url)
{
  for (int i = 0; i < lap->numRawVideos && i < LAPS_MAX_RAW_VIDEOS; i++)
    if (same_url (lap->rawVideos[i], url))
      return i;
  return -1;
}

static bool uses_url (const LapRecord *lap, const char *url)
{
  return same_url (lap->videoUrl, url) || raw_index (lap, url) >= 0;
}

static bool get_lap (int i, LapRecord *lap)
{
  return laps_get (laps_instance (), i, lap);
}

static void put_lap (int i, const LapRecord *lap)
{
  struct Laps *laps = laps_instance ();

  if (store_update (laps->lapTimes, i, lap, sizeof *lap) == 0)
    store_checkpoint (laps->lapTimes);
}

/* The master raw video becomes the lap's video (none left: the lap has no video). */
static void show_master (LapRecord *lap)
{
  if (lap->numRawVideos > 0)
    {
      snprintf (lap->videoUrl, sizeof lap->videoUrl, "%s", lap->rawVideos[0]);
      lap->syncPoint100 = lap->rawSyncPoints100[0];
      lap->overlayType = 2;
    }
  else
    lap->videoUrl[0] = '\0', lap->syncPoint100 = 0, lap->overlayType = 0;
}

/* The lap's video becomes its master raw video (index 0) with its sync point, unless it is a raw video already. */
void laps_keep_raw (LapRecord *lap)
{
  if (lap->videoUrl[0] != '\0' && raw_index (lap, lap->videoUrl) < 0 && lap->numRawVideos < LAPS_MAX_RAW_VIDEOS)
    {
      memmove (lap->rawVideos[1], lap->rawVideos[0], sizeof lap->rawVideos[0] * (size_t)lap->numRawVideos);
      memmove (&lap->rawSyncPoints100[1], &lap->rawSyncPoints100[0], sizeof (int64_t) * (size_t)lap->numRawVideos);
      snprintf (lap->rawVideos[0], sizeof lap->rawVideos[0], "%s", lap->videoUrl);
      lap->rawSyncPoints100[0] = lap->syncPoint100;
      lap->numRawVideos++;
    }
}

static void remove_raw (LapRecord *lap, int i)
{
  memmove (lap->rawVideos[i], lap->rawVideos[i + 1], sizeof lap->rawVideos[0] * (size_t)(lap->numRawVideos - i - 1));
  memmove (&lap->rawSyncPoints100[i], &lap->rawSyncPoints100[i + 1], sizeof (int64_t) * (size_t)(lap->numRawVideos - i - 1));
  lap->numRawVideos--;
}

/* Hundredths from the start of lap i to the start of lap j: their lap times when the laps follow each other
   without a gap, else their start dates. */
static int64_t start_offset100 (const LapRecord *all, int i, int j)
{
  int64_t sum = 0, dates;
  int a = i < j ? i : j, b = i < j ? j : i;

  for (int k = a; k < b; k++)
    sum += all[k].lapTime100;
  dates = (all[b].dateAndTimeInSeconds - all[a].dateAndTimeInSeconds) * 100;
  if (llabs (dates - sum) > 200)
    sum = dates;
  return i < j ? sum : -sum;
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Laps_normalizedUrl (JNIEnv *env, jobject self, jstring url)
{
  char buf[512];

  (void)self;
  return url_arg (env, url, buf, sizeof buf) ? gl_jstr (env, buf) : url;
}

/* A video recorded during the lap; syncPoint100 is its position at the lap's end. The first becomes the lap's video. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_addRawVideo (JNIEnv *env, jobject self, jint lapIndex, jstring jurl, jlong syncPoint100)
{
  LapRecord lap;
  char url[256];
  int i;

  (void)self;
  if (!url_arg (env, jurl, url, sizeof url) || !get_lap (lapIndex, &lap))
    return;
  i = raw_index (&lap, url);
  if (i < 0 && lap.numRawVideos < LAPS_MAX_RAW_VIDEOS)
    {
      i = lap.numRawVideos++;
      snprintf (lap.rawVideos[i], sizeof lap.rawVideos[i], "%s", url);
    }
  if (i >= 0)
    lap.rawSyncPoints100[i] = syncPoint100;
  if (lap.videoUrl[0] == '\0' || (i == 0 && lap.overlayType != 1))
    show_master (&lap);
  put_lap (lapIndex, &lap);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getRawVideoIndex (JNIEnv *env, jobject self, jint lapIndex, jstring jurl)
{
  LapRecord lap;
  char url[256];

  (void)self;
  return url_arg (env, jurl, url, sizeof url) && get_lap (lapIndex, &lap) ? raw_index (&lap, url) : -1;
}

/* Raw video `index` of the lap (null if none) and its sync point. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Laps_getRawVideoFields (JNIEnv *env, jobject self, jint lapIndex, jint index, jobject syncPoint)
{
  LapRecord lap;

  (void)self;
  if (!get_lap (lapIndex, &lap) || index < 0 || index >= lap.numRawVideos)
    return NULL;
  gl_out_long (env, syncPoint, lap.rawSyncPoints100[index]);
  return gl_jstr (env, lap.rawVideos[index]);
}

/* Reorders the raw videos; a raw lap video follows its new master. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_moveRawVideo (JNIEnv *env, jobject self, jint lapIndex, jint from, jint to)
{
  LapRecord lap;
  char url[256];
  int64_t sync;

  (void)env, (void)self;
  if (!get_lap (lapIndex, &lap) || from < 0 || to < 0 || from >= lap.numRawVideos || to >= lap.numRawVideos || from == to)
    return;
  snprintf (url, sizeof url, "%s", lap.rawVideos[from]);
  sync = lap.rawSyncPoints100[from];
  remove_raw (&lap, from);
  memmove (lap.rawVideos[to + 1], lap.rawVideos[to], sizeof lap.rawVideos[0] * (size_t)(lap.numRawVideos - to));
  memmove (&lap.rawSyncPoints100[to + 1], &lap.rawSyncPoints100[to], sizeof (int64_t) * (size_t)(lap.numRawVideos - to));
  snprintf (lap.rawVideos[to], sizeof lap.rawVideos[to], "%s", url);
  lap.rawSyncPoints100[to] = sync;
  lap.numRawVideos++;
  if (lap.overlayType == 2)
    show_master (&lap);
  put_lap (lapIndex, &lap);
}

/* The overlay video rendered for the lap replaces its video; a raw video it replaces stays as the master. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_setOverlaidVideo (JNIEnv *env, jobject self, jint lapIndex, jstring jurl, jlong seconds100)
{
  LapRecord lap;
  char url[256];

  (void)self;
  if (!url_arg (env, jurl, url, sizeof url) || !get_lap (lapIndex, &lap))
    return;
  if (lap.overlayType != 1)
    laps_keep_raw (&lap);
  snprintf (lap.videoUrl, sizeof lap.videoUrl, "%s", url);
  lap.syncPoint100 = seconds100;
  lap.overlayType = 1;
  put_lap (lapIndex, &lap);
}

/* The lap goes back to its master raw video; the overlay video's file goes to the queue when no lap uses it any more. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_revertToRawVideo (JNIEnv *env, jobject self, jint lapIndex, jobject queue)
{
  LapRecord lap, other;
  char url[256];
  int i, n = laps_num_laps (laps_instance ());
  bool used = false;

  (void)self;
  if (!get_lap (lapIndex, &lap) || lap.overlayType != 1 || lap.numRawVideos == 0)
    return;
  normalize (lap.videoUrl, url, sizeof url);
  show_master (&lap);
  put_lap (lapIndex, &lap);
  for (i = 0; i < n; i++)
    used |= get_lap (i, &other) && uses_url (&other, url);
  if (!used && queue != NULL)
    {
      jstring s = gl_jstr (env, url);

      ie_call_listener (env, queue, "add", "(Ljava/lang/String;)V", s);
      (*env)->DeleteLocalRef (env, s);
    }
}

/* The video position (1/100 s) of the lap's end in the video, GL_INVALID_TIME when the lap doesn't use it. */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Laps_getSyncPoint (JNIEnv *env, jobject self, jint lapIndex, jstring jurl)
{
  LapRecord lap;
  char url[256];
  int i;

  (void)self;
  if (!url_arg (env, jurl, url, sizeof url) || !get_lap (lapIndex, &lap))
    return GL_INVALID_TIME;
  if (same_url (lap.videoUrl, url))
    return lap.syncPoint100;
  i = raw_index (&lap, url);
  return i >= 0 ? lap.rawSyncPoints100[i] : GL_INVALID_TIME;
}

/* The first raw video of the lap from an external camera (not a file), with its sync point. */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Laps_getExternalSyncPoint (JNIEnv *env, jobject self, jint lapIndex, jobject url)
{
  LapRecord lap;

  (void)self;
  if (get_lap (lapIndex, &lap))
    for (int i = 0; i < lap.numRawVideos; i++)
      if (strncmp (lap.rawVideos[i], "file:", 5) != 0)
        {
          gl_out_string (env, url, lap.rawVideos[i]);
          return lap.rawSyncPoints100[i];
        }
  return GL_INVALID_TIME;
}

static void set_sync (LapRecord *lap, const char *url, int64_t sync100)
{
  int i = raw_index (lap, url);

  if (i >= 0)
    lap->rawSyncPoints100[i] = sync100;
  if (same_url (lap->videoUrl, url))
    lap->syncPoint100 = sync100;
}

/* Sets the video position of the lap's end. For all videos of the session: each lap of the session that ends
   within the video (endTime100 its length) gets its position in it, and is linked to it when it has no video. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_setSyncPoint (JNIEnv *env, jobject self, jint lapIndex, jstring jurl, jlong sync100,
                                                                           jboolean allVideos, jlong endTime100, jint videoType)
{
  LapRecord *all;
  char url[256];
  int n, first, last;

  (void)self;
  if (!url_arg (env, jurl, url, sizeof url))
    return;
  all = lt_all (&n);
  if (lapIndex >= 0 && lapIndex < n)
    {
      set_sync (&all[lapIndex], url, sync100);
      if (all[lapIndex].videoUrl[0] == '\0')
        snprintf (all[lapIndex].videoUrl, sizeof all[lapIndex].videoUrl, "%s", url), all[lapIndex].syncPoint100 = sync100;
      put_lap (lapIndex, &all[lapIndex]);
      if (allVideos && lt_session (all, n, lapIndex, &first, &last) > 0)
        for (int j = first; j <= last; j++)
          {
            int64_t at = sync100 + start_offset100 (all, lapIndex, j) + all[j].lapTime100 - all[lapIndex].lapTime100;

            if (j == lapIndex || at < 0 || at >= endTime100)
              continue;
            if (all[j].videoUrl[0] == '\0')
              {
                snprintf (all[j].videoUrl, sizeof all[j].videoUrl, "%s", url);
                all[j].overlayType = videoType;
              }
            set_sync (&all[j], url, at);
            put_lap (j, &all[j]);
          }
    }
  free (all);
}

/* The laps that the lap's master raw video covers: the run of laps around it that use it. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_lapsCoveredByLapRawVideo (JNIEnv *env, jobject self, jint lapIndex, jobject firstLap,
                                                                                       jobject lastLap, jobject triggered)
{
  int n, first = NO_LAP, last = NO_LAP;
  LapRecord *all = lt_all (&n);
  char url[256];
  bool trig = true;

  (void)self;
  if (lapIndex >= 0 && lapIndex < n && (all[lapIndex].numRawVideos > 0 || all[lapIndex].videoUrl[0] != '\0'))
    {
      normalize (all[lapIndex].numRawVideos > 0 ? all[lapIndex].rawVideos[0] : all[lapIndex].videoUrl, url, sizeof url);
      for (first = lapIndex; first > 0 && uses_url (&all[first - 1], url); first--)
        ;
      for (last = lapIndex; last + 1 < n && uses_url (&all[last + 1], url); last++)
        ;
      for (int i = first; i <= last; i++)
        trig &= all[i].lapRecordingType == 2 || all[i].lapRecordingType == 3;
    }
  free (all);
  gl_out_int (env, firstLap, first);
  gl_out_int (env, lastLap, last);
  gl_out_boolean (env, triggered, first != NO_LAP && trig);
  return first == NO_LAP ? 0 : last - first + 1;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Laps_urlUsedForLap (JNIEnv *env, jobject self, jstring jurl, jint lapIndex)
{
  LapRecord lap;
  char url[256];

  (void)self;
  return url_arg (env, jurl, url, sizeof url) && get_lap (lapIndex, &lap) && uses_url (&lap, url);
}

/* The laps that use the video, in order. */
JNIEXPORT jintArray JNICALL Java_com_obrivik_gpslibrary_model_Laps_getLapsForURL (JNIEnv *env, jobject self, jstring jurl)
{
  int n, count = 0;
  LapRecord *all = lt_all (&n);
  jint *found = malloc (sizeof (jint) * (size_t)(n + 1));
  char url[256];
  jintArray result;

  (void)self;
  if (url_arg (env, jurl, url, sizeof url))
    for (int i = 0; i < n; i++)
      if (uses_url (&all[i], url))
        found[count++] = i;
  result = gl_int_array (env, found, count);
  free (found);
  free (all);
  return result;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Laps_urlUsedForAnyLap (JNIEnv *env, jobject self, jstring url)
{
  jintArray laps = Java_com_obrivik_gpslibrary_model_Laps_getLapsForURL (env, self, url);

  return laps != NULL && (*env)->GetArrayLength (env, laps) > 0;
}

/* The laps that ran while an external camera's file (recorded from dateTimeInSeconds for fileSeconds) was recorded,
   and the camera's URL that they link (null when none does). */
JNIEXPORT jintArray JNICALL Java_com_obrivik_gpslibrary_model_Laps_getLapsForSeconds (JNIEnv *env, jobject self, jlong from, jlong seconds, jobject path)
{
  int n, count = 0;
  LapRecord *all = lt_all (&n);
  jint *found = malloc (sizeof (jint) * (size_t)(n + 1));
  const char *camera = NULL;
  jintArray result;

  (void)self;
  for (int i = 0; i < n; i++)
    {
      int64_t start = all[i].dateAndTimeInSeconds, stop = start + all[i].lapTime100 / 100;

      if (stop < from || start > from + seconds)
        continue;
      for (int r = 0; r < all[i].numRawVideos && camera == NULL; r++)
        if (strncmp (all[i].rawVideos[r], "file:", 5) != 0)
          camera = all[i].rawVideos[r];
      found[count++] = i;
    }
  gl_out_string (env, path, camera);
  result = gl_int_array (env, found, count);
  free (found);
  free (all);
  return result;
}

/* The video's file is gone: laps drop it (an overlaid lap goes back to its master raw video). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_deletedVideo (JNIEnv *env, jobject self, jstring jurl)
{
  LapRecord lap;
  char url[256];
  int i, r, n = laps_num_laps (laps_instance ());

  (void)self;
  if (!url_arg (env, jurl, url, sizeof url))
    return;
  for (i = 0; i < n; i++)
    if (get_lap (i, &lap) && uses_url (&lap, url))
      {
        while ((r = raw_index (&lap, url)) >= 0)
          remove_raw (&lap, r);
        if (same_url (lap.videoUrl, url) || lap.overlayType == 2)
          show_master (&lap);
        put_lap (i, &lap);
      }
}

/* The video's file was renamed or moved: laps follow it. Returns the number of laps changed. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_movedVideo (JNIEnv *env, jobject self, jstring jold, jstring jnew)
{
  LapRecord lap;
  char old[256], url[256];
  int i, r, n = laps_num_laps (laps_instance ()), changed = 0;

  (void)self;
  if (!url_arg (env, jold, old, sizeof old) || !url_arg (env, jnew, url, sizeof url) || strcmp (old, url) == 0)
    return 0;
  for (i = 0; i < n; i++)
    if (get_lap (i, &lap) && uses_url (&lap, old))
      {
        while ((r = raw_index (&lap, old)) >= 0)
          snprintf (lap.rawVideos[r], sizeof lap.rawVideos[r], "%s", url);
        if (same_url (lap.videoUrl, old))
          snprintf (lap.videoUrl, sizeof lap.videoUrl, "%s", url);
        put_lap (i, &lap);
        changed++;
      }
  return changed;
}

/* The overlay type of the video for every lap that shows it; a raw one (2) is the lap's master raw video. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_changeOverlayTypeForUrl (JNIEnv *env, jobject self, jstring jurl, jint type)
{
  LapRecord lap;
  char url[256];
  int i, n = laps_num_laps (laps_instance ());

  (void)self;
  if (!url_arg (env, jurl, url, sizeof url))
    return;
  for (i = 0; i < n; i++)
    if (get_lap (i, &lap) && same_url (lap.videoUrl, url))
      {
        lap.overlayType = type;
        if (type == 2)
          laps_keep_raw (&lap);
        put_lap (i, &lap);
      }
}
