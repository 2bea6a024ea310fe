/*
 * Element view that colors itself by a health status. Given a nonzero help topic, it also shows
 * the help icon and, on tap, opens that topic as a help toast at the top center.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

public class HealthElementView extends ElementView
{
  int helpTopic;

  private static int healthStatusToIndex(HealthStatusMonitor.HealthStatus healthStatus)
  {
    switch (healthStatus)
    {
      case HealthStatusYellow:
        return 5;
      case HealthStatusRed:
        return 1;
      default:
        // Every other status uses color index 0.
        return 0;
    }
  }

  public HealthElementView(Context context, String text, HealthStatusMonitor.HealthStatus healthStatus, int tipId, boolean showText)
  {
    super(context, text, healthStatusToIndex(healthStatus), tipId == 0 ? ElementDisclosure.ElementDisclosureNone : ElementDisclosure.ElementDisclosureHelp, showText);

    this.helpTopic = tipId;

    if (tipId != 0)
      this.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          HelpToast.showHelp(helpTopic, Gravity.CENTER_HORIZONTAL | Gravity.TOP, getContext());
        }
      });
  }
}
