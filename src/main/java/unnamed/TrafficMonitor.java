/*
 * Counts incoming and outgoing bytes and derives bit rates from a ten-slot ring of snapshots taken
 * by a repeating timer. Adding bytes starts the timer if needed. Each tick records the current
 * totals and, when a prefix is set, saves them as preferences that the constructor reads back. The
 * timer cancels itself once all ten slots match the totals, so it runs only while traffic keeps
 * changing them. inRate and outRate compare the newest and oldest slots, and return 0 until the
 * ring has been filled once.
 */
package unnamed;

import android.util.Log;

import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.gpslibrary.utility.UpdateCounter;

import java.util.Locale;

public class TrafficMonitor {

    public interface TrafficListener {

    }


    // Private variables...

    private static int historySize = 10;

    /**
     * Snapshot of both totals and the time from PoorMansPalmOS.TimGetSeconds().
     */
    static class Sample
    {
        long inBytes;
        long outBytes;
        long time;

        private Sample () {
        }
    };

    private Sample samples[];
    /**
     * Slot the next sample goes into; once the ring is full it also holds the oldest sample.
     */
    private int writeIndex;

    private long inBytes;
    private long outBytes;

    private CountdownTimer resetTimer;

    private void ensureTimer () {
        // ensure a timer is running; it is cancelled again once all
        // samples equal the current totals
        if (resetTimer == null) {
            // Created with a period of 1000 and calling recordSample on each tick; a new timer is
            // made only after recordSample has cancelled and dropped the old one.
            resetTimer = new CountdownTimer(1000, null, true) {
                @Override
                protected void onTick(Object victim)  {
                    recordSample();
                }
            };
        }
    }

    private UpdateCounter inCounter;
    private UpdateCounter outCounter;
    private boolean countersStopped;

    private String prefix;

    public TrafficMonitor (String prefix) {
        // number of samples
        samples = new Sample[TrafficMonitor.historySize];
        this.inCounter = new UpdateCounter ();
        this.outCounter = new UpdateCounter ();
        // The counters must exist before reset() runs, and reset() comes before the saved totals
        // are loaded, so it does not wipe them.
        reset();
        this.prefix = prefix;
        if (this.prefix != null) {
            String inBytesAsString = PoorMansPalmOS.PrefGetAppStringPreference ("kTrafficMonitor" + this.prefix + "In");
            if (inBytesAsString != null) {
                // A stored value that is not a number makes Long.valueOf throw
                // NumberFormatException here.
                this.inBytes = Long.valueOf (inBytesAsString);
            }
            String outBytesAsString = PoorMansPalmOS.PrefGetAppStringPreference ("kTrafficMonitor" + this.prefix + "Out");
            if (outBytesAsString != null) {
                this.outBytes = Long.valueOf (outBytesAsString);
            }
        }
    }

    public TrafficMonitor () {
        this (null);
    }

    public void stopCounters () {
        if (inCounter != null) {
            inCounter.releasePeer();
        }
        if (outCounter != null) {
            outCounter.releasePeer();
        }
        // Set so that finalize neither warns nor releases the counters a second time.
        countersStopped = true;
    }

    @Override
    public void finalize () throws Throwable  {
        if (!countersStopped && (inCounter != null || outCounter != null)) {
            Log.e ("ERROR", "TrafficMonitor should be released before being finaized");
            stopCounters ();
        }
        super.finalize();
    }

    /**
     * Does not cancel the timer or change the saved preferences; if the timer is running, its next
     * tick stores the zeroed totals.
     */
    public void reset () {
        inBytes = 0;
        outBytes = 0;
        inCounter.reset ();
        outCounter.reset ();
        // clear history
        for (writeIndex = 0; writeIndex < historySize;) {
            samples[writeIndex++] = null;
        }
        writeIndex = 0;
    }

    public void addInBytes (long bytes, TrafficListener observer) {
        ensureTimer ();
        // Totals change at once, but rates see the new bytes only after the next timer tick.
        inBytes += bytes;
        inCounter.progressUpdateRate();
    }

    public void addOutBytes (long bytes, TrafficListener observer) {
        ensureTimer ();
        outBytes += bytes;
        outCounter.progressUpdateRate();
    }

    /**
     * For example, an oldest slot of 3000 bytes at second 100 and a newest of 12000 at second 109
     * give 8 * 9000 / 9 = 8000 bits per second. Equal times in both slots divide by zero in float
     * arithmetic, giving Infinity or NaN rather than an exception.
     */
    public float inRate () {
        float rate = 0;
        if (samples[writeIndex] != null) {
            int readIndex = (writeIndex + historySize - 1) % historySize;
            rate = 8 * (samples[readIndex].inBytes-samples[writeIndex].inBytes);
            rate /= (samples[readIndex].time-samples[writeIndex].time);
        }
        return rate;
    }

    public float outRate () {
        float rate = 0;
        if (samples[writeIndex] != null) {
            int readIndex = (writeIndex + historySize - 1) % historySize;
            rate = 8 * (samples[readIndex].outBytes-samples[writeIndex].outBytes);
            rate /= (samples[readIndex].time-samples[writeIndex].time);
        }
        return rate;
    }

    public long getInBytes() {
        return inBytes;
    }

    public long getOutBytes() {
        return outBytes;
    }

    public static String formatBytes (long bytes) {
        return Units.BytesNumberToString (bytes);
    }

    /**
     * Steps down by 1024 and rounds to whole units, e.g. 8000 gives 7.8125 and prints "8 Kbps";
     * anything from 1024 Gbps up is shown in Tbps.
     */
    public static String formatRate (float rate) {
        String word;
        if (rate < 1024) {
            word = "bps";
        } else {
            rate /= 1024;
            if (rate < 1024) {
                word = "Kbps";
            } else {
                rate /= 1024;
                if (rate < 1024) {
                    word = "Mbps";
                } else {
                    rate /= 1024;
                    if (rate < 1024) {
                        word = "Gbps";
                    } else {
                        rate /= 1024;
                        word = "Tbps";
                    }
                }
            }
        }
        return String.format (Locale.getDefault(), "%.0f %s", rate, word);
    }


    /**
     * Once ten ticks without new bytes have filled every slot with the same totals, the next tick
     * cancels the timer.
     */
    private void recordSample() {
        boolean allEqual = true;
        for (int i = 0; i < TrafficMonitor.historySize; i++) {
            if (samples[i] == null || samples[i].inBytes != inBytes || samples[i].outBytes != outBytes) {
                allEqual = false;
                break;
            }
        }
        if (allEqual) {
            if (resetTimer != null) {
                // no need to proceed, all samples are as before, just kill it
                resetTimer.cancel ();
                resetTimer = null;
            }
        } else {
            if (samples[writeIndex] == null) {
                samples[writeIndex] = new Sample ();
            }
            samples[writeIndex].inBytes = inBytes;
            samples[writeIndex].outBytes = outBytes;
            samples[writeIndex].time = PoorMansPalmOS.TimGetSeconds();
            writeIndex = (writeIndex + 1) % historySize;
            // Totals are saved on each recorded tick rather than on each add, so bytes added after
            // the last tick are not persisted.
            if (prefix != null) {
                String inPrefName = "kTrafficMonitor" + prefix + "In";
                String outPrefName = "kTrafficMonitor" + prefix + "Out";
                PoorMansPalmOS.PrefSetAppStringPreference (inPrefName, Long.valueOf (this.inBytes).toString ());
                PoorMansPalmOS.PrefSetAppStringPreference (outPrefName, Long.valueOf (this.outBytes).toString ());
            }
        }
    }
}
