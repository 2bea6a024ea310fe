/*
 * Base wrapper for a native script peer with a protected constructor, so subclasses such as
 * SensorScript supply the peer. scriptHasPurpose is static and works on a path without any peer.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.jnipeer.CClass;

public class Script extends CClass {

  public static native boolean scriptHasPurpose(String path, String purpose);
  
  protected Script(
      long nativePeer,
      boolean shouldAutoDeletePeer) {
    super(nativePeer, shouldAutoDeletePeer);
  }
  
  @Override
  public native boolean finalizePeer();
  public native String author();
  public native void registerModuleString(String module, String key, String value);
  public native void showScriptError(String error);
  public native String version();
}
