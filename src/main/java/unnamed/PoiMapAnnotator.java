/*
 * Keeps one MapAnnotation per visible POI on a GoogleMap and lets the user inspect and drag them.
 * updateElementsFromModel reads the visible region and asks the POI store for the POIs in it,
 * passing a minimum distance derived from 36 screen pixels. It then adds annotations keyed by POI
 * index, as alerts, triggers or plain POIs. The class is its annotations' own delegate: it fills
 * their callouts, opens the details screen and moves a POI after a confirmation for its track.
 * While a drag is under way, updates are held back, and a single queued update runs when the move
 * ends.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.POIs;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.TriggerDetailsActivity;
import com.obrivik.laptimer.views.mapannotations.MapAnnotation;
import com.obrivik.tripmaster.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

//-------------------------------------------------------------------------------------------------
// a 'PoiMapAnnotator' should create MapAnnotation object for all pois currently 
// visible in the map region
//-------------------------------------------------------------------------------------------------
public class PoiMapAnnotator extends MapAnnotator implements MapAnnotation.InfoViewProvider, MapAnnotation.DragListener {
    /**
     * Scratch corners overwritten by minPoiDistance. Being static, they are shared by every
     * instance of the class.
     */
    private static GPSCoordinateType minCorner = new GPSCoordinateType();
    private static GPSCoordinateType maxCorner = new GPSCoordinateType();
    
    Activity activity;
    /**
     * updatePending is true from didStartMoving until onPoiMoveFinished. updateQueued records that
     * at least one update was requested in between.
     */
    boolean updatePending;
    boolean updateQueued;

    /**
     * Controls only whether the limit dialog is displayed; poiLimitWarningShown is still set while
     * this is false.
     */
    private boolean showLimitDialog = true;
    static Boolean poiLimitWarningShown = false;

//-------------------------------------------------------------------------------------------------
    public PoiMapAnnotator(GoogleMap googleMap, Activity _activity) {
        super(googleMap, _activity);
        activity = _activity;
    }
//-------------------------------------------------------------------------------------------------
    @Override
    public boolean start() {
        // A successful start turns the dialog off until the next reset, so a limit hit in that
        // span is marked as shown without any dialog appearing.
        boolean retVal = super.start();
        if ( retVal == true ) {
            showLimitDialog = false;
        }
        return retVal;
    }
//-------------------------------------------------------------------------------------------------
    @Override
    public void reset() {
        // The update runs before the flag is set back, so it still uses the flag's earlier value;
        // from then on the dialog may show.
        updateElementsFromModel();
        showLimitDialog = true;
    }
//-------------------------------------------------------------------------------------------------
    private double minPoiDistance() {
        double retVal = 0.0;
        if ( model != null ) {
            LatLngBounds bounds = model.getProjection().getVisibleRegion().latLngBounds;
            LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2, (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
            double POI_SIZE = 36.0;
            Point centerPos = model.getProjection().toScreenLocation(center);
            // p0 and p1 name the same Point, so the second shift starts from the first. For a
            // center at (200, 300), minCoord is read at (182, 282) and maxCoord at (218, 318),
            // which is 36 pixels apart on each axis.
            Point p0 = centerPos; p0.x -= (int)(POI_SIZE/2);   p0.y -= (int)(POI_SIZE/2);
            LatLng minCoord = model.getProjection().fromScreenLocation(p0);
            Point p1 = centerPos; p1.x += (int)POI_SIZE;   p1.y += (int)POI_SIZE;
            LatLng maxCoord = model.getProjection().fromScreenLocation(p1);
            minCorner.latitude = minCoord.latitude;
            minCorner.longitude = minCoord.longitude;
            maxCorner.latitude = maxCoord.latitude;
            maxCorner.longitude = maxCoord.longitude;
            retVal = FixTypes.calcDistance10(minCorner, maxCorner);
        }
        return retVal;
    }
//-------------------------------------------------------------------------------------------------
    private MapAnnotation createPoiAnnotation(int poiIndex, String description, GPSCoordinateType coord, int poiPositionIndex, boolean highLevel) {
        // Every annotation built here carries "poiIndex" in userInfo. moveAnnotation, fillInfoView and
        // showInfo unbox it without a null check.
        Map userInfo = new HashMap();
        userInfo.put("poiIndex", poiIndex);
        MapAnnotation annotation = MapAnnotation.create(
                highLevel ? MapAnnotation.FeatureStyle.FeatureStylePOILarge : MapAnnotation.FeatureStyle.FeatureStylePOINormal,
                coord,
                this,
                userInfo,
                context
        );
        // A null or empty description becomes the localized unspecified text, and label and title
        // end up equal.
        if (description == null || description.length() == 0) {
            description = StringUtils.LOCSTR(R.string.ls_Unspecified);
        }
        annotation.label = description;
        annotation.title = description;
        annotation.anchor = poiPositionIndex;
        return annotation;
    }
//-------------------------------------------------------------------------------------------------
    private MapAnnotation createTriggerAnnotation(int trigType, int poiIndex, String description, GPSCoordinateType coord, int direction, int poiPositionIndex) {
        Map userInfo = new HashMap();
        userInfo.put("poiIndex", poiIndex);
        MapAnnotation annotation = MapAnnotation.create(trigType, coord, this, userInfo, context);
        annotation.rotation = direction;
        annotation.label = description;
        annotation.title = annotation.label;
        annotation.anchor = poiPositionIndex;
        return annotation;
    }
//-------------------------------------------------------------------------------------------------
    private MapAnnotation createAlertAnnotation(int poiIndex, GPSCoordinateType coord, int poiPositionIndex) {
        Map userInfo = new HashMap();
        userInfo.put("poiIndex", poiIndex);
        MapAnnotation annotation = MapAnnotation.create(MapAnnotation.FeatureStyle.FeatureStyleAlertOnTrack, coord, this, userInfo, context);
        // label is not set here, so the title takes whatever MapAnnotation.create left in
        // label.
        annotation.title = annotation.label;
        annotation.anchor = poiPositionIndex;
        return annotation;
    }
//-------------------------------------------------------------------------------------------------
    @Override
    public void updateElementsFromModel() {
        // During a drag the request is only remembered; however many arrive, onPoiMoveFinished
        // runs a single update afterwards.
        if ( updatePending ) {
            updateQueued = true;
        } else {
            if ( Tracing.isClassEnabled(41) ) Tracing.TRACE(41, 0, "call to POIsMapAnnotator::updateElementsFromModel ()");

            LatLngBounds coordsBounds = model.getProjection().getVisibleRegion().latLngBounds;
            LatLng center = new LatLng((coordsBounds.southwest.latitude + coordsBounds.northeast.latitude) / 2, (coordsBounds.southwest.longitude + coordsBounds.northeast.longitude) / 2);
            GPSCoordinateType centerCoord = new GPSCoordinateType();
            centerCoord.latitude = center.latitude;
            centerCoord.longitude = center.longitude;

            // NOTE: the span is the difference (in degrees) between extremal latitude and longitude values visible in the map region
            // at maps current zoom level - it's not a 'radius' of visible area
            double coordinateDeltaLatitude = java.lang.Math.abs(coordsBounds.northeast.latitude - coordsBounds.southwest.latitude);
            double coordinateDeltaLongitude = java.lang.Math.abs(coordsBounds.northeast.longitude - coordsBounds.southwest.longitude);
            if ( Tracing.isClassEnabled(41) ) {
                Tracing.TRACE(41, 4, "centerCoord: " + centerCoord);
                Tracing.TRACE(41, 4, String.format(Locale.ENGLISH, "span delta latitude: %.2f, longitude: %.2f degrees", coordinateDeltaLatitude, coordinateDeltaLongitude));
            }

            GPSCoordinateType minCoord = new GPSCoordinateType();
            GPSCoordinateType maxCoord = new GPSCoordinateType();
            // The box is rebuilt from the center and the half spans. For example, latitudes 10 and
            // 12 give center 11 and span 2, so the box again runs from 10 to 12.
            minCoord.latitude = centerCoord.latitude - (coordinateDeltaLatitude / 2);
            maxCoord.latitude = centerCoord.latitude + (coordinateDeltaLatitude / 2);
            minCoord.longitude = centerCoord.longitude - (coordinateDeltaLongitude / 2);
            maxCoord.longitude = centerCoord.longitude + (coordinateDeltaLongitude / 2);
            // radius: distance between two opposite corners of the visible area
            long radius = (long) FixTypes.calcDistance10(minCoord, maxCoord);
            if ( Tracing.isClassEnabled(41) ) {
                // Dividing by 10 × 1000 turns tenths of a metre into kilometres; for example,
                // 52000 is traced as 5.2 km.
                Tracing.TRACE(41, 4, String.format(Locale.ENGLISH, "radius used is %.1f km", radius / (10.0 * 1000.0)));
                Tracing.TRACE(41, 4, "minCoord: " + minCoord);
                Tracing.TRACE(41, 4, "maxCoord: " + maxCoord);
            }

            this.startElementsUpdate();

            double minDistance = minPoiDistance();
            if (Tracing.isClassEnabled(41))
                Tracing.TRACE(41, 4, String.format(Locale.ENGLISH, "min distance between POIs: %.0f m", minDistance / 10.0));

            GPSCoordinateType onePOI;
            String hashed;

            // poiIndexes is read right after the query and paired with pois by position, so
            // poiIndexes[i] is taken as the store index of pois[i]. A null pois array skips the
            // loop.
            POIs.GPSPOIType[] pois = Globals.getPOIs().getPOIsInArea(minCoord, maxCoord, minDistance);
            int[] poiIndexes = Globals.getPOIs().getPOIIndexesInArea();
            for (int i = 0; pois != null && i < pois.length; i += 1) {
                onePOI = pois[i].pos;
                if (onePOI.isValid() == true) {
                    int triggerType = pois[i].triggerType;
                    // The key is the decimal POI index, so index 42 is stored under "42", and a
                    // POI that already has an annotation under its key is not added again.
                    hashed = Integer.valueOf(poiIndexes[i]).toString();
                    MapAnnotation existingAnnotation = this.getAnnotation(hashed);
                    if (existingAnnotation == null) {
                        MapAnnotation annotation;

                        // The checks run in order: an alert on track comes first, then any
                        // non-zero trigger type, and only then a plain POI, which is drawn large
                        // when its level is 2 or more.
                        if ( Globals.getPOIs().isAlertOnTrack(poiIndexes[i]) ) {
                            // create alert annotation
                            annotation = createAlertAnnotation(poiIndexes[i], onePOI, pois[i].poiPosition);
                        }
                        else if ( triggerType != 0 ) {
                            // trigger -> create anyway
                            annotation = createTriggerAnnotation(triggerType, poiIndexes[i], pois[i].description, onePOI, pois[i].direction1, pois[i].poiPosition);
                        }
                        else {
                            // POI
                            annotation = createPoiAnnotation(poiIndexes[i], pois[i].description, onePOI, pois[i].poiPosition, pois[i].level >= 2);
                        }
                        this.addAnnotation(annotation, hashed);
                    }
                    else {
                        // An existing annotation only gets its cached coordinate refreshed before
                        // removeAnnotation is called with its key; no new annotation is created
                        // for it.
                        existingAnnotation.coordinate = onePOI;
                        this.removeAnnotation(hashed);
                    }
                }
            }
            this.stopElementsUpdate();

            // The static flag is cleared whenever the limit is not reached, so the warning can
            // come up again the next time the limit is hit.
            if (Globals.getPOIs().isPoiLimitReached()) {
                // the POI limit was reached -> show warning
                if (!poiLimitWarningShown) {
                    // warning is only shown once, but can
                    // be triggered from different instances so static
                    // is used for that purpose
                    if ( showLimitDialog ) {
                        Dialog.show(7300);
                    }
                    poiLimitWarningShown = true;
                }
            } else {
                poiLimitWarningShown = false;
            }

            Tracing.TRACE(41, 1, "POIsMapAnnotator::updateElementsFromModel () returns");
        }
    }
//-------------------------------------------------------------------------------------------------
    @Override
    public void didStartMoving(MapAnnotation annotation) {
        // From here until the move ends, calls to updateElementsFromModel are queued instead of
        // run.
        updatePending = true;
    }
    // helper function that ends a pending POI move, runs a queued update
    // and reports the result to the move callback
    private void onPoiMoveFinished(boolean reloadData, MapAnnotation.DragListener.MoveCallback moveCallback) {
        // The pending flag is cleared before the queued update runs; otherwise that update would
        // only queue itself again.
        updatePending = false;
        if ( updateQueued ) {
            updateQueued = false;
            updateElementsFromModel();
        }
        if ( moveCallback != null ) {
            moveCallback.onResult(reloadData);
        }
    }
    @Override
    public void moveAnnotation(final MapAnnotation annotation, final GPSCoordinateType newPos, final MapAnnotation.DragListener.MoveCallback moveCallback) {
        // Unboxes without a null check, so any annotation given to this method needs a poiIndex
        // entry, as the create methods above put in.
        int poiIndex = (Integer) annotation.info.get("poiIndex");
        // For 65535 no confirmation is asked, and the move finishes at once with reloadData false.
        if ( poiIndex != 65535 ) {
            int trackIndex = Globals.getPOIs().getTrack(poiIndex);
            // Confirmation may complete later. Every path through the callback ends in
            // onPoiMoveFinished, so the pending flag is released whether the user agrees, refuses
            // or the new position is invalid.
            TrackConfirmation.confirmTrackAction(false, trackIndex, new TrackConfirmation.ConfirmationCallback() {
                @Override
                public void onConfirmed(boolean confirmed) {
                    boolean reloadData = false;
                    if(confirmed) {
                        if(newPos.isValid()) {
                            // setPOIPosition can return a different index for the moved POI, while
                            // this annotation's key and userInfo still hold the old index.
                            int newIndex = Globals.getPOIs().setPOIPosition(poiIndex, newPos);
                            // make sure to change the cached coordinates in the annotation
                            // we are dealing with to be correct
                            annotation.coordinate = newPos;
                            // signal that we will need a data reload since the poi has been moved/changed
                            reloadData = true;

                            if ( newIndex != poiIndex ) {
                                // the POI index changed -> post a delayed resetElementsFromModel()
                                new android.os.Handler().postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                PoiMapAnnotator.this.resetElementsFromModel();
                                            }
                                        },
                                        500
                                );
                            }
                        }
                    }
                    onPoiMoveFinished(reloadData, moveCallback);
                }
            });
        } else {
            // invalid poi index
            onPoiMoveFinished(false, moveCallback);
        }
    }

    @Override
    public void fillInfoView(MapAnnotation annotation, LinearLayout layout) {
        // Runs after getInfoContents has set the defaults. It shows the right disclosure accessory
        // and replaces the title with getDescription. When the store holds a valid position for
        // the POI, it also sets and shows the subtitle as the full coordinate text; otherwise the
        // subtitle stays as the adapter left it.
        ImageView imageView = (ImageView)layout.findViewById(R.id.rightCalloutAccessoryView);
        imageView.setImageResource(R.drawable.accessorydetaildisclosureindicatortintblue);
        imageView.setVisibility(View.VISIBLE);
        TextView textView = (TextView)layout.findViewById(R.id.titleTextView);
        textView.setText(annotation.getDescription());
        int poiIndex = (Integer) annotation.info.get("poiIndex");
        GPSCoordinateType pos = Globals.getPOIs().getPOIPosition(poiIndex);
        if ( pos != null ) {
            if ( pos.isValid() ) {
                textView = (TextView) layout.findViewById(R.id.subtitleTextView);
                textView.setText(pos.convFullGPSCoordToStr());
                textView.setVisibility(View.VISIBLE);
            }
        }
    }
    @Override
    public void showInfo(MapAnnotation annotation) {
        // Opens the details screen in editable mode with the POI index as an extra; for 65535
        // nothing happens.
        int poiIndex = (Integer) annotation.info.get("poiIndex");
        if (poiIndex != 65535) {
        Intent intent = new Intent(activity, TriggerDetailsActivity.class);
        intent.putExtra("poiIndex", poiIndex);
        intent.putExtra("editable", true);
        activity.startActivity(intent);
    }
    }

    @Override
    public boolean canMove(MapAnnotation annotation) {
        // Always allows the move.
        return true;
}
}
