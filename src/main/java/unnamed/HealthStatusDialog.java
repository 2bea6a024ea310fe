/*
 * Renders health checks into two HealthStatusView lists. One list gets a row for each element of a
 * Vector of maps with NAME, STATUS and optional HELP entries, and the other gets one summary row
 * for the overall status. Each update clears both lists first, so rows never pile up across
 * refreshes.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.views.collections.HealthStatusView;
import com.obrivik.tripmaster.R;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class HealthStatusDialog extends HoverDialog {
    public HealthStatusDialog(Context context) {
        super(context, R.layout.hover_healthstatus);
        // In landscape the scroll view is made 80 dp wider.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.healthStatusScrollView).getLayoutParams().width += DrawingUtils.dpToPx(80.0f);
        }
    }

    public void updateStatus(Vector statusItems, HealthStatusMonitor.HealthStatus healthStatus) {
        // With null items nothing is cleared or added, so both lists keep their previous rows.
        if (statusItems != null) {
            HealthStatusView healthStatusView = (HealthStatusView) findViewById(R.id.healthStatusView);
            HealthStatusView overallStatusView = (HealthStatusView) findViewById(R.id.overallStatusView);
            healthStatusView.clearViews();
            Iterator it = statusItems.iterator();
            while (true) {
                boolean hasNext = it.hasNext();
                // helpId is reset for every item, so an item without HELP gets help id 0 and not the
                // previous item's id.
                int helpId = 0;
                if (!hasNext) {
                    break;
                }
                // Each element must be a Map whose NAME is a String passed through LOCSTR and
                // whose STATUS is a HealthStatus value.
                Map map = (Map) it.next();
                Integer help = (Integer) map.get("HELP");
                String name = StringUtils.LOCSTR((String) map.get("NAME"));
                HealthStatusMonitor.HealthStatus itemStatus = (HealthStatusMonitor.HealthStatus) map.get("STATUS");
                if (help != null) {
                    helpId = help.intValue();
                }
                // Rows are added in the order of the Vector.
                healthStatusView.addStatus(name, itemStatus, helpId);
            }
            overallStatusView.clearViews();
            // The overall row is cleared before this switch, so any status other than the three
            // colours leaves it empty. Each case adds a localized label with help id 0.
            switch (healthStatus) {
                case HealthStatusGreen:
                    overallStatusView.addStatus(StringUtils.LOCSTR(R.string.ls_All_Set), HealthStatusMonitor.HealthStatus.HealthStatusGreen, 0);
                    return;
                case HealthStatusYellow:
                    overallStatusView.addStatus(StringUtils.LOCSTR(R.string.ls_Conditionally_Operational), HealthStatusMonitor.HealthStatus.HealthStatusYellow, 0);
                    return;
                case HealthStatusRed:
                    overallStatusView.addStatus(StringUtils.LOCSTR(R.string.ls_Not_Ready), HealthStatusMonitor.HealthStatus.HealthStatusRed, 0);
                    return;
                default:
                    return;
            }
        }
    }
}
