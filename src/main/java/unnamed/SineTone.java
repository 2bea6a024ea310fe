/*
 * Generates a full-scale sine tone as 16-bit mono PCM at 8 kHz in prepare(), then plays that
 * buffer through a one-shot static AudioTrack in play(), which does nothing until prepare() has
 * run.
 */
package unnamed;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class SineTone extends Tone
{
    private int durationMs;
    private int frequency;
    private final int sampleRate = 8000;    // 8 kHz
    private byte pcmData[];

    public SineTone (int frequency, int durationInMs) {
        this.durationMs = durationInMs;
        this.frequency = frequency;
    }

    public void prepare () {
        if (pcmData == null) {
            // For example, 200 ms gives 8000 * 200 / 1000 = 1600 samples and 3200 bytes; the
            // buffer is built once and reused by later calls.
            int numberOfSamples = sampleRate * durationMs / 1000;
            double sample[] = new double[numberOfSamples];
            pcmData = new byte[2 * numberOfSamples];

            for (int i = 0; i < numberOfSamples; i++) {
                // One period spans sampleRate / frequency samples, e.g. 20 for 400 Hz; a frequency
                // of 0 makes that divisor infinite and the tone silent.
                sample[i] = Math.sin (2 * Math.PI * i / ((double) sampleRate / frequency));
            }

            // convert to 16 bit pcm sound array
            // assumes the sample buffer is normalised.
            int idx = 0;
            for (double dVal : sample) {
                // scale to maximum amplitude
                short val = (short) ((dVal * 32767));
                // in 16 bit wav PCM, first byte is the low order byte
                pcmData[idx++] = (byte) (val & 0x00ff);
                // The mask and shift store the high byte second, giving the little-endian order
                // that ENCODING_PCM_16BIT uses.
                pcmData[idx++] = (byte) ((val & 0xff00) >> 8);
            }
        }
    }

    public void play (Context c) {
        if (pcmData != null) {
            // Each call creates its own track, sized exactly to the data.
            final AudioTrack audioTrack = new AudioTrack (AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, pcmData.length, AudioTrack.MODE_STATIC);
            audioTrack.write (pcmData, 0, pcmData.length);
            // There are two bytes per mono frame, so length / 2 is the frame count and the marker
            // fires at the end, where the track releases itself.
            audioTrack.setNotificationMarkerPosition (pcmData.length / 2);
            audioTrack.setPlaybackPositionUpdateListener (new AudioTrack.OnPlaybackPositionUpdateListener () {
                @Override
                public void onMarkerReached (AudioTrack track) {
                    track.release ();
                }

                @Override
                public void onPeriodicNotification (AudioTrack track) {
                }
            });
            audioTrack.play ();
        }
    }
}
