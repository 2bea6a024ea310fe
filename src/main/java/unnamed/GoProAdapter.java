/*
 * Reuses the HERO4 Session camera behaviour, changing only the description text and turning
 * alternate thumbnails off.
 */
package unnamed;

import android.content.Context;

public class GoProAdapter extends GoProHero4SessionCamera {
   public GoProAdapter(Context context) {
      super(context);
   }

   @Override
   public String getDescription() {
      return "GoPro HERO 2018";
   }

   @Override
   protected boolean useAlternateThumbnails() {
      return false;
   }

}
