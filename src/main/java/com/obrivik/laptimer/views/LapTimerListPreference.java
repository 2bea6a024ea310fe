/*
 * A list preference that shows the label of the selected entry by filling a summary template
 * captured at construction, with a localized fallback when no summary was given. setValue notifies
 * listeners so the shown summary refreshes.
 */
package com.obrivik.laptimer.views;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

public class LapTimerListPreference extends ListPreference {
    private CharSequence defaultSummary;

    /**
     * Called by both constructors after super; super.getSummary is used so the raw template is
     * captured, not the filled-in text.
     */
    private void captureDefaultSummary() {
        //Only take the initial summary once
        if (defaultSummary == null) {
            defaultSummary = super.getSummary();
            if (defaultSummary == null) {
                defaultSummary = StringUtils.LOCSTR(R.string.ls_This_preference_s_current_value__CURRENTVALUE);
            }
        }
    }

    public LapTimerListPreference(Context context) {
        super(context);
        captureDefaultSummary();
    }


    public LapTimerListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        captureDefaultSummary();
    }

    @Override
    public CharSequence getSummary() {
        // This uses the visible entry label rather than the stored value, so the entry
        // "Kilometers" shows as "'Kilometers'". getEntry is null when no entry matches the value,
        // and then no summary is shown.
        CharSequence sum = getEntry();
        if (defaultSummary != null && sum != null) {
            return defaultSummary
                    .toString()
                    .replace("CURRENTVALUE", "'" + sum.toString() + "'")
                    .replace("PRODUCTNAME", Defines.appName);
        } else {
            return null;
        }
    }

    @Override
    public void setValue(String value) {
        // notifyChanged makes the preference row redraw with the new entry.
        super.setValue(value);
        notifyChanged();
    }
}
