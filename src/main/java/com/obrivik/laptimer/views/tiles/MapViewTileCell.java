/*
 * Base class for tiles that host a Google map in a child fragment of the tile host. When the tile
 * becomes visible, it adds a WorkaroundMapFragment tagged for this cell, starts the overlay and
 * switches the static MapAnnotation draw mode to the Google Map mode. When it becomes invisible,
 * it stops the overlay, restores the default draw mode and removes the fragment. Subclasses supply
 * the overlay through createMapOverlay, which is called the first time the map setup asks for the
 * annotator set. host is set by bindTile, so binding must happen before the window becomes
 * visible.
 */
package com.obrivik.laptimer.views.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.views.mapannotations.MapAnnotation;
import com.obrivik.tripmaster.R;

import org.json.JSONObject;

import unnamed.MapAnnotator;
import unnamed.MapAnnotatorSet;
import unnamed.MapFragmentSetup;
import unnamed.TileHost;

public abstract class MapViewTileCell extends TileCell {

	/**
	 * Assigned in setupMap once the map is ready; null until then.
	 */
	protected GoogleMap map;
	protected MapAnnotator overlay;

	/**
	 * Must assign overlay, because getAnnotatorSet calls start on it right after.
	 */
	protected abstract void createMapOverlay();

	// Fragment Management -----------------------------------------------------------

	private String getFragmentTag() {
		// The hash code makes the tag distinct for each cell instance, so several map tiles can
		// share one child fragment manager and each still finds its own fragment.
		return "mapFragmentFor" + this.hashCode();
	}

	private void addMapFragment() {
		if (Tracing.isClassEnabled(41)) {
			Tracing.TRACE(41, 0, "call to MapViewTileCell::addMapFragment ()");
		}

        final FragmentManager fm = host.getChildFragmentManager();
        // An existing fragment with this tag is reused and is not set up again.
        WorkaroundMapFragment map = (WorkaroundMapFragment) fm.findFragmentByTag(this.getFragmentTag());
		if (map == null) {
			if (Tracing.isClassEnabled(41)) {
				Tracing.TRACE(41, 4, "no map fragment found, creating and adding it...");
			}

			map = new WorkaroundMapFragment();
			fm.beginTransaction().add(R.id.friendsMapViewContainer, map, this.getFragmentTag()).commit();
			// Runs the add now, so the fragment is attached before MapFragmentSetup configures it.
			fm.executePendingTransactions();
			MapFragmentSetup.setupMapFragment(map, new MapFragmentSetup.MapContext() {

				private MapAnnotatorSet annotatorSet;

				@Override
				public void setupMap(GoogleMap map) {
					if (Tracing.isClassEnabled(41)) {
						Tracing.TRACE(41, 4, "GoogleMap is ready!");
					}
					MapViewTileCell.this.map = map;
					try {
						// GoogleMap throws SecurityException here when location permission is not
						// granted; the map then runs without the my-location layer.
						MapViewTileCell.this.map.setMyLocationEnabled(true);
					} catch (SecurityException e) {
						// ignored
					}
				}

				@Override
				public MapAnnotatorSet getAnnotatorSet() {
					// Built once per map context, while the overlay stays on the cell, so a later
					// fragment reuses the existing overlay instead of creating another.
					if (this.annotatorSet == null) {
						if (MapViewTileCell.this.overlay == null) {
							MapViewTileCell.this.createMapOverlay();
							MapViewTileCell.this.overlay.start();
						}
						this.annotatorSet = new MapAnnotatorSet(new MapAnnotator[]{MapViewTileCell.this.overlay});
					}

					return this.annotatorSet;
				}

				@Override
				public Context getContext() {
					return MapViewTileCell.this.getContext().getApplicationContext();
				}
			});
		}

		if (Tracing.isClassEnabled(41)) {
			Tracing.TRACE(41, 1, "MapViewTileCell::addMapFragment () returns");
		}
	}

	private void removeMapFragment() {
		if (Tracing.isClassEnabled(41)) {
			Tracing.TRACE(41, 0, "call to MapViewTileCell::removeMapFragment ()");
		}

		 try {
		 	final FragmentManager fm = host.getChildFragmentManager();
	         WorkaroundMapFragment map = (WorkaroundMapFragment) fm.findFragmentByTag(this.getFragmentTag());
			 if (map != null) {
				 if (Tracing.isClassEnabled(41)) {
					 Tracing.TRACE(41, 4, "removing map fragment");
				 }

				 // Allowing state loss lets the removal go through even after the host's state was
				 // saved; an IllegalStateException from the lookup or the commit is only traced.
				 fm.beginTransaction().remove(map).commitAllowingStateLoss();
			 }
		 } catch (IllegalStateException ex) {
			 if (Tracing.isClassEnabled(41)) {
				 Tracing.TRACE(41, 4, "exception occured when removing fragment... it is probably removed already.");
			 }
		 }

		if (Tracing.isClassEnabled(41)) {
			Tracing.TRACE(41, 1, "MapViewTileCell::removeMapFragment () returns");
		}
	}

	// TileCell overrides -----------------------------------------------------------

	public MapViewTileCell(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (Tracing.isClassEnabled(41)) {
			Tracing.TRACE(41, 4, "created MapViewTileCell: " + this);
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		if (visibility == View.VISIBLE) {
			if (Tracing.isClassEnabled(41)) {
				Tracing.TRACE(41, 4, "tile is getting visible...");
			}
			this.addMapFragment();
			// Null until the map first asked for the annotator set; after that, the same overlay
			// is restarted on every show.
			if (this.overlay != null) {
				this.overlay.start();
			}
			// drawMode is static, so the last map tile whose visibility changed sets it for all
			// annotations.
			MapAnnotation.drawMode = MapAnnotation.DrawMode.MapAnnotationDrawModeGoogleMap;
		} else {
			if (Tracing.isClassEnabled(41)) {
				Tracing.TRACE(41, 4, "tile is getting invisible...");
			}

			if (this.overlay != null) {
				this.overlay.stop();
			}
			MapAnnotation.drawMode = MapAnnotation.DrawMode.defaultMode;
			this.removeMapFragment();
		}
	}

	@Override
	public void bindTile(TileType type, JSONObject definition, TileHost host) {
		super.bindTile(type, definition, host);
	}
}
