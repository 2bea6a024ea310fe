/*
 * Shows one add-on's details and its online hall of fame in a sectioned list, and lets the user
 * buy, load, request or open the add-on. onCreate resolves the add-on from the launch extras,
 * connects a Play Billing client and installs an anonymous TableView adapter. Once billing is
 * ready, updateContent asks the store for the product's price and description. Taps in the details
 * section start purchases, downloads or store links. Taps in the hall-of-fame section toggle
 * filter flags and call loadHallOfFame, whose listener fills hallOfFameEntries and moves
 * hallOfFameStatus along. Data changes end in refreshAdapter, which redraws the list shortly
 * afterwards.
 */
package com.obrivik.laptimer.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.BackgroundLayerActivity;
import com.obrivik.gpslibrary.model.ClientServer;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.PositionSets;
import com.obrivik.gpslibrary.model.Pozyx;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.selection.StringArraySelectionActivity;
import com.obrivik.laptimer.views.cells.LabeledCell;
import com.obrivik.laptimer.views.cells.LabeledImageCell;
import com.obrivik.laptimer.views.cells.LabeledValueCell;
import com.obrivik.laptimer.views.cells.LapListCell;
import com.obrivik.laptimer.views.cells.WaitCell;
import com.obrivik.tripmaster.R;

import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import unnamed.DrawingUtils;
import unnamed.IndexPath;
import unnamed.TableView;
import unnamed.AddOnsManager;
import unnamed.ActivityView;
import unnamed.ThemeHelper;
import unnamed.GroupIdList;
import unnamed.AddOnItem;
import unnamed.Challenges;
import unnamed.ExportMailer;
import unnamed.KartTagHelper;
import unnamed.TrackSetImporter;
import unnamed.ButtonLabel;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

/**
 * The details section exists only when hallOfFameOnly is false; when it is true, section 0 is the
 * hall of fame and every row and tap test below branches on that.
 */
public class AddOnDetailsActivity extends BackgroundLayerActivity {
    /**
     * Looks the list up by the platform list id from the layout set in onCreate.
     */
    private ListView getListView () {
        return (ListView)findViewById(android.R.id.list);
    }
    /**
     * Reads the adapter back from the list view instead of keeping a field. Returns null when the
     * list view is missing, and the cast relies on onCreate having installed a TableView.
     */
    private TableView getDetailsAdapter () {
        TableView view = null;
        ListView listView = getListView ();
        if (listView != null) {
            view = (TableView) listView.getAdapter ();
        }
        return view;
    }

    /**
     * Defers notifyDataSetChanged by 50 ms through a Handler on the calling thread's looper, so
     * the redraw runs after the current callback has returned. Does nothing while no adapter is
     * installed.
     */
    private void refreshAdapter () {
        final TableView adapter = getDetailsAdapter ();

        if (adapter != null) {
            new Handler ().postDelayed (new Runnable () {
                @Override
                public void run () {
                    adapter.notifyDataSetChanged ();
                }
            }, 50);
        }
    }

    /**
     * Home has no handling of its own here; like every other item it goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId ()) {
            case android.R.id.home:
            {

            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy () {
        super.onDestroy ();

        // Unregisters the listener added in onCreate, so Challenges stops calling refreshAdapter
        // for a destroyed screen.
        Challenges.getInstance ().removeListener (refreshListener);

        // Ends the connection opened by startConnection in onCreate and drops the client.
        if (billingClient != null) {
            billingClient.endConnection ();
            billingClient = null;
        }
    }
    /**
     * True when Challenges lists at least one challenge for the add-on's product id; a null vector
     * counts as none. Both getRowCount and toItemIndex use it, and they must agree on whether the
     * Challenges row exists.
     */
    private boolean hasChallenges (AddOnItem addOn) {
        Vector challenges = Challenges.getInstance ().challengesForTrack (addOn.productId, this);
        return challenges != null && challenges.size () > 0;
    }

    /**
     * Progress of the hall-of-fame request. Undefined means nothing was requested (offline or not
     * a track set) or a state-3 reply reset it. Requested shows a single wait row. Received means
     * the reply is complete, with hallOfFameEntries null when it held no laps.
     */
    enum HallOfFameStatus {
        UndefinedHallOfFameStatus,
        RequestedHallOfFameStatus,
        ReceivedHallOfFameStatus
    }
    /**
     * When true, the details section is omitted and section 0 holds the hall of fame.
     */
    private boolean hallOfFameOnly;
    private AddOnItem addOn;
    private HallOfFameStatus hallOfFameStatus;
    /**
     * Filter flags sent with every hall-of-fame request; each filter row toggles one of them and
     * reloads.
     */
    private boolean lapTimeSort, lengthSort, driversOnly, bestLapFirst;
    /**
     * Entries of the last completed reply, in arrival order; null while loading or when the reply
     * had none.
     */
    private Vector hallOfFameEntries;
    /**
     * Selected group filter; 65535 is the key of the All entry in groupNames. It starts at 0 and
     * updateGroupFilters moves it to 65535 when groups exist but 0 is not among them.
     */
    private int groupId;
    /**
     * Position within the received entries of the fastest lap, drawn with the selected flag.
     */
    private int selectedLapIndex;
    /**
     * Group key to display name, including 65535 for All; null when no group is set, which hides
     * the Group row.
     */
    private Map<Integer, String> groupNames;

    /**
     * One hall-of-fame lap as delivered by the server callback; the vehicle name and type are
     * split out of the marshalled vehicle name once, at construction.
     */
    class HallOfFameEntry {
        String name;
        long lapTime;
        long duration;
        long elapsedTime;
        long utcTime;
        String vehicleName;
        int vehicleType;

        HallOfFameEntry (String _name, long _lapTime, long _duration, long _elapsedTime, String marshalledName, long _utcTime) {
            name = _name;
            lapTime = _lapTime;
            duration = _duration;
            elapsedTime = _elapsedTime;
            utcTime = _utcTime;
            vehicleName = Vehicles.vehicleNameFromMarshalledName (marshalledName);
            vehicleType = Vehicles.vehicleTypeFromMarshalledName (marshalledName);
        }

        /**
         * Formats elapsedTime, not lapTime, as a seconds string; the lap time itself is shown with
         * ticksString in the row.
         */
        String formatLapTime () {
            return StringUtils.timeStringFromSeconds(elapsedTime, true, false);
        }

        /**
         * Localized date string for the lap's utcTime.
         */
        String formatSpan () {
            return StringUtils.dateStringLocalized(utcTime, true, false);
        }
    }

    private Challenges.ChangeListener refreshListener;

    /**
     * True only between a successful billing setup and a disconnect. Product queries, purchase
     * launches and acknowledgements are skipped while it is false.
     */
    private boolean billingReady = false;
    private BillingClient billingClient;
    /**
     * Store details from the last successful query in updateContent; launching the purchase flow
     * needs them.
     */
    private SkuDetails productDetails = null;

    /**
     * A purchase counts only if it is a Purchase in state 1. Pending purchases and a null list
     * give false, so a pending payment does not unlock the add-on.
     */
    private static boolean containsCompletedPurchase (List purchases) {
        if (purchases == null) {
            return false;
        }
        for (Object purchase : purchases) {
            if (purchase instanceof Purchase && ((Purchase) purchase).getPurchaseState () == 1) { // purchased, not pending
                return true;
            }
        }
        return false;
    }

    /**
     * Maps BillingClient response codes to short text for trace output; codes outside the table
     * give "unknown".
     */
    public static String describeBillingResult (BillingResult result) {
        String desc = "unknown";
        int code = result.getResponseCode();

        switch (code) {
            case 0:
                desc = "OK";
                break;
            case 1:
                desc = "user canceled";
                break;
            case 2:
                desc = "unavailable";
                break;
            case 3:
                desc = "billing unavailable";
                break;
            case 4:
                desc = "item unavailable";
                break;
            case 5:
                desc = "developer error";
                break;
            case 6:
                desc = "error";
                break;
            case 7:
                desc = "already owned";
                break;
            case 8:
                desc = "not owned";
                break;
            case -1:
                desc = "disconnected";
                break;
            case -3:
                desc = "timeout";
                break;
            case -2:
                desc = "feature not supported";
                break;
        }

        return desc;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        Intent intent = getIntent ();
        Bundle bundle;
        int productId;

        // The add-on is looked up first by the indexPath extra, used as an add-on id, then by
        // productId. If both fail, an error is logged and product 0 is used, so the screen still
        // has an add-on. Without extras, addOn stays null and nothing is resolved here.
        bundle = intent.getExtras ();
        if (bundle != null) {
            hallOfFameOnly = bundle.getBoolean ("showHallOfFameOnly", false);
            productId = bundle.getInt ("productId", -1);
            int indexPath = bundle.getInt ("indexPath", -1);

            if (indexPath >= 0) {
                addOn = AddOnsManager.getInstance (this).getAddOnById(indexPath);
            }

            if (addOn == null && productId >= 0) {
                addOn = AddOnsManager.getInstance (this).getAddOnByProductId(productId);
            }

            if (addOn == null) {
                Log.e ("ERROR", "AddOnDetailsActivity started with invalid parameters");
                addOn = AddOnsManager.getInstance (this).getAddOnByProductId (0);
            }

            // Runs before billing is connected, so only the title is set now. The store query runs
            // when onBillingSetupFinished calls updateContent again.
            updateContent ();
        }

        // Receives the results of the purchase flow launched in onRowSelected.
        PurchasesUpdatedListener purchasesUpdatedListener =
                new PurchasesUpdatedListener () {
                    @Override
                    public void onPurchasesUpdated (BillingResult billingResult, List purchases) {
                        if (Tracing.isClassEnabled (36)) {
                            Tracing.TRACE (36, 0,
                                    "call to AddOnDetailsActivity::onPurchasesUpdated (billingResult: " + describeBillingResult (billingResult) + ", purchases: " + (purchases!=null ? purchases.toString () : "null") + ")");
                        }

                        // Hides the payment progress overlay shown before launchBillingFlow,
                        // whatever the outcome.
                        ActivityView.hide();

                        int responseCode = billingResult.getResponseCode();
                        // Success is either an OK result holding a completed purchase or code 7
                        // (already owned), which also unlocks the add-on. An OK result with only
                        // pending purchases takes neither branch and leaves the screen open.
                        if ((responseCode == 0 && containsCompletedPurchase (purchases)) ||
                                responseCode == 7 /*already owned*/) {
                            // The active level is captured before addProductId, so the dialog
                            // callback can tell whether unlocking changed it; the notification is
                            // posted only then.
                            final int activeLevel = AddOnsManager.getActiveLevel();
                            AddOnsManager.addProductId (addOn.productId);
                            AddOnsManager.showDialogWithCallback (addOn.productId, new AddOnsManager.SelectionCallback() {
                                @Override
                                public void onSelected() {
                                    if (Tracing.isClassEnabled (36)) {
                                        Tracing.TRACE (36, 0, "call to AddOnDetailsActivity::ProvideContentCompletionListener::onCompletion ()");
                                    }

                                    if (activeLevel != AddOnsManager.getActiveLevel()) {
                                        GPSNotificationCenter.sharedNotificationCenter().postNotifications(2251799813685248L);
                                    }

                                    if (Tracing.isClassEnabled (36)) {
                                        Tracing.TRACE (36, 4, "content provided, finishing activity");
                                    }

                                    // Closes the details screen once the user has dealt with the
                                    // unlock dialog.
                                    finish();

                                    if (Tracing.isClassEnabled (36)) {
                                        Tracing.TRACE (36, 1, "AddOnDetailsActivity::ProvideContentCompletionListener::onCompletion () returns");
                                    }
                                }
                            }, AddOnDetailsActivity.this);

                            // The acknowledgement result is only traced.
                            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener () {
                                @Override
                                public void onAcknowledgePurchaseResponse (BillingResult billingResult) {
                                    if (Tracing.isClassEnabled (36)) {
                                        Tracing.TRACE (36, 4, "AddOnDetailsActivity::onAcknowledgePurchaseResponse (billingResult: " + describeBillingResult (billingResult) +")");
                                    }

                                    billingResult.getResponseCode();
                                }
                            };

                            // An acknowledgement is sent only when exactly one purchase arrived,
                            // it is in the purchased state, it is not yet acknowledged and billing
                            // is connected. In every other case nothing is acknowledged from here.
                            if (purchases != null && purchases.size () == 1) {
                                if (Tracing.isClassEnabled (36)) {
                                    Tracing.TRACE (36, 4, "taking care purchase is acknowledged...");
                                }

                                Purchase purchase = (Purchase) purchases.get (0);

                                if (purchase.getPurchaseState() == 1 && purchase.isAcknowledged () == false) { // not yet acknowledged
                                    if (billingReady) {
                                        if (Tracing.isClassEnabled (36)) {
                                            Tracing.TRACE (36, 4, "purchase not acknowledged yet, doing it now...");
                                        }

                                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                AcknowledgePurchaseParams.newBuilder()
                                                        .setPurchaseToken(purchase.getPurchaseToken())
                                                        .build();

                                        billingClient.acknowledgePurchase (acknowledgePurchaseParams, listener);
                                    }
                                }
                            }
                        }
                        else if (responseCode != 0) {
                            // Any other failure, user cancel (1) included, shows the store's debug
                            // message and closes the screen once the dialog returns a selection.
                            Dialog.show (7600, billingResult.getDebugMessage(), new Dialog.DialogResultListener () {
                                @Override
                                public void onSelection (int selection) {
                                    finish ();
                                }
                            });
                        }

                        if (Tracing.isClassEnabled (36)) {
                            Tracing.TRACE (36, 1, "AddOnDetailsActivity::onPurchasesUpdated () returns");
                        }
                    }
                };

        // Pending purchases are accepted by the client and reach the listener above, which does
        // not unlock anything until they complete.
        billingClient =
                BillingClient
                        .newBuilder (this)
                        .setListener (purchasesUpdatedListener)
                        .enablePendingPurchases ()
                        .build ();

        // Connects asynchronously. Only a successful setup marks billing ready and reruns
        // updateContent to fetch the product data.
        billingClient.startConnection (new BillingClientStateListener () {
            @Override
            public void onBillingSetupFinished (BillingResult billingResult) {
                if (Tracing.isClassEnabled (36)) {
                    Tracing.TRACE (36, 4, "AddOnDetailsActivity::onBillingSetupFinished (billingResult: " + describeBillingResult (billingResult) + ")");
                }

                if (billingResult.getResponseCode() == 0) {
                    billingReady = true;
                    updateContent ();
                }
            }
            @Override
            public void onBillingServiceDisconnected () {
                if (Tracing.isClassEnabled (36)) {
                    Tracing.TRACE (36, 4, "AddOnDetailsActivity::onBillingServiceDisconnected ()");
                }

                // After a disconnect, billingReady stays false for the rest of this screen,
                // because startConnection is called only in onCreate; a dialog informs the user.
                billingReady = false;
                Dialog.show (7400);
            }
        });

        // Stays false until the setup callback reports success.
        billingReady = false;

        hallOfFameStatus = HallOfFameStatus.UndefinedHallOfFameStatus;

        setContentView (R.layout.activity_addondetails);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar!=null) {
            setSupportActionBar(toolbar);
        }

        setupActionBar();

        // Default filters: Lap Time and Length filters on, named drivers only, most recent lap
        // first.
        lapTimeSort = true;
        lengthSort = true;
        driversOnly = true;
        bestLapFirst = false;

        // Any change in Challenges redraws the list, since the Challenges row and the row count
        // depend on it. The listener is removed in onDestroy.
        refreshListener = new Challenges.ChangeListener () {
            @Override
            public void onChanged () {
                refreshAdapter ();
            }
        };
        Challenges.getInstance ().addListener (refreshListener);

        // Has to run before the adapter is used, because the Group row and every later filter row
        // index depend on whether groupNames is null.
        updateGroupFilters ();

        // Rows are worked out on every call from addOn and the hall-of-fame state, so after any
        // change refreshAdapter is enough.
        TableView adapter =
                new TableView (this, getListView ()) {
                    View footerView;

                    @Override
                    public int getSectionCount () {
                        // With hallOfFameOnly there is one section, the hall of fame. Otherwise
                        // the hall-of-fame section appears while a request is pending or after a
                        // reply with entries. It is dropped when nothing was requested or the
                        // reply was empty.
                        int nSections = 1;

                        if (hallOfFameOnly) {
                            return nSections;
                        }

                        if (hallOfFameStatus == HallOfFameStatus.UndefinedHallOfFameStatus ||
                                (hallOfFameStatus == HallOfFameStatus.ReceivedHallOfFameStatus && !(hallOfFameEntries != null)))
                            nSections = 1;
                        else {
                            nSections = 2;
                        }

                        return nSections;
                    }

                    @Override
                    public String getSectionTitle (int index) {
                        String title = null;
                        if (hallOfFameOnly) {
                            // The single section of a hall-of-fame-only screen is titled with the
                            // add-on name, or the localized Unknown when there is none.
                            title = addOn != null ? addOn.getDisplayName () : StringUtils.LOCSTR (R.string.ls_Unknown);
                        }
                        else if (index == 0)
                            title = StringUtils.LOCSTR (R.string.ls_Details);
                        else {
                            if (hallOfFameEntries != null) {
                                // The hall-of-fame title carries the entry count in parentheses,
                                // for example 12 entries give the localized title followed by "
                                // (12)".
                                title = String.format (Locale.ENGLISH, "%s (%d)", StringUtils.LOCSTR (R.string.ls_Hall_of_Fame), hallOfFameEntries.size());
                            }
                            else {
                                title = StringUtils.LOCSTR (R.string.ls_Hall_of_Fame);
                            }
                        }

                        return title;
                    }

                    @Override
                    public int getRowCount (int index) {
                        int nRows = 0;

                        if (index == 0 && !hallOfFameOnly) {
                            // Title and Type are always present (the 2), and so is Status (the +
                            // 1). Each other term adds one optional row, and its condition must
                            // match the skip rules in toItemIndex. Example: direction known, item
                            // name set, every other optional field missing or quality 65535 gives
                            // 2 + 1 + 1 + 1 = 5 rows: Title, Direction, Type, item name, Status.
                            nRows = 2 + (addOn.getDrivingDirection () != AddOnItem.DrivingDirection.DrivingDirectionUnknown ? 1 : 0)
                                    + (addOn.configuration != null ? 1 : 0)
                                    + (addOn.countryCode != null || addOn.languageCode != null ? 1 : 0)
                                    + (addOn.itemName != null ? 1 : 0)
                                    + (addOn.quality != 65535 ? 1 : 0)
                                    + (addOn.description != null ? 1 : 0) + 1
                                    + (addOn.price != null ? 1 : 0)
                                    + (hasChallenges (addOn) ? 1 : 0)
                                    + (addOn.hasImages () ? 1 : 0)
                                    + (getSourceText() != null ? 1 : 0);
                        }
                        else {
                            // Hall-of-fame rows are one wait row while a request is pending, and
                            // the filter rows plus one row per entry once the reply is in;
                            // otherwise there are none. Example: with groups, a time-limited
                            // purchased add-on and 3 entries, rows 0-4 are filters and rows 5-7
                            // are laps, 8 rows in all.
                            switch (hallOfFameStatus) {
                                case RequestedHallOfFameStatus:
                                    nRows = 1;
                                    break;
                                case UndefinedHallOfFameStatus:
                                    nRows = 0;
                                    break;
                                case ReceivedHallOfFameStatus: {
                                    if (hallOfFameEntries != null) {
                                        nRows = firstHallOfFameRow () + hallOfFameEntries.size();
                                    }
                                    else {
                                        nRows = 0;
                                    }
                                }
                                break;
                            }
                        }

                        return nRows;
                    }

                    @Override
                    public View getRowView (final IndexPath indexPath, View convertView) {
                        View result = null;
                        String labelText = null;
                        String valueText = null;
                        Drawable im = null;
                        boolean disclosureAllowed = true;
                        int decorationId = 0;
                        boolean outlineDecoration = true;
                        boolean showBackground = false;
                        ButtonLabel.SmallButtonKind buttonKind = ButtonLabel.SmallButtonKind.SmallButtonUnknown;

                        if (indexPath.getSection() == 0 && !hallOfFameOnly) {
                            // toItemIndex turns the visible row into a fixed item number, so each
                            // case below keeps its meaning whatever optional rows are hidden.
                            switch (toItemIndex (indexPath.getRow())) {
                                case 0:
                                    labelText = "Title";
                                    valueText = addOn.title;
                                    break;
                                case 1:
                                    labelText = "Configuration";
                                    valueText = addOn.configuration;
                                    break;
                                case 2: {
                                    labelText = "Direction";
                                    // Any known direction other than clockwise is shown as counter
                                    // clockwise.
                                    valueText = (addOn.getDrivingDirection () == AddOnItem.DrivingDirection.DrivingDirectionClockwise ? "Clockwise" : "Counter Clockwise");
                                }
                                break;
                                case 3: {
                                    labelText = "Country";
                                    valueText = addOn.getCountryName ();
                                    // A country code wins over a language code and adds a flag
                                    // drawn without outline. With only a language code, the row is
                                    // relabeled Language and shows the language name.
                                    if (addOn.countryCode != null) {
                                        decorationId = ThemeHelper.getFlagResource (addOn.countryCode, AddOnDetailsActivity.this);
                                        outlineDecoration = false;
                                    }
                                    else if (addOn.languageCode != null) {
                                        labelText = "Language";
                                        valueText = addOn.getLanguageName ();
                                    }
                                }
                                break;
                                case 4: {
                                    labelText = "Type";
                                    valueText = addOn.getTypeName (false);
                                }
                                break;
                                case 5: {
                                    labelText = addOn.getTypeName (true);
                                    // Appends the product id in parentheses, for example "Name
                                    // (42)", unless the id equals PositionSets.currentGroupIndex.
                                    if (addOn.productId != PositionSets.currentGroupIndex)
                                        valueText = String.format (Locale.ENGLISH, "%s (%d)", addOn.itemName, addOn.productId);
                                    else
                                        valueText = addOn.itemName;
                                }
                                break;
                                case 6: {
                                    labelText = "Quality";
                                    // 65535 marks an undefined quality. Other values are capped at
                                    // 6 and shown as the image named by "Rating%d.png", so quality
                                    // 9 loads Rating6.png. valueText stays null, so an image cell
                                    // is built.
                                    if (addOn.quality == 65535) {
                                        valueText = StringUtils.LOCSTR (R.string.ls_Undefined);
                                    }
                                    else {
                                        int quality = addOn.quality;

                                        if (quality > 6)
                                            quality = 6;

                                        String resName = String.format (Locale.ENGLISH, "Rating%d.png", quality);
                                        im = DrawingUtils.getDrawableByName (resName, AddOnDetailsActivity.this);
                                        valueText = null;
                                    }
                                }
                                break;
                                case 7: {
                                    Vector challenges = Challenges.getInstance ().challengesForTrack (addOn.productId, AddOnDetailsActivity.this);
                                    if (challenges != null && challenges.size () > 0) {
                                        labelText = "Challenges";
                                        valueText = String.valueOf (challenges.size ());
                                        decorationId = R.drawable.challengedecoration_blue;
                                    }
                                    else {
                                        labelText = "Challenges";
                                        valueText = "-";
                                    }
                                }
                                break;
                                case 8: {
                                    // Availability picks the status text and the small button, and
                                    // the button kind is what gives this cell a disclosure. Values
                                    // not listed show "ERR".
                                    labelText = "Status";
                                    decorationId = 0;
                                    outlineDecoration = true;
                                    switch (addOn.getAvailability ()) {
                                        case AddOnAvailabilityAppStore:
                                            valueText = StringUtils.LOCSTR (R.string.ls_Available);
                                            buttonKind = ButtonLabel.SmallButtonKind.SmallButtonAppStore;
                                            break;
                                        case AddOnAvailabilityAppStoreNotLoaded: {
                                            valueText = StringUtils.LOCSTR (R.string.ls_In_App_Purchase);
                                            buttonKind = ButtonLabel.SmallButtonKind.SmallButtonBuy;
                                        }
                                        break;
                                        case AddOnAvailabilityAvailable: {
                                            valueText = StringUtils.LOCSTR (R.string.ls_Available);
                                            buttonKind = ButtonLabel.SmallButtonKind.SmallButtonRequest;
                                        }
                                        break;
                                        case AddOnAvailabilityFreeNotLoaded:
                                        case AddOnAvailabilityAppStoreFreeNotLoaded: {
                                            valueText = StringUtils.LOCSTR (R.string.ls_Available_for_Free);
                                            buttonKind = ButtonLabel.SmallButtonKind.SmallButtonLoad;
                                        }
                                        break;
                                        case AddOnAvailabilityFreeActive:
                                        case AddOnAvailabilityAppStoreActive: {
                                            valueText = StringUtils.LOCSTR (R.string.ls_Active___Loaded);
                                            buttonKind = ButtonLabel.SmallButtonKind.SmallButtonReload;
                                        }
                                        break;
                                        case AddOnAvailabilityInactive: {
                                            valueText = StringUtils.LOCSTR (R.string.ls_Inactive);
                                            buttonKind = ButtonLabel.SmallButtonKind.SmallButtonInactive;
                                        }
                                        break;
                                        case AddOnAvailabilityJoin: {
                                            valueText = StringUtils.LOCSTR (R.string.ls_Join);
                                            buttonKind = ButtonLabel.SmallButtonKind.SmallButtonJoin;
                                        }
                                        break;
                                        default:
                                            valueText = "ERR";
                                            break;
                                    }
                                }
                                break;
                                case 9: {
                                    labelText = "Price";
                                    valueText = addOn.price;
                                }
                                break;
                                case 10: {
                                    labelText = "";
                                    valueText = addOn.description;
                                }
                                break;
                                case 11: {
                                    labelText = "Snapshot";
                                    // Track-set snapshots are drawn on a background.
                                    showBackground = addOn.type == AddOnItem.AddOnType.AddOnTypeTrackSet;
                                    outlineDecoration = true;

                                    // Loaded images show directly. More than one becomes a looping
                                    // animation at 2000 ms per frame, with elements that are not
                                    // Drawables skipped. Images not yet loaded are fetched, and
                                    // the row shows "Loading..." until the callback refreshes the
                                    // list with ready true.
                                    if ((addOn.isLoaded () && addOn.hasImages ())) {
                                        if (addOn.images.size () > 1) {
                                            AnimationDrawable ad = new AnimationDrawable ();
                                            for (Object drawableObject : addOn.images) {
                                                if (drawableObject instanceof Drawable) {
                                                    Drawable drawable = (Drawable) drawableObject;
                                                    ad.addFrame (drawable, 2000);
                                                }
                                            }
                                            ad.setOneShot (false);
                                            ad.start ();
                                            im = ad;
                                        }
                                        else {
                                            im = (Drawable)addOn.images.get (0);
                                        }
                                    }
                                    else {
                                        if (addOn.hasImages ()) {
                                            addOn.fetchImages (new AddOnItem.ImageCallback () {
                                                @Override
                                                public void onImagesLoaded (boolean ready) {
                                                    if (ready) {
                                                        refresh ();
                                                    }
                                                }
                                            }, AddOnDetailsActivity.this);

                                            valueText = "Loading...";
                                        }
                                        else {
                                            valueText = StringUtils.LOCSTR (R.string.ls_Not_Available);
                                        }
                                    }
                                }
                                break;

                                case 12:
                                    labelText = "Source";
                                    valueText = getSourceText ();
                                    break;
                                default:
                                    break;
                            }

                            // A value text takes precedence over an image. Value cells get a
                            // disclosure slot when any button kind is set; image cells get one
                            // only then as well.
                            if (valueText != null) {
                                LabeledValueCell cell =
                                    (LabeledValueCell) LabeledCell.create (convertView, AddOnDetailsActivity.this, labelText, valueText,
                                        LabeledCell.CellKind.LabeledCellValue, buttonKind != ButtonLabel.SmallButtonKind.SmallButtonUnknown);
                                cell.setDecoration (decorationId, outlineDecoration);
                                result = cell;
                            }
                            else if (im != null) {
                                LabeledImageCell cell =
                                    (LabeledImageCell) LabeledCell.create (convertView, AddOnDetailsActivity.this, labelText, im,
                                        LabeledCell.CellKind.LabeledCellImage, buttonKind == ButtonLabel.SmallButtonKind.SmallButtonUnknown ? false : disclosureAllowed);
                                cell.setImageRequiresBackground (showBackground);
                                result = cell;
                            }

                            // The button is shown as the cell's disclosure accessory; what a tap
                            // does is decided in onRowSelected from the availability.
                            if (buttonKind != ButtonLabel.SmallButtonKind.SmallButtonUnknown) {
                                ((LabeledCell)result).setDetailsDisclosure (new ButtonLabel (buttonKind));
                            }
                        }
                        else {
                            // Entry rows start after the filter rows. While entries are null
                            // (request pending), the row is a wait cell whatever its index, and
                            // the negative hallOfFameIndex is not used.
                            if (indexPath.getRow() >= firstHallOfFameRow() || hallOfFameEntries == null) {
                                int hallOfFameIndex = indexPath.getRow() - firstHallOfFameRow();

                                if (hallOfFameEntries != null) {
                                    LapListCell lc;
                                    HallOfFameEntry hallOfFameEntry = (HallOfFameEntry) hallOfFameEntries.elementAt(hallOfFameIndex);

                                    int flags = 0;

                                    String name = hallOfFameEntry.name;
                                    if (hallOfFameEntry.vehicleName.length() > 0) {
                                        // The low five bits of the vehicle type go into the flags,
                                        // and the vehicle name is appended to the driver name
                                        // through a localized format.
                                        flags = hallOfFameEntry.vehicleType & 0x1f;
                                        name = (name + String.format (StringUtils.getFormattedResource (R.string.ls__on___), hallOfFameEntry.vehicleName));
                                    }

                                    if (hallOfFameIndex == selectedLapIndex) {
                                        flags |= 0x100; // selected
                                    }

                                    // A recycled LapListCell is rebound; any other recycled view
                                    // is replaced by a new cell.
                                    if (convertView != null && convertView instanceof LapListCell) {
                                        lc = (LapListCell) convertView;
                                        lc.bind(StringUtils.ticksString (hallOfFameEntry.lapTime, true), name, hallOfFameEntry.formatLapTime(), hallOfFameEntry.formatSpan(), flags, 0, 0);
                                    } else
                                        lc = LapListCell.create(AddOnDetailsActivity.this, StringUtils.ticksString(hallOfFameEntry.lapTime, true), name, hallOfFameEntry.formatLapTime(), hallOfFameEntry.formatSpan(), flags, 0, 0);

                                    lc.setDetailsDisclosureVisible (false);

                                    result = lc;
                                }
                                else {
                                    WaitCell wc;

                                    if (convertView != null && convertView instanceof WaitCell) {
                                        wc = (WaitCell) convertView;
                                        wc.initialize ();
                                    }
                                    else {
                                        wc = WaitCell.create (AddOnDetailsActivity.this);
                                    }

                                    result = wc;
                                }
                            }
                            else {
                                // Filter rows: the row number is compared with each index
                                // function, and the index of a hidden row never matches a real
                                // row. Every filter except Sort shows an On/Off button for its
                                // flag.
                                boolean disclosureChecked = false;
                                labelText = "";
                                valueText = "";

                                if (indexPath.getRow() == sortRowIndex()) {
                                    valueText = StringUtils.LOCSTR (bestLapFirst ? "best lap first" : "most recent lap first");
                                    labelText = "Sort";
                                    disclosureAllowed = false;
                                }

                                if (indexPath.getRow () == groupRowIndex()) {
                                    valueText = StringUtils.LOCSTR (groupNames.get (groupId));
                                    // The Group button is on whenever a specific group rather than
                                    // All is selected.
                                    disclosureChecked = groupId != 65535;
                                    labelText = "Group";
                                }

                                if (indexPath.getRow() == lapTimeRowIndex ()) {
                                    valueText = "";
                                    // Shows the add-on's lap-time window in ticks, for example
                                    // "min-max", or only one bound when the other is 0.
                                    if (addOn.minLapTime > 0) {
                                        valueText = StringUtils.ticksString (addOn.minLapTime, true);
                                    }
                                    if (addOn.maxLapTime > 0) {
                                        if (valueText.length () > 0) {
                                            valueText += "-";
                                        }
                                        valueText += StringUtils.ticksString (addOn.maxLapTime, true);
                                    }
                                    disclosureChecked = lapTimeSort;
                                    labelText = "Lap Time";
                                }

                                if (indexPath.getRow() == lengthRowIndex ()) {
                                    // Shows the track length with a fixed tolerance of plus or
                                    // minus 5 percent.
                                    valueText = String.format (Locale.ENGLISH, "%s \u00B1 %d%%", StringUtils.stringMFtFromDistance (addOn.trackLength), 5);
                                    disclosureChecked = lengthSort;
                                    labelText = "Length";
                                }

                                if (indexPath.getRow() == driversRowIndex ()) {
                                    valueText = StringUtils.LOCSTR (R.string.ls_named_only);
                                    disclosureChecked = driversOnly;
                                    labelText = "Drivers";
                                }

                                LabeledValueCell lv = (LabeledValueCell)LabeledCell.create (convertView, AddOnDetailsActivity.this, labelText, valueText, LabeledCell.CellKind.LabeledCellValue, disclosureAllowed);
                                if (disclosureAllowed) {
                                    ButtonLabel buttonLabel = new ButtonLabel (disclosureChecked ? ButtonLabel.SmallButtonKind.SmallButtonOn : ButtonLabel.SmallButtonKind.SmallButtonOff);
                                    lv.setDetailsDisclosure (buttonLabel);
                                }
                                result = lv;
                            }
                        }

                        return result;
                    }

                    @Override
                    public void onRowSelected (IndexPath indexPath) {
                        if (indexPath.getSection() == 0 && !hallOfFameOnly) {
                            // In the details section only the Status row (item 8) reacts to taps,
                            // and the action depends on the availability.
                            if (toItemIndex (indexPath.getRow()) == 8) { // availability
                                // Request-type add-ons that are available open a prepared mail
                                // with the add-on's recipient, subject, body and details.
                                if (addOn.getAvailability() == AddOnItem.AddOnAvailability.AddOnAvailabilityAvailable && addOn.type == AddOnItem.AddOnType.AddOnTypeRequest) {
                                    ExportMailer.startMailIntent(AddOnDetailsActivity.this, addOn.requestRecipient, addOn.requestSubject, addOn.requestBody, addOn.requestDetails);
                                }
                                else if (addOn.getAvailability() == AddOnItem.AddOnAvailability.AddOnAvailabilityAppStore) {
                                    // Fixed table from store product ids to the package names
                                    // whose store page opens; an id missing from the table shows a
                                    // debug alert instead.
                                    Map<Integer, String> idForAddOnId = new HashMap<Integer, String>();

                                    idForAddOnId.put(1148400332, "com.example.dyno");
                                    idForAddOnId.put(338257907, "com.example.laptimerpro");
                                    idForAddOnId.put(307688598, "com.example.laptimer");
                                    idForAddOnId.put(363556704, "com.example.laptimertrainer");
                                    idForAddOnId.put(319244049, "com.example.navigator");
                                    idForAddOnId.put(952167017, "com.example.heavydutycamper");
                                    idForAddOnId.put(320423931, "com.example.tripmaster");

                                    String productId = idForAddOnId.get (addOn.productId);

                                    if (productId==null) {
                                        Dialog.showDebugAlert("problem opening PlayStore for id " + addOn.productId + ", please contact support@vendor.example");
                                    }
                                    else {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData (Uri.parse ("market://details?id=" + productId));
                                        startActivity(intent);
                                    }
                                }
                                else if (addOn.getAvailability() == AddOnItem.AddOnAvailability.AddOnAvailabilityAppStoreFreeNotLoaded) {
                                    // Free store add-ons are unlocked without any billing flow,
                                    // like a completed purchase: record the id, show the dialog,
                                    // post the notification if the active level changed, then
                                    // close.
                                    final int activeLevel = AddOnsManager.getActiveLevel();
                                    AddOnsManager.addProductId (addOn.productId);
                                    AddOnsManager.showDialogWithCallback (addOn.productId, new AddOnsManager.SelectionCallback () {
                                        @Override
                                        public void onSelected () {
                                            if (activeLevel != AddOnsManager.getActiveLevel()) {
                                                GPSNotificationCenter.sharedNotificationCenter ().postNotifications (2251799813685248L);
                                            }
                                            finish ();
                                        }
                                    }, AddOnDetailsActivity.this);
                                }
                                else if (addOn.getAvailability () != AddOnItem.AddOnAvailability.AddOnAvailabilityFreeActive &&
                                        addOn.getAvailability () != AddOnItem.AddOnAvailability.AddOnAvailabilityAppStoreActive &&
                                        addOn.getAvailability () != AddOnItem.AddOnAvailability.AddOnAvailabilityJoin &&
                                        addOn.getAvailability () != AddOnItem.AddOnAvailability.AddOnAvailabilityInactive) {
                                    if (addOn.getAvailability() == AddOnItem.AddOnAvailability.AddOnAvailabilityAppStoreNotLoaded) {
                                        // Purchasing needs both a connected client and product
                                        // details from updateContent; without them the same dialog
                                        // as for a failed launch appears.
                                        if (billingReady && productDetails != null) {
                                            if (addOn.getAvailability () == AddOnItem.AddOnAvailability.AddOnAvailabilityAppStoreNotLoaded) {
                                                ActivityView.showDeferred ("Processing App Store Payment...", true);
                                            }
                                            else {
                                                ActivityView.showDeferred ("Validating earlier App Store Payment...", true);
                                            }

                                            BillingFlowParams purchaseParams =
                                                    BillingFlowParams
                                                            .newBuilder ()
                                                            .setSkuDetails (productDetails)
                                                            .build ();

                                            // A non-OK launch result shows an error dialog; after
                                            // a successful launch, the rest is handled in
                                            // onPurchasesUpdated.
                                            if (billingClient.launchBillingFlow(AddOnDetailsActivity.this, purchaseParams).getResponseCode () != 0) {
                                                Dialog.show (7500);
                                                if (Tracing.isClassEnabled (36)) {
                                                    Tracing.TRACEW (36, 4, "launch of billing for " + addOn.productId + " failed.");
                                                }
                                            }
                                            else {
                                                if (Tracing.isClassEnabled (36)) {
                                                    Tracing.TRACE (36, 4, "launched billing for " + addOn.productId + " ...");
                                                }
                                            }
                                        }
                                        else {
                                            Dialog.show (7500);
                                        }
                                    }
                                    else if (addOn.resourceUrl != null) {
                                        loadSnapshot (addOn.resourceUrl);
                                    }
                                    else {
                                        Dialog.showDebugAlert("AddOnDetailsActivity::didSelectRowAtIndexPath () incomplete");
                                    }
                                }
                            }
                        }

                        // Hall-of-fame taps: each toggle flips its flag and reloads with the new
                        // filters. Entry rows lie after driversRowIndex and match none of the
                        // indexes. While a request is pending, the wait row is row 0 and so
                        // matches Sort.
                        if (indexPath.getSection() == 1 || hallOfFameOnly) {
                            if (lapTimeRowIndex () == indexPath.getRow()) {
                                lapTimeSort = !lapTimeSort;
                                loadHallOfFame (true);
                            }
                            else if (groupRowIndex() == indexPath.getRow()) {
                                // Passes the group names in keySet order along with the position
                                // of the current group. onActivityResult maps the chosen position
                                // back through the same keySet order, so groupNames must not be
                                // rebuilt in between.
                                Intent intent = new Intent (AddOnDetailsActivity.this, StringArraySelectionActivity.class);

                                int selectedIndex = -1;
                                Object[] keys = groupNames.keySet ().toArray ();
                                String[] stringArray = new String[keys.length];

                                for (int i = 0; i < keys.length; i++) {
                                    if (((Integer)keys [i]).intValue() == groupId) {
                                        selectedIndex = i;
                                    }
                                    stringArray [i] = groupNames.get (keys [i]);
                                }

                                intent.putExtra ("selectedIndex", selectedIndex);
                                intent.putExtra ("stringArray", stringArray);
                                intent.putExtra ("title", "Groups");

                                startActivityForResult (intent, 1);
                            }
                            else if (lengthRowIndex () == indexPath.getRow()) {
                                lengthSort = !lengthSort;
                                loadHallOfFame (true);
                            }
                            else if (driversRowIndex () == indexPath.getRow()) {
                                driversOnly = !driversOnly;
                                loadHallOfFame (true);
                            }
                            else if (sortRowIndex () == indexPath.getRow()) {
                                bestLapFirst = !bestLapFirst;
                                loadHallOfFame (true);
                            }
                        }
                    }

                    @Override
                    public View getSectionFooterView (int index) {
                        if (index == 0 && !hallOfFameOnly) {
                            String copyrightText = null;

                            if (addOn.snapshotCopyright != null || addOn.countryCode != null) {
                                if (addOn.snapshotCopyright == null) {
                                    copyrightText = "Source of flag icon: www.icondrawer.com";
                                }
                                else {
                                    if (addOn.countryCode == null) {
                                        copyrightText = addOn.snapshotCopyright;
                                    }
                                    else {
                                        copyrightText = ("Snapshot: " + addOn.snapshotCopyright + ". Source of flag icon: www.icondrawer.com");
                                    }
                                }
                            }

                            if (copyrightText != null) {
                                if (footerView == null) {
                                    LayoutInflater inflater = LayoutInflater.from (AddOnDetailsActivity.this);
                                    footerView = inflater.inflate(R.layout.sectionfooter_copyright, null);
                                }

                                TextView cr = (TextView) footerView.findViewById(R.id.copyright);
                                if (!copyrightText.equals (cr.getText())) {
                                    cr.setText(copyrightText);
                                }
                            }
                            else if (footerView != null) {
                                footerView = null;
                            }

                            return footerView;
                        }

                        return null;
                    }
                };

        getListView ().setAdapter (adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case 1: {
                if (resultCode == RESULT_OK) {
                    // Position in the name array that the group row sent to the selection screen.
                    int selectedIndex = data.getIntExtra("selectedIndex", 0);

                    Object[] keys = groupNames.keySet ().toArray ();
                    setGroupFilter(((Integer) keys[selectedIndex]).intValue());
                }
                break;
            }

            case 2: {
                if (resultCode == RESULT_OK) {
                    // Request code 2 comes from the tag-id dialog started in loadSnapshot. The
                    // chosen tag id is stored and the current track is opened.
                    long tagId = data.getLongExtra("value", 0);
                    KartTagHelper.setTagId (tagId);
                    selectTrack (Globals.getLaps ().getCurrentTrack ());
                }
                break;
            }
        }
    }
    /**
     * Stores the chosen group and reloads the hall of fame with it.
     */
    private void setGroupFilter (int _groupId) {
        groupId = _groupId;
        loadHallOfFame (true);
    }
    /**
     * Rebuilds groupNames from the group ids that are set in the position sets and for which
     * PositionSets.isGroupId is false. The first match creates the map with the All entry under
     * 65535, so the map is either null or holds All plus at least one group.
     */
    private void updateGroupFilters () {
        if (Tracing.isClassEnabled (41)) {
            Tracing.TRACE (41, 0, "call to AddOnsDetailsController::updateGroupFilters ()");
        }

        GroupIdList groupIds = GroupIdList.create ();
        PositionSets positionSets = Globals.getLaps ().getPositionSets ();

        groupNames = null;

        for (Integer refValue : (Vector<Integer>) groupIds.getGroupIds()) {
            // This local groupId shadows the field; the check after the loop reads the field.
            int groupId = refValue.intValue ();

            if (positionSets.isGroupSet (groupId) && !PositionSets.isGroupId (groupId)) {
                String groupName = positionSets.getGroupName (groupId);

                if (groupNames != null) {
                    groupNames.put (groupId, groupName);
                }
                else {
                    groupNames = new HashMap<Integer, String> ();
                    groupNames.put (65535, StringUtils.LOCSTR (R.string.ls_All));
                    groupNames.put (groupId, groupName);
                }
            }
        }

        if (groupNames != null) {
            // Falls back to All when the current filter is not among the available groups.
            if (!groupNames.keySet ().contains(groupId)) {
                groupId = 65535;
            }
            if (groupNames.size() > 0 && Tracing.isClassEnabled (41)) {
                for (Integer key : groupNames.keySet()) {
                    Tracing.TRACE (41, 4, "group filter: " + key + "/" + groupNames.get (key));
                }
            }
        }

        if (Tracing.isClassEnabled (41)) {
            Tracing.TRACE (41, 1, "AddOnsDetailsController::updateGroupFilters () returns");
        }
    }

    @Override
    public int getBannerResId() {
        // No banner when Defines.isProductTwentyTwo is set.
        if (Defines.isProductTwentyTwo) {
            return 0;
        }
        else {
            return super.getBannerResId();
        }
    }

    @Override
    public void onStart () {
        super.onStart();
        // The hall of fame is requested anew on every start. Challenges are refreshed as well, and
        // their change listener then redraws the list.
        loadHallOfFame (false);
        Challenges.getInstance ().refreshChallenges (false, this);
    }

    @Override
    public void onPause() {
        // Hides any progress overlay before the screen leaves the foreground.
        ActivityView.hide();
        super.onPause();
    }

    /**
     * Joins the long date, the long time and the author on separate lines, for example just date
     * and time when there is no author. Returns null when neither date nor author is set, which
     * also hides the Source row.
     */
    private String getSourceText () {
        String source = null;
        if (addOn.date != null) {
            source =
                    DateFormat.getDateInstance(DateFormat.LONG).format(addOn.date) + "\n" +
                            DateFormat.getTimeInstance(DateFormat.LONG).format(addOn.date);
        }
        if (addOn.author != null) {
            if (source != null) {
                source += ("\n" + addOn.author);
            }
            else {
                source = addOn.author;
            }
        }
        return source;
    }

    // 134217728 marks a row that is not shown
    private int groupRowIndex () {
        // Group is row 1 when groups exist, since Sort is always row 0; it is hidden when
        // groupNames is null.
        return groupNames==null?134217728:sortRowIndex () != 134217728?1:0;
    }

    /**
     * The Lap Time row exists only for time-limited add-ons and follows the shown Sort and Group
     * rows: row 2 with groups, row 1 without.
     */
    private int lapTimeRowIndex () {
        return addOn.isTimeLimited() ?
                (sortRowIndex()!=134217728 ? 1 : 0) +
                        (groupRowIndex()!=134217728 ? 1 : 0) : 134217728;
    }

    /**
     * The Length row exists only for purchased add-ons and counts the rows shown before it; with
     * groups but no time limit it is row 2.
     */
    private int lengthRowIndex () {
        return addOn.isPurchased() ?
                (sortRowIndex()!=134217728 ? 1 : 0) +
                        (groupRowIndex()!=134217728 ? 1 : 0) +
                        (lapTimeRowIndex()!=134217728 ? 1 : 0) : 134217728;
    }

    private int driversRowIndex () {
        // Drivers is always shown, after every shown filter, so it ranges from row 1 (no groups,
        // neither time-limited nor purchased) to row 4.
        return (sortRowIndex()!=134217728 ? 1 : 0) +
                (groupRowIndex()!=134217728 ? 1 : 0) +
                (lapTimeRowIndex()!=134217728 ? 1 : 0) +
                (lengthRowIndex()!=134217728 ? 1 : 0);
    }

    private int sortRowIndex () {
        // Sort is always the first hall-of-fame row.
        return 0;
    }

    private int firstHallOfFameRow () {
        // Entries start right after Drivers, so entry i is at row firstHallOfFameRow() + i.
        return driversRowIndex () + 1;
    }

    /**
     * Maps a visible details row to the item number used in getRowView by stepping over each
     * hidden optional item in item order. Each test sees the index already shifted by earlier
     * skips, so the order must stay. Items 0, 4 and 8 never need a skip, and item 12 is last.
     * Example: no configuration and direction unknown turns row 1 into 2, then 3, the Country row.
     */
    private int toItemIndex (int rowIndex) {
        int itemIndex = rowIndex;

        if (addOn.configuration == null && itemIndex > 0) {
            itemIndex++;
        }

        if (addOn.getDrivingDirection () == AddOnItem.DrivingDirection.DrivingDirectionUnknown && itemIndex > 1) {
            itemIndex++;
        }

        if (addOn.countryCode == null && addOn.languageCode == null && itemIndex > 2) {
            itemIndex++;
        }

        if (addOn.itemName == null && itemIndex > 4) {
            itemIndex++;
        }

        if (addOn.quality == 65535 && itemIndex > 5) {
            itemIndex++;
        }

        if (!hasChallenges (addOn) && itemIndex > 6) {
            itemIndex++;
        }

        if (addOn.price == null && itemIndex > 8) {
            itemIndex++;
        }

        if (addOn.description == null && itemIndex > 9) {
            itemIndex++;
        }

        if (!addOn.hasImages () && itemIndex > 10) {
            itemIndex++;
        }

        return itemIndex;
    }

    private void selectTrack (int productId) {
        // Opens the track through the running LapTimerTiledActivity if there is one; otherwise
        // nothing happens.
        LapTimerTiledActivity lt = LapTimerTiledActivity.getInstance ();
        if (lt != null) {
            lt.openTrack (productId);
        }
    }

    private void loadSnapshot (URL resourceUrl) {
        // Downloads and imports the add-on's track set; a track index of 255 is treated like a
        // failed import.
        TrackSetImporter.downloadAndImportTrack (addOn, resourceUrl, false, this, new TrackSetImporter.ImportCompletionListener () {
            @Override
            public void onImportCompleted (boolean success, int trackIndex, Context context) {
                if (success && trackIndex != 255) {
                    // a free add-on is owned once it is loaded
                    if (addOn.getAvailability () == AddOnItem.AddOnAvailability.AddOnAvailabilityFreeNotLoaded) {
                        AddOnsManager.addProductId (addOn.productId);
                    }
                    if (Defines.isScriptingEnabled()) {
                        if (Pozyx.PozyxIsPozyxTrack(trackIndex)) {
                            // For such a track a tag id is asked for first, with request code 2,
                            // and onActivityResult then opens the current track.
                            KartTagHelper.showTagIdDialog (AddOnDetailsActivity.this, 2);
                        }
                        else {
                            selectTrack (trackIndex);
                        }
                    }
                    else {
                        selectTrack(trackIndex);
                    }
                }
            }
        });
    }

    private void loadHallOfFame (boolean displayOnly) {
        // Clears the previous result first, so the section shows nothing or a wait row until the
        // new reply completes. Only track sets are requested, and only while ClientServer is not
        // offline.
        hallOfFameStatus = HallOfFameStatus.UndefinedHallOfFameStatus;
        hallOfFameEntries = null;

        if (addOn != null && addOn.type == AddOnItem.AddOnType.AddOnTypeTrackSet && !ClientServer.isOffline ()) {
            int limit = PoorMansPalmOS.PrefGetAppIntPreference ("kHallOfFameLimit");

            // A stored limit of 0 means unset and falls back to 20 entries.
            if (limit == 0) {
                limit =20;
            }

            Globals.getClientServer ().requestHallOfFameForTrack (addOn.productId, limit, groupId, lapTimeSort, lengthSort, driversOnly, bestLapFirst, new ClientServer.HallOfFameReceivedListener () {
                // Each request gets its own listener, with its own entry vector and fastest-lap
                // tracker.
                private Vector entries = new Vector<HallOfFameEntry> ();
                private long fastestLap = Long.MAX_VALUE;

                @Override
                public void onReceive (int state, int numberOfVehicles, String name, long lapTime, long duration, long elapsedTime, String vehicleName, long utcOffset) {
                    if (Tracing.isClassEnabled (27)) {
                        Tracing.TRACE (27, 0, "call to hallOfFameReceivedCallback (csTag: " + state + ", ., ., ., ., ., .)");
                    }

                    // State 1 delivers one lap, state 2 ends the reply and publishes the collected
                    // entries, state 3 resets the status so the section disappears, and state 0 is
                    // ignored.
                    switch (state) {
                        case 0:
                            break;
                        case 1:
                            // The strict comparison keeps the first of equal laps, so laps 65, 62,
                            // 62 select index 1. selectedLapIndex is written while laps arrive,
                            // before the reply is complete.
                            if (lapTime < fastestLap) {
                                fastestLap = lapTime;
                                selectedLapIndex = entries.size ();
                            }
                            HallOfFameEntry entry = new HallOfFameEntry (name, lapTime, duration, elapsedTime, vehicleName, utcOffset);
                            entries.add(entry);
                            break;

                        case 2: {
                            hallOfFameStatus = HallOfFameStatus.ReceivedHallOfFameStatus;
                            // An empty reply publishes null, which together with the Received
                            // status removes the hall-of-fame section.
                            if (entries.size () > 0) {
                                hallOfFameEntries = entries;
                            }
                            else {
                                hallOfFameEntries = null;
                            }
                            refreshAdapter ();
                        }
                        break;

                        case 3:
                            hallOfFameStatus = HallOfFameStatus.UndefinedHallOfFameStatus;
                            refreshAdapter ();
                            break;
                    }

                    if (Tracing.isClassEnabled (27)) {
                        Tracing.TRACE(27, 1, "hallOfFameReceivedCallback () returns");
                    }
                }
            });

            // Marks the request as pending, so getRowCount returns the single wait row.
            hallOfFameStatus = HallOfFameStatus.RequestedHallOfFameStatus;
            refreshAdapter ();
        }
    }

    /**
     * Sets the window title from the add-on type, or Hall of Fame. Then, for store-backed
     * availabilities and only with billing ready, it queries the product details.
     */
    private void updateContent () {
        if (addOn != null) {
            if (hallOfFameOnly) {
                setTitle (StringUtils.LOCSTR (R.string.ls_Hall_of_Fame));
            }
            else {
                switch (addOn.type) {
                    case AddOnTypeProduct: {
                        setTitle (StringUtils.LOCSTR (R.string.ls_App));
                    } break;
                    case AddOnTypeTrackSet: {
                        setTitle (StringUtils.LOCSTR (R.string.ls_Track_Set));
                    } break;
                    case AddOnTypePOISet: {
                        setTitle (StringUtils.LOCSTR (R.string.ls_POI_Set));
                    } break;
                    case AddOnTypeRequest: case AddOnTypeFeature: {
                        setTitle (StringUtils.LOCSTR (R.string.ls_Feature));
                    } break;
                    case AddOnTypeFreeFeature: {
                        setTitle (StringUtils.LOCSTR (R.string.ls_Free_Feature));
                    } break;
                }
            }

            switch (addOn.getAvailability ()) {
                case AddOnAvailabilityAppStoreNotLoaded: case AddOnAvailabilityAppStoreFreeNotLoaded: case AddOnAvailabilityAppStoreActive: {
                    if (billingReady) {
                        ActivityView.showDeferred ("Retrieving Product Data from App Store...", true);

                        if (Tracing.isClassEnabled (36)) {
                            Tracing.TRACE (36, 4, "querying inventory for product ID " + addOn.productId + " ...");
                        }

                        List<String> skuList = new ArrayList<String> ();
                        // The add-on's numeric product id, as text, is the store SKU and is
                        // queried as an in-app product.
                        skuList.add (String.valueOf(addOn.productId));
                        SkuDetailsParams.Builder skuParamsBuilder = SkuDetailsParams.newBuilder();
                        skuParamsBuilder.setSkusList (skuList).setType ("inapp");

                        billingClient.querySkuDetailsAsync (skuParamsBuilder.build (),
                            new SkuDetailsResponseListener () {
                                @Override
                                public void onSkuDetailsResponse (BillingResult billingResult, List skuDetailsList) {
                                    if (Tracing.isClassEnabled (36)) {
                                        Tracing.TRACE (36, 0, "call to AddOnDetailsController::onQueryInventoryFinished (result: " + describeBillingResult (billingResult) + ", skuDetailsList: " + skuDetailsList + ")");
                                    }

                                    ActivityView.hide();

                                    // Exactly one SKU must come back. Its description replaces the
                                    // add-on's, and its price is shown except for free features,
                                    // whose price is cleared so the Price row disappears.
                                    if (billingResult.getResponseCode() == 0 && skuDetailsList.size () == 1) {
                                        productDetails = (SkuDetails) skuDetailsList.get (0);
                                        if (Tracing.isClassEnabled (36)) {
                                            Tracing.TRACE (36, 4, "received product description...");
                                        }
                                        addOn.description = productDetails.getDescription();
                                        if (addOn.type != AddOnItem.AddOnType.AddOnTypeFreeFeature) {
                                            addOn.price = productDetails.getPrice();
                                        } else {
                                            addOn.price = null;
                                        }
                                        refreshAdapter ();
                                    }
                                    else {
                                        // Any other outcome shows the dialog also used for failed
                                        // purchase launches, and productDetails keeps its previous
                                        // value.
                                        Dialog.show (7500);
                                        if (Tracing.isClassEnabled (36)) {
                                            Tracing.TRACEW (36, 4, "request for product " + billingResult.getDebugMessage() + " yielded invalid response (count=0)");
                                        }
                                    }

                                    if (Tracing.isClassEnabled (36)) {
                                        Tracing.TRACE (36, 1, "AddOnDetailsController::onQueryInventoryFinished () returns");
                                    }
                                }
                            });
                    }
                } break;
            }
        }
    }
}
