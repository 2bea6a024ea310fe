/*
 * Static native checks on track sets passed as int values, plus two Java shortcuts that fix one or
 * both arguments of hasConflicts at 255.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.primitives.out_int;

public class TrackSetConflicts {
    public static native boolean hasConflicts(int activeTracks, int sampledTracks);

    public static native String conflictingTracks(int includeTracks);

    public static native void purgeConflictingTrackSets(out_int ioActiveTracksIndices);

    public static boolean hasConflictsInSet(int setTracks) {
        return hasConflicts(setTracks, 255);
    }

    public static boolean hasAnyConflicts() {
        return hasConflicts(255, 255);
    }
}
