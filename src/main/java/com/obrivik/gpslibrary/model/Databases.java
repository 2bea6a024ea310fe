/*
 * Static native entry points for database upkeep: recovery lists and restores, zipped exports,
 * checks and checkpoints, purges of recovery data and cached media, and manual or external backup
 * bookkeeping.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_string;

public class Databases {
  public static native DatabaseDescriptionType[] sortedRecoveryDatabaseList ();
  public static native String DmDesktopCreateZippedPDBs (String zipFileName);
  /**
   * The recovery description comes back through the out_string holder, beside the boolean result.
   */
  public static native boolean DmDesktopRecoverDatabases (String fileName, out_string description);
  public static native String DmDesktopDatabaseVersions ();
  public static native boolean DmDesktopReorganizeBackup (String sdPath);

  /**
   * The database type is written into the dbType holder, while the check result is returned as a
   * boolean.
   */
  public static native boolean DmDesktopCheckDatabases (boolean global, boolean silent, out_int dbType);
  public static native void DmDesktopCheckpoint (boolean global, boolean silent);
  public static native void DmDesktopPurgeRecoveryDatabases (String forDatabaseContent);
  public static native long DmDesktopPurgeCachedMediaKB (boolean purge);
  public static native boolean DmDesktopCreateManualBackup ();

  public static native void DmDesktopSaveDatabasesForBackup (int numOnlyChanges);

  public static native boolean DmDesktopExternalBackupDated ();
  public static native void DmDesktopClearConsistentBackup ();

  public static native void DmDesktopExternalBackupDone ();
  public static native long DmDesktopLastExternalBackupSeconds ();

  public static native String DatabaseTypeToString (int databaseType);
}
