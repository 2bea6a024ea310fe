/*
 * Drives a lap dashboard over recorded video. The constructor gathers everything that stays fixed
 * for a range of laps, and updateFrame is then called for each frame of the main video source to
 * feed the DashboardGadget. Setup turns off OBD and TPMS display when no lap in the range recorded
 * them, builds a time-sorted list of nearby POIs for each lap, finds the top brake pressure and
 * loads the min/max speed markers. Each updateFrame maps the frame time to a lap and lap ticks,
 * moves a pair of bracketing GPS records, interpolates a current record and pushes timing, sector,
 * POI, speed and picture-in-picture data to the dashboard. The fields prevRecord, nextRecord,
 * lapCursor, speedIndex and lastPoiIndex carry state between frames, so playing frames in order
 * avoids rescans.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.GPSRecordType;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.model.POIs;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.views.dashboard.CountDownDashboardItem;
import com.obrivik.laptimer.views.dashboard.DashboardGadget;
import com.obrivik.laptimer.views.dashboard.DashboardItem;

import java.util.Locale;
import java.util.Vector;

public class LapDashboardOverlay 
{
	
	/**
	 * Raw Vector of VideoSource. Element 0 is the main source whose frame times drive updateFrame;
	 * any further elements are picture-in-picture sources.
	 */
	private Vector 					sources;
	private int						firstLap, lastLap;
	private boolean					includeTiming;
	/**
	 * Zero means no OBD display. The constructor forces zero when no lap in the range has an OBD
	 * recording.
	 */
	private int						obdEnabled;
	private boolean					tpmsEnabled,
									forceGpsSpeed;
	private boolean					showSplits,
							    	showExtras,
							    	showPois;
	private int						poiCount;
	/**
	 * One entry per lap in firstLap..lastLap, indexed by lap minus firstLap. The arrays inside an
	 * entry stay null when no POIs were found.
	 */
	private PoiLapTimes[] 			lapPoiTimes;
	private int						maxBrakePressure;
	private Laps.MinMaxSpeedOccuranceType[] minMaxSpeeds;
	/**
	 * speedIndex is a cursor into minMaxSpeeds, kept between frames so that the nearest marker is
	 * found by short walks rather than a full scan.
	 */
	private int						speedIndex,
									currentLap;
	private Laps.LapTimeType		currentLapTime;
	private PoiLapTimes				currentLapPois;
	private boolean					fullScreen;
	private DashboardGadget			dashboard;
	/**
	 * prevRecord and nextRecord bracket the current lap ticks from one frame to the next.
	 * currentRecord receives the interpolated result and is reused every frame.
	 */
	private GPSRecordType			prevRecord,
									nextRecord,
									currentRecord = new GPSRecordType();
	/**
	 * Cursor shared by the getFirstRecord, getNextRecord and getLastRecord calls that fill
	 * nextRecord, so it always belongs to the lap of nextRecord.
	 */
	private out_long				lapCursor;
	private out_int					triggerType = new out_int(),
									pipLapIndex = new out_int();
	/**
	 * False once the record source ran out; updateFrame then reloads the first record of the
	 * current lap.
	 */
	private boolean					hasRecord;
	private String					poiSpeech, poiTriggerImage;
	/**
	 * POI index last sent to the dashboard, so speech text and trigger image are looked up again
	 * only when the nearest POI changes. It starts as 0xFFFF, the same value that marks empty
	 * slots in PoiLapTimes.
	 */
	private int						lastPoiIndex;

	public LapDashboardOverlay (Vector sources,
								int firstLap,
								int lastLap,
								boolean includeTiming,
								int obdEnabled,
								boolean tpmsEnabled,
								boolean forceGpsSpeed,
								boolean showSplits,
								boolean showExtras,
								boolean showPois,
								boolean fullscreen,
								Context context)
	{
		this.sources = sources;
		this.firstLap = firstLap;
		this.lastLap = lastLap;
		this.includeTiming = includeTiming;
		this.obdEnabled = obdEnabled;
		this.tpmsEnabled = tpmsEnabled;
		this.forceGpsSpeed = forceGpsSpeed;
		this.showSplits = showSplits;
		this.showExtras = showExtras;
		this.showPois = showPois;
		
		if(Tracing.isClassEnabled(10))
		{
			for(Object src_ : sources)
				Tracing.TRACE(10, Log.INFO, "overlaying " + ((VideoSource)src_).toString());
		}
		if(!this.getMainSource().isValid())
		{
			Log.e("ERROR", "no main video source available");
		}
		
		boolean hasObd = false;
		boolean hasTpms = false;
		// A single lap with a recording is enough to keep the matching display on for the whole
		// range.
		for(int i = this.firstLap; i <=  this.lastLap; ++i)
		{
			  if(Globals.getLaps().hasOBDRecording(i))
				  hasObd = true;
			  if(Globals.getLaps().hasTPMSRecording(i))
				  hasTpms = true;
		}
		if(!hasObd) this.obdEnabled = 0;
		if(!hasTpms) this.tpmsEnabled = false;
		
		// get POIs in area for the given laps
		this.poiCount = 0;
		// Every lap in the range gets a PoiLapTimes, even with POIs turned off, so updateFrame can
		// index the array without a null check on the element.
		this.lapPoiTimes = new PoiLapTimes[this.lastLap - this.firstLap + 1];
		for(int i = this.firstLap; i <= this.lastLap; ++i)
		{
			this.lapPoiTimes[i - this.firstLap] = new PoiLapTimes();
		}
		if(this.showPois)
    	{
    		
    		GPSCoordinateType leftTopPos = new GPSCoordinateType(),
							  rightBottomPos = new GPSCoordinateType();
						
			// The area comes from the first lap's track only. If it is unavailable, the search
			// runs with both corners reset.
			if(!Globals.getLaps().getAreaForTrack(Globals.getLaps().getTrackLapTime(this.firstLap), leftTopPos, rightBottomPos))
			{
				// no track area available
				leftTopPos.reset();
				rightBottomPos.reset();
			}
			else
			{
				if(Tracing.isClassEnabled(10))
				{
					Tracing.TRACE(10, Log.INFO, "track covers area " + 
						FixTypes.GPSCoordinateToString(leftTopPos) + " ...");
					Tracing.TRACE(10, Log.INFO, "... to " + 
						FixTypes.GPSCoordinateToString(rightBottomPos));
				}
				// make rectangle a bit bigger to get matching POIs at the boundaries as well
				// we gonna increase each side of the rectangle for a size of 10%
				double dX = rightBottomPos.longitude - leftTopPos.longitude;
				// Example: longitudes 10.0 to 10.5 give a dX of 0.5, so the range becomes 9.95 to
				// 10.55. Latitude is widened the same way using dY.
				leftTopPos.longitude = leftTopPos.longitude - 0.1 * dX;
				rightBottomPos.longitude = rightBottomPos.longitude + 0.1 * dX;
				double dY = rightBottomPos.latitude - leftTopPos.latitude;
				leftTopPos.latitude = leftTopPos.latitude - 0.1 * dY;
				rightBottomPos.latitude = rightBottomPos.latitude + 0.1 * dY;
			}
			if(Tracing.isClassEnabled(10))
			{
				Tracing.TRACE(10, Log.INFO, 
							"retrieving POIs in area " + 
							FixTypes.GPSCoordinateToString(leftTopPos) + 
							" ...");
				Tracing.TRACE(10, Log.INFO, 
							"... to " + 
							FixTypes.GPSCoordinateToString(rightBottomPos));
			}
			POIs.GPSPOIType[] 	pois = Globals.getPOIs().getPOIsInArea(leftTopPos, rightBottomPos, POIs.defaultDistance);
			// Read right after getPOIsInArea; the code uses poiIndexes[k] as the index of pois[k].
			int[]		poiIndexes = Globals.getPOIs().getPOIIndexesInArea();
			
			if(pois != null)
				this.poiCount = pois.length;
			
			if(Tracing.isClassEnabled(10))
			{
				Tracing.TRACE(10, Log.INFO, 
								this.poiCount + " POIs were found in area");
			}
			if(this.poiCount > 0)
			{				
    			for(int lapIndex = this.firstLap; lapIndex <= this.lastLap; ++lapIndex)
    			{
    				PoiLapTimes	poiLapTimes = this.lapPoiTimes[lapIndex - this.firstLap];
    				
    				// Slots start at Long.MAX_VALUE ticks and index 0xFFFF, so the insertion below
    				// treats them as later than any real time. Slots that are never filled keep
    				// these values.
    				poiLapTimes.ticks = new long[this.poiCount];
    				poiLapTimes.poiIndexes = new int[this.poiCount];
    				for(int i = 0; i < this.poiCount; ++i)
    				{
    					poiLapTimes.ticks[i] = Long.MAX_VALUE;
    					poiLapTimes.poiIndexes[i] = 0xFFFF;
    				}	
    				
    				// select the nearest of each POI to the car's track
    				for(int poiIndex = 0; poiIndex < this.poiCount; ++poiIndex)
    				{
	    				// For each POI, every GPS record of the lap is scanned, and the record
	    				// closest to the POI supplies minTicks, its time from the lap start.
	    				long 		minTicks = 0;
	    				long		minDistance = Long.MAX_VALUE;
	    				GPSRecordType  curRecord = new GPSRecordType();
	    				out_long	fixCursor = new out_long();
	    				
	    				if(Tracing.isClassEnabled(10))
						{
							Tracing.TRACE(10, Log.INFO, "checking POI '" + pois[poiIndex].description + "'");
						}
	    				
	    				boolean hasRecord = Globals.getFixes().getFirstRecord(lapIndex, fixCursor, curRecord);	    				
	    				while(hasRecord)
	    				{
	    					long distance = (long)FixTypes.calcDistance10(pois[poiIndex].pos, curRecord.gpsFix.pos);	    					
	    					if(distance < minDistance)
	    					{
	    						minDistance = distance;
	    						minTicks = curRecord.ticksFromStart100;
	    					}
	    					hasRecord = Globals.getFixes().getNextRecord(lapIndex, fixCursor, curRecord);
	    				}
	    				
	    				if(Tracing.isClassEnabled(10))
						{
							Tracing.TRACE(10, Log.INFO, "min distance is " + minDistance + " and min ticks are " + minTicks);
						}
	    				
	    				// A POI farther than twice this preference value from every record of the
	    				// lap is left out.
	    				if(minDistance <= Globals.getPrefs().CONSTVALUE(6) * 2)
	    				{
	    					// Insertion into ticks, which is kept in ascending order: the first
	    					// slot holding a later time is freed by shifting the tail one step
	    					// right, and the last slot drops off. Example with two POIs: ticks
	    					// [500, MAX] and a minTicks of 300 shift to [500, 500], then slot 0
	    					// receives 150 after the adjustment below, giving [150, 500].
	    					for(int i = 0; i < this.poiCount; ++i)
	    					{
	    						if(poiLapTimes.ticks[i] > minTicks)
	    						{
	    							for(int j = this.poiCount - 2; j >= i; --j)
	    							{
	    								poiLapTimes.ticks[j + 1] = poiLapTimes.ticks[j];
	    								poiLapTimes.poiIndexes[j + 1] = poiLapTimes.poiIndexes[j];
	    							}
	    							// The stored time is 150 ticks earlier than the closest
	    							// record. Times of 150 or less are kept as they are, not
	    							// clamped to zero.
	    							if(minTicks > 150) minTicks -= 150;
	    							poiLapTimes.ticks[i] = minTicks;
	    							poiLapTimes.poiIndexes[i] = poiIndexes[poiIndex];
	    							if(Tracing.isClassEnabled(10))
	    							{
	    								Tracing.TRACE(10, Log.INFO, "... added to list");
	    							}
	    							break;
	    						}
	    					}
	    				}
    				}
    				// Trace only: finds a name for each filled slot by matching its index back
    				// into poiIndexes.
    				if(Tracing.isClassEnabled(10))
    				{
    					for(int i = 0; i < this.poiCount; ++i)
						{
    						if(poiLapTimes.poiIndexes[i] != 0xFFFF)
    						{
    							String poi_name = null;
    							for(int j = 0; j < this.poiCount; ++j)
	    						{
	    							if(poiIndexes[j] == poiLapTimes.poiIndexes[i])
	    								poi_name = pois[j].description;
	    						}
	    						
	    						if(Tracing.isClassEnabled(10))
								{
	    							Tracing.TRACE(10, Log.INFO, String.format(Locale.ENGLISH, "lap #%d, nearest [%d]: ticks = %d name = %s", lapIndex, i, poiLapTimes.ticks[i], poi_name));
								}
    						}
						}
    				}
    			}
    		}
    	}
		
		// get overall maximum brake pressures for scaling
		this.maxBrakePressure = 0;
		// Largest brake pressure over all laps in the range. It is passed to getBrakingRatio100
		// each frame, so every lap is scaled against the same maximum.
		for(int i = this.firstLap; i <= this.lastLap; ++i)
		{
			this.maxBrakePressure = Math.max(this.maxBrakePressure, 
											 Globals.getLaps().getMaxBrakePressureI50(i));
		}
		
		this.minMaxSpeeds = null;
		this.speedIndex = 0;
	
		if(this.showPois)
		{
			// Speed markers are loaded only when POIs are shown. They use OBD speed only if OBD
			// stayed enabled and GPS speed is not forced.
			this.minMaxSpeeds = Globals.getLaps().minMaxSpeeds(this.obdEnabled != 0 && !this.forceGpsSpeed, this.firstLap, this.lastLap);
		}

		// set members according to first lap and get results for that lap
		this.currentLap = this.firstLap;
		if(Tracing.isClassEnabled(10))
		{
			Tracing.TRACE(10, Log.INFO, 
							"first lap started: #" + this.currentLap);
		}
		this.currentLapTime = Globals.getLaps().getLapTime(this.currentLap);
		this.currentLapPois = this.lapPoiTimes[this.currentLap - this.firstLap];
		// create the display elements
		GPSLibraryMedia.ResolutionType rt = this.getMainSource().getResolution();
		// Full-screen output uses the on-screen resolution instead of the main source's own
		// resolution.
		if(fullscreen)
			rt = GPSLibraryMedia.ResolutionType.ResolutionOnScreenVideo;
		
		this.fullScreen = fullscreen;
		
		this.dashboard = new DashboardGadget(rt,
												(this.obdEnabled != 0),
												this.obdEnabled,
												this.tpmsEnabled,
												this.showExtras,
												DashboardItem.DashboardOverlayMode.DashboardOverlayLapping,
												DashboardItem.OverlayDetailsType.OverlayDetailsFull,
												context);
		
		// set up the dashboard with some additional parameters
		// lap type: 1 first lap, 2 last lap, 3 only lap, 4 lap in between
		int lapType = 3;
		if(this.lastLap != this.firstLap)
			lapType = 1;
		
		this.dashboard.setLap(this.currentLap, lapType);
		this.dashboard.setIncludeTiming(this.includeTiming);
		this.dashboard.setForceGPSSpeed(this.forceGpsSpeed);
		
		this.prevRecord = new GPSRecordType();
		this.nextRecord = new GPSRecordType();
		this.lapCursor = new out_long();
		// Primes the bracket with the first record of the first lap, with both ends equal;
		// updateFrame moves it as frames advance.
		this.hasRecord = Globals.getFixes().getFirstRecord(this.firstLap, lapCursor, nextRecord);
		this.prevRecord.copyFrom(this.nextRecord);
		this.poiSpeech = null;
		poiTriggerImage = null;
		this.lastPoiIndex = 0xFFFF;
	}
	
	public void releaseSources()
	{
		// Releases the peer of every source but keeps the list, so getMainSource still returns the
		// same object afterwards.
		if(this.sources != null)
		{
			for(Object src_ : sources)
			{
				((VideoSource)src_).releasePeer();
			}
		}
	}
	
	/**
	 * The first element is the main source; the result is null when the list is null or empty.
	 */
	public VideoSource getMainSource()
	{
		if(this.sources != null && this.sources.size() > 0)
			return (VideoSource)this.sources.elementAt(0);
		else
			return null;
	}
	
	public int getFirstLap()
	{
		return this.firstLap;
	}
	
	public int getLastLap()
	{
		return this.lastLap;
	}
	
	public DashboardGadget getDashboard()
	{
		return this.dashboard;
	}
	
	/**
	 * frameTime_ is a time in the main source, converted into a lap index and ticks from that
	 * lap's start. Negative ticks lie before the lap, and ticks above lapTime100 lie after it;
	 * both count as intro or extro below.
	 */
	public void updateFrame(float frameTime_)
	{
		out_int	lapIndex = new out_int();
		out_long ticks = new out_long();
		
		this.getMainSource().getLapAndTicksForFrameTime(lapIndex,
														ticks,
														frameTime_);
		
		// On a lap change, the previous lap's time is sent as the split (only when past the first
		// lap), and then the per-lap state is switched over.
		if(lapIndex.value != this.currentLap)
		{
			if(this.showSplits && lapIndex.value > this.firstLap)
			{
				this.dashboard.updateLongValues(0,
					Globals.getLaps().getLapTimeTime(lapIndex.value - 1),
					0);
			}
			this.currentLap = lapIndex.value;
			this.currentLapTime = Globals.getLaps().getLapTime(this.currentLap);
			this.currentLapPois = this.lapPoiTimes[this.currentLap - this.firstLap];
			
			// With a single lap, the last-lap test matches first, so a later lap change sends 2
			// rather than the 3 used at construction.
			int lapType = 0;
			if(this.currentLap > this.firstLap && this.currentLap < this.lastLap)
			{
				lapType = 4;
			}
			else if(this.currentLap == this.lastLap)
			{
				lapType = 2;
			}
			else if(this.currentLap == this.firstLap)
			{
				lapType = 1;
			}
			this.dashboard.setLap(this.currentLap, lapType);
		}
		
		// before the start of the first lap, reset the split display
		if(this.showSplits && this.currentLap == this.firstLap && ticks.value < 0)
			this.dashboard.updateLongValues(0, 0x80000000L, 0); 
		
		if(Tracing.isClassEnabled(10))
		{
			Tracing.TRACE(10, Log.INFO, "processing master video frame for ticks = " + ticks.value + ", ticksLapIndex = " + lapIndex.value);
		}
		
		// Clamps the frame's ticks into 0..lapTime100, so intro and extro frames search the lap's
		// first or last records. Example: -200 becomes 0, and 9500 with a lapTime100 of 9000
		// becomes 9000.
		long fixTicks = ticks.value >= 0 ? ticks.value : 0;
		if(fixTicks > this.currentLapTime.lapTime100) fixTicks = this.currentLapTime.lapTime100;
		
		// The bracket is searched again only when it is missing, belongs to another lap or no
		// longer contains fixTicks; otherwise the records from the last frame are reused.
		if(hasRecord == false ||
		   prevRecord.lapIndex != this.currentLap ||
		   nextRecord.lapIndex != this.currentLap ||
		   prevRecord.ticksFromStart100 > fixTicks ||
		   nextRecord.ticksFromStart100 < fixTicks)
		{
			if(hasRecord == false)
			{
				hasRecord = Globals.getFixes().getFirstRecord(this.currentLap, this.lapCursor, this.nextRecord);
				this.prevRecord.copyFrom(nextRecord);
			}
			if(hasRecord)
			{
				// Moving back in time or into another lap restarts from the lap's first record,
				// because the cursor only moves forward.
				if(prevRecord.lapIndex != this.currentLap || prevRecord.ticksFromStart100 > fixTicks)
				{
					hasRecord = Globals.getFixes().getFirstRecord(this.currentLap, this.lapCursor, this.nextRecord);
					this.prevRecord.copyFrom(nextRecord);
				}
				
				// Steps forward until nextRecord is in this lap at or after fixTicks, with
				// prevRecord trailing one record behind.
				while((nextRecord.lapIndex != this.currentLap || nextRecord.ticksFromStart100 < fixTicks) && hasRecord == true)
				{
					this.prevRecord.copyFrom(nextRecord);
					hasRecord = Globals.getFixes().getNextRecord(this.currentLap, this.lapCursor, this.nextRecord);
				}
				
				// Past the last record, both ends are set to the lap's last record.
				if(!hasRecord)
				{
					hasRecord = Globals.getFixes().getLastRecord(this.currentLap, this.lapCursor, this.nextRecord);
					this.prevRecord.copyFrom(this.nextRecord);
				}
			}
		}
		
  		// process overlay type
		boolean display = (ticks.value >= 0 && ticks.value <= this.currentLapTime.lapTime100);
		if(!display)
		{
			// we are either in the intro or in the extro phase
			this.dashboard.setOverlayType(DashboardItem.DashboardOverlayMode.DashboardOverlayIntroExtro);
		}
		else
		{
			// we are lapping
			this.dashboard.setOverlayType(DashboardItem.DashboardOverlayMode.DashboardOverlayLapping);
		}
		
		// process lap times
		if(this.showSplits &&
   			ticks.value > CountDownDashboardItem.getResultDuration(0))
		{
			// Splits are updated only once ticks exceed
			// CountDownDashboardItem.getResultDuration(0); the loop below stops as soon as
			// sectorTime is set.
			long    sectorTime = 0;
			long	lapSectorTime = 0;
			int		sectorIndex = 0;
			
			// determine which sector we are in
			for(int i = 0; sectorTime == 0 && i < this.currentLapTime.intermediateTimes.numIntermediates; ++i)
			{
				// the split time is already shown shortly before crossing the corresponding line
				if(this.currentLapTime.intermediateTimes.intermediateTime100[i] >= 
		   		ticks.value - Globals.getPrefs().CONSTVALUE(1) * 100L)
				{
					// Example with intermediates [3000, 6000] and a preference value of 2: at
					// ticks 3100, 3000 >= 2900 selects sector 1 with time 3000. At ticks 3300,
					// 3000 < 3100, so 6000 selects sector 2, with a lapSectorTime of 3000.
					sectorIndex = i + 1;
					sectorTime = this.currentLapTime.intermediateTimes.intermediateTime100[i];
					if(i == 0) lapSectorTime = sectorTime;
					else lapSectorTime = sectorTime - this.currentLapTime.intermediateTimes.intermediateTime100[i - 1];
				}
			}
			
			// if we are after the last intermediate, display the total lap time
			if(sectorTime == 0)
			{
				// After the last intermediate, the whole lap time is shown and sectorIndex stays
				// 0.
				sectorTime = this.currentLapTime.lapTime100;
				lapSectorTime = sectorTime;
			}
			
			this.dashboard.updateLongValues(sectorTime, lapSectorTime, sectorIndex);
		}
		
		// compute current snapshot for which we are displaying the dashboard widgets
   		// we interpolate between previous & next snapshot
		if(ticks.value < prevRecord.ticksFromStart100)
		{
			// Uses the raw ticks, not fixTicks. Outside the bracket the nearer end record is
			// copied; inside it the two records are interpolated at ticks minus prevRecord's time.
			currentRecord.copyFrom(prevRecord);
		}
		else if(ticks.value > nextRecord.ticksFromStart100)
		{
			currentRecord.copyFrom(nextRecord);
		}
		else // we are in between prevRecord and nextRecord
		{
			FixTypes.interpolateRecord(prevRecord,
									   nextRecord,
									   currentRecord,
									   ticks.value - prevRecord.ticksFromStart100);
		}
		
		// The braking ratio is taken from prevRecord, not from the interpolated record, and is
		// scaled against maxBrakePressure.
		int braking100 = Globals.getFixes().getBrakingRatio100(prevRecord, maxBrakePressure);		
		// update dashboard with the interpolated current snapshot
		this.dashboard.updateFromRecord(currentRecord,
										ticks.value,
										Globals.getVehicles().getGearFromOBD(this.currentLapTime.vehicleIndex, currentRecord.obdFix, currentRecord.gpsFix.gpsSpeed10),
										Defines.cachedSnapshotModel() ? (int) GpsTestConstants.sampleStepG : braking100);
		
		// process closest POI
		if(this.showPois &&
   			this.poiCount > 0)
		{
			// Nearest POI by absolute time difference. Starting minTicks at lapTime100 means a POI
			// further away than one lap time is never chosen, and <= lets later slots win ties.
			long minTicks = this.currentLapTime.lapTime100;
			int minIndex = this.poiCount;
	
			for(int i = 0; i < this.poiCount; ++i)
			{
				long dif = ticks.value - this.currentLapPois.ticks[i];
				if(dif < 0) dif = -dif;
				
				if(dif <= minTicks)
				{
					minTicks = dif;
					minIndex = i;
				}
			}
			
			// if we find it, we display it
			if(minIndex < this.poiCount)
			{
				// Speech and image are fetched once per change of nearest POI, while the dashboard
				// still receives that POI's time every frame.
				if(this.lastPoiIndex != this.currentLapPois.poiIndexes[minIndex])
				{
					this.lastPoiIndex = this.currentLapPois.poiIndexes[minIndex];
					
					poiSpeech = Globals.getPOIs().getSpeakingDescription(this.currentLapPois.poiIndexes[minIndex]);
					
					triggerType.value = 0; 
					Globals.getPOIs().getTriggerType(this.lastPoiIndex, triggerType, null);
					poiTriggerImage = POIs.getTriggerTypeMapImageName(triggerType.value, false);
				}
				this.dashboard.updateTextValues(this.currentLapPois.ticks[minIndex],
												this.poiSpeech,
												this.poiTriggerImage);
			}
		}
		
		if(this.showPois && 
				this.minMaxSpeeds != null &&
				this.minMaxSpeeds.length > 0)
		{
			// move forward to the current lap
			while((this.speedIndex + 1 < this.minMaxSpeeds.length) &&
					  this.minMaxSpeeds[this.speedIndex].lapIndex < this.currentLap)
			{
				// The walks expect minMaxSpeeds to be grouped by ascending lapIndex; speedIndex
				// first moves to the block for the current lap.
				this.speedIndex++;
			}
			
			// move back to the current lap
			while((this.speedIndex > 0) && 
   					this.minMaxSpeeds[this.speedIndex].lapIndex > this.currentLap)
			{
				speedIndex--;
			}
			
			long minDiff;
			// if speeds were found for this lap
			if(this.minMaxSpeeds[this.speedIndex].lapIndex == this.currentLap)
			{
				// Within the lap, the cursor then moves to whichever neighbour is nearer in time
				// to the frame, stopping at the first step that is not closer. Example: markers at
				// 1000, 4000 and 8000 with the cursor on 1000 and the frame at 5000: 4000 (diff
				// 1000) beats 1000 (diff 4000), but 8000 (diff 3000) does not, so 4000 is shown.
				minDiff = this.minMaxSpeeds[this.speedIndex].ticks - ticks.value;
				
				// move to the nearest one in time to the current frame time
				while(speedIndex + 1 < this.minMaxSpeeds.length &&
					this.minMaxSpeeds[this.speedIndex + 1].lapIndex == this.currentLap)
				{
					long diff = this.minMaxSpeeds[this.speedIndex + 1].ticks - ticks.value;
					
					if( Math.abs(diff) < Math.abs(minDiff) )
					{
						minDiff = diff;
						speedIndex++;
					}
					else
						break;
				}
				
				while(speedIndex > 0 &&
					this.minMaxSpeeds[this.speedIndex - 1].lapIndex == this.currentLap)
				{
					long diff = this.minMaxSpeeds[this.speedIndex - 1].ticks - ticks.value;
					
					if( Math.abs(diff) < Math.abs(minDiff))
					{
						minDiff = diff;
						this.speedIndex--;
					}
					else
						break;
				}
				
				// display
				this.dashboard.updateIntValues(this.minMaxSpeeds[this.speedIndex].ticks,
				this.minMaxSpeeds[this.speedIndex].speed10,
				this.minMaxSpeeds[this.speedIndex].minMaxType);
			}
			else
				// invalidate display by showing a tick count too big to be played
				this.dashboard.updateIntValues(0x80000000L, 0, 0);
		}
		
		// Picture-in-picture runs only outside full screen and only when there are sources besides
		// the main one.
		if(!this.fullScreen && this.sources.size() > 1)
		{
			// switch pictures in
			if(Tracing.isClassEnabled(10))
			{
				Tracing.TRACE(10, Log.INFO, 
					"processing picture in pictures for ticksOfFrame " + ticks);
			}
			
			for(int i = 1; i < this.sources.size(); ++i)
			{
				// deal with one source after the other
				VideoSource src = (VideoSource)this.sources.get(i);
				if(Tracing.isClassEnabled(10))
				{
					Tracing.TRACE(10, Log.VERBOSE, 
						"processing source #" + i + " with key: " + src.title);
				}
				if(src.isValid())
				{
					// These defaults stand when the source currently has no sample buffer.
					out_long pipTicks = new out_long(0x80000000L);
					this.pipLapIndex.value = 0xFFFF;
					
					if(src.sampleBuffer())
					{
						src.getLapAndTicksForFrameTime(pipLapIndex, pipTicks, src.sampleBufferTime());
					}
					if(Tracing.isClassEnabled(10))
					{
						Tracing.TRACE(10, Log.INFO,
								          "current samples pictureInPictureTicks: " + pipTicks.value);
						Tracing.TRACE(10, Log.INFO,
				          "current lap = " + this.currentLap + " lap of pictureInPicture: " + pipLapIndex.value);
					}
					
					// move forward in the source to the current master frame position
					while(src.sampleBuffer() &&
  						Timer.isValidTime(pipTicks.value) &&
  						(this.pipLapIndex.value < this.currentLap ||
    					 (this.pipLapIndex.value == this.currentLap && pipTicks.value < ticks.value)
    					 	 ))
  					{
						// Each source is only read forward, one sample at a time, until it reaches
						// the master's lap and ticks. When samples run out, lap and ticks are
						// reset and the loop ends because sampleBuffer fails.
						src.nextSampleBuffer();
						if(src.sampleBuffer())
						{
							src.getLapAndTicksForFrameTime(pipLapIndex, pipTicks, src.sampleBufferTime());
							if(Tracing.isClassEnabled(10))
							{
									Tracing.TRACE(10, 
											Log.INFO, 
											"pulled next sample for ticks " + pipTicks);
							}
						}
						else
						{
							pipTicks.value = 0x80000000L;
							this.pipLapIndex.value = 0xFFFF;
							if(Tracing.isClassEnabled(10))
							{
									Tracing.TRACE(10, 
										Log.INFO,
										"last sample read...");
							}
						}
  					}
					
					// A thumbnail is handed over only when the sample lies in the current lap and
					// updateStringValue returns true for its ticks and title.
					if(src.sampleBuffer() &&
   						this.pipLapIndex.value == this.currentLap &&
   						this.dashboard.updateStringValue(pipTicks.value, src.title) == true)
   					{
						Bitmap bitmap = src.getBitmap();
	   					if(Tracing.isClassEnabled(10))
	    				{
	   						Tracing.TRACE(10,
	 								    Log.INFO,
	 								    "setting thumbnail " + bitmap + " for pictureInPictureTicks = " + pipTicks.value);
	    				}
	   					
	   					if(bitmap != null)
	   					{
	   						this.dashboard.updateBitmap(bitmap,
	   								pipTicks.value,
	   								this.pipLapIndex.value,
	   								0,
	   								src.titleOfSampleForLapTime100(this.currentLapTime.lapTime100),
	   								src.title);
	   					}
   					}
				}
				else if(Tracing.isClassEnabled(10))
				{
					Tracing.TRACE(10, 
								Log.INFO,
								"skipping source " + ((src.isValid()) ? "currently" : "permanently"));
				}
				if(Tracing.isClassEnabled(10))
				{
						Tracing.TRACE(10, 
								Log.DEBUG, 
								"processing source finished...");
				}
			}
		}
	}
	
	/**
	 * Per-lap POI list: ticks in ascending order, with poiIndexes in matching slots. Both arrays
	 * have poiCount entries, and unfilled slots hold Long.MAX_VALUE and 0xFFFF.
	 */
	private static class PoiLapTimes
	{
		long[]		ticks;
		int[]		poiIndexes;
	}
}
