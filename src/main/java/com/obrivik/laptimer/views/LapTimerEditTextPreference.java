/*
 * An edit-text preference whose summary shows the current text by filling a template captured at
 * construction. The template is the summary from attributes, or a localized fallback when none was
 * given. getSummary substitutes the placeholders on every call. setText notifies listeners so the
 * shown summary refreshes.
 */
package com.obrivik.laptimer.views;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

public class LapTimerEditTextPreference extends EditTextPreference {
    private CharSequence defaultSummary;

    /**
     * Called by every constructor after super; the null check keeps the first capture.
     */
    private void captureDefaultSummary() {
        //Only take the initial summary once
        if (defaultSummary == null) {
            // super is used because this class's override returns the filled-in text, not the raw
            // template.
            defaultSummary = super.getSummary();
            if (defaultSummary == null) {
                defaultSummary = StringUtils.LOCSTR(R.string.ls_This_preference_s_current_value__CURRENTVALUE);
            }
        }
    }

    public LapTimerEditTextPreference(Context context) {
        super(context);
        captureDefaultSummary();
    }

    public LapTimerEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        captureDefaultSummary();
    }

    public LapTimerEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        captureDefaultSummary();
    }

    @Override
    public CharSequence getSummary() {
        // CURRENTVALUE becomes the text in single quotes and PRODUCTNAME becomes the app name, so
        // text 42 in "Value CURRENTVALUE" gives "Value '42'". The method returns null while no
        // text is set.
        CharSequence sum = getText();
        if (defaultSummary != null && sum != null) {
            return defaultSummary
                    .toString()
                    .replace("CURRENTVALUE", "'" + sum.toString() + "'")
                    .replace("PRODUCTNAME", Defines.appName);
        } else return null;
    }

    @Override
    public void setText(String text) {
        // notifyChanged makes the preference row redraw, so the summary shows the new text.
        super.setText(text);
        notifyChanged();
    }
}
