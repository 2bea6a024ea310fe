/*
 * Draws a colored selection indicator under the tab child views and a full-width underline along
 * the bottom edge. setScrollPosition records the selected tab and the fraction scrolled toward the
 * next one. onDraw then slides the indicator's edges and blends its color between those two tabs.
 * Colors come from the custom colorizer when one is set, otherwise from the default one. Each
 * setter invalidates the view so the change is redrawn.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.obrivik.laptimer.views.widgets.SlidingTabLayout;

public class SlidingTabStrip extends LinearLayout
{
	private final int indicatorHeight;
	private final Paint indicatorPaint;
	private final Paint underlinePaint;
	private final int underlineHeight;
	private final DefaultTabColorizer defaultColorizer;
	private SlidingTabLayout.TabColorizer tabColorizer;
	private int selectedPosition;
	private float selectionOffset;

	public SlidingTabStrip(Context context)
	{
		this(context, (AttributeSet) null);
	}

	SlidingTabStrip(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// A LinearLayout skips onDraw by default, so without this line neither bar would be
		// painted.
		this.setWillNotDraw(false);
		float density = this.getResources().getDisplayMetrics().density;
		TypedValue outValue = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
		// The alpha of 38 out of 255 gives the underline about 15% of the theme foreground's
		// opacity.
		int themeForegroundColor = withAlpha(outValue.data, (byte) 38);
		this.defaultColorizer = new SlidingTabStrip.DefaultTabColorizer();
		this.defaultColorizer.setIndicatorColors(new int[]{-13388315});
		this.underlineHeight = (int) (0.0F * density);
		this.underlinePaint = new Paint();
		this.underlinePaint.setColor(themeForegroundColor);
		// This converts 3 dp to pixels, truncated. For example, a density of 2.0 gives 6 px.
		this.indicatorHeight = (int) (3.0F * density);
		this.indicatorPaint = new Paint();
	}

	//
	// PUBLIC METHODS
	//
	public void setCustomTabColorizer(SlidingTabLayout.TabColorizer tabColorizer)
	{
		this.tabColorizer = tabColorizer;
		this.invalidate();
	}

	public void setSelectedIndicatorColors(int... colors)
	{
		// Clearing the custom colorizer makes onDraw fall back to the default colorizer with these
		// colors.
		this.tabColorizer = null;
		this.defaultColorizer.setIndicatorColors(colors);
		this.invalidate();
	}

	public void setScrollPosition(int position, float positionOffset)
	{
		this.selectedPosition = position;
		this.selectionOffset = positionOffset;
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int height = this.getHeight();
		int childCount = this.getChildCount();
		SlidingTabLayout.TabColorizer tabColorizer = this.tabColorizer != null ? this.tabColorizer : this.defaultColorizer;
		if (childCount > 0)
		{
			// selectedPosition must be a valid child index, or getChildAt returns null and this
			// line fails.
			View selectedTitle = this.getChildAt(this.selectedPosition);
			int left = selectedTitle.getLeft();
			int right = selectedTitle.getRight();
			int color = tabColorizer.getIndicatorColor(this.selectedPosition);
			// Interpolation happens only while scrolling past the selected tab and a next tab
			// exists. On the last tab the indicator stays put.
			if (this.selectionOffset > 0.0F && this.selectedPosition < this.getChildCount() - 1)
			{
				int nextColor = tabColorizer.getIndicatorColor(this.selectedPosition + 1);
				if (color != nextColor)
				{
					color = blendColors(nextColor, color, this.selectionOffset);
				}

				View nextTitle = this.getChildAt(this.selectedPosition + 1);
				// For example, with an offset of 0.25, left at 100 and the next left at 200, this
				// gives 0.25*200 + 0.75*100 = 125.
				left = (int) (this.selectionOffset * nextTitle.getLeft() + (1.0F - this.selectionOffset) * left);
				right = (int) (this.selectionOffset * nextTitle.getRight() + (1.0F - this.selectionOffset) * right);
			}

			this.indicatorPaint.setColor(color);
			canvas.drawRect(left, height - this.indicatorHeight, right, height, this.indicatorPaint);
		}

		canvas.drawRect(0.0F, height - this.underlineHeight, this.getWidth(), height, this.underlinePaint);
	}

	//
	// PRIVATE METHODS
	//
	private static int withAlpha(int color, byte alpha)
	{
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	private static int blendColors(int color1, int color2, float ratio)
	{
		float inverseRatio = 1.0F - ratio;
		// Alpha is dropped and the result is opaque. For example, red values of 255 and 0 at a
		// ratio of 0.5 give 127.5, which truncates to 127.
		float r = (float) Color.red(color1) * ratio + (float) Color.red(color2) * inverseRatio;
		float g = (float) Color.green(color1) * ratio + (float) Color.green(color2) * inverseRatio;
		float b = (float) Color.blue(color1) * ratio + (float) Color.blue(color2) * inverseRatio;
		return Color.rgb((int) r, (int) g, (int) b);
	}

	/**
	 * (INTERNAL)
	 * <p/>
	 * Default class for the tab colorizer for the <cite>SlidingTabLayout</cite>.
	 */
	static class DefaultTabColorizer implements SlidingTabLayout.TabColorizer
	{
		private int[] indicatorColors;
		private DefaultTabColorizer()
		{

		}

		@Override
		public final int getIndicatorColor(int position)
		{
			// Colors repeat cyclically. With 3 colors, tab 4 uses index 1. The array must be
			// non-empty.
			return this.indicatorColors[position % this.indicatorColors.length];
		}

		void setIndicatorColors(int... colors)
		{
			// The varargs array is kept by reference, so a caller's later changes to that array
			// affect drawing.
			this.indicatorColors = colors;
		}
	}
}
