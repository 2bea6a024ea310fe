/*
 * Drives CountdownTimer subclasses on Robolectric's paused main looper. Time moves only when
 * advance idles that looper, so each assert sees exactly the callbacks due up to that moment. The
 * tests override onTick, onExpired, onTimerFired and timerFired.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CountdownTimer: fires after its interval, repeats until stopped, and serves every callback name. */
@RunWith(RobolectricTestRunner.class)
public class CountdownTimerTest {

    /**
     * idleFor moves the looper's clock forward by millis and runs every task due by then;
     * System.currentTimeMillis() moves with it.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void repeatingTimerTicksEachIntervalUntilCancelled() {
        final List<Object> ticks = new ArrayList<Object>();
        CountdownTimer timer = new CountdownTimer(100, "info", true) {
            @Override
            public void onTick(Object userInfo) { ticks.add(userInfo); }
        };
        // 99 ms is one short of the 100 ms interval; the next 1 ms reaches it exactly.
        advance(99);
        assertEquals(0, ticks.size());
        advance(1);
        assertEquals(1, ticks.size());
        assertEquals("info", ticks.get(0));
        // The clock is now at 300 ms, which covers the second and third intervals.
        advance(200);
        assertEquals(3, ticks.size());
        timer.cancel();
        // After cancel no tick runs, although 1000 ms would hold ten more intervals.
        advance(1000);
        assertEquals(3, ticks.size());
    }

    @Test
    public void oneShotTimerFiresOnceAndMovesWithItsFireTime() {
        final int[] fired = new int[1];
        CountdownTimer timer = new CountdownTimer(500, null, false) {
            @Override
            protected void onExpired(Object userInfo) { fired[0]++; }
        };
        advance(400);
        // pushed 500 ms past now: nothing at the old time
        timer.setFireTime(System.currentTimeMillis() + 500);
        // The clock is at 600 ms: past the old fire time, but short of 900.
        advance(200);
        assertEquals(0, fired[0]);
        // The clock reaches 900 ms, the new fire time.
        advance(300);
        assertEquals(1, fired[0]);
        advance(2000);
        assertEquals(1, fired[0]);
    }

    @Test
    public void stoppedTimerNeverFiresAndFireRunsAtOnce() {
        final int[] fired = new int[1];
        CountdownTimer stopped = new CountdownTimer(50, null, false) {
            @Override
            public void onTimerFired(Object userInfo) { fired[0]++; }
        };
        // Stopping before 50 ms have passed keeps the scheduled callback from running.
        stopped.stop();
        advance(100);
        assertEquals(0, fired[0]);

        CountdownTimer reconnect = new CountdownTimer(10000, null, false) {
            @Override
            public void timerFired(Object userInfo) { fired[0] += 10; }
        };
        // fire runs the callback at once on the test thread, with no looper time.
        reconnect.fire();
        assertEquals(10, fired[0]);
        // a one-shot timer that was fired by hand is done
        advance(20000);
        assertEquals(10, fired[0]);
    }
}
