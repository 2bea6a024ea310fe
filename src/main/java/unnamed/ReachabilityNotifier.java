/*
 * Polls one host every three seconds on a background thread and tells a listener, on the main
 * thread, whenever the reachable state flips. Normally the test is a TCP connect to host and port
 * with a 500 ms timeout. With port set to Integer.MAX_VALUE it instead resolves host and compares
 * the address with the Wi-Fi DHCP default gateway. start() creates the worker thread that runs
 * run(), stop() interrupts it, and both guard the shared worker field with the instance lock. The
 * static helpers check network and Wi-Fi state without needing a notifier.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.obrivik.gpslibrary.utility.Tracing;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class ReachabilityNotifier implements Runnable
{
    // Private variables...
    private volatile Thread worker;
    private int port;
    private ReachabilityListener listener;
    private Context context;
    private String host;
    /**
     * Last state reported to the listener, written only by the worker. It starts false, so a first
     * failed probe sends no callback while a first success does.
     */
    private boolean reachable;

    /**
     * True when the active network is connected or still connecting; a missing ConnectivityManager
     * or no active network gives false. context must be non-null.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connman!=null)
        {
            NetworkInfo ni = connman.getActiveNetworkInfo();
            if (ni!=null && ni.isConnectedOrConnecting())
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Decides only from Wi-Fi being enabled and getConnectionInfo() returning non-null; a null
     * context or a missing WifiManager gives false.
     */
    public static boolean isWifiConnected (Context context) {
        if (context!=null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null)
            {
                if (wifiManager.isWifiEnabled()){
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Called on the main thread with the notifier after each change of the reachable state.
     */
    public interface ReachabilityListener {
        void onReachabilityChanged (ReachabilityNotifier ref);
    }


    /**
     * Loops until the thread is interrupted; the interrupt usually lands in the three-second
     * sleep, which throws InterruptedException and leaves the loop.
     */
    public void run () {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                boolean connectSuccessful = false;

                if (port == Integer.MAX_VALUE) {
                    // special handling:
                    //   maxint port -> compare host name against default gateway address
                    String gatewayName = null;
                    // A null WifiManager or DHCP info raises NullPointerException, which is
                    // swallowed, so gatewayName stays null and the comparison yields false.
                    try {
                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                        DhcpInfo dhcp = wifiManager.getDhcpInfo();
                        gatewayName = Formatter.formatIpAddress(dhcp.gateway);
                    } catch (NullPointerException ignored) {
                    }
                    // Placeholder kept when host is null or cannot be resolved; it is not an IP
                    // address, so such a probe never matches the gateway and counts as
                    // unreachable.
                    String myAddressName = "unkown";
                    if (host != null) {
                        try {
                            myAddressName = InetAddress.getByName(host).getHostAddress();
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        }
                    }
                    connectSuccessful = myAddressName.equals(gatewayName);
                    if (Tracing.isClassEnabled(20)) {
                        Tracing.TRACE(20, 4,
                                "reachabilty tested myAddress " + myAddressName + " against default gateway " + gatewayName + " -> " + connectSuccessful);
                    }
                } else {
                    // Any failure, from name resolution to a refused connection or the 500 ms
                    // timeout, counts as unreachable; try-with-resources closes the socket right
                    // after a successful connect.
                    try {
                        InetAddress serverAddress = InetAddress.getByName(host);
                        SocketAddress sockaddr = new InetSocketAddress(serverAddress, port);
                        int timeoutMs = 500;   // 500 Millisecond
                        try (Socket sock = new Socket()) {
                            sock.connect(sockaddr, timeoutMs);
                        }
                        connectSuccessful = true;

                    } catch (Exception e) {
                        connectSuccessful = false;
                    }
                    if (Tracing.isClassEnabled(20)) {
                        Tracing.TRACE(20, 4,
                                "reachabilty tested connect to " + host + " -> " + connectSuccessful);
                    }
                }
                // Only a change is reported, and an interrupt that arrives during the probe
                // suppresses the callback. The listener call is posted to the main thread, so it
                // runs after reachable already holds the new value.
                if (!Thread.currentThread().isInterrupted() && connectSuccessful != reachable) {
                    reachable = connectSuccessful;
                    MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {
                        @Override
                        public void execute() {
                            listener.onReachabilityChanged(ReachabilityNotifier.this);
                        }
                    });
                }
                // poll again after three seconds
                Thread.sleep (3000);
            }
        } catch (InterruptedException e) {
            if (Tracing.isClassEnabled(20)) {
                Tracing.TRACE(20, 4,
                        "Reachability::run (): caught InterruptedException...");
            }
        } finally {
            if (Tracing.isClassEnabled(20)) {
                Tracing.TRACE(20, 4,
                        "Reachability::run (): worker stopped.");
            }
            // Clear worker only if it still points at this thread: stop() has already nulled it,
            // and a later start() may have installed a newer worker that must not be lost.
            synchronized (this) {
                if (worker == Thread.currentThread()) {
                    worker = null;
                }
            }
        }
    }

    public ReachabilityNotifier (String host, int port, ReachabilityListener listener, Context context) {
        /*
         * If port is Integer.MAX_VALUE, the host is compared against
         * the default gateway rather than connected to.
         */

        this.port = port;
        this.listener = listener;
        // context must be non-null; only its application context is kept.
        this.context = context.getApplicationContext();
        this.host = host;
        reachable = false;
    }

    /**
     * Returns false only when Thread.start() throws. A call while a worker is already running is
     * ignored and still returns true.
     */
    public synchronized boolean start () {
        boolean ret = true;
        if (worker == null) {
            worker = new Thread(this, "Reachability-" + host);
            try {
                worker.start();
            } catch (IllegalThreadStateException e) {
                return false;
            }
            try {
                if (Tracing.isClassEnabled(20)) {
                    Tracing.TRACE(20, 4,
                            "Reachability::startNotifier (): worker started");
                }
            } catch (IllegalThreadStateException e) {
                ret = true;
            }
        } else if (Tracing.isClassEnabled(20)) {
            Tracing.TRACE(20, 4,
                    "Reachability::startNotifier (): ignored as worker is started already...");
        }
        return ret;
    }

    public synchronized void stop () {
        // interrupt the worker; it ends its polling loop on its own
        Thread worker = this.worker;
        if (worker != null) {
            // worker is nulled before the interrupt, so start() can launch a new thread at once
            // while the old one finishes its current probe.
            this.worker = null;
            worker.interrupt();
            if (Tracing.isClassEnabled(20)) {
                Tracing.TRACE(20, 4,
                        "Reachability::stopNotifier (): worker interrupted");
            }
        }
    }

    @Override
    protected void finalize () throws Throwable {
        stop();
        super.finalize();
    }
}
