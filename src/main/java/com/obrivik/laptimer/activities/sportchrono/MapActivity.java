/*
 * Shows a Google map for the lap timer, with live fixes, POIs, optional leaderboard positions and
 * a reference lap drawn by a set of annotators. The map arrives through a MapFragmentSetup
 * callback, which stores it and reads the intent extras. Those extras choose the lap to draw and,
 * after a 500 ms delay, a coordinate, POI or track area to zoom to. A toolbar spinner switches the
 * map type, and each switch resets the annotators' static draw mode. The annotators start when
 * first requested and in onResume, and stop in onPause, while status updates keep the camera on
 * the realtime fix until a POI or track is shown.
 */
package com.obrivik.laptimer.activities.sportchrono;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.LapTimerEngine;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.views.mapannotations.MapAnnotation;
import com.obrivik.tripmaster.R;

import unnamed.DeviceUtils;
import unnamed.FixesMapAnnotator;
import unnamed.MapAnnotator;
import unnamed.MapAnnotatorSet;
import unnamed.MapFragmentSetup;
import unnamed.PoiMapAnnotator;
import unnamed.PositionsMapAnnotator;
import unnamed.ReferenceMapAnnotator;

public class MapActivity extends SportChronoOrNavigationActivity {
    /**
     * Assigned only in the setupMap callback and null until then, so several methods check it
     * before use.
     */
    public GoogleMap map;
    /**
     * Starts true; showPoi and showTrack clear it, and while it is true updateStatusIcons
     * re-centres the camera on each usable realtime fix.
     */
    private boolean followLocation = true;
    /**
     * Built once, lazily, in getAnnotatorSet; started there and in onResume, stopped in onPause.
     */
    private MapAnnotatorSet overlays;

    private Spinner mapTypeSpinner;
    private ReferenceMapAnnotator referenceLapOverlay;

    /**
     * Defaults to the current track's reference lap; a "lapIndex" intent extra replaces it and
     * clears startFromReferenceLap.
     */
    private int lapIndex;
    private boolean startFromReferenceLap;

    private void applyFollowLocation() {
        boolean follow = followLocation;
    }

    private boolean shouldFollowLocation(boolean proposal) {
        return false;
    }

    /**
     * Type 1 is the normal map, and types 2 and 4 are satellite and hybrid, which share the
     * satellite style; any other type leaves the static drawMode, shared by all annotations, as it
     * was.
     */
    private void applyMapDrawMode() {
        if (map != null) {
            switch (map.getMapType()) {
                case 1:
                    MapAnnotation.drawMode = MapAnnotation.DrawMode.MapAnnotationDrawModeGoogleMap;
                    break;

                case 2:
                case 4:
                    MapAnnotation.drawMode = MapAnnotation.DrawMode.MapAnnotationDrawModeGoogleSat;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * A non-null view means the user picked spinner entry position, which sets the map type: 0 to
     * 1, 1 to 2, 2 to 4, so position 2 on a type-4 map changes nothing. A null view, as passed
     * from onResume, instead moves the spinner to match the map's current type without firing an
     * animation.
     */
    private void onMapTypeSelected(View view, int position) {
        if (map != null) {
            int currentType = map.getMapType();
            if (view != null) {
                int selectedType = currentType;
                switch (position) {
                    case 0:
                        selectedType = 1;
                        break;
                    case 1:
                        selectedType = 2;
                        break;
                    case 2:
                        selectedType = 4;
                        break;
                    default:
                        break;
                }
                if (selectedType != currentType) {
                    map.setMapType(selectedType);
                }
            } else {
                switch (currentType) {
                    case 1:
                        mapTypeSpinner.setSelection(0, false);
                        break;
                    case 2:
                        mapTypeSpinner.setSelection(1, false);
                        break;
                    case 4:
                        mapTypeSpinner.setSelection(2, false);
                        break;
                    default:
                        break;
                }
            }
        }
        // Runs even when map is null, since applyMapDrawMode checks it itself; the overlays are
        // then rebuilt so their style matches the map type.
        applyMapDrawMode();
        if (overlays != null) {
            overlays.resetElementsFromModel();
        }
    }

    /**
     * Handle zoom to coordinate.
     *
     * @param position   - the position where the map is zoomed to.
     * @param isTriggerZoom - not used.
     */
    private void zoomToCoordinate(GPSCoordinateType position, boolean isTriggerZoom) {
        // Builds a box centred on position, with the latitude half-width fixed.
        final double zoomWindowLatitude = 0.004166666883975267; // about 460 m

        // The longitude half-width is the latitude half-width times the correction for this
        // position; a correction of 2 gives about 0.00833 degrees.
        double zoomWindowLongitude = FixTypes.calcLongitudeCorrection(position)
                * zoomWindowLatitude;
        LatLng southWest = new LatLng(position.latitude - zoomWindowLatitude,
                position.longitude - zoomWindowLongitude);
        LatLng northEast = new LatLng(position.latitude + zoomWindowLatitude,
                position.longitude + zoomWindowLongitude);
        LatLngBounds latLngBounds = new LatLngBounds(southWest, northEast);
        // Any exception from moving the camera, for example when the map view has not been laid
        // out yet, is swallowed.
        try {
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));
        } catch (Exception ex) {
            // the camera is left where it is
        }
    }

    @Override
    public void addTrigger(View view) {
        if (map != null) {
            // The trigger goes at the average of the latitudes and longitudes of the two corners of the
            // visible region's bounds.
            LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
            // With southwest latitude 48.0 and northeast latitude 48.2, the trigger goes at 48.1.
            double centerLatitude = (bounds.southwest.latitude + bounds.northeast.latitude) / 2;
            double centerLongitude = (bounds.southwest.longitude + bounds.northeast.longitude) / 2;
            // The trigger is placed only after confirmation; nothing happens when map is null.
            confirmTriggerAtPosition(new GPSCoordinateType(centerLatitude, centerLongitude));
        }
    }

    /**
     * Only zooms to the fixed-size window around the position.
     */
    public void openTriggerDetails(GPSCoordinateType selectedPosition) {
        zoomToCoordinate(selectedPosition, true);
    }

    public void showPoi(int poiIndex) {
        // Clearing follow first stops the next status update from pulling the camera back to the
        // live fix.
        followLocation = false;
        applyFollowLocation();
        GPSCoordinateType position = Globals.getPOIs().getPOIPosition(poiIndex);
        openTriggerDetails(position);
    }

    public void showTrack(int trackNumber) {
        followLocation = false;
        applyFollowLocation();
        GPSCoordinateType southWest = new GPSCoordinateType();
        GPSCoordinateType northEast = new GPSCoordinateType();
        // getAreaForTrack fills the two corners as out-parameters; when it returns false, the
        // camera stays put.
        if (Globals.getLaps().getAreaForTrack(trackNumber, southWest, northEast)) {
            LatLng mapSouthWest = new LatLng(southWest.latitude, southWest.longitude);
            LatLng mapNorthEast = new LatLng(northEast.latitude, northEast.longitude);
            LatLngBounds latLngBounds = new LatLngBounds(mapSouthWest, mapNorthEast);
            try {
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));
            } catch (Exception ex) {
                // the camera is left where it is
            }
        }
    }

    @Override
    public void updateStatusIcons(LapTimerEngine engine, boolean lapCountChanged, boolean firstFixAvailable) {
        // The base class runs first; the camera follow is extra to it.
        super.updateStatusIcons(engine, lapCountChanged, firstFixAvailable);
        boolean follow = followLocation;
        // while following, the camera stays at the current fix
        if (follow && map != null && Globals.getFixes().isRealtimeGPSFixUsable())
            zoomToCoordinate(Globals.getFixes().getRealtimeGPSFix().pos, false);
    }

    /*
     * event handling
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        // The spinner is created once; later menu rebuilds reuse it.
        if (mapTypeSpinner == null) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                mapTypeSpinner = new Spinner(this, Spinner.MODE_DROPDOWN);
                toolbar.addView(mapTypeSpinner);
                // The layout params are read after addView, because the toolbar supplies default
                // params when the view is added.
                ViewGroup.LayoutParams params = mapTypeSpinner.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                mapTypeSpinner.setLayoutParams(params);
                // The order of the array entries must match the positions 0 to 2 that
                // onMapTypeSelected maps to map types.
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.menu_maptype_list,
                        android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mapTypeSpinner.setAdapter(adapter);
                mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        onMapTypeSelected(view, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        //Leave things as they are
                    }
                });
            }
        }
        return result;
    }

    @Override
    protected boolean shouldShowActionBarGadget() {
        // The action bar gadget is shown only on tablets.
        return DeviceUtils.isTablet(MapActivity.this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        configure(true, R.menu.activity_map, R.id.map_view);
        // The map is delivered later through setupMap, so map stays null for the rest of onCreate.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
        MapFragmentSetup.setupMapFragment(mapFragment, new MapFragmentSetup.MapContext() {
            @Override
            public void setupMap(GoogleMap googleMap) {
                map = googleMap;
                // These defaults stay in force when the intent has no extras, because of the early
                // return below.
                lapIndex = Globals.getLaps().getReferenceLapIndexForTrack(Globals.getLaps().getCurrentTrack());
                startFromReferenceLap = true;
                Bundle extras = MapActivity.this.getIntent().getExtras();
                if (extras == null) {
                    return;
                }
                if (extras.containsKey("lapIndex")) {
                    lapIndex = extras.getInt("lapIndex");
                    //The calling activity provides the lap to show
                    startFromReferenceLap = false;
                }

                // Precedence: latitude plus longitude wins over poiIndex, which wins over track,
                // and only one of them is acted on. Each one runs 500 ms later on this thread's
                // looper through a Handler.
                if (extras.containsKey("latitude") && extras.containsKey("longitude")) {
                    final double latitude = extras.getDouble("latitude");
                    final double longitude = extras.getDouble("longitude");
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openTriggerDetails(new GPSCoordinateType(latitude, longitude));
                        }
                    }, 500);

                } else {
                    // 0xFFFF comes back when the key is absent and means that no POI was
                    // requested, so index 65535 cannot be requested.
                    final int poiIndex = extras.getInt("poiIndex", 0xFFFF);
                    if (poiIndex != 0xFFFF) {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showPoi(poiIndex);
                            }
                        }, 500);
                    } else {
                        // 0xFF is likewise the "no track" value returned for a missing key.
                        final int trackIndex = extras.getInt("track", 0xFF);
                        if (trackIndex != 0xFF) {
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showTrack(trackIndex);
                                }
                            }, 500);
                        }
                    }
                }
            }

            @Override
            public MapAnnotatorSet getAnnotatorSet() {
                // referenceLapOverlay is created together with overlays, so it is non-null
                // whenever overlays is, which onResume relies on.
                if (overlays == null) {
                    referenceLapOverlay = new ReferenceMapAnnotator(map, MapActivity.this);
                    // With leaderboard support the set has four annotators and adds live
                    // positions; otherwise it has three.
                    if (Defines.supportsLeaderboards) {
                        overlays = new MapAnnotatorSet(new MapAnnotator[]{
                                new FixesMapAnnotator(map, MapActivity.this), new PoiMapAnnotator(map, MapActivity.this),
                                new PositionsMapAnnotator(map, MapActivity.this), referenceLapOverlay});
                    } else {
                        overlays = new MapAnnotatorSet(new MapAnnotator[]{
                                new FixesMapAnnotator(map, MapActivity.this), new PoiMapAnnotator(map, MapActivity.this),
                                referenceLapOverlay});
                    }
                    // The lap to draw is set before start so the first drawing uses it.
                    referenceLapOverlay.setLapIndexAsReference(lapIndex, startFromReferenceLap);
                    overlays.start();
                }
                return overlays;
            }

            @Override
            public Context getContext() {
                // The application context is returned rather than the activity itself.
                return getApplicationContext();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Syncs the spinner to the map's type and refreshes the draw mode and overlays.
        onMapTypeSelected(null, 0);
        if (map != null) {
            try {
                // A SecurityException means location permission is missing; a dialog is shown and
                // the map keeps running without the location layer.
                map.setMyLocationEnabled(true);
            } catch (SecurityException ex) {
                // location permission rejected
                Dialog.show(9342, Defines.appName);
            }
            if (followLocation) {
                shouldFollowLocation(false);
            }
            if (overlays != null) {
                // Restarts the overlays with the lap chosen in setupMap, because onPause stopped
                // them.
                referenceLapOverlay.setLapIndexAsReference(lapIndex, startFromReferenceLap);
                overlays.start();
            }
            applyFollowLocation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (map != null) {
            try {
                // Mirrors onResume: turns off the location layer and stops the overlays while the
                // activity is paused.
                map.setMyLocationEnabled(false);
            } catch (SecurityException ex) {
                Log.e("ERROR", "permission to access current location rejected by user");
            }
        }
        if (overlays != null) {
            overlays.stop();
        }
    }
}
