/*
 * Bluetooth LE sensor base that wraps a BtleSensor manager. Modes are handed to the manager
 * through setModes, connections are started through connect and connectAndRetry, and the manager
 * reports back through an anonymous SensorHost whose callbacks update currentMode, post
 * source-change notifications and forward peripheral events to protected hooks that subclasses
 * override. Peripherals are numbered by address in peripheralIds, so callers can target one by
 * integer ID, where 0 or less means the connected peripheral. Methods that read the btleManager
 * field directly need it set, which holds from construction until releaseResources.
 */
package com.obrivik.gpslibrary.sensors;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.tripmaster.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import unnamed.BtleSensor;
import unnamed.SensorInfoBuilder;

public class BTLESensor extends Sensor {

    /**
     * Set by the constructor through getBtleManager and cleared by releaseResources; only setModes
     * and connectPeripheral go through the lazy getter, the rest read the field directly.
     */
    private BtleSensor btleManager;

    @Override
    public int numSensorModes() {
        // Each entry in the manager's config vector counts as one mode; a null config gives zero.
        Vector config = btleManager.getConfig();
        return config != null ? config.size() : 0;
    }

    @Override
    public boolean availableWithMode( int mode ) {
        // The preference and Bluetooth checks run first, so the manager is only enabled for a mode
        // that passes them before it is asked whether that mode is available.
        if ( enabledWithMode( mode  ) ) {
            btleManager.enable();
            return btleManager.isModeAvailable( mode );
        } else {
            return false;
        }
    }

    @Override
    public boolean enabledWithMode( int mode ) {
        //don't allow if preference says so or if Bluetooth is disabled
        if ( !PoorMansPalmOS.PrefGetAppBooleanPreference( "kBTLESensorsEnabled" ) || !btleManager.isBluetoothEnabled() ) {
            return false;
        }
        // Only when both checks pass does the base Sensor rule decide.
        return super.enabledWithMode( mode );
    }

    protected void setModes( Vector modes ) {
        // getBtleManager() recreates the manager if releaseResources dropped it, so configure always
        // has an instance.
        getBtleManager().configure( modes );
    }


    //****************************************************************************************
    //
    // Lazy initialization of the BtleSensor instance.
    //
    private BtleSensor getBtleManager() {
        // The manager is built once; later calls return the same instance until releaseResources
        // clears the field.
        if ( btleManager == null ) {
            btleManager = new BtleSensor( new BtleSensor.SensorHost() {

                @Override
                public void onModeSelected( int mode ) {
                    // The isClassEnabled check comes first so the message string is only built
                    // when that trace class is on.
                    if ( Tracing.isClassEnabled( 26 ) ) {
                        Tracing.TRACE( 26, 4, "BTLESensor::modeAvailable (mode: " + mode + ")" );
                    }
                    // Selection records the mode and notifies listeners but does not mark the
                    // sensor connected; onModeConnected does that through didConnect.
                    currentMode = mode;
                    postSourceChangeNotifications();
                }

                @Override
                public void onModeConnected( int mode ) {
                    if ( Tracing.isClassEnabled( 26 ) ) {
                        Tracing.TRACE( 26, 4, "BTLESensor::modeConnected (mode: " + mode + ")" );
                    }
                    // currentMode is set before didConnect so whatever didConnect runs sees the
                    // connected mode.
                    currentMode = mode;
                    didConnect();
                }

                @Override
                public void onAllPeripheralsLost() {
                    // Losing every peripheral triggers a full close with retry, which also clears
                    // peripheralIds, so IDs restart from 1.
                    closeAndReconnect( true );
                }

                @Override
                public void onPeripheralReady( BluetoothDevice device ) {
                    if ( Tracing.isClassEnabled( 26 ) ) {
                        Tracing.TRACE( 26, 4, "BTLESensor::peripheralWillConnect (peripheral: " + device.getName() + ")" );
                    }
                    // Only the subclass hook runs here; no notification is posted at this stage.
                    peripheralWillConnect( device );
                }

                @Override
                public void onPeripheralInitialize( BluetoothDevice device ) {
                    if ( Tracing.isClassEnabled( 26 ) ) {
                        Tracing.TRACE( 26, 4, "BTLESensor::peripheralConnected (peripheral: " + device.getName() + ")" );
                    }
                    // The hook runs before the notification, so listeners see state the subclass
                    // has already updated.
                    peripheralConnected( device );
                    postSourceChangeNotifications();
                }

                @Override
                public void onPeripheralClosed( BluetoothDevice device ) {
                    if ( Tracing.isClassEnabled( 26 ) ) {
                        Tracing.TRACE( 26, 4, "BTLESensor::peripheralDisconnected (peripheral: " + device.getName() + ")" );
                    }
                    // Same order as on connect: subclass hook first, then the notification.
                    peripheralDisconnected(device);
                    postSourceChangeNotifications();
                }

                @Override
                public void onCharacteristicData( BluetoothDevice device, byte[] bytes, BluetoothGattCharacteristic characteristic ) {
                    // The default receivedNewValue only logs an error, so readings are handled
                    // only where a subclass overrides it.
                    receivedNewValue(device, bytes, characteristic);
                }

                @Override
                public void onRssiRead( BluetoothDevice device, int rssi ) {
                    peripheralRssiRead( device, rssi );
                }

                @Override
                public String getSensorName() {
                    return sensorClassName();
                }

                @Override
                public boolean isConnected() {
                    // The manager's connection question is answered by shouldAutoConnect, which is
                    // false unless a subclass overrides it.
                    return shouldAutoConnect();
                }

                @Override
                public boolean isModeEnabled( int mode ) {
                    // Qualified with BTLESensor.this so the outer sensor's preference and
                    // Bluetooth checks apply.
                    return BTLESensor.this.enabledWithMode( mode );
                }

                @Override
                public boolean allowsMultiplePeripherals() {
                    return true;
                }
            }, context );
        }
        return btleManager;
    }


    //****************************************************************************************
    //
    // Called when an RSSI value was read; to be overridden by subclasses.
    //
    protected void peripheralRssiRead( BluetoothDevice peripheral, int rssi ) {}


    //****************************************************************************************
    //
    // To be overridden by subclasses; defaults to false.
    //
    protected boolean shouldAutoConnect() {
        return false;
    }


    protected void connectPeripheral(BluetoothDevice device) {
        // Goes through the lazy getter and only asks the manager to read this device's RSSI; a
        // reported value reaches peripheralRssiRead through onRssiRead.
        getBtleManager().readRssi(device);
    }

    //****************************************************************************************
    //
    // Peripheral life cycle callbacks; to be overridden by subclasses.
    //
    protected void peripheralWillConnect( BluetoothDevice peripheral ) {}

    protected void peripheralConnected( BluetoothDevice peripheral ) {}

    protected void peripheralDisconnected( BluetoothDevice peripheral ) {}


    public BTLESensor(SensorsManager manager, Object gpsSensor, Context context) {
        super( manager, gpsSensor, context );
        // Creating the manager here makes btleManager non-null for every method that reads the
        // field directly.
        getBtleManager(); // setup Manager
    }

    @Override
    public void releaseResources() {
        // The base class is released first, then the manager is disabled and dropped; afterwards
        // only setModes and connectPeripheral recreate it.
        super.releaseResources();

        if ( btleManager != null ) {
            btleManager.disable();
            btleManager = null;
        }
    }

    @Override
    public SensorInfoBuilder newSensorInformation( int connectedForSeconds, int indexAtMoment ) {
        SensorInfoBuilder sensorInfo = super.newSensorInformation( connectedForSeconds, indexAtMoment );

        // Firmware and battery lines are added only when the base class returns a builder; a null
        // is returned unchanged.
        if ( sensorInfo != null ) {
            if ( btleManager.firmwareRevision != null && btleManager.firmwareRevision.length() > 0 ) {
                sensorInfo.addItem( String.format( StringUtils.getFormattedResource(R.string.ls_firmware____), btleManager.firmwareRevision ) );
            }

            // A positive manager battery level wins; the else branch only differs when a subclass
            // overrides defaultUpdateCount, since the version here returns that same level.
            if ( btleManager.getBatteryLevel() > 0 ) {
                sensorInfo.addItem( String.format( StringUtils.getFormattedResource(R.string.ls_battery___hu__), btleManager.getBatteryLevel() ) );
            } else if ( defaultUpdateCount() > 0 ) {
                sensorInfo.addItem( String.format( StringUtils.getFormattedResource(R.string.ls_battery___hu__), defaultUpdateCount() ) );
            }
        }

        return sensorInfo;
    }

    @Override
    public int defaultUpdateCount() {
        // The manager's battery level doubles as the update count.
        return btleManager.getBatteryLevel();
    }

    protected void setBatteryLevel100( int batteryLevel100 ) {
        // Writes the manager's public field directly; for example 80 makes newSensorInformation
        // add a battery line showing 80.
        btleManager.batteryLevel = batteryLevel100;
    }

    public BluetoothDevice connectedPeripheral() {
        // The default target for the characteristic read, write and RSSI calls below.
        return btleManager.getConnectedDevice();
    }

    //****************************************************************************************
    //
    // Peripheral (sensor) information exchange.
    //

    public boolean writeDataToCharacteristicUUID( byte[] data, String uuid, int peripheralID ) {
        BluetoothDevice device = connectedPeripheral();

        // An ID of 0 or less keeps the connected peripheral; a positive ID switches to the mapped
        // device, which is null when the ID is unknown or its address no longer resolves.
        if ( peripheralID > 0 ) {
            device = peripheralForId(peripheralID);
        }

        // The device may be null at this point.
        return btleManager.writeCharacteristic( data, uuid, device );
    }

    public boolean readDataFromCharacteristicUUID( String uuid, int peripheralID ) {
        BluetoothDevice device = connectedPeripheral();

        // Same target choice as the write: 0 or less means the connected peripheral.
        if ( peripheralID > 0 ) {
            device = peripheralForId(peripheralID);
        }

        return btleManager.readCharacteristic( uuid, device );
    }

    public void readRSSIForPeripheralID( int peripheralID ) {
        BluetoothDevice device = connectedPeripheral();

        // Same target choice again; a positive unknown ID leaves device null.
        if ( peripheralID > 0 ) {
            device = peripheralForId(peripheralID);
        }

        btleManager.readRssi( device );
    }


    //****************************************************************************************
    //
    // Mapping of peripherals to an ID and BluetoothDevice look up.
    //

    private Map peripheralIds;

    /**
     * Reverse lookup that scans every stored address for the matching ID and asks the manager for
     * that device; returns null when the map was never created, nothing matches, or the address no
     * longer resolves.
     */
    public BluetoothDevice peripheralForId( int peripheralId ) {
        if ( peripheralIds != null ) {
            Set connectedIds = peripheralIds.keySet();
            for ( Iterator iterator = connectedIds.iterator(); iterator.hasNext(); ) {
                String address = (String) iterator.next();
                // Values are boxed Integers, as peripheralIdFor stores them.
                int theId = ( (Integer) peripheralIds.get( address ) ).intValue();

                if ( theId == peripheralId ) {
                    BluetoothDevice device = btleManager.getDeviceByAddress( address );

                    if ( device != null ) {
                        return device;
                    }
                }
            }
        }
        return null;
    }

    public int peripheralIdFor( BluetoothDevice device ) {
        // The map is created lazily with an initial capacity of 4.
        if ( peripheralIds == null ) {
            peripheralIds = new HashMap( 4 );
        }
        // Keyed by address, so the same device keeps its ID across calls; device must not be null.
        String address = device.getAddress();
        Integer peripheralId = (Integer) peripheralIds.get( address );
        if ( peripheralId == null ) {
            // New IDs start at 1 and go one above the highest in use, in any iteration order; with
            // 1 and 3 assigned the next is 4, since gaps are not reused.
            int highest = 1;
            for ( Iterator iterator = peripheralIds.values().iterator(); iterator.hasNext(); ) {
                Integer savedId = (Integer) iterator.next();
                if ( savedId.intValue() >= highest ) {
                    highest = savedId.intValue() + 1; // next free ID is one above the highest one in use
                }
            }
            peripheralId = highest;
            peripheralIds.put( address, peripheralId );
        }
        return peripheralId.intValue();
    }

    //****************************************************************************************
    //
    // Sensor connection handling.
    //

    protected void receivedNewValue( BluetoothDevice sender, byte[] newData, BluetoothGattCharacteristic characteristic ) {
        // Apart from this log line the data is dropped unless a subclass overrides the method.
        Log.e( "ERROR", "override for peripheral:receivedNewValue:forCharacteristic: missing" );
    }

    @Override
    public boolean isSearchingForMode( int mode ) {
        // The base check runs first, but an active manager counts as searching even when the base
        // class says no.
        boolean searching = super.isSearchingForMode( mode );
        return btleManager.isActive() || searching;
    }

    @Override
    public void connect() {
        if ( Tracing.isClassEnabled( 26 ) ) {
            Tracing.TRACE( 26, 0, "call to BTLESensor::connect ()" );
        }

        // The timeout starts even when no mode is enabled and no connection attempt follows.
        startConnectionTimeout();

        if ( anyModeEnabled() ) {
            // connect always asks for retries.
            connectAndRetry( true );
        }
        if ( Tracing.isClassEnabled( 26 ) ) {
            Tracing.TRACE( 26, 1, "BTLESensor::connect () returns" );
        }
    }

    @Override
    public void connectAndRetry( boolean retryIfNotSuccessful ) {
        if ( Tracing.isClassEnabled( 26 ) ) {
            Tracing.TRACE( 26, 0, "call to BTLESensor::connectAndRetryIfNotSuccessful (reconnect: " + retryIfNotSuccessful + ")" );
        }
        if ( Tracing.isClassEnabled( 26 ) ) {
            Tracing.TRACE( 26, 4, "checking prerequisits for connection making: enabled () = " + anyModeEnabled() + ", !connected () = " + !connected() );
        }
        if ( anyModeEnabled() ) {
            // Before the first successful connection, a skip request from the sensors manager
            // stops the manager's scan instead of connecting; once hasConnected is true the skip
            // request is ignored.
            if ( !hasConnected && sensorsManager.shouldSkipConnect() )
            {
                btleManager.stopScanning( "because other BT sensors active and driving" );
                if ( Tracing.isClassEnabled( 26 ) ) {
                    Tracing.TRACEW( 26, 4, "sensor skipped because other wireless sensors are active and driving, scan not started or stopped" );
                }
            } else {
                // The base logic runs first; the manager's connect is called only if the sensor is
                // still not connected afterwards.
                super.connectAndRetry( retryIfNotSuccessful );
                if ( !connected() ) {
                    btleManager.connect();
                }
            }
        } else {
            if ( Tracing.isClassEnabled( 26 ) ) {
                Tracing.TRACE( 26, 4, "sensor disabled, scan not started" );
            }
        }
        if ( Tracing.isClassEnabled( 26 ) ) {
            Tracing.TRACE( 26, 1, "BTLESensor::connectAndRetryIfNotSuccessful () returns" );
        }
    }

    @Override
    protected void cancelReconnect() {
        super.cancelReconnect();
        // The manager's scan is stopped after the base class cancels its reconnect.
        btleManager.stopScanning( "because timeout occured" );
    }

    @Override
    public void closeAndReconnect( boolean retryIfNotSuccessful ) {
        if ( Tracing.isClassEnabled( 26 ) ) {
            Tracing.TRACE( 26, 0, "call to BTLESensor::closeAndReconnect (reconnect: " + retryIfNotSuccessful + ")" );
        }
        super.closeAndReconnect( retryIfNotSuccessful );
        // The manager is closed after the base close and reconnect, and the ID map is dropped, so
        // earlier IDs no longer resolve and numbering restarts at 1.
        btleManager.close();
        peripheralIds = null;
        if ( Tracing.isClassEnabled( 26 ) ) {
            Tracing.TRACE( 26, 1, "BTLESensor::closeAndReconnect () returns" );
        }
    }

    @Override
    protected int reconnectIntervalSeconds() {
        // The manager's timeout is used directly as the reconnect interval in seconds.
        return btleManager.getTimeout();
    }

    @Override
    public boolean external() { return true; }
}
