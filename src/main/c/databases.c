/* databases.c: Databases and DatabaseDescriptionType of GPSLibrary: checkpoints, local backups and their recovery over the record store. */
#include "gpslib.h"
#include "prefs.h"
#include "store.h"

#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define LAPS_TABLE "LapTimes"            /* the lap times table of laps.c: its record count is the lap count */
#define CONSISTENT_BACKUP "Consistent"   /* the backup made after each successful check */
#define EXTERNAL_BACKUP_DAYS 30          /* an external backup older than this is dated */

/* Database types: 0 the active databases, 1 the consistent backup, 2 a manual backup, 3 the databases
   saved before a restore, 5 a reorganised backup (which can't be reorganised again). */
static const char *type_names[] = { "Active Databases", "Consistent Backup", "Manual Backup", "Saved before Restore", "Unknown", "Reorganized Backup" };

typedef struct {
  char name[128];
  int type;
  int numLaps;
  int64_t sizeKB;
  int64_t localSeconds;
} DatabaseDescription;

static const char *type_name (int type)
{
  return type >= 0 && type < (int) (sizeof type_names / sizeof type_names[0]) ? type_names[type] : "Unknown";
}

static int64_t kb (int64_t bytes) { return (bytes + 1023) / 1024; }

static DatabaseDescription *describe_current (void)
{
  DatabaseDescription *d = calloc (1, sizeof *d);
  if (d) {
    store_checkpoint_all ();
    d->numLaps = store_backup_count (NULL, LAPS_TABLE);
    if (d->numLaps < 0)
      d->numLaps = 0;
    d->sizeKB = kb (store_total_bytes ());
  }
  return d;
}

static DatabaseDescription *describe_backup (const StoreBackupInfo *b)
{
  DatabaseDescription *d = calloc (1, sizeof *d);
  if (d) {
    snprintf (d->name, sizeof d->name, "%s", b->name);
    d->type = b->kind;
    d->numLaps = store_backup_count (b->name, LAPS_TABLE);
    if (d->numLaps < 0)
      d->numLaps = 0;
    d->sizeKB = kb (b->bytes);
    d->localSeconds = b->seconds;
  }
  return d;
}

/* "Manual-2026-12-15-213000" from palm local seconds. */
static void backup_name (char *buf, size_t size, const char *prefix)
{
  time_t t = (time_t) (gl_palm_seconds_now () - GL_PALM_EPOCH_OFFSET);
  struct tm tm;
  gmtime_r (&t, &tm);
  snprintf (buf, size, "%s-%04d-%02d-%02d-%02d%02d%02d", prefix, tm.tm_year + 1900, tm.tm_mon + 1, tm.tm_mday,
            tm.tm_hour, tm.tm_min, tm.tm_sec);
}

static char *description_text (const DatabaseDescription *d, char *buf, size_t size)
{
  if (d->localSeconds > 0) {
    time_t t = (time_t) (d->localSeconds - GL_PALM_EPOCH_OFFSET);
    struct tm tm;
    gmtime_r (&t, &tm);
    snprintf (buf, size, "%s\n%04d-%02d-%02d %02d:%02d\n%d laps, %lld KB", type_name (d->type), tm.tm_year + 1900,
              tm.tm_mon + 1, tm.tm_mday, tm.tm_hour, tm.tm_min, d->numLaps, (long long) d->sizeKB);
  }
  else
    snprintf (buf, size, "%s\n%d laps, %lld KB", type_name (d->type), d->numLaps, (long long) d->sizeKB);
  return buf;
}

/* ---- DatabaseDescriptionType ---- */

#define DESC(env, obj) GL_PEER (env, obj, DatabaseDescription)

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_DatabaseDescriptionType_createPeer (JNIEnv *env, jclass cls)
{
  return GL_HANDLE (describe_current ());
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_DatabaseDescriptionType_finalizePeer (JNIEnv *env, jobject obj)
{
  DatabaseDescription *d = DESC (env, obj);
  gl_set_peer (env, obj, 0);
  free (d);
  return d != NULL;
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_DatabaseDescriptionType_name (JNIEnv *env, jobject obj)
{
  DatabaseDescription *d = DESC (env, obj);
  return d ? gl_jstr (env, d->name) : NULL;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_DatabaseDescriptionType_databaseType (JNIEnv *env, jobject obj)
{
  DatabaseDescription *d = DESC (env, obj);
  return d ? d->type : 0;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_DatabaseDescriptionType_numLaps (JNIEnv *env, jobject obj)
{
  DatabaseDescription *d = DESC (env, obj);
  return d ? d->numLaps : 0;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_DatabaseDescriptionType_sizeKB (JNIEnv *env, jobject obj)
{
  DatabaseDescription *d = DESC (env, obj);
  return d ? d->sizeKB : 0;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_DatabaseDescriptionType_localSeconds (JNIEnv *env, jobject obj)
{
  DatabaseDescription *d = DESC (env, obj);
  return d ? d->localSeconds : 0;
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_DatabaseDescriptionType_getDescription (JNIEnv *env, jobject obj)
{
  char buf[512];
  DatabaseDescription *d = DESC (env, obj);
  return d ? gl_jstr (env, description_text (d, buf, sizeof buf)) : NULL;
}

/* ---- Databases ---- */

/* The local backups, oldest first, each a retained DatabaseDescriptionType. */
JNIEXPORT jobjectArray JNICALL Java_com_obrivik_gpslibrary_model_Databases_sortedRecoveryDatabaseList (JNIEnv *env, jclass cls)
{
  StoreBackupInfo *list = NULL;
  int n = store_list_backups (&list);
  jclass descCls = gl_class (env, GL_PKG "model/DatabaseDescriptionType");
  jobjectArray result = descCls ? (*env)->NewObjectArray (env, n, descCls, NULL) : NULL;
  for (int i = 0; result && i < n; i++) {
    jobject o = gl_new_peer_object (env, GL_PKG "model/DatabaseDescriptionType", describe_backup (&list[i]), true);
    (*env)->SetObjectArrayElement (env, result, i, o);
    (*env)->DeleteLocalRef (env, o);
  }
  free (list);
  return result;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Databases_DmDesktopCheckpoint (JNIEnv *env, jclass cls, jboolean global, jboolean silent)
{
  int failures = store_checkpoint_all ();
  if (failures)
    gl_system_log ("Checkpoint: %d table(s) could not be written", failures);
}

/* 4: keep the active databases before a restore replaces them; else refresh the consistent backup. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Databases_DmDesktopSaveDatabasesForBackup (JNIEnv *env, jclass cls, jint mode)
{
  char name[128];
  if (mode == 4) {
    backup_name (name, sizeof name, "BeforeRestore");
    store_backup (name, 3);
  }
  else
    store_backup (CONSISTENT_BACKUP, 1);
}

/* Checks every table file; damaged ones are recovered from the newest backup holding them. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Databases_DmDesktopCheckDatabases (JNIEnv *env, jclass cls, jboolean global, jboolean silent, jobject dbType)
{
  int damaged = store_check (NULL);
  if (dbType)
    gl_out_int (env, dbType, 0);
  gl_system_log ("Database check: %d damaged table(s)%s", damaged, damaged ? ", recovered from backup" : "");
  return damaged == 0;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Databases_DmDesktopCreateManualBackup (JNIEnv *env, jclass cls)
{
  char name[128];
  backup_name (name, sizeof name, "Manual");
  return store_backup (name, 2) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Databases_DmDesktopRecoverDatabases (JNIEnv *env, jclass cls, jstring fileName, jobject description)
{
  char name[256], text[512];
  gl_utf8_buf (env, fileName, name, sizeof name);
  if (!*name || store_recover (name) != 0)
    return JNI_FALSE;
  gl_system_log ("Recovered databases from backup %s", name);
  if (description) {
    DatabaseDescription *d = describe_current ();
    if (d)
      gl_out_string (env, description, description_text (d, text, sizeof text));
    free (d);
  }
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Databases_DmDesktopReorganizeBackup (JNIEnv *env, jclass cls, jstring backup)
{
  char name[256];
  gl_utf8_buf (env, backup, name, sizeof name);
  return *name && store_reorganize_backup (name, 5) >= 0;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Databases_DmDesktopPurgeRecoveryDatabases (JNIEnv *env, jclass cls, jstring backup)
{
  char name[256];
  gl_utf8_buf (env, backup, name, sizeof name);
  store_delete_backup (name);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Databases_DmDesktopClearConsistentBackup (JNIEnv *env, jclass cls)
{
  store_delete_backup (CONSISTENT_BACKUP);
}

/* Bytes of the files under dir (recursively); purge deletes them. */
static int64_t media_bytes (const char *dir, bool purge)
{
  int64_t bytes = 0;
  DIR *d = opendir (dir);
  if (!d)
    return 0;
  struct dirent *e;
  while ((e = readdir (d)) != NULL) {
    if (strcmp (e->d_name, ".") == 0 || strcmp (e->d_name, "..") == 0)
      continue;
    char path[2048];
    struct stat st;
    snprintf (path, sizeof path, "%s/%s", dir, e->d_name);
    if (lstat (path, &st) != 0)
      continue;
    if (S_ISDIR (st.st_mode)) {
      bytes += media_bytes (path, purge);
      if (purge)
        rmdir (path);
    }
    else {
      bytes += st.st_size;
      if (purge)
        unlink (path);
    }
  }
  closedir (d);
  return bytes;
}

/* The cached add-on and other media: the app's cache dir (PoorMansPalmOS.DmDesktopTmpDir()). */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Databases_DmDesktopPurgeCachedMediaKB (JNIEnv *env, jclass cls, jboolean purge)
{
  jclass palm = gl_class (env, GL_PKG "palmos/PoorMansPalmOS");
  jmethodID mid = palm ? (*env)->GetStaticMethodID (env, palm, "DmDesktopTmpDir", "()Ljava/lang/String;") : NULL;
  jstring dir = mid ? (*env)->CallStaticObjectMethod (env, palm, mid) : NULL;
  if (gl_check_exception (env) || !dir)
    return 0;
  char *path = gl_utf8 (env, dir);
  int64_t bytes = path ? media_bytes (path, purge) : 0;
  free (path);
  return kb (bytes);
}

/* One line per table: name, records and size. */
struct versions_ctx { char *buf; size_t size, len; };

static void version_line (void *ctx, const char *name, int count, int64_t bytes)
{
  struct versions_ctx *c = ctx;
  if (c->len < c->size)
    c->len += (size_t) snprintf (c->buf + c->len, c->size - c->len, "%s: %d records, %lld bytes\n", name, count, (long long) bytes);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Databases_DmDesktopDatabaseVersions (JNIEnv *env, jclass cls)
{
  char buf[8192] = "";
  struct versions_ctx c = { buf, sizeof buf, 0 };
  store_each_table (version_line, &c);
  return gl_jstr (env, buf);
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Databases_DmDesktopLastExternalBackupSeconds (JNIEnv *env, jclass cls)
{
  return prefs_get_int ("lastExternalBackupSeconds", 0);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Databases_DmDesktopExternalBackupDone (JNIEnv *env, jclass cls)
{
  prefs_set_int ("lastExternalBackupSeconds", gl_palm_seconds_now ());
}

/* No external backup yet, or the last one older than EXTERNAL_BACKUP_DAYS. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Databases_DmDesktopExternalBackupDated (JNIEnv *env, jclass cls)
{
  int64_t last = prefs_get_int ("lastExternalBackupSeconds", 0);
  return last <= 0 || gl_palm_seconds_now () - last > EXTERNAL_BACKUP_DAYS * 86400LL;
}

/* ---- zipped table files (stored entries, no compression) ---- */

static uint32_t crc32_update (uint32_t crc, const unsigned char *p, size_t n)
{
  crc = ~crc;
  while (n--) {
    crc ^= *p++;
    for (int k = 0; k < 8; k++)
      crc = (crc >> 1) ^ (0xEDB88320u & (0u - (crc & 1u)));
  }
  return ~crc;
}

static void put16 (FILE *f, unsigned v) { fputc (v & 0xff, f); fputc ((v >> 8) & 0xff, f); }
static void put32 (FILE *f, uint32_t v) { put16 (f, v & 0xffff); put16 (f, v >> 16); }

typedef struct { char name[256]; uint32_t crc, size, offset; } ZipEntry;

/* Writes the *.tbl files of dir into the zip file at path; false on an I/O error. */
static bool zip_tables (const char *dir, const char *path)
{
  DIR *d = opendir (dir);
  FILE *f = d ? fopen (path, "wb") : NULL;
  if (!f) {
    if (d)
      closedir (d);
    return false;
  }
  ZipEntry *entries = NULL;
  int n = 0;
  bool ok = true;
  struct dirent *e;
  while (ok && (e = readdir (d)) != NULL) {
    size_t len = strlen (e->d_name);
    if (len < 5 || strcmp (e->d_name + len - 4, ".tbl") != 0)
      continue;
    char file[2400];
    snprintf (file, sizeof file, "%s/%s", dir, e->d_name);
    FILE *in = fopen (file, "rb");
    struct stat st;
    unsigned char *data = NULL;
    ok = in && fstat (fileno (in), &st) == 0 && (data = malloc ((size_t) st.st_size + 1)) != NULL
         && fread (data, 1, (size_t) st.st_size, in) == (size_t) st.st_size;
    if (in)
      fclose (in);
    ZipEntry *grown = ok ? realloc (entries, (size_t) (n + 1) * sizeof *entries) : NULL;
    if (ok && grown) {
      entries = grown;
      ZipEntry *z = &entries[n++];
      snprintf (z->name, sizeof z->name, "%s", e->d_name);
      z->crc = crc32_update (0, data, (size_t) st.st_size);
      z->size = (uint32_t) st.st_size;
      z->offset = (uint32_t) ftell (f);
      put32 (f, 0x04034b50); put16 (f, 10); put16 (f, 0); put16 (f, 0); put16 (f, 0); put16 (f, 0x21);
      put32 (f, z->crc); put32 (f, z->size); put32 (f, z->size); put16 (f, (unsigned) strlen (z->name)); put16 (f, 0);
      fwrite (z->name, 1, strlen (z->name), f);
      ok = fwrite (data, 1, z->size, f) == z->size;
    }
    else
      ok = false;
    free (data);
  }
  closedir (d);
  uint32_t cd = (uint32_t) ftell (f);
  for (int i = 0; i < n; i++) {
    ZipEntry *z = &entries[i];
    put32 (f, 0x02014b50); put16 (f, 20); put16 (f, 10); put16 (f, 0); put16 (f, 0); put16 (f, 0); put16 (f, 0x21);
    put32 (f, z->crc); put32 (f, z->size); put32 (f, z->size); put16 (f, (unsigned) strlen (z->name));
    put16 (f, 0); put16 (f, 0); put16 (f, 0); put16 (f, 0); put32 (f, 0); put32 (f, z->offset);
    fwrite (z->name, 1, strlen (z->name), f);
  }
  uint32_t cdSize = (uint32_t) ftell (f) - cd;
  put32 (f, 0x06054b50); put16 (f, 0); put16 (f, 0); put16 (f, (unsigned) n); put16 (f, (unsigned) n);
  put32 (f, cdSize); put32 (f, cd); put16 (f, 0);
  free (entries);
  ok = (fclose (f) == 0) && ok;
  if (!ok)
    unlink (path);
  return ok;
}

/* Zips the table files of the backup named by `filter` ("" or null: the active databases) into the
   app's tmp dir; returns the zip's path, or null. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Databases_DmDesktopCreateZippedPDBs (JNIEnv *env, jclass cls, jstring filter)
{
  char name[256], dir[2048], zip[2048];
  gl_utf8_buf (env, filter, name, sizeof name);
  if (!gl_files_dir () || strchr (name, '/'))
    return NULL;
  if (*name)
    snprintf (dir, sizeof dir, "%s/Backups/%s", gl_files_dir (), name);
  else {
    store_checkpoint_all ();
    snprintf (dir, sizeof dir, "%s", gl_files_dir ());
  }
  jclass palm = gl_class (env, GL_PKG "palmos/PoorMansPalmOS");
  jmethodID mid = palm ? (*env)->GetStaticMethodID (env, palm, "DmDesktopTmpDir", "()Ljava/lang/String;") : NULL;
  jstring tmp = mid ? (*env)->CallStaticObjectMethod (env, palm, mid) : NULL;
  if (gl_check_exception (env) || !tmp)
    return NULL;
  char tmpDir[1024];
  gl_utf8_buf (env, tmp, tmpDir, sizeof tmpDir);
  gl_mkdirs (tmpDir);
  snprintf (zip, sizeof zip, "%s/%sDatabases.zip", tmpDir, *name ? name : "Active");
  return zip_tables (dir, zip) ? gl_jstr (env, zip) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Databases_DatabaseTypeToString (JNIEnv *env, jclass cls, jint type)
{
  return gl_jstr (env, type_name (type));
}
