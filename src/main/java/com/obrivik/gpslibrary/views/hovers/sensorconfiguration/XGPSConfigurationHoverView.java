/*
 * Lets the user pick one of four update rates, 1, 4, 5 or 8, for the sensor through four buttons
 * that act as a single choice. refreshValues marks the button that matches the handler's current
 * rate, and the shared click listener keeps exactly one button selected. applySetting passes the
 * selected rate back to the handler, or writes back the current rate when nothing is selected.
 */
package com.obrivik.gpslibrary.views.hovers.sensorconfiguration;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.obrivik.tripmaster.R;

import unnamed.SensorDialog;
import unnamed.SensorHandler;
import unnamed.XgpsSensorHandler;

/**
 * Updates the device values.
 */
public class XGPSConfigurationHoverView extends SensorDialog {
	
	// ------------------------------------------------------------------------
	// Super Delegate
	// ------------------------------------------------------------------------

	@Override
	public void refreshValues() {
		// show active
		Button oneHzButton = (Button)findViewById(R.id.oneHzButton);
		Button fourHzButton = (Button)findViewById(R.id.fourHzButton);
		Button fiveHzButton = (Button)findViewById(R.id.fiveHzButton);
		Button eightHzButton = (Button)findViewById(R.id.eightHzButton);
		int interval = configuration.getUpdateRate(sensorType);
		// A current rate outside 1, 4, 5 and 8 leaves every button's selected state as it was.
		switch(interval) {
			case 1:
				oneHzButton.setSelected(true);
				fourHzButton.setSelected(false);
				fiveHzButton.setSelected(false);
				eightHzButton.setSelected(false);
				break;
			case 4:
				oneHzButton.setSelected(false);
				fourHzButton.setSelected(true);
				fiveHzButton.setSelected(false);
				eightHzButton.setSelected(false);
				break;
			case 5:
				oneHzButton.setSelected(false);
				fourHzButton.setSelected(false);
				fiveHzButton.setSelected(true);
				eightHzButton.setSelected(false);
				break;
			case 8:
				oneHzButton.setSelected(false);
				fourHzButton.setSelected(false);
				fiveHzButton.setSelected(false);
				eightHzButton.setSelected(true);
				break;
		}
	}

	@Override
	public void applySetting() {
		// read selected items
		Button oneHzButton = (Button)findViewById(R.id.oneHzButton);
		Button fourHzButton = (Button)findViewById(R.id.fourHzButton);
		Button fiveHzButton = (Button)findViewById(R.id.fiveHzButton);
		Button eightHzButton = (Button)findViewById(R.id.eightHzButton);
		
		int interval;
		// With no button selected, the current rate is read from the handler and written back
		// unchanged; for example, a stored rate of 2 marks no button in refreshValues, so
		// applySetting writes 2 again.
		if(oneHzButton.isSelected())
			interval = 1;
		else if(fourHzButton.isSelected())
			interval = 4;
		else if(fiveHzButton.isSelected())
			interval = 5;
		else if(eightHzButton.isSelected())
			interval = 8;
		else
			interval = configuration.getUpdateRate(sensorType);
		
		configuration.setUpdateRate(interval, sensorType);
	}

	// ------------------------------------------------------------------------
	// Private Member : Display
	// ------------------------------------------------------------------------
	
	protected XgpsSensorHandler configuration;
	
	// ------------------------------------------------------------------------
	// Private Member : Init
	// ------------------------------------------------------------------------

	public XGPSConfigurationHoverView(Activity activity, SensorHandler configuration) {
		super(activity, R.layout.hover_xgpsconfiguration);
		
		// The cast throws ClassCastException unless an XgpsSensorHandler is passed in.
		this.configuration = (XgpsSensorHandler)configuration;
		
		// reference to 'self' needed
	    final XGPSConfigurationHoverView self = this;

	    // selects only the clicked button
	    View.OnClickListener optionClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// find items.
				Button oneHzButton = (Button)self.findViewById(R.id.oneHzButton);
				Button fourHzButton = (Button)self.findViewById(R.id.fourHzButton);
				Button fiveHzButton = (Button)self.findViewById(R.id.fiveHzButton);
				Button eightHzButton = (Button)self.findViewById(R.id.eightHzButton);

				// Each button's selected flag is set to whether it is the clicked view, so exactly
				// one stays selected.
				oneHzButton.setSelected(v == oneHzButton);
				fourHzButton.setSelected(v == fourHzButton);
				fiveHzButton.setSelected(v == fiveHzButton);
				eightHzButton.setSelected(v == eightHzButton);
			}
	    };
	    
		// add buttons.
		findViewById(R.id.oneHzButton).setOnClickListener(optionClickListener);		
		// All four buttons share one listener, so the choice lives only in the buttons' selected
		// state, which is where applySetting reads it.
		findViewById(R.id.fourHzButton).setOnClickListener(optionClickListener);
		findViewById(R.id.fiveHzButton).setOnClickListener(optionClickListener);
		findViewById(R.id.eightHzButton).setOnClickListener(optionClickListener);
	}
	
}
