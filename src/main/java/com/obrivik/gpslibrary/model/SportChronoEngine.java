/*
 * Wraps a native timing peer. Its getters return times or distances as longs, and four of them
 * also return a short through an out_short holder. step takes a noAlert flag.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.jnipeer.CClass;
import com.obrivik.gpslibrary.primitives.out_short;

public class SportChronoEngine extends CClass {

	protected SportChronoEngine(long nativePeer, boolean shouldAutoDeletePeer) {
		super(nativePeer, shouldAutoDeletePeer);
	}
	
	public native long getDistanceFromStart();
	/**
	 * Returns two values: the long result, and the short written into the lap holder.
	 */
	public native long getIntermediate(out_short lap);
	public native int getIsAheadForSector(int sector);
	public native long getSector(out_short lap);
	public native long getSectorGap(out_short sector);
	public native long getTime(out_short tenthsToOverrideCheckpoint);
	public native long getTimeGap(out_short jumptime);
	public native long getTimeLapped();
	public native boolean isWaitingAtLastIntermediate();
	public native void step(boolean noAlert);
	
}
