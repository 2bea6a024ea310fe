/*
 * Behaves exactly like the HERO4 driver, apart from returning the HERO8 description.
 */
package unnamed;

import android.content.Context;

public class GoProHero8Camera extends GoProHero4Camera {
    public GoProHero8Camera (Context c) {
        super(c);
    }

    @Override
    public String getDescription() {
        return "GoPro HERO8";
    }
}
