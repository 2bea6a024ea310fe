/*
 * Edits a kart wheel with three NumberPickers: overall tire diameter in whole inches, tire width
 * in tenths of an inch, and rim diameter in whole inches. onCreate loads wheelType from the
 * "wheel" intent extra and sets up the pickers. It then seeds them from wheelType via
 * updatePickers and shows wheelString(1). Any picker change writes derived values into the same
 * wheelType object through updateWheelFromPickers and refreshes the value cell. save and cancel
 * both return the current wheelString(1) under "wheel".
 */
package com.obrivik.laptimer.activities.picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.WheelType;
import com.obrivik.laptimer.views.cells.LabeledValueCell;
import com.obrivik.tripmaster.R;

import java.util.Locale;

public class KartWheelEditActivity extends Activity {

    /**
     * Picker bounds are diameter 9..29, width 36..120 tenths (3.6 to 12.0) and rim 5..14. Pickers
     * hold zero-based indices (index = value - min), giving 21, 85 and 10 entries.
     */
    private static int minDiameter = 9;
    private static int maxDiameter = 29;
    private static int minWidth = 36;
    private static int maxWidth = 120;
    private static short minRimDiameter = 5;
    private static short maxRimDiameter = 14;

    private WheelType wheelType;
    private String valueTitle;

    protected void updateValueCell() {
        String wheelString = this.wheelType.wheelString(1);
        LabeledValueCell valueCell = findViewById(R.id.valueCell);
        valueCell.bind(valueTitle, wheelString, false);
    }

    protected void updatePickers(boolean bInit) {
        // Each size is divided by 25.4 and rounded to the picker's unit, and width is scaled by 10
        // for tenths. Any result below its minimum is raised to it so no index goes negative.
        int diameter = (int) Math.round(this.wheelType.tireDiameter1000() / 25.4);
        int width = (int) Math.round((this.wheelType.tireWidth1000() / 25.4) * 10);
        int rimDiameter = (int) Math.round(this.wheelType.rimDiameter1000() / 25.4);

        if (diameter < minDiameter) {
            diameter = minDiameter;
        }
        if (width < minWidth) {
            width = minWidth;
        }
        if (rimDiameter < minRimDiameter) {
            rimDiameter = minRimDiameter;
        }

        NumberPicker diameterPicker = this.findViewById(R.id.tirediameterpicker);
        diameterPicker.setValue(diameter - minDiameter);

        NumberPicker widthPicker = this.findViewById(R.id.tirewidthpicker);
        widthPicker.setValue(width - minWidth);

        NumberPicker rimDiameterPicker = this.findViewById(R.id.rimdiameterpicker);
        rimDiameterPicker.setValue(rimDiameter - minRimDiameter);
    }

    private void updateWheelFromPickers() {
        double tireWidthInInches = (((NumberPicker) findViewById(R.id.tirewidthpicker)).getValue() + minWidth) / 10.0;
        // Width index 9 gives (9 + 36) / 10 = 4.5, which is stored as round(2.54 * 4.5 * 10) = 114
        // in width1000.
        this.wheelType.width1000 = (int) Math.round(2.54 * tireWidthInInches * 10.0);

        NumberPicker rimDiameterPicker = this.findViewById(R.id.rimdiameterpicker);
        this.wheelType.rimDiameterInches = (short) (rimDiameterPicker.getValue() + minRimDiameter);

        // The height-to-width ratio is derived rather than picked, using sidewall = (tire diameter
        // - rim) / 2. Diameter 11, rim 5 and width 4.5 give a sidewall of 3 and a ratio of round(3
        // / 4.5 * 100) = 67. rimDiameterInches is assigned above first because this formula reads
        // it.
        double diameter = ((NumberPicker) findViewById(R.id.tirediameterpicker)).getValue() + minDiameter;
        double sidewallHeight = (diameter - this.wheelType.rimDiameterInches) / 2.0;
        this.wheelType.ratioHeightWidth100 = (short) Math.round(sidewallHeight / tireWidthInInches * 100);
        // Speed rating is forced to "X" and _circumference1000 is zeroed on every change, whatever
        // the loaded wheel held.
        this.wheelType.speedRating = "X";

        this.wheelType._circumference1000 = 0;
    }

    public void cancel(View view) {
        Intent data = new Intent();
        data.putExtra("wheel", this.wheelType.wheelString(1));
        setResult(RESULT_CANCELED, data);
        finish();
    }

    public void save(View view) {
        Intent data = new Intent();
        data.putExtra("wheel", this.wheelType.wheelString(1));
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
            this.wheelType = WheelType.wheelFromWheelString(extras.getString("wheel", null));
            title = extras.getString("title", null);
            this.valueTitle = extras.getString("valueTitle", this.valueTitle);
        }

        setContentView(R.layout.activity_kartwheeledit);

        TextView titleLabel = this.findViewById(R.id.titleLabel);
        if (titleLabel != null) {
            titleLabel.setText(StringUtils.LOCSTR(title));
        }

        NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateWheelFromPickers();
                updateValueCell();
            }
        };

        // Each label array has max - min + 1 entries, matching maxValue = length - 1. Ranges and
        // labels are all in place before updatePickers seeds the indices.
        int diameterLength = maxDiameter - minDiameter + 1;
        NumberPicker diameterPicker = this.findViewById(R.id.tirediameterpicker);
        diameterPicker.setMinValue(0);
        diameterPicker.setMaxValue(diameterLength - 1);
        diameterPicker.setWrapSelectorWheel(false);
        diameterPicker.setOnValueChangedListener(valueChangeListener);
        String[] diameterPickerStrings = new String[diameterLength];
        for (int i = 0; i < diameterLength; i++) {
            diameterPickerStrings[i] = String.valueOf(minDiameter + i);
        }
        diameterPicker.setDisplayedValues(diameterPickerStrings);

        int widthLength = maxWidth - minWidth + 1;
        NumberPicker widthPicker = this.findViewById(R.id.tirewidthpicker);
        widthPicker.setMinValue(0);
        widthPicker.setMaxValue(widthLength - 1);
        widthPicker.setWrapSelectorWheel(false);
        widthPicker.setOnValueChangedListener(valueChangeListener);
        String[] widthPickerStrings = new String[widthLength];
        for (int i = 0; i < widthLength; i++) {
            // Width labels add a 0 after one decimal, so index 0 shows "3.60". Locale.ENGLISH
            // fixes the decimal point.
            widthPickerStrings[i] = String.format(Locale.ENGLISH, "%.1f0", (minWidth + i) / 10.0);
        }
        widthPicker.setDisplayedValues(widthPickerStrings);

        int rimDiameterLength = maxRimDiameter - minRimDiameter + 1;
        NumberPicker rimDiameterPicker = this.findViewById(R.id.rimdiameterpicker);
        rimDiameterPicker.setMinValue(0);
        rimDiameterPicker.setMaxValue(rimDiameterLength - 1);
        rimDiameterPicker.setWrapSelectorWheel(false);
        rimDiameterPicker.setOnValueChangedListener(valueChangeListener);
        String[] rimDiameterPickerStrings = new String[rimDiameterLength];
        for (int i = 0; i < rimDiameterLength; i++) {
            rimDiameterPickerStrings[i] = String.valueOf(minRimDiameter + i);
        }
        rimDiameterPicker.setDisplayedValues(rimDiameterPickerStrings);

        this.updatePickers(false);
        this.updateValueCell();
    }
}
