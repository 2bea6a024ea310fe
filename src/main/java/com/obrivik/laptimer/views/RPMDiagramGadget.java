/*
 * Plots vehicle speed against engine RPM (or cadence) for each gear of one vehicle, in a square
 * diagram. The constructor fixes the axis options. setVehicle then rebuilds everything from the
 * vehicle store. It draws one straight line per gear from the origin to that gear's speed at
 * maximum RPM, plus a reference path that climbs each gear and steps across to the next one. It
 * also adds RPM markers, resets the zoom and redraws. Callers must call setVehicle after
 * construction, because until then no diagram path is set.
 */
package com.obrivik.laptimer.views;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

/**
 * RPM gear diagram. The DiagramGadget is set up to display speed vs engine RPM
 * from the various gear ratios as defined in the given vehicle. Also the
 * overall possible speed range is shown as a reference.
 */
public class RPMDiagramGadget extends DiagramGadget
{
    public RPMDiagramGadget(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Axis setup assumes engine RPM shown in thousands (tenth precision). setVehicle switches
        // precision and title per vehicle, so these are only the defaults.
        simplified = false;

        labelPrecision = AxisPrecision.kTenthAxisPrecision;
        includeOrigin = true;
        symmetricAxis = false;
        autoScale = false;
        dominantPrecision = AxisPrecision.kIntegerAxisPrecision;
        // Placeholder title used until setVehicle chooses the engine or cadence wording.
        title = String.format(StringUtils.getFormattedResource(R.string.ls_Speed___s____Engine__rpm_1000_), Units.SpeedUnitStr());

        setClickable(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // keep square aspect ratio
        if (getVisibility() == View.VISIBLE)
        {
            int w = getMeasuredWidth();
            // Height is forced to the measured width only while visible, so a hidden or gone
            // gadget keeps whatever the base class measured.
            setMeasuredDimension(w, w);
        }
    }

    public void setVehicle(int vehicleID)
    {
        int numGears = Globals.getVehicles().getVehicleNumGears(vehicleID);

        clearMarkers();

        float coord;
        // Divides RPM values before plotting, so the engine axis reads in thousands; for example,
        // 6500 rpm plots at 6.5. The cadence branch sets it to 1 so raw rpm is plotted.
        float coordDivider = 1000.0f;

        // these vehicle classes show the cadence instead of the engine rpm
        if ((Vehicles.vehicleTypeInClasses(Globals.getVehicles().getVehiclesType(vehicleID), 32768)))
        {
            coordDivider = 1.0f;
            title = String.format(StringUtils.getFormattedResource(R.string.ls_Speed___s____Cadence__rpm_), Units.SpeedUnitStr());
            labelPrecision = AxisPrecision.kIntegerAxisPrecision;
        }
        else
        {
            title = String.format(StringUtils.getFormattedResource(R.string.ls_Speed___s____Engine__rpm_1000_), Units.SpeedUnitStr());
            labelPrecision = AxisPrecision.kTenthAxisPrecision;
        }

        // With zero or negative gear count, both paths are cleared instead of built.
        if (numGears > 0)
        {
            Path path = new Path();
            Path reference = new Path();
            Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleID);
            int maxRPM = vehicle.maxRPM();

            for (int g = 0; g < numGears; ++g)
            {
                float[] pt = { 0f, 0f };

                // Speed reached in gear g at the vehicle's maxRPM, as returned by the vehicle
                // store.
                int sp10 = Globals.getVehicles().getSpeed10FromGearAndRPM(vehicleID, g, maxRPM);

                // The x value is the divided max RPM and the y value is the local-unit speed. sp10
                // is divided by ten and rounded first, so 1234 becomes 123 before unit conversion.
                float[] refpt = { maxRPM / coordDivider, Units.localSpeedFromSpeed(Math.round(sp10 / 10f)) };
                // Negative speeds are clamped to the axis.
                if (refpt[1] < 0)
                    refpt[1] = 0;

                // pt is still the origin here, so each gear is a separate ray from (0,0) to its
                // max-RPM point.
                path.moveTo(pt[0], pt[1]);
                path.lineTo(refpt[0], refpt[1]);

                // The reference path starts at the origin once and then runs continuously through
                // all gears.
                if (g == 0)
                    reference.moveTo(0, 0);
                // pt now holds this gear's top point, so the shift step below keeps the same
                // speed.
                pt = refpt;

                reference.lineTo(refpt[0], refpt[1]);
                if (g + 1 < numGears)
                {
                    // The RPM the next gear needs at this gear's top speed gives a horizontal step
                    // back to the left. For example, gear 1 tops out at 60 at 6.5; if gear 2 needs
                    // 4.5 at 60, the path goes from (6.5,60) to (4.5,60) and then climbs gear 2.
                    coord = Globals.getVehicles().getRPMFromSpeedAndGear(vehicleID, sp10, g + 1) / coordDivider;
                    refpt = new float[] { coord, pt[1] };
                    reference.lineTo(refpt[0], refpt[1]);
                }
            }

            // Only positive RPM figures get a marker; each uses the same divider as the paths.
            if (vehicle._maxTorqueRPM > 0)
                addMarker(vehicle._maxTorqueRPM / coordDivider);
            if (vehicle._maxPowerRPM > 0)
                addMarker(vehicle._maxPowerRPM / coordDivider);
            if (vehicle._maxRPM > 0)
                addMarker(vehicle._maxRPM / coordDivider);


            RectF pbounds = new RectF();
            path.computeBounds(pbounds, true);
            // A path of zero width (for example when maxRPM is 0, so every point lies on x=0) is
            // treated as nothing to draw.
            if (pbounds.width() > 0.0)
            {
                setDiagramPath(path, 0);
                setDiagramReferencePath(reference);
                // An extra marker at zero keeps the origin inside the axis range.
                addMarker(0f); // to show origin
            }
            else
            {
                setDiagramPath(null, 0);
                setDiagramReferencePath(null);
            }
        }
        else
        {
            setDiagramPath(null, 0);
            setDiagramReferencePath(null);
        }

        // Zoom is reset after the paths change, so the view fits the new content rather than the
        // previous vehicle's.
        resetZoom();

        invalidate();
    }
}
