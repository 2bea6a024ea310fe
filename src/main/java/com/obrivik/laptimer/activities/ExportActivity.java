/*
 * Lets the user pick which recorded laps to export and in which file formats, then sends them by
 * share or mail through ExportMailer. onCreate reads the lap index and allowed-format bitmask from
 * the intent and wires the switches, spinner and buttons; onStart fills the scope spinner and
 * restores the last scope. Each switch or scope change saves preferences and runs updateControls,
 * which re-derives every switch and the lap count from formatsAllowed, the scope and saved
 * preferences. At export time fillRangeIndexes turns the spinner position into first, last and
 * track indexes, and exportWith ORs the checked switches into a format mask.
 */
package com.obrivik.laptimer.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.PermissionRequestingActivity;
import com.obrivik.gpslibrary.model.ImportExport;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.laptimer.views.MapGadget;
import com.obrivik.tripmaster.R;

import java.util.Locale;

import unnamed.ExportMailer;

public class ExportActivity extends PermissionRequestingActivity
{
    /**
     * Lap the screen was opened from, or 65535 when no "lapIndex" extra was passed; that value
     * switches scopes to the latest track, trackday or session.
     */
    private int                 lapIndex;
    /**
     * Bitmask from the intent; each ImportExport flag bit gates one switch in updateControls, and
     * 0 (no extra) leaves every format switch disabled.
     */
    private int                 formatsAllowed;

    private ToggleButton        csvSwitch;
    private ToggleButton        lapTimerSwitch;
    private ToggleButton        kmlSwitch;
    private ToggleButton        pdfSwitch;
    private ToggleButton        vboSwitch;
    private ToggleButton        nmeaSwitch;
    private ToggleButton        gpxSwitch;
    private ToggleButton        allSwitch;

    private TextView            informationLabel;
    private TextView            selectedLapNumLabel;
    private MapGadget           mapGadget;

    /**
     * Set true on the first switch change; until then the KML switch defaults to checked instead
     * of its stored value.
     */
    private final String selectionSetKey = "kExportControllerSelectionSet";
    private final String csvKey          = "kExportControllerCSV";
    private final String lapTimerKey     = "kExportControllerLapTimer";
    private final String kmlKey          = "kExportControllerKML";
    private final String pdfKey          = "kExportControllerPDF";
    private final String vboKey          = "kExportControllerVBO";
    private final String nmeaKey         = "kExportControllerNMEA";
    private final String gpxKey          = "kExportControllerGPX";
    /**
     * Holds the spinner's display text, not its position, so onStart restores it by string match.
     */
    private final String selectedScopeKey= "kExportControllerSelectedScope";

    enum ExportScope
    {
        SelectedRangeAll,
        SelectedRangeTrack,
        SelectedRangeTrackday,
        SelectedRangeSession,
        SelectedRangeLap
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // Both extras fall back to their defaults when the intent has no extras at all.
        lapIndex = ((bundle != null) ? bundle.getInt("lapIndex", 65535) : 65535);
        formatsAllowed = ((bundle != null) ? bundle.getInt("formatsAllowed", 0) : 0);

        this.setContentView(R.layout.activity_export);

        csvSwitch    = (ToggleButton) findViewById(R.id.csvSwitch);
        lapTimerSwitch = (ToggleButton) findViewById(R.id.hlptrlSwitch);
        kmlSwitch    = (ToggleButton) findViewById(R.id.kmlSwitch);
        pdfSwitch    = (ToggleButton) findViewById(R.id.pdfSwitch);
        vboSwitch    = (ToggleButton) findViewById(R.id.vboSwitch);
        nmeaSwitch   = (ToggleButton) findViewById(R.id.nmeaSwitch);
        gpxSwitch    = (ToggleButton) findViewById(R.id.gpxSwitch);
        allSwitch    = (ToggleButton) findViewById(R.id.allSwitch);
        // Every switch, including "all", goes through switchChanged, so saving and refreshing
        // happen in one place.
        for(ToggleButton tb : getToggleButtons()) tb.setOnClickListener(switchListener);

        informationLabel        = (TextView) findViewById(R.id.informationLabel);
        selectedLapNumLabel     = (TextView) findViewById(R.id.selectedLapNumLabel);
        // A null sender gives the general text (type 10) in informationFor, as no switch has been
        // touched yet.
        informationLabel.setText(informationFor(null));

        Spinner spinner = (Spinner) findViewById(R.id.selectionSpinner);
        spinner.setOnItemSelectedListener(selectionListener);

        View button = findViewById(R.id.shareButton);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                exportByShare();
            }
        });
        button = findViewById(R.id.mailButton);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                exportByMail();
            }
        });
    }

    /**
     * Maps the spinner position to a scope. The position depends on which items onStart removed.
     * With lapMode 1, items[3] is always dropped, so the entry after it shifts into position 3 and
     * must be read as a single lap. Positions 4 and above are always the single lap.
     */
    private ExportScope selectedRange()
    {
        Spinner spinner = (Spinner) findViewById(R.id.selectionSpinner);
        int i = spinner.getSelectedItemPosition();
        switch(i)
        {
            case 0:
                return ExportScope.SelectedRangeAll;
            case 1:
                return ExportScope.SelectedRangeTrack;
            case 2:
                return ExportScope.SelectedRangeTrackday;
            case 3:
                return (Defines.lapMode != 1) ? ExportScope.SelectedRangeSession : ExportScope.SelectedRangeLap;
            default:
                return ExportScope.SelectedRangeLap;
        }
    }

    /**
     * Fills the export range for the current scope. Track scope sets first and last to 65535 and
     * picks a track instead. The other scopes set the track to 255 and give a lap range. With no
     * laps recorded, All gives last = 0 - 1 = -1.
     */
    private void fillRangeIndexes(out_int firstIndexOut, out_int lastIndexOut, out_int trackIndexOut)
    {
        switch(selectedRange())
        {
            case SelectedRangeAll:
                firstIndexOut.value        = 0;
                lastIndexOut.value         = Globals.getLaps().getOverallNumLapTimes() - 1;
                trackIndexOut.value        = 255;
            break;
            case SelectedRangeTrack:
                lastIndexOut.value         = 65535;
                firstIndexOut.value        = 65535;
                // The track of the lap the screen was opened from, or the current track if there
                // was none.
                if (lapIndex != 65535) trackIndexOut.value = Globals.getLaps().getTrackLapTime(lapIndex);
                else                   trackIndexOut.value = Globals.getLaps().getCurrentTrack();
            break;
            case SelectedRangeTrackday:
                if (lapIndex != 65535) Globals.getLaps().trackdayIndexes(lapIndex, firstIndexOut, lastIndexOut);
                else                   Globals.getLaps().latestTrackdayIndexes(firstIndexOut, lastIndexOut);
                trackIndexOut.value = 255;
            break;
            case SelectedRangeSession:
                if (lapIndex != 65535) Globals.getLaps().sessionIndexes(lapIndex, firstIndexOut, lastIndexOut);
                else                   Globals.getLaps().latestSessionIndexes(firstIndexOut, lastIndexOut);
                trackIndexOut.value = 255;
            break;
            case SelectedRangeLap:
                // A lap range of lapIndex to lapIndex. If reached with lapIndex 65535,
                // countSelectedLaps sees both ends as 65535 and the track as 255, and returns 0.
                lastIndexOut.value = firstIndexOut.value = lapIndex;
                trackIndexOut.value = 255;
            break;
        }
    }

    /**
     * Counts the laps that fillRangeIndexes selects. A real range counts inclusively, e.g. first
     * 10 and last 14 give 5. With no laps, All gives -1 - 0 + 1 = 0.
     */
    private int countSelectedLaps()
    {
        out_int firstIndex = new out_int();
        out_int lastIndex = new out_int();
        out_int trackIndex = new out_int();

        fillRangeIndexes(firstIndex, lastIndex, trackIndex);

        if ((firstIndex.value != 65535) && (lastIndex.value != 65535))
            return(lastIndex.value - firstIndex.value + 1);
        else
        {
            // Both ends are 65535, so only a track can give laps. Track 255 means no track was
            // chosen, so the count is 0.
            if (trackIndex.value == 255)
                return 0;
            else
                return(Globals.getLaps().getNumLapTimesFromTrack(trackIndex.value));
        }
    }

    /**
     * Rebuilds every switch from scratch. A format with its bit clear in formatsAllowed, or one
     * that doesn't fit the scope, is disabled and unchecked, so exportWith never includes it.
     * Otherwise the switch shows its stored preference. Then it syncs "all", the lap-count label
     * and the export buttons.
     */
    private void updateControls()
    {
        ExportScope scope = selectedRange();
        boolean singleLapSelected = (scope == ExportScope.SelectedRangeLap);
        // VBO, NMEA and GPX are turned off for the All and Track scopes. PDF also needs a single
        // lap and a map gadget.
        boolean multipleLapsSelected = ((scope == ExportScope.SelectedRangeAll) || (scope == ExportScope.SelectedRangeTrack));

        if ((formatsAllowed & ImportExport.flagBit1) == 0)
        {
            csvSwitch.setEnabled(false);
            csvSwitch.setChecked(false);
        }
        else
        {
            csvSwitch.setEnabled(true);
            csvSwitch.setChecked(PoorMansPalmOS.PrefGetAppBooleanPreference(csvKey));
        }

        if ((formatsAllowed & ImportExport.flagBit2) == 0)
        {
            lapTimerSwitch.setEnabled(false);
            lapTimerSwitch.setChecked(false);
        }
        else
        {
            lapTimerSwitch.setEnabled(true);
            lapTimerSwitch.setChecked(PoorMansPalmOS.PrefGetAppBooleanPreference(lapTimerKey));
        }

        if ((formatsAllowed & ImportExport.flagBit3) == 0)
        {
            kmlSwitch.setEnabled(false);
            kmlSwitch.setChecked(false);
        }
        else
        {
            kmlSwitch.setEnabled(true);
            // Before any switch change is recorded, KML starts checked whatever its stored value
            // is.
            if (PoorMansPalmOS.PrefGetAppBooleanPreference(selectionSetKey))	// Only use previous choice; default is always on
            {
                kmlSwitch.setChecked(PoorMansPalmOS.PrefGetAppBooleanPreference(kmlKey));
            }
            else
            {
                kmlSwitch.setChecked(true);
            }
        }

        if (((formatsAllowed & ImportExport.flagBit4) == 0) || (mapGadget == null) || (!singleLapSelected))
        {
            pdfSwitch.setEnabled(false);
            pdfSwitch.setChecked(false);
        }
        else
        {
            pdfSwitch.setEnabled(true);
            pdfSwitch.setChecked(PoorMansPalmOS.PrefGetAppBooleanPreference(pdfKey));
        }

        if (((formatsAllowed & ImportExport.flagBit5) == 0) || (multipleLapsSelected))
        {
            vboSwitch.setEnabled(false);
            vboSwitch.setChecked(false);
        }
        else
        {
            vboSwitch.setEnabled(true);
            vboSwitch.setChecked(PoorMansPalmOS.PrefGetAppBooleanPreference(vboKey));
        }

        if (((formatsAllowed & ImportExport.flagBit6) == 0) || (multipleLapsSelected))
        {
            nmeaSwitch.setEnabled(false);
            nmeaSwitch.setChecked(false);
        }
        else
        {
            nmeaSwitch.setEnabled(true);
            nmeaSwitch.setChecked(PoorMansPalmOS.PrefGetAppBooleanPreference(nmeaKey));
        }

        if (((formatsAllowed & ImportExport.flagBit7) == 0) || (multipleLapsSelected))
        {
            gpxSwitch.setEnabled(false);
            gpxSwitch.setChecked(false);
        }
        else
        {
            gpxSwitch.setEnabled(true);
            gpxSwitch.setChecked(PoorMansPalmOS.PrefGetAppBooleanPreference(gpxKey));
        }

        // "All" shows checked only when every enabled format switch is checked. Disabled ones are
        // ignored, so for the All scope, CSV and KML checked is enough.
        if (allSwitch != null)
        {
            boolean allChecked = true;
            for(ToggleButton tb : getToggleButtons())
            {
                if(tb.isEnabled() && tb != allSwitch && !tb.isChecked()) allChecked = false;
            }
            allSwitch.setChecked(allChecked);
        }

        // Update label that shows number of selected laps
        int n = countSelectedLaps();
        switch(scope)
        {
            // Shows the count with the name of the track the export would use, found the same way
            // as in fillRangeIndexes.
            case SelectedRangeTrack:
            {
                int fromTrackIndex = ((lapIndex != 65535) ? Globals.getLaps().getTrackLapTime(lapIndex) : Globals.getLaps().getCurrentTrack());
                selectedLapNumLabel.setText(String.format(StringUtils.getFormattedResource(R.string.ls__hu______lap_s__selected), n, StringUtils.LOCSTR(Globals.getLaps().getTracknameFromTrack(fromTrackIndex))));
            }
            break;
            case SelectedRangeSession:
                if (lapIndex == 65535)
                {
                    selectedLapNumLabel.setText(String.format(StringUtils.getFormattedResource(R.string.ls__hu_lap_s__for_last_session_selected), n));
                }
                else
                {
                    selectedLapNumLabel.setText(String.format(StringUtils.getFormattedResource(R.string.ls__hu_lap_s__from_lap_s_session_selected), n));
                }
            break;
            default:
                selectedLapNumLabel.setText(String.format(StringUtils.getFormattedResource(R.string.ls__hu_lap_s__selected), n));
            break;
        }

        Button shareButton = (Button) findViewById(R.id.shareButton);
        Button mailButton  = (Button) findViewById(R.id.mailButton);
        // A count of 0 or less (empty range, track 255, no laps) disables both export paths.
        shareButton.setEnabled((n > 0));
        mailButton.setEnabled((n > 0));
    }

    /**
     * Turns the touched switch into an export type code and returns that type's localized
     * description, with (TM) and (R) changed to their symbols. A null or unknown sender keeps code
     * 10.
     */
    private String informationFor(ToggleButton sender)
    {
        // Export type codes as understood by ImportExport.InformationForExportType
        int type = 10;
        if      (csvSwitch != null && sender == csvSwitch)         type = 0;
        else if (lapTimerSwitch != null && sender == lapTimerSwitch)   type = 3;
        else if (kmlSwitch != null && sender == kmlSwitch)         type = 2;
        else if (pdfSwitch != null && sender == pdfSwitch)         type = 7;
        else if (vboSwitch != null && sender == vboSwitch)         type = 4;
        else if (nmeaSwitch != null && sender == nmeaSwitch)        type = 5;
        else if (gpxSwitch != null && sender == gpxSwitch)         type = 6;
        return StringUtils.LOCSTR(ImportExport.InformationForExportType(type)).replace("(TM)", "\u2122").replace("(R)", "\u00AE");
    }

    /**
     * Without a PDF or "all" switch, both are left out of the array, so the loops skip them.
     */
    private ToggleButton[] getToggleButtons()
    {
        // Makes the PDF and all buttons optional
        if(pdfSwitch == null || allSwitch == null) return new ToggleButton[] {csvSwitch, lapTimerSwitch, kmlSwitch, vboSwitch, nmeaSwitch, gpxSwitch};
        else                                       return new ToggleButton[] {csvSwitch, lapTimerSwitch, kmlSwitch, pdfSwitch, vboSwitch, nmeaSwitch, gpxSwitch, allSwitch};
    }

    // MARK: Control events
    private final View.OnClickListener switchListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switchChanged(v);
        }
    };

    /**
     * Applies "all" to every enabled switch, then saves all seven format states before
     * updateControls reloads them. A switch that is disabled, and so unchecked, is saved as false,
     * so it comes back off when a later scope enables it.
     */
    public void switchChanged(View sender)
    {
        if(sender == allSwitch)
        {
            for(ToggleButton tb : getToggleButtons())
            {
                if(tb.isEnabled()) tb.setChecked(allSwitch.isChecked());
            }
        }
        PoorMansPalmOS.PrefSetAppBooleanPreference(csvKey, csvSwitch.isChecked());
        PoorMansPalmOS.PrefSetAppBooleanPreference(lapTimerKey, lapTimerSwitch.isChecked());
        PoorMansPalmOS.PrefSetAppBooleanPreference(kmlKey, kmlSwitch.isChecked());
        PoorMansPalmOS.PrefSetAppBooleanPreference(pdfKey, pdfSwitch.isChecked());
        PoorMansPalmOS.PrefSetAppBooleanPreference(vboKey, vboSwitch.isChecked());
        PoorMansPalmOS.PrefSetAppBooleanPreference(nmeaKey, nmeaSwitch.isChecked());
        PoorMansPalmOS.PrefSetAppBooleanPreference(gpxKey, gpxSwitch.isChecked());
        PoorMansPalmOS.PrefSetAppBooleanPreference(selectionSetKey, true);

        updateControls();
        // Explains the format just touched; selectionChanged resets this to the general text.
        if (sender != null) informationLabel.setText(informationFor((ToggleButton) sender));
    }

    private final AdapterView.OnItemSelectedListener selectionListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            selectionChanged(parent);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
            //NO-OP
        }
    };

    /**
     * Saves the selected label as the scope preference, then refreshes the switches and the lap
     * count for the new scope.
     */
    public void selectionChanged(View sender)
    {
        Spinner spinner = (Spinner) findViewById(R.id.selectionSpinner);
        PoorMansPalmOS.PrefSetAppStringPreference(selectedScopeKey, (String) spinner.getSelectedItem());
        updateControls();
        informationLabel.setText(informationFor(null));
    }

    /**
     * Builds the spinner list on each start by nulling the entries that don't apply, then packing
     * the rest in order. This gives the positions that selectedRange reads.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        String[] items = getResources().getStringArray(R.array.spinner_exportscope_list);
        Spinner spinner = (Spinner) findViewById(R.id.selectionSpinner);
        int allCount = items.length;
        if (lapIndex != 65535) // If coming from lap view, we only want a few options
        {
            // From a lap view the last entry becomes the one-based lap label, e.g. lapIndex 4
            // shows "#5".
            items[allCount - 1] = String.format(Locale.ENGLISH, "#%d", lapIndex + 1);    // Put lapIndex in last single-lap element
            if (Defines.lapMode == 1) items[3] = null;
        }
        else
        {
            // With no source lap the single-lap entry is dropped. The session entry goes when
            // lapMode is 1 or no session was recorded, the trackday entry when none was recorded,
            // and the track entry when no laps exist.
            items[4] = null;
            if (Defines.lapMode == 1) items[3] = null;
            else
            {
                long recorded = Globals.getLaps().latestSessionSeconds();
                if (recorded == 0) items[3] = null;
            }
            long recorded = Globals.getLaps().latestTrackdaySeconds();
            // The trackday entry shows the trackday's date rather than the resource text.
            if (recorded != 0) items[2] = StringUtils.dateString(recorded, false, false, false);
            else items[2] = null;
            if (Globals.getLaps().getOverallNumLapTimes() == 0) items[1] = null;
        }
        {
            int n = 0;
            for (int i = 0; i < allCount; i++) if (items[i] != null) n = n + 1;
            String[] finalItems = new String[n];
            n = 0;
            for (int i = 0; i < allCount; i++) if (items[i] != null)
            {
                finalItems[n] = items[i];
                n = n + 1;
            }
            spinner.setAdapter(new ArrayAdapter(this, R.layout.spinner_item, finalItems));
            // Restores the saved label only if it is still in the list. A date or "#n" label that
            // has changed is not found, so the last entry is selected instead.
            String oldScope = PoorMansPalmOS.PrefGetAppStringPreference(selectedScopeKey);
            if (oldScope != null) {
                boolean foundInterimScope = false;
                for (int i = 0; i < finalItems.length; i++) {
                    if (finalItems[i].equals(oldScope)) {
                        foundInterimScope = true;
                        spinner.setSelection(i);
                        break;
                    }
                }
                if (!foundInterimScope) spinner.setSelection(finalItems.length - 1);
            }
            else
            {
                spinner.setSelection(finalItems.length - 1);
            }
        }
        // Refreshes the switches and count for whatever selection the spinner now has.
        updateControls();
    }


    // MARK: Button clicks

    private void exportWith(ExportMailer.ExportChannel channel, ExportMailer.ResultCallback callback)
    {
        // Builds the format mask from checked switches only; updateControls has already unchecked
        // any disallowed ones. E.g. CSV and KML checked give flagBit1 | flagBit3.
        int format = 0;
        if (csvSwitch.isChecked()) format |= ImportExport.flagBit1;
        if (lapTimerSwitch.isChecked()) format |= ImportExport.flagBit2;
        if (kmlSwitch.isChecked()) format |= ImportExport.flagBit3;
        if (pdfSwitch.isChecked()) format |= ImportExport.flagBit4;
        if (vboSwitch.isChecked()) format |= ImportExport.flagBit5;
        if (nmeaSwitch.isChecked()) format |= ImportExport.flagBit6;
        if (gpxSwitch.isChecked()) format |= ImportExport.flagBit7;

        out_int firstIndex = new out_int();
        out_int lastIndex = new out_int();
        out_int trackIndex = new out_int();

        // The range is worked out again at export time, so it always matches the spinner's current
        // selection.
        fillRangeIndexes(firstIndex, lastIndex, trackIndex);
        ExportMailer.exportLaps(firstIndex.value, lastIndex.value, trackIndex.value, format, mapGadget, ExportActivity.this, channel, callback);
    }

    public void exportByMail()
    {
        this.exportWith(ExportMailer.ExportChannel.ExportChannelMail, new ExportMailer.ResultCallback() {
            @Override
            public void onResult(boolean result) {
                // The activity closes only on a true result, so a failed export leaves the user's
                // choices on screen.
                if(result) finish();
            }
        });
    }

    public void exportByShare()
    {
        exportWith(ExportMailer.ExportChannel.ExportChannelShare, new ExportMailer.ResultCallback() {
            @Override
            public void onResult(boolean result) {
                if(result) finish();
            }
        });
    }
}
