package unnamed;

import com.google.android.gms.maps.GoogleMap;

/**
 * An element a MapAnnotator keeps by identifier: a MapAnnotation or a PolylineAnnotator.
 */
public interface MapAnnotatorElement {
    Object addToMap(GoogleMap map);
}
