/*
 * Base for hover dialogs that show and change the settings of one sensor type. create asks the
 * SensorHandler registered for the type to build the concrete dialog. It then wires the refresh
 * listener and the revert, set and info buttons, and shows the dialog. Subclasses fill the view in
 * refreshValues and store the user's input in applySetting.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.sensors.SensorsManager;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.tripmaster.R;

public abstract class SensorDialog extends HoverDialog {
    private String technicalDescription;
    protected int sensorType;

    protected abstract void applySetting();

    protected abstract void refreshValues();

    /**
     * True only when the app edition supports the type, a configurator is registered for it, and
     * that configurator has a view class. Check this before create, which dereferences the
     * configurator without a null check.
     */
    public static boolean isSensorAvailable(int sensorType) {
        if (Globals.getFixes().getSensors().getSensorSupportedInAppEdition(sensorType)) {
            SensorHandler configuratorForSensor = SensorsManager.getInstance().configuratorForSensor(sensorType);
            if (configuratorForSensor != null) {
                return configuratorForSensor.hasViewClass();
            }
        }
        return false;
    }

    public static SensorDialog create(Activity activity, final int sensorType) {
        SensorHandler configuratorForSensor = SensorsManager.getInstance().configuratorForSensor(sensorType);
        final SensorDialog dialog = configuratorForSensor.createView(activity);
        Sensors sensors = Globals.getFixes().getSensors();
        dialog.sensorType = sensorType;
        // 600000 ms means the dialog hides itself after ten minutes.
        dialog.setTimeout(600000);
        dialog.setDismissListener(new HoverDismissListener() {
            @Override
            public void onHoverRefresh(HoverDialog hoverDialog) {
                ((SensorDialog) hoverDialog).refreshValues();
            }
        });
        dialog.technicalDescription = sensors.getSensorTechnicalDescription(sensorType);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Buttons are told apart by comparing the clicked view with each button found by
                // id. Revert applies the handler's defaults and Set applies the dialog's own
                // values; both then activate the sensor and close the dialog.
                if (view == dialog.findViewById(R.id.revertButton)) {
                    configuratorForSensor.applyDefaults(sensorType);
                    configuratorForSensor.activate(sensorType);
                    dialog.setShown(false);
                    dialog.close();
                } else if (view == dialog.findViewById(R.id.setButton)) {
                    dialog.applySetting();
                    configuratorForSensor.activate(sensorType);
                    dialog.setShown(false);
                    dialog.close();
                } else if (view == dialog.findViewById(R.id.infoButton)) {
                    Dialog.show(9260, dialog.technicalDescription);
                }
            }
        };
        // Without a technical description, the info button and its separator are removed and the
        // row's weight sum drops to 2, so the two remaining buttons share the row.
        if (dialog.technicalDescription == null) {
            dialog.findViewById(R.id.infoButton).setVisibility(View.GONE);
            dialog.findViewById(R.id.infoSep).setVisibility(View.GONE);
            ((LinearLayout) dialog.findViewById(R.id.buttonRow)).setWeightSum(2.0f);
        }
        dialog.findViewById(R.id.revertButton).setOnClickListener(clickListener);
        dialog.findViewById(R.id.infoButton).setOnClickListener(clickListener);
        dialog.findViewById(R.id.setButton).setOnClickListener(clickListener);
        // Values are filled before the first show, and setShown(true) then calls refreshValues
        // again through the listener.
        dialog.refreshValues();
        dialog.setShown(true);
        return dialog;
    }

    public SensorDialog(Activity activity, int i) {
        super(activity, i);
    }
}
