/*
 * Shows the add-on catalogue as a sectioned, filterable list and works in two modes chosen by the
 * "inSelectionMode" intent extra. In browse mode a tap opens the details screen. In selection mode
 * a tap downloads and imports a track set and returns its index to the caller as "selectedIndex".
 * The search box and the scope spinner both feed refreshFilter, which pushes the filter into the
 * shared AddOnsManager and then redraws the list through the adapter. onStart may schedule a
 * weekly automatic reload that any row tap cancels, and it registers for list-change notifications
 * until onStop.
 */
package com.obrivik.laptimer.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.TopLevelListActivity;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.Pozyx;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.views.TableButtonGroup;
import com.obrivik.laptimer.views.cells.AddOnCell;
import com.obrivik.tripmaster.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import unnamed.ActivityView;
import unnamed.AddOnItem;
import unnamed.AddOnsManager;
import unnamed.DrawingUtils;
import unnamed.IndexPath;
import unnamed.KartTagHelper;
import unnamed.ReachabilityNotifier;
import unnamed.TableView;
import unnamed.TrackSetImporter;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

public class AddOnListActivity extends TopLevelListActivity implements GPSNotificationCenter.GPSNotificationListener {

	/**
	 * Adapter that reads every section and row straight from AddOnsManager's visible groups on
	 * each call, so the list always reflects the most recently applied filter.
	 */
	private class AddOnTableView extends TableView {
		private TableButtonGroup sectionFooterView;
		public AddOnTableView(androidx.appcompat.app.AppCompatActivity context, ListView listView) {
			super(context, listView);
			sectionFooterView = null;
		}

		@Override
		public int getSectionCount() {
			if (AddOnsManager.getInstance(AddOnListActivity.this).getVisibleGroups() != null) {
				return AddOnsManager.getInstance(AddOnListActivity.this).getVisibleGroups().size();
			}
			return 0;
		}

		@Override
		public int getBaseRowCount(int sectionIndex) {
			if (sectionIndex < AddOnsManager.getInstance(AddOnListActivity.this).getVisibleGroups().size()) {
				Vector group = AddOnsManager.getInstance(AddOnListActivity.this).getVisibleGroups().get(sectionIndex);
				return group.size();
			}
			return 0;
		}

		@Override
		public int getRowCount(int sectionIndex) {
			return getVisibleRowCount(sectionIndex);
		}

        /**
         * A section counts as the header section when its first item's shortName is "Features".
         * That section gets the footer and cannot be collapsed.
         */
        private boolean isHeaderSection(int sectionIndex) {
			boolean isHeader = false;
			Vector<AddOnItem> group = (Vector<AddOnItem>) AddOnsManager.getInstance(AddOnListActivity.this).getVisibleGroups().get(sectionIndex);
			if (group.size() > 0) {
				AddOnItem item = group.get(0);
				if (item.shortName.equals("Features")) {
					isHeader = true;
				}
			}
			return isHeader;
		}

		@Override
		public String getSectionTitle(int sectionIndex) {
			String sectionTitle = null;
			Vector<Vector> groups = AddOnsManager.getInstance(AddOnListActivity.this).getVisibleGroups();
			// Titles appear only when there is more than one group. The localized shortName of the
			// first item gets the visible row count added, for example "Features (3)". An empty
			// group throws from Vector.get and leaves the title null.
			if (groups.size() > 1) {
				try {
					Vector<AddOnItem> group = groups.get(sectionIndex);
					AddOnItem item = group.get(0);
					sectionTitle = item.shortName;
					sectionTitle = StringUtils.LOCSTR(sectionTitle);
					sectionTitle += " (" + getRowCount(sectionIndex) + ")";
				} catch (ArrayIndexOutOfBoundsException ex) {
				}
			}
			return sectionTitle;
		}

		@Override
		public View getRowView(IndexPath indexPath, View convertView) {
			AddOnItem item = (AddOnItem) AddOnsManager.getInstance(AddOnListActivity.this).getVisibleGroups().get(indexPath.getSection()).get(indexPath.getRow());
			String description;
			// The author takes precedence over the store code, and "Unknown Source" is used when
			// neither is set.
			if (item.author != null) {
				description = String.format(StringUtils.getFormattedResource(R.string.ls_by___), item.author);
			} else if (item.storeCode != null) {
				description = String.format(StringUtils.getFormattedResource(R.string.ls_by___), item.storeCode);
			} else {
				description = "Unknown Source";
			}
			Drawable drawable = item.getIcon(AddOnListActivity.this.getApplicationContext());
			if (item.type == AddOnItem.AddOnType.AddOnTypeTrackSet && drawable != null) {
				int designColor = AddOnListActivity.this.getResources().getColor(R.color.CellValue);
				// Track-set icons are tinted with the CellValue colour. This is skipped when that
				// colour is black, so the icon keeps its own colours.
				if (designColor != Color.BLACK) {
					DrawingUtils.applyTint(drawable, designColor);
				}
			}
			AddOnItem.AddOnAvailability effectiveAvailability = item.getAvailability();
			// Outside selection mode, a free add-on that has not been loaded is shown as an
			// app-store item.
			if ((!selectionMode) && (effectiveAvailability == AddOnItem.AddOnAvailability.AddOnAvailabilityFreeNotLoaded)) {
				effectiveAvailability = AddOnItem.AddOnAvailability.AddOnAvailabilityAppStore;
			}
			AddOnCell cell;
			// Recycled row views are reused only when they are already AddOnCells. Otherwise a new
			// cell is created.
			if (convertView == null || !(convertView instanceof AddOnCell)) {
				cell = AddOnCell.create(AddOnListActivity.this, drawable, item.name, item.variant, item.getDrivingDirection(), description, item.sortOrder, item.type, effectiveAvailability);
			} else {
				cell = (AddOnCell) convertView;
				cell.bind(drawable, item.name, item.variant, item.getDrivingDirection(), description, item.sortOrder, item.type, effectiveAvailability);
			}
			return cell;
		}

		@Override
		public View getSectionFooterView(int sectionIndex) {
			// Only the header section gets a footer. It is inflated once and the same view is
			// returned on every later call.
			View view = null;
			if (isHeaderSection(sectionIndex)) {
				if (sectionFooterView == null) {
					sectionFooterView = (TableButtonGroup) LayoutInflater.from(AddOnListActivity.this).inflate(R.layout.sectionfooter_addonlistrestore, null);
				}
				view = sectionFooterView;
			}
			return view;
		}

		@Override
		public void onRowSelected(IndexPath indexPath) {
			// Nothing happens on a row tap unless checkNotLapping returns true (no lap running).
			if (true == AddOnListActivity.checkNotLapping()) {
				AddOnItem item = (AddOnItem) AddOnsManager.getInstance(AddOnListActivity.this).getVisibleGroups().get(indexPath.getSection()).get(indexPath.getRow());
				// cancel the pending automatic reload
				reloadPending = false;
				if (selectionMode) {
					java.net.URL url = item.url;
					if (url != null) {
						if (item.type == AddOnItem.AddOnType.AddOnTypeTrackSet) {
							// Only track sets with a URL can be picked. The importer reports the
							// new track-set index, and 255 means nothing was imported.
							TrackSetImporter.downloadAndImportTrack(item, url, forceFullLoad, AddOnListActivity.this, new TrackSetImporter.ImportCompletionListener() {
								@Override
								public void onImportCompleted(boolean result, int trackSetIndex, Context context) {
									selectedIndex = trackSetIndex;
									if (result && selectedIndex != 255) {
										// Pozyx tracks need a tag ID first. The dialog is opened
										// with request code 1, and onActivityResult stores the tag
										// and finishes with the selection.
										if (Defines.isScriptingEnabled() && Pozyx.PozyxIsPozyxTrack(selectedIndex)) {
											KartTagHelper.showTagIdDialog(AddOnListActivity.this, 1);
										} else {
											finishWithSelection();
										}
									}
								}
							});
						}
					}
				} else {
					Intent intent = new Intent(AddOnListActivity.this, AddOnDetailsActivity.class);
					// Passes the add-on's id from AddOnsManager under the extra name "indexPath",
					// so the details screen must look it up with that key.
					intent.putExtra("indexPath", AddOnsManager.getInstance(AddOnListActivity.this).getAddOnId(item));
					startActivity(intent);
				}
			}
		}

		@Override
		public String getSectionPrefKey(int sectionIndex) {
			AddOnItem item = (AddOnItem) AddOnsManager.getInstance(AddOnListActivity.this).getVisibleGroups().get(sectionIndex).get(0);
			// Builds the preference key from the first item's shortName, for example
			// "kAOLFeaturesCollapsed", so each group keeps its own collapse state.
			return "kAOL" + item.shortName + "Collapsed";
		}

		@Override
		public boolean isSectionCollapsible(int sectionIndex) {
			boolean isCollapsible;
			boolean isHeader = isHeaderSection(sectionIndex);
			// Sections stay expanded while a search or scope filter is active, so filtered matches
			// are never hidden by a collapsed section.
			isCollapsible = !hasActiveFilter() && !isHeader;
			return isCollapsible;
		}
	}

	private String searchText;
	/**
	 * Holds the scope spinner position. 0 means no scope, 1 means nearby (current GPS position),
	 * and higher values are passed on as scope filters.
	 */
	protected int filterSelectedScope;
	private Spinner scopeSpinner;
	protected AddOnsManager.AddOnFilter filterState = null;
	protected boolean forceFullLoad = false;
	private boolean selectionMode;
	public boolean reloadPending;
	/**
	 * 255 is the "nothing selected" value that is returned to the caller when no track is picked.
	 */
	private int selectedIndex = 255;

	private ListView findListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	/**
	 * Returns the adapter installed in onCreate. It is null when the list view is not found.
	 */
	private TableView getAddOnAdapter() {
		ListView listView = findListView();
		if (listView != null) {
			return (TableView) listView.getAdapter();
		}
		return null;
	}

	private void refreshAdapter() {
		TableView adapter = getAddOnAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.reload_button) {
			// Passes a non-null view so that reload treats this as a manual request and may show
			// dialogs.
			View view = findViewById(android.R.id.content);
			reload(view);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected GPSCoordinateType getFilterPosition() {
		GPSCoordinateType position = null;
		// A position is supplied only for the nearby scope (1) and only while the realtime GPS fix
		// is valid. Otherwise the filter gets null.
		if (filterSelectedScope == 1) {
			GPSFixType fix = Globals.getFixes().getRealtimeGPSFix();
			if (fix != null && fix.hasFix()) {
				position = fix.pos;
			}
		}
		return position;
	}

	private boolean hasActiveFilter() {
		boolean isActive = false;
		// The nearby scope (1) does not count as an active filter, so sections can still collapse
		// while it is selected.
		if ((searchText != null && searchText.length() != 0) || filterSelectedScope > 1) {
				isActive = true;
		}
		return isActive;
	}

	private void refreshFilter() {
		if (Tracing.isClassEnabled(36)) {
			Tracing.TRACE(36, 0, "call to AddOnListActivity::refreshFilter ()");
		}
		int adjustedScope = filterSelectedScope;
		if (Tracing.isClassEnabled(36)) {
			Tracing.TRACE(36, 4, "filterSelectedScope is " + adjustedScope);
		}
		// The spinner has an extra "nearby" entry at index 1 that the manager's scope numbering
		// lacks. Positions 0 and 1 both map to scope 0, and position 2 maps to 1. For position 1
		// the nearby case is carried by the GPS position instead.
		if (adjustedScope >= 1) {
			// reduce by one because of added nearby filter
			adjustedScope--;
			if (Tracing.isClassEnabled(36)) {
				Tracing.TRACE(36, 4, "adjusted filterSelectedScope is " + adjustedScope);
			}
		}
		// Selection mode limits the list to track sets. Browse mode passes AddOnTypeUndefined,
		// which does not narrow the type.
		AddOnsManager.getInstance(this).setFilter(searchText, adjustedScope, getFilterPosition(),
                                                    selectionMode ? AddOnItem.AddOnType.AddOnTypeTrackSet : AddOnItem.AddOnType.AddOnTypeUndefined, filterState);
		ImageView imageView = (ImageView)findViewById(R.id.search_cancel);
		// The search cancel icon is shown only while hasActiveFilter is true.
		if (hasActiveFilter()) {
			imageView.setVisibility(View.VISIBLE);
		} else {
			imageView.setVisibility(View.GONE);
		}
		refreshAdapter();
		if (Tracing.isClassEnabled(36)) {
			Tracing.TRACE(36, 1, "AddOnListActivity::refreshFilter () returns");
		}
    }

	public void resetFilter(View view) {
		searchText = "";
		// Selection mode starts with the nearby scope, so the tracks around the current position
		// are listed first.
		if (selectionMode) {
			filterSelectedScope = 1;
		} else {
			filterSelectedScope = 0;
		}
		EditText editText = (EditText)findViewById(R.id.search_box);
		// Setting the text also fires the TextWatcher, which runs refreshFilter before the call
		// below does.
		editText.setText(searchText);
		// The spinner may not exist yet when this runs from onCreate. In that case it picks up
		// filterSelectedScope when it is built in onCreateOptionsMenu.
		if (scopeSpinner != null) {
			scopeSpinner.setSelection(filterSelectedScope);
		}
		refreshFilter();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// The spinner is built only once, on the first menu creation, and is added directly to the
		// toolbar.
		if (scopeSpinner == null) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
                scopeSpinner = new Spinner(this, Spinner.MODE_DROPDOWN);
				toolbar.addView(scopeSpinner);
				ViewGroup.LayoutParams params = scopeSpinner.getLayoutParams();
				// set the height and width
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				scopeSpinner.setLayoutParams(params);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                        R.array.menu_addonsspinner_list, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				scopeSpinner.setAdapter(adapter);
				scopeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView parent, View view, int position, long id) {
						// This guard skips the callback that fires after setSelection with an
						// unchanged position, which would otherwise filter again for nothing.
						if (filterSelectedScope != position) {
							filterSelectedScope = position;
							refreshFilter();
						}
					}

					public void onNothingSelected(AdapterView parent) {
					}
				});
				scopeSpinner.setSelection(filterSelectedScope);
			}
		}
		return result;
	}

	private void finishWithSelection() {
		Intent intent = new Intent();
		intent.putExtra("selectedIndex", selectedIndex);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addonlist);
		// If no track is chosen, the caller receives RESULT_CANCELED with selectedIndex 255.
		Intent cancelIntent = new Intent();
		cancelIntent.putExtra("selectedIndex", selectedIndex);
		setResult(RESULT_CANCELED, cancelIntent);
		Bundle arguments = getIntent().getExtras();
		selectionMode = false;
		if (arguments != null) {
			selectionMode = arguments.getBoolean("inSelectionMode", false);
		}
		if (selectionMode) {
			// Selection mode uses its own menu and no highlighted tab id, while browse mode uses
			// the tracks tab.
			configure(false, R.menu.activity_addonlistselection, 0);
		} else {
			configure(true, R.menu.activity_addonlist, R.id.tracks_view);
		}
		EditText editText = (EditText)findViewById(R.id.search_box);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable e) {
				// Every keystroke applies the filter again straight away, with no delay.
				searchText = e.toString();
				refreshFilter();
			}
		});

		// The adapter must be installed before resetFilter, because refreshFilter redraws through
		// it.
		TableView adapter = new AddOnTableView(this, findListView());
		findListView().setAdapter(adapter);
		resetFilter(null);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Automatic reload is only armed in browse mode. A row tap clears this flag before the
		// timer fires.
		reloadPending = !selectionMode;
		long lastReload = PoorMansPalmOS.PrefGetAppLongPreference("kLastTimeAutoReloaded");
		// reload automatically at most once a week
		if (lastReload == 0 || (lastReload + 604800L) < PoorMansPalmOS.TimGetSeconds()) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (reloadPending) {
						reload(null);
					}
				}
			}, 5000);
		}
        // Registered in onStart and removed in onStop with the same value, so refreshes only reach
        // the list while it is visible.
        GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(4503599627370496L, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshAdapter();
	}

    @Override
    public void onEvent(long notification, Object parameter) {
        // Tests the same bit that was registered in onStart, written in hex, and redraws the list
        // when it is set.
        if ((notification & 0x10000000000000L) != 0) {
            refreshAdapter();
        }
    }

    @Override
	public void onStop() {
		super.onStop();
        GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(4503599627370496L, this);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 comes from the Pozyx tag dialog. A missing "value" extra stores tag 0.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			KartTagHelper.setTagId(data.getLongExtra("value", 0L));
			finishWithSelection();
		}
	}

	/**
	 * A null view marks an automatic reload: it always does a plain server sync and stays silent
	 * when offline. A non-null view marks a manual reload, which may ask for a full load or report
	 * that there is no network.
	 */
	public void reload(View view) {
		if (ReachabilityNotifier.isNetworkConnected(this)) {
            // The timestamp is stored before the reload starts, so a failed reload still postpones
            // the next automatic one by a week.
            PoorMansPalmOS.PrefSetAppLongPreference("kLastTimeAutoReloaded", PoorMansPalmOS.TimGetSeconds());
			AddOnsManager.ParseMode parseMode = AddOnsManager.ParseMode.AddOnsParseSyncServer;
			if (view == null) {
				AddOnsManager.getInstance(AddOnListActivity.this).reloadUsingParseMode(parseMode, AddOnListActivity.this);
			} else {
				if (Defines.DEBUG_LEVEL() == 1) {
					parseMode = AddOnsManager.ParseMode.AddOnsParseSyncServer;
					AddOnsManager.getInstance(AddOnListActivity.this).reloadUsingParseMode(parseMode, AddOnListActivity.this);
				} else {
					Dialog.show(8910, new Dialog.DialogResultListener() {
						public void onSelection(int index) {
							AddOnsManager.ParseMode parseMode = AddOnsManager.ParseMode.AddOnsParseSyncServerForceFullLoad;
							// Index 0 of the dialog chooses a normal sync, and any other button
							// forces a full load.
							if (index == 0) {
								parseMode = AddOnsManager.ParseMode.AddOnsParseSyncServer;
							}
							AddOnsManager.getInstance(AddOnListActivity.this).reloadUsingParseMode(parseMode, AddOnListActivity.this);
						}
					});
				}
			}
		} else {
			if (view != null) {
				Dialog.show(8500);
			}
		}
	}

	private void restorePurchases() {
		// This listener only traces updates. Restored purchases are handled through the query in
		// onBillingSetupFinished.
		PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
				if (Tracing.isClassEnabled(36)) {
					Tracing.TRACE(36, 4, "AddOnListActivity::onPurchasesUpdated (billingResult: " + AddOnDetailsActivity.describeBillingResult(billingResult) + ", purchases: " + (purchases != null ? purchases.toString() : "null") + ")");
				}
			}
		};

		BillingClient billingClient = BillingClient.newBuilder(this).setListener(purchasesListener).enablePendingPurchases().build();

		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (Tracing.isClassEnabled(36)) {
					Tracing.TRACE(36, 0, "call to AddOnListActivity::onBillingSetupFinished (billingResult: " + AddOnDetailsActivity.describeBillingResult(billingResult) + ")");
				}
				// A response code of 0 is the billing library's OK. Only then are the owned in-app
				// purchases queried.
				if (billingResult.getResponseCode() == 0) {
					ActivityView.hide();
					Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
					if (result.getResponseCode() == 0 && result.getPurchasesList() != null && result.getPurchasesList().size() > 0) {
						for (Object purchase : result.getPurchasesList()) {
							// Each SKU is parsed as a decimal product number, registered with
							// AddOnsManager, and its dialog is shown. An owner of several products
							// sees one dialog per SKU.
							for (String s : (ArrayList<String>) ((Purchase) purchase).getSkus()) {
								int sku = Integer.valueOf(s);
								if (Tracing.isClassEnabled(36)) {
									Tracing.TRACE(36, 4, "restoring purchase " + sku + "...");
								}
								AddOnsManager.addProductId(sku);
								AddOnsManager.showDialogWithCallback(sku, null, AddOnListActivity.this);
							}
						}
					}
				} else {
					if (Tracing.isClassEnabled(36)) {
						Tracing.TRACE(36, 4, "AddOnListActivity::onBillingServiceDisconnected ()");
					}
					ActivityView.hide();
					Dialog.show(7400);
				}
				if (Tracing.isClassEnabled(36)) {
					Tracing.TRACE(36, 1, "AddOnListActivity::onBillingSetupFinished () returns");
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				if (Tracing.isClassEnabled(36)) {
					Tracing.TRACE(36, 4, "AddOnListActivity::onBillingServiceDisconnected ()");
				}
				ActivityView.hide();
				Dialog.show(7400);
			}
		});
	}

	private void checkAppStorePayments(boolean automatic) {
		// The availability check runs on every call. The progress indicator and the store query
		// run only for a non-automatic check.
		AddOnsManager.isProductAvailable(Defines.pitThreshold);
		if (automatic == false) {
			ActivityView.showDeferred("Validating earlier App Store Payment...", true);
			restorePurchases();
		}
	}

	public void restore(View view) {
		// check for debug restore
		if (Defines.DEBUG_LEVEL() == 3) {
			Dialog.show(9962, new Dialog.DialogResultListener() {
				public void onSelection(int index) {
					if (index == 1) {
						checkAppStorePayments(true);
					} else {
						checkAppStorePayments(false);
					}
				}
			});
		} else {
			checkAppStorePayments(false);
		}
	}
}
