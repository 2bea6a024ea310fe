package unnamed;

import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AsyncBackgroundQueue: every enqueued task runs, also one that arrives just as the worker runs dry. */
@RunWith(RobolectricTestRunner.class)
public class AsyncBackgroundQueueTest {

    @Test
    public void taskEnqueuedAsTheWorkerFinishesStillRuns() {
        AsyncBackgroundQueue queue = new AsyncBackgroundQueue("Test", 9);
        final AtomicInteger ran = new AtomicInteger();
        // Each task is enqueued the moment the previous one has run, while its worker is finding
        // the queue empty.
        for (int i = 1; i <= 3000; i++) {
            queue.enqueue(new Runnable() {
                @Override
                public void run() { ran.incrementAndGet(); }
            });
            long deadline = System.nanoTime() + 2000000000L;
            while (ran.get() < i) {
                if (System.nanoTime() > deadline)
                    fail("task " + i + " never ran");
            }
        }
    }
}
