/*
 * Base list screen for choosing one or several rows from a Vector of strings, optionally with
 * icons, adding and editing. Subclasses call setItems, and optionally set icons or call
 * setAddable, before onCreate. onCreate reads the "selectedIndex", "selectedIndexes" and
 * "inSelectionMode" extras, picks a layout and installs a single-section TableView adapter over
 * items. Tapping a row finishes with that index, toggles it in the selection set, or opens the
 * edit dialog, and results go back through setResult with mapIndex applied. The static dialog
 * classes find the running SelectionActivity through the application's currentActivity and change
 * its items and selection directly.
 */
package com.obrivik.laptimer.activities.selection;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.TopLevelListActivity;
import com.obrivik.laptimer.activities.LapTimerApplication;
import com.obrivik.laptimer.views.cells.InvisibleCell;
import com.obrivik.laptimer.views.cells.SubtitleCell;
import com.obrivik.tripmaster.R;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import unnamed.IndexPath;
import unnamed.TableView;
import unnamed.InputDialogFragment;

public class SelectionActivity extends TopLevelListActivity {

	public interface BooleanResultListener
	{
		public void onResult(boolean result);
	}

	/**
	 * Row i shows items[i] as its title, and getRowCount returns the size of this list.
	 */
	protected Vector items;
	/**
	 * Drawable resource ids as Integers, parallel to items; they are used only when getItemIcon
	 * returns null.
	 */
	protected Vector icons;
	/**
	 * setItems resets this to false, so setAddable must be called after setItems to take effect.
	 */
	private boolean addable;
	
	/**
	 * When true, row 0 gets no row actions and stays selectable even while action mode is active.
	 */
	private boolean firstItemFixed;
	private String title;
	private String description;
    /**
     * Passed to setMaxTextLength of both the add and edit dialogs.
     */
    protected int inputType;

    /**
     * Set only when a "selectedIndexes" extra is present.
     */
    protected boolean multiSelect;
    protected SelectedIndexes selectedIndexes;
    /**
     * 0xFFFF marks no selection, and onResume then skips scrolling.
     */
    protected int selectedIndex;
	/**
	 * onCreate overwrites this initial true: it becomes false without extras and otherwise takes
	 * "inSelectionMode", which defaults to true.
	 */
	protected boolean selectable = true;
    /**
     * Rows whose index is in this set are drawn as InvisibleCell and bypass normal binding.
     */
    protected Set disabledIndexes;

    private TableView adapter;

    /**
     * Used in the add and edit dialog titles and as the add menu title; setItems fills in "Item"
     * when it is null.
     */
    protected String itemName;
	/**
	 * A null list becomes an empty Vector, so the adapter always has a list to count.
	 */
	protected void setItems(Vector items, String title, String description)
	{
		this.title = title;
		if (itemName == null){
			this.itemName = "Item";
		}
		if(items == null) {
			this.items = new Vector();
		} else {
			this.items = items;
		}
		this.description = description;
		addable = false;
	}

	/**
	 * The argument sets firstItemFixed, protecting row 0 from the edit and delete actions.
	 */
	public void setAddable(boolean firstItemFixed)
	{
		addable = true;
		this.firstItemFixed = firstItemFixed;
	}

    @Override
    public int getBannerResId()
	{
		// Plain selection lists return no banner (0); addable or non-selectable lists keep
		// the base banner.
		if(addable || !selectable) {
			return super.getBannerResId();
		} else {
			return 0;
		}
	}

	private ListView getListView()
	{
		return (ListView) this.findViewById(android.R.id.list);
	}

    /**
     * Returns null before a list view exists, for example before setContentView.
     */
    private TableView getAdapterView()
    {
    	ListView listView = getListView();
    	if(listView != null) {
    		return (TableView) listView.getAdapter();
    	} else {
    		return null;
    	}
    }

    protected void refreshAdapter()
    {
    	TableView adapterView = getAdapterView();
    	if(adapterView != null) {
	        adapterView.notifyDataSetChanged();
    	}
    }


	@Override
    public void onStart()
    {
        super.onStart();
        // The stored title is resolved through LOCSTR and applied to the window, the action bar
        // and an optional selectionTitle view.
        String title = StringUtils.LOCSTR(this.title);
		this.setTitle(title);
        ActionBar ab = this.getSupportActionBar();
        if(ab != null)
            ab.setTitle(title);
        TextView textTitle = (TextView)findViewById(R.id.selectionTitle);
        if(textTitle != null) {
	        textTitle.setText(title);
        }

        // Refreshing on every start shows changes made to items while the screen was stopped.
        refreshAdapter();
    }
	
    @Override
    public void onResume()
    {
        super.onResume();
        if (selectedIndex != 0xFFFF) {
	        // Posting defers the scroll until the list has been laid out; the adapter created in
	        // onCreate turns the row into a list position.
	        getListView().post(new Runnable() {
	    	    @Override
	            public void run() {
					ListView listView = getListView();
					listView.smoothScrollToPosition(adapter.getPositionForIndexPath(IndexPath.ofRowAndSection(selectedIndex, 0)));
				}
	        });
        }
	}

    /**
     * Hook that turns a row into the value returned to the caller; returnResult applies it in both
     * single and multi mode.
     */
    protected int mapIndex(int index)
	{
		return index;
	}

    /**
     * Called last in getRowView, so overrides can change a fully configured cell.
     */
    protected void onBindCell(int index, SubtitleCell cell)
	{
	}
    
    public interface TextResultListener
    {
    	public void onResult(String text);
    }
    
    /**
     * By default the edit is rejected with null, so EditTextDialog leaves the item unchanged
     * unless a subclass overrides this.
     */
    protected void promptForText(String text, int index, TextResultListener listener)
	{
    	if(listener != null)
		{
    		listener.onResult(null);
		}
	}

	/**
	 * By default removal is refused, so onRowDeleted changes nothing unless a subclass answers
	 * true.
	 */
	protected void confirmRemove(int index, BooleanResultListener listener)
	{
		if(listener != null)
		{
			listener.onResult(false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();
		// Without extras the screen is single-select at row 0 and not selectable.
		selectedIndex = 0;
		multiSelect = false;
		selectable = false;
		if (b != null) {
			selectedIndex = b.getInt("selectedIndex", 0);
			selectedIndexes = b.getParcelable("selectedIndexes");
			selectable = b.getBoolean("inSelectionMode", true);
			// The presence of a selection set is what switches the screen to multi-select.
			if (selectedIndexes != null) {
				multiSelect = true;
			}
		}

		// Plain selection lists use the dialog layout; addable or browse-only lists use the full
		// layout with a toolbar.
		if(!addable && selectable)
		{
	        setContentView(R.layout.activity_selectiondialog);
		}
		else
		{
	        setContentView(R.layout.activity_selection);

		// Use the toolbar from the layout if there is one.
		Toolbar toolbar = (Toolbar) this
				.findViewById(R.id.toolbar);
		if (toolbar != null) {
			this.setSupportActionBar(toolbar);
		}
		if(!multiSelect)
			this.getSupportActionBar();
		}


		// One section whose rows map one-to-one onto items.
		adapter = new TableView(this, getListView()) {
			@Override
			public int getSectionCount() {
				return 1;
			}

			@Override
			public int getRowCount(int section) {
				return items.size();
			}

			@Override
			public String getSectionTitle(int section) {
				return null;
			}

			@Override
			public String getRowSubtitle(IndexPath indexPath) {
				return (String) items.get(indexPath.getRow());
			}

			@Override
			public View getRowView(final IndexPath indexPath, View convertView) {
				// A convertView that is already an InvisibleCell is reused for disabled rows.
				if(disabledIndexes != null && disabledIndexes.contains(indexPath.getRow())) {
					if(convertView != null && convertView instanceof InvisibleCell)
						return (InvisibleCell)convertView;
					return InvisibleCell.create(SelectionActivity.this);
				}

                final int index = indexPath.getRow();

				String item = getItemSubtitle(index);

				Drawable icon;
				int actions = getRowActions(indexPath) & 2;
				int detailsDisclosure = 0;

				boolean toggled = false;
				if(selectable)
				{
					boolean checked;
					if(multiSelect) {
						checked = selectedIndexes.contains(indexPath.getRow());
					} else {
						// In single mode the row is checked when it equals selectedIndex, so
						// 0xFFFF leaves every row unchecked.
						checked = indexPath.getRow() == selectedIndex;
					}
					// Checked rows are both toggled and shown with the accept mark as their
					// details disclosure.
					if (checked) {
						toggled = true;
						detailsDisclosure = R.drawable.navigation_accept;
					}
				}
				else
					toggled = isItemSelectable(index);

				icon = getItemIcon(index);
				// Icon priority is getItemIcon first, then the resource id from icons at the same
				// index.
				if(icons != null && icon == null) {
					icon = SelectionActivity.this.getResources().getDrawable(((Integer)icons.get(index)).intValue());
				}

				SubtitleCell cell;
				// Only SubtitleCell views are reused, because a row may previously have been an
				// InvisibleCell.
				if(convertView == null || !(convertView instanceof SubtitleCell)) {
					cell = SubtitleCell.create(SelectionActivity.this, icon, (String)items.get(index), item, toggled);
				} else {
					cell = (SubtitleCell)convertView;
					cell.configure(icon, (String)items.get(index), item, toggled);
				}
				// Setting 0 on unchecked rows clears an accept mark left on a reused cell.
				cell.setDetailsDisclosure(detailsDisclosure);

				onBindCell(index, cell);
				return cell;
			}

			@Override
			public int getRowActions(IndexPath indexPath) {
				int flags = 0;
				if(addable && (indexPath.getRow() > 0 || !firstItemFixed)) {
					flags |= 2;
					flags |= 1;
				}
				return flags;
			}

			@Override
			public void onRowSelected(final IndexPath indexPath) {
				// A row is selected when action mode is off and the list is selectable, or when it
				// is the fixed row 0; all other taps open the edit dialog if checkNotLapping
				// allows it.
				if((!isActionModeActive() && selectable) ||
						(firstItemFixed && indexPath.getRow() == 0)) {
					if (selectable) {
						Integer i = indexPath.getRow();
						if (multiSelect) {
							if (selectedIndexes.contains(i)) {
								selectedIndexes.remove(i);
							} else {
								selectedIndexes.add(i);
							}
							// Multi-select stays open and updates the result after each toggle;
							// the done button finishes.
							refresh();
							returnResult();
						} else {
							selectAndFinish(indexPath.getRow());
						}
					}
				}else {
					if(checkNotLapping())
					{
						// Stored here because EditTextDialog reads the row later from the host.
						editIndex = indexPath.getRow();
						showEditDialog(indexPath);
					}
				}
			}

			@Override
			public void onRowDeleted(final IndexPath indexPath) {
				if(checkNotLapping())
				{
					confirmRemove(indexPath.getRow(), new BooleanResultListener() {
						@Override
						public void onResult(boolean result) {
							if (result) {
								items.remove(indexPath.getRow());
								if (multiSelect) {
									SelectedIndexes newSelectedIndexes = new SelectedIndexes();
									Iterator iter = selectedIndexes.iterator();
									while (iter.hasNext()) {
										Integer i = (Integer) iter.next();
										if (i > indexPath.getRow()) {
											newSelectedIndexes.add(i - 1);
										} else if (i < indexPath.getRow()) {
											newSelectedIndexes.add(i);
										}
									}
									selectedIndexes = newSelectedIndexes;
									refresh();
								} else {
									// In single mode the selection moves to row 0 whichever row
									// was deleted, and the list scrolls there.
									selectedIndex = 0;
									refresh();
									getListView().post(new Runnable() {
										@Override
										public void run() {
											ListView listView = getListView();
											listView.smoothScrollToPosition(adapter.getPositionForIndexPath(IndexPath.ofRowAndSection(selectedIndex, 0)));
										}
									});
								}
								// The result is sent again so the caller sees the indexes after
								// the shift.
								returnResult();
							}
						}
					});
				}
			}

			@Override
			public String getHeaderTitle() {
				// The description passed to setItems is shown as the list header.
				return description;
			}
		};

		getListView().setAdapter(adapter);
	}

	protected void selectAndFinish(int index) {
		selectedIndex = index;
		returnResult();
		finish();
	}
	
	/**
	 * Builds a new set for multi mode so selectedIndexes keeps row numbers while the result
	 * carries mapped values; the last setResult before finish is the one delivered.
	 */
	protected void returnResult() {
		// Prepare data intent 
		Intent data = new Intent();
		if(multiSelect) {
			SelectedIndexes newSelectedIndexes = new SelectedIndexes();			
			Iterator iter = selectedIndexes.iterator();
			while(iter.hasNext()) {
				Integer i = (Integer)iter.next();
				newSelectedIndexes.add(mapIndex(i));
			}
			data.putExtra("selectedIndexes", (Parcelable) newSelectedIndexes);
		} else {
			data.putExtra("selectedIndex", mapIndex(selectedIndex));
		}
		this.setResult(RESULT_OK, data);
	}
	
	protected void showAddDialog(View view) {
		AddTextDialog dialog = new AddTextDialog();
		// The localized "add new" format is filled with the localized itemName.
		dialog.configure(String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls_Add_new___), StringUtils.LOCSTR(itemName)), "", null);
		dialog.setMaxTextLength(inputType);
		dialog.show(this.getFragmentManager(), "TextEditAdd");
	}

	protected Drawable getItemIcon(int index)
	{
		return null;
	}

	/**
	 * Package-private so the static EditTextDialog can read it from the host.
	 */
	int editIndex;

	protected void showEditDialog(IndexPath path) {
		EditTextDialog dialog = new EditTextDialog();
		// The dialog is prefilled with the current text of the tapped row.
		dialog.configure(StringUtils.LOCSTR(R.string.ls_Edit_) + StringUtils.LOCSTR(itemName), (String)items.get(path.getRow()),  null);
		dialog.setMaxTextLength(inputType);
		dialog.show(this.getFragmentManager(), "TextEditChange");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = super.onCreateOptionsMenu(menu);

		if(addable || multiSelect) {
			MenuInflater inflater = this.getMenuInflater();
	        inflater.inflate(R.menu.activity_selection, menu);
	        if(!addable) {
	        	menu.findItem(R.id.addItemButton).setVisible(false);
	        }
	        if(!multiSelect) {
	        	menu.findItem(R.id.doneButton).setVisible(false);
	        }
			ret = true;
		}

        return ret;
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret = super.onPrepareOptionsMenu(menu);
        MenuItem addMenuItem = menu.findItem(R.id.addItemButton);
        if(addMenuItem != null) {
	        if(addable) {
	        	// The add item's title is reset to itemName on every prepare.
	        	addMenuItem.setTitle(StringUtils.LOCSTR(itemName));
	        	addMenuItem.setVisible(true);
	        } else {
	        	addMenuItem.setVisible(false);
	        }
        }
        return ret;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            return super.onOptionsItemSelected(item);
        case R.id.addItemButton:
            showAddDialog(item.getActionView());
            return true;
        case R.id.doneButton:
        	// No result is set here; returnResult already ran on each toggle.
        	finish();
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

	/**
	 * Returning null rejects the new text, so AddTextDialog adds nothing.
	 */
	protected String createItem(String newItem)
	{
		return null;
	}
	
	protected boolean isItemSelectable(int index)
	{
		return false;
	}
	protected String getItemSubtitle(int index)
	{
		return null;
	}
	
	/**
	 * The host is taken from the application's current activity, not from the fragment; if that
	 * activity is not a SelectionActivity, only an error is logged.
	 */
	public static class AddTextDialog extends InputDialogFragment {
    	@Override
        public void onInputConfirmed(CharSequence text) {
    		LapTimerApplication app = LapTimerApplication.getInstance2();
    		Activity activity = app.currentActivity();
    		SelectionActivity host = activity != null && activity instanceof SelectionActivity ? (SelectionActivity)activity : null;
    		if(host != null)
    		{
	    		String newItem = host.createItem(text.toString());
	    		if(newItem != null)
	    		{
		    		// The new item is appended and selected; with 4 items it becomes index 4, and
		    		// the screen stays open.
		    		host.items.add(newItem);
		    		if(host.multiSelect) {
			    		host.selectedIndexes.add(host.items.size() - 1);
		    		} else {
		    			host.selectedIndex = host.items.size() - 1;
		    		}
		    		host.returnResult();
		    		host.refreshAdapter();
			        // The final copy lets the posted Runnable reach the host.
			        final SelectionActivity localHost = host;
		    		host.getListView().post(new Runnable() {
		    	        @Override
		                public void run() {
		        			ListView listView = localHost.getListView();
		        			listView.smoothScrollToPosition(localHost.adapter.getPositionForIndexPath(IndexPath.ofRowAndSection(localHost.selectedIndex, 0)));
		        		}
		    		});
	    		}
    		}
    		else
    		{
    			Log.e("ERROR", "AddActionTextFieldDialog created without activity set!");
    		}
        }
    }

	public static class EditTextDialog extends InputDialogFragment {
    	@Override
        public void onInputConfirmed(CharSequence text) {
    		LapTimerApplication app = LapTimerApplication.getInstance2();
    		Activity activity = app.currentActivity();
    		SelectionActivity host = activity != null && activity instanceof SelectionActivity ? (SelectionActivity)activity : null;
    		if(host != null)
    		{
    			// The host's promptForText decides the final text; null leaves the row unchanged.
    			host.promptForText(text.toString(), host.editIndex, new TextResultListener(){

					@Override
					public void onResult(String text) {
						if(text != null)
						{
							// The row is replaced in place, so selection indexes stay valid.
							host.items.setElementAt(text, host.editIndex);
							host.refreshAdapter();
						}
					}
					
				});
    		}
    		else
    		{
    			Log.e("ERROR", "EditActionTextFieldDialog created without activity set!");
    		}
        }
    }
}
