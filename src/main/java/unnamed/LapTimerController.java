package unnamed;

import android.content.Context;

import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.LapTimerEngine;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.primitives.out_short;

public class LapTimerController {
    public int statusFlags = 0;
    private out_short valueHolder = new out_short();
    public LapTimerEngine lapTimerEngine = new LapTimerEngine();
    /**
     * Updated after each engine step. pollEngine compares the time passed since this value against
     * 20.
     */
    long lastTickTime = 0x80000000L;

    /**
     * Does nothing once the engine is null. pollEngine calls process on the engine first, so it
     * must not run after this.
     */
    public void releaseEngine() {
        if (lapTimerEngine != null) {
            lapTimerEngine.releasePeer();
            lapTimerEngine = null;
        }
    }

    // cleanup and tear down the laptimer engine when this controller is disposed of
    @Override
    public void finalize() throws Throwable {
        releaseEngine();
        super.finalize();
    }

    protected void setStateAndNotify(int newState) {
        statusFlags = newState;
        // broadcast a change message now that the state has been updated
        GPSNotificationCenter.sharedNotificationCenter().postNotifications(9007199254740992L);
    }

    /**
     * Returns whatever process returned, whether or not a notification was sent.
     */
    public int pollEngine( Context context) {
        int result = 0;

        // Cleared before each process call so a value from an earlier poll is never reported
        // again.
        valueHolder.value = 0;

        result = lapTimerEngine.process(valueHolder);
        // step the chrono engine at most every 20 ms (or on the first poll)
        long elapsedSinceLastPoll = Timer.TimePassedSince(lastTickTime);
        boolean notified = false;
        // When the engine steps, observers are notified even for a zero value. Between steps, only
        // a nonzero value notifies, and never twice in one poll.
        if (lapTimerEngine != null && (elapsedSinceLastPoll == 0x80000000L || elapsedSinceLastPoll > 20)) {
            lapTimerEngine.getSportChronoEngine().step(true);
            // let subclasses react to the value
            onValueChanged(valueHolder.value, context);
            // this method also fires a message to the notification center
            setStateAndNotify(valueHolder.value);

            lastTickTime = Timer.CurrentTicks();
            notified = true;
        }

        if (!notified && valueHolder.value != 0) {
            // something happened, so set this value and notify anyone that cares, so they can
            // update their UI elements
            onValueChanged(valueHolder.value, context);
            // this method also fires a message to the notification center
            setStateAndNotify(valueHolder.value);
        }

        return result;
    }

    // called whenever polling hands on a value; subclasses may override this
    protected void onValueChanged(int value, Context context) {
    }
}
