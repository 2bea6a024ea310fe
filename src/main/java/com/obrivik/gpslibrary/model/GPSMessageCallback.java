/*
 * Wraps a native callback function and its context, both stored as raw longs, and invokes them
 * through callFctnWithContext when a message arrives. With a positive timeout the callback is
 * one-shot: a reply, the timer's onTimeout or cancel runs it, whichever comes first, and the
 * function handle is then cleared so later invocations do nothing. Without a timeout the handle
 * stays set, and each invokeCallback repeats the call until cancel clears it.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.utility.Tracing;

import unnamed.CountdownTimer;

public class GPSMessageCallback
{
  private long callbackFctn;
  private long callbackContext;
  private long timeout;
  private int messageType;

  public GPSMessageCallback (long callbackFctn, long callbackContext, int messageType, long timeout)
  {
    if (Tracing.isClassEnabled (27)) {
      Tracing.TRACE (27, 0, "call to GPSMessageCallback::GPSMessageCallback (., ., timeout: " + timeout + ")");
    }

    this.callbackFctn = callbackFctn;
    this.callbackContext = callbackContext;
    this.timeout = timeout;
    this.messageType = messageType;

    if (timeout > 0) {
      // fires the callback without a message if no reply arrives in time
      CountdownTimer timer = new CountdownTimer (timeout, null, false) 
        {
          @Override
          public void onTimeout (Object info)
          {
            if (Tracing.isClassEnabled (27)) {
              Tracing.TRACEW (27, 4, "xprd message " + GPSMessageStructures.GPSMessageTypeName (messageType) + ", no reply received...");
            }
            if (Tracing.isClassEnabled (28)) {
              Tracing.TRACEW (28, 4, "xprd message " + GPSMessageStructures.GPSMessageTypeName (messageType) + ", no reply received...");
            }
            // Passes null, the same value cancel uses, to signal that no message came with this
            // invocation.
            GPSMessageCallback.this.invokeCallback (null);
          }
        };
      if (Tracing.isClassEnabled (27)) {
        Tracing.TRACE (27, 4, "created timer: " + timer);
      }
    }
    if (Tracing.isClassEnabled (27)) {
      Tracing.TRACE (27, 1, "GPSMessageCallback::GPSMessageCallback () returns");
    }
  }

  public GPSMessageCallback (long callbackFctn, long callbackContext, int messageType)
  {
    // A timeout of 0 means no timer, and the callback stays reusable.
    this (callbackFctn, callbackContext, messageType, 0);
  }

  public void invokeCallback (byte[] message)
  {
    // The lock makes reading and clearing the handle one step, so a reply and a timeout racing
    // each other cannot both reach the native call of a timed callback.
    synchronized (this) {
      long fctn = callbackFctn;

      if (timeout > 0) {
        callbackFctn = 0;
      }
      if (fctn != 0) {
        if (Tracing.isClassEnabled (27)) {
          Tracing.TRACE (27, 4, "performing callback for message " + GPSMessageStructures.GPSMessageTypeName (messageType) + " with fctn: " + fctn + " context: " + callbackContext + " message: " + message);
        }
        callFctnWithContext (fctn, callbackContext, message);
      }
    }
  }

  public void cancel ()
  {
    // A pending timed callback is invoked with null before it is cleared, so its receiver is still
    // called exactly once.
    if (timeout > 0 && isPending ()) {
      Tracing.TRACEW (27, 4, "potential race condition for callback of message" + GPSMessageStructures.GPSMessageTypeName (messageType));
      invokeCallback (null);
    }
    callbackFctn = 0;
  }

  public boolean isPending ()
  {
    return (callbackFctn != 0);
  }
  
  public native void callFctnWithContext (long fctn, long context, byte[] message);
}
