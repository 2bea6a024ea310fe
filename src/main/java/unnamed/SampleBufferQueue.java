/*
 * FIFO hand-off of sample buffers from a producer thread to a consumer thread. enqueue adds and
 * notifies under the queue's monitor. take removes the head and peek only inspects it; each waits
 * once when the queue is empty and not closed. stopQueuing marks the end of input: after it,
 * enqueue drops items and retrieval returns null once the queue is drained, so consumers must
 * handle null.
 */
package unnamed;

import android.util.Log;

import com.obrivik.gpslibrary.utility.Tracing;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A thread-safe queue of {@link SampleBufferPool.SampleBuffer SampleBuffer} objects.
 */
public class SampleBufferQueue {
    private Queue queue = new ConcurrentLinkedQueue();
    /**
     * Set by stopQueuing and never cleared, so a closed queue stays closed.
     */
    boolean closed = false;

    SampleBufferQueue() {
    }

    boolean isEmpty() {
        synchronized (queue) {
            return  queue == null || queue.isEmpty();
        }
    }

    int size() {
        return (queue != null ? queue.size() : 0);
    }
    void enqueue(SampleBufferPool.SampleBuffer item) {
        // Items offered after closing are logged and dropped, not queued.
        if(closed == false) {
            synchronized (queue) {
                queue.add(item);
                if (Tracing.isClassEnabled(10)) {
                    Tracing.TRACE(10, 4,
                            "notifying worker subscribers new sample is available");
                }
                queue.notify(); // wake the worker thread if it is waiting for the queue to contain an item (see retrieve)
            }
        }
        else {
            Log.e("ERROR","queueSampleBuffer () called after queue has been closed!");
        }
    }

    // This method is idempotent
    void stopQueuing() {
        synchronized (queue) {
            if (Tracing.isClassEnabled(10)) {
                Tracing.TRACE(10, 4,
                        "SampleBufferQueue::stopQueuing ()");
            }

            closed = true;
            // A notify is needed only when the queue is empty, because retrieve only waits on an
            // empty queue; the woken waiter then sees the queue closed and returns null.
            if (queue.size() == 0) {
                queue.notify();
            }
        }
    }

    SampleBufferPool.SampleBuffer take() {
        return  retrieve(true);
    }

    SampleBufferPool.SampleBuffer peek() {
        return retrieve(false);
    }


    private SampleBufferPool.SampleBuffer retrieve(boolean bTake) {
        // Fast path without the lock; the concurrent queue makes this poll or peek work on its
        // own.
        SampleBufferPool.SampleBuffer sampleBuffer = (SampleBufferPool.SampleBuffer) (bTake ? queue.poll() : queue.peek());
        if (sampleBuffer == null) {
            if (closed == false) {
                if (Tracing.isClassEnabled(10)) {
                    Tracing.TRACE(10, 4,
                            "sampleBuffer not available");
                }
                // Wait for new samples to become available.
                try {
                    synchronized (queue) {
                        if (Tracing.isClassEnabled(10)) {
                            Tracing.TRACE(10, 4,
                                    "waiting for worker to make sample available...");
                        }
                        // Rechecked under the lock that enqueue and stopQueuing also take, so an
                        // item or a close that arrives after the unlocked poll but before wait is
                        // not missed.
                        if (queue.isEmpty() && closed == false) {
                            // Waits only once and does not loop, so after a wakeup the method may
                            // still return null.
                            queue.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // The interrupt flag is restored so callers can see the interruption.
                    Thread.currentThread().interrupt();
                } finally {
                    // The retry sits in finally so both a normal wakeup and an interrupt get one
                    // more attempt.
                    sampleBuffer = (SampleBufferPool.SampleBuffer)(bTake ? queue.poll() : queue.peek());
                }
            }
            else {
                if (Tracing.isClassEnabled(10)) {
                    Tracing.TRACE(10, 4,
                            "peek not successful because queue is empty and no more packages will be added"
                    );
                }
            }
        } else {
            if (Tracing.isClassEnabled(10)) {
                Tracing.TRACE(10, 4, "returning existing sampleBuffer");
            }
        }
        // Null means nothing was available: the queue is closed and drained, the wait was
        // interrupted, or the single wakeup found nothing.
        return sampleBuffer;

    }
}
