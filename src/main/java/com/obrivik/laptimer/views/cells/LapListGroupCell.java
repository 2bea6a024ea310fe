/*
 * Builds a list row that sums up a run of consecutive laps as a day, session or year group. create
 * inflates the row and calls configure, which reads the first lap from the global lap store, shows
 * the lap count, and picks the icon and two labels by grouping level. The static getLapRangeText
 * gives the start-to-end clock time text used by the day and session rows.
 */
package com.obrivik.laptimer.views.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.palmos.DateTimeType;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.tripmaster.R;

public class LapListGroupCell extends Cell
{
    public LapListGroupCell(Context context, AttributeSet attr)
    {
        super(context, attr);
    }

    /**
     * The inflated layout's root must be a LapListGroupCell or the cast throws.
     */
    public static LapListGroupCell create(Context context, int firstLapIndex, int level, int count, int numLaps, boolean moreThanOneDay)
    {
        LapListGroupCell cell = (LapListGroupCell) LayoutInflater.from(context).inflate(R.layout.cell_laplistgroup, null);
        cell.configure(firstLapIndex, level, count, numLaps, moreThanOneDay);
        return cell;
    }

    public void configure(int firstLapIndex, int level, int count, int numLaps, boolean moreThanOneDay)
    {
        Laps.LapTimeType lap=Globals.getLaps().getLapTime(firstLapIndex);

        // The range covers count laps from firstLapIndex, so the last index is first + count - 1;
        // for example, first 10 with count 3 gives laps 10 to 12.
        String lapRange = getLapRangeText(firstLapIndex, firstLapIndex + count - 1);
        ((TextView) findViewById(R.id.numLapsLabel)).setText(String.valueOf(count));

        String dateString = StringUtils.dateStringLocalized(lap.dateAndTimeInSeconds,  false, true);

        // Only levels 4, 5 and 6 set the icon and labels; any other level leaves them as the
        // layout has them, with just the lap count filled in.
        switch (level)
        {
            case 4:    // day
                ((ImageView)findViewById(R.id.imageView)).setImageResource(R.drawable.listicontrackday);
                ((TextView)findViewById(R.id.textLabel)).setText(dateString);
                TextView detailLabel = (TextView) findViewById(R.id.detailTextLabel);
                detailLabel.setText(StringUtils.LOCSTR(R.string.ls_Day) + " " + lapRange);
                break;

            case 5:    // session
                ((ImageView)findViewById(R.id.imageView)).setImageResource(R.drawable.listiconsession);
                // When the list spans more than one day, the session detail carries the localized
                // date after the session word; otherwise only the word is shown.
                if(moreThanOneDay)
                {
                    ((TextView)findViewById(R.id.textLabel)).setText(lapRange);
                    ((TextView)findViewById(R.id.detailTextLabel)).setText(StringUtils.LOCSTR(R.string.ls_Session) + " " + dateString);
                }
                else{
                    ((TextView)findViewById(R.id.textLabel)).setText(lapRange);
                    ((TextView)findViewById(R.id.detailTextLabel)).setText(StringUtils.LOCSTR(R.string.ls_Session));
                }
                break;
            case 6:    // year
                DateTimeType dateTime = DateTimeType.fromSeconds(lap.dateAndTimeInSeconds);
                ((ImageView)findViewById(R.id.imageView)).setImageResource(R.drawable.listiconyear);
                ((TextView)findViewById(R.id.textLabel)).setText(String.valueOf(dateTime.year));
                TextView label = (TextView) findViewById(R.id.detailTextLabel);
                label.setText(StringUtils.LOCSTR(R.string.ls_Year));
                break;
        }
    }

    /**
     * Returns the start and end clock times of the lap run, or an empty string when the first lap
     * is missing or is stamped no more than 60 seconds after its day start.
     */
    public static String getLapRangeText(int firstLap, int lastLap)
    {
        String lapRange = "";

        Laps.LapTimeType lap = Globals.getLaps().getLapTime(firstLap);

        // A lap at day start + 30 seconds gives an empty range, and one at day start + 61 seconds
        // gets a range.
        if ((lap != null) && (lap.dateAndTimeInSeconds > (PoorMansPalmOS.TimNormSecondsToDay(lap.dateAndTimeInSeconds) + 60L)))   // no range for laps stamped within the first minute of the day
        {
            String startTimeString = StringUtils.timeStringFromSeconds(lap.dateAndTimeInSeconds, false, false);

            if (lastLap > firstLap)
                lap = Globals.getLaps().getLapTime(lastLap);

            // lapTime100 is in hundredths of a second and integer division drops the rest, so 9250
            // adds 92 seconds to the last lap's start; for a single lap, the first lap supplies
            // both ends.
            String endTimeString = StringUtils.timeStringFromSeconds(lap.dateAndTimeInSeconds + (lap.lapTime100 / 100L), false, false);

            lapRange = startTimeString + " - " + endTimeString;
        }

        return lapRange;
    }
}
