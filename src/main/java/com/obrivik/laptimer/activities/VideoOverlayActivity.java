/*
 * Lets the user set up and start an overlay of recorded lap video with telemetry gadgets for a lap
 * range picked in a VideoLapsSelectionView. onStart restores the switches from app preferences and
 * builds a VideoOverlayer for the laps covered by the passed lap's raw video. Once that overlayer
 * reports prepared, refreshOverlayControls derives the intro/extro limits and spinner states, and
 * updateStatus rebuilds the video sources and the status text. The steppers and lap-selection
 * changes run saveIntroExtroSeconds, refreshOverlayControls, updateIntroExtroLabels and
 * updateStatus in that order. overlay runs a chain of callback-linked checks before startOverlay
 * hands videoTasks to the overlayer.
 */
package com.obrivik.laptimer.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_boolean;
import com.obrivik.gpslibrary.primitives.out_float;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.gpslibrary.utility.Set256Type;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.views.VideoLapsSelectionView;
import com.obrivik.tripmaster.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import unnamed.ActivityView;
import unnamed.AddOnsManager;
import unnamed.MediaFactory;
import unnamed.VideoOverlayer;
import unnamed.VideoSource;

public class VideoOverlayActivity extends AppCompatActivity
{
	/**
	 * Lap passed in the "lapIndex" extra, or the sentinel 65535 when absent; it seeds the
	 * selection and is the lap used by the TPMS check and the tire recalculation.
	 */
	private int lapIndex;
	
	/**
	 * Whole seconds of lead-in and lead-out video, kept between 0 and the matching max, which
	 * refreshOverlayControls caps at 60.
	 */
	private float introSeconds;
	private float introMaxSeconds;
	private float extroSeconds;
	private float extroMaxSeconds;

	/**
	 * Range of laps covered by the passed lap's raw video, filled in onStart and handed to the
	 * selection view by refreshOverlayControls.
	 */
	private int firstLap;
	private int lastLap;
	
	/**
	 * Created in each onStart and set to null on cancel and on successful completion, so onStop
	 * only cancels an overlayer that is still live.
	 */
	private VideoOverlayer overlayer;
	/**
	 * Result of getReferenceOverlayError for the current range; while non-zero the reference
	 * switch is kept off and the value is shown as a dialog message.
	 */
	private int referenceError;
	
	/**
	 * Static, so it is shared by every instance of this activity; onResume clears it and starts
	 * overlay once.
	 */
	private static boolean overlayPending;

	/**
	 * Vector of VideoSource objects from calcVideoSources; their peers must be released through
	 * cancelVideoTasks before the vector is replaced.
	 */
	private Vector videoTasks;
	
	// DEBUG
	{
        // Instance initializer, run for each new activity object before its constructor body.
        Log.d("ACTIVITYCREATE", "created " + this.getClass().getSimpleName());
    }

	// ///////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		// access passed in extras
		Bundle extras = getIntent ().getExtras ();

		// The sentinel is set first so that a missing bundle and a missing key both give 65535.
		lapIndex = 65535;

		if (extras != null) {
			lapIndex = extras.getInt ("lapIndex", 65535);
		}

		// The layout must be inflated before any findViewById call below, or those lookups return
		// null.
		setContentView (R.layout.activity_videooverlay);

		ImageButton introMinusButton = findViewById (R.id.introStepperMinus);
		ImageButton introPlusButton = findViewById (R.id.introStepperPlus);

		ImageButton extroMinusButton = findViewById (R.id.extroStepperMinus);
		ImageButton extroPlusButton = findViewById (R.id.extroStepperPlus);

		introMinusButton.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				float newSeconds = introSeconds;

				// Math.round yields an int, so the value stays whole, e.g. 5.0 becomes 4.0, and
				// pressing minus at 0 clamps back to 0 with no change.
				newSeconds = Math.round (introSeconds - 1.0f);

				if (newSeconds < 0.0f)
					newSeconds = 0.0f;
				if (newSeconds != introSeconds) {
					introSeconds = newSeconds;

					// The value is saved before refreshOverlayControls because that method reloads
					// introSeconds as min(preference, max); saving afterwards would undo the step,
					// e.g. 5 to 6 would snap back to 5.
					saveIntroExtroSeconds ();

					refreshOverlayControls ();
					updateIntroExtroLabels (v);
					updateStatus (v);
				}
			}
		});

		introPlusButton.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				float newSeconds = introSeconds;

				// Clamped at the range-derived max, so with max 10 and a current 10 the result is
				// 10 and nothing is saved or refreshed.
				newSeconds = Math.round (introSeconds + 1.0f);

				if (newSeconds > introMaxSeconds) {
					newSeconds = introMaxSeconds;
				}

				if (newSeconds != introSeconds) {
					introSeconds = newSeconds;

					saveIntroExtroSeconds ();

					refreshOverlayControls ();
					updateIntroExtroLabels (v);
					updateStatus (v);
				}
			}
		});

		extroMinusButton.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				float newSeconds = extroSeconds;

				// Same rules as the intro steppers, applied to the lead-out; extroSeconds must
				// also be saved before the refresh rereads it.
				newSeconds = Math.round (extroSeconds - 1.0f);

				if (newSeconds < 0.0f) {
					newSeconds = 0.0f;
				}

				if (newSeconds != extroSeconds) {
					extroSeconds = newSeconds;

					saveIntroExtroSeconds ();

					refreshOverlayControls ();
					updateIntroExtroLabels (v);
					updateStatus (v);
				}
			}
		});

		extroPlusButton.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				float newSeconds = extroSeconds;

				newSeconds = Math.round (extroSeconds + 1.0f);

				if (newSeconds > extroMaxSeconds) {
					newSeconds = extroMaxSeconds;
				}

				if (newSeconds != extroSeconds) {
					extroSeconds = newSeconds;

					saveIntroExtroSeconds ();
					refreshOverlayControls ();

					updateIntroExtroLabels (v);
					updateStatus (v);
				}
			}
		});

		final ToggleButton referenceLapSwitch = findViewById (R.id.referenceLapSwitch);

		referenceLapSwitch.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				// A pending reference error wins over the user's tap: the switch is turned back
				// off and the error is shown instead of storing anything.
				if (referenceError != 0) {
					referenceLapSwitch.setChecked (false);
					Dialog.show (referenceError);
				} else {
					// The preference is stored inverted, so a checked switch writes false to the
					// "No" key.
					PoorMansPalmOS.PrefSetAppBooleanPreference ("kVideoConfigurationNoReferenceVideo", !referenceLapSwitch.isChecked ());

					updateStatus (v);
				}
			}
		});

		final Spinner obdOverlaySpinner = findViewById (R.id.obdOverlaySpinner);
		obdOverlaySpinner.setOnItemSelectedListener (new Spinner.OnItemSelectedListener ()
		{
			@Override
			public void onItemSelected (
					AdapterView<?> adapterView, View view, int i, long l)
			{
				// Position 2 needs the product checked here; without it the spinner falls back to
				// 1, and the dialog is skipped for CSC vehicles. Selecting 1 fires this listener
				// again, but position 1 does not match, so there is no loop.
				if (obdOverlaySpinner.getSelectedItemPosition () == 2
					&& !AddOnsManager.isProductAvailable (Defines.accuracyThreshold))
				{
					if (!isCscVehicle ()) {
						Dialog.show (9650);
					}
					obdOverlaySpinner.setSelection (1);
				}
			}

			@Override
			public void onNothingSelected (AdapterView<?> adapterView)
			{
			}
		});

		final Spinner tpmsOverlaySpinner = findViewById (R.id.tpmsOverlaySpinner);

		tpmsOverlaySpinner.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener ()
		{
			@Override
			public void onItemSelected (AdapterView<?> adapterView, View view, int i, long l)
			{
				// Any non-zero TPMS choice needs the same product; otherwise the spinner is reset
				// to 0, which does not re-enter this branch.
				if (tpmsOverlaySpinner.getSelectedItemPosition () != 0
						&& !AddOnsManager.isProductAvailable (Defines.accuracyThreshold))
				{
					Dialog.show (9650);
					tpmsOverlaySpinner.setSelection (0);
				}
			}

			@Override
			public void onNothingSelected (AdapterView<?> adapterView)
			{

			}
		});

		VideoLapsSelectionView videoLaps = findViewById (R.id.videoLapsSelectionView);
		videoLaps.setOnSelectionChangedListener (new VideoLapsSelectionView.OnSelectionChangedListener ()
		{
			@Override
			public void onSelectionChanged (VideoLapsSelectionView videoLapsSelectionView)
			{
				// A new lap range can change the available lead-in/lead-out and the overlay
				// options, so the full refresh sequence runs.
				saveIntroExtroSeconds ();

				refreshOverlayControls ();

				updateIntroExtroLabels (videoLapsSelectionView);
				updateStatus (videoLapsSelectionView);
			}
		});
	}

	@Override
	public void onConfigurationChanged (Configuration newConfiguration)
	{
		super.onConfigurationChanged (newConfiguration);
	}

	// ///////////////////////////////////////////////////////////////////////
	public void updateIntroExtroLabels (View v)
	{
		TextView introLabel = findViewById (R.id.introLabel);
		TextView extroLabel = findViewById (R.id.extroLabel);

		// The English locale fixes the number formatting regardless of the device locale; the
		// pattern comes from a string resource.
		introLabel.setText (String.format (Locale.ENGLISH, StringUtils.getFormattedResource (R.string.ls___0fs), introSeconds));
		extroLabel.setText (String.format (Locale.ENGLISH, StringUtils.getFormattedResource (R.string.ls___0fs), extroSeconds));

		final VideoLapsSelectionView videoLaps = findViewById (R.id.videoLapsSelectionView);

		// The view takes hundredths of a second, e.g. 5 s becomes 500.
		videoLaps.setIntroExtro (Math.round (introSeconds * 100), Math.round (extroSeconds * 100));
	}

	private void saveIntroExtroSeconds ()
	{
		ImageButton introMinusButton = findViewById (R.id.introStepperMinus);
		ImageButton introPlusButton = findViewById (R.id.introStepperPlus);

		ImageButton extroMinusButton = findViewById (R.id.extroStepperMinus);
		ImageButton extroPlusButton = findViewById (R.id.extroStepperPlus);

		// Writes only when a stepper is enabled; when both are disabled, introSeconds was forced
		// to 0 and that 0 is not stored, so the user's saved value returns for ranges that allow
		// it.
		if (introMinusButton.isEnabled () 
			|| introPlusButton.isEnabled ()) 
		{
			PoorMansPalmOS.PrefSetAppIntPreference ("kVideoConfigurationIntroSeconds", (int) introSeconds);
		}
		
		if (extroMinusButton.isEnabled () 
			|| extroPlusButton.isEnabled ()) 
		{
			PoorMansPalmOS.PrefSetAppIntPreference ("kVideoConfigurationExtroSeconds", (int) extroSeconds);
		}
	}
	
	/**
	 * Scans the selected range inclusively, skips the sentinel and returns on the first lap with
	 * an OBD recording; an empty range (start > end) gives false.
	 */
	private boolean hasOBDRecordingInRange ()
	{
		final VideoLapsSelectionView videoLaps = findViewById (R.id.videoLapsSelectionView);

		int startIndex = videoLaps.getStartIndex ();
		int endIndex = videoLaps.getEndIndex ();

		for (int index = startIndex; index <= endIndex; index++) {
			if (index != 65535
				&& Globals.getLaps ().hasOBDRecording (index)) 
			{
				return (true);
			}
		}
		
		return (false);
	}
	
	/**
	 * Same scan as hasOBDRecordingInRange, testing for TPMS recordings.
	 */
	private boolean hasTPMSRecordingInRange ()
	{
		final VideoLapsSelectionView videoLaps = findViewById (R.id.videoLapsSelectionView);

		int startIndex = videoLaps.getStartIndex ();
		int endIndex = videoLaps.getEndIndex ();

		for (int index = startIndex; index <= endIndex; index++) {
			if (index != 65535
					&& Globals.getLaps ().hasTPMSRecording (index))
			{
				return (true);
			}
		}

		return (false);
	}
	
	/**
	 * Only the start lap's vehicle decides the result, and a sentinel start index gives false.
	 */
	private boolean isCscVehicle ()
	{
		final VideoLapsSelectionView videoLaps = findViewById (R.id.videoLapsSelectionView);

		int startIndex = videoLaps.getStartIndex ();

		if (startIndex != 65535) {
			Laps.LapTimeType lap = Globals.getLaps ().getLapTime (startIndex);

			// The vehicle type is tested against the class mask 32768 through
			// vehicleTypeInClasses.
			return (Vehicles.vehicleTypeInClasses (Globals.getVehicles ().getVehiclesType (lap.vehicleIndex),
					32768)
			);
		}

		return (false);
	}
	
	/**
	 * Rebuilds every range-dependent control and the intro/extro limits; it calls the overlayer,
	 * so it must not run before onStart has created it.
	 */
	private void refreshOverlayControls ()
	{
		final VideoLapsSelectionView videoLaps = findViewById (R.id.videoLapsSelectionView);

		int startIndex = videoLaps.getStartIndex ();
		int endIndex = videoLaps.getEndIndex ();

		boolean hasOBDData = hasOBDRecordingInRange ();
		
		referenceError = VideoOverlayer.getReferenceOverlayError (startIndex, endIndex);

		{
			final ToggleButton referenceLapSwitch = findViewById (R.id.referenceLapSwitch);

			// A positive error forces the switch off; otherwise the stored preference is restored,
			// inverted back to the checked state.
			if (referenceError > 0) {
				referenceLapSwitch.setChecked (false);
			} else {
				referenceLapSwitch.setChecked (!PoorMansPalmOS.PrefGetAppBooleanPreference ("kVideoConfigurationNoReferenceVideo"));
			}
		}

		boolean isCscPresent = isCscVehicle ();
		TextView obdOverlayLabel = findViewById (R.id.obdOverlayLabel);
		if (isCscPresent) {
			obdOverlayLabel.setText (R.string.ls_CSC_Gadget);
		} else {
			obdOverlayLabel.setText (R.string.ls_Engine_Gadget);
		}

		final Spinner obdOverlaySpinner = findViewById (R.id.obdOverlaySpinner);

		// With OBD data the saved "No" flag gives position 0, otherwise 2 when the product is
		// available and the vehicle is not CSC, else 1; without OBD data the spinner is set to 0
		// and disabled.
		if (hasOBDData) {
			if (PoorMansPalmOS.PrefGetAppBooleanPreference ("kVideoConfigurationNoOBDOverlay")) {
				obdOverlaySpinner.setSelection (0);
			} else {
				if (AddOnsManager.isProductAvailable (Defines.accuracyThreshold)
					&& !isCscPresent)
				{
					obdOverlaySpinner.setSelection (2);
				} else {
					obdOverlaySpinner.setSelection (1);
				}
			}

			obdOverlaySpinner.setEnabled (true);

		} else {
			obdOverlaySpinner.setSelection (0);
			obdOverlaySpinner.setEnabled (false);
		}

		// TPMS
		Spinner tpmsOverlaySpinner = findViewById (R.id.tpmsOverlaySpinner);
		// The saved TPMS position is restored only when the product is available; otherwise the
		// spinner is held at 0 and disabled, which keeps onPause from overwriting the saved
		// choice.
		if (AddOnsManager.isProductAvailable (Defines.accuracyThreshold)) {
			int selection = PoorMansPalmOS.PrefGetAppIntPreference ("kVideoConfigurationTPMSOverlay");
			tpmsOverlaySpinner.setSelection (selection);
			tpmsOverlaySpinner.setEnabled (true);
		} else {
			tpmsOverlaySpinner.setSelection (0);
			tpmsOverlaySpinner.setEnabled (false);
		}

		out_float maxIntroSeconds = new out_float ();
		out_float maxExtroSeconds = new out_float ();

		out_float lapDivisor = new out_float ();
		out_long lapTimeMillis = new out_long ();

		// A single lap gives both limits from one call; for a range, the lead-in limit, divisor
		// and lap time come from the start lap and the lead-out limit from the end lap.
		if (endIndex == startIndex) {
            overlayer.calcOverlayRanges(startIndex, 0, true, null, null, maxIntroSeconds, maxExtroSeconds, lapDivisor, lapTimeMillis, null);
		}
		else {
            overlayer.calcOverlayRanges(startIndex, 0, true, null, null, maxIntroSeconds, null, lapDivisor, lapTimeMillis, null);
            overlayer.calcOverlayRanges(endIndex, 0, true, null, null, null, maxExtroSeconds, null, null, null);
		}

		// Floor then cap, e.g. 73.4 becomes 73 and then 60, while 0.8 becomes 0, which later
		// disables both steppers.
		maxIntroSeconds.value = (float) Math.floor (maxIntroSeconds.value);
		maxExtroSeconds.value = (float) Math.floor (maxExtroSeconds.value);

		ImageButton introMinusButton = findViewById (R.id.introStepperMinus);
		ImageButton introPlusButton = findViewById (R.id.introStepperPlus);

		ImageButton extroMinusButton = findViewById (R.id.extroStepperMinus);
		ImageButton extroPlusButton = findViewById (R.id.extroStepperPlus);

		if (maxIntroSeconds.value > 60.0f) {
			maxIntroSeconds.value = 60.0f;
		}

		if (maxIntroSeconds.value >= 1.0f)
		{
			// The stored value is clamped to the limit, e.g. stored 15 with max 8 gives 8, leaving
			// plus disabled and minus enabled.
			introSeconds = Math.min (PoorMansPalmOS.PrefGetAppIntPreference ("kVideoConfigurationIntroSeconds"), maxIntroSeconds.value);
			introMaxSeconds = maxIntroSeconds.value;

			introMinusButton.setEnabled (introSeconds > 0.0f);
			introPlusButton.setEnabled (introSeconds < introMaxSeconds);

		} else {
			introMinusButton.setEnabled (false);
			introPlusButton.setEnabled (false);

			introSeconds = introMaxSeconds = 0.0f;
		}

		if (maxExtroSeconds.value > 60.0f) {
			maxExtroSeconds.value = 60.0f;
		}

		if (maxExtroSeconds.value >= 1.0f) {
			extroSeconds = Math.min (PoorMansPalmOS.PrefGetAppIntPreference ("kVideoConfigurationExtroSeconds"), maxExtroSeconds.value);
			extroMaxSeconds = maxExtroSeconds.value;

			extroMinusButton.setEnabled (extroSeconds > 0.0f);
			extroPlusButton.setEnabled (extroSeconds < extroMaxSeconds);
		} else {
			extroMinusButton.setEnabled (false);
			extroPlusButton.setEnabled (false);

			extroSeconds = extroMaxSeconds = 0.0f;
		}

		// The selection view gets a lap range only for a real passed lap with a positive divisor;
		// the divisor is sent in hundredths.
		if (lapIndex != 65535 && lapDivisor.value > 0.0f) {
			videoLaps.setLapRange (firstLap, lastLap, Math.round (lapDivisor.value * 100), lapTimeMillis.value);
			videoLaps.setEnabled (true);
		} else {
			videoLaps.setEnabled (false);
		}
	}
	
	// ///////////////////////////////////////////////////////////////////////
	@Override
	public void onStart ()
	{
		super.onStart ();

		// The switches are restored with inverted values because the preferences store the "No"
		// form of each option.
		final ToggleButton poisAndSpeedSwitch = (ToggleButton) findViewById (R.id.poisAndSpeedsSwitch);
		final ToggleButton countdownSwitch = (ToggleButton) findViewById (R.id.countdownSwitch);
		final ToggleButton dateTimeOverlaySwitch = (ToggleButton) findViewById (R.id.dateTimeOverlaySwitch);
		final ToggleButton zoomingMap = (ToggleButton) findViewById (R.id.zoomingMapSwitch);
		final VideoLapsSelectionView videoLaps = findViewById (R.id.videoLapsSelectionView);

		poisAndSpeedSwitch.setChecked (!PoorMansPalmOS.PrefGetAppBooleanPreference ("kVideoConfigurationNoPOIsAndSpeeds"));
		countdownSwitch.setChecked (!PoorMansPalmOS.PrefGetAppBooleanPreference ("kVideoConfigurationNoCountDown"));
		dateTimeOverlaySwitch.setChecked (!PoorMansPalmOS.PrefGetAppBooleanPreference ("kVideoConfigurationNoDateTime"));
		zoomingMap.setChecked (!PoorMansPalmOS.PrefGetAppBooleanPreference ("kVideoConfigurationNoZoomingMap"));

		// The selection starts as the single passed lap.
		videoLaps.setSelection (lapIndex, lapIndex);
		
		out_boolean autoRepaired = new out_boolean (false);
		out_int firstRawVideoLap = new out_int ();
		out_int lastRawVideoLap = new out_int ();
		
		// Fills the covered lap range and reports whether sync points were repaired; the warning
		// is shown only when a repair happened and the warning preference is on.
		Globals.getLaps ().lapsCoveredByLapRawVideo (lapIndex, firstRawVideoLap, lastRawVideoLap, autoRepaired);

		if (autoRepaired.value && PoorMansPalmOS.PrefGetAppBooleanPreference ("kWarningInconsistentSyncPointsRepair")) {
			Dialog.show (9281);
		}
		
		firstLap = firstRawVideoLap.value;
		lastLap = lastRawVideoLap.value;
		
		// The wait indicator is hidden only in onPrepared below.
		ActivityView.show ("Please wait...");

		Set <Integer> laps = new HashSet <> (10);
		
		// The set holds each covered lap, e.g. first 3 and last 5 give {3, 4, 5}.
		for (int lap = firstLap; lap <= lastLap; lap++) {
			laps.add (lap);
		}
		
		// For a single-lap video, its reference lap is added too, unless it is the sentinel or the
		// same lap, so reference footage is prepared as well.
		if (firstLap == lastLap) {
			int lap = Globals.getLaps ().getReferenceLapIndexForLap (firstLap, false);
			
			if (lap != 65535
				&& lap != firstLap) 
			{
				laps.add (lap);
			}
		}

		// A new overlayer is built on every start. The listed methods do not read their View
		// argument, so null is passed.
		overlayer = new VideoOverlayer (laps, new VideoOverlayer.PreparedListener ()
		{
			@Override
			public void onPrepared (VideoOverlayer videoOverlayer)
			{
				refreshOverlayControls ();

				updateIntroExtroLabels (null);
				updateStatus (null);

				ActivityView.hide ();
			}
		}, this);

		videoLaps.setOverlayer (overlayer);
	}	

	@Override
	public void onStop ()
	{
		super.onStop ();
		
		// Reached when the activity stops with an overlayer still set; cancel and success null the
		// field first, so they skip this.
		if (overlayer != null) {
			if (Tracing.isClassEnabled (10)) {
				Tracing.TRACEW (10, 4, "activity probably closed while overlaying, stopping overlay...");
			}
			
			overlayer.cancel ();
		}
	}
	
	@Override
	public void onResume ()
	{
		super.onResume ();
		
		// The static flag is cleared before overlay runs, so each pending request starts once.
		if (overlayPending) {
			overlayPending = false;
			
			overlay (null);
		}
	}
	
	@Override
	public void onDestroy ()
	{
		super.onDestroy ();

		// Releases the peers of any video sources still held.
		cancelVideoTasks ();
	}
	
	@Override
	public void onPause ()
	{
		super.onPause ();
		
		// The switches are persisted inverted, and the intro/extro seconds go through the
		// enabled-stepper rule.
		final ToggleButton poisAndSpeedsSwitch = (ToggleButton) findViewById (R.id.poisAndSpeedsSwitch);
		final ToggleButton countdownSwitch = (ToggleButton) findViewById (R.id.countdownSwitch);
		final ToggleButton dateTimeOverlaySwitch = (ToggleButton) findViewById (R.id.dateTimeOverlaySwitch);

		PoorMansPalmOS.PrefSetAppBooleanPreference ("kVideoConfigurationNoPOIsAndSpeeds", !poisAndSpeedsSwitch.isChecked ());
		PoorMansPalmOS.PrefSetAppBooleanPreference ("kVideoConfigurationNoCountDown", !countdownSwitch.isChecked ());
		PoorMansPalmOS.PrefSetAppBooleanPreference ("kVideoConfigurationNoDateTime", !dateTimeOverlaySwitch.isChecked ());

		saveIntroExtroSeconds ();
		
		final Spinner obdOverlaySpinner = findViewById (R.id.obdOverlaySpinner);
		
		// The spinners are saved only while enabled, so a value forced to 0 by missing data or a
		// missing product does not replace the user's choice.
		if (obdOverlaySpinner.isEnabled ()) {
			PoorMansPalmOS.PrefSetAppBooleanPreference ("kVideoConfigurationNoOBDOverlay", obdOverlaySpinner.getSelectedItemPosition () == 0);
		}

		final Spinner tpmsOverlaySpinner = findViewById (R.id.tpmsOverlaySpinner);

		if (tpmsOverlaySpinner.isEnabled ()) {
			PoorMansPalmOS.PrefSetAppIntPreference ("kVideoConfigurationTPMSOverlay", tpmsOverlaySpinner.getSelectedItemPosition ());
		}
		
		ToggleButton zoomingMap = findViewById (R.id.zoomingMapSwitch);
		
		PoorMansPalmOS.PrefSetAppBooleanPreference ("kVideoConfigurationNoZoomingMap", !zoomingMap.isChecked ());
	}
	
	// ///////////////////////////////////////////////////////////////////////
	private void cancelVideoTasks ()
	{
		// Releases each VideoSource peer, then drops the vector; with a null vector it only resets
		// the field.
		if (videoTasks != null) {
			for (Iterator itor = videoTasks.iterator (); itor.hasNext ();) {
				VideoSource videoSource = (VideoSource) itor.next ();
				
				videoSource.releasePeer ();
			}
		}
		
		videoTasks = null;
	}
	
	private void createVideoTasks ()
	{
		final VideoLapsSelectionView videoLaps = findViewById (R.id.videoLapsSelectionView);
		final ToggleButton referenceLapSwitch = (ToggleButton) findViewById (R.id.referenceLapSwitch);

		// Earlier sources are released before calcVideoSources replaces the vector.
		cancelVideoTasks ();
		
		videoTasks = overlayer.calcVideoSources (
				lapIndex, videoLaps.getStartIndex (), videoLaps.getEndIndex (), referenceLapSwitch.isChecked ()
				, introSeconds, extroSeconds, this);
		
		VideoSource videoSource = null;

		if (videoTasks != null && videoTasks.size () > 0) {
			videoSource = (VideoSource) videoTasks.get (0);
		}

		if (videoSource != null) {
			// The first source's resolution is copied to the selection view, and a redraw is
			// requested only when it differs.
			if (videoLaps.resolutionType != videoSource.getResolution ()) {
				videoLaps.resolutionType = videoSource.getResolution ();
				videoLaps.invalidate ();
			}
		}
	}
	
	@SuppressWarnings ("unchecked")
    public void updateStatus (View v)
	{
		final ToggleButton referenceLapSwitch = (ToggleButton) findViewById (R.id.referenceLapSwitch);
		final VideoLapsSelectionView videoLaps = findViewById (R.id.videoLapsSelectionView);

		// The reference switch needs a different product from the gadget spinners; without it the
		// switch is turned off before the video sources are built.
		if (referenceLapSwitch.isChecked ()
			&& !AddOnsManager.isProductAvailable (Defines.fuelAlertThreshold))
		{
			referenceLapSwitch.setChecked (false);
			
			Dialog.show (9650);
		}

		createVideoTasks ();

		final Vector redRanges = new Vector (2);
		final Vector yellowRanges = new Vector (2);

		// The red and yellow vectors are passed in and filled by checkDescriptionWithVideos, then
		// read in the callback. Each entry is an int[] of {start, length}, so {4, 6} colours
		// characters 4 to 9.
		VideoOverlayer.checkDescriptionWithVideos (videoTasks, videoLaps.getStartIndex (), videoLaps.getEndIndex (), new VideoOverlayer.DescriptionCallback ()
		{
			@Override
			public void onDescription (boolean hasVideos, String description)
			{
				TextView statusLabel = findViewById (R.id.statusLabel);

				if (redRanges.size () > 0 || yellowRanges.size () > 0) {
					SpannableString styledDescription = new SpannableString (description);

					for (Iterator redIter = redRanges.iterator (); redIter.hasNext ();) {
						int [] redRange = (int []) redIter.next ();

						styledDescription.setSpan (new ForegroundColorSpan (getResources ().getColor (R.color.ColorRed)), redRange [0],  redRange [0] + redRange [1], 0);
					}

					for (Iterator yellowIter = yellowRanges.iterator (); yellowIter.hasNext ();) {
						int [] yellowRange = (int []) yellowIter.next ();

						styledDescription.setSpan (new ForegroundColorSpan (getResources ().getColor (R.color.ColorYellow)), yellowRange [0],  yellowRange [0] + yellowRange [1], 0);
					}

					statusLabel.setText (styledDescription, TextView.BufferType.SPANNABLE);
				} else {
					statusLabel.setText (description);
				}
			}
		}, redRanges, yellowRanges, VideoOverlayActivity.this);
	}
	
	// ///////////////////////////////////////////////////////////////////////
	public void cancel (View v)
	{
		// The overlayer is set to null before finish so that onStop does not trace or cancel it.
		setResult (RESULT_CANCELED, new Intent ());
		
		overlayer = null;
		
		finish ();
	}

	/**
	 * Reads every overlay option from the controls. The OBD mode is the raw spinner position 0 to
	 * 2, and TPMS is active for any non-zero position.
	 */
	private void startOverlay (int overlayPreset)
	{
		if (Tracing.isClassEnabled (10)) {
			Tracing.TRACE (10, 4, "initializing overlay process...");
		}

		final VideoLapsSelectionView videoLaps = findViewById (R.id.videoLapsSelectionView);

		final ToggleButton poisAndSpeedSwitch = (ToggleButton) findViewById (R.id.poisAndSpeedsSwitch);
		final ToggleButton countdownSwitch = (ToggleButton) findViewById (R.id.countdownSwitch);
		final ToggleButton dateTimeOverlaySwitch = (ToggleButton) findViewById (R.id.dateTimeOverlaySwitch);
		final ToggleButton zoomingMap = findViewById (R.id.zoomingMapSwitch);
		final Spinner obdOverlaySwitch = (Spinner) findViewById (R.id.obdOverlaySpinner);
		final Spinner tpmsOverlaySwitch = (Spinner) findViewById (R.id.tpmsOverlaySpinner);
        boolean speed = true;

		int obdOverlayMode = obdOverlaySwitch.getSelectedItemPosition ();
		boolean tpmsActive = tpmsOverlaySwitch.getSelectedItemPosition () != 0;

		// Speed defaults to true and comes from the GPS-speed preference only when OBD data exists
		// in the range.
		if (hasOBDRecordingInRange ()) {
			speed = PoorMansPalmOS.PrefGetAppBooleanPreference ("kVideoConfigurationGPSSpeed");
		}

		if (Tracing.isClassEnabled (10)) {
			Tracing.TRACE (10, 4, "starting overlay...");
		}

		overlayer.overlayVideos (videoTasks, videoLaps.getStartIndex (), videoLaps.getEndIndex (), overlayPreset, false, dateTimeOverlaySwitch.isChecked (), obdOverlayMode, tpmsActive, speed, countdownSwitch.isChecked (), zoomingMap.isChecked (), poisAndSpeedSwitch.isChecked (), new VideoOverlayer.OverlayCompletionListener ()
		{
			@Override
			public void onCompletion (boolean success)
			{
				// On success the activity returns RESULT_OK and closes; on failure it stays open
				// and the status text is rebuilt.
				if (success) {
					if (Tracing.isClassEnabled (10)) {
						Tracing.TRACE (10, 4, "overlay finished successful");
					}
					final Intent returnIntent = new Intent ();

					setResult (RESULT_OK, returnIntent);

					overlayer = null;

					finish ();
				} else {
					updateStatus (null);

					Tracing.TRACEE (10, 4, "overlay finished with error");
				}
			}
		}, VideoOverlayActivity.this);
	}

	/**
	 * First link of the overlay chain; it continues at once with true.
	 */
	private void proceed (OverlayStepCallback callback)
	{
		callback.onResult (true);
	}


	/**
	 * For a non-zero OBD mode, the first lap whose vehicle lacks OBD attributes raises one dialog,
	 * and its listener answers the callback (button 0 aborts). The break and wizardShown keep the
	 * direct callback from firing as well. The local lapIndex hides the field.
	 */
	private void checkObdVehicles (final OverlayStepCallback callback)
	{
		if (Tracing.isClassEnabled (10)) {
			Tracing.TRACE (10, 4, "handling vehicle configurations in case OBD is available...");
		}
		
		final Spinner obdOverlaySwitch = (Spinner) findViewById (R.id.obdOverlaySpinner);
		int obdOverlayMode = obdOverlaySwitch.getSelectedItemPosition ();

		boolean wizardShown = false;
		
		VideoLapsSelectionView videoLaps = findViewById (R.id.videoLapsSelectionView);
		int startLapIndex = videoLaps.getStartIndex ();
		int endLapIndex = videoLaps.getEndIndex ();
		int lapIndex;
		
		if (obdOverlayMode != 0) {
			for (lapIndex = startLapIndex; lapIndex <= endLapIndex; lapIndex++) {
				Laps.LapTimeType lapTime = Globals.getLaps ().getLapTime (lapIndex);
				Vehicles.VehicleType vehicle = Globals.getVehicles ().getVehicle (lapTime.vehicleIndex);
				Set256Type attributes = new Set256Type ();

				if (!Globals.getVehicles ().verifyAttributesForOBDDetails (lapTime.vehicleIndex, attributes)) {
					wizardShown = true;
					
					String attributeNames = StringUtils.channelNames (attributes);
					
					Dialog.show (9140, vehicle.displayName (), attributeNames, new Dialog.DialogResultListener ()
					{
						@Override
						public void onSelection (int selectionButton)
						{
							if (selectionButton == 0) {
								callback.onResult (false);
							} else {
								callback.onResult (true);
							}
						}
					});
					
					break;
				}
			}
			
			if (!wizardShown) {
				callback.onResult (true);
			}
		} else {
			callback.onResult (true);
		}
	}

	private void checkTpmsVehicles (final VehicleResultCallback callback)
	{
		if (Tracing.isClassEnabled (10)) {
			Tracing.TRACE (10, 4, "handling vehicle configurations in case TPMS is available...");
		}

		final Spinner tpmsOverlaySwitch = (Spinner) findViewById (R.id.tpmsOverlaySpinner);

		int tpmsOverlayMode = tpmsOverlaySwitch.getSelectedItemPosition ();
		// The vehicle check runs only for position 2 with no TPMS recording in the range, and it
		// uses the passed lap's vehicle rather than the selected range.
		if (tpmsOverlayMode == 2 && !hasTPMSRecordingInRange ()) {
			Laps.LapTimeType lap = Globals.getLaps ().getLapTime (lapIndex);
			Vehicles.VehicleType vehicle = Globals.getVehicles ().getVehicle (lap.vehicleIndex);

			Set256Type attributes = new Set256Type ();
			if (!Globals.getVehicles ().verifyAttributesForTireTemperatures (lap.vehicleIndex, attributes)) {
				String attributeNames = StringUtils.channelNames (attributes);

				Dialog.show (9111, vehicle.displayName (), attributeNames, new Dialog.DialogResultListener() {
					@Override
					public void onSelection (int selection) {
						// Button 0 reports the sentinel with false, which stops the chain; any
						// other button continues with the lap's vehicle.
						if (selection == 0) {
							callback.onVehicleResolved (65535, false);
						} else {
							callback.onVehicleResolved (lap.vehicleIndex, true);
						}
					}
				});
			} else {
				callback.onVehicleResolved (lap.vehicleIndex, true);
			}
		} else {
			// No vehicle needs resolving here, so the sentinel goes with true and the chain
			// continues without tire recalculation.
			callback.onVehicleResolved (65535, true);
		}
	}
	
	private void checkHardwareEncoding (final OverlayStepCallback callback)
	{
		// Asks once: the "Set" flag is written right after the dialog appears, so later runs skip
		// it. The dialog is shown only while hardware encoding is on and the SDK level is above
		// 21.
		if (!PoorMansPalmOS.PrefGetAppBooleanPreference ("kUseHardwareEncodingSet")
			&& PoorMansPalmOS.PrefGetAppBooleanPreference ("kUseHardwareEncoding")
			&& Build.VERSION.SDK_INT > 21)
		{
			Dialog.show (9076, Defines.appName, new Dialog.DialogResultListener ()
			{
				@Override
				public void onSelection (int selection)
				{
					// Selection 0 turns hardware encoding off; either answer lets the chain
					// continue.
					if (selection == 0) {
						PoorMansPalmOS.PrefSetAppBooleanPreference ("kUseHardwareEncoding", false);
					}

					callback.onResult (true);
				}
			});
			
			PoorMansPalmOS.PrefSetAppBooleanPreference ("kUseHardwareEncodingSet", true);
		} else {
			callback.onResult (true);
		}
	}
	
	private void checkLargeVideos (final OverlayStepCallback callback)
	{
		// The sources are rebuilt so the size check sees the current range and options.
		createVideoTasks ();

		VideoLapsSelectionView videoLaps = findViewById (R.id.videoLapsSelectionView);

        VideoOverlayer.checkForOverlayWithVideos (videoTasks, videoLaps.getStartIndex (), videoLaps.getEndIndex (), new VideoOverlayer.DescriptionCallback ()
		{
			@Override
			public void onDescription (boolean hasVideos, String description)
			{
				if (!hasVideos) {
					callback.onResult (false);
				} else {
                    if (videoTasks == null || videoTasks.size () <= 0) {
						callback.onResult (false);
					} else {
						if (Tracing.isClassEnabled (10)) {
							Tracing.TRACE (10, 4, "handling large size videos...");
						}

						// Up to 30 required seconds, or any length with hardware encoding, passes
						// directly; longer software encodes need confirmation, and any non-zero
						// selection continues.
						if (VideoOverlayer.getRequiredSeconds ((VideoSource) videoTasks.get (0)) <= 30.0f 
							|| MediaFactory.isHardwareEncodingEnabled ()) 
						{
							callback.onResult (true);
						} else {
							if (Tracing.isClassEnabled (10)) {
								Tracing.TRACE (10, 4, "raising warning on software encoding...");
							}

							Dialog.show (9069, Defines.appName, new Dialog.DialogResultListener ()
							{
								@Override
								public void onSelection (int selection)
								{
									callback.onResult (selection != 0);
								}
							});
						}
					}
				}
            }
        }, this);
	}



	/**
	 * Chain order: proceed, checkObdVehicles, checkTpmsVehicles, tire recalculation,
	 * checkHardwareEncoding, checkLargeVideos, startOverlay. A false result stops the chain
	 * without further action, except in checkLargeVideos, which closes the activity. Dialog steps
	 * finish later, so this method can return before the overlay starts.
	 */
	public void overlay (final View v)
	{
		if (Tracing.isClassEnabled (10)) {
			Tracing.TRACE (10, 0, "call to VideoOverlayActivity::overlay (.)");
		}

		// continuation after the TPMS vehicle check
		final VehicleResultCallback postCheckTirepressureContinuation_ = new VehicleResultCallback () {
			@Override
			public void onVehicleResolved(int vehicleIndex, boolean vehicleHasTirepSensors) {

				// recalculate the session's tire values for the resolved vehicle with the lap's ambient temperature

				if (vehicleIndex != 65535) {
					out_int startLapIndex = new out_int();
					out_int endLapIndex = new out_int();

					Globals.getLaps().sessionIndexes (lapIndex, startLapIndex, endLapIndex);
					short ambientTemp = Globals.getLaps().getLapAmbientTemperature10(lapIndex);
					ambientTemp = (ambientTemp == 32767) ? (200) : (ambientTemp);

					for (int i = startLapIndex.value; i <= endLapIndex.value; i++) {
						Globals.getFixes().recalculateTires(i, vehicleIndex, ambientTemp);
					}
				}

				// A false here (the user declined in the TPMS dialog) ends the chain after any
				// recalculation.
				if (vehicleHasTirepSensors) {
					checkHardwareEncoding(new OverlayStepCallback() {
						@Override
						public void onResult(boolean allowed) {
							if (allowed) {
								checkLargeVideos(new OverlayStepCallback() {
									@Override
									public void onResult(boolean allowed) {
										if (allowed) {
											int overlayPreset = PoorMansPalmOS.PrefGetAppIntPreference("kOverlayPreset");
											VideoOverlayActivity.this.startOverlay(overlayPreset);
										} else {
											if (Tracing.isClassEnabled (10)) {
												Tracing.TRACE (10, 4, "checkOverlayPrerequisites failed...");
											}
											VideoOverlayActivity.this.finish ();
										}
									}
								});
							}
						}
					});
				}
			}
		};


		// first stage of checks, called back from "proceed"; continues with the OBD and TPMS vehicle checks
		final OverlayStepCallback postCheckVideosContinuation = new OverlayStepCallback() {
			@Override
			public void onResult (boolean allowed) {
				if (allowed) {
					checkObdVehicles (new OverlayStepCallback ()
					{
						@Override
						public void onResult (boolean allowed)
						{
							if (allowed) {
								checkTpmsVehicles (postCheckTirepressureContinuation_);
							}
						}
					});
				}
			}
		};

        proceed (postCheckVideosContinuation);

		if (Tracing.isClassEnabled (10)) {
			Tracing.TRACE(10, 1, "VideoOverlayActivity::overlay () returns");
		}
    }
	
	/**
	 * Step result in the overlay chain; false ends the chain.
	 */
	interface OverlayStepCallback
	{
		void onResult (boolean allowed);
	}

	/**
	 * Carries the resolved vehicle index (or the sentinel 65535) and whether the chain may
	 * continue.
	 */
	interface VehicleResultCallback
	{
		void onVehicleResolved (int vehicleIndex, boolean result);
	}
}
