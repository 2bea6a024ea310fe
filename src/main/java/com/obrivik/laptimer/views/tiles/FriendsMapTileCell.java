/*
 * Map tile whose overlay is a PositionsMapAnnotator, which MapViewTileCell creates lazily, then
 * starts and stops.
 */
package com.obrivik.laptimer.views.tiles;

import android.content.Context;
import android.util.AttributeSet;

import unnamed.PositionsMapAnnotator;

public class FriendsMapTileCell extends MapViewTileCell {


	public FriendsMapTileCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void createMapOverlay() {
		this.overlay = new PositionsMapAnnotator(this.map, this.getContext());
	}
}
