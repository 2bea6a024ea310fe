/*
 * Application object that installs a ChronoController as the lap-timing core, runs delayed startup
 * chores and reacts to library events. Startup runs through onCreate, onLaunchFinished and
 * onLibraryReady. Attaching an activity starts a Play Store version check on a background thread,
 * and its result comes back to the main thread to show a reminder dialog. onEvent sends sensor
 * events to vehicle detection by VIN or by speed-and-cadence UUID, and sends refresh events to the
 * sport chrono screen. The refreshDisabled and refreshPending flags gate updates to the attached
 * SportChronoActivity, and updateApproachAlert recalibrates motion sensors once a new device
 * orientation has held for a while at low speed.
 */
package com.obrivik.laptimer.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Debug;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewConfiguration;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.GPSLibraryApp;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.activities.GPSLibraryApplication;
import com.obrivik.gpslibrary.activities.PermissionRequestingActivity;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_string;
import com.obrivik.gpslibrary.utility.Sound;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.UUID128;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.selection.VehicleSelectionActivity;
import com.obrivik.laptimer.activities.sportchrono.SportChronoActivity;
import com.obrivik.tripmaster.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.AddOnsManager;
import unnamed.CountdownTimer;
import unnamed.DelayedExecutor;
import unnamed.DeviceUtils;
import unnamed.ExportMailer;
import unnamed.ThemeHelper;
import unnamed.GpsTestConstants;
import unnamed.VideoControlCenter;
import unnamed.ChronoController;
import unnamed.MotionCalibration;

/**
 * Base of both LapTimerProApplication and LapTimerTrainerApplication, which inherit all of its
 * behavior unchanged.
 */
public class LapTimerApplication extends GPSLibraryApplication {
	/**
	 * Set at the start of onCreate. Until then getInstance2 returns null, so
	 * getSharedSelectionManager must not be called earlier.
	 */
	private static LapTimerApplication instance2;
	public static LapTimerApplication getInstance2() { return instance2; }

	@Override
	public void createCoreLibrary()
	{
		// The core library must be a ChronoController, because getSportChronoState and
		// getSelectionManager cast it to that type.
		coreLibrary= new ChronoController();

		// This is the same event bit that onEvent tests with 0x20000000000000L to call
		// refreshSportChrono.
		GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(9007199254740992L,this);
	}
	/**
	 * The cast holds because createCoreLibrary installs a ChronoController.
	 */
	public static ChronoController getSportChronoState()
	{ return (ChronoController)GPSLibraryApplication.getCoreLibrary(); }

	private static boolean methodTracing= false;

    @Override public void onCreate()
    {
    	// Assigned before super.onCreate so that getInstance2 already returns this object while
    	// the base class initializes.
    	instance2= this;

		super.onCreate();

		// initialize the StrictMode policy
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
	}

	@Override public void onLaunchFinished()
	{
        ThemeHelper.applyDedicatedFont(getApplicationContext());
		//do basic GPS Library startup...
		PreferenceManager.setDefaultValues(this, R.xml.settings_root, true);
		super.onLaunchFinished();

		if (Tracing.isClassEnabled(25))
			Tracing.TRACE(25,4,"LapTimerApplication::applicationDidFinishLaunching ()");

		Sound.StartupSound();

		traceTests();

		// 512 is bit 0x200, which onEvent routes to detectVehicleFromSensors.
		GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(512L,this);
		// From the initial state, true sets refreshDisabled and clears refreshPending, and false
		// then clears refreshDisabled. The pair ends enabled with no pending refresh.
		updateNotification(true);
		updateNotification(false);

		//schedule free storage check for 10secs...
		new CountdownTimer(10000,null,false)
						{	@Override public void onFinished(Object tag)
							{ checkFreeStorage(); } };
		//schedule prompt for about 12 secs...
		if (Defines.supportsWidgets)
			new CountdownTimer(12000,null,false)
							{	@Override public void onFinished(Object tag)
					            { promptTiledActivity(); } };
		//enforcing action overflow button...
		try
		{
	    	// This reflection forces the action overflow button. Any failure, such as a missing
	    	// field, is swallowed by the empty catch and leaves the platform default in place.
	    	ViewConfiguration config= ViewConfiguration.get(this);
	    	Field menuKeyField= ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	    	if (menuKeyField!=null)
	    	{
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
	    	}
		}
		catch (Exception ex)
		{ }


    	// Only runs at debug level 2 or 3 with the level-1 add-on present, and skipped when
    	// timeThreshold holds 9999.
    	if ((Defines.DEBUG_LEVEL()==2||
    			Defines.DEBUG_LEVEL()==3)&&
    			Defines.timeThreshold!=9999 && AddOnsManager.hasLevel1())
    	{
    		AddOnsManager.addProductId(Defines.timeThreshold);
    	}

		// One-time step guarded by a boolean preference. The flag is stored before the rename, so
		// the step never runs again even if what follows fails.
		if (Defines.isProductEighteen==true && PoorMansPalmOS.PrefGetAppBooleanPreference("kMichelinMotoLapTimerv19Initialized")==false)
		{
			PoorMansPalmOS.PrefSetAppBooleanPreference("kMichelinMotoLapTimerv19Initialized",true);
        	// Index 1 is read only when more than one vehicle exists. The vehicle is renamed and
        	// selected only when its name matches the given prefix.
        	if (Globals.getVehicles().getNumVehicles()>1 && Globals.getVehicles().getVehicleName(1)
        			.startsWith("Aprilia"))
        	{
        		Globals.getVehicles().changeVehicleName(1,"My Motorbike");
        		Globals.getVehicles().setCurrentVehicle(1);
        	}
		}

    	if (Defines.DEBUG_LEVEL()==3 || Defines.DEBUG_LEVEL()==2)
    	{
    		Tracing.TRACE(48,4,Defines.appName+"'s documents folder is "+PoorMansPalmOS.DmDesktopRootDir());
    		Tracing.TRACE(48,4,Defines.appName+"'s temporary folder is "+PoorMansPalmOS.DmDesktopTmpDir());
    	}

		//run sync after a few seconds...
		new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{ AddOnsManager.startSync(getApplicationContext()); }
			},3000);
	}

    /**
     * Holds the video selection cleared on entering the background, so that
     * onApplicationForeground can restore it.
     */
    private VideoControlCenter.VideoSelection savedVideoSelection= VideoControlCenter.VideoSelection.VideoSelectionNone;

    @Override public void onApplicationBackground()
    {
		if (Tracing.isClassEnabled(25))
			Tracing.TRACE(25,4,"LapTimerApplication::applicationWillBackground ()");
		super.onApplicationBackground();

        if (Defines.supportsSnapshots)
        {
        	// The selection is saved before being set to none. If the app comes to the foreground
        	// without a prior background call, the initial None value is restored.
        	savedVideoSelection= getSelectionManager().getVideoSelection();
            getSelectionManager().setVideoSelection(VideoControlCenter.VideoSelection.VideoSelectionNone,this);
        }
    }

	@Override public void onApplicationForeground()
	{
		if (Tracing.isClassEnabled(25))
			Tracing.TRACE(25,4,"LapTimerApplication::applicationWillEnterForeground ()");
		super.onApplicationForeground();

        if (Defines.supportsSnapshots)
            getSelectionManager().setVideoSelection(savedVideoSelection,this);
	}

    @Override public void onActivityAttached(Activity activity)
    {
		if (Tracing.isClassEnabled(25))
			Tracing.TRACE(25,0,"call to LapTimerApplication::showInitialActivities (.)");
    	super.onActivityAttached(activity);

		if (Tracing.isClassEnabled(25))
			Tracing.TRACE(25,4,"starting AboutActivity...");
        // Starts AboutActivity from every activity passed to this method.
        activity.startActivity(new Intent(activity,AboutActivity.class));

        if (activity instanceof PermissionRequestingActivity)
        {
	        ExportMailer.sendPendingTrace((PermissionRequestingActivity)activity,null);
        }
   		// The check itself runs on its own thread, so this call returns at once.
   		checkPlayStoreVersion();

		if (Tracing.isClassEnabled(25))
			Tracing.TRACE(25,1,"LapTimerApplication::showInitialActivities () returns");
    }

    @Override public void onLibraryReady()
    {
        super.onLibraryReady();
        if (Defines.lapMode==0)
        {
            // Only in lap mode 0, and only when exactly two real tracks exist with these two
            // names, are two track entries registered with fixed parameters.
            if (Globals.getLaps().getNumRealTracks()==2 &&
                    Globals.getLaps().getTracknameFromTrack(1).equals("Mosport") &&
                    Globals.getLaps().getTracknameFromTrack(2).equals("Spa Francorcham"))
            {
                Globals.getLaps().registerTrack(1070,2,null,null,39570L,1,2);
                Globals.getLaps().registerTrack(1007,2,null,null,70040L,2,1);
            }
        }
        //copy vehicle images...
        for (int iVeh= 1;iVeh<Globals.getVehicles().getNumVehicles();iVeh++)
        {
        	// The bundled file is found by the last path component. For example, "a/b/car.png"
        	// copies "car.png" to that path. A path such as "/" splits into an empty array and
        	// copies nothing. Indexing starts at vehicle 1.
        	String localImagePath= Globals.getVehicles().pngPathForVehicle(iVeh);
        	String[] vehImageComponetns= localImagePath.split("/");
        	String vehImageFileName= null;
        	if (vehImageComponetns.length>0)
        		vehImageFileName= vehImageComponetns[vehImageComponetns.length-1];
        	if (vehImageFileName!=null)
        		PoorMansPalmOS.DmDesktopCopyFileFromMainBundle(vehImageFileName,localImagePath);
        }
    }
    //play store support
	public void openPlayStore()
	{
		// Opens the app's own store page. An explicit component is used when the Play Store app
		// resolves the market intent; otherwise the web page is opened.
		Intent linkIntent= new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id="+getPackageName()));
		PackageManager packageManager= getPackageManager();

		boolean playStoreFound= false;
		for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(linkIntent,0))
		{
			String startName= resolveInfo.activityInfo.applicationInfo.packageName;
			if (startName.equals("com.android.vending"))
			{
				ActivityInfo activity= resolveInfo.activityInfo;
				ComponentName componentName= new ComponentName(activity.applicationInfo.packageName,
						activity.name);
				// NEW_TASK is needed because startActivity is called on the application context,
				// not on an activity.
				linkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
						Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				linkIntent.setComponent(componentName);
				startActivity(linkIntent);
				playStoreFound= true;
				break;
			}
		}
		if (playStoreFound==false)
		{
			// if GooglePlay not installed use browser...
			Intent browserIntent= new Intent(Intent.ACTION_VIEW,Uri.parse(
					"https://play.google.com/store/apps/details?id="+getPackageName()));
			// The first attempt has no NEW_TASK flag. If the platform refuses to start from a
			// non-activity context, it retries with the flag, and a second failure is only
			// printed.
			try
			{ startActivity(browserIntent); }
			catch (android.util.AndroidRuntimeException androidEx)
			{
				// cannot start activity from outside an activity context...
				browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try
				{
					startActivity(browserIntent);
				}
				catch (android.util.AndroidRuntimeException ex1)
				{ ex1.printStackTrace(); }
			}
		}
	}
	private void checkFreeStorage()
	{
		// Negative results are not treated as low space. 50L<<20 is 52,428,800 bytes, so for
		// example 30 MB (31,457,280 bytes) triggers the warning. Which dialog is shown depends on
		// whether the product is available.
		long freeSpace= PoorMansPalmOS.getDataUsableSpace();
		// warn below 50 MB of free space
		if (freeSpace>=0&&freeSpace<(50L<<20))
			if (AddOnsManager.isProductAvailable(Defines.temperatureAlertThreshold))
				Dialog.show(9361);
			else
				Dialog.show(9360);
	}

	private void promptTiledActivity()
	{
		// Does nothing when no tiled activity instance exists at the 12-second mark.
		LapTimerTiledActivity activity= LapTimerTiledActivity.getInstance();
		if (activity!=null)
			ExportMailer.warnExternalBackup(activity);
	}

	/**
	 * Called on the main thread by checkPlayStoreVersion with the version text scraped from the
	 * store page.
	 */
	private void notifyPlayStoreVersion(final String vStringPlayStore)
	{
        if (Tracing.isClassEnabled(25))
        	Tracing.TRACE(25,4,
    				"v"+vStringPlayStore+" available on PlayStore, you have "+GPSLibraryApp.versionNumber());

    	// was user notified of this version already?
    	String versionStringReminded= PoorMansPalmOS.PrefGetAppStringPreference("kLastAppStoreVersionReminded");
    	// A version the user already dismissed is not offered again. The stored value is written
    	// only when the dialog returns result 0.
    	if (versionStringReminded!=null && vStringPlayStore.equals(versionStringReminded))
    	{
            if (Tracing.isClassEnabled(25))
            	Tracing.TRACE(25,4,
        				"user has been notified on v"+vStringPlayStore+" already...");
    		return;
    	}
		String[] versionComparts= vStringPlayStore.split("\\.");

		try
		{
			// Missing parts count as 0, so "24.7" parses as 24, 7, 0. A non-numeric part such as
			// in "24.6.1b" throws NumberFormatException and ends in the trace below.
			int major= versionComparts.length>0? Integer.valueOf(versionComparts[0]): 0;
			int minor= versionComparts.length>1? Integer.valueOf(versionComparts[1]): 0;
			int bugfix= versionComparts.length>2? Integer.valueOf(versionComparts[2]): 0;
            if (Tracing.isClassEnabled(25))
            	Tracing.TRACE(25,4,
						"playstore version is made up from major "+major+", minor "+minor+", and bugfix "+bugfix+".");

			// newer than 24.6.0?
			if ((major>24)||(major==24&&minor>6)||(major==24&&minor==6&&bugfix>0))
			{
            	// remind user of this version
				Dialog.show(9974,
								Defines.displayName, "v"+vStringPlayStore,
								GPSLibraryApp.versionNumber(),
									new Dialog.DialogResultListener()
									{
										@Override
										public void onSelection(int result)
										{
											// Result 0 records the version as reminded, and any
											// other result opens the store page.
											if (result==0)
											{
												PoorMansPalmOS.PrefSetAppStringPreference("kLastAppStoreVersionReminded",vStringPlayStore);
									            if (Tracing.isClassEnabled(25))
									            	Tracing.TRACE(25,4,
															"memorized that user has been notified on "+vStringPlayStore+" already");
											}
											else
											{
												//do direct link directly onto GP store...
												LapTimerApplication.this.openPlayStore();
											}
										}
									});
			}
	    }
		catch (NumberFormatException nfEx)
		{
            if (Tracing.isClassEnabled(25))
            	Tracing.TRACE(25,4,
						"failed to interpret PlayStore version string '"+vStringPlayStore+"'");
			return;
		}
    }
    private void checkPlayStoreVersion()
    {
        if (Tracing.isClassEnabled(25))
        	Tracing.TRACE(25,4,
					"starting check of updated app version...");
		// The page fetch runs on a new thread because Android does not allow network access on the
		// main thread.
		new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					String vStringPlayStore= null;
					try
					{
						final Connection connection = Jsoup.connect("https://play.google.com/store/apps/details?id=com.obrivik.tripmaster&hl=en");
						// Waits up to 30 seconds. The user agent and referrer make the request
						// look like a desktop browser visit.
						connection.timeout(30000);
						connection.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");
						connection.referrer("http://www.google.com");
						final Document document= connection.get();
						if (document==null)
							return;

						if (Tracing.isClassEnabled(25))
							Tracing.TRACE(25,2,"received PlayStore html page...");

						Element element= null;
						//look for softwareVersion
				        final Elements vSelectionElements = document.select("div[itemprop=softwareVersion]");
				        if (vSelectionElements!=null && vSelectionElements.size()>0)
				        {
				        	element= vSelectionElements.first();
				        }
				        //look for special...
				        else
				        {
							if (Tracing.isClassEnabled(25))
								Tracing.TRACE(25,4,"selecting...");
				        	final Elements sVSelectionElements= document.select(".hAyfc .BgcNfc:containsOwn(Current Version) + .htlgb.htlgb");
				        	if (sVSelectionElements!=null && sVSelectionElements.size()>0)
				        	{
				        		element= sVSelectionElements.first();
								if (Tracing.isClassEnabled(25))
									Tracing.TRACE(25,4,"element found: "+element);
				        	}
				        }
				        if (element!=null)
				        {
							vStringPlayStore= element.text();
							if (Tracing.isClassEnabled(25))
								Tracing.TRACE(25,4,"playStore version: "+vStringPlayStore);
				        }
				        if (Tracing.isClassEnabled(25))
							Tracing.TRACE(25,3,"finished PlayStore analysis");
					}
			        catch (IOException ioEx)
			        { ioEx.printStackTrace(); }
					// When the fetch failed or neither selector matched, the string stays null and
					// nothing further happens. Otherwise notifyPlayStoreVersion is posted to the
					// main thread because it shows a dialog.
					if (vStringPlayStore!=null)
					{
						final String vStringPlayStoreFinal= vStringPlayStore;
						DelayedExecutor.runOnMainThread(new DelayedExecutor.DelayedTask()
							{
								@Override
								public void execute()
								{ notifyPlayStoreVersion(vStringPlayStoreFinal); }
							});
					}
				}
			}).start();
    }

/**
 * While true, updateSportChronoView and applyGPSSettings do not touch the sport chrono activity.
 */
private boolean refreshDisabled;
/**
 * Set by every updateSportChronoView call and cleared when refreshes are disabled.
 */
private boolean refreshPending;
//vehicle selection

private boolean vehiclePromptShown= false;
    private void detectVehicleFromSensors()
    {
		if (Tracing.isClassEnabled(4))
			Tracing.TRACE(4,0,"call to LapTimerApplication::vehiclePropertyDetected: ()");
    	//vehicleName update from new vehicle data...
        Sensors sensor= Globals.getFixes().getSensors();
        String retrievedVIN= sensor.getVIN();
		if (Tracing.isClassEnabled(4))
			Tracing.TRACE(4,4,"VIN reported is "+retrievedVIN);
        // With a cached snapshot model and no VIN reported, the sample VIN from GpsTestConstants
        // is used instead.
        if (Defines.cachedSnapshotModel()&&(retrievedVIN==null||retrievedVIN.length()==0))
        	retrievedVIN= GpsTestConstants.sampleVinNumber;
        if (retrievedVIN!=null&&retrievedVIN.length()>0)
        {
			if (Tracing.isClassEnabled(4))
				Tracing.TRACE(4,4,"VIN reported is "+retrievedVIN);
        	if (vehiclePromptShown==false)
        	{
        		String mapName= sensor.getSVIN();
        		int vehicleAssociated= Globals.getVehicles().getVehicleForVIN(retrievedVIN,mapName);
        		// A result of 65535 takes the prompt branch. Any other value selects that vehicle
        		// and refreshes it from the sensors.
        		if (vehicleAssociated==65535)
            	{
            		String vehicleMake= Vehicles.vehicleMakeFromVIN(retrievedVIN);
            		vehiclePromptShown= true;

					// Dialog 9091 shows the make derived from the VIN. 9090 is used when no make
					// can be derived and shows the raw VIN.
					Dialog.show(vehicleMake!=null? 9091: 9090,
							vehicleMake!=null? vehicleMake: retrievedVIN,
							new Dialog.DialogResultListener()
				                {
                				@Override
                				public void onSelection(int result)
                				{
                					boolean choice= result==1? true: false;
									if (Tracing.isClassEnabled(4))
										Tracing.TRACE(4,4,"'link' answered with "+choice);
                					if (choice==true)
                					{
    	                				LapTimerTiledActivity tiledActivity= LapTimerTiledActivity.getInstance();
    	                				if (tiledActivity!=null)
    	                				{
    	                					Intent intent= new Intent(tiledActivity,
													VehicleSelectionActivity.class);
    	                					intent.putExtra("selectedIndex",0);
    	                					intent.putExtra("vehicleClasses",4);
    	                					// Started from the tiled activity so the result
    	                					// returns there. Request code 1 marks the VIN case,
    	                					// and 2 marks the speed-and-cadence case below.
    	                					tiledActivity.startActivityForResult(intent,1);
    	                				}
    	                				else
    	                					vehiclePromptShown= false;
                					}
                				}
		                	});
            	}
            	else
            	{
					if (Tracing.isClassEnabled(4))
						Tracing.TRACE(4,4,"vehicle# associated: "+vehicleAssociated);
            		Globals.getVehicles().setCurrentVehicle(vehicleAssociated);
        			Globals.getVehicles().updateCurrentVehicleFromSensors();
            	}
        	}
        }
        // serviceName is an out parameter, filled in by getSpeedAndCadenceSensorUUID and shown in
        // the dialog.
        final out_string serviceName= new out_string();
		UUID128 UUIDSC= sensor.getSpeedAndCadenceSensorUUID(serviceName);
		if (Tracing.isClassEnabled(4))
			Tracing.TRACE(4,4,"CSC sensor UUID reported is "+UUIDSC);
        if (UUIDSC!=null&&UUIDSC.isNull()==false)
        {
			if (Tracing.isClassEnabled(4))
				Tracing.TRACE(4,4,"Speed and Cadence UUID reported is "+UUIDSC);
        	// Shares vehiclePromptShown with the VIN block, so if that block opened a prompt in
        	// this call, this one is skipped.
        	if (vehiclePromptShown==false)
        	{
        		int vehicleAssociated= Globals.getVehicles().getVehicleForSpeedAndCadenceUUID(UUIDSC);
        		if (vehicleAssociated==65535)
            	{
        			vehiclePromptShown= true;
					Dialog.show(9092,
            				serviceName.value,
							UUIDSC.toString(),
            				new Dialog.DialogResultListener()
	                			{
                    				@Override
                    				public void onSelection(int result)
                    				{
                    					boolean choice= result==1? true: false;
                    					if (choice==true)
                    					{
        	                				LapTimerTiledActivity tiledActivity= LapTimerTiledActivity.getInstance();
        	                				if (tiledActivity!=null)
        	                				{
        	                					Intent intent= new Intent(tiledActivity,
													VehicleSelectionActivity.class);
        	                					intent.putExtra("selectedIndex",0);
        	                					intent.putExtra("vehicleClasses",4);
        	                					tiledActivity.startActivityForResult(intent,2);
        	                				}
        	                				else
    	                						vehiclePromptShown= false;
                    					}
                    				}
    	                	});
            	}
            	else
            	{
					if (Tracing.isClassEnabled(4))
						Tracing.TRACE(4,4,"vehicle# associated: "+vehicleAssociated);
            		Globals.getVehicles().setCurrentVehicle(vehicleAssociated);
        			Globals.getVehicles().updateCurrentVehicleFromSensors();
            	}
        	}
        }
		if (Tracing.isClassEnabled(4))
			Tracing.TRACE(4,1,"LapTimerApplication::vehiclePropertyDetected: () returns");
    }

    @Override
    public void onEvent(long eventID, Object arg)
    {
        // Each bit is tested independently, so one event can trigger both handlers before the base
        // class handles it.
        if ((0x200L&eventID)!=0L)
        	detectVehicleFromSensors();
        if ((0x20000000000000L&eventID)!=0L)
        	refreshSportChrono();

        super.onEvent(eventID, arg);
    }

    private SportChronoActivity sportChronoActivity= null;
    /**
     * Returns null until createCoreLibrary has installed the controller.
     */
    public VideoControlCenter getSelectionManager()
    { return coreLibrary!=null? ((ChronoController)coreLibrary).videoController: null; }
    public static VideoControlCenter getSharedSelectionManager()
    { return getInstance2().getSelectionManager(); }
    protected void updateSportChronoView(boolean lastKnownOrientationWasLocked, boolean forceInvalidate)
    {
        // Marks a refresh as pending even when it goes through. The activity is updated only when
        // one is attached and refreshes are enabled.
        refreshPending= true;
        if (sportChronoActivity!=null && refreshDisabled==false)
	        sportChronoActivity.updateStatusIcons(coreLibrary.lapTimerEngine,lastKnownOrientationWasLocked,forceInvalidate);
    }
    protected void updateNotification(boolean disabled)
    {
		if (Tracing.isClassEnabled(25))
			Tracing.TRACE(25,4,
				"LapTimerApplication::setRefreshSportChronoDisabled (refreshDisabled: "+disabled+")");
    	// Calls with the current state are ignored. A change to disabled clears refreshPending,
    	// and refreshDisabled is stored last, after the pending check.
    	if (disabled!=refreshDisabled)
    	{
			if (disabled==false)
	            if (refreshPending)
		        	updateSportChronoView(true,false);
			if (disabled)
				refreshPending= false;
		    refreshDisabled= disabled;
    	}
    }
    @Override
    public void applyGPSSettings(short status, boolean lastKnownOrientationWasLocked, boolean forceStep)
    {
        if (refreshDisabled==false)
        {
            // Status bit 4 invalidates the chrono view and bit 1 updates the buttons. The
            // orientation argument passed on comes from bits 1 and 2: status 4 gives false, and
            // status 1 or 2 gives true.
            if (sportChronoActivity!=null && (status&4)!=0)
            {
                sportChronoActivity.findViewById(R.id.sportChronoView).invalidate();
            }
            if (sportChronoActivity!=null && (status&1)!=0)
            {
            	sportChronoActivity.updateButtons(coreLibrary.lapTimerEngine);
            }
            coreLibrary.lapTimerEngine.getSportChronoEngine().step(forceStep);
            updateSportChronoView((status&3)!=0,
            			forceStep);
        }
    }
    private void refreshSportChrono()
    {
    	// Needs both an attached activity and the core library. statusFlags bit 0x10 becomes the
    	// orientation-locked argument, and the engine step is forced.
    	if (activity!=null && coreLibrary!=null)
        {
            int statusFlags= coreLibrary.statusFlags;
            applyGPSSettings((short)statusFlags,(statusFlags&0x10)!=0,
                    true);
            activity.updateStatusGadget(coreLibrary.lapTimerEngine);
        }
    }

	public void attachSportChronoActivity(SportChronoActivity newlyCreatedSportChronoActivity)
    {
        sportChronoActivity= newlyCreatedSportChronoActivity;
        // The base class activity field is pointed at the same object, so refreshSportChrono can
        // use it.
        activity= newlyCreatedSportChronoActivity;
        if (sportChronoActivity!=null)
	        sportChronoActivity.setChronoController((ChronoController)coreLibrary);
        // Status 3 updates the buttons but does not invalidate the view, steps the engine without
        // forcing, and passes true as the orientation argument. Passing null detaches the
        // activity, but the engine is still stepped.
        applyGPSSettings((short)3,false,false);
    }

	/**
	 * Orientation used for the last calibration. 0 means none has been recorded yet.
	 */
	private int lastOrientation= 0;
	private boolean calibrationPending;
	/**
	 * 2147483648L marks that no orientation change is being timed.
	 */
	private long calibrationTime= 2147483648L;
	@Override
	public GPSLibraryApplication updateApproachAlert()
	{
		GPSLibraryApplication corePack= super.updateApproachAlert();
		// Skipped while a delayed recalibration is still queued, so only one can be scheduled at a
		// time.
		if (corePack!=null&&calibrationPending==false)
		{
			boolean slow= Globals.getFixes().getSpeed()<Globals.getPrefs().CONSTVALUE(20);
			if (sportChronoActivity!=null)
				sportChronoActivity.applyOrientationLock(slow);
			int currentDeviceOrientation= DeviceUtils.getOrientation(this);
			if ((currentDeviceOrientation==1||
										currentDeviceOrientation==2||
										currentDeviceOrientation==3||
										currentDeviceOrientation==4)
										&&sportChronoActivity!=null&&slow)
			{
					// The new orientation must hold across calls for more than 300 as measured by
					// Timer.TimePassedSince. Returning to lastOrientation resets the timer. For
					// example, turning from 1 to 2 starts the timer, and recalibration happens
					// only if later calls still see 2 after that span.
					if (currentDeviceOrientation!=lastOrientation)
					{
				    	if (Tracing.isClassEnabled(44)&&
				    			Tracing.isClassEnabled(13))
				    		Tracing.TRACE(13,4,
				    				"current device orientation not in sync with calibration orientation (lastOrientation)");
						// orientation must stay changed for a while before recalibrating
						if (calibrationTime==2147483648L)
						{
							calibrationTime= Timer.CurrentTicks();
						}
						else if (Timer.TimePassedSince(calibrationTime)>300)
						{
							// With a previous orientation, recalibration is deferred by 100 to the
							// main thread, and calibrationPending blocks reentry until it runs.
							// The deferred task records the orientation current at that moment.
							// With no previous orientation, calibration is reset at once.
							if (lastOrientation!=0)
							{
								DelayedExecutor.runOnMainThreadDelayed(new DelayedExecutor.DelayedTask()
									{
										@Override
										public void execute()
										{
											if (MotionCalibration.getInstance().getCalibrationMethod()==5)
												Dialog.show(9020);
											Globals.getFixes().getSensors().calibrateReset(true);
											calibrationPending= false;
											lastOrientation= DeviceUtils.getOrientation(LapTimerApplication.this);
											calibrationTime= 2147483648L;
										}
									},100);
								calibrationPending= true;
							}
							else
							{
								if (Tracing.isClassEnabled(44)&&
										Tracing.isClassEnabled(13))
									Tracing.TRACE(13,4,
											"resetting calibration but respecting locked...");
								Globals.getFixes().getSensors().calibrateReset(true);
							}
							if (Tracing.isClassEnabled(44)&&
									Tracing.isClassEnabled(13))
								Tracing.TRACE(13,4,
										"adjusted calibration orientation (lastOrientation) to current device orientation");
							lastOrientation= currentDeviceOrientation;
							calibrationTime= 2147483648L;
						}
					}
					else
						calibrationTime= 2147483648L;
			}
		}
		return corePack;
	}

	private static void saveBitmapToMovies(Bitmap dstBmp, String path)
	{
		FileOutputStream pictureFileOS= null;
		try
		{
			pictureFileOS= new FileOutputStream("/storage/emulated/0/Movies/"+path);
			// Writes a PNG named by path under the fixed Movies folder. The quality argument has
			// no effect on lossless PNG. Errors are printed, and the stream is closed in finally.
			dstBmp.compress(Bitmap.CompressFormat.PNG,100,pictureFileOS);
		}
		catch (Exception e)
		{ e.printStackTrace(); }
		finally
		{
			if (pictureFileOS != null)
			{
				try
				{ pictureFileOS.close(); }
				catch (IOException e)
				{ e.printStackTrace(); }
			}
		}
	}


	public void traceTests()
	{
		// methodTracing starts false and nothing in this class sets it, so by default this method
		// does nothing. When it is true, the trace file is written between start and stop.
		if (methodTracing)
			Debug.startMethodTracing("runTests");

		if (methodTracing)
		{
			Debug.stopMethodTracing();
			Log.e("TEST", "runTests.trace generated, copy to desktop using 'adb pull /sdcard/runTests.trace' and watch using 'traceview runTests.trace'");
		}
	}

}
