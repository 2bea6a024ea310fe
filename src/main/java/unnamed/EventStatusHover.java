/*
 * Fills the event status hover, whose layout is picked once from global feature flags, with values
 * the caller has already resolved: track, count of automatic tracks, vehicle, driver, tags and the
 * reference-lap choice. Each view is looked up by id on every call and skipped when the chosen
 * layout lacks it, so one update method serves all four layout variants. The hover itself only
 * localises text, toggles visibility and puts a check mark on the reference-lap button in use.
 */
package unnamed;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.views.collections.TagsView;
import com.obrivik.tripmaster.R;

/**
 * EventStatus hover showing:
 *   - active track
 *   - number of automatic tracks
 *   - active vehicle
 *   - driver
 *   - tags
 *   - reference lap (best, last or a particular lap)
 */
public class EventStatusHover extends HoverDialog {
    /**
     * Evaluated in priority order when the class initialises: the offline-mode flag wins, then
     * lack of lap recording picks the layout without a driver, then bit value 8 of the license
     * tier picks the secondary layout, else primary-only. For example, supportsOfflineMode false,
     * allowsLapRecording true and licenseTier 12 gives the secondary layout, since 12&8 is 8.
     */
    static final int layoutId =
        Defines.supportsOfflineMode  ? R.layout.hover_eventstatus            :
        !Defines.allowsLapRecording? R.layout.hover_eventstatus_withoutdriver:
        (Defines.licenseTier&8) != 0? R.layout.hover_eventstatus_withsecondary :
                                      R.layout.hover_eventstatus_withprimaryonly;

    public EventStatusHover(Activity activity) {
        super(activity, layoutId);
    }

    /**
     * A null trackname hides the track row, a tags mask of 0 shows the no-tags placeholder, and
     * when neither reference flag is true the zero-based referenceLapIndex is shown as a
     * particular lap.
     */
    public void updateStatus(boolean isOn,
                             String vehiclename,
                             String trackname,
                             int numautotracks,
                             String driverid,
                             int tags,
                             int referenceLapIndex,
                             boolean bestLapReference,
                             boolean lastLapReference) {
        // Update the tracks to use, and vehicle to use
        RelativeLayout trackButton = (RelativeLayout) findViewById(R.id.trackButton);
        LinearLayout vehicleButton = (LinearLayout) findViewById(R.id.vehicleButton);
        if (trackButton != null) {
            if(trackname != null) {
                trackname = StringUtils.LOCSTR(trackname);
                ((TextView) trackButton.findViewById(R.id.buttonText)).setText(trackname);
            }

            // Visibility flips only when it disagrees with the data: visible with no track name,
            // or hidden while one exists. A null track from the controller therefore hides the row
            // and leaves its old text in place.
            if((trackname == null && trackButton.getVisibility() == View.VISIBLE) ||
               (trackname != null && trackButton.getVisibility() == View.GONE)) {
                if (vehicleButton == null) Log.e("ERROR", "EventStatusHoverViews with trackButton needs a vehicleButton above too");
                // Toggle the track visibility
                if (trackButton.getVisibility() == View.GONE) trackButton.setVisibility(View.VISIBLE);
                else trackButton.setVisibility(View.GONE);
            }
        }

        RelativeLayout automaticTracksButton = (RelativeLayout) findViewById(R.id.automaticTracksButton);
        if (automaticTracksButton != null) {
            String autoTrackStr = StringUtils.LOCSTR(R.string.ls_None);
            // A count of 1 gives "1 " plus the localised singular title, and 3 gives "3 " plus the
            // plural title; 0 or any negative count keeps the localised None text.
            if (numautotracks == 1) autoTrackStr = numautotracks+" "+StringUtils.LOCSTR(Defines.sessionTitle);
            else if(numautotracks>1) autoTrackStr = numautotracks+" "+StringUtils.LOCSTR(Defines.sessionTitlePlural);
            ((TextView) automaticTracksButton.findViewById(R.id.buttonText)).setText(autoTrackStr);
        }

        vehiclename = StringUtils.LOCSTR(vehiclename);
        if(vehicleButton != null) ((TextView) vehicleButton.findViewById(R.id.buttonText)).setText(vehiclename);

        // A null id is replaced by the literal None before localisation, so the driver row always
        // gets text.
        driverid = StringUtils.LOCSTR(driverid==null?"None":driverid);
        LinearLayout driverButton = (LinearLayout) findViewById(R.id.driverButton);
        if(driverButton != null) ((TextView) driverButton.findViewById(R.id.buttonText)).setText(driverid);

        // Update the tags to use
        LinearLayout buttonlayout = (LinearLayout) findViewById(R.id.buttonLayout);
        TagsView tagsview = (TagsView) findViewById(R.id.tagsView);
        if(buttonlayout != null && tagsview !=null) {
            // A non-zero mask swaps the plain button content for tag icons; zero restores the
            // button with None and the default tags icon.
            if (tags != 0) {
                buttonlayout.setVisibility(View.GONE);
                tagsview.setVisibility(View.VISIBLE);
                tagsview.setTags(tags);
            } else {
                buttonlayout.setVisibility(View.VISIBLE);
                tagsview.setVisibility(View.GONE);
                ((TextView) buttonlayout.findViewById(R.id.buttonText)).setText(StringUtils.LOCSTR(R.string.ls_None));
                ((ImageView) buttonlayout.findViewById(R.id.imageView)).setImageResource(R.drawable.tagsdecoration);
            }
        }

        // Setup best lap/reference lap
        Button referenceLap = (Button) findViewById(R.id.referenceLap);
        Button bestLap = (Button) findViewById(R.id.bestLap);
        Button lastLap = (Button) findViewById(R.id.lastLap);
        boolean bHideReferenceButton = true; // the reference lap button is hidden unless a particular lap is the reference
        if(referenceLap != null && bestLap != null && lastLap != null) {
            if (bestLapReference) {
                bestLap.setCompoundDrawablesWithIntrinsicBounds(R.drawable.greencheckmarksmall, 0, 0, 0);
                lastLap.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else if (lastLapReference) {
                bestLap.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                lastLap.setCompoundDrawablesWithIntrinsicBounds(R.drawable.greencheckmarksmall, 0, 0, 0);
            } else { // no best/last lap reference lap means a particular lap is the reference lap
                bHideReferenceButton = false;
                bestLap.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                lastLap.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                referenceLap.setCompoundDrawablesWithIntrinsicBounds(R.drawable.greencheckmarksmall, 0, 0, 0);
                // The index is zero-based, so 0 is labelled as lap 1 and 4 as lap 5.
                referenceLap.setText(StringUtils.LOCSTR(R.string.ls_Lap__) + (referenceLapIndex + 1));
            }
            referenceLap.setVisibility(bHideReferenceButton ? View.GONE : View.VISIBLE);
            // The separator follows the particular-lap button, and the row's weight sum is 2 with
            // only best and last visible, 3 when the third button joins them.
            findViewById(R.id.referenceLapSep).setVisibility(bHideReferenceButton ? View.GONE : View.VISIBLE);
            ((LinearLayout) findViewById(R.id.buttonRow)).setWeightSum(bHideReferenceButton ? 2 : 3);
        }
    }
}
