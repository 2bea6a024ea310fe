/*
 * Lets the user edit a bicycle wheel size with two NumberPickers, one for tire diameter in whole
 * inches and one for tire width in tenths of an inch. onCreate reads the "wheel" intent extra into
 * wheelType and builds both pickers. It then seeds them from wheelType through updatePickers and
 * shows wheelString(2) in a LabeledValueCell. Each picker change rebuilds wheelType from both
 * pickers and refreshes that cell. save and cancel both return the current wheel string under
 * "wheel" and differ only in result code.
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

public class BicycleWheelEditActivity extends Activity {

    /**
     * Picker bounds are diameter 4..36 whole inches and width 7..47 tenths of an inch (0.7 to
     * 4.7). Each picker holds a zero-based index, so index = value - minimum.
     */
    public static int minDiameter = 4;
    public static int maxDiameter = 36;
    public static int minWidth = 7;
    public static int maxWidth = 47;

    private String valueTitle;
    private WheelType wheelType;

    protected void updateValueCell() {
        String wheelString = this.wheelType.wheelString(2);
        LabeledValueCell valueCell = this.findViewById(R.id.valueCell);
        valueCell.bind(this.valueTitle, wheelString, false);
    }

    protected void updatePickers(boolean bInit) {
        // Each stored size is divided by 25.4 and rounded, and width is scaled by 10 to match the
        // tenths-based picker. Results below a minimum are raised to it so no index goes negative;
        // a diameter of 26 gives index 22.
        int diameter = (int) Math.round(wheelType.tireDiameter1000() / 25.4d);
        int width = (int) Math.round((wheelType.tireWidth1000() / 25.4d) * 10);

        if (diameter < minDiameter) {
            diameter = minDiameter;
        }
        if (width < minWidth) {
            width = minWidth;
        }

        NumberPicker diameterPicker = this.findViewById(R.id.tirediameterpicker);
        diameterPicker.setValue(diameter - minDiameter);

        NumberPicker widthPicker = this.findViewById(R.id.tirewidthpicker);
        widthPicker.setValue(width - minWidth);
    }

    private void updateWheelFromPickers() {
        // Reverses the index mapping: width index 40 gives (40 + 7) / 10 = 4.7 and diameter index
        // 22 gives 26, and a new WheelType replaces the old one.
        double tireDiameterInInches = ((NumberPicker) findViewById(R.id.tirediameterpicker)).getValue() + minDiameter;
        double tireWidthInInches = (((NumberPicker) findViewById(R.id.tirewidthpicker)).getValue() + minWidth) / 10.0;
        this.wheelType = WheelType.wheelFromDiameterAndWidth(tireDiameterInInches, tireWidthInInches);
    }

    public void cancel(View view) {
        Intent data = new Intent();
        data.putExtra("wheel", this.wheelType.wheelString(2));
        setResult(RESULT_CANCELED, data);
        finish();
    }

    public void save(View view) {
        Intent data = new Intent();
        data.putExtra("wheel", this.wheelType.wheelString(2));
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

        setContentView(R.layout.activity_bicyclewheeledit);

        TextView titleLabel = findViewById(R.id.titleLabel);
        if (titleLabel != null) {
            titleLabel.setText(StringUtils.LOCSTR(title));
        }

        final NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateWheelFromPickers();
                updateValueCell();
            }
        };

        // Entry count is max - min + 1, so 36 - 4 + 1 = 33 labels on indices 0..32. Range and
        // labels are set before updatePickers so the seeded index falls inside the range.
        int diameterMax = maxDiameter - minDiameter + 1;
        NumberPicker diameterPicker = this.findViewById(R.id.tirediameterpicker);
        diameterPicker.setMinValue(0);
        diameterPicker.setMaxValue(diameterMax - 1);
        diameterPicker.setWrapSelectorWheel(false);
        diameterPicker.setOnValueChangedListener(valueChangeListener);
        String[] diameterPickerStrings = new String[diameterMax];
        for (int i = 0; i < diameterMax; i++) {
            diameterPickerStrings[i] = String.valueOf(minDiameter + i);
        }
        diameterPicker.setDisplayedValues(diameterPickerStrings);

        int widthMax = maxWidth - minWidth + 1;
        NumberPicker widthPicker = this.findViewById(R.id.tirewidthpicker);
        widthPicker.setMinValue(0);
        widthPicker.setMaxValue(widthMax - 1);
        widthPicker.setWrapSelectorWheel(false);
        widthPicker.setOnValueChangedListener(valueChangeListener);
        String[] tirewidthpickerStrings = new String[widthMax];
        for (int i = 0; i < widthMax; i++) {
            // Each label shows one decimal with a 0 appended, so index 0 shows "0.70".
            // Locale.ENGLISH keeps a decimal point whatever the device locale.
            tirewidthpickerStrings[i] = String.format(Locale.ENGLISH, "%.1f0", (minWidth + i) / 10.0);
        }
        widthPicker.setDisplayedValues(tirewidthpickerStrings);

        this.updatePickers(false);
        this.updateValueCell();
    }
}
