/*
 * Builds a settings form from the sensor configuration's definitions and copies values between
 * that form and the configuration. On its first call, refreshValues inflates one row per
 * definition and stores it in valueViews, keyed by definition index; on every call it loads the
 * current values into those rows. applySetting reads the rows back by the same index and writes
 * them to the configuration, so refreshValues must have run first. Enumeration rows share one
 * click listener, created in the constructor, which finds the row that owns the clicked button and
 * selects only that button.
 */
package com.obrivik.gpslibrary.views.hovers.sensorconfiguration;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.SensorConfiguration;
import com.obrivik.gpslibrary.primitives.out_short;
import com.obrivik.gpslibrary.primitives.out_string;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.tripmaster.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import unnamed.GenericSensorHandler;
import unnamed.SensorDialog;
import unnamed.SensorHandler;

/**
 * Generic implementation.
 *
 */
public class GenericSensorConfigurationHoverView extends SensorDialog {
	
	// ------------------------------------------------------------------------
	// Super Delegate
	// ------------------------------------------------------------------------

	@Override
	public void refreshValues() {
		SensorConfiguration sensorConfig = Globals.getFixes().getSensors().getSensorConfiguration(sensorType);
		int numConfigurations = sensorConfig.numConfigurations();
		// Rows are built only once; later calls reuse them and only reload the values.
		if (valueViews == null) {
			// create views for configuration options
			valueViews = new HashMap(numConfigurations);
			ViewGroup parent = (ViewGroup)findViewById(R.id.configurationList);
			LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			for(int x = 0; x < numConfigurations; x++) {
				out_string id = new out_string();
				out_string type = new out_string();
				out_short decimals = new out_short();
				out_string label = new out_string();
				out_string description = new out_string();
				sensorConfig.getConfigurationDefinition(x, id, type, decimals, label, description);
				
				// select view
				if (type.value.equals("boolean")) {
					View view = layoutInflater.inflate(R.layout.view_configurationboolean, parent, false);
					// Each row is added to configurationList as soon as it is inflated, so the
					// rows keep definition order.
					parent.addView(view);

					ToggleButton value = (ToggleButton)view.findViewById(R.id.value);
					valueViews.put(x, value);
					addLabel(label.value, view);
				}
				else if (type.value.equals("string")) {
					View view = layoutInflater.inflate(R.layout.view_configurationstring, parent, false);
					parent.addView(view);
					
					EditText edit = (EditText)view.findViewById(R.id.value);
					if (description.value != null)
						edit.setHint(StringUtils.LOCSTR(description.value));
					valueViews.put(x, edit);
					addLabel(label.value, view);
				}
				else if (type.value.equals("integer")) {
					
					View view = layoutInflater.inflate(R.layout.view_configurationinteger, parent, false);
					parent.addView(view);
					
					EditText edit = (EditText)view.findViewById(R.id.value);
					valueViews.put(x, edit);
					addLabel(label.value, view);
				}
				else if (type.value.equals("number")) {
					View view = layoutInflater.inflate(R.layout.view_configurationnumber, parent, false);
					parent.addView(view);
					
					EditText edit = (EditText)view.findViewById(R.id.value);
					valueViews.put(x, edit);
					addLabel(label.value, view);
				}
				else if (type.value.startsWith("enumeration")) {
					View view = layoutInflater.inflate(R.layout.view_configurationenumeration, parent, false);
					parent.addView(view);
					
					LinearLayout value = (LinearLayout)view.findViewById(R.id.value);
					
					// Skips the 11-character "enumeration" prefix plus one more character and
					// drops the last character, so a type written as enumeration(a,b,c) yields
					// a,b,c.
					String values = type.value.substring(12, type.value.length() - 1);
					String[] split = values.split(",");
					// At most 10 options get buttons; any further options are dropped.
					for(int y = 0; y < Math.min(buttonIds.length, split.length); y++) {
						Button button = (Button)value.findViewById(buttonIds[y]);
						button.setText(StringUtils.LOCSTR(split[y]));
						button.setOnClickListener(optionClickListener);
					}
					// Buttons beyond the option count are hidden, and the weight sum equals the
					// option count so the visible buttons share the row.
					for(int y = split.length; y < buttonIds.length; y++) {
						Button button = (Button)value.findViewById(buttonIds[y]);
						button.setVisibility(View.GONE);
					}
					value.setWeightSum(split.length);
					valueViews.put(x, value);
					addLabel(label.value, view);
				}
				else {
					// No view is stored for an unknown type, so the value loop below logs a
					// warning and skips that index.
					Log.e("WARNING", "invalid type found for sensor configuration");
				}
				
			}
		}
		
		for(int x = 0; x < numConfigurations; x++) {
			out_string id = new out_string();
			out_string type = new out_string();
			sensorConfig.getConfigurationDefinition(x, id, type, new out_short(), null, null);
			
			// find view
			View view = (View)valueViews.get(x);
			if(view == null) {
				Log.w("WARNING", "can't find view for configuration " + id + "!");
				continue;
			}
						
			// set value
			if(type.value.equals("boolean")) {
				((ToggleButton)view).setChecked(sensorConfig.getBooleanConfiguration(id.value));
			}
			else if (type.value.equals("string")) {
				((EditText)view).setText(sensorConfig.getStringConfiguration(id.value));
			}
			else if (type.value.equals("integer")) {
				((EditText)view).setText(sensorConfig.getStringConfiguration(id.value));
			}
			else if(type.value.equals("number")) {
				((EditText)view).setText(sensorConfig.getStringConfiguration(id.value));
			}
			else if(type.value.startsWith("enumeration")) {
				// The stored index selects the matching button; an index outside the button range
				// leaves every button unselected.
				short selectedIndex = sensorConfig.getIntegerConfiguration(id.value);
				ViewGroup value = (ViewGroup)view;
				for(int y = 0; y < buttonIds.length; y++) {
					Button button = (Button)value.findViewById(buttonIds[y]);
					button.setSelected((y == selectedIndex));
				}
			}
		}
	}

	/**
	 * Writes each row back by definition index; a row whose input does not parse leaves the stored
	 * value unchanged.
	 */
	@Override
	public void applySetting() {

		SensorConfiguration sensorConfig = Globals.getFixes().getSensors().getSensorConfiguration(sensorType);
		int numConfigurations = sensorConfig.numConfigurations();
		for(int x = 0; x < numConfigurations; x++) {
			out_string id = new out_string();
			out_string type = new out_string();
			out_short decimals = new out_short();
			sensorConfig.getConfigurationDefinition(x, id, type, decimals, null, null);
			
			// find view
			View view = (View)valueViews.get(x);
						
			// set value
			if(type.value.equals("boolean")) {
				sensorConfig.setBooleanConfiguration(id.value, ((ToggleButton)view).isChecked());
			}
			else if (type.value.equals("string")) {
				sensorConfig.setStringConfiguration(id.value, ((EditText)view).getText().toString());
			}
			else if (type.value.equals("integer")) {
				try {
					// Short.parseShort throws for text that is not a whole number or lies outside
					// -32768 to 32767, and the catch then keeps the old value.
					sensorConfig.setIntegerConfiguration(id.value, Short.parseShort(((EditText)view).getText().toString()));
				}
				catch(NumberFormatException ex) {
					// invalid input, ignore update
				}
			}
			else if(type.value.equals("number")) {
				try {
					double d = Double.parseDouble(((EditText)view).getText().toString());
					String doubleString;
					// The English locale always gives a '.' decimal point. With decimals 2, input
					// 3.14159 becomes "3.14"; a negative decimals value uses %f's six places,
					// giving "3.141590".
					if(decimals.value >= 0)
						doubleString = String.format(Locale.ENGLISH, "%." + decimals.value + "f", d);
					else
						doubleString = String.format(Locale.ENGLISH, "%f", d);
					if (Tracing.isClassEnabled(56))
						Tracing.TRACE(56, 4, "doubleString: " + doubleString);
					sensorConfig.setStringConfiguration(id.value, doubleString);
				}
				catch(NumberFormatException ex) {
					// invalid input, ignore update
				}
			}
			else if(type.value.startsWith("enumeration")) {
				// The first selected button wins; with none selected, the stored index is left as
				// it is.
				short selectedIndex = -1;
				for(short y = 0; y < buttonIds.length; y++) {
					if(view.findViewById(buttonIds[y]).isSelected()) {
						selectedIndex = y;
						break;
					}
				}
				if(selectedIndex >= 0)
					sensorConfig.setIntegerConfiguration(id.value, selectedIndex);
			}
		}
	}

	// ------------------------------------------------------------------------
	// Private Member : Display
	// ------------------------------------------------------------------------

	private static int[] buttonIds = new int[] {
		R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
		R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9
	};

	/**
	 * Holds the handler passed to the constructor, cast to GenericSensorHandler.
	 */
	protected GenericSensorHandler configuration;
	private View.OnClickListener optionClickListener;
	/**
	 * Maps a definition index to that row's value widget (ToggleButton, EditText or button row);
	 * it stays null until the first refreshValues.
	 */
	private Map valueViews;

	/**
	 * Initialize and translate label.
	 */
	private void addLabel(String str, View parent) {
		// A row without a label view only logs a warning when a label text was given; an empty or
		// null text hides the label.
		TextView label = (TextView)parent.findViewById(R.id.label);
		if(label == null) {
			if(str != null)
				Log.w("WARNING", "addLabel () called for configuratin without a label");
			return;
		}
		if(str != null && str.length() > 0) {
			label.setText(StringUtils.LOCSTR(str));
			label.setVisibility(View.VISIBLE);
		}
		else
			label.setVisibility(View.GONE);
	}
	
	// ------------------------------------------------------------------------
	// Private Member : Init
	// ------------------------------------------------------------------------

	public GenericSensorConfigurationHoverView(Activity activity, SensorHandler configuration) {
		super(activity, R.layout.hover_genericconfiguration);
		
		// The cast throws ClassCastException unless a GenericSensorHandler is passed in.
		this.configuration = (GenericSensorHandler)configuration;
		final GenericSensorConfigurationHoverView self = this;
		
		// Created here so it exists before refreshValues attaches it to the enumeration buttons.
		optionClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// find configuration view for button and set selected flag
				LinearLayout parent = null;
				short selectedIndex = -1;
				// Searches every stored row for the one that contains the clicked button; the
				// position of the matching id in buttonIds gives the option index.
				Iterator vi = self.valueViews.values().iterator();
				while(vi.hasNext()) {
					View candidate = (View)vi.next();
					boolean foundIt = false;
					for(int x = 0; x < buttonIds.length; x++) {
						if(candidate.findViewById(buttonIds[x]) == v) {
							parent = (LinearLayout)candidate;
							selectedIndex = (short)x;
							foundIt = true;
							break;
						}
					}
					if(foundIt)
						break;
				}
				
				if(parent == null) {
					Log.e("ERROR", "inconsistency in button / listener relation of GenericSensorConfigurationHoverView");
					return;
				}
				
				// Only the clicked button in that row stays selected, so each enumeration behaves
				// as a single choice.
				for(int x = 0; x < buttonIds.length; x++) {
					Button button = (Button)parent.findViewById(buttonIds[x]);
					button.setSelected(x == selectedIndex);
				}
			}
		};
	}
}
