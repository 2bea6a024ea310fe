/*
 * Tile that shows the help text from its JSON definition, in addition to the standard title, icon
 * and badge binding.
 */
package com.obrivik.laptimer.views.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

import org.json.JSONObject;

import unnamed.TileHost;

public class HelpTileCell extends TileCell {

	public HelpTileCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void bindTile(TileType type, JSONObject definition, TileHost host) {
		super.bindTile(type, definition, host);

		final TextView tv = findViewById(R.id.helpLabel);
		// The "help" field is styled with the tile help style, and the spannable buffer type keeps
		// those spans when the text is set on the label.
		final CharSequence help = StringUtils.styledString(definition.optString("help"), StringUtils.TextMetaStyle.TileHelpTextMetaStyle);
		tv.setText(help, TextView.BufferType.SPANNABLE);
	}
}
