/*
 * Presents the active database, any local recovery backups and the size of cached media as a
 * sectioned table, and lets the user check, mail, copy, restore, reorganize, share or purge them.
 * loadDatabases fills the shared fields recoveryDatabases, currentDatabase and cachedMediaKB, and
 * the anonymous TableView adapter built in onCreate reads those fields each time it is asked for
 * sections, rows or footers. Any change therefore goes through refreshDatabases, which reloads and
 * then calls notifyDataSetChanged, or through refreshList alone. checkDatabase, localCopy and
 * restoreDatabase act only when checkNotLapping returns true, and the copy and restore flows
 * briefly highlight a row through selectedPosition. Notifications registered in onStart and
 * dropped in onStop trigger a reload, and onDestroy releases the descriptors' peers.
 */
package com.obrivik.laptimer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.GPSLibraryApplication;
import com.obrivik.gpslibrary.activities.TopLevelListActivity;
import com.obrivik.gpslibrary.model.DatabaseDescriptionType;
import com.obrivik.gpslibrary.model.Databases;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.sensors.SensorsManager;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.views.TableButtonGroup;
import com.obrivik.laptimer.views.cells.SubtitleCell;
import com.obrivik.laptimer.views.cells.TableHeaderCell;
import com.obrivik.tripmaster.R;

import java.util.Locale;

import unnamed.ExportMailer;
import unnamed.IndexPath;
import unnamed.MainThreadUtils;
import unnamed.TableView;

public class DatabasesActivity extends TopLevelListActivity implements GPSNotificationCenter.GPSNotificationListener
{
    /**
     * Backups listed in section 1, in the order sortedRecoveryDatabaseList returns. Row r of that
     * section (r ≥ 1) maps to index r - 1 because row 0 is a hint header.
     */
    private DatabaseDescriptionType[] recoveryDatabases;
    /**
     * Describes the single row of section 0; a new instance is created on each load and released
     * together with the backups.
     */
    private DatabaseDescriptionType  currentDatabase;
    /**
     * Row that getRowView tints with ColorTint; null means no highlight, and the copy and restore
     * flows set it back to null after 800 ms.
     */
    private IndexPath selectedPosition;
    /**
     * Footer views are inflated on first request and then reused; later requests only update
     * button visibility and layout.
     */
    private TableButtonGroup currentFooter;
    private TableButtonGroup cachedMediaFooter;
    /**
     * Size of cached media in KB; while it is 0 the media section is left out of the table.
     */
    private long cachedMediaKB;
    
    /**
     * Releases the peer of every backup descriptor and of the current descriptor, then nulls both
     * fields so a later load starts empty. A second call does nothing because both fields are
     * null-checked.
     */
    private void releaseDatabases()
    {
        if ( recoveryDatabases != null )
        {
            for ( DatabaseDescriptionType desc : recoveryDatabases )
                desc.releasePeer ();

            recoveryDatabases = null;
        }

        if ( currentDatabase != null )
        {
            currentDatabase.releasePeer ();
            currentDatabase = null;
        }
    }

    /**
     * Previous descriptors are released before the fields are overwritten, so their peers are not
     * dropped without a release. The size is read with false here, while purgeMedia passes true
     * after the user confirms.
     */
    private void loadDatabases ()
    {
        if ( (recoveryDatabases != null) || (currentDatabase != null) )
            releaseDatabases ();

        recoveryDatabases = Databases.sortedRecoveryDatabaseList ();
        currentDatabase = new DatabaseDescriptionType ();

        cachedMediaKB = Databases.DmDesktopPurgeCachedMediaKB(false);
    }

    private void onDatabasesChanged ()
    {

    }
    
    /**
     * Does nothing until the library globals are initialized, so notifications that arrive early
     * leave the table as it is.
     */
    private void refreshDatabases ()
    {
        if ( Globals.globalsInitialized () )
        {
            loadDatabases ();
            refreshList ();
        }
    }

    /**
     * Checkpoints and checks the current databases
     * @param v
     */
    public void checkDatabase(View v)
    {
        // The checkpoint and the save for backup both run before the check, and the count written
        // into the out_int is not read afterwards.
        if ( checkNotLapping () )
        {
            Databases.DmDesktopCheckpoint (false, false);
            Databases.DmDesktopSaveDatabasesForBackup (2);
            Databases.DmDesktopCheckDatabases(false, false, new out_int(0));
        }
    }

    public void backup(View v) {
        // The list is redrawn after mailing; the header rebuilds its last-backup text from the
        // stored timestamp on each getHeaderTitle call.
        ExportMailer.sendBackupMail(this);
    	refreshList();
    }
    
    public void localCopy(View v) 
    {
        if ( checkNotLapping () )
        {
            if ( Databases.DmDesktopCreateManualBackup() )
            {
                refreshDatabases();
                // The model has already been reloaded, so recoveryDatabases.length includes the
                // new backup, and row length addresses the last backup row. Example: two backups
                // existed, the copy makes three, and selectedPosition becomes row 3 of section 1.
                selectedPosition = IndexPath.ofRowAndSection(recoveryDatabases.length, 1);

                // The flat list position is computed from the section and row before the redraw
                // and captured as final for the posted scroll.
                final int position = getListAdapter().getPositionForIndexPath(selectedPosition);

                refreshList ();
                // The scroll is posted to the list view's queue, so it runs after this handler
                // returns instead of inside it.
                getListView().post(new Runnable() {
                    @Override
                    public void run() {
                        getListView().smoothScrollToPosition(position);
                    }
                });

                // After 800 ms the highlight is cleared and the list redrawn again, which makes
                // the tint a brief flash.
                MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
                    @Override
                    public void execute() {
                        selectedPosition = null;
                        refreshList();
                    }
                }, 800L);
            }
        }
    }

    public void shareDatabase ( int section )
    {
        // 0xFFFF marks the active database and gives an empty prefix; any other value indexes
        // recoveryDatabases and uses that backup's name.
        String prefix = (section != 0xFFFF) ? recoveryDatabases[section].name() : "";
        ExportMailer.sendDatabaseBackup(prefix, this, null);
    }

    /**
     * position is an index into recoveryDatabases (the table row minus one). The confirmation
     * dialog acts only on selection 1.
     */
    public void restoreDatabase (final int position)
    {
        if ( checkNotLapping () )
        {
            Dialog.show(9337, new Dialog.DialogResultListener() {
                @Override
                public void onSelection(int selection)
                {
                    if ( selection == 1 )
                    {
                        // Inactivate managers & save current database
                        SensorsManager.getInstance().inactivateSensors();
                        // Sensors are stopped and the library is shut down before the active data
                        // is saved aside and the chosen backup is recovered. Both are brought back
                        // up afterwards in the reverse order.
                        GPSLibraryApplication.getInstance().shutdownLibrary();

                        Tracing.SystemLog( "Copying active database to inactive" );
                        // The consistent-backup marker is cleared only when
                        // DmDesktopRecoverDatabases returns true; the restart below runs whether
                        // or not recovery succeeded.
                        Databases.DmDesktopSaveDatabasesForBackup(4);

                        // Restore selected database
                        if ( Databases.DmDesktopRecoverDatabases(recoveryDatabases[position].name (), null) )
                            Databases.DmDesktopClearConsistentBackup();

                        // Relaunch managers
                        GPSLibraryApplication.getInstance().initializeLibrary();
                        SensorsManager.getInstance().activateSensors();

                        // Listeners are notified with a fixed mask only once the library and
                        // sensors are running again.
                        GPSNotificationCenter.sharedNotificationCenter().postNotifications( 32749125632L );


                        // Notify
                        refreshDatabases ();
                        onDatabasesChanged();

                        // The restored data is now the active database, so row 0 of section 0 is
                        // highlighted, scrolled to and cleared after 800 ms, as in localCopy.
                        selectedPosition = IndexPath.ofRowAndSection(0, 0);

                        final int scrollPosition = getListAdapter().getPositionForIndexPath(selectedPosition);

                        refreshList ();
                        getListView().post(new Runnable() {
                            @Override
                            public void run() {
                                getListView().smoothScrollToPosition(scrollPosition);
                            }
                        });

                        MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
                            @Override
                            public void execute() {
                                selectedPosition = null;
                                refreshList();
                            }
                        }, 800L);
                    }
                }
            });
        }
    }

    /**
     * The backup is purged by name and the table reloaded; when the last backup goes, section 1
     * disappears because getSectionCount no longer counts it.
     */
    public void purgeRecoveryDatabase(int position) 
    {
        Databases.DmDesktopPurgeRecoveryDatabases(recoveryDatabases[position].name ());
        refreshDatabases();
    }

    public void purgeMedia(View view)
    {
        // The confirmation shows the current size, such as "512 KB". Here selection 0 confirms,
        // unlike the restore dialog.
        Dialog.show ( 9938,
                      String.format(Locale.getDefault(), "%d KB", cachedMediaKB),
                      Defines.appName,
                      new Dialog.DialogResultListener()
                      {
                          @Override
                          public void onSelection (int selection)
                          {
                              if ( selection == 0 )
                              {
                                  Databases.DmDesktopPurgeCachedMediaKB( true );
                                  // Zeroing the size makes getSectionCount leave out the media
                                  // section on the next redraw, without reloading the databases.
                                  cachedMediaKB = 0L;
                                  onDatabasesChanged ();
                                  refreshList ();
                              }
                          }
                      } );
    }

    private ListView getListView()
    {
        return (ListView) findViewById(android.R.id.list);
    }
    /**
     * Returns null when the list view is absent; otherwise it casts the adapter to TableView,
     * which is the type onCreate installs.
     */
    private TableView getListAdapter()
    {
        ListView listView = getListView();
        if (listView != null)
            return (TableView) listView.getAdapter();
        return null;
    }

    private void refreshList()
    {
        TableView adapter = getListAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged ();
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        boolean retval = super.onCreateOptionsMenu (menu);

        // If the menu contains the information_view item, it is hidden on this screen.
        MenuItem item = menu.findItem( R.id.information_view);
        if (item != null)
            item.setVisible(false);

        return retval;
    }
    @Override
    protected void onRestart ()
    {
        super.onRestart ();
        // Redraws when the activity comes back, so the header, rows and footer buttons are rebuilt
        // from the current fields.
        refreshList ();
    }
    @Override
    public void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate ( savedInstanceState );

        setContentView ( R.layout.activity_databases );
        configure(true, R.menu.activity_databases, R.id.databases_view);

        // Set action bar title
        ActionBar actionBar = getSupportActionBar ();
        String title = StringUtils.LOCSTR(R.string.ls_Databases);
        if ( actionBar != null )
            actionBar.setTitle(title);

        // The model must be loaded before the adapter is attached, because the adapter's callbacks
        // dereference recoveryDatabases without a null check.
        loadDatabases ();

        onDatabasesChanged();

        // Create list
        ListView listView = (ListView) findViewById ( android.R.id.list);
        // Each callback of this anonymous adapter reads the activity's fields at call time, so a
        // refresh shows whatever the last loadDatabases produced.
        listView.setAdapter ( new TableView ( this, listView )
        {
            @Override
            public String getHeaderTitle ()
            {
                StringBuffer buffer = new StringBuffer( StringUtils.LOCSTR(R.string.ls_All_databases_listed_are_stored_in__hl_PRODUCTNAME__hl__s_sandbox__Deleting_the_app_will_delete_the_databases_too__Please_take_care_to_run_regular_external_backups___ui_Backup__ui___) );
                long   last   = Databases.DmDesktopLastExternalBackupSeconds ();
                boolean dated = Databases.DmDesktopExternalBackupDated ();

                // With a recorded backup time, the date and time are appended, inside <er> tags
                // when the backup is flagged as dated. With no time but the dated flag, only the
                // no-backup message is appended inside <er>. With neither, the notice is returned
                // alone.
                if ( last > 0 )
                {
                    buffer.append ( "\n\n" );
                    if ( dated ) buffer.append ( "<er>" );
                    buffer.append ( StringUtils.LOCSTR(R.string.ls_Last_backup_) ).append ( " " );
                    buffer.append ( StringUtils.dateStringLocalized(last, false, true) );
                    buffer.append ( ", " );
                    buffer.append ( StringUtils.timeStringFromSeconds(last, false, false) );
                    if ( dated ) buffer.append ( "</er>" );
                }
                else if ( dated )
                {
                    buffer.append ( "\n\n<er>" );
                    buffer.append ( StringUtils.LOCSTR(R.string.ls_No_external_backup_created_so_far_) );
                    buffer.append ( "</er>" );
                }

                return buffer.toString();
            }
            @Override
            public int getSectionCount ()
            {
                // Section 0 always exists; backups and cached media each add one section only when
                // non-empty. Example: three backups and no media give 2 sections; no backups and
                // 400 KB of media also give 2, with media at index 1.
                return 1 + (recoveryDatabases.length > 0 ? 1 : 0)
                         + (cachedMediaKB > 0 ? 1 : 0);
            }
            // Maps a section index to its content kind: 0 is the current database, 1 is local
            // backups and 2 is cached media. Index 1 is backups only while backups exist; every
            // other non-zero index is treated as media.
            private int sectionKind (int section)
            {
                if ( section == 0 ) return 0;
                else if ( section == 1 && recoveryDatabases.length > 0 ) return 1;
                else return 2;
            }
            @Override
            public String getSectionTitle ( int section )
            {
                switch ( sectionKind ( section ) )
                {
                    case 0:  return null;
                    case 1:  return StringUtils.LOCSTR(R.string.ls_Local_Backups);
                    case 2:  return StringUtils.LOCSTR(R.string.ls_Cached_Media);
                    default: return null;
                }
            }
            @Override
            public int getRowCount ( int section )
            {
                switch ( sectionKind ( section ) )
                {
                    case 0:
                        return 1;

                    case 1:
                        // Backups take one row each plus the hint header at row 0, so three
                        // backups give rows 0 to 3.
                        return recoveryDatabases.length > 0 ? recoveryDatabases.length + 1 : 0;

                    case 2:
                        return 1;

                    default:
                        return 0;
                }
            }
            @Override
            public View getRowView ( IndexPath indexPath, View reusedView )
            {
                // section holds the kind returned by sectionKind rather than the raw index, so the
                // checks below stay right when the backups section is absent.
                int section = sectionKind ( indexPath.getSection() );

                // first row of the local backups section is a hint header
                if ( (section == 1) && (indexPath.getRow () == 0) )
                {
                    String header = StringUtils.LOCSTR(R.string.ls_Long_press_any_of_the_rows_below_to_either_try_a__ui_Restore__ui__or__ui_Delete__ui__the_local_database_backup_);
                    TableHeaderCell headerCell;
                    // A recycled view is only adopted when it has the matching cell class, because
                    // the list mixes header cells and subtitle cells.
                    if ( reusedView instanceof TableHeaderCell )
                    {
                        headerCell = (TableHeaderCell) reusedView;
                        headerCell.setup( header, null );
                    }
                    else
                        headerCell = TableHeaderCell.create( DatabasesActivity.this, header );
                    return headerCell;
                }

                String subtitle = null;
                String description = null;
                long   sizeKB = 0;

                // Both database kinds use the same formatting; in the backups section, row r shows
                // recoveryDatabases[r - 1].
                if (section == 0 || section == 1)
                {
                    DatabaseDescriptionType desc = null;
                    if ( section == 0 )
                        desc = currentDatabase;
                    else
                    {
                        int index = indexPath.getRow () - 1;
                        desc = recoveryDatabases[index];
                    }

                    subtitle = Databases.DatabaseTypeToString(desc.databaseType() );
                    sizeKB = desc.sizeKB ();

                    // With a known local timestamp the description reads "date - time, N Laps";
                    // otherwise it gives only the lap count.
                    if ( desc.localSeconds() > 0 )
                        description = String.format(Locale.getDefault(), "%s - %s, %d %s", StringUtils.shortDateString(desc.localSeconds(), false, true), StringUtils.timeStringFromSeconds(desc.localSeconds(), false, false), desc.numLaps(), StringUtils.LOCSTR(R.string.ls_Laps));
                    else
                        description = String.format(Locale.getDefault(), "%d %s", desc.numLaps(), StringUtils.LOCSTR(R.string.ls_Laps));
                }
                else if (section == 2)
                {
                    subtitle = StringUtils.LOCSTR(R.string.ls_Add_on_and_Other_Media);
                    sizeKB = cachedMediaKB;
                }

                // Sizes are kept in KB and converted to bytes for formatting, so 2048 KB is passed
                // as 2,097,152 bytes. A size of 0 adds nothing to the description.
                if ( sizeKB > 0 )
                {
                    if ( description != null )
                        description += ( " " + Units.BytesNumberToString(sizeKB * 1024));
                    else
                        description = Units.BytesNumberToString(sizeKB * 1024);
                }

                SubtitleCell cell;
                if ( reusedView instanceof SubtitleCell )
                {
                    cell = (SubtitleCell) reusedView;
                    cell.configure( null, subtitle, description, false );
                }
                else
                    cell = SubtitleCell.create( DatabasesActivity.this, null, subtitle, description, false );

                // The background is set on every call, to the tint for the selected path and to 0
                // otherwise, so a recycled cell does not keep an earlier highlight.
                if (selectedPosition != null && selectedPosition.equals(indexPath))
                    cell.setBackgroundColor ( getResources ().getColor ( R.color.ColorTint ) );
                else
                    cell.setBackgroundColor ( 0 );
                return cell;
            }

            @Override
            public View getSectionFooterView ( int section )
            {
                LayoutInflater inflater;

                // The current-database footer always shows the check button. It shows the backup
                // and local-copy buttons only when the lap store holds at least one lap time. The
                // backups section has no footer.
                int kind = sectionKind (section);
                switch ( kind )
                {
                    case 0:
                        if ( currentFooter == null )
                        {
                            inflater = LayoutInflater.from(DatabasesActivity.this);
                            currentFooter = (TableButtonGroup) inflater.inflate (R.layout.sectionfooter_databasescurrent, null);
                        }

                        currentFooter.findViewById(R.id.checkDataButton).setVisibility(View.VISIBLE);

                        View backupButton = currentFooter.findViewById(R.id.backupButton);
                        View copyButton = currentFooter.findViewById(R.id.localCopyButton);
                        if ( Globals.getLaps().getOverallNumLapTimes() > 0 )
                        {
                            backupButton.setVisibility(View.VISIBLE);
                            copyButton.setVisibility (View.VISIBLE);
                        }
                        else
                        {
                            backupButton.setVisibility(View.GONE);
                            copyButton.setVisibility (View.GONE);
                        }

                        currentFooter.adjustLayout ();

                        return currentFooter;

                    case 1:
                        return null;

                    case 2:
                        // The media footer is likewise inflated once, kept in cachedMediaFooter
                        // and only relaid out afterwards.
                        if ( cachedMediaFooter == null )
                        {
                            inflater = LayoutInflater.from(DatabasesActivity.this);
                            cachedMediaFooter = (TableButtonGroup) inflater.inflate (R.layout.sectionfooter_cachedmedia, null);
                        }

                        cachedMediaFooter.adjustLayout ();
                        return cachedMediaFooter;

                    default:
                        return null;
                }
            }

            @Override
            public void onRowDeleted ( IndexPath indexPath )
            {
                // Row 0 is the header, so row r purges recoveryDatabases[r - 1].
                int index = indexPath.getRow() - 1;
                purgeRecoveryDatabase(index);
            }

            @Override
            public void performCustomAction ( IndexPath indexPath, int action )
            {
                switch ( action )
                {
                    // Action 0 restores the backup at row minus one. Action 1 shares either the
                    // active database, through the 0xFFFF marker, or that backup. Other actions go
                    // to TableView.
                    case 0:
                        restoreDatabase ( indexPath.getRow() - 1 );
                        break;

                    case 1:
                        if ( sectionKind ( indexPath.getSection () ) == 0 )
                            shareDatabase ( 0xFFFF );
                        else
                            shareDatabase ( indexPath.getRow () - 1 );
                        break;

                    default:
                        super.performCustomAction ( indexPath, action );
                        break;
                }
            }

            @Override
            public String getCustomActionTitle ( IndexPath indexPath, int action )
            {
                // Custom actions 0 and 1 get fixed English titles; other actions use the TableView
                // titles.
                switch ( action )
                {
                    case 0:
                        return "Restore";

                    case 1:
                        return "Raw Data";

                    default:
                        return super.getCustomActionTitle ( indexPath, action );
                }
            }

            @Override
            public int getRowActions ( IndexPath indexPath )
            {
                // The header row of the backups section and the media section offer no actions;
                // the current database and the backup rows return fixed action masks.
                switch ( sectionKind (indexPath.getSection()) )
                {
                    case 0:
                        return 32;
                    case 1:
                        return indexPath.getRow () > 0 ? 49 : 0;
                    default:
                        return 0;
                }
            }

            @Override
            public void onRowSelected ( IndexPath indexPath )
            {
                DatabaseDescriptionType desc = null;

                int section = sectionKind ( indexPath.getSection() );
                if ( section == 0 || section == 1 )
                {
                    if (section == 0)
                        desc = currentDatabase;
                    else
                        desc = recoveryDatabases[indexPath.getRow() - 1];
                }

                if ( desc != null )
                {
                    // A backup row whose database type is not 5 opens a dialog that reorganizes
                    // the backup on selection 1. The active database and type-5 backups only show
                    // their description.
                    if ( section == 1 && desc.databaseType () != 5 )
                    {
                        final DatabaseDescriptionType selected = desc;
                        Dialog.show(9339, desc.getDescription(), new Dialog.DialogResultListener()
                        {
                            @Override
                            public void onSelection(int selection)
                            {
                                if ( selection == 1 )
                                {
                                    // On success the model is reloaded and redrawn; on failure an
                                    // error dialog appears and the list is left unchanged.
                                    if ( Databases.DmDesktopReorganizeBackup(selected.name()) )
                                    {
                                        loadDatabases();
                                        refreshList();
                                    }
                                    else
                                        Dialog.show ( 2100, "Reorganization failed" );
                                }
                            }
                        });
                    }
                    else
                        Dialog.show ( 9338, desc.getDescription () );
                }
            }
            @Override
            public String getRowSubtitle ( IndexPath indexPath )
            {
                DatabaseDescriptionType desc = currentDatabase;
                int section = sectionKind(indexPath.getSection());

                if (section == 1)
                {
                    // Only rows 1 to length of the backups section map to a descriptor; the header
                    // row or an out-of-range row yields the localized Unknown text. Sections other
                    // than the backups keep currentDatabase.
                    if (indexPath.getRow() > 0 && indexPath.getRow() <= recoveryDatabases.length)
                        desc = recoveryDatabases[indexPath.getRow() - 1];
                    else
                        desc = null;
                }

                return desc != null ? Databases.DatabaseTypeToString(desc.databaseType()) : StringUtils.LOCSTR(R.string.ls_Unknown);
            }
        } );
    }

	@Override
	public void onStart ()
    {
		super.onStart();
        // The same mask is removed again in onStop.
        GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(288230378299195392L, this );
    }

    @Override
    public void onEvent( long notification, Object cookie )
    {
        // Reloads when either of two bits is set in the notification; the cookie is ignored.
        if ( (notification & 0x80000000L) != 0 || (notification & 0x400000000000000L) != 0 )
            refreshDatabases ();
    }

    @Override
    public void onStop ()
    {
        // Removing the listener before super.onStop means onEvent does not reload the table while
        // the activity is stopped.
        GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(288230378299195392L, this);
        super.onStop();
    }

    @Override
    public void onDestroy ()
    {
        // Descriptor peers are released before the base-class teardown.
        releaseDatabases ();
        super.onDestroy ();
    }
}
