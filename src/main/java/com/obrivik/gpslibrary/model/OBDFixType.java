/*
 * Mutable value object of OBD measurements exchanged with native code, with no native object
 * behind instances built through the public constructor. Constructors zero the measurement fields.
 * hasFix decides from rpm1 and fixType whether any data is present. copyFrom overwrites every
 * public field from another instance, so a holder can be reused instead of reallocated.
 */
package com.obrivik.gpslibrary.model;

//--------------------------------------------------------------------
// OBDFixType is a representation of the onboard diagnostics
// fix type and it represents a convenient way of passing information
// between the C and Java portions of this module.
//--------------------------------------------------------------------
public class OBDFixType extends com.obrivik.gpslibrary.jnipeer.CClass {
	
    //--------------------------------
	// Public Members
	//--------------------------------
	public int rpm1;
	public int maf100;
	public int obdSpeed10;
	//
	public short throttlePos100;
	public short fuelLevel100;
	public short coolantTemperature10;
	public short oilTemperature10;
	public short map1;
	public short iatCelsius40;
	public short gear;
	public short oilPressureI10;
	public short brakePressureI50;
	
	public short obdSpeedRL10;
	public short obdSpeedRR10;
	public short obdSpeedFL10;
	public short obdSpeedFR10;
	public short yawRate100;
	//
	public long odometer1000;
	public short steeringWheelAngle10;
	public short steeringWheelAngleRate1;
	//
	public int fixType;

	static {
		com.obrivik.gpslibrary.GPSLibrary.loadLibrary();
		initIDs();
	}
	//--------------------------------
	// Internal Constructor
	//--------------------------------
	protected OBDFixType(long peer, boolean ownsPeer) {
		super(peer, ownsPeer);
		// Fields not listed in resetFields (fixType, supportLevel, the battery and power fields)
		// still start at Java's default 0 here, because this is only called from the constructor.
		resetFields();
	}
	//---------------------------------------------------------------------
	// Sets the measurement members to zero.
	//---------------------------------------------------------------------
	private void resetFields() {
		rpm1 = 0;
		maf100 = 0;
		obdSpeed10 = 0;
		//
		throttlePos100 = 0;
		fuelLevel100 = 0;
		coolantTemperature10 = 0;
		oilTemperature10 = 0;
		map1 = 0;
		iatCelsius40 = 0;
		gear = 0;
		oilPressureI10 = 0;
		brakePressureI50 = 0;
		
		obdSpeedRL10 = 0;
		obdSpeedRR10 = 0;
		obdSpeedFL10 = 0;
		obdSpeedFR10 = 0;
		yawRate100 = 0;
		
		odometer1000 = 0l;
		steeringWheelAngle10 = 0;
		steeringWheelAngleRate1 = 0;
	}
	//----------------------------------------------------
	// Public Constructor
	//----------------------------------------------------
	public OBDFixType() {
		// A zero pointer with ownsPeer false means no native object is attached, so nothing needs
		// destroying.
		this(0L, false);
	}
	
    public boolean hasFix() {
    	// rpm1 must be positive, or fixType must be non-zero. For example, rpm1 = 0 and fixType =
    	// 0 gives false, while rpm1 = 850 gives true whatever fixType is. A negative rpm1 does not
    	// count.
    	return this.rpm1 > 0 || this.fixType != 0;
    }
	
	/**
	 * Called from the static block after the library is loaded.
	 */
	private native static void initIDs();
	/**
	 * Copies all obd informations.
	 * 
	 * @param otherFix 
	 */
	public void copyFrom(OBDFixType otherFix) {
		// Copies every public field, including the ones declared after this method, but not the
		// peer. A null otherFix throws NullPointerException at the first line. Any new field must
		// be added here or it will not be copied.
		rpm1 = otherFix.rpm1;
		maf100 = otherFix.maf100;
		obdSpeed10 = otherFix.obdSpeed10;
		//
		throttlePos100 = otherFix.throttlePos100;
		fuelLevel100 = otherFix.fuelLevel100;
		coolantTemperature10 = otherFix.coolantTemperature10;
		oilTemperature10 = otherFix.oilTemperature10;
		map1 = otherFix.map1;
		iatCelsius40 = otherFix.iatCelsius40;
		gear = otherFix.gear;
		oilPressureI10 = otherFix.oilPressureI10;
		brakePressureI50 = otherFix.brakePressureI50; 
		
		obdSpeedRL10 = otherFix.obdSpeedRL10;
		obdSpeedRR10 = otherFix.obdSpeedRR10;
		obdSpeedFL10 = otherFix.obdSpeedFL10;
		obdSpeedFR10 = otherFix.obdSpeedFR10;
		yawRate100 = otherFix.yawRate100;
		
		odometer1000 = otherFix.odometer1000;
		steeringWheelAngle10 = otherFix.steeringWheelAngle10;
		steeringWheelAngleRate1 = otherFix.steeringWheelAngleRate1;
		
		fixType = otherFix.fixType;
		
		supportLevel = otherFix.supportLevel;
		//
		driverPower1000 = otherFix.driverPower1000;
		engineConsumedPower1000 = otherFix.engineConsumedPower1000;
		//
		batteryTemperature10 = otherFix.batteryTemperature10;
		batteryVoltage100 = otherFix.batteryVoltage100;
	}
	/**
	 * Declared after copyFrom but still copied by it. These fields are not touched by resetFields.
	 */
	public short supportLevel;
	public int batteryTemperature10;
	public int batteryVoltage100;
	public int driverPower1000;
	public int engineConsumedPower1000;
}
