/*
 * Declares native entry points for starting, stopping, foregrounding and pausing the native
 * library, plus a loader guarded by libraryLoaded.
 */
package com.obrivik.gpslibrary;

import com.obrivik.gpslibrary.primitives.out_boolean;

public class GPSLibrary {

        public static boolean libraryLoaded = false;
        public static native int initializeGPSLibrary(String applicationName,out_boolean shouldReset);

        public static native void shutdownGPSLibrary();

        public static native int enterForegroundGPSLibrary();

        public static native void resignActiveGPSLibrary();

        /**
         * The flag is set only after System.loadLibrary returns, so a failed load throws and a
         * later call tries again.
         */
        public static void loadLibrary () {
            if (!GPSLibrary.libraryLoaded) {
                System.loadLibrary("GPSLibrary");
                GPSLibrary.libraryLoaded=true;
            }
        }
    }
