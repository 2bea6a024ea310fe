/*
 * Gives static access to the ClientServer, Fixes, Laps, Preferences, POIs and Vehicles model
 * objects through native methods whose bodies live in the native library. It also offers
 * globalsInitialized to ask whether they are set up, and resetGlobals to reset them.
 */
package com.obrivik.gpslibrary;

import com.obrivik.gpslibrary.model.ClientServer;
import com.obrivik.gpslibrary.model.Fixes;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.model.POIs;
import com.obrivik.gpslibrary.model.Preferences;
import com.obrivik.gpslibrary.model.Vehicles;

public class Globals
{
    public static native ClientServer getClientServer();
    public static native Fixes getFixes();
    public static native Laps getLaps();
    public static native Preferences getPrefs();
    public static native POIs getPOIs();
    public static native Vehicles getVehicles();

    public static native boolean globalsInitialized();
    public static native void resetGlobals();
}
