/*
 * Keeps a keyed set of map markers and polylines for one GoogleMap and reconciles it with a model
 * in update passes. A subclass implements updateElementsFromModel and wraps its work in
 * startElementsUpdate and stopElementsUpdate. startElementsUpdate snapshots every current element
 * as untouched. The add methods store new elements and draw them, and removeAnnotation takes a key
 * off the snapshot to keep it. stopElementsUpdate then detaches and drops whatever is still in the
 * snapshot. start and stop toggle the started flag: start runs the first update, and stop clears
 * everything.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.views.mapannotations.MapAnnotation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class MapAnnotator
{
	/**
	 * The map that elements are drawn on. When it is null, the add methods still record elements
	 * but draw nothing.
	 */
	protected GoogleMap model;
	/**
	 * Live elements keyed by identifier. Values are expected to be MapAnnotation or
	 * PolylineAnnotator.
	 */
	protected Map elements;
	/**
	 * A copy of elements taken at the start of an update pass. Keys still in it at
	 * stopElementsUpdate are detached and dropped. It is null outside a pass.
	 */
	private Map previousElements;
	private int addedCount;
	private int maintainedCount;
	protected Context context;
	protected boolean started;

	/**
	 * Returns the live key set itself when every value is an instance of elementType. Otherwise it
	 * returns a copy with the non-matching keys removed, created at the first mismatch. Since the
	 * live key set is a view, a caller holding it sees later changes to elements.
	 */
	protected Set getElementsOfType(Class elementType)
	{
		Set result = null;
		Set keys = elements.keySet();
		if (keys != null)
		{

			Set targetSet = null;
			for (Object nextKey : keys)
			{
				if (!elementType.isInstance(elements.get(nextKey)))
				{
					if (targetSet == null)
					{
						targetSet = new HashSet(keys);
					}
					targetSet.remove(nextKey);
				}
			}
			if (targetSet != null)
			{
				result = targetSet;
			}
			else
			{
				result = keys;
			}
		}
		return result;
	}

	public MapAnnotator(GoogleMap model, Context context)
	{
		this.model = model;
		this.elements = new HashMap(100);
		this.context = context;
		this.started = false;
	}

	public boolean start()
	{
		boolean result = false;
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE(41, 0, "call to MapAnnotator::start ()");
		}
		// Only the first start after construction or after stop builds elements and returns true.
		// A repeated call does nothing and returns false.
		if (started == false)
		{
			updateElementsFromModel();
			started = true;
			result = true;
		}
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE(41, 1, "MapAnnotator::start () returns " + result);
		}
		return result;
	}

	public boolean stop()
	{
		boolean result = false;
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE(41, 0, "call to MapAnnotator::stop ()");
		}
		// Only a started annotator is stopped. Its elements are detached and cleared, so a later
		// start rebuilds from scratch.
		if (started == true)
		{
			started = false;
			if (elements != null && elements.isEmpty() == false)
			{
				if (Tracing.isClassEnabled(41))
				{
					Tracing.TRACE(41, 4, "removing all annotations managed...");
				}
				removeAllElements();
			}
			result = true;
		}
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE(41, 1, "MapAnnotator::stop () returns " + result);
		}
		return result;
	}

	public abstract void updateElementsFromModel();

	/**
	 * Detaches each element from the map and empties elements. Values of any other type are only
	 * logged, but clear still drops them.
	 */
	protected void removeAllElements()
	{
		for (Object nextElement : elements.values())
		{
			if (nextElement instanceof MapAnnotation)
			{
				detachAnnotation((MapAnnotation) nextElement);
			}
			else if (nextElement instanceof PolylineAnnotator)
			{
				detachOverlay((PolylineAnnotator) nextElement);
			}
			else
			{
				Log.e("ERROR", "unexpected element type in mapElements");
			}
		}
		elements.clear();
	}

	/**
	 * Clearing first means the subclass rebuild finds no existing key and creates every element
	 * again.
	 */
	public void resetElementsFromModel()
	{
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE(41, 0, "call to MapAnnotator::resetElementsFromModel ()");
		}
		removeAllElements();
		updateElementsFromModel();
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE(41, 1, "MapAnnotator::resetElementsFromModel () returns");
		}
	}

	public void startElementsUpdate()
	{
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE(41, 0, "call to MapAnnotations::startElementsUpdate ()");
		}
		// make backup
		previousElements = new HashMap(elements);
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE(41, 4, "marking elements " + (previousElements.keySet()) + " as untouched...");
		}

		// reset stats
		maintainedCount = 0;
		addedCount = 0;

		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE(41, 1, "MapAnnotations::startElementsUpdate () returns");
		}
	}

	/**
	 * Counts a key as maintained only if it was in the snapshot. Keys added in this pass, and
	 * calls made outside a pass, change nothing.
	 */
	public void removeAnnotation(String target)
	{
		// the element is kept: taken off the untouched snapshot that stopElementsUpdate removes
		if (previousElements != null && previousElements.remove(target) != null)
		{
			maintainedCount++;
		}
	}

	public MapAnnotation getAnnotation(String identifier)
	{
		MapAnnotation result = null;

		// A missing key gives null, and a polyline stored under the key also gives null.
		MapAnnotatorElement element = (MapAnnotatorElement) (elements.get(identifier));
		if (element != null && element instanceof MapAnnotation)
		{
			result = (MapAnnotation) element;
		}
		return result;
	}

	public PolylineAnnotator getOverlay(String identifier)
	{
		PolylineAnnotator result = null;
		MapAnnotatorElement element = (MapAnnotatorElement) (elements.get(identifier));
		if (element != null && element instanceof PolylineAnnotator)
		{
			result = (PolylineAnnotator) element;
		}
		return result;
	}

	private void attachAnnotation(MapAnnotation annotation)
	{
		if (model != null)
		{
			annotation.addToMap(model);
		}
	}

	/**
	 * Nulling mapMarker makes a second detach of the same annotation do nothing.
	 */
	private void detachAnnotation(MapAnnotation annotation)
	{
		if (annotation.mapMarker != null)
		{
			annotation.mapMarker.remove();
			annotation.mapMarker = null;
		}
	}

	/**
	 * If an element already exists under the same identifier, put replaces it in elements, and
	 * this method does not detach it.
	 */
	public void addAnnotation(MapAnnotation annotation, String identifier)
	{
		// add to elements
		elements.put(identifier, annotation);
		// attach to map
		attachAnnotation(annotation);
		// inc count
		addedCount++;
	}

	private void attachOverlay(PolylineAnnotator overlay)
	{
		if (model != null)
		{
			overlay.addToMap(model);
		}
	}

	protected void detachOverlay(PolylineAnnotator overlay)
	{
		if (overlay.polyline != null)
		{
			overlay.polyline.remove();
			overlay.polyline = null;
		}
	}

	public void addOverlay(PolylineAnnotator overlay, String identifier)
	{
		// add to elements
		elements.put(identifier, overlay);
		// attach to map
		attachOverlay(overlay);
		// inc count
		addedCount++;
	}

	public void stopElementsUpdate()
	{
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE(41, 0, "call to MapAnnotations::stopElementsUpdate ()");
		}
		if (previousElements != null)
		{
			if (Tracing.isClassEnabled(41))
			{
				Tracing.TRACE(41, 4, this.getClass().getSimpleName() + " added " + addedCount + ", maintained " + maintainedCount + ", and deleted " + previousElements.size()
						+ " annotations");
			}

			Object[] backupAnnotations = previousElements.values().toArray();
			// remove from map
			for (Object nextElement : backupAnnotations)
			{
				if (nextElement instanceof MapAnnotation)
				{
					detachAnnotation((MapAnnotation) nextElement);
				}
				else if (nextElement instanceof PolylineAnnotator)
				{
					detachOverlay((PolylineAnnotator) nextElement);
				}
				else
				{
					Log.e("ERROR", "unexpected element type in mapElements");
				}
			}
			// and remove from model
			Set<String> keys = previousElements.keySet();
			for (String nextKey : keys)
			{
				// An entry is removed only if its key still maps to the snapshotted object. If the
				// pass put a new element under that key, the new one stays, while the old one was
				// already detached above.
				if (elements.get(nextKey) == previousElements.get(nextKey))
				{
					elements.remove(nextKey);
				}
			}
			// Clearing the snapshot ends the pass, so removeAnnotation does nothing until the next
			// startElementsUpdate.
			previousElements = null;
		}
		if (Tracing.isClassEnabled(41))
		{
			Tracing.TRACE(41, 1, "MapAnnotations::stopElementsUpdate () returns");
		}
	}

	public void reset()
	{
	}

}
