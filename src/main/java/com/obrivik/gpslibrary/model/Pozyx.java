/*
 * Static-only bridge to native settings and coordinate mapping, with no instance state. Host,
 * topic, track and login details come back as strings. The tag ID is set and read as a long, with
 * minimum and maximum getters alongside. PozyxGetTransformation writes into the passed
 * Matrix3Type, and PozyxPointTransformation takes such a matrix and a float array and writes the
 * result into the passed GPSCoordinateType.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.utility.Matrix3Type;

public class Pozyx {
	public static native boolean PozyxIsPozyxTrack(int trackIndex);
	public static native long PozyxGetMaxTagID();
	public static native String PozyxGetTopic();
	public static native long PozyxGetMinTagID();
	public static native String PozyxGetHostname();
	public static native void PozyxPointTransformation(Matrix3Type transformation_pointer, float[] input, GPSCoordinateType output_pointer);
	public static native void PozyxGetTransformation(Matrix3Type transformation_pointer);
	public static native void PozyxSetTagID(long tagID);
	public static native String PozyxGetTrackname();
	public static native String PozyxGetUsername();
	public static native String PozyxGetPassword();
	public static native long PozyxGetTagID(); // int64
}
