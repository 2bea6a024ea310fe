/*
 * Holds a fixed set of map annotators and sends each lifecycle call on to every one of them, with
 * entry and exit traces under tracing class 41 around each pass. The set is filled once in the
 * constructor and never changed afterwards, so start, stop, region changes and model resets all
 * reach the same annotators, in HashSet order rather than array order.
 */
package unnamed;

import com.obrivik.gpslibrary.utility.Tracing;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MapAnnotatorSet {
    private Set annotators;

    /**
     * A null array gives an empty set, so every later call only traces. Array entries that are
     * equal collapse to one, so such an annotator is called once per pass.
     */
    public MapAnnotatorSet(MapAnnotator[] mapAnnotatorArray) {
        if (mapAnnotatorArray == null)
            annotators = new HashSet();
        else
            annotators = new HashSet(Arrays.asList(mapAnnotatorArray));
    }

    public void start() {
        if ( Tracing.isClassEnabled(41) )
            Tracing.TRACE(41, 0, "call to MapAnnotatorSet::start ()");

        for ( MapAnnotator mapAnnotator : (Set<MapAnnotator>)annotators )
            mapAnnotator.start();

        if ( Tracing.isClassEnabled(41) )
            Tracing.TRACE(41, 1, "MapAnnotatorSet::start () returns");
    }

    public void stop() {
        if ( Tracing.isClassEnabled(41) )
            Tracing.TRACE(41, 0, "call to MapAnnotatorSet::stop ()");

        for ( MapAnnotator annotator : (Set<MapAnnotator>)annotators )
            annotator.stop();

        if ( Tracing.isClassEnabled(41) )
            Tracing.TRACE(41, 1, "MapAnnotatorSet::stop () returns");
    }

    public void onMapRegionChanged() {
        if ( Tracing.isClassEnabled(41) )
            Tracing.TRACE(41, 0, "call to MapAnnotatorSet::mapRegionChanged ()");

        for ( MapAnnotator mapAnnotator : (Set<MapAnnotator>)annotators )
            mapAnnotator.reset();

        if ( Tracing.isClassEnabled(41) )
            Tracing.TRACE(41, 1, "MapAnnotatorSet::mapRegionChanged () returns");
    }

    public void resetElementsFromModel() {
        if ( Tracing.isClassEnabled(41) )
            Tracing.TRACE(41, 0, "call to MapAnnotatorSet::resetElementsFromModel ()");

        for ( MapAnnotator mapAnnotator : (Set<MapAnnotator>)annotators )
            mapAnnotator.resetElementsFromModel();

        if ( Tracing.isClassEnabled(41) )
            Tracing.TRACE(41, 1, "MapAnnotatorSet::resetElementsFromModel () returns");
    }

}
