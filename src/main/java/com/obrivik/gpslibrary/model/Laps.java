/*
 * Java handle for a native table of lap times, tracks, tags, sessions and linked videos, and all
 * of that state lives in the native peer. The static block loads the library and runs initIDs
 * before any native method can be reached. Nearly every method is native and takes lap, track or
 * tag indices. Results come back as return values, as LapTimeType or MinMaxSpeedOccuranceType
 * objects, or through out_int, out_long, out_string and out_boolean holders. Longer operations
 * report through the listener interfaces. The two static bit helpers are the only Java logic.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.primitives.out_boolean;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.gpslibrary.primitives.out_string;

/**
 * Declares no Java fields, so two Laps instances wrapping the same peer see the same data.
 */
public class Laps extends com.obrivik.gpslibrary.model.Table {

	/**
	 * Gps lap time value type
	 */
	public static class LapTimeType {
		public long lapTime100;
		public long dateAndTimeInSeconds;
		public long overallDistance10;
		public short ambientTemperature10;
		public int ambientPressure1000;
		public short relativeHumidity100;
		public short vehicleIndex;
		public short lapRecordingType;
		public String note;
		public String videoUrl;
		public long syncPoint100;
		/**
		 * Created eagerly, so a new LapTimeType never has a null intermediateTimes. The two arrays
		 * below start as null until someone assigns them.
		 */
		public IntermediatesType intermediateTimes = new IntermediatesType();
		public long[] rawSyncPoints100;
		public String[] rawVideos;
		public short weatherCondition;
		public int tags;
		public boolean locked;
		public boolean hasData;
		public boolean hasOBD;
		public boolean hasTPMS;

		/**
		 * @return true if the lap time has a non-empty note
		 */
		public boolean hasNote() {
			// Both null and the empty string count as no note. The null test comes first so
			// length() is never called on null.
			return note != null && note.length() > 0;
		}
	}
	
	/**
	 * Return type for minMaxSpeeds
	 */
	public static class MinMaxSpeedOccuranceType {
		public long ticks;
		public int speed10;
		public int lapIndex;
		public int minMaxType;
	}

	/**
	 * Passed to importTrack. It receives a flag saying whether a lap was created, plus a lap
	 * index.
	 */
	public interface ImportTrackListener {
		public void onCompletion(boolean newLapCreated, int lapIndex);
	}

	/**
	 * Passed to recalculateLap, which reports a single boolean through onResult.
	 */
	public interface RecalculateLapListener {
		public void onResult(boolean newLap);
	}

	/**
	 * Shared by changeTagsForSessionOrTrackday, changeVehicleForSessionOrTrackday and
	 * changeTrackForSessionOrTrackday. Each of them reports an int through onChangeResult.
	 */
	public interface ChangeSessionOrTrackdayListener {
		public void onChangeResult(int operator);
	}

	/**
	 * Passed to revertToRawVideo, unlinkVideo, deleteLapTime and deleteAllLapTimes, which hand URL
	 * strings to add. The implementation decides what to do with them.
	 */
	public interface QueueUrlForDeleteVideoFileFctn {
		public void add(String url);
	}

	static {
		// The library must be loaded first because initIDs is itself native. This block runs once,
		// when the class is initialised.
		GPSLibrary.loadLibrary();
		initIDs();
	}

	/**
	 * 
	 * @param peer Pointer value of the backing C object
	 * @param ownsPeer Wether we need to destroy the backing C object
	 */
	protected Laps(long peer, boolean ownsPeer) {
		// Only wraps a pointer the caller already holds. There is no public constructor, so a Laps
		// is never created from Java alone.
		super(peer, ownsPeer);
	}
	
	public native void changeLapTimeNote(int lapIndex, String note);

	public native void changeTags(int lapIndex, int tags);

	/**
	 * Gives two results: the long return value, and the string written into the url holder.
	 */
	public native long getExternalSyncPoint(int pTick, out_string url);

	public native void revertToRawVideo(int lapIndex, final QueueUrlForDeleteVideoFileFctn queue);

	public native void unlinkVideo(int lapIndex, int videoIndex, final QueueUrlForDeleteVideoFileFctn urlToRemoveFctn);

	public native void removeTag(int pTag);

	public native void deletedVideo(String oldFullName);

	public native int movedVideo(String oldFullName, String newFullName);

	public native String normalizedUrl(String fullName);
	
	public native int[] getLapsForURL(String path);

	/**
	 * Besides the boolean result, it writes a distance into distance10 and a time into time1000.
	 * Read those holders only after the call returns.
	 */
	public native boolean calculateGapsToLapIndex(int lap00, GPSCoordinateType refersToStartPosition, long refersToStartTicks, long startTicks, out_int distance10, out_int time1000);

	public native void purgeIntermediatesFromLapTime(int pLapIndex);

	public native int recalculateSplits(int pLapIndex, int pSectorCount);

	/**
	 * Returns an int and also writes a value into certificateIDPtr.
	 */
	public native int recalculateAllSplitsForTrack(int pTrackIndex, int pSectorCount, out_int certificateIDPtr);

	/**
	 * Reports its outcome through the listener instead of a return value.
	 */
	public native void recalculateLap(int pFirstIndex, int sectorCount, final RecalculateLapListener listener);

	public native void changeTagsForSessionOrTrackday(int sessionIndex, int newTags, final ChangeSessionOrTrackdayListener listener);
	
	public native void changeVehicleForSessionOrTrackday(int sessionIndex, int vehicleIndex, final ChangeSessionOrTrackdayListener listener);

	public native void changeTrackForSessionOrTrackday(int sessionIndex, int trackIndex, final ChangeSessionOrTrackdayListener listener);

	public native void changeTagName(int tagIndex, String string);

	public native int addTagName(String tagName);

	public native boolean getAreaForTrack(int trackIndex, GPSCoordinateType minCorner, GPSCoordinateType maxCorner);

	public native void changeOverlayTypeForUrl(String url, int newOverlayType);

	public native long getSyncPoint(int rawStartTime100, String pURL);

	public native void resetForSessionOrTrackday();

	public native void resetGapsCalculation();

	public native int getReferenceLapIndexForCurrent();

	/**
	 * Like recalculateLap, this reports its result through a listener, here with both a flag and a
	 * lap index.
	 */
	public native void importTrack(int firstIndex, int sessionIndex, String tracking, long ticks, int trackIndex, String url, boolean invalidateRecording, final ImportTrackListener listener);

	/**
	 * Returns the {@link LapTimeType} at index.
	 * @param index
	 * @return
	 */
	public native LapTimeType getLapTime(int index);

	public native void deleteAllLapTimes(final QueueUrlForDeleteVideoFileFctn queueVideoFileDeletionFctn);

	public native void deleteLapTime(int pI, final QueueUrlForDeleteVideoFileFctn queueVideoFileDeletionFctn);

	public native boolean hasDataRecording(int pLapIndex);

	public native int[] getLapsForSeconds(long dateTimeInSeconds, long fileSeconds, out_string path);

	public native String getDescriptionForLapTime(int lapIndex, boolean verbose);

	public native String getTrackSetNames();
	
	public native int getNumTrackSets();

	public native boolean hasTPMSRecording(int pLapIndex);
	
	public native boolean hasOBDRecording(int pLapIndex);
	
	/**
	 * Returns a string and writes a second value into the fields holder.
	 */
	public native String getRawVideoFields(int pIndex, int pRawVideoIndex, out_long fields);
	
	/**
	 * Called only from the static block above.
	 */
	private static native void initIDs();

	public native int getRawVideoIndex(int lap00, final String raw);

	public native void addRawVideo(int lapIndex, final String url, long startTime);

	public native void moveRawVideo(int lapIndex, int fromIndex, int toIndex);

	public native void addVideo(int lapIndex, final String url, int overlayType);

	public native void changeLapTime(int lastLapIndex00, int lapTime1000, final LapTimeType lapTime);

    public native int getCertificateForTrack(int ttrackIndex);

	public native void registerTrack(int trackIndex, int lapIndex, GPSCoordinateType firstSpot, GPSCoordinateType lastSpot, long totalDistance, /* eTrackDimensions */ int dimensions, int points);

	public native void setSyncPoint(int lapIndex, final String pURL, long syncPoint100, boolean isExternalVideo, long endTime100, int usedVideoType);

	public native void setOverlaidVideo(int pIx, String videoURL, long seconds100);

	public native String getTagName(int tag);

	public native int getTags(int lapIndex);

	/**
	 * Returns a string and fills two holders: syncPoint and overlayType.
	 */
	public native String getVideoFields(int lapIndex, out_long syncPoint, out_int overlayType);

	public native boolean canJoinWithPrevious(int lapIndex);

	public native void joinLapTimes(int pIX, int fromSession);
	
	public native void setLapIncomplete(int lapIndex);

    public native boolean adjustDistanceAndTicksFromStart(int pLapIndex);

    public native long getLastLapTimeTime();

    public native int getOverallNumLapTimes();

    public native int getOverallNumLapTimesToday();

    public native MinMaxSpeedOccuranceType[] minMaxSpeeds(boolean maxSpeeds, int firstLapIndex, int lastLapIndex);

	/**
	 * Returns a LapTimeType and writes the index of that lap into resultIndex.
	 */
	public native LapTimeType getFirstLapTimeFromTrack(out_int resultIndex, int trackIndex);

    /**
     * Same contract as getFirstLapTimeFromTrack: the index of the returned lap lands in
     * resultIndex.
     */
    public native LapTimeType getNextLapTimeFromTrack(out_int resultIndex, int trackIndex);

	public native long getLapSectorTime(int lapIndex, short segmentIndex);

	public native long getLapSectorDistance(int lapIndex, short segmentIndex);

	public native int getNumLapTimesForVehicle(short vehicleIndex);

	public native int getTrackLapTime(int trackIndex);

	public native boolean isFastestLap(int lapIndex);

	public native boolean isOtherDriversLap(int lapIndex);

	public native boolean deleteTrackIfEmpty(int trackIndex);

	public native void deleteTrack(int trackIndex);

	public native boolean isTrackSet(int pTrackIndex);

	public native int getTrackFromTrackname(String pTrackname);

	public native String getTracknameFromTrack(int trackIndex);

	public native int addTrack(String trackname);
	
	public native int getCurrentTrack();

	public native int getCurrentTrackID();

	public native int getTrackForTrackID(int trackID);

    public native long getFastestVirtualLapTime(int trackIndex, int sectorCount);

    public native int getLastSessionBestLap();

    public native int getLapIndexForVizualizationForTrack(int trackIndex);

	public native int getNumLapTimesFromTrack(int trackIndex);

    public native int getLastLapIndex();

	/**
	 * Returns a count and writes a second value into selctedVideoPtr.
	 */
	public native int getNumVideos(int lapIndex, /* eSelectedVideo */ out_int selctedVideoPtr);

	/**
	 * @return Index of the tag.
	 */
	public native int getTagIndex(String tagName);

	public native boolean isReferenceByPositionTrack(int route);

   public native int getTagColorIndex(int tag);

	public native int getTrackIDForTrack(int trackIndex);

	public native void invalidateTrack(int pTrackIndex);

	public native void setTracknameForTrack(int pTrackIndex, String pString);

	public native short getNumIntermediates(int pLap0);

	public native String getCurrentTrackname();

	/**
	 * Returns an int and writes two more values into ix and position. trackdayIndexes below has
	 * the same shape.
	 */
	public native int sessionIndexes(int pLocalLap0, out_int ix, out_int position);

	public native boolean latestSessionIndexes(out_int ix, out_int position);

	public native long latestSessionSeconds();

	public native int  getNumLapInCurrentSession(long mess);

	public native int getNumTags();

	public native int getReferenceLapIndexForLap(int lapIndex0, boolean other);

	public native long standardTrackDistance10(int trackIndex, long distance10);

	public native int getReferenceLapIndexForTrack(int trackIndex);

	public native short getLapAmbientTemperature10(int pLap00);

	public native int getLapTimeIndexFromRelativeIndex(int trackIndex, int lapIndex);
	
    /**
     * Returns an int and fills three holders: firstLap, lastLap and isTriggeredIntervalRecording.
     */
    public native int lapsCoveredByLapRawVideo(int rawLapIndex, out_int firstLap, out_int lastLap, out_boolean isTriggeredIntervalRecording);

	public native PositionSets getPositionSets();

	public native short getMaxBrakePressureI50(int lapIndex);

	public native int getNumRealTracks();

	public native long getLapTimeTime(int lapIndex);

	/**
	 * Static, so this and the next two methods can be called without a Laps instance, though the
	 * library must already be loaded.
	 */
	public static native String LapRecordingString(short lapIndex);

	public static native boolean isTriggeredLapRecording(short lapIndex);

    public static native boolean isCompleteLapRecording(short lapIndex);

	public native int trackdayIndexes(int pLocalLap0, out_int ix, out_int position);

	public native boolean latestTrackdayIndexes(out_int ix, out_int position);

	public native void purgeGPSFromLapTime(int pLap00);

	public native void setCurrentTrack(int trackIndex);

	public native long latestTrackdaySeconds();

	public native boolean urlUsedForAnyLap(String url);

	public native boolean urlUsedForLap(String url, int lapIndex);

	/**
	 * Tests whether bit is set in mask.
	 * 
	 * @param bit
	 * @param mask
	 * @return true if bit is set in mask.
	 */
	public static boolean isBitSet(int bit, int mask) {
		// Shift binds tighter than &, so this is (1 << bit) & mask. Example: bit 3 with mask 10
		// (binary 1010) gives 8 & 10 = 8, which is non-zero, so the result is true. Java uses only
		// the low five bits of the shift count, so bit 32 tests the same bit as bit 0.
		return (1 << bit & mask) != 0;
	}

	/**
	 * Build the bit mask for bit pBit.
	 * 
	 * @param bit .
	 * @return the mask for bit pBit.
	 */
	public static int bitMask(int bit) {
		// Example: bit 4 gives 16, and bit 31 gives Integer.MIN_VALUE. isBitSet(b, m) equals
		// (bitMask(b) & m) != 0 for any b and m.
		return 1 << bit;
	}
}
