/*
 * Shows the details of one stored lap, chosen by the "lapIndex" intent extra, as a sectioned
 * table. Which sections appear depends on whether the lap has videos, recorded data and a
 * triggered recording type. onCreate loads the lap and installs an anonymous TableView adapter
 * whose callbacks turn each section number into a SectionType through buildSections, fill rows
 * from text cached by computeLapStats, and start pickers and editors whose results return through
 * onActivityResult under request codes 1 to 7. Every edit goes to the shared Globals.getLaps()
 * store; lapTimeData is then read again and the list is notified. Menu items and footer buttons
 * call the public action methods for notes, videos, export, references, challenges and deletion.
 */
package com.obrivik.laptimer.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.BackgroundLayerActivity;
import com.obrivik.gpslibrary.activities.PermissionRequestingActivity;
import com.obrivik.gpslibrary.model.ClientServer;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.GPSRecordType;
import com.obrivik.gpslibrary.model.ImportExport;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.model.OpenWeatherMap;
import com.obrivik.gpslibrary.model.PositionSets;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.gpslibrary.primitives.out_short;
import com.obrivik.gpslibrary.utility.Sound;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.gpsrecording.GPSRecordingActivity;
import com.obrivik.laptimer.activities.picker.LongValueEditActivity;
import com.obrivik.laptimer.activities.selection.SelectedIndexes;
import com.obrivik.laptimer.activities.selection.TagsSelectionActivity;
import com.obrivik.laptimer.activities.selection.TrackSelectionActivity;
import com.obrivik.laptimer.activities.selection.VehicleSelectionActivity;
import com.obrivik.laptimer.media.AssetBrowserItem;
import com.obrivik.laptimer.views.HeightFittingImageView;
import com.obrivik.laptimer.views.MapGadget;
import com.obrivik.laptimer.views.TableButtonGroup;
import com.obrivik.laptimer.views.cells.LabeledCell;
import com.obrivik.laptimer.views.cells.LapListCell;
import com.obrivik.tripmaster.R;

import java.util.Locale;

import unnamed.AddOnsManager;
import unnamed.DiagramBitmapRenderer;
import unnamed.DrawingUtils;
import unnamed.GoogleEarthHelpers;
import unnamed.IndexPath;
import unnamed.InputDialogFragment;
import unnamed.KpIndexService;
import unnamed.LapTimerMediaManager;
import unnamed.LapTrackRenderer;
import unnamed.MainThreadUtils;
import unnamed.MultiCamMaster;
import unnamed.SocialIntegration;
import unnamed.TableView;
import unnamed.UrlUtils2;

/**
 * an activity showing detailed information about a lap time.
 */
public class LapDetailsActivity extends BackgroundLayerActivity {
    /**
     * The order of these constants is the order in which buildSections places them.
     * getSectionCount starts from values().length, which is 7, and subtracts the sections that are
     * absent. A new constant must therefore be handled in buildSections, getSectionCount and every
     * adapter switch.
     */
    enum SectionType {
        kEvent_Section,
        kVideo_Section,
        kDataRecording_Section,
        kResults_Section,
        kSpeeds_Section,
        kTrackInfo_Section,
        kRegularity_Section
    }

    /**
     * Builds the list of sections that are present, in display order, in an array sized for all
     * seven constants; slots after the last present section stay null. For example, a lap with
     * data, no videos and no triggered recording gives Event, Data Recording, Results, Speeds and
     * Track Info. That is five entries, the same as getSectionCount's 7 − 1 − 1.
     */
    private SectionType[] buildSections(){
        final SectionType[] sections = new SectionType[SectionType.values().length];
        int s = 0;
        sections[s++] = SectionType.kEvent_Section;
        if (hasVideos){
            sections[s++] = SectionType.kVideo_Section;
        }
        if (hasData){
            sections[s++] = SectionType.kDataRecording_Section;
        }
        sections[s++] = SectionType.kResults_Section;
        // Speeds and Track Info always go with the data recording section, which is why
        // getSectionCount subtracts 3 when hasData is false.
        if (hasData){
            sections[s++] = SectionType.kSpeeds_Section;
            sections[s++] = SectionType.kTrackInfo_Section;
        }
        if (isTriggeredRecording){
            sections[s++] = SectionType.kRegularity_Section;
        }
        return sections;
    }

    /**
     * The array is rebuilt on every call, so the mapping always follows the current hasVideos,
     * hasData and isTriggeredRecording flags. Callers must pass a section below getSectionCount(),
     * because higher slots hold null and every switch over the result would fail on it.
     */
    private SectionType sectionAt(int section){
        return buildSections()[section];
    }

    // member variables
    private int                     lapIndex;
    /**
     * Set from lapTimeData.hasNote() by loadLap and reloadLapData. Its only use is to add the
     * ninth Note row to the Event section in getRowCount.
     */
    private boolean                 isLapComplete;
    /**
     * Whether the lap has at least one linked video; it adds the Video section and is refreshed by
     * reloadLapData after videos are added, unlinked or reverted.
     */
    private boolean                 hasVideos;
    /**
     * Copied from lapTimeData.hasData. It gates the Data Recording, Speeds and Track Info
     * sections, the data footer, and the statistics block of computeLapStats.
     */
    private boolean                 hasData;
    /**
     * Set only in loadLap from the recording type. It adds the Regularity section and makes
     * computeLapStats fill the sector arrays.
     */
    private boolean                 isTriggeredRecording;

    /**
     * Display strings built by computeLapStats when the lap has data and read unchanged by the
     * Speeds and Track Info rows. They keep their old values if a later computation skips the data
     * block.
     */
    private String                  altitudeText;
    private String                  maxSpeedText;
    private String                  averageSpeedText;
    private String                  lengthText;
    /**
     * A null value means the Kp lookup for the Environment row has not started. loadLap resets it
     * to null; getRowView sets "Loading..." while the request runs, and the callback replaces that
     * with a level name or "-".
     */
    private String                  environmentText;

    /**
     * Each array has one slot per sector, filled by computeLapStats for the first sectorCount
     * entries. Since sectorCount is numIntermediates + 1, a lap fits only when it has at most
     * eight intermediates.
     */
    private long[]                  sectorPenaltyTimes = new long[9];
    private int[]                   sectorSpeeds = new int[9];
    private int                     sectorCount;
    /**
     * mapDrawable caches the rendered preview. mapUnavailable remembers that rendering returned no
     * bitmap, so the Preview row does not try again on every bind until refreshMapBitmap(true)
     * forces it.
     */
    private BitmapDrawable          mapDrawable;
    private boolean                 mapUnavailable;

    /**
     * Footers are inflated lazily on the first getSectionFooterView call for their section and
     * then reused. Only the visibility of their buttons is updated on later calls.
     */
    private TableButtonGroup        dataFooter;
    private TableButtonGroup        eventFooter;
    private TableButtonGroup        videoFooter;

    /**
     * Snapshot of the lap record from Globals.getLaps(). Every path that changes the lap through
     * the store reads it again before refreshing, so rows show current values.
     */
    private Laps.LapTimeType        lapTimeData;

    /**
     * Fills the Speeds and Track Info texts from the recorded fixes when hasData is true. For
     * triggered recordings it also fills the per-sector penalty and speed arrays. Callers refresh
     * the list afterwards; this method does not touch any view.
     */
    private void computeLapStats() {
        if (this.hasData) {
            GPSCoordinateType startCoordinate = new GPSCoordinateType();
            GPSCoordinateType endCoordinate = new GPSCoordinateType();
            out_int minAlt = new out_int();
            out_int maxAlt = new out_int();
            out_long lapDistance = new out_long();
            out_int maxSpeed = new out_int();
            out_long recSeconds = new out_long();
            out_long recMillounds = new out_long();
            out_short numSatellites = new out_short();
            out_short filterMode = new out_short();
            out_int valueMask = new out_int();
            out_long numRecords = new out_long();
            // The aggregation call fills all of the out-parameters. This method reads only the
            // altitude range, the lap distance and the maximum speed; the other outputs are
            // created only to satisfy the signature.
            Globals.getFixes().getAdjustedRecordsAggregation(this.lapIndex, startCoordinate, endCoordinate, minAlt, maxAlt, lapDistance, maxSpeed, Globals.getLaps()
                    .getLapTimeTime(this.lapIndex), recSeconds, recMillounds, numSatellites, filterMode, valueMask, numRecords);
            this.altitudeText = Units.heightToString(minAlt.value, true) + " " + StringUtils.LOCSTR(R.string.ls_kFromTo) + " " + Units.heightToString(maxAlt.value, true);
            this.maxSpeedText = Units.SpeedToStr((short) maxSpeed.value, false, true);

            long normalizedDistance = lapDistance.value;
            // For recording type 2 the measured distance is replaced by the track's standard
            // distance from standardTrackDistance10. The average speed and the length deviation
            // below are then computed against that standard distance.
            if (Globals.getLaps().getLapTime(this.lapIndex).lapRecordingType == 2) {
                normalizedDistance = Globals.getLaps().standardTrackDistance10(Globals.getLaps()
                        .getTrackLapTime(this.lapIndex), lapDistance.value);
            }
            int avgSpeed = FixTypes.calcSpeedForDistanceAndTime(normalizedDistance, Globals.getLaps()
                    .getLapTimeTime(this.lapIndex));
            // When the normalized distance is 0, the value 65535 is passed to SpeedToStr in place
            // of the computed average.
            this.averageSpeedText = Units.SpeedToStr((normalizedDistance == 0) ? 65535 : avgSpeed, false, true);
            // In lap mode 2 the length is shown as measured, with the last SpeedToStr-style flag
            // false and no deviation percentage.
            if (Defines.lapMode == 2) {
                this.lengthText = Units.DistanceToStrKmMi(lapDistance.value, true, false);
            } else if (normalizedDistance != lapDistance.value) {
                this.lengthText = String.format(Locale.getDefault(), "%s (%+.1f%%)", Units.DistanceToStrKmMi(lapDistance.value, true,
                        true), lapDistance.value * 100.0D / normalizedDistance - 100.0D);
                this.averageSpeedText += " @ " + Units.DistanceToStrKmMi(normalizedDistance, true, true);
            } else {
                this.lengthText = Units.DistanceToStrKmMi(lapDistance.value, true, true);
            }
        }
        if (this.isTriggeredRecording) {
            // A lap with n intermediate times has n + 1 sectors, and this count also bounds the
            // Penalty sum and the sector rows.
            this.sectorCount = this.lapTimeData.intermediateTimes.numIntermediates + 1;
            // Sector numbers passed to the store are 1-based, while the arrays are indexed from 0,
            // hence the sector2 − 1 writes.
            for (short sector2 = 1; sector2 <= this.sectorCount; ++sector2) {
                final long sectorDist = Globals.getLaps().getLapSectorDistance(this.lapIndex, sector2);
                final long sectorTime = Globals.getLaps().getLapSectorTime(this.lapIndex, sector2);
                // The ideal sector time is the sector distance driven at the preferred regularity
                // speed. The stored penalty is actual minus ideal, so a sector time of 6000
                // against an ideal of 5800 gives +200, and a faster sector gives a negative value.
                final long regularityTime = FixTypes.calcTimeForDistanceAndSpeed(sectorDist, Globals.getPrefs().regularitySpeed);
                this.sectorPenaltyTimes[sector2 - 1] = sectorTime;
                this.sectorPenaltyTimes[sector2 - 1] -= regularityTime;
                this.sectorSpeeds[sector2 - 1] = FixTypes.calcSpeedForDistanceAndTime(sectorDist, sectorTime);
            }
        }
    }

    /**
     * Reads the lap at index and derives all display flags and cached texts from it. It returns
     * false and leaves the flags untouched when the store has no lap at that index.
     * environmentText is cleared first so the Kp lookup runs again for the new lap.
     */
    private boolean loadLap(int index){
        lapIndex = index;
        environmentText = null;
        lapTimeData = Globals.getLaps().getLapTime(lapIndex);
        if (lapTimeData != null){
            isTriggeredRecording = Laps.isTriggeredLapRecording(lapTimeData.lapRecordingType);
            hasData = lapTimeData.hasData;
            hasVideos = (Globals.getLaps().getNumVideos(lapIndex, null) > 0);
            computeLapStats();
            isLapComplete = lapTimeData.hasNote();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Renders the Preview image when forced, or when there is no cached drawable and no earlier
     * failure. When forced, it also notifies the list. getRowView calls it with false, so binding
     * a row never triggers another list refresh.
     */
    public void refreshMapBitmap(boolean updateNeeded) {
        if (updateNeeded || ( mapDrawable == null && !mapUnavailable )) {
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The bitmap is square, with a side two thirds of the larger screen dimension. A 1920
            // × 1080 display gives 1920 × 2 / 3 = 1280 pixels.
            final int mapSize = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels) * 2 / 3;
            Bitmap mapBitmap = null;
            // Tracks referenced by position get a drawn track outline from LapTrackRenderer; all
            // other laps get a speed diagram from DiagramBitmapRenderer.
            if (Globals.getLaps().isReferenceByPositionTrack(Globals.getLaps().getTrackLapTime(lapIndex))) {
                final float defaultIntensity = MapGadget.defaultIntensity;
                final LapTrackRenderer renderer = new LapTrackRenderer(lapIndex, Globals.getLaps().getTrackLapTime(lapIndex));
                final int foregroundColor = this.getResources().getColor(R.color.CellValue);
                // Brightness of the cell value color as a value from 0 to 1. The three channels
                // are averaged in integer arithmetic before the division by 255.0f, so white (255,
                // 255, 255) gives 765 / 3 / 255 = 1.0.
                final float normedIntensity = (Color.red(foregroundColor) + Color.green(foregroundColor) + Color.blue(foregroundColor)) / 3 / 255.0f;
                mapBitmap = renderer.renderBitmap(mapSize, true, 0, normedIntensity, DrawingUtils.dpToPx(2.0f), true, this);
            }
            else {
                final DiagramBitmapRenderer renderer = new DiagramBitmapRenderer(lapIndex);
                // The diagram plots engine speed when the lap has that data and GPS speed
                // otherwise.
                mapBitmap = renderer.renderDiagram(mapSize, mapSize, lapTimeData.hasOBD ? FixTypes.GPSRecordDataType.GPSRecordDataOBDSpeed : FixTypes.GPSRecordDataType.GPSRecordDataGPSSpeed, this);
            }

            // A null bitmap marks the map as unavailable. This stops later non-forced calls from
            // retrying, even though onResume clears mapDrawable.
            if (mapBitmap != null){
                mapUnavailable = false;
                mapDrawable = new BitmapDrawable(getResources(), mapBitmap);
            } else {
                mapUnavailable = true;
            }
        }

        if (updateNeeded){
            refreshList();
        }
    }

    // cache for the sensor description of the last requested lap
    private static int cachedSensorIndex = 65535;
    /**
     * Static one-entry cache shared by all instances, keyed by cachedSensorIndex. Repeated binds
     * of the GPS Sensor row for the same lap skip the store query and the formatting.
     */
    private static String cachedSensorDescription = null;

    /**
     * Builds the "sensor, rate" text for a lap and caches it until another lap index is asked for.
     * The rate is stored in tenths and split into whole and tenth digits: 105 becomes 10 and 5.
     */
    public static String describeGpsSensor(int laptime_index) {
        if (cachedSensorDescription == null || laptime_index != LapDetailsActivity.cachedSensorIndex) {
            String s = null;
            LapDetailsActivity.cachedSensorIndex = laptime_index;
            final out_int sensorType = new out_int(0);
            final out_int sensorRate = new out_int(0);
            Globals.getFixes().getSensorTypeAndUpdateRate(LapDetailsActivity.cachedSensorIndex, sensorType, sensorRate);
            // Sensor types 0 to 2 share the "Internal" label. Any type not listed leaves s null,
            // and the rate-only format is used.
            switch (sensorType.value) {
                case 0:
                case 1:
                case 2: {
                    s = StringUtils.LOCSTR("Internal");
                    break;
                }
                case 3: {
                    s = StringUtils.LOCSTR("External");
                    break;
                }
                case 4: {
                    s = StringUtils.LOCSTR("Interpolated");
                    break;
                }
            }
            if (s != null) {
                LapDetailsActivity.cachedSensorDescription = String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string
                        .ls_______hu__hu_Hz), s, sensorRate.value / 10, sensorRate.value % 10);
            } else {
                LapDetailsActivity.cachedSensorDescription = String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string
                        .ls__hu__hu_Hz), sensorRate.value / 10, sensorRate.value % 10);
            }
        }
        return LapDetailsActivity.cachedSensorDescription;
    }

    /**
     * Returns the record count followed by the data sources in parentheses. GNSS always appears;
     * acceleration type 1, engine data and tire data add their localized names. An example is
     * "1234 (GNSS, Engine)".
     */
    private String fixSummary() {
        final long numFixes = Globals.getFixes().getNumRecords(lapIndex);
        final int accelerationType = Globals.getFixes().getAccelerationType(lapIndex);
        StringBuilder builder = new StringBuilder();
        builder.append(numFixes);
        builder.append(" (");
        builder.append(StringUtils.LOCSTR("GNSS"));
        if (accelerationType == 1){
            builder.append(", ");
            builder.append(StringUtils.LOCSTR(R.string.ls_Acceleration));
        }
        if (lapTimeData.hasOBD){
            builder.append(", ");
            builder.append(StringUtils.LOCSTR(R.string.ls_Engine));
        }
        if (lapTimeData.hasTPMS){
            builder.append(", ");
            builder.append(StringUtils.LOCSTR(R.string.ls_Tires));
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * Stores this lap as the gap reference in the preferences and shows confirmation dialog 9472.
     * invalidateOptionsMenu makes onPrepareOptionsMenu run again, and it hides the reference item
     * for the lap that is now the reference.
     */
    public void makeReference(View addReferenceButton) {
        Globals.getPrefs().setGPSGapReferenceLap(lapIndex);
        this.invalidateOptionsMenu();
        Dialog.show(9472);
    }

    /**
     * Asks for confirmation and deletes the lap only on button 0. Its video files go onto the
     * deletion queue; after a 500 ms delay on the main thread the queue is processed, and the
     * activity finishes in the completion handler whether or not that succeeded.
     */
    public void deleteLap(View deleteButton) {
        Dialog.show(1300, new Dialog.DialogResultListener() {
            @Override
            public void onSelection(int buttonResult) {
                if (buttonResult == 0) {
                    Globals.getLaps().deleteLapTime(lapIndex, AssetBrowserItem.getDeletionQueue());
                    MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
                        @Override
                        public void execute() {
                            AssetBrowserItem.processVideoFileDeletions(LapDetailsActivity.this, new AssetBrowserItem.ProcessCompletionHandler() {
                                @Override
                                public void onComplete(boolean successful) {
                                    LapDetailsActivity.this.finish();
                                }
                            });
                        }
                    }, 500L);
                }
            }
        });
    }

    public void makeChallenge(View challengeButton) {
        final Intent intent = new Intent(this, SubmitChallengeActivity.class);
        intent.putExtra("lapIndex", this.lapIndex);
        startActivity(intent);
    }

    public void openFixes(View fixesButton) {
        final Intent intent = new Intent(this, PositionListActivity.class);
        intent.putExtra("lapIndex", this.lapIndex);
        startActivity(intent);
    }

    /**
     * Requests the storage write permission and opens the KML export for this lap with the given
     * shape type. Any result except NotGranted continues.
     */
    public void exportKmlWithPermission(final String shapeType, View exportButton) {
        this.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", new PermissionRequestingActivity.PermissionResultListener() {
            @Override
            public void onPermissionResult(PermissionRequestingActivity.PermissionResult result) {
                if (result != PermissionRequestingActivity.PermissionResult.NotGranted) {
                    GoogleEarthHelpers.openKMLForLapIndex(lapIndex, shapeType, LapDetailsActivity.this);
                }
            }
        });
    }

    /**
     * Opens the KML export with no shape type.
     */
    public void openKML(View exportButton) {
        this.exportKmlWithPermission(null, exportButton);
    }

    /**
     * Request code 7 makes onActivityResult refresh the list when the overlay screen returns
     * RESULT_OK.
     */
    public void exportVideo(View exportButton) {
        final Intent intent = new Intent(this, VideoOverlayActivity.class);
        intent.putExtra("lapIndex", this.lapIndex);
        this.startActivityForResult(intent, 7);
    }

    /**
     * Unlike deleteLap, the confirming button here is 1. After the revert, the queued file
     * deletions run after 500 ms and the list is redrawn at the same time, without waiting for a
     * completion callback.
     */
    public void revertVideo(View revertButton) {
        Dialog.show(9311, new Dialog.DialogResultListener() {
            @Override
            public void onSelection(int buttonResult) {
                if (buttonResult == 1) {
                    Globals.getLaps().revertToRawVideo(lapIndex, AssetBrowserItem.getDeletionQueue());
                    MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
                        @Override
                        public void execute() {
                            AssetBrowserItem.processVideoFileDeletions(LapDetailsActivity.this, null);
                            refreshList();
                        }
                    }, 500L);
                }
            }
        });
    }

    /**
     * With the add-on product available the whole video session of the lap is played. Otherwise
     * only the master video URL, resolved to a local URL, is played.
     */
    public void playVideo(View playButton) {
        if ( AddOnsManager.isProductAvailable(Defines.temperatureAlertThreshold) ){
            LapTimerMediaManager.getInstance(this).playVideoSession(lapIndex, LapDetailsActivity.this);
        } else {
            String videoUrl = UrlUtils2.resolveLocalUrl(Globals.getLaps().getVideoFields(lapIndex, null, null));
            LapTimerMediaManager.getInstance(this).playVideo(videoUrl, LapDetailsActivity.this);
        }
    }

    /**
     * Opens VideoDetailsActivity for a linked video URL. The method returns quietly when the URL
     * is null or cannot be resolved locally. A resolved URL that has an authority is replaced by
     * that authority, and the normalized result goes out as the "url" extra.
     */
    public void openVideoDetails(View videoView, String linkedUrl) {
        //  if there is no linked url return
        if( linkedUrl == null ) {
            return;
        }
        if( Tracing.isClassEnabled( 33 ) ) {
            Tracing.TRACE(33, 4, "LapDetailsActivity::videoDetailsForUrl ("+linkedUrl+")");
        }
        //  resolve local url
        String videoUrl = UrlUtils2.resolveLocalUrl( linkedUrl );
        if( Tracing.isClassEnabled( 33 ) ) {
            Tracing.TRACE(33, 4, "videoUrl: "+videoUrl);
        }
        //  if not available return
        if( videoUrl == null ) {
            return;
        }
        //  if the url has an authority
        if( UrlUtils2.getAuthority(videoUrl) != null ) {
            //  replace the videoUrl with the authority
            videoUrl = UrlUtils2.getAuthority(videoUrl);
        }
        if( Tracing.isClassEnabled( 33 ) ) {
            Tracing.TRACE(33, 4, "videoUrl added to intent: "+videoUrl);
        }
        //  create and initialize the activity
        Intent intent = new Intent( this, VideoDetailsActivity.class );
        intent.putExtra("url", UrlUtils2.normalizeUrl( videoUrl ) );
        //  launch this activity
        startActivity(intent);
    }

    /**
     * Passes ImportExport.allFlags, so the export screen offers every format for this lap.
     */
    public void exportLap(View exportButton) {
        final Intent intent = new Intent(this, ExportActivity.class);
        final int formatsAllowed = ImportExport.allFlags;
        intent.putExtra("lapIndex", this.lapIndex);
        intent.putExtra("formatsAllowed", formatsAllowed);
        this.startActivity(intent);
    }

    /**
     * Only laps that have recorded data and a triggered recording type can be sent; any other lap
     * shows dialog 9350. After sending, dialog 9351 is shown.
     */
    public void sendAfterTheFact(View afterTheFactButton) {
        if (!this.lapTimeData.hasData || !Laps.isTriggeredLapRecording(this.lapTimeData.lapRecordingType)) {
            Dialog.show(9350);
            return;
        }
        final int trackIndex = Globals.getLaps().getTrackLapTime(this.lapIndex);
        final long overallDistance = Globals.getFixes().getOverallDistance(this.lapIndex);
        // The third argument adds the lap time, in hundredths, as whole seconds to the start
        // timestamp. A lap time of 9234 adds 92 seconds, because the integer division drops the
        // .34.
        Globals.getClientServer().sendTimeLappedAfterTheFact(trackIndex, this.lapTimeData.vehicleIndex, this.lapTimeData.dateAndTimeInSeconds + this.lapTimeData.lapTime100 / 100L, this.lapTimeData.lapTime100, overallDistance);
        Dialog.show(9351);
    }

    /**
     * Social channel 1; the footer shows this button only when isChannelAvailable(1) is true.
     */
    public void twitterStatus(View twitterButton) {
        SocialIntegration.presentPostForLap(this.lapIndex, 1);
    }

    /**
     * Social channel 0, which matches the isChannelAvailable(0) check that controls this footer
     * button.
     */
    public void facebookStatus(View statusButton) {
        SocialIntegration.presentPostForLap(this.lapIndex, 0);
    }

    /**
     * Social channel 2, which matches the isChannelAvailable(2) check in the event footer.
     */
    public void sinaWeiboStatus(View weiboButton) {
        SocialIntegration.presentPostForLap(this.lapIndex, 2);
    }

    /**
     * Updates the note, video and data flags from the current lapTimeData and redraws both the
     * menu and the list. It does not read lapTimeData again, so callers do that first. It also
     * does not recompute statistics or isTriggeredRecording.
     */
    private void reloadLapData(boolean refreshMap) {
        if (this.lapTimeData != null) {
            this.isLapComplete = this.lapTimeData.hasNote();
            this.hasVideos = (Globals.getLaps().getNumVideos(this.lapIndex, null) > 0);
            this.hasData = this.lapTimeData.hasData;
            this.invalidateOptionsMenu();
            this.refreshList();
        }
    }

    /**
     * Looks the list up by the platform list id on every call instead of keeping a field.
     */
    private ListView getListView() {
        return (ListView) this.findViewById(android.R.id.list);
    }
    
    /**
     * Returns null before the content view or the adapter is set, so refreshList can safely run
     * early.
     */
    private TableView getListAdapter() {
        ListView listView = getListView();
        if (listView != null){
            return (TableView) listView.getAdapter();
        } else {
            return null;
        }
    }
    
    /**
     * Notifies the adapter so that section and row counts are queried again through the
     * flag-dependent callbacks.
     */
    private void refreshList(){
        final TableView adapter = getListAdapter();
        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getBannerResId() {
        // The banner is suppressed with 0 when Defines.isProductTwentyTwo is set.
        return Defines.isProductTwentyTwo ? 0 : super.getBannerResId();
    }

    @Override
    public void onStart() {
        super.onStart();
        final ActionBar bar = this.getSupportActionBar();
        if (bar != null) {
            // Lap numbers are shown 1-based: lapIndex 0 appears as "#1".
            bar.setTitle(StringUtils.LOCSTR(Defines.lapTitle) + " #" + String.valueOf(lapIndex + 1));
        }
    }

    /**
     * Reads the lap again and rebuilds the statistics every time the activity comes to the front,
     * so edits made in screens it started, such as the regularity editor or the recording view,
     * show up. mapDrawable is dropped so the Preview row renders again, unless mapUnavailable is
     * set.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Tracing.isClassEnabled(41)){
            Tracing.TRACE(41, 4, "LapDetailsActivity::onResume ()");
        }
        if (Defines.supportsSnapshots) {
            MultiCamMaster.getInstance(this).setConnectionMode(MultiCamMaster.ConnectionMode.SatellitesConnectionTryToConnect);
        }
        this.lapTimeData = Globals.getLaps().getLapTime(this.lapIndex);
        mapDrawable = null;
        this.computeLapStats();
        this.reloadLapData(false);
        this.refreshList();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Defines.supportsSnapshots) {
            MultiCamMaster.getInstance(this).setConnectionMode(MultiCamMaster.ConnectionMode.SatellitesConnectionDeferredCloseAll);
        }
        LapTimerMediaManager.getInstance(this).clearThumbnailCache();
    }
    
    /**
     * Editing the lap time through the recording screen, shown as the Results first row's action
     * and accessory, depends on this add-on check.
     */
    private boolean isEditingAllowed(){
        return AddOnsManager.isProductAvailable(Defines.rpmAlertThreshold);
    }

    /**
     * Passes no listener, so lapTimeData is not read again here; the table's Event rows read the
     * track name from the store by lapIndex.
     */
    public void changeTrack(int trackIndex){
        Globals.getLaps().changeTrackForSessionOrTrackday(lapIndex, trackIndex, null);
    }

    /**
     * When the store reports the change, lapTimeData is read again at lapIndex so that the Vehicle
     * row shows the new vehicle.
     */
    public void changeVehicle(int vehicleIndex){
        Globals.getLaps().changeVehicleForSessionOrTrackday(lapIndex, vehicleIndex, new Laps.ChangeSessionOrTrackdayListener() {
            @Override
            public void onChangeResult(int newLapIndex) {
                lapTimeData = Globals.getLaps().getLapTime(lapIndex);
            }
        });
    }

    /**
     * Applies a new tag bitmask. As with the vehicle, lapTimeData is read again when the store
     * reports the change; a mask of 0 clears all tags.
     */
    public void changeTags(int newTagMask){
        Globals.getLaps().changeTagsForSessionOrTrackday(lapIndex, newTagMask, new Laps.ChangeSessionOrTrackdayListener() {
            @Override
            public void onChangeResult(int newLapIndex) {
                lapTimeData = Globals.getLaps().getLapTime(lapIndex);
            }
        });
    }

    /**
     * Links the video to the lap under its normalized URL, then opens the sync screen with request
     * code 5. The screen receives both the linked URL and a display URL, which is the URL's
     * authority when it has one.
     */
    private void addVideo(String videoUrl, final int overlayType) {
        Globals.getLaps().addVideo(lapIndex, UrlUtils2.normalizeUrl(videoUrl), overlayType);
        final String videoUrlDisplayed = (UrlUtils2.hasAuthority(videoUrl)) ? UrlUtils2.getAuthority(videoUrl) : videoUrl;
        if( videoUrlDisplayed != null ) {
            //  create a new activity to sync the video
            Intent intent = new Intent( this, VideoSyncActivity.class );
            //  set the intent info
            intent.putExtra("lapIndex", lapIndex);
            intent.putExtra("videoUrlLinked", videoUrl);
            intent.putExtra("videoUrlDisplayed", videoUrlDisplayed );
            //  launch the activity
            startActivityForResult(intent, 5);
        }
    }

    /**
     * The value arrives in local units and is converted with speedFromLocalSpeed before it is
     * saved. 65535 is skipped. The sector penalties are recomputed because they depend on this
     * speed.
     */
    private void applyRegularitySpeed(int regularitySpeed){
        if (regularitySpeed != 65535){
            int speedInLocalUnit = Units.speedFromLocalSpeed(regularitySpeed);
            Globals.getPrefs().setRegularitySpeed(speedInLocalUnit);
            this.computeLapStats();
            this.refreshList();
        }
    }

    /**
     * Static fragment that holds no reference to the activity. When the note is confirmed it finds
     * the current activity through LapTimerApplication and writes the note only if that activity
     * is a LapDetailsActivity; otherwise it logs an error.
     */
    public static class NoteEditDialog extends InputDialogFragment {

        @Override
        public void onInputConfirmed(CharSequence newValue) {
            final Activity activity = LapTimerApplication.currentActivity();
            final LapDetailsActivity lapDetails = ( activity != null && activity instanceof LapDetailsActivity) ? (LapDetailsActivity) activity : null;
            if (lapDetails != null) {
                Globals.getLaps().changeLapTimeNote(lapDetails.lapIndex, newValue.toString());
                lapDetails.lapTimeData = Globals.getLaps().getLapTime(lapDetails.lapIndex);
                lapDetails.reloadLapData(true);
                lapDetails.refreshList();
            } else {
                Log.e("ERROR", "ChangeNoteTextFieldDialog created without activity set!");
            }
        }
    }

    /**
     * Opens a five-line text dialog seeded with the current note. The result is applied through
     * NoteEditDialog.onInputConfirmed.
     */
    public void changeNote(View addNoteButton) {
        NoteEditDialog editDialog = new NoteEditDialog();
        editDialog.configure("Edit Note", this.lapTimeData.note, null);
        editDialog.setNumTextLines(5);
        editDialog.show(getFragmentManager(), "TextEditNote");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                return super.onOptionsItemSelected(item);
            }
            case R.id.addnote_button: {
                // A missing note is replaced with an empty string before the dialog is configured,
                // so the editor starts with blank text.
                if (!lapTimeData.hasNote()) {
                    lapTimeData.note = "";
                }
                this.changeNote(item.getActionView());
                return true;
            }
            case R.id.addvideo_button: {
                final Intent intent = new Intent(this, VideoSelectionActivity.class);
                this.startActivityForResult(intent, 4);
                return true;
            }
            case R.id.challenge_button: {
                this.makeChallenge(item.getActionView());
                return true;
            }
            case R.id.export_button: {
                this.exportLap(item.getActionView());
                return true;
            }
            case R.id.reference_button: {
                this.makeReference(item.getActionView());
                return true;
            }
            case R.id.halloffame_button: {
                this.sendAfterTheFact(item.getActionView());
                return true;
            }
            case R.id.delete_button: {
                this.deleteLap(item.getActionView());
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Sets the visibility of each optional menu item from the current lap and preferences. It
        // runs again whenever invalidateOptionsMenu is called after makeReference or
        // reloadLapData.
        final boolean shouldShowMenu = super.onPrepareOptionsMenu(menu);
        final MenuItem referenceItem = menu.findItem(R.id.reference_button);
        // The reference item is offered only while this lap is not already the gap reference.
        if (Globals.getPrefs().gpsGapReferenceLap != this.lapIndex) {
            referenceItem.setVisible(true);
        } else {
            referenceItem.setVisible(false);
        }
        final MenuItem addNoteItem = menu.findItem(R.id.addnote_button);
        // The Add Note item is hidden once a note exists; the note is then edited or deleted
        // through its row.
        if (!this.lapTimeData.hasNote()) {
            addNoteItem.setVisible(true);
        } else {
            addNoteItem.setVisible(false);
        }
        final MenuItem addVideoItem = menu.findItem(R.id.addvideo_button);
        final out_int videoKind = new out_int(0);
        // Adding a video is offered when there are no videos, or when the existing videos are of a
        // kind other than 1.
        if (Globals.getLaps().getNumVideos(this.lapIndex, videoKind) > 0) {
            if (videoKind.value != 1) {
                addVideoItem.setVisible(true);
            } else {
                addVideoItem.setVisible(false);
            }
        } else {
            addVideoItem.setVisible(true);
        }
        final int lapTimeTrack = Globals.getLaps().getTrackLapTime(this.lapIndex);
        final int trackIndex = Globals.getLaps().getTrackIDForTrack(lapTimeTrack);
        final boolean isUsersLap = !Globals.getLaps().isOtherDriversLap(this.lapIndex);
        final MenuItem challengeItem = menu.findItem(R.id.challenge_button);

        // A challenge needs all of these: the user's own lap, recorded data, a triggered recording
        // type, the add-on product, a track other than the current group, a certificate for the
        // track, and an online client.
        if (    isUsersLap
             && this.lapTimeData.hasData
             && Laps.isTriggeredLapRecording(this.lapTimeData.lapRecordingType)
             && AddOnsManager.isProductAvailable(Defines.challengeCount)
             && trackIndex != PositionSets.currentGroupIndex
             && Globals.getLaps().getCertificateForTrack(lapTimeTrack) != 0
             && !ClientServer.isOffline()
           ) {
            challengeItem.setVisible(true);
        } else {
            challengeItem.setVisible(false);
        }
        final MenuItem halloffameItem = menu.findItem(R.id.halloffame_button);

        // Same as the challenge check, but without the data and add-on requirements, and lap mode
        // must not be 1. sendAfterTheFact checks the recorded data itself.
        if (    ( Defines.lapMode != 1 )
             && isUsersLap
             && Laps.isTriggeredLapRecording( lapTimeData.lapRecordingType )
             && trackIndex != PositionSets.currentGroupIndex
             && Globals.getLaps().getCertificateForTrack( lapTimeTrack ) != 0
             && !ClientServer.isOffline()
           ) {
            halloffameItem.setVisible( true );
        } else {
            halloffameItem.setVisible( false );
        }

        return shouldShowMenu;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.activity_lapdetails, menu);
        return true;
    }

    /**
     * Reads the lap index, loads the lap so that the flags exist before the adapter is created,
     * and installs the adapter that drives the whole table. When there are no extras at all,
     * lapIndex keeps its field default of 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = this.getIntent().getExtras();
        if (args != null) {
            // A missing "lapIndex" key in a non-null bundle gives 65535.
            this.lapIndex = args.getInt("lapIndex", 65535);
        }
        this.loadLap(lapIndex);
        this.setContentView(R.layout.activity_lapdetails);
        final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (toolbar != null) {
            this.setSupportActionBar(toolbar);
        }
        this.getSupportActionBar();
        TableView adapter = new TableView(this, getListView()){
            @Override
            public int getSectionCount() {
                int result = SectionType.values().length;
                if (!isTriggeredRecording){
                    result--;
                }
                if (!hasData){
                    result -= 3;
                }
                if (!hasVideos){
                    result--;
                }
                return result;
            }

            @Override
            public String getSectionTitle(int section) {
                String result = null;
                switch (sectionAt(section)){
                    case kEvent_Section:        result = "Event";   break;
                    case kVideo_Section:        result = "Video";   break;
                    case kDataRecording_Section:result = "Data Recording";    break;
                    case kResults_Section:      result = "Results"; break;
                    case kSpeeds_Section:       result = "Speeds";  break;
                    case kTrackInfo_Section:    result = "Track Info"; break;
                    case kRegularity_Section:   result = "Regularity"; break;
                }
                return StringUtils.LOCSTR(result);
            }

            @Override
            public int getRowCount(int section) {
                switch (sectionAt(section)){
                    // Eight fixed Event rows (Date to Tags), plus the Note row when isLapComplete
                    // is set.
                    case kEvent_Section: return 8 + ((isLapComplete) ? 1 : 0);
                    // One row per linked video plus a final Type row. With no videos the count is
                    // 0, although the section is present only when hasVideos is true.
                    case kVideo_Section: {
                        final out_int kind = new out_int(0);
                        int result = Globals.getLaps().getNumVideos(lapIndex, kind);
                        if (result > 0){
                            return ( kind.value == 1 ) ? result+1 : result+1;
                        }
                        break;
                    }
                    case kDataRecording_Section:
                        return 5;
                    // Without intermediates, only the Lap Time row. With n intermediates: Lap
                    // Time, n + 1 split rows and Virtual Best. Two intermediates give 1 + 1 + 1 +
                    // 2 = 5 rows.
                    case kResults_Section:
                        if ( lapTimeData != null && lapTimeData.intermediateTimes != null) {
                            return (1 + ((lapTimeData.intermediateTimes.numIntermediates > 0) ? (1 + 1 + lapTimeData.intermediateTimes.numIntermediates) : 0));
                        }
                        break;
                    case kSpeeds_Section:
                    case kTrackInfo_Section:
                        return 2;
                    case kRegularity_Section:
                        // Set Speed and Penalty, then one row per sector when intermediates exist.
                        // Two intermediates give 2 + 3 = 5 rows. Without intermediates no sector
                        // row is shown, even though sectorCount is 1.
                        return 2+((lapTimeData.intermediateTimes.numIntermediates > 0) ? lapTimeData.intermediateTimes.numIntermediates+1 : 0);
                }
                return 0;
            }

            @Override
            public View getRowView(IndexPath indexPath, View reusableView) {
                final int section = indexPath.getSection();
                final int row = indexPath.getRow();

                String title = null;
                String imageContext = null;
                long imageOffset = 0;
                Object value = null;
                int accessoryIcon = 0;
                LabeledCell.CellKind cellKind = LabeledCell.CellKind.LabeledCellValue;
                int trailingAccessoryId = 0;
                switch (sectionAt(section)){
                    case kEvent_Section: {
                        switch (row) {
                            case 0: {
                                title = "Date";
                                // The "%@" placeholders are converted to Java format specifiers
                                // before formatting the localized date and time.
                                value = String.format(Locale.ENGLISH, StringUtils.convertFormatSpecifiers("%@, %@"),
                                        StringUtils.dateStringLocalized(lapTimeData.dateAndTimeInSeconds, false, true),
                                        StringUtils.timeStringFromSeconds(lapTimeData.dateAndTimeInSeconds, false, false));
                                break;
                            }
                            case 1: {
                                title = "Lap Time";
                                value = StringUtils.ticksString(lapTimeData.lapTime100, true);
                                if (Globals.getPrefs().speechSoundOn) {
                                    accessoryIcon = R.drawable.listiconsound;
                                }
                                break;
                            }
                            case 2: {
                                title = "Recording";
                                value = StringUtils.LOCSTR(Laps.LapRecordingString(lapTimeData.lapRecordingType));
                                break;
                            }
                            case 3: {
                                title = Defines.sessionTitle;
                                value = StringUtils.LOCSTR(Globals.getLaps().getTracknameFromTrack(Globals.getLaps().getTrackLapTime(lapIndex)));
                                break;
                            }
                            case 4: {
                                title = "Vehicle";
                                value = Globals.getVehicles().getVehicleName(lapTimeData.vehicleIndex);
                                break;
                            }
                            case 5: {
                                title = "Weather";
                                if (lapTimeData.weatherCondition != 0) {
                                    // Ambient temperature is stored in tenths and divided by 10.0
                                    // after conversion to the local unit. A weatherCondition of 0
                                    // means no weather data and shows "-".
                                    value = String.format(Locale.ENGLISH, StringUtils.convertFormatSpecifiers("%.1f%@, %hu%@, %@%@"),
                                            Units.localTemperatureFromTemperature(lapTimeData.ambientTemperature10)/10.0,
                                            StringUtils.LOCSTR(Units.TemperatureUnitStr()),
                                            lapTimeData.relativeHumidity100,
                                            StringUtils.LOCSTR("%rH"),
                                            Units.AtmosphericPressureToStr(lapTimeData.ambientPressure1000, false),
                                            StringUtils.LOCSTR(Units.AtmosphericPressureUnitStr()));
                                    accessoryIcon = OpenWeatherMap.getWeatherIconResId(lapTimeData.weatherCondition, true, LapDetailsActivity.this);
                                } else {
                                    value = StringUtils.LOCSTR("-");
                                }
                                break;
                            }
                            case 6: {
                                title = "Lap";
                                out_int firstTrackdayLap = new out_int();
                                out_int lastTrackdayLap = new out_int();
                                final int numTrackdayLaps = Globals.getLaps().trackdayIndexes(lapIndex, firstTrackdayLap, lastTrackdayLap);
                                // The lap's position inside its trackday. With lapIndex 12, a
                                // first trackday lap of 10 and 5 laps, the row shows "#3/5".
                                value = "#"+(lapIndex-firstTrackdayLap.value+1)+"/"+numTrackdayLaps;
                                break;
                            }
                            case 7: {
                                title = "Tags";
                                // Non-zero tags are passed as the raw bitmask to a tags cell; a
                                // mask of 0 shows "None".
                                if (lapTimeData.tags != 0) {
                                    value = lapTimeData.tags;
                                    cellKind = LabeledCell.CellKind.LabeledCellTags;
                                } else {
                                    value = "None";
                                }
                                break;
                            }
                            case 8: {
                                title = "Note";
                                value = lapTimeData.note;
                                break;
                            }
                        }
                        break;
                    }

                    case kVideo_Section: {
                        // The labeled block lets each "break m" end the video row once its title
                        // is final. This skips the stored-name lookup for a single video and for
                        // the master row.
                        m: {
                            final out_int kind = new out_int(0);
                            int result = Globals.getLaps().getNumVideos(lapIndex, kind);
                            // Rows below the video count show a thumbnail: row 0 from the master
                            // video fields, other rows from the raw video at that row. Any later
                            // row is the Type row.
                            if (row < result){
                                out_long thumbnailOffset = new out_long();
                                if (row == 0){
                                    imageContext = Globals.getLaps().getVideoFields(lapIndex, thumbnailOffset, null);
                                    // When the stored thumbnail offset differs from 0xffffffffL
                                    // and is larger than the lap time, the thumbnail is taken at
                                    // offset minus lap time, so a stored 15000 with a lap time of
                                    // 9000 gives 6000. Otherwise the media manager's default
                                    // offset is used.
                                    if ((thumbnailOffset.value != 0xffffffffL) && (lapTimeData.lapTime100 < thumbnailOffset.value))
                                        imageOffset = thumbnailOffset.value - lapTimeData.lapTime100;
                                    else
                                        imageOffset = LapTimerMediaManager.getDefaultOffset();
                                } else {
                                    imageContext = Globals.getLaps().getRawVideoFields(lapIndex, row, thumbnailOffset);
                                    if ((thumbnailOffset.value != 0xffffffffL) && (lapTimeData.lapTime100 < thumbnailOffset.value))
                                        imageOffset = thumbnailOffset.value - lapTimeData.lapTime100;
                                    else
                                        imageOffset = LapTimerMediaManager.getDefaultOffset();
                                }
                                cellKind = LabeledCell.CellKind.LabeledCellImage;
                                value = LapDetailsActivity.this.getResources().getDrawable(R.drawable.waitvideo);
                                title = "Preview";
                                // A single video is titled "Preview". With several, row 0 is
                                // "Master" and the other rows use the stored video name, or
                                // "Picture in Picture", numbered by row when there are more than
                                // two videos.
                                if (result == 1){
                                    break m;
                                }
                                if (row == 0) {
                                    title = "Master";
                                    break m;
                                } else {
                                    String videoName = LapTimerMediaManager.getStoredVideoName(UrlUtils2.resolveLocalUrl(imageContext));
                                    if (videoName == null || videoName.length() <= 0){
                                        if (result > 2){
                                            title = String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls_Picture_in_Picture___hu), row);
                                        } else {
                                            title = "Picture in Picture";
                                        }
                                        break m;
                                    } else {
                                        title = videoName;
                                    }
                                }
                            } else {
                                // The final row describes the video kind: 1 is overlaid and 2 is
                                // raw, with the plural when there is more than one video.
                                title = "Type";
                                switch (kind.value){
                                    case 1: value = "Overlaid Video"; break;
                                    case 2: value = (result > 1) ? "Raw Videos" : "Raw Video"; break;
                                    default: value = "Unknown"; break;
                                }
                            }
                            break;
                        }
                        break;
                    }

                    case kDataRecording_Section: {
                        switch (row) {
                            case 0: {
                                title = "Preview";
                                // Renders the preview on first bind without refreshing the list; a
                                // failed render leaves value null.
                                LapDetailsActivity.this.refreshMapBitmap(false);
                                value = mapDrawable;
                                cellKind = LabeledCell.CellKind.LabeledCellImage;
                                break;
                            }
                            case 1: {
                                title = "GPS Sensor";
                                value = describeGpsSensor(lapIndex);
                                break;
                            }
                            case 2: {
                                title = "Fixes";
                                value = fixSummary();
                                break;
                            }
                            case 3: {
                                title = "Environment";
                                // The Kp lookup starts once per lap load and uses the time of the
                                // first recorded fix. The callback sets the level text and
                                // refreshes the table on the main thread. A lap without a first
                                // record shows "-" straight away.
                                if ( environmentText == null ) {
                                    final out_long timestamp = new out_long();
                                    final GPSRecordType tempRec = new GPSRecordType();
                                    if (Globals.getFixes().getFirstRecord(lapIndex, timestamp, tempRec)) {
                                        environmentText = "Loading...";
                                        KpIndexService.getInstance().fetchKpForTime(tempRec.gpsFix.recSeconds, new KpIndexService.KpCallback(){
                                            @Override
                                            public void onKpResult(boolean success, double kpValue) {
                                                if (success) {
                                                    switch (KpIndexService.levelForKp(kpValue)) {
                                                        case KpIndexCritical: {
                                                            environmentText = "Critical";
                                                            break;
                                                        }
                                                        case KpIndexWarning: {
                                                            environmentText = "Warning";
                                                            break;
                                                        }
                                                        case KpIndexGood: {
                                                            environmentText = "Good";
                                                            break;
                                                        }
                                                        default: {
                                                            environmentText = "-";
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    environmentText = "-";
                                                }
                                                MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask(){
                                                    @Override
                                                    public void execute() {
                                                        refresh();
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        environmentText = "-";
                                    }
                                }
                                value = environmentText;
                                break;
                            }
                            case 4: {
                                title = "Reference";
                                // When the reference preference holds 65534 or 65532, the label is
                                // the localized best-lap or last-lap string. Otherwise it names
                                // the reference lap, 1-based, or "n/a". The time part and the
                                // video icon appear only when a reference lap exists and it is not
                                // this lap.
                                final int referenceLap = Globals.getLaps().getReferenceLapIndexForLap(lapIndex, false);
                                String lapText;
                                if (Globals.getPrefs().gpsGapReferenceLap == 65534) {
                                    lapText = StringUtils.LOCSTR(R.string.ls_Best_Lap);
                                } else if (Globals.getPrefs().gpsGapReferenceLap == 65532) {
                                    lapText = StringUtils.LOCSTR(R.string.ls_Last_Lap);
                                } else {
                                    lapText = StringUtils.LOCSTR(Defines.lapTitle) + " #";
                                    if (referenceLap != 65535 && referenceLap != lapIndex) {
                                        lapText += String.valueOf(referenceLap + 1);
                                    } else {
                                        lapText += StringUtils.LOCSTR("n/a");
                                    }
                                }
                                lapText += " - ";
                                if (referenceLap != 65535 && referenceLap != lapIndex) {
                                    lapText += StringUtils.ticksString(Globals.getLaps().getLapTimeTime(referenceLap), true);
                                    final out_int kind = new out_int(0);
                                    if (Globals.getLaps().getNumVideos(referenceLap, kind) > 0) {
                                        // The icon shows whether the reference lap has an overlaid
                                        // video (kind 1) or another kind of video.
                                        final int trailingIcon = (kind.value == 1) ? R.drawable.listiconoverlaid : R.drawable.listiconvideo;
                                        value = lapText;
                                        accessoryIcon = trailingIcon;
                                    } else {
                                        value = lapText;
                                    }
                                } else {
                                    lapText += StringUtils.LOCSTR(R.string.ls_None);
                                    value = lapText;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case kResults_Section: {
                        if (row == 0) {
                            title = "Lap Time";
                            value = StringUtils.ticksString(lapTimeData.lapTime100, true);
                            // Editable laps get the intermediates accessory on the Lap Time row;
                            // getRowActions gives the same row action bit 2.
                            if (LapDetailsActivity.this.isEditingAllowed()) {
                                cellKind = LabeledCell.CellKind.LabeledCellValue;
                                trailingAccessoryId = R.drawable.listiconintermediates;
                                break;
                            }
                        } else if (row == getRowCount(section) - 1) {
                            title = "Virtual Best";
                            final int lapTrack = Globals.getLaps().getTrackLapTime(lapIndex);
                            final long bestTime = Globals.getLaps().getFastestVirtualLapTime(lapTrack, lapTimeData.vehicleIndex);
                            // A non-positive result or 2147483648 from the store shows "-" instead
                            // of a time.
                            if (bestTime <= 0L || bestTime == 2147483648L) {
                                value = "-";
                            } else {
                                value = StringUtils.ticksString(bestTime, true);
                            }
                            trailingAccessoryId = R.drawable.listiconintermediates;
                            break;
                        } else {
                            final int intermediate = row - 1;
                            // Intermediate times are cumulative, and the last split is the full
                            // lap time. With intermediates 3000 and 6100 and a lap of 9000, Split
                            // 2 shows 6100 (3100) and Split 3 shows 9000 (2900), the value in
                            // parentheses being the difference to the previous split.
                            final long sectionTime = (intermediate == lapTimeData.intermediateTimes.numIntermediates) ? lapTimeData.lapTime100 : lapTimeData.intermediateTimes.intermediateTime100[intermediate];
                            title = String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls_Split__lu), row - 1 + 1);
                            String splitText = StringUtils.ticksString(sectionTime, true);
                            if (intermediate > 0) {
                                splitText = splitText + " (" + StringUtils.ticksString(sectionTime - lapTimeData.intermediateTimes.intermediateTime100[intermediate - 1], true) + ")";
                            }
                            value = splitText;
                            break;
                        }
                        break;
                    }
                    
                    case kSpeeds_Section: {
                        switch (row) {
                            case 0: {
                                title = "Average";
                                value = averageSpeedText;
                                break;
                            }
                            case 1: {
                                title = "Max";
                                value = maxSpeedText;
                                break;
                            }
                        }
                        break;
                    }
                    case kTrackInfo_Section: {
                        switch (row) {
                            case 0: {
                                title = "Length";
                                value = lengthText;
                                break;
                            }
                            case 1: {
                                title = "Altitude";
                                value = altitudeText;
                                break;
                            }
                        }
                        // Flag bit 32 adds a trailing icon to the Track Info rows, and bit 64
                        // chooses the aligned icon over the GPS icon.
                        final int flags = LapListCell.computeFlags(lapTimeData, lapIndex, Globals.getLaps().getTrackLapTime(lapIndex));
                        if ((flags & 32) == 32) {
                            trailingAccessoryId = (((flags & 64) == 64) ? R.drawable.listiconaligned : R.drawable.listicongps);
                            break;
                        }
                        break;
                    }
                    case kRegularity_Section: {
                        switch (row){
                            case 0: {
                                title = "Set Speed";
                                value = Units.SpeedToStr((short)Globals.getPrefs().regularitySpeed, false, true);
                                break;
                            }
                            case 1: {
                                long deviation = 0;
                                // The total penalty adds the absolute sector deviations, so early
                                // and late sectors do not cancel: +200 and −150 give 350.
                                for (int i=0; i<sectorCount; i++){
                                    deviation += Math.abs(sectorPenaltyTimes[i]);
                                }
                                title = "Penalty";
                                value = StringUtils.ticksString(deviation, true);
                                break;
                            }
                            default: {
                                // oneBasedSectorIndex holds row − 2. Row 2 therefore reads array
                                // slot 0 and is titled Sector 1.
                                final int oneBasedSectorIndex = row-2;
                                title = String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string
                                        .ls_Sector__lu), oneBasedSectorIndex + 1);
                                if (oneBasedSectorIndex < sectorCount) {
                                    // ticksString is given the absolute penalty, and negative
                                    // penalties get a leading minus. The sector's average speed
                                    // follows in parentheses.
                                    value = (sectorPenaltyTimes[oneBasedSectorIndex] >= 0) ? StringUtils.ticksString(sectorPenaltyTimes[oneBasedSectorIndex], true) : ("-" + StringUtils.ticksString(-sectorPenaltyTimes[oneBasedSectorIndex], true));
                                    value = String.valueOf(value) + " (";
                                    value = String.valueOf(value) + Units.SpeedToStr((short) sectorSpeeds[oneBasedSectorIndex], false, true);
                                    value = String.valueOf(value) + ")";
                                    break;
                                }
                                value = null;
                                break;
                            }
                        }
                        break;
                    }
                }
                // Action bit 2 from getRowActions also controls whether the cell draws its
                // separator.
                final int actions = getRowActions(indexPath);
                final boolean showSeparator = (actions & 2) == 2;
                final LabeledCell rowCell = LabeledCell.create(reusableView, LapDetailsActivity.this, title, value, cellKind, showSeparator, accessoryIcon, true, trailingAccessoryId);

                if (imageContext != null){
                    // fetch image
                    final ImageView imageView = (ImageView) rowCell.findViewById(R.id.valueImage);
                    if (imageView instanceof HeightFittingImageView) {
                        ((HeightFittingImageView) imageView).setScaleToParentWidth(true);
                    }
                    // dispatch loading
                    final int thumbId = (row == 0) ? 0x16 : 0x6;
                    // The value was set to the wait drawable. The loader receives the cell's image
                    // view, a 200 dp size, the computed offset and the locally resolved video URL;
                    // row 0 uses a different thumbnail id from the other rows.
                    LapTimerMediaManager.getInstance(LapDetailsActivity.this).loadThumbnail(imageView, DrawingUtils.dpToPx(200.0f), imageOffset, thumbId, UrlUtils2.resolveLocalUrl(imageContext), null, LapDetailsActivity.this);
                }
                
                return rowCell;
            }

            @Override
            public View getSectionFooterView(int section) {
                View result = null;
                switch (LapDetailsActivity.this.sectionAt(section)){
                    case kEvent_Section: {
                        if (LapDetailsActivity.this.eventFooter == null) {
                            final LayoutInflater inflater = LayoutInflater.from(LapDetailsActivity.this);
                            LapDetailsActivity.this.eventFooter = (TableButtonGroup) inflater.inflate(R.layout
                                    .sectionfooter_lapdetailevent, null);
                        }
                        final View fb = LapDetailsActivity.this.eventFooter.findViewById(R.id.facebookButton);
                        // Each social button is shown only when its channel number is available;
                        // these numbers match the ones used by facebookStatus, twitterStatus and
                        // sinaWeiboStatus.
                        if (SocialIntegration.isChannelAvailable(0)) {
                            fb.setVisibility(View.VISIBLE);
                        } else {
                            fb.setVisibility(View.GONE);
                        }
                        final View tweet = LapDetailsActivity.this.eventFooter.findViewById(R.id.twitterButton);
                        if (SocialIntegration.isChannelAvailable(1)) {
                            tweet.setVisibility(View.VISIBLE);
                        } else {
                            tweet.setVisibility(View.GONE);
                        }
                        final View sina = LapDetailsActivity.this.eventFooter.findViewById(R.id.sinaweiboButton);
                        if (SocialIntegration.isChannelAvailable(2)) {
                            sina.setVisibility(View.VISIBLE);
                        } else {
                            sina.setVisibility(View.GONE);
                        }
                        if (LapDetailsActivity.this.eventFooter.getWeightCount() > 0) {
                            LapDetailsActivity.this.eventFooter.adjustLayout();
                            result = LapDetailsActivity.this.eventFooter;
                        }
                        break;
                    }
                    case kVideo_Section: {
                        if (LapDetailsActivity.this.videoFooter == null) {
                            final LayoutInflater inflater = LayoutInflater.from(LapDetailsActivity.this);
                            LapDetailsActivity.this.videoFooter = (TableButtonGroup) inflater.inflate(R.layout
                                    .sectionfooter_lapdetailvideo, null);
                        }
                        out_int type = new out_int(0);
                        String videoUrl = Globals.getLaps().getVideoFields(LapDetailsActivity.this.lapIndex, null, type);
                        // Without a master video URL the video footer is not returned. With one,
                        // play is always shown, while export and revert depend on the add-on and
                        // the video kind.
                        if( videoUrl != null ) {
                            // has video. playable
                            LapDetailsActivity.this.videoFooter.findViewById(R.id.playButton).setVisibility( View.VISIBLE );
                            //  if the add-on is available
                            if( AddOnsManager.isProductAvailable( Defines.temperatureAlertThreshold ) ) {
                                //  if the video is overlay
                                if( type.value == 1 ) {
                                    //  the export is hidden, the revert only if a raw video is available
                                    View exportButton = LapDetailsActivity.this.videoFooter.findViewById(R.id.exportButton);
                                    View revertButton = LapDetailsActivity.this.videoFooter.findViewById(R.id.revertButton);
                                    // An overlaid video can be reverted only if raw video fields
                                    // exist at row 0.
                                    if( Globals.getLaps().getRawVideoFields( LapDetailsActivity.this.lapIndex, 0, null ) != null ) {
                                        revertButton.setVisibility( View.VISIBLE);
                                    } else {
                                        revertButton.setVisibility( View.GONE);
                                    }
                                    exportButton.setVisibility( View.GONE );
                                } else {
                                    //  if the video is raw the export is shown and the revert hidden
                                    View exportButton = LapDetailsActivity.this.videoFooter.findViewById(R.id.exportButton);
                                    View revertButton = LapDetailsActivity.this.videoFooter.findViewById(R.id.revertButton);
                                    exportButton.setVisibility( View.VISIBLE );
                                    revertButton.setVisibility( View.GONE );
                                }
                            } else {
                                //  the add-on is not available, hide both the revert and the overlay button
                                View exportButton = LapDetailsActivity.this.videoFooter.findViewById(R.id.exportButton);
                                View revertButton = LapDetailsActivity.this.videoFooter.findViewById(R.id.revertButton);
                                exportButton.setVisibility( View.GONE );
                                revertButton.setVisibility( View.GONE );
                            }

                            if (LapDetailsActivity.this.videoFooter.getWeightCount() > 0) {
                                LapDetailsActivity.this.videoFooter.adjustLayout();
                                result = LapDetailsActivity.this.videoFooter;
                            }
                        }
                        break;
                    }
                    case kDataRecording_Section: {
                        // The data footer is inflated and returned only when the lap has recorded
                        // data.
                        if (hasData && LapDetailsActivity.this.dataFooter == null) {
                            final LayoutInflater inflater = LayoutInflater.from(LapDetailsActivity.this);
                            LapDetailsActivity.this.dataFooter = (TableButtonGroup) inflater.inflate(R.layout
                                    .sectionfooter_lapdetaildatarecording, null);
                        }
                        if (hasData) {
                            result = LapDetailsActivity.this.dataFooter;
                        }
                        break;
                    }
                }
                return result;
            }

            @Override
            public void onRowDeleted(IndexPath indexPath) {
                final int section = indexPath.getSection();
                switch (LapDetailsActivity.this.sectionAt(section)){
                    case kEvent_Section: {
                        switch (indexPath.getRow()){
                            case 3: {
                                changeTrack(0);
                                this.refresh();
                                break;
                            }
                            case 4: {
                                changeVehicle(0);
                                this.refresh();
                                break;
                            }
                            case 7: {
                                changeTags(0);
                                this.refresh();
                                break;
                            }
                            case 8: {
                                Globals.getLaps().changeLapTimeNote(LapDetailsActivity.this.lapIndex, null);
                                lapTimeData = Globals.getLaps().getLapTime(lapIndex);
                                reloadLapData(false);
                                break;
                            }
                        }
                        break;
                    }
                    case kVideo_Section: {
                        final out_int kind = new out_int(0);
                        final int n = Globals.getLaps().getNumVideos(LapDetailsActivity.this.lapIndex, kind);
                        // Only real video rows can be unlinked; the final Type row is ignored. The
                        // queued file deletions run straight away, without a completion handler.
                        if (indexPath.getRow() < n){
                            Globals.getLaps().unlinkVideo(LapDetailsActivity.this.lapIndex, indexPath.getRow(), AssetBrowserItem.getDeletionQueue());
                            AssetBrowserItem.processVideoFileDeletions(LapDetailsActivity.this, null);
                            reloadLapData(false);
                            break;
                        }
                        break;
                    }
                    case kResults_Section: {
                        // The first and last Results rows cannot be deleted; any split row removes
                        // every intermediate of the lap.
                        if (indexPath.getRow() > 0 && indexPath.getRow() != getRowCount(section) - 1) {
                            Globals.getLaps().purgeIntermediatesFromLapTime(LapDetailsActivity.this.lapIndex);
                            lapTimeData = Globals.getLaps().getLapTime(lapIndex);
                            this.refresh();
                            return;
                        }
                        break;
                    }
                    case kRegularity_Section: {
                        if (indexPath.getRow() == 0){
                            // 100 is the same internal speed that the regularity editor uses as
                            // its minimum.
                            Globals.getPrefs().setRegularitySpeed(100);
                            LapDetailsActivity.this.computeLapStats();
                            this.refresh();
                        }
                        break;
                    }
                }
            }

            @Override
            public void onRowMoved(IndexPath fromIndexPath, IndexPath toIndexPath) {
                // Only video rows carry the move bits, so the row numbers here are video positions
                // and are passed to moveRawVideo unchanged.
                Globals.getLaps().moveRawVideo(LapDetailsActivity.this.lapIndex, fromIndexPath.getRow(), toIndexPath.getRow());
                this.refresh();
            }

            @Override
            public String getRowSubtitle(IndexPath indexPath) {
                return null;
            }

            @Override
            public String getHeaderTitle() {
                return null;
            }

            @Override
            public int getRowActions(IndexPath indexPath) {
                final int section = indexPath.getSection();
                final int row = indexPath.getRow();
                switch (LapDetailsActivity.this.sectionAt(section)){
                    default: return 0;
                    case kEvent_Section: {
                        switch (row){
                            case 0: return 0;
                            case 1: return Globals.getPrefs().speechSoundOn ? 2 : 0;
                            // The Recording row is selectable only for recording type 2, which
                            // matches the check in onRowSelected.
                            case 2: return (lapTimeData.lapRecordingType == 2) ? 2 : 0;
                            case 3:
                            case 4:
                            case 7:
                            case 8: {
                                return 3;
                            }
                            default: return 0;
                        }
                    }
                    case kVideo_Section: {
                        final int numRows = Globals.getLaps().getNumVideos(lapIndex, null);
                        if (indexPath.getRow() < numRows){
                            // The trailing Type row gets no actions, so it can be neither moved
                            // nor deleted.
                            return 2 | ( (indexPath.getRow() > 0) ? 4 : 0) | ( (indexPath.getRow() + 1 < numRows ) ? 8 : 0) | 1;
                        } else {
                            return 0;
                        }
                    }
                    case kResults_Section:{
                        if (row == 0){
                            if (LapDetailsActivity.this.isEditingAllowed()){
                                return 2;
                            } else {
                                return 0;
                            }
                        } else if (row == getRowCount(indexPath.getSection()) - 1) {
                            return 2;
                        } else {
                            // individual split times
                            return 1;
                        }
                    }
                    case kDataRecording_Section: {
                        switch (row){
                            case 0:
                            case 2: return 2;
                            default: return 0;
                        }
                    }
                    case kTrackInfo_Section: {
                        return 2;
                    }
                    case kRegularity_Section: {
                        switch (row){
                            case 0: return 1 | 2;
                            default: return 0;
                        }
                    }
                }
            }

            @Override
            public void onRowSelected(IndexPath indexPath) {
                final int section = indexPath.getSection();
                final int row = indexPath.getRow();
                switch (LapDetailsActivity.this.sectionAt(section)){
                    case kEvent_Section: {
                        switch (row) {
                            case 1: {
                                // speak lap
                                final long lapTimeInSeconds = Globals.getLaps().getLapTimeTime(lapIndex);
                                Sound.SpeakTime(lapTimeInSeconds);
                                break;
                            }
                            case 2: {
                                // marks the lap as incomplete after confirmation, only for recording type 2
                                if (lapTimeData.lapRecordingType != 2){
                                    break;
                                }
                                // Button 0 confirms; the lap is marked incomplete in the store and
                                // then read again before the table refreshes.
                                Dialog.show(1301, new Dialog.DialogResultListener() {
                                    @Override
                                    public void onSelection(int buttonResult) {
                                        if (buttonResult == 0) {
                                            Globals.getLaps().setLapIncomplete(lapIndex);
                                            lapTimeData = Globals.getLaps().getLapTime(lapIndex);
                                            refresh();
                                        }
                                    }
                                });
                                break;
                            }
                            case 3: {
                                final Intent intent = new Intent(LapDetailsActivity.this, TrackSelectionActivity.class);
                                intent.putExtra("selectedIndex", Globals.getLaps().getTrackLapTime(lapIndex));
                                LapDetailsActivity.this.startActivityForResult(intent, 1);
                                break;
                            }
                            case 4: {
                                final Intent intent = new Intent(LapDetailsActivity.this, VehicleSelectionActivity.class);
                                intent.putExtra("selectedIndex", (int) lapTimeData.vehicleIndex);
                                // Passes 4 as the vehicle class filter for the picker.
                                intent.putExtra("vehicleClasses", 4);
                                LapDetailsActivity.this.startActivityForResult(intent, 2);
                                break;
                            }
                            case 7: {
                                final Intent intent = new Intent(LapDetailsActivity.this, TagsSelectionActivity.class);
                                // The tag bitmask is converted into selected indexes for the
                                // picker; onActivityResult converts them back for changeTags.
                                intent.putExtra("selectedIndexes", (Parcelable) TagsSelectionActivity.maskToSelectedIndexes(LapDetailsActivity.this.lapTimeData.tags));
                                LapDetailsActivity.this.startActivityForResult(intent, 3);
                                break;
                            }
                            case 8: {
                                LapDetailsActivity.this.changeNote(null);
                                break;
                            }
                        }
                        break;
                    }
                    case kVideo_Section: {
                        final int numRawVideos = Globals.getLaps().getNumVideos(lapIndex, null);
                        // Every row except the trailing Type row, whose index equals the video
                        // count, opens details for the matching master or raw video.
                        if (indexPath.getRow() != numRawVideos){
                            String linkedUrl = (indexPath.getRow() == 0) ? Globals.getLaps().getVideoFields(LapDetailsActivity.this.lapIndex, null, null) : Globals.getLaps().getRawVideoFields(LapDetailsActivity.this.lapIndex, indexPath.getRow(), null);
                            LapDetailsActivity.this.openVideoDetails(LapDetailsActivity.this.getListView().getSelectedView(), linkedUrl);
                        }
                        break;
                    }
                    case kResults_Section:{
                        if (indexPath.getRow() == 0){
                            // The recording screen opens in mode 2 when editing is allowed, and
                            // also when row 0 is the only Results row, because then the second
                            // condition is false.
                            if (!LapDetailsActivity.this.isEditingAllowed() && indexPath.getRow() != getRowCount(indexPath.getSection()) - 1){
                                break;
                            } else {
                                final Intent intent = new Intent(LapDetailsActivity.this, GPSRecordingActivity.class);
                                intent.putExtra("lapIndex", lapIndex);
                                intent.putExtra("track", Globals.getLaps().getTrackLapTime(lapIndex));
                                intent.putExtra("mode", 2);
                                LapDetailsActivity.this.startActivity(intent);
                            }
                        }
                        break;
                    }
                    case kDataRecording_Section: {
                        switch (row){
                            case 0: {
                                final Intent intent = new Intent(LapDetailsActivity.this, GPSRecordingActivity.class);
                                intent.putExtra("lapIndex", LapDetailsActivity.this.lapIndex);
                                intent.putExtra("track", Globals.getLaps().getTrackLapTime(LapDetailsActivity.this.lapIndex));
                                // Position-referenced tracks open in mode 0 and other tracks in
                                // mode 3, which matches the two renderers used for the preview.
                                intent.putExtra("mode", (Globals.getLaps().isReferenceByPositionTrack(Globals.getLaps()
                                        .getTrackLapTime(LapDetailsActivity.this.lapIndex)) ? 0 : 3));
                                LapDetailsActivity.this.startActivity(intent);
                                break;
                            }
                            case 2: {
                                LapDetailsActivity.this.openFixes(null);
                                break;
                            }
                        }
                        break;
                    }
                    case kTrackInfo_Section: {
                        final Intent intent = new Intent(LapDetailsActivity.this, GPSRecordingActivity.class);
                        intent.putExtra("lapIndex", lapIndex);
                        intent.putExtra("track", Globals.getLaps().getTrackLapTime(lapIndex));
                        intent.putExtra("mode", 0);
                        LapDetailsActivity.this.startActivity(intent);
                        break;
                    }
                    case kRegularity_Section:{
                        if (indexPath.getRow() == 0){
                            final Intent intent = new Intent(LapDetailsActivity.this, LongValueEditActivity.class);
                            // The editor works in local units with one decimal place (fraction
                            // 10). Its minimum is the local equivalent of internal speed 100, and
                            // it has no maximum.
                            intent.putExtra("value", (long)Units.localSpeedFromSpeed(Globals.getPrefs().regularitySpeed));
                            intent.putExtra("fraction", 10);
                            intent.putExtra("unit", Units.SpeedUnitStr());
                            intent.putExtra("title", "Regularity Speed");
                            intent.putExtra("valueTitle", "Speed");
                            intent.putExtra("minValue", (long)Units.localSpeedFromSpeed(100));
                            intent.putExtra("maxValue", LongValueEditActivity.UNBOUNDED);
                            LapDetailsActivity.this.startActivityForResult(intent, 6);
                        }
                        break;
                    }
                }
            }
        };
        // The adapter's callbacks read the activity's fields directly, so any change to the flags
        // must be followed by refreshList for the table to match.
        this.getListView().setAdapter(adapter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each time the activity stops, session and trackday state in the store is reset.
        Globals.getLaps().resetForSessionOrTrackday();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra gives index 0, the same value that clearing the row in
                    // onRowDeleted uses.
                    final int index = data.getIntExtra("selectedIndex", 0);
                    this.changeTrack(index);
                    break;
                }
                break;
            }
            case 2: {
                if (resultCode == Activity.RESULT_OK) {
                    final int index = data.getIntExtra("selectedIndex", 0);
                    this.changeVehicle(index);
                    break;
                }
                break;
            }
            case 3: {
                if (resultCode == Activity.RESULT_OK) {
                    final SelectedIndexes tagIndexes = data.getParcelableExtra("selectedIndexes");
                    final int tagsMask = TagsSelectionActivity.selectedIndexesToMask(tagIndexes);
                    this.changeTags(tagsMask);
                    break;
                }
                break;
            }
            case 5:
            case 7: {
                if (resultCode == Activity.RESULT_OK) {
                    this.refreshList();
                    break;
                }
                break;
            }
            case 4: {
                if (resultCode == Activity.RESULT_OK) {
                    String linkedUrl = data.getStringExtra("selectedUrl");
                    final int overlayType = data.getIntExtra("overlayType", 0);
                    if (linkedUrl != null) {
                        // The selected URL is resolved here and normalized again when addVideo
                        // stores it.
                        linkedUrl = UrlUtils2.resolveLocalUrl(linkedUrl);
                        this.addVideo(linkedUrl, overlayType);
                        break;
                    }
                    break;
                }
                break;
            }
            case 6: {
                if (resultCode == Activity.RESULT_OK) {
                    // The editor returns a long in local speed units; it is narrowed to int before
                    // applyRegularitySpeed converts it.
                    final int value = (int) data.getLongExtra("value", 0L);
                    this.applyRegularitySpeed(value);
                    break;
                }
                break;
            }
        }
    }
}
