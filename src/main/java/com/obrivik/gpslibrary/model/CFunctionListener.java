/*
 * Adapts a native callback function and context address into a notification listener whose onEvent
 * is native. A static dictionary keyed by both values makes
 * newCFunctionListenerForCallbackAndContext return the same instance for a repeated pair.
 * existingCFunctionListenerForCallback looks an instance up without creating one, and remove
 * unregisters it, dropping the dictionary once it is empty.
 */
package com.obrivik.gpslibrary.model;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class CFunctionListener implements GPSNotificationCenter.GPSNotificationListener {


  private static Dictionary listeners; // register them in order to remove later

  // context object...
  private long callbackFctn;
  private long contextAddr;

  protected CFunctionListener (long _callbackFctn, long _contextAddr) {
    this.callbackFctn = _callbackFctn;
    this.contextAddr = _contextAddr;
  }

  // events subscribed to are handled natively
  public native void onEvent (long eventFunction, Object object);

  private static String keyFor (long _callbackFctn, long _contextAddr) {
    // Both values are formatted as signed decimals: callback 16 with context 32 gives the key
    // kCallbackNotification16-32.
    return String.format(Locale.ENGLISH, "kCallbackNotification%d-%d", _callbackFctn, _contextAddr);
  }
  public static CFunctionListener newCFunctionListenerForCallbackAndContext (long onCallbackFctn, long onContextAddr) {
    if(listeners == null)
      listeners = new Hashtable();
    String key = CFunctionListener.keyFor(onCallbackFctn, onContextAddr);
    CFunctionListener listener = (CFunctionListener)listeners.get(key);
    if(listener == null) {
      listener = new CFunctionListener(onCallbackFctn, onContextAddr);
      listeners.put(key, listener);
    }
    return listener;
  }
  public static CFunctionListener existingCFunctionListenerForCallback (long onCallbackFctn, long onContextAddr) {
    if(listeners != null) {
      String key = CFunctionListener.keyFor(onCallbackFctn, onContextAddr);
      return (CFunctionListener) listeners.get(key);
    } else
      return null;
  }
  public void remove () {
		if(listeners != null) {
			Enumeration keys = listeners.keys();
			while (keys.hasMoreElements()) {
				String keystr = (String)keys.nextElement();
				// The comparison is by identity, so only the entry mapped to this very instance is
				// removed, and the loop stops at the first match.
				if(listeners.get(keystr) == this) { // only remove when registered too
					listeners.remove(keystr);
					if(listeners.isEmpty())
						listeners = null;
					break;
				}
			}
		}
  }


}
