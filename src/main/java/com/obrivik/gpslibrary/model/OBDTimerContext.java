/*
 * Schedules callbacks into an OBDStimulator with two timers. The request timer calls
 * startNextLoop, and the reply timer calls replyExpired. Each field holds at most one pending
 * timer and is nulled when that timer fires or is cancelled. invalidateTimers cancels both, and
 * finalize runs it when the object is collected.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.utility.Tracing;

import unnamed.CountdownTimer;

public class OBDTimerContext  {
	
	private CountdownTimer requestTimer;
	private CountdownTimer replyTimer;
	private OBDStimulator stimulator;

	public OBDTimerContext(OBDStimulator stimulator) {
		this.stimulator = stimulator;
	}
	
	public void installRequestOBDSequenceTimer(int delayMillis) {
		// A zero delay becomes 1 ms so it is scheduled instead of run inline. Only a negative
		// delay calls startNextLoop synchronously.
		if (delayMillis == 0) {
			delayMillis = 1;
		}
		if (delayMillis > 0) {
			// While a request is pending, later requests are skipped, even if they ask for a
			// shorter delay.
			if (requestTimer == null) {
				if (Tracing.isClassEnabled(4)) {
					Tracing.TRACE(4, 4, "scheduling request after " + delayMillis + " ms...");
				}
				requestTimer = new CountdownTimer(delayMillis, null, false) {
					@Override
					public void onTick(Object arg0) {
						if (Tracing.isClassEnabled(4)) {
							Tracing.TRACE(4, 4, "requesting OBD Sequence from stimulator (peer = " + stimulator.getPeer() + ") ...");
						}
						// The field is cleared before startNextLoop, so if that call asks for
						// another request a new timer can be scheduled instead of being skipped.
						requestTimer = null;
						stimulator.startNextLoop();
					}
				};
			} else {
				if (Tracing.isClassEnabled(4)) {
					Tracing.TRACE(4, 4, "skipped as timer is scheduled already...");
				}
			}
		} else {
			// Negative delay: any pending request is cancelled so startNextLoop is not run twice.
			if (requestTimer != null) {
				requestTimer.cancel();
				requestTimer = null;
			}
			stimulator.startNextLoop();
		}
	}
	//---------------------------------------------------------------------
	// Install a reply expiration Timer
	//---------------------------------------------------------------------
	public void  installReplyExpirationTimer(double timeInterval) {
		//----------------------------------------------------------------------------------
		// Only allow one reply timer to exist, overwrite any
		// older ones in preference of this one.
		//----------------------------------------------------------------------------------
		if (replyTimer != null) {
			replyTimer.cancel();
		}
		// Seconds become milliseconds by rounding. For example, 0.25 becomes 250 and 0.0004
		// becomes 0.
		replyTimer = new CountdownTimer(Math.round(timeInterval * 1000), null, false) {
			@Override
			public void onTick(Object arg0) {
				stimulator.replyExpired();
				replyTimer = null;
			}
		};
	}
	//---------------------------------------------------------------------
	// Uninstall a reply expiration Timer
	//---------------------------------------------------------------------
	public void  uninstallReplyExpirationTimer() {
		if (replyTimer != null) {
			replyTimer.cancel();
			replyTimer = null;
		}			
	}
	
	//----------------------------------------
	// Invalidate the timers when finalizing
	//---------------------------------------- 
	public void invalidateTimers() {
		if (Tracing.isClassEnabled(4)) {
			Tracing.TRACE(4, 4, "OBDTimerStimulatorDelegate::invalidateTimers ()...");
		}
		if (requestTimer != null) {
			requestTimer.cancel();	
			requestTimer = null;
		}
		// Reuses the reply-timer cleanup so both timers end up cancelled and null.
		uninstallReplyExpirationTimer();
	}

	@Override
	public void finalize() throws Throwable {
		// Cancels timers before the object is reclaimed, so they do not fire into a stimulator
		// this context no longer manages.
		invalidateTimers();
		super.finalize();
	}
}
