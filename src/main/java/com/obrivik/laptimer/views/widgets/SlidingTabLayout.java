/*
 * Builds one tappable title per page of a ViewPager's adapter inside a horizontally scrolling
 * strip. setViewPager builds the tabs from the pager's current adapter. It also attaches a page
 * listener that moves the strip's indicator and scrolls the row while the pager moves.
 * distributeEvenly is read only while tabs are built, so it must be set before setViewPager.
 */
package com.obrivik.laptimer.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import unnamed.SlidingTabStrip;

/**
 * A row of tab titles above a ViewPager, one per page. Tapping a title shows its page, and the
 * strip's indicator follows the pager while it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView
{
	public interface TabColorizer
	{
		int getIndicatorColor(int position);
	}

	private final SlidingTabStrip tabStrip;
	private ViewPager viewPager;
	private boolean distributeEvenly;
	private ViewPager.OnPageChangeListener pageChangeListener;

	public SlidingTabLayout(Context context)
	{
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Fill-viewport stretches the strip to the view's width, which lets the weighted tabs
		// share the full width when spread evenly.
		setFillViewport(true);
		tabStrip = new SlidingTabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setSelectedIndicatorColors(int... colors)
	{
		tabStrip.setSelectedIndicatorColors(colors);
	}

	public void setDistributeEvenly(boolean distributeEvenly)
	{
		this.distributeEvenly = distributeEvenly;
	}

	public void setViewPager(ViewPager viewPager)
	{
		tabStrip.removeAllViews();
		// Detaching from the previous pager stops it from still moving this strip's indicator.
		if (this.viewPager != null && pageChangeListener != null)
			this.viewPager.removeOnPageChangeListener(pageChangeListener);
		pageChangeListener = null;
		this.viewPager = viewPager;
		if (viewPager == null)
			return;
		pageChangeListener = new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				// Ignores positions that have no tab, such as pages added after the tabs were
				// built.
				if (position < tabStrip.getChildCount())
				{
					tabStrip.setScrollPosition(position, positionOffset);
					View tab = tabStrip.getChildAt(position);
					// Keeps the followed tab about a third in from the left. Example: tab left
					// 200, width 120, offset 0.5 and view width 900 give 200 + 60 - 300 = -40,
					// which the scroll view clamps to 0.
					smoothScrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()) - getWidth() / 3, 0);
				}
			}
		};
		viewPager.addOnPageChangeListener(pageChangeListener);
		// The pager's adapter must already be set. Titles and count are copied now, so later
		// adapter changes need another setViewPager call.
		PagerAdapter adapter = viewPager.getAdapter();
		float density = getResources().getDisplayMetrics().density;
		// 16 dp in pixels; at density 2 this is 32 px on each side.
		int padding = (int) (16 * density);
		for (int i = 0; i < adapter.getCount(); i++)
		{
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tab.setAllCaps(true);
			tab.setPadding(padding, padding, padding, padding);
			tab.setText(adapter.getPageTitle(i));
			tab.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SlidingTabLayout.this.viewPager.setCurrentItem(position);
				}
			});
			// Evenly spread tabs get width 0 and weight 1, so each takes an equal share; otherwise
			// each tab is as wide as its text.
			LinearLayout.LayoutParams params = distributeEvenly
					? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tabStrip.addView(tab, params);
		}
		// Places the indicator on the pager's current page without waiting for a scroll.
		tabStrip.setScrollPosition(viewPager.getCurrentItem(), 0);
	}
}
