/*
 * Wraps an existing native stimulator. OBDTimerContext calls its two methods when its timers fire.
 */
package com.obrivik.gpslibrary.model;

public class OBDStimulator extends com.obrivik.gpslibrary.jnipeer.CClass {

	protected OBDStimulator(long peer, boolean ownsPeer) {
		super(peer, ownsPeer);
	}

	public native void replyExpired();
	public native void startNextLoop();
}
