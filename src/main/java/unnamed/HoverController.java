/*
 * Owns at most one hover at a time, built lazily by getOrCreateHover as either a navigation hover
 * or an event status hover, as the host chooses, and filled from global lap, vehicle, preference,
 * user and fix state. Buttons in the hover launch selection activities under request codes 257 to
 * 262, or a driver-name dialog. onActivityResult routes those results to the select methods, which
 * store the choice globally and re-show the hover. Periodic refreshes arrive through
 * onHoverRefresh, which redraws whichever hover is current. The typed hover fields are set only
 * together with hover, so methods that use one require the matching kind to have been created
 * first.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.UserManager;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.POIListActivity;
import com.obrivik.laptimer.activities.picker.LatLonEditActivity;
import com.obrivik.laptimer.activities.selection.SelectedIndexes;
import com.obrivik.laptimer.activities.selection.TagsSelectionActivity;
import com.obrivik.laptimer.activities.selection.TrackSelectionActivity;
import com.obrivik.laptimer.activities.selection.VehicleSelectionActivity;
import com.obrivik.tripmaster.R;

/** 
 * Controller for the event status and navigation hovers.
 */
public class HoverController implements HoverDialog.HoverDismissListener {
    private Activity activity; // Activity to show stuff from
    /**
     * Decides the hover kind and whether the track row is filled, and is told of reference and
     * track changes. getOrCreateHover dereferences it, so create must be given a non-null host.
     */
    private HoverHost host;
    /**
     * Read only by applyPendingRefresh, which shows the hover once and clears the flag.
     */
    private boolean   pendingRefresh;

    // Status views
    private HoverDialog hover;
    /**
     * hover is the single live dialog; one of eventStatusHover or navigationHover aliases it and
     * the other stays null. dismiss2 clears all three together.
     */
    private EventStatusHover    eventStatusHover;
    private NavigationHoverView navigationHover;
    
    /**
     * Only stores the activity and host; no hover is built until first needed.
     */
    public static HoverController create(Activity activity, HoverHost host) {
        HoverController controller = new HoverController();
        controller.activity = activity;
        controller.host = host;
        return controller;
    }
    
    /**
     * Forgets the hover so the next getOrCreateHover builds a new one and reads the host's choice
     * again; does nothing when no hover exists.
     */
    public void dismiss2() {
        // Hide the hover
        if(hover != null) {
            hover.close();
            hover = null;
            eventStatusHover = null;
            navigationHover = null;
        }
    }
    
    public void applyPendingRefresh() {
        if(pendingRefresh) {
            setHoverVisible(true);
            pendingRefresh = false;
        }
    }
    
    /**
     * Showing creates the hover on demand, while hiding never creates one.
     */
    public void setHoverVisible(boolean visible) {
        if (visible) getOrCreateHover().setShown(true);
        else if (hover != null) hover.setShown(visible);
    }
    
    /**
     * Creates the hover if needed, then calls its toggle.
     */
    public void refresh() {
        getOrCreateHover().toggle();
    }

    /** 
     * Update the event status hover.
     */
    protected void updateEventStatus(boolean isOn) {
        // Track list
        String currentTrack = PoorMansPalmOS.PrefGetAppBooleanPreference("kShowManualTiming") || host.showsManualTiming() ?
            Globals.getLaps().getCurrentTrackname() : null;
        
        // Vehicle list
        int    vehicleIndex = Globals.getVehicles().getCurrentVehicle();
        String currentVehicle = Globals.getVehicles().getVehicleName((short) vehicleIndex);
        
        // Driver
        String driverName = UserManager.getDriverID();
        // A null id and the placeholder id both display as the unspecified name.
        if(driverName == null || driverName.equals(UserManager.placeholderDriverID)) driverName = UserManager.unspecifiedName;
        
        // Number of automatic tracks
        int numautotracks = Globals.getLaps().getNumTrackSets();
        
        // Reference lap
        int lapReference = Globals.getPrefs().gpsGapReferenceLap;

        // Precondition: eventStatusHover is set only when the host does not use the navigation
        // hover, because otherwise this call fills navigationHover.
        getOrCreateHover();
        // The values stored by the best and last buttons become the two flags. 65534 sets
        // bestLapReference and 65532 sets lastLapReference. Any other value, such as 3, leaves
        // both false, so the hover shows lap 4.
        eventStatusHover.updateStatus(isOn, currentVehicle, currentTrack, numautotracks, driverName, Globals.getPrefs().currentTags, lapReference,
                                      lapReference == 65534, lapReference == 65532);
    }
    
    /**
     * When set names exist they are shown in dialog 5101; a null result shows dialog 5102 instead.
     */
    protected void showTrackSetDialog() {
        String trackset = Globals.getLaps().getTrackSetNames();
        if (trackset != null) {
            Dialog.show(5101, Defines.appName, trackset);
        } else Dialog.show(5102);
    }
    
    /**
     * Stores the reference, redraws the status with isOn true, calls resetTimer on the hover and
     * then notifies the host. The event status hover must exist at this point.
     */
    protected void selectReferenceLap(int referenceLap) {
        Globals.getPrefs().setGPSGapReferenceLap(referenceLap);

        updateEventStatus(true);
        eventStatusHover.resetTimer();

        if(host != null) host.onReferenceChanged();
    }    
    
    /**
     * Stores the track, re-shows the status hover if it exists, then tells the host. selectVehicle
     * and selectTags follow the same pattern without a host callback.
     */
    protected void selectTrack(int track) {
        Globals.getLaps().setCurrentTrack(track);
        if(eventStatusHover != null) eventStatusHover.setShown(true);
        if(host != null) host.onTrackChanged();
    }

    protected void selectVehicle(int vehicle) {
        Globals.getVehicles().setCurrentVehicle(vehicle);
        if(eventStatusHover != null) eventStatusHover.setShown(true);
    }
    
    protected void selectTags(SelectedIndexes selectedTags) {
        // Turns the picker's index set into the mask form kept in preferences, which
        // maskToSelectedIndexes reads back when the picker next opens.
        int tags = TagsSelectionActivity.selectedIndexesToMask(selectedTags);
        Globals.getPrefs().setCurrentTags(tags);
        if(eventStatusHover != null) eventStatusHover.setShown(true);
    }
    
    /**
     * Reached from TextEditDialog on confirm; it re-shows eventStatusHover directly, so that hover
     * must exist.
     */
    protected void setDriver(String id) {
        UserManager.setDriverID(id);
        eventStatusHover.setShown(true);
    }
    
    // Update the navigation hover
    private void updateNavigationInfo(boolean isOn) {
        // Determine labels for the navigation
        String latlabel, lonlabel, waypointlabel, speedlabel, startstopbuttonlabel;
        
        // Get current navigation info
        GPSCoordinateType pos = new GPSCoordinateType();
        // getNavigationPos fills pos and reports whether a position is set; without one, both
        // labels use placeholder text.
        if(!Globals.getFixes().getNavigationPos(pos)) {
            latlabel = StringUtils.LOCSTR(R.string.ls_No_Latitude); // default text if no position
            lonlabel = StringUtils.LOCSTR(R.string.ls_No_Longitude); // default text if no position
        } else {
            latlabel = pos.convGPSCoordLatitudeToStr(true);
            lonlabel = pos.convGPSCoordLongitudeToStr(true);
            latlabel = StringUtils.splitLeadingLetter(latlabel,null,null);
            lonlabel = StringUtils.splitLeadingLetter(lonlabel,null,null);
        }

        int hasWaypoint = Globals.getFixes().getNavigationPOI();
        // 65535 is the no-waypoint value. Otherwise the POI's description is shown, or the
        // undefined text when it has none.
        if(hasWaypoint != 65535) {
            waypointlabel = Globals.getPOIs().hasDescription(hasWaypoint) ? Globals.getPOIs().getDescription(hasWaypoint) : StringUtils.LOCSTR(R.string.ls_Undefined);       
        } else waypointlabel = StringUtils.LOCSTR(R.string.ls_No_Waypoint); // default text if no waypoint
        
        speedlabel = StringUtils.LOCSTR(R.string.ls_No_Course); // default text if no course
        // Status 0 counts as not navigating, so the button offers Start, and any other status
        // offers Stop. The stop-button click handler uses the same test.
        startstopbuttonlabel = Globals.getFixes().getNavigationStatus() == 0 ? StringUtils.LOCSTR(R.string.ls_Start_Navigation) : StringUtils.LOCSTR(R.string.ls_Stop_Navigation); 
        getOrCreateHover();
        navigationHover.setNavigationLabels(isOn, latlabel, lonlabel, waypointlabel, speedlabel, startstopbuttonlabel);
    }

    // Start Navigating to the given POI
    private void startNavigationToPoi(int poi) {
        // After storing the POI, a false result from startNavigation keeps the hover up, calls
        // resetTimer and redraws; a true result hides the hover.
        Globals.getFixes().setNavigationPOI(poi);
        if(!Globals.getFixes().startNavigation(null)) {
            navigationHover.setShown(true);
            navigationHover.resetTimer();
            updateNavigationInfo(true);
        } else navigationHover.setShown(false);
    }

    // Return if a navigation position or course is set
    private boolean hasNavigationTarget() {
        // A null argument only asks whether a position exists; any course other than -32768 also
        // counts as a target.
        return Globals.getFixes().getNavigationPos(null) || Globals.getFixes().getNavigationCourse()!=-32768; 
    }

    // Start navigation, or tell the user why it can't be started
    public void onNavigateClick(View view) {
        // There are three outcomes: no target shows dialog 7100, a false start shows dialog 7000,
        // and a true start hides the navigation hover.
        if(!hasNavigationTarget()) Dialog.show(7100);
        else if(!Globals.getFixes().startNavigation(null)) Dialog.show(7000); 
        else navigationHover.setShown(false);
    }

    // Helper to set coordinate into navigation info
    private void setNavigationCoordinate(GPSCoordinateType pos) {
        // Unset coordinates are ignored. A set one replaces the navigation position, navigation is
        // started, and the hover stays up with fresh labels.
        if(pos.isSet()) {
            Globals.getFixes().setNavigationPos(pos);
            Globals.getFixes().startNavigation(null);
            navigationHover.setShown(true);
            navigationHover.resetTimer();
            updateNavigationInfo(true);
        }
    }

    /**
     * Once built, the same instance is returned until dismiss2 clears it, so the host's choice is
     * read only when the hover is created.
     */
    protected HoverDialog getOrCreateHover() {
        if (hover == null) {
            if (this.host.usesNavigationHover()) {
                hover = navigationHover = new NavigationHoverView(activity);
                // Both kinds get a 30000 timeout and this controller as dismiss listener; that
                // listener is how onHoverRefresh later reaches the matching update method.
                navigationHover.setTimeout(30000);
                navigationHover.setDismissListener(this);
                // Add the listeners
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Handle latitude
                        if(v == navigationHover.findViewById(R.id.latitudeButton)) {
                            // Put up the latitude coordinate editor
                            GPSCoordinateType pos = new GPSCoordinateType();
                            // With no stored position the editor starts from a cleared coordinate;
                            // the result handler repeats the same lookup.
                            if(!Globals.getFixes().getNavigationPos(pos)) pos.clear();
                            final Intent intent = new Intent(activity, LatLonEditActivity.class);
                            intent.putExtra("latLon", pos.latitude);
                            intent.putExtra("isLatitude", true);
                            intent.putExtra("title", "Select Coordinate");
                            intent.putExtra("valueTitle", "Latitude");
                            // Request code 260 comes back through onActivityResult, which merges
                            // the edited value into the navigation position.
                            activity.startActivityForResult(intent, 260);
    
                            return;
                        }
    
                        // Handle Longitude
                        if(v == navigationHover.findViewById(R.id.longitudeButton)) {
                            // Put up the longitude coordinate editor
                            GPSCoordinateType pos = new GPSCoordinateType();
                            if(!Globals.getFixes().getNavigationPos(pos)) pos.clear();
                            final Intent intent = new Intent(activity, LatLonEditActivity.class);
                            intent.putExtra("latLon", pos.longitude);
                            intent.putExtra("isLatitude", false);
                            intent.putExtra("title", "Select Coordinate");
                            intent.putExtra("valueTitle", "Longitude");

                            // Code 261 shares that handler, which reads isLatitude from the
                            // returned data, not the request code, to choose the axis to write.
                            activity.startActivityForResult(intent, 261);
                            return;
                        }
    
                        // Handle Waypoint
                        if(v == navigationHover.findViewById(R.id.poiButton)) {
                            final Intent intent = new Intent(activity, POIListActivity.class) ;
                            intent.putExtra("poiSelectionMode", true);
                            // Result code 262 starts navigation to the picked POI index.
                            activity.startActivityForResult(intent, 262);
                            return;
                        }
    
                        // Handle stop
                        if(v == navigationHover.findViewById(R.id.stopNavigationButton)) {
                            // While navigation is stopped, this button acts as Start through
                            // onNavigateClick; otherwise it stops navigation and hides the hover.
                            if (Globals.getFixes().getNavigationStatus() == 0) onNavigateClick(v);
                            else {
                                Globals.getFixes().stopNavigation();
                                navigationHover.setShown(false);
                            }
                            return;
                        }
                    }
                };
                // All four buttons share one listener, which tells them apart by comparing against
                // findViewById results.
                navigationHover.findViewById(R.id.latitudeButton).setOnClickListener(clickListener);
                navigationHover.findViewById(R.id.longitudeButton).setOnClickListener(clickListener);
                navigationHover.findViewById(R.id.poiButton).setOnClickListener(clickListener);
                navigationHover.findViewById(R.id.stopNavigationButton).setOnClickListener(clickListener);
            } else {
                hover = eventStatusHover = new EventStatusHover(activity);
                eventStatusHover.setTimeout(30000);
                eventStatusHover.setDismissListener(this);
                
                // Add the listeners
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(v == eventStatusHover.findViewById(R.id.trackButton)) {
                            final Intent intent = new Intent(activity, TrackSelectionActivity.class) ;
                            // The current index preselects the picker, and result code 257 comes
                            // back to selectTrack.
                            intent.putExtra("selectedIndex", Globals.getLaps().getCurrentTrack());
                            activity.startActivityForResult(intent, 257);
                            return;
                        }
                        if(v == eventStatusHover.findViewById(R.id.automaticTracksButton)) {
                            showTrackSetDialog();
                            return;
                        }
                        if(v == eventStatusHover.findViewById(R.id.vehicleButton)) {
                            final Intent intent = new Intent(activity, VehicleSelectionActivity.class);
                            intent.putExtra("selectedIndex", Globals.getVehicles().getCurrentVehicle());
                            intent.putExtra("vehicleClasses", 4);
                            activity.startActivityForResult(intent, 258);
                            return;
                        }
                        if(v == eventStatusHover.findViewById(R.id.driverButton)) {
                            TextEditDialog editdialog = new TextEditDialog();
                            // The controller becomes the dialog's static owner, so confirming the
                            // text calls setDriver; input length is capped at the default driver
                            // id length.
                            editdialog.show("Driver Name", UserManager.getDriverID(), "Three character driver name used for Online Racing", HoverController.this);
                            editdialog.setMaxTextLength(UserManager.defaultDriverIDLength);
                            editdialog.show(activity.getFragmentManager(), "TextEditChange");
                            return;
                        }
                        if(v == eventStatusHover.findViewById(R.id.tagsButton)) {
                            final Intent intent = new Intent(activity, TagsSelectionActivity.class) ;
                            // The stored tag mask is expanded into indexes for the picker, and
                            // result code 259 returns the edited set to selectTags.
                            intent.putExtra("selectedIndexes", (Parcelable) TagsSelectionActivity.maskToSelectedIndexes(Globals.getPrefs().currentTags));
                            activity.startActivityForResult(intent, 259);
                            
                            return;
                        }
                        if(v == eventStatusHover.findViewById(R.id.referenceLap)) {
                            // Nothing to do for the reference lap button
                            return;
                        }
                        if(v == eventStatusHover.findViewById(R.id.bestLap)) {
                            // The best and last buttons store 65534 and 65532, which
                            // updateEventStatus maps back to the two reference flags.
                            selectReferenceLap(65534);
                            return;
                        }
                        if(v == eventStatusHover.findViewById(R.id.lastLap)) {
                            selectReferenceLap(65532);
                            return;
                        }
                    }
                };

                // Set the listeners
                if(eventStatusHover.findViewById(R.id.trackButton) != null) eventStatusHover.findViewById(R.id.trackButton).setOnClickListener(clickListener);
                // The event status layouts differ, so each listener is attached only when its view
                // exists in the chosen layout.
                if(eventStatusHover.findViewById(R.id.automaticTracksButton) != null) eventStatusHover.findViewById(R.id.automaticTracksButton).setOnClickListener(clickListener);
                if(eventStatusHover.findViewById(R.id.vehicleButton) != null) eventStatusHover.findViewById(R.id.vehicleButton).setOnClickListener(clickListener);
                if(eventStatusHover.findViewById(R.id.driverButton) != null) eventStatusHover.findViewById(R.id.driverButton).setOnClickListener(clickListener);
                if(eventStatusHover.findViewById(R.id.tagsButton) != null) eventStatusHover.findViewById(R.id.tagsButton).setOnClickListener(clickListener);
                if(eventStatusHover.findViewById(R.id.referenceLap) != null) eventStatusHover.findViewById(R.id.referenceLap).setOnClickListener(clickListener);
                if(eventStatusHover.findViewById(R.id.bestLap) != null) eventStatusHover.findViewById(R.id.bestLap).setOnClickListener(clickListener);
                if(eventStatusHover.findViewById(R.id.lastLap) != null) eventStatusHover.findViewById(R.id.lastLap).setOnClickListener(clickListener);
            }
        }
            
        return hover;
    }
    
    // Handle return from an activity and see if it's ours to handle
    @SuppressWarnings("deprecation")
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true for each of the controller's codes 257 to 262 even on a cancelled result,
        // and false for any other code, which the caller must handle.
        switch (requestCode) {
        case 257:
            // A missing selectedIndex extra defaults to 0.
            if (resultCode == Activity.RESULT_OK) selectTrack(data.getIntExtra("selectedIndex", 0));
            return true;
        case 258:
            if (resultCode == Activity.RESULT_OK) selectVehicle(data.getIntExtra("selectedIndex", 0));
            return true;
        case 259:
            if (resultCode == Activity.RESULT_OK) selectTags((SelectedIndexes) data.getParcelableExtra("selectedIndexes"));
            return true;
        case 260:
        case 261:        
            if (resultCode == Activity.RESULT_OK) {
                GPSCoordinateType pos = new GPSCoordinateType();
                // Starting from the stored position keeps the untouched axis; with none stored,
                // both axes start cleared.
                if(!Globals.getFixes().getNavigationPos(pos)) pos.clear();
                // A missing isLatitude extra defaults to false, so the value is written as
                // longitude.
                if(data.getBooleanExtra("isLatitude", false)) pos.latitude = data.getDoubleExtra("latLon", 0);
                else pos.longitude = data.getDoubleExtra("latLon", 0);
                setNavigationCoordinate(pos);
            } 
            return true;
        case 262:
            if (resultCode == Activity.RESULT_OK) startNavigationToPoi(data.getIntExtra("selectedIndex", 0));
            return true;
        }
        return false;
    }

    /**
     * Driver-name dialog whose confirm step forwards to owner. owner is static, so the controller
     * passed to the most recent show receives every confirmation.
     */
    public static class TextEditDialog extends InputDialogFragment {
        static HoverController owner;
        
        public void show(String title, String stateName, String message, HoverController p) {
            configure(title, stateName, message);
            owner = p;
        }
        
        @Override
        protected void onInputConfirmed(CharSequence input) {
            if(owner != null) owner.setDriver(input.toString());
            else Log.e("ERROR", "NextStepTextFieldDialog created without assistant set!");
        }
    }
    
    /**
     * Supplied by the embedding screen: which hover kind to build, whether manual timing fills the
     * track row, and callbacks after reference and track changes.
     */
    public interface HoverHost {
        boolean usesNavigationHover();
        boolean showsManualTiming();
        
        void onReferenceChanged();
        void onTrackChanged();
    }

    /**
     * A refresh redraws with isOn false; any hover that matches neither current typed field is
     * ignored.
     */
    @Override
    public void onHoverRefresh(HoverDialog hover) {
        // The hover has its contents refreshed with isOn false, according to which kind
        // it is.
        if (hover == eventStatusHover) {
            updateEventStatus(false);
        } else if (hover == navigationHover) {
            updateNavigationInfo(false);
        }
    }
}
