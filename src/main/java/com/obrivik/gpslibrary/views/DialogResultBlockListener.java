/*
 * Lets native code receive Dialog button selections: the block handle goes to BlockListener, and
 * onSelection is implemented natively.
 */
package com.obrivik.gpslibrary.views;

import com.obrivik.gpslibrary.jnipeer.BlockListener;

public class DialogResultBlockListener extends BlockListener implements
	Dialog.DialogResultListener
{
	public
		DialogResultBlockListener (long callableBlock)
	{
		super (callableBlock);
	}

	/**
	 * Receives the clicked button's label index, which is the positive button's index when the
	 * dialog auto-dismisses.
	 */
	@Override
	public native void onSelection (int selection);
}
