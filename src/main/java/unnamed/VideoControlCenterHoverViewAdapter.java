/*
 * Owns the video control center hover dialog for one activity and turns its button presses into
 * video selection changes. getControlCenter creates the dialog on first use and wires one click
 * listener to all six buttons. Selection buttons go through onVideoSelectionChanged, which checks
 * an add-on and the camera and microphone permissions before asking the shared selection manager
 * to switch, and then refreshes the dialog. Refreshes also come from the dialog's own timer and,
 * when snapshots are supported, from MultiCamMaster callbacks. The adapter is registered for those
 * callbacks in onShowClick and unregistered on preview, on done or in finalize.
 */
package unnamed;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.AddOnDetailsActivity;
import com.obrivik.laptimer.activities.LapTimerApplication;
import com.obrivik.tripmaster.R;

import java.util.Collection;

public class VideoControlCenterHoverViewAdapter implements HoverDialog.HoverDismissListener, MultiCamMaster.MultiCamListener
{
	private Activity activity;
	private VideoControlCenterListener listener;
	/**
	 * Null until getControlCenter first runs, and null again after dismiss.
	 */
	private VideoControlCenterHoverView controlCenter;

	public VideoControlCenterHoverViewAdapter()
	{
	}

	/**
	 * The constructor sets no fields. Only create sets activity and listener, which
	 * getControlCenter, the permission checks and the MultiCam calls read.
	 */
	public static VideoControlCenterHoverViewAdapter create(Activity activity, VideoControlCenterListener listener)
	{
		VideoControlCenterHoverViewAdapter adapter = new VideoControlCenterHoverViewAdapter();
		adapter.activity = activity;
		adapter.listener = listener;
		return adapter;
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Drops the MultiCamMaster registration from onShowClick when snapshots are supported.
		if (Defines.supportsSnapshots)
		{
			MultiCamMaster.getInstance(activity).removeListener(this);
		}
		super.finalize();
	}

	public void dismiss()
	{
		// Closes and forgets the dialog, so the next getControlCenter builds a new one with fresh
		// click listeners.
		if (controlCenter != null)
		{
			controlCenter.close();
			controlCenter = null;
		}
	}

	// control
	public void setControlCenterVisible(boolean visible)
	{
		// Showing creates the dialog if needed. Hiding never creates one and does nothing when no
		// dialog exists. Unlike onShowClick, this does not register for MultiCam updates.
		if (visible)
		{
			getControlCenter().setShown(true);
		}
		else if (controlCenter != null)
		{
			controlCenter.setShown(visible);
		}
	}

	public void onShowClick(View sender)
	{
		// Showing through this path also registers for MultiCam updates. The preview and done
		// buttons remove that registration later.
		getControlCenter().setShown(true);
		if (Defines.supportsSnapshots)
		{
			MultiCamMaster.getInstance(activity).addListener(this);
		}
	}

	public void onVideoSelectionChanged(VideoControlCenter.VideoSelection newSelection)
	{
		// Three gates run in order, each only if the previous one passed: an add-on check for
		// external camera use, then the camera permission, then the microphone permission for
		// internal camera use. A missing permission calls onVideoSelectionAllowed and requests
		// that permission with code 1 for camera or 2 for audio, leaving the selection unchanged.
		// A missing add-on shows a store dialog instead.
		boolean canProceed = true;
		boolean mustShowAddOnStore = false;
		final VideoControlCenter selectionManager = LapTimerApplication.getSharedSelectionManager();
		if (!AddOnsManager.isProductAvailable(Defines.batteryAlertThreshold) && VideoControlCenter.usesExternalCamera(newSelection))
		{
			canProceed = false;
			mustShowAddOnStore = true;
		}
		if (canProceed)
		{
			int cameraPermissionCheck = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA);
			// If both permissions are missing, only the camera is requested in this call. The
			// audio check is reached on a later selection, once the camera permission is granted.
			if (VideoControlCenter.usesInternalCamera(newSelection) && cameraPermissionCheck != PackageManager.PERMISSION_GRANTED)
			{
				canProceed = false;
				listener.onVideoSelectionAllowed(newSelection);
				ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CAMERA}, 1);
			}
		}
		if (canProceed)
		{
			int microphonePermissionCheck = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO);
			if (VideoControlCenter.usesInternalCamera(newSelection) && microphonePermissionCheck != PackageManager.PERMISSION_GRANTED)
			{
				canProceed = false;

				listener.onVideoSelectionAllowed(newSelection);
				ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.RECORD_AUDIO}, 2);
			}
		}

		// Only when all gates pass is the selection applied, the preview shown and the dialog
		// refreshed. onVideoSelected fires only if setVideoSelection reports a change.
		if (canProceed)
		{
			boolean changed = selectionManager.setVideoSelection(newSelection, activity);
			selectionManager.showPreview(activity);
			refreshControlCenter(true);
			if (changed)
			{
				if (listener != null)
				{
					listener.onVideoSelected(newSelection);
				}
			}
		}
		else if (mustShowAddOnStore)
		{
			final AddOnItem addOn = AddOnsManager.getInstance(activity).findAddOnForProduct(Defines.batteryAlertThreshold);
			// With an add-on item, the control center is hidden behind dialog 9652. Without one,
			// dialog 9650 is shown and the controls are refreshed to show the unchanged selection.
			if (addOn != null)
			{
				controlCenter.setShown(false);
				Dialog.show(9652, new Dialog.DialogResultListener()
				{
					@Override
					public void onSelection(int buttonIndex)
					{
						// Button index 1 opens the add-on details activity and passes the item's
						// id as "indexPath". Any other index brings the control center back and
						// refreshes it.
						if (buttonIndex == 1)
						{
							Intent productIntent = new Intent(activity, AddOnDetailsActivity.class);
							productIntent.putExtra("indexPath", AddOnsManager.getInstance(activity).getAddOnId(addOn));
							activity.startActivity(productIntent);
						}
						else
						{
							controlCenter.setShown(true);
							refreshControlCenter(true);
						}
					}
				});
			}
			else
			{
				Dialog.show(9650);
				refreshControlCenter(true);
			}
		}
	}

	// access

	protected VideoControlCenterHoverView getControlCenter()
	{
		// Builds the dialog only once, with a timeout of 30000 and this adapter as its dismiss
		// listener. Later calls return the same instance until dismiss.
		if (controlCenter == null)
		{
			controlCenter = new VideoControlCenterHoverView(activity);
			controlCenter.setTimeout(30000L);
			controlCenter.setDismissListener(this);

			// add actions
			View.OnClickListener videoSelectionListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View sender)
				{
					// Buttons are told apart by identity against findViewById results. Any other
					// sender, which here is the None button, keeps the default VideoSelectionNone.
					if (sender == controlCenter.findViewById(R.id.previewButton))
					{
						// Preview hides the dialog and stops MultiCam updates before handing the
						// click to the listener. Done does the same without calling the listener.
						controlCenter.setShown(false);
						if (Defines.supportsSnapshots)
						{
							MultiCamMaster.getInstance(activity).removeListener(VideoControlCenterHoverViewAdapter.this);
						}
						listener.forceVideoController(sender);
					}
					else if (sender == controlCenter.findViewById(R.id.doneButton))
					{
						controlCenter.setShown(false);
						if (Defines.supportsSnapshots)
						{
							MultiCamMaster.getInstance(activity).removeListener(VideoControlCenterHoverViewAdapter.this);
						}
					}
					else
					{
						VideoControlCenter.VideoSelection newSelection = VideoControlCenter.VideoSelection.VideoSelectionNone;
						if (sender == controlCenter.findViewById(R.id.videoSelectionInternalButton))
						{
							newSelection = VideoControlCenter.VideoSelection.VideoSelectionInternal;
						}
						else if (sender == controlCenter.findViewById(R.id.videoSelectionBothButton))
						{
							newSelection = VideoControlCenter.VideoSelection.VideoSelectionBoth;
						}
						else if (sender == controlCenter.findViewById(R.id.videoSelectionExternalButton))
						{
							newSelection = VideoControlCenter.VideoSelection.VideoSelectionExternal;
						}
						onVideoSelectionChanged(newSelection);
					}
				}
			};
			controlCenter.findViewById(R.id.previewButton).setOnClickListener(videoSelectionListener);
			controlCenter.findViewById(R.id.doneButton).setOnClickListener(videoSelectionListener);
			controlCenter.findViewById(R.id.videoSelectionNoneButton).setOnClickListener(videoSelectionListener);
			controlCenter.findViewById(R.id.videoSelectionInternalButton).setOnClickListener(videoSelectionListener);
			controlCenter.findViewById(R.id.videoSelectionBothButton).setOnClickListener(videoSelectionListener);
			controlCenter.findViewById(R.id.videoSelectionExternalButton).setOnClickListener(videoSelectionListener);
		}
		return controlCenter;
	}

	protected void refreshControlCenter(boolean recordingContext)
	{
		// Nothing happens without a shared selection manager. The dialog is updated only if it
		// currently exists.
		final VideoControlCenter selectionManager = LapTimerApplication.getSharedSelectionManager();
		if (selectionManager != null)
		{
			String selectionString = null;
			if (Defines.supportsSnapshots)
			{
				// Names are joined with ", ": a connected external satellite named A plus session
				// proxies reporting B and C give "A, B, C". The string stays null when nothing is
				// connected or snapshots are unsupported.
				if (MultiCamExternalSatellite.getInstance(activity).isConnected())
				{
					selectionString = MultiCamExternalSatellite.getInstance(activity).getDeviceName();
				}
				for (MultiCamMaster.SatelliteProxy proxy : (Collection<MultiCamMaster.SatelliteProxy>) MultiCamMaster.getInstance(activity).getSession())
				{
					if (selectionString != null)
					{
						selectionString = selectionString + ", " + proxy.getSensorInformation();
					}
					else
					{
						selectionString = proxy.getSensorInformation();
					}
				}
			}
			boolean searching = false;
			if (Defines.supportsSnapshots)
			{
				// refreshSession runs on every refresh, even when no dialog exists, and its result
				// becomes the spinner's searching flag.
				searching = MultiCamMaster.getInstance(activity).refreshSession();
			}

			if (controlCenter != null)
			{
				controlCenter.updateVideoControls(recordingContext, selectionManager.getVideoSelection(), selectionString, searching);
			}
		}
	}

	@Override
	public void onMultiCamReady(MultiCamMaster master, Context context)
	{
		Tracing.TRACE(15, 0, "call to VideoControlCenterHoverViewAdapter::satellitesChangedForMaster (.)");

		// A MultiCam readiness callback refreshes the dialog with recordingContext true, the same
		// as after a selection change.
		refreshControlCenter(true);

		Tracing.TRACE(15, 1, "VideoControlCenterHoverViewAdapter::satellitesChangedForMaster () returns");
	}

	// satellite master delegate

	@Override
	public void onThumbnailReceivedFrom(String deviceId, Bitmap thumbnail, String thumbName, long timestamp, int mode, MultiCamMaster master)
	{
		// ignore thumbnails...
	}

	@Override
	public void onHoverRefresh(HoverDialog dialog)
	{
		// is this the control center?
		if (dialog == controlCenter)
		{
			// Hover refresh callbacks for other dialogs are ignored. Only this adapter's own
			// dialog is refreshed, with recordingContext false.
			refreshControlCenter(false);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// VideoControlCenterListener -- custom delegate for bridging selection events between objects
	//
	////////////////////////////////////////////////////////////////////////////////////////////////////

	public interface VideoControlCenterListener
	{
		/**
		 * Called after a selection was applied, and only if the manager reported a change.
		 */
		void onVideoSelected(VideoControlCenter.VideoSelection selection);

		/**
		 * Called just before a camera or microphone permission request, with the selection that
		 * was asked for but not applied.
		 */
		void onVideoSelectionAllowed(VideoControlCenter.VideoSelection selection);

		/**
		 * Receives the preview button's click after the dialog has been hidden.
		 */
		void forceVideoController(View sender);
	}
}
