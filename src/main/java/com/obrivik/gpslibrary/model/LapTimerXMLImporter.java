/*
 * An importer backed by an owned native peer that checks whether a path can be imported and
 * imports it, reporting completion through ImportFileListener.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.jnipeer.CClass;

public class LapTimerXMLImporter extends CClass
{
  public interface ImportFileListener
  {
    public void onCompletion (boolean importSuccessful, int numberOfLapsAdded);
  }

  protected static native long createPeer ();
  @Override
  public native boolean finalizePeer ();

  public LapTimerXMLImporter ()
  {
    super (createPeer (), true);
  }
  
  public native boolean canImport (String path);
  /**
   * The listener receives success and the number of laps added.
   */
  public native void importFile (String path, boolean overwriteTracks, boolean selectNewTracks, ImportFileListener listener);
}
