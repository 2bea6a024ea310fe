/*
 * Hosts the main tile menu and routes the user from it to the app's screens, importers and
 * assistants. The tile tree is loaded once from the Tiles.json asset into a static JSON cache,
 * pruned to known cell classes, and then rebuilt in onCreate: favorites saved in preferences are
 * put back, and every tile gets availability and visibility flags. Badges, icons and titles are
 * written straight into that shared cache, and the TileHost fragments are then refreshed to show
 * it. Menu items, activity results and opened files or deep links all arrive here and are
 * dispatched to activities, importers or the current Assistant.
 */
package com.obrivik.laptimer.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.GPSLibraryApplication;
import com.obrivik.gpslibrary.activities.PermissionRequestingActivity;
import com.obrivik.gpslibrary.activities.TopLevelActivity;
import com.obrivik.gpslibrary.model.ClientServer;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.GPXImporter;
import com.obrivik.gpslibrary.model.LapTimerXMLImporter;
import com.obrivik.gpslibrary.model.LogFileImporter;
import com.obrivik.gpslibrary.model.NMEAImporter;
import com.obrivik.gpslibrary.model.Pozyx;
import com.obrivik.gpslibrary.model.UserManager;
import com.obrivik.gpslibrary.model.VBOImporter;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.sensors.SensorsManager;
import com.obrivik.gpslibrary.utility.Set256Type;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.assistants.Assistant;
import com.obrivik.laptimer.activities.assistants.AutocrossAssistant;
import com.obrivik.laptimer.activities.assistants.CalibrationAssistant;
import com.obrivik.laptimer.activities.assistants.DefineIndoorAssistant;
import com.obrivik.laptimer.activities.assistants.DefineUserAssistant;
import com.obrivik.laptimer.activities.assistants.LoadTrackAssistant;
import com.obrivik.laptimer.activities.assistants.NewTrackAssistant;
import com.obrivik.laptimer.activities.groups.GroupsActivity;
import com.obrivik.laptimer.activities.sportchrono.AccelerationActivity;
import com.obrivik.laptimer.activities.sportchrono.BikeTimerActivity;
import com.obrivik.laptimer.activities.sportchrono.GPSActivity;
import com.obrivik.laptimer.activities.sportchrono.MapActivity;
import com.obrivik.laptimer.activities.sportchrono.OBDActivity;
import com.obrivik.laptimer.activities.sportchrono.OnlineRacingActivity;
import com.obrivik.laptimer.activities.sportchrono.PerformanceActivity;
import com.obrivik.laptimer.activities.sportchrono.SatellitesActivity;
import com.obrivik.laptimer.activities.sportchrono.SpeedoActivity;
import com.obrivik.laptimer.activities.sportchrono.TimerActivity;
import com.obrivik.laptimer.activities.sportchrono.TiresActivity;
import com.obrivik.laptimer.activities.sportchrono.TripActivity;
import com.obrivik.laptimer.activities.web.ClassificationActivity;
import com.obrivik.laptimer.activities.web.ClubActivity;
import com.obrivik.laptimer.activities.web.FacebookActivity;
import com.obrivik.laptimer.activities.web.ForumActivity;
import com.obrivik.laptimer.views.tiles.FriendsMapTileCell;
import com.obrivik.laptimer.views.tiles.HealthStatusTileCell;
import com.obrivik.laptimer.views.tiles.HelpTileCell;
import com.obrivik.laptimer.views.tiles.LapsTileCell;
import com.obrivik.tripmaster.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AddOnsManager;
import unnamed.AppAutomationHandler;
import unnamed.BaseFragment;
import com.google.android.gms.common.GooglePlayServicesUtil;
import unnamed.DeepLinkHandler;
import androidx.fragment.app.FragmentTransaction;
import unnamed.HoverController;
import unnamed.IndexPath;
import unnamed.KartTagHelper;
import unnamed.MainThreadUtils;
import unnamed.ScriptImporter;
import unnamed.TileHost;
import unnamed.TrackSetImporter;

public class LapTimerTiledActivity extends TopLevelActivity implements HoverController.HoverHost, GPSNotificationCenter.GPSNotificationListener{

    /**
     * Created in onCreate and used by onActivityResult, onResume and onPause, so those callbacks
     * rely on onCreate having run first.
     */
    private HoverController menuController;
    /**
     * The assistant that activity results and onStart are forwarded to. Menu selections,
     * driveAssistant and the finish callback clear it to null.
     */
    private Assistant currentAssistant;

    /**
     * Set in onCreate to the most recently created instance and never cleared here. getInstance()
     * and clearCurrentAssistant() depend on it being non-null.
     */
    public static LapTimerTiledActivity instance;
    /**
     * Lazily built lookup from a tile's "class" string to a Java class. It is static, so it is
     * filled once per process on the first cellClassForName call.
     */
    private static Map cellClassByName = null;

    /**
     * Process-wide cache of the pruned tile tree. Every tile lookup and every badge or icon update
     * reads and edits this same object in place.
     */
    private static JSONObject tilesConfig = null;

    /**
     * Passed to each reflectively created assistant, so that its finish reaches
     * onAssistantFinished on this activity and clears currentAssistant.
     */
    private Assistant.OnFinishListener assistantFinishListener = new Assistant.OnFinishListener() {
        @Override
        public void onAssistantFinished(Assistant assistant) {
            LapTimerTiledActivity.this.onAssistantFinished(assistant);
        }
    };

    /**
     * Request codes matched in onActivityResult; each one fixes which extra is read and where the
     * selection goes.
     */
    private final static int SELECT_PRIMARY_VEHICLE_REQUEST_CODE = 1;
    private final static int SELECT_SECONDARY_VEHICLE_REQUEST_CODE = 2;
    private final static int SELECT_PRIMARY_VEHICLE_CHANGE_REQUEST_CODE = 3;
    private final static int SELECT_TRACK_REQUEST_CODE = 4;
    private final static int SELECT_VEHICLE_REQUEST_CODE = 6;
    private final static int GET_KART_TAG_INDOOR = 7;
    private final static int GET_KART_TAG_LAPLIST = 8;

    /**
     * Applies a vehicle picked for the VIN that the sensors report. Index 0 and any index at or
     * above getNumVehicles are ignored, and so is the default 0 that onActivityResult passes when
     * the extra is missing. For example, with 3 vehicles, index 2 is handled and index 3 is not.
     */
    private void selectVehicleForVin(int selectedItem) {
        if (Tracing.isClassEnabled(4))
            Tracing.TRACE(4, 0, "call to LapTimerAppDelegate::selectVehicleForVIN: (.)");

        if (selectedItem != 0 && selectedItem < Globals.getVehicles().getNumVehicles())
        {
            String vinString;
            Vehicles.VehicleType vehicle;
            Set256Type missingAttributes;
            boolean canReadVIN;

            if (Tracing.isClassEnabled(4))
                Tracing.TRACE(4, 4, "vehicle# selected: " + selectedItem);

            // The VIN comes from the live sensor fixes and is stored on the chosen vehicle's
            // record before that record is written back.
            vinString = Globals.getFixes().getSensors().getVIN();

            if (Tracing.isClassEnabled(4))
                Tracing.TRACE(4, 4, "vinString = " + vinString + ", vehicleIndex = " + selectedItem);

            vehicle = Globals.getVehicles().getVehicle(selectedItem);
            vehicle.vin = vinString;

            missingAttributes = new Set256Type();
            // The missing-attributes set is filled by verifyAttributesForOBDDetails, and the later
            // dialog lists exactly those channels. canReadVIN is true when that call returns
            // false.
            canReadVIN = !Globals.getVehicles().verifyAttributesForOBDDetails(selectedItem, missingAttributes);

            // The vehicle record now carries the new VIN, and changeVehicle stores it. Only after
            // that is the vehicle made current and its defaults refreshed from the sensors.
            Globals.getVehicles().changeVehicle(selectedItem, vehicle);

            if (Tracing.isClassEnabled(4))
                Tracing.TRACE(4, 4, "VIN written to vehicle");

            if (canReadVIN)   // if not all OBD channels are available, inform the user
            {
                String chans = StringUtils.channelNames(missingAttributes);
                Dialog.show(9140, Globals.getVehicles().getVehicleName((short) selectedItem), chans);
            }

            // set this vehicle as the current one
            Globals.getVehicles().setCurrentVehicle(selectedItem);

            // update the defaults settings of the vehicle
            Globals.getVehicles().updateCurrentVehicleFromSensors();
        }

        if (Tracing.isClassEnabled(4))
            Tracing.TRACE(4, 1, "LapTimerAppDelegate::selectVehicleForVIN: () returns");
    }

    /**
     * Makes the picked vehicle current and updates it from the sensors. Unlike selectVehicleForVin
     * it writes no VIN and shows no dialog. The same range check applies: 0 and indexes past the
     * vehicle count are ignored.
     */
    private void selectVehicleForSpeedAndCadence(int selectedItem) {
        if (Tracing.isClassEnabled(4))
            Tracing.TRACE(4, 0, "call to LapTimerAppDelegate::selectVehicleForSpeedAndCadenceUUID: (.)");

        if (selectedItem != 0 && selectedItem < Globals.getVehicles().getNumVehicles())
        {
            if (Tracing.isClassEnabled(4))
                Tracing.TRACE(4, 4, "vehicle# selected: " + selectedItem);

            Globals.getVehicles().setCurrentVehicle(selectedItem);
            Globals.getVehicles().updateCurrentVehicleFromSensors();
        }

        if (Tracing.isClassEnabled(4))
            Tracing.TRACE(4, 1, "LapTimerAppDelegate::selectVehicleForSpeedAndCadenceUUID: () returns");
    }

    /**
     * Static entry point for other screens. It dereferences the static instance, so it must not
     * run before any LapTimerTiledActivity has been created.
     */
    public static void clearCurrentAssistant(){
        getInstance().currentAssistant = null;
    }

    @Override
    public void onActivityResult(int request, int result, Intent data){
        super.onActivityResult(request, result, data);
        // The hover menu controller gets the first chance at every result. If it reports the
        // result as handled, none of the request codes below are examined.
        if(menuController.onActivityResult(request, result, data))return;

        switch(request){
            case SELECT_PRIMARY_VEHICLE_REQUEST_CODE:{
                if(result == RESULT_OK){
                    int selection = data.getIntExtra("selectedIndex", 0);
                    selectVehicleForVin(selection);
                }
            }break;
            case SELECT_SECONDARY_VEHICLE_REQUEST_CODE:{
                if(result == RESULT_OK){
                    int selection = data.getIntExtra("selectedIndex", 0);
                    selectVehicleForSpeedAndCadence(selection);
                }
            }break;
            // Forwarded only when the running assistant is a DefineUserAssistant. Otherwise, for
            // example after a menu item has cleared currentAssistant, the result is dropped.
            case SELECT_PRIMARY_VEHICLE_CHANGE_REQUEST_CODE:{
                if(result == RESULT_OK && currentAssistant instanceof DefineUserAssistant){
                    int selection = data.getIntExtra("selectedIndex", 0);
                    ((DefineUserAssistant)currentAssistant).selectVehicle(selection);
                }
            }break;
            case SELECT_TRACK_REQUEST_CODE:{
                if(result == RESULT_OK && currentAssistant instanceof LoadTrackAssistant){
                    int selection = data.getIntExtra("selectedIndex", 0);
                    ((LoadTrackAssistant)currentAssistant).setTrackIndex(selection);
                }
            }break;
            case SELECT_VEHICLE_REQUEST_CODE:{
                if(result == RESULT_OK && currentAssistant instanceof DefineUserAssistant){
                    int selection = data.getIntExtra("vehicleIndex", 0);
                    ((DefineUserAssistant)currentAssistant).restoreVehicle(selection);
                }
            }break;
            // Result of the tag dialog shown for a Pozyx track imported in openPath. The tag is
            // stored first, then the laps' current track is opened on the map. A missing extra
            // stores tag 0.
            case GET_KART_TAG_INDOOR:{
                if(result == RESULT_OK){
                    //set the tag
                    long tag = data.getLongExtra("value", 0L);
                    KartTagHelper.setTagId(tag);
                    //then open
                    openTrack(Globals.getLaps().getCurrentTrack());
                }
            }break;
            // Same tag flow, but the stored tag is passed to a running DefineIndoorAssistant,
            // which only refreshes its status and opens no map.
            case GET_KART_TAG_LAPLIST:{
                //be sure current assistant is a define indoor assistant
                if(result == RESULT_OK && currentAssistant instanceof DefineIndoorAssistant){
                    //set the tag
                    long tag = data.getLongExtra("value", 0L);
                    KartTagHelper.setTagId(tag);
                    ((DefineIndoorAssistant)currentAssistant).refreshStatus();
                }
            }
        }
    }

    /**
     * Reads the whole stream as text, joining lines with no separator. That is harmless for the
     * JSON tile file. An IOException is printed and whatever was read up to that point is
     * returned, so a partial read can later fail JSON parsing.
     */
    private static String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = null;
        try {
            String line;
            r = new BufferedReader(new InputStreamReader(is));
            while ((line = r.readLine()) != null) {
                sb.append(line);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally{
            if (r != null) {
                try {
                    r.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    /**
     * Returns the build flag Defines.navigationHoverEnabled as is.
     */
    @Override
    public boolean usesNavigationHover(){
        return Defines.navigationHoverEnabled ? true : false;
    }

    /**
     * The order matters here: instance is set first for the static helpers, restoreTiles prepares
     * the tile cache before any TileHost reads it, and menuController is created before any result
     * or resume callback can use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_laptimertiled);
        configure(true, R.menu.activity_tiled, 0);
        GPSLibraryApplication application = (GPSLibraryApplication)getApplication();
        // Push registration is tried only when checkPlayServices passes and the pushEnabled flag
        // is set.
        if(application.checkPlayServices(this)){
            if(Defines.pushEnabled){
                application.registerPush(this);
            }
        }
        GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(18016492847104000L, this);
        restoreTiles();

        // The root tile fragment always has tag "0". It is added only when none exists, so an
        // activity recreated with restored fragment state does not get a second root.
        if(getSupportFragmentManager().findFragmentByTag(String.valueOf(0)) == null){
            showTiledFragment(null, false);
        }

        menuController = HoverController.create(this, this);

        // Fine location is requested on each creation. A denial shows an explanation dialog, and a
        // fresh grant makes the sensors manager reconnect GPS as needed.
        requestPermission("android.permission.ACCESS_FINE_LOCATION", new PermissionRequestingActivity.PermissionResultListener(){
            @Override
            public void onPermissionResult(PermissionRequestingActivity.PermissionResult result){
                switch(result){
                    case NotGranted:{
                        Dialog.show(9342, Defines.appName);
                    }break;
                    case GrantedNewly:
                        //status changed -> start GPS if required
                        SensorsManager.getInstance().adjustGpsConnections();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * The configuration menu item only asks the hover menu controller to refresh itself.
     */
    void onShowConfiguration(View view){
        menuController.refresh();
    }

    /**
     * Each mask selects a group of notification bits, and a single event can match several masks,
     * which then causes several refreshes in this order. refreshVehicleBadges may itself call
     * refreshTiles, and updateRaceTile(true) refreshes again if an icon changes.
     */
    @Override
    public void onEvent(long what, Object message){
        if((what & 0x40000300000000L) != 0){
            refreshVehicleBadges();
        }
        if((what & 0xe3a0000000L) != 0){
            refreshBadges();
        }
        if((what & 0x10080400000L) != 0){
            refreshTiles();
        }
        if((what & 0x8700000000L) != 0){
            updateRaceTile(true);
        }
    }

    @Override
    public void onResume(){
        if(Tracing.isClassEnabled(25)){
            Tracing.TRACE(25, 4, "in LapTimerTiledActivity::onResume ()");
        }
        super.onResume();
        GPSLibraryApplication application = (GPSLibraryApplication)getApplication();
        application.checkPlayServices(this);
        // Applies any hover menu refresh that was deferred while the activity was not in front.
        menuController.applyPendingRefresh();
        // A server or vehicle set on another screen shows or hides its tiles on the way back.
        refreshVehicleBadges();
    }

    @Override
    public void onPause(){
        super.onPause();
        //make sure we hide the menu if needed
        menuController.setHoverVisible(false);
    }

    @Override
    public void onDestroy(){
        GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(977646125056L, this);
        super.onDestroy();
    }

    static public LapTimerTiledActivity getInstance(){
        return instance;
    }

    /**
     * Brings this activity's class to the front with FLAG_ACTIVITY_CLEAR_TOP, which removes
     * activities above an existing instance in the task. The open* helpers call it with kill false
     * before starting their target, so the target lands directly above the tile screen. With kill
     * true the activity also finishes and the whole process is killed right after the start
     * request.
     */
    public void restart(boolean kill){
        Intent mStartActivity = new Intent(getApplicationContext(), getClass());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mStartActivity);
        if(kill){
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }


    /**
     * Starts an activity by class with no extras. The startActivity override below adds its own
     * trace lines inside this one.
     */
    public void startActivityByClass(Class cls){
        if(Tracing.isClassEnabled(25)){
            Tracing.TRACE(25, 0, "call to LapTimerTiledActivity::startActivity (cls: " + cls.getSimpleName() + ")");
        }
        Intent intent = new Intent(this, cls);
        startActivity(intent);
        if(Tracing.isClassEnabled(25)){
            Tracing.TRACE(25, 1, "LapTimerTiledActivity::startActivity () returns");
        }
    }

    @Override
    public void startActivity(Intent intent){
        if(Tracing.isClassEnabled(25)){
            Tracing.TRACE(25, 0, "call to LapTimerTiledActivity::startActivity (intent: .)");
        }
        super.startActivity(intent);
        if(Tracing.isClassEnabled(25)){
            Tracing.TRACE(25, 1, "LapTimerTiledActivity::startActivity () returns");
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int code){
        if(Tracing.isClassEnabled(25)){
            Tracing.TRACE(25, 0, "call to LapTimerTiledActivity::startActivityForResult (intent: ., requestCode: " + code + ")");
        }
        super.startActivityForResult(intent, code);
        if(Tracing.isClassEnabled(25)){
            Tracing.TRACE(25, 1, "LapTimerTiledActivity::startActivityForResult () returns");
        }
    }

    /**
     * Any menu selection, even an unknown id, first drops the current assistant, so a later
     * activity result aimed at it is ignored. Add-on screens (Engine, Online, Performance, Speedo,
     * Video) open only when their product is available; otherwise dialog 9650 appears. Those items
     * still return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        currentAssistant = null;
        switch(item.getItemId()){
            case android.R.id.home:{
                return super.onOptionsItemSelected(item);
            }
            case R.id.acceleration_view:{
                startActivityByClass(AccelerationActivity.class);
                return true;
            }
            case R.id.biketimer_view:{
                startActivityByClass(BikeTimerActivity.class);
                return true;
            }
            case R.id.classification_view:{
                startActivityByClass(ClassificationActivity.class);
                return true;
            }
            case R.id.club_view:{
                startActivityByClass(ClubActivity.class);
                return true;
            }
            case R.id.databases_view:{
                startActivityByClass(DatabasesActivity.class);
                return true;
            }
            case R.id.facebook_view:{
                startActivityByClass(FacebookActivity.class);
                return true;
            }
            case R.id.forum_view:{
                startActivityByClass(ForumActivity.class);
                return true;
            }
            case R.id.gps_view:{
                startActivityByClass(GPSActivity.class);
                return true;
            }
            case R.id.groups_view:{
                startActivityByClass(GroupsActivity.class);
                return true;
            }
            case R.id.help_view:{
                startActivityByClass(HelpActivity.class);
                return true;
            }
            case R.id.information_view:{
                startActivityByClass(AboutActivity.class);
                return true;
            }
            case R.id.laplist_view:{
                startActivityByClass(LapListActivity.class);
                return true;
            }
            case R.id.map_view:{
                startActivityByClass(MapActivity.class);
                return true;
            }
            case R.id.obd_view:{
                if(AddOnsManager.isProductAvailable(Defines.productEngine)){
                    startActivityByClass(OBDActivity.class);
                }
                else{
                    Dialog.show(9650);
                }
                return true;
            }
            case R.id.online_view:{
                if(AddOnsManager.isProductAvailable(Defines.productOnline)){
                    startActivityByClass(OnlineRacingActivity.class);
                }
                else{
                    Dialog.show(9650);
                }
                return true;
            }
            case R.id.performance_view:{
                if(AddOnsManager.isProductAvailable(Defines.productPerformance)){
                    startActivityByClass(PerformanceActivity.class);
                }
                else{
                    Dialog.show(9650);
                }
                return true;
            }
            case R.id.satellites_view:{
                startActivityByClass(SatellitesActivity.class);
                return true;
            }
            case R.id.sensors_view:{
                startActivityByClass(SensorListActivity.class);
                return true;
            }
            case R.id.settings_view:{
                startActivityByClass(SettingsActivity.class);
                return true;
            }
            case R.id.showConfiguration:{
                onShowConfiguration(item.getActionView());
                return true;
            }
            case R.id.speedo_view:{
                if(AddOnsManager.isProductAvailable(Defines.productSpeedo)){
                    startActivityByClass(SpeedoActivity.class);
                }
                else{
                    Dialog.show(9650);
                }
                return true;
            }
            case R.id.timer_view:{
                startActivityByClass(TimerActivity.class);
                return true;
            }
            case R.id.tires_view:{
                startActivityByClass(TiresActivity.class);
                return true;
            }
            case R.id.tracks_view:{
                startActivityByClass(AddOnListActivity.class);
                return true;
            }
            case R.id.trip_view:{
                startActivityByClass(TripActivity.class);
                return true;
            }
            case R.id.vehicles_view:{
                startActivityByClass(VehicleListActivity.class);
                return true;
            }
            case R.id.videolist_view:{
                if(AddOnsManager.isProductAvailable(Defines.productVideo)){
                    startActivityByClass(VideoListActivity.class);
                }
                else{
                    Dialog.show(9650);
                }
                return true;
            }
            default:{
                return false;
            }
        }
    }

    /**
     * Handles only paths that DeepLinkHandler recognizes. tryEnter(true) acts as a gate: when it
     * refuses, nothing is scheduled and false is returned. When it accepts, the link is handled on
     * the main thread after 500 ms, once tryEnter(false) has been called. true means the handling
     * was scheduled, not that it succeeded.
     */
    public boolean runDeferredImport(final String path){
        final DeepLinkHandler deepLinkHandler = new DeepLinkHandler();
        if(deepLinkHandler.isDeepLink(path)){
            if(AppAutomationHandler.tryEnter(true)){
                MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask(){
                    @Override
                    public void execute(){
                        AppAutomationHandler.tryEnter(false);
                        deepLinkHandler.handleDeepLink(path, getApplicationContext());
                    }
                }, 500L);

                return true;
            }
        }
        return false;
    }

    /**
     * Picks an importer from the file's extension. The importers are tried in a fixed order:
     * script, LapTimer XML, POI set, NMEA, GPX, VBO. The first that accepts the extension sets
     * valid, and the later tests are skipped. Example: "/sdcard/logs/run.gpx" gives extension
     * ".gpx" and file name "run.gpx". A path with no separator, no dot, or a dot before the last
     * separator, such as "/data.d/file", does nothing at all and shows no error dialog.
     */
    public void openPath(final String path){
        if(Tracing.isClassEnabled(25)){
            Tracing.TRACE(25, 0, "call to LapTimerTiledActivity::openPath (path: " + path + ")");
        }
        String extensionWithDot, fileName;
        int dotPos = path.lastIndexOf('.');
        int slashPos = path.lastIndexOf(File.separator);
        if(slashPos >= 0 && dotPos >= 0 && dotPos > slashPos){
            extensionWithDot = path.substring(dotPos);
            fileName = path.substring(slashPos + 1);
            boolean valid = false;
            //test for scripting
            final ScriptImporter scriptImporter = new ScriptImporter();
            valid = scriptImporter.isHscrlFile(extensionWithDot);
            if(Tracing.isClassEnabled(25)){
                Tracing.TRACE(25, 4, "testing ScriptImporter: " + valid);
            }
            if(valid){
                // Dialog 8900 asks for confirmation with the file name. Selection 0 starts the
                // import, and any other selection does nothing.
                Dialog.show(8900, fileName, new Dialog.DialogResultListener(){
                    @Override
                    public void onSelection(int selection){
                        if(selection == 0){
                            scriptImporter.importScript(path, false, null);
                        }
                    }
                });
            }
            // test for LapTimer XML files
            if(!valid){
                // This importer is released on completion of an import, when the user declines,
                // or when it cannot import the extension.
                final LapTimerXMLImporter importer = new LapTimerXMLImporter();
                // Every importer created below is released on each path: after its import
                // completes, when the user declines, or straight away when it rejects the
                // extension. This keeps exactly one releasePeer call per importer.
                valid = importer.canImport(extensionWithDot);
                if(Tracing.isClassEnabled(25)){
                    Tracing.TRACE(25, 4, "testing LapTimerXMLImporter: " + valid);
                }
                if(valid){
                    Dialog.show(8900, fileName, new Dialog.DialogResultListener(){
                        @Override
                        public void onSelection(int selection){
                            if(selection == 0){
                                importer.importFile(path, true, false, new LapTimerXMLImporter.ImportFileListener(){
                                    @Override
                                    public void onCompletion(boolean success, int importedTrackCount){
                                        importer.releasePeer();
                                    }
                                });
                            }
                            else{
                                importer.releasePeer();
                            }
                        }
                    });
                }
                else{
                    importer.releasePeer();
                }
            }
            // test for POI set files
            if(!valid){
                // POI sets are recognised by two exact, case-sensitive extensions, and they import
                // without a confirmation dialog.
                if(extensionWithDot.equals(".hpoiz") || extensionWithDot.equals(".hpoil")){
                    valid = true;
                }
                if(Tracing.isClassEnabled(25)){
                    Tracing.TRACE(25, 4, "testing POISet import: " + valid);
                }
                if(valid){
                    TrackSetImporter.importPoiSetFile(path, false, GPSLibraryApplication.getInstance(), new TrackSetImporter.ImportCompletionListener(){
                        @Override
                        public void onImportCompleted(boolean success, int trackIndex, Context a_context){
                            if(success){
                                // A completed import reporting trackIndex 0xFF opens nothing. With
                                // scripting enabled, a Pozyx track first asks for a kart tag, and
                                // onActivityResult opens the track once the tag arrives. Any other
                                // track opens on the map straight away.
                                if(trackIndex != 0xFF){
                                    if(Defines.isScriptingEnabled()){
                                        boolean isPozyx = Pozyx.PozyxIsPozyxTrack(trackIndex);
                                        if(isPozyx){
                                            //gli chiedo il tag
                                            KartTagHelper.showTagIdDialog(LapTimerTiledActivity.this, GET_KART_TAG_INDOOR);
                                        }
                                        else{
                                            openTrack(trackIndex);
                                        }
                                    }
                                    else
                                        openTrack(trackIndex);

                                }
                            }
                        }
                    });
                }
            }
            // NMEA, GPX and VBO below use the same confirm, import and release pattern through
            // LogFileImporter's completion listener.
            if(!valid){
                final NMEAImporter importer = new NMEAImporter();
                valid = importer.canImport(extensionWithDot);
                if(Tracing.isClassEnabled(25)){
                    Tracing.TRACE(25, 4, "testing NMEAImporter: " + valid);
                }
                if(valid){
                    Dialog.show(8900, fileName, new Dialog.DialogResultListener(){
                        @Override
                        public void onSelection(int selection){
                            if(selection == 0){
                                importer.importFile(path, new LogFileImporter.ImportFileListener(){
                                    @Override
                                    public void onCompletion(boolean success){
                                        importer.releasePeer();
                                    }
                                });
                            }
                            else{
                                importer.releasePeer();
                            }
                        }
                    });
                }
                else{
                    importer.releasePeer();
                }
            }

            if(!valid){
                final GPXImporter importer = new GPXImporter();
                valid = importer.canImport(extensionWithDot);
                if(Tracing.isClassEnabled(25)){
                    Tracing.TRACE(25, 4, "testing GPXImporter: " + valid);
                }
                if(valid){
                    Dialog.show(8900, fileName, new Dialog.DialogResultListener(){
                        @Override
                        public void onSelection(int selection){
                            if(selection == 0){
                                importer.importFile(path, new LogFileImporter.ImportFileListener(){
                                    @Override
                                    public void onCompletion(boolean success){
                                        importer.releasePeer();
                                    }
                                });
                            }
                            else{
                                importer.releasePeer();
                            }
                        }
                    });
                }
                else{
                    importer.releasePeer();
                }
            }

            if(!valid){
                final VBOImporter importer = new VBOImporter();
                valid = importer.canImport(extensionWithDot);
                if(Tracing.isClassEnabled(25)){
                    Tracing.TRACE(25, 4, "testing VBOImporter: " + valid);
                }
                if(valid){
                    Dialog.show(8900, fileName, new Dialog.DialogResultListener(){
                        @Override
                        public void onSelection(int selection){
                            if(selection == 0){
                                importer.importFile(path, new LogFileImporter.ImportFileListener(){
                                    @Override
                                    public void onCompletion(boolean success){
                                        importer.releasePeer();
                                    }
                                });
                            }
                            else{
                                importer.releasePeer();
                            }
                        }
                    });
                }
                else{
                    importer.releasePeer();
                }
            }
            // Reached only when the path had a usable extension and every importer rejected it.
            if(!valid)
                Dialog.show(8902);
        }
        if(Tracing.isClassEnabled(25)){
            Tracing.TRACE(25, 1, "LapTimerTiledActivity::openPath () returns");
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        if(currentAssistant != null){
            if(currentAssistant.isStopped()){
                onAssistantFinished(currentAssistant);
            }
            else{
                currentAssistant.refreshView();
                currentAssistant.start();
            }
        }
    }

    /**
     * Called through assistantFinishListener. It ignores which assistant finished and clears
     * whichever one is current.
     */
    public void onAssistantFinished(Assistant assistant){
        currentAssistant = null;
    }

    /**
     * Drops any assistant and goes to the timer screen through openTimer, so restart runs first.
     */
    public void driveAssistant(View view){
        currentAssistant = null;
        openTimer();
    }

    /**
     * Builds an assistant by reflection. The class must declare a constructor taking (Activity,
     * Assistant.OnFinishListener). Any reflective failure is printed and null is returned. Callers
     * must check for null before setCurrentAssistant, which calls begin on its argument at once.
     */
    public Assistant createAssistant(Class cls) {
        try {
            Constructor constructor = cls.getDeclaredConstructor(Activity.class, Assistant.OnFinishListener.class);
            return (Assistant) constructor.newInstance(this, assistantFinishListener);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores the assistant before begin runs, so results and callbacks raised during begin already
     * find it as current.
     */
    public void setCurrentAssistant(Assistant assistant){
        currentAssistant = assistant;
        currentAssistant.begin();
    }

    public void openTrack(int track){
        // Opens the map only when Play services answer 0, the same condition isTileVisible
        // uses for the "Map" tile. Otherwise nothing happens.
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == 0){
            restart(false);
            Intent intent = new Intent(getApplicationContext(), MapActivity.class);
            intent.putExtra("track", track);
            startActivity(intent);
        }
    }

    /**
     * The openPoi, openMapAtLap and other open* helpers share one pattern: restart(false), then
     * start the target with its extras. Unlike openTrack, they do not check Play services before
     * opening the map.
     */
    public void openPoi(int poi){
        restart(false);
        Intent intent = new Intent(getApplicationContext(), MapActivity.class);
        intent.putExtra("poiIndex", poi);
        startActivity(intent);
    }

    /**
     * The lap's coordinate goes in as separate latitude and longitude extras, next to the lap
     * index.
     */
    public void openMapAtLap(GPSCoordinateType coord, int lap){
        restart(false);
        Intent intent = new Intent(getApplicationContext(), MapActivity.class);
        intent.putExtra("latitude", coord.latitude);
        intent.putExtra("longitude", coord.longitude);
        intent.putExtra("lapIndex", lap);
        startActivity(intent);
    }

    public void openClubLogin(){
        restart(false);
        Intent intent = new Intent(getApplicationContext(), ClubActivity.class);
        intent.putExtra("startWithLogin", true);
        startActivity(intent);
    }

    public void openGps(){
        restart(false);
        startActivity(new Intent(getApplicationContext(), GPSActivity.class));
    }

    public void openSatellites(){
        restart(false);
        startActivity(new Intent(getApplicationContext(), SatellitesActivity.class));
    }

    public void openAcceleration(){
        restart(false);
        startActivity(new Intent(getApplicationContext(), AccelerationActivity.class));
    }

    public void openLapDetails(int lap){
        restart(false);
        Intent intent = new Intent(getApplicationContext(), LapDetailsActivity.class);
        intent.putExtra("lapIndex", lap);
        startActivity(intent);
    }

    public void openLapList(){
        restart(false);
        startActivity(new Intent(getApplicationContext(), LapListActivity.class));
    }

    public void openTimer(){
        restart(false);
        startActivity(new Intent(getApplicationContext(), TimerActivity.class));
    }

    /**
     * The group index and list code are passed as the "groupID" and "listCode" extras.
     */
    public void openGroup(int index, long scroll){
        restart(false);
        Intent intent = new Intent(getApplicationContext(), GroupsActivity.class);
        intent.putExtra("groupID", index);
        intent.putExtra("listCode", scroll);
        startActivity(intent);
    }

    /**
     * Collects the tile fragments by probing tags "0", "1", "2" and so on, stopping at the first
     * tag that is missing. Tag order is depth order, so index 0 is the root. Returns null, not an
     * empty array, when even "0" is absent.
     */
    private TileHost[] getFragments(){
        int i = 0;
        while(getSupportFragmentManager().findFragmentByTag(String.valueOf(i)) != null){
            ++i;
        }
        TileHost[] result = null;
        if(i > 0){
            result = new TileHost[i];
            for(i = 0; i < result.length; ++i){
                result[i] = (TileHost)getSupportFragmentManager().findFragmentByTag(String.valueOf(i));
            }
        }
        return result;
    }

    /**
     * Returns the fragment with the highest consecutive tag, or null when no tile fragment exists.
     */
    private TileHost getTopFragment(){
        TileHost rc = null;
        TileHost[] fragments = getFragments();
        if(fragments != null && fragments.length != 0){
            rc = fragments[fragments.length - 1];
        }
        return rc;
    }

    /**
     * A null or empty definition makes the root page, tagged "0" and kept off the back stack. A
     * non-empty definition stores its indices as the "definition" argument and is tagged one past
     * the current back stack count. For example, with one entry already stacked the new page gets
     * tag "2", which keeps getFragments' consecutive tags intact. An empty but non-null definition
     * still reuses tag "0" yet is added to the back stack.
     */
    public TileHost showTiledFragment(IndexPath definition, boolean animate){
        int fragmentTag = 0;
        TileHost tiled = (TileHost)BaseFragment.instantiate(this, TileHost.class.getName());

        if((definition != null) && (definition.getLength() > 0)){
            Bundle arguments = new Bundle();
            arguments.putIntArray("definition", definition.getIndices());
            tiled.setArguments(arguments);
            fragmentTag = getSupportFragmentManager().getBackStackEntryCount() + 1;
        }

        FragmentTransaction myTransaction = getSupportFragmentManager().beginTransaction();
        myTransaction.replace(R.id.contentFragment, tiled, String.valueOf(fragmentTag));
        if(definition != null)
            myTransaction.addToBackStack(null);
        // The animated case uses the fixed transition code 4097, while 0 sets no transition.
        if(animate)
            myTransaction.setTransition(4097);
        else
            myTransaction.setTransition(0);
        myTransaction.commit();

        return tiled;
    }

    @Override
    public void onBackPressed(){
        // Pops a stacked entry if there is one; otherwise the default back handling finishes the
        // activity.
        if(getFragmentManager().getBackStackEntryCount() != 0)
            getFragmentManager().popBackStack();
        else
            super.onBackPressed();
    }

    /**
     * Maps a tile's "class" string to its class. Some keys are stored with a null value on
     * purpose, and those behave exactly like unknown names: get returns null and filterTile drops
     * the tile. The map is built once and is not synchronized.
     */
    public static Class cellClassForName(String classIdentifier){
        if(cellClassByName == null){
            cellClassByName = new HashMap(30);
            cellClassByName.put("AccelerationController", AccelerationActivity.class);
            cellClassByName.put("AddOnListController", AddOnListActivity.class);
            cellClassByName.put("AutocrossAssistant", AutocrossAssistant.class);
            cellClassByName.put("CalibrationAssistant", CalibrationAssistant.class);
            cellClassByName.put("ChecklistsController", null);
            cellClassByName.put("ClassicController", null);
            cellClassByName.put("ClubController", ClubActivity.class);
            cellClassByName.put("ClassificationController", ClassificationActivity.class);
            cellClassByName.put("TimerController", TimerActivity.class);
            cellClassByName.put("BikeTimerController", BikeTimerActivity.class);
            cellClassByName.put("TiresController", TiresActivity.class);
            cellClassByName.put("DatabasesController", DatabasesActivity.class);
            cellClassByName.put("DefineUserAssistant", DefineUserAssistant.class);
            cellClassByName.put("DefineIndoorAssistant", DefineIndoorAssistant.class);
            cellClassByName.put("GPSController", GPSActivity.class);
            cellClassByName.put("HealthStatusTileCell", HealthStatusTileCell.class);
            cellClassByName.put("HelpTileCell", HelpTileCell.class);
            cellClassByName.put("LapListController", LapListActivity.class);
            cellClassByName.put("LapsTileCell", LapsTileCell.class);
            cellClassByName.put("LoadTrackAssistant", LoadTrackAssistant.class);
            cellClassByName.put("MapController", MapActivity.class);
            cellClassByName.put("NewTrackAssistant", NewTrackAssistant.class);
            cellClassByName.put("OBDController", OBDActivity.class);
            cellClassByName.put("OnlineRacingController", OnlineRacingActivity.class);
            cellClassByName.put("PerformanceController", PerformanceActivity.class);
            cellClassByName.put("POIListController", POIListActivity.class);
            cellClassByName.put("PrimaryVehicleDetailsController", PrimaryVehicleDetailsActivity.class);
            cellClassByName.put("HelpController", HelpActivity.class);
            cellClassByName.put("RacersController", null);
            cellClassByName.put("SatellitesController", SatellitesActivity.class);
            cellClassByName.put("SecondaryVehicleDetailsController", SecondaryVehicleDetailsActivity.class);
            cellClassByName.put("SensorListController", SensorListActivity.class);
            cellClassByName.put("SettingsController", SettingsActivity.class);
            cellClassByName.put("SpeedoController", SpeedoActivity.class);
            cellClassByName.put("TiledController", TileHost.class);
            cellClassByName.put("TripController", TripActivity.class);
            cellClassByName.put("VehicleSelectionController", VehicleListActivity.class);
            cellClassByName.put("VideoListController", VideoListActivity.class);
            cellClassByName.put("GroupsController", GroupsActivity.class);
            cellClassByName.put("FriendsMapTileCell", FriendsMapTileCell.class);
            cellClassByName.put("FacebookController", FacebookActivity.class);
            cellClassByName.put("ForumController", ForumActivity.class);
        }
        Class result = (Class)cellClassByName.get(classIdentifier);

        if(Tracing.isClassEnabled(41)){
            if(result == null)
                Tracing.TRACE(41, 4, "cellClassForName (" + classIdentifier + ") -> null");
            else
                Tracing.TRACE(41, 4, "cellClassForName (" + classIdentifier + ") -> " + result.getName());
        }

        return result;
    }

    /**
     * Filters each tile in the array, and each tile's subtree, keeping only tiles that filterTile
     * accepts. An entry that is not an object is skipped after a printed JSONException. If nothing
     * survives, null is returned instead of an empty array.
     */
    private static JSONArray filterTilesByClass(JSONArray tiles){
        JSONArray result = null;

        if(tiles != null){
            JSONArray remappedTiles = new JSONArray();
            for(int i = 0; i < tiles.length(); ++i){
                try{
                    JSONObject tile = filterTile(tiles.getJSONObject(i));
                    if(tile != null)
                        remappedTiles.put(tile);
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
            if(remappedTiles.length() > 0)
                result = remappedTiles;
        }

        return result;
    }

    /**
     * Returns the same tile object, edited in place, or null when its "class" is missing or
     * unmapped. A kept tile has its "tiles" replaced by the filtered children. When
     * filterTilesByClass returns null, the org.json put with a null value removes the "tiles" key,
     * so the tile becomes a leaf.
     */
    private static JSONObject filterTile(JSONObject tile){
        JSONObject result = tile;
        String viewName = tile.optString("class", null);
        Class cls = cellClassForName(viewName);

        if(cls == null)
            result = null;
        else{
            try{
                // The recursion passes through filterTilesByClass, so the whole subtree is pruned
                // depth first before the parent's array is replaced.
                tile.put("tiles", filterTilesByClass(tile.optJSONArray("tiles")));
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Loads and prunes the tile tree once per process. If opening or parsing fails before
     * tilesConfig is assigned, it stays null and the next call tries again. If the root's own
     * class is unmapped, filterTile turns the cache into null. Callers such as restoreTiles and
     * refreshBadges call methods on the result directly.
     */
    public static JSONObject loadTiles(Context context){
        if(tilesConfig == null){
            AssetManager assetManager = context.getAssets();

            InputStream input;
            String text;

            try{
                input = assetManager.open("Tiles.json");
                text = readStream(input);
                tilesConfig = new JSONObject(text);
                input.close();

                tilesConfig = filterTile(tilesConfig);
            }catch(IOException e){
                Log.e("ERROR", "unable to load Tiles file, check availability");
                e.printStackTrace();
            }catch(JSONException e){
                Log.e("ERROR", "unable to load Tiles file, check syntax");
                e.printStackTrace();
            }
        }
        return tilesConfig;
    }

    /**
     * Depth-first search for a non-favorite tile whose "view" equals the argument. A matching
     * favorite is not returned, but its children are still searched. When nothing matches, the
     * last recursive call's null is what remains in result. restoreTiles uses this to find the
     * original tile that a saved favorite copies.
     */
    JSONObject findTile(String view, JSONObject base){
        JSONObject result = null;

        JSONArray tiles = base.optJSONArray("tiles");
        if(tiles != null)
            for(int i = 0; i < tiles.length(); ++i){
                result = tiles.optJSONObject(i);
                if(result != null){
                    String viewName = result.optString("view");
                    if(view.equals(viewName) && !result.optBoolean("favorite", false))
                        break;
                }
                result = findTile(view, result);
                if(result != null)
                    break;
            }

        return result;
    }

    /**
     * Checks only the top level. The first tile there with a matching view decides, so a
     * non-favorite original placed ahead of its favorite copy makes this return false.
     */
    public static boolean isTileFavorite(String view, Context context){
        boolean rc = false;
        JSONArray tiles = loadTiles(context).optJSONArray("tiles");
        if(tiles != null){
            for(int i = 0; i < tiles.length(); ++i){
                JSONObject neww = tiles.optJSONObject(i);
                if(neww != null && view.equals(neww.optString("view"))){
                    rc = neww.optBoolean("favorite");
                    break;
                }
            }
        }
        return rc;
    }

    /**
     * Marks every tile at every depth with "available", true unless its view is in the given set.
     * It recurses into each tile after updating it, so the whole tree is covered.
     */
    void updateTileAvailability(JSONObject base, Set unavailableControllers){
        JSONArray tiles = base.optJSONArray("tiles");
        if(tiles != null)
            for(int i = 0; i < tiles.length(); ++i){
                JSONObject tile = tiles.optJSONObject(i);
                if(tile != null){
                    String title = tile.optString("view");
                    boolean availability = unavailableControllers.contains(title) ? false : true;

                    try{
                        // Sets the badge "New" only when a tile previously stored
                        // as unavailable becomes available. The first pass over a tile has no
                        // "available" key yet, so it never adds one.
                        if(availability && tile.has("available") && !tile.optBoolean("available"))
                            tile.put("badge", "New");
                        // Writing the flag on every pass is what lets the next pass detect a
                        // change from unavailable to available.
                        tile.put("available", availability);
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                    updateTileAvailability(tile, unavailableControllers);
                }
            }
    }

    /**
     * Decides visibility live from app state. Views that AddOnsManager reports as free product
     * names are hidden. The two vehicle tiles show only when a vehicle of that kind is selected
     * (index not 0), Groups and Online only when ClientServer is not offline, and Map only when
     * Play services answer 0. Every other view is visible.
     */
    boolean isTileVisible(String view){
        if(AddOnsManager.isFreeProductName(view))
            return false;
        if(view.equals("Primary Vehicle"))
            return (Globals.getVehicles().getCurrentVehicle() != 0);
        if(view.equals("Secondary Vehicle"))
            return (Globals.getVehicles().getCurrentSecondaryVehicle() != 0);
        if(view.equals("Groups"))
            return (!ClientServer.isOffline());
        if(view.equals("Online"))
            return (!ClientServer.isOffline());
        if(view.equals("Map"))
            return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == 0);
        return true;
    }

    /**
     * Sets "visible" on every tile at every depth from isTileVisible. It walks the array from the
     * end, so index i - 1 runs from the last tile down to 0. A tile without a "view" throws before
     * its subtree is visited, and that subtree keeps its old flags.
     */
    void updateTileVisibility(JSONObject base){
        JSONArray tiles = base.optJSONArray("tiles");
        if(tiles != null)
            for(int i = tiles.length(); i > 0; --i){
                try{
                    JSONObject tile = tiles.optJSONObject(i - 1);
                    tile.put("visible", isTileVisible(tile.getString("view")));
                    updateTileVisibility(tile);
                }catch(JSONException e){
                    e.printStackTrace();
                }
        }
    }

    /**
     * Compares each of the three views' live visibility with whether a visible, non-favorite tile
     * for it can be found in the cached tree, which reflects the flags set at the last refresh.
     * For example, if no vehicle was selected last time, the Primary Vehicle tile is stored with
     * visible false and the search returns null, giving idx 0. Once a vehicle is chosen
     * lastVisible is 1, the two values differ, and refreshTiles recomputes the flags. Any one
     * mismatch is enough.
     */
    private void refreshVehicleBadges()
    {
        boolean change;
        change = false;
        int lastVisible;
        lastVisible = isTileVisible("Primary Vehicle")?1:0;
        int idx;
        // refresh the tiles when a vehicle or groups tile changed its visibility
        idx=findTileIndexPath("Primary Vehicle",loadTiles(this),true)!=null?1:0;
        change = idx != 0 && lastVisible == 0? true : change;
        change = idx == 0 && lastVisible != 0 ? true : change;
        lastVisible = isTileVisible("Secondary Vehicle")?1:0;
        idx = findTileIndexPath("Secondary Vehicle",loadTiles(this),true)!=null?1:0;

        change = idx != 0 && lastVisible == 0? true : change;
        change = idx == 0 && lastVisible != 0? true : change;
        lastVisible = isTileVisible("Groups")?1:0;
        idx = findTileIndexPath("Groups",loadTiles(this),true)!=null?1:0;
        change = idx != 0 && lastVisible == 0 ? true : change;
        change = idx == 0 && lastVisible != 0 ? true : change;
        if(change){
            refreshTiles();
        }

    }

    /**
     * Rewrites badges directly in the cached tile tree. Lap List and Analysis show today's lap
     * count, or lose the badge at 0. Define User, Define Vehicles, Load Track, Setup and the
     * vehicle tiles get "!" or lose their badge. Afterwards only the topmost fragment is redrawn.
     * A JSONException ends all remaining updates, but that redraw still happens.
     */
    private void refreshBadges(){


        try{
            // update lap count badge
            int lapCount = Globals.getLaps().getOverallNumLapTimesToday();
            // loadTiles can return null, in which case findTileIndexPath would dereference it.
            // This method therefore assumes the tile file loaded.
            IndexPath indexPath = findTileIndexPath("Lap List", loadTiles(LapTimerTiledActivity.this), true);
            if(indexPath != null){
                JSONObject tile = tileForIndexPath(indexPath, this);
                if(lapCount > 0)
                    tile.put("badge", String.valueOf(lapCount));
                else
                    tile.remove("badge");
            }

            // update lap count badge
            indexPath = findTileIndexPath("Analysis", loadTiles(LapTimerTiledActivity.this), true);
            if(indexPath != null){
                JSONObject tile = tileForIndexPath(indexPath, this);
                if(lapCount > 0)
                    tile.put("badge", String.valueOf(lapCount));
                else
                    tile.remove("badge");
            }

            // update driver name badge
            boolean error = (Defines.driverIDRequired && !UserManager.isDriverIDSet());
            // update vehicle selection badge
            error |= (Globals.getVehicles().getCurrentVehicle()==0);

            // findTilesByView returns both the favorite copy and the original when both exist, so
            // each badge reaches every visible place where the tile is shown.
            Vector indexPaths = findTilesByView("Define User", loadTiles(LapTimerTiledActivity.this));
            if(indexPaths != null){
                for(Object obj : indexPaths){
                    JSONObject tile = tileForIndexPath((IndexPath)obj, this);
                    if(error)
                        tile.put("badge", "!");
                    else
                        tile.remove("badge");
                }
            }

            // update vehicle selection badge
            indexPaths = findTilesByView("Define Vehicles", loadTiles(LapTimerTiledActivity.this));
            if(indexPaths != null){
                for(Object obj : indexPaths){
                    JSONObject tile = tileForIndexPath((IndexPath)obj, this);
                    if(Globals.getVehicles().getCurrentVehicle() == 0)
                        tile.put("badge", "!");
                    else
                        tile.remove("badge");
                }
            }

            // open, which drives the Load Track "!", is computed only when lapMode is 0. It is
            // true only when the track database matches one of two exact states, checked by real
            // track count, track names, certificate value and per-track lap counts. Any other
            // lapMode leaves open false and the Load Track badges untouched.
            boolean open = false;
            if(Defines.lapMode == 0){
                // update track selection badge
                if (Globals.getLaps().getNumRealTracks() == 1) open = true;
                if (open && ! Globals.getLaps().getTracknameFromTrack(1).equals ("NordschleifeBTG")) open = false;
                if (open && Globals.getLaps().getCertificateForTrack (1) != 0) open = false;
                if (!open){
                    if (Globals.getLaps().getNumRealTracks() == 2) open = true;
                    if (open && ! Globals.getLaps().getTracknameFromTrack(1).equals ("Mosport")) open = false;
                    if (open && ! Globals.getLaps().getTracknameFromTrack(2).equals ("Spa Francorcham")) open = false;
                    if (open && Globals.getLaps().getNumLapTimesFromTrack(1) != 5) open = false;
                    if (open && Globals.getLaps().getNumLapTimesFromTrack(2) != 2) open = false;
                }

                indexPaths = findTilesByView("Load Track", loadTiles(LapTimerTiledActivity.this));
                if(indexPaths != null){
                    for(Object obj : indexPaths){
                        JSONObject tile = tileForIndexPath((IndexPath)obj, this);
                        if(open)
                            tile.put("badge", "!");
                        else
                            tile.remove("badge");
                    }
                }
            }

            // update set-up badge
            error |= open;
            // The Setup badge combines the earlier checks: a required but unset driver ID, no
            // current vehicle, or open from the Load Track test.
            indexPath = findTileIndexPath("Setup", loadTiles(LapTimerTiledActivity.this), true);
            if(indexPath != null){
                JSONObject tile = tileForIndexPath(indexPath, this);
                if(error)
                    tile.put("badge", "!");
                else
                    tile.remove("badge");
            }

            // update maintenance badges
            indexPaths = findTilesByView("Vehicle List", loadTiles(LapTimerTiledActivity.this));
            if(indexPaths != null){
                for(Object obj : indexPaths){
                    JSONObject tile = tileForIndexPath((IndexPath)obj, this);
                    if(Globals.getVehicles().hasAnyMaintenanceOverdue())
                        tile.put("badge", "!");
                    else
                        tile.remove("badge");
                }
            }
            indexPaths = findTilesByView("Primary Vehicle", loadTiles(LapTimerTiledActivity.this));
            if(indexPaths != null){
                for(Object obj : indexPaths){
                    JSONObject tile = tileForIndexPath((IndexPath)obj, this);
                    if(Globals.getVehicles().hasMaintenanceOverdue(Globals.getVehicles().getCurrentVehicle()))
                        tile.put("badge", "!");
                    else
                        tile.remove("badge");
                }
            }
            indexPaths = findTilesByView("Secondary Vehicle", loadTiles(LapTimerTiledActivity.this));
            if(indexPaths != null){
                for(Object obj : indexPaths){
                    JSONObject tile = tileForIndexPath((IndexPath)obj, this);
                    if(Globals.getVehicles().hasMaintenanceOverdue(Globals.getVehicles().getCurrentSecondaryVehicle()))
                        tile.put("badge", "!");
                    else
                        tile.remove("badge");
                }
            }


        }catch(JSONException e){
            e.printStackTrace();
        }

        // Only the top fragment is refreshed, because that is the page on screen. Deeper pages are
        // redrawn by refreshTiles.
        if(getTopFragment()!=null)
            getTopFragment().refresh();
    }

    /**
     * Sets a vehicle tile's title and icon. The type comes from the vehicle when vehicleIndex is
     * nonzero, otherwise from fallbackType. For example, with index 0 and fallback 0 the icon is
     * "VehicleList_gray.png" and the title uses the generic vehicle string. With index 0 and
     * fallback 14 the icon is "Tile" plus the type name plus "_gray.png" and the title uses the
     * type name. A vehicle's non-empty make overrides that title text.
     */
    private void updateVehicleTile(JSONObject tile, int vehicleIndex, int fallbackType, boolean req){
        int effectiveType = 0;
        String make = null;
        // A vehicleIndex of 0 means none; fallbackType is the vehicle type used when there is no
        // vehicle.
        if(vehicleIndex != 0){
            Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
            effectiveType = vehicle.type;
            if(vehicle.make != null && vehicle.make.length() > 0)
                make = vehicle.make;
        }
        else
            effectiveType = fallbackType;

        String icon;
        if(effectiveType != 0)
            icon = String.format(Locale.US, "Tile%s_gray.png", Vehicles.vehicleTypeName(effectiveType));
        else
            icon = "VehicleList_gray.png";

        if(make == null){
            if(effectiveType == 0)
                make = StringUtils.LOCSTR(R.string.ls_Vehicle);
            else
                make = StringUtils.LOCSTR(Vehicles.vehicleTypeName(effectiveType));
        }
        try{
            // The localized "My ..." pattern is filled with the make or type name, and the title
            // is written every call, whether or not it changed.
            String name = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_My___), make);
            tile.put("title", name);

            // Only an icon change can trigger refreshTiles, and only when req is true. A
            // title-only change waits for the next redraw. A tile with no "icon" key throws, and
            // the update stops there.
            String value = tile.getString("icon");
            if(!value.equals(icon)){
                tile.put("icon", icon);
                if(req)
                    refreshTiles();
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Updates the Race icon and both vehicle tiles. The moto variant is chosen when the current
     * vehicles type is 2, and the plain variant otherwise. These icon names carry no ".png",
     * unlike those in updateVehicleTile. With req true each changed icon calls refreshTiles, so
     * one call can refresh several times.
     */
    private void updateRaceTile(boolean req){
        IndexPath indexPath = findTileIndexPath("Race", loadTiles(LapTimerTiledActivity.this), true);
        if(indexPath != null){
            JSONObject tile = tileForIndexPath(indexPath, this);
            String icon;
            if(Globals.getVehicles().getCurrentVehiclesType() == 2)
                icon = "RaceMoto_gray";
            else
                icon = "Race_gray";

            try{
                String value = tile.getString("icon");
                if(!value.equals(icon)){
                    tile.put("icon", icon);
                    if(req)
                        refreshTiles();
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }

        Vector indexPaths = findTilesByView("Primary Vehicle", loadTiles(LapTimerTiledActivity.this));
        if(indexPaths != null){
            for(Object obj : indexPaths){
                JSONObject tile = tileForIndexPath((IndexPath)obj, this);
                updateVehicleTile(tile, Globals.getVehicles().getCurrentVehicle(), 0, req);
            }
        }
        // The secondary vehicle tile is updated only when bit 8 of licenseTier is set. Type 14
        // is the icon type used when no secondary vehicle is selected.
        if((Defines.licenseTier & 8) != 0){
            indexPaths = findTilesByView("Secondary Vehicle", loadTiles(LapTimerTiledActivity.this));
            if(indexPaths != null){
                for(Object obj : indexPaths){
                    JSONObject tile = tileForIndexPath((IndexPath)obj, this);
                    updateVehicleTile(tile, Globals.getVehicles().getCurrentSecondaryVehicle(), 14, req);
                }
            }
        }
    }

    /**
     * Saves the top-level favorites as "view@index" pairs joined by ':'. For example, favorites
     * "Map" at index 0 and "Timer" at index 3 save "Map@0:Timer@3". With no favorites an empty
     * string is stored. restoreTiles parses this same format.
     */
    static void backupFavoriteTiles(Context context){

        if(Tracing.isClassEnabled(25)){
            Tracing.TRACE(25, 0, "call to LapTimerTiledActivity::backupTiles ()");
        }

        try{
            JSONArray tiles = loadTiles(context).getJSONArray("tiles");
            String backup = "";
            for(int i = 0; i < tiles.length(); ++i){
                if(tiles.getJSONObject(i).optBoolean("favorite")){
                    if(!backup.equals(""))
                        backup += ":";
                    try{
                        backup += tiles.getJSONObject(i).getString("view");
                        backup += "@";
                        backup += i;
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }
            }
            PoorMansPalmOS.PrefSetAppStringPreference("kFavoriteViews", backup);
        } catch (JSONException e) {
         e.printStackTrace();
        }

        if(Tracing.isClassEnabled(25)){
            Tracing.TRACE(25, 1, "LapTimerTiledActivity::backupTiles () returns");
        }
    }

    /**
     * Only top-level tiles are searched. Only a tile with the same "view" that is marked as a
     * favorite counts as the favorite. The result is persisted through backupFavoriteTiles.
     */
    public static void toggleFavorite(JSONObject  aTile, Context context) {
        // The trace line reads "view" from the cached root, not from aTile.
        if(Tracing.isClassEnabled(25)){
            Tracing.TRACE(25, 0, "call LapTimerTiledActivity::toggleFavorite (aTile: " + loadTiles(context).optString("view") + ", .)");
        }
        // If a top-level favorite with the same view exists, it is removed; otherwise a copy of
        // aTile is added as a favorite. Either way a confirmation dialog is shown first and the
        // favorites are saved again afterwards.
        try {
            JSONObject tofav;
            JSONArray newTileList=null;
            JSONArray tiles = loadTiles(context).getJSONArray("tiles");
            JSONObject favori=null;
            for(int i=0; i<tiles.length(); ++i) {
                if(aTile.getString("view").equals(tiles.getJSONObject(i).getString("view"))
                    && tiles.getJSONObject(i).optBoolean("favorite"))
                {
                    favori = tiles.getJSONObject(i);
                    break;
                }
            }
            // remove
            if(favori!=null)
            {
                Dialog.show(9915, StringUtils.LOCSTR(aTile.getString("title")));
                // removeTile builds a new array, so it has to be put back under "tiles" for the
                // change to reach the cache.
                newTileList = removeTile(loadTiles(context).getJSONArray("tiles"), favori);
                loadTiles(context).put("tiles",newTileList);
            }
            else //add
            {
                Dialog.show(9914, StringUtils.LOCSTR(aTile.getString("title")));
                // The tile is copied through its JSON text, so setting "favorite" leaves the
                // original tile, and any tile nested inside it, unchanged.
                tofav = new JSONObject(aTile.toString());
                tofav.put("favorite",true);
                tiles = loadTiles(context).getJSONArray("tiles");
                // With an empty top level nothing is added, although the add dialog has already
                // been shown and the save still runs. A trailing HelpTileCell is taken out and put
                // back after the new favorite, so Help stays last.
                if(tiles.length()>0)
                {   // if 'help' then put before it.
                    if(!tiles.getJSONObject(tiles.length()-1).getString("class").equals("HelpTileCell"))
                    {
                        tiles.put(tofav);
                    }
                    else
                    {
                        JSONObject tmp = tiles.getJSONObject(tiles.length()-1);
                        newTileList = removeTile(tiles,tmp);
                        loadTiles(context).put("tiles",newTileList);
                        newTileList.put(tofav);
                        newTileList.put(tmp);
                    }
                }
            }
            backupFavoriteTiles(context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(Tracing.isClassEnabled(25)){
            Tracing.TRACE(25, 1, "LapTimerTiledActivity::toggleFavorite () returns");
        }
    }

    /**
     * Returns a new array without the element at idx. The input array is not changed. An idx
     * outside the range copies everything.
     */
    static JSONArray removeTileAt(JSONArray base, int idx){
        JSONArray result = new JSONArray();
        try{
            for(int i = 0; i < base.length(); ++i)
                if(i != idx)
                    result.put(base.get(i));
        }catch(JSONException e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Drops every element equal to obj. Callers pass an element taken from the same array, so that
     * element is the one removed.
     */
    static JSONArray removeTile(JSONArray base, Object obj){
        JSONArray result = new JSONArray();
        try{
            for(int i = 0; i < base.length(); ++i)
                if(!base.get(i).equals(obj))
                    result.put(base.get(i));
        }catch(JSONException e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each registerProductName call registers the product's names with AddOnsManager. When it
     * returns false, the tile's view name goes into the set, and updateTileAvailability then marks
     * that tile unavailable.
     */
    public static Set getUnavailableViews(){
        Set result = new HashSet(20);

        if(!AddOnsManager.registerProductName(Defines.productTrim, "Trim", "Sail Trim"))
            result.add("Trim");
        if(!AddOnsManager.registerProductName(Defines.productOnline, "Online", "Online"))
            result.add("Online");
        if(!AddOnsManager.registerProductName(Defines.productTrip, "Trip", "Trip Computer"))
            result.add("Trip");
        if(!AddOnsManager.registerProductName(Defines.productSatellites, "Satellites", "Satellites"))
            result.add("Satellites");
        if(!AddOnsManager.registerProductName(Defines.productTimer, "Timer", "Timer"))
            result.add("Timer");
        if(!AddOnsManager.registerProductName(Defines.productClassic, "Classic", "Classic"))
            result.add("Classic");
        if(!AddOnsManager.registerProductName(Defines.productRacers, "Racer's", "Racer's"))
            result.add("Racer's");
        if(!AddOnsManager.registerProductName(Defines.productSpeedo, "Speedo", "Speedometer"))
            result.add("Speedo");
        if(!AddOnsManager.registerProductName(Defines.productVideo, "Video List", "Video"))
            result.add("Video List");
        if(!AddOnsManager.registerProductName(Defines.productEngine, "Engine", "Engine"))
            result.add("Engine");
        if(!AddOnsManager.registerProductName(Defines.productPerformance, "Performance", "Performance"))
            result.add("Performance");
        if(!AddOnsManager.registerProductName(Defines.productTires, "Tires", "Tires"))
            result.add("Tires");

        return result;
    }

    /**
     * Rebuilds the cached top level from scratch. It removes any favorite copies, reinserts the
     * saved favorites at their saved positions, and then applies availability, visibility, badges
     * and vehicle or race icons in that order. Visibility must come before the badges, because
     * findTileIndexPath skips tiles whose "visible" is false. The extra products registered here
     * never mark any tile unavailable.
     */
    void restoreTiles(){
        if(Tracing.isClassEnabled(25)){
            Tracing.TRACE(25, 0, "call to LapTimerTiledActivity::restoreTiles ()");
        }

        Set unavailableControllers = getUnavailableViews();
        AddOnsManager.registerProductName(Defines.productMultiCam, null, "MultiCam");
        AddOnsManager.registerProductName(Defines.productSensors, null, "Sensors");
        AddOnsManager.registerProductName(Defines.productAnalytics, null, "Analytics");
        AddOnsManager.registerProductName(Defines.firstExtraProduct, null, Defines.firstExtraProductName);
        AddOnsManager.registerProductName(Defines.secondExtraProduct, null, Defines.secondExtraProductName);


        JSONObject base = loadTiles(this);
        try{
            JSONArray baseTiles = base.getJSONArray("tiles");
            int length = baseTiles.length();

            if(Tracing.isClassEnabled(25)){
                Tracing.TRACE(25, 4, "initial number of top level tiles: " + baseTiles.length());
            }


            // Walks the array from the end. removeTileAt returns a new array each time, so indexes
            // not yet visited still point to the same tiles.
            for(int index = length; index > 0; --index){
                if(baseTiles.getJSONObject(index - 1).optBoolean("favorite"))
                    baseTiles = removeTileAt(baseTiles, index - 1);
            }

            if(Tracing.isClassEnabled(25)){
                Tracing.TRACE(25, 4, "number of top level tiles after removing favorites: " + baseTiles.length());
            }

            base.put("tiles", baseTiles);

            String favorites = PoorMansPalmOS.PrefGetAppStringPreference("kFavoriteViews");

            if(favorites!=null && favorites.length()>0){
                // Each "view@index" entry is split apart, and a malformed entry is logged and
                // skipped. For example, "Timer@3" looks up the non-favorite Timer tile anywhere in
                // the tree, copies it, marks the copy as a favorite, and inserts it before the
                // current element 3. An index past the end appends, and an unknown view is
                // skipped.
                for(String oneFavorite:favorites.split(":")){
                    String view;
                    int index;
                    String[] viewLocation = oneFavorite.split("@");
                    if(viewLocation.length == 2){
                        view = viewLocation[0];
                        index = Integer.valueOf(viewLocation[1]);
                    }
                    else{
                        Log.e("ERROR", "Found favorite not showing format VIEW@LOCATION");
                        continue;
                    }

                    JSONObject tile = findTile(view, base);
                    if(tile == null){
                        continue;
                    }
                    if(Tracing.isClassEnabled(25)){
                        Tracing.TRACE(25, 4, "adding favorite '" + view + "' in position " + index);
                    }
                    // The copy goes through JSON text, so the favorite and its original are
                    // separate objects, and badges and flags must be set on each of them.
                    tile = new JSONObject(tile.toString());
                    tile.put("favorite", true);
                    if(index <= baseTiles.length()){
                        JSONArray newTiles = new JSONArray();
                        int i;
                        for(i = 0; i<index; ++i)
                            newTiles.put(baseTiles.get(i));
                        newTiles.put(tile);
                        for(; i<baseTiles.length(); ++i)
                            newTiles.put(baseTiles.get(i));
                        base.put("tiles", newTiles);
                        baseTiles = newTiles;
                    }
                    else{
                        baseTiles.put(tile);
                    }
                }
                if(Tracing.isClassEnabled(25)){
                    Tracing.TRACE(25, 4, "number of top level tiles after adding favorites: " + base.getJSONArray("tiles").length());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateTileAvailability(base, unavailableControllers);
        updateTileVisibility(base);
        refreshBadges();
        // Passes false, so icon changes made while rebuilding do not start a tile refresh.
        // refreshBadges has already redrawn the top fragment, if there is one.
        updateRaceTile(false);

        if(Tracing.isClassEnabled(25)){
            Tracing.TRACE(25, 1, "LapTimerTiledActivity::restoreTiles () returns");
        }
    }

    /**
     * Recomputes the visibility flags and then redraws every stacked tile fragment, not just the
     * top one.
     */
    void refreshTiles(){
        JSONObject base = loadTiles(this);
        updateTileVisibility(base);
        TileHost[] fragments = getFragments();
        if(fragments != null)
            for(TileHost f : fragments)
                f.refresh();
    }

    /**
     * Gathers up to two paths: the first search may land on a favorite copy, and the second skips
     * favorites. When both searches find the same non-favorite tile, that path is listed twice,
     * and the callers' badge writes are simply repeated. Returns null when neither search finds a
     * tile.
     */
    private Vector findTilesByView(String why, JSONObject where){
        Vector result = null;
        IndexPath anIndex = findTileIndexPath(why, where, false);
        if(anIndex != null){
            result = new Vector(2);
            result.add(anIndex);
        }
        anIndex = findTileIndexPath(why, where, true);
        if(anIndex != null){
            if(result == null)
                result = new Vector(1);
            result.add(anIndex);
        }

        return result;
    }

    /**
     * Returns the title of the first visible, available, non-favorite tile with this view, or null
     * if there is none.
     */
    public static String getTileTitle(String why, Context context){
        String result = null;

        IndexPath index = findTileIndexPath(why, LapTimerTiledActivity.loadTiles(context), true);
        if(index != null)
            result = tileForIndexPath(index, context).optString("title");

        return result;
    }

    /**
     * Returns the index path of a tile whose view matches, that is visible and available (or has
     * no such flag), and, when equal is true, is not a favorite. A match at one level wins at
     * once. Nested hits are kept only when they are shorter than the best so far. For example, in
     * [A{tiles:[X]}, X], searching X first records [0,0] and then returns [1]. A tile without a
     * "view" throws, and the whole search stops with what it had found.
     */
    public static IndexPath findTileIndexPath(String what, JSONObject where, boolean equal){
        IndexPath result = null;
        JSONArray tiles = where.optJSONArray("tiles");
        if(tiles != null){
            try{
                int length = tiles.length();
                for(int index = 0; index < length; ++index){
                    JSONObject tile = tiles.getJSONObject(index);
                    if(tile.getString("view").equals(what) && (!equal || !tile.optBoolean("favorite"))
                        && (!tile.has("visible") || tile.optBoolean("visible"))
                        && (!tile.has("available") || tile.optBoolean("available"))){
                        result = new IndexPath(index);
                        break;
                    }
                    IndexPath below = findTileIndexPath(what, tile, equal);
                    if(below != null){
                        IndexPath hit = new IndexPath(index);
                        for(int i = 0, iEnd = below.getLength(); i < iEnd; ++i)
                            hit = hit.appendIndex(below.itemAt(i));
                        if(result == null || hit.getLength() < result.getLength())
                            result = hit;
                    }
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Walks from the cached root through the "tiles" arrays, following the first length indices of
     * the path. For example, path [2,0] with length 1 returns root.tiles[2], and with length 2
     * returns that tile's child 0. A length larger than the path is logged and the root is
     * returned. A JSON error stops the walk at the last tile it reached.
     */
    static JSONObject tileForIndexPathUpTo(IndexPath index, int length, Context context){
        JSONObject result = loadTiles(context);
        if(index.getLength() >= length){
            for(int i = 0; i < length; ++i){
                try{
                    JSONArray tiles = result.getJSONArray("tiles");
                    result = tiles.getJSONObject(index.itemAt(i));
                }catch(JSONException e){
                    e.printStackTrace();
                    break;
                }
            }
        }
        else{
            Log.e("ERROR", "inconsistent call to tileForIndexPath:upToLength:");
        }
        return result;
    }

    /**
     * Resolves the full path. The result is the live cached object, so a put on it changes the
     * shared tile tree.
     */
    static JSONObject tileForIndexPath(IndexPath index, Context context){
        return tileForIndexPathUpTo(index, index.getLength(), context);
    }

    /**
     * No work is done here when the reference changes.
     */
    @Override
    public void onReferenceChanged(){

    }

    /**
     * No work is done here when the track changes.
     */
    @Override
    public void onTrackChanged(){

    }

    @Override
    public boolean showsManualTiming(){
        return false;
    }
}
