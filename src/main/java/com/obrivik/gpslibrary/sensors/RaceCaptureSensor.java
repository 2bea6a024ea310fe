/*
 * Turns a newline-delimited JSON stream from a networked data logger into GPS fixes and engine
 * (OBD) readings for the sensors manager. Bytes arrive through byteReceived, which builds lines.
 * parseCurrentLine stores any "meta" channel list and decodes each "s" data record against it,
 * passing every present channel to parseChannelValue, which writes into the shared currentFix,
 * obdStatus and channelsReceived. Data records are decoded only once a meta list is held, so one
 * is requested when it is missing, and it is dropped again on disconnect. Finished fixes are
 * queued at the time taken from the Utc channel, and notifications are posted. A background thread
 * waits for a UDP beacon on port 7223 to learn the logger's address and trigger a reconnect.
 */
package com.obrivik.gpslibrary.sensors;

import android.content.Context;
import android.util.Log;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.ChannelManager;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.Fixes;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.GPSSatellites;
import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.model.OBDParserStatusType;
import com.obrivik.gpslibrary.model.OBDTypes;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.model.TimeAdjuster;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.UUID128;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AddOnsManager;
import unnamed.GeoFileUtils;
import unnamed.GpsTestConstants;
import unnamed.MainThreadUtils;
import unnamed.SensorInfoBuilder;

public class RaceCaptureSensor 
extends WifiSensor 
implements GPSSensor, OBDSensor {

	/**
	 * Network type of the single sensor mode registered in the constructor.
	 */
	private static final Sensors.NetworkType networkType =  Sensors.NetworkType.NetworkIP;
	
	/**
	 * Copy of currentFix from before the latest data record. It is used to spot repeated records,
	 * to compute heading and to calibrate the acceleration sensor.
	 */
	private GPSFixType 					previousFix;
	private GPSFixType 					currentFix;
	private DatagramSocket 				beaconSocket;
	/**
	 * Address and port from the last beacon. They are written on the listener thread and read
	 * later by the main-thread task it posts.
	 */
	private String						deviceAddress;
	private int							devicePort;
	private Thread 						listenerThread;
	/**
	 * Created lazily in byteReceived. It holds the characters of the current line, with CR and LF
	 * left out.
	 */
	private StringBuffer				lineBuffer;
	/**
	 * Channel descriptions indexed by channel number. Each entry is read for "nm", and for "prec"
	 * and "ut" when tracing. It is null until a meta line arrives and again after a disconnect.
	 */
	private JSONArray 					metaFields;
	/**
	 * Tick time of the latest record, derived from the Utc channel. 2147483648L marks "no time
	 * yet", as checked by timCurrentFix and hasBytesReceived.
	 */
	private long						fixTicks;
	private OBDParserStatusType 		obdStatus;
	private TimeAdjuster				timeAdjuster;
	/**
	 * Holds Short channel ids. Lookups must box a short, as the code does with (short) casts,
	 * because an int would box to Integer and never match.
	 */
	private Set							channelsReceived;
	/**
	 * Time of the last getMeta request, used to throttle requests. The sentinel means none has
	 * been sent yet.
	 */
	private long						lastMetaRequestTicks = 2147483648L;
	private long						lastSeenTicks = 2147483648L;
	
	/**
	 * Static, so it is shared by every instance. It is set true by the first Altitude, GPSQual or
	 * GPSDOP value and is never reset here. Once set, GPSSats no longer estimates accuracy from
	 * the satellite count, and accuracyMethod and supportsNMEA change their answers.
	 */
	private static boolean 				nmeaSupported = false;

	/**
	 * Reuses the set when one exists. It is called from the constructor and from every didConnect,
	 * so the zero-skipping in parseChannelValue and the PID list reflect the current connection
	 * only.
	 */
	private void resetChannelSet() {
		if (null == channelsReceived)
			channelsReceived = new HashSet(16);
		else
			channelsReceived.clear();
	}
	
	
	public RaceCaptureSensor(SensorsManager sensorsManager, Object context, Context serviceContext) {
		super(sensorsManager, context, serviceContext);
		
		previousFix = new GPSFixType ();
		currentFix = new GPSFixType ();
		obdStatus = new OBDParserStatusType ();
		fixTicks = 2147483648L;
		timeAdjuster = new TimeAdjuster();
		resetChannelSet();
		addSensorMode("192.168.4.1", "7223", networkType);
		initDevices("RaceCaptureSensor");
		startBeaconListener(7223);
		
		this.configurationChangedForMode(0);
	}
	

	/**
	 * Stops the beacon socket and thread, then releases the native peers. Each field is nulled
	 * after release, so finalize will not release it a second time.
	 */
	@Override
	public void releaseResources () {
		super.releaseResources();
		stopSockets ();

		{
			if (timeAdjuster != null) {
				timeAdjuster.releasePeer ();
				timeAdjuster = null;
			}
		}
		{
			if (obdStatus != null) {
				obdStatus.releasePeer ();
				obdStatus = null;
			}
		}
	}
	

	
//================ Overrides go here 	
	
	@Override
	public String nameWithModeAndSensorType (int mode, int deviceType) {
		
		// Mode 0 is labelled WiFi and any other mode BT. Device types 1, 0, 2 and 3 get a GPS
		// suffix, no suffix, an acceleration suffix and an engine suffix; other types go to the
		// superclass. For example, mode 0 with type 1 gives the base name followed by " WiFi GPS".
		// Types 1, 2 and 3 are the codes used with queueFixForSensorWithTypeAtTime and
		// rawUpdatedForSensorType below.
		String baseName = "ASL RC/RCP";
		baseName += ((mode == 0) ? " WiFi" : " BT"); 
		switch (deviceType) {
		case 1:
			return baseName+" GPS";
		case 0:
			return baseName;
		case 2:
			return baseName + " " + StringUtils.LOCSTR(R.string.ls_Acceleration);  
		case 3:
			return baseName + " " + StringUtils.LOCSTR(R.string.ls_Engine);
		default:
			return super.nameWithModeAndSensorType(mode, deviceType);
		}
	}
	

	
	/**
	 * Extends the superclass information only when the superclass returned a builder. It adds an
	 * OBD section (standard, bus type, and the ECU address derived from the bus type's default)
	 * and a section listing received channels.
	 */
	@Override
	public SensorInfoBuilder newSensorInformation (int mode, int deviceType) {
		String			addlInfo;
		SensorInfoBuilder 		ret = super.newSensorInformation(mode, deviceType);
		
		if (ret != null)
		{
			ret.startNewSection ();
			addlInfo = OBDTypes.ShortOBDSupportedDescription (obdSupported ());
			if (addlInfo != null)
				ret.addItem (String.format(Locale.getDefault (), StringUtils.getFormattedResource (R.string.ls_OBD_standard___s), addlInfo));
			addlInfo = OBDTypes.LongBusTypeDescription (busType ());
			if (addlInfo != null)
				ret.addItem (String.format(Locale.getDefault (), StringUtils.getFormattedResource(R.string.ls_bus_type___s), addlInfo));
			ret.addItem (String.format(Locale.getDefault (), StringUtils.getFormattedResource(R.string.ls_ECU_s__addressed___s), OBDTypes.ecuAddressStr (OBDTypes.defaultECUAddress (busType ()), busType ())));
			ret.startNewSection ();
			addlInfo = this.pidsAvailableString ();
			if (addlInfo != null && addlInfo.length () > 0) {
				// pidsAvailableString separates names with a comma and a newline, so the newlines
				// are replaced to keep the list on one item.
				ret.addItem (String.format(Locale.getDefault (), StringUtils.getFormattedResource(R.string.ls_PIDs_received____), addlInfo.replace ("\n", " ")));
			}
		}
		return (ret);
	}


	
	/**
	 * While Globals is initialized, the count is the preference value CONSTVALUE(27) times ten,
	 * truncated to int. Otherwise the superclass decides.
	 */
	@Override
	public int deviceCountForMode (int mode)
	{
		if (Globals.globalsInitialized())
			return (int)(Globals.getPrefs().CONSTVALUE(27) * 10L);
		else
			return super.deviceCountForMode(mode);
	}
	
	
	
	/**
	 * Synchronized so it cannot interleave with the listener thread's check-and-bind block.
	 * Closing the socket is what ends a receive that is blocked, because DatagramSocket.receive
	 * then throws.
	 */
	private synchronized void stopSockets () {
        if (beaconSocket != null) {
            beaconSocket.close();
            beaconSocket = null;
        }
		
        if (listenerThread != null) {
        	listenerThread.interrupt();
        	listenerThread = null;
        }
	}
	
	
    /**
     * Starts a thread only when none is running. It always returns true.
     */
    private boolean startBeaconListener(final int port) {
    	if (listenerThread == null) {
    		
	            listenerThread = new Thread(new Runnable() {
	                @Override
	                public void run() {
	                    try {
	                    	 
	                        // If stopSockets ran, or another thread was registered, before this
	                        // thread took the lock, listenerThread no longer refers to this
	                        // thread, and the thread exits without binding a socket.
	                        synchronized (RaceCaptureSensor.this) {
	                        	if (listenerThread != Thread.currentThread())
	                        		return;
	                        	beaconSocket = new DatagramSocket(port);
	                        }
	                        beaconSocket.setBroadcast(true);
	                        
				    		if (Tracing.isClassEnabled(26))
								Tracing.TRACE(26, 4, "in heartbeat event handler...");
	                        
	                        // A single receive into a 2048-byte buffer. Bytes of a longer datagram
	                        // beyond the buffer are discarded by DatagramSocket.
	                        byte[] message = new byte[2048];
	                        DatagramPacket packet = new DatagramPacket(message, message.length);
	                        beaconSocket.receive(packet);

				    		if (Tracing.isClassEnabled(26))
								Tracing.TRACE(26, 4, "received RCP beacon packet: "+StringUtils.bytesToHex(packet.getData(), true));
				    		
				    		//parse the detected rcp beacon
	                        try {
	                        	JSONObject beaconDescription = new JSONObject((new String(packet.getData())).trim()).getJSONObject("beacon");
	                        	Integer port = beaconDescription.getInt("port");
	                        	JSONArray ips = beaconDescription.getJSONArray("ip");
	                        	// Only the first IP in the array is used, and an empty array
	                        	// leaves the stored address unchanged.
	                        	if (ips.length() > 0) {
	                        		devicePort = port;
	                        		deviceAddress = ips.getString(0);

	    				    		if (Tracing.isClassEnabled(26))
	    								Tracing.TRACE(26, 4, "RCP device available on "+deviceAddress+":"+devicePort);
	    				    		
	    							// The address change and reconnect run on the main thread.
	    							// They read the deviceAddress and devicePort fields when the
	    							// task executes, not when it is posted.
	    							MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {
	    								
	    								@Override
	    								public void execute() {

	    									//on main thread
	    						    		if (Tracing.isClassEnabled(26))
	    										Tracing.TRACE(26, 4, "updating RCP hostname and IP");
	    						    		
	    									// Always updates mode 0, whatever mode is current.
	    									setModeAddress(0, deviceAddress, String.valueOf(devicePort));
	    									if (!RaceCaptureSensor.this.connected()) {

	    							    		if (Tracing.isClassEnabled(26))
	    											Tracing.TRACE(26, 4, "immediately firing a reconnect with mode RCP...");
	    							    		
	    										// reconnectTimer may be null. Firing it skips the
	    										// wait for the next scheduled reconnect attempt.
	    										if (reconnectTimer != null)
	    											reconnectTimer.fire();
	    									}
	    								}
	    							});
	                        	}
	                        	else {
	                        		if (Tracing.isClassEnabled(26))
	    							Tracing.TRACEE(26, 4, "invalid beacon received - no ip address included");
	                        	}
	                        }
	                        catch (JSONException ex)
	                        {
	                        	
	                    		if (Tracing.isClassEnabled(26))
	                    		Tracing.TRACEE(26, 4, "invalid beacon received");
	                        }
	                        
	                    } catch (IOException e) {
                    		if (Tracing.isClassEnabled(26))
                    		Tracing.TRACEE(26, 4, "binding socket to listen for RCP UDP broadcast failed...");
	                    	e.printStackTrace();
	                    	
	                    }
	                    finally {
	                    	// Runs after one packet or after a failure. The socket is closed, and
	                    	// stopSockets clears listenerThread, so each start handles a single
	                    	// beacon and a later startBeaconListener call can start a new thread.
	                    	if (beaconSocket != null)  {
	                    		beaconSocket.close();
	                    		beaconSocket = null;
	                    	}
	                    	stopSockets ();
	                    }
	                }
	            });
	            
	            listenerThread.start();

	    		if (Tracing.isClassEnabled(26))
				Tracing.TRACE(26, 4, "created UDP heartbeat socket listening on port #"+port+" for RCP: "+(new Boolean (true).toString()));

    	}
		return (true);
    }


    	
	@Override
	public void didConnect() {

		//called when the current device has been connected
		
    	if (Tracing.isClassEnabled(26))
		Tracing.TRACE(26, 0, "call to RaceCaptureSensor::didConnect ()");
		
			super.didConnect();
			
			// Clearing the set restarts the zero-value skipping in parseChannelValue for the new
			// connection.
			resetChannelSet ();
			
			// For BT mode, the initialization sequence is rebuilt for the current mode on every
			// connect.
			if (this.getNetworkType (this.currentMode) == Sensors.NetworkType.NetworkBT)
				this.configurationChangedForMode(currentMode);
			
	    	if (Tracing.isClassEnabled(26))
			Tracing.TRACE(26, 1, "RaceCaptureSensor::didConnect () returns");
	        
	}


	
    @Override
    public boolean sensorSupportedInAppEditionWithMode(int idxMode) {
		// Availability depends only on the add-on product named by Defines.signalAlertThreshold;
		// the mode is ignored.
		return (AddOnsManager.isProductAvailable (Defines.signalAlertThreshold));
    }
	
	
	@Override
	public void didDisconnect() {
		
    	if (Tracing.isClassEnabled(26))
		Tracing.TRACE(26, 0, "call to RaceCaptureSensor::didDisconnect ()");

		super.didDisconnect();

		// After a reconnect, data records are ignored until a new meta list arrives, and their
		// arrival triggers a getMeta request.
		metaFields = null;
		
    	if (Tracing.isClassEnabled(26))
		Tracing.TRACE(26, 1, "RaceCaptureSensor::didDisconnect () returns");

	}	
	
	
	@Override
	public void finalize () {
		
		// Releases the same peers as releaseResources. The null checks avoid a second release when
		// releaseResources already ran.
		if (obdStatus != null) {
			obdStatus.releasePeer ();
			obdStatus = null;
		}
		
		if (timeAdjuster != null) {
			timeAdjuster.releasePeer ();
			timeAdjuster = null;
		}
		super.finalize();
	}

	
	
	private void requestMeta () {

		// The reply arrives as its own line carrying a "meta" array, which parseCurrentLine
		// stores.
		sendChars("{\"getMeta\":1}\r\n");
		
	}
	
	// returns flags telling which kind of fix the channel value contributed to
	private int parseChannelValue (int channel, Number value) {

		// Distinct bits, so parseCurrentLine can OR the results of all channels. They match the
		// constants in parseCurrentLine.
		final int RETV_TIME = 1;
		final int RETV_OBDFIX = 2;
		final int RETV_LOCFIX = 4;
		final int RETV_GSENSOR = 8;
		
		int			retv = 0;
		String		name;
		boolean		consumed = false;
		
		// Any JSONException, including a channel index beyond metaFields, is printed, and the retv
		// reached so far is returned (0 if the lookup itself failed).
		try {
			
			JSONObject fieldMeta = metaFields.getJSONObject(channel);
			name = fieldMeta.getString("nm");
			// Names are compared exactly and case-sensitively. An unknown name returns 0 and its
			// value is ignored.
			if (name.equals ("Utc")) {
				
				//use utc as our time source
				long 	palmTime, recTicks; 
				short 	hundreds;

				// The value is in milliseconds. For example, 1234567 leaves 567 after % 1000,
				// which gives 56 hundredths. Only this branch updates fixTicks, so a record
				// without Utc keeps the previous time.
				retv = RETV_TIME;
				recTicks = value.longValue();
				palmTime = Timer.palmSecondsFromMillis (recTicks);
				hundreds = (short)((recTicks % 1000) / 10);
				fixTicks = timeAdjuster.adjustedCurrentTicks (palmTime, hundreds);
				currentFix.recSeconds = palmTime;
				currentFix.recHundredsSeconds = hundreds;
				consumed = true;
			
			} else if (name.equals ("Latitude")) {
				
				retv = RETV_LOCFIX;
				currentFix.pos.latitude = value.doubleValue();
				consumed = true;
				
			} else if (name.equals ("Longitude")) {
				
				retv = RETV_LOCFIX;
				currentFix.pos.longitude = value.doubleValue();
				consumed = true;
				
			} else if (name.equals ("Altitude")) {
				
				retv = RETV_LOCFIX;
				nmeaSupported = true;
				// Passed through Units.FtToHeight. Any Altitude channel also switches on
				// nmeaSupported.
				currentFix.height10 = Units.FtToHeight (value.doubleValue());
				consumed = true;
				
			} else if (name.equals ("Speed")) {

				retv = RETV_LOCFIX;
				// Scaled by ten and rounded before conversion. For example, 60.25 becomes 602.5,
				// which rounds to 603.
				currentFix.gpsSpeed10 = Units.speedFromMPHSpeed ((int)Math.round(value.doubleValue() * 10));
				consumed = true;
				
			} else if (name.equals ("GPSSats")) {

				retv = RETV_LOCFIX;
				// shortValue drops any fractional part.
				currentFix.satellites = value.shortValue();
				// Without quality channels, accuracy is estimated from the count. For example, 9
				// satellites fails the >10 and >9 tests and passes >8, giving accuracy10 100 and
				// positioning 2. Two or fewer satellites give accuracy10 5000 and positioning 1,
				// and height10 is zeroed.
				if (!nmeaSupported) {
				
					// no quality data from the device, estimate the accuracy from the satellite count
					if (currentFix.satellites > 10) {
						currentFix.HDOP100 = 0;
						currentFix.differential = 0;
						currentFix.accuracy10 = 25;
						currentFix.positioning = 2;
					}
		            else if (currentFix.satellites > 9) {
						currentFix.HDOP100 = 0;
						currentFix.differential = 0;
						currentFix.accuracy10 = 35;
						currentFix.positioning = 2;
		            }
		            else if (currentFix.satellites > 8) {
		            	currentFix.HDOP100 = 0;
						currentFix.differential = 0;
						currentFix.accuracy10 = 100;
						currentFix.positioning = 2;
		            }
		            else if (currentFix.satellites > 7) {
		            	currentFix.HDOP100 = 0;
						currentFix.differential = 0;
						currentFix.accuracy10 = 200;
						currentFix.positioning = 2;
		            }
		            else if (currentFix.satellites > 6) {
		            	currentFix.HDOP100 = 0;
						currentFix.differential = 0;
						currentFix.accuracy10 = 300;
						currentFix.positioning = 2;
		            }
		            else if (currentFix.satellites > 5) {
		            	currentFix.HDOP100 = 0;
						currentFix.differential = 0;
						currentFix.accuracy10 = 500;
						currentFix.positioning = 2;
		            }
		            else if (currentFix.satellites > 4) {
		            	currentFix.HDOP100 = 0;
						currentFix.differential = 0;
						currentFix.accuracy10 = 900;
						currentFix.positioning = 2;
		            }
		            else if (currentFix.satellites > 3) {
		            	currentFix.HDOP100 = 0;
						currentFix.differential = 0;
						currentFix.accuracy10 = 1400;
						currentFix.positioning = 2;
		            }
		            else if (currentFix.satellites > 2) {
		            	currentFix.HDOP100 = 0;
						currentFix.differential = 0;
						currentFix.accuracy10 = 2000;
						currentFix.positioning = 2;
		            }
		            else {
		            	currentFix.HDOP100 = 0;
						currentFix.differential = 0;
						currentFix.accuracy10 = 5000;
						currentFix.positioning = 1;
						currentFix.height10 = 0;
		            }
					
				} else {
					
					// With quality data, only positioning is derived here. HDOP and accuracy are
					// left to the GPSDOP channel.
					if (currentFix.satellites > 2)
						currentFix.positioning = 2;
					else
						currentFix.positioning = 1;
				}
				currentFix.interpolated = false;
				consumed = true;
				
			} else if (name.equals ("GPSQual")) {

				retv = RETV_LOCFIX;
				nmeaSupported = true;
				// Maps quality code 0 to 3, code 1 to 1, codes 2 through 5 to 2, and anything else
				// to 0. GPSDOP tests differential == 2, so the channel order within a record
				// matters.
				switch (value.intValue()) {
				
				case 0:
					currentFix.differential = 3;
					break;
				case 1:
					currentFix.differential = 1;
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					currentFix.differential = 2;
					break;
				default:
					currentFix.differential = 0;
				}
				consumed = true;
				
			} else if (name.equals ("GPSDOP")) {

				retv = RETV_LOCFIX;
				nmeaSupported = true;
				double 	tmp;
				
				// Example: a DOP of 1.0 gives 1.0 / sqrt(5) = 0.4472, and HDOP100 becomes
				// 45. The floor of 0.1 keeps zero or negative input from yielding 0.
				tmp = value.doubleValue ();
				tmp = Math.max (tmp, 0.1);
				
				tmp /= Math.sqrt(5.0);
				currentFix.HDOP100 = (int)Math.round(tmp * 100);
				// Uses differential as last set. If GPSQual comes after GPSDOP in channel order,
				// that value is from the previous record.
				currentFix.accuracy10 = Fixes.calcHorizontalAccuracy10FromHDOP100(30, currentFix.HDOP100, currentFix.differential == 2);
				consumed = true;
				
			} else if (name.equals ("Battery")) {
				
				retv = RETV_OBDFIX;
				// Battery is stored even when zero, unlike the channels below.
				obdStatus.updateChannel (14, value.doubleValue());
				channelsReceived.add ((short)14);
				consumed = true;
				
			} else if (name.equals ("MAF")) {

				// 0x15 is 21, the id added below. Zero readings are ignored until a value for this
				// channel has been stored on this connection; after that, zeros are stored. The
				// OBD flag is returned either way. TPS, MAP, FuelLevel and the temperatures follow
				// the same pattern with ids 25, 20, 13, 16, 17 and 18.
				if (!channelsReceived.contains ((short)0x15) && 0 == value.intValue()) {
					retv = RETV_OBDFIX;
				} else {
					retv = RETV_OBDFIX;
					obdStatus.updateChannel (21, value.doubleValue());
					channelsReceived.add ((short)21);
					consumed = true;
				}
			
			} else if (name.equals ("RPM")) {
				
				retv = RETV_OBDFIX;
				// intValue truncates fractional RPM. There is no zero skipping.
				obdStatus.updateChannel(24, value.intValue ());
				channelsReceived.add ((short)24);
				consumed = true;
				
			} else if (name.equals ("WheelSpeed")) {
				
				retv = RETV_OBDFIX;
				// Uses the same ×10 scaling and rounding as Speed, then divides the converted
				// result by ten. For example, 60.25 passes 603 to the conversion.
				double kmh = (double)Units.speedFromMPHSpeed ((int)Math.round(value.doubleValue() * 10));
				kmh /= 10.0;
				obdStatus.updateChannel (26, kmh);
				channelsReceived.add ((short)26);
				consumed = true;
				
			} else if (name.equals ("TPS")) {
				
				if (!channelsReceived.contains ((short)0x19) && 0 == value.intValue()) {
					retv = RETV_OBDFIX;
				} else {
					retv = RETV_OBDFIX;
					obdStatus.updateChannel (25, value.doubleValue());
					channelsReceived.add ((short)25);
					consumed = true;
				}
				
			} else if (name.equals ("MAP")) {
				
				if (!channelsReceived.contains ((short)0x14) && 0 == value.intValue()) {
					retv = RETV_OBDFIX;
				} else {
					retv = RETV_OBDFIX;
					obdStatus.updateChannel (20, value.doubleValue());
					channelsReceived.add ((short)20);
					consumed = true;
				}			
				
			} else if (name.equals ("FuelLevel")) {
				
				if (!channelsReceived.contains ((short)0xD) && 0 == value.intValue()) {
					retv = RETV_OBDFIX;
				} else {
					retv = RETV_OBDFIX;
					obdStatus.updateChannel (13, value.doubleValue());
					channelsReceived.add ((short)13);
					consumed = true;
				}			
				
			} else if (name.equals ("EngineTemp")) {
				
				if (!channelsReceived.contains ((short)0x10) && 0 == value.intValue()) {
					retv = RETV_OBDFIX;
				} else {
					retv = RETV_OBDFIX;
					// intValue drops the fraction before the ×10, so 180.7 becomes 1800 before
					// conversion. The result is divided by ten again.
					double celsius = Units.temperatureFromF ((short)(value.intValue()*10)) / 10.0;
					obdStatus.updateChannel (16, celsius);
					channelsReceived.add ((short)16);
					consumed = true;
				}			
				
			} else if (name.equals ("OilTemp")) {
				
				if (!channelsReceived.contains ((short)0x11) && 0 == value.intValue()) {
					retv = RETV_OBDFIX;
				} else {
					retv = RETV_OBDFIX;
					double celsius = Units.temperatureFromF ((short)(value.intValue()*10)) / 10.0;
					obdStatus.updateChannel (17, celsius);
					channelsReceived.add ((short)17);
					consumed = true;
				}			
				
			} else if (name.equals ("IAT")) {
				
				if (!channelsReceived.contains ((short)0x12) && 0 == value.intValue()) {
					retv = RETV_OBDFIX;
				} else {
					retv = RETV_OBDFIX;
					double celsius = Units.temperatureFromF ((short)(value.intValue()*10)) / 10.0;
					obdStatus.updateChannel (18, celsius);
					channelsReceived.add ((short)18);
					consumed = true;
				}			
				
			
			} else if (name.equals ("Brake")) {

				// Zero skipping here uses obdStatus.hasBrakingPressure instead of
				// channelsReceived. Brake is not added to the set, so it does not appear in
				// pidsAvailableString.
				if (!obdStatus.hasBrakingPressure() && 0 == value.intValue()) {
					retv = RETV_OBDFIX;
				} else {
					retv = RETV_OBDFIX;
					//values are expressed in PSI, and need to be converted to kPA
					obdStatus.updateChannel (34, value.doubleValue() * 6.89476);
					consumed = true;
				}			
			
			} else {

				retv = 0;
				
			}

	    	// Trace class is chosen from retv. The meta "prec" becomes the format precision, so
	    	// prec 2 yields "%.2f", and "ut" is appended as the unit.
	    	if (Tracing.isFilterSet()) {

				int traceClass = -1;
				
				switch (retv) {
				case RETV_LOCFIX:
					traceClass = 29;
					break;
				case RETV_TIME:
					traceClass = Tracing.pickSensorTrace(this);
					break;
				case RETV_GSENSOR:
					traceClass = 30;
					break;
				case RETV_OBDFIX:
					traceClass = 4;
					break;
				default:
					traceClass = -1;
				}
				
				if (traceClass != -1 && Tracing.isClassEnabled(traceClass))
					Tracing.TRACE(traceClass, 4, String.format (Locale.ENGLISH, "%s: %."+fieldMeta.getInt("prec")+"f%s", fieldMeta.getString("nm"), value.doubleValue (), fieldMeta.getString("ut"))+(consumed ? " consumed" : " skipped"));
		
	    	}
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return (retv);
	}
	
	
	
	/**
	 * The whole buffered line is parsed as one JSON object. Malformed lines, including empty ones,
	 * throw JSONException, which is printed, and the line is dropped.
	 */
	private void parseCurrentLine () {
		
		final int OBDFIX = 2;
		final int LOCFIX = 4;
		final int GSENSOR = 8;
		
		JSONObject 		obj, objS;
		JSONArray 		objFd;
		int				value, fieldCount, bitmaskBits, fieldBitmaskCount;
		int[]   		fieldBitmaskValues;
		int				i, k, l;
		int				fixFlags;
		
	    	if (Tracing.isClassEnabled(Tracing.pickSensorTrace(this)))
			Tracing.TRACE(Tracing.pickSensorTrace(this), 0, "call to RaceCaptureSensor::parseCurrentLine ()");

		    	try {
		    		
		    		obj = new JSONObject(lineBuffer.toString());
		    		
		    		JSONArray meta = obj.optJSONArray("meta");
		    		objS = obj.optJSONObject("s");
		    	
		    		// Meta is handled before "s", so a line carrying both decodes its data with
		    		// the new meta.
		    		if (meta != null) {

						metaFields = meta;
		    			
		    	    	if (Tracing.isClassEnabled(Tracing.pickSensorTrace(this)))
		    			Tracing.TRACE(Tracing.pickSensorTrace(this), 4, "received new meta: \n"+obj.toString(4));
		    			
		    		}
		    		
		    		if (objS != null) {

		    			if (metaFields == null) {

		    				// While meta is missing, data records are discarded, and getMeta is
		    				// sent at most once per 500 Timer ticks.
		    				if (lastMetaRequestTicks == 2147483648L || Timer.TimePassedSince(lastMetaRequestTicks) > 500) {
		    					lastMetaRequestTicks = Timer.CurrentTicks();
		    					requestMeta ();
		    				}
		    				
		    			} else {
			    		
			    			objFd = objS.getJSONArray("d");
			    			
			    			if (Tracing.isClassEnabled(12))
								Tracing.TRACE(12, 4, "RACECAPTURE:"+objFd.toString().replace("\n", "").replace(" ", "").replace(",",";"));

			    			// Snapshot taken before decoding, so the comparisons below see the
			    			// previous record.
			    			previousFix.copyFrom(currentFix);
			    			fieldCount = metaFields.length();
			    			// Number of 32-bit mask words, rounded up. For example, 40 channels
			    			// give 1 + 1 = 2 words, and 32 give 1.
			    			fieldBitmaskCount = fieldCount / 32 + ((fieldCount % 32) > 0 ? 1 : 0);
			    			// "d" holds the values of the set bits in channel order, followed by
			    			// the mask words. If it is longer than all channels plus masks, or
			    			// shorter than the masks, both counts are zeroed. No channel is then
			    			// decoded, but the steps below still run.
			    			if (fieldCount + fieldBitmaskCount < objFd.length() || objFd.length() < fieldBitmaskCount)
			    				fieldCount = fieldBitmaskCount = 0;//abort channel parsing
			    			fieldBitmaskValues = new int[fieldBitmaskCount];
			    			for (l = 0; l < fieldBitmaskCount; l++)
			    				fieldBitmaskValues[l] = objFd.getInt(objFd.length()-fieldBitmaskCount + l);
			    			
			    			fixFlags = 0;
			    			i = k = l = 0;
			    			value = 1;
			    			
			    			// i is the channel index, k the mask word, value the current bit and l
			    			// the next value position. For example, channel 33 is tested against
			    			// bit 1 of word 1.
			    			while (i < fieldCount) {

			    				if (((fieldBitmaskValues[k]) & value) != 0) {

			    					// Stops when more bits are set than values are present.
			    					if (l >= objFd.length()) {
			    						if (Tracing.isClassEnabled(Tracing.pickSensorTrace(this)))
											Tracing.TRACE(Tracing.pickSensorTrace(this), 4, "inconsistency between bitmaskFields and fieldData");
			    						break;
			    					}
			    					
				    				bitmaskBits = parseChannelValue (i, (Number)objFd.get(l++));
				    				fixFlags |= bitmaskBits;
			    				}

					    		// Masking with 0xFFFFFFFF leaves an int unchanged. After bit 31
					    		// the shift yields 0, which moves on to the next mask word.
					    		value = (value << 1) & 0xFFFFFFFF;
					    		if (value == 0) {
					    			if (++k >= fieldBitmaskCount) {
					    				if (Tracing.isClassEnabled(Tracing.pickSensorTrace(this)))
											Tracing.TRACE(Tracing.pickSensorTrace(this), 4, "channel count overflowed number of bitmap fields available");
					    				break;
					    			}
					    			value = 1;
					    		}
					    		
				    			i++;
				    		}
	
	    				// The repeat check relies on the Utc channel. A record without Utc keeps
	    				// the old time, so it counts as a repeat and no fix is queued.
	    				if (currentFix.recSeconds == previousFix.recSeconds && currentFix.recHundredsSeconds == previousFix.recHundredsSeconds) {
	    					
				    		if (Tracing.isClassEnabled(Tracing.pickSensorTrace(this)))
							Tracing.TRACE (Tracing.pickSensorTrace(this), 4, "RaceCapture repeated a set of data, ignored it...");

	    				} else {
		
			    			//process fix packet
				    		if ((fixFlags & OBDFIX) != 0) {

				    			// Type 3 is the engine type in nameWithModeAndSensorType. The 128L
				    			// notification is the one traced as kNotificationOBDReceived.
				    			sensorsManager.queueFixForSensorWithTypeAtTime(obdStatus.obdFix(), this, 3, fixTicks);

				    	    	if (Tracing.isClassEnabled(4))
								Tracing.TRACE(4, 4, "posting kNotificationOBDReceived");
								GPSNotificationCenter.sharedNotificationCenter ().postNotifications (128L);
				    					
				    		}
				    		
				    		if ((fixFlags & LOCFIX) != 0) {
				    			
					    		// Heading is updated only while moving (gpsSpeed10 above 15) with
					    		// a changed position. The course from the previous to the current
					    		// position is blended with the old direction at 0.20.
					    		if (	   currentFix.hasFix()
					    			    && previousFix.hasFix()
				                        && currentFix.gpsSpeed10 > 15
									    && FixTypes.calcDistance10(currentFix.pos, previousFix.pos) > 0.0)
					            {
		                            int drm   = (int)FixTypes.calcCourse10(previousFix.pos, currentFix.pos);
	                                currentFix.direction10 = GeoFileUtils.interpolateHeading(0.20f, drm, currentFix.direction10);
					            }
				    			
					    		sensorsManager.queueFixForSensorWithTypeAtTime(currentFix, this, 1, fixTicks);
					    		
						    	boolean fixed = currentFix.hasFix();
						    	// Calibration is passed a speed of 0 when the current fix has no
						    	// fix.
						    	if (sensorsManager.accelerationSensor() != null)
						    		sensorsManager.accelerationSensor().calibrateWithFixes(previousFix, currentFix, true, fixed ? currentFix.gpsSpeed10 : 0);
							    
					            if (currentFix.gpsSpeed10 > 15)
						    		Globals.getFixes ().getSensors ().issueStandingStartSystemTicks ();
						    	
						    	if (Tracing.isClassEnabled(29))
	    						Tracing.TRACE(29, 4, "posting kNotificationGPSReceived");
						    	GPSNotificationCenter.sharedNotificationCenter ().postNotifications (4L);
				    			
				    		}
	    				}
			    		
				    	// Raw-update notifications go out for all three sensor types whenever any
				    	// flag is set, including for repeated records.
				    	if ((fixFlags & (OBDFIX | LOCFIX | GSENSOR)) != 0) {
	    		    		rawUpdatedForSensorType(1);	
	    		    		rawUpdatedForSensorType(3);
	    		    		rawUpdatedForSensorType(2);
				    	}
			    		
		    		}
		    		}
	    		} catch (JSONException e) {
	    			
	    			e.printStackTrace();
	    		}
		    	
    	if (Tracing.isClassEnabled(Tracing.pickSensorTrace(this)))
		Tracing.TRACE(Tracing.pickSensorTrace(this), 1, "RaceCaptureSensor::parseCurrentLine () returns");

	}
	

	@Override
	public long timCurrentFix() {
		
		// Returns the sentinel 2147483648L when neither the GPS nor the OBD fix has a fix.
		if (currentFix.hasFix() || obdStatus.obdFix().hasFix())
			return (fixTicks);
			else
				return (2147483648L);
	}

	
	/**
	 * Each byte is cast to char on its own, so a multibyte UTF-8 sequence becomes several chars.
	 * CR is dropped, and LF parses the line and then clears the buffer.
	 */
	@Override
	public void byteReceived(byte b) {

	    	if (lineBuffer == null)
	    		lineBuffer = new StringBuffer (256);
	    	
	    	if (((char)b) == '\n') {

	    		parseCurrentLine ();
	    		lineBuffer.setLength(0);
	    		
	    	} else if (((char)b) != '\r')
	    		
	    		lineBuffer.append((char)b);
		}



	/**
	 * This and the next two calculations are delegated to obdStatus, which works from the channel
	 * values stored by parseChannelValue.
	 */
	@Override
	public int liter100km10 (int numFixes, short altPID) {
		
		return (obdStatus.getLiter100km10(numFixes, altPID));
		
	}

	
	@Override
	public int torque10 (int numFixes, short altPID) {
		
		return (obdStatus.getTorque10 (numFixes, altPID));
		
	}

    
    @Override
    public long power1000(int numFixes, short altPID) {
    	
    	return (obdStatus.getPower1000(numFixes, altPID));
    	
	}

    
    @Override
    public OBDFixType currentOBDFix() {
    	
    	// When Defines.cachedSnapshotModel() is true, fields of the object returned by
    	// obdStatus.obdFix() are overwritten with GpsTestConstants values before it is returned.
    	OBDFixType	retv = obdStatus.obdFix();
    	
    	if (Defines.cachedSnapshotModel()) {
    		
    		retv.rpm1 = GpsTestConstants.getAnimationPhase();
    		retv.maf100 = GpsTestConstants.sampleIntervalB;
    		retv.throttlePos100 = GpsTestConstants.sampleOffsetF;
    		retv.obdSpeed10 = GpsTestConstants.getPaddedMarkerSize();
    		retv.map1 = GpsTestConstants.sampleOffsetC;
    		retv.oilTemperature10 = GpsTestConstants.sampleDelayR;
    		retv.coolantTemperature10 = GpsTestConstants.sampleDelayS;
    		retv.iatCelsius40 = GpsTestConstants.sampleSpeedU;
    	}
    	
    	return retv;
    }

	
	@Override
	public int voltage100 () {
		// This and the following getters report obdStatus state directly.
		return (obdStatus.voltage100());
	}
	
	
	@Override
	public int obdSupported () {
		return (obdStatus.obdSupported());
	}

	
	@Override
	public int busType () {
		return (obdStatus.busType());
	}

	
	@Override
	public int engineType () {
		return (obdStatus.engineType());
	}

	
	@Override
	public int intakeType() {
		return (obdStatus.intakeType());
	}
	
	
	@Override
	public boolean hasBrakingPressure () {
		return (obdStatus.hasBrakingPressure());
	}
	
	
	@Override
	public int brakingRatio100 () {
		return (obdStatus.getBrakingRatio100());
	}



	
	@Override
	public void postSpeedAndCadenceSensor () {

		// Only logs an error; nothing is posted.
		Log.e("ERROR", "RaceCaptureSensor::postSpeedAndCadenceSensor () called but unsupported");
	}
    
    @Override
    public UUID128 speedAndCadenceSensorUUID() {
        // A fresh UUID128 from its no-argument constructor.
        return new UUID128 ();
    }
    
//These are unsupported for RaceCapture
    @Override
    public String allReceivedNMEACommands () {
    	return null;
    }
    
    
    
    @Override
    public String allProcessedNMEACommands () {
    	return null;
    }
    
    
    @Override
	public String vinString () {
    	return null;
    }
    
    
    @Override
	public String svinString () {
    	return null;
    }
    
    
    @Override
	public String pidsAvailableString () {
    	
    	// Joins localized channel names with a comma and a newline. HashSet iteration order is
    	// unspecified, so the order can vary. Returns null when no channel has been received.
    	String		retv = null;
    	
    	if (channelsReceived != null && channelsReceived.size() > 0) {

    		Iterator			i;
    		Short				channelId;

	    	for (i = channelsReceived.iterator (); i.hasNext(); ) {
	    		channelId = (Short)i.next();
	    		if (retv == null)
	    			retv = "";
	    		else
	    			retv += ",\n";
	    		retv += StringUtils.LOCSTR(ChannelManager.channelName(channelId.shortValue()));
	    	}
    	}

    	return retv;
    }
    
    
    @Override
	public int catalystTemperature40 () {
    	// Always 0.
    	return (0);
    }


    
    @Override
    public int numParallelRequests(int newModeOfOperation) { 
    	// One request, whatever the mode.
    	return (1); 
    }
    
    @Override
    public int numParallelRequests() { 
    	return (numParallelRequests(currentMode)); 
    }

    
	@Override
    public int accuracyMethod () {
    	
    	// 1 once any quality channel has set the static nmeaSupported, otherwise 0.
    	if (nmeaSupported)
    		return 1;
    	else
    		return 0;
    }

	@Override
	public boolean supportsNMEA() {

		return supportsNMEAWithMode(currentMode);
	}

	@Override
	public boolean supportsNMEAWithMode(int mode) {
		
		// The mode is ignored; the answer is the static flag shared by all instances.
		return nmeaSupported;
	}
    
    
    @Override
    public String sourceName () {
    	
    	return sourceNameForMode (currentMode);
    }
    
    
	public String sourceNameForMode(int newModeOfOperation) { 

		// The same name for every mode.
		return ("ASL RC/RCP");
    }
	
	
	@Override
	public boolean satellitesChangedSince (long fixTime) {
		
		// No satellite detail is available: nothing changes, the count is 0, lookups return null
		// and support is false for every mode.
		return false;
	}
	
	
	@Override
	public int getNumSatellites () {
		return (0);
	}
	
	
	@Override
	public GPSSatellites.GPSSatelliteType getSatellite (int which) {
	
		return (null);
	}
	
	
	public boolean satellitesSupportedForMode (int mode) {
		return false;
	}
	
	
	@Override
	public boolean supportsSatellites () {
		
		return (satellitesSupportedForMode(currentMode)); 
	}
	
	
	@Override
	public void configurationChangedForMode (int newModeOfOperation) {
		
    	if (Tracing.isClassEnabled(56))
		Tracing.TRACE(56, 0, "call to RaceCaptureSensor::configurationChangedForMode: (sensorMode: "+newModeOfOperation+")");
		// Builds {"setTelemetry":{"rate":50}} plus CRLF, encoded as US-ASCII, as the
		// initialization sequence for the given mode. A JSON error is only printed, and no
		// sequence is set.
		JSONObject setTelemetry = new JSONObject();
		try {
			setTelemetry.put("rate", 50);
			JSONObject j = new JSONObject();
			j.put("setTelemetry", setTelemetry);
			setInitializationSequenceForMode((j.toString()+"\r\n").getBytes(Charset.forName("US-ASCII")), newModeOfOperation);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}

    	if (Tracing.isClassEnabled(56))
		Tracing.TRACE(56, 1, "RaceCaptureSensor::configurationChangedForMode: () returns");
		
	}

	
    @Override
    public boolean isOBDFixed () {
    	// Always false.
    	return (false);
    } 
    
    @Override
    public boolean hasBytesReceived () {
    	// True once a Utc value has replaced the sentinel in fixTicks.
    	return (fixTicks != 2147483648L);
    }
    

    @Override
    public GPSFixType getCurrentGPSFix () {
    	// Returns the live currentFix object, which later records keep mutating.
    	return (currentFix);
    }
	
}
