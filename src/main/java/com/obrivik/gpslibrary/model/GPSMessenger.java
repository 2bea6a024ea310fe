/*
 * Queues outgoing client-server messages and writes them to an output stream on background
 * threads, while an AsyncTask reads the paired input stream and splits its bytes into messages.
 * startStreaming opens both sides, sets status 2 and starts an inactivity timer. closeToStatus
 * tears both sides down, and a normal end of the input task closes with status 3. The message
 * deque is shared by callers, the sending thread and the timers under its own lock; while the
 * stream is not open, a send timer retries sendMessage(null). setContext must run before any
 * instance is built, because the constructor reads the static context.
 */
package com.obrivik.gpslibrary.model;

import android.content.Context;
import android.os.AsyncTask;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.utility.MD5Type;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.UUID128;
import com.obrivik.gpslibrary.views.Dialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Locale;

import unnamed.ChallengeHashing;
import unnamed.CountdownTimer;
import unnamed.MainThreadUtils;
import unnamed.TrafficMonitor;

public class GPSMessenger
		implements TrafficMonitor.TrafficListener
{
	/**
	 * Non-null while the input side is being read; closeToStatus cancels it and clears it.
	 */
	private AsyncTask               inputTask;
	/**
	 * A null value means the output side is closed. The sending thread copies this reference
	 * before each write because closeToStatus may set it to null at the same time.
	 */
	private BufferedOutputStream    outputStream;
	private boolean                 streaming;
	/**
	 * Received bytes that do not yet form a whole message, or null when none are left over. It is
	 * only touched in processIncoming, which runs from onProgressUpdate.
	 */
	private byte[]                  incomingBuffer;
	protected int                   status;
	/**
	 * Compared against lastActivitySeconds in the same units as PoorMansPalmOS.TimGetSeconds, and
	 * read through getIdleTimeout.
	 */
	protected int                   idleTimeout = 10;
	protected int                   retryInterval = 30;
	/**
	 * Copied into every message when the message is constructed.
	 */
	protected long                  sUDID;
	protected TrafficMonitor        listener;
	
	/**
	 * Exists only while messages are pending and the stream is not open; scheduleResend creates
	 * and drops it.
	 */
	private CountdownTimer          sendTimer;
	
	/**
	 * Updated on every successful write and every received message; the inactivity timer measures
	 * idleness from this value.
	 */
	private long                    lastActivitySeconds;
	private CountdownTimer          inactivityTimer;
	/**
	 * Converted to the timer's first argument as 5 * 1000 = 5000.
	 */
	private int                     inactivityCheckSeconds = 5;
	
	private static int              instanceCount;
	private int                     instanceId;
	
	/**
	 * Also serves as the lock object for every queue access in sendMessage and its sending thread.
	 */
	private Deque	messageQueue;
	
	   protected static Context context;
	
	   /**
	    * The static context must already be set, because getUDID reads it here.
	    */
	   protected GPSMessenger()
	   {
	      messageQueue = new ArrayDeque(54);
	      instanceId = instanceCount++;
	      sUDID = ChallengeHashing.getUDID(context);
	   }
	
	protected long getIdleTimeout() { return idleTimeout; }
	
	public native GPSClientServerMessage messageFromBytes(byte[] data);
	
	public native static byte[] messageBytesFromBytes(byte[] buffer, out_int bytesUsed);
	
	public native static int messageTypeFromBytes(byte[] bytes);
	
	protected void setStatus(int status)
   {
	   if (Tracing.isClassEnabled(27))
		{
	      Tracing.TRACE(27, 4, "setStatus (" + status + ")");
		}
	   
	   this.status = status;
   }
	
   private void startInactivityTimer()
	{
		if (inactivityTimer == null)
		{
		   // Created once per streaming session; stopInactivityTimer drops it so a later
		   // startStreaming builds a fresh one.
		   inactivityTimer = new CountdownTimer(inactivityCheckSeconds * 1000, null, true)
	      {
	         @Override
	         public void onTimerFired(Object obj)
	         {
	            // With lastActivitySeconds 100 and idleTimeout 10, a check at 111 closes (110 <
	            // 111), but a check at exactly 110 does not.
	            boolean doClose = (lastActivitySeconds + getIdleTimeout() < PoorMansPalmOS.TimGetSeconds());
	            
	            // Pending outgoing messages keep the connection alive even after the timeout.
	            if (doClose && messageQueue.size() > 0) doClose = false;

					if (doClose && isInactivityExempt()) doClose = false;
					
	            if (doClose)
	            {
	               if (Tracing.isClassEnabled(27))
	               {
	                  Tracing.TRACE(27, 4, "triggering close due to inactivity...");
	               }
	
	               // Status 0 marks a close caused by idleness, unlike status 3, which marks the
	               // end of the input stream.
	               closeToStatus(0);
	            }
	         }
	      };
		}
	}
	
	private void stopInactivityTimer()
	{
		if (inactivityTimer != null)
		{
		   inactivityTimer.invalidate();
		   inactivityTimer = null;
		}
	}
	
	public static void setContext(Context c)
   {
      GPSMessenger.context = c;
   }
	
	/**
	 * Stops the idle timer first so it cannot trigger a second close while the streams are being
	 * torn down.
	 */
	protected void closeToStatus(int status)
	{
		if (Tracing.isClassEnabled(27))
		{
			Tracing.TRACE(27, 0, "call to GPSMessenger::closeToStatus (" + status + ")");
		}
		
		stopInactivityTimer();
		
		if ((inputTask != null) || (outputStream != null))
		{
			if (inputTask != null)
			{
				if (Tracing.isClassEnabled(27))
				{
					Tracing.TRACE(27, 4, "closing input stream...");
				}

				// cancel(false) does not interrupt a blocked read; the read loop notices
				// isCancelled after its next read returns. AsyncTask then calls onCancelled rather
				// than onPostExecute, so handleFinished does not close a second time with status
				// 3.
				inputTask.cancel(false);
				inputTask = null;
			}
			
			if (outputStream != null)
			{
				if (Tracing.isClassEnabled(27))
				{
					Tracing.TRACE(27, 4, "closing output stream...");
				}

				// the stream is closed on a separate thread
				final BufferedOutputStream outputToClose = outputStream;
				new Thread(new Runnable() { public void run() {try{outputToClose.close();} catch (IOException e) {} } }).start();
				// Once this is null, isStreamOpen is false, so later sendMessage calls go to
				// scheduleResend.
				outputStream = null;
			}
		}
		else
		{
			if (Tracing.isClassEnabled(27))
			{
				Tracing.TRACE(27, 4, "streams closed already");
			}
		}

		// The status is set even when both streams were already closed.
		setStatus(status);
		if (Tracing.isClassEnabled(27))
		{
			Tracing.TRACE(27, 1, "GPSMessenger::closeToStatus () returns");
		}
	}
	
	@Override
	public void finalize() throws Throwable
	{
		// Releases the retry timer so it stops calling sendMessage on an object being collected.
		if (sendTimer != null)
		{
			sendTimer.invalidate();
			sendTimer = null;
		}

		super.finalize();
	}
	
	protected boolean isStreamOpen()
	{
		// Both the streaming flag and a live output stream are required.
		return (streaming && (outputStream != null));
	}
	
	protected void startStreaming(InputStream is, OutputStream os)
	{
		if (Tracing.isClassEnabled(27))
		{
			Tracing.TRACE(27, 0, "call to GPSMessenger::startStreaming ()");
		}
		
		// Runs on the thread-pool executor, so this reader does not wait behind other AsyncTasks
		// on the serial executor.
		inputTask = new InputStreamingTask();
		((InputStreamingTask)inputTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new InputStream[] { is });
		outputStream = new BufferedOutputStream(os);
		streaming = true;
		// Resets activity so the idle timeout counts from the moment streaming starts.
		lastActivitySeconds = PoorMansPalmOS.TimGetSeconds();
		
		// Status is set before the timer starts, so a close triggered by the timer always
		// overwrites it.
		setStatus(2);
		startInactivityTimer();
		
		if (Tracing.isClassEnabled(27))
		{
			Tracing.TRACE(27, 1, "GPSMessenger::startStreaming () returns");
		}
	}
	
	public int numQueuedMessages()
	{
		int result = 0;
		
		// Reads the size without taking the queue lock.
		if (messageQueue != null) result = messageQueue.size();
		
		return result;
	}
	
	/**
	 * The caller must hold the messageQueue lock. For a replaceable type, the first queued message
	 * of the same type is removed; for example, a new type-44 position message replaces an older
	 * queued one.
	 */
	private void enqueueMessage(GPSClientServerMessage message)
	{
		if (isReplaceableType(message.messageType))
		{
			for (Iterator itr = messageQueue.iterator(); itr.hasNext();)
			{
				GPSClientServerMessage m = (GPSClientServerMessage)itr.next();
				if (m.messageType == message.messageType)
				{
					itr.remove();
					
					if (Tracing.isClassEnabled(27))
					{
						Tracing.TRACE(27, 4, "purged existing message of same type");
					}
					
					break;
				}
			}
		}
		
		// Added at the tail, so a replacing message does not inherit the queue position of the one
		// it removed.
		messageQueue.offer(message);
		
		if (Tracing.isClassEnabled(28))
		{
			byte[] d = message.toBytes();
			Tracing.TRACE(28, 4, GPSMessageStructures.stringForMessage(d, "qued"));
		}
	}
	
	private void scheduleResend(boolean sendPending)
	{
		// The stream is not open but messages are waiting, so a timer keeps retrying.
		if (sendPending)
		{
			if (Tracing.isClassEnabled(27))
			{
				Tracing.TRACE(27, 4, "connection not ready, needs a resend...");
			}
			
			if (sendTimer == null)
			{
				if (Tracing.isClassEnabled(27))
				{
					Tracing.TRACE(27, 4, "creating sendTimer...");
				}
				
			   // Each firing calls sendMessage(null). Once the stream opens, that call starts the
			   // sending thread; if the stream is still closed and the queue is empty, it leads to
			   // scheduleResend(false), which drops this timer.
			   sendTimer = new CountdownTimer(500L, null, true)
			   {
			      @Override
			      public void onTimerFired(Object obj)
			      {
			         if (Tracing.isClassEnabled(27))
			         {
			            Tracing.TRACE(27, 4, "sendTimer.onTimerFired ()");
			         }

			         sendMessage(null);
			      }
			   };
			}
		
		// no need for the timer if we don't have messages waiting to send
		}
		else
		{
			if (sendTimer != null)
			{
				if (Tracing.isClassEnabled(27))
				{
					Tracing.TRACE(27, 4, "invalidating sendTimer...");
				}
				
				sendTimer.invalidate();
				sendTimer = null;
			}
		}
	}
	
	/**
	 * A null message just retries whatever is queued. The queue count and enqueue happen under the
	 * lock, then the method either starts a sending thread or schedules a retry.
	 */
	protected void sendMessage(GPSClientServerMessage message)
	{
		if (Tracing.isClassEnabled(27))
		{
			Tracing.TRACE(27, 0, "call to GPSMessenger::sendMessage "
					+ "(message: " + ((message != null) ? GPSMessageStructures.GPSMessageTypeName(message.messageType) : "- none -") + ")");
		}
		
		boolean doSend = false;
		int n;
		
		synchronized (messageQueue)
		{
			n = messageQueue.size();
			
			// Messages left from earlier calls are reason enough to send, even when no new message
			// is given.
			if (n > 0) doSend = true;
			
			if (message != null)
			{
				enqueueMessage(message);
				doSend = true;
				n++;
			}
			
			if (Tracing.isClassEnabled(27))
			{
				Tracing.TRACE(27, 4, "number of queued messages: " + n);
			}
		}
		
		if (isStreamOpen())
		{
			if (doSend)
			{
			   // Drains the queue one message at a time, taking the lock only for each poll or
			   // put-back, so callers can add messages during the writes.
			   Runnable sendRunnable = new Runnable()
			   {
				   public void run()
					{
						GPSClientServerMessage messageToSend;
						boolean updateNeeded = false;

						synchronized (messageQueue)
						{
							messageToSend = (GPSClientServerMessage)messageQueue.poll();
						}
						
						while (messageToSend != null)
						{
							try
							{
								if (Tracing.isClassEnabled(27))
								{
									Tracing.TRACE(27, 4, "writing to outputStream...");
								}

								byte[] data = messageToSend.toBytes();
								// A local copy, so a concurrent closeToStatus cannot turn the
								// reference null between the check and the write.
								BufferedOutputStream out = outputStream;

								// A null result from toBytes drops that message without writing it
								// and moves on to the next one.
								if ((data != null) && (out != null))
								{
									out.write(data);
									
									if (listener != null) { listener.addOutBytes(data.length, GPSMessenger.this); }

									lastActivitySeconds = PoorMansPalmOS.TimGetSeconds();
									
									if (Tracing.isClassEnabled(27))
									{
										Tracing.TRACE(27, 4, "sent message " + GPSMessageStructures.GPSMessageTypeName(messageToSend.messageType));
									}
									
									if (Tracing.isClassEnabled(28))
									{
										Tracing.TRACE(28, 4, GPSMessageStructures.stringForMessage(data, "sent"));
									}

									updateNeeded = true;

								   GPSNotificationCenter.sharedNotificationCenter().postNotifications(64L);
								}
							   else
							   {
							      if (Tracing.isClassEnabled(27))
							      {
							         Tracing.TRACEE(27, 4, "messageToSend.toBytes() returned null...");
							      }
							   }

								// Cleared so that the poll at the bottom of the loop takes the
								// next queued message.
								messageToSend = null; 
							}
							catch (IOException e)
							{
								if (Tracing.isClassEnabled(27))
								{
									Tracing.TRACE(27, 4, "... not successful");
								}

								// put the message back and stop sending
								synchronized (messageQueue) { messageQueue.offerFirst(messageToSend); }
								
								break;
							}

							if (messageToSend == null)
							{
							   synchronized (messageQueue) { messageToSend = (GPSClientServerMessage)messageQueue.poll(); }
							}
						}
						
						// The writes are buffered, so the flush happens once after the drain, and
						// only if something was written.
						if (updateNeeded)
						{
							try
							{
								outputStream.flush();
							}
							catch (IOException e) { }
							catch (NullPointerException e) { }
						}
						
						// Calls sendMessage again on the main thread to pick up anything queued
						// during the drain. With an empty queue and an open stream, that call does
						// nothing.
						MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask()
						{
						   @Override
						   public void execute()
						   {
						      sendMessage(null);
						   }
						});
						
					}};
					
				   if (Tracing.isClassEnabled(27))
				   {
				      Tracing.TRACE(27, 4, "starting background message sending...");
				   }

					// A new thread for each send batch, so the caller never blocks on stream
					// writes.
					new Thread(sendRunnable).start();
			}
		}
		else
		{
			// The stream is closed, so this either arms the retry timer (when messages are
			// pending) or removes it.
			scheduleResend(doSend);
		}

		if (Tracing.isClassEnabled(27))
		{
			Tracing.TRACE(27, 1, "GPSMessenger::sendMessage () returns");
		}
	}
	
	// a queued message of a replaceable type is dropped when a new one of the same type is queued
	protected boolean isReplaceableType(int messageType)
	{
	   boolean result = true;
	   
	   // Types 26, 27, 28, 29, 35 and 39 are never replaced; every other type is.
	   switch (messageType)
	   {
	      case 26:
	      case 27:
	      case 28:
	      case 29:
	      case 35:
	      case 39:
	         result = false;
	         break;
	         
	      default:
	         break;
	   }
	   
	   return result;
	}
	
	protected boolean isInactivityExempt()
	{
	   // By default no connection is kept open past the idle timeout.
	   return false;
	}
	
	/**
	 * Called from processIncoming for each whole message that is split out of the input. This base
	 * version records activity and the byte count.
	 */
	protected void receivedMessage(byte[] messageBytes)
	{
		if (Tracing.isClassEnabled(27))
		{
			Tracing.TRACE(27, 0, "call to GPSMessenger::receivedMessage (.)");
		}
		
		if (Tracing.isClassEnabled(27))
		{
			Tracing.TRACE(27, 4, "rcvd message " + GPSMessageStructures.GPSMessageTypeName(messageBytes));
		}

		if (Tracing.isClassEnabled(28))
		{
			Tracing.TRACE(28, 4, GPSMessageStructures.stringForMessage(messageBytes, "rcvd"));
		}
		
		lastActivitySeconds = PoorMansPalmOS.TimGetSeconds();
		
		if (messageBytes != null) { listener.addInBytes(messageBytes.length, this); }
		
		if (Tracing.isClassEnabled(27))
		{
			Tracing.TRACE(27, 1, "GPSMessenger::receivedMessage () returns");
		}
	}
	
	/**
	 * An inner class, so each message takes the outer messenger's sUDID at construction time.
	 */
	abstract class GPSClientServerMessage
	{
		long sUDID;
		int messageType;
		
		protected GPSClientServerMessage(int messageType)
		{
			sUDID = GPSMessenger.this.sUDID;
			this.messageType = messageType;
		}
		
		public abstract byte[] toBytes();
	}
	
	class GPSClientServerRegisterDeviceV2Message extends GPSClientServerV2Message
	{
		byte[] deviceToken;
		int sku;
		int baseSKU;
		
		int[] trackIDs;
		
		String countryCode;
		
		/**
		 * Type 34. The track IDs, base SKU and country are captured at construction, not when the
		 * message is serialized.
		 */
		protected GPSClientServerRegisterDeviceV2Message(byte[] dt, int sku, UUID128 adoUDID)
		{
			super(34, adoUDID);

			this.sku = sku;
			this.deviceToken = dt;
			
			trackIDs = new int[16];
			// Always sends exactly 16 track slots, indexes 0 to 15 from Globals.getLaps().
			for (int i = 0; i < 16; i++)
			{
				trackIDs[i] = Globals.getLaps().getTrackIDForTrack(i);
			}
			baseSKU = Defines.iconResource;
			
			countryCode = Locale.getDefault().getCountry();
		}
		public native byte[] toBytes();
	}
	
	class GPSClientServerNotificationReadMessage extends GPSClientServerMessage
	{
		long notificationID;
		byte[] deviceToken;
		
		protected GPSClientServerNotificationReadMessage(long notificationID, byte[] deviceToken)
		{
			super(26);
			
			this.notificationID = notificationID;
			this.deviceToken = deviceToken;
		}
	
		public native byte[] toBytes();
	}
	
	class GPSClientServerNotificationMessage extends GPSClientServerMessage
	{
		long notificationID;
		String title, body;
		
		protected GPSClientServerNotificationMessage(long notificationID, String title, String body)
		{
			super(28);
			
			this.notificationID = notificationID;
			this.title = title;
			this.body = body;
		}
		
		/**
		 * Shows a debug alert and returns null, so the sending loop discards this message without
		 * writing anything.
		 */
		public byte[] toBytes()
		{
			Dialog.showDebugAlert("GPSClientServerNotificationMessage::toBytes ()");
			
			return null;
		}
	}
	
	class GPSClientServerReadNotificationMessage extends GPSClientServerMessage
	{
		long notificationID;
		
		protected GPSClientServerReadNotificationMessage(long notificationID)
		{
			super(27);
			
			this.notificationID = notificationID;
		}
		
		public native byte[] toBytes();
	}
	
	abstract class GPSClientServerV2Message extends GPSClientServerMessage
	{
		UUID128 UDID;
		
		protected GPSClientServerV2Message(int messageType, UUID128 adoUDID)
		{
			super(messageType);
			
			UDID = adoUDID;
		}
	}
	
	class GPSClientServerTimeLappedCertifiedV3Message extends GPSClientServerV2Message
	{
		int trackID;
		long lapEndSecondsUTC;
		long overallDistance10;
		String marshaledVehicle;
		
		DriverLapTimeV2Type timeLapped;
		
		public GPSClientServerTimeLappedCertifiedV3Message(long lapTime100, long lapEndSecondsDesktop, long overallDistance10, String userID,
		                                                   String vehicleName, int vehicleID, int trackID, UUID128 UDID)
		{
			// Type 35. The lap end is converted from desktop local time to UTC.
			super(35, UDID);
			
			// This local shadows the field; the field is set to an empty string when there is no
			// vehicle name.
			String marshaledVehicle = null;
			if (vehicleName != null) marshaledVehicle = Vehicles.marshalledVehicleName(vehicleName, vehicleID);
			
			this.trackID = trackID;
			lapEndSecondsUTC = PoorMansPalmOS.TimDesktopLocalTimeToUTC(lapEndSecondsDesktop);
			
			// sUDID here is the inherited message field, which the base constructor has already
			// set.
			timeLapped = new DriverLapTimeV2Type(userID, lapTime100, sUDID, UDID);
			this.overallDistance10 = overallDistance10;
			this.marshaledVehicle = "";
			if (marshaledVehicle != null) this.marshaledVehicle = marshaledVehicle;
		}
		
		public native byte[] toBytes();
	}
	
	class GPSClientServerSubmitChallengeV2Message extends GPSClientServerV2Message
	{
		int trackID;
		long challengeCode;
		boolean listed;
		long lapTime100;
		String realname;
		
		String marshalledVehicle;
		
		byte[] hlptrz;
		
		protected GPSClientServerSubmitChallengeV2Message(int trackID, long challengeCode, boolean listed, long lapTime100,
		                                                  String realname, String marshalledVehicle, byte[] hlptrz, UUID128 UDID)
		{
			super(36, UDID);
			
			this.trackID = trackID;
			this.challengeCode = challengeCode;
			this.listed = listed;
			this.lapTime100 = lapTime100;
			this.realname = realname;
			
			this.marshalledVehicle = marshalledVehicle;
			
			this.hlptrz = hlptrz;
		}

		public native byte[] toBytes();
	}
	
	class GPSClientServerDeleteChallengeMessage extends GPSClientServerMessage
	{
		int trackID;
		long challengeCode;
		
		protected GPSClientServerDeleteChallengeMessage(int trackID, long challengeCode)
		{
			super(22);
	
			this.trackID = trackID;
			this.challengeCode = challengeCode;
		}
		
		public native byte[] toBytes();
	}
	
	class GPSClientServerRequestChallengesMessage extends GPSClientServerMessage
	{
		int[] trackIDs;
		
		protected GPSClientServerRequestChallengesMessage(int[] trackIDs)
		{
			super(18);
	
			this.trackIDs = trackIDs;
		}
		
		public native byte[] toBytes();
	}
	
	class GPSClientServerRequestChallengeMessage extends GPSClientServerMessage
	{
		int trackID;
		long challengeCode;
		
		protected GPSClientServerRequestChallengeMessage(int trackID, long challengeCode)
		{
			super(20);
	
			this.trackID = trackID;
			this.challengeCode = challengeCode;
		}
		
		public native byte[] toBytes();
	}
	
	class GPSClientServerAlertOnTrackMessage extends GPSClientServerMessage
	{
		int alertTrackID;
		double latitude, longitude;
		String alertMessage;

		public GPSClientServerAlertOnTrackMessage(int alertTrackID, GPSCoordinateType coordinate, String alertMessage)
		{
			super(6);
	
			this.alertTrackID = alertTrackID;
			this.latitude = coordinate.latitude;
			this.longitude = coordinate.longitude;
			this.alertMessage = alertMessage;
		}
	
		public native byte[] toBytes();
	}
	
	class GPSClientServerCurrentPositionV2Message extends GPSClientServerV2Message
	{
		int[] groupAndTrackIDs;
		GPSCoordinateType coord;
		
		public GPSClientServerCurrentPositionV2Message(GPSCoordinateType coord, int[] groupAndTrackIDs, UUID128 adoUDID)
		{
			super(44, adoUDID);
			this.groupAndTrackIDs = groupAndTrackIDs;
			this.coord = coord;
		}
	
		public native byte[] toBytes();
	}
	
	class GPSClientServerRegisterGroupsAndTracksMessage extends GPSClientServerV2Message
	{
		int[] groupAndTrackIDs;
		
		protected GPSClientServerRegisterGroupsAndTracksMessage(int[] groupAndTrackIDs, UUID128 adoUDID)
		{
			super(45, adoUDID);
			
			this.groupAndTrackIDs = groupAndTrackIDs;
		}
		
		public native byte[] toBytes();
	}
	
	class GPSClientServerRequestTracksMessage extends GPSClientServerMessage
	{
		boolean activeTracksOnly;
		
		protected GPSClientServerRequestTracksMessage(boolean activeTracksOnly)
		{
			super(13);
	
			this.activeTracksOnly = activeTracksOnly;
		}
	
		public native byte[] toBytes();
	}
	
	class GPSClientServerRequestTrackShapeMessage extends GPSClientServerMessage
	{
		int trackID;
		
		protected GPSClientServerRequestTrackShapeMessage(int trackID)
		{
			super(15);
	
			this.trackID = trackID;
		}
	
		public native byte[] toBytes();
	}
	
	class GPSClientServerRequestVehicleMessage extends GPSClientServerV2Message
	{
		int vehicleID;
		
		protected GPSClientServerRequestVehicleMessage(int vehicleID, UUID128 adoUDID)
		{
			super(51, adoUDID);
	
			this.vehicleID = vehicleID;
		}

		public native byte[] toBytes();
	}
	
	class GPSClientServerRequestHallOfFameCertifiedV3Message extends GPSClientServerMessage
	{
		int trackID, limit, groupIDFilter;
		boolean verifiedTime, verifiedDistance, namedDriversOnly, sortByLapTime;
	
		protected GPSClientServerRequestHallOfFameCertifiedV3Message(int trackID, int limit, int groupIDFilter,
		                                                             boolean verifiedTime, boolean verifiedDistance,
		                                                             boolean namedDriversOnly, boolean sortByLapTime)
		{
			super(53);
			
			this.trackID = trackID;
			this.limit = limit;
			this.groupIDFilter = groupIDFilter;
			this.verifiedTime = verifiedTime;
			this.verifiedDistance = verifiedDistance;
			this.namedDriversOnly = namedDriversOnly;
			this.sortByLapTime = sortByLapTime;
		}
	
		public native byte[] toBytes();
	}
	
	class GPSClientServerRequestCertifiedUDIDMessage extends GPSClientServerV2Message
	{
		protected GPSClientServerRequestCertifiedUDIDMessage(UUID128 adoUDID)
		{
			super(32, adoUDID);
		}
		
		public native byte[] toBytes();
		
		public native GPSMessageCallback receivedCertifiedUDIDCallback(GPSClient theClient);
	}
	
	class GPSClientServerSubmitVehicleCertificationV2Message extends GPSClientServerV2Message
	{
		int vehicleID;
		boolean originalContributor;
		int vehicleIndex;
		String fullname, emailAddress;
		byte[] hvehl;
		
		protected GPSClientServerSubmitVehicleCertificationV2Message(int vehicleID, boolean originalContributor, int vehicleIndex,
		                                                             String fullname, String emailAddress, byte[] hvehl, UUID128 adoUDID)
		{
			super(33, adoUDID);
			
			this.vehicleID = vehicleID;
			this.originalContributor = originalContributor;
			this.vehicleIndex = vehicleIndex;
			this.fullname = fullname;
			this.emailAddress = emailAddress;
			this.hvehl = hvehl;
		}
	
		public native byte[] toBytes();
	}
	
	class GPSClientServerRequestGroupListMessage extends GPSClientServerV2Message
	{
		protected GPSClientServerRequestGroupListMessage(UUID128 adoUDID) { super(42, adoUDID); }
	
		public native byte[] toBytes();
	}
	
	class GPSClientServerRequestVehicleFieldCompletionsMessage extends GPSClientServerV2Message
	{
		int completionsField, vehiclesType;
		String make, model, style, year, country;
		
		protected GPSClientServerRequestVehicleFieldCompletionsMessage(int completionsField, int vehiclesType, String make, String model,
		                                                               String style, String year, String country, UUID128 adoUDID)
		{
			super(49, adoUDID);
		
			this.completionsField = completionsField;
			this.vehiclesType = vehiclesType;
			this.make = make;
			this.model = model;
			this.style = style;
			this.year = year;
			this.country = country;
		}
		
		public native byte[] toBytes();
	}
	
	class GPSClientServerUserGroupMembershipMessage extends GPSClientServerV2Message
	{
		int groupOrTrackID, status;
		String nickname;
		
		protected GPSClientServerUserGroupMembershipMessage(int groupOrTrackID, int status, String nickname, UUID128 adoUDID)
		{
			super(39, adoUDID);
		
			this.groupOrTrackID = groupOrTrackID;
			this.status = status;
			this.nickname = nickname;
		}
		
		public native byte[] toBytes();
	}
	
	class GPSClientServerUserCredentialsMessage extends GPSClientServerV2Message
	{
		String userRealName, userEMail;
		String userStatus;
		byte[] iconBytes = null;
		String vehicleName;
		int sku;

		/**
		 * Type 38. The icon file is read whole into iconBytes only if it is smaller than 250 *
		 * 1024 = 256000 bytes. A larger file, a read error or running out of memory all leave
		 * iconBytes null, and the file is closed in every case.
		 */
		protected GPSClientServerUserCredentialsMessage(String userIcon, String userRealName, String userEMail, String userStatus,
		                                                String vehicleName, int sku, UUID128 UDID)
		{
			super(38, UDID);

			if (userIcon != null)
			{
				RandomAccessFile raf = null;
			   try
			   {
				   raf = new RandomAccessFile(new File(userIcon), "r");
					long length = raf.length();
					
					if (length < 250 * 1024)
					{
						iconBytes = new byte[(int)length];
						raf.readFully(iconBytes);
					}
			   }
			   catch (IOException e)
				{
					iconBytes = null;
				}
			   catch (OutOfMemoryError e)
				{
					iconBytes = null;
				}
				finally
				{
					if (raf != null)
					{
						try { raf.close(); }
						catch (IOException err) { }
					}
				}
			}
			
			this.userRealName = userRealName;
			this.userEMail = userEMail;
			this.userStatus = userStatus;
			this.vehicleName = vehicleName;
			this.sku = sku;
		}
		
		public native byte[] toBytes();
	}
	
	class GPSClientServerRequestGroupDetailsMessage extends GPSClientServerV2Message
	{
		int groupID;
		MD5Type existingPNGDigest;
		
		protected GPSClientServerRequestGroupDetailsMessage(int groupID, MD5Type existingPNGDigest, UUID128 adoUDID)
		{
			super(40, adoUDID);
			
			this.groupID = groupID;
			this.existingPNGDigest = existingPNGDigest;
		}
		
		public native byte[] toBytes();
	}
	
	class GPSClientServerRequestUserDetailsMessage extends GPSClientServerV2Message
	{
		int groupID;
		UUID128 userUDID;
		MD5Type existingPNGDigest;
		
		protected GPSClientServerRequestUserDetailsMessage(int groupID, UUID128 userUDID, MD5Type existingPNGDigest, UUID128 adoUDID)
		{
			super(47, adoUDID);
			
			this.groupID = groupID;
			this.userUDID = userUDID;
			this.existingPNGDigest = existingPNGDigest;
		}
		
		public native byte[] toBytes();
	}
	
	/**
	 * Reads the input stream in the background and hands each chunk to the main thread through
	 * publishProgress. It ends through onPostExecute on end of stream or a read error, and through
	 * onCancelled after closeToStatus.
	 */
	public class InputStreamingTask extends AsyncTask
	{
		protected InputStreamingTask() {}
		
		protected Object doInBackground(Object[] arg)
		{
			return readStreams((InputStream[])arg);
		}
		
		protected void onCancelled(Object obj)
		{
			handleCancelled((Void)obj);
		}

		protected void onPostExecute(Object obj)
		{
			handleFinished((Void)obj);
		}

		/**
		 * Only the first stream in the argument array is read.
		 */
		protected Void readStreams(InputStream... streamData)
		{
			InputStream inputStream = new BufferedInputStream(streamData[0]);
			
			try
			{
				int bytesRead = 0;
				byte[] dataBuffer = new byte[2048];
				
				// Checks cancellation before each read, so a cancelled task stops after at most
				// one more read returns.
				bytesRead = (isCancelled() ? -1 : inputStream.read(dataBuffer, 0, 2048));

				while (bytesRead != -1)
				{
					byte[] dataToStore;
				   int storeOffset = 0, bytesToStore = bytesRead + storeOffset;
				   
				   if (bytesToStore > 0) // if we have data in the buffer, store it
				   {
				      // Each chunk is copied into a new array because dataBuffer is reused by the
				      // next read before onProgressUpdate handles this chunk.
				      dataToStore = new byte[bytesToStore];
				      
				      for (int bytePos = 0; bytePos < bytesRead; bytePos++)
				      {
				         dataToStore[bytePos] = dataBuffer[bytePos + storeOffset];
				      }
				      
				      publishProgress(new byte[][] { dataToStore });
				   }
				     
					bytesRead = (isCancelled() ? -1 : inputStream.read(dataBuffer, 0, 2048));
				}
			}
			catch (IOException e) { }
			
			return null;
		}

	   protected void onProgressUpdate(Object[] data)
	   {
	   	processIncoming((byte[][])data);
	   }
		
		/**
		 * Appends the new chunk to incomingBuffer, then repeatedly asks messageBytesFromBytes for
		 * one whole message and how many bytes it used. Each message goes to receivedMessage, and
		 * the unused tail is kept for the next chunk.
		 */
		protected void processIncoming(byte[] ... args)
		{
			byte[] bytesToProcess = args[0];
			
			if (Tracing.isClassEnabled(27))
			{
				Tracing.TRACE(27, 0, "call to InputStreamingTask::onProgressUpdate (bytesToProcess: " +
					bytesToProcess.length + " bytes)");
			}

			GPSNotificationCenter.sharedNotificationCenter().postNotifications(32L);

			if (incomingBuffer == null)
			{
				if (Tracing.isClassEnabled(27))
				{
					Tracing.TRACE(27, 4, "incoming data buffer empty, setting to bytesToProcess");
				}
				
				incomingBuffer = bytesToProcess;
			}
			else
			{
				if (Tracing.isClassEnabled(27))
				{
					Tracing.TRACE(27, 4, "appending to existing data buffer of length " + incomingBuffer.length + ", making " + (incomingBuffer.length + bytesToProcess.length) + "...");
				}
				
				byte[] newBuffer = new byte[incomingBuffer.length + bytesToProcess.length];
				
				for (int ii = 0; ii < incomingBuffer.length; ii++)
				{
					newBuffer[ii] = incomingBuffer[ii];
				}

				for (int ii = 0; ii < bytesToProcess.length; ii++)
				{
					newBuffer[incomingBuffer.length + ii] = bytesToProcess[ii];
				}
				
				incomingBuffer = newBuffer;
			}
			
			int bytesInBuffer = incomingBuffer.length;
			out_int bytesUsed = new out_int();
			byte[] messageBytes;
			
			while (bytesInBuffer > 0)
			{
				messageBytes = messageBytesFromBytes(incomingBuffer, bytesUsed);
				
				// A null result stops parsing and leaves incomingBuffer as it is, waiting for more
				// bytes.
				if (messageBytes != null)
				{
					GPSMessenger.this.receivedMessage(messageBytes);
				}
				else
				    break;
				
				// For example, with 30 bytes buffered and 20 used, the 10 trailing bytes are
				// copied into a new buffer and parsing continues. With all 30 bytes used, the
				// buffer becomes null.
				int bytesTrailing = bytesInBuffer - bytesUsed.value;

				if (bytesTrailing > 0)
				{
					bytesInBuffer = bytesTrailing;
					byte[] bytesLeftOver = new byte[bytesInBuffer];
					for (int i = 0; i < bytesInBuffer; i++) { bytesLeftOver[i] = incomingBuffer[bytesUsed.value + i]; }
					incomingBuffer = bytesLeftOver;
				}
				else
				{
					incomingBuffer = null;
					bytesInBuffer = 0;
				}
			}
			
			if (Tracing.isClassEnabled(27))
			{
				Tracing.TRACE(27, 1, "InputStreamingTask::onProgressUpdate () returns");
			}
		}
		
		protected void handleFinished(Void unused)
		{
			if (Tracing.isClassEnabled(27))
			{
				Tracing.TRACE(27, 4, "InputStreamingTask::onPostExecute ()");
			}
			
	      // Status 3 records that the input side ended by itself, either at end of stream or on a
	      // read error.
	      closeToStatus(3);
		}
		
		/**
		 * Only traces, because the cancel always comes from closeToStatus, which has already set
		 * the status.
		 */
		protected void handleCancelled(Void unused)
		{
			if (Tracing.isClassEnabled(27))
			{
				Tracing.TRACE(27, 4, "InputStreamingTask::onCancelled ()");
			}
		}
	}
}
