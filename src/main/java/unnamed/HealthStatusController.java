/*
 * Owns at most one health status hover dialog at a time and fills it from a HealthStatusMonitor.
 * showDialog replaces any open dialog and registers itself as the dialog's listener, so each time
 * the dialog is shown, onHoverRefresh copies the monitor's items and overall status into it.
 */
package unnamed;

import android.content.Context;

public class HealthStatusController implements HoverDialog.HoverDismissListener {
    private HealthStatusDialog dialog;
    private Context context;
    private HealthStatusMonitor status;

    public static HealthStatusController create(HealthStatusMonitor healthStatusMonitor, Context context) {
        HealthStatusController healthStatusController = new HealthStatusController();
        healthStatusController.status = healthStatusMonitor;
        healthStatusController.context = context;
        return healthStatusController;
    }

    public void showDialog() {
        if (this.dialog != null) {
            this.dialog.close();
        }
        this.dialog = new HealthStatusDialog(this.context);
        // 600000 ms means the dialog hides itself after ten minutes.
        this.dialog.setTimeout(600000);
        this.dialog.setDismissListener(this);
        this.dialog.setShown(true);
    }

    @Override
    public void onHoverRefresh(HoverDialog hoverDialog) {
        // Refresh calls from a dialog that has already been replaced are ignored.
        if (this.dialog == hoverDialog) {
            this.dialog.updateStatus(this.status.statusItems, this.status.overallStatus);
        }
    }
}
