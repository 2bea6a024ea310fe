package unnamed;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/** a scroller whose scroll duration is scaled by a factor */
public class ScalingScroller extends Scroller
{
	/** the scale of the scroller */
	private double scaleFactor = 1.0;
	
	public ScalingScroller(Context context, Interpolator interpolator)
	{
		super(context, interpolator);
	}
	
	/** sets the factor by which scroll durations are multiplied */
	public void setScaleFactor (double factor)
	{
		this.scaleFactor = factor;
	}
	
	// - ScalingScroller OVERRIDE METHODS
	// scales the scroll duration according to the scale factor
	@Override
	public void startScroll (int startX, int startY, int dx, int dy, int duration)
	{
		// A duration of 250 with a factor of 2.0 gives 500. The product is truncated to an int.
		super.startScroll(startX, startY, dx, dy, (int) (duration * scaleFactor));
	}
}
