/*
 * Shows one tab per group id held in a GroupIdList: id 65535 gets an overview list page and every
 * other id gets a membership page. Group details are refreshed from a server one request at a
 * time. The pager adapter reads ids, counts and titles straight from groupRegistry and keeps built
 * fragments in fragmentCache, keyed by group id; reloadPages empties that cache and makes the
 * pager rebuild. A refresh adds the group to the pendingGroups queue, and requestNextGroup sends a
 * request for the queue head while the refreshing flag holds back others. onGroupLoaded drops the
 * head, updates or leaves the group, clears the flag and sends the next request.
 */
package com.obrivik.laptimer.activities.groups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.TopLevelActivity;
import com.obrivik.gpslibrary.model.ClientServer;
import com.obrivik.gpslibrary.model.PositionSets;
import com.obrivik.gpslibrary.utility.MD5Type;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.views.widgets.SlidingTabLayout;
import com.obrivik.tripmaster.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import unnamed.BaseFragment;
import unnamed.CodeListStore;
import unnamed.DepthPageTransformer;
import unnamed.GroupIdList;
import unnamed.GroupMembershipFragment;
import unnamed.GroupsListFragment;
import androidx.fragment.app.FragmentPagerAdapter;
import unnamed.ThemeHelper;

public class GroupsActivity extends TopLevelActivity
{
    /**
     * Positions are indexes into groupRegistry's id list, so each method re-reads the registry and
     * sees adds and removes made by openGroup and leaveGroup.
     */
    class GroupsPagerAdapter extends FragmentPagerAdapter
    {
        public GroupsPagerAdapter(FragmentManager manager)
        {
            super(manager);
        }

        public BaseFragment getItem(int position)
        {
            // The entry and exit traces here need both tracing classes 44 and 41; the creation
            // trace needs only 41.
            if (Tracing.isClassEnabled(44) && Tracing.isClassEnabled(41))
            {
                Tracing.TRACE(41, 0, "call to GroupsPagerAdapter::getItem (position: " + position + ")");
            }
            // The fragment is looked up by this id, not by position, so a page keeps its fragment
            // when ids before it are added or removed.
            int groupID = ((Integer)groupRegistry.getGroupIds().elementAt(position)).intValue();
            BaseFragment result;
            // A built fragment stays in fragmentCache until reloadPages clears it, and the id goes
            // in as its groupID argument.
            if (fragmentCache.get(groupID) == null)
            {
                if (Tracing.isClassEnabled(41))
                {
                    Tracing.TRACE(41, 4, "creating a new fragment...");
                }
                String className;
                if (groupID == 65535)
                {
                    className = GroupsListFragment.class.getName();
                } else
                {
                    className = GroupMembershipFragment.class.getName();
                }
                BaseFragment fragment = (BaseFragment) BaseFragment.instantiate(GroupsActivity.this, className);
                Bundle arguments = new Bundle();
                arguments.putInt("groupID", groupID);
                fragment.setArguments(arguments);
                fragmentCache.put(groupID, fragment);
            }
            result = (BaseFragment)fragmentCache.get(groupID);
            if (Tracing.isClassEnabled(41) && Tracing.isClassEnabled(44))
            {
                Tracing.TRACE(41, 1, "GroupsPagerAdapter::getItem () returns " + result);
            }
            return result;
        }

        public CharSequence getPageTitle(int position)
        {
            String title = null;
            int groupID = ((Integer)groupRegistry.getGroupIds().elementAt(position)).intValue();
            // At full detail level a membership page shows its id, e.g. "#1234". Otherwise it shows
            // its position: position 2 gives "#2" with 4 or more pages, or ls_Group___hu formatted
            // with 2 with fewer than 4.
            if (groupID == 65535) {
                title = StringUtils.LOCSTR(R.string.ls_Groups);
            } else {
                if (ThemeHelper.isDetailLevelEnabled(ThemeHelper.detailLevelFull)) {
                    title = "#" + groupID;
                } else if (this.getCount() < 4) {
                    title = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Group___hu), position);
                } else
                {
                    title = "#" + position;
                }
            }
            return title;
        }

        /**
         * ViewPager calls this after notifyDataSetChanged for each fragment it holds. The overview
         * is placed at the last position and a membership page at its id's current index.
         * Returning -2, the library's POSITION_NONE, makes the pager drop a page whose id is no
         * longer in the registry.
         */
        public int getItemPosition(Object object)
        {
            if ((object instanceof GroupsListFragment)) {

                return getCount() - 1;

            } else if ((object instanceof GroupMembershipFragment)) {

                int index = groupRegistry.getGroupIds().indexOf(Integer.valueOf(
                        ((GroupMembershipFragment)object).groupId));
                if (index >= 0) {
                    return index;
                }
            }
            return -2;
        }

        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            if (Tracing.isClassEnabled(41))
            {
                Tracing.TRACE(41, 0, "call to GroupsPagerAdapter::setPrimaryItem (position: " + position + ")");
            }
            super.setPrimaryItem(container, position, object);
            currentFragment = (BaseFragment)object;
            invalidateOptionsMenu();
            if (Tracing.isClassEnabled(41))
            {
                Tracing.TRACE(41, 1, "GroupsPagerAdapter::setPrimaryItem () returns");
            }
        }

        /**
         * With the group id as item id, FragmentPagerAdapter tags and finds its fragments by id,
         * so after a reorder a position is not handed another group's fragment.
         */
        public long getItemId(int position)
        {
            return (long)(Integer)(groupRegistry.getGroupIds().elementAt(position));
        }

        public int getCount()
        {
            if (Tracing.isClassEnabled(44) && Tracing.isClassEnabled(41))
            {
                Tracing.TRACE(41, 0, "call to GroupsPagerAdapter::getCount ()");
            }
            int count = groupRegistry.getGroupIds().size();
            if (Tracing.isClassEnabled(44) && Tracing.isClassEnabled(41))
            {
                Tracing.TRACE(41, 1, "GroupsPagerAdapter::getCount () returns " + count);
            }
            return count;
        }
    }

    /**
     * Ordered group ids behind the pages; the adapter reads it on every call.
     */
    GroupIdList groupRegistry;

    private GroupsPagerAdapter pagerAdapter;

    /**
     * The page the pager shows, as setPrimaryItem hands it in; null before the first page is shown.
     */
    private BaseFragment currentFragment;

    /**
     * True while a group details request is out; requestNextGroup sends nothing while it is set.
     */
    private boolean refreshing;

    /**
     * Fragments by group id as boxed Integer keys, filled by getItem and emptied by reloadPages.
     */
    private Map fragmentCache = new HashMap(10);

    /**
     * Queue of maps that each hold a "groupID" entry. The head is the group whose request is out
     * or is sent next, and the field is null rather than an empty vector when nothing waits.
     */
    private Vector pendingGroups;

    /**
     * The fragment of the page shown, null while the pager shows none yet.
     */
    private BaseFragment getCurrentFragment()
    {
        return this.currentFragment;
    }

    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_groups);
        this.configure(true, R.menu.activity_groups, R.id.groups_view);
        this.groupRegistry = GroupIdList.create();
        PositionSets positionSets = Globals.getLaps().getPositionSets();
        // Position sets marked temporary or deleted are purged here and again in onDestroy.
        positionSets.deleteTemporaryAndDeleted();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }
        getSupportActionBar();
        this.pagerAdapter = new GroupsActivity.GroupsPagerAdapter(this.getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
        pager.setAdapter(this.pagerAdapter);
        pager.setPageTransformer(true, new DepthPageTransformer());
        // On each page change, the shown membership page, if there is one, reloads its view from
        // the model.
        ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener()
        {
            public void onPageSelected(int position)
            {
                if (GroupsActivity.this.currentGroupFragment() != null)
                {
                    GroupsActivity.this.currentGroupFragment().updateFromModel();
                }
            }

            public void onPageScrolled(int position, float offset, int offsetPixels)
            {
            }

            public void onPageScrollStateChanged(int state)
            {
            }
        };
        pager.addOnPageChangeListener(pageListener);
        SlidingTabLayout tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.ColorTint));
        tabLayout.setDistributeEvenly(true);
        tabLayout.setViewPager(pager);
        Bundle extras = this.getIntent().getExtras();
        if (extras != null)
        {
            // A missing id or 65535 shows the first page. Any other id is opened and selected,
            // along with the list code passed with it.
            int groupID = extras.getInt("groupID", 65535);
            long listCode = extras.getLong("listCode");
            if (groupID != 65535)
            {
                this.openGroup(groupID, listCode);
            } else
            {
                pager.setCurrentItem(0, false);
            }
        } else
        {
            pager.setCurrentItem(0, false);
        }
    }

    public void openGroup(int groupID, long listCode)
    {
        // A nonzero list code is stored in the "Group" code list, which the details callback later
        // checks to decide whether a membership is active.
        if (listCode != 0)
        {
            CodeListStore.forName("Group").addCode(listCode, this);
        }
        PositionSets positionSets = Globals.getLaps().getPositionSets();
        // When the position sets return 65535 for this id, refreshGroupDetails is asked for it.
        if (positionSets.getPositionSetIndexForGroupOrTrackID(groupID) == 65535)
        {
            positionSets.refreshGroupDetails(groupID);
        }
        // The registry was read before this group's set came, so the group joins the pages here.
        this.groupRegistry.addGroupId(groupID);
        this.selectGroup(groupID);
    }

    public int getTopLevelIndex()
    {
        return 0;
    }

    public void onDestroy()
    {
        if (Globals.globalsInitialized())
        {
            PositionSets positionSets = Globals.getLaps().getPositionSets();
            positionSets.deleteTemporaryAndDeleted();
        }
        super.onDestroy();
    }

    private boolean isRefreshing()
    {
        return this.refreshing;
    }

    private void setRefreshing(boolean refreshing)
    {
        this.refreshing = refreshing;
        this.invalidateOptionsMenu();
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        // This runs again after each invalidateOptionsMenu, so the refresh button's enabled state
        // follows the refreshing flag that setRefreshing changes.
        boolean result = super.onCreateOptionsMenu(menu);
        MenuItem refreshItem = menu.findItem(R.id.refresh_button);
        if (refreshItem != null)
        {
            refreshItem.setEnabled(!this.isRefreshing());
        }
        return result;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.id.refresh_button)
        {
            this.refresh(this.findViewById(android.R.id.content));
            return true;

        } else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Checks only the pending queue, not the registry, so refreshGroup skips ids that are already
     * waiting.
     */
    public boolean containsGroup(int groupID)
    {
        if (this.pendingGroups != null)
        {
            for (Object entry : this.pendingGroups)
            {
                // Compares the stored Integer with the autoboxed groupID through equals.
                if (((Map)entry).get("groupID").equals(groupID))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private void reloadPages()
    {
        if (Tracing.isClassEnabled(41))
        {
            Tracing.TRACE(41, 0, "call to GroupsActivity::reloadPages ()");
        }
        // The cache is cleared before notifyDataSetChanged so that getItem builds fresh fragments
        // for pages the pager drops. The tab strip is rebound afterwards so its titles are read
        // again.
        this.fragmentCache.clear();
        ViewPager pager = (ViewPager)(this.findViewById(R.id.view_pager));
        this.pagerAdapter.notifyDataSetChanged();
        ((SlidingTabLayout)(this.findViewById(R.id.sliding_tabs))).setViewPager(pager);
        if (Tracing.isClassEnabled(41))
        {
            Tracing.TRACE(41, 1, "GroupsActivity::reloadPages () returns");
        }
    }

    public void selectGroup(int groupID)
    {
        if (Tracing.isClassEnabled(41))
        {
            Tracing.TRACE(41, 0, "call to GroupsActivity::selectGroupID (groupID: " + groupID + ")");
        }
        // Nothing happens when the membership page for this id is already shown. Otherwise the
        // pages are rebuilt and the pager scrolls to the id's registry index. Passing 65535 always
        // reloads, because the overview is not a membership page.
        if ((this.currentGroupFragment() == null) || (this.currentGroupFragment().groupId != groupID))
        {
            int position = this.groupRegistry.indexOfGroupId(groupID);
            if (Tracing.isClassEnabled(41))
            {
                Tracing.TRACE(41, 4, "position for groupID " + groupID + " is " + position);
            }
            this.reloadPages();
            if (Tracing.isClassEnabled(41))
            {
                Tracing.TRACE(41, 4, "setting new position " + position);
            }
            ((ViewPager)(this.findViewById(R.id.view_pager))).setCurrentItem(position, true);
        }

        if (Tracing.isClassEnabled(41))
        {
            Tracing.TRACE(41, 1, "GroupsActivity::selectGroupID () returns");
        }
    }

    public void leaveGroup(int groupID)
    {
        if (Tracing.isClassEnabled(41))
        {
            Tracing.TRACE(41, 0, "call to GroupsActivity::leftGroupID (groupID: " + groupID + ")");
        }
        // The id is removed first so the rebuilt pager no longer has its page; selecting 65535
        // then moves to the overview.
        this.groupRegistry.removeGroupId(groupID);
        this.selectGroup(65535);
        if (Tracing.isClassEnabled(41))
        {
            Tracing.TRACE(41, 1, "GroupsActivity::leftGroupID () returns");
        }
    }

    /**
     * Returns the current page as a membership page, or null when it is the overview or nothing is
     * shown yet.
     */
    private GroupMembershipFragment currentGroupFragment()
    {
        BaseFragment fragment = this.getCurrentFragment();
        GroupMembershipFragment result;
        if ((fragment instanceof GroupMembershipFragment))
        {
            result = (GroupMembershipFragment)fragment;

        } else
        {
            result = null;
        }
        return result;
    }

    private GroupsListFragment currentOverviewFragment()
    {
        GroupsListFragment result;
        BaseFragment fragment = this.getCurrentFragment();
        if ((fragment instanceof GroupsListFragment))
        {
            result = (GroupsListFragment)fragment;

        } else
        {
            result = null;
        }
        return result;
    }

    private void onGroupLoaded(int groupID, boolean active)
    {
        // A reply for a group other than the queue head changes no page and no queue entry, yet
        // the flag is still cleared and the next request sent below.
        if (((Map)this.pendingGroups.firstElement()).get("groupID").equals(groupID))
        {
            this.pendingGroups.remove(0);
            // An emptied queue becomes null, which containsGroup and requestNextGroup both check
            // for; refreshGroup creates a new queue when needed.
            if (this.pendingGroups.size() == 0)
            {
                this.pendingGroups = null;
            }

            boolean leave = false;

            // an inactive group that is unknown or in status 4 gets left
            if (!active)
            {
                PositionSets positionSets = Globals.getLaps().getPositionSets();
                int index = positionSets.getPositionSetIndexForGroupOrTrackID(groupID);
                if ((index == 65535) || (positionSets.getPositionSetStatus(index) == 4))
                {
                    leave = true;

                }
            }

            if (leave)
            {
                this.leaveGroup(groupID);

            } else
            {

                // The active flag goes only to a cached fragment whose own id matches; a group
                // with no built page is not touched.
                GroupMembershipFragment fragment = (GroupMembershipFragment)this.fragmentCache.get(groupID);
                if (fragment != null)
                {
                    if (fragment.groupId == groupID)
                    {
                        fragment.setMembershipActive(active);
                    }
                }
            }
            // If the overview is the shown page, it is told about the change whether the group was
            // left or updated.
            GroupsListFragment overview = this.currentOverviewFragment();
            if (overview != null)
            {
                overview.onGroupChanged(groupID, active);
            }
        }
        // Clearing the flag before requestNextGroup lets the next queued group go out, so the
        // queue advances by one reply at a time.
        this.setRefreshing(false);
        this.requestNextGroup();
    }

    private void requestNextGroup()
    {
        // Sends at most one request, and none while the flag is set or while the queue is null or
        // empty.
        if (!this.isRefreshing())
        {
            if ((this.pendingGroups != null) && (this.pendingGroups.size() > 0))
            {
                this.setRefreshing(true);
                int groupID = ((Integer)(((Map)this.pendingGroups.firstElement()).get("groupID"))).intValue();
                // hasGroupPNGLoaded fills this MD5Type for the group, and the filled value travels
                // with the request.
                MD5Type md5 = new MD5Type();
                Globals.getLaps().getPositionSets().hasGroupPNGLoaded(groupID, md5);
                Globals.getClientServer().requestGroupDetails(groupID, md5,
                        new ClientServer.GroupDetailsReceivedListener()
                {
                    public void onReceive(int csTag, int receivedGroupID, int groupType, long listCode)
                    {
                        boolean tracing = Tracing.isClassEnabled(27);
                        boolean active = false;
                        if (tracing)
                        {
                            Tracing.TRACE(27, 0, "call to groupDetailsReceivedCallback (csTag: " + csTag
                                    + ", groupID: " + receivedGroupID + ", .)");
                        }
                        // Tags 0 and 1 lead to nothing here. Tag 3 reports the group with active
                        // false, and tag 2 works out active from the group type and list code.
                        if ((csTag != 0) && (csTag != 1))
                        {
                            if ((csTag != 2))
                            {
                                if ((csTag == 3))
                                {
                                    GroupsActivity.this.onGroupLoaded(receivedGroupID, false);
                                }
                            } else
                            {
                                boolean isDefaultType;
                                if ((groupType == PositionSets.defaultGroupType))
                                {
                                    isDefaultType = true;
                                } else
                                {
                                    isDefaultType = false;
                                }
                                // A default-type group is active when its list code is 0 or is in
                                // the "Group" store. For example, code 42 gives true if it was
                                // stored and false if not, and any other group type gives false.
                                if (isDefaultType && listCode != 0) {
                                    active = CodeListStore.forName("Group").containsCode(listCode);
                                } else {
                                    active = isDefaultType;
                                }
                                GroupsActivity.this.onGroupLoaded(receivedGroupID, active);
                            }
                        }
                        if (Tracing.isClassEnabled(27))
                        {
                            Tracing.TRACE(27, 1, "groupDetailsReceivedCallback () returns");
                        }
                    }
                });
            }
        }
    }

    public void refresh(View view)
    {
        // Refreshes the group of a shown membership page, or reloads the list when the overview is
        // shown; with neither page shown, nothing happens.
        GroupMembershipFragment groupFragment = this.currentGroupFragment();
        if (groupFragment != null)
        {
            this.refreshGroup(groupFragment.groupId);

        } else
        {
            GroupsListFragment overview = this.currentOverviewFragment();
            if (overview != null)
            {
                overview.loadGroups();
            }
        }
    }

    public void refreshGroup(int groupID)
    {
        if (Tracing.isClassEnabled(28))
        {
            Tracing.TRACE(28, 4, "refreshGroup (groupID: " + groupID + ")");
        }
        // A group is queued once; a second call while it waits adds nothing.
        if (!this.containsGroup(groupID))
        {
            if (this.pendingGroups == null)
            {
                this.pendingGroups = new Vector(10);
            }
            HashMap dict = new HashMap();
            dict.put("groupID", groupID);
            this.pendingGroups.add(dict);
            this.requestNextGroup();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 with RESULT_OK saves the returned Uri as the member icon of the shown
        // membership page. Request 2 with RESULT_OK makes that page update its credentials and
        // icon.
        if (requestCode != 1)
        {
            if ((requestCode == 2) && (resultCode == Activity.RESULT_OK))
            {
                if (this.currentGroupFragment() != null)
                {
                    this.currentGroupFragment().updateCredentialsAndIcon();
                }
            }
        } else if ((resultCode == Activity.RESULT_OK))
        {
            Uri uri = data.getData();
            if (this.currentGroupFragment() != null)
            {
                this.currentGroupFragment().saveMemberIcon(uri);
            }
        }
    }

    public static String tileDescriptionForView(String view, Context context)
    {
        // The membership count is one less than the number of ids in the registry. A registry of 3
        // ids gives 2 and the formatted plural, 2 ids give the single-membership string, and 1 id
        // or none gives null.
        int membershipCount = GroupIdList.create().getGroupIds().size() - 1;
        String description;
        if (membershipCount == 1)
        {
            description = StringUtils.LOCSTR(R.string.ls_1_Membership);
        } else if ((membershipCount > 0)) {
            description = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls__hu_Memberships), membershipCount);
        } else {
            description = null;
        }
        return description;
    }
}
