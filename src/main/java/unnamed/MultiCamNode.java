/*
 * Base for a peer node that lazily opens a GKSession named "MultiCam" in the configured mode,
 * listens for two notification ids and resolves peer names. The constructor registers for
 * 0x1000000 and 0x80000000000 (the same ids written in decimal) with the shared notification
 * center, and finalize tears down the session and unregisters both. When the second id arrives,
 * the session's connection state is stored and the session is dropped, so the next getSession call
 * builds a fresh one. resolveName asks the session first and falls back to the external satellite.
 */
package unnamed;

import android.content.Context;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.activities.LapTimerApplication;
import unnamed.GKSession.GKSessionMode;

public abstract class MultiCamNode implements GKSession.GKSessionListener, GPSNotificationCenter.GPSNotificationListener
{
    protected GKSession session;
    protected GKSessionMode sessionConfig;
    protected Context context;
    private boolean sessionReady;
    /**
     * Creates the session on first use and hooks this node in as both its listener and its
     * peer-event handler; invalidateSession clears both hooks before nulling the field, so a
     * dropped session no longer calls back into this node.
     */
    private GKSession getSession()
    {
        if (session == null)
        {
            session = new GKSession("MultiCam", null, sessionConfig);
            session.setListener(this);
            session.onPeerEvent(this, null);
        }
        return session;
    }
    protected void invalidateSession()
    {
        Tracing.TRACE(15,  0,"call to MultiCamNode::invalidateSession ()");
        if (session!=null)
        {
            Tracing.TRACE(15,  4, "session found, invalidating...");
            session.disconnect();
            session.setListener(null);
            session.onPeerEvent(null, null);
            session = null;
        }
        Tracing.TRACE(15,  1,"MultiCamNode::invalidateSession () returns");
    }
    /**
     * Acts only when a session exists, so no session is built just to be discarded; the connection
     * flag is read before invalidateSession disconnects it.
     */
    private void refreshSession()
    {
        if (session!=null)
        {
            sessionReady = getSession().isConnected();
            invalidateSession();
        }
    }
    public void onSessionChanged()
    {
    }
    private void onStorageChanged()
    {
    }
    @Override
    public void onEvent(long notification_id, Object object)
    {
        // These are bit tests, so a notification id carrying both bits runs both handlers, storage
        // first.
        if ((notification_id & 0x1000000L) != 0) onStorageChanged();
        if ((notification_id & 0x80000000000L) != 0) refreshSession();
    }
    public MultiCamNode(GKSessionMode config, Context context)
    {
        this.sessionConfig = config;
        this.context = context;
        GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(16777216L, this);
        GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(8796093022208L, this);
    }
    @Override
    protected void finalize() throws Throwable
    {
        invalidateSession();
        GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(16777216L, this);
        GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(8796093022208L, this);
        super.finalize();
    }
    private boolean isLicensed()
    {
        return VideoControlCenter.usesExternalCamera(LapTimerApplication.getSharedSelectionManager().getVideoSelection());
    }
    /**
     * Without snapshot support the node is always restricted; otherwise it is restricted unless
     * the current video selection uses an external camera.
     */
    public boolean isRestricted()
    {
        if (Defines.supportsSnapshots) return !isLicensed();
        return true;
    }
    public String resolveName(String name)
    {
        // A null peer lookup falls back to the external satellite, whose answer is returned as is,
        // null included.
        String val = getSession().lookupPeer(name);
        if (val==null)
        {
            val = MultiCamExternalSatellite.getInstance(context).getExternalValue(name);
        }
        return val;
    }
}
