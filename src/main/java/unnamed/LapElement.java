package unnamed;

import android.content.Context;

import com.obrivik.gpslibrary.Globals;

public class LapElement extends ElementView {
    private int tagIndex;

    public LapElement(Context context, int tagIndex, boolean showText) {
        // The name and colour come from the lap tag at tagIndex.
        super(context, Globals.getLaps().getTagName(tagIndex), Globals.getLaps().getTagColorIndex(tagIndex), ElementView.ElementDisclosure.ElementDisclosureNone, showText);
        this.tagIndex = tagIndex;
    }
}
