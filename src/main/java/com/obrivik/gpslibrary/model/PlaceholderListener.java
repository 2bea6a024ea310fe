/*
 * Keeps exactly one PlaceholderListener per (callback, context) pair in a shared static Hashtable,
 * so native code can register a listener and later look up the same instance to unregister it. The
 * table is created on the first newPlaceholderListenerForCallbackAndContext call and set back to
 * null when remove takes out its last entry. The native onEvent reads the two stored addresses
 * from the instance fields.
 */
package com.obrivik.gpslibrary.model;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class PlaceholderListener implements GPSNotificationCenter.GPSNotificationListener {

	private static Dictionary listeners;
	
	private long callbackFctn;
	private long contextAddr;
	
	protected PlaceholderListener (long callbackFctn, long contextAddr)
	{
		this.callbackFctn = callbackFctn;
		this.contextAddr = contextAddr;
	}

	@Override
	public native void onEvent(long eventType, Object eventData);
	
	/**
	 * Both values print in decimal with a hyphen between them, e.g. (16, 32) gives
	 * kCallbackNotification16-32; the separator keeps (1, 23) and (12, 3) distinct.
	 */
	private static String keyForCallback( long callbackFctn, long contextAddr )
	{
		return String.format( Locale.ENGLISH, "kCallbackNotification%d-%d", callbackFctn, contextAddr );
	}
	
	/**
	 * A second call with the same pair returns the instance already stored, not a new one.
	 */
	public static PlaceholderListener newPlaceholderListenerForCallbackAndContext( long callbackFctn, long contextAddr )
	{
		if ( listeners == null )
		{
			listeners = new Hashtable();
		}
		String key = keyForCallback( callbackFctn, contextAddr );
		PlaceholderListener listener = (PlaceholderListener) listeners.get( key );
		if ( listener == null )
		{
			listener = new PlaceholderListener (callbackFctn, contextAddr);
			listeners.put( key, listener );
		}
		return listener;		
	}
	
	/**
	 * Returns null both when no table exists and when the pair has no entry.
	 */
	public static PlaceholderListener existingPlaceholderListenerForCallback( long callbackFctn, long contextAddr )
	{
		if ( listeners != null )
		{
			String key = keyForCallback( callbackFctn, contextAddr );
			return (PlaceholderListener) listeners.get( key );
		}
		return null;
	}
		
	public void remove ()
	{
		if ( listeners != null )
		{
			// The instance does not keep its own key, so the table is scanned by value; the scan
			// stops after the first match.
			for ( Enumeration e = listeners.keys (); e.hasMoreElements (); )
			{
				String key = (String) e.nextElement ();
				if ( listeners.get( key ) == this )
				{
					listeners.remove( key );
					if ( listeners.isEmpty () )
					{
						listeners = null;
					}
					return;
				}
			}
		}
	}

}
