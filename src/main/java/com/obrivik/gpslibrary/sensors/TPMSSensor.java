package com.obrivik.gpslibrary.sensors;

import com.obrivik.gpslibrary.model.TPMSFixType;

/**
 * Tire pressure sensor interface: current fixes, calibration, and assignment of tires to
 * positions.
 */
interface TPMSSensor extends AnySensor {

	// MARK: property accessors / updaters

	public TPMSFixType currentTPMSFix();						// the TPMS info we're currently at
    public TPMSFixType currentSecondaryTPMSFix();

	// MARK: calibration

	public void resetCalibration();
	public boolean isCalibrated();
	public void calibrate();

	// MARK: tire positioning

	public void resetTirePositions();
    public boolean isPositionsAssigned();

	// MARK: - tire mapping
    public void moveTireAtIndexToTirePosition(int index, int position);
}
