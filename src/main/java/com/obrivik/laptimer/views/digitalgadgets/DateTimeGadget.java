/*
 * Shows a seconds value as one of three things, chosen by an XML attribute: a localized date, a
 * time of day, or an hh:mm:ss duration. The time and duration modes can add hundredths of a
 * second. Updates go through setSecondsAndHundredsSecondsUtc, which stores the last seconds value
 * so that it can skip repeated redraws. An optional attribute makes a tap toggle precision and
 * rewrite the shown text in place.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

import java.util.Locale;


public class DateTimeGadget extends DigitalGadget {

    enum DisplayMode {
        DateSeconds,
        TimeSeconds,
        DeltaSeconds,
    }

    private DisplayMode displayMode;
    private boolean highPrecision;
    private long lastSeconds;

    public DateTimeGadget(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize the highPrecision option based on the xml attribute
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.DateTimeGadget);
        // When highPrecision is true, the time and delta modes leave the hundredths out.
        highPrecision = typedArray.getBoolean(4, false);
        int mode = typedArray.getInteger(1, 0);

        // Mode 1 selects time of day and mode 2 the delta. Any other value, including the default
        // 0, selects the date.
        switch (mode) {
            case 1:
                displayMode = DisplayMode.TimeSeconds;
                break;
            case 2:
                displayMode = DisplayMode.DeltaSeconds;
                break;
            default:
                displayMode = DisplayMode.DateSeconds;
                break;
        }

        // Should the time gadget be clicked to change precision?
        if (typedArray.getBoolean(0, false)) {
            this.setAllowsHighPrecision();
        }

        typedArray.recycle();
    }

    public void setSecondsAndHundredsSecondsUtc(long seconds, short hundredtsSeconds, boolean showGmtString) {
        String unit = null;
        String tm;

        // Zero seconds counts as no data and shows a dash.
        if (seconds != 0) {
            switch (displayMode) {

                case DateSeconds:
                    if (seconds != lastSeconds) {
                        setValues(StringUtils.dateStringLocalized(seconds, showGmtString, false), null);
                    }
                    break;

                case TimeSeconds:
                    // With hundredths hidden, the text depends only on the second, so a repeated
                    // second needs no redraw.
                    if (seconds == lastSeconds && highPrecision) {
                        break;
                    }

                    tm = StringUtils.timeStringFromSeconds(seconds, showGmtString, true);

                    // Show an AM/PM suffix as the unit
                    if (tm.toUpperCase(Locale.getDefault()).endsWith(" AM")
                            || tm.toUpperCase(Locale.getDefault()).endsWith(" PM")) {
                        // For example, "9:05:12 PM" gives the value "9:05:12" and the unit "PM".
                        // Cutting three characters also drops the space.
                        unit = tm.substring(tm.length() - 2);
                        tm = tm.substring(0, tm.length() - 3);
                    }

                    // Append hundredths of seconds unless switched off
                    setValues(!highPrecision ? tm + String.format(Locale.ENGLISH, ".%02d", hundredtsSeconds) : tm, unit);
                    break;

                default:
                    // Delta values are displayed as hh:mm:ss
                    if (seconds == lastSeconds && highPrecision) {
                        break;
                    }

                    // Hours are not wrapped at 24, so 90061 seconds shows as 25:01:01.
                    tm = String.format(Locale.ENGLISH, "%02d:%02d:%02d", (seconds / 60 / 60), (seconds % 3600) / 60, (seconds % 60));
                    setValues(!highPrecision ? tm + String.format(Locale.ENGLISH, ".%02d", hundredtsSeconds) : tm, null);
                    break;
            }
        }
        else {
            setValues("-", null);
        }

        // This is stored after every call, including zero, for the repeat checks above.
        lastSeconds = seconds;
    }

    public void setAllowsHighPrecision() {
        // Tapping the gadget toggles the hundredths of seconds
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimeGadget.this.togglePrecision();
            }
        });

        this.setDecorationIcon(R.drawable.precision);
    }

    private void togglePrecision() {
        highPrecision = !highPrecision;
        // The shown text is rewritten at once. Turning highPrecision on cuts the three-character
        // ".hh" suffix, and turning it off appends ".00" until the next update brings real
        // hundredths. Dates and dashes are left unchanged.
        if (!value.equals("-")
                && (displayMode == DisplayMode.TimeSeconds
                || displayMode == DisplayMode.DeltaSeconds
        )
                ) {
            if (highPrecision) {
                value = value.substring(0, value.length() - 3);
            } else {
                value += ".00";
            }
        }
        invalidate();
    }
}
