/* store.c: the record store of GPSLibrary; see store.h. */
#include "store.h"
#include "gpslib.h"

#include <dirent.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define STORE_MAGIC "GLTB"
#define STORE_VERSION 1u
#define STORE_EXT ".tbl"
#define STORE_BACKUPS "Backups"

typedef struct {
  uint32_t len;
  unsigned char *data;
} StoreRecord;

struct StoreTable {
  char name[96];
  uint32_t recordSize;
  StoreRecord *records;
  int count, capacity;
  bool loaded;   /* records in memory; cleared by store_module_shutdown, reloaded on next use */
  bool dirty;
  bool recovered;
  int64_t fileBytes;
  struct StoreTable *next;
};

static pthread_mutex_t store_lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP; /* recursive: calls nest */
static StoreTable *store_tables;

static uint32_t fnv1a (uint32_t h, const void *p, size_t n)
{
  const unsigned char *b = p;
  for (size_t i = 0; i < n; i++) {
    h ^= b[i];
    h *= 16777619u;
  }
  return h;
}

static char *table_path (char *buf, size_t size, const char *dir, const char *name)
{
  snprintf (buf, size, "%s/%s%s", dir, name, STORE_EXT);
  return buf;
}

static char *backup_dir (char *buf, size_t size, const char *backupName)
{
  snprintf (buf, size, "%s/%s/%s", gl_files_dir (), STORE_BACKUPS, backupName);
  return buf;
}

static void free_records (StoreTable *t)
{
  for (int i = 0; i < t->count; i++)
    free (t->records[i].data);
  t->count = 0;
}

static bool grow (StoreTable *t, int need)
{
  if (need <= t->capacity)
    return true;
  int cap = t->capacity ? t->capacity * 2 : 16;
  while (cap < need)
    cap *= 2;
  StoreRecord *r = realloc (t->records, (size_t) cap * sizeof *r);
  if (!r)
    return false;
  t->records = r;
  t->capacity = cap;
  return true;
}

/* A record's bytes as stored: fixed-size tables pad or cut to recordSize. */
static unsigned char *make_data (StoreTable *t, const void *rec, uint32_t *len)
{
  uint32_t n = t->recordSize ? t->recordSize : *len;
  unsigned char *d = calloc (1, n ? n : 1);
  if (!d)
    return NULL;
  if (rec)
    memcpy (d, rec, *len < n ? *len : n);
  *len = n;
  return d;
}

/* Reads a table file into t (replacing its records). 0 when the file is whole, 1 when it is missing,
   -1 when it is damaged (t is then left empty). */
static int load_file (StoreTable *t, const char *path)
{
  free_records (t);
  FILE *f = fopen (path, "rb");
  if (!f)
    return 1;
  int rc = -1;
  char magic[4];
  uint32_t hdr[3], sum, h = 2166136261u;
  if (fread (magic, 1, 4, f) == 4 && memcmp (magic, STORE_MAGIC, 4) == 0
      && fread (hdr, sizeof hdr, 1, f) == 1 && hdr[0] == STORE_VERSION) {
    h = fnv1a (fnv1a (h, magic, 4), hdr, sizeof hdr);
    if (!t->recordSize)
      t->recordSize = hdr[1];
    uint32_t n = hdr[2];
    bool ok = true;
    for (uint32_t i = 0; ok && i < n; i++) {
      uint32_t len;
      ok = fread (&len, 4, 1, f) == 1 && grow (t, t->count + 1);
      unsigned char *d = ok ? malloc (len ? len : 1) : NULL;
      ok = ok && d && fread (d, 1, len, f) == len;
      if (!ok) {
        free (d);
        break;
      }
      h = fnv1a (fnv1a (h, &len, 4), d, len);
      t->records[t->count].len = len;
      t->records[t->count].data = d;
      t->count++;
    }
    if (ok && fread (&sum, 4, 1, f) == 1 && sum == h)
      rc = 0;
  }
  fclose (f);
  if (rc != 0)
    free_records (t);
  return rc;
}

static int write_file (StoreTable *t, const char *path)
{
  char tmp[1100];
  snprintf (tmp, sizeof tmp, "%s.tmp", path);
  FILE *f = fopen (tmp, "wb");
  if (!f && gl_files_dir () && gl_mkdirs (gl_files_dir ()) == 0) /* the files dir was removed meanwhile */
    f = fopen (tmp, "wb");
  if (!f)
    return -1;
  uint32_t hdr[3] = { STORE_VERSION, t->recordSize, (uint32_t) t->count };
  uint32_t h = fnv1a (fnv1a (2166136261u, STORE_MAGIC, 4), hdr, sizeof hdr);
  bool ok = fwrite (STORE_MAGIC, 1, 4, f) == 4 && fwrite (hdr, sizeof hdr, 1, f) == 1;
  for (int i = 0; ok && i < t->count; i++) {
    StoreRecord *r = &t->records[i];
    ok = fwrite (&r->len, 4, 1, f) == 1 && fwrite (r->data, 1, r->len, f) == r->len;
    h = fnv1a (fnv1a (h, &r->len, 4), r->data, r->len);
  }
  ok = ok && fwrite (&h, 4, 1, f) == 1;
  ok = (fflush (f) == 0) && ok;
  ok = (fsync (fileno (f)) == 0) && ok;
  ok = (fclose (f) == 0) && ok;
  if (!ok || rename (tmp, path) != 0) {
    unlink (tmp);
    return -1;
  }
  struct stat st;
  t->fileBytes = stat (path, &st) == 0 ? (int64_t) st.st_size : 0;
  return 0;
}

static int compare_backups (const void *a, const void *b)
{
  const StoreBackupInfo *x = a, *y = b;
  if (x->seconds != y->seconds)
    return x->seconds < y->seconds ? -1 : 1;
  return strcmp (x->name, y->name);
}

/* Loads t from its file; a damaged file is replaced by the newest backup copy that loads. */
static void load_table (StoreTable *t)
{
  char path[1024];
  struct stat st;
  table_path (path, sizeof path, gl_files_dir (), t->name);
  t->recovered = false;
  t->dirty = false;
  t->loaded = true;
  int rc = load_file (t, path);
  t->fileBytes = (rc == 0 && stat (path, &st) == 0) ? (int64_t) st.st_size : 0;
  if (rc >= 0)
    return;
  gl_trace_error (0, 0, "store: table %s is damaged, recovering", t->name);
  t->recovered = true;
  t->dirty = true;
  StoreBackupInfo *list = NULL;
  int n = store_list_backups (&list);
  for (int i = n - 1; i >= 0; i--) {
    char dir[1024], bpath[1200];
    backup_dir (dir, sizeof dir, list[i].name);
    if (load_file (t, table_path (bpath, sizeof bpath, dir, t->name)) == 0)
      break;
  }
  free (list);
  store_checkpoint (t);
}

/* The records of t in memory: loaded from disk on first use after an open or a library shutdown. */
static StoreTable *ready (StoreTable *t)
{
  if (t && !t->loaded) {
    pthread_mutex_lock (&store_lock);
    if (!t->loaded)
      load_table (t);
    pthread_mutex_unlock (&store_lock);
  }
  return t;
}

StoreTable *store_open (const char *name, uint32_t recordSize)
{
  if (!gl_files_dir () || !name)
    return NULL;
  pthread_mutex_lock (&store_lock);
  StoreTable *t;
  for (t = store_tables; t; t = t->next)
    if (strcmp (t->name, name) == 0)
      break;
  if (!t && (t = calloc (1, sizeof *t))) {
    snprintf (t->name, sizeof t->name, "%s", name);
    t->recordSize = recordSize;
    load_table (t);
    t->next = store_tables;
    store_tables = t;
  }
  pthread_mutex_unlock (&store_lock);
  return t;
}

const char *store_name (const StoreTable *t) { return t->name; }

int store_count (StoreTable *t) { return ready (t) ? t->count : 0; }

const void *store_read (StoreTable *t, int index, uint32_t *len)
{
  if (!ready (t) || index < 0 || index >= t->count)
    return NULL;
  if (len)
    *len = t->records[index].len;
  return t->records[index].data;
}

int store_get (StoreTable *t, int index, void *buf, uint32_t size)
{
  pthread_mutex_lock (&store_lock);
  int rc = -1;
  if (ready (t) && index >= 0 && index < t->count) {
    StoreRecord *r = &t->records[index];
    uint32_t n = r->len < size ? r->len : size;
    memcpy (buf, r->data, n);
    memset ((char *) buf + n, 0, size - n);
    rc = (int) r->len;
  }
  pthread_mutex_unlock (&store_lock);
  return rc;
}

int store_insert (StoreTable *t, int index, const void *rec, uint32_t len)
{
  if (!ready (t))
    return -1;
  pthread_mutex_lock (&store_lock);
  int rc = -1;
  unsigned char *d;
  if (index >= 0 && index <= t->count && grow (t, t->count + 1) && (d = make_data (t, rec, &len))) {
    memmove (&t->records[index + 1], &t->records[index], (size_t) (t->count - index) * sizeof (StoreRecord));
    t->records[index].len = len;
    t->records[index].data = d;
    t->count++;
    t->dirty = true;
    rc = index;
  }
  pthread_mutex_unlock (&store_lock);
  return rc;
}

int store_append (StoreTable *t, const void *rec, uint32_t len)
{
  return ready (t) ? store_insert (t, t->count, rec, len) : -1;
}

int store_update (StoreTable *t, int index, const void *rec, uint32_t len)
{
  if (!ready (t))
    return -1;
  pthread_mutex_lock (&store_lock);
  int rc = -1;
  unsigned char *d;
  if (index >= 0 && index < t->count && (d = make_data (t, rec, &len))) {
    free (t->records[index].data);
    t->records[index].len = len;
    t->records[index].data = d;
    t->dirty = true;
    rc = 0;
  }
  pthread_mutex_unlock (&store_lock);
  return rc;
}

int store_delete (StoreTable *t, int index)
{
  if (!ready (t))
    return -1;
  pthread_mutex_lock (&store_lock);
  int rc = -1;
  if (index >= 0 && index < t->count) {
    free (t->records[index].data);
    memmove (&t->records[index], &t->records[index + 1], (size_t) (t->count - index - 1) * sizeof (StoreRecord));
    t->count--;
    t->dirty = true;
    rc = 0;
  }
  pthread_mutex_unlock (&store_lock);
  return rc;
}

void store_clear (StoreTable *t)
{
  if (!ready (t))
    return;
  pthread_mutex_lock (&store_lock);
  free_records (t);
  t->dirty = true;
  pthread_mutex_unlock (&store_lock);
}

int64_t store_file_size (StoreTable *t) { return t ? t->fileBytes : 0; }

bool store_recovered (StoreTable *t) { return t && t->recovered; }

int store_checkpoint (StoreTable *t)
{
  if (!t)
    return -1;
  pthread_mutex_lock (&store_lock);
  int rc = 0;
  if (t->dirty) {
    char path[1024];
    rc = write_file (t, table_path (path, sizeof path, gl_files_dir (), t->name));
    if (rc == 0)
      t->dirty = false;
    else
      gl_trace_error (0, 0, "store: writing %s failed (%s)", path, strerror (errno));
  }
  pthread_mutex_unlock (&store_lock);
  return rc;
}

int store_checkpoint_all (void)
{
  int failures = 0;
  pthread_mutex_lock (&store_lock);
  for (StoreTable *t = store_tables; t; t = t->next)
    failures += store_checkpoint (t) != 0;
  pthread_mutex_unlock (&store_lock);
  return failures;
}

static int copy_file (const char *from, const char *to)
{
  FILE *in = fopen (from, "rb");
  if (!in)
    return -1;
  char tmp[1200];
  snprintf (tmp, sizeof tmp, "%s.tmp", to);
  FILE *out = fopen (tmp, "wb");
  if (!out) {
    fclose (in);
    return -1;
  }
  char buf[65536];
  size_t n;
  bool ok = true;
  while (ok && (n = fread (buf, 1, sizeof buf, in)) > 0)
    ok = fwrite (buf, 1, n, out) == n;
  ok = !ferror (in) && ok;
  fclose (in);
  ok = (fclose (out) == 0) && ok;
  if (!ok || rename (tmp, to) != 0) {
    unlink (tmp);
    return -1;
  }
  return 0;
}

static bool has_ext (const char *name, const char *ext)
{
  size_t n = strlen (name), e = strlen (ext);
  return n > e && strcmp (name + n - e, ext) == 0;
}

/* Calls fn for each *.tbl in dir (name without the extension); returns how many. */
static int each_tbl (const char *dir, void (*fn)(void *, const char *dir, const char *table), void *ctx)
{
  DIR *d = opendir (dir);
  if (!d)
    return 0;
  int n = 0;
  struct dirent *e;
  while ((e = readdir (d)) != NULL) {
    if (!has_ext (e->d_name, STORE_EXT))
      continue;
    char table[256];
    snprintf (table, sizeof table, "%.*s", (int) (strlen (e->d_name) - strlen (STORE_EXT)), e->d_name);
    if (fn)
      fn (ctx, dir, table);
    n++;
  }
  closedir (d);
  return n;
}

static void remove_dir (const char *dir)
{
  DIR *d = opendir (dir);
  if (d) {
    struct dirent *e;
    while ((e = readdir (d)) != NULL) {
      if (strcmp (e->d_name, ".") == 0 || strcmp (e->d_name, "..") == 0)
        continue;
      char path[1200];
      snprintf (path, sizeof path, "%s/%s", dir, e->d_name);
      unlink (path);
    }
    closedir (d);
  }
  rmdir (dir);
}

struct copy_ctx { const char *to; int failures; };

static void copy_table (void *ctx, const char *dir, const char *table)
{
  struct copy_ctx *c = ctx;
  char from[1100], to[1100];
  if (copy_file (table_path (from, sizeof from, dir, table), table_path (to, sizeof to, c->to, table)) != 0)
    c->failures++;
}

int store_backup (const char *backupName, int kind)
{
  if (!gl_files_dir () || !backupName)
    return -1;
  pthread_mutex_lock (&store_lock);
  store_checkpoint_all ();
  char dir[1024], info[1100];
  backup_dir (dir, sizeof dir, backupName);
  remove_dir (dir);
  int rc = gl_mkdirs (dir);
  if (rc == 0) {
    struct copy_ctx c = { dir, 0 };
    each_tbl (gl_files_dir (), copy_table, &c);
    snprintf (info, sizeof info, "%s/backup.info", dir);
    FILE *f = fopen (info, "w");
    if (f) {
      fprintf (f, "kind=%d\nseconds=%lld\n", kind, (long long) gl_palm_seconds_now ());
      rc = fclose (f) == 0 ? 0 : -1;
    }
    else
      rc = -1;
    if (c.failures)
      rc = -1;
  }
  pthread_mutex_unlock (&store_lock);
  return rc;
}

/* Deletes a current table file that the backup (ctx: its folder) does not hold. */
static void remove_if_absent (void *ctx, const char *dir, const char *table)
{
  char inBackup[1200], current[1200];
  struct stat st;
  if (stat (table_path (inBackup, sizeof inBackup, ctx, table), &st) != 0)
    unlink (table_path (current, sizeof current, dir, table));
}

int store_recover (const char *backupName)
{
  char dir[1024];
  struct stat st;
  if (!gl_files_dir () || !backupName || stat (backup_dir (dir, sizeof dir, backupName), &st) != 0)
    return -1;
  pthread_mutex_lock (&store_lock);
  /* the current tables that the backup lacks become empty; unsaved changes of the others are dropped */
  for (StoreTable *t = store_tables; t; t = t->next) {
    char path[1200];
    t->dirty = stat (table_path (path, sizeof path, dir, t->name), &st) != 0;
    if (t->dirty) {
      free_records (t);
      t->loaded = true;
    }
  }
  each_tbl (gl_files_dir (), remove_if_absent, dir);
  struct copy_ctx c = { gl_files_dir (), 0 };
  each_tbl (dir, copy_table, &c);
  for (StoreTable *t = store_tables; t; t = t->next) {
    if (t->dirty)
      store_checkpoint (t);
    else
      load_table (t);
  }
  pthread_mutex_unlock (&store_lock);
  return c.failures ? -1 : 0;
}

void store_delete_backup (const char *backupName)
{
  char dir[1024];
  if (!gl_files_dir () || !backupName || !*backupName || strchr (backupName, '/'))
    return;
  pthread_mutex_lock (&store_lock);
  remove_dir (backup_dir (dir, sizeof dir, backupName));
  pthread_mutex_unlock (&store_lock);
}

static void add_size (void *ctx, const char *dir, const char *table)
{
  char path[1100];
  struct stat st;
  if (stat (table_path (path, sizeof path, dir, table), &st) == 0)
    *(int64_t *) ctx += st.st_size;
}

int store_list_backups (StoreBackupInfo **list)
{
  *list = NULL;
  if (!gl_files_dir ())
    return 0;
  char root[2048];
  snprintf (root, sizeof root, "%s/%s", gl_files_dir (), STORE_BACKUPS);
  DIR *d = opendir (root);
  if (!d)
    return 0;
  int n = 0, cap = 0;
  struct dirent *e;
  while ((e = readdir (d)) != NULL) {
    if (e->d_name[0] == '.')
      continue;
    char info[2400];
    snprintf (info, sizeof info, "%s/%s/backup.info", root, e->d_name);
    FILE *f = fopen (info, "r");
    if (!f)
      continue;
    if (n == cap) {
      cap = cap ? cap * 2 : 8;
      StoreBackupInfo *l = realloc (*list, (size_t) cap * sizeof *l);
      if (!l) {
        fclose (f);
        break;
      }
      *list = l;
    }
    StoreBackupInfo *b = &(*list)[n++];
    memset (b, 0, sizeof *b);
    snprintf (b->name, sizeof b->name, "%.127s", e->d_name);
    char line[128];
    long long v;
    while (fgets (line, sizeof line, f)) {
      if (sscanf (line, "kind=%lld", &v) == 1)
        b->kind = (int) v;
      else if (sscanf (line, "seconds=%lld", &v) == 1)
        b->seconds = v;
    }
    fclose (f);
    char dir[2400];
    snprintf (dir, sizeof dir, "%s/%s", root, e->d_name);
    each_tbl (dir, add_size, &b->bytes);
  }
  closedir (d);
  if (n > 1)
    qsort (*list, (size_t) n, sizeof **list, compare_backups);
  if (n == 0) {
    free (*list);
    *list = NULL;
  }
  return n;
}

/* The record count from a table file's header, -1 when it is not a table file. */
static int header_count (const char *path)
{
  FILE *f = fopen (path, "rb");
  if (!f)
    return -1;
  char magic[4];
  uint32_t hdr[3];
  int n = -1;
  if (fread (magic, 1, 4, f) == 4 && memcmp (magic, STORE_MAGIC, 4) == 0 && fread (hdr, sizeof hdr, 1, f) == 1)
    n = (int) hdr[2];
  fclose (f);
  return n;
}

int store_backup_count (const char *backupName, const char *table)
{
  char dir[1024], path[1200];
  if (!gl_files_dir ())
    return -1;
  if (backupName)
    backup_dir (dir, sizeof dir, backupName);
  else
    snprintf (dir, sizeof dir, "%s", gl_files_dir ());
  return header_count (table_path (path, sizeof path, dir, table));
}

struct check_ctx { bool current; int damaged, kept, kind; bool rewrite; };

/* Loads one table file of dir into a scratch table; damaged files are repaired (current) or deleted (backup). */
static void check_table (void *ctx, const char *dir, const char *table)
{
  struct check_ctx *c = ctx;
  StoreTable scratch;
  char path[1100];
  memset (&scratch, 0, sizeof scratch);
  snprintf (scratch.name, sizeof scratch.name, "%s", table);
  table_path (path, sizeof path, dir, table);
  if (load_file (&scratch, path) == 0) {
    c->kept++;
    if (c->rewrite)
      write_file (&scratch, path);
  }
  else {
    c->damaged++;
    gl_trace_error (0, 0, "store: %s is damaged", path);
    if (!c->current)
      unlink (path);
    else {
      StoreTable *t;
      for (t = store_tables; t && strcmp (t->name, table) != 0; t = t->next)
        ;
      load_table (t ? t : &scratch);
    }
  }
  free_records (&scratch);
  free (scratch.records);
}

int store_check (const char *backupName)
{
  char dir[1024];
  if (!gl_files_dir ())
    return 0;
  pthread_mutex_lock (&store_lock);
  struct check_ctx c = { backupName == NULL, 0, 0, 0, false };
  if (backupName)
    backup_dir (dir, sizeof dir, backupName);
  else {
    store_checkpoint_all ();
    snprintf (dir, sizeof dir, "%s", gl_files_dir ());
  }
  each_tbl (dir, check_table, &c);
  pthread_mutex_unlock (&store_lock);
  return c.damaged;
}

int store_reorganize_backup (const char *backupName, int kind)
{
  char dir[1024], info[1100];
  struct stat st;
  if (!gl_files_dir () || !backupName || stat (backup_dir (dir, sizeof dir, backupName), &st) != 0)
    return -1;
  pthread_mutex_lock (&store_lock);
  struct check_ctx c = { false, 0, 0, kind, true };
  each_tbl (dir, check_table, &c);
  StoreBackupInfo *list = NULL;
  int64_t seconds = gl_palm_seconds_now ();
  int n = store_list_backups (&list);
  for (int i = 0; i < n; i++)
    if (strcmp (list[i].name, backupName) == 0)
      seconds = list[i].seconds;
  free (list);
  snprintf (info, sizeof info, "%s/backup.info", dir);
  FILE *f = fopen (info, "w");
  if (f) {
    fprintf (f, "kind=%d\nseconds=%lld\n", kind, (long long) seconds);
    fclose (f);
  }
  pthread_mutex_unlock (&store_lock);
  return f ? c.kept : -1;
}

struct each_ctx { void (*fn)(void *, const char *, int, int64_t); void *ctx; };

static void each_table_fn (void *ctx, const char *dir, const char *table)
{
  struct each_ctx *c = ctx;
  char path[1100];
  struct stat st;
  table_path (path, sizeof path, dir, table);
  c->fn (c->ctx, table, header_count (path), stat (path, &st) == 0 ? (int64_t) st.st_size : 0);
}

int store_each_table (void (*fn)(void *ctx, const char *name, int count, int64_t bytes), void *ctx)
{
  if (!gl_files_dir ())
    return 0;
  pthread_mutex_lock (&store_lock);
  store_checkpoint_all ();
  struct each_ctx c = { fn, ctx };
  int n = each_tbl (gl_files_dir (), fn ? each_table_fn : NULL, &c);
  pthread_mutex_unlock (&store_lock);
  return n;
}

int64_t store_total_bytes (void)
{
  int64_t bytes = 0;
  if (gl_files_dir ())
    each_tbl (gl_files_dir (), add_size, &bytes);
  return bytes;
}

void store_module_init (void)
{
  char dir[1024];
  if (gl_files_dir ()) {
    snprintf (dir, sizeof dir, "%s/%s", gl_files_dir (), STORE_BACKUPS);
    gl_mkdirs (dir);
  }
}

/* Saves every table and drops its records, so the next use reads them from disk again. */
void store_module_shutdown (void)
{
  pthread_mutex_lock (&store_lock);
  for (StoreTable *t = store_tables; t; t = t->next)
    if (store_checkpoint (t) == 0) {
      free_records (t);
      t->loaded = false;
    }
  pthread_mutex_unlock (&store_lock);
}

/* A new files dir (gpslib.h): every table forgets its records, unsaved, and loads from the new dir on next use. */
void store_module_reset (void)
{
  pthread_mutex_lock (&store_lock);
  for (StoreTable *t = store_tables; t; t = t->next) {
    free_records (t);
    t->loaded = t->dirty = t->recovered = false;
    t->fileBytes = 0;
  }
  pthread_mutex_unlock (&store_lock);
}

void store_module_checkpoint (void) { store_checkpoint_all (); }
