package unnamed;

import com.obrivik.gpslibrary.utility.Tracing;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

public class SsdpDiscovery {

	/**
	 * onDeviceFound receives the LOCATION value of a reply; onStopped is called from stopListening
	 * while a listener is still set.
	 */
	interface DiscoveryListener {
		void onDeviceFound (String deviceDefinition);
		void onStopped ();
	}
	
	private DiscoveryListener listener;

	/**
	 * USNs already reported in the current search; cleared by each new search so devices can be
	 * reported again.
	 */
	private Set discoveredIds;
	
    private MulticastSocket listenSocket = null;
    
    private int searchGeneration = 0;
    
    /**
     * Refused while listenSocket is set; otherwise stores the listener, forgets earlier devices,
     * bumps the generation and returns whether the send socket could be set up. Found devices
     * arrive later through the listener.
     */
    public boolean search (DiscoveryListener DiscoveryListener) {

    	Tracing.TRACE(20, 0, "call to SonySSDPDiscovery::search ()");
    	
    	boolean result = false;
    	
    	if (this.listenSocket != null) {
    		Tracing.TRACE(20, 4, "blocked a second search request while another is still active");
    	} else {
    		// there is no search currently active right now
        	
        	// Save the discoveryListener
        	this.listener = DiscoveryListener;

        	// Clear list of discovered devices
        	if (discoveredIds != null) {
        		this.discoveredIds.clear();
        	}
        	
        	// Do the search "asynchronously"
        	this.searchGeneration++;
        	result = this.stimulateAndListen();
    	}
    	
		Tracing.TRACE(20, 1, "SonySSDPDiscovery::search () returns " + Boolean.toString(result));
		
		return result;
    }
    
    /**
     * The send socket is set up on the caller's thread so failures show in the return value;
     * sending and listening run on a new thread because receive blocks.
     */
    private boolean stimulateAndListen () {

    	Tracing.TRACE(20, 0, "call to SonySSDPDiscovery::stimulateAndListen ()");

    	boolean result = false;
    	
    	// the two parameters that shall be configured
	    DatagramSocket socket = null;    
	    InetAddress targetAddress = null;
	    
	    // Per SSDP, ST limits replies to devices offering the named service and MX:1 asks them to
	    // answer within one second.
	    final String SEARCH_MESSAGE = 
        						"M-SEARCH * HTTP/1.1\r\n" +
        						"HOST:239.255.255.250:1900\r\n" +
        						"MAN:\"ssdp:discover\"\r\n" +
        						"MX:1\r\n" +
        						"ST:urn:schemas-sony-com:service:ScalarWebAPI:1" +
        						"\r\n\r\n"; 
        

    	try {
	    		socket = new DatagramSocket(1900);
	    		socket.setBroadcast(true);
	    		targetAddress = InetAddress.getByName("239.255.255.250");
	    		
	    		result = true;
	    		Tracing.TRACE(20, 4, "creating and configuring send socket successful: " + Boolean.toString(result));
	    		
				result = true;
	    	}
	    	catch(SocketException e1) {
	    		e1.printStackTrace();
	    	} catch (UnknownHostException e) {
	    		e.printStackTrace();
	    	}

	    // anonymous classes can only access final locals, so final copies
	    // of the configured parameters are used there
	    final InetAddress targetAddr = targetAddress;
	    final DatagramSocket sharedSocket = socket;
	    final int generation = searchGeneration;
    	
    	// only step on if the devices were configured successfully
    	if (result) {    	
	        Thread discoveryThread = new Thread (new Runnable() {
	 			@Override
	 			public void run() {
	 				boolean result = false;
	 		    	// now send the search message
	 				Tracing.TRACE(20, 4, "sending search message...");
	 		    	byte sendData[] = SEARCH_MESSAGE.getBytes();
	 		    	DatagramPacket searchMessage = new DatagramPacket(sendData, sendData.length, targetAddr, 1900);
	 		    	try {
						sharedSocket.send(searchMessage);
						// Closed right after sending; replies are read on the separate multicast
						// socket bound to the same port.
						sharedSocket.close();
 		    			result = true;
	 		    		Tracing.TRACE(20, 4, "sending search message result: success");
					} catch (IOException e) {
						Tracing.TRACEE(20, 4, "error sending search message: " + e.getLocalizedMessage());
						sharedSocket.close();
					}
			
	 		    	
	 		    	// now listen to responses
	 		    	if (result) {
	 		    		// Datagrams longer than 256 bytes are cut to the buffer, so the headers
	 		    		// must lie within the first 256 bytes.
	 		    		byte receiveData[] = new byte[256];
	 		            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

	 		            try {
							listenSocket = new MulticastSocket(1900);
	 						InetAddress address = InetAddress.getByName("239.255.255.250");
	 						listenSocket.joinGroup (address);
		 		            Tracing.TRACE(20, 4, "creating and configuring listen socket successful");

		 		           // When the timer fires, stopListening closes the socket unless a newer
		 		           // search changed the generation; closing makes the blocked receive
		 		           // throw and the thread end.
		 		           new CountdownTimer(10000, null, false) {
		 		   			@Override
		 		   			protected void onTimeout(Object sender) {
		 		   				// stop listening after timer ellapsed, unless a newer search has started
		 		   				if (generation == searchGeneration) {
		 		   					stopListening();
		 		   				}
		 		   			}
		 		    		};

		 		            // blocks
		 		    		try {
								// Only one reply is read per search; the socket is then closed and
								// cleared so a new search may start.
								listenSocket.receive (receivePacket);
								
								// we got a reply
								listenSocket.close();
								listenSocket = null;
								receiveData(new String (receivePacket.getData()));
							} catch (IOException e) {
								e.printStackTrace();
							} catch (NullPointerException e) {
	    						e.printStackTrace();
							}
						} catch (IOException e) {
							e.printStackTrace();
							if (listenSocket != null) {
								listenSocket.close();
								listenSocket = null;
							}
						}
	 		    	}
	 			}
	 		});
	        discoveryThread.start();
        }
        
    	Tracing.TRACE(20, 1, "SonySSDPDiscovery::stimulateAndListen () returns " + Boolean.toString(result));
	        
 		return result;
	}

	private void notifyDiscovered (String deviceId, String deviceDefinition) {
		if (deviceDefinition == null || deviceId == null) {
			return;
		}
		
		Tracing.TRACE(20, 4, "discovered deviceDefinition " + deviceDefinition + " for UUID " + deviceId);
		
		// Check if this device was already known
		if (this.discoveredIds == null) {
			this.discoveredIds = new HashSet(5);
		}
		
		if (this.discoveredIds.contains(deviceId)) {
			return;
		}

		this.discoveredIds.add(deviceId);
				
		// notify listener
		DiscoveryListener l = this.listener;
		if (l != null) {
			l.onDeviceFound(deviceDefinition);
		}
	}
	
	/**
	 * Lines are split on \n and trim removes the trailing \r of CRLF lines; header names match
	 * case-sensitively in upper case, and a reply missing either header is dropped by
	 * notifyDiscovered.
	 */
	private void receiveData (String data) {
		Tracing.TRACE(20, 0, "call to SonySSDPDiscovery::receiveData (.)");

		if (data != null && data.length() > 0) {
			String usn = null;
			String location = null;
			String [] lines = data.split("\\n");
			for (String line : lines) {
				if (line.startsWith("LOCATION:")) {
					location = line.substring(9).trim();
				} else if (line.startsWith("USN:")) {
					usn = line.substring(4).trim();
				}
			}
			notifyDiscovered(usn, location);
    	} else {
    		Tracing.TRACE(20, 4, "received empty response");
    	}		

		Tracing.TRACE(20, 1, "SonySSDPDiscovery::receiveData () returns");
	}

	public void stop () {
		// Clearing the listener first means an explicit stop does not trigger onStopped.
		this.listener = null;
		stopListening(); 
	}
	
    private void stopListening () {
    	Tracing.TRACE(20, 0, "call to SonySSDPDiscovery::stopListening ()");

    	if(this.listenSocket != null) {
    		this.listenSocket.close();
    		this.listenSocket = null;
    	}
		
		if (this.listener != null) {
			this.listener.onStopped();
		}
		
    	Tracing.TRACE(20, 1, "SonySSDPDiscovery::stopListening () returns");
    }
}
