/*
 * Builds a numbered, illustrated help page as a grid of cells. onCreate fills helpEntries with one
 * map per step: a four-step list when Defines.isProductEleven is set and a nine-step list
 * otherwise. It then sets the layout and calls populateHelpItems, which binds one inflated cell
 * per entry in list order. Each map holds a title string, a string resource id under "description"
 * and a drawable id under "illustration". Some steps also carry a "url" that makes the description
 * open that link when tapped.
 */
package com.obrivik.laptimer.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.TopLevelListActivity;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.views.LazyLoadImageView;
import com.obrivik.tripmaster.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * helpEntries is a raw Vector whose elements are all Map<String,Object>; bindHelpCell casts each
 * one back, so a value of another type under a key fails with a ClassCastException only when its
 * cell is bound.
 */
public class HelpActivity extends TopLevelListActivity
{
	/* Members */
	private Vector helpEntries;
	/* Methods */
	@Override
	public void onResume()
	{
		if (Tracing.isClassEnabled(25))
			Tracing.TRACE(25, 4, "in HelpActivity::onResume ()");

		super.onResume();
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		if (Tracing.isClassEnabled(25))
			Tracing.TRACE(25, 4, "in HelpActivity::onCreate (.)");

		super.onCreate(savedInstanceState);

		// Capacity 9 matches the longer list below, which adds nine entries; the four-entry list
		// leaves spare room, and the Vector still grows if more entries are added.
		helpEntries = new Vector (9);

		// The two lists share several texts and images under different step numbers, e.g. the
		// power-supply step is "1" here and "3" below, each with its own copy of the url entry.
		if (Defines.isProductEleven)
		{
			Map<String,Object> entry = new HashMap<>();
			// Titles are plain step numbers as text and are shown as-is; they are not derived from
			// list position, so inserting a step means renumbering the later titles by hand.
			entry.put("title", "1");
			// Descriptions are stored as string resource ids, not text, and are resolved through
			// StringUtils.LOCSTR only when the cell is bound.
			entry.put("description", R.string.ls_Use_a_stable_mount_and_a_power_supply__Choose_position_with_best_possible_GPS_accuracy__Ideally__add_an__ln_external_GPS__ln__);
			entry.put("illustration", R.drawable.helppowersupplystablemountblack);
			// An entry with a "url" key gets a click listener on its description in bindHelpCell;
			// entries without it stay non-clickable.
			entry.put("url", "http://www.vendor.example/compatibility/android");
			helpEntries.add(entry);

			entry = new HashMap<>();
			entry.put("title", "2");
			entry.put("description", R.string.ls_Be_sure__hl_PRODUCTNAME_s__hl___ui_System_Status__ui__shows_an_overall_rating__ui_All_Set__ui___A_red_alert_should_not_be_ignored_press_it_to_get_help_);
			entry.put("illustration", R.drawable.helphealthcheckblack);
			helpEntries.add(entry);

			entry = new HashMap<>();
			entry.put("title", "3");
			entry.put("description", R.string.ls_Select__ui_Performance__ui__view_and_adjust__ui_Start__ui__and__ui_Stop__ui__speeds_as_required__Start_driving__recording_is_automatic_);
			entry.put("illustration", R.drawable.helptimeranddriveblack);
			helpEntries.add(entry);

			entry = new HashMap<>();
			entry.put("title", "4");
			entry.put("description", R.string.ls_Select_any_lap_from__ui_Results__ui__and_follow__ui_Data_Recordings__ui__to_analyse_your_drive_using_the_many_built_in_charts_and_graphs_);
			entry.put("illustration", R.drawable.helpanalyselapblack);
			helpEntries.add(entry);
		}
		else
		{
			Map<String,Object> entry = new HashMap<>();
			entry.put("title", "1");
			entry.put("description", R.string.ls_Personalize__hl_PRODUCTNAME__hl__by_entering_your__ui_Driver_ID__ui___Then_specify_a_vehicle__Be_sure_to_select_the_right_type__e_g___ui_Car__ui__or__ui_Bike__ui___);
			entry.put("illustration", R.drawable.helpdefineuserblack);
			helpEntries.add(entry);

			entry = new HashMap<>();
			entry.put("title", "2");
			entry.put("description", R.string.ls_Select__ui_Load_Track__ui__for_new_track_locations_and_configurations__Or_set_up_your_own_track_using__ui_New_Autocross__ui__or__ui_New_Track__ui__);
			entry.put("illustration", R.drawable.helploadtrackblack);
			helpEntries.add(entry);

			entry = new HashMap<>();
			entry.put("title", "3");
			entry.put("description", R.string.ls_Use_a_stable_mount_and_a_power_supply__Choose_position_with_best_possible_GPS_accuracy__Ideally__add_an__ln_external_GPS__ln__);
			entry.put("illustration", R.drawable.helppowersupplystablemountblack);
			entry.put("url", "http://www.vendor.example/compatibility/android");
			helpEntries.add(entry);

			entry = new HashMap<>();
			entry.put("title", "4");
			entry.put("description", R.string.ls_Attach_your_phone_according_to_one_of_4_valid_mounting_presets_or_let__hl_PRODUCTNAME__hl__calibrate_orientation_individually_);
			entry.put("illustration", R.drawable.helppresetsblack);
			helpEntries.add(entry);

			entry = new HashMap<>();
			entry.put("title", "5");
			entry.put("description", R.string.ls_Be_sure__hl_PRODUCTNAME_s__hl___ui_System_Status__ui__shows_an_overall_rating__ui_All_Set__ui___A_red_alert_should_not_be_ignored_press_it_to_get_help_);
			entry.put("illustration", R.drawable.helphealthcheckblack);
			helpEntries.add(entry);

			entry = new HashMap<>();
			entry.put("title", "6");
			entry.put("description", R.string.ls_Select_a_timer_view__e_g___ui_Timer__ui__or__ui_Speedo__ui___before_leaving_the_pits__For_video__press_the__ui_Video__ui__button_);
			entry.put("illustration", R.drawable.helptimeranddriveblack);
			helpEntries.add(entry);

			entry = new HashMap<>();
			entry.put("title", "7");
			entry.put("description", R.string.ls_Back_in_the_pits___ui_Cancel__ui__the_cool_down_lap__This_will_purge_an_incomplete_lap_entry_from__ui_Lap_List__ui__and_finish_video_recording_);
			entry.put("illustration", R.drawable.helpcancelcooldownblack);
			helpEntries.add(entry);

			entry = new HashMap<>();
			entry.put("title", "8");
			entry.put("description", R.string.ls_Select_any_lap_from__ui_Lap_List__ui__and_follow__ui_Data_Recordings__ui__to_analyse_your_drive_using_the_many_built_in_charts_and_graphs_);
			entry.put("illustration", R.drawable.helpanalyselapblack);
			helpEntries.add(entry);

			entry = new HashMap<>();
			entry.put("title", "9");
			entry.put("description", R.string.ls_Select_any_lap_from__ui_Lap_List__ui__and_press__ui_Overlay__ui__to_add_telemetry_to_your_video_ready_for_upload_to__ln_YouTube__ln__);
			entry.put("illustration", R.drawable.helpoverlayvideoblack);
			entry.put("url", "https://www.youtube.com/results?search_type=videos&search_query=Circuit+Chrono");
			helpEntries.add(entry);
		}

		// The layout must be set before populateHelpItems, since that method looks up the
		// helpItems grid with findViewById and would get null without it.
		setContentView(R.layout.activity_help);
		configure (true, 0, R.id.help_view);

		// Entries must be built before this call because each cell reads its map by index from
		// helpEntries.
		populateHelpItems();
	}

	/* Internals */
	private void populateHelpItems()
	{
		GridLayout helpItems = findViewById(R.id.helpItems);
		// Clearing first keeps a repeated call from appending a second set of cells after the
		// first.
		helpItems.removeAllViews();

		int helpItemCount = helpEntries.size();
		// Cells are added in list order, so each help step's grid position follows its index in
		// helpEntries.
		for (int i = 0; i < helpItemCount; i++)
			bindHelpCell (i, helpItems);
		}

	private void bindHelpCell (int cellNumber, GridLayout parent)
	{
		// Inflating against the parent with attachToRoot false gives the cell GridLayout layout
		// parameters without adding it; addView on the next line attaches it exactly once.
		RelativeLayout item = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.cell_help, parent, false);
		parent.addView(item);
		// The cast is unchecked; cellNumber must be below helpEntries.size(), which the loop in
		// populateHelpItems keeps.
		Map<String,Object> entry = (Map<String,Object>) helpEntries.elementAt(cellNumber);
		TextView tvTitle = item.findViewById(R.id.titleLabel);
		LazyLoadImageView ivIllustration = item.findViewById(R.id.illustrationImageView);
		TextView tvDescription = item.findViewById(R.id.descriptionLabel);

		tvTitle.setText((String)entry.get("title"));
		/* normalize the hyphenated German term before styling */
		String sOrg = StringUtils.LOCSTR((Integer)entry.get("description"));
		String sRep = sOrg.replace ("Gesamt-status", "Gesamtstatus");
		// BufferType.SPANNABLE keeps the spans that styledString returns, so the styling survives
		// in the TextView.
		tvDescription.setText (StringUtils.styledString(sRep, StringUtils.TextMetaStyle.TileHelpTextMetaStyle), TextView.BufferType.SPANNABLE);

		// The image is handed to LazyLoadImageView by resource id rather than decoded here.
		ivIllustration.setLazyImageResource((Integer)entry.get("illustration"));
		// url is final so the anonymous listener can capture it; for entries without a url it is
		// null and no listener is set.
		final String url = (String)entry.get("url");

		if (url != null)
		{
			tvDescription.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opening the link is left to whatever activity handles ACTION_VIEW for the
					// parsed Uri, e.g. a browser for the http and https links in the entries
					// above.
					Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(viewIntent);
				}
			});
		}
	}
}
