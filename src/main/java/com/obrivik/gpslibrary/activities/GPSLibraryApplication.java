/*
 * Ties the application process lifecycle to a native GPS and lap-timing library. Activity
 * lifecycle callbacks keep a stack of tracked activities, infer foreground and background
 * transitions from it, and call onApplicationForeground or onApplicationBackground. Those two
 * methods switch the processing timer on or off and post notifications. The first tracked activity
 * creation runs onLaunchFinished, which initializes the library, creates the LapTimerController
 * and arranges for processing to start; shutdownLibrary undoes these steps. The timer's onFire
 * calls updateApproachAlert, which polls the engine and drives the attached activity's hover
 * alert, while a singleton set in onCreate gives static access.
 */
package com.obrivik.gpslibrary.activities;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.GPSMessenger;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.GPSRecordType;
import com.obrivik.gpslibrary.model.LapTimerEngine;
import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.model.POIs;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_boolean;
import com.obrivik.gpslibrary.sensors.SensorsManager;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.ImportDataActivity;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;
import com.obrivik.tripmaster.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Vector;

import unnamed.AddOnsManager;
import unnamed.ByteStore;
import com.google.android.gms.common.GooglePlayServicesUtil;
import unnamed.CountdownTimer;
import unnamed.CrashReporter;
import unnamed.DrawingUtils;
import unnamed.LapTimerController;
import unnamed.MultiCamExternalSatellite;
import unnamed.PoiAlertDialog;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public abstract class GPSLibraryApplication extends Application implements GPSNotificationCenter.GPSNotificationListener {
    /**
     * Set only in onCreate; every static accessor below dereferences it, so they need onCreate to
     * have run first.
     */
    static private GPSLibraryApplication instance;
    /**
     * Registered with the platform in onCreate; null before that, which currentActivity and
     * updateCurrentActivity check for.
     */
    private ActivityTracker activityTracker;
    /**
     * Non-null exactly while processing is enabled; setProcessingEnabled reads this to report the
     * previous state.
     */
    private CountdownTimer processingTimer;
    /**
     * Activity whose hover alert updateApproachAlert drives; while null, updateApproachAlert only
     * polls the engine.
     */
    protected GPSLibraryActivity activity;
    /**
     * Guards onLaunchFinished so that only the first tracked onActivityCreated triggers library
     * initialization.
     */
    private boolean launchFinished;
    /**
     * Set by onApplicationBackground; the started and resumed callbacks clear it and call
     * onApplicationForeground, so each background period is matched by one foreground call.
     */
    private boolean inBackground;

    // push notification related
    private GoogleCloudMessaging pushClient;
    /**
     * Written on a worker thread in registerForPush and read back in its onPostExecute on the main
     * thread.
     */
    private String registrationId;

    /**
     * Static, so the Play services error dialog appears at most once per process rather than once
     * per activity.
     */
    static private boolean playServicesErrorShown = false;

    /**
     * Reused buffer that getFusedRecordingRecord fills on each poll instead of a new record per
     * call.
     */
    private GPSRecordType recordType = new GPSRecordType();

    static {
        // Runs once when the class is initialized, so the library load precedes onCreate and every
        // GPSLibrary call below.
        GPSLibrary.loadLibrary();
    }

    /**
     * Created by createCoreLibrary during initializeLibrary and nulled by destroyCoreLibrary;
     * getLapTimerEngine dereferences it without a check, so it must be non-null whenever that
     * getter runs.
     */
    protected LapTimerController coreLibrary;
    public LapTimerEngine getLapTimerEngine() {
        return coreLibrary.lapTimerEngine;
    }

    /**
     * Static shortcut that needs both the singleton and the core library to exist.
     */
    static public LapTimerEngine currentLapTimerEngine() {
        return getInstance().getLapTimerEngine();
    }

    static public LapTimerController getCoreLibrary() {         // getter
        return getInstance().coreLibrary;
    }

    public boolean processingStarted = false;


    /**
     * Shows or cancels an ongoing notification with id 1, but only at debug levels 2 and 3; at any
     * other level it does nothing. On Android O and later a notification needs a channel, so one
     * is created first and attached through setChannelId. Using the same id 1 in both branches
     * lets cancel remove exactly the notification posted here.
     */
    private void updateNotification(boolean enable) {
        if (Defines.DEBUG_LEVEL() == 3 || Defines.DEBUG_LEVEL() == 2) {
            Context context = getApplicationContext();
            if (enable) {
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                Notification notification;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String mChannelId = Build.PRODUCT + "ChannelID";
                    NotificationChannel channel = new NotificationChannel(mChannelId, "LapTimerChannel", NotificationManager.IMPORTANCE_LOW);
                    channel.setDescription(Build.PRODUCT);
                    mNotificationManager.createNotificationChannel(channel);
                    notification = new Notification.Builder(context)
                            .setContentTitle(Build.PRODUCT)
                            .setContentText("Processing is enabled")
                            .setSmallIcon(R.drawable.gps_white)
                            .setChannelId(mChannelId)
                            .getNotification();
                } else {
                    notification = new Notification.Builder(context)
                            .setContentTitle(Build.PRODUCT)
                            .setContentText("Processing is enabled")
                            .setSmallIcon(R.drawable.gps_white)
                            .getNotification();
                }

                // OR-ing keeps the flags the builder set and adds the ongoing and no-clear flags,
                // so the user cannot swipe it away and only cancel(1) removes it.
                notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

                mNotificationManager.notify(1, notification);
            } else {
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                mNotificationManager.cancel(1);
            }
        }
    }

    /**
     * Turns the processing timer on or off and returns whether it was on before the call, judged
     * by processingTimer being non-null. Enabling twice keeps the existing timer. When
     * Defines.supportsRecording is false no timer is created, so a later call reports false. The
     * engine load is reset on every call, and the debug notification follows the requested state.
     */
    public boolean setProcessingEnabled(boolean enableProcessing) {
        if (Tracing.isClassEnabled(25))
            Tracing.TRACE(25, 4, "GPSLibraryApplication::setProcessingEnabled" + " (enabled: " + enableProcessing + ")");

        boolean oldEnable = (this.processingTimer != null);

        // getLapTimerEngine dereferences coreLibrary, so this needs createCoreLibrary to have run;
        // that is why shutdownLibrary disables processing before destroyCoreLibrary.
        if (getLapTimerEngine() != null)
            getLapTimerEngine().resetEngineLoad();

        if (enableProcessing) {
            if (Defines.supportsRecording && processingTimer == null)
                processingTimer = new CountdownTimer(20, null, true) {
                    @Override
                    public void onFire(Object p_sender) {
                        GPSLibraryApplication.this.updateApproachAlert();
                    }
                };
        } else {
            if (processingTimer != null) {
                // Invalidated before the reference is dropped so it stops firing once processing
                // is disabled.
                processingTimer.invalidate();
                processingTimer = null;
            }
        }

        updateNotification(enableProcessing);

        return oldEnable;
    }

    /**
     * Polls the engine once and turns the returned status into hover updates on the attached
     * activity. Status 6 requests applyTracking(false), status 7 changes nothing by itself, and
     * any other value starts tracking with the distance to the approach POI plus a status-specific
     * type and text. Statuses 6 and 7 also run the shift-light check. applyTracking is called only
     * when updateHover ends true, and onTrack is its argument.
     */
    protected GPSLibraryApplication updateApproachAlert() {
        boolean updateHover = false;
        boolean onTrack = true;
        // Polled before the activity check, so the engine is polled on every call even when no
        // activity is attached.
        int engineStatus = coreLibrary.pollEngine(this);

        if (activity != null) {        // attached to context …
            PoiAlertDialog.AlertHoverType alertHoverType = PoiAlertDialog.AlertHoverType.AlertHoverNone;
            // Starts as the current tracking state; status 6 overrides it to false so that, unless
            // the shift light takes over, onTrack ends false.
            boolean wasHovering2 = activity.isTracking();
            boolean updateHover2 = false;

            switch (engineStatus) {
                case 6:
                    updateHover2 = true;
                    wasHovering2 = false;
                    break;
                case 7:
                    break;
                default:
                    // Fills recordType from the fused record at index 0; its gpsFix is the
                    // position the distance is measured from.
                    Globals.getFixes().getFusedRecordingRecord(0, this.recordType);
                    GPSFixType gpsFix = recordType.gpsFix;
                    POIs.GPSPOIType poi = Globals.getPOIs().getApproachPOI();
                    int poiIndex = Globals.getPOIs().getApproachPOIIndex();

                    // Distance is empty text when either the fix or the approach POI is missing;
                    // otherwise calcDistance10's result is truncated to a long and formatted.
                    // Statuses 2 and 5 replace it with null, and statuses outside 0 to 5 keep
                    // AlertHoverNone with the POI text.
                    String distance = (gpsFix != null && poi != null) ? StringUtils.stringMFtFromDistance((long) FixTypes.calcDistance10(gpsFix.pos, poi.pos)) : "";
                    String text = (poi != null) ? poi.description : "";

                    switch (engineStatus) {
                        case 0:
                            alertHoverType = PoiAlertDialog.AlertHoverType.AlertHoverSign;
                            break;
                        case 1:
                            alertHoverType = PoiAlertDialog.AlertHoverType.AlertHoverOnTrack;
                            break;
                        case 2:
                            alertHoverType = PoiAlertDialog.AlertHoverType.AlertHoverStandingStart;
                            distance = null;
                            text = "Accelerate to start lapping!";
                            break;
                        case 3:
                            alertHoverType = PoiAlertDialog.AlertHoverType.AlertHoverApproachingStandingStart;
                            text = "Progress to starting area!";
                            break;
                        case 4:
                            alertHoverType = PoiAlertDialog.AlertHoverType.AlertHoverNearStandingStart;
                            text = "Take position, stand still!";
                            break;
                        case 5:
                            alertHoverType = PoiAlertDialog.AlertHoverType.AlertHoverChargeStandingStart;
                            distance = null;
                            text = "Press 'Staged' when ready!";
                            break;
                    }
                    // Reached for every status other than 6 and 7, which is why updateHover is
                    // forced true while onTrack stays at its initial true.
                    activity.startTracking(distance, text, alertHoverType, poiIndex);
                    updateHover = true;
                    break;
            }

            // the shift light check only applies while the timer is paused
            if (engineStatus == 6 || engineStatus == 7) {
                Sensors sensors = Globals.getFixes().getSensors();
                // A flash RPM of 0 turns the shift light off, as does a sensor set without OBD
                // support.
                int nShiftLightFlashRPM = Globals.getVehicles().getCurrentVehicleFlashRPM();
                if (nShiftLightFlashRPM != 0 && sensors.sensorsSupportOBD()) {
                    OBDFixType currentOBD = sensors.getCurrentOBDFix();
                    // Example: with a flash RPM of 7000, rpm1 at 7200 starts the shift prompt; a
                    // later poll with rpm1 at 6500 while the prompt is tracking takes the next
                    // branch and applies onTrack false.
                    if (currentOBD != null && currentOBD.rpm1 >= nShiftLightFlashRPM) {
                        // Read before startTracking overwrites the callback: if the shift prompt
                        // is not already tracking, the hover must be reapplied; if it is,
                        // updateHover follows updateHover2, true for status 6 and false for 7.
                        if (activity.getCallback() != PoiAlertDialog.AlertHoverType.AlertHoverShiftGear || activity.isTracking() == false) {
                            updateHover = true;
                        } else {
                            updateHover = updateHover2;
                        }
                        activity.startTracking(null, "Shift up a gear!", PoiAlertDialog.AlertHoverType.AlertHoverShiftGear, 0xffff);
                    } else if (activity.getCallback() == PoiAlertDialog.AlertHoverType.AlertHoverShiftGear && activity.isTracking() == true) {
                        updateHover = true;
                        onTrack = false;
                    } else {
                        // No shift prompt involved: status 6 applies onTrack false, while status 7
                        // leaves updateHover false so nothing is applied.
                        updateHover = updateHover2;
                        onTrack = wasHovering2;
                    }
                } else {
                    updateHover = updateHover2;
                    onTrack = wasHovering2;
                }
            }
        }

        // updateHover is only set true inside the activity != null branch, so activity is non-null
        // here.
        if (updateHover)
            activity.applyTracking(onTrack);

        return this;
    }
    /**
     * Moves the app into the background state once; repeated calls while inBackground is set only
     * trace. Listeners receive the resign-active notification before processing stops, and the
     * native library resigns only if an engine exists. It is reached from the Home-button timer,
     * from the last tracked activity being destroyed, and from termination.
     */
    protected void onApplicationBackground() {
        if (Tracing.isClassEnabled(25))
            Tracing.TRACE(25, 4, "GPSLibraryApplication::applicationWillBackground" + " ()");

        if (inBackground == false) {
            inBackground = true;

            if (Tracing.isClassEnabled(25))
                Tracing.TRACE(25, 4, "posting resignActive event...");

            GPSNotificationCenter.sharedNotificationCenter().postNotifications(8796093022208L);

            setProcessingEnabled(false);

            if (getLapTimerEngine() != null) {
                if (Tracing.isClassEnabled(25))
                    Tracing.TRACE(25, 4, "calling GPSLibrary.resignActiveGPSLibrary ()");

                GPSLibrary.resignActiveGPSLibrary();
            }
        } else if (Tracing.isClassEnabled(25))
            Tracing.TRACE(25, 4, "ignoring applicationWillBackground as we are backgrounded already");
    }

    protected abstract void applyGPSSettings(short what, boolean firstPoll, boolean sync);

    /**
     * Re-initializes tracing and reloads preferences first, so every later step sees current
     * settings. The native library is told to enter the foreground, and a result of 2 schedules
     * dialog 9321 one second later. Then the time-change notification goes out, processing is
     * re-enabled, and the did-become-active notification is posted last, once processing is
     * running.
     */
    protected void onApplicationForeground() {
        Tracing.InitializeTracing();

        if (Tracing.isClassEnabled(25))
            Tracing.TRACE(25, 4, "GPSLibraryApplication::applicationWillEnterForeground" + " ()");

        Globals.getPrefs().load();

        if (Tracing.isClassEnabled(25))
            Tracing.TRACE(25, 4, "calling GPSLibrary.enterForegroundGPSLibrary ()");

        if (GPSLibrary.enterForegroundGPSLibrary() == 2) {
            // new Handler() binds to the calling thread's looper; the lifecycle callbacks run on
            // the main thread, so the dialog is shown there after 1000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Dialog.show(9321);
                }
            }, 1000);
        }

        if (Tracing.isClassEnabled(25))
            Tracing.TRACE(25, 4, "posting significantTimeChange event...");

        GPSNotificationCenter.sharedNotificationCenter().postNotifications(2199023255552L);

        setProcessingEnabled(true);

        if (getLapTimerEngine() != null)
            getLapTimerEngine().resetEngineLoad();

        if (Defines.supportsExperimental) {
            MultiCamExternalSatellite.getInstance(getApplicationContext()).makeAvailableForCam();
        }

        if (Tracing.isClassEnabled(25))
            Tracing.TRACE(25, 4, "posting didBecomeActive event...");

        GPSNotificationCenter.sharedNotificationCenter().postNotifications(4398046511104L);
    }

    /**
     * Only the bit tested here matters; 0x4000000 equals the 67108864 mask that initializeLibrary
     * registers with, so this is the one event this listener acts on.
     */
    public void onEvent(long p_theEvents, Object p_object) {
        if ((p_theEvents & 0x4000000L) != 0L) {
            onApplicationTerminate();
        }
    }

    /**
     * Termination reuses the background path, which does nothing more if the app is already
     * backgrounded, then restarts the tiled activity when an instance exists.
     */
    protected void onApplicationTerminate() {
        if (Tracing.isClassEnabled(25))
            Tracing.TRACE(25, 4, "GPSLibraryApplication::applicationShouldTerminate" + " ()");

        if (Tracing.isClassEnabled(25))
            Tracing.TRACE(25, 4, "GPSLibraryApplication::applicationWillBackground" + " ()");

        onApplicationBackground();

        if (LapTimerTiledActivity.getInstance() != null)
            LapTimerTiledActivity.getInstance().restart(true);
    }

    /**
     * Must run before any call to getLapTimerEngine, setProcessingEnabled or updateApproachAlert,
     * all of which dereference coreLibrary.
     */
    protected void createCoreLibrary() {
        coreLibrary = new LapTimerController();
    }

    /**
     * Releases the engine before dropping the reference; a second call would dereference null.
     */
    protected void destroyCoreLibrary() {
        coreLibrary.releaseEngine();
        coreLibrary = null;
    }

    /**
     * Hook called from initializeLibrary when the native library reports ready, before the core
     * library exists.
     */
    protected void onLibraryReady() {
    }

    /**
     * Initializes the native library with the country code of the default locale, then creates the
     * core library, subscribes to the termination event and arranges for processing to start. It
     * runs from onLaunchFinished on the first tracked activity creation.
     */
    public void initializeLibrary() {
        if (Tracing.isClassEnabled(25))
            Tracing.TRACE(25, 0, "call to GPSLibraryApplication::initializeGPSLibrary" + " ()");

        out_boolean outReady = new out_boolean(false);
        Locale locale = Locale.getDefault();
        int result = GPSLibrary.initializeGPSLibrary(locale.getCountry(), outReady);

        // A result of 2 schedules dialog 9321 one second later, the same handling as in
        // onApplicationForeground.
        if (result != 1 && result == 2) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Dialog.show(9321);
                }
            }, 1000);
        }

        // outReady is filled by the native call; onLibraryReady runs before createCoreLibrary, so
        // overrides cannot use coreLibrary yet.
        if (outReady.value) {        // library now ready
            onLibraryReady();
        }

        createCoreLibrary();

        GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(67108864L, this);

        // Processing is switched on from this timer's onFire instead of inline, after the core
        // library and the listener are in place.
        new CountdownTimer(0, null, false) {
            @Override
            public void onFire(Object p_sender) {
                setProcessingEnabled(true);
            }
        };

        if (Tracing.isClassEnabled(25))
            Tracing.TRACE(25, 1, "GPSLibraryApplication::initializeGPSLibrary () returns");
    }

    @Override
    protected void finalize() throws Throwable {
        // Removes this listener from every notification before shutting the library down.
        GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(this);

        if (Tracing.isClassEnabled(25))
            Tracing.TRACE(25, 4, "GPSLibraryApplication::finalize" + " ()");

        shutdownLibrary();

        super.finalize();
    }

    /**
     * Order matters: setProcessingEnabled reaches the engine through coreLibrary, so it must
     * precede destroyCoreLibrary, and the globals are reset only after the native library has shut
     * down.
     */
    public void shutdownLibrary() {
        if (Tracing.isClassEnabled(25))
            Tracing.TRACE(25, 4, "GPSLibraryApplication::shutdownGPSLibrary" + " ()");

        setProcessingEnabled(false);

        GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(67108864L, this);

        destroyCoreLibrary();

        GPSLibrary.shutdownGPSLibrary();

        Globals.resetGlobals();
    }

    /**
     * Called once, from onActivityCreated through the launchFinished guard; inBackground is
     * cleared so the start and resume that follow do not also run onApplicationForeground.
     */
    protected void onLaunchFinished() {
        if (Tracing.isClassEnabled(25))
            Tracing.TRACE(25, 4, "GPSLibraryApplication::applicationDidFinishLaunching" + " ()");

        inBackground = false;
        if (Tracing.isClassEnabled(25))
            Tracing.TRACE(25, 4, "nextOnStopIsNewActivity = false [in applicationDidFinishLaunching]");

        initializeLibrary();
    }

    /**
     * Hands the application context, never the activity itself, to the static helpers, so they
     * hold a context that outlives any single activity; a null argument skips every setter.
     */
    public void applyContexts(Context c) {
        if (Tracing.isClassEnabled(24))
            Tracing.TRACE(24, 4, "setting contexts from " + getClass().getName());

        if (c != null) {
            c = c.getApplicationContext();

            SensorsManager.setContext(c);
            PoorMansPalmOS.setApplicationContext(c);
            GPSMessenger.setContext(c);
            StringUtils.setContext(c);

            DrawingUtils.setContext(c);
        }
    }

    // additional methods to track activities across the entire application …

    static public GPSLibraryApplication getInstance() {
        return GPSLibraryApplication.instance;
    }

    /**
     * Returns the activity at the top of the tracked stack or, when that one is finishing and
     * another entry lies below it, the activity beneath. Returns null when the tracker is missing
     * or the stack is empty. Entries whose activity was collected can yield null, which
     * updateCurrentActivity clears beforehand.
     */
    static public Activity currentActivity() {
        ActivityTracker tracker = getInstance().activityTracker;
        Activity curActivity = null;

        if (tracker != null) {
            int activityCount = tracker.activityStack.size();

            if (activityCount > 0) {
                ActivityTracker.ActivityEntry entry = (ActivityTracker.ActivityEntry) tracker.activityStack.lastElement();
                curActivity = (Activity) entry.activityRef.get();
                if (curActivity.isFinishing() && activityCount > 1) {
                    entry = (ActivityTracker.ActivityEntry) tracker.activityStack.get(activityCount - 2);

                    if (entry != null && entry.activityRef != null)
                        curActivity = (Activity) entry.activityRef.get();
                }

                return curActivity;
            }
        }

        return null;
    }

    // drops collected activities from the top of the tracked stack before currentActivity reads it
    static public void updateCurrentActivity() {
        if (getInstance().activityTracker != null)
            getInstance().activityTracker.popDeadActivities();
    }

    /**
     * Crash reporting is configured before anything else; debug levels other than 1 to 3 leave its
     * environment unset. The singleton is published and the tracker registered here, so activity
     * callbacks can reach the instance.
     */
    public void onCreate() {
        super.onCreate();

        CrashReporter.setLoggingEnabled(true);
        CrashReporter.setLogLevel(20);

        switch (Defines.DEBUG_LEVEL()) {
            case 3:
                CrashReporter.setEnvironment("Development");
                break;
            case 2:
                CrashReporter.setEnvironment("Testing");
                break;
            case 1:
                CrashReporter.setEnvironment("Release");
                break;
        }

        CrashReporter.start(this, "YOUR_CRASH_REPORTER_KEY");

        launchFinished = false;

        GPSLibraryApplication.instance = this;

        activityTracker = new ActivityTracker();
        registerActivityLifecycleCallbacks(activityTracker);
    }

    /**
     * Keeps a stack of ActivityEntry objects in creation order and turns platform lifecycle
     * callbacks into the application's launch, foreground and background events.
     * ImportDataActivity is skipped in every callback that changes state, so it never counts
     * toward the stack or the foreground state.
     */
    class ActivityTracker implements ActivityLifecycleCallbacks {
        /**
         * Raw Vector of ActivityEntry; entries compare by class name, so at most one entry per
         * activity class is kept.
         */
        public Vector activityStack = new Vector();
        /**
         * Armed when the top activity pauses; if it fires before a tracked activity resumes, the
         * app is taken to the background.
         */
        private CountdownTimer homeButtonTimer = null;

        private ActivityTracker() {
        }

        /**
         * Strips the package, so com.obrivik.laptimer.activities.ImportDataActivity becomes
         * ImportDataActivity; a name without a dot is kept whole because lastIndexOf returns -1
         * and substring then starts at 0. A null activity gives "(null)".
         */
        private String getActivityName(Activity activity) {
            String name = "(null)";

            if (activity != null) {
                name = activity.getClass().getName();
                name = name.substring(name.lastIndexOf('.') + 1);
            }

            return name;
        }

        /**
         * Only traces; entries whose reference onActivityDestroyed cleared are shown as inactive.
         */
        private void logActivityStack() {
            if (Tracing.isClassEnabled(25)) {
                if (Tracing.isClassEnabled(25)) {
                    Tracing.TRACE(25, 4, "activity stack is:");
                }

                int index = 0;
                for (Object n : activityStack) {
                    final ActivityEntry entry = (ActivityEntry) n;

                    if (Tracing.isClassEnabled(25)) {
                        Tracing.TRACE(25, 4, String.valueOf(index++) + ": " + entry.activityName + ((entry.activityRef != null) ? "" : "(inactive)"));
                    }
                }
            }
        }

        /**
         * Removes entries from the top while their activity is gone, either marked inactive by
         * onActivityDestroyed or collected by the garbage collector, and stops at the first live
         * entry.
         */
        private void popDeadActivities() {
            ActivityEntry entry;

            while (activityStack != null && activityStack.size() > 0 && ((entry = (ActivityEntry) activityStack.lastElement()).activityRef == null || entry.activityRef.get() == null)) {
                activityStack.remove(entry);
            }
        }

        public void onActivityPreCreated(Activity activity, Bundle bundle) {
            if (Tracing.isClassEnabled(25))
                Tracing.TRACE(25, 4, "in ActivityLifecycleCallbacks::onActivityPreCreated (activity: " + getActivityName(activity) + ", .)");
        }

        public void onActivityPostCreated(Activity activity, Bundle bundle) {
            if (Tracing.isClassEnabled(25))
                Tracing.TRACE(25, 4, "in ActivityLifecycleCallbacks::onActivityPostCreated (activity: " + getActivityName(activity) + ", .)");
        }

        /**
         * Pushes a new entry or, when an entry for the same class already exists with a cleared
         * reference, revives it in place so it keeps its stack position. An existing live entry
         * only logs an error and changes nothing. The first tracked creation triggers
         * onLaunchFinished.
         */
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (Tracing.isClassEnabled(25))
                Tracing.TRACE(25, 0, "call to ActivityLifecycleCallbacks::onActivityCreated (activity: " + getActivityName(activity) + ")");

            if (!(activity instanceof ImportDataActivity)) {        // do not track certain activities like ImportDataActivity
                ActivityEntry newEntry = new ActivityEntry(activity);
                int entryPosition = activityStack.indexOf(newEntry);
                boolean onStackAlready = false;

                if (entryPosition >= 0)
                    onStackAlready = true;

                if (Tracing.isClassEnabled(25))
                    Tracing.TRACE(25, 4, "onStackAlready = " + onStackAlready);

                if (onStackAlready) {
                    ActivityEntry oldEntry = (ActivityEntry) activityStack.elementAt(entryPosition);

                    if (oldEntry.activityRef != null)
                        Log.e("ERROR", "each activity must live on stack only once at a time!");
                    else
                        oldEntry.activityRef = new WeakReference(activity);
                } else {
                    // Only brand-new entries set the contexts here; a revived entry gets them in
                    // its start and resume callbacks.
                    applyContexts(activity);
                    activityStack.add(newEntry);
                }

                logActivityStack();

                if (!launchFinished) {
                    launchFinished = true;
                    instance.onLaunchFinished();
                }

            }

            if (Tracing.isClassEnabled(25))
                Tracing.TRACE(25, 1, "ActivityLifecycleCallbacks::onActivityCreated () returns");
        }

        public void onActivityPreResumed(Activity activity) {
            if (Tracing.isClassEnabled(25))
                Tracing.TRACE(25, 4, "in ActivityLifecycleCallbacks::onActivityPreResumed (activity: " + getActivityName(activity) + ")");
        }

        public void onActivityPostResumed(Activity activity) {
            if (Tracing.isClassEnabled(25))
                Tracing.TRACE(25, 4, "in ActivityLifecycleCallbacks::onActivityPostResumed (activity: " + getActivityName(activity) + ")");
        }

        /**
         * Cancels pending Home-button detection because a tracked activity came back within the
         * delay, and returns the app to the foreground if it was backgrounded.
         */
        public void onActivityResumed(Activity activity) {
            if (Tracing.isClassEnabled(25))
                Tracing.TRACE(25, 0, "call to ActivityLifecycleCallbacks::onActivityResumed (activity: " + getActivityName(activity) + ")");

            if (!(activity instanceof ImportDataActivity)) {
                applyContexts(activity);

                if (homeButtonTimer != null) {
                    homeButtonTimer.invalidate();
                    homeButtonTimer = null;

                    if (Tracing.isClassEnabled(25))
                        Tracing.TRACE(25, 4, "invalidated Home button detection");
                }

                if (inBackground) {
                    inBackground = false;
                    onApplicationForeground();
                }
            }

            if (Tracing.isClassEnabled(25))
                Tracing.TRACE(25, 1, "ActivityLifecycleCallbacks::onActivityResumed () returns");
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            if (Tracing.isClassEnabled(25))
                Tracing.TRACE(25, 4, "in ActivityLifecycleCallbacks::onActivitySaveInstanceState (activity: " + getActivityName(activity) + ")");
        }

        /**
         * Also leaves the background state, since start arrives before resume. onActivityAttached
         * runs only while processingStarted is false, which this sets, so it is called once.
         */
        public void onActivityStarted(Activity activity) {
            if (Tracing.isClassEnabled(25))
                Tracing.TRACE(25, 4, "in ActivityLifecycleCallbacks::onActivityStarted (activity: " + getActivityName(activity) + ")");

            if (!(activity instanceof ImportDataActivity)) {
                applyContexts(activity);

                if (inBackground) {        // we are returning from the background into the foreground state...
                    inBackground = false;
                    onApplicationForeground();
                }

                if (processingStarted == false) {
                    processingStarted = true;
                    onActivityAttached(activity);
                }
            }
        }

        public void onActivityStopped(Activity activity) {
            if (Tracing.isClassEnabled(25))
                Tracing.TRACE(25, 4, "in ActivityLifecycleCallbacks::onActivityStopped (activity: " + getActivityName(activity) + ")");
        }

        /**
         * Removes the top entry and any dead entries below it, or, for an entry further down,
         * clears its reference so the slot stays as an inactive placeholder. When no entries
         * remain, the app goes to the background. An activity without an entry leaves the stack
         * unchanged. Example: with stack A, B, C, destroying B marks B inactive; destroying C then
         * removes both C and B, leaving A.
         */
        public void onActivityDestroyed(Activity activity) {
            if (Tracing.isClassEnabled(25))
                Tracing.TRACE(25, 0, "call to ActivityLifecycleCallbacks::onActivityDestroyed (activity: " + getActivityName(activity) + ")");

            if (!(activity instanceof ImportDataActivity)) {
                int entryPosition;
                ActivityEntry entry = new ActivityEntry(activity);

                if (activityStack.size() > 0) {
                    if (entry.equals(activityStack.lastElement())) {
                        activityStack.remove(entry);
                        popDeadActivities();        // pop all dead entries
                    } else if ((entryPosition = activityStack.indexOf(entry)) >= 0) {
                        entry = (ActivityEntry) activityStack.elementAt(entryPosition);
                        entry.activityRef = null;

                        if (Tracing.isClassEnabled(25))
                            Tracing.TRACE(25, 4, "inactivated activity on stack");
                    }

                    logActivityStack();

                    if (activityStack.size() == 0) {        // last vestige of activity destroyed?
                        onApplicationBackground();
                        applyContexts(null);
                    }
                } else if (Tracing.isClassEnabled(25))
                    Tracing.TRACEE(25, 4, "error condition: activity stack empty in onActivityDestroyed");
            }


            if (Tracing.isClassEnabled(25))
                Tracing.TRACE(25, 1, "ActivityLifecycleCallbacks::onActivityDestroyed () returns");
        }

        /**
         * Only a pause of the top entry arms detection, and a pause lower down is ignored. A
         * second pause while armed moves the fire time to 2000 ms from now instead of creating
         * another timer. Example: a pause at time T with no resume makes the timer fire at T+2000
         * and run onApplicationBackground.
         */
        public void onActivityPaused(Activity activity) {
            if (Tracing.isClassEnabled(25))
                Tracing.TRACE(25, 0, "call to ActivityLifecycleCallbacks::onActivityPaused (activity: " + getActivityName(activity) + ")");

            if (!(activity instanceof ImportDataActivity)) {
                // activate a timer which when triggering indicates that the Home button should have been pressed
                ActivityEntry entry = new ActivityEntry(activity);

                if (activityStack.size() > 0 && entry.equals(activityStack.lastElement())) {
                    if (homeButtonTimer == null) {
                        homeButtonTimer = new CountdownTimer(2000, null, false) {
                            @Override
                            public void onFire(Object sender) {
                                // Cleared first so that a later pause arms a fresh timer.
                                homeButtonTimer = null;
                                if (Tracing.isClassEnabled(25))
                                    Tracing.TRACE(25, 4, "Home button has been pressed...");

                                onApplicationBackground();
                            }
                        };
                    } else {
                        homeButtonTimer.setFireTime(System.currentTimeMillis() + 2000);
                    }

                    if (Tracing.isClassEnabled(25))
                        Tracing.TRACE(25, 4, "charged Home button detection");
                } else {
                    if (Tracing.isClassEnabled(25))
                        Tracing.TRACE(25, 4, "pause ignored for Home button detection");
                }
            }

            if (Tracing.isClassEnabled(25))
                Tracing.TRACE(25, 1, "ActivityLifecycleCallbacks::onActivityPaused () returns");
        }

        /**
         * Holds one activity weakly so the stack does not keep it alive, together with its short
         * class name, which stays available for tracing after the reference is cleared.
         */
        class ActivityEntry {
            public WeakReference activityRef;
            public String activityName;

            public ActivityEntry(Activity activity) {
                activityRef = new WeakReference(activity);
                activityName = getActivityName(activity);
            }

            @Override
            public boolean equals(Object o) {
                // Equality uses only the class name, so indexOf and remove match the entry of any
                // instance of the same class.
                return !(o == null || !(o instanceof ActivityEntry)) && ((ActivityEntry) o).activityName.equals(activityName);
            }
        }
    }

    /**
     * Hook for subclasses, run on the first tracked activity start.
     */
    public void onActivityAttached(Activity activity) {
    }

    /**
     * Returns 0 when the package cannot be found.
     */
    private static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Returns true only when Play services report success (0). For a recoverable error it shows
     * the platform's error dialog with request code 9000 at most once per process; a
     * BadTokenException from a window that can no longer show it is caught and the check still
     * returns false. Non-recoverable errors are only logged.
     */
    public boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != 0) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                if (!playServicesErrorShown) {
                    playServicesErrorShown = true;
                    // Don't show services error more than once a run
                    try {
                        GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000)
                                .show();
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Tracing.SystemLog("Google Play services are not available on this device");
            }
            return false;
        }
        return true;
    }

    /**
     * Uses the stored registration ID when one exists for the current app version and starts a new
     * registration otherwise.
     */
    public void registerPush(Activity activity) {
        pushClient = GoogleCloudMessaging.getInstance(this);
        registrationId = getStoredRegistrationId(activity);

        if (registrationId.isEmpty()) {
            registerForPush(activity);
        }
    }

    /**
     * Returns "" when no ID is stored or when it was stored under a different version code; for
     * example, a stored version of 41 against a current 42 gives "", forcing re-registration.
     */
    private String getStoredRegistrationId(Context context) {
        String tmp = PoorMansPalmOS.PrefGetAppStringPreference("kPushNotificationRegistrationId");
        if (tmp == null || tmp.isEmpty()) {
            return "";
        }

        // a registration ID stored by another app version is stale
        int registeredVersion = PoorMansPalmOS.PrefGetAppIntPreference("kPushNotificationRegistrationIdVersion");
        int currentVersion = getVersionCode(context);
        if (registeredVersion != currentVersion) {
            return "";
        }

        return tmp;
    }

    /**
     * Registers on a worker thread through AsyncTask; onPostExecute runs on the main thread and,
     * when an ID was obtained, stores its bytes, sends them to the server with the active add-on
     * level and saves the ID with the current version code. On IOException registrationId keeps
     * the empty value registerPush left, so nothing is stored and only the error message is
     * logged.
     */
    private void registerForPush(final Context context) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (pushClient == null) {
                        pushClient = GoogleCloudMessaging.getInstance(context);
                    }
                    registrationId = pushClient.register(Defines.senderId);
                    msg = "Device registered";
                } catch (IOException ex) {
                    msg = "Error: " + ex.getMessage();
                }

                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                if (registrationId != null && !registrationId.isEmpty()) {
                    byte[] data = registrationId.getBytes();
                    ByteStore.getInstance().setData(data);
                    Globals.getClientServer().registerForNotifications(data, AddOnsManager.getActiveLevel());

                    PoorMansPalmOS.PrefSetAppStringPreference("kPushNotificationRegistrationId", registrationId);

                    PoorMansPalmOS.PrefSetAppIntPreference("kPushNotificationRegistrationIdVersion", getVersionCode(context));
                }
                Tracing.SystemLog(msg);
            }
        }.execute(null, null, null);
    }
}
