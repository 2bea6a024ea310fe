/*
 * Shows a frequency in Hz in one of three modes: short whole numbers (optionally with the raw
 * value as "raw/filtered"), one-decimal precision, or the raw value. Each tap cycles Short,
 * Precision, Raw and back to Short. The title switches between the normal title and the raw title
 * depending on the mode. setFrequenceAndErrorAndWarningNotApplicable formats the inputs for the
 * current mode, picks a normal, warning or error background, and hands value and unit to
 * setValues.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.tripmaster.R;

import java.util.Locale;


public class FrequenceGadget extends DigitalGadget {
    public enum FrequencyDisplayType {
        FrequencyDisplayPrecision,
        FrequencyDisplayShort,
        FrequencyDisplayRaw
    }

    /**
     * The raw title is shown only in Raw mode; title2 holds the title used in Short and Precision
     * modes.
     */
    private String rawTitle;
    private String title2;
    private FrequencyDisplayType displayType;

    public FrequenceGadget(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DigitalGadget);
        // Attribute index 4 of the DigitalGadget styleable defaults to true, so the gadget starts
        // in Short mode unless the layout sets it otherwise.
        boolean shortMode = a.getBoolean(4, true);
        displayType = shortMode ? FrequencyDisplayType.FrequencyDisplayShort : FrequencyDisplayType.FrequencyDisplayPrecision;

        String title = a.getString(2);
        a.recycle();

        a = getContext().obtainStyledAttributes(attrs, R.styleable.FrequenceGadget);
        // This local variable shadows the field; the field is only set through setTitleAndRawTitle
        // below, which also applies the title for the initial mode.
        String rawTitle = a.getString(0);
        a.recycle();

        setTitleAndRawTitle(title, rawTitle);

        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cycleDisplayType();
            }
        });

        setDecorationIcon(R.drawable.precision);
    }

    public void setTitleAndRawTitle(final String title, final String rawTitle) {
        title2 = title;
        this.rawTitle = rawTitle;
        updateTitle();
    }

    private void updateTitle() {
        switch (displayType) {
            case FrequencyDisplayShort:
            case FrequencyDisplayPrecision:
                setTitle(title2);
                break;
            case FrequencyDisplayRaw:
                setTitle(rawTitle);
                break;
        }
    }

    /**
     * Switches to the next display type.
     */
    protected void cycleDisplayType() {
        if (displayType == FrequencyDisplayType.FrequencyDisplayShort) {
            displayType = FrequencyDisplayType.FrequencyDisplayPrecision;
        }
        else if (displayType == FrequencyDisplayType.FrequencyDisplayPrecision) {
            displayType = FrequencyDisplayType.FrequencyDisplayRaw;
        }
        else if (displayType == FrequencyDisplayType.FrequencyDisplayRaw) {
            displayType = FrequencyDisplayType.FrequencyDisplayShort;
        }
        else {
            Log.e("ERROR", "inconsistency in FrequencyDisplayType");
        }

        // while no value is available only the display type changes
        if (!value.equals("-")) {
            updateTitle();
            switch (displayType) {
                case FrequencyDisplayPrecision:
                    int i = value.indexOf('/');
                    if (i == -1) {
                        value += ".0";
                    } else {
                        value = value.substring(i + 1) + ".0";
                    }
                    break;
                case FrequencyDisplayShort:
                case FrequencyDisplayRaw:
                    break;
            }
        }

        invalidate();
    }

    public void setFrequenceAndErrorAndWarningNotApplicable(int f_1000, int rawf_1000, boolean error, boolean warning, boolean unavailable) {
        // Only the remainder below 1000 is used, so 1234 becomes 234, which shows as 23.4 in
        // Precision mode.
        f_1000 = f_1000 % 1000;
        rawf_1000 = rawf_1000 % 1000;

        String frequencyString, unit = "Hz";
        if (unavailable) {
            unit = "";
            frequencyString = "-";
            error = false;
        } else {
            switch (displayType) {
                case FrequencyDisplayPrecision:
                    frequencyString = String.format(Locale.ENGLISH, "%.1f", (double) f_1000 / 10.0);
                    break;

                case FrequencyDisplayRaw:
                    frequencyString = String.format(Locale.ENGLISH, "%.1f", (double) rawf_1000 / 10.0);
                    break;

                default:
                    // Rounds to whole units by adding half a unit: (234 + 5) / 10 = 23.
                    int f = (f_1000 + 5) / 10;
                    int l;
                    // The slash form is considered only when the raw and filtered inputs differ
                    // and the kShowDetailedUpdateRates preference is on.
                    if (f_1000 != rawf_1000 && PoorMansPalmOS.PrefGetAppBooleanPreference("kShowDetailedUpdateRates")) {
                        l = (rawf_1000 + 5) / 10;
                        // l and lr count the digits (1 to 3) of the rounded raw and filtered
                        // values. The pair is shown only if both plus the slash fit in 4
                        // characters. For example, raw 50 and filtered 250 give "5/25" (1 + 2 + 1
                        // = 4), while two 2-digit values need 5 characters and fall back to the
                        // filtered value alone.
                        l = l < 10 ? 1 : l < 100 ? 2 : 3;
                        int lr = f < 10 ? 1 : f < 100 ? 2 : 3;
                        if (l + lr + 1 <= 4) { // two decimal numbers with a slash as separator
                            frequencyString = String.format(Locale.ENGLISH, "%.0f/%.0f", (double) rawf_1000 / 10.0, (double) f_1000 / 10.0);
                        } else {
                            frequencyString = String.format(Locale.ENGLISH, "%.0f", (double) f_1000 / 10.0);
                        }
                    } else {
                        frequencyString = String.format(Locale.ENGLISH, "%.0f", (double) f_1000 / 10.0);
                    }
                    break;
            }
        }

        // An unavailable value always gets the normal background, since error was cleared above;
        // otherwise an error takes precedence over a warning.
        Background b = Background.NormalBackground;
        if (!unavailable) {
            if (error)
                b = Background.ErrorBackground;
            else if (warning)
                b = Background.WarningBackground;
        }

        // The view is redrawn here only when the background actually changes; setValues handles
        // the text.
        if (background != b) {
            setBackgroundValue(b);
            invalidate();
        }

        setValues(frequencyString, unit);
    }
}
