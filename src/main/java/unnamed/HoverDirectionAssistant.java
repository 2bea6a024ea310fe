/*
 * Shows a compass hover on behalf of a DirectedAssistant: updateCompass passes the same degrees as
 * both values to the compass gadget, and each show or hide notifies the assistant.
 */
package unnamed;

import android.app.Activity;

import com.obrivik.laptimer.activities.assistants.DirectedAssistant;
import com.obrivik.laptimer.views.digitalgadgets.CompassGadget;
import com.obrivik.tripmaster.R;

public class HoverDirectionAssistant extends HoverDialog {
    public HoverDirectionAssistant(Activity activity, DirectedAssistant trackActivity) {
        super(activity, R.layout.hover_direction);
        directedAssistant = trackActivity;
    }

    public void updateCompass(int degrees) {
        CompassGadget compassGadget = (CompassGadget) findViewById(R.id.compassGadget);
        compassGadget.setBearingOrAlt(degrees, degrees, true);
    }

    @Override
    public void setShown(boolean shown) {
        super.setShown(shown);
        // toggleDirectionUpdates is called whatever the value of shown, so the assistant's updates
        // flip once per setShown call.
        directedAssistant.toggleDirectionUpdates();
    }

    private DirectedAssistant directedAssistant;
}
