/*
 * Lists points of interest (or waypoints when Defines.useWaypoints is set), and in its overall
 * form also the track sets that own them, with an optional first section of challenges when one
 * set is shown. The intent extras choose the form: poiSetAndTrack 0xff means the overall list (set
 * 0 entries plus one row per real track), and any other value means that single set.
 * poiSelectionMode turns a POI tap into returning its index instead of opening details. The
 * anonymous TableView adapter derives sections, rows, titles and row actions from trackIndex,
 * challenges and selectionMode, and the menu handlers act on the same trackIndex. In selection
 * mode a set row opens a nested instance for a result, and the chosen index is passed back up
 * through onActivityResult.
 */
package com.obrivik.laptimer.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.TopLevelListActivity;
import com.obrivik.gpslibrary.model.TrackSetConflicts;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.views.cells.SubtitleCell;
import com.obrivik.laptimer.views.cells.TriggerListCell;
import com.obrivik.tripmaster.R;

import java.util.Locale;
import java.util.Vector;

import unnamed.ButtonLabel;
import unnamed.Challenges;
import unnamed.Challenges.Challenge;
import unnamed.ExportMailer;
import unnamed.IndexPath;
import unnamed.TableView;
import unnamed.TrackConfirmation;
import unnamed.TrackSetImporter;

public class POIListActivity extends TopLevelListActivity
{
  /**
   * Static, so the conflict warning in onResume appears at most once while the process lives,
   * across every instance of this screen.
   */
  private static boolean hasShownConflictWarning;

  /**
   * 0xff marks the overall list rather than one set. That list shows set 0 in its first section
   * and maps set rows to track row + 1.
   */
  private int                 trackIndex    = 0xff;
  /**
   * When true, a POI tap ends the activity with that POI's index as the result, the header is
   * hidden, cells are bound non-editable and no challenges are loaded.
   */
  private boolean             selectionMode = false;
  /**
   * Null whenever there is nothing to show: onCreate and onRowDeleted both turn an empty vector
   * into null. A non-null value therefore always means a challenge section with at least one row.
   */
  private Vector<Challenge>   challenges;


  private ListView getListView ()
  {
    return (ListView)findViewById (android.R.id.list);
  }

  /**
   * Returns the adapter installed at the end of onCreate, or null if the list view cannot be
   * found.
   */
  private TableView getPOIAdapter ()
  {
    TableView  result = null;

    ListView theListView = getListView ();
    if (theListView != null)
    {
      result = (TableView)theListView.getAdapter ();
    }

    return result;
  }

  /**
   * Asks the adapter to requery counts and rows, and does nothing while no adapter exists.
   */
  private void refreshList ()
  {
    TableView  theTableView = getPOIAdapter ();

    if (theTableView != null)
    {
      theTableView.notifyDataSetChanged ();
    }
  }

  private void refreshState ()
  {
  }

  /**
   * Adds a manual entry to the shown set, or to set 0 from the overall list, once
   * confirmTrackAction calls back. Nothing happens unless the callback reports alreadyConfirmed.
   */
  public void newManualTrigger (View view)
  {
    final int _trackIndex = trackIndex == 0xff ? 0 : trackIndex;

    TrackSetImporter.confirmTrackAction (false, _trackIndex, new TrackConfirmation.ConfirmationCallback ()
    {
        @Override public void onConfirmed (boolean alreadyConfirmed)
        {
          if (alreadyConfirmed)
          {
            int  index;

            if (Defines.useWaypoints)
            {
              index = Globals.getPOIs ().setManualWaypoint (_trackIndex);
            }
            else
            {
              index = Globals.getPOIs ().setManualTriggerOrPOI (_trackIndex);
            }

            // 0xffff means no entry was created, so the editable details screen opens only for a
            // real index.
            if (index != 0xffff)
            {
              Intent  intent = new Intent (POIListActivity.this, TriggerDetailsActivity.class);

              intent.putExtra ("poiIndex",  index);
              intent.putExtra ("editable",  true);
              startActivity (intent);
            }
          }
        }
      });
  }

  /**
   * Offered only for a single set. When dialog 5131 returns choice 0, every POI of the set is
   * removed and the now empty screen closes.
   */
  public void purgePOIs (View view)
  {
    if (trackIndex != 0xff)
    {
      Dialog.show (5131,  new Dialog.DialogResultListener ()
      {
        @Override public void onSelection (int result)
        {
          if (result == 0)
          {
            Globals.getPOIs ().deletePOIsForTrack (trackIndex);
            refreshList ();
            finish ();
          }
        }
      });
    }
  }

  /**
   * Asks the shared map activity to open this set. Skipped when no map instance exists or when the
   * overall list is shown.
   */
  public void showPOIsInMap (View theSender)
  {
    if (trackIndex != 0xff)
    {
      LapTimerTiledActivity  theMapView = LapTimerTiledActivity.getInstance ();

      if (theMapView != null)
      {
        theMapView.openTrack (trackIndex);
      }
    }
  }

  /**
   * Starts certification for the shown set, passing it under the same poiSetAndTrack key that this
   * activity reads.
   */
  public void certify (View button)
  {
    if (trackIndex != 0xff)
    {
      Intent  theActivity = new Intent (this, CertificationActivity.class);

      theActivity.putExtra ("poiSetAndTrack", trackIndex);
      startActivity (theActivity);
    }
  }

  public void resolveConflicts (View theSender)
  {
    if (trackIndex != 0xff)
    {
      // The callback can report a different track index after resolving. The screen then switches
      // to that set and reloads its rows.
      TrackSetImporter.resolveConflicts (trackIndex, POIListActivity.this, new TrackSetImporter.ConflictResolveListener ()
      {
        @Override public void onConflictResolved (int track)
        {
          if (track != trackIndex)
          {
            trackIndex = track;
            refreshList ();
          }

          refreshState ();
        }
      });
    }
  }

  @Override
  public void onResume ()
  {
    super.onResume ();

    String  theTitle;

    if (Defines.useWaypoints)
    {
      theTitle = StringUtils.LOCSTR (R.string.ls_Waypoints);
    }
    else
    {
      theTitle = StringUtils.LOCSTR (R.string.ls_POI_List);
    }

    // The title is the localized list name, followed by ': ' and the track name when a single set
    // is shown.
    if (trackIndex != 0xff)
    {
      theTitle += ": " + Globals.getLaps ().getTracknameFromTrack (trackIndex);
    }

    ActionBar  theActionBar = getSupportActionBar();

    if (theActionBar != null)
    {
      theActionBar.setTitle(theTitle);
    }

    // Shown only on the overall POI list, only when some set has conflicts, and only once thanks
    // to the static flag; dialog 8800 carries the app name.
    if (Defines.useWaypoints == false && trackIndex == 0xff && TrackSetConflicts.hasAnyConflicts () && hasShownConflictWarning == false)
    {
      hasShownConflictWarning = true;
      Dialog.show (8800,  Defines.appName);
    }

    refreshState ();
    // Reloading here lets the rows pick up changes made in screens opened from this list, such as
    // the details screen.
    refreshList ();
  }

  //===================================================================================================================
  // Action Button handling
  //===================================================================================================================

  @Override
  public boolean onOptionsItemSelected (MenuItem item)
  {
    boolean result = false;

    // Menu actions reuse the button handlers and pass a null view. The add item passes its action
    // view, which newManualTrigger does not read.
    switch (item.getItemId ())
    {
      case R.id.purgePOIs_view:
        purgePOIs (null);
        result = true;
        break;

      case R.id.certify_view:
        certify (null);
        result = true;
        break;

      case R.id.resolveConflict_view:
        resolveConflicts (null);
        result = true;
        break;

      case R.id.showPOIs_view:
        showPOIsInMap (null);
        result = true;
        break;

      case R.id.addtrigger_button:
        newManualTrigger (item.getActionView ());
        result = true;
        break;

      case android.R.id.home:
        result = super.onOptionsItemSelected (item);
        break;

      default:
        result = super.onOptionsItemSelected (item);
    }

    return result;
  }

  @Override
  public boolean onCreateOptionsMenu (Menu menu)
  {
    getMenuInflater ().inflate (R.menu.activity_poilist, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu (Menu menu)
  {
    boolean result = super.onPrepareOptionsMenu (menu);

    // in general, everything should be disabled when there are no POIs => ResetEditing
    boolean  resetEditing = trackIndex == 0xff || Globals.getPOIs ().getNumPOIsForTrack (trackIndex) == 0 || selectionMode;

    if (resetEditing == false)
    {
      menu.findItem (R.id.purgePOIs_view).setVisible (true);

      // Set 0 only gets the purge action; showing on the map, resolving conflicts and
      // certification are offered only for sets numbered 1 or higher.
      if (trackIndex != 0)
      {
        menu.findItem (R.id.showPOIs_view).setVisible (true);

        {
          MenuItem  theMenuItem = menu.findItem (R.id.resolveConflict_view);

          if (Defines.useWaypoints)
          {
            theMenuItem.setVisible (false);
          }
          else
          {
            // show the button if the user has to take action (conflict)
            theMenuItem.setVisible (TrackSetConflicts.hasConflictsInSet (trackIndex));
          }
        }

        {
          MenuItem  theMenuItem = menu.findItem (R.id.certify_view);

          // show Certification Button if certification has not been finished
          theMenuItem.setVisible (Globals.getLaps ().getCertificateForTrack (trackIndex) == 0);
        }
      }
      else
      {
        menu.findItem (R.id.showPOIs_view).setVisible (false);
        menu.findItem (R.id.resolveConflict_view).setVisible (false);
        menu.findItem (R.id.certify_view).setVisible (false);
      }

      resetEditing = false;
    }

    // Reached for the overall list, for an empty set or in selection mode; all four set actions
    // are hidden then.
    if (resetEditing)
    {
      menu.findItem (R.id.purgePOIs_view).setVisible (false);
      menu.findItem (R.id.showPOIs_view).setVisible (false);
      menu.findItem (R.id.resolveConflict_view).setVisible (false);
      menu.findItem (R.id.certify_view).setVisible (false);
    }

    return result;
  }

  @Override protected void onRestart ()
  {
    // Refreshes when the activity comes back from the stopped state; onResume refreshes once more
    // right after.
    super.onRestart ();

    refreshList ();
  }

  /**
   * Returns the chosen global POI index under selectedIndex with RESULT_OK. Used both for direct
   * picks and for forwarding a pick made in a nested list.
   */
  private void finishWithSelection (int index)
  {
    Intent  intent = new Intent();

    intent.putExtra ("selectedIndex", index);
    setResult (RESULT_OK, intent);

    finish ();
  }

  @Override
  public void onCreate (Bundle savedInstanceState)
  {
    super.onCreate (savedInstanceState);

    {
      // Without extras the fields keep their defaults, which give the overall, non-selecting list.
      Bundle  theExtras = getIntent ().getExtras ();

      if (theExtras != null)
      {
        trackIndex    = theExtras.getInt ("poiSetAndTrack", 0xff);
        selectionMode = theExtras.getBoolean ("poiSelectionMode",  false);

        if (trackIndex != 0xff && selectionMode == false)
        {
          // Challenges are loaded only for a single set outside selection mode. An empty result is
          // stored as null so that the adapter shows no challenge section.
          challenges = Challenges.getInstance ().challengesForLapIndex (trackIndex, this);

          if (challenges != null && challenges.size () == 0)
          {
            challenges = null;
          }
        }
      }
    }

    setContentView (R.layout.activity_poilist);

    {
      Toolbar theToolbar = (Toolbar)findViewById (R.id.toolbar);
      if (theToolbar != null)
      {
        setSupportActionBar(theToolbar);
      }
    }

    getSupportActionBar();

    // -----------------------------------------------------------------------------------------------------------------

    final ListView  theListView = (ListView)findViewById (android.R.id.list);

    // The adapter computes every count, title and cell on demand from trackIndex, challenges and
    // selectionMode, so changing these and reloading reshapes the list.
    TableView  theTableView = new TableView (this, theListView)
    {
      @Override public String getHeaderTitle ()
      {
        String  theHeaderTitleText = null;

        // No header is shown in selection mode.
        if (selectionMode == false)
        {
          if (trackIndex == 0xff)
          {
            // The overall header uses getNumPOIs, while the first section lists only the entries
            // of set 0.
            int  theRowCount = Globals.getPOIs ().getNumPOIs ();

            if (Defines.useWaypoints)
            {
              theHeaderTitleText = String.format (Locale.ENGLISH, StringUtils.getFormattedResource (R.string.ls_Overall_Waypoints___hu),
                                                  theRowCount);
            }
            else
            {
              theHeaderTitleText = String.format (Locale.ENGLISH, StringUtils.getFormattedResource (R.string.ls_Overall_POIs___Triggers___hu),
                                                  theRowCount);
            }
          }
          else
          {
            int  theRowCount = Globals.getPOIs ().getNumPOIsForTrack (trackIndex);

            if (Defines.useWaypoints)
            {
              theHeaderTitleText = String.format (Locale.ENGLISH, StringUtils.getFormattedResource (R.string.ls_Waypoints_in_Set___hu),
                                                  theRowCount);
            }
            else
            {
              // A non-null string names the tracks this set may conflict with and is added after
              // the count.
              String  theConflictString = TrackSetConflicts.conflictingTracks (trackIndex);

              if (theConflictString != null)
              {
                theHeaderTitleText = String.format (Locale.ENGLISH, StringUtils.getFormattedResource (R.string.ls_POIs___Triggers_in_Set___hu_Potential_conflicts____),
                                                    theRowCount, theConflictString);
              }
              else
              {
                theHeaderTitleText = String.format (Locale.ENGLISH, StringUtils.getFormattedResource (R.string.ls_POIs___Triggers_in_Set___hu),
                                                    theRowCount);
              }
            }
          }
        }

        return theHeaderTitleText;
      }

      @Override public int getSectionCount ()
      {
        // Two sections appear for the overall list (set 0 entries, then track sets) or for a set
        // with challenges (challenges, then its POIs). Otherwise there is a single section of
        // POIs.
        int result = 1;

        if (trackIndex == 0xff)
        {
          result = 2;
        }
        else if (challenges != null)
        {
          result = 2;
        }

        return result;
      }

      @Override public String getSectionTitle (int sectionIndex)
      {
        String  result = null;

        if (Defines.useWaypoints)
        {
          if (sectionIndex == 0)
          {
            if (trackIndex == 0xff)
            {
              result = StringUtils.LOCSTR (R.string.ls_My_Waypoints);
            }
            else
            {
              result = StringUtils.LOCSTR (R.string.ls_Waypoints_in_Set);
            }
          }
          else
          {
            result = StringUtils.LOCSTR (R.string.ls_Waypoint_Sets);
          }
        }
        else
        {
          if (sectionIndex == 0)
          {
            if (trackIndex == 0xff)
            {
              result = StringUtils.LOCSTR (R.string.ls_My_Points_of_Interest);
            }
            else if (challenges != null)
            {
              result = StringUtils.LOCSTR (R.string.ls_Challenges);
            }
            else
            {
              result = StringUtils.LOCSTR (R.string.ls_Points_of_Interest_in_Set);
            }
          }
          else
          {
            // With challenges, the second section holds the set's POIs; without them it can only
            // be the overall list's track sets.
            if (challenges != null)
            {
              result = StringUtils.LOCSTR (R.string.ls_Points_of_Interest_in_Set);
            }
            else
            {
              result = StringUtils.LOCSTR (R.string.ls_POI_Sets);
            }
          }
        }

        return result;
      }

      @Override public int getRowCount (int sectionIndex)
      {
        int  theRowCount = 0;

        if (trackIndex == 0xff)
        {
          if (sectionIndex == 0)
          {
            theRowCount = Globals.getPOIs ().getNumPOIsForTrack (0);
          }
          else
          {
            // Example: with 5 real tracks the second section has five rows, for tracks 1 to 5.
            theRowCount = Globals.getLaps ().getNumRealTracks ();
          }
        }
        else
        {
          if (sectionIndex == 0)
          {
            if (challenges != null)
            {
              theRowCount = challenges.size ();
            }
            else
            {
              theRowCount = Globals.getPOIs ().getNumPOIsForTrack (trackIndex);
            }
          }
          else
          {
            theRowCount = Globals.getPOIs ().getNumPOIsForTrack (trackIndex);
          }
        }

        return theRowCount;
      }

      @Override public View getRowView (IndexPath idx, View convertView)
      {
        View  theRowView = null;

        // There are three row kinds: challenge rows (section 0 with challenges), POI rows (section
        // 0 without challenges, or section 1 with them), and set rows (section 1 of the overall
        // list).
        if ((idx.getSection () == 0) && challenges != null)
        {
          String        trackName = null;
          String        yourName = null;

          Challenge  theChallenge = challenges.get (idx.getRow ());

          trackName = theChallenge.trackName;
          yourName  = theChallenge.ownerName;

          Drawable  theIcon;

          if (theChallenge.isPrivate)
          {
            theIcon = getResources ().getDrawable(R.drawable.poisetwithprivatchallenges);
          }
          else
          {
            theIcon = getResources().getDrawable(R.drawable.poisetwithchallenges);
          }

          // A recycled SubtitleCell is reconfigured in place; any other convertView is replaced by
          // a new cell.
          if (convertView instanceof SubtitleCell)
          {
            SubtitleCell  theCell = (SubtitleCell)convertView;

            theCell.configure (theIcon,
                               StringUtils.signedDurationString (theChallenge.lapTime, true, false, "") + ", " + trackName,
                               String.format (Locale.getDefault (), StringUtils.localizeAndFormat ("by %@"), yourName), true);

            theRowView   = theCell;
          }
          else
          {
            theRowView = SubtitleCell.create (POIListActivity.this,
                                              theIcon,
                                              StringUtils.signedDurationString (theChallenge.lapTime, true, false, "") + ", " + trackName,
                                              String.format (Locale.getDefault (), StringUtils.localizeAndFormat ("by %@"), yourName),
                                              true);
          }

          ButtonLabel  theButtonLabel;

          // Own challenges get a view button and others a load button, matching the two branches
          // of onRowSelected.
          if (Challenges.getInstance ().isOwnedByCurrentUser (theChallenge, POIListActivity.this))
          {
            theButtonLabel = new ButtonLabel (ButtonLabel.SmallButtonKind.SmallButtonView);
          }
          else
          {
            theButtonLabel = new ButtonLabel (ButtonLabel.SmallButtonKind.SmallButtonLoad);
          }

          ((SubtitleCell)theRowView).setDetailsDisclosure (theButtonLabel);
        }
        else if ((idx.getSection () == 0 && challenges == null) || (idx.getSection () == 1 && challenges != null))
        {
          int  theTrackIndex;
          int  poiIndex;

          if (trackIndex == 0xff)
          {
            theTrackIndex = 0;
          }
          else
          {
            theTrackIndex = trackIndex;
          }

          // Maps the row position within the set to the global POI index that the cell and later
          // actions use.
          poiIndex = Globals.getPOIs ().poiIndexFromTrackIndex (idx.getRow (), theTrackIndex);

          if (convertView instanceof TriggerListCell)
          {
            TriggerListCell  theCell = (TriggerListCell)convertView;

            // Cells are editable only outside selection mode.
            theCell.bind (theTrackIndex, poiIndex, selectionMode == false);
            theRowView = theCell;
          }
          else
          {
            theRowView = TriggerListCell.create (POIListActivity.this, theTrackIndex, poiIndex, selectionMode == false);
          }
        }
        else
        {
          // Set rows start at track 1, so row 0 shows track 1; 0xffff is passed in place of a POI
          // index.
          int  theTrackIndex = idx.getRow () + 1;

          if (convertView instanceof TriggerListCell)
          {
            TriggerListCell  theCell = (TriggerListCell)convertView;

            theCell.bind (theTrackIndex, 0xffff, selectionMode == false);
            theRowView   = theCell;
          }
          else
          {
            theRowView = TriggerListCell.create (POIListActivity.this, theTrackIndex, 0xffff, selectionMode == false);
          }
        }

        return theRowView;
      }

      @Override public void onRowDeleted(IndexPath idx)
      {
        if ((idx.getSection () == 0) && challenges != null)
        {
          // The challenge is deleted, the shared list refreshed and the local copy shrunk. When
          // the last one goes the field becomes null, so the challenge section disappears.
          Challenge  theChallenge = challenges.get (idx.getRow ());

          Challenges.getInstance ().deleteChallenge2 (theChallenge);
          Challenges.getInstance ().refreshChallenges (true, POIListActivity.this);

          challenges.remove (theChallenge);
          if (challenges.size () == 0)
          {
            challenges = null;
          }
          refresh ();
        }
        else if ((idx.getSection () == 0 && challenges == null) || (idx.getSection () == 1 && challenges != null))
        {
          int  theTrackIndex;

          if (trackIndex == 0xff)
          {
            theTrackIndex = 0;
          }
          else
          {
            theTrackIndex = trackIndex;
          }

          final int _trackIndex = theTrackIndex;

          // The POI is deleted only after confirmTrackAction reports alreadyConfirmed, and its
          // index is looked up from the row position inside the callback.
          TrackSetImporter.confirmTrackAction (false, theTrackIndex, new TrackConfirmation.ConfirmationCallback ()
            {
              @Override public void onConfirmed (boolean alreadyConfirmed)
              {
                if (alreadyConfirmed)
                {
                  int poiIndex = Globals.getPOIs ().poiIndexFromTrackIndex (idx.getRow (), _trackIndex);

                  if (poiIndex == Globals.getFixes ().getNavigationPOI ())
                  {
                    // navigation not possible any more
                    Globals.getFixes ().setNavigationPOI (0xffffL);
                  }

                  Globals.getPOIs ().deletePOI (poiIndex);
                  refresh ();
                }
              }
            });
        }
        else
        {
          // Deleting a set row removes its POIs. A track with recorded laps is kept and dialog
          // 5130 shows its name; otherwise the track itself is deleted as well.
          int  theTrackIndex = idx.getRow () + 1;

          Globals.getPOIs ().deletePOIsForTrack (theTrackIndex);

          if (Globals.getLaps ().getNumLapTimesFromTrack (theTrackIndex) > 0)
          {
            Dialog.show (5130,  Globals.getLaps ().getTracknameFromTrack (theTrackIndex));
          }
          else
          {
            Globals.getLaps ().deleteTrack (theTrackIndex);
          }

          refresh ();
        }

        refreshState ();
      }

      @Override public int getRowActions (IndexPath idx)
      {
        // flag 1: owned challenge or POI row, flag 2: any row outside the challenge section
        int  result = 1;

        // Example: an owned challenge row yields 1 and someone else's yields 0; a POI row yields 3
        // and a set row 2.
        if ((idx.getSection () == 0 && challenges != null))
        {
          Challenge  theChallenge = challenges.get (idx.getRow ());
          if (!Challenges.getInstance ().isOwnedByCurrentUser (theChallenge, POIListActivity.this))
          {
            result = 0;
          }
        }
        else
        {
          if (!((idx.getSection () == 0 && challenges == null) || (idx.getSection () == 1 && challenges != null))
              || (challenges == null && idx.getSection () == 1 && idx.getRow () == Globals.getLaps ().getNumRealTracks ()))
          {
            result = 0;
          }

          result |= 2;
        }

        return result;
      }

      @Override public String getRowSubtitle (IndexPath idx)
      {
        String  theRowTitleText;

        if ((idx.getSection () == 0 && challenges != null))
        {
          theRowTitleText = StringUtils.LOCSTR (R.string.ls_Challenge);
        }
        else if ((idx.getSection () == 0 && challenges == null) || (idx.getSection () == 1 && challenges != null))
        {
          int  theTrackIndex = (trackIndex == 0xff ? 0 : trackIndex);
          // The subtitle shows the global POI index, not the row number.
          int  poiIndex      = Globals.getPOIs ().poiIndexFromTrackIndex (idx.getRow (), theTrackIndex);

          theRowTitleText = String.format (Locale.ENGLISH, StringUtils.getFormattedResource (R.string.ls_POI_Details___hu), poiIndex);
        }
        else
        {
          int  theTrackIndex = idx.getRow () + 1;
          theRowTitleText = StringUtils.LOCSTR (R.string.ls_Points_of_Interest_in_Set)
                          + ": "
                          + Globals.getLaps ().getTracknameFromTrack (theTrackIndex);
        }

        return theRowTitleText;
      }

      @Override public void onRowSelected (IndexPath idx)
      {
        if (idx.getSection () == 0 && challenges != null)
        {
          final Challenge theChallenge = challenges.get (idx.getRow ());

          if (Challenges.getInstance ().isOwnedByCurrentUser (theChallenge, POIListActivity.this))
          {
            // For owned challenges, a dialog shows the rank (and, for public ones, the challenge
            // code) and offers to mail the challenge.
            final String  totalRank   = String.valueOf (theChallenge.rank);

            if (theChallenge.isPrivate)
            {
              // For a private challenge the mail is sent only when dialog 9687 returns 1.
              Dialog.show (9687, totalRank, Defines.appName, new Dialog.DialogResultListener ()
                {
                  @Override public void onSelection (int result)
                  {
                    if (result == 1)
                    {
                      ExportMailer.sendChallenge (theChallenge.trackId, theChallenge.challengeCode, POIListActivity.this, null);
                    }
                  }
                });
            }
            else
            {
              final String  challengeId = String.valueOf (theChallenge.challengeCode);

              // The public dialog sends the mail whatever the result.
              Dialog.show (9688, totalRank, challengeId,
                           Defines.appName, new Dialog.DialogResultListener ()
                {
                  @Override public void onSelection (int result)
                  {
                    ExportMailer.sendChallenge (theChallenge.trackId, theChallenge.challengeCode, POIListActivity.this, null);
                  }
                });
            }
          }
          else
          {
            // Challenges owned by others are loaded, and this screen closes once loading reports
            // back, whether canceled or not.
            Challenges.getInstance ().loadChallenge (theChallenge, new Challenges.ResultListener ()
              {
                @Override public void onResult (boolean canceled)
                {
                  POIListActivity.this.finish ();
                }
              });
          }
        }
        else if ((idx.getSection () == 0 && challenges == null) || (idx.getSection () == 1 && challenges != null))
        {
          int  theTrackIndex = 0;

          if (trackIndex != 0xff)
          {
            theTrackIndex = trackIndex;
          }

          int  poiIndex = Globals.getPOIs ().poiIndexFromTrackIndex (idx.getRow (), theTrackIndex);

          // In selection mode the pick ends this activity; otherwise the editable details screen
          // opens.
          if (selectionMode)
          {
            finishWithSelection (poiIndex);
          }
          else
          {
            // Display details screen now
            Intent  intent = new Intent (POIListActivity.this, TriggerDetailsActivity.class);

            intent.putExtra ("poiIndex",  poiIndex);
            intent.putExtra ("editable",  true);
            startActivity (intent);
          }
        }
        else
        {
          int  theTrackIndex = idx.getRow () + 1;

          // track == overall, show all trackIndexes that contain points
          if (theTrackIndex > Globals.getLaps ().getNumRealTracks ())
          {
            Dialog.showDebugAlert ("POIListActivity::didSelectRowAtIndexPath () incomplete");
          }
          else
          {
            // Sets without POIs ignore the tap. Otherwise a nested instance of this activity shows
            // that set with the same selection mode, started for a result with request 1 when
            // selecting.
            if (Globals.getPOIs ().getNumPOIsForTrack (theTrackIndex) > 0)
            {
              // open sub-activity for track index selection
              Intent  intent = new Intent (POIListActivity.this, POIListActivity.class);

              intent.putExtra ("poiSetAndTrack",    idx.getRow () + 1);
              intent.putExtra ("poiSelectionMode",  selectionMode);

              if (selectionMode)
              {
                startActivityForResult (intent, 1);
              }
              else
              {
                startActivity (intent);
              }
            }
          }
        }
      }
    };

    theListView.setAdapter (theTableView);
  }

  @Override
  public void onActivityResult (int requestCode, int resultCode, Intent intent)
  {
    super.onActivityResult (requestCode, resultCode, intent);

    // Request 1 comes only from the nested set list. In selection mode its pick is passed up to
    // this activity's caller, falling back to 0 if the extra is missing.
    if (requestCode == 1)
    {
      if (resultCode == RESULT_OK)
      {
        if (selectionMode)
        {
          int  index = intent.getIntExtra ("selectedIndex", 0);

          finishWithSelection (index);
        }
      }
    }
  }
}
