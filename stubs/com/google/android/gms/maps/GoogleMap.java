// Stand-in (stubs/) for the Google Maps SDK, whose served build needs the Play services app: the map; it keeps what is put on it and draws nothing.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final SupportMapFragment fragment;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM, 0.0f, 0.0f);
    private int mapType = 1;
    private boolean myLocationEnabled;
    /**
     * These click, info-window, drag and adapter hooks are only stored: this stub never calls
     * them, while on the real map taps and drags on markers reach them.
     */
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerDragListener markerDragListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener cameraChangeListener;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        Context context = fragment.getContext();
        if (enabled && context != null
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** The listener hears of the camera the map shows at first, once it is drawn (on the main thread). */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
        final CameraPosition position = camera;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onCameraChange(position));
        }
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, polylines);
    }

    private int width() {
        View view = fragment.getView();
        return view == null ? 0 : view.getWidth();
    }

    private int height() {
        View view = fragment.getView();
        return view == null ? 0 : view.getHeight();
    }

    private static float tileSize() {
        return 256.0f * Resources.getSystem().getDisplayMetrics().density;
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), tileSize());
    }

    /** Moves at once; the camera change listener hears of it on the main thread. */
    public void moveCamera(CameraUpdate update) {
        int width = width() - 2 * update.padding;
        int height = height() - 2 * update.padding;
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("the map has no size yet, or the padding leaves none");
        }
        LatLngBounds bounds = update.bounds;
        double west = Projection.x(bounds.southwest.longitude);
        double spanX = Projection.x(bounds.northeast.longitude) - west;
        if (spanX < 0.0) {
            spanX += 1.0;       // the bounds cross the 180th meridian
        }
        double north = Projection.y(bounds.northeast.latitude);
        double spanY = Projection.y(bounds.southwest.latitude) - north;
        double scale = Math.min(width / spanX, height / spanY) / tileSize();
        float zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2.0)));
        LatLng center = Projection.latLng(west + spanX / 2.0, north + spanY / 2.0);
        camera = new CameraPosition(center, zoom, 0.0f, 0.0f);
        final OnCameraChangeListener listener = cameraChangeListener;
        final CameraPosition position = camera;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onCameraChange(position));
        }
    }
}
