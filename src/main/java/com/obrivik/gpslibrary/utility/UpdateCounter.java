package com.obrivik.gpslibrary.utility;

import com.obrivik.gpslibrary.jnipeer.CClass;

/**
 * Counts updates to measure an update rate, backed by a native peer.
 */
public class UpdateCounter extends CClass {

	/**
	 * This is called before super, so each instance gets its own new peer value.
	 */
	protected static native long createPeer(); // returns: a peer value.

  
    public UpdateCounter()
    {
        // Every UpdateCounter creates its own native peer when it is constructed.
        super(createPeer(), true);
    }

    /**
     * return the update rate per second, in tenths.
     */
    public native int updatesPerSecond10();

    /**public native method void to be called per-update.*/
    public native void progressUpdateRate();


    /**void to reset the UpdateCounter to zero.*/
    public native void reset();

    /// <summary>
    /// Release associated native resources.
    /// </summary>
    @Override
    public native boolean finalizePeer();
}
