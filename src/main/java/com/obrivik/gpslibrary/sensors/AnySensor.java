/*
 * Package-private base contract for every sensor: readiness and connection state.
 */
package com.obrivik.gpslibrary.sensors;

interface AnySensor {

	boolean isReady ();

	boolean connected ();

}
