/*
 * A GPX importer backed by a native peer that each instance creates and owns, with canImport
 * checking a path in native code.
 */
package com.obrivik.gpslibrary.model;

public class GPXImporter extends LogFileImporter
{
  protected static native long createPeer ();
  @Override
  public native boolean finalizePeer ();

  public GPXImporter ()
  {
    super (createPeer (), true);
  }
  
  public native boolean canImport (String path);
}
