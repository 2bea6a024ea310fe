package com.obrivik.gpslibrary.utility;

/**
 * This is a set of 256 possible values held as bits. Membership is answered by native code.
 */
public class Set256Type {
	
	private short num;
	private int[] bitmaps;
	
	static {
		initIDs();
	}
	 
	public Set256Type()
	{
	 	// 8 ints x 32 bits = 256 bits.
	 	bitmaps = new int[8]; // 8 integers of 32 bits each hold 256 bits
	}
	
	/** 
	 * Returns whether <code>value</code> is in <code>this</code>.
	 */
	public native boolean Set256ContainsValue(short value);
	
	/**initialize the IDs the first time it's used
	 * 
	 */
	private static native void initIDs();
}
