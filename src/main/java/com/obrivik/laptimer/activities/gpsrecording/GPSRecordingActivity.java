/*
 * Shows one recorded GPS session as three swipeable pages under a sliding tab strip: a map, charts
 * and a lap list. onCreate reads the lap index, track and mode from the launching intent and sets
 * up the pager. The inner adapter builds each page fragment on first request and hands it those
 * three values as arguments. Whenever the pager makes a page primary, the adapter stores it in
 * currentFragment and invalidates the menu, so the menu code reacts to the page on screen.
 */
package com.obrivik.laptimer.activities.gpsrecording;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.obrivik.laptimer.views.widgets.SlidingTabLayout;
import com.obrivik.tripmaster.R;

import unnamed.BaseFragment;
import unnamed.BaseMapFragment;
import unnamed.DepthPageTransformer;
import unnamed.GpsDiagramFragment;
import unnamed.GpsMapFragment;
import unnamed.LapsFragment;
import androidx.fragment.app.FragmentPagerAdapter;

public class GPSRecordingActivity extends AppCompatActivity
{
	/**
	 * Positions 0, 1 and 2 mean map, charts and laps in both getItem and getPageTitle, so the two
	 * must change together.
	 */
	class FragmentsAdapter extends FragmentPagerAdapter
	{
		/**
		 * One slot per page, filled lazily by getItem; its length must match getCount.
		 */
		private BaseMapFragment[] fragments = new BaseMapFragment[3];

		public FragmentsAdapter(FragmentManager manager)
		{
			super(manager);
		}

		public BaseFragment getItem(int position)
		{
			// A page is built once and then reused. Its arguments are read from the activity
			// fields at that moment, so onCreate must set those fields before the pager asks for
			// pages.
			if (fragments[position] == null)
			{
				String className = null;
				if ((position == 0)) {
					className = GpsMapFragment.class.getName();

				} else if ((position == 1)) {
					className = GpsDiagramFragment.class.getName();

				} else if ((position == 2)) {
					className = LapsFragment.class.getName();
				}
				if (className != null)
				{
					BaseMapFragment fragment = (BaseMapFragment)BaseFragment.instantiate(GPSRecordingActivity.this, className);
					Bundle arguments = new Bundle();
					arguments.putInt("lapIndex", lapIndex);
					arguments.putInt("track", trackIndex);
					arguments.putInt("mode", recordingMode);
					fragment.setArguments(arguments);
					fragments[position] = fragment;
				}
			}
			return fragments[position];
		}

		/**
		 * ViewPager calls this when it sets the shown page, passing the fragment getItem returned.
		 * Invalidating the menu makes onPrepareOptionsMenu run again for the new page.
		 */
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			currentFragment = (BaseMapFragment)object;
			invalidateOptionsMenu();
		}

		public CharSequence getPageTitle(int position)
		{

			if (((position == 0)))
			{
				return getString(R.string.ls_Map);

			} else if ((position == 1))
			{
				return getString(R.string.ls_Charts);

			} else if ((position == 2))
			{
				return getString(R.string.ls_Laps);
			}
			return null;
		}

		public int getCount()
		{
			return 3;
		}
	}

	/**
	 * Page last made primary by the adapter; null until the pager has shown one.
	 */
	private BaseMapFragment currentFragment;
	private int lapIndex;
	private int recordingMode;
	private int trackIndex;

	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if ((itemId != 16908332))
		{
			if ((itemId != R.id.legend_view))
			{
				if ((itemId != R.id.settings_view))
				{
					return super.onOptionsItemSelected(item);

				} else
				{
					if (currentFragment != null)
					{
						currentFragment.bindView((View)null);
						return true;
					}
					return false;
				}
			} else
			{
				currentFragment.refresh();
				return true;
			}
		} else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.getMenuInflater().inflate(R.menu.activity_gpsrecording, menu);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = super.onPrepareOptionsMenu(menu);
		MenuItem legendItem = menu.findItem(R.id.legend_view);
		// The legend entry is visible only while a page is current and reports isClosing; in every
		// other case it is hidden.
		if ((currentFragment != null) && currentFragment.isClosing())
		{
			legendItem.setVisible(true);

		} else
		{
		    legendItem.setVisible(false);
		}
		return result;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle extras = this.getIntent().getExtras();
		// These defaults hold when there are no extras, and the same values are the fallbacks when
		// a key is missing.
		this.lapIndex = 65535;
		this.trackIndex = 255;
		this.recordingMode = 0;
		if (extras != null)
		{
			this.lapIndex = extras.getInt("lapIndex", 65535);
			this.trackIndex = extras.getInt("track", 255);
			this.recordingMode = extras.getInt("mode", 0);
		}
		this.setContentView(R.layout.activity_gpsrecording);
		Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			this.setSupportActionBar(toolbar);
		}
		// The pager and tabs are set up only when an action bar exists after the toolbar step.
		if (this.getSupportActionBar() != null)
		{
			ViewPager pager = (ViewPager)this.findViewById(R.id.view_pager);
			FragmentsAdapter adapter = new FragmentsAdapter(this.getSupportFragmentManager());
			pager.setAdapter(adapter);
			pager.setPageTransformer(true, new DepthPageTransformer());
			SlidingTabLayout tabLayout = (SlidingTabLayout)this.findViewById(R.id.sliding_tabs);
			tabLayout.setSelectedIndicatorColors(this.getResources().getColor(R.color.ColorTint));
			tabLayout.setDistributeEvenly(true);
			tabLayout.setViewPager(pager);
			// open the tab that fits the recording mode
			if (this.recordingMode != 2)
			{
				// Mode 2 opens the laps page (position 2), and modes 3 and 4 open the charts page
				// (position 1). Any other mode leaves the pager on the map page (position 0).
				if (this.recordingMode != 3)
				{
					if (this.recordingMode == 4)
					{
						pager.setCurrentItem(1);
					}
				} else
				{
					pager.setCurrentItem(1);
				}
			} else
			{
				pager.setCurrentItem(2);
			}
		}
	}
}
