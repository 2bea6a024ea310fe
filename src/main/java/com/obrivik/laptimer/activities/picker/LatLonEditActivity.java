/*
 * Edits one coordinate component, latitude or longitude, as a hemisphere picker plus digit pickers
 * whose layout follows the polarCoordinate preference. Format 0 is degrees with minutes to three
 * decimals, 1 is degrees, minutes and seconds to one decimal, and 2 is degrees to five decimals.
 * onCreate reads "isLatitude" and "latLon", inflates the matching layout, configures that format's
 * pickers and seeds them through updatePickers. Every picker change rebuilds the value from all
 * pickers in updateCoordinateFromPickers and redisplays it. save and cancel both return the edited
 * component under "latLon" together with the "isLatitude" flag.
 */
package com.obrivik.laptimer.activities.picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.laptimer.views.cells.LabeledValueCell;
import com.obrivik.tripmaster.R;

public class LatLonEditActivity extends Activity {

    private String valueTitle;
    /**
     * Only one component of coordinate is read or written, chosen by isLatitude; the other is
     * never touched here.
     */
    private GPSCoordinateType coordinate = new GPSCoordinateType();
    private boolean isLatitude;

    /**
     * Formats the edited component with the coordinate's own latitude or longitude formatter and
     * passes the text through StringUtils.splitLeadingLetter before binding it.
     */
    protected void updateValueCell() {
        String valueStr;
        if (this.isLatitude) {
            valueStr = this.coordinate.convGPSCoordLatitudeToStr(true);
        } else {
            valueStr = this.coordinate.convGPSCoordLongitudeToStr(true);
        }
        valueStr = StringUtils.splitLeadingLetter(valueStr, null, null);
        LabeledValueCell valueCell = this.findViewById(R.id.valueCell);
        valueCell.bind(this.valueTitle, valueStr, false);
    }

    protected void updatePickers(boolean bInit) {
        // Works on the absolute value. The sign goes to the direction picker as index 0 for zero
        // or positive (N or E) and 1 for negative (S or W). It is then dropped so the digit split
        // below sees a non-negative number.
        double polarCoordinated = this.isLatitude ? coordinate.latitude : coordinate.longitude;

        NumberPicker directionPicker = this.findViewById(R.id.directionpicker);
        if (polarCoordinated >= 0.0) {
            directionPicker.setValue(0);
        } else {
            directionPicker.setValue(1);
            polarCoordinated = -polarCoordinated;
        }

        // Every branch peels digits the same way: floor gives a picker value, the fraction is kept
        // and scaled by the next unit (60 for minutes or seconds, 10 for a decimal digit), and the
        // step repeats. In format 0, 12.5 gives degrees 12, then 0.5 * 60 = 30 minutes, then 0, 0,
        // 0 for the three minute decimals.
        switch (Globals.getPrefs().polarCoordinate) {
            case 0: { // degrees and decimal minutes
                NumberPicker degreePicker = this.findViewById(R.id.degreepicker);
                degreePicker.setValue((int) Math.floor(polarCoordinated));
                polarCoordinated -= Math.floor(polarCoordinated);

                polarCoordinated *= 60;
                NumberPicker minutesPicker = this.findViewById(R.id.minutespicker);
                minutesPicker.setValue((int) Math.floor(polarCoordinated));
                polarCoordinated -= Math.floor(polarCoordinated);

                // After each subtraction the fraction is below 1, so scaling by 10 yields 0..9 and
                // scaling by 60 yields 0..59, matching the ranges set in onCreate.
                polarCoordinated *= 10;
                NumberPicker minutesTenthPicker = this.findViewById(R.id.minutestenthpicker);
                minutesTenthPicker.setValue((int) Math.floor(polarCoordinated));
                polarCoordinated -= Math.floor(polarCoordinated);

                polarCoordinated *= 10;
                NumberPicker minutesHundredsPicker = this.findViewById(R.id.minuteshundredspicker);
                minutesHundredsPicker.setValue((int) Math.floor(polarCoordinated));
                polarCoordinated -= Math.floor(polarCoordinated);

                polarCoordinated *= 10;
                NumberPicker minutesThousandsPicker = this.findViewById(R.id.minutesthousandspicker);
                minutesThousandsPicker.setValue((int) Math.floor(polarCoordinated));
                break;
            }
            case 1: { // degrees, minutes and seconds
                NumberPicker degreePicker = this.findViewById(R.id.degreepicker);
                degreePicker.setValue((int) Math.floor(polarCoordinated));
                polarCoordinated -= Math.floor(polarCoordinated);

                polarCoordinated *= 60;
                NumberPicker minutesPicker = this.findViewById(R.id.minutespicker);
                minutesPicker.setValue((int) Math.floor(polarCoordinated));
                polarCoordinated -= Math.floor(polarCoordinated);

                // The remainder after minutes is scaled by 60 again for seconds and then by 10 for
                // tenths, so 12.5 gives 12, 30, 0, 0.
                polarCoordinated *= 60;
                NumberPicker secondsPicker = this.findViewById(R.id.secondspicker);
                secondsPicker.setValue((int) Math.floor(polarCoordinated));
                polarCoordinated -= Math.floor(polarCoordinated);

                polarCoordinated *= 10;
                NumberPicker secondsTenthPicker = this.findViewById(R.id.secondstenthpicker);
                secondsTenthPicker.setValue((int) Math.floor(polarCoordinated));
                break;
            }
            case 2: { // decimal degrees
                NumberPicker degreePicker = this.findViewById(R.id.degreepicker);
                degreePicker.setValue((int) Math.floor(polarCoordinated));
                polarCoordinated -= Math.floor(polarCoordinated);

                // The degrees split into five decimal digits, so 12.5 gives 12 then 5, 0, 0, 0, 0.
                polarCoordinated *= 10;
                NumberPicker degree10Picker = this.findViewById(R.id.degree10picker);
                degree10Picker.setValue((int) Math.floor(polarCoordinated));
                polarCoordinated -= Math.floor(polarCoordinated);

                polarCoordinated *= 10;
                NumberPicker degree100Picker = this.findViewById(R.id.degree100picker);
                degree100Picker.setValue((int) Math.floor(polarCoordinated));
                polarCoordinated -= Math.floor(polarCoordinated);

                polarCoordinated *= 10;
                NumberPicker degree1000Picker = this.findViewById(R.id.degree1000picker);
                degree1000Picker.setValue((int) Math.floor(polarCoordinated));
                polarCoordinated -= Math.floor(polarCoordinated);

                polarCoordinated *= 10;
                NumberPicker degree10000Picker = this.findViewById(R.id.degree10000picker);
                degree10000Picker.setValue((int) Math.floor(polarCoordinated));
                polarCoordinated -= Math.floor(polarCoordinated);

                polarCoordinated *= 10;
                NumberPicker degree100000Picker = this.findViewById(R.id.degree100000picker);
                degree100000Picker.setValue((int) Math.floor(polarCoordinated));
                break;
            }
        }
    }

    /**
     * Reverses updatePickers by summing each picker value divided by its unit. In format 0 that is
     * degrees + minutes/60 + tenths/600 + hundredths/6000 + thousandths/60000.
     */
    private void updateCoordinateFromPickers() {
        double polarCoordinate = 0;
        // If the preference is none of 0, 1 or 2, no case matches and the magnitude stays 0.
        switch (Globals.getPrefs().polarCoordinate) {
            case 0: { // degrees and decimal minutes
                polarCoordinate = ((NumberPicker) findViewById(R.id.degreepicker)).getValue();
                polarCoordinate += ((NumberPicker) findViewById(R.id.minutespicker)).getValue() / 60.0;
                polarCoordinate += ((NumberPicker) findViewById(R.id.minutestenthpicker)).getValue() / 600.0;
                polarCoordinate += ((NumberPicker) findViewById(R.id.minuteshundredspicker)).getValue() / 6000.0;
                // The last digit gets an extra half step, placing the value mid-way within that
                // digit's interval. When updatePickers later splits it with floor, small
                // floating-point error then cannot push it down to the digit below. 12°30.000'
                // becomes 12 + 30/60 + 0.5/60000 ≈ 12.5000083.
                polarCoordinate += (0.5 + ((NumberPicker) findViewById(R.id.minutesthousandspicker)).getValue()) / 60000.0;
                break;
            }
            case 1: { // degrees, minutes and seconds
                polarCoordinate = ((NumberPicker) findViewById(R.id.degreepicker)).getValue();
                polarCoordinate += ((NumberPicker) findViewById(R.id.minutespicker)).getValue() / 60.0;
                polarCoordinate += ((NumberPicker) findViewById(R.id.secondspicker)).getValue() / 3600.0;
                // Same half-step offset, here half a tenth of a second: 0.5 / 36000 degrees.
                polarCoordinate += (0.5 + ((NumberPicker) findViewById(R.id.secondstenthpicker)).getValue()) / 36000.0;
                break;
            }
            case 2: { // decimal degrees
                polarCoordinate = ((NumberPicker) findViewById(R.id.degreepicker)).getValue();
                polarCoordinate += ((NumberPicker) findViewById(R.id.degree10picker)).getValue() / 10.0;
                polarCoordinate += ((NumberPicker) findViewById(R.id.degree100picker)).getValue() / 100.0;
                polarCoordinate += ((NumberPicker) findViewById(R.id.degree1000picker)).getValue() / 1000.0;
                polarCoordinate += ((NumberPicker) findViewById(R.id.degree10000picker)).getValue() / 10000.0;
                // Half of the fifth decimal, 0.000005 degrees, is added for the same reason.
                polarCoordinate += (0.5 + ((NumberPicker) findViewById(R.id.degree100000picker)).getValue()) / 100000.0;
                break;
            }
        }

        // The sign is applied only after the digits are summed as a magnitude; index 1 (S or W)
        // negates it.
        NumberPicker directionPicker = this.findViewById(R.id.directionpicker);
        if (directionPicker.getValue() == 1) {
            polarCoordinate = -polarCoordinate;
        }

        if (this.isLatitude) {
            coordinate.latitude = polarCoordinate;
        } else {
            coordinate.longitude = polarCoordinate;
        }
    }

    public void cancel(View view) {
        Intent data = new Intent();
        data.putExtra("latLon", (this.isLatitude ? this.coordinate.latitude : this.coordinate.longitude));
        data.putExtra("isLatitude", this.isLatitude);
        setResult(RESULT_CANCELED, data);
        finish();
    }

    public void save(View view) {
        Intent data = new Intent();
        data.putExtra("latLon", (this.isLatitude ? this.coordinate.latitude : this.coordinate.longitude));
        data.putExtra("isLatitude", this.isLatitude);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        String title = null;
        this.valueTitle = null;

        if (extras != null) {
            this.isLatitude = extras.getBoolean("isLatitude", this.isLatitude);
            // Bundle.getDouble yields 0.0 when "latLon" is absent, and isLatitude stays false
            // without its extra, so such a launch edits longitude 0.
            double latLon = extras.getDouble("latLon");
            if (this.isLatitude) {
                this.coordinate.latitude = latLon;
            } else {
                this.coordinate.longitude = latLon;
            }
            title = extras.getString("title", null);
            this.valueTitle = extras.getString("valueTitle", this.valueTitle);
        }

        // The layout must match the preference because the setup below and updatePickers look up
        // only the pickers that belong to that format.
        switch (Globals.getPrefs().polarCoordinate) {
            case 0: {
                setContentView(R.layout.activity_latlonedit_degreeminutes);
                break;
            }
            case 1: {
                setContentView(R.layout.activity_latlonedit_minutesseconds);
                break;
            }
            case 2: {
                setContentView(R.layout.activity_latlonedit_degrees);
                break;
            }
        }

        // The title label is optional in the layout; without it the title is skipped.
        TextView titleLabel = this.findViewById(R.id.titleLabel);
        if (titleLabel != null) {
            titleLabel.setText(StringUtils.LOCSTR(title));
        }

        // One listener is shared by every picker; it ignores which picker moved and recomputes the
        // whole value.
        NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateCoordinateFromPickers();
                updateValueCell();
            }
        };

        // Two entries, index 0 and 1, labelled N/S for latitude or E/W for longitude.
        // updatePickers and updateCoordinateFromPickers rely on index 1 meaning negative.
        NumberPicker directionPicker = this.findViewById(R.id.directionpicker);
        directionPicker.setMinValue(0);
        directionPicker.setMaxValue(1);
        // Wrapping is off on every picker here, so scrolling past the last entry stops there
        // instead of jumping back to 0.
        directionPicker.setWrapSelectorWheel(false);
        directionPicker.setOnValueChangedListener(valueChangeListener);
        if (this.isLatitude) {
            directionPicker.setDisplayedValues(new String[]{StringUtils.LOCSTR(R.string.ls_N), StringUtils.LOCSTR(R.string.ls_S)});
        } else {
            directionPicker.setDisplayedValues(new String[]{StringUtils.LOCSTR(R.string.ls_E), StringUtils.LOCSTR(R.string.ls_W)});
        }

        NumberPicker degreePicker = this.findViewById(R.id.degreepicker);
        degreePicker.setMinValue(0);
        // Degrees run 0..89 for latitude and 0..179 for longitude; the fractional pickers supply
        // the rest of the value.
        degreePicker.setMaxValue(this.isLatitude ? 89 : 179);
        degreePicker.setWrapSelectorWheel(false);
        degreePicker.setOnValueChangedListener(valueChangeListener);

        switch (Globals.getPrefs().polarCoordinate) {
            case 0: {
                // Minutes run 0..59, followed by three 0..9 pickers for tenths, hundredths and
                // thousandths of a minute.
                NumberPicker minutesPicker = this.findViewById(R.id.minutespicker);
                minutesPicker.setMinValue(0);
                minutesPicker.setMaxValue(59);
                minutesPicker.setWrapSelectorWheel(false);
                minutesPicker.setOnValueChangedListener(valueChangeListener);

                NumberPicker minutesTenthPicker = this.findViewById(R.id.minutestenthpicker);
                minutesTenthPicker.setMinValue(0);
                minutesTenthPicker.setMaxValue(9);
                minutesTenthPicker.setWrapSelectorWheel(false);
                minutesTenthPicker.setOnValueChangedListener(valueChangeListener);

                NumberPicker minutesHundredsPicker = this.findViewById(R.id.minuteshundredspicker);
                minutesHundredsPicker.setMinValue(0);
                minutesHundredsPicker.setMaxValue(9);
                minutesHundredsPicker.setWrapSelectorWheel(false);
                minutesHundredsPicker.setOnValueChangedListener(valueChangeListener);

                NumberPicker minutesThousandsPicker = this.findViewById(R.id.minutesthousandspicker);
                minutesThousandsPicker.setMinValue(0);
                minutesThousandsPicker.setMaxValue(9);
                minutesThousandsPicker.setWrapSelectorWheel(false);
                minutesThousandsPicker.setOnValueChangedListener(valueChangeListener);
                break;
            }
            case 1: {
                // Minutes and seconds each run 0..59, then one 0..9 picker holds tenths of a
                // second.
                NumberPicker minutesPicker = this.findViewById(R.id.minutespicker);
                minutesPicker.setMinValue(0);
                minutesPicker.setMaxValue(59);
                minutesPicker.setWrapSelectorWheel(false);
                minutesPicker.setOnValueChangedListener(valueChangeListener);

                NumberPicker secondsPicker = this.findViewById(R.id.secondspicker);
                secondsPicker.setMinValue(0);
                secondsPicker.setMaxValue(59);
                secondsPicker.setWrapSelectorWheel(false);
                secondsPicker.setOnValueChangedListener(valueChangeListener);

                NumberPicker secondsTenthPicker = this.findViewById(R.id.secondstenthpicker);
                secondsTenthPicker.setMinValue(0);
                secondsTenthPicker.setMaxValue(9);
                secondsTenthPicker.setWrapSelectorWheel(false);
                secondsTenthPicker.setOnValueChangedListener(valueChangeListener);
                break;
            }
            case 2: {
                // Five 0..9 pickers hold the first through fifth decimal places of the degrees.
                NumberPicker degree10Picker = this.findViewById(R.id.degree10picker);
                degree10Picker.setMinValue(0);
                degree10Picker.setMaxValue(9);
                degree10Picker.setWrapSelectorWheel(false);
                degree10Picker.setOnValueChangedListener(valueChangeListener);

                NumberPicker degree100Picker = this.findViewById(R.id.degree100picker);
                degree100Picker.setMinValue(0);
                degree100Picker.setMaxValue(9);
                degree100Picker.setWrapSelectorWheel(false);
                degree100Picker.setOnValueChangedListener(valueChangeListener);

                NumberPicker degree1000Picker = this.findViewById(R.id.degree1000picker);
                degree1000Picker.setMinValue(0);
                degree1000Picker.setMaxValue(9);
                degree1000Picker.setWrapSelectorWheel(false);
                degree1000Picker.setOnValueChangedListener(valueChangeListener);

                NumberPicker degree10000Picker = this.findViewById(R.id.degree10000picker);
                degree10000Picker.setMinValue(0);
                degree10000Picker.setMaxValue(9);
                degree10000Picker.setWrapSelectorWheel(false);
                degree10000Picker.setOnValueChangedListener(valueChangeListener);

                NumberPicker degree100000Picker = this.findViewById(R.id.degree100000picker);
                degree100000Picker.setMinValue(0);
                degree100000Picker.setMaxValue(9);
                degree100000Picker.setWrapSelectorWheel(false);
                degree100000Picker.setOnValueChangedListener(valueChangeListener);
                break;
            }
        }
        // Seeding comes after every picker has its range, so the values set by updatePickers land
        // within 0..9, 0..59 or the degree bound.
        this.updatePickers(false);
        this.updateValueCell();
    }
}
