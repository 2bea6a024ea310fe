/*
 * Tone that loads a sound keyed by sensor type at construction and plays it through the shared
 * SoundPlayer; prepare does nothing.
 */
package unnamed;

import android.content.Context;

public class SensorTone extends Tone
{
    private int sensorType;

    public SensorTone (int sensorType, Context context)
    {
        super ();
        this.sensorType = sensorType;
        SoundPlayer.getInstance (context).loadSound (sensorType, context);
    }

    @Override
    public void play (Context context)
    {
        SoundPlayer.getInstance (context).playSound (sensorType);
    }

    @Override
    public void prepare ()
    {
        // empty
    }
}
