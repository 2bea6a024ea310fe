/*
 * Static native entry points for exporting tracks and laps, reading ticks from a file, describing
 * export types and showing a transfer-failed alert, plus seven single-bit flag constants.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.primitives.out_long;

public class ImportExport
{
  public interface TransferFailedListener
  {
    public void onCompletion ();
  }

  public static int flagBit1   = 1;
  public static int flagBit2   = 2;
  public static int flagBit3   = 4;
  public static int flagBit4   = 8;
  public static int flagBit5   = 16;
  public static int flagBit6   = 32;
  public static int flagBit7   = 64;
  /**
   * Evaluated once at class initialization, giving 127. Later assignments to the non-final flag
   * fields do not update it.
   */
  public static int allFlags   = flagBit1 | flagBit2 | flagBit3 | flagBit4 | flagBit5 | flagBit6 | flagBit7;

  public static native void Export (boolean allTracks, boolean allLaps, int format, String filename, int fromTrackID, int toTrackID, int toLapID, String contentName);
  public static native boolean ReadTicks (String filename, out_long ticks);
  public static native String InformationForExportType (int exportType);
  public static native void FrmCustomAlertTransferFailed (String title, String instruction, TransferFailedListener listener);
}
