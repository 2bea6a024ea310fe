package unnamed;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.GPSRecordType;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.tripmaster.R;

import java.util.Locale;
import java.util.Vector;

//
// ReferenceMapAnnotator
// --
// this is a MapAnnotator that is used to display reference lines on the map.
//
public class ReferenceMapAnnotator extends MapAnnotator
{
	//
	// lapIndex variables:
	// we will display lines for this lap index
	private int lapIndex = 65535;
	/**
	 * This picks ColorRed for the lines when true and ColorTint otherwise.
	 */
	private boolean asReference = true;
	
	// override 'updateElementsFromModel' to display elements
	// add a public method to set the lap's index which will display'ed
	
	public ReferenceMapAnnotator (GoogleMap aMap, Context aContext)
	{
		super(aMap, aContext);
	}
	
	/**
	 * A lapIndex of 65535 clears the lines, since updateElementsFromModel draws nothing for it.
	 */
	public void setLapIndexAsReference (int _lapIndex, boolean _asReference)
	{
		if (Tracing.isClassEnabled(41))
			Tracing.TRACE(41, 0, "call to ReferenceMapAnnotator::setLapIndex:asReference: (lapIndex: " + _lapIndex + ", isReference: " + _asReference + ")");

		// only if the lap or its reference state changes do we do things
		if (_lapIndex != this.lapIndex || _asReference != this.asReference)
		{
			this.lapIndex = _lapIndex;
			this.asReference = _asReference;
			if (Tracing.isClassEnabled(41))
				Tracing.TRACE(41, 4, "lap shown has changed");

			// refresh if the annotator has been started
			if (this.started)
				this.updateElementsFromModel();
		}
		
		if (Tracing.isClassEnabled(41))
			Tracing.TRACE(41, 1, "ReferenceMapAnnotator::setLapIndex:asReference: ()");
	}

	@Override
	public void updateElementsFromModel()
	{
		if (Tracing.isClassEnabled(41))
			Tracing.TRACE(41, 0, "call to ReferenceMapAnnotator::updateElementsFromModel ()");

		// begin elements update
		this.startElementsUpdate();

		// lapIndex
		if (this.lapIndex != 65535)
		{
			GPSRecordType it = new GPSRecordType();
			out_long recordNumber = new out_long();

			// A lap with no first record draws nothing, but the update is still closed below.
			if (Globals.getFixes().getFirstRecord (lapIndex, recordNumber, it))
			{
				// get the visible bounding box
				LatLngBounds latlngBounds = model.getProjection().getVisibleRegion().latLngBounds;
				
				int red = context.getResources().getColor(R.color.ColorRed);
				int tint = context.getResources().getColor(R.color.ColorTint);
				
				// the lap's coordinates are split into shapes, each covering
				// a stretch of the lap inside the visible bounding box
				int shape = 0;
				// The capacity is the lap's record count, which is the most any single shape can
				// hold.
				Vector<LatLng> coords = new Vector<LatLng>((int)Globals.getFixes().getNumRecords(lapIndex));

				// the first position of the lap and whether it is inside the bounding box
				LatLng lastPos = new LatLng (it.gpsFix.pos.latitude, it.gpsFix.pos.longitude);
				// Each later record is judged as a pair with the one before it, and this first
				// record starts the chain.
				boolean lastPosInside = latlngBounds.contains(lastPos);
				
				if (Tracing.isClassEnabled (44) &&
					 Tracing.isClassEnabled (41))
					Tracing.TRACE (41, 4,
						String.format (Locale.ENGLISH, "pos { latitude: %.6f, longitude: %.6f } %s",
							lastPos.latitude, lastPos.longitude,
							lastPosInside ? "inside" : "outside"));

				// now enumerate the rest of the positions
				while (Globals.getFixes().getNextRecord(lapIndex, recordNumber, it))
				{
					// next position
					LatLng pos = new LatLng (it.gpsFix.pos.latitude, it.gpsFix.pos.longitude);
					boolean posInside = latlngBounds.contains(pos);

					if (Tracing.isClassEnabled (44) &&
						 Tracing.isClassEnabled (41))
						Tracing.TRACE (41, 4,
							String.format (Locale.ENGLISH, "pos { latitude: %.6f, longitude: %.6f } %s",
								pos.latitude, pos.longitude,
								posInside ? "inside" : "outside"));

					// set when the current shape is complete and should be added
					boolean addToLines = false;
					// An empty shape means the lap is outside the box. A shape starts with the
					// position before it, so the line crosses the box edge.
					if (coords.size() == 0)
					{
						if (posInside)
						{
							if (Tracing.isClassEnabled (44) &&
								 Tracing.isClassEnabled (41))
								Tracing.TRACE (41, 4, "starting shape...");

							coords.add(lastPos);
							coords.add(pos);
						}
						// the lap has just left the bounding box: the shape consists of these two positions
						else if (lastPosInside)
						{
							if (Tracing.isClassEnabled (44) &&
								 Tracing.isClassEnabled (41))
								Tracing.TRACE (41, 4, "starting shape...");

							coords.add(lastPos);
							coords.add(pos);
							
							addToLines = true;
						}
					}
					else
					{
						// A non-empty shape always ends inside the box, so the branches where the
						// last position was outside only log.
						if (posInside)
						{
							if (lastPosInside)
							{
								coords.add(pos);
							}
							else
							{
								Log.e ("ERROR", "found posInside&&!lastPosInside&&numCoords>0");
							}
						}
						else
						{
							// the lap leaves the bounding box: complete the shape
							if (lastPosInside)
							{
								coords.add(pos);
								
								addToLines = true;
							}
							else
							{
								Log.e ("ERROR", "found !posInside&&!lastPosInside&&numCoords>0");
							}
						}
					}
					
					// maybe write out another line
					if (addToLines)
					{
						// Shape numbers restart at 0 on each update, e.g. "3/1" for the second
						// shape of lap 3. This replaces the overlay a former update gave that key.
						String identifier = String.format(Locale.ENGLISH, "%d/%d", lapIndex, shape++);
						
						if (Tracing.isClassEnabled(41))
							Tracing.TRACE(41, 4,"adding shape " + identifier + " with " + coords.size() + " coordinates");
						
						// remove existing annotation if required
						PolylineAnnotator annotation = this.getOverlay(identifier);
						if (annotation != null)
						{
							this.detachOverlay(annotation);
							this.removeAnnotation(identifier);
						}
						
						// create the polyline for the collected coordinates
						annotation = new PolylineAnnotator(coords);
						// The line width of 3 dp is converted to pixels.
						annotation.setStyle(asReference ? red : tint, DrawingUtils.dpToPx(3.0f));
						
						this.addOverlay(annotation, identifier);
						// The next shape starts empty, matching a lap that is now outside the box.
						coords.clear();
					}

					// set posInside as last item
					lastPos = pos;
					lastPosInside = posInside;
				}
				
				// maybe write out another line
				if (coords.size() > 0)
				{
					// A lap that ends inside the box leaves an open shape, which is written here.
					String identifier = String.format(Locale.ENGLISH, "%d/%d", lapIndex, shape++);
					
					if (Tracing.isClassEnabled(41))
						Tracing.TRACE(41, 4,"adding shape " + identifier + " with " + coords.size() + " coordinates");
					
					// remove existing annotation if required
					PolylineAnnotator annotation = this.getOverlay(identifier);
					if (annotation != null)
					{
						this.detachOverlay(annotation);
						this.removeAnnotation(identifier);
					}
					
					// create the polyline for the collected coordinates
					annotation = new PolylineAnnotator(coords);
					annotation.setStyle(asReference ? red : tint, DrawingUtils.dpToPx(3.0f));
					
					this.addOverlay(annotation, identifier);
				}
				
				if (Tracing.isClassEnabled(41))
					Tracing.TRACE(41, 4,shape + " shapes added for lapIndex " + this.lapIndex);
			}
		}

		//end elements update
		this.stopElementsUpdate();

		if (Tracing.isClassEnabled(41))
			Tracing.TRACE(41, 1, "ReferenceMapAnnotator::updateElementsFromModel () returns");
	}
	
	@Override
	public void reset()
	{
		super.reset();
		// After the base reset, the lines are rebuilt for the current lapIndex.
		this.updateElementsFromModel();
	}
}
