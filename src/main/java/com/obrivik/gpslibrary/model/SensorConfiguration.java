/*
 * Stores typed configuration entries (boolean, enumeration, integer, number, string) in a native
 * peer. Entries are added by key, then read or set by key, or listed by position via
 * numConfigurations and getConfigurationDefinition. The short add helpers fill in zero or false as
 * the last argument and then call the native adders.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.jnipeer.CClass;
import com.obrivik.gpslibrary.primitives.out_short;
import com.obrivik.gpslibrary.primitives.out_string;

public class SensorConfiguration extends CClass {
  /**
   * Static because the public constructor must have the peer handle before super runs.
   */
  protected static native long createPeer(String sensorName);
  
  /**
   * For example, addFlagConfiguration("k", "n") becomes addBooleanConfiguration("k", "n", false).
   * The other helpers pass 0, (short)0 and 0.0 in the same way.
   */
  public void addFlagConfiguration(String key, String name) {
    addBooleanConfiguration(key, name, false);
  }
  
  public void addChoiceConfiguration(String key, String name, String[] choose) {
    addEnumerationConfiguration(key, name, choose, 0);
  }
  
  public void addIntConfiguration(String key, String name) {
    addIntegerConfiguration(key, name, (short)0);
  }
  
  public void addNumericConfiguration(String key, String name, short decimals) {
    addNumberConfiguration(key, name, decimals, 0.0);
  }

  /**
   * Always passes true; call setDefaults(false) directly for the other mode.
   */
  public void applyDefaults() {
    setDefaults(true);
  }

  protected SensorConfiguration(
      long nativePeer,
      boolean shouldAutoDeletePeer) {
    super(nativePeer, shouldAutoDeletePeer);
  }
  
  /**
   * Creates its own peer and passes true for shouldAutoDeletePeer. The protected constructor
   * instead wraps a handle and flag chosen by the caller.
   */
  public SensorConfiguration(String sensorName) {
    super(createPeer(sensorName), true);
  }
  
  public native void addBooleanConfiguration(String key, String name, boolean reset);
  public native void addEnumerationConfiguration(String key, String name, String[] choose, int reset);
  public native void addIntegerConfiguration(String key, String name, short digits);
  public native void addNumberConfiguration(String key, String name, short decimals, double reset);
  public native void addStringConfiguration(String key, String name, String reset, String placeholder);
  @Override
  public native boolean finalizePeer();

  public native boolean getBooleanConfiguration(String key);
  /**
   * Returns five values for the entry at index through out holders; type arrives as a short.
   */
  public native void getConfigurationDefinition(int index, out_string key, out_string name, out_short type, out_string content, out_string value);
  public native short getIntegerConfiguration(String key);
  public native String getStringConfiguration(String key);
  public native int numConfigurations();

  public native void setBooleanConfiguration(String key, boolean enabled);
  public native void setDefaults(boolean applyConfiguration);
  public native void setIntegerConfiguration(String key, short value);
  public native void setStringConfiguration(String key, String value);
}
