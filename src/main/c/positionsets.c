/* PositionSets of GPSLibrary: the online position sets (groups, tracks) in the store, their PNGs and membership rules. */
#include <dirent.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include "gpslib.h"
#include "prefs.h"
#include "positionsets.h"

static struct PositionSets positionsets_object;
static jobject positionsets_java;

struct PositionSets *positionsets_instance (void)
{
  if (positionsets_object.sets == NULL)
    positionsets_object.sets = store_open ("PositionSets", sizeof (PositionSetRecord));
  return &positionsets_object;
}

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Laps_getPositionSets (JNIEnv *env, jobject self)
{
  (void)self;
  return gl_singleton (env, &positionsets_java, GL_PKG "model/PositionSets", positionsets_instance ());
}

int positionsets_index_for_id (struct PositionSets *ps, int groupOrTrackID)
{
  int n = store_count (ps->sets);

  for (int i = 0; i < n; i++)
    {
      const PositionSetRecord *rec = store_read (ps->sets, i, NULL);

      if (rec->groupOrTrackID == groupOrTrackID)
        return i;
    }
  return POSITIONSETS_NONE;
}

bool positionsets_get (struct PositionSets *ps, int index, PositionSetRecord *rec)
{
  memset (rec, 0, sizeof *rec);
  return store_get (ps->sets, index, rec, sizeof *rec) >= 0;
}

int positionsets_put (struct PositionSets *ps, const PositionSetRecord *rec)
{
  int index = positionsets_index_for_id (ps, rec->groupOrTrackID);

  if (index == POSITIONSETS_NONE)
    return store_append (ps->sets, rec, sizeof *rec);
  store_update (ps->sets, index, rec, sizeof *rec);
  return index;
}

/* The set of a group or track ID (zeros and false when there is none). */
static bool set_for_id (int id, PositionSetRecord *rec)
{
  struct PositionSets *ps = positionsets_instance ();

  return positionsets_get (ps, positionsets_index_for_id (ps, id), rec);
}

char *positionsets_group_png_path (char *buf, int size, int groupID)
{
  char name[64];

  gl_mkdirs (gl_path (buf, (size_t)size, "Groups"));
  snprintf (name, sizeof name, "Groups/%d.png", groupID);
  return gl_path (buf, (size_t)size, name);
}

char *positionsets_user_png_path (char *buf, int size, const uint8_t u[16])
{
  char name[64];

  gl_mkdirs (gl_path (buf, (size_t)size, "Users"));
  snprintf (name, sizeof name, "Users/%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x.png", u[0], u[1], u[2],
            u[3], u[4], u[5], u[6], u[7], u[8], u[9], u[10], u[11], u[12], u[13], u[14], u[15]);
  return gl_path (buf, (size_t)size, name);
}

/* Whether the PNG at path exists; its digest goes into md5 (an MD5Type, may be null), zeros when absent. */
static jboolean png_loaded (JNIEnv *env, const char *path, jobject md5)
{
  uint8_t digest[16] = { 0 };
  bool loaded = access (path, R_OK) == 0 && gl_md5_file (path, digest);

  if (md5 != NULL)
    {
      jfieldID f = (*env)->GetFieldID (env, (*env)->GetObjectClass (env, md5), "digest", "[B");
      jbyteArray a = (*env)->NewByteArray (env, 16);

      (*env)->SetByteArrayRegion (env, a, 0, 16, (const jbyte *)digest);
      if (f != NULL)
        (*env)->SetObjectField (env, md5, f, a);
      gl_check_exception (env);
    }
  return loaded;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_PositionSets_getNumPositionSets (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return store_count (positionsets_instance ()->sets);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_PositionSets_getPositionSetIndexForGroupOrTrackID (JNIEnv *env, jobject self,
                                                                                                          jint id)
{
  (void)env, (void)self;
  return positionsets_index_for_id (positionsets_instance (), id);
}

#define BY_INDEX(NAME, FIELD)                                                                                       \
  JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_PositionSets_##NAME (JNIEnv *env, jobject self, jint index) \
  {                                                                                                                 \
    PositionSetRecord rec;                                                                                          \
    (void)env, (void)self;                                                                                          \
    positionsets_get (positionsets_instance (), index, &rec);                                                       \
    return rec.FIELD;                                                                                               \
  }

BY_INDEX (getGroupOrTrackID, groupOrTrackID)
BY_INDEX (getPositionSetType, type)
BY_INDEX (getPositionSetStatus, status)

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_PositionSets_setPositionSetStatus (JNIEnv *env, jobject self, jint index,
                                                                                           jint status)
{
  struct PositionSets *ps = positionsets_instance ();
  PositionSetRecord rec;

  (void)env, (void)self;
  if (!positionsets_get (ps, index, &rec))
    return;
  rec.status = status;
  store_update (ps->sets, index, &rec, sizeof rec);
}

/* The group details (by group ID, as the callers pass them); null or 0 for a group that is not set. */
#define GROUP_STRING(NAME, FIELD)                                                                                   \
  JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_PositionSets_##NAME (JNIEnv *env, jobject self, jint id) \
  {                                                                                                                 \
    PositionSetRecord rec;                                                                                          \
    (void)self;                                                                                                     \
    return set_for_id (id, &rec) ? gl_jstr (env, rec.FIELD) : NULL;                                                 \
  }

GROUP_STRING (getGroupName, name)
GROUP_STRING (getGroupDescription, description)
GROUP_STRING (getGroupOwner, owner)
GROUP_STRING (getNickname, nickname)

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_PositionSets_getGroupPolicy (JNIEnv *env, jobject self, jint id)
{
  PositionSetRecord rec;

  (void)env, (void)self;
  set_for_id (id, &rec);
  return rec.policy;
}

/* A group whose details are known (it has a name). */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_PositionSets_isGroupSet (JNIEnv *env, jobject self, jint id)
{
  PositionSetRecord rec;

  (void)env, (void)self;
  return set_for_id (id, &rec) && rec.name[0] != 0;
}

/* Only the group's owner (by e-mail) may change it. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_PositionSets_canChangeGroup (JNIEnv *env, jobject self, jint id)
{
  PositionSetRecord rec;
  const char *email = prefs_get_string ("userEMail", "");

  (void)env, (void)self;
  return set_for_id (id, &rec) && email[0] != 0 && strcasecmp (rec.owner, email) == 0;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_PositionSets_setNickname (JNIEnv *env, jobject self, jint id, jstring nickname)
{
  struct PositionSets *ps = positionsets_instance ();
  int index = positionsets_index_for_id (ps, id);
  PositionSetRecord rec;

  (void)self;
  if (!positionsets_get (ps, index, &rec))
    return;
  gl_utf8_buf (env, nickname, rec.nickname, sizeof rec.nickname);
  store_update (ps->sets, index, &rec, sizeof rec);
}

/* What a member still lacks to be active in the group: bit 1 a nickname, bit 2 the real name (for a
   group whose policy shows real names). */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_PositionSets_validateGroupPrerequisits (JNIEnv *env, jobject self, jint id)
{
  PositionSetRecord rec;
  int missed = 0;

  (void)env, (void)self;
  set_for_id (id, &rec);
  if (rec.nickname[0] == 0)
    missed |= 1;
  if ((rec.policy & 1) != 0 && prefs_get_string ("userRealName", "")[0] == 0)
    missed |= 2;
  return missed;
}

/* Drops the sets only looked at (status 0) and those left (status 4). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_PositionSets_deleteTemporaryAndDeleted (JNIEnv *env, jobject self)
{
  struct PositionSets *ps = positionsets_instance ();

  (void)env, (void)self;
  for (int i = store_count (ps->sets) - 1; i >= 0; i--)
    {
      const PositionSetRecord *rec = store_read (ps->sets, i, NULL);

      if (rec->status == 0 || rec->status == 4)
        store_delete (ps->sets, i);
    }
}

/* A group the details of which are to come: kept as a temporary set until ClientServer stores them. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_PositionSets_refreshGroupDetails (JNIEnv *env, jobject self, jint id)
{
  struct PositionSets *ps = positionsets_instance ();
  PositionSetRecord rec;

  (void)env, (void)self;
  if (positionsets_index_for_id (ps, id) != POSITIONSETS_NONE)
    return;
  memset (&rec, 0, sizeof rec);
  rec.groupOrTrackID = id;
  rec.type = 4;
  positionsets_put (ps, &rec);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_PositionSets_pngPathForGroup (JNIEnv *env, jobject self, jint id)
{
  char path[1024];

  (void)self;
  return gl_jstr (env, positionsets_group_png_path (path, sizeof path, id));
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_PositionSets_pngPathForUser (JNIEnv *env, jobject self, jobject user)
{
  char path[1024];
  uint8_t u[16];

  (void)self;
  gl_uuid128_bytes (env, user, u);
  return gl_jstr (env, positionsets_user_png_path (path, sizeof path, u));
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_PositionSets_hasGroupPNGLoaded (JNIEnv *env, jobject self, jint id, jobject md5)
{
  char path[1024];

  (void)self;
  return png_loaded (env, positionsets_group_png_path (path, sizeof path, id), md5);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_PositionSets_hasUserPNGLoaded (JNIEnv *env, jobject self, jobject user, jobject md5)
{
  char path[1024];
  uint8_t u[16];

  (void)self;
  gl_uuid128_bytes (env, user, u);
  return png_loaded (env, positionsets_user_png_path (path, sizeof path, u), md5);
}

/* EU GDPR: other users' pictures are not kept; deletes them, then tells the listener (may be null)
   whether all went. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_PositionSets_complyToEUGDPR (JNIEnv *env, jobject self, jobject listener)
{
  char dir[1024], path[1400];
  DIR *d = opendir (gl_path (dir, sizeof dir, "Users"));
  struct dirent *e;
  bool all = true;

  (void)self;
  while (d != NULL && (e = readdir (d)) != NULL)
    if (e->d_name[0] != '.')
      {
        snprintf (path, sizeof path, "%s/%s", dir, e->d_name);
        all = unlink (path) == 0 && all;
      }
  if (d != NULL)
    closedir (d);
  if (listener != NULL)
    {
      jmethodID m = (*env)->GetMethodID (env, (*env)->GetObjectClass (env, listener), "onCompletion", "(Z)V");

      if (m != NULL)
        (*env)->CallVoidMethod (env, listener, m, (jboolean)all);
      gl_check_exception (env);
    }
}
