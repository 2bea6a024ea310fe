/*
 * Adapts a native completion callback to the Java RequestWeatherHandler interface. The constructor
 * stores the handle returned by copyOnCompletionBlock, the native onCompletion receives the
 * forecast values, and finalize passes the stored handle to releaseOnCompletionBlock. Trace class
 * 24 logs the handle before and after copying.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.utility.Tracing;

import java.util.Locale;

public class OpenWeatherMapNativeRequestWeatherHandler implements OpenWeatherMap.RequestWeatherHandler
{

	private long onCompletionBlock;

	public OpenWeatherMapNativeRequestWeatherHandler(long onCompletionBlock)
	{
		if (Tracing.isClassEnabled (24)) {
			Tracing.TRACE (24, 0,
					String.format (Locale.ENGLISH, "call to OpenWeatherMapNativeRequestWeatherHandler (onCompletionBlock: 0x%x)", onCompletionBlock));
		}
		// The field holds the native copy, not the argument, so release in finalize applies to
		// that copy.
		this.onCompletionBlock = copyOnCompletionBlock( onCompletionBlock );
		if (Tracing.isClassEnabled (24)) {
			Tracing.TRACE (24, 0,
					String.format (Locale.ENGLISH, "onCompletionBlock copied: 0x%x", this.onCompletionBlock));
		}
		if (Tracing.isClassEnabled (24)) {
			Tracing.TRACE (24, 1, "OpenWeatherMapNativeRequestWeatherHandler () returns");
		}
	}

	private static native void releaseOnCompletionBlock( long block );
	private static native long copyOnCompletionBlock( long block );
	
	/**
	 * The native copy is released only when the garbage collector finalizes this object, so its
	 * lifetime follows the Java handler's.
	 */
	@Override
	protected void finalize () throws Throwable {
		releaseOnCompletionBlock( onCompletionBlock );
		super.finalize ();
	}

	@Override
	public native void onCompletion( short forecastInterval, short daysInForecast, int numStations, short rainFlag );
	
	
}
