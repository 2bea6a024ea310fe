package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.activities.GPSLibraryApplication;
import com.obrivik.gpslibrary.model.ClientServer;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.PositionSets;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_string;
import com.obrivik.gpslibrary.utility.MD5Type;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.UUID128;
import com.obrivik.laptimer.views.mapannotations.MapAnnotation;
import com.obrivik.laptimer.views.mapannotations.MapAnnotation.FeatureStyle;
import com.obrivik.tripmaster.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

//
// PositionsMapAnnotator
// --
// This is a MapAnnotator that is used to display positions on the map.
//
public class PositionsMapAnnotator extends MapAnnotator implements GPSNotificationCenter.GPSNotificationListener, MapAnnotation.InfoViewProvider
{
	// - PositionsMapAnnotator OVERRIDE METHODS
	// overrides 'updateElementsFromModel' to rebuild position records
	// this is event driven by 'onEvent' such that when we're asked to update
	// we will go ahead and update immediately
	public PositionsMapAnnotator (GoogleMap aMap, Context aContext)
	{
		super (aMap, aContext);
	}

	/**
	 * Only the online-positions bit starts a rebuild, and the update runs at once; any other bit
	 * in the event mask is ignored. start and stop register and remove this same mask.
	 */
	@Override
	public void onEvent (long eventID, Object eventContext)
	{
		// online positions have changed
		if ((eventID & 0x80000000000000L) != 0)
		{
			if (Tracing.isClassEnabled (41))
				Tracing.TRACE (41, 4,
					"triggering next update as online positions have changed...");
			
			// update immediately
			this.updateElementsFromModel ();
		}
	}

	@Override
	public boolean start ()
	{
		if (Tracing.isClassEnabled (41))
			Tracing.TRACE (41, 0,
				"call to PositionsMapAnnotator::start ()");
		
		boolean success = super.start ();
		if (success)
		{
			GPSNotificationCenter notificationCenter = GPSNotificationCenter.sharedNotificationCenter ();
			// The listener and the group registration are set up only when the base start
			// succeeds, so stop has nothing to undo after a failed start.
			notificationCenter.addListenerForNotification (0x80000000000000L, this);
			
			int[] groupIDs = GPSLibraryApplication.currentLapTimerEngine ().getActiveGroupOrTrackIDs ();

			if (Tracing.isClassEnabled (41))
			{
				int i;
				String idList = null;
				// This list exists only for the trace. For IDs {3, 7} it reads "3, 7"; with a
				// null or empty array it stays null.
				for (i = 0; groupIDs != null && i < groupIDs.length; i++)
				{
					if (idList != null)
						idList += ", " + groupIDs[i];
					else
						idList = ((Integer) groupIDs[i]).toString ();
				}

				if (Tracing.isClassEnabled (41))
					Tracing.TRACE (41, 4,
						"registering for groups and tracks: " + idList);
			}

			ClientServer clientServer = Globals.getClientServer ();
			clientServer.registerForGroupsAndTracks (groupIDs);
		}

		if (Tracing.isClassEnabled (41))
			Tracing.TRACE (41, 1, "PositionsMapAnnotator::start () returns " + success);

		return success;
	}

	@Override
	public boolean stop()
	{
		if (Tracing.isClassEnabled (41))
			Tracing.TRACE (41, 0, "call to PositionsMapAnnotator::stop ()");

		boolean success = super.stop ();
		if (success)
		{
			if (Tracing.isClassEnabled (41))
				Tracing.TRACE (41, 4, "removing groups and tracks registration");

			// This mirrors start and runs only when the base stop succeeds.
			ClientServer clientServer = Globals.getClientServer ();
			clientServer.unregisterGroupsAndTracks ();

			GPSNotificationCenter notificationCenter = GPSNotificationCenter.sharedNotificationCenter ();
			notificationCenter.removeListenerForNotification (0x80000000000000L, this);
		}

		if (Tracing.isClassEnabled (41))
			Tracing.TRACE (41, 1, "PositionsMapAnnotator::stop () returns " + success);

		return success;
	}

	@Override
	public void updateElementsFromModel()
	{
		if (Tracing.isClassEnabled(41))
			Tracing.TRACE(41, 0, "call to PositionsMapAnnotator::updateElementsFromModel ()");
		
		// begin elements update
		this.startElementsUpdate();
		
		ClientServer clientServer = Globals.getClientServer();
		
		int numOnlinePositions = clientServer.getNumOnlinePositions();

		out_string name = new out_string();
		UUID128 udid = new UUID128();
		// These holders are refilled by every getOnlinePosition call, so each loop pass sees only
		// the current record.
		out_int groupOrTrackID = new out_int(PositionSets.currentGroupIndex);

		// we'll remove online positions when:
		// a. we have an entry in the current group/track with the same name & udid
		// b. we have a connection (or pending) with index less than current
		int i;
		for (i = 0; i < numOnlinePositions; i++)
		{
			GPSCoordinateType coordinate = new GPSCoordinateType();
			clientServer.getOnlinePosition(i, udid, name, coordinate, groupOrTrackID);
			
			FeatureStyle featureStyle = FeatureStyle.FeatureStyleDriver;

			if (clientServer.isMyPosition(i))
				featureStyle = FeatureStyle.FeatureStyleDriverSelf;

			// A pending group ID switches the style to its Airstream variant and keeps the
			// self/other distinction.
			if (PositionSets.isPendingGroupId(groupOrTrackID.value))
			{
				if (featureStyle == FeatureStyle.FeatureStyleDriver)
					featureStyle = FeatureStyle.FeatureStyleAirstreamDriver;

				else if (featureStyle == FeatureStyle.FeatureStyleDriverSelf)
					featureStyle = FeatureStyle.FeatureStyleAirstreamDriverSelf;
			}

			// see if we have a test to remove the position; any matching record may decide
			boolean shouldRemove = false;
			UUID128 testUDID = new UUID128();
			out_string testName = new out_string();
			out_int testGroupOrTrackID = new out_int(PositionSets.currentGroupIndex);

			int j;
			// Every other online position is compared, so the cost is quadratic in their count.
			// Once a match sets shouldRemove, later matches keep it set.
			for (j = 0; j < numOnlinePositions; j++)
			{
				if (j != i)
				{
					Globals.getClientServer().getOnlinePosition(j, testUDID, testName, null, testGroupOrTrackID);

					// Records match on equal UDIDs. When the UDID isNull, the names must also be
					// equal.
					boolean isEqual = udid.equals(testUDID) && (!udid.isNull() || name.value.equals(testName.value));

					// a. if we're found in the current group with a user ID (or matching .isNull user ID and name)
					if (isEqual)
					{
						// A record in a group is dropped when a duplicate lies outside any group.
						// Otherwise the lower ID is dropped: for IDs 4 and 9 only 9 stays.
						if (PositionSets.isGroupId(groupOrTrackID.value) && !PositionSets.isGroupId(testGroupOrTrackID.value))
							shouldRemove = true;
							// b. if we have a different record for the user with a "greater" group ID
						else
							shouldRemove = shouldRemove || groupOrTrackID.value < testGroupOrTrackID.value;
					}
				}
			}

			// if the position is kept, create (or update) an annotation for it
			if (!shouldRemove)
			{
				String title = name.value;
				String UUIDString = udid.toString ();
				// The ID, UDID and name together form the key, e.g. "12/<uuid>/Driver". The same
				// driver in two groups gets two keys unless removed above.
				String identifier = groupOrTrackID.value + "/" + UUIDString + "/" + title;

				MapAnnotation annotation = this.getAnnotation(identifier);
				if (annotation == null)
				{
					// create (and add to the map annotation elements) the annotation to be displayed
					Map info = new HashMap();
					info.put("driverName", title);
					info.put("driverUDID", UUIDString);
					info.put("groupOrTrackID", groupOrTrackID.value);
					
					annotation = MapAnnotation.create (featureStyle, coordinate, this, info, context);
					annotation.title = title;
					annotation.priority = 5;
					this.addAnnotation (annotation, identifier);
				}
				else
				{
					// update annotation
					annotation.coordinate = coordinate;
					this.removeAnnotation (identifier);
				}
			}
		}
		
		//end elements update
		this.stopElementsUpdate();
		
		// track the user's own location only when no own driver annotation is shown
		boolean shouldSetUserTracking = true;
		
		// loop through the annotations looking at styles
		Iterator iterator = this.getElementsOfType(MapAnnotation.class).iterator();
		// This runs after stopElementsUpdate so it looks at the finished set of elements.
		while (iterator.hasNext())
		{
			String identifier = (String) iterator.next();
			MapAnnotation annotation = (MapAnnotation) this.elements.get(identifier);
			if (annotation.style == FeatureStyle.FeatureStyleDriverSelf || annotation.style == FeatureStyle.FeatureStyleAirstreamDriverSelf)
			{
				shouldSetUserTracking = false;
				break;
			}
		}
		
		// bare this in a try / catch so that its security failures don't raise here
		try {
			model.setMyLocationEnabled (shouldSetUserTracking);
		}
		catch (SecurityException securityException) { }
		
		if (Tracing.isClassEnabled(41))
			Tracing.TRACE(41, 1, "PositionsMapAnnotator::updateElementsFromModel () returns");
	}

	// - PositionsMapAnnotator PRIVATE METHODS
	// requests the user details for an annotation and refreshes
	// its callout once they have been received
	private void loadUserDetails (final MapAnnotation annotation, final LinearLayout basicView)
	{
		// create Ids
		UUID128 driverUDID = UUID128.fromString ((String) annotation.info.get("driverUDID"));
		// The cast to Integer needs groupOrTrackID in info. Annotations made in
		// updateElementsFromModel always carry it.
		int groupOrTrackID = (Integer) annotation.info.get("groupOrTrackID");
		
		PositionSets positionSets = Globals.getLaps().getPositionSets();
		MD5Type pngMD5 = new MD5Type();
		
		positionSets.hasUserPNGLoaded (driverUDID, pngMD5);
		
		Globals.getClientServer ().requestUserDetails (groupOrTrackID, driverUDID, pngMD5, new ClientServer.UserDetailsReceivedListener() {
			@Override
			public void onReceive (int tag, UUID128 userUDID, String userName, String userStatus, String userVehicle, byte[] imageData)
			{
				if (Tracing.isClassEnabled(27))
					Tracing.TRACE(27, 0, "call to UserDetailsReceivedListener::onReceive (csTag: " + tag + ", ., ., ., ., ., .)");
				
				boolean shouldRefresh = false;
				
				// Only tag 2 applies details. Any other tag leaves info unchanged and sets no
				// serverSynced, so the next callout asks again.
				if (tag == 2)
				{
					// The new map replaces annotation.info only after all keys are set.
					Map info = new HashMap(annotation.info);
					
					if (userStatus != null)
						info.put("driverStatus", userStatus);
					
					if (userVehicle != null)
						info.put("driverVehicle", userVehicle);
					
					if (imageData != null && imageData.length > 0)
					{
						// if this is present, then write it into the PNG cache
						PositionSets pngCache = Globals.getLaps().getPositionSets();
						
						OutputStream out = null;
						try
						{
							// A failed write is only printed. The callout still refreshes and
							// falls back to the default image.
							out = new FileOutputStream(pngCache.pngPathForUser(userUDID));
							out.write(imageData);
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						finally
						{
							if (out != null)
							{
								try
								{
									out.close();
									
									if (Tracing.isClassEnabled(19))
										Tracing.TRACE(19, 4, ".png file written successfully");
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
					
					// This must be set before the callout is customized below. That call requests
					// details again whenever serverSynced is missing.
					info.put("serverSynced", true);
					shouldRefresh = true;
					annotation.info = info;
					
					// trigger redraw of the annotation callout
					if (Tracing.isClassEnabled(41))
						Tracing.TRACE(41, 4, "triggering refresh of callout - new user details available...");
					
					PositionsMapAnnotator.this.fillInfoView(annotation, basicView);
				}
				
				// if needed, update model elements immediately
				if (shouldRefresh)
					PositionsMapAnnotator.this.updateElementsFromModel();
				
				if (Tracing.isClassEnabled(27))
					Tracing.TRACE(27, 1, "UserDetailsReceivedListener::onReceive () returns");
			}
		});
	}
	
	// - MapAnnotator CALLOUT METHODS
	// fillInfoView is called when preparing a callout view for display.
	// this is used to set parameter values for the callout view.
	@Override
	public void fillInfoView (MapAnnotation annotation, LinearLayout basicView)
	{
		if (Tracing.isClassEnabled(41))
			Tracing.TRACE(41, 0, "call to PositionsMapAnnotator::mapAnnotationCustomizeCalloutView (., .)");
		
		// get the user's group
		int groupOrTrackID = PositionSets.currentGroupIndex;
		// An annotation without this key falls back to currentGroupIndex, which leads to the
		// default-title branch.
		if (annotation.info.get("groupOrTrackID") != null)
			groupOrTrackID = (Integer) annotation.info.get("groupOrTrackID");
		
		// title and subtitle views of the callout
		TextView titleTextView = (TextView) basicView.findViewById(R.id.titleTextView);
		TextView subtitleTextView = (TextView) basicView.findViewById(R.id.subtitleTextView);
		
		// annotations of a position set show the driver's image and details, others the default values
		if (groupOrTrackID != PositionSets.currentGroupIndex && PositionSets.isPositionSetId(groupOrTrackID))
		{
			// get the position sets to load PNGs
			PositionSets positionSets = Globals.getLaps().getPositionSets();

			// query the group policy
			positionSets.getGroupPolicy(groupOrTrackID);

			// try to set accessory view
			Drawable image = null;
			if (annotation.info.get("driverUDID") != null)
			{
				// try to load an image from the image cache
				UUID128 driverUDID = UUID128.fromString ((String) annotation.info.get("driverUDID"));
				if (positionSets.hasUserPNGLoaded(driverUDID, null))
					image = Drawable.createFromPath(positionSets.pngPathForUser(driverUDID));
			}
			
			ImageView underlayImageView = (ImageView) basicView.findViewById(R.id.leftCalloutAccessoryView);
			// Drawable.createFromPath gives null when the file cannot be decoded, so a missing or
			// broken PNG also shows groups_gray.
			if (image == null)
				underlayImageView.setImageResource(R.drawable.groups_gray);
			else
				underlayImageView.setImageDrawable(image);
			
			underlayImageView.setVisibility(View.VISIBLE);
			
			// set title & subtitle views
			if (annotation.info.get("driverName") != null)
				titleTextView.setText((String) annotation.info.get("driverName"));
			else
				titleTextView.setText(annotation.getDescription());
			
			// construct subtitle - first 'status' then 'vehicle' is show
			if (annotation.info.get("driverStatus") != null)
			{
				// Status comes first. Vehicle shows only when there is no status, and with neither
				// the subtitle is hidden.
				subtitleTextView.setText((String) annotation.info.get("driverStatus"));
				subtitleTextView.setVisibility(View.VISIBLE);
			}
			else if (annotation.info.get("driverVehicle") != null)
			{
				subtitleTextView.setText((String) annotation.info.get("driverVehicle"));
				subtitleTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				subtitleTextView.setVisibility(View.GONE);
			}
		}
		
		else
		{
			titleTextView.setText(annotation.getDescription());
			subtitleTextView.setVisibility(View.GONE);
		}
		
		// load data if this has not yet been server synced
		if (annotation.info.get("serverSynced") == null)
		{
			// The reply listener calls this method again after setting serverSynced, so a
			// successful reply does not lead to a second request.
			loadUserDetails(annotation, basicView);
		}
		
		if (Tracing.isClassEnabled(41))
			Tracing.TRACE(41, 1, "PositionsMapAnnotator::mapAnnotationCustomizeCalloutView () returns");
	}
	
	// - MapAnnotation.InfoViewProvider METHODS
	@Override
	public void showInfo(MapAnnotation annotation)
	{
		annotation.info.get("allowsContact");
	}

}
