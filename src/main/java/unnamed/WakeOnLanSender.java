/*
 * Wakes a camera by sending a Wake-on-LAN magic packet. sendWakeOnLan resolves the host name, and
 * readMacFromArp finds that address's MAC in the system ARP table and fills a six-element array.
 * The packet built from that array is sent as one UDP datagram. The method returns true only when
 * the datagram was sent without an IOException. If no ARP row matches, nothing is sent.
 */
package unnamed;

import com.obrivik.gpslibrary.utility.Tracing;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class WakeOnLanSender {

    public static boolean sendWakeOnLan(String goProhostName) {
        boolean res = false;

        Tracing.TRACE(20, 0, "call to sendWakeOnLAN ()");

        // STEP 1: obtain HERO4's MAC address...
        //
        int[] myHeroMacPart = new int[6];
        // Returns the resolved address only if its MAC was found, filling myHeroMacPart as a side
        // effect. A null result means the array contents must not be used.
        InetAddress gopro = readMacFromArp(goProhostName, myHeroMacPart);

        if (gopro != null) {

            //STEP 2: build magic packet, now that you have MAC address...
            //
            byte[] message = new byte[6 + 16 * 6]; // 6 bytes 0xFF + 16 repetitions of MAC addresses
            for (int macIdx = 0; macIdx < 6; macIdx++) {
                message[macIdx] = (byte) 0xFF;
            }
            // Copy k (1 to 16) fills bytes 6k to 6k+5, so the last copy ends at index 101 of the
            // 102-byte buffer.
            for (int ctr = 1; ctr <= 16; ctr++) {
                for (int macIdx = 0; macIdx < 6; macIdx++) {
                    message[ctr * 6 + macIdx] = (byte) myHeroMacPart[macIdx];
                }
            }

            //STEP 3: send out the magic packet
            //
            try {
                // Sent straight to the camera's resolved address on UDP port 9. The
                // try-with-resources block closes the socket even if send throws.
                DatagramPacket packet = new DatagramPacket(message, message.length, gopro, 9);
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.send(packet);
                }
                res = true;

                Tracing.TRACE(20, 4, "wake on LAN magic packet sent.");
            } catch (IOException e) {
                Tracing.TRACE(20, 4, "cannot send packet: " + e.getLocalizedMessage() + "!");
                e.printStackTrace();
            }
        }

        Tracing.TRACE(20, 1, "sendWakeOnLAN () returns " + res);
        return res;
    }

    /**
     * A null name or a failed lookup skips the ARP read and returns null.
     */
    private static InetAddress readMacFromArp(String goProhostName, int[] myHeroMacPart) {

        Tracing.TRACE(20, 4, "retrieving HERO MAC address from ARP...");

        boolean found = false;
        InetAddress myHeroAddress = null;
        try {
            myHeroAddress = goProhostName != null ? InetAddress.getByName(goProhostName) : null;
        } catch (UnknownHostException e) {
            Tracing.TRACE(20, 4, "gethostbyname () failed for " + goProhostName + "!");
        }

        // look up the HERO's MAC address in the OS ARP table
        //
        if (myHeroAddress != null) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader("/proc/net/arp"));
                String line;

                while ((line = br.readLine()) != null) {
                    // Columns are split on runs of spaces: column 0 holds the IP address and
                    // column 3 the hardware address. The header line's first token is not an
                    // address, so that line never matches.
                    String[] splitted = line.split(" +");

                    if ((splitted != null)  &&  (splitted.length >= 4)) {
                        String mac = splitted[3];
                        if (myHeroAddress.getHostAddress().equals(splitted[0])) {
                            // Each "." matches any character, so the pattern checks only the
                            // length and colon layout. The parts are then parsed as hex, for
                            // example "1a" becomes 26. The first matching row wins.
                            if (mac.matches("..:..:..:..:..:..")) {
                                String[] macParts = splitted[3].split(":");

                                for (int macIdx = 0; macIdx < 6; macIdx++) {
                                    myHeroMacPart[macIdx] = Integer.parseInt(macParts[macIdx], 16);
                                }
                                found = true;

                                Tracing.TRACE(20, 4, "HERO's MAC address is " + mac);
                                break;
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // A failure such as an unreadable file, or a part that is not hex, is printed
                // here. A parse failure happens before found is set, so the address is discarded.
                e.printStackTrace();
            }
            finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Clearing the address here is what tells the caller that no MAC is available.
        if (!found) {
            Tracing.TRACE(20, 4, "no matching IP address for MAC retrieval found in routing table!");
            myHeroAddress = null;
        }
        return myHeroAddress;
    }
}
