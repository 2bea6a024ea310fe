/*
 * Requests the fragment's GoogleMap asynchronously and, once it arrives, wires it to the host
 * through MapContext. The host's setupMap runs first. Then the map gets its type, its controls and
 * listeners that look up the MapAnnotation stored in each marker's tag, forwarding clicks, drags
 * and callout building to that annotation or to its InfoViewProvider delegate. Camera changes go
 * to the host's annotator set: every change resets all annotators, and a change of zoom also makes
 * them reset their elements from the model.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.obrivik.laptimer.views.mapannotations.MapAnnotation;
import com.obrivik.tripmaster.R;

/**
 * Sets up a google map fragment for us with a listener so we can receive an asynchronous map object
 * for future operations.
 */

public class MapFragmentSetup {

    /**
     * Supplies what setupMapFragment needs from its host: the annotator set that camera changes
     * are routed to, a hook that sees the map before any listener is installed, and the Context
     * used to inflate callout views.
     */
    public interface MapContext {
        MapAnnotatorSet getAnnotatorSet();
        void setupMap(GoogleMap map);
        Context getContext();
    }

    /**
     * Returns at once, and all work happens in the callback when the map is ready. Every marker on
     * this map must carry null or a MapAnnotation as its tag, since each listener below casts the
     * tag to MapAnnotation.
     */
    public static void setupMapFragment(final SupportMapFragment mapFrag, final MapContext context) {
        mapFrag.getMapAsync(new OnMapReadyCallback() {
            // -1 marks that no zoom has been seen yet. Map zoom levels are never negative, which
            // the lastZoom < 0 test relies on.
            private float lastZoom = -1.0f;

            // Reads the camera from map rather than from the listener's argument.
            // resetElementsFromModel runs on the first call, and afterwards only when
            // cameraPosition.zoom differs from the stored value. For example, 15.0 then 15.0 does
            // nothing, while 15.0 then 16.0 resets.
            private void checkZoom(GoogleMap map) {
                CameraPosition cameraPosition = map.getCameraPosition();
                if(lastZoom < 0 || cameraPosition.zoom != lastZoom) {
                    lastZoom = cameraPosition.zoom;
                    context.getAnnotatorSet().resetElementsFromModel();
                }
            }

            @Override
            public void onMapReady(GoogleMap map) {
                // setupMap is called before the null check, so the host may receive null, and in
                // that case none of the configuration below happens.
                context.setupMap(map);
                if(map != null) {
                    // normal map type
                    map.setMapType(1);
                    final UiSettings settings = map.getUiSettings();
                    settings.setZoomControlsEnabled(true);
                    settings.setCompassEnabled(true);
                    settings.setMyLocationButtonEnabled(true);
                    // Returning true consumes the click, so the map neither centers on the marker
                    // nor opens its info window. Returning false keeps that default behaviour, and
                    // the callout then comes from the adapter below.
                    map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            MapAnnotation annotation = (MapAnnotation) marker.getTag();
                            // Returns true only for an annotation without showsCallout whose
                            // delegate is an InfoViewProvider, after handing it to
                            // showInfo. All other markers return false.
                            if((annotation != null) && !annotation.showsCallout) {
                                if(annotation.delegate != null) {
                                    if(annotation.delegate instanceof MapAnnotation.InfoViewProvider) {
                                        MapAnnotation.InfoViewProvider provider = (MapAnnotation.InfoViewProvider)annotation.delegate;
                                        provider.showInfo(annotation);
                                        return true;
                                    }
                                }
                            }
                            return false;
                        }
                    });
                    // Unlike a marker click, a tap on an open info window calls showInfo whatever
                    // showsCallout is, as long as the delegate is an InfoViewProvider.
                    map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            MapAnnotation annotation = (MapAnnotation) marker.getTag();
                            if(annotation != null) {
                                if(annotation.delegate != null) {
                                    if(annotation.delegate instanceof MapAnnotation.InfoViewProvider) {
                                        MapAnnotation.InfoViewProvider provider = (MapAnnotation.InfoViewProvider)annotation.delegate;
                                        provider.showInfo(annotation);
                                    }
                                }
                            }
                        }
                    });
                    // Each drag event is passed unchanged to the annotation in the marker's tag,
                    // and untagged markers are ignored.
                    map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                        @Override
                        public void onMarkerDragStart(Marker marker) {
                            MapAnnotation annotation = (MapAnnotation)marker.getTag();
                            if(annotation != null) {
                                annotation.onMarkerDragStart(marker);
                            }
                        }
                        @Override
                        public void onMarkerDragEnd(Marker marker) {
                            MapAnnotation annotation = (MapAnnotation)marker.getTag();
                            if(annotation != null) {
                                annotation.onMarkerDragEnd(marker);
                            }
                        }
                        @Override
                        public void onMarkerDrag(Marker marker) {
                            MapAnnotation annotation = (MapAnnotation)marker.getTag();
                            if(annotation != null) {
                                annotation.onMarkerDrag(marker);
                            }
                        }
                    });
                    map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                        @Override
                        public View getInfoContents(Marker marker) {
                            // Returns null for a marker without an annotation. Otherwise a fresh
                            // view_callout is inflated on every call with both accessory views
                            // hidden, so a provider must make them visible itself in fillInfoView.
                            View retval = null;
                            MapAnnotation annotation = (MapAnnotation) marker.getTag();
                            if (annotation != null) {
                                LayoutInflater inflater = (LayoutInflater) context.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                // Inflated with a null parent, so the layout is not attached
                                // anywhere, and the map uses the returned view as the window
                                // contents.
                                retval = (LinearLayout) inflater.inflate(R.layout.view_callout, null);
                                ImageView imageView = (ImageView) retval.findViewById(R.id.leftCalloutAccessoryView);
                                imageView.setVisibility(View.GONE);
                                imageView = (ImageView) retval.findViewById(R.id.rightCalloutAccessoryView);
                                imageView.setVisibility(View.GONE);
                                TextView textView = (TextView) retval.findViewById(R.id.titleTextView);
                                // The title is set from annotation.title without a check, while
                                // the subtitle row is shown only for a non-empty subtitle; for
                                // example, "" hides it.
                                textView.setText(annotation.title);
                                textView = (TextView) retval.findViewById(R.id.subtitleTextView);
                                if (annotation.subtitle != null && annotation.subtitle.length() > 0) {
                                    textView.setText(annotation.subtitle);
                                    textView.setVisibility(View.VISIBLE);
                                } else {
                                    textView.setVisibility(View.GONE);
                                }
                                // fillInfoView runs last, so a provider can overwrite every default
                                // set above.
                                if (annotation.delegate != null) {
                                    if (annotation.delegate instanceof MapAnnotation.InfoViewProvider) {
                                        MapAnnotation.InfoViewProvider provider = (MapAnnotation.InfoViewProvider) annotation.delegate;
                                        provider.fillInfoView(annotation, (LinearLayout) retval);
                                    }
                                }
                            }
                            return retval;
                        }
                        // Returning null here lets the map draw its default window frame and fill
                        // it with getInfoContents.
                        @Override
                        public View getInfoWindow(Marker marker) {
                            return null;
                        }
                    });
                    // Fires on every camera move. onMapRegionChanged resets all annotators first,
                    // and only then may checkZoom add a resetElementsFromModel pass, so a zoom
                    // change triggers both, in that order.
                    map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            context.getAnnotatorSet().onMapRegionChanged();
                            checkZoom(map);
                        }
                    });
                }
            }
        });
    }

}
