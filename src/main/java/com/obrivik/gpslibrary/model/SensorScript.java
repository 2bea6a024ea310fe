/*
 * Binds a Sensor to a native script peer. The lua methods push connection events, received bytes,
 * characteristic changes, RSSI readings and configuration updates into the script, or query its
 * capabilities. Methods that yield several items take a listener whose callbacks receive the items
 * instead of returning a collection. The Sensor given to the constructor becomes the peer's
 * callback object.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.primitives.out_boolean;
import com.obrivik.gpslibrary.primitives.out_double;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.sensors.Sensor;

public class SensorScript extends Script {

	/**
	 * Static so it can run inside the super call. scriptCallback is typed Object, so the compiler
	 * does not check what is passed.
	 */
	protected static native long createPeer(String path, Object scriptCallback);
	
	public SensorScript(String filepath, Sensor _sensor) {
		super(createPeer(filepath, _sensor), true);
	}
	
	public interface OnLocalizedDescriptionListener {
		void localization(String localization);
	}
	
	public native void luaBTLEOnConnect(int bluetoothMode);
	public native void luaBytesRead(byte[] data);
	public native void luaCharacteristicValueChanged(String characteristic, byte[] value, int dataType);
	public native boolean luaIsCustomizable();
	public native boolean luaIsGPSOnly();
	public native boolean luaIsOBDOnly();
	public native int luaNormUpdateRate10();
	public native void luaOnConfigurationsChanged();
	public native void luaOnConnect();
	public native int luaOnDefaultTirePosition(String defaultTirePosition);
	public native void luaOnDisconnect();
	public native void luaOnHeartbeat();
	/**
	 * The result comes back through OnLocalizedDescriptionListener rather than as a return value.
	 */
	public native void luaOnLocalizedDescription(int index, OnLocalizedDescriptionListener onLocalizedDescriptionBlock);
	public native void luaRSSIRead(short rssi, int timestamp);
	/**
	 * The three booleans are inputs, and the five out holders carry results back. Callers create
	 * the holders first and read them afterwards.
	 */
	public native void luaReadConfiguration(boolean telit, boolean littleEndian, boolean supportsSysex, out_boolean supportsSetAxisCount, out_int axisCount,
			out_double mainLoopTime, out_int rawBufferUint8, out_double rawSamplingRate10);
	public native boolean luaSensorInit();
	public native void luaUpdateConfiguration(String key, String value, String address); 
	public native boolean luaWriteBytes(byte[] data);
	
	
	public native void luaIterateConfigurationDefinition(IterateConfigurationDefinitionListener iterator);
	public interface IterateConfigurationDefinitionListener {
		/**
		 * One call per definition, carrying name, type, fraction digits, enum values, title, hint
		 * and default value together.
		 */
		void iterateConfigurationDefinition(String name, String type, short numFractionDigits, String[] enumValues, String title, String hint, String defaultValue);
	}

	/**
	 * Reports types through iterateSensorType and also returns an int.
	 */
	public native int luaInitializeSupportedTypes(InitializeSupportedTypesListener iterator);
	public interface InitializeSupportedTypesListener {
		void iterateSensorType(int sensorType);
	}
	
	public native void luaIterateWifiConfigurations(IterateWifiConfigurationsListener iterator);
	public interface IterateWifiConfigurationsListener {
		/**
		 * The network kind arrives as a Sensors.NetworkType value; hostname and port both arrive
		 * as strings.
		 */
		void iterateWifiConfiguration(Sensors.NetworkType networkType, String hostname, String port);
	}

	public native void luaIterateBTLEConfigurations(InterateBTLEConfigurationsListener iterator);
	/**
	 * Has two callbacks: peripheral gets a name pattern with its enabled flag, and
	 * iterateCharacteristic gets a service and characteristic UUID pair with streamed and optional
	 * flags.
	 */
	public interface InterateBTLEConfigurationsListener {
		void peripheral(String nameRegEx, boolean isEnabled);
		void iterateCharacteristic(String serviceUuid, String characteristicUuid, boolean isStreamed, boolean isOptional);
	}

	public native void luaGetNamePrefix(GetNamePrefixListener iterator);
	public interface GetNamePrefixListener {
		void namePrefix(String namePrefix);
	}
	
	public native boolean hasLuaOnLocalizedDescription();

}
