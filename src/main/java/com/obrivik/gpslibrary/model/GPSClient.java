/*
 * Keeps one client connection to a server and sends it requests, most of which need a
 * server-certified device UDID. Request methods either send at once or go through
 * performWithCertifiedUDID, which runs the given listener immediately when a certified UDID is
 * known. Otherwise it queues the listener in pendingRequests, sends a single certification
 * request, and replays the queue when receivedCertifiedUDID is called. Connecting runs on an
 * AsyncTask, and failures or closed streams feed reconnect, which starts a connect plus a retry
 * timer that onReconnectTimer reschedules with a doubled delay capped at 240 seconds. Replies come
 * back through receivedMessage, which dispatches by message type to the one handler stored for
 * each request kind. The group registration is remembered so it can be sent again after a
 * successful connect or on a notification.
 */
package com.obrivik.gpslibrary.model;

import android.os.AsyncTask;
import android.util.Log;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_boolean;
import com.obrivik.gpslibrary.utility.MD5Type;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.UUID128;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import unnamed.AddOnsManager;
import unnamed.ChallengeHashing;
import unnamed.CountdownTimer;
import unnamed.LapTimerMediaManager;
import unnamed.ReachabilityNotifier;
import unnamed.TrafficMonitor;

/**
 * Streaming, status and context come from GPSMessenger; as a notification listener this client
 * reacts to two notification bits in onEvent.
 */
public class GPSClient extends GPSMessenger implements GPSNotificationCenter.GPSNotificationListener {

    static {
        // Runs the native initIDs once, when the class is first initialised and before any
        // instance exists.
        initIDs();
    }

    /**
     * Non-null while a retry countdown is pending; reconnect checks it so a second retry sequence
     * is never stacked, and forceNextConnect clears it to get an immediate attempt.
     */
    private CountdownTimer reconnectTimer;

    /**
     * Non-null only while a ConnectTask is running; startConnect refuses to start another, and
     * onConnectResult resets it to null.
     */
    private ConnectTask connectTask;

    /**
     * Last non-empty group and track ID list that was sent; it is sent again after each successful
     * connect and on the re-register notification.
     */
    private int[] registeredGroupIds;

    /**
     * Cached certified UDID, filled from the per-host preference by certifiedUDID(out) and read
     * directly by every listener that builds a certified message.
     */
    private UUID128 certifiedUDID;
    /**
     * Reply handler for the outstanding certification request, invoked for message type 37.
     */
    private GPSMessageCallback certifiedUDIDCallback;

    // requests waiting for a certified UDID
    private Vector pendingRequests;

    /**
     * Creates the traffic counter that clientLoad and clientVolume read, and subscribes to the two
     * notifications handled by onEvent only when recording is supported; finalize unsubscribes
     * under the same condition.
     */
    protected GPSClient() {
        listener = new TrafficMonitor("Client");

        if (Defines.supportsRecording) {
            GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(
                    0x40000000000L | 0x80000000000L, this);
        }
    }

    /**
     * Both bits may be set in one nid; groups are then re-registered first and the registration is
     * cleared afterwards, in that order.
     */
    @Override
    public void onEvent(long nid, Object data) {

        if ((nid & 0x40000000000L) != 0) {
            reregisterForGroups();
        }
        if ((nid & 0x80000000000L) != 0) {
            this.clearGroupRegistration();
        }
    }

    /**
     * Starts the socket connect on the shared thread pool, passing the host and the fixed port
     * 1428 as strings; returns false and does nothing while a ConnectTask is still running.
     */
    private boolean startConnect(String phost) {
        if ( this.connectTask == null ) {
            this.connectTask = new ConnectTask();
            this.connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { phost, String.valueOf(1428) });
            return true;
        }
        return false;
    }

    /**
     * Stops the traffic counters and drops them, so clientLoad and clientVolume return null
     * afterwards; a second call finds listener null and does nothing.
     */
    public void release() {
        if (this.listener != null) {
            this.listener.stopCounters();
            this.listener = null;
        }
    }

    /**
     * Undoes the constructor's subscription and stops any pending retry timer before the
     * superclass cleanup runs.
     */
    @Override
    public void finalize() throws Throwable {
        if ( Defines.supportsRecording) {
            GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(
                    0x40000000000L | 0x80000000000L, this);
        }

        this.release();
        if (this.reconnectTimer != null) {
            this.reconnectTimer.stop();
            this.reconnectTimer = null;
        }

        super.finalize();
    }

    /**
     * Replaces any running retry timer with a new one of the given length; stopping the old one
     * first keeps at most one retry pending, and the new timer's tick goes to onReconnectTimer.
     */
    private void scheduleReconnectInSeconds(int seconds) {
        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 0, "call to GPSClient::scheduleReconnectInSeconds" + " (" + seconds + ")");
        }

        if (this.reconnectTimer != null) {
            this.reconnectTimer.stop();
        }

        // The duration is given in milliseconds, so 10 seconds becomes 10000; the seconds value is
        // also handed to the timer.
        this.reconnectTimer  = new CountdownTimer(1000 * seconds, seconds, false) {
            @Override
            public void onTick(Object userInfo) {
                GPSClient.this.onReconnectTimer(userInfo);
            }
        };

        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 1, "GPSClient::scheduleReconnectInSeconds" + " ()" + " returns");
        }
    }

    /**
     * Handles a retry tick. It clears the timer reference first, so the connect path sees no
     * pending retry. If the stream is still closed, it connects and schedules the next retry with
     * a doubled delay.
     */
    private void onReconnectTimer( Object userInfo) {
        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 0, "call to GPSClient::reconnect" + " (timer: " + "." + ")");
        }

        this.reconnectTimer = null;

        // If the tick carries 10, the next delay is 20, then 40, 80 and 160; from the next
        // doubling (320) on, it is held at 240.
        int number = ((Integer) userInfo).intValue();
        number *= 2;
        if (number > 240) {
            // 4 minutes
            number = 240;
        }

        // When the stream has opened in the meantime, no further retry is scheduled and the
        // backoff chain ends here.
        if (this.isStreamOpen() == false) {
            if (Tracing.isClassEnabled(27)) {
                Tracing.TRACEW(27, 4, "client not connected, trying again...");
            }

            this.connect();
            // 1 hour
            if (number < 3600) {
                this.scheduleReconnectInSeconds(number);
            }
        }

        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 1, "GPSClient::reconnect" + " ()" + " returns");
        }
    }

    /**
     * Starts a retry sequence only when the stream is closed, no connect is in progress (status 1,
     * the connecting state per the trace text) and no retry timer is pending. Otherwise it is a
     * no-op, which is why sendMessage and closeToStatus can call it freely. Example: a failed
     * connect closes to status 3, which calls this while the 10 second timer is pending, so
     * nothing happens.
     */
    private void reconnect() {
        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 0, "call to GPSClient::reconnect ()");
        }

        if (((this.isStreamOpen() == false) && (status != 1)) && (this.reconnectTimer == null)) {
            // we are disconnected and not trying right now and have no retry pending, so try

            this.connect();

            if (Tracing.isClassEnabled(27)) {
                Tracing.TRACE(27, 4, "starting reconnect sequence with start retry seconds");
            }

            // The 10 second timer is scheduled whether or not connect actually started a task; it
            // is the first step of the doubling backoff in onReconnectTimer.
            this.scheduleReconnectInSeconds(10);
        } else if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 4, "reconnect is a no-op because a connection is established or connection making is ongoing");
        }

        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 1, "GPSClient::reconnect" + " ()" + " returns");
        }
    }

    /**
     * Drops any pending backoff so that reconnect's timer check passes. This turns a wait of up to
     * 240 seconds into an immediate attempt whenever the stream is closed and no connect is in
     * progress.
     */
    private void forceNextConnect() {
        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 0, "call to GPSClient::forceNextConnect ()");
        }

        if (this.reconnectTimer != null) {
            if (Tracing.isClassEnabled(27)) {
                Tracing.TRACE(27, 4, "removing reconnect timer...");
            }

            this.reconnectTimer.stop();
            this.reconnectTimer = null;
        }

        this.reconnect();

        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 1, "GPSClient::forceNextConnect" + " ()" + " returns");
        }
    }

    /**
     * Returns true only when a new ConnectTask was started; returns false when already connecting,
     * when no context is set, or when a task is still running.
     */
    public boolean connect() {

        boolean flag = false;
        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 0, "call to GPSClient::connect ()");
        }

        if ((status != 1) && (context != null)) {

            // Status is set to connecting before the task starts, so reconnect and further connect
            // calls back off while the background connect runs.
            this.setStatus(1);

            // The host is read from the app preference on every attempt, so a changed hostname
            // takes effect on the next connect.
            String hostname = PoorMansPalmOS.PrefGetAppStringPreference("kHostname");
            flag = this.startConnect(hostname);

        } else if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 4, "skipping connect because status is ClientServerConnecting (or no applicationContext set)");
        }

        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 1, "GPSClient::connect" + " ()" + " returns " + flag);
        }

        return flag;
    }

    /**
     * Status 3 is what a failed connect closes to (see onConnectResult); closing to it starts
     * reconnect, which does nothing while a retry timer is pending.
     */
    @Override
    protected void closeToStatus(int status) {
        super.closeToStatus(status);

        if (status == 3) {
            this.reconnect();
        }
    }

    /**
     * Hands the message to the superclass first. Then, if the stream is closed, it starts
     * reconnect, so any send also tries to revive a dropped connection.
     */
    @Override
    protected void sendMessage(GPSClientServerMessage m) {
        super.sendMessage(m);

        // opportunistic reconnect
        if (this.isStreamOpen() == false) {
            this.reconnect();
        }
    }

    /**
     * Null becomes the placeholder driver ID. Other strings are right-padded with spaces up to the
     * default driver ID length; strings already that long or longer are returned unchanged, never
     * truncated.
     */
    private String padNickname(String str) {
        if (str == null) {
            str = UserManager.placeholderDriverID;
        } else {
            while (str.length() < UserManager.defaultDriverIDLength) {
                str = str + " ";
            }
        }
        return str;
    }

    // callback interface for -performWithCertifiedUDID:andForceConnect:
    static interface CertifiedUDIDListener {
        /**
         * Receives true when a certified UDID is available and the request should go out, and
         * false when certification returned a null UDID.
         */
        public void onResult( boolean flag);
    }

    /**
     * Completes a certification round. The queue is copied and pendingRequests set to null before
     * any listener runs. That way storeCertifiedUDID or a listener that calls
     * performWithCertifiedUDID starts a fresh queue instead of altering the one being walked.
     */
    public void receivedCertifiedUDID( UUID128 u) {
        // take a copy
        Vector<PendingRequest> v = new Vector(pendingRequests);

        // avoid recursion
        pendingRequests = null;

        // A null UDID means certification failed: every queued listener gets false, nothing is
        // stored, and the next performWithCertifiedUDID sends a new certification request.
        if (u.isNull()) {
            // call callbacks with NO
            Enumeration<PendingRequest> e = v.elements();
            while ( e.hasMoreElements() )
            {
                PendingRequest pr = e.nextElement();
                pr.listener.onResult(false);
            }

        } else {
            // store UDID
            storeCertifiedUDID(u);

            // call callbacks with YES
            Enumeration<PendingRequest> e = v.elements();
            // By now storeCertifiedUDID has run updateUserCredentials, whose certifiedUDID(...)
            // lookup reloads the cached field from the just-written per-host preference, so the
            // messages these listeners build carry the new UDID.
            while ( e.hasMoreElements() )
            {
                PendingRequest pr = e.nextElement();
                pr.listener.onResult(true);
            }
        }
    }

    /**
     * Runs the listener now, or defers it until certification finishes. Without a certified UDID,
     * only the first deferred call starts certification: it optionally forces a connect, sends a
     * request with the current (possibly derived) UDID and creates the queue. Later calls only
     * join that queue. messageTypeToBeSend is used only for de-duplication and tracing, with -1
     * for a request that has no single type.
     */
    private void performWithCertifiedUDID( CertifiedUDIDListener listener, boolean forceConnect, int messageTypeToBeSend) {
        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 0, "call to GPSClient::performWithCertifiedUDID:andForceConnect:" + " (listener: " + "." + ", forceConnect: " + forceConnect + ", messageTypeToBeSend: " + GPSMessageStructures.GPSMessageTypeName(messageTypeToBeSend) + ")");
        }

        // if the UDID is already logged, the request can be sent immediately
        out_boolean out1 = new out_boolean(false);

        // this may return a no longer valid UDID
        certifiedUDID(out1);
        // out1 is true only when the cached field holds a non-null UUID, never for the derived
        // fallback.
        if (out1.value) {
            if (Tracing.isClassEnabled(27)) {
                Tracing.TRACE(27, 2, "certified UDID available, call to listener" + " (true)");
            }

            listener.onResult(true);
            if (Tracing.isClassEnabled(27)) {
                Tracing.TRACE(27, 3, "listener" + " ()" + " returned");
            }

            // On this path the listener has already sent through sendMessage; forceNextConnect
            // then clears any pending backoff and reconnects if the stream is still closed.
            if (forceConnect) {
                this.forceNextConnect();
            }
        } else {
            // A null queue means no certification is in flight; a non-null one means a request is
            // already out, so this call only enqueues.
            if (this.pendingRequests == null) {
                // only start certification if connect succeeds
                if (forceConnect) {
                    this.forceNextConnect();
                }

                if (Tracing.isClassEnabled(27)) {
                    Tracing.TRACE(27, 4, "triggering UDID certification...");
                }

                // certifiedUDID(null) supplies the best UDID available, either a stored one or the
                // key derived from the context.
                GPSClientServerRequestCertifiedUDIDMessage m = new GPSClientServerRequestCertifiedUDIDMessage(certifiedUDID(null));
                this.sendMessage(m);

                if (this.certifiedUDIDCallback != null) {
                    this.certifiedUDIDCallback.cancel();
                }
                // The handler produced for this request is the one receivedMessage invokes for
                // message type 37; the earlier handler was cancelled just above.
                this.certifiedUDIDCallback = m.receivedCertifiedUDIDCallback(this);

                this.pendingRequests = new Vector(5);
            }

            // ONLY FOR CERTAIN MESSAGE TYPES, CHECK WHETHER ONE WITH THE SAME CALLBACK MARKER IS ALREADY QUEUED
            // IF SO, REMOVE THE REDUNDANT REQUEST
            if (isReplaceableType(messageTypeToBeSend)) {
                // Each enqueue of a replaceable type first removes the one existing entry of that
                // type, so the queue holds at most one entry per such type. For example, two calls
                // of the same replaceable type leave only the second listener queued.
                PendingRequest prOld = null;
                Enumeration<PendingRequest> e = pendingRequests.elements();
                while ( e.hasMoreElements() )
                {
                    PendingRequest pr = e.nextElement();
                    if (pr.messageType == messageTypeToBeSend) {
                        prOld = pr;
                        break;
                    }
                }

                if (prOld != null) {
                    pendingRequests.remove(prOld);
                }
            }

            // Appended at the end, so queued listeners run in call order, apart from replaced
            // entries.
            PendingRequest pr = new PendingRequest( listener, messageTypeToBeSend);
            this.pendingRequests.addElement(pr);

            if (messageTypeToBeSend != -1) {
                if (Tracing.isClassEnabled(27)) {
                    Tracing.TRACE(28, 4, "pqud message " + GPSMessageStructures.GPSMessageTypeName(messageTypeToBeSend));
                }
            }
        }

        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 1, "GPSClient::performWithCertifiedUDID:andForceConnect:" + " ()" + " returns");
        }
    }

    /**
     * The key includes the current hostname preference, so each server has its own certified UDID;
     * a UDID certified for one host is not found under another host's key.
     */
    private String certifiedUDIDPrefKey() {
        return "kCertifiedUDID" + PoorMansPalmOS.PrefGetAppStringPreference("kHostname");
    }

    /**
     * Writes the UDID under both the per-host key and the host-independent kCertifiedUDID key,
     * then sends the user credentials. These go out at once, because the per-host preference is
     * now set.
     */
    private void storeCertifiedUDID(UUID128 u) {
        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 4, "received certified UDID " + u.toString() + ", storing it for future use.");
        }

        // STORE PER SERVER NAME
        PoorMansPalmOS.PrefSetAppStringPreference(this.certifiedUDIDPrefKey(), u.toString());
        PoorMansPalmOS.PrefSetAppStringPreference("kCertifiedUDID", u.toString());

        // ALSO MAKE SERVER AWARE CORRECT USER CREDENTIALS AFTER RECEIVING UDID
        updateUserCredentials();
    }

    /**
     * Returns the UDID to use and reports through out whether it is certified. Lookup order is the
     * cached field, then the per-host preference (cached when read), then a key derived from the
     * context. The derived key is returned but never cached and is reported as not certified. out
     * may be null when only the value is needed.
     */
    public UUID128 certifiedUDID(out_boolean out) {
        UUID128 udid = certifiedUDID;

        // IF NOT established yet, attempt reading from preferences
        if ((udid == null) || udid.isNull()) {
            String str = PoorMansPalmOS.PrefGetAppStringPreference(this.certifiedUDIDPrefKey());
            if (str != null) {
                certifiedUDID = UUID128.fromString(str);
            }

            if ((certifiedUDID != null) && (certifiedUDID.isNull() == false)) {
                udid = certifiedUDID;
            } else {
                // fall back to a derived UDID that is not remembered as certified
                udid = UUID128.fromString(ChallengeHashing.deriveKey(context));
            }
        }

        if ((certifiedUDID != null) && (certifiedUDID.isNull() == false)) {
            if (out != null) {
                out.value = true;
            }
        } else if (out != null) {
            out.value = false;
        }

        return udid;
    }

    /**
     * up selects the outgoing rate and false the incoming rate; returns null after release.
     */
    public String clientLoad( boolean up) {
        if (listener != null) {
            return up ? TrafficMonitor.formatRate(listener
                    .outRate()) : TrafficMonitor.formatRate(listener
                    .inRate());
        } else {
            return null;
        }
    }

    /**
     * Same selection as clientLoad, but for cumulative byte counts.
     */
    public String clientVolume( boolean up) {
        if (listener != null) {
            return up ? TrafficMonitor.formatBytes(listener
                    .getOutBytes()) : TrafficMonitor.formatBytes(listener
                    .getInBytes());
        } else {
            return null;
        }
    }

    /**
     * Sends one membership update once certified; if certification fails, nothing is sent and no
     * error is reported.
     */
    public void updateGroupMembership(int groupOrTrackID, int status, String nickname) {
        this.performWithCertifiedUDID(new CertifiedUDIDListener() {

            @Override
            public void onResult( boolean bGood) {
                if (bGood) {
                    GPSClientServerUserGroupMembershipMessage m = new GPSClientServerUserGroupMembershipMessage(groupOrTrackID, status, nickname, certifiedUDID);
                    sendMessage(m);
                }
            }
        }, false, 39);
    }

    /**
     * After certification, it sends a membership update for ID 65535 with status 3 plus the user
     * credentials. It then walks all position sets, sends membership for each active one, and
     * finally purges temporary and deleted sets. It is queued with -1 as its message type.
     */
    public void updateAllGroupMemberships() {
        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 0, "call to GPSClient::updateAllGroupMemberships" + " ()");
        }

        this.performWithCertifiedUDID(new CertifiedUDIDListener() {
            @Override
            public void onResult( boolean bGood) {
                if (bGood) {

                    // These nested calls run immediately, because this listener only executes with
                    // bGood true once a certified UDID is cached and no queue is open.
                    GPSClient.this.updateGroupMembership(65535, 3, null);
                    GPSClient.this.updateUserCredentials();

                    PositionSets p = Globals.getLaps().getPositionSets();
                    int numPositionSets = p.getNumPositionSets();
                    int i;
                    for (i = 0; i < numPositionSets; i++) {
                        int groupOrTrackID = p.getGroupOrTrackID(i);
                        // ID 65535 was already sent by the call above, so it is skipped here.
                        if (groupOrTrackID == 65535) {
                            continue;
                        }

                        int positionSetStatus = p.getPositionSetStatus(i);
                        // Only statuses 1, 2 and 3 are sent again; sets with any other status are
                        // skipped.
                        if (positionSetStatus == 1 ||
                                positionSetStatus == 2 ||
                                positionSetStatus == 3) {
                            int positionSetType = p.getPositionSetType(i);
                            switch (positionSetType) {
                                // Types 2 and 3 use the user's standard nickname and skip the ID
                                // equal to PositionSets.currentGroupIndex; type 4 uses the
                                // nickname stored for that ID; other types send nothing.
                                case 2:
                                case 3: {
                                    String standardNickname = UserManager.getStandardNickname();

                                    if (groupOrTrackID != PositionSets.currentGroupIndex) {
                                        updateGroupMembership(groupOrTrackID, positionSetStatus, standardNickname);
                                    }
                                }
                                break;

                                case 4: {
                                    String nickname = p.getNickname(groupOrTrackID);
                                    updateGroupMembership(groupOrTrackID, positionSetStatus, nickname);
                                }
                                break;
                            }
                        }
                    }

                    // Runs after the loop, so every set's status and type were read before any set
                    // is purged.
                    p.deleteTemporaryAndDeleted();
                }
            }
        }, false, -1);

        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 1, "GPSClient::updateAllGroupMemberships" + " ()" + " returns");
        }
    }

    /**
     * Sends credentials naming the current vehicle, or the secondary vehicle when bit value 8 of
     * licenseTier is set and a secondary vehicle exists. Vehicle 0 means none, and a null name is
     * then sent.
     */
    private void updateUserCredentials() {
        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 0, "call to GPSClient::updateUserCredentials" + " ()");
        }

        this.performWithCertifiedUDID(new CertifiedUDIDListener() {
            @Override
            public void onResult( boolean bGood) {
                if (bGood) {
                    String str;
                    int i = Globals.getVehicles().getCurrentVehicle();
                    if (((Defines.licenseTier & 8) != 0) && (Globals.getVehicles().getCurrentSecondaryVehicle() != 0)) {
                        i = Globals.getVehicles().getCurrentSecondaryVehicle();
                    }
                    if (i != 0) {
                        str = Globals.getVehicles().getVehicleName(i);
                    } else {
                        str = null;
                    }

                    GPSClientServerUserCredentialsMessage m = new GPSClientServerUserCredentialsMessage(LapTimerMediaManager
                            .getMemberGroupIconPath(), UserManager.getUserRealName(), UserManager.getUserEMail()
                            , UserManager.getUserStatus(), str, AddOnsManager
                            .getActiveLevel(), certifiedUDID);
                    sendMessage(m);
                }
            }
        }, false, 38);

        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 1, "GPSClient::updateUserCredentials" + " ()" + " returns");
        }
    }

    /**
     * pos and imu are captured by reference and read only when the listener runs, so a deferred
     * send uses whatever those objects hold at that time.
     */
    public void sendCurrentPosition( GPSCoordinateType pos,
                                     int[] imu) {
        this.performWithCertifiedUDID(new CertifiedUDIDListener() {

            @Override
            public void onResult( boolean bGood) {
                if (bGood) {
                    GPSClientServerCurrentPositionV2Message m = new GPSClientServerCurrentPositionV2Message
                            (pos, imu, certifiedUDID);
                    sendMessage(m);
                }
            }
        }, false, 44);
    }

    /**
     * The opponent name is padded by padNickname before sending; all arguments are captured until
     * certification completes.
     */
    public void sendTimeLapped( long time,
                                long timeTotal,
                                long recordingDrift,
                                String opponent,
                                String optional,
                                int signature,
                                int extendedState) {
        this.performWithCertifiedUDID(new CertifiedUDIDListener() {

            @Override
            public void onResult( boolean bGood) {
                if (bGood) {
                    GPSClientServerTimeLappedCertifiedV3Message m = new GPSClientServerTimeLappedCertifiedV3Message(time, timeTotal, recordingDrift, padNickname(opponent), optional, signature, extendedState, certifiedUDID);
                    sendMessage(m);
                }
            }
        }, false, 35);
    }

    /**
     * Convenience overload that sends a total time of 0.
     */
    public void sendTimeLapped( long time,
                                long recordingDrift,
                                String opponent,
                                String optional,
                                int signature,
                                int extendedState) {
        this.sendTimeLapped(time, 0, recordingDrift, opponent, optional, signature, extendedState);
    }

    /**
     * Sent without the certification step. The alert name is the track name, a colon and space,
     * then POIs.alertOnTrackName; it is formatted with the English locale, so it does not vary
     * with the device locale.
     */
    public void sendAlertOnTrackPosition( GPSCoordinateType pos,
                                          String trackName,
                                          int trackIndex) {
        String alertName = String.format(Locale.ENGLISH,
                "%s: %s", trackName, POIs.alertOnTrackName);
        GPSClientServerAlertOnTrackMessage alertMessage = new GPSClientServerAlertOnTrackMessage(
                trackIndex, pos, alertName);
        sendMessage(alertMessage);
    }

    /**
     * Exports the lap database for currentTime into the temp directory, gzips it, reads the result
     * into memory, and submits it with the lap's time and the marshalled vehicle name.
     */
    public void sendChallenge( final String realName,
                               final int currentTime,
                               final long challengeCode,
                               final boolean listed,
                               final int trackID) {
        this.performWithCertifiedUDID(new CertifiedUDIDListener() {

            @Override
            public void onResult( boolean bGood) {
                if (bGood) {
                    String filePath = PoorMansPalmOS.DmDesktopTmpDir() + "/LapTimerDB.hlptrl";
                    String compressedFilePath = PoorMansPalmOS.DmDesktopTmpDir() + "/LapTimerDB.hlptrz";
                    if (Tracing.isClassEnabled(27)) {
                        Tracing.TRACE(27, 4, "generated file to transfer...");
                    }
                    // filePath must match the file this export writes, since the next step opens
                    // it by that name.
                    ImportExport.Export(true, false, 3, null,
                            currentTime, currentTime, 255, "LapTimerDB");

                    // compress the file
                    try (FileInputStream in = new FileInputStream(filePath);
                         BufferedInputStream origin = new BufferedInputStream(in);
                         FileOutputStream dest = new FileOutputStream(compressedFilePath);
                         GZIPOutputStream out = new GZIPOutputStream(new BufferedOutputStream(dest))) {
                        // Copies in 256-byte chunks. If compression throws an IOException,
                        // filePath keeps the uncompressed name and the raw export is read and sent
                        // instead.
                        byte data[] = new byte[256];
                        int count;
                        while ((count = origin.read(data)) > 0) {
                            out.write(data, 0, count);
                        }
                        origin.close();
                        out.close();

                        if (Tracing.isClassEnabled(27)) {
                            Tracing.TRACE(27, 4, "compressed file...");
                        }
                        filePath = compressedFilePath;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Reads the whole chosen file into memory; a read failure ends the listener
                    // without sending anything.
                    byte[] _fileContents = null;
                    try (RandomAccessFile _backingFile = new RandomAccessFile(filePath, "r")) {
                        _fileContents = new byte[(int) _backingFile.length()];
                        _backingFile.readFully(_fileContents);
                        _backingFile.close();

                        if (Tracing.isClassEnabled(27)) {
                            Tracing.TRACE(27, 4, "read " + _fileContents.length + " bytes into internal byte buffer...");
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    // The lap is looked up by the same currentTime used for the export, and its
                    // vehicle index selects the name and type to marshal.
                    Laps.LapTimeType lapTime = Globals.getLaps().getLapTime(currentTime);
                    String vehicleName = Vehicles.marshalledVehicleName(
                            Globals.getVehicles().getVehicleName(lapTime.vehicleIndex),
                            Globals.getVehicles().getVehiclesType(lapTime.vehicleIndex));

                    GPSClientServerSubmitChallengeV2Message m = new GPSClientServerSubmitChallengeV2Message(
                            trackID, challengeCode, listed, lapTime.lapTime100, realName
                            , vehicleName, _fileContents, certifiedUDID);
                    sendMessage(m);
                }
            }
        }, false, 36);
    }

    /**
     * Sends the remembered group registration again; onConnectResult calls it after a successful
     * connect, so a fresh connection gets the groups again.
     */
    protected void stopInactivityTimer() {
        if (this.registeredGroupIds != null) {
            this.registerForGroupAndTrackIDs(this.registeredGroupIds);
        }
    }

    /**
     * Forces a connect and sends the list once certified. When sending, the remembered list
     * becomes plist if it is non-empty and is cleared otherwise, so null or an empty array
     * unregisters and stops later re-registration. The array is kept by reference, so later
     * changes by the caller show up when it is sent again.
     */
    public void registerForGroupAndTrackIDs(final int plist[]) {
        this.performWithCertifiedUDID(new CertifiedUDIDListener() {

            @Override
            public void onResult( boolean bGood) {
                if (bGood) {
                    GPSClientServerRegisterGroupsAndTracksMessage m = new GPSClientServerRegisterGroupsAndTracksMessage(plist, certifiedUDID);
                    if (GPSClient.this.registeredGroupIds != null) {
                        GPSClient.this.registeredGroupIds = null;
                    }
                    if ((plist != null) && (plist.length > 0)) {
                        GPSClient.this.registeredGroupIds = plist;
                    }
                    sendMessage(m);
                }
            }
        }, true, 45);
    }

    /**
     * Handles the first notification bit; does nothing when no groups were registered.
     */
    private void reregisterForGroups() {
        if (this.registeredGroupIds != null) {
            this.registerForGroupAndTrackIDs(this.registeredGroupIds);
        }
    }

    /**
     * Sends an empty registration but keeps the old list. The field is nulled for the duration of
     * the call and then restored, so reregisterForGroups can later send the same IDs again.
     */
    private void clearGroupRegistration() {
        if (this.registeredGroupIds != null) {
            int[] oldRegisteredGroupIDs = this.registeredGroupIds;
            this.registeredGroupIds = null;
            this.registerForGroupAndTrackIDs(null);
            this.registeredGroupIds = oldRegisteredGroupIDs;
        }
    }

    /**
     * Uses the same export, gzip and read steps as sendChallenge, here for the vehicle at index,
     * then submits the vehicle and registers handler for the type 31 reply. It forces a connect
     * first.
     */
    public void certifyVehicle( final GPSMessageCallback handler,
                                final int index,
                                final String name,
                                final String description) {

        this.performWithCertifiedUDID(new CertifiedUDIDListener() {

            @Override
            public void onResult( boolean bGood) {
                if (bGood) {
                    String filePath = PoorMansPalmOS.DmDesktopTmpDir() + "/LapTimerVehicleDB.hvehl";
                    String compressedFilePath = PoorMansPalmOS.DmDesktopTmpDir() + "/LapTimerVehicleDB.hvehz";
                    // filePath must name the file this export writes, since it is opened by that
                    // name below.
                    Globals.getVehicles().exportLapTimerVehicleDB(index, true, null);

                    if (Tracing.isClassEnabled(27)) {
                        Tracing.TRACE(27, 4, "generated file to transfer...");
                    }

                    // compress the file
                    try (FileInputStream in = new FileInputStream(filePath);
                         BufferedInputStream origin = new BufferedInputStream(in);
                         FileOutputStream dest = new FileOutputStream(compressedFilePath);
                         GZIPOutputStream out = new GZIPOutputStream(new BufferedOutputStream(dest))) {
                        byte data[] = new byte[256];

                        int count;
                        while ((count = origin.read(data)) > 0) {
                            out.write(data, 0, count);
                        }

                        origin.close();
                        out.close();

                        if (Tracing.isClassEnabled(27)) {
                            Tracing.TRACE(27, 4, "compressed file...");
                        }
                        
                        filePath = compressedFilePath;

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    byte[] _fileContents = null;

                    try (RandomAccessFile _backingFile = new RandomAccessFile(filePath, "r")) {
                        _fileContents = new byte[(int) _backingFile.length()];
                        _backingFile.readFully(_fileContents);
                        _backingFile.close();

                        if (Tracing.isClassEnabled(27)) {
                            Tracing.TRACE(27, 4, "read " + _fileContents.length + " bytes into internal byte buffer...");
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    // The vehicle's own ID and original contributor ID are taken from the vehicle
                    // record at index and go into the submission.
                    Vehicles.VehicleType v = Globals.getVehicles().getVehicle(index);
                    GPSClientServerSubmitVehicleCertificationV2Message m = new GPSClientServerSubmitVehicleCertificationV2Message(v.vehicleID, v.vehicleIDOriginalContributor, index, name, description, _fileContents, certifiedUDID);
                    sendMessage(m);

                    // handler is stored only after the message is sent, and only when
                    // certification succeeded; on failure the previous vehicleCallback stays in
                    // place and handler is never called.
                    if (vehicleCallback != null) {
                        vehicleCallback.cancel();
                    }

                    vehicleCallback = handler;
                }
            }
        }, true, 33);
    }

    /**
     * Asks for completions of the vehicle fields from the given prefixes; the type 50 reply goes
     * to handler, which cancels and replaces any earlier completions handler.
     */
    public void requestVehicleFieldCompletions( final int vehicleIndex,
                                                final GPSMessageCallback handler,
                                                final int format,
                                                final String makePrefix,
                                                final String modelPrefix,
                                                final String tuxNamePrefix,
                                                final String namePrefix,
                                                final String engineNamePrefix) {
        this.performWithCertifiedUDID(new CertifiedUDIDListener() {

            @Override
            public void onResult(boolean bGood) {
                if (bGood) {
                    GPSClientServerRequestVehicleFieldCompletionsMessage m =
                            new GPSClientServerRequestVehicleFieldCompletionsMessage(vehicleIndex, format,
                                    makePrefix, modelPrefix, tuxNamePrefix, namePrefix, engineNamePrefix, certifiedUDID);
                    sendMessage(m);

                    if (vehicleFieldCompletionsCallback != null) {
                        vehicleFieldCompletionsCallback.cancel();
                    }
                    vehicleFieldCompletionsCallback = handler;
                }
            }
        }, true, 50);
    }

    /**
     * Requests one vehicle by index; the type 52 reply is routed to handler.
     */
    public void requestVehicle( final GPSMessageCallback handler,
                                final int vehicleIndex) {
        this.performWithCertifiedUDID(new CertifiedUDIDListener() {

            @Override
            public void onResult( boolean bGood) {
                if (bGood) {

                    GPSClientServerRequestVehicleMessage m = new GPSClientServerRequestVehicleMessage(vehicleIndex, certifiedUDID);
                    sendMessage(m);

                    if (vehicleRequestCallback != null) {
                        vehicleRequestCallback.cancel();
                    }

                    vehicleRequestCallback = handler;
                }
            }

        }, true, 51);
    }

    /**
     * Unlike the vehicle requests, a failed certification calls handler with null, so a caller
     * waiting on it is released.
     */
    public void requestGroupDetails( final int gid,
                                     final MD5Type checksum,
                                     final GPSMessageCallback handler) {
        this.performWithCertifiedUDID(new CertifiedUDIDListener() {

            @Override
            public void onResult( boolean bGood) {
                if (bGood) {
                    GPSClientServerRequestGroupDetailsMessage m = new GPSClientServerRequestGroupDetailsMessage(gid, checksum, certifiedUDID);
                    sendMessage(m);

                    if (groupDetailsCallback != null) {
                        groupDetailsCallback.cancel();
                    }
                    groupDetailsCallback = handler;

                } else if (handler != null) {
                    handler.invokeCallback(null);
                }
            }
        }, true, 40);
    }

    /**
     * Same pattern as requestGroupDetails: the type 48 reply goes to handler, and handler receives
     * null if certification fails.
     */
    public void requestUserDetails( final int groupID,
                                    final UUID128 uuid,
                                    final MD5Type checksum,
                                    final GPSMessageCallback handler) {
        this.performWithCertifiedUDID(new CertifiedUDIDListener() {
            @Override
            public void onResult(boolean bGood) {
                if (bGood) {
                    GPSClientServerRequestUserDetailsMessage m = new GPSClientServerRequestUserDetailsMessage(groupID, uuid, checksum, certifiedUDID);
                    sendMessage(m);

                    if (userDetailsCallback != null) {
                        userDetailsCallback.cancel();
                    }
                    userDetailsCallback = handler;

                } else if (handler != null) {
                    handler.invokeCallback(null);
                }
            }
        }, true, 47);
    }

    /**
     * Same pattern: the type 43 reply goes to handler, and handler receives null if certification
     * fails.
     */
    public void requestGroupList( final GPSMessageCallback handler) {
        this.performWithCertifiedUDID(new CertifiedUDIDListener() {
            @Override
            public void onResult( boolean bGood) {
                if (bGood) {
                    GPSClientServerRequestGroupListMessage m = new GPSClientServerRequestGroupListMessage(certifiedUDID);
                    sendMessage(m);

                    if (groupListCallback != null) {
                        groupListCallback.cancel();
                    }
                    groupListCallback = handler;
                } else if (handler != null) {
                    handler.invokeCallback(null);
                }
            }
        }, true, 40);
    }

    /**
     * Sent without certification. forceNextConnect first clears any backoff and starts a connect
     * if the stream is closed; then the message goes out and handler replaces the type 11 reply
     * handler.
     */
    public void requestHallOfFame( GPSMessageCallback handler,
                                   int trackIndex,
                                   int vehicleIndex,
                                   int selectedIndex,
                                   boolean isOnlyMine,
                                   boolean isDoValidCornerPracticing,
                                   boolean isDoTopComparison,
                                   boolean isAccTimeVisible) {
        GPSClientServerRequestHallOfFameCertifiedV3Message m = new GPSClientServerRequestHallOfFameCertifiedV3Message(trackIndex, vehicleIndex, selectedIndex, isOnlyMine, isDoValidCornerPracticing, isDoTopComparison, isAccTimeVisible);
        this.forceNextConnect();
        sendMessage(m);

        if (hallOfFameCallback != null) {
            hallOfFameCallback.cancel();
        }

        hallOfFameCallback = handler;
    }

    /**
     * Same uncertified pattern; flag is passed into the request unchanged, and the reply type is
     * 14.
     */
    public void requestTracks( GPSMessageCallback handler,
                               boolean flag) {
        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 0, "call to GPSClient::requestTracks" + " (., .)");
        }
        GPSClientServerRequestTracksMessage m = new GPSClientServerRequestTracksMessage(flag);
        this.forceNextConnect();
        this.sendMessage(m);

        if (tracksCallback != null) {
            tracksCallback.cancel();
        }

        tracksCallback = handler;

        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 1, "GPSClient::requestTracks" + " ()");
        }
    }

    /**
     * Uncertified request whose type 16 reply goes to delegate_.
     */
    public void requestTrackShape( GPSMessageCallback delegate_,
                                   int trackIndex) {
        GPSClientServerRequestTrackShapeMessage m = new GPSClientServerRequestTrackShapeMessage(trackIndex);
        this.forceNextConnect();
        this.sendMessage(m);

        if (trackShapeCallback != null) {
            trackShapeCallback.cancel();
        }

        trackShapeCallback = delegate_;
    }

    /**
     * Sets the handler for messages of type 46, which arrive without a matching request here; any
     * earlier handler is cancelled.
     */
    public void registerCallBackForPositions( GPSMessageCallback c) {
        if (positionsCallback != null) {
            positionsCallback.cancel();
        }

        positionsCallback = c;
    }

    /**
     * Handler for incoming type 4 messages; any earlier one is cancelled.
     */
    public void registerCallBackForTimes( GPSMessageCallback handler) {
        if (timesCallback != null) {
            timesCallback.cancel();
        }

        timesCallback = handler;
    }

    /**
     * Handler for incoming type 5 messages; any earlier one is cancelled.
     */
    public void registerCallBackForStatus( GPSMessageCallback handler) {
        if (statusCallback != null) {
            statusCallback.cancel();
        }

        statusCallback = handler;
    }

    /**
     * Uncertified request whose type 19 reply goes to delegate_.
     */
    public void requestChallenges( GPSMessageCallback delegate_,
                                   int plist[])
    {
        GPSClientServerRequestChallengesMessage m = new GPSClientServerRequestChallengesMessage(plist);
        this.forceNextConnect();
        this.sendMessage(m);

        if (challengesCallback != null) {
            challengesCallback.cancel();
        }

        challengesCallback = delegate_;
    }

    /**
     * Sends the deletion without registering any reply handler.
     */
    public void deleteChallenge( long challUUID,
                                 int vehicleIndex) {
        GPSClientServerDeleteChallengeMessage m = new GPSClientServerDeleteChallengeMessage(vehicleIndex, challUUID);
        this.forceNextConnect();
        this.sendMessage(m);
    }

    /**
     * Uncertified request whose type 21 reply goes to delegate_.
     */
    public void requestChallenge( GPSMessageCallback delegate_,
                                  long challUUID,
                                  int vehicleIndex) {
        GPSClientServerRequestChallengeMessage m = new GPSClientServerRequestChallengeMessage(vehicleIndex, challUUID);
        this.forceNextConnect();
        this.sendMessage(m);

        if (challengeCallback != null) {
            challengeCallback.cancel();
        }

        challengeCallback = delegate_;
    }

    /**
     * Registers the device token for a vehicle once certified; a failed certification sends
     * nothing.
     */
    public void registerDeviceForNotifications( final byte[] deviceTokenString,
                                                final int vehicleIndex) {
        this.performWithCertifiedUDID(new CertifiedUDIDListener() {
            @Override
            public void onResult(boolean bGood) {
                if (bGood) {
                    GPSClientServerRegisterDeviceV2Message m = new GPSClientServerRegisterDeviceV2Message(deviceTokenString, vehicleIndex, certifiedUDID);
                    sendMessage(m);
                }
            }
        }, false, 34);
    }

    /**
     * Uncertified and with no reply handler.
     */
    public void setNotificationRead( long notificationID,
                                     byte[] deviceTokenString) {
        GPSClientServerNotificationReadMessage m = new GPSClientServerNotificationReadMessage(notificationID, deviceTokenString);
        this.forceNextConnect();
        this.sendMessage(m);
    }

    /**
     * Unlike the single-handler requests, notification replies are keyed by notification ID, so
     * several loads can be outstanding at once.
     */
    public void loadMessageNotification( GPSMessageCallback delegate_,
                                         long notificationID) {
        GPSClientServerReadNotificationMessage m = new GPSClientServerReadNotificationMessage(notificationID);
        this.forceNextConnect();
        this.sendMessage(m);

        Long notiKey = Long.valueOf(notificationID);
        GPSMessageCallback oldCallback = null;

        if (notificationCallbacks != null) {
            oldCallback = (GPSMessageCallback) notificationCallbacks.get(notiKey);
        } else {
            // The map is created on the first load.
            notificationCallbacks = new HashMap<Long, GPSMessageCallback>(10);
        }

        // A second load for the same ID cancels the earlier handler, and the put below overwrites
        // its entry.
        if (oldCallback != null) {
            oldCallback.cancel();
        }

        // drop callbacks that are no longer pending
        Set<Long> keys = new HashSet<Long>();
        // Keys are collected first and removed afterwards, because removing from the map while
        // iterating its keySet would throw ConcurrentModificationException. For example, with
        // entries for IDs 7 and 9 where 7 is no longer pending, only 9 remains before the new ID
        // is added.
        Iterator<Long> iter = notificationCallbacks.keySet().iterator();
        while ( iter.hasNext() )
        {
            Long longval = iter.next();
            GPSMessageCallback c = (GPSMessageCallback) notificationCallbacks.get(longval);
            if ( c.isPending() == false )
            {
                keys.add(longval);
            }
        }

        iter = keys.iterator();
        while ( iter.hasNext() )
        {
            Long longval = iter.next();
            notificationCallbacks.remove(longval);
        }

        // Added after pruning, so the new handler survives this round whatever its pending state.
        notificationCallbacks.put(notiKey, delegate_);
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void receivedMessage( byte amsg[]) {
        int type;

        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 0, "call to GPSClient::receivedMessage" + " (messageBytes: " + amsg.length + " bytes" + ")");
        }

        // The superclass sees every message first; then the type read from the bytes picks the
        // registered handler, which receives the raw bytes. A type whose handler is unset is
        // dropped, and types with no case are logged as errors.
        if (amsg != null) {
            super.receivedMessage(amsg);
            type = messageTypeFromBytes(amsg);
            switch (type) {
                case 4: {
                    if (timesCallback != null) {
                        timesCallback.invokeCallback(amsg);
                    }
                    break;
                }

                case 46: {
                    if (positionsCallback != null) {
                        positionsCallback.invokeCallback(amsg);
                    }
                    break;
                }

                case 5: {
                    if (statusCallback != null) {
                        statusCallback.invokeCallback(amsg);
                    }
                    break;
                }

                // Notification replies are parsed for their ID and routed to the handler that
                // loadMessageNotification stored under that ID.
                case 28: {
                    GPSClientServerNotificationMessage m = (GPSClientServerNotificationMessage) messageFromBytes(amsg);
                    Long notiKey = m.notificationID;
                    GPSMessageCallback c = (GPSMessageCallback) notificationCallbacks.get(notiKey);
                    if (c != null) {
                        c.invokeCallback(amsg);
                    }
                    break;
                }

                // Alerts need no handler: their coordinates and text update the track alert point
                // directly.
                case 6: {
                    GPSClientServerAlertOnTrackMessage alertMessage = (GPSClientServerAlertOnTrackMessage) messageFromBytes(amsg);
                    GPSCoordinateType pos = new GPSCoordinateType(alertMessage.latitude, alertMessage.longitude);
                    Globals.getPOIs().setAlertOnTrack(pos, alertMessage.alertMessage);
                    break;
                }

                case 31: {
                    if (vehicleCallback != null) {
                        vehicleCallback.invokeCallback(amsg);
                    }
                    break;
                }

                case 50: {
                    if (vehicleFieldCompletionsCallback != null) {
                        vehicleFieldCompletionsCallback.invokeCallback(amsg);
                    }
                    break;
                }

                case 41: {
                    if (groupDetailsCallback != null) {
                        groupDetailsCallback.invokeCallback(amsg);
                    }
                    break;
                }

                case 48: {
                    if (userDetailsCallback != null) {
                        userDetailsCallback.invokeCallback(amsg);
                    }
                    break;
                }

                case 43: {
                    if (groupListCallback != null) {
                        groupListCallback.invokeCallback(amsg);
                    }
                    break;
                }

                case 11: {
                    if (hallOfFameCallback != null) {
                        hallOfFameCallback.invokeCallback(amsg);
                    }
                    break;
                }

                case 14: {
                    if (tracksCallback != null) {
                        tracksCallback.invokeCallback(amsg);
                    }
                    break;
                }

                case 16: {
                    if (trackShapeCallback != null) {
                        trackShapeCallback.invokeCallback(amsg);
                    }

                    break;
                }

                case 19: {
                    if (challengesCallback != null) {
                        challengesCallback.invokeCallback(amsg);
                    }
                    break;
                }

                case 21: {
                    if (challengeCallback != null) {
                        challengeCallback.invokeCallback(amsg);
                    }
                    break;
                }

                case 52: {
                    if (vehicleRequestCallback != null) {
                        vehicleRequestCallback.invokeCallback(amsg);
                    }
                    break;
                }

                // Certification replies go to the handler registered by performWithCertifiedUDID.
                case 37: {
                    if (certifiedUDIDCallback != null) {
                        certifiedUDIDCallback.invokeCallback(amsg);
                    }
                    break;
                }

                default: {
                    Log.e("CLIENTSERVER", "received invalid GPSClientServerMessage");
                    break;
                }
            }
        }

        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 1, "GPSClient::receivedMessage" + " ()" + " returns");
        }
    }

    private static native void initIDs();

    ///////////////////////////////////////////////////////////////////////////

    private GPSMessageCallback groupListCallback;

    /**
     * Set by requestTracks; receives type 14.
     */
    private GPSMessageCallback tracksCallback;

    /**
     * Set by requestTrackShape; receives type 16.
     */
    private GPSMessageCallback trackShapeCallback;

    /**
     * Set by requestHallOfFame; receives type 11.
     */
    private GPSMessageCallback hallOfFameCallback;

    /**
     * Set by requestGroupDetails; receives type 41.
     */
    private GPSMessageCallback groupDetailsCallback;

    /**
     * Set by registerCallBackForPositions; receives type 46.
     */
    private GPSMessageCallback positionsCallback;

    /**
     * Set by registerCallBackForTimes; receives type 4.
     */
    private GPSMessageCallback timesCallback;

    /**
     * Set by registerCallBackForStatus; receives type 5.
     */
    private GPSMessageCallback statusCallback;

    /**
     * Set by certifyVehicle; receives type 31.
     */
    private GPSMessageCallback vehicleCallback;

    /**
     * Set by requestVehicle; receives type 52.
     */
    private GPSMessageCallback vehicleRequestCallback;

    /**
     * Set by requestUserDetails; receives type 48.
     */
    private GPSMessageCallback userDetailsCallback;

    /**
     * Set by requestVehicleFieldCompletions; receives type 50.
     */
    private GPSMessageCallback vehicleFieldCompletionsCallback;

    /**
     * Set by requestChallenges; receives type 19.
     */
    private GPSMessageCallback challengesCallback;

    /**
     * Set by requestChallenge; receives type 21.
     */
    private GPSMessageCallback challengeCallback;

    /**
     * Null until the first loadMessageNotification; maps a notification ID to the handler for its
     * type 28 reply.
     */
    private HashMap notificationCallbacks; // <Long, GPSMessageCallback>

    /**
     * One socket attempt. doInBackground opens the socket and starts streaming on a pool thread;
     * onPostExecute then reports the result on the main thread, where the connect state is
     * updated.
     */
    class ConnectTask extends AsyncTask {

        /**
         * Set in the background from the parameters and read again in onConnectResult for tracing.
         */
        String host;

        private ConnectTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return connectSocket( (String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onConnectResult( (Boolean) result);
        }

        /**
         * params holds the host and the port as strings; returns true only when the socket
         * connected and streaming started.
         */
        protected Boolean connectSocket( String... params) {

            Boolean flag = false;
            host = params[0];

            if (Tracing.isClassEnabled(27)) {
                Tracing.TRACE(27, 4, "connecting to " + host);
            }

            // if the messages are to the loopback adresses, we can communicate even if we have no connection

            String port = params[1];
            boolean connectMayHelp = host != null && (host.equals("localhost") || host.equals("127.0.0.1") || ReachabilityNotifier
                    .isNetworkConnected(context));
            if (connectMayHelp) {
                if (Tracing.isClassEnabled(27)) {
                    Tracing.TRACE(27, 4, "testing IP connection...");
                }

                Socket sock = new Socket();
                try {
                    // Uses a 3000 ms connect timeout; once connected, setSoTimeout(0) makes reads
                    // block with no timeout, so the stream can stay idle indefinitely.
                    sock.connect(new InetSocketAddress(host, java.lang.Integer.valueOf(port)), 3000 );
                    sock.setSoTimeout(0);

                    startStreaming( sock.getInputStream(),
                                    sock.getOutputStream());

                    flag = true;

                } catch (IOException e) {
                    if (Tracing.isClassEnabled(27)) {
                        Tracing.TRACE(27, 4, "connect failed: " + e);
                    }
                    // The socket is closed after a failed connect or stream start; errors from
                    // closing are ignored.
                    try {
                        sock.close();
                    } catch (IOException ignored) {
                    }
                }


            } else {
                if (Tracing.isClassEnabled(27)) {
                    Tracing.TRACE(27, 4, "skipping connect because server isn't the local host and we have no Wifi available");
                }
            }

            return flag;
        }

        /**
         * Clearing connectTask lets the next startConnect run. Failure closes to status 3, which
         * triggers reconnect; success sends the remembered group registration again.
         */
        protected void onConnectResult( Boolean ok) {

            if (Tracing.isClassEnabled(27)) {
                if (ok) {
                    Tracing.TRACE(27, 4, "connected to " + host + " successfully...");
                } else {
                    Tracing.TRACE(27, 4, "connection to " + host + " failed...");
                }
            }

            connectTask = null;
            if (ok == false) {
                closeToStatus(3);
            } else {
                stopInactivityTimer();
            }
        }
    }

    /**
     * Queue entry for performWithCertifiedUDID: the listener to run and the message type used to
     * find an older entry to replace.
     */
    static class PendingRequest {

        PendingRequest( CertifiedUDIDListener l,
                        int mt) {
            listener = l;
            messageType = mt;
        }

        CertifiedUDIDListener listener;
        int messageType;
    }
}
