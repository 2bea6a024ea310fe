/*
 * Updates the video control center hover dialog from the current camera selection. It checks
 * exactly one of four selection toggles, builds a help text from localized strings, shows or hides
 * the preview button and its separator, and shows or hides a searching spinner. The help text
 * starts with one sentence for the selection. It then adds external camera status when the
 * selection uses an external camera, and preview and orientation hints when it uses the internal
 * one.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

import java.util.Locale;

public class VideoControlCenterHoverView extends HoverDialog
{

	public VideoControlCenterHoverView(Activity ownerActivity)
	{
		super(ownerActivity, R.layout.hover_videocontrolcenter);
	}

	/**
	 * selectionString lists the connected external cameras, or is null when none is connected.
	 */
	public void updateVideoControls(boolean recordingContext, VideoControlCenter.VideoSelection videoSelection, String selectionString, boolean searching)
	{

		ToggleButton noneButton = (ToggleButton) findViewById(R.id.videoSelectionNoneButton);
		ToggleButton internalButton = (ToggleButton) findViewById(R.id.videoSelectionInternalButton);
		ToggleButton bothButton = (ToggleButton) findViewById(R.id.videoSelectionBothButton);
		ToggleButton externalButton = (ToggleButton) findViewById(R.id.videoSelectionExternalButton);

		// Each case checks one toggle and explicitly unchecks the other three, so only one toggle
		// shows as checked after the call.
		switch (videoSelection)
		{
		case VideoSelectionNone:
		{
			// set all other toggles off
			noneButton.setChecked(true);
			internalButton.setChecked(false);
			bothButton.setChecked(false);
			externalButton.setChecked(false);

		}
			break;
		case VideoSelectionInternal:
		{
			// set all other toggles off
			noneButton.setChecked(false);
			internalButton.setChecked(true);
			bothButton.setChecked(false);
			externalButton.setChecked(false);

		}
			break;
		case VideoSelectionBoth:
		{
			// set all other toggles off
			noneButton.setChecked(false);
			internalButton.setChecked(false);
			bothButton.setChecked(true);
			externalButton.setChecked(false);

		}
			break;
		case VideoSelectionExternal:
		{
			// set all other toggles off
			noneButton.setChecked(false);
			internalButton.setChecked(false);
			bothButton.setChecked(false);
			externalButton.setChecked(true);

		}
			break;

		default:
			break;
		}

		// set help text

		String helpText = null;
		switch (videoSelection)
		{
			case VideoSelectionNone:
				helpText = StringUtils.LOCSTR(R.string.ls__er_Select_internal_and_external_cams_to_use_from_above___er__Currently__no_cam_is_selected__This_means__hl_PRODUCTNAME__hl__will_record_lap_times_and_data_without_video_and_overlay_options_);
				break;
			case VideoSelectionInternal:
				helpText = StringUtils.LOCSTR(R.string.ls_Video_operation_is_active_using_the_interal_cam__The_cam_will_be_started_jointly_with_data_recordings_);
				break;
			case VideoSelectionBoth:
				helpText = StringUtils.LOCSTR(R.string.ls_Video_operation_set_to_use_both_internal__and_any_compatible_external_cams_connected_);
				break;
			case VideoSelectionExternal:
				helpText = StringUtils.LOCSTR(R.string.ls_Video_operation_set_to_external_cam_only__The_internal_cam_will_not_be_used_to_record_additional_footage_);
				break;
			default:
				break;
		}

		// must be external or both
		if (VideoControlCenter.usesExternalCamera(videoSelection))
		{
			// The text is appended to the base sentence. A null selectionString adds a no-camera
			// warning wrapped in <er> tags for styledString to render.
			if (selectionString == null)
			{
				helpText += " <er>" + StringUtils.LOCSTR(R.string.ls_No_external_cam_connected_currently_) + "</er>";
			}
			else
			{
				// The camera list is inserted through a localized format resource using the
				// device's default locale.
				helpText += " " + String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Cam_s__connected___hl_____hl__), selectionString);
			}
		}

		// must be internal or both...
		boolean buttonActive = false;
		if (VideoControlCenter.usesInternalCamera(videoSelection))
		{
			helpText += " " + StringUtils.LOCSTR(R.string.ls_To_verify_field_of_view__or_set_cam_properties__press__ui_Preview__ui__);

			// The landscape hint is added only in portrait orientation and only when the internal
			// camera is in use.
			if (DrawingUtils.isPortrait())
			{
				helpText += " " + StringUtils.LOCSTR(R.string.ls__er_Turn_PRODUCTNAME_to_landscape_when_recording___er_);
			}
			buttonActive = true;
		}
		else
		{
			buttonActive = false;
		}
		((TextView) findViewById(R.id.helpLabel)).setText(StringUtils.styledString(helpText, StringUtils.TextMetaStyle.TileHelpTextMetaStyle));

		LinearLayout buttonRow = (LinearLayout) findViewById(R.id.buttonRow);
		Button previewButton = (Button) findViewById(R.id.previewButton);
		View separator = findViewById(R.id.previewSep);

		// The weight sum is 2 with both buttons visible and 1 when preview is GONE, so the row's
		// weights match the number of visible buttons.
		if (buttonActive)
		{
			previewButton.setVisibility(View.VISIBLE);
			separator.setVisibility(View.VISIBLE);
			buttonRow.setWeightSum(2);
		}
		else
		{
			previewButton.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
			buttonRow.setWeightSum(1);
		}

		ProgressBar searchingIndicator = (ProgressBar) findViewById(R.id.searchIndicatorView);
		// Visibility changes only when it differs from the wanted state, so repeated refreshes
		// with the same flag leave the spinner alone. A spinner that is INVISIBLE is never
		// changed.
		if (searching && searchingIndicator.getVisibility() == View.GONE)
		{
			searchingIndicator.setVisibility(View.VISIBLE);
		}
		else if (!searching && searchingIndicator.getVisibility() == View.VISIBLE)
		{
			searchingIndicator.setVisibility(View.GONE);
		}
	}

}
