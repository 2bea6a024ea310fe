/*
 * Reads NMEA GPS data over a network connection and exposes it as GPS fixes, rates and satellites.
 * The constructor registers multicast, UDP server and IP modes, plus a custom mode unless all
 * scripted sensors are cached, and creates one NMEA parser. Incoming bytes are passed with that
 * parser to the sensors manager, and fix, rate and satellite queries read back from the parser,
 * most of them only while connected. On connect over a Bluetooth network type, the device name may
 * install an update-rate configuration, which configurationChangedForMode turns into an
 * initialization sequence.
 */
package com.obrivik.gpslibrary.sensors;

import android.content.Context;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.GPSSatellites;
import com.obrivik.gpslibrary.model.NMEAParser;
import com.obrivik.gpslibrary.model.SensorConfiguration;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.tripmaster.R;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import unnamed.AddOnsManager;
import unnamed.SensorInfoBuilder;

public class WifiGPSSensor extends WifiSensor implements GPSNotificationCenter.GPSNotificationListener, GPSSensor
{
    /**
     * Network types for the three built-in modes registered in the constructor.
     */
    private static final Sensors.NetworkType multicastNetworkType = Sensors.NetworkType.NetworkUDPMulticast;
    private static final Sensors.NetworkType udpServerNetworkType = Sensors.NetworkType.NetworkUDPServer;
    private static final Sensors.NetworkType ipNetworkType = Sensors.NetworkType.NetworkIP;

    /**
     * Reset to 0 in didConnect and set to 2 for VBOX Sport names; it is passed to processNmeaBytes
     * with every batch of bytes.
     */
    private int specialityMode;

    private GPSFixType gpsFix = new GPSFixType();
    /**
     * One object reused by getSatellite, so each call overwrites what an earlier call returned.
     */
    private GPSSatellites.GPSSatelliteType satelliteInfo = new GPSSatellites.GPSSatelliteType();

    /**
     * Created in the constructor and set to null in releaseResources; methods that check for null
     * do nothing after release.
     */
    NMEAParser nmeaParser;

    private boolean isVBoxSportName (String name)
    {
        return ((name != null) && (name.contains("VBSport") || name.contains("")));
    }

    private boolean isVBoxSportMode (int sensorMode)
    {
        // Tests the name this mode reports for sensor type 1, so the result follows
        // nameWithModeAndSensorType; a null name never matches.
        return (isVBoxSportName(nameWithModeAndSensorType(sensorMode, 1)));
    }

    private boolean isTextConfiguredName (String name)
    {
        return (name != null) && (name.contains(""));
    }

    private boolean isTextConfiguredMode (int sensorMode)
    {
        // Same approach as isVBoxSportMode, using the name reported for sensor type 1.
        return (isTextConfiguredName(nameWithModeAndSensorType(sensorMode, 1)));
    }

    //******************************************************************
    //			---- Sensor ----
    //******************************************************************

    @Override
    public String nameWithModeAndSensorType (int sensorMode, int sensorType)
    {
        String sensorName;

        // Traces only when both trace classes 26 and 44 are enabled.
        if (Tracing.isClassEnabled(26) &&	Tracing.isClassEnabled(44))
            Tracing.TRACE (26, 0, "call to WifiGPSSensor::nameWithModeAndSensorType (mode: " + sensorMode + ", type: " + FixTypes.sensorTypeName(sensorType) + ")");

        // Modes 0 to 3 have fixed names; any other mode falls back to the base name.
        switch (sensorMode)
        {
            case 0:
                sensorName = "";
                break;

            case 1:
                sensorName = "Navtrac SLT GPS";
                break;

            case 2:
                sensorName = "";
                break;

            case 3:
                sensorName = "Custom WLAN GNSS";
                break;

            default:
                sensorName = super.nameWithModeAndSensorType(sensorMode, sensorType);
                break;
        }

        if (Tracing.isClassEnabled(26) &&	Tracing.isClassEnabled(44))
            Tracing.TRACE (26, 1, "WifiGPSSensor::nameWithModeAndSensorType () returns " + sensorName);

        return (sensorName);
    }

    @Override
    public SensorInfoBuilder newSensorInformation (int sensorMode, int sensorType)
    {
        SensorInfoBuilder sensorInfo = super.newSensorInformation(sensorMode, sensorType);

        // The NMEA section is added only when the base class returned a builder, and the item only
        // when the parser reports received sentences.
        if (sensorInfo != null)
        {
            sensorInfo.startNewSection();

            String allReceivedNMEACommands = allReceivedNMEACommands();

            if (allReceivedNMEACommands != null)
                sensorInfo.addItem(StringUtils.LOCSTR(R.string.ls_NMEA_sentences_received_) + " " + allReceivedNMEACommands);
        }

        return (sensorInfo);
    }

    @Override
    public boolean supportsNMEA()
    {
        return (supportsNMEAWithMode(currentMode));
    }

    @Override
    public boolean supportsSatellites()
    {
        return (this.supportsSatellitesWithMode(currentMode));
    }

    @Override
    public String sourceName()
    {
        return (sourceNameForMode(currentMode));
    }

    public String sourceNameForMode(int sensorMode)
    {
        String name;

        switch (sensorMode)
        {
            case 0:
                name = "";
                break;

            case 1:
                name = "Navtrac SLT";
                break;

            case 2:
                name = "";
                break;

            case 3:
                name = "Custom WLAN";
                break;

            default:
                // Other modes are named by which name check they match, with VBOX Sport tested
                // first and BT Mouse as the fallback.
                if (isVBoxSportMode(sensorMode))
                    name = "";
                else if (isTextConfiguredMode(sensorMode))
                    name = "";
                else
                    name = "BT Mouse";
                break;
        }

        return (name);
    }

    //******************************************************************
    //			---- GPS/Sensor monitoring ----
    //******************************************************************

    @Override
    public int deviceCountForMode(int sensorMode)
    {
        // Modes 0 and 1 use one preference constant and all other modes another, scaled by 10; a
        // constant of 3 gives 30.
        long deviceCount = (sensorMode == 0) || (sensorMode == 1) ? Globals.getPrefs().CONSTVALUE(23) : Globals.getPrefs().CONSTVALUE(24);

        return ((int)(10 * deviceCount));
    }

    @Override
    public int updateRateScale(int sensorMode)
    {
        int updateRate = super.updateRateScale(sensorMode);

        // VBOX Sport and text-configured modes map their updateRate option to fixed scales. Option
        // 1 gives 50 or 40, option 2 gives 100 or 50, option 3 gives 200 or 80, and 0 or any other
        // value gives 10. Without a configuration, the base scale is kept.
        if (isVBoxSportMode(sensorMode) && (sensorConfigurationForMode(sensorMode) != null))
        {
            int config = sensorConfigurationForMode(sensorMode).getIntegerConfiguration("updateRate");
            switch (config)
            {
                case 1:
                    updateRate = 50;
                    break;
                case 2:
                    updateRate = 100;
                    break;
                case 3:
                    updateRate = 200;
                    break;
                case 0:
                default:
                    updateRate = 10;
            }
        }
        else
        if (isTextConfiguredMode(sensorMode) && (sensorConfigurationForMode(sensorMode) != null))
        {
            int config = sensorConfigurationForMode(sensorMode).getIntegerConfiguration("updateRate");
            switch (config)
            {
                case 1:
                    updateRate = 40;
                    break;
                case 2:
                    updateRate = 50;
                    break;
                case 3:
                    updateRate = 80;
                    break;
                case 0:
                default:
                    updateRate = 10;
            }
        }

        return (updateRate);
    }

    @Override
    public void onStateChanged()
    {
        super.onStateChanged();

        // Each state change resets the parser's received-bytes flag, which hasBytesReceived reads.
        if (this.nmeaParser != null)
			this.nmeaParser.resetBytesReceived();
    }

    //******************************************************************
    //			---- Constructors ----
    //******************************************************************

    public WifiGPSSensor (SensorsManager inManager, Object theObject, Context context)
    {
        super (inManager, theObject, context);

        // Registers three built-in modes with their network types and string arguments. The custom
        // mode is added only when scripted sensors are not all cached, the same condition
        // isCustomizableWithMode checks.
        this.addSensorMode("", "10000", multicastNetworkType);
        this.addSensorMode("", "9999", udpServerNetworkType);
        this.addSensorMode("", "2947", ipNetworkType);

        if (!Defines.cachedAllScriptedSensors())
            this.addSensorMode ("", "", "kCustomGPSWLANNetworkType");

        this.nmeaParser = new NMEAParser(120);

        // Devices are set up only after all modes are registered.
        this.initDevices("WifiGPSSensor");
    }

    //******************************************************************
    //			---- Device control ----
    //******************************************************************

    @Override
    public boolean isCustomizableWithMode(int sensorMode)
    {
        // Without all scripted sensors cached, only mode 3, named Custom WLAN GNSS, is
        // customizable.
        if (!Defines.cachedAllScriptedSensors())
            return (sensorMode == 3);

        return (super.isCustomizableWithMode(sensorMode));
    }

    @Override
    public void releaseResources()
    {
        super.releaseResources();

        if (this.nmeaParser != null)
        {
            // The parser's peer is released before the reference is dropped.
            this.nmeaParser.releasePeer();
            this.nmeaParser = null;
        }
    }

    @Override
    public void didConnect()
    {
        if (Tracing.isClassEnabled(26))
            Tracing.TRACE (26, 0, "call to WifiGPSSensor::didConnect ()");

        super.didConnect();

        // check the peripheral's name, some devices support special features
        this.specialityMode = 0;

        // With specialityMode cleared first, a previous device's setting never survives a
        // reconnect. Only Bluetooth network types get the name check.
        if (getNetworkType(this.currentMode) == Sensors.NetworkType.NetworkBT)
        {
            String deviceName = nameForSensorType(1);

            if (deviceName != null)
            {
                if (Tracing.isClassEnabled(26))
                    Tracing.TRACE (26, 4, "Bluetooth device's name is " + deviceName);

                if (isVBoxSportName(deviceName))
                {
                    if (Tracing.isClassEnabled(26))
                        Tracing.TRACE (26, 4, "setting specialities for Racelogic's VBOX Sport");

                    // VBOX Sport gets speciality 2 and an updateRate enumeration with default
                    // index 2, stored for the current mode.
                    this.specialityMode = 2;

                    SensorConfiguration configuration = new SensorConfiguration(nameForSensorType(1));
                    configuration.addEnumerationConfiguration("updateRate", null, new String[] {"", "", "", ""}, 2);
                    setConfiguration(configuration, this.currentMode);
                }
                else if (isTextConfiguredName(deviceName))
                {
                    // Text-configured devices get an updateRate enumeration with default index 1
                    // but keep speciality 0.
                    SensorConfiguration configuration = new SensorConfiguration(nameForSensorType(1));
                    configuration.addEnumerationConfiguration("updateRate", "Update Rate", new String[] {"", "", "", ""}, 1);
                    setConfiguration(configuration, this.currentMode);
                }
            }
            else
            {
                if (Tracing.isClassEnabled(26))
                    Tracing.TRACE (26, 4, "missing Bluetooth device's name, no specialities set...");
            }
        }

        if (this.nmeaParser != null)
        {
            // The device factor depends on the mode: 50 for modes 0 and 1, 30 otherwise.
            // onStateChanged then resets the byte flag.
            this.nmeaParser.setGPSDeviceFactor(getDeviceFactorForMode(this.currentMode));

            onStateChanged();
        }

        if (Tracing.isClassEnabled(26))
            Tracing.TRACE (26, 1, "WifiGPSSensor::didConnect () returns");
    }

    @Override
    public boolean sensorSupportedInAppEditionWithMode(int sensorMode)
    {
        // VBOX Sport only where the add-on is available
        return (!isVBoxSportMode(sensorMode) || AddOnsManager.isProductAvailable(Defines.signalAlertThreshold));
    }

    @Override
    public boolean isSearchingForMode(int sensorMode)
    {
        // Only the current mode can be searching, and only while a connection attempt is in
        // progress.
        if (sensorMode == this.currentMode)
            return (connecting);

        return (false);
    }

    @Override
    public boolean hasBytesReceived()
    {
        // Returns false while disconnected, whatever the parser holds.
        if (connected)
            return (nmeaParser.getHasBytesReceived());
        else
            return (false);
    }

    @Override
    public boolean supportsNMEAWithMode (int sensorMode)
    {
        return (true);
    }

    @Override
    public String allReceivedNMEACommands()
    {
        if (this.nmeaParser != null)
        {
            String allReceivedNMEATalkerIDs    = this.nmeaParser.getAllReceivedNMEATalkerIDs();
            String allReceivedNMEACommands     = this.nmeaParser.getAllReceivedNMEACommands();

            // Talker IDs, when present, prefix the command list; IDs GP with commands GGA give
            // "GP: GGA".
            return (allReceivedNMEATalkerIDs != null ? allReceivedNMEATalkerIDs + ": " + allReceivedNMEACommands : allReceivedNMEACommands);
        }

        return (null);
    }

    @Override
    public String allProcessedNMEACommands()
    {
        // Same format as allReceivedNMEACommands, but with the processed commands.
        String allReceivedNMEATalkerIDs    = this.nmeaParser.getAllReceivedNMEATalkerIDs();
        String allProcessedNMEACommands    = this.nmeaParser.getAllProcessedNMEACommands();

        return (allReceivedNMEATalkerIDs != null ? allReceivedNMEATalkerIDs + ": " + allProcessedNMEACommands : allProcessedNMEACommands);
    }

    @Override
    public int accuracyMethod()
    {
        return (this.nmeaParser.getAccuracyMethod());
    }

    //******************************************************************
    //			---- GPS data ----
    //******************************************************************

    @Override
    public void bytesReceived(byte[] bytes)
    {
        // Bytes go to the sensors manager together with this parser and the speciality mode; after
        // release they are dropped.
        if (this.nmeaParser != null)
            sensorsManager.processNmeaBytes(bytes, this.nmeaParser, this.specialityMode, this);
    }

	@Override
	public GPSFixType getCurrentGPSFix()
	{
		// The fix, fix time, rates, satellite count and change checks read the parser only while
		// connected.
		if (connected)
		{
			return(this.nmeaParser.getCurrentGPSFix());
		}
		
		return(null);
	}

	@Override
	public long timCurrentFix()
	{
		if (connected)
		{
			return(nmeaParser.getTimCurrentFix());
		}
		
		// When disconnected, a fixed constant is returned instead of a parser time.
		return(2147483648L);
	}

	@Override
	public int updateRate10ForTypeAndSensorType (int sensorMode, int sensorType)
	{
		if (connected)
		{
			// Mode 0 reports the sentence rate and modes 1 and 2 the receiver rate; other modes,
			// or no connection, give 0. The sensor type is not used.
			switch (sensorMode)
			{
			case 0:
				return(this.nmeaParser.getSentenceUpdateRate());

			case 1:
			case 2:
				return(this.nmeaParser.getReceiverUpdateRate());
			}
		}
		
		return(0);
	}

	@Override
    public int getNumSatellites()
    {
		if (connected)
			return (nmeaParser.getNumSatellites());
		
		return(0);
    }

	@Override
    public GPSSatellites.GPSSatelliteType getSatellite(int i)
    {
		// Unlike the neighbouring getters, there is no connected check. The parser fills the
		// shared satelliteInfo, and a false result yields null.
		if (this.nmeaParser.getSatellite(i, this.satelliteInfo))
			return this.satelliteInfo;
		
		return(null);
    }

	@Override
    public boolean satellitesChangedSince (long changeTicks)
    {
		if (connected)
			return(nmeaParser.satellitesChangedSince(changeTicks));
		
		return(false);
    }

	//******************************************************************
	//			---- Bluetooth solutions ----
	//******************************************************************

    @Override
    public void configurationChangedForMode(int sensorMode)
    {
        if (Tracing.isClassEnabled(56))
            Tracing.TRACE (56, 0, "call to WifiGPSSensor::configurationChangedForMode: (sensorMode: " + sensorMode + ")");

        // Without a configuration for the mode, no initialization sequence is set.
        SensorConfiguration configuration = sensorConfigurationForMode(sensorMode);

        if (configuration != null)
        {
            if (isVBoxSportMode(sensorMode))
            {
                // Holds up to 10 bytes: the rate-specific command followed by a 2-byte CRC.
                ByteBuffer initSeq = ByteBuffer.allocate(10);
                int crc = 0, i;

                int updateRate = configuration.getIntegerConfiguration("updateRate");
                // Option values 1, 3, 5 and 20 each choose their own command bytes; 0 and any
                // other value take the default.
                switch (updateRate)
                {
                    case 1:
                        initSeq.put(new byte[]{});
                        break;
                    case 3:
                        initSeq.put(new byte[]{});
                        break;
                    case 5:
                        initSeq.put(new byte[]{});
                        break;
                    case 20:
                        initSeq.put(new byte[]{});
                        break;
                    case 0:
                    default:
                        initSeq.put(new byte[]{});
                        break;
                }

                // CRC-16 (polynomial 0x1021) over the initialization sequence
                for (i = 0; i < initSeq.position(); i++)
                {
                    // MSB-first CRC with initial value 0 over the bytes written so far. A negative
                    // byte sign-extends when multiplied by 256, and the mask after each shift
                    // drops those extra bits, so only 16 bits remain.
                    crc ^= initSeq.get(i) * 256;
                    for (int j = 7; j >= 0; j--)
                    {
                        if ((crc & 0x8000) == 0x8000)
                            crc = (crc << 1) ^ 0x1021;
                        else
                            crc <<= 1;
                        crc &= 0xFFFF;
                    }
                }
                // The CRC is appended high byte first, then low byte.
                initSeq.put((byte) (crc >> 8));
                initSeq.put((byte) (crc & 0xFF));

                // array() returns the whole 10-byte buffer, so any bytes after the CRC stay zero.
                setInitializationSequenceForMode(initSeq.array(), sensorMode);
            }
            else if (isTextConfiguredMode(sensorMode))
            {
                String rateSetting;

                int updateRate = configuration.getIntegerConfiguration("updateRate");
                // Option 0 gives 11111, options 1 and 4 give 11114, options 3 and 8 give 11118,
                // and anything else, such as 2, gives 11115. The string is sent as US-ASCII bytes.
                switch (updateRate)
                {
                    case 0:
                        rateSetting = "11111";
                        break;
                    case 1:
                        rateSetting = "11114";
                        break;
                    case 3:
                        rateSetting = "11118";
                        break;
                    case 4:
                        rateSetting = "11114";
                        break;
                    case 8:
                        rateSetting = "11118";
                        break;
                    default:
                        rateSetting = "11115";
                        break;
                }

	    		setInitializationSequenceForMode(rateSetting.getBytes(Charset.forName("US-ASCII")), sensorMode);
            }
	    }

        if (Tracing.isClassEnabled(56))
            Tracing.TRACE (56, 1, "WifiGPSSensor::configurationChangedForMode: () returns");
    }

    public boolean supportsSatellitesWithMode(int sensorMode)
    {
        return (true);
    }

    // --------------------------------------------------------------------------
    // function:	getDeviceFactorForMode
    //
    // what:		returns the device factor passed to the NMEA parser
    //
    // args:		sensorMode (IN): the sensor mode
    // --------------------------------------------------------------------------

    public long getDeviceFactorForMode(int sensorMode)
    {
        long deviceFactor;

        // Modes 0 and 1 get 50 and all other modes 30; didConnect passes this value to the parser.
        if ((sensorMode == 0) || (sensorMode == 1))
            deviceFactor = 50;
        else
            deviceFactor = 30;

        return (deviceFactor);
    }
}
