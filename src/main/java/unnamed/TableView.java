/*
 * Flattens a sectioned table into the single position list a ListView adapter needs: an optional
 * table header row, then for each section an optional title row, its rows and an optional footer
 * row. Positions map to IndexPath values through a lazily built cache of section start offsets,
 * and getPositionForIndexPath maps a two-level path back to its position. A long press on a row
 * with a nonzero action mask opens a contextual action mode whose buttons follow that mask and
 * forward to the overridable row callbacks. Section collapse state is kept in app boolean
 * preferences and flipped by toggleSection, which rebuilds the list.
 */
package unnamed;

import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.laptimer.views.cells.SectionHeaderCell;
import com.obrivik.laptimer.views.cells.TableHeaderCell;
import com.obrivik.tripmaster.R;

import java.util.Vector;

public abstract class TableView extends BaseAdapter {

    /**
     * Used to start the action mode and to build header and section header cells.
     */
    private AppCompatActivity activity;
    private ActionMode actionMode;
    /**
     * List position of the row the open action mode works on; set on long press and moved along
     * with the row by move up and move down.
     */
    private int selectedPosition;
    /**
     * Drives the contextual menu: invalidate calls onPrepareActionMode, which reads the selected
     * row's action mask and decides which buttons show.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.context_tableview, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false for the table header, a section title or a zero mask leaves the menu
            // unprepared.
            IndexPath ip = getIndexPath(selectedPosition);
            if (!ip.hasIndices() || ip.isSingleLevel())
                return false;

            int actions = getRowActions(ip);
            if (actions == 0)
                return false;

            // Each button shows only when its bit is set in the mask, e.g. a mask of ACTION_DELETE
            // | ACTION_MOVEDOWN (1 + 8 = 9) shows delete and move down.
            menu.findItem(R.id.drilldownItem).setVisible((actions & ACTION_DRILLDOWN) == ACTION_DRILLDOWN);
            menu.findItem(R.id.moveupItem).setVisible((actions & ACTION_MOVEUP) == ACTION_MOVEUP);
            menu.findItem(R.id.movedownItem).setVisible((actions & ACTION_MOVEDOWN) == ACTION_MOVEDOWN);
            menu.findItem(R.id.deleteItem).setVisible((actions & ACTION_DELETE) == ACTION_DELETE);

            // Titles are fetched for all three custom slots even when a slot is hidden, so an
            // override of getCustomActionTitle is called with indices 0, 1 and 2.
            MenuItem customItemMenu = menu.findItem(R.id.customItem0);
            customItemMenu.setVisible((actions & ACTION_CUSTOM0) == ACTION_CUSTOM0);
            customItemMenu.setTitle(StringUtils.LOCSTR(getCustomActionTitle(ip, 0)));

            customItemMenu = menu.findItem(R.id.customItem1);
            customItemMenu.setVisible((actions & ACTION_CUSTOM1) == ACTION_CUSTOM1);
            customItemMenu.setTitle(StringUtils.LOCSTR(getCustomActionTitle(ip, 1)));

            customItemMenu = menu.findItem(R.id.customItem2);
            customItemMenu.setVisible((actions & ACTION_CUSTOM2) == ACTION_CUSTOM2);
            customItemMenu.setTitle(StringUtils.LOCSTR(getCustomActionTitle(ip, 2)));

            // A null subtitle leaves any subtitle set earlier in place.
            String subtitle = getRowSubtitle(ip);
            if (subtitle != null)
                mode.setSubtitle(subtitle);

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Every case except move up and move down closes the mode; moves keep it open so the
            // row can be moved again.
            switch (item.getItemId()) {
                case R.id.drilldownItem:
                    onRowSelected(getIndexPath(selectedPosition));
                    mode.finish();
                    return true;
                // The mode is finished before onRowDeleted runs, so the row is removed only after
                // the menu is closed.
                case R.id.deleteItem:
                    mode.finish();
                    onRowDeleted(getIndexPath(selectedPosition));
                    return true;
                // The target path is one row higher in the same section; bounds are not checked
                // here and rely on getRowActions offering the move only where it is valid.
                case R.id.moveupItem: {
                    IndexPath p = getIndexPath(selectedPosition);
                    IndexPath n = p.withRowChange(-1);
                    onRowMoved(p, n);
                    // Re-deriving the position from the new path keeps the selection on the moved
                    // row; refresh then drops the cached offsets and invalidate re-runs
                    // onPrepareActionMode so the buttons match the row's new place.
                    selectedPosition = getPositionForIndexPath(n);
                    refresh();
                    actionMode.invalidate();
                    return true;
                }
                case R.id.movedownItem: {
                    IndexPath p = getIndexPath(selectedPosition);
                    IndexPath n = p.withRowChange(1);
                    onRowMoved(p, n);
                    selectedPosition = getPositionForIndexPath(n);
                    refresh();
                    actionMode.invalidate();
                    return true;
                }
                case R.id.customItem0:
                    mode.finish();
                    performCustomAction(getIndexPath(selectedPosition), 0);
                    return true;
                case R.id.customItem1:
                    mode.finish();
                    performCustomAction(getIndexPath(selectedPosition), 1);
                    return true;
                case R.id.customItem2:
                    mode.finish();
                    performCustomAction(getIndexPath(selectedPosition), 2);
                    return true;
                default:
                    return false;
            }
        }

        // Clearing the field lets taps and long presses behave normally again.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
        }
    };

    /**
     * Default handler that only logs; a subclass setting any ACTION_CUSTOM bit overrides this and
     * getCustomActionTitle.
     */
    public void performCustomAction(IndexPath indexPath, int whichAction) {
        Log.e("ERROR", "unsupported custom action #" + whichAction);
    }

    public String getCustomActionTitle(IndexPath indexPath, int whichAction) {
        Log.e("ERROR", "unsupported custom action #" + whichAction);
        return null;
    }

    // Row Type/Action Stuff
    public static final int ACTION_NONE = 0;
    /**
     * Single-bit flags combined with | in the mask returned by getRowActions.
     */
    public static final int ACTION_DELETE = 1 << 0;
    public static final int ACTION_DRILLDOWN = 1 << 1;
    public static final int ACTION_MOVEUP = 1 << 2;
    public static final int ACTION_MOVEDOWN = 1 << 3;
    public static final int ACTION_CUSTOM0 = 1 << 4;
    public static final int ACTION_CUSTOM1 = 1 << 5;
    public static final int ACTION_CUSTOM2 = 1 << 6;

    /**
     * Row types 0 to 3 are reserved for the built-in cells. Custom values from getRowViewType must
     * start at this count and stay below getViewTypeCount; a subclass that returns them sets
     * extraViewTypes to how many it uses.
     */
    public static final int SPECIAL_ROW_TYPES = 4;

    // Typeless cell.
    public static final int ROWTYPE_NONE = 3;
    // Footer.
    public static final int ROWTYPE_FOOTER = 2;
    // Section header.
    public static final int ROWTYPE_SECTIONHEADER = 1;
    // Table header.
    public static final int ROWTYPE_TABLEHEADER = 0;

    /**
     * Cache where entry i is the position of the first row belonging to section i (its title, or
     * its first row); null means it must be rebuilt.
     */
    private Vector sectionOffsets;
    /**
     * Number of row view types a subclass adds on top of the reserved four.
     */
    protected int extraViewTypes;

    public TableView(AppCompatActivity activity, ListView listView) {
        this.activity = activity;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // While the action mode is open a tap only closes it and selects nothing.
                if (actionMode != null) {
                    actionMode.finish();
                } else {
                    IndexPath ip = getIndexPath(position);

                    // Check the item.
                    listView.setItemChecked(position, true);

                    // The table header and section title rows are checked in the list but do not
                    // reach onRowSelected.
                    if (ip.hasIndices() && !ip.isSingleLevel())
                        onRowSelected(ip);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                if (actionMode != null)
                    return false;

                IndexPath ip = getIndexPath(position);
                if (!ip.hasIndices() || ip.isSingleLevel())
                    return false;

                // The mode opens only for rows with at least one action, and the long press is
                // consumed only then.
                if (getRowActions(ip) != ACTION_NONE) {
                    selectedPosition = position;
                    actionMode = TableView.this.activity.startSupportActionMode(actionModeCallback);
                    if (null != actionMode)
                        actionMode.invalidate();
                    return true;
                }
                return false;
            }
        });
    }

    public boolean isActionModeActive() {
        return null != actionMode;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * False whenever the table header, a section title or a footer occupies that position.
     */
    @Override
    public boolean isEnabled(int position) {
        // Header, section title and footer rows report as disabled, so only two-level paths of
        // real rows count as clickable.
        IndexPath ip = getIndexPath(position);
        return ip.hasIndices() && !ip.isSingleLevel() && ip.getRow() < getRowCount(ip.getSection());
    }

    /**
     * Dropping the offset cache on every data change is required because any row count, title or
     * footer may have changed.
     */
    @Override
    public void notifyDataSetChanged() {
        sectionOffsets = null;
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        sectionOffsets = null;
        super.notifyDataSetInvalidated();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Returns the position where a section begins; with section equal to getSectionCount it
     * returns the total row count used by getCount.
     */
    private int getSectionOffset(int section) {
        if (sectionOffsets != null && sectionOffsets.size() > section)
            return ((Integer) sectionOffsets.get(section)).intValue();

        if (sectionOffsets == null)
            sectionOffsets = new Vector(100);

        int offset = 0;

        // Extends the cache from its current length up to the requested section, reusing the
        // previous entry each step.
        for (int i = sectionOffsets.size(); i <= section; i++) {
            // Section 0 starts after the table header, so at 1 when a header title exists, else at
            // 0.
            if (i == 0) {
                if (getHeaderTitle() != null)
                    offset++;
            } else {
                // Each later start adds the previous section's title, rows and footer, e.g. header
                // plus section 0 with a title and 3 rows and no footer gives starts 1 and 5.
                offset = ((Integer) sectionOffsets.get(i - 1)).intValue();

                if (getSectionTitle(i - 1) != null)
                    offset++;
                offset += getRowCount(i - 1);

                if (getSectionFooterView(i - 1) != null)
                    offset++;
            }

            sectionOffsets.add(Integer.valueOf(offset));
        }

        return ((Integer) sectionOffsets.get(section)).intValue();
    }

    public abstract int getSectionCount();

    protected boolean isSectionDefaultCollapsed(int section) {
        return false;
    }

    protected boolean isSectionCollapsible(int section) {
        return false;
    }

    public abstract String getSectionTitle(int section);

    public String getHeaderTitle() {
        return null;
    }

    @Override
    public int getCount() {
        return getSectionOffset(getSectionCount());
    }

    /**
     * Finds the first section starting after the position, then steps back to the section that
     * contains it; with starts 1 and 5 and a titled section 0, position 1 gives the section 0
     * title and position 3 gives row 1 of section 0.
     */
    public IndexPath getIndexPath(int position) {
        int section = 0;

        while (getSectionOffset(section) <= position)
            section++;

        // No section starts at or before the position, so it is the table header and gets a path
        // with no indices.
        if (section == 0)
            return new IndexPath();

        --section;
        int row = position - getSectionOffset(section);

        String sectionTitle = getSectionTitle(section);
        // Row 0 of a titled section is the title itself; later rows shift down by one to skip it.
        if (sectionTitle != null) {
            if (row > 0)
                --row;
            else
                return IndexPath.ofSingleRow(section);
        }

        // A row index equal to getRowCount of the section denotes the footer, which the other
        // methods test with getRow() < getRowCount.
        return IndexPath.ofRowAndSection(row, section);
    }

    public void onRowSelected(IndexPath indexPath) {
    }

    public void onRowMoved(IndexPath fromIndexPath, IndexPath toIndexPath) {
    }

    public void onRowDeleted(IndexPath indexPath) {
    }

    public int getRowActions(IndexPath indexPath) {
        return ACTION_NONE;
    }

    /**
     * Returns null rather than an empty vector when no visible position is a two-level path;
     * footers are two-level, so they are included.
     */
    public Vector getVisibleIndexPaths(ListView listView) {
        int minPosition = listView.getFirstVisiblePosition();
        int maxPosition = listView.getLastVisiblePosition();
        Vector result = null;

        while (minPosition <= maxPosition) {
            IndexPath indexPath = getIndexPath(minPosition);
            if (null != indexPath && indexPath.hasIndices() && !indexPath.isSingleLevel()) {
                if (null == result)
                    result = new Vector(20);
                result.add(indexPath);
            }
            ++minPosition;
        }
        return result;
    }

    /**
     * Null when nothing is checked; otherwise the path may be the header or a section title.
     */
    public IndexPath getCheckedIndexPath(ListView listView) {
        int checkedPosition = listView.getCheckedItemPosition();
        if (checkedPosition == AdapterView.INVALID_POSITION)
            return null;

        return getIndexPath(checkedPosition);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The row is always checked, but scrolling happens only when animating and the row is at or
     * beyond either visible edge; rows in between stay put.
     */
    public void scrollToIndexPath(IndexPath indexPath, ListView listView, boolean animate) {
        int position = getPositionForIndexPath(indexPath);
        listView.setItemChecked(position, true);
        if (animate) {
            // At or above the top edge the row is scrolled to the top over 500 ms.
            if (position <= listView.getFirstVisiblePosition()) {
                listView.smoothScrollToPositionFromTop(position, 0, 500);
            } else if (position >= listView.getLastVisiblePosition()) {
                // At or below the bottom edge the row's top is placed one cell height above the
                // list bottom, using the last visible child's height or the standard cell height
                // when there is no child.
                View footerView = listView.getChildAt(listView.getChildCount() - 1);
                int defFH = (int) listView.getContext().getResources().getDimension(R.dimen.CellStandardHeight);
                int footerCellHeight = footerView != null ? footerView.getHeight() : defFH;

                listView.smoothScrollToPositionFromTop(position, listView.getHeight() - footerCellHeight, 500);
            }
        }
    }

    /**
     * Returns the header title, section title, getRowItem result or a footer description,
     * following the same position layout as getView.
     */
    @Override
    public Object getItem(int position) {
        if (position == 0 && getHeaderTitle() != null)
            return getHeaderTitle();

        IndexPath ip = getIndexPath(position);
        if (!ip.hasIndices()) {
            Log.e("TABLEVIEW", "Invalid IndexPath for position " + position);
            return null;
        }

        if (ip.isSingleLevel())
            return getSectionTitle(ip.getSection());

        int rows = getRowCount(ip.getSection());
        if (ip.getRow() < rows)
            return getRowItem(ip);

        return "Footer for section " + ip.getSection();
    }

    /**
     * Inverse of getIndexPath for two-level paths, computed directly rather than from the cache;
     * with a header, a titled section 0 of 3 rows and a titled section 1, row 2 of section 1 gives
     * 1 + 1 + 3 + 1 + 2 = 8.
     */
    public int getPositionForIndexPath(IndexPath indexPath) {
        int section = 0;
        int position = 0;

        if (getHeaderTitle() != null)
            ++position;

        while (section < indexPath.getSection()) {
            if (getSectionTitle(section) != null)
                ++position;
            position += getRowCount(section);

            if (getSectionFooterView(section) != null)
                ++position;
            ++section;
        }

        if (getSectionTitle(indexPath.getSection()) != null)
            ++position;

        return position + indexPath.getRow();
    }

    public TableHeaderCell.HeaderClickListener getHeaderStyle() {
        return null;
    }

    /**
     * ListView sizes its view recycling by this count, so every value from getRowViewType must be
     * below it.
     */
    @Override
    public int getViewTypeCount() {
        return SPECIAL_ROW_TYPES + extraViewTypes;
    }

    public String getRowSubtitle(IndexPath indexPath) {
        return null;
    }

    /**
     * Uses the same order of checks as getView so a recycled view always matches the kind of row
     * it is given to.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0 && getHeaderTitle() != null)
            return ROWTYPE_TABLEHEADER;

        IndexPath ip = getIndexPath(position);

        if (ip.isSingleLevel())
            return ROWTYPE_SECTIONHEADER;

        if (ip.getRow() < getRowCount(ip.getSection()))
            return getRowViewType(ip);

        return ROWTYPE_FOOTER;
    }

    public int getRowViewType(IndexPath indexPath) {
        return ROWTYPE_NONE;
    }

    protected int getBaseRowCount(int section) {
        return 0;
    }

    protected String getPrefKeyUniqueIdentifier() {
        Log.e("ERROR", "prefKeyUniqueIdentifier () needs to be overridden when default prefKeyForSectionCollapse is used");
        return "TV";
    }

    /**
     * Key built from the title, e.g. section 2 without a title and identifier TV gives
     * kTVSection2Collapsed; sections with equal titles share one stored state.
     */
    protected String getSectionPrefKey(int section) {
        String title = getSectionTitle(section);
        if (title == null)
            title = "Section" + section;
        return "k" + getPrefKeyUniqueIdentifier() + title + "Collapsed";
    }

    /**
     * A companion Initialized flag records that a default has been stored, so
     * isSectionDefaultCollapsed is read only on first access and the saved value wins afterwards.
     */
    private String ensureSectionPref(int section) {
        String pref = getSectionPrefKey(section);
        String inited = pref + "Initialized";
        if (!PoorMansPalmOS.PrefGetAppBooleanPreference(inited)) {
            PoorMansPalmOS.PrefSetAppBooleanPreference(inited, true);
            PoorMansPalmOS.PrefSetAppBooleanPreference(pref, isSectionDefaultCollapsed(section));
        }
        return pref;
    }

    /**
     * A section that is not collapsible is never reported collapsed, whatever its stored
     * preference says.
     */
    public boolean isSectionCollapsed(int section) {
        if (isSectionCollapsible(section)) {
            String prefKey = ensureSectionPref(section);
            if (prefKey != null)
                return PoorMansPalmOS.PrefGetAppBooleanPreference(prefKey);
        }

        return false;
    }

    public abstract View getRowView(IndexPath indexPath, View convertView);

    private void setSectionCollapsedPref(boolean collapsed, int section) {
        String prefKey = ensureSectionPref(section);
        if (prefKey != null)
            PoorMansPalmOS.PrefSetAppBooleanPreference(prefKey, collapsed);
    }

    /**
     * Helper for subclasses: a collapsed section shows no rows, otherwise getBaseRowCount of them.
     */
    protected int getVisibleRowCount(int section) {
        return isSectionCollapsible(section) && isSectionCollapsed(section) ? 0 : getBaseRowCount(section);
    }

    public abstract int getRowCount(int section);

    /**
     * Flips the stored state and refreshes so the section offsets and row counts are recomputed.
     */
    private void toggleSectionPref(int section, boolean animate) {
        setSectionCollapsedPref(!isSectionCollapsed(section), section);
        refresh();
    }

    public void toggleSection(int section) {
        toggleSectionPref(section, true);
    }

    public Object getRowItem(IndexPath indexPath) {
        return null;
    }

    public View getSectionFooterView(int section) {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Table header row
        if (position == 0 && getHeaderTitle() != null) {
            TableHeaderCell headerCell;

            if (convertView instanceof TableHeaderCell) {
                headerCell = (TableHeaderCell) convertView;
                headerCell.setup(getHeaderTitle(), getHeaderStyle());
            } else {
                headerCell = TableHeaderCell.create(activity, getHeaderTitle());
                headerCell.setup(getHeaderTitle(), getHeaderStyle());
            }

            return headerCell;
        }

        IndexPath indexPath = getIndexPath(position);
        // The header cell offers Expand when the section is collapsed, Collapse when open, and no
        // control when it cannot collapse.
        if (indexPath.isSingleLevel()) {
            SectionHeaderCell.ExpandMode expandMode = SectionHeaderCell.ExpandMode.None;
            SectionHeaderCell cell;

            if (isSectionCollapsible(indexPath.getSection())) {
                if (isSectionCollapsed(indexPath.getSection()))
                    expandMode = SectionHeaderCell.ExpandMode.Expand;
                else
                    expandMode = SectionHeaderCell.ExpandMode.Collapse;
            }

            if (convertView instanceof SectionHeaderCell) {
                cell = (SectionHeaderCell) convertView;
                cell.configure(this, indexPath.getSection(), expandMode);
            } else {
                cell = SectionHeaderCell.create(activity, this, indexPath.getSection(), expandMode);
            }

            return cell;
        }

        int rows = getRowCount(indexPath.getSection());
        if (indexPath.getRow() < rows) {
            View rv = getRowView(indexPath, convertView);
            // A new view returned when a recycled one was offered is allowed, but logged since it
            // defeats reuse.
            if (convertView != null && rv != convertView)
                Log.w("IMPLMISSING", "Consider adding cell type hints for ListView cell reuse!");
            return rv;
        }

        // Remaining positions are footers, which exist only where getSectionFooterView returned a
        // view when offsets were built.
        return getSectionFooterView(indexPath.getSection());
    }
}
