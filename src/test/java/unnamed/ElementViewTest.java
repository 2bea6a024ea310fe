/*
 * Inflates the health-status hover layout and adds one yellow status, which gives HealthStatusView
 * one child element. The tree is measured with unconstrained specs, first with details shown and
 * then after setDetails(false). The element's width is compared with the dot diameter, which is
 * twice ElementViewRadius.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.obrivik.gpslibrary.views.collections.HealthStatusView;
import com.obrivik.tripmaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ElementView: turning its text off after a layout shrinks it to a dot at the next layout. */
@RunWith(RobolectricTestRunner.class)
public class ElementViewTest {

    @Test
    public void hidingTheTextAfterLayoutShrinksTheElement() {
        Context context = RuntimeEnvironment.getApplication();
        View root = LayoutInflater.from(context).inflate(R.layout.hover_healthstatus, null);
        HealthStatusView statusView = root.findViewById(R.id.overallStatusView);
        statusView.addStatus("Conditionally Operational", HealthStatusMonitor.HealthStatus.HealthStatusYellow, 0);
        View element = statusView.getChildAt(0);
        // UNSPECIFIED lets each view take the size it wants, so the measured width reflects the
        // element's own content.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Truncated to int, matching the whole-pixel measured sizes it is compared with.
        int diameter = (int) (2 * context.getResources().getDimension(R.dimen.ElementViewRadius));

        root.measure(spec, spec);
        // The first pass includes a layout, so the second measure follows a completed layout,
        // which is the case under test.
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        assertTrue(element.getMeasuredWidth() > diameter);

        // Only a new measure follows; no layout is needed for the element to report the dot size.
        statusView.setDetails(false);
        root.measure(spec, spec);
        assertEquals(diameter, element.getMeasuredWidth());
        assertEquals(diameter, element.getMeasuredHeight());
    }
}
