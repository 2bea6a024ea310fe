package com.obrivik.gpslibrary.jnipeer;

import android.util.Log;

import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.utility.Tracing;

import java.util.Locale;

/**
 * Base for Java objects that wrap a native peer; only peers flagged as retained are ever handed to
 * finalizePeer.
 */
public abstract class CClass {
	private long peer;
	private boolean retained;
	static private boolean initialized = false;

	public long getPeer () { return this.peer; }

	static { // load the native library
		GPSLibrary.loadLibrary();
		initIDs();
	}
	static private native void initIDs ();

	protected CClass (long _peer, boolean _retained) { // subclasses have a protected constructor taking the peer and the retained flag
		this.peer = _peer;
		this.retained = _retained;
		if(Tracing.isClassEnabled(24))
      Tracing.TRACE(24, 4,this.getClass().getName() + " object created with peer " + String.format(Locale.ENGLISH, "0x%x", this.peer) + " " + (this.retained ? "retained" : "not retained"));
	}

	/**
	 * Returning true tells finalize that memory was freed on the collector thread.
	 */
	protected boolean finalizePeer () { return false; } // override this in subclasses, to enable freeing C structs when the peer is freed.
	// so, by default this doesn't free any memory...
	public void releasePeer () {
		// Non-retained peers belong to someone else, so nothing is freed for them.
		if(this.retained) {
			this.finalizePeer();
			this.retained = false;
		}
	}

	protected void finalize () throws Throwable {
		// This is a fallback for when releasePeer was not called; the log asks callers to release
		// explicitly instead.
		if(this.retained && this.finalizePeer()) {
			Log.e("JNI", "finalized peer for " + this + " from garbage collector thread... please call CCLass::releasePeer () instead from the main thread!");
			// freeing memory from the garbage collector thread is better than having a memory leak.
		}
		if (this.retained) {
			Log.e("ERROR", "CClass object finalized without having its peer freed...");
		}
		super.finalize();
	}

}
