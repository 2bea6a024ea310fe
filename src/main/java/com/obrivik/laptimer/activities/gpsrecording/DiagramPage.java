/*
 * Builds and refreshes one page of lap telemetry charts. createPage inflates the layout,
 * configures one or two DiagramGadget views for the chosen diagram type and then calls
 * refreshDiagram. refreshDiagram walks the selected lap's records through Globals.getFixes(),
 * scales each sample into display units and turns the samples into paths, point clouds and
 * markers. When a usable reference lap exists, it walks that lap too and adds it as a reference
 * trace. The accumulated time gap to the reference is cached in the shared GpsDiagramFragment, so
 * later refreshes copy that path instead of recomputing it. On the overall acceleration page, the
 * rotate and flip buttons change the stored rotation through Fixes and then redraw.
 */
package com.obrivik.laptimer.activities.gpsrecording;

import android.app.Activity;
import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.Fixes;
import com.obrivik.gpslibrary.model.GPSRecordType;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.model.TPMSFixType;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.laptimer.views.DiagramGadget;
import com.obrivik.tripmaster.R;

import java.util.Locale;
import java.util.Vector;

import unnamed.AddOnsManager;
import unnamed.GpsDiagramFragment;

/**
 * Keeps the diagram type chosen at creation and the session state it reads lap index, axis mode
 * and cached gap path from; sessionState is only assigned by createPage, so the button handlers
 * and refreshDiagram depend on the page being built through that factory.
 */
public class DiagramPage extends RelativeLayout {
	/**
	 * Sentinel meaning no reference lap; every branch in refreshDiagram that touches a reference
	 * lap first compares against it.
	 */
	private static final int kInvalidLapIndex = 65535;

	/**
	 * Diagram type codes passed to createPage; they select titles, axis flags, value scales and
	 * which record fields are plotted, and any other value falls to the default branches with a
	 * null title and zero y-values.
	 */
	private static final int kSpeedDiagramType = 0;
	private static final int kOverallAccelerationDiagramType = 1;
	private static final int kLateralAccelerationDiagramType = 2;
	private static final int kAccelerationsDiagramType = 3;
	private static final int kYawRateDiagramType = 4;
	private static final int kAltitudeDiagramType = 5;
	private static final int kRPMDiagramType = 6;
	private static final int kPowerDiagramType = 7;
	private static final int kTireTemperaturesDiagramType = 8;
	private static final int kThrottleDiagramType = 9;
	private static final int kEngineTemperaturesDiagramType = 10;

	/**
	 * The status icon.
	 */
	public ImageView statusIcon;

	/**
	 * The diagram type.
	 */
	public int diagramType;

	/**
	 * The primary diagram gadget.
	 */
	public DiagramGadget primaryGadget;

	/**
	 * The secondary diagram gadget.
	 */
	public DiagramGadget secondaryGadget;

	/**
	 * The rotation of the acceleration diagram.
	 */
	private short rotation;

	/**
	 * Session.
	 */
	private GpsDiagramFragment sessionState;

	/**
	 * Applies a rotation step or flip to the selected lap's acceleration data and redraws. An
	 * increment of 3600 is stored as-is instead of added, so the auto button hands exactly that
	 * value to Fixes.rotateOrFlipAcceleration; whatever that call returns becomes the new
	 * rotation. Example: rotation 40 and the left button give 20 before the call.
	 */
	private void rotateOrFlip(int rotationIncrement, boolean flipHorizontally, boolean flipVertically) {
		if (rotationIncrement == 3600) {
			rotation = 3600;
		} else {
			rotation += rotationIncrement;
		}
		rotation = Globals.getFixes().rotateOrFlipAcceleration(sessionState.lapIndex, rotation, flipHorizontally, flipVertically);
		// The underlying data changed, so the paths are rebuilt before the gadget is invalidated
		// to repaint.
		refreshDiagram();
		primaryGadget.invalidate();
	}

	public DiagramPage(Context context, AttributeSet as) {
		super(context, as);
	}

	@Override
	protected void onFinishInflate() {
		// Each button is null-checked because only layouts that contain it get a listener. The
		// handlers read sessionState, which createPage assigns after inflation, so they only work
		// on pages built by createPage.
		super.onFinishInflate();
		ImageButton rotateLeftButton = (ImageButton) findViewById(R.id.rotateleftButton);
		if (rotateLeftButton != null) {
			rotateLeftButton.setOnClickListener(view -> rotateOrFlip(-20, false, false));
		}
		ImageButton rotateAutoButton = (ImageButton) findViewById(R.id.rotateautoButton);
		if (rotateAutoButton != null) {
			rotateAutoButton.setOnClickListener(view -> rotateOrFlip(3600, false, false));
		}
		ImageButton rotateRightButton = (ImageButton) findViewById(R.id.rotaterightButton);
		if (rotateRightButton != null) {
			rotateRightButton.setOnClickListener(view -> rotateOrFlip(20, false, false));
		}
		ImageButton flipVerticallyButton = (ImageButton) findViewById(R.id.flipVerticallyButton);
		if (flipVerticallyButton != null) {
			flipVerticallyButton.setOnClickListener(view -> rotateOrFlip(0, true, true));
		}
		ImageButton flipHorizontallyButton = (ImageButton) findViewById(R.id.flipHorizontallyButton);
		if (flipHorizontallyButton != null) {
			flipHorizontallyButton.setOnClickListener(view -> rotateOrFlip(0, true, false));
		}
		// Every newly inflated page starts unrotated.
		rotation = 0;
	}

	/**
	 * Inflates without attaching, adds the page to parentView itself, then assigns session state
	 * and gadget settings before the first refreshDiagram, which needs all of them. The
	 * acceleration and yaw types get a symmetric axis, the three acceleration types autoscale, and
	 * altitude, speed and both temperature types leave the origin out of the axis range.
	 */
	public static DiagramPage createPage(Context context, ViewGroup parentView, GpsDiagramFragment sessionState, int diagramType) {
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		DiagramPage result = (DiagramPage)li.inflate(R.layout.view_diagrampage, parentView, false);
		parentView.addView(result);
		result.sessionState = sessionState;
		result.diagramType = diagramType;
		result.primaryGadget = (DiagramGadget) result.findViewById(R.id.diagramGadget);
		result.primaryGadget.listener = sessionState;
		result.primaryGadget.mapState = sessionState.diagramMapOverlay;
		result.primaryGadget.symmetricAxis = (diagramType == kLateralAccelerationDiagramType
				|| diagramType == kAccelerationsDiagramType || diagramType == kOverallAccelerationDiagramType
		                                      || diagramType == kYawRateDiagramType);
		result.primaryGadget.autoScale = (diagramType == kLateralAccelerationDiagramType || diagramType == kAccelerationsDiagramType
				|| diagramType == kOverallAccelerationDiagramType);
		result.primaryGadget.includeOrigin = (diagramType != kAltitudeDiagramType && diagramType != kSpeedDiagramType && diagramType != kTireTemperaturesDiagramType && diagramType != kEngineTemperaturesDiagramType);
		result.primaryGadget.labelPrecision = DiagramGadget.AxisPrecision.kHundredsAxisPrecision;
		result.primaryGadget.keepAspect = false;
		result.primaryGadget.keepHeight = true;
		result.primaryGadget.showCursor = true;

		// X-axis label, distance in the user's unit or time depending on sessionState.byDistance;
		// it fills the last placeholder of each title below.
		String scale;
		if (sessionState.byDistance) {
			scale = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Distance___s_), Units.DistanceUnitStr());
		} else {
			scale = StringUtils.LOCSTR(R.string.ls_Time__s_);
		}

		switch (diagramType) {
		case kSpeedDiagramType:
			result.primaryGadget.title = String.format(StringUtils.getFormattedResource(
					R.string.ls_Speed___s______), Units.SpeedUnitStr(), scale);
			result.primaryGadget.dominantPrecision = DiagramGadget.AxisPrecision.kIntegerAxisPrecision;
			break;
		// This page also shows the second gadget, which plots overall acceleration along the lap,
		// while the primary gadget becomes an aspect-kept scatter without a cursor;
		// secondaryGadget stays null for every other type, which refreshDiagram checks before
		// using it.
		case kOverallAccelerationDiagramType:
			result.primaryGadget.title = StringUtils.LOCSTR(R.string.ls_Overall_Acceleration__g_g_);
			result.primaryGadget.dominantPrecision = DiagramGadget.AxisPrecision.kTenthAxisPrecision;
			result.primaryGadget.keepAspect = true;
			result.primaryGadget.keepHeight = false;
			result.primaryGadget.showCursor = false;
			result.secondaryGadget = (DiagramGadget) result.findViewById(R.id.secondDiagramGadget);
			result.secondaryGadget.setVisibility(View.VISIBLE);
			result.secondaryGadget.listener = sessionState;
			result.secondaryGadget.mapState = sessionState.diagramMapOverlay;
			result.secondaryGadget.symmetricAxis = false;
			result.secondaryGadget.autoScale = false;
			result.secondaryGadget.includeOrigin = true;
			result.secondaryGadget.dominantPrecision = DiagramGadget.AxisPrecision.kTenthAxisPrecision;
			result.secondaryGadget.labelPrecision = DiagramGadget.AxisPrecision.kHundredsAxisPrecision;
			result.secondaryGadget.keepAspect = false;
			result.secondaryGadget.keepHeight = true;
			result.secondaryGadget.showCursor = true;
			result.secondaryGadget.hideCursorInfo = true;
			break;
		case kLateralAccelerationDiagramType:
			// Lean vehicles get the same lateral data converted to lean angle, so the title
			// changes and the precision drops to whole degrees.
			if (sessionState.isLeanVehicle()) {
				result.primaryGadget.title = String.format(StringUtils.getFormattedResource(R.string.ls_Lean_Angle_________), scale);
				result.primaryGadget.dominantPrecision = DiagramGadget.AxisPrecision.kIntegerAxisPrecision;
			} else {
				result.primaryGadget.title = String.format(StringUtils.getFormattedResource(R.string.ls_Lateral_Acceleration__g______), scale);
				result.primaryGadget.dominantPrecision = DiagramGadget.AxisPrecision.kTenthAxisPrecision;
			}
			break;
		case kAccelerationsDiagramType:
			result.primaryGadget.title = String.format(StringUtils.getFormattedResource(R.string.ls_Lineal_Acceleration__g______), scale);
			result.primaryGadget.dominantPrecision = DiagramGadget.AxisPrecision.kTenthAxisPrecision;
			break;
		case kYawRateDiagramType:
			result.primaryGadget.title = String.format(StringUtils.getFormattedResource(R.string.ls_Yaw_Rate____s______), scale);
			result.primaryGadget.dominantPrecision = DiagramGadget.AxisPrecision.kTenthAxisPrecision;
			break;
		case kAltitudeDiagramType:
			result.primaryGadget.title = String.format(StringUtils.getFormattedResource(R.string.ls_Height___s______), Units.shortHeightUnitStr(), scale);
			result.primaryGadget.dominantPrecision = DiagramGadget.AxisPrecision.kIntegerAxisPrecision;
			break;
		case kRPMDiagramType:
			result.primaryGadget.title = String.format(StringUtils.getFormattedResource(R.string.ls_Engine__rpm_1000______), scale);
			result.primaryGadget.dominantPrecision = DiagramGadget.AxisPrecision.kIntegerAxisPrecision;
			break;
		case kPowerDiagramType:
			result.primaryGadget.title = String.format(StringUtils.getFormattedResource(R.string.ls_Power___s______), Units.PowerUnitStr(), scale);
			result.primaryGadget.dominantPrecision = DiagramGadget.AxisPrecision.kIntegerAxisPrecision;
			break;
		case kTireTemperaturesDiagramType:
			result.primaryGadget.title = String.format(StringUtils.getFormattedResource(R.string.ls_Tire_Temperatures__________),
			                                           Units.TemperatureUnitStr(), scale);
			result.primaryGadget.dominantPrecision = DiagramGadget.AxisPrecision.kIntegerAxisPrecision;
			break;
		case kThrottleDiagramType:
			result.primaryGadget.title = String.format(StringUtils.getFormattedResource(R.string.ls_Throttle__________), scale);
			result.primaryGadget.dominantPrecision = DiagramGadget.AxisPrecision.kIntegerAxisPrecision;
			break;
		case kEngineTemperaturesDiagramType:
			result.primaryGadget.title = String.format(StringUtils.getFormattedResource(R.string.ls_Engine_Temperatures__________),
			                                           Units.TemperatureUnitStr(), scale);
			result.primaryGadget.dominantPrecision = DiagramGadget.AxisPrecision.kIntegerAxisPrecision;
			break;
		default:
			result.primaryGadget.title = null;
			break;
		}
		result.primaryGadget.nonDominantPrecision = DiagramGadget.AxisPrecision.kTenthAxisPrecision;

		if (result.statusIcon != null) {
			if (result.primaryGadget.hasDominantRange()) {
				result.statusIcon.setVisibility(View.VISIBLE);
			} else {
				result.statusIcon.setVisibility(View.INVISIBLE);
			}
		}

		// The rotate and flip buttons are only shown on the overall acceleration page.
		GridLayout ril = (GridLayout)result.findViewById(R.id.diagramButtonGroup);
		if (diagramType == kOverallAccelerationDiagramType) {
			ril.setVisibility(View.VISIBLE);
		} else {
			ril.setVisibility(View.GONE);
		}

		// First draw, after every setting above is in place.
		result.refreshDiagram();

		return result;
	}

	/**
	 * Returns the lap to compare the selected lap against, or kInvalidLapIndex when the selected
	 * lap has no lap time entry or its recording is incomplete; otherwise Laps chooses it, with
	 * sessionState.allVehicles passed through.
	 */
	private int getReferenceLapIndex() {
		Laps.LapTimeType lap = Globals.getLaps().getLapTime(sessionState.lapIndex);
		if (lap != null) {
			// Don't try to compare/calculate Gaps for lap without complete data recordings
			if (!Laps.isCompleteLapRecording(lap.lapRecordingType)) {
				return kInvalidLapIndex;
			} else {
				return Globals.getLaps().getReferenceLapIndexForLap(sessionState.lapIndex, sessionState.allVehicles);
			}
		}
		return kInvalidLapIndex;
	}

	/**
	 * Reads one tire's average temperature in tenths. It returns 0 for a tire whose position is 0,
	 * and the value 32767 is also turned into 0. For each non-zero reading, it keeps the highest
	 * position seen for that tire index in tireValues, which later names the tire in the legend.
	 * Example: readings at position 3 and then 5 leave tireValues[i] at 5.
	 */
	private float getTireValue(int tireIndex, GPSRecordType record, int[] tireValues) {
		short position = record.tpmsFix.tires[tireIndex].position;
		float value = 0;
		if (position  != 0) {
			value = record.tpmsFix.tires[tireIndex].averageTemperature10();
			if (value == 32767.0f) value = 0;
			if (value != 0) tireValues[tireIndex] = Math.max(tireValues[tireIndex], position);
		}
		return value;
	}

	/**
	 * Refresh the diagram.
	 */
	public void refreshDiagram() {
		// Rebuilds every draw item from scratch: it decides whether a reference lap may be used,
		// chooses scales, walks the selected lap's records into paths, then adds gap, marker,
		// title and reference items. Altitude and both temperature types never get a reference
		// trace.
		int referenceLapIndex = getReferenceLapIndex();
		if (diagramType == kAltitudeDiagramType || diagramType == kEngineTemperaturesDiagramType || diagramType == kTireTemperaturesDiagramType) {
			referenceLapIndex = kInvalidLapIndex;
		}
		// Highest tire position seen per tire index, filled by getTireValue; 0 means that tire
		// never gave a non-zero reading.
		int[] tireValues = new int[4];
		for (int i=0; i< 4; i++) tireValues[i] = 0;
		// When this add-on check fails, no reference lap is used for any diagram type.
		if (!AddOnsManager.isProductAvailable(Defines.rpmAlertThreshold)) {
			referenceLapIndex = kInvalidLapIndex;
		}
		// A lap can't be compared to itself.
		if (sessionState.lapIndex == referenceLapIndex)
			referenceLapIndex = kInvalidLapIndex;

		// Some laps shouldn't be compared, they don't keep data recordings.
		if (referenceLapIndex != kInvalidLapIndex && !Globals.getLaps().hasDataRecording(referenceLapIndex)) {
			referenceLapIndex = kInvalidLapIndex;
		}
		// Vehicle of the reference lap, so the reference lap's power is computed with that lap's
		// own vehicle.
		short lapVehicleIndex = 0;
		if (referenceLapIndex != kInvalidLapIndex) {
			final Laps.LapTimeType referenceLapTime = Globals.getLaps().getLapTime(referenceLapIndex);
			lapVehicleIndex = referenceLapTime.vehicleIndex;
		}
		boolean isLeanVehicle = sessionState.isLeanVehicle();

		// Scale factors turn raw record units into axis units. By distance, each
		// distanceFromStart10 unit becomes DistanceToKmMi(1L). By time, each ticksFromStart100
		// unit becomes 0.01, so 12345 becomes 123.45. The default yScale of 0.01 turns hundredths
		// of g into g, so 50 becomes 0.5.
		float distScale = sessionState.byDistance ? (float) Units.DistanceToKmMi(1L) : 0.01f;
		float xScale = distScale;
		float yScale = 0.01f;
		// overallScale is only applied to the secondary gadget's overall acceleration series.
		float overallScale = 1.0f;
		switch (diagramType) {
		case kSpeedDiagramType:
			yScale = (float) Units.SpeedToKmhMph(1);
			break;
		// The scatter uses lateral and lineal acceleration as x and y, both in hundredths, so both
		// are scaled to g.
		case kOverallAccelerationDiagramType:
			xScale = 0.01f;
			yScale = 0.01f;
			overallScale = 0.01f;
			break;
		case kLateralAccelerationDiagramType:
			// Lean angle comes in tenths, so 0.1 gives degrees; 325 becomes 32.5.
			if (isLeanVehicle) yScale = 0.1f;
			break;
		case kYawRateDiagramType:
			yScale = 1.0f;
			break;
		case kAltitudeDiagramType:
			yScale = (float) Units.HeightToMFt(1);
			break;
		case kRPMDiagramType:
			// rpm 6500 becomes 6.5, matching the rpm/1000 title.
			yScale = 0.001f;
			break;
		case kPowerDiagramType:
			yScale = (float) Units.PowerToPSHPKW((short)1);
			break;
		// Throttle plots its raw value; the two temperature types bypass yScale in the sampling
		// loop and are converted separately.
		case kTireTemperaturesDiagramType:
		case kThrottleDiagramType:
		case kEngineTemperaturesDiagramType:
			yScale = 1.0f;
			break;
		default:
			break;
		}
		// Old items are dropped first, so repeated refreshes never stack traces.
		primaryGadget.clearDrawItems();

		// the reference lap is stretched to the distance of the selected lap
		float referenceXScale = xScale;
		// Example: a selected lap of 2000 and a reference of 2100 distance units give a factor of
		// about 0.952, so the reference's last sample lands at the selected lap's end. A zero
		// reference distance keeps the plain xScale and avoids a division by zero. Time mode and
		// the scatter page are never stretched.
		if (sessionState.byDistance && referenceLapIndex != kInvalidLapIndex && diagramType != kOverallAccelerationDiagramType) {
			final float      referenceLapDistance = Globals.getFixes().getOverallDistance(referenceLapIndex);
			if (referenceLapDistance > 0) {
				float        lapDistance = Globals.getFixes().getOverallDistance(sessionState.lapIndex);
				referenceXScale = xScale * (lapDistance / referenceLapDistance);
			}
		}

		// lap supplies the intermediate times, the vehicle index and the end marker values, so the
		// selected lap index must have a lap time entry.
		final Laps.LapTimeType lap = Globals.getLaps().getLapTime(sessionState.lapIndex);

		// positions of the intermediates, drawn as markers
		final float[] x = new float[8];
		// p counts the filled entries of x, which holds up to 8 positions; they become markers
		// after the loop.
		int p = 0;

		// Tracing runs only when class 41 is enabled, so the message string is not built
		// otherwise.
		if (Tracing.isClassEnabled(41)) {
			Tracing.TRACE(41, 4, "number of intermediates: "+(int) lap.intermediateTimes.numIntermediates);
		}

		final GPSRecordType            record  = new GPSRecordType();
		final out_long                 offset = new out_long();
		// Records are read in sequence: getFirstRecord starts at the lap, getNextRecord advances
		// offset, and the single record object is passed to every call.
		boolean                        retrieved = Globals.getFixes().getFirstRecord(sessionState.lapIndex, offset, record);
		// Gaps are only computed when a reference exists and the gadget's non-dominant series is
		// shown. A new gap path is built only when the session has no cached one, and
		// resetGapsCalculation must run before the per-record calculateGapsToLapIndex calls.
		final boolean                  calculateGapTimes = !primaryGadget.mapState.nonDominantHidden && referenceLapIndex != kInvalidLapIndex;
		Path                           laptimeGapPath = null;
		if (calculateGapTimes && sessionState.accumulatedGapPath == null) {
			laptimeGapPath = new Path();
			Globals.getLaps().resetGapsCalculation();
		}
		final Path path = new Path();
		long selectionBegin = 0;
		long selectionEnd = 0;

		// determine selection range for selection gadget
		if (primaryGadget.isRangeSelected() && diagramType == kOverallAccelerationDiagramType) {
			// Cursor positions are in axis units; dividing by DistanceToKmMi(1L) maps them back to
			// raw distanceFromStart10 units for the range test. With no range selected, both stay
			// 0, the test never holds, and every sample becomes a point in vPointsFs.
			selectionBegin = Math.round(primaryGadget.getFirstCursor().getPosition()/Units.DistanceToKmMi(1L));
			selectionEnd = Math.round(primaryGadget.getSecondCursor().getPosition()/Units.DistanceToKmMi(1L));
		}

		float xValue = 0;
		Path path2 = null;
		Path path3 = null;
		boolean first = true;
		Path path4 = null;
		// selection/secondary values path for selection gadget
		Vector<PointF> vPointsFs = null;
		Path pathS = null;
		Path secondaryPathS = null;
		short nextIntermediateIndex = 0;
		// Each pass reads one record and computes an x value and up to four y-values. Invalid
		// samples are not drawn, but they are still checked for intermediates.
		while (retrieved) {
			float position;
			if (sessionState.byDistance) {
				position = record.distanceFromStart10;
			} else {
				position = record.ticksFromStart100;
			}
			// xValue keeps the last position after the loop, which closes the gap path at the
			// lap's end.
			xValue = position;
			float yValue = 0;
			float y2Value = 0;
			float y3Value = 0;
			float y4Value = 0;
			float overallValue = 0;
			boolean validValue = true;
			switch (diagramType) {
			case kSpeedDiagramType:
				yValue = record.gpsFix.gpsSpeed10;
				y2Value = record.obdFix.obdSpeed10;
				break;
			case kOverallAccelerationDiagramType:
				// lateral acceleration against lineal acceleration
				xValue = record.accelerationFix.lateralAcceleration100;
				yValue = record.accelerationFix.linealAcceleration100;
				// Samples where either axis equals -10000 are dropped.
				validValue = yValue != -10000.0f && xValue != -10000.0f;
				if (secondaryGadget != null && secondaryGadget.getVisibility() == View.VISIBLE) {
					overallValue = FixTypes.overallAccelerationFromFix(record.accelerationFix);
				}
				break;
			case kLateralAccelerationDiagramType:
				yValue = record.accelerationFix.lateralAcceleration100;
				y2Value = record.accelerationFix.linealAcceleration100;
				validValue = yValue != -10000.0f && y2Value != -10000.0f;
				if (validValue && isLeanVehicle) {
					yValue = Fixes.getLeanAngle10FromLateralAcceleration100((int)yValue);
				}
				break;
			case kAccelerationsDiagramType:
				yValue = record.accelerationFix.linealAcceleration100;
				y2Value = record.accelerationFix.lateralAcceleration100;
				validValue = yValue != -10000.0f && y2Value != -10000.0f;
				break;
			case kYawRateDiagramType:
				if (record.gpsFix.gpsSpeed10 > 15) {
					// yaw rate in degrees per second from lateral acceleration and speed
					float speed = record.gpsFix.gpsSpeed10 / 10.0f / 3.6f;
					// Yaw rate in deg/s is lateral acceleration divided by speed, then radians
					// turned into degrees. For example, gpsSpeed10 720 is 72 km/h, or 20 m/s.
					// lateralAcceleration100 50 is 0.5 g, or about 4.9 m/s². 4.9 / 20 = 0.245
					// rad/s, times 57.2958 gives about 14.0 deg/s. The 1.0 yScale is applied
					// later.
					yValue = (float) (record.accelerationFix.lateralAcceleration100 / 100.0f
							* (float) FixTypes.gravityAt(record.gpsFix.pos.latitude) / speed * 57.29577951308232);
				} else {
					// At a gpsSpeed10 of 15 or less, the sample is dropped; speed is the divisor
					// above, so very small speeds would make the rate grow without bound.
					validValue = false;
				}
				break;
			case kAltitudeDiagramType:
				// Only fixes whose positioning value is 2 or 3 give an altitude sample.
				if (record.gpsFix.positioning == 2 || record.gpsFix.positioning == 3) {
					yValue = record.gpsFix.height10;
				} else {
					validValue = false;
				}
				break;
			case kRPMDiagramType:
				yValue = record.obdFix.rpm1;
				break;
			case kPowerDiagramType:
				// Power is derived per vehicle from OBD data, using the selected lap's vehicle.
				yValue = Globals.getVehicles().getVehiclePower1000FromOBDFix(lap.vehicleIndex, record.obdFix)/100.0f;
				break;
			case kTireTemperaturesDiagramType:
				yValue = getTireValue(0, record, tireValues);
				y2Value  = getTireValue(1, record, tireValues);
				y3Value  = getTireValue(2, record, tireValues);
				y4Value  = getTireValue(3, record, tireValues);
				break;
			case kThrottleDiagramType:
				yValue = record.obdFix.throttlePos100;
				break;
			case kEngineTemperaturesDiagramType:
				yValue = record.obdFix.coolantTemperature10;
				y2Value = record.obdFix.oilTemperature10;
				// Intake temperature arrives as whole degrees offset by 40, so it is brought to
				// tenths like the other series: 65 becomes 25, then 250.
				y3Value = (record.obdFix.iatCelsius40 - 40.0f)*10.0f;
				y4Value = record.obdFix.batteryTemperature10;
				break;
			default:
				validValue = true;
				break;
			}

			if (validValue) {
				xValue *= xScale;
				// Temperatures are in tenths of the stored unit; localTemperatureFromTemperature
				// converts them, and the division by 10 gives local degrees.
				if ( diagramType != kEngineTemperaturesDiagramType && diagramType != kTireTemperaturesDiagramType) {
					yValue *= yScale;
					y2Value *= yScale;
					y3Value *= yScale;
					y4Value *= yScale;
				} else {
					// convert temperatures to local units
					yValue = Units.localTemperatureFromTemperature((short)yValue)/10.0f;
					y2Value = Units.localTemperatureFromTemperature((short)y2Value)/10.0f;
					y3Value = Units.localTemperatureFromTemperature((short)y3Value)/10.0f;
					y4Value = Units.localTemperatureFromTemperature((short)y4Value)/10.0f;
				}
				if (diagramType == kOverallAccelerationDiagramType) {
					// do selection range calculation on first diagram
					if (selectionBegin <= record.distanceFromStart10 &&
							record.distanceFromStart10 < selectionEnd) {
						// Samples inside [selectionBegin, selectionEnd) join one continuous
						// selection path; the rest are drawn as loose points.
						if (pathS == null) {
							pathS = new Path();
							pathS.moveTo(xValue, yValue);
						} else {
							pathS.lineTo(xValue, yValue);
						}
					} else {
						if (vPointsFs == null) {
							vPointsFs = new Vector<>();
						}
						PointF point = new PointF(xValue, yValue);
						vPointsFs.add(point);
					}
					if (secondaryGadget != null && secondaryGadget.getVisibility() == View.VISIBLE) {
						// The secondary gadget plots overall acceleration against position, using
						// distScale because xValue now holds lateral acceleration.
						float xValue2 = position*distScale;
						float yValue2 = overallValue*overallScale;
						if (secondaryPathS == null) {
							secondaryPathS = new Path();
							secondaryPathS.moveTo(xValue2, yValue2);
						} else {
							secondaryPathS.lineTo(xValue2, yValue2);
						}
					}
				} else {
					// The first valid sample starts the main path, and the gap path starts at
					// (0,0) so it begins from zero gap.
					if (first) {
						path.moveTo(xValue, yValue);
						if (laptimeGapPath != null) {
							laptimeGapPath.moveTo(0, 0);
						}
						first = false;
					} else {
						path.lineTo(xValue, yValue);
						if (laptimeGapPath != null) {
							out_int timeGap = new out_int();
							out_int distanceGap = new out_int();

							// Samples where Laps reports no gap are left out of the gap path; a
							// timeGap.value of 150 plots as 1.5.
							if (Globals.getLaps().calculateGapsToLapIndex(referenceLapIndex, record.gpsFix.pos, record.ticksFromStart100, record.distanceFromStart10,
									timeGap, distanceGap)) {
								laptimeGapPath.lineTo(xValue, timeGap.value / 100.0f);
							}
						}
					}
					// Each extra series starts at its first non-zero value and then keeps every
					// later value, zeros included. A series that stays zero throughout is never
					// created, so its title and draw item are skipped. Example: y2 values of 0, 0,
					// 12, 0 give a path that starts at the third sample.
					if (y2Value != 0 || path2 != null) {
						if (path2 != null) {
							path2.lineTo(xValue, y2Value);
						} else {
							path2 = new Path();
							path2.moveTo(xValue, y2Value);
						}
					}
					if (y3Value != 0 || path3 != null) {
						if (path3 != null) {
							path3.lineTo(xValue, y3Value);
						} else {
							path3 = new Path();
							path3.moveTo(xValue, y3Value);
						}
					}
					if (y4Value != 0 || path4 != null) {
						if (path4 != null) {
							path4.lineTo(xValue, y4Value);
						} else {
							path4 = new Path();
							path4.moveTo(xValue, y4Value);
						}
					}
				}
			}

			// At most one intermediate is taken per record: once the record's time reaches the
			// next intermediate time, its current axis position is stored as a marker.
			// Intermediates are matched by time even when the x-axis is distance.
			if (    diagramType != kOverallAccelerationDiagramType &&
					nextIntermediateIndex < lap.intermediateTimes.numIntermediates) {
				if (record.ticksFromStart100 >= lap.intermediateTimes.intermediateTime100[nextIntermediateIndex]) {
					if (Tracing.isClassEnabled(41)) {
						Tracing.TRACE(41, 4, "adding intermediate #"+nextIntermediateIndex+" at position #"+p);
					}
					x[p++] = position * xScale;
					nextIntermediateIndex++;
				}
			}
			retrieved = Globals.getFixes().getNextRecord(sessionState.lapIndex, offset, record);
		}

		primaryGadget.clearTitles();

		// Brings the gap path back to zero at the last x.
		if (laptimeGapPath != null) {
			laptimeGapPath.lineTo(xValue, 0.0f);
		}

		// With a cached path, laptimeGapPath was never built, so a copy of the cache is drawn; a
		// freshly built path replaces the cache. Copying keeps the gadget and the cache from
		// sharing one Path.
		if (calculateGapTimes) {
			if (laptimeGapPath != null) {
				sessionState.accumulatedGapPath = new Path(laptimeGapPath);
			} else {
				// reuse previous path, duplicate
				laptimeGapPath = new Path(sessionState.accumulatedGapPath);
			}
			if (diagramType != kOverallAccelerationDiagramType) {
				primaryGadget.setDiagramNonDominantPath(laptimeGapPath);
				primaryGadget.setNonDominantTitle(StringUtils.LOCSTR(R.string.ls_Accumulated_Time_Gap__s_));
			}
		}
		if (diagramType == kOverallAccelerationDiagramType) {
			// Rings at 0.5, 1.0 and 1.5 in the scaled acceleration units give the scatter a
			// visible scale.
			Path circlePath = new Path();
			circlePath.addCircle(0,0, 1.5f, Path.Direction.CW);
			circlePath.addCircle(0,0, 1.0f, Path.Direction.CW);
			circlePath.addCircle(0,0, 0.5f, Path.Direction.CW);
			DiagramGadget.PathItem pathItem = primaryGadget.new PathItem(circlePath, DiagramGadget.DrawingStyle.StrokeDrawingStyle, DiagramGadget.ColorStyle.AxisColorStyle, true);
			primaryGadget.addDrawItem(pathItem);
		}

		// Places an end-of-lap marker on the active axis; on the scatter page it goes on the
		// secondary gadget, whose x-axis is position.
		if (sessionState.byDistance) {
			if (diagramType != kOverallAccelerationDiagramType) {
				primaryGadget.addMarker(lap.overallDistance10 * xScale);
			} else {
				if (secondaryGadget != null) {
					secondaryGadget.addMarker(lap.overallDistance10 * distScale);
				}
			}
		} else {
			if (diagramType != kOverallAccelerationDiagramType) {
				primaryGadget.addMarker(lap.lapTime100 * xScale);
			} else {
				if (secondaryGadget != null) {
					secondaryGadget.addMarker(lap.lapTime100 * distScale);
				}
			}
		}

		// The primary series gets a named legend entry only for the temperature types, and each
		// extra series gets a title only when its path exists.
		primaryGadget.setPathTitle(StringUtils.LOCSTR(R.string.ls_Selected_)+Globals.getLaps().getDescriptionForLapTime(sessionState.lapIndex,true));
		switch (diagramType) {
		case kEngineTemperaturesDiagramType:
			primaryGadget.addTitle(StringUtils.LOCSTR(R.string.ls_Coolant_temperature), DiagramGadget.ColorStyle.BlueColorStyle);
			break;
		case kTireTemperaturesDiagramType:
			// tireValues holds the tire position seen for that index, which picks the displayed
			// name.
			primaryGadget.addTitle(StringUtils.LOCSTR(TPMSFixType.tirePositionTypeName(tireValues[0]))+ " "+StringUtils.LOCSTR(R.string.ls_tire_temperature), DiagramGadget.ColorStyle.BlueColorStyle);
			break;
		}
		if (path2 != null) {
			switch (diagramType) {
			case kEngineTemperaturesDiagramType:
				primaryGadget.addTitle(StringUtils.LOCSTR(R.string.ls_Oil_temperature), DiagramGadget.ColorStyle.GreenColorStyle);
				break;
			case kTireTemperaturesDiagramType:
				primaryGadget.addTitle(StringUtils.LOCSTR(TPMSFixType.tirePositionTypeName(tireValues[1])) + " "+ StringUtils.LOCSTR(R.string.ls_tire_temperature), DiagramGadget.ColorStyle.GreenColorStyle);
				break;
			case kAccelerationsDiagramType:
				primaryGadget.addTitle(StringUtils.LOCSTR(R.string.ls__Lateral_acceleration_dotted_), DiagramGadget.ColorStyle.SecondStandardColorStyle);
				break;
			case kSpeedDiagramType:
				primaryGadget.addTitle(StringUtils.LOCSTR(R.string.ls__OBD_speed_dotted_), DiagramGadget.ColorStyle.SecondStandardColorStyle);
				break;
			case kLateralAccelerationDiagramType:
				if (!isLeanVehicle) {
					primaryGadget.addTitle(StringUtils.LOCSTR(R.string.ls__Lineal_acceleration_dotted_), DiagramGadget.ColorStyle.SecondStandardColorStyle);
				}
				break;
			}
		}
		if (path3 != null) {
			switch (diagramType) {
			case kEngineTemperaturesDiagramType:
				primaryGadget.addTitle(StringUtils.LOCSTR(R.string.ls_Intake_temperature), DiagramGadget.ColorStyle.YellowColorStyle);
				break;
			case kTireTemperaturesDiagramType:
				primaryGadget.addTitle(StringUtils.LOCSTR(TPMSFixType.tirePositionTypeName(tireValues[2])) + " "+ StringUtils.LOCSTR(R.string.ls_tire_temperature), DiagramGadget.ColorStyle.YellowColorStyle);
				break;
			}
		}
		if (path4 != null) {
			switch (diagramType) {
			case kEngineTemperaturesDiagramType:
				primaryGadget.addTitle(StringUtils.LOCSTR(R.string.ls_Battery_temperature), DiagramGadget.ColorStyle.RedColorStyle);
				break;
			case kTireTemperaturesDiagramType:
				primaryGadget.addTitle(StringUtils.LOCSTR(TPMSFixType.tirePositionTypeName(tireValues[3]))+ " "+StringUtils.LOCSTR(R.string.ls_tire_temperature), DiagramGadget.ColorStyle.RedColorStyle);
				break;
			}
		}
		// The reference lap is walked like the selected one, but only its primary series is
		// plotted, and x uses referenceXScale. The same record and offset objects are reused, so
		// offset is reset first.
		if (referenceLapIndex != kInvalidLapIndex) {
			offset.value = 0;
			retrieved = Globals.getFixes().getFirstRecord(referenceLapIndex, offset, record);
			Path referencePath = new Path();
			Vector<PointF> referencePoints = new Vector<>();
			boolean first2D = true;
			while (retrieved) {
				float referenceXValue;
				if (sessionState.byDistance) {
					referenceXValue = record.distanceFromStart10;
				} else {
					referenceXValue = record.ticksFromStart100;
				}
				boolean valid = true;
				float yValue = 0;
				switch (diagramType) {
				case kSpeedDiagramType:
					yValue = record.gpsFix.gpsSpeed10;
					break;
				case kOverallAccelerationDiagramType:
					referenceXValue = record.accelerationFix.lateralAcceleration100;
					yValue = record.accelerationFix.linealAcceleration100;
					valid = yValue != -10000.0f && referenceXValue != -10000.0f;
					break;
				case kLateralAccelerationDiagramType:
					yValue = record.accelerationFix.lateralAcceleration100;
					valid = yValue != -10000.0f;
					if (valid && isLeanVehicle) {
						yValue = Fixes.getLeanAngle10FromLateralAcceleration100((int)yValue);
					}
					break;
				case kAccelerationsDiagramType:
					yValue = record.accelerationFix.linealAcceleration100;
					valid = yValue != -10000.0f;
					break;
				case kYawRateDiagramType:
					if (record.gpsFix.gpsSpeed10 > 15) {
						float speed = record.gpsFix.gpsSpeed10 / 10.0f / 3.6f;
						yValue = (float) (record.accelerationFix.lateralAcceleration100 / 100.0f
								* (float) FixTypes.gravityAt(record.gpsFix.pos.latitude) / speed * 57.29577951308232);
					} else {
						valid = false;
					}
					break;
				case kAltitudeDiagramType:
					if (record.gpsFix.positioning == 2 || record.gpsFix.positioning == 3) {
						yValue = record.gpsFix.height10;
					} else {
						valid = false;
					}
					break;
				case kRPMDiagramType:
					yValue = record.obdFix.rpm1;
					break;
				case kPowerDiagramType:
					// Power for the reference uses the reference lap's own vehicle index.
					yValue = Globals.getVehicles().getVehiclePower1000FromOBDFix(lapVehicleIndex, record.obdFix)/100.0f;
					break;
				case kThrottleDiagramType:
					yValue = record.obdFix.throttlePos100;
					break;
				case kEngineTemperaturesDiagramType:
					yValue = record.obdFix.coolantTemperature10;
					break;
				default:
					valid = true;
					break;
				}
				if (valid) {
					float referenceX = referenceXValue * referenceXScale;
					float referenceY = yValue * yScale;
					if (diagramType == kOverallAccelerationDiagramType) {
						referencePoints.add(new PointF(referenceX, referenceY));
					} else {
						if (first2D) {
							referencePath.moveTo(referenceX, referenceY);
							first2D = false;
						} else {
							referencePath.lineTo(referenceX, referenceY);
						}
					}
				}
				retrieved = Globals.getFixes().getNextRecord(referenceLapIndex, offset, record);
			}
			// Only the scatter page fills referencePoints, so it draws the reference as a point
			// cloud and clears any reference path; other types set the path instead.
			if (referencePoints.size() > 0) {
				primaryGadget.setDiagramReferencePath(null);
				DiagramGadget.PointsItem pointsItem = primaryGadget.new PointsItem(DiagramGadget.MarkerStyle.PointStyle, referencePoints, 0,
						DiagramGadget.DrawingStyle.FillDrawingStyle, DiagramGadget.ColorStyle.ReferenceColorStyle, true);
				primaryGadget.addDrawItem(pointsItem);
			} else {
				primaryGadget.setDiagramReferencePath(referencePath);
			}
			String title = StringUtils.LOCSTR(R.string.ls_Reference)+ " "+ Globals.getLaps().getDescriptionForLapTime(referenceLapIndex,true);
			primaryGadget.setReferenceTitle(title);
		} else if (diagramType != kAltitudeDiagramType && diagramType != kEngineTemperaturesDiagramType &&
				diagramType != kTireTemperaturesDiagramType && AddOnsManager.isProductAvailable(Defines.rpmAlertThreshold)) {
			primaryGadget.setReferenceTitle(StringUtils.LOCSTR(R.string.ls_Reference_not_available));
		}
		// Temperature types draw their first series as a blue item to match the blue legend entry;
		// the other types use the gadget's main path.
		if (diagramType == kEngineTemperaturesDiagramType || diagramType == kTireTemperaturesDiagramType) {
            DiagramGadget.PathItem pathItem = primaryGadget.new PathItem(path, DiagramGadget.DrawingStyle.StrokeDrawingStyle, DiagramGadget.ColorStyle.BlueColorStyle, true);
			primaryGadget.addDrawItem(pathItem);
		} else {
			primaryGadget.setDiagramPath(path, 0);
		}
		// The second series is dotted in the secondary colour, except for temperatures, where it
		// is a solid green line matching its legend entry.
		if (path2 != null) {
		    DiagramGadget.ColorStyle colorStyle = DiagramGadget.ColorStyle.SecondStandardColorStyle;
		    DiagramGadget.DrawingStyle drawingStyle = DiagramGadget.DrawingStyle.DottedStrokeDrawingStyle;
			if (diagramType == kEngineTemperaturesDiagramType || diagramType == kTireTemperaturesDiagramType) {
				colorStyle = DiagramGadget.ColorStyle.GreenColorStyle;
				drawingStyle = DiagramGadget.DrawingStyle.StrokeDrawingStyle;
			}
            DiagramGadget.PathItem pathItem = primaryGadget.new PathItem(path2, drawingStyle, colorStyle, true);
			primaryGadget.addDrawItem(pathItem);
		}
		if (path3 != null) {
            DiagramGadget.PathItem pathItem3 = primaryGadget.new PathItem(path3, DiagramGadget.DrawingStyle.StrokeDrawingStyle, DiagramGadget.ColorStyle.YellowColorStyle, true);
			primaryGadget.addDrawItem(pathItem3);
		}
		if (path4 != null) {
            DiagramGadget.PathItem pathItem4 = primaryGadget.new PathItem(path4, DiagramGadget.DrawingStyle.StrokeDrawingStyle, DiagramGadget.ColorStyle.RedColorStyle, true);
			primaryGadget.addDrawItem(pathItem4);
		}

		// On the scatter page, samples outside the selection are drawn as points and the selected
		// stretch as a path in the selection colour.
		if (vPointsFs != null && vPointsFs.size() > 0) {
			DiagramGadget.PointsItem pointsItem = primaryGadget.new PointsItem(DiagramGadget.MarkerStyle.PointStyle, vPointsFs, 0,
					DiagramGadget.DrawingStyle.FillDrawingStyle, DiagramGadget.ColorStyle.SecondStandardColorStyle, true);
			primaryGadget.addDrawItem(pointsItem);
		}
		if (pathS != null) {
            DiagramGadget.PathItem pathItemS = primaryGadget.new PathItem(pathS, DiagramGadget.DrawingStyle.StrokeDrawingStyle, DiagramGadget.ColorStyle.SelectionColorStyle, true);
			primaryGadget.addDrawItem(pathItemS);
		}
		if (secondaryPathS != null) {
			if (secondaryGadget != null) {
				secondaryGadget.setDiagramPath(secondaryPathS, 0);
			}
		}
		// Intermediate markers are added last, from the last stored to the first.
		while (p > 0) {
			primaryGadget.addMarker(x[--p]);
		}
	}

	/**
	 * Shows the diagram legend in the hosting activity.
	 */
	public void bindActivity() {
		// getContext must return an Activity; any other context fails the cast.
		Activity activity = (Activity)getContext();
		primaryGadget.showLegend(activity);
	}
}
