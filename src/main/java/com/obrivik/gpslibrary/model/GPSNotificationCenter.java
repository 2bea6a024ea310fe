/*
 * A process-wide publish/subscribe hub in which each notification is one bit of a long, from bit 0
 * to bit 58. Listeners register per bit through weak references, so registering does not keep a
 * listener alive, and postNotifications hands matching deliveries to the main thread. Between
 * startBulkNotifying and stopBulkNotifying, checkBulkNotify filters posts: chosen start bits go
 * out once, and chosen end bits are held and posted together when bulk mode stops. The listener
 * set is guarded by its own monitor, and both posting and removal iterate copies of it.
 */
package com.obrivik.gpslibrary.model;

import android.util.Log;

import com.obrivik.gpslibrary.utility.Tracing;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unnamed.MainThreadUtils;

public class GPSNotificationCenter {
  private static GPSNotificationCenter sharedInstance = null;

  private transient Set listeners = new HashSet<> ();  // Set<Registration>

  private long pendingStarts;   // start notifications already sent during bulk notify
  private long pendingEnds;     // notifications marked to be sent at bulk notify end

  private long startNotifications = 0;  // bitmask
  private long endNotifications = 0;    // bitmask

  private GPSNotificationCenter ()
  {
  }

  /**
   * Lazily creates the single instance under the class lock, so concurrent first calls share one
   * object.
   */
  public static synchronized GPSNotificationCenter sharedNotificationCenter () 
  {
    if (sharedInstance == null) 
      sharedInstance = new GPSNotificationCenter ();

    return (sharedInstance);
  }

  public interface GPSNotificationListener
  {
    public void onEvent (long notification, Object context);
  }

  /**
   * Non-static so that toString can call the enclosing instance's native TRACENOTIFICATION.
   */
  class Registration
  {
    public int notificationIndex;
    public WeakReference listenerRef;
    public long context;

    public Registration (GPSNotificationListener listener, int notificationIndex, long context)
    {
      this.notificationIndex = notificationIndex;
      listenerRef = new WeakReference (listener);
      this.context = context;
    }

    @Override
    public boolean equals (Object other)
    {
      // Reads both weak referents at call time. Once two registrations with the same index and
      // context have lost their listeners to garbage collection, both referents are null and they
      // compare equal.
      boolean retval = other instanceof Registration;

      if (retval) {
	Registration r = (Registration)other;

	retval = (notificationIndex == r.notificationIndex
		  && listenerRef.get () == r.listenerRef.get ()
		  && context == r.context);
      }
      return (retval);
    }

    @Override
    public int hashCode ()
    {
      // Hashes on the bit index only. This stays consistent with equals, since equal registrations
      // share an index, and it lets the set drop repeated adds of the same listener, bit and
      // context.
      return (notificationIndex);
    }

    public void deliver ()
    {
      // Delivery runs later on the main thread, so the listener may already have been collected; a
      // null referent skips the call.
      GPSNotificationListener listener = (GPSNotificationListener)listenerRef.get ();

      if (listener != null) {
	// Example: index 3 delivers notification 8.
	long notification = 1L << notificationIndex;

	listener.onEvent (notification, context);
      }
    }

    @Override
    public String toString ()
    {
      return ("NotificationRegistration (" + TRACENOTIFICATION (1L << notificationIndex) + ", " + listenerRef.get () + ", " + context + ")");
    }
  }

  public void postNotifications (long oredNotifications)
  {
    if (Tracing.isClassEnabled (31)) {
      Tracing.TRACE (31, 0, "call to GPSNotificationCenter::postNotifications (oredNotifications: " + oredNotifications + ")");
    }

    Iterator i;

    synchronized (listeners) {
      // Iterates a snapshot copied under the lock, so registrations can be added or removed while
      // deliveries are queued without disturbing this loop.
      i = (new HashSet (listeners)).iterator ();
    }
    long checked = 0;  // bits already passed to checkBulkNotify in this post
    long passed = 0;   // bits checkBulkNotify let through in this post
    while (i.hasNext ()) {
      Registration r = (Registration)i.next ();
      long notification = 1L << r.notificationIndex;

      if ((oredNotifications & notification) != 0) {
        // checkBulkNotify changes bulk state, so it runs once per bit per post and its answer is
        // reused for every registration on that bit. Calling it per registration would let a start
        // bit reach only the first listener.
        if ((checked & notification) == 0) {
          checked |= notification;
          if (checkBulkNotify (notification)) {
            passed |= notification;
          }
        }
        if ((passed & notification) != 0) {
          if (Tracing.isClassEnabled (31)) {
            Tracing.TRACE (31, 4, "posting:\t  " + r.toString ());
          }

          final Registration registration = r;
          // Delivery is handed to MainThreadUtils.runOnMainThread instead of calling deliver in
          // this call.
          MainThreadUtils.runOnMainThread (new MainThreadUtils.MainThreadTask () {
            @Override
            public void execute () { registration.deliver (); }});
        }
      } else {
        if (Tracing.isClassEnabled (31)) {
          Tracing.TRACE (31, 4, "not posting: " + r.toString ());
        }
      }
    }
    if (Tracing.isClassEnabled (31)) {
      Tracing.TRACE (31, 1, "GPSNotificationCenter::postNotifications () returns");
    }
  }

  public void addListenerForNotification (long oredNotifications, GPSNotificationListener listener, long context)
  {
    if (Tracing.isClassEnabled (31)) {
      Tracing.TRACE (31, 0, "call to GPSNotificationCenter::addListenerForNotification (oredNotifications: " + oredNotifications + ", listener: " + listener + ", context: " + context + ")");
    }

    synchronized (listeners) {
      long notification = 1L;

      // Each set bit among 0 to 58 becomes its own registration, and bits 59 to 63 are ignored.
      // For example, mask 5 registers indexes 0 and 2.
      for (int notificationIndex = 0; notificationIndex < 59; notificationIndex++) {
        if ((oredNotifications & notification) != 0) {
          Registration registration = new Registration (listener, notificationIndex, context);

          if (Tracing.isClassEnabled (31)) {
            Tracing.TRACE (31, 4, "adding " + registration.toString ());
          }

          listeners.add (registration);
        }
        notification <<= 1;
      }
    }

    if (Tracing.isClassEnabled (31)) {
      Tracing.TRACE (31, 1, "GPSNotificationCenter::addListenerForNotification () returns");
    }
  }

  public void addListenerForNotification (long oredNotifications, GPSNotificationListener listener)
  {
    addListenerForNotification (oredNotifications, listener, 0);
  }

  public void removeListenerForNotification (GPSNotificationListener listener)
  {
    long all = 576460752303423487L;  // bits 0..58
    removeListenerForNotification (all, listener);
  }

  public void removeListenerForNotification (long oredNotifications, GPSNotificationListener listener)
  {
    removeListenerForNotification (oredNotifications, listener, 0);
  }

  public void removeListenerForNotification (long oredNotifications, GPSNotificationListener listener, long context)
  {
    if (Tracing.isClassEnabled (31)) {
      Tracing.TRACE (31, 0, "call to GPSNotificationCenter::removeListenerForNotification (oredNotifications: " + oredNotifications + ", listener: " + listener + ", context: " + context + ")");
    }

    synchronized (listeners) {
      // Removing from the set while iterating it directly would throw
      // ConcurrentModificationException, which is why a copy is iterated.
      Iterator i = (new HashSet (listeners)).iterator ();

      while (i.hasNext ()) {
	Registration registration = (Registration)i.next ();
        GPSNotificationListener listenerRegistered = (GPSNotificationListener)registration.listenerRef.get ();
	long notification = 1L << registration.notificationIndex;

        // A registration is removed if its bit is requested, its listener is the given one or has
        // already been collected, and its context matches. A context argument of 0 matches any
        // context, so the overloads without a context remove every context.
        if ((notification & oredNotifications) != 0
            && ((listenerRegistered == listener)
                || (listenerRegistered == null))
            && (registration.context == context
                || context == 0)) {
          if (Tracing.isClassEnabled (31)) {
            Tracing.TRACE (31, 4, "removing " + registration.toString ());
          }
          listeners.remove (registration);
        }
      }
    }

    if (Tracing.isClassEnabled (31)) {
      Tracing.TRACE (31, 1, "GPSNotificationCenter::removeListenerForNotification () returns");
    }
  }

  public boolean isBulkNotifying ()
  {
    // Calling startBulkNotifying with both masks zero leaves bulk mode off.
    return (startNotifications != 0 || endNotifications != 0);
  }

  public boolean checkBulkNotify (long notification)
  {
    boolean retval = true;

    // Example with start mask 1 and end mask 2: posting 3 passes bit value 1 and holds 2 in
    // pendingEnds, a second post of 1 is ignored, and stopBulkNotifying then posts 2.
    if (isBulkNotifying ()) {
      if ((startNotifications & notification) != 0) {
        if ((notification & pendingStarts) == 0) {
          pendingStarts |= notification;
        } else {
          if (Tracing.isClassEnabled (31)) {
            Tracing.TRACE (31, 4, "ignoring start notification " + TRACENOTIFICATION (notification) + " in bulk notify");
          }
          retval = false;
        }
      }
      // A bit in both masks is recorded as started yet still held, because this check overrides
      // the result.
      if ((endNotifications & notification) != 0) {
        pendingEnds |= notification;
        if (Tracing.isClassEnabled (31)) {
          Tracing.TRACE (31, 4, "marking notification " + TRACENOTIFICATION (notification) + " to be sent on end of bulk notify");
        }
        retval = false;
      }
    }
    return (retval);
  }

  public void startBulkNotifying (long startNotifications, long endNotifications)
  {
    if (Tracing.isClassEnabled (31)) {
      Tracing.TRACE (31, 4, "starting bulk notify...");
    }
    if (isBulkNotifying ()) {
      Log.w ("WARNING", "startBulkNotifying / stopBulkNotifying insonsistency");
    }
    this.startNotifications = startNotifications;
    this.endNotifications = endNotifications;
    // Pending marks are reset here, so ends held by an earlier session that was never stopped are
    // not posted later.
    pendingStarts = 0;
    pendingEnds = 0;
  }

  void stopBulkNotifying ()
  {
    if (!isBulkNotifying ()) {
      Log.w ("WARNING", "startBulkNotifying / stopBulkNotifying insonsistency");
    }
    if (Tracing.isClassEnabled (31)) {
      Tracing.TRACE (31, 4, "stopping bulk notify...");
    }
    // The masks are cleared before pendingEnds is posted, so checkBulkNotify lets that final post
    // through instead of holding it again.
    endNotifications = 0;
    startNotifications = 0;
    if (pendingEnds != 0) {
      postNotifications (pendingEnds);
    }
  }

  private native String TRACENOTIFICATION (long notifications);
}
