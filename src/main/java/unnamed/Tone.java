/*
 * Base for tones built once by prepare() and then played by play().
 */
package unnamed;

import android.content.Context;

public abstract class Tone {
    Tone () {
    }

    public abstract void prepare ();
    public abstract void play (Context ref);
}
