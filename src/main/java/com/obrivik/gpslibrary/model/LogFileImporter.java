package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.jnipeer.CClass;

/**
 * General interface for importing log files.
 */
public abstract class LogFileImporter extends CClass {

	/**
	 * succeeded reports whether importFile finished without error.
	 */
	public static interface ImportFileListener {
		public void onCompletion(boolean succeeded);
	}

	/**
	 * 
	 * @param peer
	 * @param ownsPeer
	 */
	protected LogFileImporter(long peer, boolean ownsPeer) {
		super(peer, ownsPeer);
	}

	/**
	 * Completion is signalled through the listener rather than a return value.
	 */
	public native void importFile(String path, final ImportFileListener listener);
}
