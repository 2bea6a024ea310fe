/*
 * Describes one database through native accessors on a peer; the public constructor creates a
 * retained peer natively, and the native finalizePeer lets CClass.releasePeer free it.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.jnipeer.CClass;

public class DatabaseDescriptionType extends CClass {

  protected DatabaseDescriptionType (long peer, boolean _retained) {
    super(peer, _retained);
  }

  public DatabaseDescriptionType () {
    this(DatabaseDescriptionType.createPeer(), true);
  }

  protected static native long createPeer ();

  public native String name ();
  public native int databaseType ();
  public native int numLaps ();
  public native long sizeKB ();
  public native long localSeconds ();
  public native String getDescription ();
  public native boolean finalizePeer ();
}
