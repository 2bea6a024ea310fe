/*
 * Builds a list row for either a whole POI or track set (poiId 65535) or a single POI trigger.
 * bind works out the description, position text, challenge count and a packed flags int. bindRow
 * turns the flags into a main icon through getTriggerImageRes and a decoration icon through
 * getDecorationImageRes. In the flags, the low nibble is the trigger image index, 0x10 marks a
 * single trigger, 0x20 a set and 0x30 a set with challenges, 0x40 asks for the navigation image
 * variant, and the upper byte holds decoration bits: 0x100, 0x200, 0x400, 0x800, and 0x1000 for
 * conflicts.
 */
package com.obrivik.laptimer.views.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.POIs;
import com.obrivik.gpslibrary.model.TrackSetConflicts;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.tripmaster.R;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Vector;

import unnamed.Challenges;

public class TriggerListCell extends Cell
{
    public TriggerListCell(Context context, AttributeSet attr)
    {
        super(context, attr);
    }

    /**
     * The group layout is used for set rows and the plain layout for single POIs; bindRow
     * null-checks the views that only one of the layouts may contain.
     */
    public static TriggerListCell create(Context context, int trackNum, int poiId, boolean detailsDisclosureVisible)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        TriggerListCell cell;

        // 65535: the row stands for the whole set, not a single POI
        if (poiId == 65535)
            cell = (TriggerListCell) layoutInflater.inflate(R.layout.cell_triggerlist_group, null);
        else
            cell = (TriggerListCell) layoutInflater.inflate(R.layout.cell_triggerlist, null);

        cell.bind(trackNum, poiId, detailsDisclosureVisible);
        return cell;
    }

    public void bind(int trackNum, int poiId, boolean detailsDisclosureVisible)
    {
        if (poiId == 65535)
        {
            String description = null;
            String position = null;
            int numChallenges = 0;
            // 32 is 0x20, a plain set; it becomes 48 (0x30) only once challenges are loaded for
            // this track.
            int certificateFlags = 32;

            int numPOIs = Globals.getPOIs().getNumPOIsForTrack(trackNum);

            // With lap recording allowed, the row shows only the waypoint count, with an empty
            // description.
            if (Defines.allowsLapRecording)
            {
                position = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls__hu_Waypoints), numPOIs);
                description = "";
            } else if (Globals.getLaps().isTrackSet(trackNum))
            {
                description = Globals.getLaps().getCertificateForTrack(trackNum) == 0 ? StringUtils.LOCSTR(R.string.ls_User_Track_Set) : StringUtils.LOCSTR(R.string.ls_Certified_Track_Set);
                Challenges challenges = Challenges.getInstance();

                // Undefined status shows the POI count and starts a challenge refresh; a later
                // bind picks up the Loading, Loaded or NoReply status.
                switch (challenges.getStatus())
                {
                    case ChallengesStatusUndefined:
                        position = String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls__hu_POIs_Triggers), numPOIs);
                        challenges.refreshChallenges(false, getContext());
                        break;
                    case ChallengesStatusLoading:
                        position = StringUtils.LOCSTR(R.string.ls_Loading_Challenges___);
                        break;
                    case ChallengesStatusLoaded:
                        position = StringUtils.LOCSTR(R.string.ls_No_Challenges_Available);
                        Vector challengesForTrack = challenges.challengesForLapIndex(trackNum, getContext());
                        // A null result means no challenges for this track, so the flags stay at
                        // 0x20 and the "no challenges" text stays.
                        if (challengesForTrack != null)
                        {
                            certificateFlags = 48;
                            numChallenges = challengesForTrack.size();
                            position = StringUtils.LOCSTR(R.string.ls_Challenges_Available);
                        }
                        break;
                    case ChallengesStatusNoReply:
                        position = StringUtils.LOCSTR(R.string.ls_Challenges_Offline);
                        break;
                }
            } else
            {
                description = Globals.getLaps().getCertificateForTrack(trackNum) == 0 ? StringUtils.LOCSTR(R.string.ls_User_POI_Set) : StringUtils.LOCSTR(R.string.ls_Certified_POI_Set);
                position = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls__hu_POIs_Triggers), numPOIs);
            }

            boolean detailsDisclosure = detailsDisclosureVisible;

            // An empty set without challenges gets no disclosure indicator, whatever the caller
            // asked for.
            if (certificateFlags != 48 && numPOIs == 0)
            {
                detailsDisclosure = false;
            }

            // Certificate 0 (user) adds 0x800 when empty and 0x400 otherwise, 1 adds 0x100, 2 adds
            // 0x200, and any other value adds no decoration bit.
            switch (Globals.getLaps().getCertificateForTrack(trackNum))
            {
                case 0:
                    if (numPOIs == 0)
                    {
                        certificateFlags |= 0x800;
                    } else
                    {
                        certificateFlags |= 0x400;
                    }
                    break;
                case 1:
                    certificateFlags |= 0x100;
                    break;
                case 2:
                    certificateFlags |= 0x200;
                    break;
            }

            // mark track sets with conflicts
            if (!Defines.allowsLapRecording && TrackSetConflicts.hasConflictsInSet(trackNum))
                certificateFlags |= 0x1000;

            bindRow(description, position, certificateFlags, detailsDisclosure, numChallenges);
        } else
        {
            // A single POI shows its full GPS coordinate text, its speaking description and no
            // challenge count.
            String position = Globals.getPOIs().getPOIPosition(poiId).convFullGPSCoordToStr();
            bindRow(Globals.getPOIs().getSpeakingDescription(poiId), position, getTriggerFlags(poiId), detailsDisclosureVisible, 0);
        }
    }

    /**
     * Packs a single POI's trigger image index into the low nibble with the 0x10 single-trigger
     * bit, then adds 0x400. For example, an image value of 0x23 is masked to 3, which gives 0x13
     * and then 0x413, so no decoration is drawn.
     */
    private int getTriggerFlags(int poiId)
    {
        int triggerFlags;

        out_int triggerImageId = new out_int();
        Globals.getPOIs().getTriggerType(poiId, triggerImageId, null);
        triggerFlags = 0x10 | (0xf & triggerImageId.value);

        Globals.getPOIs().isUserDefined(poiId);
        triggerFlags |= 0x400;

        return triggerFlags;
    }

    // 0x10: single trigger, 0x20: set, 0x30: set with challenges
    private static int getTriggerImageRes(int triggerFlags)
    {
        int imageResId = 0;

        // Only the two kind bits matter here; flags with neither 0x10 nor 0x20 set give 0, and
        // bindRow then hides the image.
        switch (triggerFlags & 0x30)
        {
            case 0x10:
                // The file extension is removed and the suffix is formatted in, then the result is
                // looked up by name as a field of R.drawable.
                String triggerImageName = POIs.getTriggerTypeListImageName(triggerFlags & 0xf);
                triggerImageName = triggerImageName.replace(".png", "");
                String suffix = (triggerFlags & 0x40) == 0x40 ? "navigation" : "";
                // The suffix is either "navigation" or empty, depending on bit 0x40.
                triggerImageName = String.format(Locale.ENGLISH, StringUtils.convertFormatSpecifiers(triggerImageName), suffix);
                try
                {
                    Field idField = R.drawable.class.getField(triggerImageName);
                    // A name with no matching R.drawable field is logged and leaves the id at 0,
                    // so the row shows no icon instead of failing.
                    imageResId = idField.getInt(null);
                } catch (Exception e)
                {
                    Log.e("ERROR", "Failure to get drawable id.", e);
                }
                break;
            case 0x20:
                imageResId = R.drawable.poiset;
                break;
            case 0x30:
                imageResId = R.drawable.poisetwithchallenges;
                break;
        }

        return imageResId;
    }

    // decoration bits live in the upper byte of the flags
    private static int getDecorationImageRes(int triggerFlags)
    {
        // The mask keeps the conflict bit, so each case matches an exact combination: 0x1400,
        // 0x1100 and 0x1200 are a conflict on a user, certificate-1 or certificate-2 set.
        switch (triggerFlags & 0xff00)
        {
            case 0x400:
                return 0;    // Does not need to be painted
            case 0x800:
                // The empty-set decoration is a real drawable and is made visible, unlike the 0
                // results.
                return R.drawable.empty;
            case 0x100:
            case 0x200:
                return 0;    // Does not need to be painted
            case 0x1400:
                return R.drawable.listiconexclamation;
            case 0x1100:
                return R.drawable.listiconexclamation;
            case 0x1200:
                return R.drawable.listiconexclamation;
        }

        return 0;    // Does not need to be painted
    }

    private void bindRow(String title, String position, int imageFlags, boolean detailsDisclosureVisible, int numChallenges)
    {
        TextView descriptionLabel = (TextView) findViewById(R.id.descriptionLabel);
        descriptionLabel.setText(title);

        TextView positionLabel = (TextView) findViewById(R.id.positionLabel);
        positionLabel.setText(position);

        TextView numChallengesLabel = (TextView) findViewById(R.id.numChallengesLabel);
        // numChallengesLabel and decorationImageView exist only in some layouts, so findViewById
        // may return null and the null checks skip them.
        if (numChallengesLabel != null)
        {
            // A count of 0 clears the label instead of showing "0".
            if (numChallenges > 0)
                numChallengesLabel.setText(String.valueOf(numChallenges));
            else
                numChallengesLabel.setText(null);
        }

        int imageResId = getTriggerImageRes(imageFlags);
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        if (imageResId != 0)
        {
            imageView.setImageResource(imageResId);
            imageView.setVisibility(VISIBLE);
        } else
            imageView.setVisibility(GONE);

        int decorationImageResId = getDecorationImageRes(imageFlags);
        ImageView decorationImageView = (ImageView) findViewById(R.id.decorationImageView);
        if (decorationImageView != null)
        {
            if (decorationImageResId != 0)
            {
                decorationImageView.setImageResource(decorationImageResId);
                decorationImageView.setVisibility(VISIBLE);
            } else
                decorationImageView.setVisibility(GONE);
        }

        setDetailsDisclosureVisible(detailsDisclosureVisible);
    }

}
