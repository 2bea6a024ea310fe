/*
 * Keeps a growable list of connection modes, each a host, port and network type, and connects to
 * one of them in the background over TCP, UDP unicast, UDP multicast or Bluetooth RFCOMM.
 * connectAndRetry picks the next mode in round-robin order, checks edition support, enabled state,
 * Bluetooth skipping and usability, and then starts a ConnectionTask on the serial executor. The
 * task hands the socket's streams to startStreaming or startDatagramReading and stores the socket
 * in closeableSocket, which closeAndReconnect later closes. Matching paired Bluetooth devices are
 * appended as extra modes after the configured ones; these are the only deletable modes, and their
 * names come from the device list. The connecting flag and connectTask keep attempts from
 * overlapping until didConnect, didDisconnect or a failed task clears them.
 */
package com.obrivik.gpslibrary.sensors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.Sensors.NetworkType;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.tripmaster.R;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.UUID;

import unnamed.BluetoothDeviceList;
import unnamed.DeviceNameHelper;
import unnamed.ReachabilityNotifier;
import unnamed.SensorInfoBuilder;

public class WifiSensor extends StreamSensor implements GPSNotificationCenter.GPSNotificationListener {
    /**
     * hosts, ports and networkTypes are parallel arrays indexed by mode, and the first null host
     * ends the mode list. A stored host or port may be a literal value or a preference key, which
     * getHost and getPort resolve. Capacity starts at ten and grows by ten in addSensorMode.
     */
    private String[]     hosts = new String[10];
	private String[] 	 ports = new String[10]; // may be null, e.g. for bluetooth
	/**
	 * Each entry is a NetworkType, a String naming a preference whose value is a NetworkType
	 * constant name, or null, which getNetworkType reads as NetworkIP.
	 */
	private Object[] networkTypes = new Object[10];
	/**
	 * Created by initDevices, which must run before matchesDevice, deleteSensorWithMode or
	 * nameWithModeAndSensorType, because each of them dereferences it.
	 */
	private BluetoothDeviceList devices;
	/**
	 * Non-null while a ConnectionTask is running; connectionFinished resets it, so connectAndRetry
	 * starts at most one task at a time.
	 */
	private ConnectionTask connectTask;
    /**
     * Set when an attempt is started and again when a datagram socket has been opened.
     */
    private long lastConnectTicks;
    /**
     * Set to true in onPreExecute and cleared by didConnect, didDisconnect or a failed task. While
     * it is true, connectAndRetry starts nothing.
     */
    protected boolean connecting;
    /**
     * Holds the TCP, multicast or Bluetooth socket so that closeAndReconnect can close it; a plain
     * DatagramSocket is never stored here.
     */
    private Object closeableSocket;

    /**
     * Only Bluetooth modes are deletable, and firstBluetoothMode relies on this to find where the
     * appended device modes begin.
     */
    @Override
    public boolean sensorCanBeDeletedForMode(int mode ) {
        return this.getNetworkType( mode ).equals(NetworkType.NetworkBT);
    }


    /**
     * If the device list accepts the device, it is appended as a Bluetooth mode keyed by its
     * address with no port. The manager then re-evaluates connections for every sensor type this
     * sensor supplies. Because addSensorMode appends, device modes follow the configured ones, so
     * mode minus firstBluetoothMode indexes the device list.
     */
    @Override
    public boolean matchesDevice( BluetoothDevice device ) {
        boolean matches = this.devices.addDevice( device );
        if (matches) {
            this.addSensorMode( device.getAddress(), null, NetworkType.NetworkBT );
            for (int sensorType : types) {
                this.sensorsManager.adjustConnectionsForSensorType(sensorType);
            }
        }
        return matches;
    }


    // returns the first mode that can be deleted, or the number of modes if there is none
    private int firstBluetoothMode() {
        // Example: with modes IP, UDP, BT, BT the loop stops at 2; with only two IP modes nothing
        // matches and 2 is returned.
        int firstBluetoothMode = this.numSensorModes(), i;
        for (i = 0; i < this.numSensorModes(); i++) {
            if (this.sensorCanBeDeletedForMode(i)) {
                firstBluetoothMode = i;
                break;
            }
        }
        return firstBluetoothMode;
    }

    /**
     * Requests for modes before the first Bluetooth mode are ignored, so configured network modes
     * can't be removed here.
     */
    @Override
    public void deleteSensorWithMode(int mode) {
        int firstBluetoothMode = this.firstBluetoothMode();

        if (mode >= firstBluetoothMode) {
            // Removing a mode shifts every later mode down by one, so an active connection at or
            // after it would no longer match currentMode. It is closed first without reconnecting.
            boolean reconnect = this.connected && this.currentMode >= mode;
            if (reconnect) {
                this.closeAndReconnect(false);
            }
            // The device index is the offset from the first Bluetooth mode. Example: with
            // firstBluetoothMode 2, deleting mode 3 removes device 1.
            BluetoothDevice device = this.devices.removeDevice( mode - firstBluetoothMode);
            if (device != null) {
                this.removeSensorHost( device.getAddress() );
            }
            // Clears the stored configuration for this mode index after the host entry has been
            // removed.
            this.setConfiguration(null, mode);
            if (reconnect) {
                // begin search for new sensor
                this.currentMode = 0;
                this.connect();
            }
        }
    }


    /**
     * Only tracing output is gated on the tracing classes; the result doesn't depend on them.
     */
    @Override
    public String nameWithModeAndSensorType( int mode, int sensorType ) {
        if (Tracing.isClassEnabled(26) && Tracing.isClassEnabled(44)) {
            Tracing.TRACE( 26, 0, "call to WifiSensor::nameWithModeAndSensorType (mode: "+mode+", type: "+FixTypes.sensorTypeName(sensorType)+")" );
        }
        /* Bluetooth names are reported differently than the default implementation does it,
           so we need to override ... */
        int firstBluetoothMode = this.firstBluetoothMode();

        if (Tracing.isClassEnabled(26) && Tracing.isClassEnabled(44)) {
            Tracing.TRACE( 26, 4, "firstBluetoothMode is "+firstBluetoothMode);
        }

        String modeName;
        // Example: with firstBluetoothMode 2, mode 3 is named after device 1 in the list, and
        // modes 0 and 1 use the inherited naming.
        if (mode >= firstBluetoothMode) {
            modeName = this.devices.getDeviceName( mode - firstBluetoothMode);
        } else {
            modeName = super.nameWithModeAndSensorType(mode, sensorType);
        }

        if (Tracing.isClassEnabled(26) && Tracing.isClassEnabled(44)) {
            Tracing.TRACE( 26, 1, "WifiSensor::nameWithModeAndSensorType () returns "+modeName );
        }
        return modeName;
    }

    /**
     * Bluetooth modes only need the inherited enabled check. All other modes also need the
     * kWifiSensorsEnabled preference, so turning it off disables every network mode at once.
     */
    @Override
    public boolean enabledWithMode( int mode ) {
        boolean enabled = super.enabledWithMode(mode);
        NetworkType networkType = this.getNetworkType(mode);
        if (enabled && networkType != NetworkType.NetworkBT) {
            enabled = PoorMansPalmOS.PrefGetAppBooleanPreference("kWifiSensorsEnabled");
        }
        return enabled;
    }

	/**
	 * Registers for the same notification bit that onEvent tests; finalize removes the
	 * registration.
	 */
	public WifiSensor( SensorsManager manager, Object tracingObject, Context context ) {
		super(manager, tracingObject, context);
        GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(16777216L, this);
	}

    @Override
    public void onEvent( long notification, Object object ) {
        super.onEvent( notification, object );
        // The mask equals the value registered in the constructor, so this branch reacts to that
        // notification and lets maintainConnectionForEnabledState connect or drop the connection.
        if ((notification & 0x1000000L) != 0) {
            this.maintainConnectionForEnabledState();
        }
    }

    @Override
    public void finalize() {
        GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification( 16777216L, this);
        super.finalize();
    }

	/**
	 * The list receives this sensor as its owner, and the given name is passed on to it.
	 */
	protected void initDevices( String name )
	{
		this.devices = new BluetoothDeviceList( name, this );
	}

	
	/**
	 * Scans back from the end for the slot after the last non-null host. Example: length 10 with 3
	 * hosts gives slot 3. With all 10 filled, i stays 10, so all three arrays grow to 20 with
	 * their entries copied before slot 10 is written.
	 */
	public void addSensorMode( String host, String port, Object networkType ) {
		if (this.hosts != null) {
			int i;
			for (i = this.hosts.length; i > 0 && this.hosts[i-1] == null; i--);
		
			if (i == this.hosts.length) {
				String[] newHosts = new String[this.hosts.length+10];
				String[] newPorts = new String[this.ports.length+10];
				Object[] newTypes = new Object[this.networkTypes.length+10];
				int j;
				for (j = 0; j < this.hosts.length; j++) {
					newHosts[j] = this.hosts[j];
					newPorts[j] = this.ports[j];
					newTypes[j] = this.networkTypes[j];
				}
				this.hosts = newHosts;
				this.ports = newPorts;
				this.networkTypes = newTypes;
			}
			this.hosts[i] = host;
			this.ports[i] = port;
			this.networkTypes[i] = networkType;
		}
	}

    /**
     * Compares against the stored host values, not the preference-resolved ones. Only the first
     * match is removed; when nothing matches, the arrays stay unchanged.
     */
    protected void removeSensorHost( String host ) {
        for (int i = 0; i < this.hosts.length && this.hosts[i] != null; i++) {
            if (this.hosts[i].equals(host)) {
                // Shifting every following entry down and clearing the last slot keeps the modes
                // contiguous, which numSensorModes and addSensorMode depend on.
                for (int j = i+1; j < this.hosts.length; j++) {
                    this.hosts[j-1] = this.hosts[j];
                    this.ports[j-1] = this.ports[j];
                    this.networkTypes[j-1] = this.networkTypes[j];
                }
                this.hosts[this.hosts.length-1] = null;
                this.ports[this.hosts.length-1] = null;
                this.networkTypes[this.hosts.length-1] = null;
                return;
            }
        }
    }

    /**
     * Counts hosts up to the first null, so the mode count is the length of the contiguous prefix
     * rather than the array length.
     */
    @Override
	public int numSensorModes() {
		int i = 0;
        while (i < this.hosts.length && this.hosts[i] != null) {
            i++;
        }
		return i;
	}

	/**
	 * The stored string is first used as a preference key; if no such preference exists, the
	 * stored string itself is the host.
	 */
	public String getHost( int mode ) {
		String host = PoorMansPalmOS.PrefGetAppStringPreference( this.hosts[mode] );
		if (host == null) {
			return this.hosts[mode];
		}
		return host;
	}
	
	/**
	 * Resolved the same way as getHost; Bluetooth modes store a null port.
	 */
	public String getPort( int mode ) {
		String port = PoorMansPalmOS.PrefGetAppStringPreference( this.ports[mode] );
		return port == null ? this.ports[mode] : port;
	}
	
	/**
	 * A String entry is resolved through the preference and Enum.valueOf, which throws if the
	 * preference value names no constant.
	 */
	public NetworkType getNetworkType( int mode ) {
		Object networkType = this.networkTypes[mode];
		if (networkType != null) {
			if (networkType instanceof String) {
				networkType = NetworkType.valueOf( PoorMansPalmOS.PrefGetAppStringPreference( (String) networkType ));
			}
		} else {
			networkType = NetworkType.NetworkIP;
		}
		return (NetworkType) networkType;
	}

	/**
	 * Overwrites host and port in place and leaves the network type and the mode order unchanged.
	 */
	protected void setModeAddress( int mode, String host, String port ) {
		this.hosts[mode] = host;
		this.ports[mode] = port;
	}

    /**
     * For customizable, usable modes, the generic localized "Not Available" and "Searching..."
     * texts are replaced with versions naming the host and port. This works only when the
     * inherited status equals those localized strings exactly.
     */
    @Override
    public String sensorStatusWithModeAndSensorType( int mode, int sensorType ) {
        String status = super.sensorStatusWithModeAndSensorType(mode, sensorType);
        if (this.isCustomizableWithMode( mode )) {
            String host = this.getHost( mode );
            String port = this.getPort( mode );
            if (this.isModeUsable( mode )) {
                if (status.equals(StringUtils.LOCSTR( "Not Available" ))) {
                    status = String.format(StringUtils.getFormattedResource( R.string.ls_Not_Available_____), host + ":" + port);
                } else if (status.equals(StringUtils.LOCSTR( "Searching..." ))) {
                    status = String.format(StringUtils.getFormattedResource( R.string.ls_Searching_for______ ), host, port);
                }
            }
        }
        return status;
    }


    /**
     * IP, multicast and UDP server modes add a line for their type and then fall out of the
     * switch. Bluetooth breaks out directly, so these four all get the host line below. Every
     * other type returns early.
     */
    @Override
    public SensorInfoBuilder newSensorInformation( int mode, int sensorType ) {
        // make sure we call super first
        SensorInfoBuilder content = super.newSensorInformation( mode, sensorType );
        if (content != null) {
            NetworkType networkType = this.getNetworkType( mode );
            switch (networkType) {
                case NetworkIP:
                    content.addItem( String.format(StringUtils.getFormattedResource( R.string.ls_connected_and_listening_to______ ), this.getHost( mode ), this.getPort( mode )));
                    break;
                case NetworkUDPMulticast:
                    content.addItem( String.format(StringUtils.getFormattedResource( R.string.ls_registered_for_multicast_from_____listening_to_port___ ), this.getHost(mode), this.getPort(mode)) );
                    break;
                case NetworkUDPServer:
                    content.addItem( String.format(StringUtils.getFormattedResource( R.string.ls_listening_to_port___), this.getPort(mode)) );
                    break;
                case NetworkBT:
                    break;
                default:
                    // these sensors do not have information to list
                    return content;
            }
            content.addItem( String.format(StringUtils.getFormattedResource( R.string.ls_connected_and_listening_to___ ), this.getHost(mode)) );
        }
        return content;
    }


	public boolean isModeUsable( int mode ) {
		String host = this.getHost( mode );
		String port = this.getPort( mode );
		return (!host.equals("0.0.0.0") && !(port != null && port.equals("0")));
	}

    /**
     * Clearing connecting here lets the next connectAndRetry start a new attempt once the
     * connection state has changed.
     */
    @Override
    public void didConnect() {
        this.connecting = false;
        super.didConnect();
    }

    @Override
    public void didDisconnect() {
        this.connecting = false;
        super.didDisconnect();
    }

    /**
     * The inherited close runs first; then the stored socket is closed. A failed close is only
     * traced, and the reference is cleared either way, so the next task begins with none.
     */
    @Override
    public void closeAndReconnect (boolean reconnect) {
        if (Tracing.isClassEnabled(26)) {
            Tracing.TRACE( 26, 0, "call to StreamSensor::closeAndReconnect (reconnect: "+reconnect+")" );
        }
        super.closeAndReconnect( reconnect );
        if (this.closeableSocket != null) {
            try {
                if (Tracing.isClassEnabled(26)) {
                    Tracing.TRACE( 26, 4,  "housekeeping the socket and closing...");
                }
                if (this.closeableSocket instanceof Socket) {
                    Socket socket = (Socket) this.closeableSocket;
                    socket.close();
                } else if (this.closeableSocket instanceof MulticastSocket) {
                    MulticastSocket socket = (MulticastSocket) this.closeableSocket;
                    socket.close();
                } else if (this.closeableSocket instanceof BluetoothSocket) {
                    BluetoothSocket socket = (BluetoothSocket) this.closeableSocket;
                    socket.close();
                }
                // note: plain datagram sockets are not closed here
            } catch (IOException e) {
                if (Tracing.isClassEnabled(26)) {
                    Tracing.TRACE( 26, 4,  "... failed");
                }
            }
            this.closeableSocket = null;
        }
        if (Tracing.isClassEnabled(26)) {
            Tracing.TRACE(26, 1, "StreamSensor::closeAndReconnect () returns");
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread;
     * all of them read and write the enclosing sensor's fields.
     */
    class ConnectionTask extends AsyncTask<Integer, Void, Boolean> {
        /**
         * If the device model string contains any of these substrings, an insecure RFCOMM
         * connection is forced.
         */
        private final String[] insecureModels = {"GT-P6800", "GT-P3110", "GT-P3113", "GT-P7100", "GT-I9300", "SGH-I747", "SGH-I727", "SGH-T999", "SCH-I535", "LT22i", "XT1049", "Find7", "G8142", "G8141", "P008"};

        private ConnectionTask() {}

        /**
         * Marks the attempt as running, drops any stale socket reference and posts a notification
         * so listeners can show that a connection is in progress.
         */
        @Override
        protected void onPreExecute() {
            connecting = true;
            if (Tracing.isClassEnabled(26) && closeableSocket != null) {
                Tracing.TRACE( 26, 4, "unexpected: closeableSocket is not null");
            }
            closeableSocket = null;
            if (Tracing.isClassEnabled(26)) {
                Tracing.TRACE(26, 4, "started ConnectionTask...");
            }
            GPSNotificationCenter.sharedNotificationCenter().postNotifications(4194304L);
        }

        @Override
        protected Boolean doInBackground(Integer ... modes) {
            return this.connectInBackground(modes);
        }

        /**
         * Only the first argument is used as the mode. The result is true once streaming or
         * datagram reading has started, or once a connected Bluetooth socket has been obtained. A
         * null host yields false.
         */
        protected Boolean connectInBackground( Integer ... modes) {
            boolean connected = false;
            int         mode = modes[0];
            String      host = getHost( mode );
            String      port;

            if (Tracing.isClassEnabled(26)) {
                Tracing.TRACE(26, 4, "initiating connection to "+nameWithModeAndSensorType(mode,0)+" in background...");
            }

            if (host != null) {
                switch (getNetworkType( mode )) {
                    case NetworkIP:
                        port = getPort( mode );
                        // Loopback hosts need no Wi-Fi link, so the reachability check is skipped
                        // for them.
                        boolean supportMissingReachability = host.equals("localhost") || host.equals("127.0.0.1");
                        boolean reachable = supportMissingReachability || ReachabilityNotifier.isWifiConnected(context);
                        if (reachable) {
                            if (Tracing.isClassEnabled(26)) {
                                Tracing.TRACE(26, 4, "creating socket connection to "+host+":"+port+" ("+nameWithModeAndSensorType(mode,0)+")");
                            }
                            Socket socket = new Socket();
                            try {
                                // Connecting times out after 3000 ms. A null or non-numeric port
                                // throws NumberFormatException from Integer.valueOf, which is
                                // caught below.
                                socket.connect(new InetSocketAddress(host, Integer.valueOf(port)), 3000);
                                startStreaming(socket.getInputStream(), socket.getOutputStream());
                                connected = true;
                                // The socket is stored only after streaming has started; on any
                                // failure it is closed just below instead.
                                closeableSocket = socket;
                            } catch (UnknownHostException e) { if (Tracing.isClassEnabled(26)) { Tracing.TRACE(26, 4, "UnknownHostException when connecting to socket: "+e); } }
                            catch (IOException e) { if (Tracing.isClassEnabled(26)) { Tracing.TRACE(26, 4, "IOException when connecting to socket: "+e); } }
                            catch (NumberFormatException e) { if (Tracing.isClassEnabled(26)) { Tracing.TRACE(26, 4, "NumberFormatException when connecting to socket: "+e); } }
                            if (!connected) { try { socket.close(); } catch (IOException e) { } }
                        } else {
                            if (Tracing.isClassEnabled(26)) {
                                Tracing.TRACE(26, 4, "skipping connection to "+host+":"+port+" ("+nameWithModeAndSensorType(mode,0)+") because of missing reachability");
                            }
                        }
                        break;
                    case NetworkUDPServer:
                    // For multicast the host is the group address to join; UDP server mode just
                    // binds the port and ignores the host.
                    case NetworkUDPMulticast:
                        try {
                            int _port = Integer.valueOf( getPort( mode ));
                            DatagramSocket socket;
                            if (getNetworkType( mode ) == NetworkType.NetworkUDPMulticast) {
                                MulticastSocket multicastSocket;
                                InetAddress group;
                                group = InetAddress.getByName(host);
                                multicastSocket = new MulticastSocket( _port );
                                socket = multicastSocket;
                                try {
                                    // If joining the group fails, the socket is closed before
                                    // rethrowing so that the outer catch only has to trace the
                                    // failure.
                                    multicastSocket.joinGroup( group );
                                } catch (IOException e) {
                                    multicastSocket.close();
                                    throw e;
                                }
                                multicastSocket.setReuseAddress( true );
                                closeableSocket = socket;
                            } else {
                                socket = new DatagramSocket( _port );
                            }
                            // Receive calls on the socket give up after 3000 ms instead of
                            // blocking forever.
                            socket.setSoTimeout( 3000 );
                            startDatagramReading( socket );
                            lastConnectTicks = Timer.CurrentTicks();
                            connected = true;
                        } catch (IOException e) { if (Tracing.isClassEnabled(26)) { Tracing.TRACE(26, 4, "IOException when opening datagram socket: "+e); } }
                        catch (NumberFormatException e) { if (Tracing.isClassEnabled(26)) { Tracing.TRACE(26, 4, "NumberFormatException when opening datagram socket: "+e); } }
                        break;
                    // For Bluetooth, the host holds the device address, which is looked up among
                    // the bonded devices only. An unpaired device ends the attempt with false.
                    case NetworkBT:

                        BluetoothDevice foundDevice = null;
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice device : pairedDevices) {
                                if (device.getAddress().equals(host)) {
                                    foundDevice = device;
                                    break;
                                }
                            }
                        }
                        if (foundDevice != null) {

                            if (Tracing.isClassEnabled(26)) {
                                String bondState = "unknown";
                                switch (foundDevice.getBondState()) {
                                    case BluetoothDevice.BOND_NONE:
                                        bondState = "none";
                                        break;
                                    case BluetoothDevice.BOND_BONDED:
                                        bondState = "paired";
                                        break;
                                    case BluetoothDevice.BOND_BONDING:
                                        bondState = "pairing";
                                        break;
                                }
                                Tracing.TRACE(26, 4, "starting async connection to BT device " + DeviceNameHelper.getDeviceName(foundDevice) + " pairing state '" + bondState + "'");
                            }

                            BluetoothSocket socket;

                            // try the well known serial port UUID first
                            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

                            // createBluetoothSocket returns null on any failure, so a second
                            // attempt is made only if the UUID route fails.
                            socket = createBluetoothSocket(foundDevice, host, uuid);
                            if (socket == null) {
                                // fall back to RFCOMM channel 1
                                socket = createBluetoothSocket(foundDevice, host, null);
                            }

                            // A null socket here means both routes failed, and it is stored as
                            // null.
                            closeableSocket = socket;

                            if (socket != null) {
                                connected = true;
                            }
                        } else {
                            if (Tracing.isClassEnabled(26)) {
                                Tracing.TRACE( 26, 4,  "Bluetooth device "+host+" not paired");
                            }
                        }
                        break;

                }
            }
            return connected;
        }

        /**
         * A non-null result is a socket that has connected and handed its streams to
         * startStreaming. Any exception on the way closes the partial socket and returns null.
         * Discovery is cancelled before connecting.
         */
        private BluetoothSocket createBluetoothSocket( BluetoothDevice foundDevice, String host, UUID uuid ) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothSocket socket = null;

            try {
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
                if (uuid == null) {
                    // Without a UUID, the createRfcommSocket(int) method is looked up by
                    // reflection and invoked with channel 1; failures surface as exceptions caught
                    // below.
                    Method m = foundDevice.getClass().getMethod("createRfcommSocket", int.class);
                    if (Tracing.isClassEnabled(26)) {
                        Tracing.TRACE( 26, 4, "creating RfcommSocket to channel 1");
                    }
                    socket = (BluetoothSocket) m.invoke(foundDevice, 1);
                } else {
                    // Insecure mode starts from the user preference, and the model list can only
                    // turn it on, never off.
                    boolean insecure = PoorMansPalmOS.PrefGetAppBooleanPreference("kForceInsecureBTConnection");
                    // force insecure connections for the listed models
                    String model = Build.MODEL;
                    if (model != null) {
                        for (String modelName : this.insecureModels) {
                            if (model.contains( modelName )) {
                                insecure = true;
                            }
                        }
                    }
                    if (Tracing.isClassEnabled(26)) {
                        Tracing.TRACE( 26, 4, "creating RfcommSocket using UUID "+uuid+" insecure: "+insecure);
                    }
                    if (insecure) {
                        socket = foundDevice.createInsecureRfcommSocketToServiceRecord(uuid);
                    } else {
                        socket = foundDevice.createRfcommSocketToServiceRecord(uuid);
                    }
                }
                if (Tracing.isClassEnabled(26)) {
                    Tracing.TRACE( 26, 4, "connecting to socket...");
                }
                socket.connect();
                if (Tracing.isClassEnabled(26)) {
                    Tracing.TRACE( 26, 4,  "starting streaming...");
                }
                startStreaming(socket.getInputStream(), socket.getOutputStream() );
                if (Tracing.isClassEnabled(26)) {
                    Tracing.TRACE( 26, 4,  "... connected to "+host+" successfully");
                }
            } catch (Exception e) {
                if (Tracing.isClassEnabled(26)) {
                    Tracing.TRACE( 26, 4,  "could not connect to "+host+": "+e.toString());
                }
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException eClose) {
                        if (Tracing.isClassEnabled(26)) {
                            Tracing.TRACE( 26, 4,  "exception while closing socket: "+e.toString());
                        }
                    }
                }
                socket = null;
            }
            return socket;
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            this.connectionFinished(connected);
        }

        /**
         * Resetting connectTask allows a new task. On success, connecting stays true until
         * didConnect or didDisconnect clears it. On failure it is cleared here, and the same
         * notification as in onPreExecute marks the end of the attempt.
         */
        protected void connectionFinished(Boolean connected) {
            connectTask = null;
            if (Tracing.isClassEnabled(26)) {
                Tracing.TRACE(26, 4, "ConnectionTask finished with connected = "+connected);
            }

            if (connected == false) {
                connecting = false;
                GPSNotificationCenter.sharedNotificationCenter().postNotifications(4194304L);
            }
        }
    }

    /**
     * Each call tries at most one mode. The attempt starts only when the sensor is not connected,
     * not connecting and has at least one mode.
     */
    @Override
	public void connectAndRetry( boolean reconnect ) {
        if (Tracing.isClassEnabled(26)) {
            Tracing.TRACE( 26 , 0 ,  "call to WifiSensor::connectAndRetryIfNotSuccessful (reconnect: "+reconnect+")" );
        }

        super.connectAndRetry( reconnect );

        if (!connected() && !connecting && this.numSensorModes() > 0) {
            if (this.connectTask == null) {
                // Round-robin order: with 3 modes and currentMode 2, the next mode is 0.
                // currentMode advances even when the mode is skipped, so the following call tries
                // the next one.
                int  mode = (this.currentMode+1) % this.numSensorModes();
                boolean skipCurrent = false;

                if (Tracing.isClassEnabled(26)) {
                    Tracing.TRACE( 26, 4, "testing mode #"+mode);
                }

                this.currentMode = mode;

                String host = this.getHost( mode );
                if (Tracing.isClassEnabled(26)) {
                    Tracing.TRACE(26, 4, "hostname for mode #"+mode+": " + host);
                }

                if (!skipCurrent && !this.sensorSupportedInAppEditionWithMode(this.currentMode)) {
                    if (Tracing.isClassEnabled(26)) {
                        Tracing.TRACE(26, 4,  "sensor mode not supported in app edition, skipping current...");
                    }
                    skipCurrent = true;
                }
                if (!skipCurrent && !this.enabledWithMode( mode ) ) {
                    if (Tracing.isClassEnabled(26)) {
                        Tracing.TRACE(26, 4,  "sensor mode not enabled, skipping current...");
                    }
                    skipCurrent = true;
                }
                // Bluetooth modes are skipped only while this sensor has never connected and the
                // manager asks for connects to be skipped.
                if (!skipCurrent && this.getNetworkType( mode ) == NetworkType.NetworkBT) {
                    // do we have to skip bluetooth connections right now?
                    if (!this.hasConnected && this.sensorsManager.shouldSkipConnect()) {
                        skipCurrent = true;
                    }
                }
                // Unusable modes are skipped without tracing; the next call moves on to the
                // following mode.
                if (!skipCurrent && this.isModeUsable( mode )) {
                    if (Tracing.isClassEnabled(26)) {
                        Tracing.TRACE(26, 4, "asynchronously trying to connect mode #" + mode + ": " + this.nameWithModeAndSensorType(mode, 0));
                    }
                    this.lastConnectTicks = Timer.CurrentTicks();
                    this.connectTask = new ConnectionTask();
                    // The serial executor runs connection tasks one after another, never
                    // concurrently.
                    this.connectTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, mode);
                }
            } else {
                if (Tracing.isClassEnabled(26)) {
                    Tracing.TRACE( 26, 4,  "skipping retry as already trying to connect..." );
                }
            }
		}

        if (Tracing.isClassEnabled(26)) {
            Tracing.TRACE( 26,  1, "WifiSensor::connectAndRetryIfNotSuccessful () returns" );
        }
	}

	/**
	 * Sensors of this class always report themselves as deletable and external.
	 */
	@Override
	public boolean isDeletable() {
		return true;
	} 
	
	@Override
	public boolean external() {
		return true;
	}
}
