package unnamed;

import android.content.Context;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.views.collections.HealthStatusView;
import com.obrivik.tripmaster.R;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class HealthStatusDialog extends HoverDialog {
    public HealthStatusDialog(Context context) {
        super(context, R.layout.hover_healthstatus);
        // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE. In landscape the scroll view is
        // made 80 dp wider.
        if (getContext().getResources().getConfiguration().orientation == 2) {
            findViewById(R.id.healthStatusScrollView).getLayoutParams().width += DrawingUtils.dpToPx(80.0f);
        }
    }

    /**
     * A null vector leaves both views untouched. Each item is a Map with NAME (a string to
     * localize), STATUS, and an optional HELP id.
     */
    public void updateStatus(Vector vector, HealthStatusMonitor.HealthStatus healthStatus) {
        if (vector != null) {
            HealthStatusView healthStatusView = (HealthStatusView) findViewById(R.id.healthStatusView);
            HealthStatusView healthStatusView2 = (HealthStatusView) findViewById(R.id.overallStatusView);
            healthStatusView.clearViews();
            Iterator it = vector.iterator();
            while (true) {
                boolean hasNext = it.hasNext();
                // i is reset for every item, so an item without HELP gets help id 0 and not the
                // previous item's id.
                int i = 0;
                if (!hasNext) {
                    break;
                }
                Map map = (Map) it.next();
                Integer num = (Integer) map.get("HELP");
                String name = StringUtils.LOCSTR((String) map.get("NAME"));
                HealthStatusMonitor.HealthStatus healthStatus2 = (HealthStatusMonitor.HealthStatus) map.get("STATUS");
                if (num != null) {
                    i = num.intValue();
                }
                healthStatusView.addStatus(name, healthStatus2, i);
            }
            healthStatusView2.clearViews();
            // Any other overall status leaves the overall view empty.
            switch (healthStatus) {
                case HealthStatusGreen:
                    healthStatusView2.addStatus(StringUtils.LOCSTR((int) R.string.ls_All_Set), HealthStatusMonitor.HealthStatus.HealthStatusGreen, 0);
                    return;
                case HealthStatusYellow:
                    healthStatusView2.addStatus(StringUtils.LOCSTR((int) R.string.ls_Conditionally_Operational), HealthStatusMonitor.HealthStatus.HealthStatusYellow, 0);
                    return;
                case HealthStatusRed:
                    healthStatusView2.addStatus(StringUtils.LOCSTR((int) R.string.ls_Not_Ready), HealthStatusMonitor.HealthStatus.HealthStatusRed, 0);
                    return;
                default:
                    return;
            }
        }
    }
}
