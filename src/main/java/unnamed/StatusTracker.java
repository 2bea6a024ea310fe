/*
 * A single shared holder of pending error, warning and notice counts plus a set of listeners.
 * Callers change the public counters directly and then call notifyListeners. Neither the counters
 * nor reset notify listeners by themselves.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public class StatusTracker {
    private static StatusTracker instance;
    public int pendingErrors;
    public int pendingWarnings;
    public int pendingNotices;
    private Set listeners;

    public interface StatusListener {
        void onStateChanged(StatusTracker statusTracker);
    }

    private StatusTracker() {
        reset();
        // A HashSet, so a listener added twice is registered only once.
        this.listeners = new HashSet(5);
    }

    public static StatusTracker getInstance() {
        if (instance == null) {
            instance = new StatusTracker();
        }
        return instance;
    }

    public void addListener(StatusListener statusListener) {
        this.listeners.add(statusListener);
    }

    public void removeListener(StatusListener statusListener) {
        this.listeners.remove(statusListener);
    }

    public void notifyListeners() {
        // Listeners must not add or remove listeners during this loop, or the set's iterator
        // throws ConcurrentModificationException.
        for (StatusListener listener : (Set<StatusListener>) this.listeners) {
            listener.onStateChanged(this);
        }
    }

    public boolean isClear() {
        return this.pendingErrors == 0 && this.pendingWarnings == 0 && this.pendingNotices == 0;
    }

    public void reset() {
        this.pendingErrors = 0;
        this.pendingWarnings = 0;
        this.pendingNotices = 0;
    }
}
