/*
 * Java view of the native vehicle table, plus the VehicleType and VehicleHistoryType records it
 * exchanges with native code. Most operations run natively and take a vehicle index. VehicleType
 * adds Java accessors that return a stored value when it is set, and otherwise derive one,
 * sometimes by calling static natives such as defaultCW100ForVehiclesType and
 * vehicleTypeInClasses. The static block loads the native library and registers IDs before any
 * native call. The only constructor is protected and takes an existing peer.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.utility.Set256Type;
import com.obrivik.gpslibrary.utility.UUID128;

public class Vehicles extends Table {
    public static int kindUnset = 0;

    public static int kindOne = 1;
    public static int kindTwo = 2;
    public static int kindThree = 3;

    /**
     * Shares the value 0 with kindUnset.
     */
    public static int kindNone = 0;

    /**
     * Evaluates to 4 once, at class initialization; because the fields are non-final, a later
     * change to kindThree does not carry over.
     */
    public static int kindFour = kindThree + 1;

    public static int tierOne = 1;
    public static int tierTwo = 2;
    public static int tierThree = 3;

    /**
     * Also 4, computed once from tierThree at class initialization.
     */
    public static int tierFour = tierThree + 1;

    static {
        // initIDs is native, so the library must be loaded first.
        GPSLibrary.loadLibrary();

        Vehicles.initIDs();
    }

    private static native void initIDs();

    public native int getCurrentVehicle();

    public native int getNumVehicles();

    public native VehicleHistoryType getVehicleHistoryElement(int vehicleIndex, int indexOfVehicleHistory, int orderOfDrag, int indexOfElementInVehicleHistory);

    public native int getVehicleHistoryNum(int vehicleIndex, int indexOfVehicleHistory, int orderOfDrag);

    public native long getVehicleHistoryOverallDistance10(int indexOfVehicle);

    public native int getVehicleForVIN(String vehicleModel, String vehicleMake);

    public native String getImageKeyForVehicle(int vehicleIndex);
    public native boolean hasVehiclePNG(int vehicleIndex);
    public native String pngPathForVehicle(int vehicleIndex);

    public native void getVehicleInPlace(int vehicleIndex, VehicleType vehicle);

    public native VehicleType getVehicle(int vehicleIndex);
    
    public native String getVehicleName(int vehicleIndex);
    public native String getVehicleNote(int vehicleIndex);

    public native void changeVehicleName(int vehicleIndex, String name);
    public native void changeVehicleNoteFromStr(int vehicleIndex, String navigationNote);

    public static native String vehicleTypeName(int vehicleType);

    public native void changeVehiclesType(int vehicleIndex, int vehicleType);

    public native int getVehiclesType(int vehicleIndex);

    public native int getVehicleNumGears(int vehicleIndex);
    public native void changeVehicle(int vehicleIndex, VehicleType vehicle);
    public native void initializeVehicle(String vehicleName, int vehicleType, VehicleType vehicle);

    public native void updateCurrentVehicleFromSensors();

    public native int duplicateVehicle(int vehicleIndex);

    public native void deleteVehicle(int vehicleIndex);

    public native boolean exportLapTimerVehicleDB(int vehicleIndex, boolean overwrite, String path);

    protected Vehicles(long peer, boolean ownPeer) {
        super(peer, ownPeer);
    }

    public native void setCurrentVehicle(int vehicleIndex);
    public native void setDefaultGearSet(int numGears);

    public native int getCurrentVehiclesType();

    public native long getCurrentVehiclePower1000();

    public native int getCurrentVehicleMaxPower10();

    public native int getCurrentVehicleMaxRPM();

    public native int getCurrentVehicleMaxPowerRPM();
    public native int getCurrentVehicleMaxTorqueRPM();
    public native int getCurrentVehicleLiter100km10();

    public native int getCurrentVehicleTorque10();

    public native int getCurrentVehicleFlashRPM();

    public native int getCurrentVehicleBrakingRatio100();

    public native int getCurrentVehicleDriveTireRPM(int speed10);

    public native int getCurrentSecondaryVehicle();

    public native VehicleEvents getEvents();

    public native boolean hasAnyMaintenanceOverdue();

    public native boolean hasMaintenanceOverdue(int vehicleIndex);

    public native boolean wantsBoostGauge(int vehicleIndex);

    public native int getHillclimbTurbulanceFactor100();

    public native int addGearRatio(int vehicleIndex);
    public native void deleteGearRatio(int vehicleIndex, int gearIndex);
    public native void changeGearRatio(int vehicleIndex, int gearIndex, int ratio100);

    public native long getVehiclePower1000FromOBDFix(int vehicleIndex, OBDFixType fix);

    public native int getGearFromOBD(int vehicleIndex, OBDFixType fix, int rpm);

    public native int getRPMFromSpeedAndGear(int vehicleIndex, int speed10, int gear);

    public native int getSpeed10FromGearAndRPM(int vehicleIndex, int gear, int rpm);

    public static native String canonicVehicleName(String make, String model, int year); // make and/or model can be nil

    public static native boolean vehicleTypeInClasses(int vehicleType, int versionBits);

    public static native String intakeTypeName(int intakeTypeMask);
    public static native String engineTypeName(int engineTypeMask);

    public static native int cW100ForVehicle(VehicleType vehicle);
    public static native int defaultCW100ForVehiclesType(int vehicleType);
    public static native int powerloss100ForVehicle(VehicleType vehicle);
    public static native int frontSurface1000ForVehicle(VehicleType vehicle);

    public static native boolean hasEngine(int vehicleType);
    public static native boolean hasPowerTransmission(int vehicleType);
    public static native int[] vehiclesTypesForClasses(int typeClassBits);

    public static native int maxLocalSpeed1(boolean withHillclimbTurbulance);

    public static native int vehicleTypeTireDesignation(int vehicleType);

    public static native WheelType wheelForVehicle(VehicleType vehicle, boolean rearWheel);

    public static native String marshalledVehicleName(String vehicleMarshalledName, int vehicleType);
    public static native String vehicleNameFromMarshalledName(String marshalledVehicleName);
    public static native int vehicleTypeFromMarshalledName(String marshalledVehicleName);
    public static native String vehicleMakeFromVIN(String vin);

    public native int getVehiclesMaxSpeed10(int vehicleIndex, int rpm, int powerLoss100WithOutCW100, int hillclimbTurbulanceFactor100, out_int _speed10, out_int _power1000, out_int _maxSpeed10, out_int _maxPower1000);

    public native boolean verifyAttributesForVehicleCertification(int vehicleIndex, Set256Type attributes);
    public native boolean verifyAttributesForOBDDetails(int vehicleIndex, Set256Type attributes);
    public native boolean verifyAttributesForGearCalculation(int vehicleIndex, Set256Type attributes);
    public native boolean verifyAttributesForTireTemperatures(int vehicleIndex, Set256Type attributes);
    public native boolean verifyAttributesForHillclimbOrDrag(int vehicleIndex, Set256Type attributes);
    public native int getVehicleForSpeedAndCadenceUUID(UUID128 pairingUUID);

    public native int appendVehicleInPlace(VehicleType vehicle, boolean asSecondaryVehicle);

    /**
     * Mutable vehicle record; several underscore-prefixed fields are raw stored values that are
     * read through the accessors below, which substitute fallbacks when the raw value is unset.
     */
    public static class VehicleType {
        public String countryCode;
        public String make;
        public String model;
        public String style;
        public int year;
        public String individualName;
        public String svin;
        public String vin;
        public int vehicleID;
        public boolean vehicleIDOriginalContributor;
        public String note;
        public long edmundsStyleID;
        /**
         * Type code passed to the native class checks and to defaultCW100ForVehiclesType by the
         * accessors below.
         */
        public int type;

        public int _maxRPM;
        public int _maxTorqueRPM;
        public int _maxPowerRPM;
        public int _maxPower10;
        public int maxTorque10;
        public int displacement1000;
        public int tankVolume10;
        public int engineType;
        public int intakeType;
        public short _volumetricEfficiency100;
        public int tags;
        public int minRPM;

        public int payload4;
        public int towingCapacity4;
        public int unladenWeight4;
        public int grossVehicleMass4;
        public int batteryCapacity;

        public int tongueWeight4;
        public int wheelbase1000;
        public int bodyLength1000;

        public int overhangFrontOrHitchLength1000;
        public int distanceHitchToAxles1000;
        public int bodyHeight1000;
        public int bodyWidth1000;

        public int _frontSurface1000;
        public int _cW100;

        public int _driveRatio100;
        public int driveWheels;
        public short _powerloss100;
        public short massfactor100;

        /**
         * Allocated with 34 entries in each new record.
         */
        public int[] gearRatios100 = new int[34];

        public UUID128 speedAndCadenceSensorUUID;

        public int turningCircle10;
        public int shiftGearThreshold100;

        public int axles;
        public boolean maintenanceOverdue;

        public WheelType _frontWheels;
        public WheelType _rearWheels;

        /**
         * A positive stored value wins. Otherwise height times width times 0.84 is scaled back by
         * 1000 and rounded, e.g. 1500 and 1800 give 1500 * 1512 / 1000 = 2268.
         */
        public int frontSurface1000() {
            if (_frontSurface1000 > 0)
                return _frontSurface1000;
            else
                return (int)Math.round(bodyHeight1000 * (bodyWidth1000 * 0.84) / 1000.0);
        }

        /**
         * A positive stored value wins; otherwise the native default for this record's type is
         * used.
         */
        public int dragCW100() {
            if (_cW100 > 0)
                return _cW100;
            else
                return Vehicles.defaultCW100ForVehiclesType(type);
        }

        /**
         * Only 0 counts as unset here, so a negative stored value is returned as is; unset gives
         * 75.
         */
        public short volumetricEfficiency100() {
            if (_volumetricEfficiency100 == 0)
                return 75;
            else
                return _volumetricEfficiency100;
        }

        /**
         * A positive stored value wins. Otherwise class bit 15 is tested before bit 7 through the
         * native vehicleTypeInClasses, giving 160 or 8000, and 0 when neither matches.
         */
        public int maxRPM() {
            if (_maxRPM > 0)
                return _maxRPM;
            else if (Vehicles.vehicleTypeInClasses(type, 1 << 15))
                return 160;
            else if (Vehicles.vehicleTypeInClasses(type, 1 << 7))
                return 8000;
            else
                return 0;
        }

        /**
         * Same fallback order as maxRPM, giving 60 or 8000.
         */
        public int maxTorqueRPM() {
            if (_maxTorqueRPM > 0)
                return _maxTorqueRPM;
            else if (Vehicles.vehicleTypeInClasses(type, 1 << 15))
                return 60;
            else if (Vehicles.vehicleTypeInClasses(type, 1 << 7))
                return 8000;
            else
                return 0;
        }

        /**
         * Same fallback order as maxRPM, giving 110 or 8000.
         */
        public int maxPowerRPM() {
            if (_maxPowerRPM > 0)
                return _maxPowerRPM;
            else if (Vehicles.vehicleTypeInClasses(type, 1 << 15))
                return 110;
            else if (Vehicles.vehicleTypeInClasses(type, 1 << 7))
                return 8000;
            else
                return 0;
        }

        /**
         * Does not treat 0 as unset: types in class bit 15 get 10 added to the stored value, e.g.
         * stored 0 gives 10, and other types get the stored value unchanged.
         */
        public int maxPower10() {
            if (Vehicles.vehicleTypeInClasses(type, 1 << 15))
                return _maxPower10 + (int)Math.round(10.0);
            else
                return _maxPower10;
        }

        /**
         * Null or empty names, and names beginning with "Unspecified" (the placeholder written by
         * resetIndividualName), count as no individual name.
         */
        public boolean hasIndividualName() {
            Boolean hasName = (individualName != null && individualName.length() > 0);
            if (hasName)
                return (!individualName.startsWith("Unspecified"));
            else
                return hasName;
        }

        /**
         * Empty make or model is passed as null, which the native canonicVehicleName accepts.
         */
        public String canonicName() {
            return Vehicles.canonicVehicleName((make != null && make.length() > 0) ? make : null, (model != null && model.length() > 0) ? model : null, year);
        }

        /**
         * Prefers a real individual name, then a non-empty canonical name, and finally falls back
         * to individualName, which may then be null, empty or the placeholder.
         */
        public String displayName() {
            if (hasIndividualName())
                return individualName;
            else {
                final String canonicName = canonicName();
                if (canonicName != null && canonicName.length() > 0)
                    return canonicName;
                else
                    return individualName;
            }
        }

        /**
         * An empty canonical name is still stored; only null leads to the placeholder, which
         * hasIndividualName then treats as unset.
         */
        public void resetIndividualName() {
            final String canonicVehicleName = canonicName();
            if (canonicVehicleName != null)
                individualName = canonicVehicleName;
            else
                individualName = "Unspecified";
        }
    }

    /**
     * Plain record returned by getVehicleHistoryElement, with no behavior of its own.
     */
    public static class VehicleHistoryType {
        public int tripNumber;
        public int eventOrLapIndex;
        public int type;
        public long distance10;
        public boolean isOverdue;
    }
}
