/*
 * Lets the user edit a long integer with a row of single-digit NumberPicker wheels and returns it
 * as the activity result. onCreate reads the value, range, fraction, unit and labels from the
 * intent extras and clamps them with applyRange. It then works out how many integer digits the
 * maximum needs and sets up the pickers in the picker container, one wheel per digit plus one per
 * decimal place implied by fraction. Each wheel change rebuilds the value from all visible wheels,
 * clamps it to the range and refreshes the label, while updatePickers does the reverse and splits
 * value into digits. save and cancel both return the current value under "value" and differ only
 * in the result code.
 */
package com.obrivik.laptimer.activities.picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.laptimer.views.cells.LabeledValueCell;
import com.obrivik.tripmaster.R;

import java.util.Locale;

public class LongValueEditActivity extends Activity {

    /**
     * A minValue or maxValue extra equal to this marker is treated by applyRange as having no
     * bound.
     */
    public static long UNBOUNDED = 4294967295L;
    /**
     * Selects how updateValueLabel formats the value; UnitSpecialitySmallSize replaces the numeric
     * text with a converted size string.
     */
    public enum UnitSpeciality {
        UnitSpecialityNone,
        UnitSpecialitySmallSize
    }

    private String valueTitle;
    private String unit;
    /**
     * Scale between the stored long and the shown number: value 1234 with fraction 10 displays as
     * 123.4. Only 1, 10, 100 and 1000 get decimal formatting and extra decimal wheels.
     */
    private int fraction;
    public UnitSpeciality unitSpeciality;
    private long value;
    private long minValue;
    private long maxValue;
    /**
     * Number of integer-digit wheels and the place value of the leftmost one, both derived in
     * onCreate from maxValue / fraction.
     */
    private int digitCount;
    private long digitPlace;

    /**
     * Finishes with RESULT_CANCELED but still attaches the current value, so callers must check
     * the result code.
     */
    public void cancel(View v) {

        Intent intent = new Intent();
        intent.putExtra("value", value);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    public void save(View v) {

        Intent intent = new Intent();
        intent.putExtra("value", value);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        // Without extras the defaults are value 0 in range 0..9 with fraction 1, which gives a
        // single wheel.
        long defValue = 0;
        // These locals shadow the fields; only applyRange copies the clamped range into the
        // fields, so the digit counting below must run after it because it reads this.maxValue.
        long minValue = 0;
        long maxValue = 9;

        fraction = 1;
        unit = null;
        String title = null;
        valueTitle = null;
        String help = null;

        if(extras != null) {

            defValue = extras.getLong("value", defValue);
            minValue = extras.getLong("minValue", minValue);
            maxValue = extras.getLong("maxValue", maxValue);
            fraction = extras.getInt("fraction", fraction);
            unit = extras.getString("unit", unit);
            if(unit != null) {
                unit = StringUtils.LOCSTR(unit);
            }
            title = extras.getString("title", null);
            valueTitle = extras.getString("valueTitle", valueTitle);
            help = extras.getString("help", null);
            // The enum arrives as a serializable extra; a missing one yields null, which is
            // replaced by UnitSpecialityNone below.
            unitSpeciality = (UnitSpeciality)extras.get("unitSpeciality");
        }

        if(unitSpeciality == null) {
            unitSpeciality = UnitSpeciality.UnitSpecialityNone;
        }

        setContentView(R.layout.activity_picker);

        // Set view components
        TextView titleLabel = (TextView) findViewById(R.id.titleLabel);
        if(titleLabel != null)
            titleLabel.setText(StringUtils.LOCSTR(title));

        applyRange(defValue, minValue, maxValue);
        digitCount = 1;
        // Counts the decimal digits of the integer part: maxValue 2000 with fraction 10 gives 200,
        // so digitCount ends at 3.
        for(long i = this.maxValue / (long) fraction; i >= 10; i /= 10, digitCount++);
        digitPlace = 1;
        // Computes 10^(digitCount-1), which is 100 in that example.
        for(int i = digitCount - 1; i > 0; --i, digitPlace *= 10);

        TextView unitLabel = (TextView)findViewById(R.id.unit);
        if(unit != null) {
            unitLabel.setText(StringUtils.LOCSTR(unit));
        } else {
            unitLabel.setVisibility(View.GONE);
        }

        TextView helpLabel = (TextView)findViewById(R.id.helpText);
        if(help != null) {
            helpLabel.setText(StringUtils.styledString(help, StringUtils.TextMetaStyle.TileHelpTextMetaStyle));
        } else {
            helpLabel.setVisibility(View.GONE);
        }

        ViewGroup container = (ViewGroup)findViewById(R.id.picker);
        // count indexes pickers only; a TextView between pickers is a separator, shown only at the
        // position right after the integer digits when fraction > 1, and any other child is
        // skipped.
        for(int i = 0, count = 0; i < container.getChildCount(); i++) {

            if(!(container.getChildAt(i) instanceof NumberPicker)) {
                if(!(container.getChildAt(i) instanceof TextView)) {
                    continue;
                }

                TextView sep = (TextView)container.getChildAt(i);
                if(count == this.digitCount && fraction > 1) {
                    sep.setVisibility(View.VISIBLE);
                } else {
                    sep.setVisibility(View.GONE);
                }

                continue;
            }

            final NumberPicker picker = (NumberPicker)container.getChildAt(i);

            if(count < getPickerCount()) {

                picker.setVisibility(View.VISIBLE);

                if (count == 0) {
                    // The leading wheel spans only the leading digits of the range instead of
                    // 0..9: with range 0..2000, fraction 10 and digitPlace 100 the divisor is
                    // 1000, so the wheel runs 0..2. maxDigit reduces to maxValue divided by the
                    // same divisor.
                    int minDigit = (int) ( this.minValue / ((long) this.fraction * digitPlace) );
                    int maxDigit = minDigit + ( this.fraction * digitPlace> 0 ? (int) ( this.maxValue / ((long) this.fraction * digitPlace) - this.minValue / ((long) this.fraction * digitPlace) + 1 ) : 0 ) - 1;
                    picker.setMinValue(minDigit);
                    picker.setMaxValue(maxDigit);
                } else {
                    picker.setMinValue(0);
                    picker.setMaxValue(9);
                }

                // Wheels past the integer digits hold decimal places and get the narrow width.
                if (count >= digitCount) {
                    picker.getLayoutParams().width = (int)getResources().getDimension(R.dimen.PickerComponentWidthNarrow);
                }

                picker.setWrapSelectorWheel(false);
                picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    // Rebuilds value by reading every visible wheel as one decimal digit, most
                    // significant first; a combination outside the range is clamped and the wheels
                    // are reset to show the clamped value.
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        boolean syncPickers = false;

                        long digit = getPicker(0).getValue();
                        int pickerCount = getPickerCount();
                        for(int i = 1; i < pickerCount; i++) {
                            digit = 10 * digit + getPicker(i).getValue();
                        }
                        if(digit < LongValueEditActivity.this.minValue) {
                            digit = LongValueEditActivity.this.minValue;
                            syncPickers = true;
                        }
                        if(digit > LongValueEditActivity.this.maxValue) {
                            digit = LongValueEditActivity.this.maxValue;
                            syncPickers = true;
                        }

                        value = digit;
                        if(syncPickers) updatePickers(true);
                        updateValueLabel();
                    }
                });

            } else {
                picker.setVisibility(View.GONE);
            }

            count++;
        }

        // Initial wheel positions and label come from the clamped value.
        updatePickers(false);
        updateValueLabel();
    }

    /**
     * Writes the minValue, maxValue and value fields, and must run after fraction is set because
     * the unbounded maximum is scaled by it. A start value outside the range moves to the nearest
     * bound, so 5000 with range 0..2000 becomes 2000.
     */
    private void applyRange(long value, long minValue, long maxValue) {
        // An unbounded minimum starts at 0, an unbounded maximum at 2000 units
        if(minValue == LongValueEditActivity.UNBOUNDED) {
            this.minValue = 0;
        } else {
            this.minValue = minValue;
        }
        if(maxValue == LongValueEditActivity.UNBOUNDED) {
            this.maxValue = fraction * 2000L;
        } else {
            this.maxValue = maxValue;
        }

        if(value < this.minValue) {
            value = this.minValue;
        }
        if(value > this.maxValue) {
            value = this.maxValue;
        }

        this.value = value;
    }

    /**
     * Formats value with as many decimals as fraction implies and appends the unit; for
     * UnitSpecialitySmallSize that text is discarded in favour of a converted size string, so no
     * unit is shown in that case.
     */
    private void updateValueLabel() {

        String str = null;
        switch (fraction) {
            case 1:
                str = String.valueOf(value);
                break;
            case 10:
                str = String.format(Locale.ENGLISH, "%.1f", value / 10.0f);
                break;
            case 100:
                str = String.format(Locale.ENGLISH, "%.2f", value / 100.0f);
                break;
            case 1000:
                str = String.format(Locale.ENGLISH, "%.3f", value / 1000.0f);
                break;
        }
        if(unit != null) {
            str = str + " " + unit;
        }

        switch (unitSpeciality) {
            case UnitSpecialitySmallSize:
                str = StringUtils.sizeString(Units.smallSizeFromLocalSmallSize((int) value));
                break;
            default:
                break;
        }

        LabeledValueCell valueCell = (LabeledValueCell)findViewById(R.id.valueCell);
        valueCell.bind(valueTitle, str, false);
    }

    /**
     * Returns the num-th NumberPicker among the container's children, skipping separators, or null
     * if there are fewer pickers.
     */
    private NumberPicker getPicker(int num) {

        ViewGroup container = (ViewGroup)findViewById(R.id.picker);
        for(int i = 0; i < container.getChildCount(); i++) {

            if(!(container.getChildAt(i) instanceof NumberPicker))
                continue;

            if(num == 0) {
                return (NumberPicker)container.getChildAt(i);
            }
            --num;
        }

        return null;
    }

    /**
     * Splits value into digits by repeated division: value 1234 with fraction 10 and digitPlace
     * 100 starts with mult 1000 and gives 1, then 2, 3 and 4 as mult drops to 100, 10 and 1. The
     * number of wheels set follows from fraction * digitPlace; fromUI is not read.
     */
    private void updatePickers(boolean fromUI)
    {
        long mult = fraction * digitPlace;
        long val = value;

        getPicker(0).setValue( (int) (val / mult) );
        for(int i = 1; mult > 1; i++) {
            val %= mult;
            mult /= 10;
            getPicker(i).setValue( (int) (val / mult) );
        }
    }

    /**
     * One wheel per integer digit plus one per decimal place; any fraction other than 10, 100 or
     * 1000 adds none.
     */
    private int getPickerCount()
    {
        switch (fraction) {
            default:
            case 1:
                return digitCount + 0;
            case 10:
                return digitCount + 1;
            case 100:
                return digitCount + 2;
            case 1000:
                return digitCount + 3;
        }
    }
}
