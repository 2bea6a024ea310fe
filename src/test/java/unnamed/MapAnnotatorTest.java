package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.laptimer.views.mapannotations.MapAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MapAnnotator: an update keeps the annotations it passes to removeAnnotation and takes the others off the map. */
@RunWith(RobolectricTestRunner.class)
public class MapAnnotatorTest {

    /** Updates over a list of keys the way PoiMapAnnotator and FixesMapAnnotator update over their model. */
    static class KeyAnnotator extends MapAnnotator {
        /**
         * The model that each update walks; the test edits it between updates.
         */
        final List<String> keys = new ArrayList<String>();

        KeyAnnotator(GoogleMap map, Context context) {
            super(map, context);
        }

        @Override
        public void updateElementsFromModel() {
            startElementsUpdate();
            for (String key : keys) {
                // A key without an annotation gets a new marker; a key that already has one is
                // passed to removeAnnotation, which the test below expects to keep it through the
                // update.
                if (getAnnotation(key) == null) {
                    addAnnotation(MapAnnotation.create(MapAnnotation.FeatureStyle.FeatureStyleOkFix, new GPSCoordinateType(48.0, 11.0), context), key);
                } else {
                    removeAnnotation(key);
                }
            }
            stopElementsUpdate();
        }
    }

    @Test
    public void updateKeepsListedAnnotationsAndRemovesTheOthers() {
        // The one-element array lets the lambda hand the map out, because a lambda can capture
        // only effectively final locals.
        final GoogleMap[] map = new GoogleMap[1];
        new SupportMapFragment().getMapAsync(m -> map[0] = m);
        // The map callback is posted to the main looper, so without idling it map[0] would still
        // be null here.
        shadowOf(Looper.getMainLooper()).idle();

        KeyAnnotator annotator = new KeyAnnotator(map[0], RuntimeEnvironment.getApplication());
        annotator.keys.add("1");
        annotator.keys.add("2");
        annotator.start();
        MapAnnotation one = annotator.getAnnotation("1");
        MapAnnotation two = annotator.getAnnotation("2");
        assertNotNull(one.mapMarker);
        assertNotNull(two.mapMarker);

        annotator.keys.remove("2");
        annotator.updateElementsFromModel();
        // assertSame, not just a non-null check, shows that the update reused the annotation
        // rather than creating a new one.
        assertSame(one, annotator.getAnnotation("1"));
        assertNotNull(one.mapMarker);
        assertNull(annotator.getAnnotation("2"));
        // The dropped annotation's marker is cleared by the update, not only its key.
        assertNull(two.mapMarker);
    }
}
