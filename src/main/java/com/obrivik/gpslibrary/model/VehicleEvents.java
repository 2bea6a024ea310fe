/*
 * Java view of a native table of vehicle events, with plain data classes that carry one event
 * between Java and native code. Each subclass fixes the base type code in its constructor: start
 * offset 1, maintenance definition 2, maintenance event 3, ad hoc event 4, while the no-argument
 * base constructor uses 0. Events are addressed by int index. The static block loads the native
 * library and registers IDs before any native call.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.GPSLibrary;

public class VehicleEvents extends Table {
    static {
        GPSLibrary.loadLibrary();

        VehicleEvents.initIDs();
    }

    private static native void initIDs();

    protected VehicleEvents(long peer, boolean ownPeer) {
        super(peer, ownPeer);
    }

    public native String getNote(int index);

    public static class VehicleEventType {
        public int vehicleIndex = 0;
        public int type = 0;
        public long distance10 = 0;
        public int eventClass = 0;
        public String note;

        public VehicleEventType() {
            this(0);
        }

        /**
         * Only type is set; the other fields keep 0, or null for note.
         */
        public VehicleEventType(int eventType) {
            type = eventType;
        }

    }

    public static class VehicleEventStartOffsetType extends VehicleEventType {
        public long distanceAtStart10;
        public long secondsAtStart;
        public boolean resetMaintenance;

        public VehicleEventStartOffsetType() {
            super(1);
        }

    }

    public static class VehicleEventMaintenanceDefinitionType extends VehicleEventType {
        public short maintenanceID;
        public String name;
        public boolean closed;
        public long distancePeriod10;
        public short monthsPeriod;
        public long firstDistancePeriod10;
        public short firstMonthsPeriod;
        public short resettingMaintenanceID;

        public VehicleEventMaintenanceDefinitionType() {
            super(2);
        }

    }

    public native int getMaintenanceDefinitionForID(short maintenanceID);

    public native long getEventOdometer10(int eventIndex);

    public native VehicleEventType getEvent(int eventIndex);

    public native int getOpenMaintenanceEventForID(short maintenanceID);

    public static class VehicleEventMaintenanceEventType extends VehicleEventType {
        public long secondsEvent;
        public boolean done;
        public short maintenanceID;

        public VehicleEventMaintenanceEventType() {
            super(3);
        }

    }

    public static class VehicleEventAdHocEventType extends VehicleEventType {
        public String name;
        public long secondsEvent;

        public VehicleEventAdHocEventType() {
            super(4);
        }

    }

    public native int addEvent(VehicleEventType event);

    /**
     * Held as a long, so an int index equals it only after masking with 0xFFFFFFFFL; e.g. int -1
     * widens to -1, not to this value.
     */
    public static long invalidIndex = 0xFFFFFFFFL;

    public native int changeEvent(int eventIndex, VehicleEventType event);

    public interface DeleteEventListener {
        void onResult(boolean didDeleteEvent);
    }

    public native int getEventForVehicle(int vehicleIndex, int priorVehicleEventIndex);

    public native void deleteEventInteractive(int eventIndex, boolean promptForConfirmation, DeleteEventListener listener);

}
