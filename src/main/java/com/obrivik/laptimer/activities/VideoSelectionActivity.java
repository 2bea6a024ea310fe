/*
 * Lists the video items of each source held by the shared media manager, one list section per
 * source, and either hands a chosen video's URL back to the caller or opens its details screen,
 * depending on selectMode. The anonymous TableView adapter reads the manager's videoSources on
 * every call instead of caching them, so sections and rows always follow the shared list. A
 * section can start with a summary help row and end with a wait row while its source is searching,
 * and every row handler converts its row index to an item index through helpRows, so they all have
 * to agree on that offset. onStart registers a source listener that adds or drops housekeeping
 * footer cells in footerCells and refreshes the list; onStop removes that listener again.
 */
package com.obrivik.laptimer.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.PermissionRequestingActivity;
import com.obrivik.gpslibrary.activities.TopLevelListActivity;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.media.AssetBrowserItem;
import com.obrivik.laptimer.views.cells.HousekeepingFooterCell;
import com.obrivik.laptimer.views.cells.LapListCell;
import com.obrivik.laptimer.views.cells.SectionHelpCell;
import com.obrivik.laptimer.views.cells.WaitCell;
import com.obrivik.tripmaster.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import unnamed.AssetBrowserSource;
import unnamed.IndexPath;
import unnamed.LapTimerMediaManager;
import unnamed.MultiCamFile;
import unnamed.MultiCamMaster;
import unnamed.TableView;
import unnamed.UrlUtils2;

public class VideoSelectionActivity extends TopLevelListActivity {
    /**
     * When true, tapping an item returns its URL with RESULT_OK and finishes, and only the row
     * whose URL equals selectedUrl shows the accept mark; when false, tapping opens
     * VideoDetailsActivity and every item row shows the disclosure.
     */
    protected boolean selectMode = true;
    /**
     * Maps a source's description string to its housekeeping footer view; the source listener
     * fills and empties it and getSectionFooterView reads it, so two sources with the same
     * description would share one entry.
     */
    Map footerCells = new HashMap(3);
    /**
     * Created anew in onStart and removed from the manager in onStop, so updates only arrive while
     * the activity is started.
     */
    private LapTimerMediaManager.VideoSourceListener sourceListener;
    /**
     * Resolved form of the "url" extra, compared with item.url to mark the current selection; it
     * stays null when the intent has no extras.
     */
    private String selectedUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Resolving here lets getRowView compare it with item.url directly, without converting
            // each row's URL.
            selectedUrl = UrlUtils2.resolveLocalUrl(bundle.getString("url"));
        }

        setContentView(R.layout.activity_videolist);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar();

        ListView listView = (ListView) findViewById(android.R.id.list);
        TableView adapter = new TableView(this, findListView()) {

            @Override
            public int getSectionCount() {
                // Counted live on each call, so section indexes shift whenever the manager's
                // source list changes.
                return LapTimerMediaManager.getInstance(VideoSelectionActivity.this).videoSources.size();
            }

            @Override
            public String getSectionTitle(int section) {
                AssetBrowserSource source = (AssetBrowserSource) LapTimerMediaManager.getInstance(VideoSelectionActivity.this).videoSources.get(section);
                return source.getName();
            }

            @Override
            public View getSectionFooterView(int section) {
                View help = null;

                AssetBrowserSource source = (AssetBrowserSource) LapTimerMediaManager.getInstance(VideoSelectionActivity.this).videoSources.get(section);
                // A cached footer is shown only while the source also supports housekeeping;
                // otherwise null is returned and the section has no footer.
                help = (View) footerCells.get(source.getDescription());
                if (help != null)
                    if (!(((AssetBrowserSource) LapTimerMediaManager.getInstance(VideoSelectionActivity.this).videoSources.get(section)).supportsHousekeeping())) {
                        help = null;
                    }
                return help;
            }

            @Override
            public int getRowCount(int section) {
                AssetBrowserSource source = (AssetBrowserSource) LapTimerMediaManager.getInstance(VideoSelectionActivity.this).videoSources.get(section);

                // Example: a searching source with a summary and 4 items gives 4 + 1 + 1 = 6 rows,
                // with row 0 the help cell, rows 1 to 4 the items and row 5 the wait cell.
                int n = source.items.size();
                String help = source.getSummary(VideoSelectionActivity.this);
                if (help != null) {
                    n++;
                } else {
                    // Row 0 is expected to hold the summary whenever videos exist.
                    if (n > 0)
                        Log.e("ERROR", "source needs to provide a help text in case videos exist");
                }
                AssetBrowserSource.BrowserSourceStatus status = source.getStatus();
                // A source that is still searching gets one extra trailing row, which getRowView
                // fills with a WaitCell.
                if (status == AssetBrowserSource.BrowserSourceStatus.BrowserSourceStatusSearching)
                    n++;

                return n;
            }

            @Override
            public View getRowView(IndexPath indexPath, View reusableView) {

                AssetBrowserSource source = (AssetBrowserSource) LapTimerMediaManager.getInstance(VideoSelectionActivity.this).videoSources.get(indexPath.getSection());

                // Row 0 is the summary help cell when there is a summary. The recycled view is
                // reused only if it already is a SectionHelpCell.
                if (indexPath.getRow() == 0) {
                    // If there is no summary, row 0 falls through to the item mapping below, where
                    // helpRows is 0 and row 0 becomes the first item.
                    String help = source.getSummary(VideoSelectionActivity.this);
                    if (help != null) {
                        int resId = source.getIconResId();

                        if (reusableView instanceof SectionHelpCell) {
                            SectionHelpCell cell = (SectionHelpCell) reusableView;
                            cell.configure(resId, help);
                            return cell;
                        } else {
                            return SectionHelpCell.create(VideoSelectionActivity.this, resId, help);
                        }
                    }
                }

                // Rows after the help row map to items. Any later row is the wait cell shown
                // while searching.
                int itemRow = indexPath.getRow() - helpRows(source);
                // Any itemRow at or past the item count is the trailing searching row.
                if (itemRow < source.items.size()) {
                    AssetBrowserItem item = (AssetBrowserItem) source.items.get(itemRow);
                    // Both the label and the date come from the item's start time; the duration is
                    // only used for the key text below.
                    String label = StringUtils.timeStringFromSeconds(item.startSeconds, false, false);
                    String date = StringUtils.dateStringLocalized(item.startSeconds, false, false);
                    String subLabel;
                    // A size of zero or less leaves the sub label empty instead of showing a size
                    // text.
                    if (item.sizeBytes > 0) {
                        String sizeLabel = item.getSizeText(VideoSelectionActivity.this);
                        subLabel = sizeLabel;
                    } else {
                        subLabel = "";
                    }

                    // LapListCell layout option flags
                    int options = 0;

                    // These bits only combine when experimental support is off; for example,
                    // overlay status 2 on an item used by a lap gives 0x800 | 0x20 = 0x820, while
                    // a local file used by no lap gets 0x2000 instead of 0x20.
                    if (!Defines.supportsExperimental) {
                        if (item.getOverlayStatus() == 1)
                            options |= 0x1000;

                        if (item.getOverlayStatus() == 2)
                            options |= 0x800;

                        Boolean usedByAnyLap = item.isUsedByAnyLap();
                        if (usedByAnyLap) {
                            options |= 0x20;
                        } else {
                            if (item.isLocalFile() && !usedByAnyLap) {
                                options |= 0x2000;
                            }
                        }
                    }

                    LapListCell cell = null;
                    // The duration is turned into hundredths of a second before formatting; for
                    // example, 83.456 s rounds to 8346 ticks.
                    String key = StringUtils.ticksString(Math.round(item.durationSeconds * 100.0), true);
                    // A recycled LapListCell is rebound in place; any other recycled view, such as
                    // a help or wait cell, is ignored and a new cell is created.
                    if (reusableView != null && reusableView instanceof LapListCell) {
                        cell = (LapListCell) reusableView;
                        cell.bind(key, subLabel, label, date, options, 0, 0);
                    } else {
                        cell = LapListCell.create(VideoSelectionActivity.this, key, subLabel, label, date, options, 0, 0);
                    }

                    ImageView image = (ImageView) cell.findViewById(R.id.imageView);
                    // Requests still pending for this ImageView, which may come from the item a
                    // recycled cell showed before, are cancelled before the new thumbnail is
                    // requested.
                    LapTimerMediaManager.getInstance(VideoSelectionActivity.this).cancelThumbnailRequests(image);

                    String prevUrl = item.url;
                    // With snapshot support, a local item in a MultiCamFile source gets its
                    // thumbnail URL built from its own URL and the source's label instead of using
                    // item.url as it is.
                    if (Defines.supportsSnapshots && UrlUtils2.isLocalUrl(prevUrl) && source instanceof MultiCamFile) {
                        prevUrl = ((MultiCamFile) source).label;
                        prevUrl = UrlUtils2.buildLocalUrl(item.url, prevUrl);
                    }

                    image.setVisibility(View.VISIBLE);
                    // getDimension returns pixels, so a standard high cell height of 80.0 px gives
                    // a 79 px thumbnail.
                    int sizePx = (int) (getResources().getDimension(R.dimen.CellHighStandardHeight) - 1.0);
                    LapTimerMediaManager.getInstance(VideoSelectionActivity.this).generateThumbnail(image, sizePx, prevUrl, VideoSelectionActivity.this);

                    if (selectMode) {
                        // item.url is the receiver, so a null selectedUrl simply marks no row.
                        if (item.url.equals(selectedUrl)) {
                            cell.setDetailsDisclosureVisible(true);
                            cell.setDetailsDisclosure(R.drawable.navigation_accept);
                        } else {
                            cell.setDetailsDisclosureVisible(false);
                        }
                    } else {
                        cell.setDetailsDisclosureVisible(true);
                    }
                    return cell;
                } else {
                    WaitCell cell = null;

                    // A recycled WaitCell is reset through initialize before reuse rather than
                    // created again.
                    if (reusableView != null && reusableView instanceof WaitCell) {
                        cell = (WaitCell) reusableView;
                        cell.initialize();
                    } else {
                        cell = WaitCell.create(VideoSelectionActivity.this);
                    }
                    return cell;
                }
            }

            @Override
            public void onRowSelected(IndexPath indexPath) {
                AssetBrowserSource source = (AssetBrowserSource) LapTimerMediaManager.getInstance(VideoSelectionActivity.this).videoSources.get(indexPath.getSection());
                // The help row gives a negative itemRow and the wait row gives one past the items,
                // so both fall outside the check and taps on them do nothing.
                int itemRow = indexPath.getRow() - helpRows(source);
                if (itemRow >= 0 && itemRow < source.items.size()) {
                    AssetBrowserItem item = (AssetBrowserItem) source.items.get(itemRow);
                    if (selectMode) {
                        Intent intent = new Intent();
                        // The caller receives the normalized URL, which is the same form the
                        // housekeeping code checks against lap usage, together with the item's
                        // overlay status.
                        intent.putExtra("selectedUrl", UrlUtils2.normalizeUrl(item.url));
                        intent.putExtra("overlayType", item.overlayStatus);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Intent intent = new Intent(VideoSelectionActivity.this, VideoDetailsActivity.class);
                        // The whole item goes into the Intent, which this putExtra overload only
                        // accepts for Parcelable or Serializable values.
                        intent.putExtra("browserItem", item);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public int getRowActions(IndexPath indexPath) {
                // Help rows, wait rows and out-of-range sections report 0; local files report 3
                // and other items 2.
                int rowActions = 0;
                int sectionIndex = indexPath.getSection();
                Vector sources = LapTimerMediaManager.getInstance(VideoSelectionActivity.this).videoSources;
                // The section is bounds-checked because the manager's list can change between
                // layout and this query.
                if (sectionIndex >= 0 && sectionIndex < sources.size()) {
                    AssetBrowserSource source = (AssetBrowserSource) sources.get(sectionIndex);
                    int itemRow = indexPath.getRow() - helpRows(source);
                    if (itemRow >= 0 && itemRow < source.items.size()) {
                        AssetBrowserItem item = (AssetBrowserItem) source.items.get(itemRow);
                        if (item.isLocalFile()) {
                            rowActions = 3;
                        } else {
                            rowActions = 2;
                        }
                    }
                }
                return rowActions;
            }

            @Override
            public void onRowDeleted(final IndexPath indexPath) {
                // Nothing happens unless checkNotLapping returns true; the row is converted with
                // the same help-row offset as getRowView.
                if (VideoSelectionActivity.checkNotLapping()) {

                    final AssetBrowserSource source = (AssetBrowserSource) LapTimerMediaManager.getInstance(VideoSelectionActivity.this).videoSources.get(indexPath.getSection());
                    final AssetBrowserItem item = (AssetBrowserItem) source.items.get(indexPath.getRow() - helpRows(source));

                    // The confirmation dialog shows the item's size text, and only selection index
                    // 1 goes on to delete.
                    Dialog.show(9280, item.getSizeText(VideoSelectionActivity.this), new Dialog.DialogResultListener() {
                        @Override
                        public void onSelection(int selectionIndex) {
                            if (selectionIndex == 1) {
                                item.deleteFile(new AssetBrowserItem.DeleteResultListener() {
                                    @Override
                                    public void onDeleted(AssetBrowserItem item, boolean success) {

                                        // The item leaves the source and the table refreshes only
                                        // after a successful deletion; on failure the row stays as
                                        // it was.
                                        if (success) {
                                            // removeItems takes a set, so the single item is
                                            // wrapped in one.
                                            Set items = new HashSet();
                                            items.add(item);
                                            source.removeItems(items);
                                            refresh();
                                        }
                                    }
                                }, VideoSelectionActivity.this);
                            }
                        }
                    });
                }
            }
        };

        listView.setAdapter(adapter);

        // Only a newly granted storage permission makes the manager rescan its sources and the
        // list redraw; other results leave both as they are.
        PermissionRequestingActivity.PermissionResultListener res = new PermissionRequestingActivity.PermissionResultListener() {
            @Override
            public void onPermissionResult(PermissionRequestingActivity.PermissionResult result) {
                if (result == PermissionRequestingActivity.PermissionResult.GrantedNewly) {
                    LapTimerMediaManager.getInstance(VideoSelectionActivity.this).refreshVideoSources(getApplicationContext());
                    refreshList();
                }
            }
        };
        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, res);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Created on every start and removed again in onStop.
        sourceListener = new LapTimerMediaManager.VideoSourceListener() {
            @Override
            public void onSourceUpdated(AssetBrowserSource source) {
                if (Tracing.isClassEnabled(9))
                    Tracing.TRACE(9, 0, "call to VideoListController::assetBrowserSourceItemsDidChange (source: '" + source.getDescription() + "')");

                // Footer bookkeeping runs only with experimental support off and for sources that
                // support housekeeping: a non-empty source gets a footer once, and an empty source
                // loses it.
                if (!Defines.supportsExperimental) {
                    if (source.supportsHousekeeping()) {

                        if (source.items.size() > 0) {
                            if (footerCells.get(source.getDescription()) == null) {
                                int sourceIndex;
                                // The source's position is found by identity and captured for the
                                // footer's click handler, which later looks the source up by that
                                // index, so it assumes the source keeps its position in
                                // videoSources.
                                for (sourceIndex = 0; sourceIndex < LapTimerMediaManager.getInstance(VideoSelectionActivity.this).videoSources.size(); sourceIndex++) {
                                    if (LapTimerMediaManager.getInstance(VideoSelectionActivity.this).videoSources.get(sourceIndex) == source)
                                        break;
                                }
                                if (sourceIndex == LapTimerMediaManager.getInstance(VideoSelectionActivity.this).videoSources.size()) {
                                    Log.e("ERROR", "inconsistency in asset sources");
                                }

                                final int finalSourceIndex = sourceIndex;
                                footerCells.put(source.getDescription(), HousekeepingFooterCell.create(VideoSelectionActivity.this, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AssetBrowserSource source = (AssetBrowserSource) LapTimerMediaManager.getInstance(VideoSelectionActivity.this).videoSources.get(finalSourceIndex);
                                        // Clicking collects the local files that no lap uses and
                                        // sums their sizes; for example, three local 100 MB files
                                        // with one used by a lap give 2 items and 200 MB in the
                                        // dialog.
                                        final Set items = new HashSet(source.items.size());
                                        final AssetBrowserSource finalSource = source;
                                        long fileSize = 0;
                                        for (AssetBrowserItem item : (Vector<AssetBrowserItem>) finalSource.items) {

                                            if (item.isLocalFile()) {
                                                String normalizedUrl = UrlUtils2.normalizeUrl(item.url);

                                                // The URL is normalized before the lap check, the
                                                // same form that the selection result returns.
                                                if (!Globals.getLaps().urlUsedForAnyLap(normalizedUrl)) {
                                                    items.add(item);
                                                    fileSize += item.sizeBytes;
                                                }
                                            }
                                        }

                                        if (items.size() > 0) {
                                            final String count = String.valueOf(items.size());
                                            final String size = Units.BytesNumberToString(fileSize);
                                            // The dialog shows the count and total size, and only
                                            // index 1 confirms the deletion.
                                            Dialog.show(9290, count, size, new Dialog.DialogResultListener() {
                                                @Override
                                                public void onSelection(int index) {
                                                    if (index == 1) {
                                                        Iterator it = items.iterator();
                                                        while (it.hasNext()) {
                                                            AssetBrowserItem item = (AssetBrowserItem) it.next();
                                                            // Each file is deleted without a result listener,
                                                            // and all collected items are removed from the
                                                            // source right after the loop, whatever each
                                                            // deletion's outcome.
                                                            item.deleteFile(null, VideoSelectionActivity.this);
                                                        }
                                                        finalSource.removeItems(items);
                                                        refreshList();
                                                    }
                                                }
                                            });
                                        } else {
                                            // This dialog is shown when there are no unused local
                                            // files to delete.
                                            Dialog.show(9291);
                                        }
                                    }
                                }));
                            }
                        } else {
                            // The footer is dropped once the source has no items, so it reappears
                            // only when items return.
                            if (footerCells.get(source.getDescription()) != null) {
                                footerCells.remove(source.getDescription());
                            }
                        }
                    }
                }
                if (Tracing.isClassEnabled(9))
                    Tracing.TRACE(9, 4, "full reloaded of all sections");
                // Each update redraws all sections, whichever branch ran above.
                refreshList();

                if (Tracing.isClassEnabled(9))
                    Tracing.TRACE(9, 1, "VideoListController::assetBrowserSourceItemsDidChange () returns");
            }

        };

        // The listener is registered first, so updates triggered by updateVideoList reach this
        // activity.
        LapTimerMediaManager.getInstance(this).addListener(sourceListener);
        LapTimerMediaManager.getInstance(this).updateVideoList(this);
        // This connection mode is pushed on start and popped in onStop.
        if (Defines.supportsSnapshots)
            MultiCamMaster.getInstance(VideoSelectionActivity.this).pushConnectionMode(MultiCamMaster.ConnectionMode.SatellitesConnectionTryToConnect, this);
        refreshList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // This pop pairs with the push in onStart and is guarded by the same flag, so the pushes
        // and pops stay balanced.
        if (Defines.supportsSnapshots)
            MultiCamMaster.getInstance(VideoSelectionActivity.this).popConnectionMode(MultiCamMaster.ConnectionMode.SatellitesConnectionDeferredCloseAll, this);
        LapTimerMediaManager.getInstance(this).removeListener(sourceListener);
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The thumbnail cache is cleared on every pause, and thumbnails are generated again as
        // rows are bound.
        LapTimerMediaManager.getInstance(this).clearThumbnailCache();
    }

    private int helpRows(AssetBrowserSource source) {
        // One row when the source has a summary and none otherwise; every row-to-item conversion
        // subtracts this value.
        return source.getSummary(this) != null ? 1 : 0;
    }

    private TableView getListAdapter() {
        ListView listView = findListView();
        // Returns null before a list view exists; the cast assumes the adapter installed in
        // onCreate is a TableView.
        return listView != null ? (TableView) listView.getAdapter() : null;
    }

    private ListView findListView() {
        return  (ListView) findViewById(android.R.id.list);
    }

    protected void refreshList() {
        TableView adapter = getListAdapter();
        // Before the adapter is installed this does nothing, so early source updates are harmless.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

}
