/*
 * Wraps a native peer that the constructor creates through createPeer and marks as owned;
 * adjustedCurrentTicks, reset and finalizePeer all run natively.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.jnipeer.CClass;

public class TimeAdjuster extends CClass {

    protected static native long createPeer();
    public native long adjustedCurrentTicks(long ticks, short secHundreds);
    public native void reset();

    @Override
    public native boolean finalizePeer();

	public TimeAdjuster() {
		super(createPeer(), true);
	}
}
