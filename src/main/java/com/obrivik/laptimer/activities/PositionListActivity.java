/*
 * Lists the recorded fixes of one lap, lets the user step through them by a search criterion,
 * deletes single fixes, and starts the recalculation and filter tools for that lap. onCreate reads
 * the lap index from the intent and installs a TableView adapter. reloadLap fills the shared state
 * lapTime and recordCount, and updateHeaderFooter sets the footer buttons from the result of the
 * next/previous searches. Every row position is an offset that loadRecordAtOffset adds to the
 * lap's first record index, so rows, searches, deletes and map actions all go through that one
 * mapping. Playback in Play mode runs on a CountdownTimer whose onFire goes back through
 * scrollInDirection to scrollToNext or scrollToPrevious.
 */
package com.obrivik.laptimer.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.BackgroundLayerActivity;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.GPSRecordType;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.model.Preferences;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.gpslibrary.utility.Set256Type;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.gpsrecording.GPSRecordingActivity;
import com.obrivik.laptimer.activities.picker.LongValueEditActivity;
import com.obrivik.laptimer.views.MapGadget;
import com.obrivik.laptimer.views.cells.LapListCell;
import com.obrivik.tripmaster.R;

import java.util.Locale;
import java.util.Vector;

import unnamed.CountdownTimer;
import unnamed.FixStatus;
import unnamed.IndexPath;
import unnamed.ActivityView;
import unnamed.LapTrackRenderer;
import unnamed.MainThreadUtils;
import unnamed.MapConfigurationHoverView;
import unnamed.TableView;

public class PositionListActivity extends BackgroundLayerActivity
{
	/**
	 * When a lap has more records than this, a busy indicator is shown before a recalculation of
	 * splits or accuracy.
	 */
	private static long recordCountThreshold 	= 1000;
	/**
	 * Criterion used by the previous/next buttons. switchSearchType cycles through the values in
	 * the declared order and wraps back to the first.
	 */
	enum SearchType
	{
		SearchTypeVirtualFix,
		SearchTypeBadFix,
		SearchTypePause,
		SearchTypePlay,
	}
	
	/**
	 * Set to 65535 when the intent carries no "lapIndex" extra.
	 */
	private int  lapIndex;
	private SearchType searchType;
	/**
	 * Number of fixes in the lap and therefore the number of rows. Only reloadLap updates it, so
	 * reloadLap must run after any change to the lap's fixes.
	 */
	private long recordCount;
	private Laps.LapTimeType lapTime;
	/**
	 * Scratch record for the search scans. It is kept apart from the adapter's own record so that
	 * a scan does not overwrite the fix being bound or acted on.
	 */
	private GPSRecordType searchRecord;
	
	/**
	 * Non-null while playback is running. updateHeaderFooter uses it to show Pause instead of Play
	 * and to decide which direction button stays enabled.
	 */
	private CountdownTimer scrollTimer;
	/**
	 * Direction of the running playback: true for forward, false for backward.
	 */
	private boolean		   scrollForward;
	
	
	public PositionListActivity()
	{
		searchRecord = new GPSRecordType();
	}
		
 	private ListView getListView()
	{
		return (ListView)findViewById(android.R.id.list);
	}
	
	/**
	 * Returns the list's adapter cast to TableView, or null when the layout has no list view.
	 */
	private TableView getFixAdapter()
	{
		ListView listView = this.getListView();
		
		if (listView != null)
		{
			return (TableView)listView.getAdapter();
		}
		
		return null;
	}
	
	private void refreshList()
	{
		TableView fixAdapter = getFixAdapter();
		
		if (fixAdapter != null)
		{
			fixAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Sets the footer for the current lap and search state. It hides the purge button in lap mode
	 * and hides the join button when the lap cannot be joined with the previous one. It enables
	 * previous/next only when a matching fix exists in that direction. It sets the search-type
	 * label and keeps the layout weight sum equal to the number of visible buttons so that they
	 * share the width evenly.
	 */
	private void updateHeaderFooter()
	{
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE (41, 0, "call to PositionListActivity::updateHeaderFooter ()");
		}
		
		int							 numFooterButtons;
		boolean						 scrollEnabled;
		View 						 previousButton;
		View 						 nextButton;
		TextView					 searchTypeButton;
		IndexPath					 indexPath;
		View						 joinButton;
		
		
		// Starts with the full button count and subtracts one for each button hidden below. For
		// example, with purge and join both hidden the weight sum becomes 4.
		numFooterButtons = 6;
		
		previousButton 	 = findViewById (R.id.previousButton);
		nextButton	   	 = findViewById (R.id.nextButton);
		searchTypeButton = (TextView)findViewById (R.id.searchTypeButton);
		joinButton		 = findViewById(R.id.joinWithPreviousButton);
		
		if (Defines.lapMode != 0) {
			findViewById(R.id.purgeGPSButton).setVisibility(View.GONE);
			numFooterButtons--;
		}
		
		
		if (Globals.getLaps().canJoinWithPrevious(lapIndex) == false) {
			joinButton.setVisibility(View.GONE);
			numFooterButtons--;
		}
		
		
		
		indexPath 		 = this.previousIndexPathForSearch ();
		
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE (41, 4, "testing previousIndexPathForSearch (): " + indexPath);
		}
		
		scrollEnabled    = (indexPath != null);
		
		// While playback runs, only the button for the opposite direction stays enabled. Playing
		// forward enables previous, so that pressing it reverses the playback.
		if ((scrollEnabled == true) && (scrollTimer != null))
		{
			scrollEnabled = (scrollForward == true);
		}
		
		previousButton.setEnabled(scrollEnabled);
		
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE (41, 4, "previousButton.isEnabled (): " + previousButton.isEnabled());
		}
		

		switch (searchType)
		{
			case SearchTypeVirtualFix:
				searchTypeButton.setText (R.string.ls_Trigger);
				break;
				
			case SearchTypeBadFix:
				searchTypeButton.setText (R.string.ls_Low_Accuracy);
				break;
				
			case SearchTypePause:
				searchTypeButton.setText (R.string.ls_Paused);
				break;
				
			case SearchTypePlay:
				// In Play mode the button toggles playback, so its label shows Pause while the
				// timer runs and Play otherwise.
				searchTypeButton.setText (scrollTimer != null ? R.string.ls_Pause : R.string.ls_Play);
				break;
				
			default:
				break;	
		}
		
		
		indexPath	  = this.nextIndexPathForSearch ();
		
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE (41, 4, "testing nextIndexPathForSearch (): " + indexPath);
		}
		
		scrollEnabled = (indexPath != null);
		
		if (scrollEnabled == true)
		{
			if (scrollTimer != null)
			{
				// Mirrors the previous button: while playing backward, next stays enabled so that
				// it can reverse the direction.
				scrollEnabled = (scrollForward == false);
			}
		}
		
		nextButton.setEnabled(scrollEnabled);
		
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE (41, 4, "nextButton.isEnabled (): " + nextButton.isEnabled());
		}
		
		LinearLayout buttonGroup = (LinearLayout)findViewById(R.id.buttonGroup);
		
		// Changes the weight sum and requests a layout only when the count actually differs.
		if (buttonGroup.getWeightSum() != numFooterButtons) {
			buttonGroup.setWeightSum(numFooterButtons);
			buttonGroup.requestLayout();
		}
		
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE (41, 1, "PositionListActivity::updateHeaderFooter () returns");
		}
	}
	
	/**
	 * Turns a row offset into an absolute fix index by adding it to the lap's first record index,
	 * then loads that fix into record. For example, first record 5000 and offset 3 load fix 5003.
	 * It returns false when the lap has no first record or the fix cannot be read.
	 */
	private boolean loadRecordAtOffset (GPSRecordType record, long offset)
	{
		out_long 	record_index;
		boolean		result;
		
		
		record_index = new out_long();
		result		 = Globals.getFixes().getFirstRecord (lapIndex, record_index, null);
		
		if (result == true)
		{
			result = Globals.getFixes().getRecord (record_index.value + offset, record);
		}
		else
		{
			// This assignment only replaces the local parameter, so the caller's record keeps its
			// previous contents.
			record = new GPSRecordType();
		}
		
		return result;
	}
	
	/**
	 * Deletes the fix at an absolute index, then lets the laps model adjust distance and ticks
	 * from the start. Either way the lap is reloaded so that recordCount and the map match the
	 * shorter recording.
	 */
	private void deleteFix (long gpsIndex)
	{
		Globals.getFixes().deleteRecord(gpsIndex);
		
		if (Globals.getLaps().adjustDistanceAndTicksFromStart (lapIndex) == true)
		{
			// The reload comes before the dialog so that the distance shown is taken from the
			// freshly loaded lapTime.
			this.reloadLap(lapIndex);
			Dialog.show(9036, StringUtils.stringMFtFromDistance(lapTime.overallDistance10));
		}
		else {
			this.reloadLap(lapIndex);
		}
		
		this.refreshList();
		this.updateHeaderFooter();
	}
	
	/**
	 * Converts the row offset to an absolute index in the same way as loadRecordAtOffset and
	 * deletes that fix. Nothing happens when the lap has no first record.
	 */
	private void confirmDeleteFix (final long offsetIndex)
	{
		out_long 	record_index;
		long    	gpsIndex;
		boolean		result;
        final long  fGPSIndex;
		
		
		record_index = new out_long();
		result		 = Globals.getFixes().getFirstRecord (lapIndex, record_index, null);
		
		if (result == true)
		{
			gpsIndex = record_index.value + offsetIndex;
		}
		else
		{
			return;
		}
		
		fGPSIndex = gpsIndex;
		
		// For recording type 2 the user must confirm first. Choice 0 stores type 3 through
		// changeLapTime and then deletes. Any other choice leaves the lap untouched.
		if (lapTime.lapRecordingType == 2)
		{
			Dialog.show(9035, new Dialog.DialogResultListener() {
					@Override
					public void onSelection(int index) {
						if (index == 0) {
							lapTime.lapRecordingType = 3;
							Globals.getLaps().changeLapTime(255, lapIndex, lapTime);
							deleteFix (fGPSIndex);
						}						
					} 
			});
		}
		else
		{
			this.deleteFix(fGPSIndex);
		}
	}
		
	@Override
	public void onCreate (final Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		Bundle extras    = this.getIntent().getExtras();
		lapIndex		 = 65535;
		searchType		 = SearchType.SearchTypeVirtualFix;
		
		if (extras != null)
		{
			lapIndex = extras.getInt("lapIndex", 65535);
		}
		
		// This first reload runs before the layout and toolbar exist. onResume reloads again once
		// they are in place, which refreshes the map gadget and the title.
		this.reloadLap(lapIndex);
		this.setContentView(R.layout.activity_positionlist);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		this.getSupportActionBar();
		
		ListView listView = (ListView) findViewById(android.R.id.list);
		// Single-section adapter with recordCount rows. Rows are built on demand by loading the
		// fix at the row offset.
		listView.setAdapter(new TableView(this, listView) {
			// Scratch record shared by getRowView, onRowSelected and performCustomAction. Each of
			// them reloads it before use.
			private GPSRecordType record;
			
			{
				record = new GPSRecordType();
			}
			
			@Override
			public int getSectionCount() {
				return 1;
			}

			@Override
			public int getRowCount(int section) {
				if (section != 0) {
					return 0;
				}
				
				return (int)recordCount;
			}

			@Override
			public String getSectionTitle(int section) {
				return null;
			}
			
			@Override
			public String getHeaderTitle() {
		    	return String.format (Locale.getDefault(), StringUtils.getFormattedResource (R.string.ls_GPS_Fixes___lu), recordCount);
			}
			
			// Joins localized source labels with ", ". For example, null plus "GNSS" gives "GNSS",
			// and adding "Engine" then gives "GNSS, Engine".
			private String appendLabel(String label, String aso) {
				String ret;
				
				if (label != null) {
					ret = label + ", " + StringUtils.LOCSTR(aso);
				}
				else {
					ret = StringUtils.LOCSTR(aso);
				}
				
				return ret;
			}
			
			// Loads the fix for the row, then builds its number label and a list of data sources,
			// picks an icon and flags, and fills either a recycled LapListCell or a new one.
			@Override
			public View getRowView (IndexPath indexPath, View cell)
			{
				View 	   		result;
			    GPSRecordType 	record;
				String			description;
				String			aso = null;
			    Locale 			defaultLocale;
				int				flags;
				int				fixIcon;
				int				iconResource;
				int				numIntermediates;
				
				if (Tracing.isClassEnabled(41))
				{
					Tracing.TRACE (41, 4, "PositionListActivity::cellForRowAtIndexPath (indexPath: " + indexPath + ", .)");
				}
				
				
				result			 = cell;
			    record   	     = this.record;
			    description	     = null;
			    flags			 = 0;
			    numIntermediates = 0;
				
				loadRecordAtOffset (record, indexPath.getRow ());
				
				defaultLocale	 = Locale.getDefault();
				// Rows are numbered from 1 and zero-padded to four digits, so row 0 shows "#0001".
				description	 	 = String.format (defaultLocale, "#%04d", (indexPath.getRow () + 1));
				
			    if (record.gpsFix.hasFix()) {
                    aso = appendLabel(aso, "GNSS");
                }

				// Only sources 1 and 0 add a label. Any other source value adds nothing.
				switch (record.accelerationFix.source) {
					case 1:
						aso = appendLabel(aso, "Acceleration");
						break;
					case 0:
						aso = appendLabel(aso, "calculated Acceleration");
						break;
				}
				
				if (record.obdFix != null && record.obdFix.hasFix()) {
					aso = appendLabel(aso, "Engine");
				}
				
				if (record.tpmsFix != null && record.tpmsFix.hasAnyTireData()) {
					aso = appendLabel(aso, "Tires");
				}
			    
			    if (record.gpsFix.interpolated) {
                    aso = appendLabel(aso, "interpolated");
                }
				
			    iconResource = Laps.bitMask(0);
			    
				// virtual (trigger) fixes
				if (record.gpsFix.positioning == 3) {
					iconResource = Laps.bitMask(11);
					
					// The first and last rows of the lap get flag 16384. Other trigger fixes are
					// marked only when their ticks equal one of the lap's intermediate times.
					if ((indexPath.getRow () == 0)         	||
						(indexPath.getRow () + 1 == recordCount)  )
						{
		                    flags = 16384;
		                }
		                else {
		                    int index = 0;
		                    
		                    while (index < lapTime.intermediateTimes.numIntermediates) {
		                        if (lapTime.intermediateTimes.intermediateTime100[index] == record.ticksFromStart100) {
		                        	flags |= 0x8200;
		                        	// numIntermediates is the 1-based split number: a match at
		                        	// intermediateTime100[2] gives 3. If several entries match,
		                        	// the last match wins.
		                        	numIntermediates = index + 1;
        	                    }
		                        
								index++;
                            }
                        }
                }
                else {
                    // For non-trigger fixes the icon follows the FixStatus code. A code outside 0
                    // to 5 keeps the default bitMask(0) set above.
                    fixIcon = FixStatus.fixIcon (record.gpsFix);
                    
                    switch (fixIcon) {
                        case 0:
                        	iconResource = Laps.bitMask(11);
                        	break;
                        	
                        case 1:
                        	iconResource = Laps.bitMask(1);
                        	break;
                            
                        case 2:
                        	iconResource = Laps.bitMask(5);
                        	break;
                            
                        case 3:
                        	iconResource = Laps.bitMask(0);
                        	break;
                            
                        case 4:
                        case 5:
                        	iconResource = Laps.bitMask(11);
                        	break;
                        	
                        default:
                        	break;
                    }
                }
				
				LapListCell	cell_view = null;
				
				// A recycled view is rebound only when it is a LapListCell. Any other view is
				// replaced by a newly created cell.
				if (result instanceof LapListCell) {
					cell_view = (LapListCell)result;
				}
				
				if (cell_view == null) {
					cell_view = LapListCell.create(PositionListActivity.this,
							description, aso,
							StringUtils.ticksString(record.ticksFromStart100, true),
							StringUtils.stringMFtFromDistance(record.distanceFromStart10), 
							flags, iconResource, numIntermediates
							
					);
				}
				else {
					cell_view.bind (description, aso,
							StringUtils.ticksString(record.ticksFromStart100, true),
							StringUtils.stringMFtFromDistance(record.distanceFromStart10),
							flags, iconResource, numIntermediates);
				}
				
				result = cell_view;
				return result;
			}

			// The row is an offset within the lap. Deletion may wait for a confirmation dialog,
			// and deleteFix refreshes the footer again once it actually runs.
			@Override
			public void onRowDeleted (IndexPath indexPath)
			{
				if (indexPath.getSection() == 0)
				{
					confirmDeleteFix (indexPath.getRow ());
				}
				
				updateHeaderFooter();
			}
			
			// Moves the map cursor to the selected fix and points it along the fix direction, then
			// refreshes the footer because the search start has moved.
			@Override
			public void onRowSelected (IndexPath indexPath)
			{
				if (Tracing.isClassEnabled(41))
				{
					Tracing.TRACE (41, 0, "call to PositionListActivity::didSelectRowAtIndexPath (indexPath: " + indexPath + ")");
				}
				
				MapGadget mapGadget;
				
				
				if (indexPath.getSection() == 0)
				{
					mapGadget = (MapGadget)findViewById (R.id.mapGadget);		
					
					if (mapGadget != null)
					{
						loadRecordAtOffset (record, indexPath.getRow());
						
						// The cursor takes longitude as x and latitude as y.
						float 	xy[]    = { (float)record.gpsFix.pos.longitude, (float)record.gpsFix.pos.latitude };
						// direction10 is divided by ten before conversion, so 900 becomes 90.0
						// degrees, about 1.5708 radians.
						float   angle_r = (float)Units.degreesToRadians(record.gpsFix.direction10 / 10.);
						
						mapGadget.setCursor (xy, angle_r);
						mapGadget.fitToCursor ();	
					}
					
					updateHeaderFooter();
				}
				
				if (Tracing.isClassEnabled(41))
				{
					Tracing.TRACE (41, 1, "PositionListActivity::didSelectRowAtIndexPath () returns");
				}
			}
			
			// Only rows of section 0 offer row actions. Any other section gets 0.
			@Override
			public int getRowActions (IndexPath indexPath) {
				int ret = 0;
				
				if (indexPath.getSection() == 0) {
					ret = 49;
				}
				
				return ret;
			}
			
			@Override
			public String getRowSubtitle(IndexPath indexPath) {
				// Subtitle is "Fix #n" with the 1-based row number.
				return StringUtils.LOCSTR(R.string.ls_Fix) + " #" + (indexPath.getRow() + 1);
			}
			
			@Override
	   		public String getCustomActionTitle (IndexPath indexPath, int index)
	   		{
	   			String action;
	   			
	   			switch (index)
	   			{
	   				case 0:
	   					action = "Info";
	   					break;
	   					
	   				case 1:
	   					action = "Map";
	   					break;
	   					
	   				default:
	   					action = super.getCustomActionTitle(indexPath, index);
	   			}
	   			
	   			return action;
	   		}
			
			// Index 0 shows the fix as text in a dialog. Index 1 opens the map at the fix
			// position, but only when the tiled main activity has an instance. All other indexes
			// go to the superclass.
			@Override
	   		public void performCustomAction(IndexPath indexPath, int index)
	   		{
				switch (index)
				{
					case 0:
						loadRecordAtOffset (record, indexPath.getRow());
						Dialog.show(9260, FixTypes.GPSRecordToString(record, true));
						break;

					case 1:
						if (LapTimerTiledActivity.getInstance() != null) {
							loadRecordAtOffset (record, indexPath.getRow());
							LapTimerTiledActivity.getInstance().openMapAtLap(record.gpsFix.pos, lapIndex);
						}
						
						break;
						
					default:
	   					super.performCustomAction(indexPath, index);
	   					break;
				}
	   		}
	   	});
	}

	/**
	 * Re-reads the lap, its fix count and the map each time the activity comes back to the
	 * foreground, then refreshes rows and footer.
	 */
	@Override
	public void onResume() {
        super.onResume();

        this.reloadLap(lapIndex);
        this.refreshList();
        this.updateHeaderFooter();
    }
	
	/**
	 * Stops the playback timer so that it triggers no further scrolling after the activity is
	 * gone.
	 */
	@Override
	public void onDestroy() {
		if (scrollTimer != null) {
			scrollTimer.invalidate();
			scrollTimer = null;
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * After confirmation (choice 0), purges the lap's GPS recordings behind a busy indicator and
	 * closes this activity.
	 */
	public void purgeGPS (View view) {
		Dialog.show(3700, new Dialog.DialogResultListener() {
			@Override
			public void onSelection (int index) {
				if (index == 0) {
					ActivityView.show ("Purging Data Recordings...");
					
					Globals.getLaps().purgeGPSFromLapTime(lapIndex);
					
					ActivityView.hide();
					
					finish ();
				}
			}
		});
	 }
	
	/**
	 * Tests one record against the current search type. Trigger fixes have positioning 3. Low
	 * accuracy means fix icon 1 or 2. Paused means speed10 below 15, using the OBD speed instead
	 * of the GPS speed when an OBD fix is present. Play matches every record, so a search just
	 * moves one row.
	 */
	private boolean matchesSearchType(GPSRecordType record) {
		boolean ret = false;
		
		switch (searchType) {
		case SearchTypeVirtualFix:
			ret = (record.gpsFix.positioning == 3);
			break;
			
		case SearchTypeBadFix:
			int icon = FixStatus.fixIcon(record.gpsFix);
			
			ret = ((icon == 1) ||
				   (icon == 2));
			break;
			
		case SearchTypePause:
			long speed10 = record.gpsFix.gpsSpeed10;
			if (record.obdFix != null && record.obdFix.hasFix()) speed10 = record.obdFix.obdSpeed10;
			ret = (speed10 < 15);
			break;
			
		case SearchTypePlay:
			ret = true;
			break;
		}
		
		return ret;
	}
	
	/**
	 * Finds the first matching row after the current position. The position is the checked row, or
	 * else just before the first visible row. For example, checked row 10 tests rows 11, 12 and so
	 * on, while first visible row 20 starts testing at 20. It returns null when nothing matches or
	 * a record fails to load.
	 */
	private IndexPath nextIndexPathForSearch()
	{
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE (41, 0, "call to PositionListActivity::nextIndexPathForSearch ()");
		}
		
		boolean			testResult;
		Vector<IndexPath> indexPaths;
		IndexPath		index_path_selected;
		IndexPath		result;
		long			row;
		long			index;
		
		
		index_path_selected = this.getFixAdapter().getCheckedIndexPath(this.getListView ());
		
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE (41, 4, "index path selected currently: " + index_path_selected);
		}
		
		if (index_path_selected != null)
		{
			if (index_path_selected.getSection() != 0)
			{
				index_path_selected = null;
			}
		}
		
		// -1 means no position, so the scan starts at row 0. This also holds when the first
		// visible row is not in section 0.
		row = -1;
		
		if (index_path_selected != null)
		{
			row = index_path_selected.getRow();
		}
		else
		{
			indexPaths = this.getFixAdapter().getVisibleIndexPaths(this.getListView ());
			
			if ((indexPaths != null) && (indexPaths.size() > 0))
			{
				index_path_selected = indexPaths.elementAt (0);
				
				if (index_path_selected.getSection() == 0)
				{
					row = index_path_selected.getRow() - 1;
				}
			}
		}
		
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE (41, 4, "selected row: " + row);
		}

		index	   = row + 1;
		testResult = false;
		
		// Stops at the first match or the first load failure. testResult tells which of the two
		// ended the loop.
		while (index < recordCount)
		{
			if (loadRecordAtOffset (searchRecord, index) == false)
			{
				break;
			}
			
			testResult = this.matchesSearchType(searchRecord);
			
			if (testResult == false)
			{
				index++;
			}
			else
			{
				if (Tracing.isClassEnabled(41))
				{
					Tracing.TRACE (41, 4, "testing index " + index + " succeeded.");
				}
				break;
			}	
		}
		
		if (testResult == true)
		{
			result = IndexPath.ofRowAndSection((int)index, 0);
		}
		else
		{
			result = null;
		}
		
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE (41, 1, "PositionListActivity::nextIndexPathForSearch () returns " + result);
		}
		
		return result;
	}
	
	/**
	 * Mirror of nextIndexPathForSearch. It starts from the checked row, or else just after the
	 * last visible row so that the last visible row is tested first, and scans toward row 0. With
	 * no position it starts at recordCount, so the scan begins at the last row.
	 */
	private IndexPath previousIndexPathForSearch()
	{
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE (41, 0, "call to PositionListActivity::previousIndexPathForSearch ()");
		}
		
		boolean			testResult;
		Vector<IndexPath> indexPaths;
		IndexPath		index_path_selected;
		IndexPath		result;
		long			row;
		long			index;
		

		index_path_selected = this.getFixAdapter().getCheckedIndexPath(this.getListView ());
		
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE (41, 4, "index path selected currently: " + index_path_selected);
		}
		
		
		if (index_path_selected != null)
		{
			if (index_path_selected.getSection() != 0)
			{
				index_path_selected = null;
			}
		}
		
		row = recordCount;
		
		if (index_path_selected != null)
		{
			row = index_path_selected.getRow();
		}
		else
		{
			indexPaths = this.getFixAdapter().getVisibleIndexPaths(this.getListView ());
			
			if ((indexPaths != null) && (indexPaths.size() > 0))
			{
				index_path_selected = indexPaths.elementAt (indexPaths.size() - 1);
				
				if (index_path_selected.getSection() == 0)
				{
					row = index_path_selected.getRow() + 1;
				}
			}
		}
		
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE (41, 4, "selected row: " + row);
		}
		
		index	   = row - 1;
		testResult = false;
		
		while (index >= 0)
		{
			if (loadRecordAtOffset (searchRecord, index) == false)
			{
				break;
			}
			
			testResult = matchesSearchType(searchRecord);
			
			if (testResult == false)
			{
				index--;
			}
			else
			{
				if (Tracing.isClassEnabled(41))
				{
					Tracing.TRACE (41, 4, "testing index " + index + " succeeded.");
				}
				
				break;
			}	
		}
		
		if (testResult == true)
		{
			result = IndexPath.ofRowAndSection((int)index, 0);
		}
		else
		{
			result = null;
		}
		
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE (41, 1, "PositionListActivity::previousIndexPathForSearch () returns " + result);
		}
		
		return result;
	}
	
	/**
	 * Called by the playback timer. It steps once in the direction stored in scrollForward.
	 */
	private void scrollInDirection(CountdownTimer timer)
	{
		if (scrollForward == true)
		{
			this.scrollToNext(null);
		}
		else
		{
			this.scrollToPrevious(null);
		}
	}
	
	
	/**
	 * Scrolls to and checks the next match, then calls onRowSelected to move the map cursor and
	 * refresh the footer. In Play mode it starts a forward timer, or replaces a backward one. When
	 * no match is left it stops any playback and refreshes the footer, so the label returns to
	 * Play.
	 */
	public void scrollToNext (View view)
	{	
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE (41, 0, "call to PositionListActivity::scrollToNext ()");
		}
		IndexPath index_path = this.nextIndexPathForSearch();
		
		if (index_path != null)
		{
			if (Tracing.isClassEnabled(41))
			{
				Tracing.TRACE (41, 4, "selecting index path " + index_path + " programmatically...");
			}
			
			this.getFixAdapter().scrollToIndexPath (index_path, this.getListView(), true);
			
			if (Tracing.isClassEnabled(41))
			{
				Tracing.TRACE (41, 4, "selected index path after selection: " + this.getFixAdapter().getCheckedIndexPath(this.getListView()));
			}
			
			this.getFixAdapter().onRowSelected (index_path);
			
			boolean start_scrolling = false;
			
			if (searchType == SearchType.SearchTypePlay)
			{
				// With no timer, playback starts. With a timer already running forward, the
				// existing timer is kept. With a backward timer, it is replaced, which reverses
				// the direction.
				start_scrolling = (scrollTimer != null) ? (scrollForward == false) : true;
			}
			
			if (start_scrolling == true)
			{
				if (scrollTimer != null)
				{
					scrollTimer.invalidate();
				}
				
				scrollForward = true;
				// Each fire, 1000 ms apart, calls scrollInDirection on this activity.
				scrollTimer   = new CountdownTimer(1000L, null, true) {
					@Override
					public void onFire(Object info) {
						PositionListActivity.this.scrollInDirection(this);
					}
				};
			}
		}
		else
		{
			if (scrollTimer != null)
			{
				scrollTimer.invalidate();
				scrollTimer = null;
				
				this.updateHeaderFooter();
			}
		}
		
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE (41, 1, "PositionListActivity::scrollToNext () returns");
		}	
	}
	
	
	/**
	 * Mirror of scrollToNext for the backward direction. A forward timer is replaced by a backward
	 * one, and reaching row 0 with no match stops playback.
	 */
	public void scrollToPrevious (View view)
	{	
		IndexPath index_path = this.previousIndexPathForSearch();
		
		if (index_path != null)
		{
			this.getFixAdapter().scrollToIndexPath(index_path, this.getListView(), true);
			this.getFixAdapter().onRowSelected(index_path);
			
			boolean start_scrolling = false;
			
			if (searchType == SearchType.SearchTypePlay)
			{
				start_scrolling = (scrollTimer != null) ? (scrollForward == true) : true;
			}
			
			if (start_scrolling == true)
			{
				if (scrollTimer != null)
				{
					scrollTimer.invalidate();
				}
				
				scrollForward = false;
				scrollTimer   = new CountdownTimer(1000L, null, true) {
					@Override
					public void onFire(Object info) {
						PositionListActivity.this.scrollInDirection(this);
					}
				};
			}
		}
		else
		{
			if (scrollTimer != null)
			{
				scrollTimer.invalidate();
				scrollTimer = null;
				
				this.updateHeaderFooter();
			}
		}	
	}
		
	/**
	 * Cycles trigger → low accuracy → paused → play → trigger. While playback is running, pressing
	 * the button only stops the timer and stays in Play mode.
	 */
	public void switchSearchType (final View view)
	{
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE (41, 0, "call to PositionListActivity::switchSearchType (.)");
		}	
		
		switch (searchType) {
			case SearchTypeVirtualFix:
				searchType = SearchType.SearchTypeBadFix;
				break;
				
			case SearchTypeBadFix:
				searchType = SearchType.SearchTypePause;
				break;
				
			case SearchTypePause:
				searchType = SearchType.SearchTypePlay;
				break;
				
			case SearchTypePlay:
				// Stopping playback here keeps Play selected, so updateHeaderFooter shows the Play
				// label again.
				if (scrollTimer != null) {
					scrollTimer.invalidate();
					scrollTimer = null;
				}
				else {
					searchType = SearchType.SearchTypeVirtualFix;
				}
				break;
		}
		
		updateHeaderFooter();
		
		if (Tracing.isClassEnabled(41)) {
			Tracing.TRACE (41, 0, "PositionListActivity::switchSearchType () returns");
	    }
	}
	
	/**
	 * Redraws the current lap's track on the map gadget and sets its accuracy display and
	 * annotation scale. It does nothing when the layout has no map gadget.
	 */
	private void updateMapGadget() {
		MapGadget mapGadget = (MapGadget)findViewById (R.id.mapGadget);
		
		if (mapGadget != null) {			
			LapTrackRenderer renderer = new LapTrackRenderer(lapIndex, Globals.getLaps().getTrackLapTime(lapIndex));
			renderer.drawLapTrack(mapGadget, true, false, false, false, true, false);
			mapGadget.accuracyMode = MapConfigurationHoverView.AccuracyOrAcceleration.AccuracyOrAccelerationAccuracy;
			mapGadget.annotationScaleLimit = 0.25f;
		}
	}
	
	/**
	 * Makes lapIndex current, reloads its lap time and fix count, redraws the map and sets the
	 * title to "Fixes <lap title> #n" with a 1-based number.
	 */
	private void reloadLap(int lapIndex) {
		this.lapIndex = lapIndex;
		lapTime = Globals.getLaps().getLapTime(this.lapIndex);
		recordCount = Globals.getFixes().getNumRecords(this.lapIndex);
		updateMapGadget();
		
		final ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(StringUtils.LOCSTR(R.string.ls_Fixes) + 
					" " + StringUtils.LOCSTR(Defines.lapTitle) + 
					" #" + String.valueOf(this.lapIndex + 1));
		}
	}
	
	/**
	 * Asks for the detection mode and recalculates splits for this lap only, or for every lap of
	 * the track. Dialog choices 0, 1 and 2 map to modes 1, 2 and 3. Any other choice leaves mode
	 * 0.
	 */
	private void recalculateSplitsDialog (final boolean forAllLaps) {
		Dialog.show(9043, Defines.appName, new Dialog.DialogResultListener() {
			@Override
			public void onSelection (int index) {
				int mode = 0;
				
				switch (index) {
					case 0:
						mode = 1;
						break;
						
					case 1:
						mode = 2;
						break;
						
					case 2:
						mode = 3;
						break;
				}
				
				// The busy indicator is shown for a whole-track run or for a large lap. The hide
				// calls below run in both cases.
				if ((forAllLaps == true) || 
					(Globals.getFixes().getNumRecords(lapIndex) > recordCountThreshold)) {
					ActivityView.show ("Recalculating...");
				}
				
				if (forAllLaps == true) {
					// This local int named lapTime holds the track value from getTrackLapTime. It
					// is not the lapTime field.
					int 	lapTime 	 = Globals.getLaps().getTrackLapTime(PositionListActivity.this.lapIndex);
					out_int errorCount	 = new out_int();
					int 	confirmedPOIs = Globals.getLaps().recalculateAllSplitsForTrack(lapTime, mode, errorCount);
					
					ActivityView.hide();
					
					// With no errors the dialog reports confirmed points against the track's
					// intermediate count. Otherwise it reports the error count and the mode used.
					if (errorCount.value == 0) {
						short numPOIs = Globals.getLaps().getNumIntermediates(lapTime);
						Dialog.show(9044, String.valueOf(confirmedPOIs), String.valueOf(numPOIs));
					}
					else {
						Dialog.show(9045, String.valueOf(confirmedPOIs), String.valueOf(errorCount.value), Preferences.POIDetectionToString(mode));
					}
					
				}
				else {
					// The intermediate count is read before recalculateSplits runs, so the dialog
					// compares the old count with the newly confirmed points.
					short  numPOIs 		 = lapTime.intermediateTimes.numIntermediates;
					int	   confirmedPOIs = Globals.getLaps().recalculateSplits(lapIndex, mode);
					
					ActivityView.hide();
					
					Dialog.show(9042, String.valueOf(confirmedPOIs), String.valueOf(numPOIs), Preferences.POIDetectionToString(mode));
				}
				
				// The lap is reloaded after the recalculation so that the rows and the trigger-fix
				// marks reflect the new splits.
				reloadLap(lapIndex);
				refreshList();
			}
		});
		
	}
	
	/**
	 * Uses the same mode mapping as the split dialog. The result comes back through a listener:
	 * true switches to the lap list, and false reloads this lap in place.
	 */
	public void recalculateLapBoundaries (View view) {
		Dialog.show(9043, Defines.appName, new Dialog.DialogResultListener() {
			@Override
			public void onSelection (int index) {
				int mode = 0;
				
				switch (index) {
					case 0:
						mode = 1;
						break;
						
					case 1:
						mode = 2;
						break;
						
					case 2:
						mode = 3;
						break;
				}
		
				Globals.getLaps().recalculateLap(lapIndex, mode, new Laps.RecalculateLapListener() {
					@Override
					public void onResult(boolean result) {
						if (result == true) {
							LapTimerTiledActivity.getInstance().openLapList();
						}
						else {
							PositionListActivity.this.reloadLap(lapIndex);
							PositionListActivity.this.refreshList();
						}
					}
				});
			} 
		});
		
	}
	
	public void recalculateSplits (View view) {
		this.recalculateSplitsDialog(false);
	}
	
	public void recalculateAllSplits (View view) {
		this.recalculateSplitsDialog(true);
	}
	
	/**
	 * Opens the data filter for lateral acceleration. When the lap's acceleration type is 1, a
	 * dialog asks first, and any choice other than 0 continues.
	 */
	public void recalculateAcceleration (View view) {
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE (41, 0, "call to LapDetailsActivity::recalculateAcceleration ()");
		}
		
		if (Globals.getFixes().getAccelerationType(lapIndex) == 1) {
			Dialog.show(9030, new Dialog.DialogResultListener() {
				@Override
				public void onSelection (int index) {
					if (index != 0) {
						if (Tracing.isClassEnabled(41))
						{
							Tracing.TRACE (41, 4, "starting DataFilterActivity activity...");
						}
						
						Intent nIntent = new Intent(PositionListActivity.this, DataFilterActivity.class);
						nIntent.putExtra("lapIndex", lapIndex);
						nIntent.putExtra("filterType", DataFilterActivity.FilterType.DataFilterLateralAcceleration);
						PositionListActivity.this.startActivity(nIntent);
					} 
				}
			});
		}
		else {
			if (Tracing.isClassEnabled(41))
			{
				Tracing.TRACE (41, 4, "starting DataFilterActivity activity...");
			}
			
			Intent nIntent = new Intent(this, DataFilterActivity.class);
			nIntent.putExtra("lapIndex", lapIndex);
			nIntent.putExtra("filterType", DataFilterActivity.FilterType.DataFilterLateralAcceleration);
			this.startActivity(nIntent);
		}
		
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE (41, 1, "LapDetailsActivity::recalculateAcceleration () returns");
		}
	}
	
	/**
	 * Opens the data filter in GPS-position mode for this lap.
	 */
	public void recalculateFixesUsingKalman (View view) {
		Intent nIntent = new Intent(PositionListActivity.this, DataFilterActivity.class);
		nIntent.putExtra("lapIndex", lapIndex);
		nIntent.putExtra("filterType", DataFilterActivity.FilterType.DataFilterGPSPositions);
		
		PositionListActivity.this.startActivity(nIntent);
	}
	
	/**
	 * When filter is true, adjusts accuracy and HDOP for the lap, with a busy indicator for large
	 * laps, and confirms with a dialog. The map is redrawn in both cases.
	 */
	private void recalculateAccuracyForLap (boolean filter) {
		if (filter == true) {
			if ((Globals.getFixes().getNumRecords(lapIndex) > recordCountThreshold)) {
				ActivityView.show ("Recalculating...");
			}
			
			Globals.getFixes().adjustAccuracyAndHDOPForLap (lapIndex);
			
			ActivityView.hide();
			Dialog.show(9041);
		}
		
		updateMapGadget();
	}
	
	/**
	 * Offers the accuracy filter only when the lap has a sensor whose type is not 0. A choice
	 * other than 0 applies it. Without such a sensor only the map is redrawn.
	 */
	public void recalculateAccuracy (View view) {
		out_int	type  = new out_int();
		out_int rate  = new out_int();
		boolean haveXL = Globals.getFixes().getSensorTypeAndUpdateRate (lapIndex, type, rate);
		
		if ((haveXL == true) && (type.value == 0)) {
			haveXL = false;
		}
		
		if (haveXL == true) {					
			Dialog.show(9031, LapDetailsActivity.describeGpsSensor(lapIndex), new Dialog.DialogResultListener() {
				@Override
				public void onSelection (int index) {
					PositionListActivity.this.recalculateAccuracyForLap (index != 0);
				}
			});
		}
		else {
			this.recalculateAccuracyForLap (false);
		}
	}
	
	private void snapFixesToTrack (View view) {
		Globals.getFixes().snapToTrack(lapIndex);
	}
	
	/**
	 * Recalculates tires for every lap of the session that contains lapIndex, inclusive at both
	 * ends, using this lap's vehicle. For example, laps 3 to 7 report 5. Any dialog choice then
	 * opens the recording view in mode 4 for this lap and track.
	 */
	private void recalculateTireTemperatures (short ambient10) {
		out_int 	firstLapIndex = new out_int();
		out_int 	lastLapIndex  = new out_int();
		
		Globals.getLaps().sessionIndexes(lapIndex, firstLapIndex, lastLapIndex);
		
		/* 1. recalculate tire temperatures */
		for (int index = firstLapIndex.value; index <= lastLapIndex.value; index++) {
			Globals.getFixes().recalculateTires(index, lapTime.vehicleIndex, ambient10);
		}
		
		Dialog.show(9110, Defines.appName, String.valueOf(lastLapIndex.value - firstLapIndex.value + 1), new Dialog.DialogResultListener() {
			@Override
			public void onSelection (int index) {
				Intent nIntent = new Intent(PositionListActivity.this, GPSRecordingActivity.class);
				nIntent.putExtra("lapIndex", lapIndex);
				nIntent.putExtra ("track", Globals.getLaps().getTrackLapTime(lapIndex));
				nIntent.putExtra("mode", 4);
				
				PositionListActivity.this.startActivity(nIntent);
			}
		});
	}
	
	/**
	 * Converts a Fahrenheit entry to the internal temperature scale when the app does not use
	 * metric units.
	 */
	private void applyAmbientTemperature(short value) {
		if (Units.UseMetricUnits() == false) value = Units.temperatureFromF(value);
		
		recalculateTireTemperatures(value);
	}
	
	/**
	 * Request code 1 is the ambient temperature picker started by editAmbientTemperature. Its long
	 * result is narrowed to short.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					applyAmbientTemperature((short)data.getLongExtra("value", 0));
				}
				break;
		}
	}
	
	private void editAmbientTemperature () {
		short value10 = Globals.getLaps().getLapAmbientTemperature10(lapIndex);
		
		// 32767 marks an unknown ambient temperature
		if (value10 != 32767) {
			this.recalculateTireTemperatures (value10);
		}
		else {
			// Values are passed multiplied by ten, to match fraction 10. The default is 20.0 °C or
			// 68.0 °F, and the allowed range runs from 0 to 42.0 °C or 108.0 °F.
			Intent nIntent = new Intent(this, LongValueEditActivity.class);
			
			nIntent.putExtra("value", (long)(Units.UseMetricUnits() == true ? 20 * 10 : 68 * 10));
			nIntent.putExtra("fraction", 10);
			nIntent.putExtra("unit", Units.TemperatureUnitStr());
			nIntent.putExtra("title", "Ambient Temperature");
			nIntent.putExtra("valueTitle", "Temperature");
			nIntent.putExtra("minValue", (long)0);
			nIntent.putExtra("maxValue", (long)(Units.UseMetricUnits() == true ? 42 * 10 : 108 * 10));
			nIntent.putExtra("help", "Please select the ambient temperature for the day the session has been recorded. Use a rough estimate in case you are curious.");
			this.startActivityForResult(nIntent, 1);
			
		}
	}
	
	/**
	 * Checks whether any lap of the session has a TPMS recording. With none, it goes straight to
	 * the ambient temperature step. Otherwise it asks first, showing the number of laps, and
	 * choice 1 continues.
	 */
	private void confirmTireRecalculation() {
		out_int 	firstLapIndex = new out_int();
		out_int 	lastLapIndex  = new out_int();
		Boolean		hasRecording = false;
		
		Globals.getLaps().sessionIndexes(lapIndex, firstLapIndex, lastLapIndex);
		/* 0. verify TPMS recording */
		for (int index = firstLapIndex.value; index <= lastLapIndex.value; index++) {
			if (Globals.getLaps().hasTPMSRecording(index) == true) {
				hasRecording = true;
			}
		}
		
		if (hasRecording == false) {
			editAmbientTemperature ();
		}
		else {
			Dialog.show(9112, String.valueOf(lastLapIndex.value - firstLapIndex.value + 1), new Dialog.DialogResultListener() {
				@Override
				public void onSelection (int index) {
					if (index == 1) {
						editAmbientTemperature ();
					}
				} 
			});
		}
	}
	
	/**
	 * Checks that the lap's vehicle has the attributes needed for tire temperatures. When some are
	 * missing, their channel names are shown, and choice 1 continues anyway.
	 */
	private void verifyTireAttributes(View view) {
		Set256Type 	neededIDs = new Set256Type();
		
		if (Globals.getVehicles().verifyAttributesForTireTemperatures(lapTime.vehicleIndex, neededIDs) == false) {
			Dialog.show(9111, StringUtils.channelNames(neededIDs), new Dialog.DialogResultListener() {
				@Override
				public void onSelection (int index) {
					if (index == 1) {
						confirmTireRecalculation ();
					}
				} 
			});
		}
		else {
			confirmTireRecalculation ();
		}
	}
	
	/**
	 * Shows the recalculation menu from the RecalculateList string array. The switch below maps
	 * array positions to actions, so the order of the array entries must match it.
	 */
	public void recalculate (View view) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		LayoutInflater li = this.getLayoutInflater();
		View messageView = li.inflate(R.layout.dialog_listselection, null);
		
		TextView title = (TextView)messageView.findViewById (R.id.titleLabel);
		title.setText(StringUtils.LOCSTR(R.string.ls_Recalculate));
		TextView message = (TextView)messageView.findViewById (R.id.messageLabel);
		message.setVisibility(View.GONE);
		alertDialogBuilder.setView(messageView);		
		
        String[] values = getResources().getStringArray(R.array.RecalculateList);
                      
        ListView listView = (ListView)messageView.findViewById (R.id.listView);          
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dialog_listitem, values);
          
        listView.setAdapter(adapter);          
		
		final AlertDialog alertDialog = alertDialogBuilder.create();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> l, View v, final int position, long id) {
	        	// The dialog is cancelled first, and the action runs 50 ms later on the main
	        	// thread, after the list dialog has been closed.
	        	alertDialog.cancel();
	        	MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
					@Override
					public void execute() {
						switch (position) {
							case 0:
								recalculateSplits (null);
								break;
										
							case 1:
								recalculateAllSplits (null);
								break;
									
							case 2:
								recalculateLapBoundaries (null);
								break;
									
							case 3:
								recalculateAcceleration (null);
								break;
									
							case 4:
								recalculateAccuracy (null);
								break;
									
							case 5:
								recalculateFixesUsingKalman (null);
								break;

							case 6:
								verifyTireAttributes (null);
								break;

							case 7:
								snapFixesToTrack (null);
								break;
						}		        			
	        		}
				}, 50L);
	        	
	        	
	        }
		});
		
		alertDialog.show();
	}

	/**
	 * Shows this lap's time, the previous lap's time and their sum. Choice 1 joins lap lapIndex -
	 * 1 with this lap and switches to the lap list. updateHeaderFooter hides this button when
	 * canJoinWithPrevious is false.
	 */
	public void joinWithPreviousLap (View view) {
		String lapTime  = Timer.TicksToString(Globals.getLaps().getLapTimeTime(lapIndex), true, false);
		String prevTime = Timer.TicksToString(Globals.getLaps().getLapTimeTime(lapIndex - 1), true, false);
		String newTime  = Timer.TicksToString(Globals.getLaps().getLapTimeTime(lapIndex - 1) + Globals.getLaps().getLapTimeTime(lapIndex), true, false);
		
		Dialog.show(4313, lapTime, prevTime, newTime, new Dialog.DialogResultListener() {
			@Override
			public void onSelection(int index) {
				if (index == 1) {
					Globals.getLaps().joinLapTimes(lapIndex - 1, lapIndex);					
					LapTimerTiledActivity.getInstance().openLapList();
				}
			}
		});
	}
}
