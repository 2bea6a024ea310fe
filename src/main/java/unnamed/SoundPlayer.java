/*
 * Plays raw sound resources through one shared SoundPool. loadSound starts an asynchronous load
 * and records the pool id for each resource. playSound plays at once if that load has finished;
 * otherwise it queues the id, and onSoundLoaded plays it when the load completes.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

class SoundPlayer
{
    private static SoundPlayer instance;

    public SoundPlayer (Context c) {
        soundIds = new HashMap ();
        loadedIds = new HashSet ();
        pendingIds = new HashSet ();

        // At most four sounds play at the same time.
        soundPool = new SoundPool (4, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener (new SoundPool.OnLoadCompleteListener () {
            @Override
            public void onLoadComplete(SoundPool sp, int sampleId, int status) {
                onSoundLoaded (sp, sampleId);
            }
        });
    }

    //
    //
    //   PRIVATE VARIABLES
    //
    //

    private Set loadedIds;
    /**
     * Pool ids whose playSound came before their load finished; each is played once, when loaded.
     */
    private Set pendingIds;
    private SoundPool soundPool;
    /**
     * Maps raw resource id to pool id; loading the same resource again keeps the newer id.
     */
    private HashMap soundIds;

    public static SoundPlayer getInstance(Context c)  {
        if (instance == null) {
            instance = new SoundPlayer (c.getApplicationContext());
        }
        return instance;
    }

    public void loadSound (int rawId, Context c) {
        try {
            int soundId = soundPool.load (c, rawId, 1);
            soundIds.put (rawId, soundId);
        } catch (Resources.NotFoundException tooBad) {
            tooBad.printStackTrace();
        }
    }

    public synchronized void onSoundLoaded (SoundPool sp, int soundId) {
        loadedIds.add (soundId);
        if (pendingIds.contains (soundId)) {
            pendingIds.remove (soundId);
            sp.play (soundId, 0.99f, 0.99f, 0, 0, 1.0f);
        }
    }

    /**
     * Resources never passed to loadSound are ignored silently.
     */
    public synchronized void playSound (int rawId) {
        Integer soundId = (Integer) soundIds.get (rawId);
        if (soundId != null) {
            if (loadedIds.contains (soundId)) {
                soundPool.play (soundId, 0.99f, 0.99f, 0, 0, 1.0f);
            } else {
                pendingIds.add (soundId);
            }
        }
    }
}
