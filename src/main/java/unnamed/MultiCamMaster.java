/*
 * Runs the master side of a multi-camera setup as one shared instance. It tracks connected
 * satellite proxies and an external camera, and drives them through a connection mode. Mode
 * requests pass through setConnectionMode. Three countdown timers cycle the connection:
 * try-to-connect opens a 30-second discovery window, then pauses 60 seconds before retrying, and a
 * deferred close keeps connections for 60 seconds before dropping them. Controllers can push a
 * temporary mode onto a stack and pop it later; the saved mode and the requested mode are merged.
 * Recording assigns camera IDs and adjusts thumbnail generation, and session notifications
 * re-apply the current mode.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.model.UserManager;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.activities.LapTimerApplication;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Registered with the notification center for three events in the constructor and reacts to them
 * in onEvent; listeners are kept through weak references.
 */
public class MultiCamMaster extends MultiCamNode implements GPSNotificationCenter.GPSNotificationListener
{    
    // enums
    static public enum ConnectionMode
    {
        SatellitesConnectionUnknown,
        SatellitesConnectionCloseAll,
        SatellitesConnectionDeferredCloseAll,
        SatellitesConnectionKeep,
        SatellitesConnectionTryToConnect;
        
        /**
         * Picks the stronger of two modes by fixed priority TryToConnect > Keep > DeferredCloseAll
         * > CloseAll > Unknown, so argument order does not matter; for example merge(Keep,
         * CloseAll) gives Keep and merge(Unknown, Unknown) gives Unknown.
         */
        static ConnectionMode mergeConnectionModes( ConnectionMode s1, ConnectionMode s2 )
        {
            if( s1 == SatellitesConnectionTryToConnect || s2 == SatellitesConnectionTryToConnect )
            	return SatellitesConnectionTryToConnect;
            
            if( s1 == SatellitesConnectionKeep || s2 == SatellitesConnectionKeep)
            	return SatellitesConnectionKeep;
            
            if( s1 == SatellitesConnectionDeferredCloseAll || s2 == SatellitesConnectionDeferredCloseAll)
            	return SatellitesConnectionDeferredCloseAll;
            
            if( s1 == SatellitesConnectionCloseAll || s2 == SatellitesConnectionCloseAll)
            	return SatellitesConnectionCloseAll;
            
            return SatellitesConnectionUnknown;
        }
    }
    
    // interfaces
    /** MultiCamMaster 的监听接口 */
    static public interface MultiCamListener
    {
        public void onMultiCamReady( MultiCamMaster master, Context context );
        /**
         * Receives the arguments of onThumbnailReceived unchanged, together with this master.
         */
        public void onThumbnailReceivedFrom( String senderName, Bitmap bitmap, String multiCamIdSuffix, long timestamp, int placeholderMode, MultiCamMaster master );
    };
	
    // instance
    static private MultiCamMaster sharedInstance = null;

	// state
	private ConnectionMode   connectionMode;
	/**
	 * Connect fires after 30 s, retry and disconnect after 60 s; each callback clears its own
	 * field first, and cancelTimers cancels and clears all three.
	 */
	private CountdownTimer  connectTimer, 
				  			disconnectTimer,
				  			retryTimer;
	/**
	 * Both flags are read by adjustThumbnailGeneration; recording is set by start/stopRecording
	 * and liveThumbnails by setLiveThumbnails.
	 */
	private boolean recording,
	 			    liveThumbnails;
	/**
	 * Holds the mode captured at startRecording, which stopRecording restores.
	 */
	private ConnectionMode  modeBeforeRecording;
    /**
     * Each entry is a Map with "MODE" (the mode in force before the push) and "PUSHINGCONTROLLER";
     * the last element is the most recent push.
     */
    private Vector  connectionModeStack;
	/**
	 * Only its null-ness is used: a non-null value means discovery is running, as set by
	 * setAvailable.
	 */
	private Object serviceBrowser;
	// listeners
	private Set listeners;
	
	// sessions of SatelliteProxy (one for every connected satellite)
	private Map satellites;
	
	// notifications
	@Override
    public  void onEvent( long aEventMask, Object aObject )
	{
		// The masks match the IDs registered in the constructor (0x1000000 = 16777216, 0x80000 =
		// 524288, 0x2000000 = 33554432); if both of the first two bits are set, onSessionChanged
		// runs twice.
		if( (aEventMask & 0x1000000L) != 0 )
		{
            onSessionChanged();
		}
		if( (aEventMask & 0x80000L) != 0 )
		{
			onSessionChanged();
		}
		if( (aEventMask & 0x2000000L) != 0 )
		{
			// Re-applying the current mode only has an effect in TryToConnect, because
			// setConnectionMode skips an unchanged mode in every other case.
			reapplyMode();
		}
        super.onEvent( aEventMask, aObject );
	}
    
	/**
	 * Protected so that instances come from getInstance; the session runs in peer mode.
	 */
	protected MultiCamMaster( MultiCamListener aListener, Context context )
	{
		super( GKSession.GKSessionMode.GKSessionModePeer, context );
		if( aListener != null )
		{
			addListener( aListener );
		}
		satellites = new HashMap( 3 );
		// Starting at Unknown makes the first concrete mode request count as a change.
		connectionMode = ConnectionMode.SatellitesConnectionUnknown;
		// These three IDs are the ones onEvent tests with its bit masks.
		GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification( 16777216L, this );
		GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification( 524288L, this );
		GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification( 33554432L, this );
	}
	
	private void reapplyMode()
	{
		setConnectionMode( connectionMode );
	}

	@Override
    protected void finalize()
	    throws Throwable
    {
		// Tears down in this order: timers first, so no callback can restart a cycle; then
		// unregister; then disconnect.
		cancelTimers();
		GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification( this );
		disconnectSatellites();
        super.finalize();
    }
    
	/**
	 * Get master singleton instance.
	 */
	static public MultiCamMaster getInstance( Context context )
    {
	    // With a null context and no instance yet, this returns null; the application context is
	    // stored so the singleton does not hold an activity.
	    if( sharedInstance == null && context != null )
	    {
	    	sharedInstance = new MultiCamMaster( null, context.getApplicationContext() );
	    }

	    return sharedInstance;
    }
	
	// session information
	/** 获取所有连接的卫星列表*/
	public Collection getSession()
	{
		// Returns the map's live values view, so later connects or disconnects show through it.
		return satellites.values();
	}
	
	/** 获取卫星连接数量 */
	public int countSatellites(Context context)
	{
		// Adds one for the external camera; for example, two proxies plus a connected external
		// camera gives 3.
		return getSession().size()+(MultiCamExternalSatellite.getInstance(context).isConnected()?1:0);
	}
	
	/** 服务浏览器是否在运行，或外部卫星是否可用 */
	public boolean refreshSession()
	{
	    // True while discovery runs; otherwise reports whether the external camera is available.
	    // setConnectionMode uses this to decide whether to stop discovery.
	    if( serviceBrowser != null )
	    {
	    	return true;
	    }
	    else
	    {
	    	return MultiCamExternalSatellite.getInstance(context).isAvailable();
	    }
	}
	
	/** 开始/停止发现卫星  */
	public void setAvailable( boolean fAvailable )
    {
	    if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 0, "call to MultiCamNode::setAvailable (" + fAvailable + ")" );
	    // Acts only on a transition; repeating the current state only writes trace lines. The
	    // placeholder Object marks discovery as running.
	    if( fAvailable == true && serviceBrowser == null )
	    {
	    	if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 4, "creating and starting service browser..." );
	    	serviceBrowser = new Object();
	    	refreshServiceBrowser();
	    }
	    else if( fAvailable == false && serviceBrowser != null )
	    {
	    	if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 4, "stopping and removing service browser..." );
	    	serviceBrowser = null;
	    	refreshServiceBrowser();
	    }
	    if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 1, "MultiCamNode::setAvailable () returns" );
    }
	
	/** whether any satellite is connected, locally or externally */
	public boolean isLicensed()
	{
		// Despite its name, this reports whether any satellite or the external camera is
		// connected.
		return (satellites.size() > 0) || MultiCamExternalSatellite.getInstance(context).isConnected();
	}
		
	/** whether external cams are selected for video while none is connected */
	public boolean hasError()
	{
		// True when the video selection uses an external camera but nothing is connected.
		return VideoControlCenter.usesExternalCamera(LapTimerApplication.getSharedSelectionManager().getVideoSelection()) && !isLicensed();
	}

	public boolean  onStorageChanged()
    {
	    return refreshSession();
    }
	
	// main public interface

	/**
	 * 设置卫星连接模式
	 * return 旧连接模式
	 **/
	public ConnectionMode setConnectionMode( ConnectionMode newMode )
	{
		if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 0, "call to MultiCamMaster::setSatellitesConnectionMode (newMode: '" + newMode + "')" );
		// The previous mode is returned even when the request is ignored, and pushConnectionMode
		// saves that value.
		ConnectionMode oldMode = connectionMode;

		// Without the satellites add-on, the mode stays as it is and nothing else happens.
		if( AddOnsManager.isProductAvailable(Defines.SatellitesEnabled) == false )
		{
			if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 4, "MultiCam disabled / unavailable, ignored..." );
		}
		else if( newMode != connectionMode || connectionMode == ConnectionMode.SatellitesConnectionTryToConnect )
		{
			// Reached only for a different mode or when the mode is already TryToConnect, so a
			// repeated TryToConnect restarts the connect cycle. Unknown falls to default and
			// leaves the mode unchanged.
			switch( newMode )
			{
				case SatellitesConnectionCloseAll:
				{
					connectionMode = newMode;
					disconnectSatellites();
				}
				break;
				
				case SatellitesConnectionDeferredCloseAll:
				{
					connectionMode = newMode;
					// Stops discovery; setAvailable(false) is a no-op when no browser runs, for
					// example when only the external camera is available.
					if( refreshSession() )
					{
						setAvailable(false);
					}
					// Connections are held for 60 seconds only if there are any; otherwise the
					// mode drops straight to CloseAll and everything is closed now.
					if( isLicensed() )
					{
						disconnectSatellitesAfterDelay();
					}
					else
					{
						connectionMode = ConnectionMode.SatellitesConnectionCloseAll;
						disconnectSatellites();
					}
				}
				break;
				
				case SatellitesConnectionKeep:
				{
					connectionMode = newMode;
					// Keep stops discovery but leaves connections and timers alone; any pending
					// timer callback checks the mode and does nothing outside its own mode.
					if( refreshSession() )
					{
						setAvailable(false);
					}
				}
				break;
				
				case SatellitesConnectionTryToConnect:
				{
					connectionMode = newMode;
					// Opens the 30-second connect window and makes the external camera available
					// too.
					connectToSatellites();
					MultiCamExternalSatellite.getInstance(context).makeAvailableForCam();
				}
               break;
                
				default:
					break;
			}
		}
		else
		{
			if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 4, "mode unchanged, ignored..." );
		}
		if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 1, "MultiCamMaster::setSatellitesConnectionMode () returns '" + oldMode + "'" );
		return oldMode;
	}
	
	/**
	 * 更改连接模式, 并保存一个老的模式
	 */
	public void pushConnectionMode( ConnectionMode newMode, Object controllingObject )
	{
		if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 0, "call to MultiCamMaster::pushSatellitesConnectionMode:forControllingObject (newMode: '" + newMode + "', controllingObject: " + controllingObject + ")" );
		// The mode in force before the change is what gets saved, so a later pop can restore it.
		ConnectionMode currentMode = setConnectionMode( newMode );
		Map aDict = new HashMap();
		aDict.put( "MODE",            currentMode );
		aDict.put( "PUSHINGCONTROLLER", controllingObject );
        getConnectionModeStack().add( aDict );
        if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 1, "MultiCamMaster::pushSatellitesConnectionMode:forControllingObject () returns" );
	}
	/**
	 * 弹出保存的模式，并恢复连接状态
	 */
	public void popConnectionMode(ConnectionMode newMode, Object aControllingObject )
	{
		if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 0, "call to MultiCamMaster::popSatellitesConnectionModeAndSet:forControllingObject (newMode: '" + newMode + "', controllingObject: " + aControllingObject + ")" );
        boolean controllerMismatch = false;
		// An empty stack is only logged; the mode is left unchanged.
		if( getConnectionModeStack().size() == 0 )
		{
			Log.e( "ERROR", "empty connectionModeStack when popping" );
		}
		if( getConnectionModeStack().size() > 0 )
		{
			Map savedDictionary = (Map)(getConnectionModeStack().lastElement());
			// Controllers are compared by identity, not equals.
			if( savedDictionary.get( "PUSHINGCONTROLLER" ) != aControllingObject )
			{
				Log.e( "ERROR", "controller mismatch when popping satelliteConnection" );
				if(Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 4, "controller mismatch when popping satelliteConnection" );
				// Searches from the top down for the caller's entry. For a stack [A, B, C] popped
				// by A, n goes 2, 1, 0 and stops at A. The entries above it (C, then B) are then
				// removed and A's entry becomes the one to restore.
				int n = getConnectionModeStack().size()-1; 
				while( true )
				{
					if( ((Map)getConnectionModeStack().elementAt(n)).get( "PUSHINGCONTROLLER" ) == aControllingObject ) break;
					if( n == 0 )
					{
						controllerMismatch = true;
						if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 4, "not successful finding the popped satelliteConnection" );
						break;
					}
					--n;
				}
				// This check is repeated because the loop also exits at n == 0 without a match.
				if( ((Map)getConnectionModeStack().elementAt(n)).get( "PUSHINGCONTROLLER" ) == aControllingObject )
				{
					for( int nRemove = getConnectionModeStack().size()-1; nRemove>n; --nRemove )
					{
						if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 4, "removing one dangling satelliteConnection..." );
						getConnectionModeStack().removeElementAt(nRemove);
					}
					savedDictionary = (Map)getConnectionModeStack().lastElement();
				}
			}
			// If no entry belongs to the caller, both the stack and the mode are left untouched.
			if( controllerMismatch == false )
			{
				if( savedDictionary.get( "PUSHINGCONTROLLER" ) != aControllingObject )
				{
					Log.e( "ERROR", "error in popping recovery routine!" );
				}
				// The stronger of the requested mode and the saved mode wins; for example, popping
				// with CloseAll over a saved Keep restores Keep.
				ConnectionMode aMergedMode = ConnectionMode.mergeConnectionModes( newMode, (ConnectionMode)savedDictionary.get( "MODE" ) );
				setConnectionMode( aMergedMode);
				// The entry is removed only after the merged mode has been applied.
				getConnectionModeStack().removeElementAt( getConnectionModeStack().size()-1 );
			}
		}
		if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 1, "MultiCamMaster::popSatellitesConnectionModeAndSet:forControllingObject () returns" );
	}
	
	/**
	 * 准备录像
	 */
	public void prepareCamera()
	{
		if( Tracing.isClassEnabled(14) ) Tracing.TRACE( 14, 0, "call to MultiCamMaster::prepareCamera ()" );
		// Switches the satellites' view, prepares the external camera, then applies the stored
		// video preset.
		requestShowView( "Video" );
		MultiCamExternalSatellite.getInstance(context).prepareCam();
		applyCameraPreset();
		if( Tracing.isClassEnabled(14) ) Tracing.TRACE( 14, 1, "MultiCamMaster::prepareCamera () returns" );
	}
	
	/**
	 * 切换到视频列表
	 */
	public void cooldownCamera()
	{
		if( Tracing.isClassEnabled(14) ) Tracing.TRACE( 14, 0, "call to MultiCamMaster::cooldownCamera ()" );
		// The reverse of prepareCamera, but no preset is applied.
		requestShowView( "Video List" );
		MultiCamExternalSatellite.getInstance(context).cooldownCam();
		if( Tracing.isClassEnabled(14) ) Tracing.TRACE( 14, 1, "MultiCamMaster::cooldownCamera () returns" );
	}
	
	// listeners
	/**
	 * 添加监听器
	 */
	public void addListener( MultiCamListener listener)
	{
		if( listeners == null )
		{
			// Created on first use; the constructor calls this when it is given a listener.
			listeners = new HashSet(5);
		}
		// WeakReference does not override equals, so adding the same listener twice stores two
		// entries and removeListener drops only one of them.
		listeners.add( new WeakReference<MultiCamListener>(listener) );
	}
	public void removeListener( MultiCamListener listener )
	{
		if( listeners != null )
		{
            WeakReference foundObject = null;
            for( WeakReference wListener : (Set<WeakReference> )listeners )
            {
                // Matches by identity of the referent; entries whose referent has been collected
                // stay in the set and are skipped by the notify loops.
                if( wListener.get() == listener )
                {
                    foundObject = wListener;
                    break;
                }
            }
            if( foundObject != null )
            {
	            listeners.remove( foundObject );
            }
		}
	}
	
	public void notifyListeners()
	{
		if( listeners != null )
		{
			// The set is iterated when the task runs on the main thread, not when it is posted, so
			// it sees listeners added in between.
			MainThreadUtils.MainThreadTask notificationStep = new MainThreadUtils.MainThreadTask()
			{
                @Override
                public void execute()
                {
                    for( WeakReference wListener: (Set<WeakReference>)listeners )
                    {
                    	MultiCamListener aListener = (MultiCamListener)wListener.get();
                    	if( aListener != null )
                    	{
                        	aListener.onMultiCamReady( MultiCamMaster.this, context );
                    	}
                    }
                }
			};
			MainThreadUtils.runOnMainThread( notificationStep );
		}
	}
	
	/**
	 * 断开所有卫星连接
	 */
	private void disconnectSatellites()
	{
		if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 0, "call to MultiCamMaster::disconnectSatellites ()" );
		// With the add-on missing, nothing is released and listeners are not notified.
		if( AddOnsManager.isProductAvailable(Defines.SatellitesEnabled) )
		{
			if( session != null )
			{
				// Discovery stops and the retry timer is dropped before releasing, so no new
				// connect cycle starts during teardown.
				setAvailable( false );
				if( retryTimer != null )
				{
					retryTimer.cancel();
					retryTimer = null;
				}
				if( satellites.size() > 0 )
				{
					Iterator itSatellites = satellites.values().iterator();
					while( itSatellites.hasNext() )
					{
						SatelliteProxy aSatellite = (SatelliteProxy)itSatellites.next();
						aSatellite.release();
					}
					// Each proxy is released before the map is cleared, so none is dropped without
					// a release call.
					satellites.clear();
				}
				invalidateSession();
			}
			// The external camera is disconnected and listeners are notified even when there is no
			// session.
			MultiCamExternalSatellite.getInstance(context).disconnectCam();
			notifyListeners();
		}
		if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 1, "MultiCamMaster::disconnectSatellites () returns" );
	}
	
	/**
	 * 取消计时器
	 */
	private void cancelTimers()
	{
		// Safe to call repeatedly; cancelled timers are set to null so the callbacks and later
		// calls see them as gone.
		if( retryTimer != null )
		{
			retryTimer.cancel();
			retryTimer = null;
		}
		if( disconnectTimer != null )
		{
			disconnectTimer.cancel();
			disconnectTimer = null;
		}
		if( connectTimer != null )
		{
			connectTimer.cancel();
			connectTimer = null;
		}
	}
	
	/**
	 * 延迟60秒后断开卫星连接
	 */
	private void disconnectSatellitesAfterDelay()
	{
		if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 0, "call to MultiCamMaster::disconnectSatellitesAfterDelay ()" );
		// Cancelling first ensures that a pending connect or retry timer cannot reopen connections
		// during the 60-second hold.
		cancelTimers();
		if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 4, "keep connection for 60.0 seconds..." );
		disconnectTimer = new CountdownTimer( 60000L, null, false )
		{
			@Override
			protected void onTimerFired( Object data )
			{
				// Passes the timer itself; the handler does not use the argument.
				onDisconnectTimeReached(this);
			}
		};
		if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 1, "MultiCamMaster::disconnectSatellitesAfterDelay () returns" );
	}
	
	/**
	 * 断开时间到达
	 */
	private void onDisconnectTimeReached( CountdownTimer timer )
	{
		if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 0, "call to MultiCamMaster::disconnectTimeReached (.)" );
		// Connections are dropped only if the mode is still DeferredCloseAll when the timer fires;
		// if it was switched to Keep or TryToConnect meanwhile, the connections are kept.
		disconnectTimer = null;
		if( connectionMode == ConnectionMode.SatellitesConnectionDeferredCloseAll )
		{
			cancelTimers();
			disconnectSatellites();
			// Recording CloseAll after the disconnect means a later CloseAll request is treated as
			// unchanged and skipped.
			connectionMode = ConnectionMode.SatellitesConnectionCloseAll;
		}
		if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 1, "MultiCamMaster::disconnectTimeReached () returns" );
	}
	
	/**
	 * 连接到有效的卫星
	 */
	private void connectToSatellites()
	{
		if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 0, "call to MultiCamMaster::connectToSatellites ()" );
		// Any earlier window, pause or deferred close is cancelled before the new 30-second window
		// is armed.
		cancelTimers();
		
		if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 4, "allow connections next 30.0 seconds..." );
		
		connectTimer = new CountdownTimer( 30000L, null, false )
		{
			@Override
			protected void onTimerFired( Object data )
			{
				onConnectionTimeEnded(this);
			}
		};
		
		// Discovery starts only when neither a browser is running nor the external camera is
		// available.
		if( refreshSession() == false )
		{
			setAvailable( true );
		}
		if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 1, "MultiCamMaster::connectToSatellites () returns" );
	}
	private void onRetryTimeReached( CountdownTimer timer )
	{
		if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 0, "call to MultiCamMaster::tryNextConnectToSatellites ()" );
		// Together with onConnectionTimeEnded this forms a loop while the mode stays TryToConnect:
		// a 30 s window, a 60 s pause, then a new window.
		retryTimer = null;
		if( connectionMode == ConnectionMode.SatellitesConnectionTryToConnect )
		{
			cancelTimers();
			connectToSatellites();
		}
		if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 1, "MultiCamMaster::tryNextConnectToSatellites () returns" );	
	}
	private void onConnectionTimeEnded( CountdownTimer timer )
	{
		if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 0, "call to MultiCamMaster::connectionTimeEnded ()" );
		connectTimer = null;
		// When the window ends without the mode having changed, discovery stops and the 60-second
		// pause is armed.
		if( connectionMode == ConnectionMode.SatellitesConnectionTryToConnect )
		{
			cancelTimers();
			setAvailable( false );
			if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 4, "sleeping for 60.0 seconds until next try..." );
			retryTimer = new CountdownTimer( 60000L, null, false )
			{
				@Override
				protected void onTimerFired( Object data )
				{
					onRetryTimeReached(this);
				}
			};
		}
		if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 1, "MultiCamMaster::connectionTimeEnded () returns" );
	}
	
	
	/** connection mode stack **/
	private Vector getConnectionModeStack()
	{
		// Created on first use with room for three entries.
		if( connectionModeStack == null )
		{
			connectionModeStack = new Vector(3);
		}
		return connectionModeStack;
	}
	
	
	public boolean isRecording()
	{
		return recording;
	}

	/** 录像时，主卫星视频开始录像 */
	public void startRecording()
	{
		if( Tracing.isClassEnabled(14) ) Tracing.TRACE( 14, 0, "call to MultiCamMaster::startRecording ()" );
		// Set before adjustThumbnailGeneration so that it takes the recording branch.
		recording = true;
		if( isLicensed() )
		{
			if( Tracing.isClassEnabled(14) ) Tracing.TRACE( 14, 4, "isConnectedWithSatellites () = true" );
			adjustThumbnailGeneration();
			// n numbers the proxies in map iteration order; for n = 2 the high nibble 0 and the
			// low nibble 2 each go through hexDigit to form the two-character suffix.
			short n = 0;
			Iterator itSatellites = satellites.values().iterator();
			while( itSatellites.hasNext() )
			{
				SatelliteProxy aSatellite = (SatelliteProxy)itSatellites.next();
				aSatellite.multiCamId = generateMultiCamIdSuffix(n);
				Log.w( "IMPLMISSING", "MultiCamMaster: wantsStartWithMultiCamID" );
				++n;
			}
			if( MultiCamExternalSatellite.getInstance(context).isConnected() )
			{
				// The external camera's suffix is the first two characters of
				// UrlConstants.gpChars, so that array needs at least two entries.
				MultiCamExternalSatellite.getInstance(context).cameraName = generateMultiCamId(UrlConstants.gpChars);
				if( Tracing.isClassEnabled(20) ) Tracing.TRACE( 20, 4, "MultiCamExternalSatellite.multiCamID set to " + MultiCamExternalSatellite.getInstance(context).cameraName );
				MultiCamExternalSatellite.getInstance(context).startRecording();
			}
		}
		// During recording, TryToConnect is lowered to Keep so discovery stops while existing
		// connections stay; other modes are kept.
		modeBeforeRecording = connectionMode;
		if( modeBeforeRecording == ConnectionMode.SatellitesConnectionTryToConnect )
		{
			MultiCamMaster.getInstance(context).setConnectionMode( ConnectionMode.SatellitesConnectionKeep );
		}
		if( Tracing.isClassEnabled(14) ) Tracing.TRACE( 14, 1, "MultiCamMaster::startRecording () returns" );
	}
	public void stopRecording()
	{
		if( Tracing.isClassEnabled(14) ) Tracing.TRACE( 14, 0, "call to MultiCamMaster::stopRecording ()" );
		recording = false;
		if( isLicensed() )
		{
			MultiCamExternalSatellite.getInstance(context).stopRecording();
		}
		// Restores the mode saved by startRecording; thumbnails are adjusted after the recording
		// flag is cleared.
		MultiCamMaster.getInstance(context).setConnectionMode( modeBeforeRecording ); 
		adjustThumbnailGeneration();
		if( Tracing.isClassEnabled(14) ) Tracing.TRACE( 14, 1, "MultiCamMaster::stopRecording () returns" );
	}
	
	/** 设置live thumbnail 生成 */
	public void setLiveThumbnails( boolean aLiveThumbnails, boolean forceUpdate )
	{
		if( Tracing.isClassEnabled(14) ) Tracing.TRACE( 14, 0, "call to MultiCamMaster::setLiveThumbnails (liveThumbnails = " + aLiveThumbnails + ", forceUpdate = " + forceUpdate + ")" );
		// A changed value always forces an update; forceUpdate lets a caller re-apply an unchanged
		// value.
		if( aLiveThumbnails != liveThumbnails )
		{
			liveThumbnails = aLiveThumbnails;
			forceUpdate = true;
		}
		if( forceUpdate )
		{
			adjustThumbnailGeneration();
		}
		if( Tracing.isClassEnabled(14) ) Tracing.TRACE( 14, 1, "MultiCamMaster::setLiveThumbnails ()" );
	}
	
	/**
	 * 为指定圈添加所有卫星的原始视频
	 */
	public void addRawVideosForLap( int aLapIndex, long ticks100, long mainVideoSyncPoint100 )
	{
		if( Tracing.isClassEnabled(14) ) Tracing.TRACE( 14, 0, "call to MultiCamMaster::addRawVideosForLapIndex:atTicks:andMainVideoSyncPoint: (., ticks100 = " + ticks100 + ", mainVideoSyncPoint100 = " + mainVideoSyncPoint100 + ")" );
		MultiCamExternalSatellite aExternalSatellite = MultiCamExternalSatellite.getInstance(context);
		if( aExternalSatellite.isConnected() )
		{
			// If the external camera has no valid time since start, the main video's sync point is
			// used instead, so every video gets an offset.
			long satelliteSyncPoint100 = aExternalSatellite.getTimeSinceStart( ticks100 );
			if( Timer.isInvalidTime( satelliteSyncPoint100 ) )
			{
				satelliteSyncPoint100 = mainVideoSyncPoint100;
			}
			Globals.getLaps().addRawVideo( aLapIndex, UrlUtils2.normalizeUrl(UrlUtils2.buildUrl(aExternalSatellite.cameraName)), satelliteSyncPoint100 );
		}
		Iterator itSatellites = this.getSession().iterator();
		while( itSatellites.hasNext() )
		{
			SatelliteProxy aSatellite = (SatelliteProxy)itSatellites.next();
			long satelliteSyncPoint100 = aSatellite.getSyncPoint( ticks100 );
			if( Timer.isInvalidTime( satelliteSyncPoint100 ) )
			{
				if( Tracing.isClassEnabled(14) ) Tracing.TRACE( 14, 4, "satelliteSyncPoint100 set to mainVideoSyncPoint100 as synchronization between master and satellite is not yet finished" );
				satelliteSyncPoint100 = mainVideoSyncPoint100;
			}
			else
			{
				if( Tracing.isClassEnabled(14) ) Tracing.TRACE( 14, 4, "satelliteSyncPoint100 set to " + satelliteSyncPoint100 );
			}
			// Each satellite's video is registered under the URL built from the multiCamId
			// assigned in startRecording.
			Globals.getLaps().addRawVideo( aLapIndex, UrlUtils2.normalizeUrl(UrlUtils2.buildUrl(aSatellite.multiCamId)), satelliteSyncPoint100 );
		}
		if( Tracing.isClassEnabled(14) ) Tracing.TRACE( 14, 1, "MultiCamMaster::addRawVideosForLapIndex:atTicks:andMainVideoSyncPoint: () returns" );
	}
	
	
	/** 从卫星接收到缩略图 */
	public void onThumbnailReceived( Bitmap bitmap, String sender, String multiCamID, long timeSinceStart100, int placeholderMode )
	{
		if( Tracing.isClassEnabled(14) ) Tracing.TRACE( 14, 4, "received thumbnail from " + sender + " with multiCamID " + multiCamID );
		if( listeners != null )
		{
			// Unlike notifyListeners, this calls the listeners directly on the calling thread.
			for( WeakReference wListener : (Set<WeakReference>)listeners )
			{
				MultiCamListener listener = (MultiCamListener)wListener.get();
				if( listener != null )
				{
					listener.onThumbnailReceivedFrom( sender, bitmap, multiCamID, timeSinceStart100, placeholderMode, this );
				}
			}
		}
	}
	
	/**
	 * Key under which the images of a sender show on the dashboard: the device name for the
	 * external cam, the sender itself for a satellite.
	 */
	public String getImageKey( String sender )
	{
		// Calling equals on the literal handles a null sender, which is returned as null.
		if( "externalcam".equals( sender ) )
		{
			return MultiCamExternalSatellite.getInstance(context).getDeviceName();
		}
		return sender;
	}

	/**
	 * 读取设置
	 */
	public void applyCameraPreset()
	{
		// A preset of 0 sends no request to the satellites; the external camera's preset is
		// updated in every case.
		if( PoorMansPalmOS.PrefGetAppIntPreference("kMultiCamPreset") != 0 )
		{
			requestVideoPreset( PoorMansPalmOS.PrefGetAppIntPreference("kMultiCamPreset") );																									  
		}
		MultiCamExternalSatellite.getInstance(context).updateVideoPreset();
	}
	
	/**
	 * 由驾驶员ID、当前时间和后缀生成MultiCamID。
	 ******************************************************************************/
	static private String generateMultiCamId( char[] aMultiCamIdSuffix )
	{
		// The 15-character template holds the driver ID in positions 0-2, '-' in position 3, eight
		// time digits in positions 4-11, '-' in position 12 and the two-character suffix in
		// positions 13-14.
		char[] tmp = {'X', 'X', 'X', '-', 'T', 'T', 'T', 'T', 'T', 'T', 'T', 'T', '-', 'S', 'N' };
		String aDriverId = UserManager.getDriverID();
		// A missing driver ID, or one shorter than defaultDriverIDLength, is replaced by the
		// placeholder, so the charAt loop stays within the string.
		if( aDriverId == null || aDriverId.length() < UserManager.defaultDriverIDLength )
		{
			aDriverId = UserManager.placeholderDriverID;
		}
		for( int i=0; i<UserManager.defaultDriverIDLength; ++i )
		{
			tmp[i] = aDriverId.charAt(i);
		}
		long t = PoorMansPalmOS.TimGetSeconds();
		// Uses only the low 32 bits of the seconds, most significant byte first: the byte at sh =
		// 3 fills positions 4-5 and the byte at sh = 0 fills positions 10-11, each high nibble
		// first.
		int sh = 3;
		for( int i=0; i<4; ++i )
		{
            byte b = (byte)( (t >> (sh*8)) & 0xFF );
            tmp[4+i*2]   = (char)(sh==3?GeoFileUtils.hexDigit((b&0xF0)>>4):GeoFileUtils.hexDigit((b&0xF0)>>4));
			tmp[4+i*2+1] = GeoFileUtils.hexDigit(b&0x0F);
			--sh;
		}
		tmp[13] = aMultiCamIdSuffix[0];
		tmp[14] = aMultiCamIdSuffix[1];
		String multiCamId = String.copyValueOf(tmp);
		if( multiCamId.length() != 15 )
		{
			Log.e( "ERROR", "invalid multiCamID generated" );
		}
		return multiCamId;
	}
	/**
	 * Only the low 8 bits of aSuffix are used; for example, 0x1A2 gives high nibble 0xA and low
	 * nibble 0x2.
	 */
	static private String generateMultiCamIdSuffix( short aSuffix )
	{
		char[] txt = new char[2];
		txt[0] = GeoFileUtils.hexDigit( (aSuffix & 0xF0) >> 4 );
		txt[1] = GeoFileUtils.hexDigit( aSuffix & 0x0F );
		return generateMultiCamId( txt );
	}
	
	/** 根据连接, 录像和实时缩略图标志, 调整缩略图生成 */
	private void adjustThumbnailGeneration()
	{
		if( Tracing.isClassEnabled(14) ) Tracing.TRACE( 14, 0, "call to MultiCamMaster::adjustThumbnailGeneration ()" );
		// adjust thumbnail generation for satellites only if there are applicable satellites anyway
		if( isLicensed() || MultiCamExternalSatellite.getInstance(context).isAvailable() )
		{
			// Live thumbnails while recording switch the satellites to local generation; live
			// thumbnails when not recording, or no live thumbnails at all, switch local generation
			// off. The external camera's live thumbnails follow liveThumbnails.
			if( liveThumbnails )
			{
				if( recording )
				{
					if( Tracing.isClassEnabled(14) ) Tracing.TRACE( 14, 4, "wantsLiveThumbnails but recording -> local or OFF" );
					Iterator itSatellites = satellites.values().iterator();
					while( itSatellites.hasNext() )
					{
						// Final so the delayed task can capture it; each proxy is switched 2000 ms
						// later on the main thread.
						final SatelliteProxy satellite = (SatelliteProxy)itSatellites.next();
						MainThreadUtils.runOnMainThreadDelayed( new MainThreadUtils.MainThreadTask()
						{
							@Override
							public void execute()
							{
								satellite.setLocalThumbnails( true );
							}
						}, 2000L );
					}
					if( isLicensed() )
					{
						Log.w( "IMPLMISSING", "MultiCamMaster: turn on remote thumbnail generation" );
					}
				}
				else
				{
					if( Tracing.isClassEnabled(14) ) Tracing.TRACE( 14, 4, "wantsLiveThumbnails and not recording -> remote generation" );
					Iterator itSatellites = satellites.values().iterator();
					while( itSatellites.hasNext() )
					{
						((SatelliteProxy)itSatellites.next()).setLocalThumbnails( false );
					}
					if( isLicensed() )
					{
						Log.w( "IMPLMISSING", "MultiCamMaster: turn on remote thumbnail generation" );
					}
				}
				MultiCamExternalSatellite.getInstance(context).setLiveThumbnails( true );
			}
			else
			{
				if( Tracing.isClassEnabled(14) ) Tracing.TRACE( 14, 4, "no thumbnail generation requested (!wantsLiveThumbnails) -> turn off generation" );
				Iterator itSatellites = satellites.values().iterator();
				while( itSatellites.hasNext() )
				{
					((SatelliteProxy)itSatellites.next()).setLocalThumbnails( false );
				}
				if( isLicensed() )
				{
					Log.w( "IMPLMISSING", "MultiCamMaster: turn on remote thumbnail generation" );
				}
				MultiCamExternalSatellite.getInstance(context).setLiveThumbnails( false );
			}
		}
		if( Tracing.isClassEnabled(14) ) Tracing.TRACE( 14, 1, "MultiCamMaster::adjustThumbnailGeneration () returns" );
	}
	
	@Override
    public void onSessionChanged()    
	{
		if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 0, "call to MultiCamMaster::multiCamStatusChanged (.)" );
		// The base class updates first; re-applying the mode then restarts the connect cycle only
		// when the mode is TryToConnect.
		super.onSessionChanged();               
		if( AddOnsManager.isProductAvailable(Defines.SatellitesEnabled) )
		{
			setConnectionMode( connectionMode );
			
			if( isLicensed() )
			{
				Log.w( "IMPLMISSING", "MultiCamMaster: synchronize status with satellites" );
			}
		}
		else if( onStorageChanged() || isLicensed() )
		{
			// Without the add-on, discovery, the external camera and any connections are torn down
			// if any of them are still present.
			disconnectSatellites();
		}
		// Listeners and thumbnail generation are refreshed after every session change, whichever
		// branch ran.
		notifyListeners();
		adjustThumbnailGeneration();
		
		if( Tracing.isClassEnabled(15) ) Tracing.TRACE( 15, 1, "MultiCamMaster::multiCamStatusChanged () returns" );
	}

    /** 刷新服务浏览器（此处为空实现） */
	public void refreshServiceBrowser() {
	}
	
    /** MultiCamMaster 设置浏览模式（可视）  */
    private  void requestShowView( String aModeString )
    {
    	if( isLicensed() )
    	{
    		Log.w( "IMPLMISSING", "MultiCamMaster: requestsShowView" );
    	}
    }
    /** MultiCamMaster 设置Video preset */
    private  void requestVideoPreset(int aPresetIndex )
    {
    	if( isLicensed() )
    	{
    		Log.w( "IMPLMISSING", "MultiCamMaster: requestsVideoPreset" );
    	}
    }

	
	/**
	 * 已连接卫星的代理
	 */
	public static class SatelliteProxy
	{
    	/**
    	 * multiCamId is assigned in startRecording and used to build the raw video URL in
    	 * addRawVideosForLap.
    	 */
    	public String deviceId;
        String multiCamId;
        
		@Override
        protected void finalize()
                throws Throwable
        {
    		// Releases the proxy when it is collected, in addition to the release in
    		// disconnectSatellites.
    		release();
            super.finalize();
        }
		
		public void release()
		{
			
		}
		
		/** 获取同步点 */
	    long getSyncPoint( long tickStamp100 )
	    {
	    	Log.w( "IMPLMISSING", "SatelliteProxy::syncPoint100 () missing" );
	    	return 0;
	    }
	    
	    /** 获取传感器信息*/
	    public String getSensorInformation()
	    {
	    	Log.w( "IMPLMISSING", "SatelliteProxy::sensorInformation () missing" );
	    	return null;
	    }
	    	    
	    /**  MultiCamMaster控制：本地缩略图*/
	    void setLocalThumbnails( boolean flag )
	    {
	    	Log.w( "IMPLMISSING", "SatelliteProxy::setLocalThumbnails () missing" );
	    }
	}
}
