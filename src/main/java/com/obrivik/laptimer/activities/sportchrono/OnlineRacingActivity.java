/*
 * Shows an online race for one track ID: a map with a marker per online driver position and a lap
 * list of online lap times, both fed by the shared client-server object. The `trackId` field
 * starts as the local current track and is the one piece of state that links the map, the lap
 * list, the server registration and the status labels. `onResume` draws the track and subscribes
 * to notifications, `onEvent` routes them to `addOnlinePositions` and `addLapTimes`, and `onPause`
 * unsubscribes and unregisters from the server. A new track is chosen by fetching the server's
 * track list, merging in local tracks, showing `TrackIDSelectionActivity` and passing its result
 * to `selectTrack`.
 */
package com.obrivik.laptimer.activities.sportchrono;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.ClientServer;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.LapTimerEngine;
import com.obrivik.gpslibrary.model.PositionSets;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.gpslibrary.primitives.out_string;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.selection.TrackIDSelectionActivity;
import com.obrivik.laptimer.views.MapGadget;
import com.obrivik.laptimer.views.digitalgadgets.LapListGadget;
import com.obrivik.laptimer.views.mapannotations.MapAnnotation;
import com.obrivik.tripmaster.R;

import java.util.Enumeration;
import java.util.Vector;

import unnamed.ActivityView;
import unnamed.AddOnItem;
import unnamed.AddOnsManager;
import unnamed.ChronoController;
import unnamed.LapTrackRenderer;
import unnamed.ThemeHelper;

public class OnlineRacingActivity extends SportChronoActivity implements GPSNotificationCenter.GPSNotificationListener {

    /**
     * Server-side ID of the watched track; changed only in `onCreate` and `selectTrack`, and read
     * by map drawing, lap list setup, server registration and status text.
     */
    private int trackId;

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(com.obrivik.tripmaster.R.layout.activity_onlineracing);

        configure(true, com.obrivik.tripmaster.R.menu.activity_onlineracing, com.obrivik.tripmaster.R.id.online_view);

        // set initial track id (being the same as the local one)
        this.trackId = Globals.getLaps().getCurrentTrackID();
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // update map with local track config (if any)
        updateTrackMap ();

        // let the lap list gadget know about the track ID we're watching
        ((LapListGadget)(findViewById(com.obrivik.tripmaster.R.id.lapListGadget))).setTrackID(this.trackId);

        // listen for online position and lap time updates
        GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(108086391056891904L, this);
    }


    @Override
    public void onEvent (long eventMask, Object eventObject)
    {
        // Each bit is tested on its own, so one event carrying both bits refreshes both the
        // markers and the lap list.
        if ((eventMask & 0x80000000000000L) != 0) {
            addOnlinePositions ();
        }
        if ((eventMask & 0x100000000000000L) != 0) {
            addLapTimes ();
        }
    }


    @Override
    public void onPause ()
    {
        super.onPause();

        // we don't want to receive events from now on
        GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(108086391056891904L, this);

        // Within this class, registration is renewed only by `setChronoController` and
        // `selectTrack`.
        Globals.getClientServer().unregisterGroupsAndTracks();
    }

    /**
     * Switches the whole screen to another server track; the field is set first because
     * `updateTrackMap` reads it.
     */
    private void selectTrack (int trackId)
    {
        // update trackID
        this.trackId = trackId;

        updateTrackMap();

        // redraw map
        MapGadget mapGadget = (MapGadget)findViewById(com.obrivik.tripmaster.R.id.mapGadget);
        mapGadget.invalidate();

        // let the lap list know about the new track ID
        LapListGadget lapListGadget = (LapListGadget)findViewById(com.obrivik.tripmaster.R.id.lapListGadget);
        // Emptying and settling the list drops the previous track's laps, so it stays empty until
        // the next lap-time event refills it through `addLapTimes`.
        lapListGadget.clearLaps();
        lapListGadget.onSettled();
        lapListGadget.setTrackID(this.trackId);

        // send new track Id to server
        Globals.getClientServer().unregisterGroupsAndTracks();
        Globals.getClientServer().registerForTrack(this.trackId);
    }


    /**
     * Returns as soon as the request is sent; the track list arrives later through the listener's
     * `onReceive` calls, and the waiting indicator shown here is hidden only when the final tag
     * arrives.
     */
    public void selectTrackIDFromList(View view) {

        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 0, "call to OnlineRacingController::selectTrackIDFromList ()");
        }

        ActivityView.showDeferred("Retrieving Active Tracks from Server...", true);

        Globals.getClientServer().requestTracks(true, new ClientServer.TracksReceivedListener() {

            // Four parallel vectors kept the same length and order by `addTrack`, so index i in
            // each one describes the same track.
            class TrackIDsRange {

                private Vector trackIds   = new Vector(20);
                private Vector subtitles  = new Vector(20);
                private Vector trackNames = new Vector(20);
                private Vector hasShapes  = new Vector(20);

                /**
                 * Counts only tracks accepted from the server with drivers on them, not local
                 * tracks, and decides whether the list or the dialog is shown.
                 */
                private int    resultCount = 0;

                /**
                 * Scans linearly for the ID and ignores a duplicate entirely, so the first entry
                 * wins; server tracks are added before local ones, so a server name and driver
                 * count take priority.
                 */
                private void addTrack (int trackId, boolean hasShape, int driverNum, String trackName) {
                    boolean dup = false;

                    for (Enumeration<Integer> e = this.trackIds.elements(); e.hasMoreElements() && !dup;) {
                        dup = e.nextElement().intValue() == trackId;
                    }
                    if (!dup) {
                        this.trackIds.add(Integer.valueOf(trackId));

                        // Name fallback order: the server name, then the display name of the
                        // add-on with that product ID, then "Track " plus the ID; for example, ID
                        // 12 with no add-on gives "Track 12".
                        if (trackName == null) {
                            AddOnItem item = AddOnsManager.getInstance(OnlineRacingActivity.this).getAddOnByProductId(trackId);
                            if (item != null) {
                                trackName = item.getDisplayName();
                            } else {
                                trackName = "Track " + Integer.toString(trackId);
                            }
                        }
                        this.trackNames.add(trackName);
                        String subtitle = String.format(StringUtils.getFormattedResource(com.obrivik.tripmaster.R.string.ls_ID___hu), trackId);
                        // The subtitle is the formatted ID plus either the driver count or the
                        // Local label; local tracks are always added with `driverNum` 0, so they
                        // get the Local label.
                        if (driverNum > 0) {
                            subtitle += ", " + driverNum + " " + StringUtils.LOCSTR(com.obrivik.tripmaster.R.string.ls_Driver_s_);
                        } else {
                            subtitle += ", " + StringUtils.LOCSTR(com.obrivik.tripmaster.R.string.ls_Local);
                        }
                        this.subtitles.add(subtitle);

                        this.hasShapes.add(Boolean.valueOf(hasShape));
                    }
                }

            }
            // A new listener, and so a fresh set of vectors, is built on each call to
            // `selectTrackIDFromList`.
            private TrackIDsRange trackIDsRange = new TrackIDsRange();

            @Override
            public void onReceive (int csTag, int trackId, boolean hasShape, int driverNum, String trackName) {

                if (Tracing.isClassEnabled(27)) {
                    Tracing.TRACE(27, 0, "call to TracksReceivedListener::onReceive (csTag: " + csTag + ", trackID: " + trackId + ", hasShape: " + hasShape + ", driverNum: " + driverNum + ", trackname: " + trackName + ")");

                }


                switch (csTag) {
                    case 0:
                        // start of transfer
                        this.trackIDsRange.resultCount = 0;
                        break;

                    case 1:
                        // track received from server
                        if ((trackId != PositionSets.currentGroupIndex) && (driverNum > 0)) {
                            this.trackIDsRange.resultCount++;
                            this.trackIDsRange.addTrack(trackId, hasShape, driverNum, trackName);
                        }
                        break;

                    // Tags 2 and 3 both end the exchange and are handled alike.
                    case 2:
                    case 3:

                        // let's have all tracks known locally as well
                        for (int i = 1; i < 16; i++) {

                            int id = Globals.getLaps().getTrackIDForTrack(i);

                            if (id != PositionSets.currentGroupIndex) {
                                // 65535: no lap for visualization
                                this.trackIDsRange.addTrack(id, Globals.getLaps().getLapIndexForVizualizationForTrack(i) != 65535, 0, null);
                            }
                        }

                        // hide waiter
                        ActivityView.hide();
                        
                        // Example: if the server sends 2 tracks with drivers and 3 distinct local
                        // tracks exist, `resultCount` is 2 and the list shows 5 entries; if the
                        // server sends none, the dialog is shown even when local tracks exist.
                        if (this.trackIDsRange.resultCount > 0) {
                            // start the list with the data
                            Intent intent = new Intent(OnlineRacingActivity.this, TrackIDSelectionActivity.class);

                            // The vectors are copied into primitive and String arrays so they can
                            // travel as intent extras under the keys read by the selection
                            // activity.
                            int[] trackIds = new int[this.trackIDsRange.trackIds.size()];
                            for (int i = 0; i < trackIds.length; i++) trackIds[i] = ((Integer) (this.trackIDsRange.trackIds.get(i))).intValue();

                            boolean[] hasShapes = new boolean[this.trackIDsRange.hasShapes.size()];
                            for (int i = 0; i < hasShapes.length; i++) hasShapes[i] = ((Boolean) (this.trackIDsRange.hasShapes.get(i))).booleanValue();

                            String[] subtitles = new String[this.trackIDsRange.subtitles.size()];
                            for (int i = 0; i < trackIds.length; i++) subtitles[i] = (String)(this.trackIDsRange.subtitles.get(i));

                            String[] names = new String[this.trackIDsRange.trackNames.size()];
                            for (int i = 0; i < names.length; i++) names[i] = (String)(this.trackIDsRange.trackNames.get(i));

                            intent.putExtra("trackIDs", trackIds);
                            intent.putExtra("hasShapes", hasShapes);
                            intent.putExtra("subtitles", subtitles);
                            intent.putExtra("tracknames", names);

                            // Request code 1 is the case handled in `onActivityResult`.
                            OnlineRacingActivity.this.startActivityForResult(intent, 1);
                        } else {
                            Dialog.show(5145);
                        }
                        break;
                }

                if (Tracing.isClassEnabled(27)) {
                    Tracing.TRACE(27, 1, "tracksReceivedCallback () returns");
                }
            }
        });

        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 1, "OnlineRacingController::selectTrackIDFromList () returns");
        }
    }


    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // The selection comes back as a track ID; a missing extra defaults to the "no
                    // track" value and is then ignored, as is a cancelled result.
                    int newTrackId = data.getIntExtra("selectedIndex", PositionSets.currentGroupIndex);
                    if (newTrackId != PositionSets.currentGroupIndex) {
                        selectTrack(newTrackId);
                    }
                }
                break;
        }
    }


    /**
     * Draws the track shape from local lap data when this server ID maps to a local track slot
     * with a visualization lap; otherwise it clears the map and asks the server for the shape
     * asynchronously.
     */
    private void updateTrackMap ()
    {
        // A result of 0 means no local slot, which sends control to the server branch.
        int localTrackId = Globals.getLaps().getTrackForTrackID(trackId);

        MapGadget mapGadget = (MapGadget) findViewById(com.obrivik.tripmaster.R.id.mapGadget);
        mapGadget.compactView = true;

        // 65535: no lap for visualization
        if ((localTrackId != 0) && Globals.getLaps().getLapIndexForVizualizationForTrack(localTrackId) != 65535) {

            // show local track shape
            LapTrackRenderer laptrackRenderer = new LapTrackRenderer(65535, localTrackId);
            laptrackRenderer.drawLapTrack(mapGadget, false, false, false, false, false, false);

            mapGadget.invalidate();

        } else {

            // clear map
            mapGadget.clear();

            // OK otherwise try to retrieve shape from server
            if (trackId != PositionSets.currentGroupIndex) {
                Globals.getClientServer().requestTrackShape(trackId, new ClientServer.TrackShapeReceivedListener(){

                    // Collects points across tag-1 callbacks: the first valid point starts the
                    // path and each later one adds a line to it, with longitude as x and latitude
                    // as y.
                    private Path shape;

                    @Override
                    public void onReceive(int csTag, int coordCount, GPSCoordinateType point)
                    {
                        if (Tracing.isClassEnabled(27)) {
                            Tracing.TRACE(27, 0, "call to TrackShapeReceivedListener::onReceive (csTag: " + csTag + ", numPositions: " + coordCount + ", .)");
                        }

                        switch (csTag) {
                            case 0:
                                // wait for coords
                                break;

                            case 1:
                                // add point to path
                                if (point != null && point.isSet()) {
                                    if (this.shape == null) {
                                        this.shape = new Path();
                                        shape.moveTo((float) point.longitude, (float) point.latitude);

                                    } else {
                                        shape.lineTo((float) point.longitude, (float) point.latitude);
                                    }
                                }
                                break;

                            case 2:
                            case 3:

                                // The map is looked up again when the shape completes, because
                                // this runs in a later callback.
                                MapGadget mapGadget = (MapGadget) findViewById(com.obrivik.tripmaster.R.id.mapGadget);

                                if (this.shape != null) {

                                    LapTrackRenderer laptrackRenderer = new LapTrackRenderer(65535, 65535);

                                    // scale the shape into map coordinates
                                    Matrix matrix = new Matrix();
                                    // Scales both axes by the factor that `pToScaledCoord` gives
                                    // for 1.0; `addOnlinePositions` passes driver positions
                                    // through the same function.
                                    matrix.setScale(LapTrackRenderer.pToScaledCoord(1.0), LapTrackRenderer.pToScaledCoord(1.0));
                                    this.shape.transform(matrix);

                                    laptrackRenderer.showTrackPath(mapGadget, this.shape);

                                    mapGadget.invalidate();

                                } else {
                                    // no shape received, just clear the map
                                    mapGadget.clear();

                                    mapGadget.invalidate();
                                }
                                break;
                        }

                        if (Tracing.isClassEnabled(27)) {
                            Tracing.TRACE(27, 1, "TrackShapeReceivedListener::onReceive () returns");
                        }
                    }
                });
            }
        }
    }


    @Override
    public void onTrackChanged ()
    {
        // Goes back to the local current track, replacing any track picked from the server list.
        selectTrack(Globals.getLaps().getCurrentTrackID());
    }


    /**
     * we hook this here as the chronocontroller for which we want to show data changed
     */
    @Override
    public void setChronoController (ChronoController chronoController)
    {
        super.setChronoController(chronoController);

        // Read after the superclass call; registration is renewed on every call, but the map is
        // redrawn only when the controller has no owner.
        boolean firstTime = chronoController.owner == null;

        // (re)register
        Globals.getClientServer().registerForTrack(this.trackId);

        if (firstTime) {
            updateTrackMap();
        }
    }


    /**
     * Rebuilds the driver markers from scratch on each position event, scaling each position the
     * same way as the map and redrawing once at the end.
     */
    private void addOnlinePositions ()
    {
        MapGadget mapGadget = (MapGadget)findViewById(com.obrivik.tripmaster.R.id.mapGadget);

        // Removes the previous markers before new ones are added, so positions do not pile up
        // between events.
        mapGadget.pruneAnnotations();

        ClientServer clientServer = Globals.getClientServer();

        int numOnlinePositions = clientServer.getNumOnlinePositions();

        float[] offsets = mapGadget.getCenterPoint();

        MapAnnotation annotation;

        for (int posId = 0; posId < numOnlinePositions; posId++) {

            GPSCoordinateType pos = new GPSCoordinateType();
            out_string stringValue = new out_string();

            // Fills only the label string and the coordinate; the other outputs are passed as
            // null.
            clientServer.getOnlinePosition(posId, null, stringValue, pos, null);

            pos.latitude = LapTrackRenderer.pToScaledCoord(pos.latitude);
            pos.longitude = LapTrackRenderer.pToScaledCoord(pos.longitude);

            MapAnnotation.FeatureStyle style = MapAnnotation.FeatureStyle.FeatureStyleDriver;

            // The local device's own position gets a separate marker style.
            if (clientServer.isMyPosition(posId))
                style = MapAnnotation.FeatureStyle.FeatureStyleDriverSelf;

            annotation = MapAnnotation.create(style, pos, this);
            annotation.label = stringValue.value;

            // The anchor is chosen by the marker's quadrant relative to the map center. Example:
            // with center (100, 200), a position at longitude 80 and latitude 250 is left of
            // center and not below it, so it gets anchor 1. Values exactly on the center fall into
            // the else branches.
            if (pos.longitude < offsets[0]) {
                if (pos.latitude < offsets[1]) {
                    annotation.anchor = 3;
                } else {
                    annotation.anchor = 1;
                }
            } else {
                if (pos.latitude < offsets[1]) {
                    annotation.anchor = 2;
                } else {
                    annotation.anchor = 0;
                }
            }

            mapGadget.addAnnotation(annotation, false);
        }

        mapGadget.invalidate();
    }


    private void addLapTimes()
    {
        LapListGadget lapListGadget = (LapListGadget)findViewById(com.obrivik.tripmaster.R.id.lapListGadget);

        // The whole list is replaced on each lap-time event rather than updated in place;
        // `onSettled` runs once after all laps are added.
        lapListGadget.clearLaps();

        ClientServer clientServer = Globals.getClientServer();

        int numOnlineTimesLapped = clientServer.getNumOnlineTimesLapped();

        for (int timeId = 0; timeId < numOnlineTimesLapped; timeId++) {

            out_string stringValue = new out_string();
            out_long longValue = new out_long();

            clientServer.getOnlineTimeLapped(timeId, stringValue, longValue);

            lapListGadget.addLap(stringValue.value, longValue.value, clientServer.isMyTimeLapped(timeId));
        }

        lapListGadget.onSettled();
    }


    @Override
    public void updateStatusIcons(LapTimerEngine lapTimerEngine, boolean updateCenterButtonOnly, boolean updateCenterButtonOverride)
    {
        super.updateStatusIcons(lapTimerEngine, updateCenterButtonOnly, updateCenterButtonOverride);

        ClientServer clientServer = Globals.getClientServer();

        // Set to 0 when offline or when the server gives no status; only a non-zero value allows
        // the two-line load display.
        int clientStatus  = 1;

        String clientStatusText;

        if (ClientServer.isOffline()) {

            clientStatus = 0;

            clientStatusText = StringUtils.LOCSTR(com.obrivik.tripmaster.R.string.ls_Offline_Mode);
        } else {
            clientStatusText = clientServer.getServerStatus();

            if (clientStatusText == null) {
                clientStatus = 0;

                clientStatusText = StringUtils.LOCSTR(com.obrivik.tripmaster.R.string.ls_No_Server_Status);
            }
        }

        TextView serverStatusLabel = (TextView)(this.findViewById(com.obrivik.tripmaster.R.id.serverStatusLabel));

        // At full detail level while online, a second line shows ▲ followed by
        // `getClientLoad(true)` and ▼ followed by `getClientLoad(false)`, and the label's line
        // count is set to match.
        if ((ThemeHelper.isDetailLevelEnabled (ThemeHelper.detailLevelFull)) && (clientStatus != 0)) {
            // show up down load

            clientStatusText += "\n\u25B2 " + clientServer.getClientLoad(true) + " \u25BC " + clientServer.getClientLoad(false);

            serverStatusLabel.setText(clientStatusText);
            serverStatusLabel.setLines(2);
        } else {
            // just server status
            serverStatusLabel.setText(clientStatusText);
            serverStatusLabel.setLines(1);
        }

        // local track addon configuration

        String localStatusString = "Unspecified";

        AddOnItem item = AddOnsManager.getInstance(this).getAddOnByProductId (this.trackId);
        if (item != null) {
            localStatusString = item.direction;
        }

        TextView localTrackDesc = (TextView)(this.findViewById(com.obrivik.tripmaster.R.id.localStatus1Label));
        TextView localTrackConf = (TextView)(this.findViewById(com.obrivik.tripmaster.R.id.localStatus2Label));

        localTrackDesc.setText(StringUtils.LOCSTR(localStatusString));

        // With no track chosen, a plain ID label is shown instead of the formatted track ID.
        if (trackId != PositionSets.currentGroupIndex) {
            localTrackConf.setText(String.format(StringUtils.getFormattedResource(com.obrivik.tripmaster.R.string.ls_ID___hu), this.trackId));
        } else {
            localTrackConf.setText(StringUtils.LOCSTR(com.obrivik.tripmaster.R.string.ls_ID___));
        }

        // hide the update rate label
        ((TextView)(this.findViewById(com.obrivik.tripmaster.R.id.updateRateLabel))).setVisibility(View.INVISIBLE);
    }


    // no buttons in online racing mode
    @Override
    protected int computeButtonFlags(LapTimerEngine lapTimerEngine)
    {
        return 0;
    }


    @Override
    public int getMenuResourceId ()
    {
        // Returns 0; `onCreate` hands the menu resource straight to `configure`.
        return 0;
    }
}
