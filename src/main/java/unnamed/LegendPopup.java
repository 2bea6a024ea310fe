/*
 * Builds and shows a popup legend of up to six colored text labels. The static show method creates
 * the popup, fills its inflated layout through populateLegend, then sets position and duration
 * before showing it. Labels and colors are matched by index, and any of the six rows without a
 * label is hidden.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obrivik.tripmaster.R;

import java.util.Vector;

//
// LegendPopup
// --
// This BaseToast subclass shows legend elements for a map overlay.
//
public class LegendPopup extends BaseToast
{
	public LegendPopup (Context context)
	{
		super(context);
	}
	
	public static void show (Vector labels, Vector colors, int position, Context context)
	{
		/* create a new legend popup and show it */
		LegendPopup lt = new LegendPopup(context);
		// This must run before show because it is what calls setView with the filled layout.
		lt.populateLegend(labels, colors, context);
		lt.setPosition(position);
		lt.setDuration(1);
		lt.show();
	}
	
	private void populateLegend(Vector labels, Vector colors, Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.toast_legendpopup, null);

		TextView[] legendTextViews = {
			((TextView) view.findViewById(R.id.legend1)),
			((TextView) view.findViewById(R.id.legend2)),
			((TextView) view.findViewById(R.id.legend3)),
			((TextView) view.findViewById(R.id.legend4)),
			((TextView) view.findViewById(R.id.legend5)),
			((TextView) view.findViewById(R.id.legend6)),
		};
		
		int i;
		// This stops at six rows or at the label count, whichever is smaller. colors needs an
		// Integer at every index used here, or the cast or elementAt fails.
		for (i = 0; i < legendTextViews.length && i < labels.size(); i++)
		{
			legendTextViews[i].setText((CharSequence) labels.elementAt(i));
			legendTextViews[i].setTextColor((Integer) colors.elementAt(i));
		}

		// With 2 labels, rows 2 to 5 are hidden. With 0 labels all six are hidden. With more than
		// six labels this loop does not run.
		for (i = labels.size(); i < legendTextViews.length; i++)
			legendTextViews[i].setVisibility(View.GONE);

		setView(view);
	}

}
