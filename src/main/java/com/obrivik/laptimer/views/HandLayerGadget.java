/*
 * Draws an arrow-head hand over its parent layout and eases it from the current value toward a
 * target. Depending on its flag, setValue either jumps both values to the new one or updates the
 * target through Units.updateHeadingWithDelta. On each draw, Units.smoothHeading steps
 * currentValue toward the target. While the hand has not settled, a repeating 40 ms timer
 * invalidates the view. Once it settles, the timer is stopped and the delegate is told. The timer
 * is also stopped on detach and on finalization.
 */
package com.obrivik.laptimer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RelativeLayout;

import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.utility.Units;

import unnamed.CountdownTimer;
import unnamed.DrawingUtils;

public class HandLayerGadget extends View
{
	/**
	 * The heading currently drawn, in tenths of a degree, as onDraw divides it by 10 before
	 * converting it to radians.
	 */
	public out_int currentValue;
	/**
	 * The heading the hand moves toward; it is passed as a holder to the Units helpers.
	 */
	private out_int targetValue;
	private Delegate delegate;

	private float[] points;

	private float innerRadius, centerX, centerY, outerRadius;

	private boolean shadowed;

	CountdownTimer frameTimer;

	public HandLayerGadget(Context context)
	{
		super(context);
	}

	/**
	 * Adds itself to the parent, then edits the layout params the parent assigned so the view
	 * fills and centers in the parent.
	 */
	public HandLayerGadget(Context context, RelativeLayout parent, float[] points, int innerRadius, int centerX, int centerY, int outerRadius, boolean shadowed)
	{
		this(context);

		this.points = points;

		this.innerRadius = innerRadius;

		this.centerX = centerX;
		this.centerY = centerY;

		this.outerRadius = outerRadius;

		this.shadowed = shadowed;

		targetValue = new out_int();
		currentValue = new out_int();

		// This must come before getLayoutParams, which returns null until the view has a parent.
		parent.addView(this);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)getLayoutParams();
		layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;

		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		setLayoutParams(layoutParams);
	}
	private void onFrame(CountdownTimer countdownTimer)
	{
		invalidate();
	}

	@Override protected void finalize() throws Throwable {
		stopAnimation();
		super.finalize();
	}

	@Override protected void onDetachedFromWindow() {
		stopAnimation();
		super.onDetachedFromWindow();
	}

	/**
	 * A non-null timer is the only record that an animation is running.
	 */
	private boolean isAnimating() {
		return frameTimer != null;
	}
	private void stopAnimation()
	{
		if (isAnimating()) {
			frameTimer.stop();
			frameTimer = null;
		}
	}
	/**
	 * A running timer is kept, so repeated draws during one movement do not stack timers.
	 */
	private void startAnimation() {
		if (!isAnimating()) {
			// repeating redraw every 40 ms while the hand moves towards its target
			frameTimer = new CountdownTimer(40L, null, true) {
                @Override public void onTick(Object state) {
                    HandLayerGadget.this.onFrame(this);
                }
            };
		}
	}

	public void setDelegate(Delegate delegate)
	{
		this.delegate = delegate;
	}
	/**
	 * When the flag is true, the target is updated through Units.updateHeadingWithDelta and later
	 * draws ease toward it. When it is false, both values jump to the new value, and a redraw is
	 * requested only if the value differs.
	 */
	public void setValue(int value, boolean setnotanimation)
	{
        boolean needsdraw = false;
		if (setnotanimation)
            needsdraw = Units.updateHeadingWithDelta(targetValue, value, currentValue.value, null);
		else
		{
			if (value != currentValue.value)
			{
                targetValue.value = currentValue.value = value;
                needsdraw = true;
			}
		}
		if (needsdraw)
			invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// The result of smoothHeading is treated as settled. onSettled fires only when a timer was
		// running, so it fires once at the end of a movement and not on every still redraw.
		if (Units.smoothHeading(currentValue, targetValue.value, null))
		{
			if (isAnimating())
			{
				stopAnimation();

				if (delegate != null)
					delegate.onSettled();
			}
		}
		else
			startAnimation();

		// The conversion turns 900 into 90.0 degrees before converting to radians.
		DrawingUtils.drawArrowHead(canvas, centerX, centerY, outerRadius, innerRadius, points, shadowed, Units.degreesToRadians(currentValue.value / 10.0), getContext());

		// This is reported on every draw, including the intermediate steps of an animation.
		if (delegate != null)
			delegate.onValueChanged(currentValue.value);
	}

	public interface Delegate
	{
		void onSettled();

		void onValueChanged(int value);
	}
}
