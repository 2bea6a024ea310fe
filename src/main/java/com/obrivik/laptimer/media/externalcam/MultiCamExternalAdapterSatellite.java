/*
 * Drives one external Wi-Fi camera through a controller object picked from the "kExternalCamType"
 * app preference, and offers it to the multi-camera master as a satellite. Availability comes from
 * the Wi-Fi connection and is cached in availabilityKnown/available. Once the cam is made
 * available, a reachability notifier and a 5-second timer poll it with status requests. Every
 * camera command passes through one FIFO queue that is worked off one entry at a time: the adapter
 * may run a command itself, or else an HTTP request is read on a background thread and its result
 * is handled on the main thread, with up to three retries. Completion handlers chain follow-up
 * commands (date/time, video presets, streaming), drive the blinking thumbnail light and feed
 * media lists to an asset listener through a 5-second request loop.
 */
package com.obrivik.laptimer.media.externalcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.media.AssetBrowserItem;
import com.obrivik.tripmaster.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import unnamed.CountdownTimer;
import unnamed.ExternalCameraController;
import unnamed.ExternalCameraController.CameraCommand;
import unnamed.GenericCamera;
import unnamed.GoProAdapter;
import unnamed.GoProHero3Camera;
import unnamed.GoProHero4Camera;
import unnamed.GoProHero4SessionCamera;
import unnamed.GoProHero5Camera;
import unnamed.GoProHero6Camera;
import unnamed.GoProHero7Camera;
import unnamed.GoProHero8Camera;
import unnamed.GoProHeroPlusSatellite;
import unnamed.HttpRequest;
import unnamed.LapTimerMediaManager;
import unnamed.MainThreadUtils;
import unnamed.MultiCamExternalSatellite;
import unnamed.MultiCamMaster;
import unnamed.ReachabilityNotifier;
import unnamed.SampleInfo;
import unnamed.SonyCamAdapter;

/**
 * The constructor sets camAdapter through updateCamAdapter, and most methods below call camAdapter
 * without a null check, so a supported kExternalCamType must be stored before an instance is
 * built. setStatus is overridden so that every status change also re-evaluates live thumbnail
 * generation.
 */
public class MultiCamExternalAdapterSatellite extends MultiCamExternalSatellite {

    /**
     * Status record reused for the camera's reported values; getSensorInformation reads code as
     * the battery level, offset as the remaining video time, enabled as recording, active as live
     * streaming and size as the number of videos. It is exposed through getCameraStatus.
     */
    private SampleInfo cameraStatus = new SampleInfo();
    /**
     * Light state passed to the adapter with every thumbnail request; sendThumbnail flips each
     * Alternating On/Off pair on every tick so the indicator blinks, and a failed status request
     * resets it to None.
     */
    private ThumbnailState thumbnailLight = ThumbnailState.ThumbnailRecordingLightNone;
    /**
     * Exists only while the master wants live thumbnails and the status is ExternalCamConnected;
     * updateThumbnailGeneration creates and cancels it.
     */
    private CountdownTimer thumbnailTimer;
    /**
     * Timer of the media-list request loop; null while no loop runs and also while a GetMediaList
     * request is in flight, because requestAvailableAssets() cancels it before sending.
     */
    private CountdownTimer assetListTimer;
    /**
     * 5-second poll timer created when availability is switched on and cancelled when it is
     * switched off.
     */
    private CountdownTimer statusTimer;
    private boolean masterWantsLiveThumbnails;
    /**
     * Non-null means availability for the external cam is switched on; it also picks the
     * "Searching" text in updateStatusReport and guards late callbacks in onReachabilityChanged.
     */
    private ReachabilityNotifier reachability;
    /**
     * False forces the next checkAvailable call to query Wi-Fi even when the cached value is
     * allowed; onSettingsChanged clears it after switching adapters.
     */
    private boolean availabilityKnown;
    private boolean available;
    /**
     * Retry counter for the command at the head of the queue only; it is reset to 0 whenever that
     * command is finally completed, so retries never carry over to the next command.
     */
    private int retryCount = 0;
    /**
     * Vector of Maps with the keys "COMMAND" and "HANDLER"; element 0 is the command currently
     * being executed and stays in the queue until its completion is handled. It is created lazily
     * by enqueueCommand.
     */
    private Vector commandQueue;
    private int pendingStatusRequests;
    /**
     * Receives status strings and preview updates; while it is null, updateStatusReport and
     * onSatelliteChanged do nothing beyond tracing.
     */
    private CamUiListener statusDelegate;
    /**
     * Listener waiting for the next media list; set when the request loop starts and cleared once
     * every item of a list has finished loading.
     */
    private VideoListCallback assetListHandler;
    private ExternalCameraController camAdapter;


    /**
     * Returns the cached Wi-Fi state when useCached is true and a state is already known;
     * otherwise it queries the Wi-Fi connection, stores the result and posts the status-changed
     * notification whenever the value differs from the previous one or is determined for the first
     * time.
     */
    private boolean checkAvailable(boolean useCached)
    {
        if ( !useCached || !availabilityKnown ) {
            final boolean oldState = available;
            final boolean newState = ReachabilityNotifier.isWifiConnected( context );
            // Example: availabilityKnown false, old false, new false gives !(false && true) =
            // true, so the very first check always posts; with known state and old true, new true
            // it gives false and nothing is posted.
            final boolean changed = ! (availabilityKnown && oldState == newState);
            availabilityKnown = true;
            available = newState;
            if ( changed ) {
                if ( Tracing.isClassEnabled(20) )
                    Tracing.TRACE(20, 4, "MultiCamExternalSatellite::isAvailableForExternalCamUseCached posting kNotificationMultiCamExternalCamStatusChanged" );
                GPSNotificationCenter.sharedNotificationCenter().postNotifications( 4718592L );
            }
        }

        return available;
    }


    /**
     * Callback of the reachability notifier; it re-reads Wi-Fi without the cache and, when
     * connected, re-runs setAvailableForExternalCam(true), which keeps the existing notifier,
     * recreates the poll timer if missing, reports status and enables the adapter.
     */
    private void onReachabilityChanged()
    {
        if ( Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 0, "call to MultiCamExternalSatellite::reachabilityChanged (.)" );

        // A callback can still arrive after setAvailableForExternalCam(false) has stopped and
        // cleared the notifier; it is ignored then so availability is not switched back on.
        if ( this.reachability != null ) {
            if ( this.checkAvailable( false ) ) {
                setAvailableForExternalCam( true );

                Tracing.TRACE(20, 4, "MultiCamExternalSatellite::reachabilityChanged posting kNotificationMultiCamExternalCamStatusChanged" );
                // Posted in addition to any notification checkAvailable may already have posted
                // for the same change.
                GPSNotificationCenter.sharedNotificationCenter().postNotifications( 4718592L );
            }
        } else {
            if ( Tracing.isClassEnabled(20) )
                Tracing.TRACE(20, 4, "ignored as reachability has been shut down already (race condition)" );
        }

        if ( Tracing.isClassEnabled(20) )
            Tracing.TRACE( 20, 1, "MultiCamExternalSatellite::reachabilityChanged () returns" );
    }


    /**
     * The timer argument is not read; recording handlers call this with null to push one image at
     * once instead of waiting for the next tick. No image is requested unless isAvailable holds,
     * and a null image from the adapter sends nothing to the master.
     */
    private void sendThumbnail(final CountdownTimer timer)
    {
        if (Tracing.isClassEnabled(20)) {
            Tracing.TRACE(20, 0, "call to MultiCamExternalSatellite::sendOneThumbnail (.)");
        }

        Bitmap image = null;
        if ( this.isAvailable() ) {
            // Only the four Alternating states flip; Solid and None states pass through unchanged.
            // Example: RecordingAlternatingOn becomes RecordingAlternatingOff on this tick and On
            // again on the next, so with the 1000 ms timer the light changes every second.
            switch ( this.thumbnailLight ) {
                case ThumbnailRecordingLightRecordingAlternatingOff:
                    this.thumbnailLight = ThumbnailState.ThumbnailRecordingLightRecordingAlternatingOn;
                    break;
                case ThumbnailRecordingLightRecordingAlternatingOn:
                    this.thumbnailLight = ThumbnailState.ThumbnailRecordingLightRecordingAlternatingOff;
                    break;

                case ThumbnailRecordingLightAvailableAlternatingOff:
                    this.thumbnailLight = ThumbnailState.ThumbnailRecordingLightAvailableAlternatingOn;
                    break;

                case ThumbnailRecordingLightAvailableAlternatingOn:
                    this.thumbnailLight = ThumbnailState.ThumbnailRecordingLightAvailableAlternatingOff;
                    break;
                default:
                    break;
            }

            image = this.camAdapter.getThumbnail( this.thumbnailLight );
        }
        if ( image != null ) {
            // The image goes to the master singleton with fixed source identifiers and parameters.
            MultiCamMaster.getInstance(context).onThumbnailReceived(image, "externalcam", "XXX-LIFE0000-00",
                    2147483648L, 2);
        }

        if (Tracing.isClassEnabled(20)) {
            Tracing.TRACE(20, 1, "MultiCamExternalSatellite::sendOneThumbnail () returns");
        }
    }


    /**
     * Safe to call repeatedly: a timer is created only when none exists and cancelled only when
     * one exists, so setStatus and setLiveThumbnails can both call it on every change.
     */
    private void updateThumbnailGeneration()
    {
        if (Tracing.isClassEnabled(20)) {
            Tracing.TRACE(20, 0, "call to MultiCamExternalSatellite::updateThumbnailGeneration ()");
            Tracing.TRACE(20, 4, "masterWantsLiveThumbnails = " + this.masterWantsLiveThumbnails + ", goProStatus = " + this.getStatus());
        }
        if ( this.masterWantsLiveThumbnails && this.getStatus() == ExternalCamStatus.ExternalCamConnected ) {
            if ( this.thumbnailTimer == null ) {
                // The callback reads the thumbnailTimer field, which is the timer just stored
                // here.
                this.thumbnailTimer = new CountdownTimer( 1000, null, true) {
                    @Override
                    public void onFired(Object payload) {
                        sendThumbnail( thumbnailTimer );
                    }
                };
            }
        } else {
            if ( this.thumbnailTimer != null ) {
                this.thumbnailTimer.cancel();
                this.thumbnailTimer = null;
            }
        }

        if (Tracing.isClassEnabled(20)) {
            Tracing.TRACE(20, 1, "MultiCamExternalSatellite::updateThumbnailGeneration () returns");
        }
    }


    /**
     * super.setStatus runs first so that getStatus inside updateThumbnailGeneration already sees
     * the new status.
     */
    @Override
    public void setStatus( ExternalCamStatus nStatus )
    {
        super.setStatus( nStatus );

        this.updateThumbnailGeneration();
    }


    /**
     * Stores the master's wish and immediately starts or stops the thumbnail timer; thumbnails
     * only flow while the status is also ExternalCamConnected.
     */
    @Override
    public void setLiveThumbnails( boolean wantsThumbnails )
    {
        if (Tracing.isClassEnabled(20)) {
            Tracing.TRACE(20, 0, "call to MultiCamExternalSatellite::setMasterWantsLiveThumbnails (" + wantsThumbnails + ")");
        }

        this.masterWantsLiveThumbnails = wantsThumbnails;

        this.updateThumbnailGeneration();

        if (Tracing.isClassEnabled(20)) {
            Tracing.TRACE(20, 1, "MultiCamExternalSatellite::setMasterWantsLiveThumbnails () returns");
        }
    }


    /**
     * Poll tick: only when Wi-Fi is connected and the adapter reports no connection is a status
     * request queued; enqueueCommand drops it while a RetrieveStatus is already queued, so slow
     * replies do not pile up requests.
     */
    private void monitorAvailability( CountdownTimer timer )
    {
        if ( Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 0, "call to MultiCamExternalSatellite::monitorExternalCamAvailability (.)" );

        // The uncached check also refreshes the cached availability and may post a status-changed
        // notification.
        if ( this.checkAvailable( false ) && !this.camAdapter.isConnected() ) {
            if ( Tracing.isClassEnabled(20) )
                Tracing.TRACE(20, 4, "checking if external cam can be contacted..." );
            this.retrieveStatus();
        }

        if ( Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 1, "MultiCamExternalSatellite::monitorExternalCamAvailability () returns" );
    }


    /**
     * true creates and starts a notifier on the adapter's host name and priority if none exists,
     * and creates the poll timer; false stops the notifier, marks the cam not connected and
     * cancels the timer. Both paths then report status and pass the flag to the adapter, and
     * repeated calls with the same value keep the existing objects.
     */
    private void setAvailableForExternalCam( boolean available )
    {
        if (Tracing.isClassEnabled(20) ) {
            Tracing.TRACE(20, 0, "call to MultiCamExternalSatellite::setAvailableForExternalCam (" + available + ")");
            Tracing.TRACE(20, 4, "reachability is set: " + (this.reachability != null));
        }

        if ( available && this.reachability == null ) {
            if ( Tracing.isClassEnabled(20) )
                Tracing.TRACE(20, 4, "creating Reachability to host " + this.camAdapter.getName() );
            this.reachability = new ReachabilityNotifier(
                this.camAdapter.getName(), this.camAdapter.getPriority(),
                new ReachabilityNotifier.ReachabilityListener() {
                    @Override public void onReachabilityChanged(ReachabilityNotifier notifier) {
                        MultiCamExternalAdapterSatellite.this.onReachabilityChanged();
                    }
                }, this.context );
            this.reachability.start();

            if ( Tracing.isClassEnabled(20) )
                Tracing.TRACE(20, 4, "status set to available for external cam" );
        } else if ( !available ) {
            if ( this.reachability != null ) {
                this.reachability.stop();
                this.reachability = null;
                // Status changes to NotConnected only when a notifier existed, so switching off an
                // already idle satellite leaves the status as it is; setStatus also stops
                // thumbnail generation.
                this.setStatus( ExternalCamStatus.ExternalCamNotConnected );

                if ( Tracing.isClassEnabled(20) )
                    Tracing.TRACE(20, 4, "status set to not available" );
            }
        }

        if ( available && this.statusTimer == null ) {
            // Each tick calls monitorAvailability, which decides whether a status request is
            // needed.
            this.statusTimer = new CountdownTimer( 5*1000L, null, true) {
                @Override public void onFired(Object payload) {
                    MultiCamExternalAdapterSatellite.this.monitorAvailability(statusTimer);
                }
            };
        } else if ( !available && this.statusTimer != null ) {
            this.statusTimer.cancel();
            this.statusTimer = null;
        }

        // Runs after the notifier has been created or removed, because the report text shows
        // "Searching" only while a notifier exists.
        this.updateStatusReport();

        this.camAdapter.setEnabled( available );

        if (Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 1, "MultiCamExternalSatellite::setAvailableForExternalCam () returns" );
    }


    /**
     * Uses the cached Wi-Fi state, so it may query Wi-Fi once when nothing is known yet; it is
     * false whenever the status is ExternalCamNotConnected.
     */
    @Override
    public boolean isAvailable()
    {
        return this.checkAvailable( true ) && this.getStatus() != ExternalCamStatus.ExternalCamNotConnected;
    }

    /**
     * Wi-Fi availability only, regardless of the camera status.
     */
    @Override
    public boolean isAvailableForCam()
    {
        return this.checkAvailable( true );
    }


    /**
     * Requires both the cached Wi-Fi state and the status ExternalCamConnected.
     */
    @Override
    public boolean isConnected()
    {
        return this.isAvailable() && this.getStatus() == ExternalCamStatus.ExternalCamConnected;
    }


    @Override
    public void makeAvailableForCam()
    {
        if (Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 0, "call to MultiCamExternalSatellite::makeAvailableForExternalCam ()" );

        this.setAvailableForExternalCam( true );

        if (Tracing.isClassEnabled(20)  )
            Tracing.TRACE(20, 1, "MultiCamExternalSatellite::makeAvailableForExternalCam () returns" );
    }


    /**
     * Returns true as soon as Wi-Fi is connected, without waiting for the camera; whether the
     * camera really turned on is reported later by the completion handler of sendCameraOn.
     */
    @Override
    public boolean prepareCam()
    {
        boolean success = false;

        if (Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 0, "call to MultiCamExternalSatellite::prepareExternalCam ()" );

        // The uncached check makes sure a stale cached value does not send commands after Wi-Fi
        // was lost.
        if ( this.checkAvailable( false ) ) {
            success = true;

            boolean isConnected = this.isConnected();
            if ( !isConnected ) {
                this.sendCameraOn();
            } else {
                if (Tracing.isClassEnabled(20) )
                    Tracing.TRACE(20, 4, "skipped camera on because connected already..." );

                // re-do the tasks that normally follow sending CameraOn:
                this.scheduleFollowUp();
            }
        } else {
            if (Tracing.isClassEnabled(20) )
                Tracing.TRACE(20, 4, "skipped because not available..." );
        }

        if (Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 1, "MultiCamExternalSatellite::prepareExternalCam () returns " + success );
        return success;
    }


    /**
     * The camera is switched off only when connected and no media download is in progress, so a
     * running download keeps it powered; the status drops to BacPacAvailable right away without
     * waiting for the reply, and the adapter is reset in every case.
     */
    @Override
    public void cooldownCam()
    {
        if (Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 0, "call to MultiCamExternalSatellite::cooldownExternalCam ()" );

        if ( this.isConnected() && !LapTimerMediaManager.getInstance(context).isAnyDownloadInProgress() ) {
            this.sendCommand( CameraCommand.TurnCameraOffCommand, null );

            this.setStatus( ExternalCamStatus.ExternalCamBacPacAvailable );
        }

        this.camAdapter.onReset();

        if (Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 1, "MultiCamExternalSatellite::cooldownExternalCam () returns" );
    }


    /**
     * Cooldown must come first: it needs isConnected to still be true to queue the off command,
     * and switching availability off afterwards sets the status to NotConnected.
     */
    @Override
    public void disconnectCam()
    {
        if (Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 0, "call to MultiCamExternalSatellite::disconnectExternalCam ()" );

        this.cooldownCam();
        this.setAvailableForExternalCam( false );

        if (Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 1, "MultiCamExternalSatellite::disconnectExternalCam () returns" );
    }


    @Override
    public String getDeviceName()
    {
        return this.camAdapter.getDescription();
    }


    /**
     * Returns null unless connected. The remaining video time is offset multiplied by 60 * 100
     * before formatting, e.g. offset 45 becomes 270000 for Timer.TicksToString; the device name is
     * taken from the shared satellite instance, not from this adapter.
     */
    @Override
    public String getSensorInformation()
    {
        String info = null;
        if ( this.getStatus() == ExternalCamStatus.ExternalCamConnected ) {
            info = String.format(Locale.getDefault(), StringUtils.localizeAndFormat( "%@\nBattery Level: %hu%%\nRemaining Video Time: %s\nRecording: %@\nLive View Streaming: %@\nNumber of Videos: %hu\n"),
                    MultiCamExternalSatellite.getInstance(context).getDeviceName(),
                    this.cameraStatus.code,
                    Timer.TicksToString(this.cameraStatus.offset * 60L * 100, false, false),
                    this.cameraStatus.enabled ? StringUtils.LOCSTR(R.string.ls_On) : StringUtils.LOCSTR(R.string.ls_Off),
                    this.cameraStatus.active ? StringUtils.LOCSTR(R.string.ls_On) : StringUtils.LOCSTR(R.string.ls_Off),
                    this.cameraStatus.size);
        }
        return info;
    }


    /**
     * Maps the preference to an adapter class: 0, 1, 2 and 4 to 11 each create one adapter, while
     * 3 and any other value leave camAdapter null and log an error. The new adapter replaces the
     * old one without any reset; onSettingsChanged cools the old one down before calling this.
     */
    private void updateCamAdapter()
    {
        if (Tracing.isClassEnabled(20))
            Tracing.TRACE(20, 0, "call to MultiCamExternalSatellite::updateCamAdapter: (.)");

        switch (PoorMansPalmOS.PrefGetAppIntPreference("kExternalCamType")) {
            case 0:
                this.camAdapter = new GoProHero3Camera(this.context);
                break;
            case 1:
                this.camAdapter = new GoProHero4Camera(this.context);
                break;
            case 2:
                this.camAdapter = new GoProHero4SessionCamera(this.context);
                break;
            case 4:
                this.camAdapter = new GoProHero5Camera(this.context);
                break;
            case 5:
                this.camAdapter = new GoProHero6Camera(this.context);
                break;
            case 6:
                this.camAdapter = new GoProHero7Camera(this.context);
                break;
            case 7:
                camAdapter = new GoProHero8Camera(this.context);
                break;
            case 8:
                this.camAdapter = new GoProHeroPlusSatellite(this.context);
                break;
            case 9:
                this.camAdapter = new GoProAdapter(this.context);
                break;
            case 10:
                this.camAdapter = new SonyCamAdapter(this.context);
                break;
            case 11:
                this.camAdapter = new GenericCamera(this.context);
                break;
            default:
                this.camAdapter = null;
                Log.e("ERROR", "cam type not supported in this app version or MultiCamExterbalSatellite specialization");
                break;
        }

        if (this.camAdapter != null) {
            if (Tracing.isClassEnabled(20))
                Tracing.TRACE(20, 4, "created camera adapter type " + this.camAdapter.getClass().getName());
        } else {
            Log.e("ERROR", "invalid camera defined in kExternalCamType");
        }

        if (Tracing.isClassEnabled(20))
            Tracing.TRACE(20, 1, "MultiCamExternalSatellite::updateCamAdapter: () returns");
    }


    /**
     * Only an existing notifier is replaced, so availability stays off when it was off; the new
     * notifier uses the current adapter's name and priority, which is why onSettingsChanged calls
     * this after creating a new adapter.
     */
    public void updateReachabilityToNewHostname()
    {
        if (Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 0, "call to MultiCamExternalSatellite::updateReachabilityToNewHostname: ()" );

        if ( this.reachability != null ) {
            this.reachability.stop();

            if ( Tracing.isClassEnabled(20) )
                Tracing.TRACE(20, 4, "recreating Reachability to host " + this.camAdapter.getName() );
            this.reachability = new ReachabilityNotifier(
                this.camAdapter.getName(), this.camAdapter.getPriority(),
                new ReachabilityNotifier.ReachabilityListener() {
                    @Override public void onReachabilityChanged(ReachabilityNotifier notifier) {
                        MultiCamExternalAdapterSatellite.this.onReachabilityChanged();
                    }
                }, this.context );
            this.reachability.start();
        }
        this.updateStatusReport();

        if (Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 1, "MultiCamExternalSatellite::updateReachabilityToNewHostname: () returns" );

    }


    /**
     * The first switch decides whether the stored cam type belongs to this class at all; other
     * values go to the superclass. The second switch compares the current adapter's exact class,
     * so a subclass of the wanted class still counts as a mismatch and gets replaced.
     */
    @Override
    public void onSettingsChanged()
    {
        if ( Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 0, "call to MultiCamExternalSatellite::settingsChanged: ()" );

        final int camType = PoorMansPalmOS.PrefGetAppIntPreference("kExternalCamType");
        boolean handledByAnyAdapter;
        switch ( camType ) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                handledByAnyAdapter = true;
                break;
            default:
                handledByAnyAdapter = false;
                break;
        }

        if ( handledByAnyAdapter ) {
            boolean createAdapter = false;
            switch (camType) {
            case 0:
                createAdapter = this.camAdapter.getClass() != GoProHero3Camera.class;
                break;
            case 1:
                createAdapter = this.camAdapter.getClass() != GoProHero4Camera.class;
                break;
            case 2:
                createAdapter = this.camAdapter.getClass() != GoProHero4SessionCamera.class;
                break;
            case 4:
                createAdapter = this.camAdapter.getClass() != GoProHero5Camera.class;
                break;
            case 5:
                createAdapter = this.camAdapter.getClass() != GoProHero6Camera.class;
                break;
            case 6:
                createAdapter = this.camAdapter.getClass() != GoProHero7Camera.class;
                break;
            case 7:
                createAdapter = camAdapter.getClass() != GoProHero8Camera.class;
                break;
            case 8:
                createAdapter = this.camAdapter.getClass() != GoProHeroPlusSatellite.class;
                break;
            case 9:
                createAdapter = this.camAdapter.getClass() != GoProAdapter.class;
                break;
            case 10:
                createAdapter = this.camAdapter.getClass() != SonyCamAdapter.class;
                break;
            case 11:
                createAdapter = this.camAdapter.getClass() != GenericCamera.class;
                break;
            }
            // Example: the type changes to 5 while the adapter is of the class created for 4;
            // createAdapter is true, so the old camera is cooled down, a new adapter is built, the
            // notifier is pointed at the new host and availability is forgotten.
            if ( createAdapter ) {
                // Runs before the swap so the off command and onReset reach the adapter that was
                // in use.
                this.cooldownCam();

                this.updateCamAdapter();
                if ( this.reachability != null )
                    this.updateReachabilityToNewHostname();

                // forget whether cam is available
                this.availabilityKnown = false;
                // Posted after availabilityKnown is cleared, so listeners that re-check
                // availability query Wi-Fi again.
                GPSNotificationCenter.sharedNotificationCenter().postNotifications( 2097152L );
            }
        } else {
            super.onSettingsChanged();
        }

        if ( Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 1, "MultiCamExternalSatellite::settingsChanged: () return" );
    }


    /**
     * Chooses the adapter from the stored preference; availability stays off until
     * makeAvailableForCam is called.
     */
    public MultiCamExternalAdapterSatellite(Context context) {
        super(context);
        this.updateCamAdapter();
    }


    /**
     * Switching availability off stops the notifier and cancels the poll timer before the object
     * is finalized.
     */
    @Override
    public void finalize() throws Throwable
    {
        this.setAvailableForExternalCam( false );
        super.finalize();
    }


    /**
     * Returns the live record, not a copy, so changes to it are seen by getSensorInformation.
     */
    public SampleInfo getCameraStatus() {
        return cameraStatus;
    }

    /**
     * Unconditionally restarts the available pair at its On phase, even while a recording light is
     * shown.
     */
    public void showAvailableLight()
    {
        this.thumbnailLight = ThumbnailState.ThumbnailRecordingLightAvailableAlternatingOn;
    }
    /**
     * Leaves the light alone while it is already in the recording pair, so a call during recording
     * does not reset the blinking phase.
     */
    public void showRecordingLight()
    {
        if ( this.thumbnailLight != ThumbnailState.ThumbnailRecordingLightRecordingAlternatingOn && this.thumbnailLight != ThumbnailState.ThumbnailRecordingLightRecordingAlternatingOff )
            this.thumbnailLight = ThumbnailState.ThumbnailRecordingLightRecordingAlternatingOn;
    }
    /**
     * Same rule for the available pair: it only switches when the light is in some other state.
     */
    public void showAvailableLightIfIdle()
    {
        if ( this.thumbnailLight != ThumbnailState.ThumbnailRecordingLightAvailableAlternatingOn && this.thumbnailLight != ThumbnailState.ThumbnailRecordingLightAvailableAlternatingOff )
            this.thumbnailLight = ThumbnailState.ThumbnailRecordingLightAvailableAlternatingOn;
    }


    /**
     * Reads the whole body in 256-byte chunks into a buffer created on the first non-empty chunk.
     * Example: a 600-byte body reads 256, 256 and 88 bytes, then -1, and returns a 600-byte array.
     * A body whose first read gives -1 or 0 returns null, which the queue treats as no reply.
     */
    public static byte[] readUrlResponse( HttpRequest request ) throws IOException
    {
        if (Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 0, "call to MultiCamExternalSatellite::getResultFromUrlRequest (.)" );

        byte[] response = null;
        try {
            // do the real request and get result:
            InputStream responseReader = request.getInputStream();

            // copy the incoming data...
            ByteArrayOutputStream baos = null;
            final byte[] byteChunk = new byte[256];
            int n = responseReader.read( byteChunk );
            if ( n < 0 ) {
                Tracing.TRACEW(20, 4, "reached end of input stream, is this expected?");
            }
            while ( n > 0 ) {
                if ( baos == null ) {
                    // The first chunk size is used as the initial capacity; the stream grows as
                    // more chunks arrive.
                    baos = new ByteArrayOutputStream( n );
                }
                baos.write(byteChunk, 0, n);
                n = responseReader.read( byteChunk );
            }

            if ( baos != null ) {
                response = baos.toByteArray();
            }
        } catch ( final IOException e ) {
            // get the response code from cam and rethrow the exception...
            final int attempt = request.getResponseCode();
            if ( Tracing.isClassEnabled(20) )
                Tracing.TRACEE(20, 4, "unexpected exception in getResultFromUrlRequest: " + e.getLocalizedMessage() + ", response code is " + attempt );

            // command not accepted -> cleanup needed
            if ( attempt == 403 ) {
                if ( Tracing.isClassEnabled(20) )
                    Tracing.TRACEE(20, 4, "received response code 403 Forbidden..." );

                if ( Tracing.isClassEnabled( 20 ) )
                    Tracing.TRACE(20, 1, "MultiCamExternalSatellite::getResultFromUrlRequest () returns [by throwing exception]" );
                // A 403 is wrapped so callers can react to a rejected command; every other I/O
                // failure is rethrown as it was.
                throw new ForbiddenResponseException( e );
            }
            if ( Tracing.isClassEnabled(20) )
                Tracing.TRACE(20, 1, "MultiCamExternalSatellite::getResultFromUrlRequest () returns [by throwing exception]" );
            throw e;
        }

        if (Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 1, "MultiCamExternalSatellite::getResultFromUrlRequest () returns" );

        return response;
    }

    /**
     * Subclass of IOException, so a catch for it has to come before a catch for IOException, as
     * processCommandQueue does.
     */
    public static class ForbiddenResponseException extends IOException
    {
        ForbiddenResponseException( IOException original ) { super(original); }
    }


    /**
     * response is null when the adapter ran the command itself, when the command needed no request
     * or when no reply came; successful reports the outcome.
     */
    interface ExternalCamCommandHandler
    {
        void onCompletion( byte[] response, boolean successful );
    }

    /**
     * Works on the head entry only and removes it only in its completion path, which then calls
     * this method again for the next entry; since enqueueCommand starts processing only when the
     * queue grows from empty, at most one command is in flight.
     */
    private void processCommandQueue()
    {
        if ( this.commandQueue != null && this.commandQueue.size() > 0 ) {
            // get the first element to execute...
            final Map entry = (Map) this.commandQueue.elementAt( 0 );
            final CameraCommand command = (CameraCommand) entry.get( "COMMAND" );
            final ExternalCamCommandHandler handler = (ExternalCamCommandHandler) entry.get( "HANDLER" );

            // With Wi-Fi gone the head fails at once with successful false and the next entry is
            // tried, so a lost connection drains the whole queue with failures.
            if ( this.checkAvailable( false ) ) {
                // executeCommand returns true when the adapter takes the command over and reports
                // through this callback; the handler then gets a null response with the adapter's
                // boolean result.
                final boolean handledByCamAdapterDirectly = this.camAdapter.executeCommand( command, new ExternalCameraController.BooleanCallback() {
                    @Override
                    public void onResult(boolean response) {
                        if (handler != null)
                            handler.onCompletion(null, response );

                        commandQueue.remove( entry );
                        Tracing.TRACE( 20, 4, "removed command " + command + " from queue (1)." );

                        processCommandQueue();
                    }
                } );
                if ( !handledByCamAdapterDirectly ) {
                    // not handled by the adapter itself, so send it as a request on a background thread
                    final HttpRequest request = this.camAdapter.createCommand( command );
                    if ( request != null ) {
                        if ( Tracing.isClassEnabled(20) ) Tracing.TRACE(20, 4, "sending command " + command + " to external cam: " + request.toString() );
                        // Posted before the request is started on the background thread.
                        GPSNotificationCenter.sharedNotificationCenter().postNotifications( 262144L );

                        // The blocking read runs off the main thread; handler calls, retry
                        // counting and queue changes happen in the task posted back to the main
                        // thread.
                        final Thread readTask = new Thread( new Runnable() {
                            @Override
                            public void run() {
                                byte[] response = null;
                                try {
                                    response = MultiCamExternalAdapterSatellite.readUrlResponse( request );
                                } catch ( final ForbiddenResponseException e ) {
                                    // command not accepted -> cleanup needed
                                    MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {
                                        @Override public void execute() {
                                            camAdapter.onCommand( command );
                                        }
                                    });
                                } catch ( IOException e ) {
                                    // Other I/O errors only print a stack trace and leave the
                                    // response null.
                                    e.printStackTrace();
                                }

                                // Disconnect happens for every outcome before the result is handed
                                // to the main thread.
                                request.disconnect();

                                final byte[] finalResponse = response;
                                MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {
                                    @Override
                                    public void execute() {
                                        final boolean hasResult = (finalResponse != null);
                                        if ( hasResult ) {
                                            if ( Tracing.isClassEnabled(20) ) {
                                                String got = null;
                                                try {
                                                    // For tracing only: the bytes are decoded as UTF-8
                                                    // only while the adapter reports busy, otherwise
                                                    // they are traced in array form.
                                                    if ( camAdapter.isBusy() ) {
                                                        got = new String(finalResponse, "UTF-8");
                                                    }
                                                } catch ( final UnsupportedEncodingException e ) {}
                                                if ( got == null ) got = Arrays.toString( finalResponse );
                                                if ( Tracing.isClassEnabled(20) ) Tracing.TRACE(20, 4, "received result " + got + " from " + request.toString() );
                                            }

                                            GPSNotificationCenter.sharedNotificationCenter().postNotifications( 131072L );
                                        } else {
                                            if ( Tracing.isClassEnabled(20) ) Tracing.TRACEE(20, 4, "error occured: no reply for command " + command );
                                        }
                                        // A missing reply keeps the entry at the head and the call
                                        // to processCommandQueue below sends it again. Example:
                                        // four empty replies in a row mean the initial attempt
                                        // plus retries 1 to 3; on the fourth, retryCount is 3, so
                                        // the handler gets successful false, the counter resets to
                                        // 0 and the entry is removed.
                                        if ( !hasResult && retryCount < 3 ) {
                                            ++retryCount;
                                            if (Tracing.isClassEnabled(20)) {
                                                Tracing.TRACE(20, 4, "retry attempt #" + retryCount + " for command " + command);
                                            }
                                        } else {
                                            // Any reply, or the last failed retry, completes the
                                            // command and resets the counter for the next one.
                                            retryCount = 0;
                                            if ( handler != null )
                                                handler.onCompletion(finalResponse, finalResponse != null );
                                            commandQueue.remove( entry );
                                            if ( Tracing.isClassEnabled(20) ) Tracing.TRACE( 20, 4, "removed command " + command + " from queue (2)." );
                                        }
                                        // Called in both branches: it retries the same head or
                                        // moves on to the next entry.
                                        processCommandQueue();
                                    }
                                });
                            }
                        });
                        readTask.start();
                    } else {
                        if ( Tracing.isClassEnabled(20) )
                            Tracing.TRACE(20, 4, "skipping command " + command + " - not needed or supported for cam adapter" );
                        // Skipped commands count as successful so chained handlers keep going.
                        if ( handler != null )
                            handler.onCompletion( null, true );

                        commandQueue.remove( entry );
                        if ( Tracing.isClassEnabled(20)  ) Tracing.TRACE( 20, 4, "removed command " + command + " from queue (3)." );
                        // Skipped commands are completed synchronously, so a run of them is worked
                        // off by direct recursion.
                        processCommandQueue();
                    }
                }
            } else {
                // Fails the command without contacting the camera.
                if ( handler != null )
                    handler.onCompletion(null, false);

                commandQueue.remove( entry );
                Tracing.TRACE(20, 4, "removed command " + command + " from queue (4).");
                processCommandQueue();
            }
        }
    }


    /**
     * Appends a command unless the same command is already queued, including the one at the head
     * that is in flight; a dropped duplicate's handler is never called, so the caller only learns
     * the outcome through the entry already queued.
     */
    private void enqueueCommand(CameraCommand command, ExternalCamCommandHandler nHandler)
    {
        if ( this.commandQueue == null ) {
            this.commandQueue = new Vector( 10 );
        }

        boolean enqueueIt = true;
        Iterator<Map> iterator = this.commandQueue.iterator();
        while ( iterator.hasNext() ) {
            final Map queued = iterator.next();
            if ( queued.get( "COMMAND" ).equals( command ) ) {
                enqueueIt = false;
            }
        }

        if ( enqueueIt ) {
            // use a handler that does nothing if none was given
            final ExternalCamCommandHandler handler = nHandler == null ? new ExternalCamCommandHandler() {
                @Override public void onCompletion(byte[] response, boolean successful) { }
            } : nHandler;
            final Map entry = new HashMap();
            entry.put( "COMMAND", command );
            entry.put( "HANDLER", handler );
            this.commandQueue.add( entry );
            if ( Tracing.isClassEnabled(20)  ) Tracing.TRACE( 20, 4, "scheduled command " + command + ", queue length: " + this.commandQueue.size() );

            // check if processing must be started
            if ( this.commandQueue.size() == 1 ) {
                this.processCommandQueue();
            }
        } else {
            if ( Tracing.isClassEnabled(20) )
                Tracing.TRACE(20, 4, "skipping..." );
        }
    }


    /**
     * All commands go through the queue; nothing is sent directly from here.
     */
    private void sendCommand(CameraCommand command, ExternalCamCommandHandler completionHandler)
    {
        if (Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 0, "call to MultiCamExternalSatellite::sendExternalCamCommandCompletionHandler (command: " + command + ", .)" );

        this.enqueueCommand( command, completionHandler );

        if (Tracing.isClassEnabled(20))
            Tracing.TRACE(20, 1, "MultiCamExternalSatellite::sendExternalCamCommandCompletionHandler () returns");
    }

    /**
     * Queues the video preset update after 5 seconds and the date/time sync after 10 seconds, both
     * on the main thread; it runs after a successful camera-on or directly from prepareCam when
     * the camera is already connected.
     */
    private void scheduleFollowUp()
    {
        MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
            @Override public void execute() {
                syncDateTime();
            }
        }, 10000 );
        MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
            @Override public void execute() {
                updateVideoPreset();
            }
        }, 5000 );
    }

    /**
     * Requests camera-on through the queue; the handler updates status and schedules follow-ups.
     */
    private void sendCameraOn()
    {
        if ( Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 0, "call to MultiCamExternalSatellite::sendCameraOn ()" );

        this.sendCommand( CameraCommand.TurnCameraOnCommand, new ExternalCamCommandHandler() {
            @Override public void onCompletion(byte[] response, boolean successful) {
                if ( successful ) {
                    if ( Tracing.isClassEnabled(20) )
                        Tracing.TRACE(20, 4, "sending 'Camera On' successful" );

                    // Only a real reply sets the status to connected; a success reported directly
                    // by the adapter comes with a null response and leaves the status unchanged,
                    // but still posts and schedules the follow-ups.
                    if ( response != null ) {
                        setStatus( ExternalCamStatus.ExternalCamConnected );
                    }

                    GPSNotificationCenter.sharedNotificationCenter().postNotifications(4718592L);

                    scheduleFollowUp();
                } else {
                    if ( Tracing.isClassEnabled(20) )
                        Tracing.TRACEE(20, 4, "error occured while sending 'Camera On'" );
                }
            }
        } );

        if (Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 1, "MultiCamExternalSatellite::sendCameraOn () returns" );
    }


    /**
     * super.startRecording runs before the command is queued; the handler then corrects startTicks
     * by the command's round trip.
     */
    @Override
    public void startRecording()
    {
        if ( Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 0, "call to MultiCamExternalSatellite::startRecording ()" );

        super.startRecording();

        this.sendCommand( CameraCommand.StartRecordingCommand, new ExternalCamCommandHandler() {
            @Override public void onCompletion(byte[] response, boolean successful) {
                if ( successful ) {
                    // Example: if 40 ticks have passed since startTicks when the reply arrives,
                    // startTicks moves forward by 20.
                    final long delta = Timer.TimePassedSince(startTicks);
                    startTicks += delta / 2;     // move the start into the middle of the command round trip
                    thumbnailLight = ThumbnailState.ThumbnailRecordingLightRecordingAlternatingOn;
                } else {
                    // On failure startTicks gets a fixed value and the light goes solid off.
                    startTicks = 2147483648L;
                    thumbnailLight = ThumbnailState.ThumbnailRecordingLightSolidOff;
                }
                // Pushes one thumbnail at once so the new light state shows without waiting for
                // the timer.
                sendThumbnail( null );
            }
        } );

        if (Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 1, "MultiCamExternalSatellite::startRecording () returns" );
    }


    @Override
    public void stopRecording()
    {
        if ( Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 0, "call to MultiCamExternalSatellite::stopRecording ()" );

        // The light is set before any reply, since the stop command only runs when it reaches the
        // head of the queue.
        this.sendCommand( CameraCommand.StopRecordingCommand, null );

        thumbnailLight = ThumbnailState.ThumbnailRecordingLightSolidOff;
        // sendThumbnail also checks isAvailable; this extra check avoids even trying when the cam
        // is known not connected.
        if ( this.getStatus() != ExternalCamStatus.ExternalCamNotConnected )
            this.sendThumbnail( null );

        if (Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 1, "MultiCamExternalSatellite::stopRecording () returns" );
    }


    /**
     * Queues SetDateTime; only a successful reply is handed to the adapter for parsing.
     */
    private void syncDateTime()
    {
        if (Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 0, "call to MultiCamExternalSatellite::syncDateTime ()" );

        this.sendCommand( CameraCommand.SetDateTimeCommand, new ExternalCamCommandHandler() {
            @Override public void onCompletion(byte[] response, boolean successful) {
                // let the adapter process the reply
                if ( successful )
                    camAdapter.handleData( response, CameraCommand.SetDateTimeCommand, MultiCamExternalAdapterSatellite.this, null );
            }
        } );

        if (Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 1, "MultiCamExternalSatellite::syncDateTime () returns" );
    }


    /**
     * Sets the video mode first; only on success is kMultiCamPreset read, with 0 or any value
     * other than 1 and 2 doing nothing more. Presets 1 and 2 queue their preset command and then
     * always the matching angle command, whether the preset command succeeded or not.
     */
    @Override
    public void updateVideoPreset()
    {
        this.sendCommand( CameraCommand.SetVideoModeCommand, new ExternalCamCommandHandler() {
            @Override public void onCompletion(byte[] response, boolean successful) {
                if ( successful ) {
                    final int presetType = PoorMansPalmOS.PrefGetAppIntPreference( "kMultiCamPreset" );

                    switch ( presetType ) {
                        case 0:
                            break;
                        case 1:
                            // The angle command is queued from inside this handler while the
                            // preset entry is still at the head, so it runs right after the preset
                            // entry is removed.
                            sendCommand( CameraCommand.SetMasterPresetCommand, new ExternalCamCommandHandler() {
                                @Override
                                public void onCompletion(byte[] bytes, boolean successful) {
                                    // always execute angle command for master preset...
                                    sendCommand( CameraCommand.SetMasterPresetAngleCommand, null );
                                }
                            } );
                            break;
                        case 2:
                            sendCommand(CameraCommand.SetPiPPresetCommand, new ExternalCamCommandHandler() {
                                @Override
                                public void onCompletion(byte[] bytes, boolean successful) {
                                    // always execute angle command for PiP preset...
                                    sendCommand( CameraCommand.SetPiPPresetAngleCommand, null );
                                }
                            });
                            break;
                    }
                }
            }
        } );
    }


    /**
     * Queues a status request; the counter is incremented here and decremented in the handler.
     */
    private void retrieveStatus()
    {
        ++this.pendingStatusRequests;

        this.sendCommand( CameraCommand.RetrieveStatusCommand, new ExternalCamCommandHandler() {
            @Override public void onCompletion(byte[] response, boolean successful) {
                boolean needsListener = false;
                // A reply marks Wi-Fi availability as known and true directly, without going
                // through checkAvailable, and asks for a notification when that changed.
                if ( successful ) {
                    if ( !availabilityKnown || !available ) {
                        availabilityKnown = true;
                        available = true;
                        needsListener = true;
                    }

                    // let the adapter evaluate the status reply
                    needsListener = camAdapter.handleData( response, CameraCommand.RetrieveStatusCommand, MultiCamExternalAdapterSatellite.this, null ) || needsListener;
                } else {
                    // A failed request marks the camera not connected and unavailable, which also
                    // stops live thumbnails through setStatus; the light goes back to None.
                    if ( getStatus() != ExternalCamStatus.ExternalCamNotConnected ) {
                        setStatus( ExternalCamStatus.ExternalCamNotConnected );
                        needsListener = true;
                    }
                    if ( !availabilityKnown || available ) {
                        availabilityKnown = true;
                        available = false;
                        needsListener = true;
                    }
                    thumbnailLight = ThumbnailState.ThumbnailRecordingLightNone;
                }
                --pendingStatusRequests;

                // Posted at most once per reply, and only when a state changed.
                if ( needsListener )
                    GPSNotificationCenter.sharedNotificationCenter().postNotifications( 4718592L );
            }
        } );
    }


    /**
     * Queues camera-on and then streaming-on, whether camera-on succeeded or not; on a successful
     * streaming reply the adapter parses it and gets statusDelegate as its listener.
     */
    private void startLivePreview()
    {
        if (Tracing.isClassEnabled(20)) {
            Tracing.TRACE(20, 0, "call to MultiCamExternalSatellite::startLivePreview ()");
        }

        this.sendCommand( CameraCommand.TurnCameraOnCommand, new ExternalCamCommandHandler() {
            @Override public void onCompletion(byte[] response, boolean successful) {
                sendCommand( CameraCommand.TurnStreamingOnCommand, new ExternalCamCommandHandler() {
                    @Override public void onCompletion(byte[] response, boolean successful) {
                        if ( successful ) {
                            // let the adapter process the reply
                            camAdapter.handleData( response, CameraCommand.TurnStreamingOnCommand, MultiCamExternalAdapterSatellite.this, null );

                            if ( Tracing.isClassEnabled(20) )
                                Tracing.TRACE(20, 4, "starting adapter preview deferred..." );
                            camAdapter.setListener(statusDelegate);
                        } else {
                            if ( Tracing.isClassEnabled(20) )
                                Tracing.TRACE(20, 4, "creating live stream failed..." );
                        }
                    }
                });
            }
        });

        if (Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 1, "MultiCamExternalSatellite::startLivePreview () returns" );
    }


    /**
     * Chooses one text in order of precedence: connected, available, searching (a notifier exists)
     * and otherwise idle; the device name comes from the shared satellite instance.
     */
    void updateStatusReport()
    {
        // notify current status if someone cares
        if ( this.statusDelegate != null ) {
            final String deviceName = MultiCamExternalSatellite.getInstance(context).getDeviceName();
            String status;
            if ( this.isConnected() ) {
                status = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Connected_to___), deviceName);
            } else if ( this.isAvailable() ) {
                status = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls____available___), deviceName);
            } else if ( this.reachability != null ) {
                status = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Searching_for______), deviceName);
            } else {
                status = StringUtils.LOCSTR( R.string.ls_Idle );
            }

            if ( Tracing.isClassEnabled(20) )
                Tracing.TRACE(20, 4, "reporting status '" + status + "' to delegate..." );

            this.statusDelegate.onStatusUpdated( status );
        }
    }


    @Override
    public void onEvent( long notification, Object data )
    {
        super.onEvent( notification, data );
        // Only this bit triggers onSatelliteChanged; the superclass has already seen every
        // notification.
        if ( (notification & 0x80000L) != 0 ) {
            this.onSatelliteChanged();
        }
    }


    /**
     * Drives the preview only while a delegate waits: connected starts the stream, available but
     * not connected prepares the camera (whose later success arrives through the handlers), and
     * otherwise the delegate gets a null preview.
     */
    private void onSatelliteChanged()
    {
        if (Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 0, "call to MultiCamExternalSatellite::satelliteChanged ()" );

        // only start preview if someone is waiting for it...
        if ( statusDelegate != null ) {
            this.updateStatusReport();
            if ( this.isConnected() ) {
                startLivePreview();
            } else if ( this.isAvailable() ) {
                prepareCam();
            } else {
                statusDelegate.onPreviewUpdated(null, false);
            }
        } else {
            if ( Tracing.isClassEnabled(20) )
                Tracing.TRACE(20, 4, "ignoring changes in external cams as no preview requested currently" );
        }

        if (Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 1, "MultiCamExternalSatellite::satelliteChanged () returns" );
    }


    @Override
    public boolean supportsAssetRequests()
    {
        return this.camAdapter.isSupported();
    }


    /**
     * Three cases: a null listener while the loop runs stops it and drops the handler; a listener
     * while no loop runs and no handler waits starts a 5-second loop and stores it; every other
     * call is ignored, including a new listener while an earlier one is still waiting for its
     * list.
     */
    @Override
    public void requestAvailableAssets( final VideoListCallback listener )
    {
        if ( this.assetListTimer != null && listener == null ) {
            if (Tracing.isClassEnabled(20) )
                Tracing.TRACE(20, 4, "MultiCamExternalSatellite::requestAvailableAssetsWithCompletionHandler (.) -> stopping request loop..." );
            this.assetListTimer.cancel();
            this.assetListTimer = null;
            this.assetListHandler = null;
        } else if ( this.assetListTimer == null && this.assetListHandler == null && listener != null ) {
            if (Tracing.isClassEnabled(20) )
                Tracing.TRACE(20, 4, "MultiCamExternalSatellite::requestAvailableAssetsWithCompletionHandler (.) -> started request loop..." );
            this.assetListTimer = new CountdownTimer( 5*1000L, null, true) {
                @Override public void onFired(Object payload) {
                    // Each tick runs the parameterless requestAvailableAssets, which sends the
                    // actual request.
                    MultiCamExternalAdapterSatellite.this.requestAvailableAssets();
                }
            };
            this.assetListHandler = listener;
        } else {
            if (Tracing.isClassEnabled(20) )
                Tracing.TRACE(20, 4, "MultiCamExternalSatellite::requestAvailableAssetsWithCompletionHandler (.) -> ignored as either timer is active or a request is ongoing" );
        }
    }


    /**
     * One instance per media-list reply; numInGeneration counts the item loads still outstanding
     * for that reply.
     */
    class MediaListRetriever
    {
        private Vector items = null;
        private int numInGeneration = 0;

        /**
         * The adapter fills the list with maps holding "url", "size" and optionally "seconds";
         * each map starts an asynchronous item load that raises the counter, and each finished
         * load lowers it. When it reaches 0 the handler gets the items and is cleared, and the
         * handler also gets the same vector once right after the loop. With an empty list only
         * that call after the loop happens, and assetListHandler stays set.
         */
        void retrieveAndNotify( final byte[] response )
        {
            if ( Tracing.isClassEnabled(20) )
                Tracing.TRACE(20, 0, "call to AssetBrowserItemsRetriever::retrieveAndNotify (.)" );

            final Vector list = new Vector( 50 );
            camAdapter.handleData( response, CameraCommand.GetMediaListCommand, MultiCamExternalAdapterSatellite.this, list );
            // now we have a list of maps with "url", "size" and optionally "seconds"
            items = new Vector( list.size() );
            numInGeneration = 0;
            final Iterator iterator = list.iterator();
            while ( iterator.hasNext() ) {
                final Map map = (Map) iterator.next();
                numInGeneration++;
                if ( Tracing.isClassEnabled(20) )
                    Tracing.TRACE(20, 4, "numInGeneration increased to " + numInGeneration );

                // async invocation; the completion handler that sees the count down to zero
                // calls the actual listener...
                final AssetBrowserItem newItem = AssetBrowserItem.loadFromUrl( (String) map.get( "url" ), new AssetBrowserItem.AssetLoadListener() {
                    @Override
                    public void onLoaded(AssetBrowserItem item) {
                        // Example: three items raise the counter to 3; the loads bring it back to
                        // 2, 1 and 0, and only the last one delivers the list and clears the
                        // handler.
                        --numInGeneration;
                        if ( Tracing.isClassEnabled(20) )
                            Tracing.TRACE(20, 4, "numInGeneration decreased to " + numInGeneration );
                        if ( numInGeneration <= 0 ) {
                            if ( Tracing.isClassEnabled(20) )
                                Tracing.TRACE(20, 4, "media list processed completely" );
                            if ( assetListHandler != null ) {
                                assetListHandler.onVideoList( items );
                                assetListHandler = null;
                            }
                            items = null;
                        }
                    }
                }, context );

                // Items without "seconds" start at 0; "size" is read without a check.
                if ( map.containsKey( "seconds" ) ) {
                    newItem.startSeconds = (Long) map.get("seconds");
                } else {
                    newItem.startSeconds = 0L;
                }
                newItem.sizeBytes = (Long) map.get("size");
                newItem.overlayStatus = 2;
                items.add(newItem);
            }
            // Delivers the vector before its loads finish; the later delivery at counter 0 hands
            // over the same vector again.
            if ( assetListHandler != null ) {
                assetListHandler.onVideoList( items );
            }
            if ( Tracing.isClassEnabled(20) )
                Tracing.TRACE(20, 1, "AssetBrowserItemsRetriever::retrieveAndNotify () returns" );
        }
    };


    /**
     * Tick of the request loop. When connected, the timer is cancelled so only one media-list
     * request is in flight, and a failed request recreates the timer to try again in 5 seconds.
     * When only Wi-Fi is available, the camera is prepared and the timer keeps running, so the
     * next tick tries again.
     */
    public void requestAvailableAssets()
    {
        if ( Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 0, "call to MultiCamExternalSatellite::requestAvailableAssets (.)" );

        if ( this.isConnected() ) {
            this.assetListTimer.cancel();
            this.assetListTimer = null;

            this.sendCommand( CameraCommand.GetMediaListCommand, new ExternalCamCommandHandler() {
                @Override public void onCompletion(byte[] response, boolean successful) {
                    if (Tracing.isClassEnabled(20))
                        Tracing.TRACE(20, 0, "call to OnExternalCamCommandListener::onCompletion (., successful: " + successful + ")" );

                    if ( successful ) {
                        // A fresh retriever per reply keeps its item vector and counter separate
                        // from any earlier reply.
                        new MediaListRetriever().retrieveAndNotify( response );
                    } else {
                        if ( Tracing.isClassEnabled(20) )
                            Tracing.TRACE(20, 4, "no media list received, restarting request loop..." );

                        // try again later
                        assetListTimer = new CountdownTimer( 5*1000L, null, true) {
                            @Override
                            public void onFired(Object payload) {
                                MultiCamExternalAdapterSatellite.this.requestAvailableAssets();
                            }
                        };
                    }
                    if (Tracing.isClassEnabled(20))
                        Tracing.TRACE(20, 1, "OnExternalCamCommandListener::onCompletion () returns" );
                }
            } );
        } else if ( this.isAvailableForCam() ) {
            if ( Tracing.isClassEnabled(20) )
                Tracing.TRACE(20, 4, "trying to turn on cam - not connected yet" );
            this.prepareCam();
        }

        if ( Tracing.isClassEnabled(20) )
            Tracing.TRACE(20, 1, "MultiCamExternalSatellite::requestAvailableAssets () returns" );
    }
}
