/*
 * Tracks per-tire readings (temperatures, pressure, distance, battery, transmit power) from
 * Bluetooth peripherals by mapping each peripheral identifier to a tire slot in one TPMSFixType
 * and dropping the mapping when that peripheral's expiration timer runs out. Readings enter
 * through updateFix, which calls tireIndexForIdentifier to find or create the peripheral's context
 * and re-arm its timer, then lets a TireFixUpdater write into the tire and optionally applies
 * stored temperature offsets. Tire positions and calibration offsets persist as app preferences
 * whose keys combine tracker name, identifier and a suffix. Calibrations are also cached in
 * memory, and that cache is dropped whenever the set of tracked identifiers changes.
 * writeTireReport and appendTireCount turn the current fix into display text.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.TPMSFixType;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class TpmsTireTracker {
    /**
     * Supplies the per-device peripheral count, the identifier of each peripheral, the inactivity
     * timeout in seconds and a position derived from a device name.
     */
    public interface PeripheralRegistry {
        int peripheralCount();
        String identifierAt(BluetoothDevice device, int index);
        float timeoutSeconds();
        int positionForName(String name);
    }
    /**
     * applyUpdate writes new values into the tire and returns a sides code for calibrateTire;
     * returning 0 skips calibration.
     */
    public interface TireFixUpdater {
        int applyUpdate(TPMSFixType.TPMSTireType tire);
    }

    /**
     * Part of every preference key built by prefKey, so trackers with different names keep
     * separate stored positions and calibrations.
     */
    private final String trackerName;

    private final PeripheralRegistry registry;
    // Per-peripheral context (tire index and expiration timer) identified by
    // peripheral identifier.
    private Map contexts;
    // Associative storage for transient calibration data identified by
    // peripheral identifier.
    private Map calibrations;
    // Current TPMS data.
    private TPMSFixType fix = new TPMSFixType();

    /**
     * clearTires leaves an empty fix and null maps, which the lazy paths in tireIndexForIdentifier
     * and loadCalibration expect.
     */
    public TpmsTireTracker(String trackerName, PeripheralRegistry registry) {
        this.trackerName = trackerName;
        this.registry = registry;
        clearTires();
    }

    public int contextCount() {
        if (contexts == null)
            return 0;
        return contexts.size();
    }

    /**
     * Invalidates the peripheral's timer before dropping its context; unknown identifiers and a
     * null map are no-ops.
     */
    private void removeContext(String identifier) {
        if (contexts == null)
            return;
        Map context = (Map)contexts.get(identifier);
        if (context != null) {
            CountdownTimer expirationTimer = (CountdownTimer)context.get("expirationTimer");
            if (expirationTimer != null)
                expirationTimer.invalidate();
            contexts.remove(identifier);
        }
    }

    public void clearTires() {
        if (Tracing.isClassEnabled(54))
            Tracing.TRACE(54, 0, "call to " + trackerName + "::clearTires ()");
        fix.clearTires();
        if (contexts != null) {
            // Clearing all tires should get rid of all timers.
            Set<String> identifiers = new HashSet<String>(contexts.keySet());
            // Iterates a copy of the keys because removeContext removes entries from contexts, and
            // iterating the live key set while it shrinks would throw
            // ConcurrentModificationException.
            Iterator<String> i = identifiers.iterator();
            while (i.hasNext())
                removeContext(i.next());
            // A null map is recreated on the next tireIndexForIdentifier call.
            contexts = null;
        }
        // Dropping the cache makes the next loadCalibration reread the preferences.
        calibrations = null;

        if (Tracing.isClassEnabled(54))
            Tracing.TRACE(54, 1, trackerName + "::clearTires () returns");
    }

    /**
     * Runs when a peripheral's timer expires; the identifier is read back from the timer's
     * userInfo. It clears the tire slot, forgets the context and drops the calibration cache,
     * because the cache was built for the old set of identifiers.
     */
    private void removeExpiredIdentifier(CountdownTimer expiredTimer) {
        String identifier = (String)expiredTimer.userInfo;
        if (Tracing.isClassEnabled(26))
            Tracing.TRACE(26, 0, "call to " + trackerName + "::removeIdentifier (identifier: " + identifier + ")");

        if (contexts != null) {
            Map context = (Map)contexts.get(identifier);
            if (context != null && context.containsKey("tireIndex")) {
                short tireIndex = (Short)context.get("tireIndex");
                fix.clearTire(tireIndex);
            }
            removeContext(identifier);

            if (Tracing.isClassEnabled(26))
                Tracing.TRACE(26, 4, "removed expired peripheral");
            clearTransientCalibration();
        }

        if (Tracing.isClassEnabled(26))
            Tracing.TRACE(26, 1, trackerName + "::removeIdentifier () returns");
    }

    /**
     * Finds the tire slot for a peripheral, creating a context on first sight, and re-arms its
     * expiration timer either way. A stored position of 0 means none was saved and becomes the
     * fallback position 1; a stored position other than 1 that another tire already holds also
     * falls back to 1, e.g. stored 3 while 3 is taken gives 1. A negative index from the fix means
     * no slot was given: no context is created and the negative value is returned.
     */
    private short tireIndexForIdentifier(String identifier) {
        Map context;
        short tireIndex;

        if (contexts == null)
            contexts = new HashMap(4);

        context = (Map)contexts.get(identifier);

        if (context != null) {
            tireIndex = (Short)context.get("tireIndex");
        } else {
            // We want to associate specific peripherals with certain tires.
            int tirePosition = PoorMansPalmOS.PrefGetAppIntPreference(prefKey(identifier, "Position") );
            if (tirePosition == 0)
                tirePosition = 1;
            if (tirePosition != 1 && fix.hasTirePosition(tirePosition))
                tirePosition = 1;

            tireIndex = fix.tireIndexForPosition(tirePosition);
            if (tireIndex >= 0) {
                // create a context for the identifier
                context = new HashMap(2);
                context.put("tireIndex", tireIndex);
                if (contexts.containsKey(identifier))
                    Log.e("WARNING", "mTiresContext has an object for identifier already");
                contexts.put(identifier, context);
                // The cached calibrations predate this identifier, so they are dropped and
                // loadCalibration will include it next time.
                clearTransientCalibration();

                if (Tracing.isClassEnabled(54))
                    Tracing.TRACE(54, 4, trackerName + "::tireIndexForIdentifier: () added context with tire index " + tireIndex + " for " + identifier);
            }
        }

        // The timer is re-armed on every update, so a peripheral expires only after timeoutSeconds
        // pass with no updates, e.g. 2.5 seconds gives 2500 ms.
        if (context != null) {
            CountdownTimer expirationTimer = (CountdownTimer)context.get("expirationTimer");
            if (expirationTimer != null) {
                long expiration = System.currentTimeMillis() + (long)(registry.timeoutSeconds() * 1000);
                expirationTimer.rescheduleAt(expiration);
            } else {
                // onExpired ignores its argument and hands over the timer itself, whose userInfo
                // carries the identifier.
                expirationTimer = new CountdownTimer((long)(registry.timeoutSeconds() * 1000), identifier, false) {
                    @Override
                    protected void onExpired(Object context) {
                        removeExpiredIdentifier(this);
                    }
                };
                context.put("expirationTimer", expirationTimer);
            }
        }
        return tireIndex;
    }

    /**
     * When no slot can be found the updater is never called, but the fix is still traced.
     */
    public void updateFix(String identifier, TireFixUpdater updateApplier) {
        short tireIndex = tireIndexForIdentifier(identifier);
        if (tireIndex >= 0) {
            TPMSFixType.TPMSTireType tire = fix.tires[tireIndex];

            // Apply update to the tire.
            int calibrateTireBy = updateApplier.applyUpdate(tire);
            // A nonzero return is passed to calibrateTire as the sides code.
            if (calibrateTireBy != 0)
                calibrateTire(tire, calibrateTireBy, identifier);
        }
        if (Tracing.isClassEnabled(54))
            Tracing.TRACE(54, 4, "TPMS fix updated to: " + FixTypes.TPMSFixToString(fix));
    }

    /**
     * Every peripheral of the device gets the same power level; the updater returns 0 so no
     * calibration runs, but each call also re-arms or creates that peripheral's context.
     */
    public void setTxPowerLevel(BluetoothDevice device, final int powerLevel) {
        for (int i = 0; i < registry.peripheralCount(); i++) {
            String identifier = registry.identifierAt(device, i);
            updateFix(identifier, new TireFixUpdater() {
                @Override
                public int applyUpdate(TPMSFixType.TPMSTireType tire) {
                    tire.txPowerLevel = (short) powerLevel;
                    if (Tracing.isClassEnabled(54))
                        Tracing.TRACE(54, 4, "power level " + tire.txPowerLevel + " dBm");
                    return 0;
                }
            });

        }
    }

    /**
     * Only peripherals with no stored position (0) and a device with a name are handled; the
     * position derived from the device name is stored, so every peripheral of one device receives
     * the same position. A peripheral already tracked whose tire still sits at the fallback
     * position 1 is moved to the new position at once.
     */
    public void assignDefaultPositions(BluetoothDevice device) {
        for (int i = 0; i < registry.peripheralCount(); i++) {
            String identifier = registry.identifierAt(device, i);
            String key = prefKey(identifier, "Position");
            // Is there a position configured for this peripheral?
            if (PoorMansPalmOS.PrefGetAppIntPreference(key) == 0 && device.getName() != null) {
                // No, try to derive a position from the peripheral's name.
                int position = registry.positionForName(device.getName());
                if (position != 0) {
                    if (Tracing.isClassEnabled(54))
                        Tracing.TRACE(54, 4, "assigned default tire position " + TPMSFixType.tirePositionTypeName(position) + " to peripheral " + device.getName());
                    PoorMansPalmOS.PrefSetAppIntPreference(key, position);
                    if (contexts != null && contexts.containsKey(identifier)) {
                        short tireIndex = (Short)((Map)contexts.get(identifier)).get("tireIndex");
                        if (fix.tires[tireIndex].position == 1) {
                            fix.tires[tireIndex].position = (short) position;
                            if (Tracing.isClassEnabled(54))
                                Tracing.TRACE(54, 4, "tire index #" + tireIndex + " reset to default " + TPMSFixType.tirePositionTypeName(position));
                        }
                    }
                }
            }
        }
    }

    /**
     * Warns unless min is 0 and max is 0 or 6; min and max have no other effect. Nothing is
     * appended for zero positioned tires, a singular string for one and a formatted count for
     * more.
     */
    public String appendTireCount(String s, int min, int max) {
        if (min != 0 || (max != 6 && max != 0) ) {
            Log.w("WARNING", "unexpected sensor configuration in " + trackerName);
        }

        // Append a stringized report on tires we know about.
        int count = fix.numPositionedTires();
        if (count > 0) {
            if (count == 1)
                s += StringUtils.LOCSTR(R.string.ls___1_tire);
            else
                s += String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls____hu_tires), count);
        }

        return s;
    }

    /**
     * Integer division, e.g. 4 tires over 2 peripherals gives 2 and 3 over 2 gives 1;
     * peripheralCount must be nonzero.
     */
    public int tiresPerPeripheral() {
        return fix.numPositionedTires() / registry.peripheralCount();
    }

    /**
     * Writes one line per positioned tire among the first four slots: the position name, then each
     * reading that is nonzero, comma separated. A null report is returned unchanged.
     */
    public SensorInfoBuilder writeTireReport(SensorInfoBuilder report, int tireNum) {
        final int MAX_TIRES = 4;
        if (report != null) {
            report.startNewSection();
            for (short i = 0; i < MAX_TIRES; i++) {
                // Skip empty positions.
                if (fix.tires[i].position == 0)
                    continue;

                StringBuilder line = new StringBuilder();
                line.append(StringUtils.LOCSTR(TPMSFixType.tirePositionTypeName(fix.tires[i].position)));
                line.append(": ");

                boolean haveData = false;
                if (fix.tires[i].numTemperatures != 0) {
                    // Temperatures are kept in tenths and divided by 10 after local unit
                    // conversion; one value prints alone, several print in brackets, e.g. tenths
                    // 215 and 230 print as [21.5, 23.0] each with the unit string.
                    if (fix.tires[i].numTemperatures == 1) {
                        line.append(String.format(Locale.getDefault(), StringUtils.localizeAndFormat("%.1f%@"), Units.localTemperatureFromTemperature(fix.tires[i].temperatures10[0]) / 10.0f, Units.TemperatureUnitStr()));
                    } else {
                        line.append('[');
                        for (short j = 0; j < fix.tires[i].numTemperatures; j++) {
                            short temp10 = fix.tires[i].temperatures10[j];
                            if (j != 0)
                                line.append(", ");
                            line.append(String.format(Locale.getDefault(), StringUtils.localizeAndFormat("%.1f%@"), Units.localTemperatureFromTemperature(temp10) / 10.0f, Units.TemperatureUnitStr()));
                        }
                        line.append(']');
                    }
                    haveData = true;
                }
                if (fix.tires[i].pressure100 != 0) {
                    String s = Units.PressureToStr((short)fix.tires[i].pressure100, Short.MAX_VALUE, true);
                    if (haveData)
                        line.append(", ");
                    line.append(s);
                    haveData = true;
                }
                if (fix.tires[i].distance1000 != 0) {
                    if (haveData)
                        line.append(", ");
                    line.append(StringUtils.sizeString(fix.tires[i].distance1000));
                    haveData = true;
                }
                if (fix.tires[i].battery100 != 0) {
                    if (haveData)
                        line.append(", ");
                    line.append(fix.tires[i].battery100);
                    line.append('%');
                    haveData = true;
                }
                // Last field, so haveData is not updated after it.
                if (fix.tires[i].txPowerLevel != 0) {
                    if (haveData)
                        line.append(", ");
                    line.append(fix.tires[i].txPowerLevel);
                    line.append(" dBm");
                }

                report.addItem(line.toString());
            }
        }
        return report;
    }

    /**
     * Always returns null.
     */
    public TPMSFixType getLegacyFix() {return null;}

    public TPMSFixType getFix() {return fix;}

    /**
     * For example tracker "Front", identifier "A1" and suffix "Position" give "kFrontA1Position".
     */
    private String prefKey(String identifier, String suffix) {return
        "k" + trackerName + identifier + suffix;
    }

    /**
     * A cache that already exists, even empty, is kept; when contexts is null the cache stays null
     * so a later call tries again. Stored data is colon separated shorts, e.g. "12:-5" becomes
     * [12, -5]; malformed text makes Short.valueOf throw NumberFormatException. Identifiers
     * without stored data get no entry, which isCalibrated reads as uncalibrated.
     */
    private void loadCalibration() {
        if (calibrations != null)
            return;

        if (Tracing.isClassEnabled(54))
            Tracing.TRACE(54, 0, "call to " + trackerName + "::loadCalibration ()");

        if (contexts != null) {
            calibrations = new HashMap(contexts.size());

            Set<String> identifiers = contexts.keySet();
            for (String identifier : identifiers) {
                String data = PoorMansPalmOS.PrefGetAppStringPreference(prefKey(identifier, "Calibration"));
                if (data != null && data.length() > 0) {
                    if (Tracing.isClassEnabled(54))
                        Tracing.TRACE(54, 4, "found calibration data: " + data + " for identifier: " + identifier);
                    String[] tmp = data.split(":");
                    Vector temperatures = new Vector(tmp.length);
                    for (String t : tmp)
                        temperatures.add(Short.valueOf(t));
                    calibrations.put(identifier, temperatures);
                }
            }
        }
        if (Tracing.isClassEnabled(54)) {
            Tracing.TRACE(54, 4, "calibration loaded: " + calibrations);
            Tracing.TRACE(54, 1, trackerName + "::loadCalibration () returns");
        }
    }

    /**
     * For each tracked identifier, writes its cached offsets or removes the preference when it has
     * no entry or an empty vector; stored data for untracked identifiers is left as it is.
     */
    private void saveCalibration() {
        if (Tracing.isClassEnabled(54))
            Tracing.TRACE(54, 0, "call to " + trackerName + "::saveCalibration ()");

        if (contexts != null) {
            Vector temperatures;
            String key;
            String identifier;
            String data;

            Set<String> identifiers = contexts.keySet();
            for (String s : identifiers) {
                identifier = s;
                temperatures = calibrations != null ? (Vector)calibrations.get(identifier) : null;
                key = prefKey(identifier, "Calibration");
                if (temperatures == null) {
                    if (Tracing.isClassEnabled(54))
                        Tracing.TRACE(54, 4, "removing calibration for identifier " + identifier);
                    PoorMansPalmOS.PrefRemoveAppPreference(key);
                } else {
                    // Stored as colon-separated temperature offsets.
                    data = null;
                    for (Object o : temperatures) {
                        short t = (Short)o;
                        if (data == null)
                            data = String.valueOf(t);
                        else
                            data += ":" + String.valueOf(t);
                    }
                    if (data != null) {
                        if (Tracing.isClassEnabled(54))
                            Tracing.TRACE(54, 4, "setting calibration data: " + data + " for identifier " + identifier);
                        PoorMansPalmOS.PrefSetAppStringPreference(key, data);
                    } else {
                        if (Tracing.isClassEnabled(54))
                            Tracing.TRACE(54, 4, "removing calibration for identifier " + identifier);
                        PoorMansPalmOS.PrefRemoveAppPreference(key);
                    }
                }
            }
        }
        if (Tracing.isClassEnabled(54))
            Tracing.TRACE(54, 1, trackerName + "::saveCalibration () returns");
    }

    /**
     * Clearing the cache first makes saveCalibration remove the stored calibration of every
     * tracked identifier.
     */
    public void resetCalibration() {
        if (Tracing.isClassEnabled(54))
            Tracing.TRACE(54, 0, "call to " + trackerName + "::resetCalibration ()");

        clearTransientCalibration();
        saveCalibration();

        if (Tracing.isClassEnabled(54))
            Tracing.TRACE(54, 1, trackerName + "::resetCalibration () returns");
    }

    private void clearTransientCalibration() {
        if (calibrations != null) {
            if (Tracing.isClassEnabled(54))
                Tracing.TRACE(54, 4, "transient tire calibration removed");
            calibrations = null;
        }
    }

    /**
     * Adds the stored offsets, in tenths, to the temperatures selected by sides, and only when the
     * counts match. Example: sides 2, offsets [10, -5, 3, 0] and readings [200, 210, 205, 215]
     * change only indices 1 and 3, giving [200, 205, 205, 215].
     */
    private void calibrateTire(TPMSFixType.TPMSTireType tire, int sides, String identifier) {
        if (Tracing.isClassEnabled(54))
            Tracing.TRACE(54, 0, "call to " + trackerName + "::calibrateTire:temperatures:withIdentifier: (., ., .)");

        loadCalibration();
        Vector temperatures = calibrations != null ? (Vector)calibrations.get(identifier) : null;
        if (temperatures != null) {
            short numTemperatures;
            numTemperatures = tire.numTemperatures;
            if (Tracing.isClassEnabled(54))
                Tracing.TRACE(54, 4, "number of temperatures to calibrate is " + numTemperatures);
            if (numTemperatures == temperatures.size()) {

                // sides: 1 = even indices, 2 = odd indices, 3 = all
                for (short i = 0; i < numTemperatures; i++) {
                    if ((sides == 3) ||
                        (sides == 1 && (i % 2) == 0) ||
                        (sides == 2 && (i % 2) != 0)) {
                            tire.temperatures10[i] += (Short)temperatures.elementAt(i);
                    }
                }
            } else {
                Log.e("ERROR", "inconsistency in temperatures measured and calibrated");
            }
        } else {
            if (Tracing.isClassEnabled(54))
                Tracing.TRACE(54, 4, "no calibration information available");
        }

        if (Tracing.isClassEnabled(54))
            Tracing.TRACE(54, 1, trackerName + "::calibrateTire:temperatures:withIdentifier: () returns");
    }

    /**
     * True when nothing is tracked; otherwise every tracked identifier needs a cache entry, which
     * loadCalibration only makes when stored data exists.
     */
    public boolean isCalibrated() {
        loadCalibration();

        boolean result = true;
        if (contexts != null) {
            Set<String> identifiers = contexts.keySet();
            for (String identifier : identifiers) {
                if (calibrations == null || !calibrations.containsKey(identifier)) {
                    result = false;
                    break;
                }
            }
        }
        if (Tracing.isClassEnabled(54) && Tracing.isClassEnabled(44))
            Tracing.TRACE(54, 4, trackerName + "::isCalibrated () returns " + result);

        return result;
    }

    /**
     * Each offset is the fix's average minus one reading, so after calibrateTire adds it every
     * reading equals that average, e.g. average 210 and readings [200, 220] give offsets [10,
     * -10]. contexts must exist whenever a tire is positioned. The whole cache is rebuilt before
     * saving, so tracked identifiers not matched to a positioned tire lose their stored
     * calibration.
     */
    public void calibrate() {
    if (Tracing.isClassEnabled(54))
        Tracing.TRACE(54, 0, "call to " + trackerName + "::calibrate ()");

    if (calibrations == null)
        calibrations = new HashMap(4);
    else
        calibrations.clear();

    short averageTemp = fix.averageTemperature10();
    Short calibratedT;

    for (short tireIndex = 0; tireIndex < 4; tireIndex++) {
        if (fix.tires[tireIndex].position != 0) {
            short numTemperatures = fix.tires[tireIndex].numTemperatures;
            Vector temperatures = new Vector(numTemperatures);
            for (short i = 0; i < numTemperatures; i++) {
                calibratedT = (short)(averageTemp - fix.tires[tireIndex].temperatures10[i]);
                temperatures.add(calibratedT);
            }
            String identifier = null;
            // Reverse lookup from tire index to identifier, the same search identifierForTireIndex
            // does.
            Set<String> identifiers = contexts.keySet();
            for (String key : identifiers) {
                Map context = (Map)contexts.get(key);
                if ((Short)context.get("tireIndex") == tireIndex) {
                    identifier = key;
                    break;
                }
            }
            if (identifier != null) {
                // now that we have all the calibrated temperatures add them to the calibration array
                calibrations.put(identifier, temperatures);
            } else {
                Log.w("WARNING", "identifier not found in mTireContext");
            }
        }
    }
    saveCalibration();

    if (Tracing.isClassEnabled(54))
        Tracing.TRACE(54, 1, trackerName + "::calibrate () returns");
}

    /**
     * Only stored positions of currently tracked identifiers are removed before the fix resets its
     * own positions.
     */
    public void resetTirePositions() {
        String identifier;
        if (contexts != null) {
            Set<String> identifiers = contexts.keySet();
            for (String key : identifiers) {
                identifier = key;
                PoorMansPalmOS.PrefRemoveAppPreference(prefKey(identifier, "Position"));
            }
        }
        fix.resetTirePositions();
    }

    /**
     * Only identifiers that currently have a context are checked.
     */
    public boolean hasStoredPositions() {
        if (contexts != null) {
            Set<String> identifiers = contexts.keySet();
            for (String identifier : identifiers) {
                if (PoorMansPalmOS.PrefHasAppPreference(prefKey(identifier, "Position")))
                    return true;
            }
        }
        return false;
    }

    /**
     * Linear reverse search over the contexts; returns null when no tracked peripheral holds the
     * index.
     */
    private String identifierForTireIndex(int tireIndex) {
        if (contexts != null) {
            Set<String> identifiers = contexts.keySet();
            for (String identifier : identifiers) {
                Map context = (Map)contexts.get(identifier);
                if ((Short)context.get("tireIndex") == tireIndex)
                    return identifier;
            }
        }
        return null;
    }

    /**
     * The fix performs the move and calls the listener with a tire index and its new position; the
     * listener stores that position so tireIndexForIdentifier restores it when the peripheral is
     * seen again, and returns true only when it found an identifier.
     */
    public void moveTireAtIndex(int tireIndex, int tirePosition) {
        if (Tracing.isClassEnabled(54))
            Tracing.TRACE(54, 0, "call to " + trackerName + "::moveTireAtIndex:toTirePosition: (tireIndex: " + tireIndex + ", tirePosition: " + TPMSFixType.tirePositionTypeName(tirePosition) + ")");

        fix.moveTireAtIndexToTirePosition(tireIndex, tirePosition, new TPMSFixType.UpdateMoveTireListener() {
            @Override
            public boolean handleUpdate(int tireIndex, int tirePosition) {
                boolean result = false;
                String identifier = identifierForTireIndex(tireIndex);
                if (identifier != null) {
                    // Remember this so we can be consistent!
                    PoorMansPalmOS.PrefSetAppIntPreference(prefKey(identifier, "Position"), tirePosition);
                    if (Tracing.isClassEnabled(54))
                        Tracing.TRACE(54, 4, "stored tire position " + TPMSFixType.tirePositionTypeName(tirePosition) + " for peripheral " + identifier);
                    result = true;
                } else {
                    // Shouldn't happen!
                    Log.e("ERROR", "unexpected tireIndex in " + trackerName + "::moveTireAtIndex:toTirePosition: ()");
                }
                return result;
            }
        });

        if (Tracing.isClassEnabled(54))
            Tracing.TRACE(54, 1, trackerName + "::moveTireAtIndex:toTirePosition: () returns");
    }
}
