/*
 * Base view for a tile in a tile grid. createCell inflates the layout that matches a cell class,
 * and bindTile styles the inflated view from a tile type and a JSON definition and wires clicks to
 * the host. The type decides background and colours, while the title, icon and badge come from the
 * definition's "title", "icon" and "badge" fields. Subclasses add behaviour by overriding
 * bindTile, calling it first, and by overriding onTileTapped.
 */
package com.obrivik.laptimer.views.tiles;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.views.collections.BadgeView;
import com.obrivik.tripmaster.R;

import org.json.JSONObject;

import unnamed.DrawingUtils;
import unnamed.TileHost;

public class TileCell extends RelativeLayout {

	/**
	 * Set by bindTile; subclasses may use it only after binding.
	 */
	protected TileHost host;

	/**
	 * Position by which the host knows this cell; it is -1 until set from outside and is passed
	 * unchanged to selectTile on click.
	 */
	public int index = -1;

	// Construction -----------------------------------------------------------------

	public TileCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	public static TileCell createCell(Class cls, Context context) {
		// Subclasses are tested before TileCell itself, because every subclass is assignable to
		// TileCell and would otherwise get tile_cell. A MapViewTileCell subclass other than
		// FriendsMapTileCell still gets tile_cell, and a class that is no TileCell keeps id 0 and
		// yields null.
		int id = 0;
		if (HelpTileCell.class.isAssignableFrom(cls)) {
			id = R.layout.tile_helpcell;
		} else if (HealthStatusTileCell.class.isAssignableFrom(cls)) {
			id = R.layout.tile_healthstatuscell;
		} else if (LapsTileCell.class.isAssignableFrom(cls)) {
			id = R.layout.tile_lapscell;
		} else if (CalibrationTileCell.class.isAssignableFrom(cls)) {
			id = R.layout.tile_calibration;
		} else if (FriendsMapTileCell.class.isAssignableFrom(cls)) {
			id = R.layout.tile_friendsmapcell;
		} else if (TileCell.class.isAssignableFrom(cls)) {
			id = R.layout.tile_cell;
		}

		if (id != 0) {
			// Inflated without a parent, so the layout's root must be the requested cell class for
			// the cast to hold.
			return (TileCell) LayoutInflater.from(context).inflate(id, null);
		} else {
			return null;
		}
	}

	// Binding and display ----------------------------------------------------------

	public enum TileType {
		TileUnknown,
		TileGroup,
		TileAssistentFavorite,
		TileAssistent,
		TilePushController,
		TilePushControllerFavorite,
		TilePushControllerNotAvailable,
		TileView
	}

	public void bindTile(TileType type, final JSONObject definition, final TileHost host) {
		this.host = host;

        // Types without a case, such as TileView, keep background 0, which clears the background,
        // and white text at full alpha.
        int tileBackground = 0;
		int tileColor = 0xffffffff;
		float alpha = 1.0f;

		TextView tv = (TextView)this.findViewById(R.id.titleLabel);
		TextView subtitle = (TextView)this.findViewById(R.id.subtitleLabel);
		ImageView iv = (ImageView)this.findViewById(R.id.iconView);
		Resources r = this.getResources();

		switch (type) {
			case TileGroup:
				tileBackground = R.drawable.GroupTiledButton;
				tileColor = r.getColor(R.color.GroupTiledButtonText);
				break;
			case TileAssistent:
			case TileAssistentFavorite:
				tileBackground = R.drawable.AssistantTiledButton;
				tileColor = r.getColor(R.color.AssistantTiledButtonText);
				break;
			case TilePushController:
			case TilePushControllerFavorite:
				tileBackground = R.drawable.ControllerTiledButton;
				tileColor = r.getColor(R.color.ControllerTiledButtonText);
				break;
			case TilePushControllerNotAvailable:
				tileBackground = R.drawable.DisabledTiledButton;
				tileColor = r.getColor(R.color.DisabledTiledButtonText);
				// The disabled tile draws its title and icon at half alpha.
				alpha = 0.5f;
				break;
			case TileUnknown:
                // The flag is static, so this error is logged once for the whole process, not once
                // per cell.
                if (!unexpectedTypeLogged) {
                    unexpectedTypeLogged = true;
                    Log.e("ERROR", "Unexpected tile type found");
                }
                // falls through
            default:
                break;
		}

		this.setBackgroundResource(tileBackground);
		if (tv != null) {
			tv.setTextColor(blendAlpha(tileColor, alpha));
		}

		if (subtitle != null) {
			// The subtitle always uses half alpha of the tile colour, whatever the type's alpha
			// is.
			subtitle.setTextColor(blendAlpha(tileColor, 0.5f));
		}
		if (iv != null) {
			// Converts the 0..1 alpha to the 0..255 range that setAlpha takes; 0.5 gives 127.
			iv.setAlpha((int)(255 * alpha));
		}
		ToggleButton favoriteButton = (ToggleButton)this.findViewById(R.id.favoriteButton);
		if (favoriteButton != null) {
			favoriteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					host.toggleFavorite(TileCell.this);
				}
			});
		}

		if (tv != null) {
			tv.setText(StringUtils.LOCSTR(definition.optString("title")));
		}
		if (iv != null) {
			Drawable d = DrawingUtils.getDrawableByName(definition.optString("icon"), this.getContext());

			if (d != null && iv != null) {
				// When there is a title, the icon is tinted with the title's actual text colour,
				// so the two match.
				DrawingUtils.applyTint(d, tv != null ? tv.getCurrentTextColor() : blendAlpha(tileColor, alpha));
				iv.setImageDrawable(d);
			}
		}

		BadgeView badge = (BadgeView) this.findViewById(R.id.badgeView);
		if (badge != null) {
			final String badgeTxt = definition.optString("badge");
			// An empty badge text hides the badge; the text is still set, so the view holds the
			// current value.
			if (badgeTxt == null || badgeTxt.length() == 0) {
				badge.setVisibility(View.GONE);
			} else {
				badge.setVisibility(View.VISIBLE);
			}

			badge.setText(StringUtils.LOCSTR(badgeTxt));
		}

		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				host.selectTile(TileCell.this.index);
			}
		});
	}

	/**
	 * Replaces the alpha byte of c and keeps its RGB part; for example, c = 0xFF336699 and a = 0.5
	 * give (int)127.5 = 127 = 0x7F, so the result is 0x7F336699.
	 */
	public static int blendAlpha(int c, float a) {
		int r = c & 0x00FFFFFF;
		return (((int)(a * 0xFF)) << 24) | r;
	}

	/**
	 * Shared by all cells, so the unknown-type error in bindTile appears only once.
	 */
	public static boolean unexpectedTypeLogged;

	/**
	 * Does nothing by default; subclasses override it with their tap action.
	 */
	public void onTileTapped(TileHost host) {

	}
}
