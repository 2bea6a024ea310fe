package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.ClientServerTest;
import com.obrivik.gpslibrary.model.OpenWeatherMap;
import com.obrivik.gpslibrary.model.PositionSets;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.laptimer.activities.groups.GroupsActivity;
import com.obrivik.laptimer.activities.selection.VehicleSelectionActivity;
import com.obrivik.laptimer.views.tiles.TileCell;
import com.obrivik.laptimer.views.tiles.TiledLayout;
import com.obrivik.server.AppServerStandIn;
import com.obrivik.tripmaster.HostClock;
import com.obrivik.tripmaster.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AddOnsManager;


/** The online jobs from their screens, against the server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    private AppServerStandIn server;

    @Before
    public void startTheAppAndTheServer() throws Exception {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        server = ClientServerTest.startStandIn();
    }

    @After
    public void stopTheServer() throws Exception {
        server.stop();
        // Clearing after the stop leaves the next test with no host name, no sync server, no
        // products and no pending weather request.
        forgetTheOnlineState();
    }

    /**
     * What the library and the add-on manager keep for the process, which Robolectric keeps from test to test while
     * each test starts the app anew: the server settings and the products bought go, and a pending weather request.
     */
    public static void forgetTheOnlineState() throws ReflectiveOperationException {
        // An empty kHostname counts as offline; the groups test shows that it hides the Groups
        // tile.
        PoorMansPalmOS.PrefSetAppStringPreference("kHostname", "");
        PoorMansPalmOS.PrefSetAppStringPreference("kAddOnSyncServer", "");
        forgetTheProcessState();
    }

    /** The products bought and a pending weather request, which the process keeps from test to test. */
    public static void forgetTheProcessState() throws ReflectiveOperationException {
        // Both fields must be static, because Field.set with a null target only works on static
        // fields; the field name depends on the class: productIds for AddOnsManager, instance for
        // OpenWeatherMap.
        for (Class<?> cls : new Class<?>[] { AddOnsManager.class, OpenWeatherMap.class }) {
            Field f = cls.getDeclaredField(cls == AddOnsManager.class ? "productIds" : "instance");
            // setAccessible lets the write through whatever access modifier the field declares.
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    public void aNewVehicleIsFilledInFromTheCertifiedOnesAndLoadedFromTheServer() throws Exception {
        Vehicles vehicles = Globals.getVehicles();
        Vehicles.VehicleType mine = new Vehicles.VehicleType();
        // The vehicle starts from the defaults for the license tier, then gets make, model, style,
        // year and country before it is appended; certifyVehicle takes the returned index.
        vehicles.initializeVehicle(null, Defines.licenseTier, mine);
        mine.make = "Porsche";
        mine.model = "911";
        mine.style = "GT3 RS";
        mine.year = 2019;
        mine.countryCode = "DE";
        int index = vehicles.appendVehicleInPlace(mine, true);
        List<String> answers = new ArrayList<>();
        // The callback's tag and vehicle ID are joined into one string; the test expects tag 2 and
        // vehicle ID 1.
        Globals.getClientServer().certifyVehicle(index, "Max Mustermann", "max@example.org", (tag, vehicleID, original) -> answers.add(tag + ":" + vehicleID));
        // The answer arrives on another thread, so waitFor polls until it is in.
        ClientServerTest.waitFor(() -> answers.size() == 1);
        assertEquals("2:1", answers.get(0));

        VehicleSelectionActivity list = Robolectric.buildActivity(VehicleSelectionActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.addItemButton);
        // The add button starts the details screen for a result, and its intent is reused to build
        // that screen.
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        VehicleDescriptionDetailsActivity add = Robolectric.buildActivity(VehicleDescriptionDetailsActivity.class, intent).setup().get();
        // one certified vehicle of the type: each field is filled in from the top, down to the vehicle's ID
        ClientServerTest.waitFor(() -> listed(add).toString().contains("contributed by Max Mustermann"));
        List<String> rows = listed(add);
        // The country code DE is shown as Germany.
        assertTrue(rows.toString(), rows.containsAll(List.of("Porsche", "911", "GT3 RS", "2019", "Germany")));

        // saved, it is the certified vehicle loaded from the server
        int before = vehicles.getNumVehicles();
        HostClock.run(() -> shadowOf(add).clickMenuItem(R.id.save_button));
        ClientServerTest.waitFor(add::isFinishing);
        // The result intent carries the index of the loaded vehicle, which must be the former
        // count, one past the old last vehicle.
        int loaded = shadowOf(add).getResultIntent().getIntExtra("vehicleIndex", 0);
        assertEquals(before, loaded);
        assertEquals(before + 1, vehicles.getNumVehicles());
        assertEquals("Porsche", vehicles.getVehicle(loaded).make);
        assertEquals("GT3 RS", vehicles.getVehicle(loaded).style);
    }

    @Test
    public void groupsFromTheServerAreListedAndTheGroupLinksOpenThemToJoinAndLeave() throws Exception {
        server.addGroup(4200, PositionSets.defaultGroupType, 0, 0x140, "Sunday Riders", "Sundays at the ring", "owner@example.org", null);
        server.addGroup(4300, PositionSets.defaultGroupType, 0, 0x140, "Friday Karts", "Fridays at the kart track", "owner@example.org", null);
        Application app = RuntimeEnvironment.getApplication();
        // started offline, the Groups tile shows once the server is set in the settings
        PoorMansPalmOS.PrefSetAppStringPreference("kHostname", "");
        // Launched with an empty host name, the home screen shows no Groups tile on the Friends
        // screen.
        ActivityController<LapTimerTiledActivity> launched = launched();
        LapTimerTiledActivity home = launched.get();
        tap(home, "Friends");
        assertFalse(hasTile(home, "Groups"));
        // Pausing and resuming lets the home screen pick up the new host name, after which the
        // Groups tile is there to tap.
        launched.pause();
        PoorMansPalmOS.PrefSetAppStringPreference("kHostname", "127.0.0.1");
        launched.resume();
        tap(home, "Groups");
        // The tap only records the start of GroupsActivity; the test builds that activity from the
        // recorded intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GroupsActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<GroupsActivity> overview = Robolectric.buildActivity(GroupsActivity.class, started).setup();
        GroupsActivity groups = overview.get();
        // The overview loads from the server, and each row shows the owner's address after "by".
        ClientServerTest.waitFor(() -> listed(groups).toString().contains("Sunday Riders"));
        assertTrue(listed(groups).toString(), listed(groups).toString().contains("by owner@example.org"));
        // The overview is taken through its lifecycle to destroy before the link pages are opened.
        overview.pause().stop().destroy();

        // the group's link opens its page, where a nickname joins it and Leave leaves it
        ActivityController<GroupsActivity> first = groupLink(4200);
        GroupsActivity page = first.get();
        join(page, "Max");
        PositionSets sets = Globals.getLaps().getPositionSets();
        // The joined group is kept as a position set: its status reads 1 after joining and 4 after
        // Leave, and the nickname is stored by group ID.
        int index = sets.getPositionSetIndexForGroupOrTrackID(4200);
        assertEquals(1, sets.getPositionSetStatus(index));
        assertEquals("Max", sets.getNickname(4200));
        page.findViewById(R.id.leaveButton).performClick();
        assertEquals(4, sets.getPositionSetStatus(index));
        first.pause().stop().destroy();

        // another group's link opens that group's page; joined there, the server has the membership once the user's settings (More) are left
        GroupsActivity other = groupLink(4300).get();
        ViewPager pager = other.findViewById(R.id.view_pager);
        // The link opens the pager on the page whose item ID is the group ID, 4300.
        assertEquals(4300, ((FragmentPagerAdapter) pager.getAdapter()).getItemId(pager.getCurrentItem()));
        join(other, "Max");
        other.findViewById(R.id.moreButton).performClick();
        // More starts the settings screen for a result; the test builds that screen, finishes it
        // at once and hands its result code and intent back to the group page, as returning from
        // settings would.
        ShadowActivity.IntentForResult more = shadowOf(other).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, more.intent).setup().get();
        settings.finish();
        shadowOf(other).receiveResult(more.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        List<Boolean> member = new ArrayList<>();
        // Each callback records whether it reported group 4300 as a membership; the test waits for
        // three callbacks and needs at least one true.
        Globals.getClientServer().requestGroupList((event, groupID, groupType, code, isMember) -> member.add(groupID == 4300 && isMember));
        ClientServerTest.waitFor(() -> member.size() == 3);
        assertTrue(member.toString(), member.contains(true));

        // left, the page shows the overview, which the menu's refresh reloads from the server
        other.findViewById(R.id.leaveButton).performClick();
        // A group added after the page has loaded can only appear if refresh asks the server
        // again.
        server.addGroup(4400, PositionSets.defaultGroupType, 0, 0x140, "Monday Cruisers", "Mondays on the coast", "owner@example.org", null);
        shadowOf(other).clickMenuItem(R.id.refresh_button);
        ClientServerTest.waitFor(() -> listed(other).toString().contains("Monday Cruisers"));
    }

    /** The group's page as its link opens it. */
    static ActivityController<GroupsActivity> groupLink(int groupID) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The link carries the group ID and a list code; the main looper is then idled for 1200 ms
        // so that the work the link activity posts has run.
        Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("laptimer://group?groupid=" + groupID + "&listcode=77"))).setup();
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        Intent link = shadowOf(app).getNextStartedActivity();
        // Other started activities are skipped until the GroupsActivity intent turns up; if none
        // does, link ends as null.
        while (link != null && !GroupsActivity.class.getName().equals(link.getComponent().getClassName()))
            link = shadowOf(app).getNextStartedActivity();
        assertEquals(groupID, link.getIntExtra("groupID", 0));
        ActivityController<GroupsActivity> page = Robolectric.buildActivity(GroupsActivity.class, link).setup();
        // The page is ready once the group's position set exists and the nickname field is laid
        // out.
        ClientServerTest.waitFor(() -> Globals.getLaps().getPositionSets().isGroupSet(groupID) && page.get().findViewById(R.id.nickOrRealNameTextField) != null);
        return page;
    }

    /** Joins the group of the page shown: its nickname typed, then Done. */
    static void join(GroupsActivity page, String nickname) {
        EditText name = (EditText) page.findViewById(R.id.nickOrRealNameTextField);
        name.setText(nickname);
        // The Done editor action submits the nickname, and that is how the page joins the group.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** The home screen's tile of that title, null if none shows. */
    static TileCell tile(LapTimerTiledActivity home, String title) {
        // The tiles live in the view of the fragment held in contentFragment; only cells that have
        // a titleLabel are compared.
        TiledLayout tiles = (TiledLayout) home.getSupportFragmentManager().findFragmentById(R.id.contentFragment).getView().findViewById(R.id.tiles);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            TextView label = (TextView) tiles.getTileCell(i).findViewById(R.id.titleLabel);
            // contentEquals compares the label's CharSequence with the title by content, so a
            // styled label still matches.
            if (label != null && title.contentEquals(label.getText()))
                return tiles.getTileCell(i);
        }
        return null;
    }

    public static boolean hasTile(LapTimerTiledActivity home, String title) {
        return tile(home, title) != null;
    }

    /** Taps the home screen's tile of that title. */
    public static void tap(LapTimerTiledActivity home, String title) {
        TileCell cell = tile(home, title);
        if (cell == null)
            throw new AssertionError("no tile " + title);
        cell.performClick();
        // Idling runs the work the click posted, such as starting another screen, before the
        // caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    /** The home screen as the launcher starts it, with what it puts over itself dismissed. */
    public static LapTimerTiledActivity home() {
        return launched().get();
    }

    static ActivityController<LapTimerTiledActivity> launched() {
        Application app = RuntimeEnvironment.getApplication();
        // Uses the package's launcher intent, so the home screen starts as it would from the
        // launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<LapTimerTiledActivity> home = Robolectric.buildActivity(LapTimerTiledActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();
        while (shadowOf(app).getNextStartedActivity() != null) ; // About, permission request
        return home;
    }

    /** The texts of all rows of a screen's list. */
    public static List<String> listed(Activity activity) {
        // The screen must have a ListView with android.R.id.list; each row's view is built from
        // the adapter without a recycled view, and LapListTest.texts adds that row's texts in row
        // order.
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            LapListTest.texts(list.getAdapter().getView(i, null, list), texts);
        return texts;
    }
}
