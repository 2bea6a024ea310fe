/*
 * A native-backed lap list grouped into sections and rows. Its peer is created from the section
 * and intermediate counts and is owned by this object. The queries map between sections, rows and
 * lap indexes, and return results either directly or through out_int holders.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.jnipeer.CClass;
import com.obrivik.gpslibrary.primitives.out_int;

public class LapList extends CClass
{
  public LapList (int sections, int numIntermediates)
  {
    super (createPeer (sections, numIntermediates), true);
  }
  
  protected static native long createPeer (int sections, int numIntermediates);
  @Override
  public native boolean finalizePeer ();

  public native boolean setFilter (int filterMode, int groupID, int showLaps, int viewLapsWith);
  public native int     getNumLaps ();
  public native int     numSections ();
  public native int     numRowsForSection (int section);
  public native int     getSectionIndexType (int section);
  public native int     getSectionIndexNumLaps (int section);
  public native int     getSectionIndex (int lapIndex);	//!< In the delegate, this takes row as the index
  public native int     getRowIndex (int row_unused, int lapIndex); //!< In the delegate, this takes the lapIndex as the row
  public native int     getRowIndexType (int section, int row);
  public native int     getRowIndexNumLaps (int section, int row);
  public native int     getRowIndexCombinedTags (int section, int row);
  public native int     getRowIndexGroup (int section, int row);
  /**
   * Section and row come back through the out_int holders, and the boolean is the call's own
   * result.
   */
  public native boolean getSectionAndRowForLapIndex (int lapIndex, out_int section, out_int row);
  /**
   * Passes a Laps.QueueUrlForDeleteVideoFileFctn through to the native deletion.
   */
  public native void deleteLapTimes (Laps.QueueUrlForDeleteVideoFileFctn queueUrlForDeleteVideoFile);
  public native void    log (int mask);
}
