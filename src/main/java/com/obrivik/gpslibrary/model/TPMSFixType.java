/*
 * Holds tire-pressure-monitoring readings for up to four tires alongside a native peer, and
 * derives whole-vehicle and per-axle temperature, pressure and battery summaries from them. The
 * static block loads the native library and registers IDs before any instance exists. Both
 * constructors build the four-slot tires array through initTires, so every slot starts non-null. A
 * slot whose position is 0 is unassigned: most summaries skip it, tireIndexForPosition hands it
 * out, and numPositionedTires stops at it. Temperatures are shorts, and 32767 marks "no reading";
 * each temperature summary returns that marker instead of a number when nothing contributes.
 */
package com.obrivik.gpslibrary.model;

import android.util.Log;

import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.jnipeer.CClass;

public class TPMSFixType extends CClass {

    /**
     * One tire's readings; only the first numTemperatures entries of temperatures10 are
     * meaningful.
     */
    public static class TPMSTireType {
        public int pressure100 = 0;
        public short position = 0;
        public short txPowerLevel = 0;
        public short distance1000 = 0;
        public int battery100 = 0;
        public short numTemperatures = 0;
        /**
         * numTemperatures must stay at or below 16, since every loop here indexes this array up to
         * it.
         */
        public short[] temperatures10 = new short[16];

        /**
         * Allocates a fresh array rather than zeroing the old one, so any other holder of the old
         * array keeps its values.
         */
        void reset() {
            pressure100 = 0;
            position = 0;
            txPowerLevel = 0;
            distance1000 = 0;
            battery100 = 0;
            numTemperatures = 0;
            temperatures10 = new short[16];
        }

        public TPMSTireType() {
            reset();
        }

        /**
         * Copies element by element into this tire's own array, so the two tires never share
         * temperatures10 afterwards; other must be non-null and have at least 16 slots.
         */
        public void copyFrom(final TPMSTireType other) {
            pressure100 = other.pressure100;
            position = other.position;
            txPowerLevel = other.txPowerLevel;
            distance1000 = other.distance1000;
            battery100 = other.battery100;
            numTemperatures = other.numTemperatures;
            for (int i = 0; i < 16; i++)
                temperatures10[i] = other.temperatures10[i];
        }

        /**
         * Pressure above zero or at least one temperature counts as data; position, battery and
         * distance alone do not.
         */
        public boolean hasData() {
            return pressure100 > 0 || numTemperatures > 0;
        }

        /**
         * A null other matches only a tire without data; otherwise fields are compared one by one
         * and the first difference ends the check.
         */
        public boolean matches(final TPMSTireType other) {
            if (other == null) {
                return !hasData();
            }
            if (position != other.position)
                return false;
            // Two unassigned tires match whatever their other fields hold.
            if (position == 0)
                return true;
            if (pressure100 != other.pressure100)
                return false;
            if (numTemperatures != other.numTemperatures)
                return false;
            // Entries past numTemperatures are not compared, so leftover values there never cause
            // a mismatch.
            for (int i = 0; i < numTemperatures; i++)
                if (temperatures10[i] != other.temperatures10[i])
                    return false;
            if (txPowerLevel != other.txPowerLevel)
                return false;
            if (distance1000 != other.distance1000)
                return false;
            if (battery100 != other.battery100)
                return false;
            return true;
        }

        /**
         * The mean is rounded to nearest, e.g. 301 and 302 give 301.5, which rounds to 302; with
         * no readings the 32767 marker is returned.
         */
        public short averageTemperature10() {
            int sum = 0;
            for (int i = 0; i < numTemperatures; i++)
                sum += temperatures10[i];

            final short count = numTemperatures;
            if (count > 0)
                return (short)Math.round(sum / (double)count);
            else
                return 32767;
        }

        public short maxTemperature10() {
            // Starts at the marker and takes the first reading as is, so a tire without readings
            // returns the marker.
            short temperature10 = 32767;
            for (int i = 0; i < numTemperatures; i++)
                if (temperature10 == 32767)
                    temperature10 = temperatures10[i];
                else
                    temperature10 = (short)Math.max(temperature10, temperatures10[i]);
            return temperature10;
        }

        /**
         * Mirrors maxTemperature10 with Math.min, e.g. 310, 295 and 300 give 295.
         */
        public short minTemperature10() {
            short temperature10 = 32767;
            for (int i = 0; i < numTemperatures; i++)
                if (temperature10 == 32767)
                    temperature10 = temperatures10[i];
                else
                    temperature10 = (short)Math.min(temperature10, temperatures10[i]);
            return temperature10;
        }
    }

    static {
        // initIDs is native itself, so the library has to be loaded first.
        GPSLibrary.loadLibrary();

        TPMSFixType.initIDs();
    }

    private static native void initIDs();

    public native void checkTiresConstraints(int positionType, CheckTireContraintsListener listener);

    public interface CheckTireContraintsListener {
        void constraintFailed(int positionType, int failType, boolean redAlert);
    }

    public native void moveTireAtIndexToTirePosition(int index, int positionType, UpdateMoveTireListener listener);

    public interface UpdateMoveTireListener {
        boolean handleUpdate(int tireIndex, int tirePosition);
    }

    public native void resetTirePositions();

    public static native int localTargetPressureWithVariableFraction(boolean middleTarget);

    public static native void setLocalTargetPressureWithVariableFraction(boolean middleTarget, int pressure);

    public static native void sampleTPMSFix(final TPMSFixType tpmsFix);

    public static native String tireHardnessShortName(int tireHardness);

    public static native String tirePositionTypeName(int positionType);

    public static native short MAXTIREWARNTEMPERATURE10(int forTireSizeDesignation);
    public static native short MINTIREWARNLOWTEMPERATURE10(int forTireSizeDesignation);

    public static native short MAXTIREERRORTEMPERATURE10(int forTireSizeDesignation);

    /**
     * initTires runs here, and the no-argument constructor delegates here, so tires is filled for
     * peer-backed and default instances alike.
     */
    protected TPMSFixType(long peer, boolean ownPeer) {
        super(peer, ownPeer);

        initTires();
    }

    public TPMSFixType() {
        // A zero peer that this object does not own.
        this(0, false);
    }

    /**
     * Set to four slots by the constructors; the methods index 0 to 3 without checking the length,
     * and slot order is independent of tire position.
     */
    public TPMSTireType[] tires;

    public void clearTires() {
        for (int i = 0; i < 4; i++)
            tires[i].reset();
    }

    /**
     * Counts only up to the first unassigned slot, so positioned tires are expected to be packed
     * at the front; e.g. positions 2, 0, 4, 5 give 1.
     */
    public int numPositionedTires() {
        for (int i = 0; i < 4; i++)
            if (tires[i].position == 0)
                return i;

        return 4;
    }

    /**
     * Codes 6, 2 and 3 count as front and 7, 4 and 5 as rear. Code 1 counts only when both axles
     * are requested. Tires without readings are skipped. This averages the per-tire averages, e.g.
     * 300 and 320 give 310.
     */
    public short averageTemperature10ForSides(boolean front, boolean rear) {
        int sum = 0, count = 0;
        for (int i = 0; i < 4; i++) {
            final short position = tires[i].position;
            if ((front && (position == 6 || position == 2 || position == 3)) ||
                    (rear && (position == 7 || position == 4 || position == 5)) ||
                    (front && rear && position == 1)) {
                final short average10 = tires[i].averageTemperature10();
                if (average10 != 32767) {
                    sum += average10;
                    count++;
                }
            }
        }
        // With no contributing tire the marker is returned instead of dividing by zero.
        if (count > 0)
            return (short)Math.round(sum / (double)count);
        else
            return 32767;
    }

    /**
     * Both axles, so position code 1 is included here.
     */
    public short averageTemperature10() {
        return averageTemperature10ForSides(true, true);
    }

    /**
     * Skips unassigned slots and keeps the highest per-tire maximum; the marker survives only if
     * no positioned tire has a reading.
     */
    public short maxTemperature10() {
        short maxTemperature10 = 32767;
        for (int i = 0; i < 4; i++) {
            if (tires[i].position == 0)
                continue;
            final short temperature10 = tires[i].maxTemperature10();
            // A marker from a tire is never passed to Math.max, which would otherwise always pick
            // 32767.
            if (maxTemperature10 == 32767)
                maxTemperature10 = temperature10;
            else if (temperature10 != 32767)
                maxTemperature10 = (short)Math.max(maxTemperature10, temperature10);
        }
        return maxTemperature10;
    }

    /**
     * Rear average minus front average (codes 7/4/5 against 6/2/3). Returns 32767 if either axle
     * has no readings.
     */
    public short averageTemperatureDifference10() {
        final short rearAverage10 = averageTemperature10ForSides(false, true);
        final short frontAverage10 = averageTemperature10ForSides(true, false);
        if (rearAverage10 == 32767 || frontAverage10 == 32767)
            return 32767;
        // e.g. rear 350 and front 310 give 40; a front axle warmer than the rear gives a negative
        // value.
        return (short)(rearAverage10 - frontAverage10);
    }

    /**
     * Largest temperature count among positioned tires, 0 when none is positioned.
     */
    public int maxNumTemperatures() {
        int maxNumTemperatures = 0;
        for (int i = 0; i < 4; i++) {
            if (tires[i].position == 0)
                continue;
            maxNumTemperatures = Math.max(maxNumTemperatures, tires[i].numTemperatures);
        }
        return maxNumTemperatures;
    }

    /**
     * A tire's spread is its highest minus its lowest reading, e.g. 300, 320 and 310 give 20; the
     * result is the largest spread over positioned tires, or 0 when none has readings.
     */
    public short maxTemperatureSpread10() {
        short maxSpreadTemperature10 = 0;
        for (int i = 0; i < 4; i++) {
            if (tires[i].position == 0)
                continue;
            final short maxTemperature10 = tires[i].maxTemperature10();
            final short minTemperature10 = tires[i].minTemperature10();
            if (minTemperature10 == 32767 || maxTemperature10() == 32767)
                continue;
            maxSpreadTemperature10 = (short)Math.max(maxSpreadTemperature10, maxTemperature10 - minTemperature10);
        }
        return maxSpreadTemperature10;
    }

    /**
     * Lowest positive battery value among positioned tires; zero or negative values count as
     * missing, and 0 comes back when nothing is left.
     */
    public int minBattery100() {
        int minBattery100 = Integer.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            if (tires[i].position == 0)
                continue;
            if (tires[i].battery100 <= 0)
                continue;
            if (tires[i].battery100 < minBattery100)
                minBattery100 = tires[i].battery100;
        }
        if (minBattery100 != Integer.MAX_VALUE)
            return minBattery100;
        else
            return 0;
    }

    /**
     * Takes the lowest pressure among tires whose position falls in the set chosen by rearTires:
     * true selects codes 6, 2 and 3, false selects 7, 4 and 5. Returns 0 when no tire falls in the
     * set, and a matched tire with pressure 0 also yields 0.
     */
    public int minPressure100(boolean rearTires) {
        int minPressure100 = Integer.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            final short position = tires[i].position;
            if ((rearTires && (position == 6 || position == 2 || position == 3)) ||
                (!rearTires && (position == 7 || position == 4 ||position == 5))) {
                if (tires[i].pressure100 < minPressure100)
                    minPressure100 = tires[i].pressure100;
            }
        }
        if (minPressure100 != Integer.MAX_VALUE)
            return minPressure100;
        else
            return 0;
    }

    /**
     * Slots are compared in order, so the same tires held in different slots do not match; the
     * positioned counts must agree first.
     */
    public boolean matchesTires(final TPMSFixType other) {
        if (other == null) {
            return !hasAnyTireData();
        }
        if (numPositionedTires() != other.numPositionedTires())
            return false;
        for (int i = 0; i < 4; i++)
            if (!tires[i].matches(other.tires[i]))
                return false;
        return true;
    }

    public boolean hasAnyTireData() {
        for (int i = 0; i < 4; i++)
            if (tires[i].position != 0 && tires[i].hasData())
                return true;
        return false;
    }

    /**
     * Returns the slot already holding positionType, otherwise claims the first unassigned slot,
     * resets it and stamps the position, so this lookup can change state. Code 1 always claims a
     * new slot, so several tires can share it; e.g. positions 2, 1, 0, 0 asked for 1 give index 2.
     * Returns -1 and logs when all four slots are taken.
     */
    public short tireIndexForPosition(int positionType) {
        if (positionType != 1) {
            for (short i = 0; i < 4; i++)
                if (tires[i].position == positionType)
                    return i;
        }
        for (short i = 0; i < 4; i++) {
            if (tires[i].position == 0) {
                tires[i].reset();
                tires[i].position = (short)positionType;
                return i;
            }
        }
        Log.e("ERROR", "no index available in TPMSFixType::tireIndex (), too many unknown tires?");
        return -1;
    }

    /**
     * Linear search; asked for 0 it reports whether any slot is still unassigned.
     */
    public boolean hasTirePosition(int positionType) {
        for (short i = 0; i < 4; i++)
            if (tires[i].position == positionType)
                return true;

        return false;
    }

    /**
     * index is not range-checked; values outside 0 to 3 throw ArrayIndexOutOfBoundsException.
     */
    public void clearTire(int index) {
        tires[index].reset();
    }

    private void initTires() {
        tires = new TPMSTireType[4];
        for (int i = 0; i < 4; i++)
            tires[i] = new TPMSTireType();
        clearTires();
    }

    /**
     * Copies slot by slot through copyFrom; both objects need four initialized slots.
     */
    public void copyTiresFrom(final TPMSFixType other) {
        for (int i = 0; i < 4; i++)
            tires[i].copyFrom(other.tires[i]);
    }
}
