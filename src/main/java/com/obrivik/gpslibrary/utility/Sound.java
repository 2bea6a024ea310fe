/*
 * Declares two static native methods, one of which takes a tick count.
 */
package com.obrivik.gpslibrary.utility;

public class Sound {
	 public static native void StartupSound();
	 public static native void SpeakTime(long ticks);
}
