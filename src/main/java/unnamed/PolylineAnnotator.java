/*
 * Draws a fixed list of points as one polyline on a GoogleMap, in red at 4 dp unless setStyle
 * changes that before drawing.
 */
package unnamed;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Vector;

public class PolylineAnnotator implements MapAnnotatorElement {
    private int color = Color.RED;
    private float width = DrawingUtils.dpToPx(4.0f);
    public Polyline polyline;

    private Vector points;

    PolylineAnnotator(Vector locationVector) {
        // Copied into a new Vector, so later changes to the caller's vector do not change what is
        // drawn. Every element must be a LatLng.
        points = new Vector(locationVector);
    }

    public void setStyle(int _color, float _width) {
        color = _color;
        width = _width;
    }
    @Override
    public Polyline addToMap(GoogleMap map) {
        PolylineOptions spec = new PolylineOptions()
                .jointType(2)
                .color(color)
                .width(width);
        for(LatLng point : (Vector<LatLng>)points) {
            spec.add(point);
        }
        // Each call adds a new polyline, tags it with this annotator and replaces the stored
        // reference.
        Polyline polyline = map.addPolyline(spec);
        polyline.setTag(this);
        this.polyline = polyline;
        return polyline;
    }
}
