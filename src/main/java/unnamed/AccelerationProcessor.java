/*
 * Turns raw accelerometer vectors into filtered acceleration fixes and tilt angles. updateHistory
 * sizes a ring buffer of filtered samples from the sensor and GPS update scales and their device
 * counts. processAcceleration remaps each vector for the device orientation and blends it into the
 * ring. It may score the lag-window average to decide whether the previous fix is queued, then
 * fills fix and the pitch, roll and tilt values from the latest sample. sampleAcceleration reads
 * the ring through the orientation matrix, and saveCalibration stores tilts under keys that
 * setCalibrationPrefix must build first.
 */
package unnamed;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.AccelerationFixType;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.sensors.AccelerationSensor;
import com.obrivik.gpslibrary.sensors.Sensor;
import com.obrivik.gpslibrary.sensors.SensorsManager;
import com.obrivik.gpslibrary.utility.Matrix3Type;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;

public class AccelerationProcessor
{
    private String longitudinalCalibrationKey;
    private String lateralCalibrationKey;
    /**
     * Work vectors reused on every call; sum is also the object sampleAcceleration returns, so its
     * contents change on the next sample call.
     */
    private Vector3 normalized = new Vector3 ();
    private Vector3 scratch = new Vector3 ();
    private Vector3 sum = new Vector3 ();
    private SensorsManager sensors;
    private Matrix3Type matrix;
    /**
     * Rotation applied to every history read; it starts as the same object as matrix, so changes
     * through either reference affect both until orientation is reassigned.
     */
    public Matrix3Type orientation;
    private int historyLength;
    private int lagSlots;
    private int historyIndex;
    private short sensorDelay;
    private short gpsDelay;
    /**
     * Ring buffer of filtered, orientation-normalized samples; historyIndex points at the newest
     * entry and the slot after it holds the oldest.
     */
    private Vector3 [] history;
    private int offsetWindow;
    /**
     * Reused for every result and queued to the manager one call later, tagged with lastTime.
     */
    public AccelerationFixType fix;
    private double linealSmoothed;
    public short pitch;
    public short roll;
    private double pitchSmoothed;
    private double rollSmoothed;
    private double longitudinalTilt;
    private double lateralTiltRaw;

    private double lateralTilt;
    private long lastTime;
    /**
     * A score above 3 lets the pending fix be queued; processAcceleration passes the lag-window
     * average and itself.
     */
    public interface Scorer
    {
        int score (
            Vector3 sample,
            AccelerationProcessor callback);
    }

    public AccelerationProcessor (
        SensorsManager sensors)
    {
        super ();
        this.sensors = sensors;
        matrix = new Matrix3Type ();
        orientation = matrix;
        fix = new AccelerationFixType ();
        linealSmoothed = 0;
        pitch = 0;
        roll = 0;
        pitchSmoothed = 0;
        rollSmoothed = 0;
        longitudinalTilt = 0;
        lateralTilt = 0;
        lateralTiltRaw = 0;
        // 0x80000000L marks that no sample has been processed yet, so the first call queues
        // nothing.
        lastTime = 0x80000000L;

    }

    /**
     * Builds both preference keys from the tag; for tag "A" the longitudinal key is
     * "kACalibrationFlatLongitudinal". Must run before saveCalibration, whose keys are otherwise
     * null.
     */
    public void setCalibrationPrefix (
        String tag)
    {
        longitudinalCalibrationKey = "k" + tag + "CalibrationFlatLongitudinal";
        lateralCalibrationKey = "k" + tag + "CalibrationFlatLateral";
    }

    /**
     * Derives the ring size from the sensor and GPS update scales and their device counts, and
     * rebuilds the ring only when one of these inputs changes.
     */
    public void updateHistory (
        Sensor sensor)
    {
        if (Tracing.isClassEnabled (26))
        {
            Tracing.TRACE (
                26, 0,
                "call to InternalAccelerationSensor::"
                + "updateAccelerationHistoryFromCurrentRatesAndDelays ()");
        }
        // When not connected the existing history is left as it is, possibly null, and
        // processAcceleration then returns false.
        if (sensor.connected ())
        {
            int sensorDelayScaled = sensor.updateRateScale ();
            int modelDelayScaled = (int)(Math.round (1.0
                / ((AccelerationSensor)sensor).getSensorUpdateRateMillis ()) * 10L * 1000L);
            int gpsScaled = 10;
            if (sensors.gpsSensor () != null)
            {
                gpsScaled = ((Sensor)sensors.gpsSensor ()).updateRateScale ();
            }
            // The sensor scale is clamped to at least the GPS scale, which keeps lagSlots at 1 or
            // more for a positive GPS scale.
            if (sensorDelayScaled < gpsScaled)
            {
                sensorDelayScaled = gpsScaled;
            }
            if (sensorDelayScaled != modelDelayScaled)
            {
                ((AccelerationSensor)sensor).setSensorUpdateRate (Globals.getPrefs ().CONSTVALUE (
                    19));
            }
            // Without a GPS sensor a count of 100 is used for the offset.
            int countGps = 100;
            if (sensors.gpsSensor () != null)
            {
                countGps = ((Sensor)sensors.gpsSensor ()).deviceCount ();
            }
            int countOffset = 0;
            // A sensor count above the GPS count yields no offset instead of a negative one.
            if (countGps >= sensor.deviceCount ())
            {
                countOffset = countGps - sensor.deviceCount ();
            }
            // Worked example: sensor scale 20, GPS scale 10 and offset 50 give lagSlots 2 and
            // countHistory (50*20/100)/10 + 2 = 3, all in integer division.
            int lagSlots = sensorDelayScaled / gpsScaled;
            int countHistory = (int)(((countOffset * sensorDelayScaled)
                / 100L) / 10L) + lagSlots;
            // Reallocating resets historyIndex and discards all filtered values, so it happens
            // only when one of the six inputs changed.
            if ((history == null)
                || (countHistory != historyLength)
                || (lagSlots != this.lagSlots)
                || (gpsScaled != gpsDelay)
                || (sensorDelayScaled != sensorDelay)
                || (countOffset != offsetWindow))
            {
                // start over with new history
                history = new Vector3 [countHistory];
                for (int i = 0; i < countHistory; i++)
                {
                    history [i] = new Vector3 ();
                }
                historyIndex = 0;
                gpsDelay = (short)gpsScaled;
                sensorDelay = (short)sensorDelayScaled;
                offsetWindow = countOffset;
                this.lagSlots = lagSlots;
                historyLength = countHistory;
            }
        }
        else if (Tracing.isClassEnabled (26))
        {
            Tracing.TRACE (
                26, 4,
                "skipped as not connected...");
        }
        if (Tracing.isClassEnabled (26))
        {
            Tracing.TRACE (
                26, 1,
                "InternalAccelerationSensor::"
                + "updateAccelerationHistoryFromCurrentRatesAndDelays () returns");
        }
    }

    /**
     * Returns false only when history is still null after the updateHistory attempt, as when the
     * sensor is not connected on the first call.
     */
    public boolean processAcceleration (
        Vector3 vector,
        long time,
        int deviceOrientation,
        Sensor sensor,
        double lateralFactor,
        Scorer motion)
    {
        boolean result = false;
        if (Tracing.isClassEnabled (30))
        {
            Tracing.TRACE (
                30, 4,
                "call to AccelerationProcessor::processAcceleration (., ., ., .)");
            Tracing.TRACE (
                30, 4,
                "acceleration according to iOS conventions: x/y/z = " + vector + ")");
        }
        if (history == null)
        {
            updateHistory (sensor);
        }
        if (history != null)
        {
            // The slot after the newest is the oldest; it is overwritten with the new filtered
            // sample.
            int index = (historyIndex + 1) % historyLength;
            // map the raw axes onto the current device orientation
            switch (deviceOrientation)
            {
                // Each case permutes and negates axes; for example case 4 turns (x, y, z) = (1, 2,
                // 3) into (2, -1, 3). Unlisted orientations pass the vector through unchanged, as
                // case 5 does.
                case 2:
                    normalized.setComponents (
                        -vector.getX (), -vector.getY (), vector.getZ ());
                break;

                case 5:
                    normalized.setComponents (
                        vector.getX (), vector.getY (), vector.getZ ());
                break;

                case 4:
                    normalized.setComponents (
                        vector.getY (), -vector.getX (), vector.getZ ());
                break;

                case 3:
                    normalized.setComponents (
                        -vector.getY (), vector.getX (), vector.getZ ());
                break;

                default:
                    normalized.setComponents (
                        vector.getX (), vector.getY (), vector.getZ ());
                break;

                case 6:
                    normalized.setComponents (
                        -vector.getX (), -vector.getZ (), -vector.getY ());
                break;
            }
            if (Tracing.isClassEnabled (12))
            {
                Tracing.TRACE (
                    12, 4,
                    "ACCELERATION_NORMALIZED;" + time + ";"
                    + normalized.getX () + ";" + normalized.getY () + ";" + normalized.getZ ());
            }
            if (Tracing.isClassEnabled (30))
            {
                Tracing.TRACE (
                    30, 4,
                    "acceleration normalized to iOS conventions and "
                    + "current orientation: x/y/z = " + normalized);
            }
            // The filter weight preference is in hundredths, so 25 gives 0.25; results below 0.01,
            // such as 0, fall back to 0.1.
            double amount = Globals.getPrefs ().CONSTVALUE (
                29) / 100d;
            if (amount < .01d)
            {
                amount = .1d;
            }
            // Blends the normalized vector with the previous newest entry into the oldest slot,
            // then makes that slot the newest.
            history [index].lerp (amount, normalized, history [historyIndex]);
            historyIndex = index;
            if (Tracing.isClassEnabled (30))
            {
                Tracing.TRACE (
                    30, 4,
                    "acceleration filtered: x/y/z = " + history [historyIndex]);
            }
            int check;
            Vector3 accelerationVector;

            // Without a scorer check is 6, so the pending fix is queued whenever a previous sample
            // exists.
            if (motion != null)
            {
                // 65535 selects the average over the lag window
                accelerationVector = sampleAcceleration (65535, sensor);
                check = motion.score (accelerationVector, this);
            }
            else
            {
                check = 6;
            }
            // The fix is queued before it is recomputed below, so it carries the values from the
            // previous call together with that call's timestamp.
            if ((lastTime != 0x80000000L)
                && (check > 3))
            {
                sensors.queueFixForSensorWithTypeAtTime (fix, sensor, 2, lastTime);
            }

            // 65534 selects the latest sample
            accelerationVector = sampleAcceleration (
                65534, sensor);
            // Sample axes map to lateral (x), longitudinal (y) and lineal (z).
            double lateralAccel = accelerationVector.getX ();
            double longitudinalAccel = accelerationVector.getY ();
            double linealAccel = accelerationVector.getZ ();
            if (Tracing.isClassEnabled (30))
            {
                Tracing.TRACE (
                    30, 4,
                    "acceleration calibrated: x/y/z = " + lateralAccel
                    + "/" + longitudinalAccel + "/" + linealAccel + "...");
            }
            fix.source = 1;
            // With a lateral factor, lateral is derived from longitudinal magnitude: longitudinal
            // 1.25 and factor 1 give sqrt(1.5625 - 1) * 100 = 75. Magnitudes up to 1 give 0, which
            // keeps sqrt away from negative input.
            if (lateralFactor != 0.0)
            {
                Tracing.TRACE (30, 4,
                    "calculating lateral from lean angle...");
                double lean;
                if (Math.abs (longitudinalAccel) > 1)
                {
                    lean = Math.round (Math.sqrt ((longitudinalAccel * longitudinalAccel) - 1)
                        * lateralFactor * 100);
                }
                else
                {
                    lean = 0;
                }
                if (PoorMansPalmOS.PrefGetAppBooleanPreference ("kReverseLateralAcceleration"))
                {
                    fix.lateralAcceleration100 = (short)-lean;
                }
                else
                {
                    fix.lateralAcceleration100 = (short)lean;
                }
            }
            else if (PoorMansPalmOS.PrefGetAppBooleanPreference ("kReverseLateralAcceleration"))
            {
                fix.lateralAcceleration100 = (short)Math.round (lateralAccel * 100);
            }
            else
            {
                // Without a factor the default sign is inverted: lateral 0.3 becomes -30, while
                // the reverse preference keeps it at 30.
                fix.lateralAcceleration100 = (short)-(Math.round (lateralAccel * 100));
            }
            if (PoorMansPalmOS.PrefGetAppBooleanPreference ("kReverseLinealAcceleration"))
            {
                fix.linealAcceleration100 = (short)-(Math.round (linealAccel * 100));
            }
            else
            {
                fix.linealAcceleration100 = (short)Math.round (linealAccel * 100);
            }
            if (Tracing.isClassEnabled (30))
            {
                Tracing.TRACE (
                    30, 4,
                    "... corresponding to lateralAcceleration/linealAcceleration = "
                    + (fix.lateralAcceleration100 / 100f) + "/" + (fix.
                    linealAcceleration100 / 100f));
            }
            double f = 0.1;
            // linealSmoothed feeds getLinealAcceleration and is blended with factor 0.1 on each
            // sample.
            linealSmoothed = GeoFileUtils.lerp (f, linealAccel, linealSmoothed);

            double angle = 0;
            // The angle stays 0 unless longitudinal is nonzero, which avoids division by zero, and
            // the two magnitudes sum above 0.5. It is in tenths of a degree, truncated by the
            // short cast: lateral 0.5 and longitudinal -1 give atan(0.5) = 26.57 degrees, so 265,
            // and lateral -0.5 gives -265.
            if ((longitudinalAccel != 0)
                && ((Math.abs (lateralAccel)
                + Math.abs (longitudinalAccel)) > 0.5))
            {
                angle = (short)(((lateralAccel > 0)
                    ? (Units.radiansToDegrees (Math.atan (lateralAccel
                    / -longitudinalAccel)))
                    : -Units.radiansToDegrees (Math.atan (lateralAccel
                    / longitudinalAccel))) * 10);
            }
            f = 0.25;
            // pitch follows angle with factor 0.25 and roll follows pitch * 10 with factor 0.01,
            // each rounded to short.
            pitch = (short)Math.round (GeoFileUtils.lerp (f, angle, pitch));
            f = 0.01f;
            roll = (short)Math.round (GeoFileUtils.lerp (f, pitch * 10,
                roll));
            // The damping preference is in thousandths; the default 1000 gives 1.0, and any value
            // outside (0, 1] is replaced by 0.02 and written back as 20.
            f = PoorMansPalmOS.PrefGetAppIntPreference ("kPitchRollDamping", 1000) / 1000.0;
            if ((f <= 0) || (f > 1))
            {
                f = 0.02;
                PoorMansPalmOS.PrefSetAppIntPreference ("kPitchRollDamping", (int)(f * 1000));
            }
            pitchSmoothed = GeoFileUtils.lerp (f, angle, pitchSmoothed);

            angle = 0;
            // Same gate and tenths-of-degree formula as above, with lineal in place of lateral,
            // feeding rollSmoothed.
            if ((longitudinalAccel != 0)
                && ((Math.abs (linealAccel)
                + Math.abs (longitudinalAccel)) > 0.5))
            {
                angle = (short)(((linealAccel > 0)
                    ? (Units.radiansToDegrees (Math.atan (linealAccel
                    / -longitudinalAccel)))
                    : -Units.radiansToDegrees (Math.atan (linealAccel
                    / longitudinalAccel))) * 10);
            }
            rollSmoothed = GeoFileUtils.lerp (f, angle, rollSmoothed);

            // The tilts use the raw input vector, not the normalized or filtered one; a zero
            // denominator sets the tilt to 0 instead of dividing.
            double distance = Math.hypot (
                vector.getY (), vector.getZ ());
            if (distance == 0)
            {
                longitudinalTilt = 0;
            }
            else
            {
                longitudinalTilt = GeoFileUtils.lerp (0.1,
                    (Units.radiansToDegrees (Math.atan (vector.getX ()
                    / distance)) * 10), longitudinalTilt);
            }

            double lateralDistance = Math.hypot (
                vector.getX (), vector.getZ ());
            if (lateralDistance == 0)
            {
                lateralTilt = 0;
            }
            else
            {
                lateralTilt = GeoFileUtils.lerp (0.1, (Units.radiansToDegrees (Math.atan (
                    vector.getY () / lateralDistance)) * 10), lateralTilt);
            }

            if (distance == 0)
            {
                lateralTiltRaw = 0;
            }
            else
            {
                lateralTiltRaw = GeoFileUtils.lerp (0.1,
                    Units.radiansToDegrees (Math.atan (vector.getX ()
                    / distance)) * 10, lateralTiltRaw);
            }

            // Recorded after fix is filled, so the next call queues this fix with this time.
            lastTime = time;
            result = true;
        }
        if (Tracing.isClassEnabled (30))
        {
            Tracing.TRACE (
                30, 1,
                "AccelerationProcessor::processAccelerationVector3:atTime:"
                + "withDeviceOrientation () returns " + result);
        }
        return result;
    }

    public Vector3 sampleAcceleration (
        int sample,
        Sensor sensor)
    {
        // 65535: average over the lag window, 65534: latest sample, else the given slot
        if (sample == 65535)
        {
            // Averages lagSlots entries starting at the oldest slot and wrapping around: with
            // length 3, historyIndex 1 and lagSlots 2 it reads slots 2 and 0. Each entry is
            // rotated by orientation first.
            sum.setComponents (0, 0, 0);
            if (history == null)
            {
                updateHistory (sensor);
            }
            int slots = lagSlots;
            int index = (historyIndex + 1) % historyLength;
            while (slots > 0)
            {
                orientation.transformVector (history [index], scratch);
                sum.add (scratch);
                slots--;
                index++;
                index = index % historyLength;
            }
            sum.divide (lagSlots);
        }
        else if (sample == 65534)
        {
            // This mode and the direct slot index need history already allocated; only the average
            // mode calls updateHistory.
            orientation.transformVector (history [historyIndex], sum);
        }
        else
        {
            orientation.transformVector (history [sample], sum);
        }
        // Returns the shared sum field, which a later call overwrites, so callers must copy what
        // they keep.
        return (sum);
    }

    public long getLastTime ()
    {
        return (lastTime);
    }

    public short getLinealAcceleration ()
    {
        // Scales to thousandths, unlike the hundredths in fix: 0.123 becomes 123.
        return ((short)(Math.round (linealSmoothed * 1000)));
    }

    public void saveCalibration (
        boolean calibrating)
    {
        // Calibrating clears both stored values. Otherwise each tilt is negated, scaled by 10 and
        // offset by 10000, so a tilt of 25 is stored as 9750.
        if (calibrating)
        {
            PoorMansPalmOS.PrefRemoveAppPreference (longitudinalCalibrationKey);
            PoorMansPalmOS.PrefRemoveAppPreference (lateralCalibrationKey);
        }
        else
        {
            int lateral = (int)Math.round (-lateralTilt * 10 + 10000);
            int longitudinal = (int)Math.round (-longitudinalTilt * 10 + 10000);
            PoorMansPalmOS.PrefSetAppIntPreference (longitudinalCalibrationKey, lateral);
            PoorMansPalmOS.PrefSetAppIntPreference (lateralCalibrationKey, longitudinal);
        }
    }
}
