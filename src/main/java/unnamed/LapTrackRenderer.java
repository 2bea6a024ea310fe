/*
 * Turns one recorded lap, read record by record from the global fix store, into Android Path
 * objects and annotations on a MapGadget. It draws the lap track, its reference lap, coloured
 * acceleration ribbons, accuracy circles, fix icons, speed extremes, points of interest and
 * distance ranges. Longitude and latitude are multiplied by 1000 with pToScaledCoord and divided
 * back with pFromScaledCoord, so paths, annotations and area lookups share one scale. drawLapTrack
 * does the main work: createMapGadget runs it on an offscreen gadget, which renderBitmap paints
 * into a bitmap and computeTransformation uses only for its matrix.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.Fixes;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.GPSRecordType;
import com.obrivik.gpslibrary.model.MinMaxEngine;
import com.obrivik.gpslibrary.model.POIs;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.laptimer.views.MapGadget;
import com.obrivik.laptimer.views.mapannotations.MapAnnotation;

import java.util.Arrays;

public class LapTrackRenderer
{
    /**
     * Sentinel meaning no lap or no track. It is compared against the lap, the reference lap and
     * the track index.
     */
    private static final int INVALID_LAP_INDEX = 65535;

    private int lapIndex;
    private int trackIndex;

    public LapTrackRenderer(int lap, int track)
    {
        // A sentinel lap is replaced by the lap the lap store picks to visualize this track. If
        // that lookup also yields the sentinel, the drawing methods skip all lap data.
        lapIndex = lap == INVALID_LAP_INDEX ? Globals.getLaps().getLapIndexForVizualizationForTrack(track) : lap;
        trackIndex = track;
    }

    public void showTrackPath(MapGadget mapViewGadget, Path path)
    {
        // Clearing first means the given path replaces every layer and annotation the gadget held.
        mapViewGadget.clear();
        mapViewGadget.setTrackPath(path);
    }

    /**
     * Clears the gadget and fills it in order: track bounds, reference lap, the lap's track path
     * with its optional acceleration, accuracy, fix and speed-extreme layers, and finally POIs in
     * the visible area when fitToCenter is set. Each flag switches its layer independently. With
     * allPoints false, long laps are thinned to about 400 drawn records.
     */
    public void drawLapTrack(MapGadget mapViewGadget, boolean showAccuracy, boolean showAcceleration, boolean showSpeedMinMax, boolean showFixInformation, boolean fitToCenter, boolean allPoints)
    {
        mapViewGadget.clear();

        // Set only when a second distinct position is drawn. A lap with no records, or with all
        // records at one position, ends with a null track path.
        boolean showParts = false;
        Path accelerationGLowPath = null, accelerationMLowPath = null, accelerationHLowPath = null, accelerationMLinealPath = null, accelerationLLinealPath = null, accuracyPath = null, trackPath = null, refTrackPath = null;

        // Both track 0 and the sentinel mean no track, so only a real track widens the bounds to
        // its stored area. The two corners are passed as longitude, latitude pairs.
        if (trackIndex != INVALID_LAP_INDEX && trackIndex != 0)
        {
            GPSCoordinateType minCoordinate = new GPSCoordinateType();
            GPSCoordinateType maxCoordinate = new GPSCoordinateType();

            if (Globals.getLaps().getAreaForTrack(trackIndex, minCoordinate, maxCoordinate))
            {
                mapViewGadget.extendBounds(new float[]{(float) minCoordinate.longitude, (float) minCoordinate.latitude});
                mapViewGadget.extendBounds(new float[]{(float) maxCoordinate.longitude, (float) maxCoordinate.latitude});
            }
        }

        if (lapIndex != INVALID_LAP_INDEX)
        {
            GPSRecordType recordType = new GPSRecordType();
            out_long lIdx = new out_long();
            long stepWidth = 0;

            // stepWidth is how many records are skipped after each one read. Example: 1200 records
            // gives (1200 - 400) / 399 = 2, so every third record is used. Integer division
            // floors, so 700 records gives 300 / 399 = 0 and every record is drawn.
            if (allPoints == false)
            {
                long nrOfRecords = Globals.getFixes().getNumRecords(lapIndex);
                long maxRecords = 400;

                if (nrOfRecords > maxRecords)
                {
                    stepWidth = (nrOfRecords - maxRecords) / (maxRecords - 1);
                }
            }

            if (showAcceleration == true)
            {
                if (Globals.getFixes().getFirstRecord(lapIndex, lIdx, recordType) == true)
                {
                    // If the first record's acceleration source is 2 or its g-position is zero,
                    // lateral acceleration is recalculated for the whole lap with argument 200.
                    // Otherwise only the last record's g-position is recomputed from its position,
                    // heading and lateral acceleration, and it is written back only if it changed.
                    if (recordType.accelerationFix.source == 2 || recordType.accelerationFix.gPos.isZero())
                    {
                        Globals.getFixes().recalculateLateralAcceleration(lapIndex, 200);
                    }
                    else
                    {
                        GPSCoordinateType gPos = new GPSCoordinateType();
                        long nrOfRecords = Globals.getFixes().getNumRecords(lapIndex);

                        if (nrOfRecords > 0)
                        {
                            // After getFirstRecord, lIdx holds the first record's index, so first
                            // plus count minus one addresses the last record.
                            long lastIdx = lIdx.value + nrOfRecords - 1;
                            Globals.getFixes().getRecord(lastIdx, recordType);

                            FixTypes.calcGPos(recordType.gpsFix.pos, (short) recordType.gpsFix.direction10, recordType.accelerationFix.lateralAcceleration100, gPos);

                            if (!recordType.accelerationFix.gPos.isEqualTo(gPos))
                            {
                                recordType.accelerationFix.gPos = gPos;
                                Globals.getFixes().changeRecord(lastIdx, recordType);
                            }
                        }
                    }

                    // There are five acceleration layers. Three filled lateral bands are chosen by
                    // acceleration colour, and two lineal lines are split by the sign of lineal
                    // acceleration.
                    accelerationHLowPath = new Path();
                    accelerationMLowPath = new Path();
                    accelerationGLowPath = new Path();
                    accelerationMLinealPath = new Path();
                    accelerationLLinealPath = new Path();
                }
                else
                {
                    // Without a first record the acceleration layers are turned off, so the loop
                    // below never touches these null paths.
                    accelerationHLowPath = accelerationMLowPath = accelerationGLowPath = accelerationMLinealPath = accelerationLLinealPath = null;
                    showAcceleration = false;
                }
            }

            if (showAccuracy)
            {
                accuracyPath = new Path();
            }

            // The reference lap is walked in full, without thinning. Consecutive identical scaled
            // points are skipped, so no zero-length segments are added.
            int refLapIndex = Globals.getLaps().getReferenceLapIndexForLap(lapIndex, true);

            if (refLapIndex != INVALID_LAP_INDEX && Globals.getLaps().hasDataRecording(refLapIndex))
            {
                refTrackPath = new Path();
                float x = 0, y = 0, lx, ly;
                boolean first = true;

                for (boolean refHasRecord = Globals.getFixes().getFirstRecord(refLapIndex, lIdx, recordType); refHasRecord; refHasRecord = Globals.getFixes().getNextRecord(refLapIndex, lIdx, recordType))
                {
                    lx = x;
                    ly = y;

                    x = pToScaledCoord(recordType.gpsFix.pos.longitude);
                    y = pToScaledCoord(recordType.gpsFix.pos.latitude);

                    if (first == true)
                    {
                        first = false;
                        refTrackPath.moveTo(x, y);
                    }
                    else if (x != lx || y != ly)
                    {
                        refTrackPath.lineTo(x, y);
                    }
                }
            }

            if (refTrackPath != null)
            {
                mapViewGadget.setReferencePath(refTrackPath);
            }

            // The engine is created with 150 and reports speed extremes along the lap. Its peer is
            // released after the loop.
            MinMaxEngine minMaxEngine = showSpeedMinMax ? new MinMaxEngine(150) : null;
            trackPath = new Path();
            // lx, ly, lax, lay, lLateral and lA100 carry the previous distinct point into the next
            // segment.
            float x, y, lx = 0, ly = 0;
            int lLateral = 0;
            short lA100 = 0;
            float ax, ay, lax = 0, lay = 0;
            boolean first = true;
            // getFirstRecord restarts lIdx and recordType, which the reference walk left at its
            // end.
            boolean hasNext = Globals.getFixes().getFirstRecord(lapIndex, lIdx, recordType);

            while (hasNext)
            {
                // only records at a new position become the previous point
                boolean updatePrevious;

                x = pToScaledCoord(recordType.gpsFix.pos.longitude);
                y = pToScaledCoord(recordType.gpsFix.pos.latitude);

                // When the g-position is unset or invalid, the ribbon's outer edge falls back onto
                // the track point, so that edge has zero width.
                if (recordType.accelerationFix.gPos.isSet() && recordType.accelerationFix.gPos.isValid())
                {
                    ax = pToScaledCoord(recordType.accelerationFix.gPos.longitude);
                    ay = pToScaledCoord(recordType.accelerationFix.gPos.latitude);
                }
                else
                {
                    ax = x;
                    ay = y;
                }

                if (first)
                {
                    first = false;
                    trackPath.moveTo(x, y);

                    if (showAcceleration)
                    {
                        accelerationMLinealPath.moveTo(x, y);
                        accelerationLLinealPath.moveTo(x, y);
                    }

                    updatePrevious = true;
                }
                else if (x != lx || y != ly)
                {
                    // Each new position adds a track segment. The ribbon quad joins the previous
                    // and current track points to the current and previous g-positions.
                    showParts = true;
                    trackPath.lineTo(x, y);

                    if (showAcceleration)
                    {
                        // The band colour uses the larger lateral magnitude of the segment's two
                        // ends, so a spike at either end colours the whole segment. A colour
                        // outside 0 to 2 leaves the segment undrawn.
                        int ula = Math.max(lLateral, Math.abs(recordType.accelerationFix.lateralAcceleration100));

                        Path part = new Path();
                        part.moveTo(lx, ly);
                        part.lineTo(x, y);
                        part.lineTo(ax, ay);
                        part.lineTo(lax, lay);
                        part.close();

                        switch (Fixes.accelerationColor((short) ula))
                        {
                            case 0:
                                accelerationGLowPath.addPath(part);
                                break;

                            case 1:
                                accelerationMLowPath.addPath(part);
                                break;

                            case 2:
                                accelerationHLowPath.addPath(part);
                                break;
                        }

                        short nextA100 = recordType.accelerationFix.linealAcceleration100;

                        // The sign of lineal acceleration decides which line draws the segment.
                        // Non-negative ends draw on the M line and negative ends on the L line,
                        // and each line lifts its pen with moveTo where the other draws.
                        if ((lA100 >= 0) && (nextA100 >= 0))
                        {
                            accelerationMLinealPath.lineTo(x, y);
                            accelerationLLinealPath.moveTo(x, y);
                        }
                        else if ((lA100 < 0) && (nextA100 < 0))
                        {
                            accelerationMLinealPath.moveTo(x, y);
                            accelerationLLinealPath.lineTo(x, y);
                        }
                        else
                        {
                            // On a sign change the segment is split where the linear interpolation
                            // crosses zero. The signs differ, so fl is nonzero. Example: lA100 =
                            // 30 and next = -10 give fl = 40 and fx = lx + (x - lx) * 0.75, three
                            // quarters of the way along.
                            float fx, fy, fl;
                            fl = (short) (lA100 - nextA100);
                            fx = lx + (x - lx) * lA100 / fl;
                            fy = ly + (y - ly) * lA100 / fl;

                            // Falling from non-negative to negative, M draws up to the crossing
                            // and L draws from it. The else branch handles the reverse change, a
                            // rise to non-negative.
                            if ((lA100 >= 0) && (nextA100 < 0))
                            {
                                accelerationMLinealPath.lineTo(fx, fy);
                                accelerationLLinealPath.moveTo(fx, fy);
                                accelerationMLinealPath.moveTo(x, y);
                                accelerationLLinealPath.lineTo(x, y);
                            }
                            else
                            {
                                accelerationMLinealPath.moveTo(fx, fy);
                                accelerationLLinealPath.lineTo(fx, fy);
                                accelerationMLinealPath.lineTo(x, y);
                                accelerationLLinealPath.moveTo(x, y);
                            }
                        }
                    }

                    updatePrevious = true;
                }
                else
                {
                    // A repeated position adds nothing and keeps the previous point, so the next
                    // distinct record connects back to the last one drawn.
                    updatePrevious = false;
                }

                // Accuracy circles and fix icons are added for every visited record, repeated
                // positions included. r is twice the scaled accuracy, so the arc's radius r / 2
                // equals the accuracy in map units.
                if (showAccuracy == true)
                {
                    float r = pToScaledCoord(Units.inverseScale(recordType.gpsFix.accuracy10)) * 2;
                    accuracyPath.moveTo(x, y + r);
                    accuracyPath.addArc(new RectF(x - r / 2, y - r / 2, x + r / 2, y + r / 2), 0, 360);
                    accuracyPath.close();
                }

                if (showFixInformation == true)
                {
                    addFixAnnotation(FixStatus.fixIcon(recordType.gpsFix), recordType.gpsFix.pos, mapViewGadget);
                }

                if (updatePrevious)
                {
                    lLateral = Math.abs(recordType.accelerationFix.lateralAcceleration100);
                    lA100 = recordType.accelerationFix.linealAcceleration100;
                    lx = x;
                    ly = y;
                    lay = ay;
                    lax = ax;
                }

                // Speed and position are captured before advancing, because getNextRecord
                // overwrites recordType.
                GPSCoordinateType minMaxPos = null;
                int speed = 0;

                if (showSpeedMinMax == true)
                {
                    speed = Fixes.getSpeed(recordType.gpsFix, recordType.obdFix);
                    minMaxPos = new GPSCoordinateType(recordType.gpsFix.pos);
                }

                // When thinning, adding stepWidth before getNextRecord skips that many records.
                lIdx.value += stepWidth;
                hasNext = Globals.getFixes().getNextRecord(lapIndex, lIdx, recordType);

                if (showSpeedMinMax == true)
                {
                    // The engine is told whether this was the last record. Result 1 adds a
                    // max-speed label, 2 adds a min-speed label and 0 adds nothing.
                    switch (minMaxEngine.step(speed, minMaxPos, !hasNext))
                    {
                        case 0:
                            break;

                        case 1:
                        {
                            GPSCoordinateType pos = new GPSCoordinateType();
                            addSpeedAnnotation(minMaxEngine.getLastMaxValue(null, pos), pos, true, mapViewGadget);
                        }
                        break;

                        case 2:
                        {
                            GPSCoordinateType pos = new GPSCoordinateType();
                            addSpeedAnnotation(minMaxEngine.getLastMinValue(null, pos), pos, false, mapViewGadget);
                        }
                        break;
                    }
                }
            }

            if (minMaxEngine != null)
            {
                minMaxEngine.releasePeer();
            }

            // Without a second distinct point, the gadget gets null instead of a path made of a
            // lone moveTo.
            if (showParts)
            {
                mapViewGadget.setTrackPath(trackPath);
            }
            else
            {
                mapViewGadget.setTrackPath(null);
            }

            if (showAcceleration)
            {
                mapViewGadget.setAccelerationPath(accelerationGLowPath, accelerationMLowPath, accelerationHLowPath);
                mapViewGadget.setAccelerationPath(accelerationMLinealPath, accelerationLLinealPath);
            }

            if (showAccuracy)
            {
                mapViewGadget.setAccuracyPath(accuracyPath);
            }
        }

        // The visible area is the bounds grown by the zoom factor and kept centred. Example:
        // bounds 100 wide with zoomFactor 0.95 move left by 2.5 and give a width of about 105.3.
        if (fitToCenter)
        {
            RectF r = new RectF();
            r.left = mapViewGadget.bounds.left - ((mapViewGadget.bounds.width() * (1 - mapViewGadget.zoomFactor)) / 2);
            r.top = mapViewGadget.bounds.top - ((mapViewGadget.bounds.height() * (1 - mapViewGadget.zoomFactor)) / 2);
            r.right = r.left + (mapViewGadget.bounds.width() / mapViewGadget.zoomFactor);
            r.bottom = r.top + (mapViewGadget.bounds.height() / mapViewGadget.zoomFactor);
            drawPoisInArea(mapViewGadget, r);
        }
    }

    /**
     * Map path coordinates are the raw longitude and latitude times 1000. pFromScaledCoord
     * reverses this.
     */
    public static float pToScaledCoord(double v)
    {
        return (float) (v * 1000);
    }

    public static double pFromScaledCoord(double v)
    {
        return v / 1000;
    }

    private void addPoiAnnotation(String name, GPSCoordinateType pos, int level, boolean isNegative, MapGadget mapViewGadget)
    {
        GPSCoordinateType mappedPos;

        mappedPos = new GPSCoordinateType(pos);
        mappedPos.longitude = pToScaledCoord(mappedPos.longitude);
        mappedPos.latitude = pToScaledCoord(mappedPos.latitude);

        MapAnnotation.FeatureStyle style;

        // A negative POI gets the large style. drawPoisInArea passes level >= 2 as this flag.
        if (isNegative)
        {
            style = MapAnnotation.FeatureStyle.FeatureStylePOILarge;
        }
        else
        {
            style = MapAnnotation.FeatureStyle.FeatureStylePOINormal;
        }

        MapAnnotation a = MapAnnotation.create(style, mappedPos, mapViewGadget.getContext());

        a.label = name;
        a.anchor = level;

        mapViewGadget.addAnnotation(a, false);
    }

    private void addSpeedAnnotation(int speed, GPSCoordinateType pos, boolean isMax, MapGadget mapViewGadget)
    {
        // Speeds below 15 produce no label.
        if (speed >= 15)
        {
            String speedText = Units.SpeedToStr((short) speed, true, true);
            GPSCoordinateType mappedPos;

            mappedPos = new GPSCoordinateType(pos);
            mappedPos.longitude = pToScaledCoord(mappedPos.longitude);
            mappedPos.latitude = pToScaledCoord(mappedPos.latitude);

            MapAnnotation a = MapAnnotation.create(isMax ? MapAnnotation.FeatureStyle.FeatureStyleMaxSpeed : MapAnnotation.FeatureStyle.FeatureStyleMinSpeed, mappedPos, mapViewGadget.getContext());

            a.label = speedText;
            a.anchor = 4;

            mapViewGadget.addAnnotation(a, true);
        }
    }

    private void addLabelAnnotation(int poiType, String name, GPSCoordinateType pos, int level, int rotation, MapGadget mapViewGadget)
    {
        GPSCoordinateType mappedPos;

        mappedPos = new GPSCoordinateType(pos);
        mappedPos.longitude = pToScaledCoord(mappedPos.longitude);
        mappedPos.latitude = pToScaledCoord(mappedPos.latitude);

        MapAnnotation a = MapAnnotation.create(poiType, mappedPos, null, null, mapViewGadget.getContext());

        a.rotation = rotation;
        a.label = name;
        a.anchor = level;

        mapViewGadget.addAnnotation(a, false);
    }

    private void addAlertAnnotation(GPSCoordinateType pos, int heading, MapGadget mapViewGadget)
    {
        GPSCoordinateType mappedPos;

        mappedPos = new GPSCoordinateType(pos);
        mappedPos.longitude = pToScaledCoord(mappedPos.longitude);
        mappedPos.latitude = pToScaledCoord(mappedPos.latitude);

        MapAnnotation a = MapAnnotation.create(MapAnnotation.FeatureStyle.FeatureStyleAlertOnTrack, mappedPos, mapViewGadget.getContext());

        a.anchor = heading;

        mapViewGadget.addAnnotation(a, false);
    }

    private void addFixAnnotation(int fixStatus, GPSCoordinateType pos, MapGadget mapViewGadget)
    {
        GPSCoordinateType mappedPos;
        // Statuses 0, 4 and 5, and any value not listed, fall back to the unknown-fix style.
        MapAnnotation.FeatureStyle status = MapAnnotation.FeatureStyle.FeatureStyleUnknownFix;

        switch (fixStatus)
        {
            case 0:
                status = MapAnnotation.FeatureStyle.FeatureStyleUnknownFix;
                break;

            case 1:
                status = MapAnnotation.FeatureStyle.FeatureStyleBadFix;
                break;

            case 2:
                status = MapAnnotation.FeatureStyle.FeatureStyleBaseFix;
                break;

            case 3:
                status = MapAnnotation.FeatureStyle.FeatureStyleOkFix;
                break;

            case 4:
            case 5:
                status = MapAnnotation.FeatureStyle.FeatureStyleUnknownFix;
                break;
        }

        mappedPos = new GPSCoordinateType(pos);
        mappedPos.longitude = pToScaledCoord(mappedPos.longitude);
        mappedPos.latitude = pToScaledCoord(mappedPos.latitude);

        MapAnnotation annotation = MapAnnotation.create(status, mappedPos, mapViewGadget.getContext());

        annotation.rotation = 0;

        mapViewGadget.addAnnotation(annotation, true);
    }

    public void drawPoisInArea(MapGadget mapViewGadget, RectF area)
    {
        // Annotations are pruned first, and then one is added for each POI in the area that passes
        // the checks below.
        mapViewGadget.pruneAnnotations();

        GPSCoordinateType startPos = new GPSCoordinateType(area.top, area.left);
        GPSCoordinateType endPos = new GPSCoordinateType(area.bottom, area.right);
        // Both corners are converted back from scaled map units before the POI query.
        startPos.longitude = pFromScaledCoord(startPos.longitude);
        startPos.latitude = pFromScaledCoord(startPos.latitude);
        endPos.longitude = pFromScaledCoord(endPos.longitude);
        endPos.latitude = pFromScaledCoord(endPos.latitude);
        POIs.GPSPOIType poi;
        POIs.GPSPOIType pois[] = Globals.getPOIs().getPOIsInArea(startPos, endPos, POIs.defaultDistance);
        // poiIndexes is read right after the area query and is indexed in step with pois.
        int poiIndexes[] = Globals.getPOIs().getPOIIndexesInArea();

        int index = 0;

        while ((pois != null) && (index < pois.length))
        {
            poi = pois[index];

            switch (poi.triggerType)
            {
                // A trigger type 8 POI that is an alert on track gets an alert marker. Otherwise
                // control falls through to default and it is handled as an ordinary POI.
                case 8:
                {
                    if (Globals.getPOIs().isAlertOnTrack(poiIndexes[index]))
                    {
                        addAlertAnnotation(poi.pos, poi.poiPosition, mapViewGadget);
                        break;
                    }
                }

                default:
                {
                    int poiTrackIndex = Globals.getPOIs().getTrack(poiIndexes[index]);

                    // A POI is shown when this renderer has no track (sentinel or 0), when the POI
                    // has track 0, or when the two tracks match.
                    if (((trackIndex == INVALID_LAP_INDEX) || (trackIndex == 0) || (trackIndex == poiTrackIndex) || (poiTrackIndex == 0)))
                    {
                        GPSCoordinateType p = poi.pos;

                        // Trigger type 0 is a plain POI. Any other type becomes a label rotated by
                        // direction1.
                        if (poi.triggerType != 0)
                        {
                            addLabelAnnotation(poi.triggerType, poi.description, p, poi.poiPosition, poi.direction1, mapViewGadget);
                        }
                        else
                        {
                            addPoiAnnotation(poi.description, p, poi.poiPosition, poi.level >= 2, mapViewGadget);
                        }
                    }
                }
                break;
            }

            index++;
        }
    }

    public void drawDistanceRange(MapGadget mapGadget, long startRange, long endRange, boolean containsGPos)
    {
        Path path = null;

        // An empty range or a missing lap passes null to setOverlayPath. Otherwise records are
        // matched on distanceFromStart10, inclusive at both ends, over the whole lap without
        // thinning.
        if (((endRange - startRange) != 0) && lapIndex != INVALID_LAP_INDEX)
        {
            GPSRecordType recordType = new GPSRecordType();
            out_long lIdx = new out_long();
            float x, y;
            float lx = 0, ly = 0;
            boolean first = true;

            path = new Path();

            for (boolean hasNext = Globals.getFixes().getFirstRecord(lapIndex, lIdx, recordType); hasNext; hasNext = Globals.getFixes().getNextRecord(lapIndex, lIdx, recordType))
            {
                if ((recordType.distanceFromStart10 >= startRange) && (recordType.distanceFromStart10 <= endRange))
                {
                    // This uses the same scaling as pToScaledCoord.
                    x = (float) (recordType.gpsFix.pos.longitude * 1000);
                    y = (float) (recordType.gpsFix.pos.latitude * 1000);

                    if (first == true)
                    {
                        first = false;
                        path.moveTo(x, y);
                    }
                    else if (x != lx || y != ly)
                    {
                        path.lineTo(x, y);
                    }

                    lx = x;
                    ly = y;
                }
            }
        }

        mapGadget.setOverlayPath(path, containsGPos);
    }

    /**
     * Builds an offscreen gadget of the given bounds with zoom 0.95. It draws only the lap track,
     * the reference lap and optional acceleration, thinned and without POIs, and resetZoom runs
     * after the paths and bounds are set.
     */
    private MapGadget createMapGadget(RectF bounds, boolean showAcceleration, float intensity, Context context)
    {
        MapGadget mapGadget = new MapGadget(context, bounds);
        mapGadget.intensity = intensity;
        mapGadget.compactView = true;
        mapGadget.zoomFactor = 0.95f;
        drawLapTrack(mapGadget, false, showAcceleration, false, false, false, false);
        mapGadget.resetZoom();
        return mapGadget;
    }

    public Bitmap renderBitmap(float width, boolean showAcceleration, int backgroundColor, float intensity, float strokeWidth, boolean fillHeight, Activity context)
    {
        // The height starts at three times the width. With fillHeight it is recomputed from the
        // track's aspect ratio, corrected by longitudeCorrection, where 0 counts as 1. Example:
        // bounds 2 wide and 3 tall with correction 0.5 and width 100 give realWidth 1 and height
        // 300.
        float height = width * 3;
        RectF bounds = new RectF(0, 0, width, height);
        MapGadget mapGadget = createMapGadget(bounds, showAcceleration, intensity, context);
        mapGadget.strokeWidth = strokeWidth;

        // No bitmap is made when the lap produced no track path.
        if (!mapGadget.hasTrackPath()) return null;

        if (fillHeight)
        {
            double lonFactor = mapGadget.longitudeCorrection == 0 ? 1.0 : mapGadget.longitudeCorrection;
            double realWidth = mapGadget.bounds.width() * lonFactor;
            if (realWidth > 0)
            {
                // The gadget is resized to the new bounds and its zoom reset, so the track fills
                // the taller or shorter bitmap.
                height = (float) (mapGadget.bounds.height() / realWidth * width);
                bounds = new RectF(0, 0, width, height);

                mapGadget.setLeft((int) bounds.left);
                mapGadget.setTop((int) bounds.top);
                mapGadget.setRight((int) bounds.right);
                mapGadget.setBottom((int) bounds.bottom);

                mapGadget.resetZoom();
            }
        }
        Bitmap bitmap = null;
        // A bitmap that cannot be allocated, or that has a size of zero or less, is caught and
        // printed. In that case no bitmap is created and null is returned.
        try{
            bitmap = Bitmap.createBitmap((int) bounds.width(), (int) bounds.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Paint p = new Paint();

            if (Defines.cachedLayoutHints())
            {
                p.setColor(Color.RED);
            }
            else
            {
                p.setColor(backgroundColor);
            }
            p.setStyle(Paint.Style.FILL);

            canvas.drawRect(bounds, p);

            // The mode follows showAcceleration, matching whether drawLapTrack built the
            // acceleration layers on this gadget.
            if (showAcceleration)
            {
                mapGadget.accuracyMode = MapConfigurationHoverView.AccuracyOrAcceleration.AccuracyOrAccelerationLateral;
            }
            else
            {
                mapGadget.accuracyMode = MapConfigurationHoverView.AccuracyOrAcceleration.AccuracyOrAccelerationNone;
            }

            mapGadget.drawMap(bounds, false, canvas);
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException ex) // Width and height must be > 0
        {
            ex.printStackTrace();
        }


        return bitmap;
    }

    /**
     * Returns the matrix of a gadget sized outSize[0] by outSize[1], built as for renderBitmap but
     * without acceleration. With tracing class 10 enabled, it logs where the centre, the
     * left-bottom corner and the right-top corner of the bounds are mapped.
     */
    public Matrix computeTransformation(float[] outSize, Context context)
    {
        if (Tracing.isClassEnabled(10))
            Tracing.TRACE(10, 0, "call to MapGadgetUpdater::transformationForSize ()");

        RectF bounds = new RectF(0, 0, outSize[0], outSize[1]);
        MapGadget mapGadget = createMapGadget(bounds, false, MapGadget.defaultIntensity, context);

        if (Tracing.isClassEnabled(10))
        {
            Tracing.TRACE(10, 4, "size: " + Arrays.toString(outSize));
            Tracing.TRACE(10, 4, "area: " + mapGadget.bounds);
            Tracing.TRACE(10, 4, "transformation: " + mapGadget.matrix);

            float[] p = new float[]{mapGadget.bounds.centerX(), mapGadget.bounds.centerY()};
            mapGadget.matrix.mapPoints(p);
            Tracing.TRACE(10, 4, "center coordinate mapped to: " + Arrays.toString(p));
            p[0] = mapGadget.bounds.left;
            p[1] = mapGadget.bounds.bottom;
            mapGadget.matrix.mapPoints(p);
            Tracing.TRACE(10, 4, "min coordinate mapped to: " + Arrays.toString(p));
            p[0] = mapGadget.bounds.right;
            p[1] = mapGadget.bounds.top;
            mapGadget.matrix.mapPoints(p);
            Tracing.TRACE(10, 4, "max coordinate mapped to: " + Arrays.toString(p));
        }

        if (Tracing.isClassEnabled(10))
            Tracing.TRACE(10, 1, "MapGadgetUpdater::transformationForSize () returns");

        return mapGadget.matrix;
    }
}
