package unnamed;

import android.content.Context;

import com.obrivik.gpslibrary.Globals;

public class LapElement extends ElementView {
    private int lapNumber;

    public LapElement(Context context, int i, boolean z) {
        // The name and colour come from the lap tag at index i.
        super(context, Globals.getLaps().getTagName(i), Globals.getLaps().getTagColorIndex(i), ElementView.ElementDisclosure.ElementDisclosureNone, z);
        this.lapNumber = i;
    }
}
