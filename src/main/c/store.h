/* store.h: the record store of GPSLibrary: tables of records in files under the app's files dir, checkpoint, backup, recovery. */
#ifndef STORE_H
#define STORE_H

#include <stdbool.h>
#include <stdint.h>

/* A table is a list of records (byte blobs), kept in memory and written to <files>/<name>.tbl.
   Records are addressed by index 0..count-1; insert and delete shift the ones behind.
   File format (host byte order): "GLTB" magic, uint32 version (1), uint32 recordSize (0 = variable),
   uint32 count, then per record uint32 length + bytes, then uint32 checksum (FNV-1a of all that comes
   before it). A checkpoint writes <name>.tbl.tmp and renames it over <name>.tbl, so a crash leaves the
   last good file. A file that is missing its checksum or magic is damaged: store_open then loads the
   table from the newest backup that holds it (or starts it empty) and says so through store_recovered.
   Backups are folders <files>/Backups/<backup name>/ with copies of every .tbl file plus backup.info
   ("kind=<n>" and "seconds=<palm local seconds>" lines). All calls are serialised by one mutex. */
typedef struct StoreTable StoreTable;

/* Opens table `name` (letters, digits, '_' and '.'), loading it from its file when it exists.
   recordSize > 0: fixed-size records (append/update take exactly that length, shorter input is
   zero-padded, longer cut); 0: variable length. The same name gives the same pointer, which stays valid
   for the life of the process (store_recover and store_module_shutdown reload/save in place).
   NULL only when the files dir is unknown. */
StoreTable *store_open(const char *name, uint32_t recordSize);
const char *store_name(const StoreTable *t);
int store_count(StoreTable *t);
/* Pointer to record `index` and its length in *len (len may be NULL); NULL when out of range.
   The pointer is valid until the table changes. */
const void *store_read(StoreTable *t, int index, uint32_t *len);
/* Copies record `index` into buf (at most size bytes, the rest of buf zeroed); returns the record's
   length, or -1 when out of range. */
int store_get(StoreTable *t, int index, void *buf, uint32_t size);
/* Adds a record at the end; returns its index, or -1. */
int store_append(StoreTable *t, const void *rec, uint32_t len);
/* Inserts a record before `index` (index == count appends); returns index, or -1. */
int store_insert(StoreTable *t, int index, const void *rec, uint32_t len);
/* Replaces record `index`; 0 on success, -1 when out of range. */
int store_update(StoreTable *t, int index, const void *rec, uint32_t len);
/* Removes record `index`; 0 on success, -1 when out of range. */
int store_delete(StoreTable *t, int index);
/* Removes all records. */
void store_clear(StoreTable *t);
/* Bytes the table takes on disk as of its last checkpoint (0 if never written). */
int64_t store_file_size(StoreTable *t);
/* True when the last load found the file damaged and fell back to a backup (or to empty). */
bool store_recovered(StoreTable *t);

/* Writes the table to disk if it changed since the last write; 0 on success, -1 on an I/O error. */
int store_checkpoint(StoreTable *t);
/* store_checkpoint on every open table; returns the number of failures. */
int store_checkpoint_all(void);

/* ---- backups ---- */
/* Checkpoints all tables, then copies every <name>.tbl of the files dir into Backups/<backupName>/
   (replacing an older backup of that name) and writes its backup.info with `kind`. 0 on success. */
int store_backup(const char *backupName, int kind);
/* Copies the .tbl files of Backups/<backupName>/ over the current ones and reloads every open table
   from them (tables that the backup lacks become empty). 0 on success, -1 if there is no such backup. */
int store_recover(const char *backupName);
/* Deletes the folder Backups/<backupName>/ with its files. */
void store_delete_backup(const char *backupName);

typedef struct {
  char name[128];   /* folder name under Backups/ */
  int kind;         /* as given to store_backup */
  int64_t seconds;  /* palm local seconds when it was made */
  int64_t bytes;    /* sum of its file sizes */
} StoreBackupInfo;
/* The backups, oldest first (by seconds, then name). Returns their number; *list is malloc'd (free it),
   NULL when there are none. */
int store_list_backups(StoreBackupInfo **list);
/* Number of records of table `table` in backup `backupName` (NULL: the current files), read from the
   file's header; -1 if absent. */
int store_backup_count(const char *backupName, const char *table);
/* Checks every table file (NULL: the current files; else that backup's) against its checksum. A damaged
   current table is recovered as store_open does (and reloaded when open); a damaged file of a backup is
   deleted. Returns the number of damaged files found. */
int store_check(const char *backupName);
/* Rewrites the whole files of backup `backupName` compactly, drops its damaged ones and sets its kind.
   Returns the number of tables kept, or -1 when there is no such backup. */
int store_reorganize_backup(const char *backupName, int kind);

/* The tables' files: name, record count and size in bytes of each .tbl in the files dir, by name.
   Calls fn once per table; returns how many there were. */
int store_each_table(void (*fn)(void *ctx, const char *name, int count, int64_t bytes), void *ctx);
/* Sum of the sizes of the .tbl files in the files dir. */
int64_t store_total_bytes(void);

/* Life cycle hooks (declared weak in gpslib.h): init makes the Backups folder; checkpoint saves all
   tables; shutdown saves them and drops their records from memory (the StoreTable pointers stay valid,
   and the next use reads the records from disk again, as after a restart of the app). */
void store_module_init(void);
void store_module_shutdown(void);
void store_module_checkpoint(void);
/* The files dir changed (a new app data dir): tables drop their records, unsaved, and load from the new dir. */
void store_module_reset(void);

#endif
