/*
 * A GoProHero4Camera whose only change is the description it reports as GoPro HERO+.
 */
package unnamed;

import android.content.Context;

public class GoProHeroPlusSatellite extends GoProHero4Camera {
    public GoProHeroPlusSatellite (Context c) {
        super(c);
    }

    @Override
    public String getDescription() {
        return "GoPro HERO+";
    }
}
