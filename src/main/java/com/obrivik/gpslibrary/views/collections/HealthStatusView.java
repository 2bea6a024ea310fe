package com.obrivik.gpslibrary.views.collections;

import android.content.Context;
import android.util.AttributeSet;

import unnamed.HealthElementView;
import unnamed.HealthStatusMonitor;

/**
 * Displays the assigned health status signals.
 */
public class HealthStatusView extends CollectionView {

	/**
	 * Adds a sensor status view using the given source
	 */
	public void addStatus(String text, HealthStatusMonitor.HealthStatus status, int values) {
		HealthElementView		sensorsStatus;
		
		// add the item view.
		sensorsStatus = new HealthElementView(getContext(), text, status, values, details);
		// The element takes the details flag current at creation. Later setDetails calls update it
		// through setShowText.
		addItemView(sensorsStatus);
	}

	// ------------------------------------------------------------------------
	// Private Member : Init
	// ------------------------------------------------------------------------	
	
	public HealthStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
