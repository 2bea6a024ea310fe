/*
 * Builds one row of the lap list from cell_laplist. bindLapType turns a lap record into display
 * strings, asks computeFlags for an int whose low five bits hold a vehicle type and whose higher
 * bits mark lap properties, and passes both to bind, which shows or hides one icon per bit. The
 * second create skips that path and binds prepared strings and flags directly, so its callers can
 * also pass bits computeFlags never sets, such as 8192, 16384 and 32768.
 */
package com.obrivik.laptimer.views.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.views.collections.TagsView;
import com.obrivik.tripmaster.R;

import unnamed.ThemeHelper;

public class LapListCell extends Cell {
    public static LapListCell create(Context context, Laps.LapTimeType laptime, int referenceLapIndex) {
        LapListCell cell = (LapListCell) LayoutInflater.from(context).inflate(R.layout.cell_laplist, null);
        cell.bindLapType(laptime, referenceLapIndex);
        return cell;
    }

    public static LapListCell create(Context context, String lapText, String speedText, String timeText, String dayText, int flags, int tags, int intermediates) {
        LapListCell cell = (LapListCell) LayoutInflater.from(context).inflate(R.layout.cell_laplist, null);
        cell.bind(lapText, speedText, timeText, dayText, flags, tags, intermediates);
        return cell;
    }

    /**
     * Bits set: 32 when the lap has data, 64 as well when that data comes from triggered
     * recording, 128 for a note, 512 for at least one intermediate, 256 for the fastest lap, 1024
     * when the lap is the track's reference, and 2048 or 4096 for video. Example: a lap with data,
     * not triggered, with a note and a vehicle of type 3 yields 32 | 128 | 3 = 163.
     */
    public static int computeFlags(Laps.LapTimeType laptime, int lapIndex, int referenceLapIndex) {
        int flags = 0;

        if (laptime.hasData) {
            flags |= 32;

            if (Laps.isTriggeredLapRecording(laptime.lapRecordingType)) {
                flags |= 64;
            }
        }

        if (laptime.note != null) {
            flags |= 128;
        }

        if (laptime.intermediateTimes != null && laptime.intermediateTimes.numIntermediates > 0) {
            flags |= 512;
        }

        if (Globals.getLaps().isFastestLap(lapIndex)) {
            flags |= 256;
        }

        if (Globals.getLaps().getReferenceLapIndexForTrack(referenceLapIndex) == lapIndex) {
            flags |= 1024;
        }

        // getVideoFields fills mode through the out_int holder; a non-null result means video
        // exists, and mode 1 selects bit 4096 while any other mode selects 2048.
        out_int mode = new out_int();
        if (Globals.getLaps().getVideoFields(lapIndex, null, mode) != null) {
            if (mode.value == 1) {
                flags |= 4096;
            } else {
                flags |= 2048;
            }
        }

        // The lowest five bits carry the vehicle type
        if (laptime.vehicleIndex != 0) {
            // Masking with 31 keeps the type inside the five low bits so it never sets a flag bit;
            // a type above 31 keeps only its low five bits.
            flags |= Globals.getVehicles().getVehiclesType(laptime.vehicleIndex) & 31;
        }

        return flags;
    }

    /**
     * Every icon is either shown or set GONE on each call, so binding again overwrites whatever an
     * earlier bind displayed.
     */
    public void bind(String lapText, String speedText, String timeText, String dayText, int flags, int tags, int intermediates) {
        TextView label;

        label = (TextView) this.findViewById(R.id.lapTimeLabel);
        label.setText(lapText);

        label = (TextView) this.findViewById(R.id.avgSpeedLabel);
        label.setText(speedText);

        label = (TextView) this.findViewById(R.id.timeLabel);
        label.setText(timeText);

        label = (TextView) this.findViewById(R.id.dayLabel);
        label.setText(dayText);

        ImageView flagView;

        flagView = (ImageView) this.findViewById(R.id.listiconbest);
        flagView.setVisibility(((flags & 256) == 256) ? VISIBLE : GONE);

        flagView = (ImageView) this.findViewById(R.id.listiconaligned);
        // 96 is 32 plus 64: data from triggered recording shows the aligned icon, data alone shows
        // the GPS icon, and without bit 32 the icon is hidden.
        if ((flags & 96) == 96) {
            flagView.setVisibility(VISIBLE);
            flagView.setImageResource(R.drawable.listiconaligned);
        } else if ((flags & 32) == 32) {
            flagView.setVisibility(VISIBLE);
            flagView.setImageResource(R.drawable.listicongps);
        } else {
            flagView.setVisibility(GONE);
        }

        flagView = (ImageView) this.findViewById(R.id.listiconexclamation);
        flagView.setVisibility(((flags & 8192) == 8192) ? VISIBLE : GONE);

        flagView = (ImageView) this.findViewById(R.id.listiconvideo);
        // When both video bits are set, 2048 wins and the plain video icon is shown.
        if ((flags & 2048) == 2048) {
            flagView.setVisibility(VISIBLE);
            flagView.setImageResource(R.drawable.listiconvideo);
        } else if ((flags & 4096) == 4096) {
            flagView.setVisibility(VISIBLE);
            flagView.setImageResource(R.drawable.listiconoverlaid);
        } else {
            flagView.setVisibility(GONE);
        }

        // The value, 0 through 31, is used as an index into ThemeHelper.vehicleIcons even when it
        // is 0 and the icon is hidden.
        int vehicle = (flags & 31);
        flagView = (ImageView) this.findViewById(R.id.listiconvehicle);
        flagView.setVisibility((vehicle == 0) ? GONE : VISIBLE);
        flagView.setImageResource(ThemeHelper.vehicleIcons[vehicle]);

        flagView = (ImageView) this.findViewById(R.id.listiconrecordingflag);
        flagView.setVisibility(((flags & 16384) == 16384) ? VISIBLE : GONE);

        flagView = (ImageView) this.findViewById(R.id.listiconrecordingflagintermediate);
        flagView.setVisibility(((flags & 32768) == 32768) ? VISIBLE : GONE);

        flagView = (ImageView) this.findViewById(R.id.listiconreference);
        flagView.setVisibility(((flags & 1024) == 1024) ? VISIBLE : GONE);

        flagView = (ImageView) this.findViewById(R.id.listiconintermediates);
        // Counts 1 through 8 each have their own icon; 0, negative counts and counts above 8 hide
        // it. Bit 512 from computeFlags is not read here; this count decides instead.
        switch (intermediates) {
            case 1:
                flagView.setVisibility(VISIBLE);
                flagView.setImageResource(R.drawable.listiconintermediate1);
                break;
            case 2:
                flagView.setVisibility(VISIBLE);
                flagView.setImageResource(R.drawable.listiconintermediate2);
                break;
            case 3:
                flagView.setVisibility(VISIBLE);
                flagView.setImageResource(R.drawable.listiconintermediate3);
                break;
            case 4:
                flagView.setVisibility(VISIBLE);
                flagView.setImageResource(R.drawable.listiconintermediate4);
                break;
            case 5:
                flagView.setVisibility(VISIBLE);
                flagView.setImageResource(R.drawable.listiconintermediate5);
                break;
            case 6:
                flagView.setVisibility(VISIBLE);
                flagView.setImageResource(R.drawable.listiconintermediate6);
                break;
            case 7:
                flagView.setVisibility(VISIBLE);
                flagView.setImageResource(R.drawable.listiconintermediate7);
                break;
            case 8:
                flagView.setVisibility(VISIBLE);
                flagView.setImageResource(R.drawable.listiconintermediate8);
                break;
            default:
                flagView.setVisibility(GONE);
                break;
        }

        flagView = (ImageView) this.findViewById(R.id.listiconnote);
        flagView.setVisibility(((flags & 128) == 128) ? VISIBLE : GONE);

        TagsView tagsView = (TagsView) this.findViewById(R.id.tagsView);
        tagsView.setTags(tags);
    }

    public void bindLapType(Laps.LapTimeType laptime, int referenceLapIndex) {
        // A null lap returns without touching any view, leaving whatever the cell showed before.
        if (laptime == null) {
            return;
        }

        long standardReferenceDistance = laptime.overallDistance10;
        // For recording type 2 the lap's own distance is replaced by the value
        // standardTrackDistance10 derives from the track lap at the reference index and that
        // distance, so the average speed uses the derived distance.
        if (laptime.lapRecordingType == 2) {
            standardReferenceDistance = Globals.getLaps().standardTrackDistance10(Globals.getLaps().getTrackLapTime(referenceLapIndex), laptime.overallDistance10);
        }

        int speed10 = FixTypes.calcSpeedForDistanceAndTime(standardReferenceDistance, laptime.lapTime100);
        // Zero distance forces 65535, the value the code below treats as no speed, so bind
        // receives null for the speed text instead of a computed value.
        if (standardReferenceDistance == 0) {
            speed10 = 65535;
        }

        String speed = "";

        String timeString = StringUtils.ticksString(laptime.lapTime100, true);

        if (speed10 != 65535) {
            speed = "" + StringUtils.speedString(speed10, true, false) + " ∅";
        } else {
            speed = null;
        }

        String time = StringUtils.timeStringFromSeconds(laptime.dateAndTimeInSeconds, false, false);
        String day = StringUtils.dateStringLocalized(laptime.dateAndTimeInSeconds, false, true);

        int flags = computeFlags(laptime, referenceLapIndex, Globals.getLaps().getTrackLapTime(referenceLapIndex));
        int tags = laptime.tags;
        int intermediates = (laptime.intermediateTimes != null) ? laptime.intermediateTimes.numIntermediates : 0;
        bind(timeString, speed, time, day, flags, tags, intermediates);

        // Sets the whole row fully opaque after binding.
        setAlpha(1);
    }

    public LapListCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
