/*
 * Shows the properties of one video item and its links to recorded laps in a table of one or two
 * sections, and offers actions on it: play, download, delete, move to another file-sharing source,
 * share, relink to a different file, and change its overlay type, PiP name and per-lap sync
 * points. onCreate builds the item from the intent extras, starts an availability check and
 * installs an anonymous table adapter whose rows read the item directly. Actions that change data
 * end in refreshList so the adapter redraws. Subactivities are started with request codes that
 * onActivityResult dispatches back, and a relink result that arrives while the activity is not the
 * task root is parked in pendingUrl until onResume. The section footer with play and export
 * buttons is rebuilt by updateFooter only once the video is known to be available.
 */
package com.obrivik.laptimer.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.BackgroundLayerActivity;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.selection.OverlaySelectionActivity;
import com.obrivik.laptimer.activities.selection.StringArraySelectionActivity;
import com.obrivik.laptimer.media.AssetBrowserItem;
import com.obrivik.laptimer.model.VideoFileProvider;
import com.obrivik.laptimer.views.HeightFittingImageView;
import com.obrivik.laptimer.views.TableButtonGroup;
import com.obrivik.laptimer.views.cells.LabeledCell;
import com.obrivik.laptimer.views.cells.LabeledImageCell;
import com.obrivik.laptimer.views.cells.LabeledValueCell;
import com.obrivik.laptimer.views.dashboard.LogoDashboardItem;
import com.obrivik.tripmaster.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import unnamed.ActivityView;
import unnamed.AddOnsManager;
import unnamed.AssetBrowserSource;
import unnamed.DrawingUtils;
import unnamed.FileSharingBrowserSource;
import unnamed.IndexPath;
import unnamed.InputDialogFragment;
import unnamed.LapTimerMediaManager;
import unnamed.TableView;
import unnamed.UrlUtils2;

/**
 * Holds all of its state in the four fields below; the table adapter built in onCreate is an
 * anonymous inner class that reads browserItem and footerGroup from here each time a row or footer
 * is drawn.
 */
public class VideoDetailsActivity extends BackgroundLayerActivity {
    /**
     * Becomes true only when checkVideoAvailability reports the URL as reachable; nothing in this
     * class sets it back to false. It gates whether updateFooter builds any footer.
     */
    private boolean videoAvailable = false;
    /**
     * The video whose details are shown; taken from the "browserItem" parcel or loaded from the
     * "url" extra in onCreate, and read by nearly every method and row.
     */
    private AssetBrowserItem browserItem;
    /**
     * Footer view for section 0; null means no footer is shown. Rebuilt from scratch by
     * updateFooter, so it must be followed by refreshList for the table to pick up the change.
     */
    private TableButtonGroup footerGroup;
    /**
     * New video URL picked for relinking while the activity was not the task root; consumed and
     * cleared in onResume.
     */
    private String pendingUrl;

    /**
     * Looks up the standard list id in the inflated layout, so it only finds the list after
     * setContentView has run.
     */
    private ListView getListView(){
        return (ListView)findViewById(android.R.id.list);
    }
    /**
     * Returns null when the list or its adapter is not present yet, which lets refreshList be
     * called from early callbacks without failing.
     */
    private TableView getDetailsAdapter(){
        final ListView list = getListView();
        if (list == null){
            return null;
        } else {
            return (TableView)list.getAdapter();
        }
    }
    /**
     * Asks the adapter to redraw all rows and footers; does nothing when the adapter is not
     * installed yet, for example if a load callback fires before onCreate has reached setAdapter.
     */
    private void refreshList(){
        final TableView adapter = getDetailsAdapter();
        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    // Returns 65535 when no lap is linked to the video
    private int getFirstLapIndex(){
        // Takes the first entry of the laps array linked to the item URL as returned by the lap
        // store; an empty or null result, or a null item, falls through to the sentinel.
        if (browserItem != null){
            final int[] laps = Globals.getLaps().getLapsForURL(browserItem.url);
            if (laps != null && laps.length > 0){
                return laps[0];
            }
        }
        return 65535;
    }

    /**
     * Rebuilds the play/export footer for section 0 from the current state; callers refresh the
     * list afterwards so the table shows the new footer.
     */
    private void updateFooter(){
        // Cleared first so that when any condition below fails the footer disappears instead of
        // keeping an older one.
        footerGroup = null;
        if (videoAvailable) {
            final int minLapIndex = getFirstLapIndex();
            // Only a video linked to at least one lap gets a footer; 65535 is the value
            // getFirstLapIndex returns when none is linked.
            if (minLapIndex != 65535) {
                final out_int typeCode = new out_int(0);
                // Queries the video fields of the first linked lap; typeCode is an out parameter
                // filled by the call and checked on the next line.
                final String urlExported = Globals.getLaps().getVideoFields(minLapIndex, null, typeCode);
                // All three must hold: the lap has a video URL, its type code is 2, and the item
                // is the raw video for that lap; otherwise footerGroup stays null.
                if (urlExported != null && typeCode.value == 2 && browserItem.isRawVideo(minLapIndex)) {
                    footerGroup = (TableButtonGroup) LayoutInflater.from(this).inflate(R.layout.sectionfooter_lapdetailvideo, null);
                    ((LinearLayout)footerGroup.findViewById(R.id.playButton)).setVisibility(View.VISIBLE);
                    final LinearLayout exportButton = (LinearLayout)footerGroup.findViewById(R.id.exportButton);
                    // The export button is only offered when the add-on product checked here is
                    // available; playVideo makes the same check to choose between session playback
                    // and plain playback.
                    if (AddOnsManager.isProductAvailable(Defines.temperatureAlertThreshold)){
                        exportButton.setVisibility(View.VISIBLE);
                    } else {
                        exportButton.setVisibility(View.GONE);
                    }
                    ((LinearLayout)footerGroup.findViewById(R.id.revertButton)).setVisibility(View.GONE);
                    // Called after the visibility changes so the button group lays out only the
                    // buttons left visible.
                    footerGroup.adjustLayout();
                }
            }
        }
    }

    /**
     * Hides the banner by returning 0 for the isProductTwentyTwo build and uses the base class
     * banner otherwise.
     */
    @Override
    public int getBannerResId() {
        if (Defines.isProductTwentyTwo){
            return 0;
        }
        return super.getBannerResId();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Handles a relink picked while the activity was not the task root, then clears it so a
        // later resume does not run it again.
        if (pendingUrl != null){
            openVideoUrl(pendingUrl);
            pendingUrl = null;
        }
        // Footer, rows and menu are all recomputed on every resume, so changes made in
        // subactivities (sync, export, overlay type) show up without extra bookkeeping.
        updateFooter();
        refreshList();
        invalidateOptionsMenu();
    }

    /**
     * Loads the newly chosen video and, after confirmation, moves all lap links from the current
     * URL to it, then closes the activity once the user dismisses the result dialog.
     */
    private void openVideoUrl(final String url){
        ActivityView.show("Please wait");
        AssetBrowserItem.loadFromUrl(url, new AssetBrowserItem.AssetLoadListener() {
            @Override
            public void onLoaded(AssetBrowserItem item) {
                ActivityView.hide();
                final String newUrl  = item.url;
                // A chosen video that is already downloaded only gets an information dialog and no
                // relink is done.
                if (UrlUtils2.isDownloaded(newUrl, VideoDetailsActivity.this)){
                    Dialog.show(9319);
                } else {
                    final String currentUrl = browserItem.url;
                    final String newName = UrlUtils2.getFileName(newUrl);
                    final String currentName = UrlUtils2.getFileName(currentUrl);
                    // The confirmation dialog receives the file names of the current and the new
                    // video; only selection 1 goes on to relink.
                    Dialog.show(9312, currentName, newName, new Dialog.DialogResultListener() {
                        @Override
                        public void onSelection(int result) {
                            if (result == 1){
                                // Both URLs are normalized before being handed to the lap store,
                                // as changeOverlayType also does, so the stored links are matched
                                // in the same form.
                                final String oldUrlCopy = UrlUtils2.normalizeUrl(currentUrl);
                                final String newUrlCopy = UrlUtils2.normalizeUrl(newUrl);
                                // The count of laps whose video link was moved is shown in the
                                // next dialog, and closing that dialog finishes this activity
                                // because its item now points to the old URL.
                                final int movedVideosCount = Globals.getLaps().movedVideo(oldUrlCopy, newUrlCopy);
                                Dialog.show(9313, String.valueOf(movedVideosCount), newName, new Dialog.DialogResultListener() {
                                    @Override
                                    public void onSelection(int result) {
                                        VideoDetailsActivity.this.finish();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }, this);
    }

    /**
     * Dispatches results by request code: 1 relink selection, 2 overlay type, 8 move target, 3
     * sync and 7 overlay export; results other than RESULT_OK are ignored for each code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    //
                    // Video selected for relinking. Handle it now or once the activity is resumed
                    //
                    final String newUrl = data.getStringExtra("selectedUrl");
                    // When not the task root the URL is kept in pendingUrl, and onResume opens it
                    // after the activity is back in front.
                    if (isTaskRoot()){
                        openVideoUrl(newUrl);
                    } else {
                        pendingUrl = newUrl;
                    }
                }
                break;
            // The selected index from OverlaySelectionActivity is applied as the new overlay type
            // for this video URL; the list redraws on the following onResume.
            case 2:
                if (resultCode == RESULT_OK) {
                    changeOverlayType(data.getIntExtra("selectedIndex", 0));
                }
                break;

            case 8:
                if (resultCode == RESULT_OK) {
                    // The index chosen in the selection list is mapped back by rebuilding the
                    // target list; this relies on findMoveTargets returning the sources in the
                    // same order as when showMoveTargets built the names array.
                    final FileSharingBrowserSource target = findMoveTargets().get(data.getIntExtra("selectedIndex", 0));
                    confirmMoveTo(target);
                }
                break;
            // Sync (3) and overlay export (7) only need the rows redrawn, since their data is read
            // from the item and lap store on each draw.
            case 3:
            case 7:
                if (resultCode == RESULT_OK){
                    refreshList();
                }
                break;
        }
    }

    /**
     * Opens VideoSelectionActivity with request code 1; the chosen URL comes back as the
     * "selectedUrl" extra. The sender is unused, so callers pass null or a menu action view.
     */
    public void relinkVideo(View sender){
        final Intent select = new Intent(this, VideoSelectionActivity.class);
        startActivityForResult(select, 1);
    }
    /**
     * Deletes the file of the item and closes the details screen right away, without waiting for
     * any result of the deletion.
     */
    public void deleteVideo(View sender){
        browserItem.deleteFile(null, this);
        finish();
    }
    /**
     * Asks for confirmation with the file name and the target source name, then moves the item to
     * the target path; success closes the activity, failure shows an error dialog.
     */
    private void confirmMoveTo(final FileSharingBrowserSource target){
        final String text     = UrlUtils2.getFileName(browserItem.url);
        final String location = target.getName();
        Dialog.show(9079, text, location, new Dialog.DialogResultListener() {
            @Override
            public void onSelection(int result) {
                // This dialog confirms with selection 0, unlike the relink and overlay dialogs in
                // this class which act on selection 1.
                if (result == 0) {
                    browserItem.moveTo(target.getPath(), new AssetBrowserItem.MoveResultListener() {
                        @Override
                        public void onMoved(AssetBrowserItem item, boolean success) {
                            // After a successful move this item no longer belongs to its old
                            // source, so the activity is closed rather than refreshed.
                            if (success) {
                                finish();
                            } else {
                                Dialog.show(9315);
                            }
                        }
                    }, VideoDetailsActivity.this);
                }
            }
        });
    }
    /**
     * Lets the user choose where to move the video: with several file-sharing targets a string
     * selection activity is shown, with a single one the confirmation is asked directly.
     */
    private void showMoveTargets(View sender) {
        final Vector<FileSharingBrowserSource> targets = findMoveTargets();
        // For example with three sources other than the item's own, the names are passed in vector
        // order and the index returned under request code 8 is looked up in a freshly built list.
        if (targets.size() > 1) {
            final Intent selection = new Intent(this, StringArraySelectionActivity.class);
            final String[] targetNames = new String[targets.size()];
            for (int i = 0; i < targets.size(); ++i) {
                targetNames[i] = targets.get(i).getName();
            }
            if (Tracing.isClassEnabled(33)){
                Tracing.TRACEW(33, Log.INFO, "showing list of targets: " + Arrays.toString(targetNames));
            }
            // The selection activity reads its entries from "stringArray" and its heading from
            // "title".
            selection.putExtra("stringArray", targetNames);
            selection.putExtra("title", "Move Target");
            startActivityForResult(selection, 8);
        } else {
            // The single remaining target is used without asking the user to pick it.
            confirmMoveTo(targets.get(0));
        }
    }

    /**
     * Shows the up arrow in the toolbar when an action bar exists; selecting it reaches the
     * android.R.id.home branch of onOptionsItemSelected.
     */
    public void enableActionBarBackButton() {
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Handles the download menu action in two ways depending on the URL: a URL with a local suffix
     * goes through camera discovery, any other URL needs free room and then starts a plain
     * download.
     */
    private void downloadVideo(View sender) {
        // For this case the local path taken from the URL is handed to the camera discovery, and
        // the activity closes once it reports success.
        if (UrlUtils2.hasLocalSuffix(browserItem.url)){
            LapTimerMediaManager.getInstance(this).discoverCamAndDownload(UrlUtils2.getLocalPath(browserItem.url), new LapTimerMediaManager.CompletionHandler() {
                @Override
                public void onCompleted(boolean success) {
                    if (success){
                        VideoDetailsActivity.this.finish();
                    }
                }
            }, this);
        } else {
            // Stops with a dialog that shows the size of the item when there is not enough room to
            // store it.
            if (! browserItem.hasRoomToMove()){
                final String requiredSpace = browserItem.getSizeText(this);
                Dialog.show(9631, requiredSpace);
                return;
            }
            // A download is started only for URLs that UrlUtils2.isDownloaded does not accept.
            // Already downloaded non-discovery URLs do nothing here.
            if (! UrlUtils2.isDownloaded(browserItem.url, this)) {
                final String requiredSpace = browserItem.getSizeText(this);
                Dialog.show(9632, requiredSpace);
                // The linked metadata URL is passed with the video URL; progress callbacks redraw
                // the rows so the location text and state can change while the download runs.
                LapTimerMediaManager.getInstance(this).startDownload(browserItem.url, browserItem.linkedUrl, new LapTimerMediaManager.DownloadListener() {
                    @Override
                    public void onDownloaded(String url, String outputPath, boolean success) {
                        // On completion, successful or not, the thumbnail cache is cleared and the
                        // video list rebuilt before the rows are redrawn, so row 6 reloads its
                        // thumbnail.
                        LapTimerMediaManager.getInstance(VideoDetailsActivity.this).clearThumbnailCache();
                        LapTimerMediaManager.getInstance(VideoDetailsActivity.this).updateVideoList(VideoDetailsActivity.this);
                        refreshList();
                        Tracing.TRACE(22, Log.INFO, "refreshed video list (external cam download)");
                    }

                    @Override
                    public void onProgress(String url, double progress) {
                        refreshList();
                    }
                }, this);
                // Recomputes the menu so the download button, shown only while the item is
                // remote-only, reflects the started download.
                invalidateOptionsMenu();
            }
        }
    }
    /**
     * Plays the item URL directly and does nothing for a local URL; it backs row 6 of section 0,
     * whose disclosure arrow is shown under the same condition.
     */
    public void playRawVideo(View sender){
        if (! UrlUtils2.isLocalUrl(browserItem.url)) {
            LapTimerMediaManager.getInstance(this).playVideo(browserItem.url, this);
        }
    }
    /**
     * Opens the overlay video activity for the first lap linked to this video, using request code
     * 7 so the rows are redrawn when it returns OK.
     */
    public void exportVideo(View sender){
        final int minLapIndex = getFirstLapIndex();
        final Intent intent = new Intent(this, VideoOverlayActivity.class);
        intent.putExtra("lapIndex", minLapIndex);
        startActivityForResult(intent, 7);
    }
    /**
     * Chooses the kind of playback from the linked laps and the add-on state.
     */
    public void playVideo(View sender){
        final int minLapIndex = getFirstLapIndex();
        // Without a linked lap (sentinel 65535) or without the add-on, the video file alone is
        // played; otherwise the lap session for the first linked lap is played.
        if (minLapIndex == 65535 || ! AddOnsManager.isProductAvailable(Defines.temperatureAlertThreshold)) {
            LapTimerMediaManager.getInstance(this).playVideo(browserItem.url, this);
        } else {
            LapTimerMediaManager.getInstance(this).playVideoSession(minLapIndex, this);
        }
    }
    /**
     * Stores the overlay type chosen in OverlaySelectionActivity for every lap linked to the
     * normalized URL of this video.
     */
    public void changeOverlayType(int result){
        Globals.getLaps().changeOverlayTypeForUrl(UrlUtils2.normalizeUrl(browserItem.url), result);
    }

    /**
     * Routes each toolbar action to its handler and returns true when the action was handled; the
     * sharing branch is inlined here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.relink_video_button){
            relinkVideo(item.getActionView());
            return true;
        } else if (id == R.id.download_video_button){
            downloadVideo(item.getActionView());
            return true;
        } else if (id == R.id.delete_button){
            deleteVideo(item.getActionView());
            return true;
        } else if (id == R.id.move_video_button){
            showMoveTargets(item.getActionView());
            return true;
        } else if (id == R.id.export_button) {
            // Sharing is only done for URLs with a file scheme, matching the visibility rule for
            // this item in onPrepareOptionsMenu; otherwise false is returned.
            if (browserItem != null && UrlUtils2.hasFileScheme(browserItem.url)) {
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("video/mp4");
                // The subject line is localized and then filled with the product name through a %s
                // placeholder using the default locale.
                intent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), StringUtils.localizeAndFormat("Video created by %s. Please visit www.vendor.example for more information on the world's #1 lap timer."), LogoDashboardItem.getProductName(this)));
                // Read permission is granted through the intent flag and also, below, explicitly
                // per receiving package.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                final Uri dataURI;
                // From Android N on, the file path is shared through VideoFileProvider as a
                // content URI. Older versions share the item URL as is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    final String path = UrlUtils2.getPath(browserItem.url);
                    dataURI = VideoFileProvider.uriForFile(path, this);
                } else {
                    dataURI = Uri.parse(browserItem.url);
                }

                intent.putExtra(android.content.Intent.EXTRA_STREAM, dataURI);
                if (Tracing.isClassEnabled(33)){
                    Tracing.TRACE(33, Log.INFO, "intent prepared for video sharing: " + intent.toString());
                }
                final Intent chooser = Intent.createChooser(intent, StringUtils.LOCSTR("Select App for Video Distribution"));
                // Resolves the activities that match the chooser intent so that each resolved
                // package can be granted read access to the shared URI before the chooser starts.
                final List<ResolveInfo> infoList = getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);

                // Every package in the resolved list receives read permission for dataURI; an
                // empty list skips the grants and the chooser is still started.
                for (ResolveInfo info : infoList){
                    grantUriPermission(info.activityInfo.packageName, dataURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (Tracing.isClassEnabled(33)){
                        Tracing.TRACE(33, Log.INFO, "Uri permission granted");
                    }
                }
                startActivity(chooser);
                Tracing.TRACE(33, Log.INFO, "chooser action for " + dataURI.toString() + " issued...");
                return true;
            } else {
                // Returning false leaves the action unhandled when there is no item or its URL has
                // no file scheme.
                return false;
            }
        } else if (id == android.R.id.home){
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Collects every file-sharing video source that does not already contain this item, in the
     * order of the media manager's source list. The vector is only created when a first target is
     * found, so the result is null rather than empty when there is none.
     */
    private Vector<FileSharingBrowserSource> findMoveTargets(){
        Vector<FileSharingBrowserSource> targets = null;
        for (AssetBrowserSource source : (Vector<AssetBrowserSource>) LapTimerMediaManager.getInstance(this).videoSources) {
            // A source whose item list contains browserItem is the one the video already lives in
            // and is skipped; the lookup uses indexOf and so the items' equals method.
            if (source.items.indexOf(browserItem) < 0){
                if (source instanceof FileSharingBrowserSource) {
                    // Created lazily with room for three; onPrepareOptionsMenu relies on the null
                    // result to hide the move action.
                    if (targets == null){
                        targets = new Vector<FileSharingBrowserSource>(3);
                    }
                    targets.add((FileSharingBrowserSource) source);
                    if (Tracing.isClassEnabled(33)){
                        Tracing.TRACEW(33, Log.INFO, "found move target: browser source " + source.getName());
                    }
                }
            } else {
                if (Tracing.isClassEnabled(33)){
                    Tracing.TRACEW(33, Log.INFO, "skipping own browser source...");
                }
            }
        }
        // Null when no source qualified.
        return targets;
    }

    /**
     * Sets the visibility of each action from the current item state; it runs again after each
     * invalidateOptionsMenu call, such as in onResume and after starting a download.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        final boolean returnValue = super.onPrepareOptionsMenu(menu);
        // Delete is offered only for an item that is a local file.
        menu.findItem(R.id.delete_button).setVisible(browserItem.isLocalFile());
        // Relinking is offered only when the overlay status is 2 and the video is not already
        // downloaded, the same case in which openVideoUrl refuses a downloaded replacement.
        boolean showNameEdit = browserItem.getOverlayStatus() == 2 && browserItem != null && ! UrlUtils2.isDownloaded(browserItem.url, this);
        menu.findItem(R.id.relink_video_button).setVisible(showNameEdit);
        // Download is offered only while the item is available remotely and not locally.
        menu.findItem(R.id.download_video_button).setVisible(browserItem.isRemoteOnly(this));

        final MenuItem export = menu.findItem(R.id.export_button);
        if (export != null && browserItem != null){
            export.setVisible(UrlUtils2.hasFileScheme(browserItem.url));
        }

        // Move is offered when at least one other file-sharing source exists.
        menu.findItem(R.id.move_video_button).setVisible(findMoveTargets() != null);
        return returnValue;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_videodetails, menu);
        return true;
    }

    /**
     * Asks the media manager whether the item URL is reachable; on success the footer and rows are
     * rebuilt, otherwise the user is told and, for URLs without a file scheme, offered to relink.
     */
    private void checkVideoAvailability(){
        if (browserItem != null) {
            LapTimerMediaManager.getInstance(this).checkVideoAvailable(browserItem.url, null, new LapTimerMediaManager.UrlCheckCallback() {
                @Override
                public void onUrlChecked(String url, boolean available) {
                    // The flag only changes here, and only to true; updateFooter needs it before
                    // it builds any footer.
                    if (available) {
                        videoAvailable = available;
                        updateFooter();
                        refreshList();
                    } else {
                        //
                        // If the video is not available then we should show an error message
                        // and let the user try to relink the video via the usual mechanism
                        //
                        if (UrlUtils2.hasFileScheme(browserItem.url)) {
                            // For a file URL only an error dialog is shown and no relink offer is
                            // made.
                            Dialog.show(9070);
                        } else {
                            // Selection 1 of this dialog starts the same relink flow as the menu
                            // action, passing null as the sender.
                            Dialog.show(9077, new Dialog.DialogResultListener() {
                                @Override
                                public void onSelection(int result) {
                                    if (result == 1) {
                                        relinkVideo(null);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Reads the item from the intent, then inflates the layout and installs the table adapter; all
     * row content is produced on demand by that adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no extras browserItem stays null, and the adapter and menu code below read it
        // without further checks.
        final Bundle bun = getIntent().getExtras();
        if (bun != null) {
            // A parcelled item is usable at once, so its availability check starts immediately.
            if (bun.containsKey("browserItem")) {
                browserItem = bun.getParcelable("browserItem");
                checkVideoAvailability();
            }
            // When both keys are present the URL branch runs last and its result replaces the
            // parcelled item.
            if (bun.containsKey("url")){
                final String url = bun.getString("url");
                // browserItem takes the return value of loadFromUrl; the listener then rebuilds
                // the footer, redraws the rows and starts the availability check.
                browserItem = AssetBrowserItem.loadFromUrl(url, new AssetBrowserItem.AssetLoadListener() {
                    @Override
                    public void onLoaded(AssetBrowserItem item) {
                        updateFooter();
                        refreshList();
                        checkVideoAvailability();
                    }
                }, this);
            }
        }

        // The layout must be inflated before getListView and the toolbar lookup below can find
        // their views.
        setContentView(R.layout.activity_videodetails);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null){
            setSupportActionBar(toolbar);
        }

        enableActionBarBackButton();

        // Table adapter backed by browserItem: section 0 has seven fixed file-property rows and
        // section 1 has four integration rows followed by one row per linked lap. Rows are rebuilt
        // from the item on each call, so refreshList is enough to show changes.
        final TableView
        detailsAdapter = new TableView(this, getListView()){
            // With experimental support enabled only section 0 is shown, and the lap integration
            // section is left out.
            private final int sectionCount = Defines.supportsExperimental ? 1 : 2;
            @Override
            public int getSectionCount() {
                return sectionCount;
            }

            @Override
            public String getSectionTitle(int section) {
                switch (section){
                    case 0:
                        return StringUtils.LOCSTR(R.string.ls_File_Properties);
                    case 1:
                        return String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls____Integration), Defines.appName);
                    default:
                        return null;
                }
            }

            @Override
            public int getRowCount(int section) {
                switch (section){
                    case 0:
                        return 7;
                    case 1:
                        // Four fixed rows plus one per linked lap, with at least one lap row; for
                        // example 0 laps gives 5 rows whose row 4 reads not used, and 3 laps give
                        // 7 rows whose rows 4 to 6 map to lap list entries 0 to 2.
                        return Math.max(browserItem.getLapCount(), 1) + 4;
                    default:
                        return 0;
                }
            }

            // Only section 0 has a footer, and it is null unless updateFooter built one.
            @Override
            public View getSectionFooterView(int section) {
                if (section == 0){
                    return footerGroup;
                } else {
                    return null;
                }
            }

            // Fills label and value, or label and image, for the row and builds a value cell or an
            // image cell from them; when neither is set the method returns null.
            @Override
            public View getRowView(IndexPath indexPath, View convertView) {
                boolean hasDisclosure = false;
                String  label = null;
                String  value = null;
                Drawable image = null;
                int decoration = 0;
                boolean requiresBackground = false;
                boolean alternateStyle = false;
                LabeledCell cell = null;

                switch (indexPath.getSection()){
                    case 0:
                        // This default label is replaced by each row case; an unknown row resets
                        // it to null.
                        label = "Size";
                        switch (indexPath.getRow()){
                            case 0:
                                label = "Date";
                                value = StringUtils.dateStringLocalized(browserItem.startSeconds, false, true);
                                break;
                            case 1:
                                label = "Time";
                                value = StringUtils.timeStringFromSeconds(browserItem.startSeconds, false, true);
                                break;
                            case 2:
                                label = "Duration";
                                // Durations are shown in hundredths of a second: 83.456 s rounds
                                // to 8346 ticks. A duration of zero or below shows as unknown.
                                if (browserItem.durationSeconds > 0) {
                                    value = StringUtils.ticksString(Math.round(browserItem.durationSeconds * 100), true);
                                } else {
                                    value = "Unknown";
                                }
                                break;
                            case 3:
                                label = "Source";
                                value = UrlUtils2.getSourceLabel(browserItem.url, VideoDetailsActivity.this);
                                // For the SD card source the parent directory of the file path is
                                // appended on a second line.
                                if (value.equals(StringUtils.LOCSTR(R.string.ls_SD_Card))) {
                                    value = value + "\n" + new File(UrlUtils2.getPath(browserItem.url)).getParent();
                                }
                                break;
                            case 4:
                                label = "Location";
                                value = UrlUtils2.getStatusText(browserItem.url, VideoDetailsActivity.this);
                                // Reloadable locations get the reload icon, and tapping this row
                                // (row 4) runs the adapter refresh in onRowSelected.
                                if (UrlUtils2.isReloadable(browserItem.url, VideoDetailsActivity.this)) {
                                    decoration = R.drawable.listiconreload;
                                }
                                break;
                            case 5:
                                label = "Size";
                                if (browserItem.sizeBytes > 0) {
                                    value = browserItem.getSizeText(VideoDetailsActivity.this);
                                } else {
                                    value = StringUtils.LOCSTR(R.string.ls_Unknown);
                                }
                                break;
                            case 6:
                                label = "Video";
                                image = getResources().getDrawable(R.drawable.waitvideo);
                                // The only image row in section 0: it shows the waiting
                                // placeholder until the thumbnail loads, and gets a disclosure
                                // arrow when the URL is not local, the same case in which tapping
                                // it plays the video.
                                hasDisclosure = !UrlUtils2.isLocalUrl(browserItem.url);
                                requiresBackground = true;
                                break;
                            default:
                                label = null;
                                break;
                        }
                        break;
                    case 1:
                        switch (indexPath.getRow()){
                            case 0:
                                label = "Type";
                                // The arrow is shown only for an unknown overlay status on a video
                                // used by some lap, the same condition onRowSelected checks before
                                // offering to change the type.
                                hasDisclosure = browserItem.overlayStatus == 0 && browserItem.isUsedByAnyLap();
                                // Status 2 reads as MultiCam for local URLs and as Raw otherwise,
                                // 1 reads as overlaid and 0 as unknown; any other value leaves
                                // value null.
                                switch (browserItem.getOverlayStatus()){
                                    case 2:
                                        if (UrlUtils2.isLocalUrl(browserItem.url)){
                                            value = StringUtils.LOCSTR(R.string.ls_MultiCam);
                                        } else {
                                            value = StringUtils.LOCSTR(R.string.ls_Raw);
                                        }
                                        decoration = R.drawable.listiconvideostandardsize;
                                        break;
                                    case 1:
                                        value = StringUtils.LOCSTR(R.string.ls_Overlaid);
                                        decoration = R.drawable.listiconoverlaidstandardsize;
                                        break;
                                    case 0:
                                        value = StringUtils.LOCSTR(R.string.ls_Unknown);
                                        break;
                                }
                                break;

                            case 1:
                                label = "Link";
                                value = UrlUtils2.getFileName(browserItem.url);
                                break;

                            case 2:
                                label = "PiP Name";
                                value = LapTimerMediaManager.getStoredVideoName(browserItem.url);
                                // Without a stored name the placeholder text is shown in the
                                // alternate placeholder style.
                                if (value == null) {
                                    value = LabeledValueCell.pleaseSetText;
                                    alternateStyle = true;
                                }
                                break;

                            case 3:
                            {
                                label = "Metadata";
                                final String metadataUrl = browserItem.linkedUrl;
                                // The linked metadata URL is shown through a localized ID format,
                                // or "None" when there is none.
                                if (metadataUrl != null) {
                                    value = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_ID____), metadataUrl);
                                } else {
                                    value = "None";
                                }
                                break;
                            }
                            default:
                                // Rows 4 and beyond map to the item's lap list at row minus 4;
                                // with no laps the single extra row says the video is not used.
                                if (browserItem.getLapCount() != 0) {
                                    //
                                    // Custom-numbered selectable sync point row
                                    //
                                    final int lapIndex = browserItem.getLaps().get(indexPath.getRow() - 4);
                                    long syncPoint = browserItem.getSyncPoint(lapIndex);
                                    // The label uses lapIndex plus one, so lap index 0 is shown as
                                    // number 1.
                                    label = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Lap___hu), (lapIndex + 1));
                                    // A sync point at or past the end of the video is treated as
                                    // the joint end marker: with a duration of 60.0 s (6000 ticks)
                                    // a sync point of 6000 is shown as joint end, while 5999 is
                                    // shown as an end time.
                                    if (browserItem.durationSeconds > 0 && syncPoint >= Math.round(browserItem.durationSeconds * 100)){
                                        syncPoint = 4294967295L;
                                    }
                                    // The marker is checked before the invalid-time test, so it
                                    // gets its own text rather than unknown.
                                    if (syncPoint == 4294967295L){
                                        value = StringUtils.LOCSTR(R.string.ls_Joint_End);
                                    } else if (Timer.isInvalidTime(syncPoint)){
                                        value = StringUtils.LOCSTR(R.string.ls_Unknown);
                                    } else {
                                        final String text = Timer.TicksToString(syncPoint, true, false);
                                        value = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Ends_at__s), text);
                                    }

                                    // For status 2 the row also states whether this video is the
                                    // master (raw) video or the picture-in-picture insert for that
                                    // lap.
                                    if (browserItem.getOverlayStatus() == 2){
                                        if (browserItem.isRawVideo(lapIndex)){
                                            value += ", " + StringUtils.LOCSTR(R.string.ls_Master);
                                        } else {
                                            value += ", " + StringUtils.LOCSTR(R.string.ls_Picture_in_Picture);
                                        }
                                    }

                                    hasDisclosure = true;
                                } else {
                                    // Shown when the item has no laps, filling the one extra row
                                    // that getRowCount keeps.
                                    label = "Lap";
                                    value = StringUtils.LOCSTR(R.string.ls_Not_used);;
                                }
                        }
                        break;
                }

                // Cells with a text value get a decoration icon (0 when none was set) and the
                // placeholder style flag; cells with only an image get the thumbnail instead.
                if (value != null) {
                    cell = LabeledCell.create(convertView, VideoDetailsActivity.this, label, value, LabeledCell.CellKind.LabeledCellValue, hasDisclosure) ;
                    ((LabeledValueCell) cell).setDecoration(decoration, true);
                    ((LabeledValueCell) cell).setValuePlaceholder(alternateStyle);
                } else if (image != null) {
                    // The image cell takes the requiresBackground flag set for row 6.
                    cell = LabeledCell.create(convertView, VideoDetailsActivity.this, label, image, LabeledCell.CellKind.LabeledCellImage, hasDisclosure);
                    ((LabeledImageCell)cell).requiresBackground = requiresBackground;
                    // The thumbnail for the URL is loaded into the cell's image view at 200 dp,
                    // replacing the placeholder drawable.
                    if (browserItem.url != null) {
                        final ImageView target = (ImageView) cell.findViewById(R.id.valueImage);
                        if (target instanceof HeightFittingImageView){
                            ((HeightFittingImageView)target).setScaleToParentWidth(true);
                        }
                        // When the image view is a HeightFittingImageView it was set above to
                        // scale to its parent width before the load starts.
                        LapTimerMediaManager.getInstance(VideoDetailsActivity.this).loadThumbnail(target, DrawingUtils.dpToPx(200.0F), browserItem.url, VideoDetailsActivity.this);
                    }
                }
                // Null for any row that set neither a value nor an image.
                return cell;
            }

            // Acts on a tapped row; rows without an action fall through with no effect.
            @Override
            public void onRowSelected(IndexPath indexPath) {
                switch (indexPath.getSection()){
                    case 0:
                        // Row 6 is the thumbnail and plays the video; row 4 is the location row
                        // and reloads the table data while a wait indicator is shown.
                        if (indexPath.getRow() == 6){
                            playRawVideo(null);
                        } else if (indexPath.getRow() == 4){
                            ActivityView.show("Reloading...");
                            refresh();
                            ActivityView.hide();
                        }
                        break;
                    case 1:
                        switch (indexPath.getRow()){
                            case 0:
                                // The type can only be changed while it is unknown and some lap
                                // uses the video; then two dialogs must both end with selection 1
                                // before OverlaySelectionActivity opens under request code 2.
                                if (browserItem.overlayStatus == 0 && browserItem.isUsedByAnyLap()){
                                    Dialog.show(9071, new Dialog.DialogResultListener() {
                                        @Override
                                        public void onSelection(int result) {
                                            if (result == 1){
                                                Dialog.show(9075, new Dialog.DialogResultListener() {
                                                    @Override
                                                    public void onSelection(int result) {
                                                        if (result == 1){
                                                            // The current overlay status is passed as the
                                                            // preselected index.
                                                            final Intent overlaySelection = new Intent(VideoDetailsActivity.this, OverlaySelectionActivity.class);
                                                            overlaySelection.putExtra("selectedIndex", browserItem.getOverlayStatus());
                                                            startActivityForResult(overlaySelection, 2);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                                break;

                            case 1:
                                break;

                            case 2:{
                                // Opens a text input dialog prefilled with the stored PiP name;
                                // ChangeVideoNameDialog saves the confirmed text and redraws the
                                // list.
                                final ChangeVideoNameDialog nameDialog = new ChangeVideoNameDialog();
                                final String text =
                                String.format( StringUtils.getFormattedResource(R.string.ls_Please_enter_a_name_to_qualify_the_perspective_shown__Name_will_be_shown_for_Picture_in_Picture_inserts__When_set_to__ui_____ui___the_video_is_shown_top_centered_in_video_overlays_)
                                             , StringUtils.LOCSTR(LapTimerMediaManager.rearViewMirrorName));
                                // The help text is formatted with the localized rear-view mirror
                                // name.
                                nameDialog.configure("PiP Name", LapTimerMediaManager.getStoredVideoName(browserItem.url), text);
                                nameDialog.show(getFragmentManager(), "TextEditVideoName");
                            }
                                break;

                            case 3:
                                break;

                            default:{
                                // Lap rows open VideoSyncActivity for that lap with the master and
                                // the PiP URL; rows without laps do nothing.
                                if (browserItem.getLapCount() > 0) {
                                    final String localUrl = browserItem.url;
                                    final String pipUrl, masterUrl;

                                    // Same row-to-lap mapping as getRowView: row 4 is the first
                                    // lap of the item.
                                    final int lapIndex = browserItem.getLaps().get(indexPath.getRow() - 4);

                                    // For a local URL this video is the master and the PiP URL
                                    // comes from the authority part of that URL; if none can be
                                    // found an error dialog is shown and no sync screen opens.
                                    if (UrlUtils2.isLocalUrl(localUrl)){
                                        masterUrl = localUrl;
                                        pipUrl = UrlUtils2.getAuthority(masterUrl);
                                        if (pipUrl == null){
                                            Dialog.show(9066);
                                        }
                                    } else {
                                        // Otherwise this video is the PiP insert and the master is
                                        // whatever URL the item holds for the lap.
                                        pipUrl = localUrl;
                                        masterUrl = browserItem.getUrlForLap(lapIndex);
                                    }

                                    // Both URLs must be known before the sync screen opens; its OK
                                    // result (request code 3) redraws the rows.
                                    if (pipUrl != null && masterUrl != null) {
                                        final Intent syncActivity = new Intent(VideoDetailsActivity.this, VideoSyncActivity.class);
                                        syncActivity.putExtra("lapIndex", lapIndex);
                                        syncActivity.putExtra("videoUrlLinked", masterUrl);
                                        syncActivity.putExtra("videoUrlDisplayed", pipUrl);
                                        startActivityForResult(syncActivity, 3);
                                    }
                                }
                            }
                        }
                        break;
                }

            }
        };

        // Installed last, after browserItem and the layout are in place, so the first draw finds
        // both.
        getListView().setAdapter(detailsAdapter);

    }

    /**
     * Input dialog for the PiP name. As a static nested class it holds no reference to an
     * activity, so on confirmation it looks up the current one.
     */
    public static class ChangeVideoNameDialog extends InputDialogFragment {
        @Override
        public void onInputConfirmed(CharSequence text) {
            // The name is only stored when the current activity is a VideoDetailsActivity; its
            // browserItem URL is the key.
            final Activity current = LapTimerApplication.currentActivity();
            final VideoDetailsActivity visible = (current != null && current instanceof VideoDetailsActivity) ? (VideoDetailsActivity) current : null;
            // The stored name is saved under the item URL and the list is redrawn so row 2 of
            // section 1 shows it at once.
            if (visible != null){
                LapTimerMediaManager.setStoredVideoName(text.toString(), visible.browserItem.url);
                visible.refreshList();
            } else {
                // Without a matching current activity the input is dropped and only an error is
                // logged.
                Log.e("ERROR", "ChangeVideoNameTextFieldDialog created without activity set!");
            }
        }
    }
}
