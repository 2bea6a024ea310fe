/*
 * Session type with server, client and peer modes and an empty listener interface. The constructor
 * and methods ignore their arguments, isConnected returns a flag that starts false, and lookupPeer
 * returns null.
 */
package unnamed;

class GKSession {
    enum GKSessionMode
    {
        GKSessionModeServer,
        GKSessionModeClient,
        GKSessionModePeer,
    }

    interface GKSessionListener { };

    private boolean connected = false;

    GKSession(String sessionID, String name, GKSessionMode sessionMode)
    {
    }

    void setListener(GKSessionListener listener)
    {
    }

    boolean isConnected()
    {
        return connected;
    }

    String lookupPeer(String peerID)
    {
        return null;
    }

    void disconnect()
    {
    }

    void onPeerEvent(Object sessionID, Object eventType)
    {
    }
}
