/*
 * Shows the navigation hover dialog from the hover_navigation layout and writes the caller's
 * strings onto its latitude, longitude, nearest-POI and stop buttons each time labels are set.
 */
package unnamed;

import android.app.Activity;
import android.widget.Button;

import com.obrivik.tripmaster.R;

public class NavigationHoverView extends HoverDialog
{

	public NavigationHoverView(Activity ownerActivity)
	{
		super(ownerActivity, R.layout.hover_navigation);
	}

	public void setNavigationLabels(boolean isActive, String latitudeLabel, String longitudeLabel, String nearestPOILabel, String extraLabel, String stopLabel)
	{

		((Button) findViewById(R.id.latitudeButton)).setText(latitudeLabel);
		((Button) findViewById(R.id.longitudeButton)).setText(longitudeLabel);
		((Button) findViewById(R.id.poiButton)).setText(nearestPOILabel);
		((Button) findViewById(R.id.stopNavigationButton)).setText(stopLabel);

	}

}
