/*
 * Adds top-level navigation on top of the banner background: an optional toolbar, the activity's
 * own options menu, a shared menu of top-level screens and, when the layout has a drawer, a
 * navigation drawer that lists the jump submenu. configure must run after the content view is set,
 * because it looks up the toolbar and drawer there. Drawer selections reuse onOptionsItemSelected.
 * On top-level screens that method finishes this activity and hands the item to the running
 * LapTimerTiledActivity instance.
 */
package com.obrivik.gpslibrary.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.model.LapTimerEngine;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.LapTimerApplication;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;
import com.obrivik.laptimer.views.cells.SubtitleCell;
import com.obrivik.tripmaster.R;

import java.util.Vector;

import unnamed.AddOnsManager;
import unnamed.ExportMailer;
import unnamed.MainThreadUtils;
import androidx.appcompat.app.ActionBarDrawerToggle;

public class TopLevelActivity extends BackgroundLayerActivity
{
	protected boolean topLevelMenu;
	private ActionBarDrawerToggle drawerToggle;

	private int disabledItemId;
	private int menuResId;

	/**
	 * Order matters: the toolbar becomes the action bar and topLevelMenu is stored before
	 * setupDrawerToggle, because isDrawerActive checks both.
	 */
	protected void configure(boolean topLevel, int mainMenu, int disabledId)
	{
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
		}
		this.topLevelMenu = topLevel;
		disabledItemId = disabledId;
		menuResId = mainMenu;
		setupDrawerToggle();
	}

	public int getMenuResourceId() { return menuResId; }

	/**
	 * True only when the activity is configured as top level, an action bar exists and the layout
	 * contains drawerLayout.
	 */
	private boolean isDrawerActive()
	{
		return (topLevelMenu && getSupportActionBar() != null && findViewById(R.id.drawerLayout) != null);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// A non-zero menu resource forces true, so the menu is shown even if the superclass
		// returned false.
		boolean result = super.onCreateOptionsMenu(menu);
		if (getMenuResourceId() != 0)
		{
			getMenuInflater().inflate(getMenuResourceId(), menu);
			result = true;
		}
		if (topLevelMenu)
		{
			getMenuInflater().inflate(R.menu.toplevel_activities, menu);
			if (isDrawerActive())
			{
				// the drawer replaces the jump menu
				MenuItem jumpAction = menu.findItem(R.id.jump);
				jumpAction.setVisible(false);
			}
		}
		return result;
	}

	private void setupDrawerToggle()
	{
		if (isDrawerActive())
		{
			ActionBar bar = getSupportActionBar();
			bar.setDisplayHomeAsUpEnabled(true);
			DrawerLayout drawer;
			drawer = (DrawerLayout)findViewById(R.id.drawerLayout);
			drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.ls_Expand, R.string.ls_Collapse)
			{
				@Override
				public void onDrawerOpened(View drawerView)
				{
					// Opening or closing the drawer invalidates the menu, so onPrepareOptionsMenu
					// runs again and rebuilds the drawer list.
					invalidateOptionsMenu();
				}

				@Override
				public void onDrawerClosed(View drawerView)
				{
					invalidateOptionsMenu();
				}
			};
			drawer.setDrawerListener(drawerToggle);
		}
	}

	protected boolean allowsNavigation()
	{
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = super.onPrepareOptionsMenu(menu);
		// The item for the screen already shown is disabled; if it sits in the jump submenu, this
		// also keeps it out of the drawer list.
		if (disabledItemId != 0)
		{
			MenuItem currentItem = menu.findItem(disabledItemId);
			if (currentItem != null)
				currentItem.setEnabled(false);
		}

		// hide items that are not available

		if (!Defines.competitionViewsEnabled)
		{
			MenuItem tempItem = menu.findItem(R.id.classification_view);
			if (tempItem != null)
				tempItem.setVisible(false);
			tempItem = menu.findItem(R.id.club_view);
			if (tempItem != null)
				tempItem.setVisible(false);
		}
		else if (!AddOnsManager.isAvailable(Defines.videoAddOn))
		{
			// The video list is checked only when competition views are enabled; when they are
			// disabled, the video list item stays visible.
			MenuItem tempItem = menu.findItem(R.id.videolist_view);
			if (tempItem != null)
				tempItem.setVisible(false);
		}


		if (isDrawerActive())
		{
			// always create the list of items
			populateDrawerList(menu);
		}

		return result;
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// The toggle exists only when the drawer was set up; syncState aligns its icon with the
		// restored drawer state.
		if (drawerToggle != null)
			drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null)
			drawerToggle.onConfigurationChanged(newConfig);
	}

	private void populateDrawerList(Menu menu)
	{
		ListView list = (ListView)findViewById(R.id.drawerList);

		// Collects jump-submenu items that have a tile title and are both visible and enabled. If
		// the menu has no jump item, no adapter or click listener is set.
		final Vector items = new Vector();
		final MenuItem current = menu.findItem(R.id.jump);
		if (current != null)
		{
			SubMenu subMenu = current.getSubMenu();
			for (int i = 0; i < subMenu.size(); ++i)
			{
				MenuItem item = subMenu.getItem(i);
				if (LapTimerTiledActivity.getTileTitle(item.getTitle().toString(), this) != null)
					if (item.isVisible() && item.isEnabled())
						items.add(item);
			}

            BaseAdapter adapter = new BaseAdapter()
	        {
	            @Override
	            public int getCount()
	            {
	                return items.size();
	            }

	            @Override
	            public Object getItem(int position)
	            {
	                return items.elementAt(position);
	            }

	            @Override
	            public long getItemId(int position)
	            {
	                return ((MenuItem) items.elementAt(position)).getItemId();
	            }

	            @Override
	            public View getView(int position, View convertView, ViewGroup parent)
	            {
	                MenuItem item = (MenuItem) items.elementAt(position);
	                String title = LapTimerTiledActivity.getTileTitle(item.getTitle().toString(), TopLevelActivity.this);
	                Drawable icon = item.getIcon();
	                // A recycled SubtitleCell is reconfigured when possible instead of a new one
	                // being created.
	                if (convertView != null && convertView instanceof SubtitleCell)
	                {
	                    SubtitleCell cell = (SubtitleCell) convertView;
	                    cell.configure(icon, title, null, false);
	                    return cell;
	                }
	                else
	                {
	                    return SubtitleCell.create(TopLevelActivity.this, icon, title, null, false);
	                }
	            }
	        };

			list.setAdapter(adapter);
			AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
	        {
	            @Override
	            public void onItemClick(AdapterView parent, View view, int position, long id)
	            {
	                MenuItem item = (MenuItem) items.elementAt(position);
	                if (onOptionsItemSelected(item))
	                {
	                    // close the drawer once the selection has been handled
	                    int delay = 1000;
	                    // Closing is deferred by 1000 ms on the main thread; an item that was not
	                    // handled leaves the drawer open.
	                    MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask()
	                    {
	                        @Override
	                        public void execute()
	                        {
	                            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawerLayout);
	                            drawer.closeDrawers();
	                        }
	                    }, delay);
	                }
	            }
	        };

			list.setOnItemClickListener(listener);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar();
	}




	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The drawer toggle gets first claim, so the home button opens the drawer when one is
		// active.
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId())
	    {
		case android.R.id.home:
	    	return super.onOptionsItemSelected(item);
	    case R.id.jump:
	    	return super.onOptionsItemSelected(item);
        case R.id.systeminfo_view:
        	showSystemInfo(item.getActionView());
        	return true;
		}

		if (topLevelMenu)
		{
			if (allowsNavigation())
			{
				// Every other top-level item finishes this screen first, while information_view
				// keeps it on the stack. When no tiled activity instance exists, the item falls
				// through to the superclass.
				if (item.getItemId() != R.id.information_view)
					finish();

				overridePendingTransition(android.R.anim.fade_in, 0);

				// let the main tiled activity handle the selection
				LapTimerTiledActivity bin = LapTimerTiledActivity.getInstance();
		        if (bin != null)
		            return bin.onOptionsItemSelected(item);
		        else
			        return super.onOptionsItemSelected(item);
			}
			else
				return false;
		}
		else
		{
				return super.onOptionsItemSelected(item);
		}
    }

	public static boolean checkNotLapping()
	{
		// Returns true when there is no engine or it is not lapping; while lapping it shows the
		// lapping message and returns false.
		LapTimerEngine engine = LapTimerApplication.currentLapTimerEngine();
    	if (engine != null)
    	{
	        if (engine.isLapping())
			{
	        	Dialog.show(9800, Defines.lappingMessage);
	        	return false;
	        }
    	}
        return true; // not lapping
	}

	protected void showSystemInfo(View view)
	{
		String body = ExportMailer.getSystemInfo((Activity)this);
		// Strips the section header lines, so text reading A, newline, SYSTEM, newline, B becomes
		// A, newline, B. The SOFTWARE replacement also removes the line break after the header.
		body = body.replace("\nSOFTWARE\n", "").replace("\nSYSTEM", "").replace("\nONLINE CLIENT", "").replace("\nSERVER", "");
		Dialog.show(9100, body);
}
}
