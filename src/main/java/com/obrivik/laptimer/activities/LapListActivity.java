/*
 * Shows the stored laps as a sectioned, filterable list. Rows can be single laps, POI sets, groups
 * of laps, or a placeholder when no lap matches the filter. The list is built by a LapList model,
 * filled from the singleton StatusTracker's date, vehicle and tag filter values, and read row by
 * row by an anonymous TableView adapter. The model is rebuilt through applyFilter whenever the
 * grouping spinner, the filter hover, a notification, the lap count or a database action changes
 * the data. rootIndex 65535 marks the top-level list; any other value shows one group of laps,
 * opened by selecting a group row. Listeners are added in onCreate and onResume and removed in
 * onDestroy and onPause.
 */
package com.obrivik.laptimer.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.TopLevelListActivity;
import com.obrivik.gpslibrary.model.Databases;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.ImportExport;
import com.obrivik.gpslibrary.model.LapList;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.model.TrackSetConflicts;
import com.obrivik.gpslibrary.palmos.DateTimeType;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.selection.DateFilterSelectionActivity;
import com.obrivik.laptimer.activities.selection.SelectedIndexes;
import com.obrivik.laptimer.activities.selection.TagsSelectionActivity;
import com.obrivik.laptimer.activities.selection.TrackSelectionActivity;
import com.obrivik.laptimer.activities.selection.VehicleSelectionActivity;
import com.obrivik.laptimer.media.AssetBrowserItem;
import com.obrivik.laptimer.views.cells.LapListCell;
import com.obrivik.laptimer.views.cells.LapListGroupCell;
import com.obrivik.laptimer.views.cells.TableHeaderCell;
import com.obrivik.laptimer.views.cells.TriggerListCell;
import com.obrivik.tripmaster.R;

import java.util.Locale;
import java.util.Vector;

import unnamed.ActivityView;
import unnamed.AddOnsManager;
import unnamed.Challenges;
import unnamed.HoverDialog;
import unnamed.IndexPath;
import unnamed.InputDialogFragment;
import unnamed.LapListFilterHover;
import unnamed.MainThreadUtils;
import unnamed.StatusTracker;
import unnamed.TableView;

/**
 * Acts as its own listener for three sources: hover-dialog callbacks for the filter popup,
 * StatusTracker changes to the filter values, and GPSNotificationCenter events that force a list
 * rebuild.
 */
public class LapListActivity extends TopLevelListActivity implements HoverDialog.HoverDismissListener, StatusTracker.StatusListener, GPSNotificationCenter.GPSNotificationListener
{
	/**
	 * Model behind every adapter callback; it is rebuilt by setFilter and released and nulled in
	 * onDestroy, which is why several callbacks check it for null.
	 */
	private LapList lapList;
	private Spinner groupingSpinner;

	private Challenges.ChangeListener changeListener;

	/**
	 * Current grouping value, which is also the position of the grouping spinner entry. Value 1
	 * titles a sub-list by date, 2 by lap range (session) and 3 by year and track.
	 */
	private int grouping;
	/**
	 * Lap index at the root of this list, or 65535 for the top-level list; it comes from the
	 * "rootIndex" intent extra.
	 */
	private int rootIndex;
	/**
	 * Lap count seen at the last refreshIfChanged. It starts at 0, so the first check with any
	 * laps stored forces a refresh.
	 */
	private int lastLapCount;

	/**
	 * Set when a filter button starts a selection activity, so that onResume reopens the filter
	 * hover once the user returns.
	 */
	private boolean filterResultPending = false;

	private LapListFilterHover filterDialog = null;

	/**
	 * Parallel to filterLabels; both are indexed by StatusTracker.pendingWarnings, which holds the
	 * date-filter selection, so that value must stay within 0..2.
	 */
	static final int [] filterIcons = new int [] { R.drawable.listiconallstandardsize, R.drawable.listicontrackdaystandardsize, R.drawable.listiconsessionstandardsize };
	static final String [] filterLabels = new String [] { StringUtils.LOCSTR( R.string.ls_All_Dates ), StringUtils.LOCSTR( R.string.ls_Last_Trackday ), StringUtils.LOCSTR( R.string.ls_Last_Session ) };

	/**
	 * conflictWarningShown limits the track-set conflict dialog to one showing per activity
	 * instance; initialLoadDone limits the scroll to the latest lap to the first onResume.
	 */
	private boolean conflictWarningShown, initialLoadDone;

/**
 * Builds the action bar title from the grouping and the root lap. The top level, and any grouping
 * other than 1, 2 or 3, gets the generic "<lapTitle> List" text.
 */
private void updateTitle ()
{
	ActionBar actionBar = getSupportActionBar();
	if ( actionBar == null )
		return;

	String title = StringUtils.LOCSTR( Defines.lapTitle + " List" );
	// Sub-list titles describe the group that the root lap starts.
	if ( rootIndex != 65535 )
	{
		if ( grouping == 1 )
		{
			Laps.LapTimeType lapTime = Globals.getLaps().getLapTime( rootIndex );
			if ( lapTime != null && actionBar != null )
				actionBar.setTitle( StringUtils.dateStringLocalized( lapTime.dateAndTimeInSeconds, false, true ) );
		}
		else if ( grouping == 3 )
		{
			// The year-and-track title takes the year of the root lap's date and the name of the
			// track that lap belongs to.
			DateTimeType dtt = DateTimeType.fromSeconds( Globals.getLaps().getLapTime( rootIndex ).dateAndTimeInSeconds );
			String trackName = StringUtils.LOCSTR( Globals.getLaps().getTracknameFromTrack( Globals.getLaps().getTrackLapTime( rootIndex ) ) );
			actionBar.setTitle( String.valueOf( dtt.year ) + " - " + trackName );
		}
		else if ( grouping == 2 )
		{
			// In a sub-list, section 0 holds the group's laps. With rootIndex 20 and 6 laps, the
			// range text covers laps 20..25; if it comes back empty, the plain "Session" label is
			// used.
			int numLaps = lapList.getSectionIndexNumLaps( 0 );

			String sessionDescription = LapListGroupCell.getLapRangeText( rootIndex, numLaps + rootIndex - 1 );
			if ( sessionDescription == null || sessionDescription.length () == 0 )
				sessionDescription = StringUtils.LOCSTR( R.string.ls_Session );

			actionBar.setTitle( sessionDescription );
		}
		else
			actionBar.setTitle( title );
	}
	else
		actionBar.setTitle( title );
}

private ListView getListView ()
{
	View view = findViewById( android.R.id.list );
	return view == null ? null : (ListView) view;
}

/**
 * Returns the TableView installed as the ListView's adapter in onCreate, or null before the layout
 * is set.
 */
private TableView getCellAdapter ()
{
	ListView adapter = getListView();
	return adapter == null ? null : (TableView) adapter.getAdapter();
}

private void refreshAdapter ()
{
	TableView table = getCellAdapter();
	if ( table != null )
		table.notifyDataSetChanged();
}

/**
 * Rebuilds the model for the current grouping and StatusTracker filter values, then refreshes the
 * options menu. When refreshNow is set, it also tells the adapter to redraw.
 */
private void applyFilter ( boolean refreshNow )
{
	if ( lapList != null )
	{
		StatusTracker tracker = StatusTracker.getInstance();

		// apply filter for the list
		if ( grouping == 2 && Globals.getLaps().getOverallNumLapTimes() > 100 ) ActivityView.show( "Identifying Sessions..." );
		// The StatusTracker fields hold the filter values: pendingNotices the vehicle,
		// pendingErrors the tag mask and pendingWarnings the date-filter index, as set in
		// onActivityResult.
		lapList.setFilter( grouping, tracker.pendingNotices, tracker.pendingErrors, tracker.pendingWarnings );
		// Menu item visibility and the filter icon depend on the filtered data, so the menu is
		// rebuilt after each filter change.
		invalidateOptionsMenu();
		ActivityView.hide();
	}

	if ( refreshNow )
		refreshAdapter();
}

private int getNumSections ()
{
	return lapList != null ? lapList.numSections() : 0;
}


// Scrolls to the row of the latest lap; scrolling is always animated
private void scrollToLatestLap ( boolean animate )
{
	// scroll to the latest lap (if there is one)
	final int lapIndex = Globals.getLaps().getOverallNumLapTimes();
	if ( lapIndex > 0 )
	{
		final out_int sectionOut = new out_int(), rowOut = new out_int();
		// The lookup fails when the newest lap is filtered out of this list, and in that case
		// there is no scroll.
		if ( lapList.getSectionAndRowForLapIndex( lapIndex - 1, sectionOut, rowOut ) )
		{
			final TableView table = getCellAdapter();

			// if section is collapsed, don't bother scrolling
			if ( !table.isSectionCollapsed( sectionOut.value ) )
			{
				final IndexPath indexPath = IndexPath.ofRowAndSection( rowOut.value, sectionOut.value );
				// Posted to the list's queue so the scroll runs after the pending layout pass,
				// once the adapter's rows exist.
				getListView().post( new Runnable()
				{
					@Override
					public void run ()
					{
						table.scrollToIndexPath( indexPath, getListView(), true );
					}
				} );
			}
		}
	}
}

/**
 * Runs only while not lapping. It checkpoints the databases, saves a backup set, checks them, and
 * then rebuilds the list because the check may have changed the data.
 */
public void checkDatabase ( View fromView )
{
	if ( checkNotLapping() )
	{
		Databases.DmDesktopCheckpoint( false, false );
		Databases.DmDesktopSaveDatabasesForBackup( 2 );
		Databases.DmDesktopCheckDatabases( false, false, new out_int( 0 ) );

		applyFilter( true );
		refreshViews();
	}
}

/**
 * After confirmation with button 1, deletes every lap in this list, queues their video files,
 * processes those deletions 500 ms later, and finishes the activity once that processing
 * completes.
 */
public void deleteListedLaps ( View fromView )
{
	if ( checkNotLapping() )
	{
		Dialog.show( 4311, new Dialog.DialogResultListener()
		{
			@Override
			public void onSelection ( int whichButton )
			{
				if ( whichButton == 1 )
				{
					// Removes the listener registered under 2952790016L before the bulk change, so
					// this finishing activity does not refresh itself through onEvent.
					unregisterTrackListener();
					lapList.deleteLapTimes( AssetBrowserItem.getDeletionQueue() );
					MainThreadUtils.runOnMainThreadDelayed( new MainThreadUtils.MainThreadTask()
					{
						@Override
						public void execute ()
						{
							AssetBrowserItem.processVideoFileDeletions( LapListActivity.this, new AssetBrowserItem.ProcessCompletionHandler() {
								@Override
								public void onComplete ( boolean error )
								{
									finish();
								}
							} );
						}
					}, 500L );
				}
			}
		} );
	}
}

/**
 * Merges all laps of this session sub-list into one. With rootIndex 10 and 4 laps, the dialog
 * shows the 1-based range "11" to "14", and laps 10..13 are joined before the activity finishes.
 */
public void joinListedLaps ( View fromView )
{
	if ( !checkNotLapping() )
		return;

	final int numLaps = lapList.getSectionIndexNumLaps( 0 );

	Dialog.show( 4312, Integer.valueOf( rootIndex + 1 ).toString(), Integer.valueOf( rootIndex + numLaps - 1 + 1 ).toString(), new Dialog.DialogResultListener()
	{
		@Override
		public void onSelection ( int whichButton )
		{
			if ( whichButton == 1 )
			{
				unregisterTrackListener();
				Globals.getLaps().joinLapTimes( rootIndex, rootIndex + numLaps - 1 );
				finish();
			}
		}
	} );
}

/**
 * After confirmation, deletes every stored lap and schedules the video file deletions 500 ms
 * later. It then removes every track left empty and rebuilds this list in place instead of
 * finishing.
 */
public void deleteAllLaps ( View fromView )
{
	if ( checkNotLapping() )
	{
		Dialog.show( 4310, new Dialog.DialogResultListener()
		{
			@Override
			public void onSelection ( int whichButton )
			{
				if ( whichButton == 1 )
				{
					Laps laps = Globals.getLaps();
					laps.deleteAllLapTimes( AssetBrowserItem.getDeletionQueue() );
					MainThreadUtils.runOnMainThreadDelayed( new MainThreadUtils.MainThreadTask()
					{
						@Override
						public void execute ()
						{
							AssetBrowserItem.processVideoFileDeletions( LapListActivity.this, null );
						}
					}, 500L );

					// Walks the track numbers from getNumRealTracks down to 1; track 0 is never
					// passed to deleteTrackIfEmpty.
					for ( int i = laps.getNumRealTracks(); i > 0; i-- )
					{
						laps.deleteTrackIfEmpty( i );
					}

					applyFilter( true );
					refreshViews();
				}
			}
		} );
	}
}

/**
 * Opens AddOnListActivity with "inSelectionMode" true so a track set can be picked; this is
 * blocked while lapping.
 */
public void loadTrackSet ( View fromView )
{
	if ( checkNotLapping() )
	{
		Intent intent = new Intent( this, AddOnListActivity.class );
		intent.putExtra( "inSelectionMode", true );
		startActivity( intent );
	}
}

/**
 * Opens TrackSelectionActivity with selection mode off, for managing the POI sets; this is blocked
 * while lapping.
 */
public void managePOISets ( View fromView )
{
	if ( checkNotLapping() )
	{
		Intent intent = new Intent( this, TrackSelectionActivity.class );
		intent.putExtra( "inSelectionMode", false );
		startActivity( intent );
	}
}

/**
 * Shows a one-line input dialog for a List Code; the entered text is handled by
 * RefreshChallengesDialog.onInputConfirmed.
 */
public void refreshChallenges ( View fromView )
{
	RefreshChallengesDialog refresher = new RefreshChallengesDialog();
	refresher.configure( "Refresh Challenges", StringUtils.LOCSTR( R.string.ls_List_Code ), "To display 'Unlisted Challenges', please enter the List Code you received from the challenger before pressing 'Refresh'." );
	refresher.setPositiveButtonLabel( R.string.ls_Refresh );
	refresher.setNumTextLines( 1 );
	refresher.show( getFragmentManager(), "TextEditChange" );
}

@Override
public boolean onOptionsItemSelected ( MenuItem item )
{
	// Each menu item calls the same handler as its button, with a null view; items not handled
	// here go to the superclass.
	switch( item.getItemId() )
	{
		case R.id.refresh_view         : refreshChallenges( null ); return true;
		case R.id.loadTrack_view       : loadTrackSet( null ); return true;
		case R.id.manageList_view      : managePOISets( null ); return true;
		case R.id.deleteAll_view       : deleteAllLaps( null ); return true;
		case R.id.deleteList_view      : deleteListedLaps( null ); return true;
		case R.id.joinList_view        : joinListedLaps( null ); return true;
		case R.id.checkData_view       : checkDatabase( null ); return true;
		case R.id.filter_view          : lapListFilter( null ); return true;
		case R.id.share_view           :
		{
			// Export is blocked while lapping and offers every format in ImportExport.allFlags.
			if ( checkNotLapping() )
			{
				Intent intent = new Intent( this, ExportActivity.class );
				intent.putExtra( "lapIndex", 65535 );
				intent.putExtra( "formatsAllowed", ImportExport.allFlags );
				startActivity( intent );
			}
			return true;
		}
	}

	return super.onOptionsItemSelected( item );
}

/**
 * Adds the grouping spinner to the toolbar once, and only on the top-level list; sub-lists keep
 * the grouping they were started with.
 */
@Override
public boolean onCreateOptionsMenu ( Menu menu )
{
	boolean result = super.onCreateOptionsMenu( menu );

	// setup the grouping spinner (but only for the top level list)
	if ( rootIndex == 65535 && groupingSpinner == null )
	{
		Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
		if ( toolbar != null )
		{
			groupingSpinner = new Spinner( this, Spinner.MODE_DROPDOWN );
			toolbar.addView( groupingSpinner );
			ViewGroup.LayoutParams lp = groupingSpinner.getLayoutParams();
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			groupingSpinner.setLayoutParams( lp );

			// The entry equal to the localized "Lap" string is replaced by the app's lap title, so
			// the spinner matches the wording used elsewhere.
			CharSequence [] array = getResources().getTextArray( R.array.menu_groupingspinner_list );
			String lap = StringUtils.LOCSTR( R.string.ls_Lap );
			for ( int i = 0; i < array.length; i++ )
			{
				if ( array[ i ].equals( lap ) )
				{
					array[ i ] = StringUtils.LOCSTR( Defines.lapTitle );
					break;
				}
			}

			final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>( this, android.R.layout.simple_spinner_item, array );
			adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
			groupingSpinner.setAdapter( adapter );

			groupingSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
			{
				// We want to try and maintain the last current position across grouping switches
				@Override
				public void onItemSelected ( AdapterView spinnerView, View selectedView, int position, long id )
				{
					if ( grouping != position )
					{
						ListView list = (ListView) findViewById( android.R.id.list );
						TableView table = (TableView) list.getAdapter();

						// determine the cell in the middle of the visible ones
						int newPosition = 65535;
						Vector<IndexPath> indexPaths = table.getVisibleIndexPaths( list );
						if ( indexPaths != null && indexPaths.size() > 0 )
						{
							// With 5 visible rows, elementAt(2) picks the third one, the middle
							// row.
							IndexPath indexPath = indexPaths.elementAt( indexPaths.size() / 2 );
							int lapIndex = lapList.getRowIndex( indexPath.getSection(), indexPath.getRow() );
							newPosition = lapIndex;
						}

						// The spinner position becomes the grouping value directly, so the order
						// of the array entries must match the grouping numbers.
						grouping = position;
						applyFilter( true );

						// see if newPosition is still visible in results
						if ( newPosition != 65535 )
						{
							out_int sectionOut = new out_int(), rowOut = new out_int();
							if ( lapList.getSectionAndRowForLapIndex( newPosition, sectionOut, rowOut ) )
							{
								// if section is collapsed, don't bother scrolling
								if ( !table.isSectionCollapsed( sectionOut.value ) )
								{
									int index = table.getPositionForIndexPath( IndexPath.ofRowAndSection( rowOut.value, sectionOut.value ) );
									list.setSelection( index );
								}
							}
						}

						invalidateOptionsMenu();
					}
				}

				@Override
				public void onNothingSelected ( AdapterView spinnerView )
				{
				}
			} );
		}
	}

	return result;
}

@Override
public boolean onPrepareOptionsMenu ( Menu menu )
{
	// Sets menu visibility from the list level and the data: top-level actions only at the root,
	// per-list actions only in sub-lists.
	boolean result = super.onPrepareOptionsMenu( menu );

	// Keeps the spinner showing the current grouping after each menu rebuild.
	if ( groupingSpinner != null )
		groupingSpinner.setSelection( grouping );

	// filter button visible on top level only
	MenuItem item = menu.findItem( R.id.filter_view );
	if ( item != null )
	{
		item.setVisible( rootIndex == 65535 );

		// set the filter icon
		if ( rootIndex == 65535 )
		{
			// The plain filter icon means no filter is set; the filled one means a filter is
			// active.
			if ( StatusTracker.getInstance().isClear() )
				item.setIcon( R.drawable.filter_white );
			else
				item.setIcon( R.drawable.filterfull_white );

			item.setVisible( true );
		}
		else
			item.setVisible( false );
	}

	boolean hasChallenges = AddOnsManager.isProductAvailable( Defines.challengeCount );
	// Challenge refreshing is offered only when the challenges add-on is available.
	menu.findItem( R.id.refresh_view ).setVisible( hasChallenges );

	// which menu view options to show
	if ( rootIndex == 65535 )
	{
		int lapCount = Globals.getLaps().getOverallNumLapTimes();
		int numRealTracks = Globals.getLaps().getNumRealTracks();

		menu.findItem( R.id.manageList_view ).setVisible( numRealTracks > 0 );
		menu.findItem( R.id.deleteAll_view  ).setVisible( lapCount > 0 );
		menu.findItem( R.id.deleteList_view ).setVisible( false );
		menu.findItem( R.id.joinList_view   ).setVisible( false );
		menu.findItem( R.id.checkData_view  ).setVisible( true );
		menu.findItem( R.id.loadTrack_view  ).setVisible( true );
	}
	else
	{
		menu.findItem( R.id.manageList_view ).setVisible( false );
		menu.findItem( R.id.deleteAll_view  ).setVisible( false );
		menu.findItem( R.id.deleteList_view ).setVisible( true );
		// Joining is offered only in a session sub-list with at least two laps.
		menu.findItem( R.id.joinList_view   ).setVisible( grouping == 2 && lapList.getNumLaps() > 1 );
		menu.findItem( R.id.checkData_view  ).setVisible( false );
		menu.findItem( R.id.loadTrack_view  ).setVisible( false );
	}

	// Runs after the branches above and overrides their loadTrack visibility: the item also
	// requires Defines.allowsSessionSharing.
	item = menu.findItem( R.id.loadTrack_view );
	if ( item != null )
		item.setVisible( rootIndex == 65535 && Defines.allowsSessionSharing );

	return result;
}

/**
 * Input dialog for the List Code. Since it is a static fragment, it finds its LapListActivity
 * through the current activity instead of holding a reference.
 */
public static class RefreshChallengesDialog extends InputDialogFragment
{
	@Override
	public void onInputConfirmed ( CharSequence enteredText )
	{
		Activity activity = LapTimerApplication.currentActivity();
		LapListActivity ourActivity = ( activity == null || !( activity instanceof LapListActivity ) ) ? null : (LapListActivity) activity;
		if ( ourActivity != null )
		{
			// Text that is empty, or that still starts with the "List Code" label, is not loaded
			// as a challenge id; the challenge list is refreshed in every case where the activity
			// was found.
			if ( enteredText.toString().startsWith( StringUtils.LOCSTR( R.string.ls_List_Code ) ) == false && enteredText.length() > 0 )
				Challenges.getInstance().loadChallengeById( enteredText.toString(), ourActivity );

			Challenges.getInstance().refreshChallenges( true, ourActivity );
		}
		else
			Log.e( "ERROR", "RefreshChallengesTextFieldDialog created without activity set!" );
	}

	@Override
	public void onCancelled ()
	{
	}
}

private void refreshLapList ()
{
	applyFilter( true );
	refreshViews();
}

@Override
public void onEvent ( long id, Object object )
{
	// Any event whose id has at least one of the three tested bits set rebuilds the list; other
	// ids are ignored.
	if ( ( id & 0x20000000L ) == 0x20000000L ||
	     ( id & 0x80000000L ) == 0x80000000L ||
	     ( id & 0x10000000L ) == 0x10000000L )
	{
		refreshLapList();
	}
}

/**
 * Reads the grouping and root from the intent extras, defaulting to grouping 0 at the top level.
 * It builds the model, registers the challenge and notification listeners, and installs the
 * TableView adapter that answers every row and section query from lapList.
 */
@Override
public void onCreate ( Bundle savedInstanceState )
{
	super.onCreate( savedInstanceState );

	setContentView( R.layout.activity_laplist );
	configure( true, R.menu.activity_laplist, R.id.laplist_view );

	Bundle extras = getIntent().getExtras();

	grouping = 0;
	rootIndex = 65535;
	if ( extras != null )
	{
		grouping  = extras.getInt( "currentGrouping", 0 );
		rootIndex = extras.getInt( "rootIndex", 65535 );
	}

	lapList = new LapList( grouping, rootIndex );

	changeListener = new Challenges.ChangeListener()
	{
		@Override
		public void onChanged ()
		{
			// Only a redraw is needed when challenges change; the filtered model itself is not
			// rebuilt.
			refreshAdapter();
		}
	};
	Challenges.getInstance().addListener( changeListener );

	// Registered here and removed in onDestroy, so this notification reaches the activity even
	// while it is paused.
	GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification( 536870912L, this );

	ListView view = (ListView) findViewById( android.R.id.list );
	view.setAdapter( new TableView( this, view )
	{
		@Override
		public String getHeaderTitle ()
		{
			// Only the top-level list has a header, showing the overall lap count and the GPS fix
			// count.
			if ( rootIndex == 65535 )
			{
				long numGPSFixes = Globals.getFixes().getOverallRecords();
				int numLaps = Globals.getLaps().getOverallNumLapTimes();

				String format = StringUtils.localizeAndFormat( Defines.lapTitlePlural + ": %hu / GPS Fixes: %lu" );
				return String.format( Locale.ENGLISH, format, numLaps, numGPSFixes );
			}

			return null;
		}

		@Override
		public int getSectionCount ()
		{
			return getNumSections();
		}

		@Override
		public String getSectionTitle ( int section )
		{
			String title = null;

			if ( lapList != null )
			{
				int index = lapList.getSectionIndex( section );

				int type = lapList.getSectionIndexType( section );
				// Section types: 1 uses the track name, 5 a session lap range, 4 the date of the
				// section's first lap, and 7 no title. Any other type falls back to "Section n".
				switch( type )
				{
					case 1 :
					{
						title = StringUtils.LOCSTR( Globals.getLaps().getTracknameFromTrack( index ) );
						break;
					}
					case 5 :
					{
						String description = LapListGroupCell.getLapRangeText( index, index + lapList.getSectionIndexNumLaps( section ) - 1 );
						title = StringUtils.LOCSTR( R.string.ls_Session ) + " " + description;
						break;
					}
					case 4 :
					{
						String date = StringUtils.dateStringLocalized( Globals.getLaps().getLapTime( index ).dateAndTimeInSeconds, false, true );
						title = date;
						break;
					}
					case 7 :
					{
						// no title for this section
						break;
					}
					default :
					{
						title = "Section " + String.valueOf( section );
						break;
					}
				}

				if ( title != null )
				{
					// A titled section with laps gets its lap count appended; 12 laps turns
					// "Session 3 - 14" into "Session 3 - 14 (12)".
					int numSectionLaps = lapList.getSectionIndexNumLaps( section );
					if ( numSectionLaps > 0 )
					{
						title += " (";
						title += String.valueOf( numSectionLaps );
						title += ")";
					}
				}
			}

			return title;
		}

		@Override
		public View getRowView ( IndexPath indexPath, View reuseView )
		{
			// When trace class 41 is on, each row request and the model state are logged.
			if ( Tracing.isClassEnabled( 41 ) )
			{
				Tracing.TRACE( 41, 0, "call to LapListActivty::cellForRowAtIndexPath (indexPath: " + indexPath + ")" );
				lapList.log( 41 );
			}

			View view = null;

			// The model maps each section and row to a stored index and a row type; the type
			// decides which cell class shows it.
			int index = lapList.getRowIndex( indexPath.getSection(), indexPath.getRow() );

			int type = lapList.getRowIndexType( indexPath.getSection(), indexPath.getRow() );
			// A reused view is rebound only if it is of the needed cell class; otherwise a new
			// cell is created.
			switch( type )
			{
				case 3 :
				{
					Laps.LapTimeType lapTime = Globals.getLaps().getLapTime( index );

					LapListCell cell = null;
					if ( reuseView instanceof LapListCell )
						cell = (LapListCell) reuseView;

					view = cell;

					// create cell at indexPath if not there already
					if ( cell == null )
					{
						cell = LapListCell.create( LapListActivity.this, lapTime, index );
						view = cell;
					}
					else
					{
						cell.bindLapType( lapTime, index );
					}

					// Rows alternate backgrounds by group number, not by row position: odd groups
					// use the second background.
					if ( ( lapList.getRowIndexGroup( indexPath.getSection(), indexPath.getRow() ) % 2 ) != 0 )
						cell.setBackgroundResource( R.drawable.cell_background_second );
					else
						cell.setBackgroundResource( R.drawable.cell_background );

					// In lap mode 0, laps with recording type 3 are drawn at half opacity.
					if ( Defines.lapMode == 0 )
					{
						if ( lapTime.lapRecordingType == 3 )
							cell.setAlpha( 0.5f );
						else
							cell.setAlpha( 1.0f );
					}
					break;
				}

				// Type 7 is the placeholder row shown when the filter matches no laps.
				case 7 :
				{
					TableHeaderCell cell = null;

					if ( reuseView instanceof TableHeaderCell )
						cell = (TableHeaderCell) reuseView;

					view = cell;

					// create cell at indexPath if not there already
					if ( cell == null )
					{
						cell = TableHeaderCell.create( LapListActivity.this, StringUtils.LOCSTR( R.string.ls_No_laps_matching_filter_criteria ) );
						view = cell;
					}
					else
					{
						cell.setup( StringUtils.LOCSTR( R.string.ls_No_laps_matching_filter_criteria ), null );
					}
					break;
				}

				// Group rows show their lap count and combined tags; the last argument tells the
				// cell whether it sits in the top-level list.
				case 4 :
				case 5 :
				case 6 :
				{
					LapListGroupCell cell = null;

					if ( reuseView instanceof LapListGroupCell )
						cell = (LapListGroupCell) reuseView;

					view = cell;

					// create cell at indexPath if not there already
					if ( cell == null )
					{
						cell = LapListGroupCell.create( LapListActivity.this, index, type, lapList.getRowIndexNumLaps( indexPath.getSection(), indexPath.getRow() ), lapList.getRowIndexCombinedTags( indexPath.getSection(), indexPath.getRow() ), rootIndex == 65535 );
						view = cell;
					}
					else
					{
						cell.configure( index, type, lapList.getRowIndexNumLaps( indexPath.getSection(), indexPath.getRow() ), lapList.getRowIndexCombinedTags( indexPath.getSection(), indexPath.getRow() ), rootIndex == 65535 );
					}
					break;
				}

				// Type 2 rows show a track's POI set; the index passed is the track number.
				case 2 :
				{
					TriggerListCell cell = null;

					if ( reuseView instanceof TriggerListCell )
						cell = (TriggerListCell) reuseView;

					view = cell;

					// create cell at indexPath if not there already
					if ( cell == null )
						view = TriggerListCell.create( LapListActivity.this, index, 65535, true );
					else
						cell.bind( index, 65535, true );

					break;
				}
			}

			if ( Tracing.isClassEnabled( 41 ) )
				Tracing.TRACE( 41, 1, "LapListActivty::cellForRowAtIndexPath () returns" );

			return view;
		}

		// Swipe deletion is allowed only for POI sets and laps (see getRowActions), and only while
		// not lapping.
		@Override
		public void onRowDeleted ( IndexPath indexPath )
		{
			if ( LapListActivity.checkNotLapping() )
			{
				int index = lapList.getRowIndex( indexPath.getSection(), indexPath.getRow() );

				int type = lapList.getRowIndexType( indexPath.getSection(), indexPath.getRow() );
				switch( type )
				{
					case 2 :
					{
						// The track's POIs are always removed. The track itself is kept while it
						// still has laps, and a dialog names it; otherwise it is deleted unless it
						// is track 0.
						Globals.getPOIs().deletePOIsForTrack( index );

						boolean hasAnyLaps = Globals.getLaps().getNumLapTimesFromTrack( index ) > 0;
						if ( hasAnyLaps )
						{
							applyFilter( true );
							Dialog.show( 5130, Globals.getLaps().getTracknameFromTrack( index ) );
						}
						else
						{
							// The track listener is removed around the track deletion and the
							// rebuild, then added back.
							unregisterTrackListener();
							if ( index != 0 )
								Globals.getLaps().deleteTrack( index );

							applyFilter( true );

							refreshViews();

							registerTrackListener();
						}

						break;
					}

					case 3 :
					{
						int trackNumber = Globals.getLaps().getTrackLapTime( index );

						// Deleting a single lap shows a progress view when the fix database holds
						// more than 10000 records. It processes the lap's video deletions at once
						// and then drops its track if the track is now empty.
						if ( index != 65535 )
						{
							// if the database is large, show an activity view while deleting
							if ( Globals.getFixes().getOverallRecords() > 10000L )
								ActivityView.show( "Deleting Lap" );

							Globals.getLaps().deleteLapTime( index, AssetBrowserItem.getDeletionQueue() );
							ActivityView.hide();
							AssetBrowserItem.processVideoFileDeletions( LapListActivity.this, null );
							Globals.getLaps().deleteTrackIfEmpty( trackNumber );

							// If the deleted lap was this sub-list's root, the group no longer
							// exists as opened, so the activity finishes.
							if ( index == rootIndex )
								finish();
							else
							{
								applyFilter( true );
								refreshViews();
							}
						}

						break;
					}
				}
			}
		}

		@Override
		public int getRowActions ( IndexPath indexPath )
		{
			int type = lapList.getRowIndexType( indexPath.getSection(), indexPath.getRow() );
			// POI set and lap rows return action mask 3; other rows offer no row actions.
			return ( type == 2 || type == 3 ) ? 3 : 0;
		}

		@Override
		public String getRowSubtitle ( IndexPath indexPath )
		{
			String subtitle = null;

			int index = lapList.getRowIndex( indexPath.getSection(), indexPath.getRow() );

			int type = lapList.getRowIndexType( indexPath.getSection(), indexPath.getRow() );
			switch( type )
			{
				case 3 :
					// Lap rows get "Lap n (time)" with a 1-based lap number, and POI set rows get
					// the track name.
					subtitle = String.format( Locale.ENGLISH, StringUtils.getFormattedResource( R.string.ls_Lap___d___s_ ), index + 1, StringUtils.ticksString( Globals.getLaps().getLapTimeTime( index ), true ) );
					break;
				case 2 :
					subtitle = String.format( Locale.ENGLISH, StringUtils.getFormattedResource( R.string.ls___s__POI_Set ), Globals.getLaps().getTracknameFromTrack( index ) );
					break;
			}

			return subtitle;
		}

		// Selecting a row opens the screen for its type: POIs for a track, a sub-list for a group,
		// or details for a lap. The placeholder row does nothing.
		@Override
		public void onRowSelected ( IndexPath indexPath )
		{
			if ( LapListActivity.checkNotLapping() )
			{
				int index = lapList.getRowIndex( indexPath.getSection(), indexPath.getRow() );

				int type = lapList.getRowIndexType( indexPath.getSection(), indexPath.getRow() );
				switch( type )
				{
					case 7 :
						break;

					case 2 :
					{
						Intent intent = new Intent( LapListActivity.this, POIListActivity.class );
						intent.putExtra( "poiSetAndTrack", index );
						startActivity( intent );
						break;
					}

					case 4 :
					case 5 :
					case 6 :
					{
						// The sub-list keeps the current grouping and starts at the group's first
						// lap index.
						Intent intent = new Intent( LapListActivity.this, LapListSubActivity.class );
						intent.putExtra( "currentGrouping", grouping );
						intent.putExtra( "rootIndex", index );
						startActivity( intent );
						break;
					}

					// open the lap detail view
					case 3 :
					{
						if ( index != 65535 )
						{
							Intent intent = new Intent( LapListActivity.this, LapDetailsActivity.class );
							intent.putExtra( "lapIndex", index );
							startActivity( intent );
						}

						break;
					}
				}
			}
		}

		// Track sections store their collapsed state under a key built from the track name; other
		// section types are not remembered.
		@Override
		public String getSectionPrefKey ( int section )
		{
			if ( lapList != null )
			{
				int index = lapList.getSectionIndex( section );
				int type  = lapList.getSectionIndexType( section );
				return type == 1 ? ( "kLL" + Globals.getLaps().getTracknameFromTrack( index ) + "Collapsed" ) : null;
			}

			return null;
		}

		// Sections can be collapsed only in the top-level list.
		@Override
		public boolean isSectionCollapsible ( int section )
		{
			return rootIndex == 65535;
		}

		@Override
		public int getBaseRowCount ( int section )
		{
			return lapList != null ? lapList.numRowsForSection( section ) : 0;
		}

		// The visible row count comes from the base class, which presumably accounts for collapsed
		// sections, while getBaseRowCount gives the model's full count.
		@Override
		public int getRowCount ( int section )
		{
			return super.getVisibleRowCount( section );
		}
	} );
}

/**
 * Removes the onCreate listeners and releases the model's peer. lapList is then null, which the
 * adapter callbacks guard against.
 */
@Override
public void onDestroy ()
{
	super.onDestroy();

	Challenges.getInstance().removeListener( changeListener );
	GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification( this );

	if ( lapList != null )
	{
		lapList.releasePeer();
		lapList = null;
	}
}

/**
 * Rebuilds when force is set or when the overall lap count differs from the last seen count. For
 * example, with 40 laps seen and 41 now stored, it rebuilds even if force is false.
 */
public void refreshIfChanged ( boolean force, boolean scrollToLatest, boolean animated )
{
	if ( lastLapCount != Globals.getLaps().getOverallNumLapTimes() )
	{
		lastLapCount = Globals.getLaps().getOverallNumLapTimes();
		force = true;
	}

	if ( force )
	{
		applyFilter( true );
		if ( scrollToLatest )
			scrollToLatestLap( animated );

		refreshViews();
	}
}

/**
 * A filter value change rebuilds the list and the title; the title can change in session grouping
 * because the lap count in section 0 changes.
 */
@Override
public void onStateChanged ( StatusTracker tracker )
{
	applyFilter( true );
	updateTitle();
}

private void registerTrackListener ()
{
	GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification( 2952790016L, this );
}

private void unregisterTrackListener ()
{
	GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification( 2952790016L, this );
}

/**
 * Adds the resume-time listeners and shows the track-set conflict warning once. On the first
 * resume it scrolls to the newest lap, then forces a rebuild and updates the title.
 */
@Override
public void onResume ()
{
	super.onResume();

	refreshViews();

	GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification( 2415919104L, this );

	// if track sets conflict, show a warning once
	if ( TrackSetConflicts.hasAnyConflicts() && !conflictWarningShown )
	{
		conflictWarningShown = true;
		Dialog.show( 8800, Defines.appName );
	}

	StatusTracker.getInstance().addListener( this );

	// if the first time through, scroll down to the latest lap
	if ( !initialLoadDone )
	{
		initialLoadDone = true;
		scrollToLatestLap( true );
	}

	refreshIfChanged( true, false, false );

	updateTitle();

	// Reopens the filter hover after a selection activity started from it returns; filterDialog
	// exists here because only its button handler sets the flag.
	if ( filterResultPending )
	{
		filterResultPending = false;
		filterDialog.setShown( true );
	}
}

/**
 * Hides the filter hover and removes the listeners added in onResume, so filter changes and these
 * notifications do not rebuild a list that is off screen.
 */
@Override
public void onPause ()
{
	super.onPause();

	if ( filterDialog != null )
		filterDialog.setShown( false );

	StatusTracker.getInstance().removeListener( this );

	GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification( 2415919104L, this );
}

/**
 * Creates the filter hover on first use with a 30-second timeout. All four buttons share one click
 * handler that tells them apart by comparing view identity.
 */
private LapListFilterHover getFilterDialog ()
{
	if ( filterDialog == null )
	{
		filterDialog = new LapListFilterHover( this );
		filterDialog.setTimeout( 30000L );
		filterDialog.setDismissListener( this );

		View.OnClickListener buttonsListener = new View.OnClickListener()
		{
			@Override
			public void onClick ( View view )
			{
				if ( view == filterDialog.findViewById( R.id.dateButton ) )
				{
					Intent intent = new Intent( LapListActivity.this, DateFilterSelectionActivity.class );
					intent.putExtra( "selectedIndex", StatusTracker.getInstance().pendingWarnings );
					// Each selection activity receives the current filter value, and its request
					// code (1 date, 2 vehicle, 3 tags) chooses the field updated in
					// onActivityResult.
					startActivityForResult( intent, 1 );
					filterResultPending = true;
				}
				else if ( view == filterDialog.findViewById( R.id.vehicleButton ) )
				{
					Intent intent = new Intent( LapListActivity.this, VehicleSelectionActivity.class );
					intent.putExtra( "selectedIndex", StatusTracker.getInstance().pendingNotices );
					intent.putExtra( "vehicleClasses", 4 );
					startActivityForResult( intent, 2 );
					filterResultPending = true;
				}
				else if ( view == filterDialog.findViewById( R.id.tagsButton ) )
				{
					int mask = StatusTracker.getInstance().pendingErrors;
					Intent intent = new Intent( LapListActivity.this, TagsSelectionActivity.class );
					intent.putExtra( "selectedIndexes", (Parcelable) TagsSelectionActivity.maskToSelectedIndexes( mask ) );
					startActivityForResult( intent, 3 );
					filterResultPending = true;
				}
				else if ( view == filterDialog.findViewById( R.id.clearButton ) )
				{
					// Clearing resets every filter value and notifies the listeners, which makes
					// onStateChanged rebuild the list; the hover is then closed.
					StatusTracker.getInstance().reset();
					StatusTracker.getInstance().notifyListeners();
					filterResultPending = false;
					filterDialog.setShown( false );
				}
			}
		};

		filterDialog.findViewById( R.id.dateButton ).setOnClickListener( buttonsListener );
		filterDialog.findViewById( R.id.vehicleButton ).setOnClickListener( buttonsListener );
		filterDialog.findViewById( R.id.tagsButton ).setOnClickListener( buttonsListener );
		filterDialog.findViewById( R.id.clearButton ).setOnClickListener( buttonsListener );
	}

	return filterDialog;
}

public void lapListFilter ( View fromView )
{
	getFilterDialog().setShown( true );
}

/**
 * Refreshes the hover's text. The vehicle name "Unspecified" shows as "All Vehicles", and the lap
 * count line appears only when a filter is active.
 */
@Override
public void onHoverRefresh ( HoverDialog dialog )
{
	if ( dialog == filterDialog )
	{
		String vehicleName = Globals.getVehicles().getVehicleName( (short) StatusTracker.getInstance().pendingNotices );
		if ( vehicleName.equals( "Unspecified" ) )
			vehicleName = StringUtils.LOCSTR( R.string.ls_All_Vehicles );

		// Shows the filtered count against the total, for example "12 / 40 Laps".
		String details = StatusTracker.getInstance().isClear() ? null : String.format( Locale.getDefault(), "%d / %d %s", lapList.getNumLaps(), Globals.getLaps().getOverallNumLapTimes(), StringUtils.LOCSTR( R.string.ls_Laps ) );
		getFilterDialog().updateFilter( vehicleName, filterLabels[ StatusTracker.getInstance().pendingWarnings ], filterIcons[ StatusTracker.getInstance().pendingWarnings ], StatusTracker.getInstance().pendingErrors, details );
	}
}

/**
 * Stores the chosen filter value in the StatusTracker field for the request and notifies its
 * listeners; cancelled results leave the filter unchanged.
 */
@Override
public void onActivityResult ( int requestCode, int resultCode, Intent data )
{
	super.onActivityResult( requestCode, resultCode, data );

	switch( requestCode )
	{
		case 1 :
		{
			if ( resultCode == RESULT_OK )
			{
				StatusTracker.getInstance().pendingWarnings = data.getIntExtra( "selectedIndex", 0 );
				StatusTracker.getInstance().notifyListeners();
			}
			break;
		}
		case 2 :
		{
			if ( resultCode == RESULT_OK )
			{
				StatusTracker.getInstance().pendingNotices = data.getIntExtra( "selectedIndex", 0 );
				StatusTracker.getInstance().notifyListeners();
			}
			break;
		}
		case 3 :
		{
			if ( resultCode == RESULT_OK )
			{
				// The tag selection comes back as selected indexes and is turned into the bit mask
				// kept in pendingErrors.
				SelectedIndexes indexes = data.getParcelableExtra( "selectedIndexes" );
				int mask = TagsSelectionActivity.selectedIndexesToMask( indexes );
				StatusTracker.getInstance().pendingErrors = mask;
				StatusTracker.getInstance().notifyListeners();
			}
			break;
		}
	}
}

/**
 * Returns the overall lap count with the plural lap title, for example "40 Laps"; the view name
 * and context do not affect the text.
 */
public static String tileDescriptionForView ( String viewName, Context context )
{
	int numLapTimes = Globals.getLaps().getOverallNumLapTimes();
	String format = StringUtils.localizeAndFormat( "%hu " + Defines.lapTitlePlural );
	return String.format( Locale.getDefault(), format, numLapTimes );
}

private void refreshViews ()
{
}

}
