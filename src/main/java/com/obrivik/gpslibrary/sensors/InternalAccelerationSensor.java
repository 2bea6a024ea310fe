/*
 * Adapts the Android accelerometer and magnetometer to the library's acceleration sensor
 * interface. Android delivers readings to onSensorChanged, which throttles them to
 * updateRateMillis, converts them to g with adjusted timestamps and passes them, together with
 * calibrationMatrix, to an AccelerationProcessor; that processor produces the fix, heeling and
 * lineal acceleration values that the getters read back. Calibration is a status machine in
 * mCalibrationStatus: a fixed preset method sets the matrix directly, while method 5 steps through
 * standstill and acceleration calibration driven by GPS fixes arriving in calibrateWithFixes. A
 * locked matrix is saved in app preferences and restored by reset() from the constructor. When
 * enabled, magnetometer readings are combined with low-passed gravity into a heading corrected for
 * display rotation.
 */
package com.obrivik.gpslibrary.sensors;

import android.content.Context;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.AccelerationFixType;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.model.TimeAdjuster;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Matrix3Type;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;

import unnamed.AccelerationProcessor;
import unnamed.DeviceUtils;
import unnamed.GeoFileUtils;
import unnamed.MainThreadUtils;
import unnamed.MotionCalibration;
import unnamed.Vector3;

/**
 * Both listener roles share one instance: Android sensor callbacks and library notifications
 * arrive here, and all calibration state lives in the fields at the end of the class.
 */
public class InternalAccelerationSensor extends Sensor implements SensorEventListener, GPSNotificationCenter.GPSNotificationListener, AccelerationSensor
{
	public InternalAccelerationSensor (SensorsManager sm, Object id, Context sett)
	{
		super (sm, id, sett);
		
		// The processor keeps the acceleration history and the resulting fix; most getters below
		// just forward to it.
		mCalculator = new AccelerationProcessor (sm);
		
		mSensorManager = (SensorManager) (sett.getSystemService (Context.SENSOR_SERVICE));
		// Either sensor may be null on devices without that hardware, and the code below checks
		// before registering.
		mAccelerationSensor = mSensorManager.getDefaultSensor (android.hardware.Sensor.TYPE_ACCELEROMETER);
		mMagneticSensor = mSensorManager.getDefaultSensor (android.hardware.Sensor.TYPE_MAGNETIC_FIELD);

		// The same value is used as a bit mask in onEvent, so the processor's history is updated
		// when this notification is posted.
		GPSNotificationCenter.sharedNotificationCenter ().addListenerForNotification (16777217L, this); 
		
		// reset() returns true only when a locked matrix was restored; in that case the filter is
		// forced to 0, otherwise calibrateReset has already set m_filter from DeviceUtils.
		if (reset ())
		  m_filter = 0;

		// The magnetometer starts disabled, so connectAndRetry does not register it until
		// setMagneticDirectionEnabled(true) is called.
		m_mag_en = false;
	}
	
	@Override
	public String nameWithModeAndSensorType (int mode, int sensorType)
	{
		// The incoming sensorType is ignored and 2 is always passed to the base naming.
		return super.nameWithModeAndSensorType (mode, 2) + " Accelerometer";
	}

	@Override
	public boolean availableWithMode (int mode) {
		// Without an accelerometer the sensor is never available, whatever the mode setting says.
		return enabledWithMode (mode) && mAccelerationSensor != null;
	}

	@Override
	protected void onStateChanged() {
		super.onStateChanged();
		if (mTimeAdjuster != null) {
			// Clearing the adjuster on a state change keeps a stale time offset from being applied
			// to the next session's event timestamps.
			mTimeAdjuster.reset();

		}
	}

	@Override
	public int updateRateScale (int mode)
	{
		// The preference value is scaled by 10, so a preference of 5 gives 50; a preference of 0
		// falls back to 300.
		int rate = 10 * Globals.getPrefs ().CONSTVALUE (19);
		if (rate == 0) rate = 300;
		return rate;
	}
	@Override
	public int deviceCountForMode (int mode)
	{
		// The multiplication is done in long and then truncated to int.
		return (int) (Globals.getPrefs ().CONSTVALUE (26) * 10L);
	}
	@Override
	public long timCurrentFix ()
	{
		// The fix time is whatever the processor recorded for its last processed sample.
		return mCalculator.getLastTime ();
	}
	@Override
	public void onEvent(long event, Object ev)
	{
		super.onEvent (event, ev);
		// Any overlap with the bits registered in the constructor triggers a history update, not
		// only an exact match.
		if ((event & 0x1000001L) != 0L)
			mCalculator.updateHistory (this);
	}
	@Override
	public void didConnect()
	{
       super.didConnect ();
		// Calibration data saved by the processor is kept under this prefix.
		mCalculator.setCalibrationPrefix ("InternalAccelerometer");
	}
	@Override
	public void releaseResources ()
	{
       super.releaseResources ();
       // The peer is released once and the field nulled so that finalize does not release it a
       // second time.
       if (mTimeAdjuster != null)
       	{
    	   mTimeAdjuster.releasePeer();
    	   mTimeAdjuster = null;
       	}
	}
	@Override
	public void finalize ()
	{
		// Mirrors releaseResources in case that was never called, then drops the notification
		// subscription added in the constructor.
		if (mTimeAdjuster != null)
	   	{
	   	   mTimeAdjuster.releasePeer();
	   	   mTimeAdjuster = null;
	   	}
		GPSNotificationCenter.sharedNotificationCenter ().removeListenerForNotification (this);
       super.finalize ();
	}
   @Override
   public void connect()
   {
      if (Tracing.isClassEnabled (26))
    	  Tracing.TRACE (26, 0, "call to InternalAccelerationSensor::connect ()");
    	  
      // Connecting uses the same path as a reconnect, with retry disabled.
      connectAndRetry (false);
      
      if (Tracing.isClassEnabled (26))
  		  Tracing.TRACE (26, 1, "InternalAccelerationSensor::connect () returns");
   }

	@Override
	public void setSensorUpdateRate (int hz)
	{
		if (Tracing.isClassEnabled (26))
	  		Tracing.TRACE (26, 0, "call to InternalAccelerationSensor::setSensorUpdateRate (" + hz + ")");

		// Hertz are turned into a period by integer division: 50 Hz gives 20 ms, 3 Hz gives 333
		// ms, and 0 or a negative value gives 0, meaning stop updates.
		int newRateMillis = hz > 0 ? (1000 / hz) : 0;

		if (Tracing.isClassEnabled (26))
	  		Tracing.TRACE (26, 4, "newRateMillis = " + newRateMillis + " and mRateMillis = " + updateRateMillis);

		// Nothing is touched when the period is unchanged, so repeated calls with the same rate do
		// not re-register.
		if (newRateMillis != updateRateMillis)
			{
			if (newRateMillis > 0)
  	 		   {
				// An existing registration is removed first so the listener is not registered
				// twice at different rates.
				if (updateRateMillis > 0)
					{
					if (Tracing.isClassEnabled (26))
				  		Tracing.TRACE (26, 4, "un-register listener");

					mSensorManager.unregisterListener (this, mAccelerationSensor);
					}

				if (Tracing.isClassEnabled (26))
			  		Tracing.TRACE (26, 4, "register listener");

				mSensorManager.registerListener (this, mAccelerationSensor, newRateMillis);
				}
			else
				{
				// A period of 0 only unregisters; if the sensor was already off this is a no-op.
				if (updateRateMillis > 0)
					{
					if (Tracing.isClassEnabled (26))
				  		Tracing.TRACE (26, 4, "un-register listener this = " + this + " mAccelerationSensor = " + mAccelerationSensor);

					mSensorManager.unregisterListener (this, mAccelerationSensor);
					}
				}
				
			// updateRateMillis also acts as the minimum spacing that onSensorChanged enforces
			// between accepted events.
			updateRateMillis = newRateMillis;
			}

		if (Tracing.isClassEnabled (26))
			Tracing.TRACE (26, 1, "InternalAccelerationSensor::setSensorUpdateRate () returns");
	}

	@Override
	public int getSensorUpdateRateMillis ()
	{
		// Returns the period in milliseconds, not the Hz given to setSensorUpdateRate; 0 means not
		// registered.
		return updateRateMillis;
	}
	
	@Override
	public void connectAndRetry (boolean retry)
	{
		if (Tracing.isClassEnabled (26))
	  		Tracing.TRACE (26, 0, "call to InternalAccelerationSensor::connectAndRetryIfNotSuccessful (reconnect: " + retry + ")");

		super.connectAndRetry (retry);
		
		// Without an accelerometer neither listener is registered and didConnect is not called.
		if (mAccelerationSensor != null)
			{
			// The same preference feeds updateRateScale, but here it is passed as Hz to
			// setSensorUpdateRate.
			setSensorUpdateRate (Globals.getPrefs ().CONSTVALUE (19));
			
			// The magnetometer is registered only when the caller enabled magnetic direction; it
			// runs at the UI delay constant, independent of the accelerometer rate.
			if (mMagneticSensor != null && m_mag_en)
				{
				mSensorManager.registerListener (this, mMagneticSensor, SensorManager.SENSOR_DELAY_UI);
				if (Tracing.isClassEnabled (30))
			  		Tracing.TRACE (30, 4, "enabled magnetometer updates");
				}
			
			didConnect ();
			}

		if (Tracing.isClassEnabled (26))
			Tracing.TRACE (26, 1, "InternalAccelerationSensor::connectAndRetryIfNotSuccessful ()");
	}						

	@Override
	public void closeAndReconnect (boolean reconnect)
	{
		if (Tracing.isClassEnabled (26))
	  		Tracing.TRACE (26, 0, "call to InternalAccelerationSensor::closeAndReconnect (reconnect: " + reconnect + ")");

   	super.closeAndReconnect (reconnect);

	// A rate of 0 unregisters the accelerometer through setSensorUpdateRate and sets
	// updateRateMillis to 0.
	setSensorUpdateRate (0);

        // m_mag_en is left unchanged, so a later connectAndRetry registers the magnetometer again.
        if (mMagneticSensor != null && m_mag_en)
        {
            mSensorManager.unregisterListener (this, mMagneticSensor);
   		    if (Tracing.isClassEnabled (30))
				 Tracing.TRACE (30, 4, "disabled magnetometer updates");
        }

        if (Tracing.isClassEnabled (26))
      	  Tracing.TRACE (26, 1, "InternalAccelerationSensor::closeAndReconnect () returns");
	}

	@Override
	public AccelerationFixType currentAccelerationFix ()
   {
		// The returned object belongs to the processor and is updated in place by later samples.
		return mCalculator.fix;
   }

    @Override
    public short linealAccelerationFlattened1000 ()
	{
		return mCalculator.getLinealAcceleration ();
	}
	
	private boolean isDrivingStraight() {
        if (Tracing.isClassEnabled(30))
            Tracing.TRACE(30, 0, "call to InternalAccelerationSensor::isDrivingStraight ()");

        // The entry at mHistoryIndex is the direction added most recently by
        // updateDirectionHistory and serves as the reference heading.
        short referenceDirection = lastGPSDirections[mHistoryIndex];
        // -32768 marks an invalid direction; with an invalid reference the loop below does not run
        // and the result is false.
        boolean result = referenceDirection != -32768;

        if (Tracing.isClassEnabled(30)) {
            if (referenceDirection == -32768)
                Tracing.TRACE(30, 4, "referenceDirection: INVALIDDIRECTION");
            else
                Tracing.TRACE(30, 4, "referenceDirection: " + (((float) referenceDirection) / 10) + "°");
        }

        // Each of the four history entries, including the reference itself, must be valid and lie
        // within 13 tenths, that is 1.3 degrees, of the reference; the first failure ends the
        // loop.
        for (int i = 0; result && i <= 3; i++) {
            if (Tracing.isClassEnabled(30)) {
                if (lastGPSDirections[i] == -32768)
                    Tracing.TRACE(30, 4, "checking lastGPSDirections [" + i + "]: INVALIDDIRECTION");
                else
                    Tracing.TRACE(30, 4, "checking lastGPSDirections [" + i + "]: " + (((float) lastGPSDirections[i]) / 10) + "°");
            }
            result = lastGPSDirections[i] != -32768 && Units.isAngleBetween(lastGPSDirections[i], referenceDirection - 13, referenceDirection + 13);
        }

        if (Tracing.isClassEnabled(30))
            Tracing.TRACE(30, 1, "InternalAccelerationSensor::isDrivingStraight () returns " + result);

        return result;
    }
    /**
     * Detects a rising acceleration while the GPS reports nearly no movement, so a movement that
     * the calibration did not expect can be caught.
     */
    private boolean isAccelerating (int speed10) {
        boolean isAccelerating = false;
        // Only speeds below 15 in the speed10 scale are considered; at higher speeds the result is
        // always false.
        if (speed10 < 15) {
            Vector3 vector = mCalculator.sampleAcceleration(0xFFFF, this);
            // The sampled x is negated and both components are scaled by 100 into shorts before
            // being combined into one magnitude, which is compared against 40.
            int deviation = FixTypes.overallAcceleration((short) -Math.round(vector.getX() * 100), (short) Math.round(vector.getZ() * 100));
            if (deviation > 40)
                isAccelerating = true;
        }
        return isAccelerating;
    }

    /**
     * Maintains a four-entry circular history of smoothed GPS courses in tenths of a degree and
     * uses it to move calibration between status 4 and 5; it also arms a delayed standstill
     * recheck when the car seems to accelerate while the GPS reports standing still.
     */
    public void updateDirectionHistory (GPSFixType LastFix, GPSFixType CurrentFix, int speed10) {
		short newDirection10 = -32768;

        // While the status is 6 the history and the straightness status are left alone, but the
        // recheck at the end still runs.
        if (mCalibrationStatus != 6) {
            // Courses are only taken from fixes above 200 in the speed10 scale, where the position
            // change is large enough to give a usable bearing.
            if (speed10 > 200) {
                newDirection10 = (short) Units.normalizeAngle((int) FixTypes.calcCourse10(LastFix.pos, CurrentFix.pos));

                if (Tracing.isClassEnabled(30))
                    Tracing.TRACE(30, 4, "newDirection10: " + (((float) newDirection10) / 10) + "°");

                // scroll history
                mHistoryIndex = (short) ((mHistoryIndex + 1) % HISTORY_LENGTH);

                // initialize circular buffer
                if (lastGPSDirections[0] == -32768) {
                    // On the first valid course every slot is filled with it, so the averaging
                    // below starts from a consistent history instead of invalid markers.
                    for (int i = 0; i < HISTORY_LENGTH; i++) {
                        lastGPSDirections[i] = newDirection10;
                    }
                }

                // avoid jumps between 350 and 10 in average calculation
                int average10 = lastGPSDirections[0];
                int sum10 = lastGPSDirections[0];
                for (int i = 1; i < HISTORY_LENGTH; i++) {
                    // Each step adds the shortest signed difference between neighbours, so values
                    // are unwrapped across north; for 3590, 10, 20, 30 the running values are
                    // 3590, 3610, 3620, 3630.
                    average10 += ((lastGPSDirections[i] - lastGPSDirections[i - 1] + (3600 / 2) + 3600) % 3600) - 3600 / 2;
                    sum10 += average10;
                }
                // In that example the running values sum to 14450; divided by 4 that is 3612, and
                // 3600 is added so the sum stays positive before Units.normalizeAngle brings it
                // back into range.
                average10 = (short) Units.normalizeAngle(sum10 / HISTORY_LENGTH + 3600);

                if (Tracing.isClassEnabled(30))
                    Tracing.TRACE(30, 4, "averageDirection10: " + (((float) average10) / 10) + "° from " + HISTORY_LENGTH + " values");

                // move the new direction halfway towards the average
                int diff10 = ((average10 - newDirection10) + (3600 / 2) + 3600) % 3600 - 3600 / 2;
                // The stored value is halfway between new course and average along the shortest
                // arc: average 100 and new 140 give diff10 -40 and a stored 120.
                lastGPSDirections[mHistoryIndex] = (short) Units.normalizeAngle(diff10 / 2 + newDirection10);


                if (Tracing.isClassEnabled(30))
                    Tracing.TRACE(30, 4, "added direction to direction history: " + (((float) lastGPSDirections[mHistoryIndex]) / 10) + "°");
            } else {
                // A slow fix yields an invalid current direction, which forces status 4 below if a
                // straightness check is pending.
                newDirection10 = -32768;
            }



            // terminate calibration if necessary
            if (mCalibrationStatus == 4 || mCalibrationStatus == 5) {
                // Status 5 needs both a valid current course and a straight history; anything else
                // drops back to 4 so the acceleration step waits for straight driving.
                if (newDirection10 != -32768 && isDrivingStraight()) {
                    if (Tracing.isClassEnabled(30))
                        Tracing.TRACE(30, 4, "setting calibration status to CalibrationStatusReadyForAcceleration (direction history valid)");
                    setCalibrationStatus(5);
                } else {
                    if (Tracing.isClassEnabled(30)) {
                        if (newDirection10 == -32768)
                            Tracing.TRACE(30, 4, "setting calibration status to CalibrationStatusNotStraight (current direction invalid)");
                        else
                            Tracing.TRACE(30, 4, "setting calibration status to CalibrationStatusNotStraight (direction history invalid)");
                    }
                    setCalibrationStatus(4);
                }
            }
        }

        // calibrationCheckPending keeps repeated fixes from scheduling more than one recheck at a
        // time.
        if (mCalibrationStatus >= 4 && !calibrationCheckPending && isAccelerating(CurrentFix.gpsSpeed10))
        {
            calibrationCheckPending = true;
            // The recheck runs 3000 ms later on the main thread, giving a short acceleration spike
            // time to die out.
            MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask()
            {
                @Override
                public void execute () { recheckStandstill(); }
            }, 3000L);
        }
    }

    private void recheckStandstill()
    {
        // A locked calibration, status 7, is never reset here; otherwise the calibration is reset
        // without the lock check when the car still seems to accelerate at low GPS speed.
        if (mCalibrationStatus != 7 && isAccelerating (Globals.getFixes ().getSpeed ()))
            calibrateReset (false);
        // The flag is cleared whether or not a reset happened, so the next fix can arm a new
        // recheck.
        calibrationCheckPending = false;
    }

    /**
     * Triggers the automatic calibration steps for method 5 once both fixes are accurate and
     * withTurns is set.
     */
    private void autoCalibrate(GPSFixType LastFix, GPSFixType CurrentFix, boolean withTurns)
    {
        if (mCalibrationStatus != 6)
        {
            if (withTurns)
            {
                if (LastFix.isAccurate() && CurrentFix.isAccurate())
                {
                    if (Tracing.isClassEnabled(30))
                        Tracing.TRACE(30, 4, "current and last GPS fix is usable, checking automatic calibration...");

                    if (mCalibrationStatus == 3) {
                        if (Tracing.isClassEnabled(30))
                            Tracing.TRACE(30, 4, "status is CalibrationStatusReadyForStandStill, testing speed...");

                        // Standstill calibration needs both fixes below 15 in the speed10 scale,
                        // so a single slow fix while rolling does not trigger it.
                        if (LastFix.gpsSpeed10 < 15 && CurrentFix.gpsSpeed10 < 15)
                            calibrateStandstillForced(false);
                    } else if (mCalibrationStatus == 5) {
                        if (Tracing.isClassEnabled(30))
                            Tracing.TRACE(30, 4, "status is CalibrationStatusReadyForAcceleration, trying calibration...");

                        // calibrateAccelerationForced itself checks the longitudinal acceleration
                        // threshold, so this call may leave the status at 5.
                        calibrateAccelerationForced(false);
                    }
                }
            }
        }
    }

 	@Override
 	public void calibrateWithFixes (GPSFixType LastFix, GPSFixType CurrentFix, boolean withTurns, int speed10)
	{
		// Direction history and automatic calibration run only for method 5; the turn estimate
		// below is computed for every method.
		if (MotionCalibration.getInstance().getCalibrationMethod() == 5)
			{
			updateDirectionHistory(LastFix, CurrentFix, speed10);
			autoCalibrate(LastFix, CurrentFix, withTurns);
			}

        if (speed10 > 15) {

            // Course change between the two fixes in tenths of a degree, as the signed shortest
            // arc: 3550 to 50 gives 100, and 50 to 3550 gives -100.
            int actdwr = Units.normalizeAngle(LastFix.direction10);
            int actdref = Units.normalizeAngle(CurrentFix.direction10);

            int actdiff = (actdref - actdwr + 1800 + 3600) % 3600 - 1800;

            // The difference is smoothed with GeoFileUtils.lerp and then clamped to plus or minus
            // 50 tenths, so one sharp turn cannot grow the filter state without bound.
            lowpassedDirectionDiff10 = GeoFileUtils.lerp(0.4, actdiff, lowpassedDirectionDiff10);
            // When the filtered value is exactly zero turnSign keeps its previous value.
            if (lowpassedDirectionDiff10 > 0) {
                turnSign = 1.0;
                lowpassedDirectionDiff10 = Math.min(lowpassedDirectionDiff10, 50.0);
            } else if (lowpassedDirectionDiff10 < 0) {
                turnSign = -1.0;
                lowpassedDirectionDiff10 = Math.max(lowpassedDirectionDiff10, -50.0);
            }

            if (Tracing.isClassEnabled(30))
                Tracing.TRACE(30, 4, "new diff10: " + actdiff + ", lowpassedDirectionDiff10: " + lowpassedDirectionDiff10 + " -> calculated turnSign: " + turnSign);
         }
        else
        	turnSign = 0.0;
      }
   
   // rotation about the x axis by pitch10 followed by rotation about the y axis by yaw10 (both in tenths of a degree)
   public static void applyTiltAndYaw (Matrix3Type transformation, int pitch10, int yaw10)
   {
		Matrix3Type tiltMatrix = new Matrix3Type ();
		
		double alpha = ((double) pitch10) / 10.0;

		tiltMatrix.setCell (1, 1, Math.cos (Units.degreesToRadians (alpha)));
		tiltMatrix.setCell (2, 2, Math.cos (Units.degreesToRadians (alpha)));
		tiltMatrix.setCell (1, 2, -Math.sin (Units.degreesToRadians (alpha)));
		tiltMatrix.setCell (2, 1, Math.sin (Units.degreesToRadians (alpha)));

		Matrix3Type azimuthMatrix = new Matrix3Type ();
		
		double beta = ((double)  yaw10) / 10.0;
		azimuthMatrix.setCell (0, 0, Math.cos (Units.degreesToRadians (beta)));
		azimuthMatrix.setCell (2, 2, Math.cos (Units.degreesToRadians (beta)));
		azimuthMatrix.setCell (0, 2, -Math.sin (Units.degreesToRadians (beta)));
		azimuthMatrix.setCell (2, 0, Math.sin (Units.degreesToRadians (beta)));
						
		// The product is written into the matrix the caller passed, so callers keep their own
		// reference to it.
		transformation.copyFrom (tiltMatrix.multiply (azimuthMatrix));
   }

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (Tracing.isClassEnabled (30))
			Tracing.TRACE (30, 0, "call to InternalAccelerationSensor::onSensorChanged ()");

		if (event.sensor == mAccelerationSensor)
            {
        	// event.timestamp is in nanoseconds; dividing by 1000000 gives the milliseconds since
        	// the last accepted sample, compared with the period set by setSensorUpdateRate.
        	long ticks = (event.timestamp - mLastUpdateSystemTicks) / 1000000L;
        	if (ticks < updateRateMillis) {
				if (Tracing.isClassEnabled (30))
				{
					Tracing.TRACE (30, 4, "skipped, values are updated beyond expected rate");
					Tracing.TRACE (30, 1, "InternalAccelerationSensor::onSensorChanged () returns");
				}
        		return;
        	}
        	
        	// Only accepted events move the reference time, so skipped events do not delay the
        	// next accepted one.
        	mLastUpdateSystemTicks = event.timestamp;

			long timerSeconds = event.timestamp / 1000000000L;
			// A timestamp of 1234567890123 ns splits into 1234 seconds and 56 hundredths for the
			// time adjuster.
			short timerHuns = (short) ((event.timestamp % 1000000000L) / 10000000L); 

			long timestamp;
			
            // Without an adjuster, for example after releaseResources, the event time is replaced
            // by the current timer ticks.
            if (mTimeAdjuster != null)
           	 	timestamp = mTimeAdjuster.adjustedCurrentTicks (timerSeconds, timerHuns);
            else
            	timestamp = Timer.CurrentTicks ();
            
            // Gravity is only tracked while the magnetometer is enabled; each new sample
            // contributes 3 percent, and the first sample seeds the filter directly.
            if (m_mag_en)
			{
				if (filteredGravity != null)
				{
					for (int c = 0; c < 3; c++)
				    {
						filteredGravity[c] = event.values[c] * 0.03f + filteredGravity[c] * 0.97f;
				    }
				}
				else
					{
					filteredGravity = new float[3];
					
					for (int c = 0; c < 3; c++)
					   {
						filteredGravity[c] = event.values[c];
					   }
				    }
			}
			else
				filteredGravity = null;
				
            // Readings in m/s² are divided by standard gravity and negated, so a device at rest
            // reports about 1 g opposite to Android's sign.
            accelerationInput.setComponents (-event.values[0] / 9.80665F, -event.values[1] / 9.80665F, -event.values[2] / 9.80665F);
			
			if (Tracing.isClassEnabled (12))
    	  		Tracing.TRACE (12, 4, "ACCELERATION_IOS" + ";" + timestamp + ";" + accelerationInput.getX () + ";" + accelerationInput.getY () + ";" + accelerationInput.getZ ());

            int calmethod = MotionCalibration.getInstance().getCalibrationMethod();
			if (calmethod != 5)
            {
                // A preset is applied when the status is not yet 6 or when the user switched
                // method; it sets status 6 so later samples skip this block until the method
                // changes.
                if ((mCalibrationStatus != 6) || (calmethod != lastCalibrationMethod))
                {
                    lastCalibrationMethod = calmethod;

                    switch (lastCalibrationMethod) {
                        case 2:
                            if (Tracing.isClassEnabled(30))
                                Tracing.TRACE(30, 4, "setting LHTMotionPreset for acceleration sensor (-5 degree tilt and -25 degree yaw)");

                            // The tilt and yaw arguments are in tenths of a degree, so -50 and
                            // -250 mean -5 and -25 degrees, matching the trace text.
                            applyTiltAndYaw(calibrationMatrix, -50, -250);
                            setCalibrationStatus(6);
                            break;

                        case 3:
                            if (Tracing.isClassEnabled(30))
                                Tracing.TRACE(30, 4, "setting InternalVideoMotionPreset for acceleration sensor (-5 degree tilt and 0 degree yaw)");

                            applyTiltAndYaw(calibrationMatrix, -50, 0);
                            setCalibrationStatus(6);
                            break;
                        case 1:
                            if (Tracing.isClassEnabled(30))
                                Tracing.TRACE(30, 4, "setting RHTMotionPreset for acceleration sensor (-5 degree tilt and 25 degree yaw)");

                            applyTiltAndYaw(calibrationMatrix, -50, 250);
                            setCalibrationStatus(6);
                            break;

                        case 4:
                            if (Tracing.isClassEnabled(30))
                                Tracing.TRACE(30, 4, "setting MotorbikeMotionPreset for acceleration sensor (-70 degree tilt and 0 degree yaw)");

                            applyTiltAndYaw(calibrationMatrix, -700, 0);
                            setCalibrationStatus(6);
                            break;
                        // Any other non-5 method leaves calibrationMatrix and status untouched.
                        default:
                            if (Tracing.isClassEnabled(30))
                                Tracing.TRACE(30, 4, "unexpected calibration method ignored...");
                            break;
                    }
                }
            }

			double directionProbability = 0.0;
            // The turn sign computed in calibrateWithFixes is passed on only for vehicle class 512
            // or method 4; otherwise 0 is passed.
            if (Vehicles.vehicleTypeInClasses(Globals.getVehicles().getCurrentVehiclesType(), 512)
					|| MotionCalibration.getInstance().getCalibrationMethod() == 4)
				directionProbability = turnSign;

            if (mCalculator.processAcceleration(accelerationInput, timestamp, m_filter, this, directionProbability, new AccelerationProcessor.Scorer() {
				@Override
				public int score(Vector3 av, AccelerationProcessor calculator) {
					// preset default matrix for each sample
					calculator.orientation = calibrationMatrix;

					// During the standstill phase of method 5 each sample's x component decides
					// between status 1 and 2 when it is more than 0.05 g away from zero, and
					// status 3 when it is within that band.
					if (MotionCalibration.getInstance().getCalibrationMethod() == 5) {
						if (mCalibrationStatus == 0 || mCalibrationStatus == 2 || mCalibrationStatus == 1 || mCalibrationStatus == 3) {
							double x = av.getX();

							if (x < -0.05f)
								setCalibrationStatus(1);
							else if (x > 0.05f)
								setCalibrationStatus(2);
							else
								setCalibrationStatus(3);
						}
					}
					// The score is the calibration status, after the possible update above.
					return mCalibrationStatus;
				}
			}))
			{
				// A standing start is only detected after the standstill step, and only when
				// lineal acceleration rises more than 15 hundredths above the baseline taken by
				// setStandingStartMode.
				if (mCalibrationStatus >= 4) {
					if ((mCalculator.fix.linealAcceleration100 - standingStartAcceleration) > 15) {
						Globals.getFixes ().getSensors ().issueStandingStartSystemTicks ();
						if (Tracing.isClassEnabled (30))
							Tracing.TRACE (30, 4, "standing start time set by acceleration");
					}
				}
			}
		}
		else
		if (event.sensor == mMagneticSensor)
            {
        	// A heading needs both filtered gravity and filtered magnetic field; if gravity is not
        	// available yet the magnetic filter is discarded and restarts from the next sample.
        	if (m_mag_en && filteredGravity != null)
				{
				if (filteredMagnetic != null)
					{
					for (int c = 0; c < 3; c++)
				       {
						filteredMagnetic[c] = event.values[c] * 0.03f + filteredMagnetic[c] * 0.97f;
				       }
					}
					else
					{
					filteredMagnetic = new float[3];
					
					for (int c = 0; c < 3; c++)
					   {
						filteredMagnetic[c] = event.values[c];
					   }
					}
												
           		// The rotation matrix is built from the two low-passed vectors; getOrientation
           		// puts the azimuth in radians into element 0.
           		SensorManager.getRotationMatrix (rotationMatrix, null, filteredGravity, filteredMagnetic);
           		
        		SensorManager.getOrientation (rotationMatrix, orientationAngles);
        		magneticTimestamp = Timer.CurrentTicks ();
        		      		
        		// Azimuth is stored in tenths of a degree and may be negative before the rotation
        		// step below.
        		magneticDirection10 = (int) (Units.radiansToDegrees (orientationAngles [0]) * 10.0);

        		// compensate for the display rotation
        		WindowManager windowManager = ((WindowManager) (context.getSystemService (Context.WINDOW_SERVICE)));
        		Display display = windowManager.getDefaultDisplay ();
        		
        		// The display rotation is added and 3600 keeps the value positive before the
        		// modulo: azimuth -30 degrees with ROTATION_90 gives (-300 + 3600 + 900) % 3600 =
        		// 600, that is 60.0 degrees.
        		switch (display.getRotation ())
        			{
        			case Surface.ROTATION_90:
						magneticDirection10 = (magneticDirection10 + 3600 + 900) % 3600;
        				break;
        			case Surface.ROTATION_180:
        				magneticDirection10 = (magneticDirection10 + 3600 + 1800) % 3600;
        				break;
        			case Surface.ROTATION_270:
        				magneticDirection10 = (magneticDirection10 + 3600 + 2700) % 3600;
        				break;
        			default:
        				magneticDirection10 = (magneticDirection10 + 3600) % 3600;
        				break;
        			}
           		
				if (Tracing.isClassEnabled (30))
		    		Tracing.TRACE (30, 4, "new magnetic direction received: " + (magneticDirection10 / 10.0) + " degrees");
				}
        	else
        		filteredMagnetic = null;
            }
		
		if (Tracing.isClassEnabled (30))
			Tracing.TRACE (30, 1, "InternalAccelerationSensor::onSensorChanged () returns");		
		}
	
	@Override
	public void onAccuracyChanged (android.hardware.Sensor sensor, int accuracy)
	{
		
	}
	
	@Override
	public void setStandingStartMode (boolean sop)
	{
		if (Tracing.isClassEnabled (30))
			Tracing.TRACE (30, 0, "call to InternalAccelerationSensor::setStandingStartMode (standingStart: " + sop + ")");

		// Entering standing start mode records the current lineal acceleration as the baseline and
		// raises the sample rate to 50 Hz, a 20 ms period.
		if (sop)
			{
			standingStartAcceleration = mCalculator.fix.linealAcceleration100;
			setSensorUpdateRate (50);
			}
		else
			{
			standingStartAcceleration = 0;
			// Leaving the mode clears the baseline and returns to the preference rate used by
			// connectAndRetry.
			setSensorUpdateRate (Globals.getPrefs ().CONSTVALUE (19));
			}
		
      if (Tracing.isClassEnabled (30))
      	Tracing.TRACE (30, 1, "call to InternalAccelerationSensor::setStandingStartMode () returns");
	}
	
	/**
	 * Status changes clear the standing start baseline and notify listeners; setting the same
	 * status again does nothing, so no notification is posted.
	 */
	public void setCalibrationStatus (int cs)
	{
		if (Tracing.isClassEnabled (30))
			Tracing.TRACE (30, 0, "call to InternalAccelerationSensor::setCalibrationStatus (status: " + Sensors.CalibrationStatusTypeString (cs) + ")");

		if (mCalibrationStatus != cs)
			{
			mCalibrationStatus = cs;
			standingStartAcceleration = 0;
			GPSNotificationCenter.sharedNotificationCenter ().postNotifications (8192L);
			}
		
      if (Tracing.isClassEnabled (30))
      	Tracing.TRACE (30, 1, "InternalAccelerationSensor::setCalibrationStatus () returns");
	}
	
	@Override
	public int calibrationStatus ()
	{
		return mCalibrationStatus;
	}

	@Override
	public void calibrateLock ()
	{
		if (Tracing.isClassEnabled (30))
			Tracing.TRACE (30, 0, "call to InternalAccelerationSensor::calibrateLock ()");
		
		// Only a finished calibration, status 6, can be locked; the matrix bytes and a flag are
		// saved so reset() can restore them, and status 7 marks the lock.
		if (mCalibrationStatus == 6)
		{
			PoorMansPalmOS.PrefSetAppDataPreference ("kLockedCalibrationMatrix", calibrationMatrix.toBytes ());
			PoorMansPalmOS.PrefSetAppBooleanPreference ("kLockedCalibration", true);
			setCalibrationStatus (7);
		}

      if (Tracing.isClassEnabled (30))
      	Tracing.TRACE (30, 1, "InternalAccelerationSensor::calibrateLock () returns");
	}
	
	@Override
	public void calibrateFlat (boolean freeze)
	{
		// The flat calibration is stored by the processor and does not change calibrationMatrix or
		// the status.
		mCalculator.saveCalibration (freeze);
	}

	private void resetDirectionHistory ()
	{
		// Every slot gets the invalid marker, so the next valid course refills the whole buffer in
		// updateDirectionHistory.
		for (int c = 0; c < HISTORY_LENGTH; c++)
			lastGPSDirections [c] = -32768;
		
		mHistoryIndex = 0;
	}
	
	@Override
	public void calibrateReset (boolean checkLock)
	{
		if (Tracing.isClassEnabled (30))
			Tracing.TRACE (30, 0, "call to InternalAccelerationSensor::calibrateReset (" + checkLock + ")");

		// With checkLock set, a locked calibration survives the reset; without it the lock flag is
		// cleared and the matrix and status start over at 0.
		if (!checkLock || !PoorMansPalmOS.PrefGetAppBooleanPreference ("kLockedCalibration"))
		{
			calibrationMatrix = new Matrix3Type ();
			PoorMansPalmOS.PrefSetAppBooleanPreference ("kLockedCalibration", false);
			resetDirectionHistory ();
	
			setCalibrationStatus (0);
		}

		// The filter is refreshed from the device settings even when the locked calibration is
		// kept.
		m_filter = DeviceUtils.getAccelerationFilter (context);

		if (Tracing.isClassEnabled (30))
			Tracing.TRACE (30, 1, "InternalAccelerationSensor::calibrateReset () returns");
	}

	public boolean reset ()
	{
		boolean locked = PoorMansPalmOS.PrefGetAppBooleanPreference ("kLockedCalibration");

		if (locked)
			{
			// If the stored bytes cannot be turned back into a matrix, null is returned and the
			// code falls back to a full reset.
			calibrationMatrix = Matrix3Type.fromBytes (PoorMansPalmOS.PrefGetAppDataPreference ("kLockedCalibrationMatrix"));

			if (calibrationMatrix != null)
				{
				resetDirectionHistory ();
			
				// Status 7 is set directly, bypassing the calibrateLock path, since the matrix is
				// already saved.
				setCalibrationStatus (7);
				
				return true;
				}
			else
				calibrateReset (false);
			}
		else
			calibrateReset (false);
		
		return false;
	}

	@Override
	public void calibrateStandstillForced (boolean force)
	{
		double pax, paz, pcos, psin, pzz, paa;

		if (Tracing.isClassEnabled (30))
			Tracing.TRACE (30, 0, "call to InternalAccelerationSensor::calibrateStandstillForced (forced: " + force + ")");
		
		// Runs automatically only in status 3; a forced call first resets everything and then
		// calibrates from whatever is sampled.
		if (mCalibrationStatus == 3 || force)
			{
			if (force)
				calibrateReset (false);
			
			Vector3 acceleration = mCalculator.sampleAcceleration (force ? 0xFFFE : 0xFFFF, this);
			
			pax = acceleration.getX ();
            paz = acceleration.getY ();
			
			if (Math.abs (pax) > 0.0001)
				{
			    	// With x and y from the sample and r their length, pcos reduces to sign(y)·x/r
			    	// and psin to |y|/r, a rotation about z that removes x: x 0.3 and y 0.4 give
			    	// pcos 0.6 and psin 0.8, so x becomes 0 and y becomes 0.5.
			    	pcos = Math.signum (paz) * Math.sqrt (pax * pax + paz * paz) / (pax + paz * paz / pax);
			    	psin = paz * pcos / pax;
			    	  
					tiltMatrix.setCell (0, 0, psin);
					tiltMatrix.setCell (0, 1, -pcos);
					tiltMatrix.setCell (0, 2, 0.0);
					tiltMatrix.setCell (1, 0, pcos);
					tiltMatrix.setCell (1, 1, psin);
					tiltMatrix.setCell (1, 2, 0.0);
					tiltMatrix.setCell (2, 0, 0.0);
					tiltMatrix.setCell (2, 1, 0.0);
					tiltMatrix.setCell (2, 2, 1.0);
				}
			else
				{
				// With x already near zero no rotation about z is needed.
				tiltMatrix.setIdentity ();
				}

			tiltMatrix.transformVector (acceleration, tiltedAcceleration);
						
			paz = tiltedAcceleration.getZ ();
			paa = tiltedAcceleration.getY ();
			
			if (Math.abs(paa) > 0.0)
				{
				pzz = paz * paz;
				// With x zeroed, the length L equals the length of (y, z), so pcos becomes -y/L
				// and psin z/L: y 0.6 and z 0.8 give pcos -0.6 and psin 0.8, turning the vector
				// into (0, -1, 0).
				pcos = -tiltedAcceleration.length () / (pzz / paa + paa);
				psin = -pcos * paz / paa;

				yawMatrix.setCell (0, 0, 1.0);
				yawMatrix.setCell (0, 1, 0.0);
				yawMatrix.setCell (0, 2, 0.0);
				yawMatrix.setCell (1, 0, 0.0);
				yawMatrix.setCell (1, 1, pcos);
				yawMatrix.setCell (1, 2, -psin);
				yawMatrix.setCell (2, 0, 0.0);
				yawMatrix.setCell (2, 1, psin);
				yawMatrix.setCell (2, 2, pcos);
				
				// The rotation about z is applied first and the rotation about x second, so at
				// rest the sampled gravity lies on the negative y axis.
				calibrationMatrix = yawMatrix.multiply (tiltMatrix);

				// In this debug level the new matrix is checked by transforming the sample again;
				// x and z must come out near zero.
				if (Defines.DEBUG_LEVEL () == 3)
				    {
				    calibrationMatrix.transformVector (acceleration, checkAcceleration);
				    
				    if (Math.abs(checkAcceleration.getX ()) > 0.0001)
				    	Log.e ("ERROR", "inconsistency in calibrateStandstillForced");
				    if (Math.abs(checkAcceleration.getZ ()) > 0.0001)
				    	Log.e ("ERROR", "inconsistency in calibrateStandstillForced");
				    }
												
				// If the y value after the first rotation is exactly zero the status stays
				// unchanged and calibrationMatrix keeps its reset value.
				setCalibrationStatus (4);
				}
			}
      
      if (Tracing.isClassEnabled (30))
      	Tracing.TRACE (30, 1, "InternalAccelerationSensor::calibrateStandstillForced () returns");
		}
	
	@Override
	public void calibrateAccelerationForced (boolean force)
	{
		double pax, paz, pcos, psin, pzz, paa;

		if (Tracing.isClassEnabled (30))
			Tracing.TRACE (30, 0, "call to InternalAccelerationSensor::calibrateAccelerationForced (forced: " + force + ")");
		
		// Runs automatically in status 5, or when forced, from status 4 as well.
		if (mCalibrationStatus == 5 || (force && mCalibrationStatus == 4))
			{
			if (Tracing.isClassEnabled (30))
				Tracing.TRACE (30, 4, "calibrationStatus is fine for acceleration calibration");
			
			Vector3 acceleration = mCalculator.sampleAcceleration (force ? 0xFFFE : 0xFFFF, this);

			pax = acceleration.getX ();
			paz = acceleration.getZ ();
			
			if (Tracing.isClassEnabled (30))
				Tracing.TRACE (30, 4, "acceleration z is " + paz + "g and x is " + pax + "g");
					
	        // A longitudinal acceleration above 0.25 g either way is required unless forced, so a
	        // weak acceleration gives no usable direction.
	        if ((paz < -0.25) || (paz > 0.25) || force)
	      	  {
	      	  if (Tracing.isClassEnabled (30))
					Tracing.TRACE (30, 4, "acceleration z tolerance passed");
	      	  
	      	  if (pax != 0.0)
	      	  	{
					if (Tracing.isClassEnabled (30))
						Tracing.TRACE (30, 4, "acceleration x<>0 passed");

	      	  	pzz = paz * paz;
	      	  	paa = Math.hypot (pax, paz);

	      	  	if (paz < 0.0)
	      	  		paa = -paa;
	      	  	
	      	  	// With h the length of (x, z) carrying the sign of z, pcos is -sign(z)·x/h and
	      	  	// psin |z|/h, a rotation about y that moves x into z: x 0.3 and z -0.4 give pcos
	      	  	// 0.6 and psin 0.8, so x becomes 0 and z becomes -0.5.
	      	  	pcos = -paa / (pzz / pax + pax);
				psin = -pcos * paz / pax;

				lockedTiltMatrix.setCell (0, 0, psin);
				lockedTiltMatrix.setCell (0, 1, 0.0);
				lockedTiltMatrix.setCell (0, 2, pcos);
				lockedTiltMatrix.setCell (1, 0, 0.0);
				lockedTiltMatrix.setCell (1, 1, 1.0);
				lockedTiltMatrix.setCell (1, 2, 0.0);
				lockedTiltMatrix.setCell (2, 0, -pcos);
				lockedTiltMatrix.setCell (2, 1, 0.0);
				lockedTiltMatrix.setCell (2, 2, psin);
				
				// The rotation about y is multiplied in front of the standstill matrix, so it acts
				// on already levelled samples.
				calibrationMatrix = lockedTiltMatrix.multiply (calibrationMatrix);
	      	  	}
	      	  
	      	// Status 6 is set even when x is exactly zero and the matrix is left unchanged.
	      	setCalibrationStatus (6);
	      	}
		else
			{
			if (Tracing.isClassEnabled (30))
				Tracing.TRACE (30, 4, "acceleration z tolerance not passed");
			}
			}
		
	   if (Tracing.isClassEnabled (30))
    		Tracing.TRACE (30, 1, "InternalAccelerationSensor::calibrateAccelerationForced () returns");
	}

	@Override
	public short currentHeeling10 ()
	{
		// Heeling comes from the processor's pitch, not from the raw sensor.
		return mCalculator.pitch;
	}
	
	@Override
	public short tackHeeling100 ()
	{
		return mCalculator.roll;
	}

	@Override
	public int magneticDirection10 ()
	{
		// A heading older than 1000 timer ticks, or one with an invalid timestamp, is reported as
		// the invalid marker -32768.
		return (Timer.isValidTime (magneticTimestamp) && (Timer.TimePassedSince (magneticTimestamp) < 1000L))
			? magneticDirection10 : -32768;
	}
	
	@Override
	public boolean sensorsSupportMagneticDirection ()
	{
		return mMagneticSensor != null;
	}
	
	@Override
	public void setMagneticDirectionEnabled (boolean enable)
	{
		// Only a change of state is acted on; without magnetometer hardware the flag is forced
		// back to false.
		if (m_mag_en != enable)
			{
			if (mMagneticSensor != null)
				{
				if (enable)
					{
					mSensorManager.registerListener (this, mMagneticSensor, SensorManager.SENSOR_DELAY_UI);
      	      	
					if (Tracing.isClassEnabled (30))
							Tracing.TRACE (30, 4, "enabled magnetometer updates");
					}
				else
					{
					mSensorManager.unregisterListener (this, mMagneticSensor);
      	      	
					if (Tracing.isClassEnabled (30))
							Tracing.TRACE (30, 4, "disabled magnetometer updates");
					}
				
				m_mag_en = enable;
				}
			else
				{
		        m_mag_en = false;
				}

			if (!m_mag_en)
			{
				// When magnetic direction is off, the stored reading is cleared and the direction
				// is set to -32768.
				magneticTimestamp = 2147483648L;
				magneticDirection10 = -32768;
			}
			}
	}

	private SensorManager mSensorManager;
	private android.hardware.Sensor mAccelerationSensor;
	private android.hardware.Sensor mMagneticSensor;
	/**
	 * Current period in milliseconds; 0 means the accelerometer listener is not registered.
	 */
	private int updateRateMillis;

	/**
	 * Whether magnetometer readings are wanted; the listener is registered only while this is true
	 * and hardware exists.
	 */
	private boolean m_mag_en;

	private float[] rotationMatrix = new float[9];
	private float[] orientationAngles = new float[3];
	/**
	 * Low-passed accelerometer values in m/s²; null while the magnetometer is disabled or before
	 * the first sample.
	 */
	private float[] filteredGravity;
	private float[] filteredMagnetic;
	/**
	 * Timer ticks of the last computed heading, used by magneticDirection10() to reject stale
	 * values.
	 */
	private long magneticTimestamp;
	private int magneticDirection10;

	private TimeAdjuster mTimeAdjuster = new TimeAdjuster ();

	/**
	 * True while a delayed standstill recheck is scheduled.
	 */
	boolean calibrationCheckPending;

	private AccelerationProcessor mCalculator;

	/**
	 * Filter setting passed to the processor with every sample; set by calibrateReset or forced to
	 * 0 when a lock is restored.
	 */
	private int m_filter;

	/**
	 * Calibration state; 0 to 3 are standstill phases, 4 and 5 wait for straight driving, 6 is
	 * calibrated and 7 is locked.
	 */
	private int mCalibrationStatus = 0;

	/**
	 * Orientation matrix given to the processor before every sample; replaced by calibration and
	 * rewritten in place by applyTiltAndYaw.
	 */
	private Matrix3Type calibrationMatrix;
	
	/**
	 * Event timestamp in nanoseconds of the last accepted accelerometer sample.
	 */
	private long mLastUpdateSystemTicks;

	/**
	 * Method for which a preset was last applied, so switching methods re-applies a preset even at
	 * status 6.
	 */
	private int lastCalibrationMethod = 0;

	/**
	 * Reused buffer for the converted sample, so no vector is allocated per event.
	 */
	private Vector3 accelerationInput = new Vector3 ();

	/**
	 * Scratch matrices and vectors for the calibration steps, kept as fields to avoid allocation.
	 */
	private Matrix3Type tiltMatrix = new Matrix3Type ();
	private Matrix3Type yawMatrix = new Matrix3Type ();
	private Vector3 tiltedAcceleration = new Vector3 ();
	private Vector3 checkAcceleration = new Vector3 ();
	private Matrix3Type lockedTiltMatrix = new Matrix3Type ();

	/**
	 * Circular history of course values in tenths of a degree, written at mHistoryIndex; -32768
	 * marks an empty slot.
	 */
	private short[] lastGPSDirections = new short [4];
	private short mHistoryIndex;

    /**
     * +1 or -1 for the current turn direction, 0 at low speed; passed to the processor as
     * directionProbability.
     */
    private double turnSign = 0.0;
    private double lowpassedDirectionDiff10 = 0.0;

	static private final int HISTORY_LENGTH = 4;

    /**
     * Lineal acceleration captured when standing start mode began; cleared on every status change.
     */
    private short standingStartAcceleration;
}
