/*
 * Shows group IDs in a one-section list, with a footer button for requesting a new group.
 * onCreateView builds an empty GroupIdList and an anonymous TableView adapter, and each onResume
 * calls loadGroups. loadGroups clears the list, shows a single wait row and asks the client-server
 * layer for the group list. The callback adds accepted IDs; when the list ends, refreshGroups
 * clears the loading flag and asks the host GroupsActivity to refresh each ID that has no position
 * set yet. Rows read their data from the global position sets, and tapping an eligible row selects
 * that group in the activity.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.ClientServer;
import com.obrivik.gpslibrary.model.PositionSets;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.activities.groups.GroupsActivity;
import com.obrivik.laptimer.views.TableButtonGroup;
import com.obrivik.laptimer.views.cells.AddOnCell;
import com.obrivik.laptimer.views.cells.WaitCell;
import com.obrivik.tripmaster.R;

import java.util.Locale;
import java.util.Vector;

public class GroupsListFragment extends BaseFragment
{
    private GroupIdList groupIds;
    /**
     * True from loadGroups until a refresh event arrives. While it is set, the list shows one wait
     * row, taps are ignored and another loadGroups call does nothing.
     */
    private boolean loadingGroups;
    /**
     * Inflated lazily by getSectionFooterView and reused on later calls.
     */
    private TableButtonGroup footerView;

    private GroupsActivity getGroupsActivity (){
        // Returns null when the host is some other activity; refreshGroups checks for that.
        if (getActivity() instanceof GroupsActivity){
            return (GroupsActivity)getActivity();
        }
        else {
            return null;
        }
    }

    private void onRequestGroupClick (View uiItem) {
        ExportMailer.sendGroupRequest(getGroupsActivity(),null);
    }

    private ListView findListView(View parent){
        // The list must carry the android.R.id.list ID. A null view, such as before onCreateView,
        // gives null.
        return (parent != null) ? (ListView)parent.findViewById(android.R.id.list) : null;
    }

    private ListView getListView() {
        return findListView(getView());
    }

    private TableView getListAdapter (){
        ListView listView = getListView();
        return (listView != null) ? (TableView)listView.getAdapter() : null;
    }

    private void notifyAdapterChanged(){
        // No adapter exists until the view has been created, and until then nothing is scheduled.
        final TableView adapter = getListAdapter();
        if( adapter != null ) {
            // The Handler is bound to the calling thread's looper. The 50 ms delay means the
            // adapter reads the list state as it stands when the runnable fires.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            }, 50);
        }
    }

    private void refreshGroups(final boolean refresh) {
        // Clears the flag before notifying, so the scheduled redraw shows the real rows instead of
        // the wait row.
        this.loadingGroups = false;
        notifyAdapterChanged();

        GroupsActivity groupsActivity = getGroupsActivity();

        if (groupsActivity != null && this.groupIds != null){
            PositionSets positionSets = Globals.getLaps().getPositionSets();
            for( Integer groupID : (Vector<Integer>)groupIds.getGroupIds()){
                // Only IDs without a position set are refreshed; until then those rows render as
                // Loading placeholders.
                if( positionSets.isGroupSet(groupID ) == false ){
                    groupsActivity.refreshGroup(groupID);
                }
            }
        }
    }

    public void loadGroups(){
        // Does nothing while a load is running or before onCreateView has created the list.
        if( loadingGroups == false && this.groupIds != null ){
            this.loadingGroups = true;
            // Clears in place; the adapter reads this same vector through getGroupIds.
            this.groupIds.clearGroupIds();
            notifyAdapterChanged();

            Globals.getClientServer().requestGroupList(new ClientServer.GroupListReceivedListener() {
                @Override
                public void onReceive(int event, int groupID, int groupType, long groupCode, boolean wantsGroups) {
                    if( Tracing.isClassEnabled(27)){
                        Tracing.TRACE(27,0,"call to GroupListReceivedListener::onReceive (csTag: "+event+", groupID: "+groupID+", ., ., .)");
                    }
                    // Event 1 offers one group, and events 2 and 3 both end loading through
                    // refreshGroups.
                    switch( event ){
                        case 2:
                            if( Tracing.isClassEnabled(27)){Tracing.TRACE(27,4,"refreshing...");}
                            refreshGroups(true);
                            break;

                        case 3:
                            if( Tracing.isClassEnabled(27)){Tracing.TRACE(27,4,"refreshing...");}
                            refreshGroups(false);
                            break;

                        case 1:
                            // Accepts only IDs that isGroupId rejects and that carry the default
                            // group type. A code of 0 always installs. A nonzero code installs
                            // only if the Group code list contains it, unless wantsGroups is true.
                            // For example, code 12 missing from the list with wantsGroups false
                            // drops the ID.
                            if( PositionSets.isGroupId(groupID) == false && groupType == PositionSets.defaultGroupType ){
                                boolean autoInstall;
                                if( groupCode != 0 ){
                                    CodeListStore codeList = CodeListStore.forName("Group");
                                    autoInstall = codeList.containsCode(groupCode);
                                }
                                else {
                                    autoInstall = true;
                                }
                                if( autoInstall || wantsGroups )
                                {
                                    if( Tracing.isClassEnabled(27)){Tracing.TRACE(27,4,"groupID passed filter, adding");}
                                    // No adapter notification follows; the added rows appear when
                                    // refreshGroups notifies.
                                    groupIds.addGroupId(groupID);
                                }
                            }
                            break;
                    }
                    if( Tracing.isClassEnabled(27)){Tracing.TRACE(27,1,"GroupListReceivedListener::onReceive () returns");}
                }
            });
        }
    }

    public void onGroupChanged (int groupID, boolean selected){
        // Both arguments are ignored; any change just redraws the list after the 50 ms delay.
        notifyAdapterChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_groupslist, container, false);
        // Starts as an empty list, because the constructor does not read the position sets; only
        // loadGroups fills it.
        this.groupIds = new GroupIdList();
        TableView adapter = new TableView(getGroupsActivity(),findListView(view)){
            @Override
            public int getSectionCount() {
                return 1;
            }

            @Override
            public String getSectionTitle(int section) {
                return null;
            }

            @Override
            public String getHeaderTitle() {
                return StringUtils.LOCSTR(R.string.ls_Join__hl_PRODUCTNAME__hl__s_special_interest_groups__Group_members_get_the_opportunity_to_see_friends_in__ui_Map_View__ui__and_meet_on_site__Depending_on_the_group_definition__a_real_name_policy_may_apply__Or__ui_Request__ui__a_group_for_you_and_your_friends_);
            }

            @Override
            public int getRowCount(int section) {
                return loadingGroups ? 1 : groupIds.getGroupIds().size();
            }

            @Override
            public View getRowView(IndexPath indexPath, View convertView) {
                if( loadingGroups ){
                    final WaitCell cell;
                    // A recycled WaitCell is reinitialized; any other recycled view is discarded
                    // and a new cell is created.
                    if( convertView != null && convertView instanceof WaitCell ){
                        cell = (WaitCell)convertView;
                        cell.initialize();
                    }
                    else {
                        cell = WaitCell.create(getActivity());
                    }
                    return cell;
                }
                else {
                    PositionSets positionSets = Globals.getLaps().getPositionSets();
                    int groupID = (Integer)groupIds.getGroupIds().elementAt(indexPath.getRow());
                    AddOnItem.AddOnAvailability status = AddOnItem.AddOnAvailability.AddOnAvailabilityUndefined;
                    Bitmap icon = null;
                    String text;
                    String info;
                    int infoKind;

                    // Rows whose ID already has a group set show its data. Others show a Loading
                    // placeholder with the gray icon and infoKind 0.
                    if( positionSets.isGroupSet(groupID)){
                        icon = DrawingUtils.loadBitmapFile(positionSets.pngPathForGroup(groupID));
                        if( icon == null ){
                            // The icon falls back in this order: the group's PNG file; then, for
                            // ID 4001 only, the add-on icon of the current track when that track
                            // ID differs from PositionSets.currentGroupIndex; then the gray groups
                            // drawable.
                            if( groupID == 4001 ){
                                int trackID = Globals.getLaps().getCurrentTrackID();
                                if( trackID != PositionSets.currentGroupIndex ){
                                    final Drawable iconDrawable = AddOnsManager.getInstance(getContext()).findAddOn(trackID,false).getIcon(getContext());
                                    if( iconDrawable instanceof BitmapDrawable ){
                                        icon = ((BitmapDrawable)iconDrawable).getBitmap();
                                    }
                                }
                            }
                            if( icon == null ){
                                Drawable drawable = getResources().getDrawable(R.drawable.groups_gray);
                                if( drawable instanceof BitmapDrawable ){
                                    icon = ((BitmapDrawable)drawable).getBitmap();
                                }
                            }
                        }
                        final int sz = DrawingUtils.dpToPx(50.0f);
                        // Centers the icon on a white square 50 dp wide. For example, with sz at
                        // 150 px a 100×80 icon is drawn at offsets 25 and 35, and an icon larger
                        // than the square gets negative offsets.
                        icon = DrawingUtils.drawBitmapOnto(DrawingUtils.createSolidBitmap(sz, sz, Color.WHITE), icon, (sz - icon.getWidth()) / 2, (sz - icon.getHeight()) / 2);
                        text = positionSets.getGroupName(groupID);

                        // IDs accepted by isGroupId get infoKind 1 and a fixed administrator name.
                        // Other groups get infoKind 2 and show the current user when
                        // canChangeGroup allows edits; otherwise they show the stored owner, or
                        // Unknown when there is none.
                        if( PositionSets.isGroupId(groupID) ){
                            infoKind = 1;
                            String administrator = "Alex";
                            info = String.format(Locale.getDefault(), StringUtils.localizeAndFormat("by %@"),administrator);
                        }
                        else {
                            infoKind = 2;
                            if( positionSets.canChangeGroup(groupID) ){
                                info = StringUtils.LOCSTR("by Yourself");
                            }
                            else {
                                String administrator = positionSets.getGroupOwner(groupID);
                                if( administrator == null ){
                                    administrator = StringUtils.LOCSTR("Unknown");
                                }
                                info = String.format(Locale.getDefault(), StringUtils.localizeAndFormat("by %@"),administrator);
                            }
                        }

                        int posSetIndex = positionSets.getPositionSetIndexForGroupOrTrackID(groupID);
                        // An index of 65535 skips the lookup and leaves availability Undefined.
                        // Status 1 maps to FreeActive, 2 and 4 both map to Join, and any other
                        // status stays Undefined.
                        if( posSetIndex != 65535 ){
                            int posSetStatus = positionSets.getPositionSetStatus(posSetIndex);
                            switch( posSetStatus ){
                                case 1 :
                                    status = AddOnItem.AddOnAvailability.AddOnAvailabilityFreeActive;
                                    break;
                                case 2 :
                                    status = AddOnItem.AddOnAvailability.AddOnAvailabilityJoin;
                                    break;
                                case 4 :
                                    status = AddOnItem.AddOnAvailability.AddOnAvailabilityJoin;
                                    break;
                            }
                        }
                    }
                    else {
                        infoKind = 0;
                        text = StringUtils.LOCSTR("Loading...");
                        info = null;
                        Drawable drawable = getResources().getDrawable(R.drawable.groups_gray);
                        if( drawable instanceof BitmapDrawable ){
                            icon = ((BitmapDrawable)drawable).getBitmap();
                        }
                    }
                    final AddOnCell cell;
                    // A recycled AddOnCell is rebound with the same arguments create would
                    // receive; any other recycled view is discarded.
                    if( convertView != null && convertView instanceof AddOnCell){
                        cell = (AddOnCell)convertView;
                        cell.bind(new BitmapDrawable(getResources(), icon), text, null, AddOnItem.DrivingDirection.DrivingDirectionUnknown, info, infoKind, AddOnItem.AddOnType.AddOnTypeProduct, status);
                    }
                    else {
                        cell = AddOnCell.create(getActivity(), new BitmapDrawable(getResources(),icon), text, null, AddOnItem.DrivingDirection.DrivingDirectionUnknown, info, infoKind, AddOnItem.AddOnType.AddOnTypeProduct, status);
                    }
                    ImageView ivCert = cell.findViewById( R.id.certificateImageView);
                    // Placeholder rows clear the certificate image, since a recycled cell may
                    // still show one from an earlier group.
                    if( infoKind == 0 ){
                        ivCert.setImageResource(0);
                    }
                    cell.findViewById(R.id.imageView).setBackgroundColor(Color.WHITE);

                    return cell;
                }
            }

            @Override
            public void onRowSelected(IndexPath indexPath) {
                // Taps during loading are ignored. With one section, the row index maps straight
                // into the ID vector.
                if( !loadingGroups ){
                    int groupID = (Integer)groupIds.getGroupIds().elementAt(indexPath.getRow());
                    PositionSets positionSets = Globals.getLaps().getPositionSets();

                    int posSetIndex = positionSets.getPositionSetIndexForGroupOrTrackID(groupID);
                    if( posSetIndex != 65535 ){
                        int posSetStatus = positionSets.getPositionSetStatus(posSetIndex);
                        // Status 1 selects the group directly, while 2 and 4 are first set to 1 in
                        // the position sets and then selected. Any other status, or an index of
                        // 65535, does nothing.
                        switch( posSetStatus ){
                            case 1 :
                                getGroupsActivity().selectGroup(groupID);
                                break;
                            case 2 :
                                positionSets.setPositionSetStatus(posSetIndex, 1);
                                getGroupsActivity().selectGroup(groupID);
                                break;
                            case 4 :
                                positionSets.setPositionSetStatus(posSetIndex, 1);
                                getGroupsActivity().selectGroup(groupID);
                                break;
                        }
                    }
                }
            }

            @Override
            public View getSectionFooterView(int section) {
                // Inflated once without a parent and cached in footerView; its request button
                // sends a group request through onRequestGroupClick.
                if( footerView == null ){
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    footerView = (TableButtonGroup)inflater.inflate(R.layout.sectionfooter_groupslist,null);
                    footerView.setBackgroundColor(Color.TRANSPARENT);
                    Button groupsButton = (Button)footerView.findViewById(R.id.requestGroupButton);
                    groupsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onRequestGroupClick(v);
                        }
                    });
                }
                return footerView;
            }
        };
        ListView listView = findListView(view);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume. loadGroups' guard prevents overlap if an earlier request has
        // not finished.
        this.loadGroups();
    }
}
