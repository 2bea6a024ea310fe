/*
 * Lets the user pick one of four update rates, 1, 5, 10 or 20, for the sensor through four buttons
 * that act as a single choice. refreshValues marks the button that matches the handler's current
 * rate. The shared click listener keeps exactly one button selected, and applySetting passes the
 * selected rate back to the handler.
 */
package com.obrivik.gpslibrary.views.hovers.sensorconfiguration;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.obrivik.tripmaster.R;

import unnamed.SensorDialog;
import unnamed.SensorHandler;
import unnamed.VboxSensorHandler;

/**
 * Updates the device values.
 */
public class VBOXConfigurationHoverView extends SensorDialog {
	
	// ------------------------------------------------------------------------
	// Super Delegate
	// ------------------------------------------------------------------------

	@Override
	public void refreshValues() {
		// show active
		Button oneHzButton = (Button)findViewById(R.id.oneHzButton);
		Button fiveHzButton = (Button)findViewById(R.id.fiveHzButton);
		Button tenHzButton = (Button)findViewById(R.id.tenHzButton);
		Button twentyHzButton = (Button)findViewById(R.id.twentyHzButton);
		int interval = configuration.getUpdateRate(sensorType);
		// A current rate other than these four leaves every button's selected state unchanged.
		switch(interval) {
			case 1:
				oneHzButton.setSelected(true);
				fiveHzButton.setSelected(false);
				tenHzButton.setSelected(false);
				twentyHzButton.setSelected(false);
				break;
			case 5:
				oneHzButton.setSelected(false);
				fiveHzButton.setSelected(true);
				tenHzButton.setSelected(false);
				twentyHzButton.setSelected(false);
				break;
			case 10:
				oneHzButton.setSelected(false);
				fiveHzButton.setSelected(false);
				tenHzButton.setSelected(true);
				twentyHzButton.setSelected(false);
				break;
			case 20:
				oneHzButton.setSelected(false);
				fiveHzButton.setSelected(false);
				tenHzButton.setSelected(false);
				twentyHzButton.setSelected(true);
				break;
		}
	}

	@Override
	public void applySetting() {
		// read selected items
		Button oneHzButton = (Button)findViewById(R.id.oneHzButton);
		Button fiveHzButton = (Button)findViewById(R.id.fiveHzButton);
		Button tenHzButton = (Button)findViewById(R.id.tenHzButton);
		Button twentyHzButton = (Button)findViewById(R.id.twentyHzButton);
		
		int interval;
		// With no button selected, the rate falls back to 20; for example, after refreshValues
		// sees a rate of 3, no button is marked, and applySetting then writes 20.
		if(oneHzButton.isSelected())
			interval = 1;
		else if(fiveHzButton.isSelected())
			interval = 5;
		else if(tenHzButton.isSelected())
			interval = 10;
		else if(twentyHzButton.isSelected())
			interval = 20;
		else
			interval = 20;
		
		configuration.setUpdateRate(interval, sensorType);
	}

	// ------------------------------------------------------------------------
	// Private Member : Display
	// ------------------------------------------------------------------------
	
	protected VboxSensorHandler configuration;
	
	// ------------------------------------------------------------------------
	// Private Member : Init
	// ------------------------------------------------------------------------

	public VBOXConfigurationHoverView(Activity activity, SensorHandler configuration) {
		super(activity, R.layout.hover_vboxconfiguration);
		
		// The cast throws ClassCastException unless a VboxSensorHandler is passed in.
		this.configuration = (VboxSensorHandler)configuration;
		
		// reference to 'self' needed
	    final VBOXConfigurationHoverView self = this;

	    // selects only the clicked button
	    View.OnClickListener optionClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// find items.
				Button oneHzButton = (Button)self.findViewById(R.id.oneHzButton);
				Button fiveHzButton = (Button)self.findViewById(R.id.fiveHzButton);
				Button tenHzButton = (Button)self.findViewById(R.id.tenHzButton);
				Button twentyHzButton = (Button)self.findViewById(R.id.twentyHzButton);

				// Each button's selected flag is set to whether it is the clicked view, so exactly
				// one stays selected.
				oneHzButton.setSelected(v == oneHzButton);
				fiveHzButton.setSelected(v == fiveHzButton);
				tenHzButton.setSelected(v == tenHzButton);
				twentyHzButton.setSelected(v == twentyHzButton);
			}
	    };
	    
		// add buttons.
		findViewById(R.id.oneHzButton).setOnClickListener(optionClickListener);		
		// All four buttons share one listener, so the choice lives only in the buttons' selected
		// state, which is where applySetting reads it.
		findViewById(R.id.fiveHzButton).setOnClickListener(optionClickListener);
		findViewById(R.id.tenHzButton).setOnClickListener(optionClickListener);
		findViewById(R.id.twentyHzButton).setOnClickListener(optionClickListener);
	}
	
}
