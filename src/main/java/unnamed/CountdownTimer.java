package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * A timer on the main thread. It is scheduled when it is made and fires after the given number of
 * milliseconds, once or, when it repeats, every interval until it is cancelled. userInfo is handed
 * to the callback. The callers override the callback under several names; all of them are called
 * when the timer fires.
 */
public class CountdownTimer implements Runnable {

    public Object userInfo;

    private final long interval;
    private final boolean repeats;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean valid;

    public CountdownTimer(long intervalMillis, Object userInfo, boolean repeats) {
        this.interval = intervalMillis;
        this.userInfo = userInfo;
        this.repeats = repeats;
        schedule(intervalMillis);
    }

    protected void onTimerFired(Object userInfo) {}
    protected void onTick(Object userInfo) {}
    protected void onFire(Object userInfo) {}
    protected void onFired(Object userInfo) {}
    protected void onExpired(Object userInfo) {}
    protected void onFinish(Object userInfo) {}
    protected void onFinished(Object userInfo) {}
    protected void onTimeout(Object userInfo) {}
    protected void onTimer(Object userInfo) {}
    protected void timerFired(Object userInfo) {}

    @Override
    public void run() {
        synchronized (this) {
            if (!valid)
                return;
            if (repeats)
                handler.postDelayed(this, Math.max(interval, 1));
            else
                valid = false;
        }
        callback();
    }

    /** Fires now; a timer that does not repeat is then done, one that repeats keeps its schedule. */
    public void fire() {
        if (!repeats)
            cancel();
        callback();
    }

    private void callback() {
        onTimerFired(userInfo);
        onTick(userInfo);
        onFire(userInfo);
        onFired(userInfo);
        onExpired(userInfo);
        onFinish(userInfo);
        onFinished(userInfo);
        onTimeout(userInfo);
        onTimer(userInfo);
        timerFired(userInfo);
    }

    /** Moves the next firing to the given time (milliseconds since 1970), arming the timer again. */
    public void setFireTime(long fireTimeMillis) {
        schedule(fireTimeMillis - System.currentTimeMillis());
    }

    private synchronized void schedule(long delayMillis) {
        handler.removeCallbacks(this);
        valid = true;
        handler.postDelayed(this, Math.max(0, delayMillis));
    }

    public void setFireDate(long fireTimeMillis) { setFireTime(fireTimeMillis); }
    public void reschedule(long fireTimeMillis) { setFireTime(fireTimeMillis); }
    public void rescheduleAt(long fireTimeMillis) { setFireTime(fireTimeMillis); }
    public void restart(long fireTimeMillis) { setFireTime(fireTimeMillis); }
    public void setExpiry(long fireTimeMillis) { setFireTime(fireTimeMillis); }

    public synchronized void cancel() {
        valid = false;
        handler.removeCallbacks(this);
    }

    public void invalidate() { cancel(); }
    public void stop() { cancel(); }
}
