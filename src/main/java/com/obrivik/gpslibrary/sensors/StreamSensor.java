/*
 * Reads bytes from a peripheral, either from an input stream or from a datagram socket, on a
 * dedicated high-priority thread, feeds them into bytesReceived, and queues writes to the
 * peripheral's output stream. startStreaming or startDatagramReading launches one AsyncTask
 * reader. The stream reader hands each chunk over on its own thread or through publishProgress,
 * depending on directDelivery. When a reader finishes without being cancelled, closeAndReconnect
 * closes both sides and then defers to the superclass. Each connection runs didConnect, which
 * sends the current mode's initialization sequence, and sendChars records its bytes so the stream
 * reader can strip a device echo of them from the next read.
 */
package com.obrivik.gpslibrary.sensors;

import android.content.Context;
import android.os.AsyncTask;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.utility.Tracing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.Executor;

import unnamed.AsyncBackgroundQueue;
import unnamed.DelayedExecutor;

// a StreamSensor is a Sensor that generates an input stream that it reads in a separate thread
// and implements methods to send bytes to the peripheral
public class StreamSensor extends Sensor implements BytesStreaming {

    /**
     * When true, readInput calls bytesReceived on the reader thread and publishBytes ignores the
     * chunk; when false, chunks reach bytesReceived only through onProgressUpdate, so either way
     * each chunk is delivered once. The datagram reader never checks this flag.
     */
    public boolean directDelivery = false;
    /**
     * Holds whichever reader is running, InputStreamTask or InputDatagramTask. A null here
     * together with a null outputStream is how closeStreams knows both sides are already closed.
     */
    private AsyncTask inputTask;
    private OutputStream outputStream;
    /**
     * Created on the first sendBytes that passes its checks and reused afterwards, so each write
     * runs off the caller's thread in the order it was enqueued.
     */
    private AsyncBackgroundQueue senderQueue;
    /**
     * Bytes last queued by sendChars. It is guarded by the StreamSensor monitor because sendChars
     * writes it on the caller's thread while readInput reads and clears it on the reader thread.
     */
    private byte[] lastSentBytes;

    /**
     * Starts a new thread for every submitted task at maximum Java priority, so a blocking read
     * loop never occupies a shared executor.
     */
    class PerTaskExecutor implements Executor {
        public void execute(Runnable r) {
            Thread thread = new Thread(r, "PerTaskExecutorThread");
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }

    /**
     * doInBackground runs readInput on the PerTaskExecutor thread, while onProgressUpdate,
     * onPostExecute and onCancelled run on the UI thread, as AsyncTask specifies.
     */
    public class InputStreamTask extends AsyncTask<InputStream, byte [], Void> {
        protected InputStreamTask() {
        }

        protected Void doInBackground(InputStream... params) {
            return readInput(params);
        }

        protected void onCancelled(Void result) {
            handleCancel(result);
        }

        protected void onPostExecute(Void result) {
            handleEnd(result);
        }

        protected void onProgressUpdate(byte[]... progress) {
            publishBytes(progress);
        }

        /**
         * Only params[0] is read, in chunks of at most 256 bytes. The loop ends when read returns
         * -1, when an IOException escapes, or when the task is seen as cancelled before the next
         * read. The finally block closes the stream on every exit path.
         */
        protected Void readInput(InputStream... params) {

            // Sets the calling reader thread to the foreground scheduling priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

            InputStream s = params[0];
            if (Tracing.isClassEnabled(26))
                Tracing.TRACE(26, 4, "waiting for input from " + nameForSensorType(0) + "...");

            try {
                byte[] buffer = new byte[32 * 8];
                int bytesRead = -1;
                // A task cancelled before its first read leaves bytesRead at -1, so the loop is
                // skipped and the stream is only closed.
                if (!isCancelled()) {
                    try {
                        bytesRead = s.read(buffer, 0, buffer.length);
                    } catch (NullPointerException ex) {
                        // A NullPointerException from read is handled like end-of-stream.
                        ex.printStackTrace();
                        bytesRead = -1;
                    }
                }
                while (bytesRead != -1) {
                    int offs = 0;
                    // If the chunk starts with every byte of lastSentBytes, those bytes are
                    // skipped. For example, after sendChars("AT\r"), a read of "AT\rOK" (5 bytes)
                    // gives offs 3 and delivers only "OK". lastSentBytes is cleared after the
                    // first read at least as long as it, whether or not it matched; a shorter read
                    // leaves it pending.
                    synchronized (StreamSensor.this) { // check if bytes sent by write() are echoed by device
                        int expect = (lastSentBytes != null) ? lastSentBytes.length : 0;
                        if ((expect > 0) && (bytesRead >= expect)) {
                            boolean match = true;
                            for (int i = 0; (i < expect) && match; ++i) {
                                if (buffer[i] != lastSentBytes[i])
                                    match = false;
                            }
                            if (match) {
                                offs = expect;
                                if (Tracing.isClassEnabled(44))
                                    Tracing.TRACE(44, 4, "echo skipped: \"" + new String(lastSentBytes, Charset.forName("US-ASCII")) + "\"");
                            }
                            lastSentBytes = null;
                        }
                    }
                    // When the whole read was the echo, bytesRemaining is 0 and nothing is
                    // delivered.
                    int bytesRemaining = bytesRead - offs;
                    if (bytesRemaining > 0) {
                        // Copies into an exact-size array because buffer is overwritten by the
                        // next read while publishProgress delivers asynchronously.
                        byte[] progress = new byte[bytesRemaining];
                        for (int i = 0; i < bytesRemaining; ++i) {
                            progress[i] = buffer[i + offs];
                        }

                        if (directDelivery)
                            bytesReceived(progress);
                        else
                            publishProgress(progress);

                    }
                    // Cancellation is only checked between reads, because cancel(false) does not
                    // interrupt a read that is already blocking.
                    if (!isCancelled())
                        bytesRead = s.read(buffer, 0, buffer.length);
                    else
                        bytesRead = -1;
                }
            } catch (IOException e) {
                if (Tracing.isClassEnabled(26))
                    Tracing.TRACEE(26, 4, "disconnecting due to stream error: " + e.toString());
            } finally {
                // Close failures are ignored; the reader, not closeStreams, closes the input
                // stream.
                try {
                    s.close();
                } catch (IOException e) {
                }

            }

            return null;
        }

        /**
         * Runs on the UI thread through onProgressUpdate. With directDelivery set, readInput has
         * already delivered the bytes, so they are not delivered again here.
         */
        protected void publishBytes(byte[]... progress) {
            if (!directDelivery) {
                byte[] bytes = progress[0];
                // A sensor tracing under class 4 switches to class 50 when that class is enabled;
                // every other trace id is used unchanged.
                int traceOption = traceId;
                if ((traceOption == 4) && Tracing.isClassEnabled(50))
                    traceOption = 50;
                if (Tracing.isClassEnabled(traceOption))
                    Tracing.TRACE(traceOption, 4, "bytes received: \"" + StringUtils.bytesToHex(bytes, true) + "\" (" + bytes.length + ")");
                bytesReceived(bytes);
            }
        }

        protected void handleCancel(Void result) {
        }

        /**
         * Reached only when readInput returns without cancellation, for example at end-of-stream
         * or after an IOException. The cancel path through handleCancel does nothing, so
         * closeStreams cancelling the task does not lead back into closeAndReconnect.
         */
        protected void handleEnd(Void result) {
            if (Tracing.isClassEnabled(26))
                Tracing.TRACE(26, 4, "end encountered, disconnecting...");
            closeAndReconnect(true);
        }
    }

    /**
     * Receives packets until cancelled or until receive throws, and publishes each non-empty
     * payload through onProgressUpdate. Echo skipping and directDelivery do not apply here.
     */
    public class InputDatagramTask extends AsyncTask<DatagramSocket, byte[], Void> {

        private String sensorName;

        protected InputDatagramTask() {
        }

        /**
         * Reads the name on the UI thread before the background loop starts, for use in trace
         * messages.
         */
        protected void onPreExecute() {
            sensorName = nameForSensorType(0);
        }
        protected Void doInBackground(DatagramSocket... params) {
            return readPackets(params);
        }

        protected void onCancelled(Void result) {
            handleCancellation(result);
        }

        protected void onPostExecute(Void result) {
            handleCompletion(result);
        }

        protected void onProgressUpdate(byte[]... progress) {
            publishPackets(progress);
        }

        protected Void readPackets(DatagramSocket... params) {

            DatagramSocket s = params[0];

            if (Tracing.isClassEnabled(26))
                Tracing.TRACE(26, 4,  "waiting for packets from " + sensorName + "...");

            try {
                int PACKET_SIZE = 256;
                byte[] buffer = new byte[PACKET_SIZE];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                do {
                    // Resets the length before each receive because receive shrinks it to the last
                    // packet's size; without the reset, one short packet would truncate every
                    // later one.
                    packet.setLength(buffer.length);
                    try {
                        s.receive(packet);
                        // Here connection is signalled only once a packet arrives, unlike
                        // startStreaming, which posts didConnect right away. The connected() check
                        // skips the call when the sensor is already connected.
                        DelayedExecutor.post(new DelayedExecutor.DelayedTask() {
                            @Override
                            public void run() {
                                if (!connected())
                                    didConnect();
                            }
                        });
                    } catch (java.lang.IllegalArgumentException ex) {
                        // An IllegalArgumentException from receive ends the loop; if the task is
                        // not cancelled, handleCompletion then reconnects.
                        break;
                    }
                    int bytesRead = packet.getLength();
                    if (bytesRead > 0) {
                        byte[] progress = new byte[bytesRead];
                        for (int i = 0; i < bytesRead; ++i) {
                            progress[i] = buffer[i];
                        }
                        publishProgress(progress);
                    }

                } while (!isCancelled());
            } catch (SocketTimeoutException ex) {
                if (Tracing.isClassEnabled(26))
                    Tracing.TRACE(26, 4,  "sensor timeout occured: "+ex.toString());
            } catch (IOException ex) {
                if (Tracing.isClassEnabled(26))
                    Tracing.TRACE(26, 4,  "IO problem occured: "+ex.toString());
            }
            if (Tracing.isClassEnabled(26))
                Tracing.TRACE(26, 4,  "stopped waiting for packets from " + sensorName + "...");
            return null;
        }

        protected void publishPackets(byte[]... progress) {

            byte[] packet = progress[0];
            int traceOption = traceId;
            if ((traceOption == 4) && Tracing.isClassEnabled(50))
                traceOption = 50;
            if (Tracing.isClassEnabled(traceOption))
                Tracing.TRACE(traceOption, 4, "bytes received: \"" + StringUtils.bytesToHex(packet, true) + "\" (" + packet.length + ")");
            bytesReceived(packet);
        }

        protected void handleCompletion(Void result) {
            if (Tracing.isClassEnabled(26))
                Tracing.TRACE(26, 4, "InputDatagramTask::onPostExecute ()");
            closeAndReconnect(true);
        }

        protected void handleCancellation(Void result) {
            if (Tracing.isClassEnabled(26))
                Tracing.TRACE(26, 4, "InputDatagramTask::onCancelled ()");

        }
    }

    /**
     * didConnect is posted rather than called, and only after outputStream is assigned, so the
     * initialization sequence it sends finds an output stream set.
     */
    protected void startStreaming(InputStream inputStream, OutputStream outputStream) {
        if (Tracing.isClassEnabled(26))
            Tracing.TRACE(26, 0, "call to StreamSensor::startStreaming (., .)");

        inputTask = new InputStreamTask();
        ((InputStreamTask)inputTask).executeOnExecutor(new PerTaskExecutor(), inputStream);

        if (Tracing.isClassEnabled(26))
            Tracing.TRACE(26, 4, "started streaming for " + nameForSensorType(0) + "...");

        this.outputStream = outputStream;
        DelayedExecutor.post(new DelayedExecutor.DelayedTask() {
            @Override
            public void run() {
                didConnect();
            }
        });

        if (Tracing.isClassEnabled(26))
            Tracing.TRACE(26, 1, "StreamSensor::startStreaming () returns");

    }

    /**
     * Assigns no outputStream, so hasSpaceAvailable stays false and sendBytes refuses to write.
     * didConnect waits for the first received packet.
     */
    protected void startDatagramReading(DatagramSocket socket) {
        if (Tracing.isClassEnabled(26))
            Tracing.TRACE(26, 0, "call to StreamSensor::startStreaming (.)");

        inputTask = new InputDatagramTask();
        ((InputDatagramTask)inputTask).executeOnExecutor(new PerTaskExecutor(), socket);

        if (Tracing.isClassEnabled(26))
            Tracing.TRACE(26, 4, "started datagram reading for " + nameForSensorType(0) + "...");

        if (Tracing.isClassEnabled(26))
            Tracing.TRACE(26, 1, "StreamSensor::startStreaming () returns");
    }

    public StreamSensor(SensorsManager sensorsManager, Object user, Context cxt) {
        super(sensorsManager, user, cxt);
    }

    /**
     * Returns early when both sides are already null, so repeated calls only trace.
     */
    public void closeStreams() {
        if ((inputTask == null) && (outputStream == null)) {
            if (Tracing.isClassEnabled(26))
                Tracing.TRACE(26, 4, "streams closed already");
            return;
        }
        // close input stream
        if (inputTask != null) {
            if (Tracing.isClassEnabled(26))
                Tracing.TRACE(26, 4, "closing input stream...");

            // cancel(false) does not interrupt a blocking read. Because the task is now cancelled,
            // AsyncTask runs onCancelled instead of onPostExecute, so the reader does not trigger
            // another reconnect.
            inputTask.cancel(false);
            inputTask = null;
        }
        // close output stream
        if (outputStream != null) {
            if (Tracing.isClassEnabled(26))
                Tracing.TRACE(26, 4, "closing output stream...");

            try {
                outputStream.close();
            } catch (IOException ex) {
                // ignore failure to close
            }
            outputStream = null;

        }
    }

    @Override
    public void closeAndReconnect(boolean reconnect) {
        if (Tracing.isClassEnabled(26)) {
            Tracing.TRACE(26, 0, "call to StreamSensor::closeAndReconnect (reconnect: " + reconnect + ")");
            Tracing.TRACE(26, 4, "closing mode #" + currentMode);
        }
        // Streams are closed before the superclass handles the reconnect.
        closeStreams();
        super.closeAndReconnect(reconnect);
        if (Tracing.isClassEnabled(26))
            Tracing.TRACE(26, 1, "StreamSensor::closeAndReconnect () returns");
    }


    // BytesStreaming protocol implementation

    public void byteReceived(byte singleByte)
    {

    }

    @Override
    public void bytesReceived(byte[] data)
    {
        // Incoming data is dropped while there is no manager or the manager is inactive. Otherwise
        // each byte goes to byteReceived, which does nothing in this class.
        if ((sensorsManager==null) || sensorsManager.inactive) {
            return;
        }
        for (int i = 0; i < data.length; ++i) {
            byteReceived(data[i]);
        }
    }

    /**
     * A false result from the deferred sendBytes, meaning it was not connected or had no output
     * stream when the delay ran out, is only traced as a warning.
     */
    public void sendBytesAfterDelay(final byte[] bytes, int delay) {
        DelayedExecutor.postDelayed(new DelayedExecutor.DelayedTask() {
            @Override
            public void run() {
                boolean success = sendBytes(bytes);
                if (!success)
                    Tracing.TRACEW(traceId, 4, "error from StreamSensor::sendBytes () ignored");
            }
        }, delay);
    }

    /**
     * Looks up the sequence for currentMode, and a null or empty sequence sends nothing. The hex
     * text is built only when tracing is enabled.
     */
    private void sendInitializationSequenceForMode() {
        if (Tracing.isClassEnabled(56)) {
            Tracing.TRACE(56, 0, "call to StreamSensor::sendInitializationSequenceForMode (.)");
        }
        byte[] sequence = initializationSequenceForMode(currentMode);
        if (sequence != null && sequence.length > 0) {
            if (Tracing.isClassEnabled(56) || Tracing.isClassEnabled(traceId)) {
                int len = sequence.length;
                String s = "";
                for (int i = 0; i < len; ++i) {
                    s += String.format("0x%02x ", sequence[i]);
                }
                if (Tracing.isClassEnabled(56))
                    Tracing.TRACE(56, 4, "sending " + s + "to " + nameForSensorType(0));
                else
                    Tracing.TRACE(traceId, 4, "sending " + s + "to " + nameForSensorType(0));
            }
            sendBytes(sequence);
        }
        if (Tracing.isClassEnabled(56)) {
            Tracing.TRACE(56, 1, "StreamSensor::sendInitializationSequenceForMode () returns");
        }
    }

    public void setInitializationSequenceForMode(byte[] sequence, int mode) {
        if (Tracing.isClassEnabled(56)) {
            Tracing.TRACE(56, 0, "call to Sensor::setInitializationSequenceForMode (., .)");
        }
        // Read before the superclass stores the new sequence, so the two can be compared
        // afterwards.
        byte[] oldSequence = initializationSequenceForMode(mode);
        super.setInitializationSequenceForMode(sequence, mode);
        // When connected in this mode, the new sequence is sent at once. If it differs from the
        // old one (Arrays.equals treats two nulls as equal), the connection is also closed and
        // reconnected, so didConnect sends it again on the new connection.
        if (connectedWithMode(mode)) {
            if (Tracing.isClassEnabled(56)) {
                Tracing.TRACE(56, 4, "sending initialization because sensor is connected...");
            }
            sendInitializationSequenceForMode();
            if (!Arrays.equals(oldSequence, sequence)) {
                if (Tracing.isClassEnabled(56)) {
                    Tracing.TRACE(56, 4, "closing connection because initialization changed...");
                }
                closeAndReconnect(true);
            }
        }
        if (Tracing.isClassEnabled(56)) {
            Tracing.TRACE(56, 1, "Sensor::setInitializationSequenceForMode () returns");
        }
    }


    @Override
    protected void didConnect() {
        if (Tracing.isClassEnabled(26))
            Tracing.TRACE(26, 0, "call to StreamSensor::didConnect ()");

        super.didConnect();
        // Runs on every connection or reconnection, so each new connection receives the current
        // mode's sequence.
        sendInitializationSequenceForMode();
        if (Tracing.isClassEnabled(26))
            Tracing.TRACE(26, 1, "StreamSensor::didConnect () returns");

    }

    @Override
    // makes sense only for streams
    public boolean hasSpaceAvailable() {
        // True whenever an output stream is set; no buffer space is actually checked.
        return (outputStream != null);
    }

    /**
     * Returns true once the write is queued, not once it is done. Failures in the queued task, an
     * IOException or a NullPointerException when closeStreams has nulled outputStream in the
     * meantime, are only traced. The task writes the caller's array later, so changes made to it
     * before then are what gets sent.
     */
    public boolean sendBytes(byte[] bytes)
    {
        if (Tracing.isClassEnabled(traceId))
            Tracing.TRACE(traceId, 0, "call to StreamSensor::sendBytes (numBytes: " + bytes.length + ")");
        boolean result = false;
        boolean mayWrite = hasSpaceAvailable();
        if (connected && mayWrite) {
            if (senderQueue == null)
                senderQueue = new AsyncBackgroundQueue("SenderQueue" + hashCode(), traceId);

            senderQueue.enqueue(new Runnable() {
                @Override
                public void run() {
                    try {
                        outputStream.write(bytes);
                        if (Tracing.isClassEnabled(traceId)) {
                            Tracing.TRACE(traceId, 4, "bytes sent: \"" + StringUtils.bytesToHex(bytes, true) + "\"");
                        }
                    } catch (IOException e) {
                        if (Tracing.isClassEnabled(traceId)) {
                            Tracing.TRACE(traceId, 4, "bytes could not be sent (IOException)");
                        }
                    } catch (NullPointerException e) {
                        if (Tracing.isClassEnabled(traceId)) {
                            Tracing.TRACE(traceId, 4, "bytes could not be sent (NullPointerException)");
                        }
                    }
                }
            });
            result = true;
        } else {
            if (Tracing.isClassEnabled(traceId))
                Tracing.TRACE(traceId, 4, "connected = " + connected + ", hasSpaceAvailable = " + mayWrite);
        }
        if (Tracing.isClassEnabled(traceId))
            Tracing.TRACE(traceId, 1, "StreamSensor::sendBytes () returns " + result);
        return result;
    }

    // sends the characters as ASCII bytes and remembers them so that an echo can be skipped
    public boolean sendChars(String chars)
    {
        if (Tracing.isClassEnabled(traceId))
            Tracing.TRACE(traceId, 0, "call to StreamSensor::sendChars (chars: \"" + chars + "\")");
        // Characters that US-ASCII cannot represent are replaced by the charset's replacement
        // byte.
        byte[] bytes = chars.getBytes(Charset.forName("US-ASCII"));
        boolean result = sendBytes(bytes);
        // Only bytes that were actually queued are remembered for echo skipping, and a later
        // sendChars replaces any bytes still pending.
        if (result) {
            synchronized (StreamSensor.this) {
                lastSentBytes = bytes;
            }
        }
        if (Tracing.isClassEnabled(traceId))
            Tracing.TRACE(traceId, 1, "StreamSensor::sendChars () returns " + result);
        return result;
    }

}
