/*
 * Shows one level of a JSON tile tree as a grid of cells and reacts to taps on them. The tree
 * comes from LapTimerTiledActivity.loadTiles, and indexPath picks the nested group by following
 * "tiles" arrays from the root. Layout positions count only visible tiles, so every tile helper
 * goes through actualIndexOf to reach the JSON entry, and each helper reloads the group on every
 * call. populateLayout builds one cell per visible tile with buildCell and bindCell, and openTile
 * dispatches a tap by the tile type that tileTypeAt derives from the tile's class.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.AddOnDetailsActivity;
import com.obrivik.laptimer.activities.LapListActivity;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;
import com.obrivik.laptimer.activities.assistants.Assistant;
import com.obrivik.laptimer.activities.assistants.CalibrationAssistant;
import com.obrivik.laptimer.activities.groups.GroupsActivity;
import com.obrivik.laptimer.views.dashboard.LapInfoDashboardItem;
import com.obrivik.laptimer.views.tiles.TileCell;
import com.obrivik.laptimer.views.tiles.TiledLayout;
import com.obrivik.tripmaster.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TileHost extends BaseFragment
{
	/**
	 * Array positions (not visible positions) from the root down to the shown group; null or empty
	 * means the root, which also switches favorite handling.
	 */
	IndexPath indexPath;

	// call this method whenever something has changed (Favorites, Visibility)
	public void refresh()
	{
		// getView is null before onCreateView and after the view is destroyed; then nothing is
		// rebuilt here, and onCreateView or onResume populate the layout later.
		View v = getView();
		if (v != null)
			populateLayout(v);
	}

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without arguments the fragment shows the root group; otherwise the "definition" int
		// array becomes the path.
		Bundle b = getArguments();
		if ( b != null)
			indexPath = IndexPath.fromIndices(b.getIntArray("definition"));
		else
			indexPath = new IndexPath();

		// -1 marks that no tile is selected, so buildCell leaves every cell fully opaque.
		lastIndex = -1;
		selectedTile = -1;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// leaving the friends group
		String view = currentGroup().optString("view");
		// Only when the shown group's "view" is "Friends" are the position sets told to comply
		// with the GDPR rule as the group is left.
		if ( view != null && view.equals("Friends"))
			Globals.getLaps().getPositionSets().complyToEUGDPR(null);
	}

	/**
	 * With a current track (non-zero) the name is returned, plus the number of other track sets.
	 * Example: 3 track sets, the current one among them, gives num 2 and the "and more" resource
	 * filled with name and 2. Without a track name the result is "1 " plus the session title, "N "
	 * plus the plural title, or "" when there are no sets.
	 */
	public static String raceSubtitle(Context context)
	{
		String trackname = null;
		int num = Globals.getLaps().getNumTrackSets();
		// when recording, use current track name, otherwise rely on preset
		int actTrack = Globals.getLaps().getCurrentTrack();
		if ( actTrack != 0) trackname = Globals.getLaps().getCurrentTrackname();
		if ( trackname != null )
		{
			// The current track is removed from the count so it is not listed again among the
			// others.
			if ( Globals.getLaps().isTrackSet( actTrack)) num--;
			if ( num > 0)
				return String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls____and__hu_more), trackname, num);

			return trackname;
		}

		String temp;
		if (num == 1)
		{
			// The count is joined into the text before formatting, so the format call gets no
			// arguments.
			temp = String.format(Locale.getDefault(), num + " " + StringUtils.LOCSTR(Defines.sessionTitle));
		}
		else if ( num > 0)
		{
			temp = String.format(Locale.getDefault(), num + " " + StringUtils.LOCSTR(Defines.sessionTitlePlural));
		}
		else
			temp = "";

		return temp;
	}

	public static String tileDescriptionForView(String viewName, Context context)
	{
		// Called by reflection from bindCell for a tile subtitle; before the globals exist every
		// view gets an empty subtitle.
		if ( !Globals.globalsInitialized()) return "";

		if ( viewName.equals("Setup"))
		{
			// Setup shows driver and vehicle only while bit 8 of the license tier is clear;
			// otherwise, like Parking and unknown names, it falls through to "".
			if ( (Defines.licenseTier & 8) == 0)
			{
				return LapInfoDashboardItem.getDriverAndVehicle(Globals.getVehicles().getCurrentVehicle());
			}
		}
		else	if ( viewName.equals("Analysis"))
		{
			return LapListActivity.tileDescriptionForView("Lap List", context);
		}
		else	if ( viewName.equals("Friends"))
		{
			return GroupsActivity.tileDescriptionForView("Groups", context);
		}
		else	if ( viewName.equals("Race"))
		{
			return TileHost.raceSubtitle(context);
		}
		else	if ( viewName.equals("Parking"))
		{
		}

		// default
		return "";
	}

	// Button states for the favorite button
	enum FavoriteState
	{
		FavoriteStateUnknown,
		FavoriteStateNever,
		FavoriteStateCanGet,
		FavoriteStateIs
	}

	public enum TileSize
	{
		TileSizeNormal,
		TileSizeDouble,
		TileSizeFull
	}

	TileSize parseSize(String sizeName)
	{
		// A missing size is silently normal; an unknown string is logged and also treated as
		// normal.
		if (sizeName != null)
		{
			if ( sizeName.equals("double"))
				return TileSize.TileSizeDouble;
			else	if ( sizeName.equals("full"))
				return TileSize.TileSizeFull;
			else	if ( sizeName.equals("normal"))
				return TileSize.TileSizeNormal;
			else
			{
				Log.e("ERROR", "invalid size element in json file");
				return TileSize.TileSizeNormal;
			}
		}
		else
			return TileSize.TileSizeNormal;
	}

	public TileSize getWidthSize(int index, boolean isPortraitMode)
	{
		JSONObject tile = tileAt(index);
		// A plain "width" wins over the orientation keys. Example: only width-portrait "double"
		// gives double in portrait and normal in landscape.
		String s = tile.optString("width", null);
		if ( s == null)
			s = isPortraitMode ? tile.optString("width-portrait", null) : tile.optString("width-landscape", null);
		return parseSize(s);
	}

	public TileSize getHeightSize(int index, boolean isPortraitMode)
	{
		JSONObject tile = tileAt(index);
		// Same lookup order as getWidthSize: "height" first, then the key for the current
		// orientation.
		String s = tile.optString("height", null);
		if ( s == null)
			s = isPortraitMode ? tile.optString("height-portrait", null) : tile.optString("height-landscape", null);
		return parseSize(s);
	}

	/**
	 * Actual JSON index of the selected tile; buildCell dims that one cell to 0.20 alpha and
	 * leaves the others at 1.
	 */
	private int selectedTile;

	public void toggleFavorite(TileCell cell) {
		// add/remove favorite
        JSONObject tile = tileAt(cell.index);
        // Favorites appear only in the root group, so only a root fragment must rebuild to show or
        // drop the tile.
        LapTimerTiledActivity.toggleFavorite(tile, getActivity());

		// refresh layout if our tile should be changed/removed from it
		if ( isAtRoot())
			populateLayout(getView());
	}

	public int indexOfCell(TileCell cell)
	{
		// Identity scan over the layout children; -1 when the cell is not in this layout.
		TiledLayout layout = (TiledLayout)getView().findViewById(R.id.tiles);
		for ( int n = 0; n < layout.getChildCount(); n++)
			if ( layout.getTileCell(n) == cell)
				return n;

		return -1;
	}

    private int lastIndex;

	public void openTile(final int index, final boolean scrollUp)
	{
		// index is a visible position; without a view there is no cell to tap, so the call is
		// ignored.
		if (getView() == null)
			return;

        Class cl = tileClassAt(index);
        TiledLayout layout = (TiledLayout)getView().findViewById(R.id.tiles);
        TileCell cell = layout.getTileCell(index);
        JSONObject tile = tileAt(index);
		if (tile.optString("badge").equals("New")) {
			try {
				// Putting null removes the "badge" key from the loaded tile object, so a "New"
				// badge is cleared once the tile is opened.
				tile.put("badge", null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if ( Tracing.isClassEnabled(25))
			Tracing.TRACE(25, 4, "pushing " + tile.optString("title") + " ("+ tile.optString("class") +")");

        final LapTimerTiledActivity activity = (LapTimerTiledActivity)getActivity();

        switch (tileTypeAt(index)) {
            case TileGroup: {
				IndexPath subPath;
				// The path grows by the actual index, since paths address JSON array positions.
				// Example: a hidden tile at 0 makes visible index 1 become actual index 2.
				if (indexPath != null)
					subPath = indexPath.appendIndex(actualIndexOf(index));
				else
					subPath = new IndexPath(actualIndexOf(index));
                activity.showTiledFragment(subPath, scrollUp);
                break;
            }
            case TileView:
            case TileUnknown:
				cell.onTileTapped(this);
                break;
            case TilePushControllerNotAvailable: {
				String gearName = tile.optString("view");
				// If the unavailable tile names a known add-on, choosing option 1 in the dialog
				// opens its details by id; otherwise a plain dialog is shown.
				final AddOnItem item = AddOnsManager.getInstance( getActivity()).findAddOnByName( gearName);
				if ( item != null)
					Dialog.show(9652, new Dialog.DialogResultListener() { @Override public void onSelection(int sel)
					{
						if ( sel == 1)
						{
							final Intent intent = new Intent(activity, AddOnDetailsActivity.class);
							intent.putExtra("indexPath", AddOnsManager.getInstance(activity).getAddOnId(item));
							activity.startActivity(intent);
						}
					}});
				else
					Dialog.show(9650);
				break;
			}
            case TilePushController:
            case TilePushControllerFavorite: {
                activity.startActivityByClass(cl);
                break;
            }
            case TileAssistent:
            case TileAssistentFavorite: {
                final Assistant assistant = activity.createAssistant(cl);
                // Calibration assistants become current only after confirmCalibrate reports
                // success; other assistants start at once.
                if (CalibrationAssistant.class.isAssignableFrom(cl)) {
                    ((CalibrationAssistant) assistant).confirmCalibrate(new CalibrationAssistant.CalibrationCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success)
                                activity.setCurrentAssistant(assistant);
                        }
                    });
                } else {
                    activity.setCurrentAssistant(assistant);
                }
                break;
            }
            default:
                break;
        }
    }

	public void selectTile(int index)
	{
		openTile( index, true);
	}

    private void bindCell(TileCell cell, int index)
	{
		// The subtitle comes from a static tileDescriptionForView(String, Context) on the tile
		// class, invoked with a null receiver; a class without it gets no subtitle, while other
		// reflection errors keep the old text.
		JSONObject tile = tileAt(index);
		FavoriteState state = favoriteStateOf(index);

		Class cl = tileClassAt(index);

		TextView subtitle = (TextView)cell.findViewById(R.id.subtitleLabel);
		if (subtitle != null) {
			if (ThemeHelper.isDetailLevelEnabled(ThemeHelper.detailLevelStandard)) {
				try {
					Method method = cl.getMethod("tileDescriptionForView", String.class, Context.class);
					Object o = method.invoke(null, tile.optString("view"), getActivity());
					subtitle.setText((String) o);
				} catch (NoSuchMethodException e) {
					subtitle.setText(null);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			} else
				subtitle.setText(null);
		}

		ToggleButton favorite = (ToggleButton)cell.findViewById(R.id.favoriteButton);

		if (favorite != null) {
			switch (state) {
				case FavoriteStateUnknown:
				case FavoriteStateNever:
					favorite.setVisibility(View.GONE);
					break;
				case FavoriteStateCanGet:
					favorite.setVisibility(View.VISIBLE);
					favorite.setChecked(false);
					break;
				case FavoriteStateIs:
					favorite.setVisibility(View.VISIBLE);
					// Passing through unchecked makes the final setChecked(true) a real change
					// even if the button was already checked, so a checked-change listener is
					// notified.
					favorite.setChecked(false);
					favorite.setChecked(true);
					break;
			}
		}

		// The stored index is the visible position, which toggleFavorite later turns back into the
		// tile through tileAt.
		cell.index = index;
	}

	private TileCell buildCell(int index)
	{
		// A tile class may name its own cell class through a static cellTileClass(); the result is
		// used only if it is a TileCell subclass, else TileCell itself.
		Class cl = tileClassAt(index);
		if ( cl == null) cl = TileCell.class;

		try {
			Method method = cl.getMethod("cellTileClass");
			Object o = method.invoke(null);
			cl = (Class)o;
		} catch (NoSuchMethodException e) {
			// no special cell class, keep the tile class
		}
        catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		if ( !TileCell.class.isAssignableFrom(cl))
			cl = TileCell.class;

		TileCell cell = TileCell.createCell(cl, getActivity());
		if ( cell != null)
		{
			cell.bindTile(tileTypeAt(index), tileAt(index), this);
			bindCell( cell, index);
			// selectedTile holds an actual index, so it is compared with actualIndexOf, not with
			// the visible position.
			if ( selectedTile < 0)
				cell.setAlpha(1);
			else
				cell.setAlpha( actualIndexOf(index) == selectedTile ? 0.20f : 1);
		}

		return cell;
	}

	private void populateLayout(View v)
	{
		// All cells are rebuilt from scratch on every call; cells that createCell could not build
		// are left out.
		TiledLayout layout = (TiledLayout)v.findViewById(R.id.tiles);
		layout.setFragment(this);
		layout.removeAllViews();

		int numTiles = visibleTileCount();
		for (int n = 0; n < numTiles; n++)
		{
			TileCell cell = buildCell(n);
			if ( cell != null)
				layout.addView(cell);
		}

		// as long as there is no notification from TiledLayout, we have to
		// workaround the missing resize in some cases. This brute-force method
		// will trigger a layout after it's finished.
		scheduleLayoutFix();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		if ( Tracing.isClassEnabled(41))
			Tracing.TRACE(41, 4, "TiledFragment::onCreateView ()");

		View v = inflater.inflate(R.layout.fragment_tiled, container, false);
		populateLayout(v);
		return v;
	}

	private void scheduleLayoutFix()
	{
		if ( Tracing.isClassEnabled(41))
			Tracing.TRACE(41, 4, "TiledFragment::missingRefreshLayoutWorkaround ()");

		Handler handler = new Handler(Looper.getMainLooper());
		// The 10 ms delay lets the added cells settle before requestLayout; the view is fetched
		// again because the fragment may lose it in the meantime.
		handler.postDelayed(new Runnable() {@Override public void run()
		{
			View view = TileHost.this.getView();
			if (view != null)
			{
				TiledLayout layout = (TiledLayout)view.findViewById(R.id.tiles);
				layout.requestLayout();
			}
		}}, 10);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		scheduleLayoutFix();

		// The title is the localized "title" of the shown group, and the tiles are rebuilt so
		// favorite or visibility changes made elsewhere appear.
		AppCompatActivity a = (AppCompatActivity) getActivity();
		ActionBar ab = a.getSupportActionBar();

		if (ab != null)
		{
			ab.setTitle(StringUtils.LOCSTR(currentGroup().optString("title")));
			getResources().getDrawable(R.drawable.icon_64);

			if ( indexPath != null && indexPath.getLength() > 0)
				DrawingUtils.getDrawableByName(currentGroup().optString("icon").replace("gray", "grayforaction"), getActivity());
		}

		populateLayout(getView());
	}

	private JSONObject currentGroup()
	{
		// Reloads the tile tree and descends one "tiles" array per path entry; a missing key or
		// out-of-range entry ends in null.
		try {
			JSONObject group = LapTimerTiledActivity.loadTiles(getActivity());
			int length = indexPath != null ? indexPath.getLength() : 0;
			for ( int n = 0; n < length; n++)
				group = group.getJSONArray("tiles").getJSONObject(indexPath.itemAt(n));

			return group;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	private boolean isVisible(JSONObject tile)
	{
		// Tiles without a "visible" key count as visible.
		if ( tile.has("visible"))
			return tile.optBoolean("visible");
		else
			return true;
	}

	private int visibleTileCount()
	{
		// Counts the visible tiles of the shown group; on a JSON error the count reached so far is
		// returned.
		int count = 0;

		try
		{
			JSONObject result = currentGroup();
			JSONArray tiles = result.getJSONArray("tiles");
			for ( int n = 0; n < tiles.length(); n++)
			{
				JSONObject tile = tiles.getJSONObject(n);
				if ( isVisible(tile))
					count++;
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return count;
	}

	private int actualIndexOf(int index)
	{
		// Walks the tiles, counting only visible ones, until the count equals index. Example:
		// visibility true,false,true gives visible 1 to actual 2; an index past the last visible
		// tile logs and yields 0.
		try {
			JSONObject result = currentGroup();
			JSONArray tiles = result.getJSONArray("tiles");
			int total = tiles.length();
			int visible = 0;
			for ( int n = 0; n < total; n++)
			{
				JSONObject tile = tiles.getJSONObject(n);
				if ( isVisible(tile))
				{
					if ( visible == index)
						return n;

					visible++;
				}
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		Log.e("ERROR", "inconsistency in visible tiles (2)");
		return 0;		// something is wrong
	}

	// returns "tile" element, i.e. configuration, at the given index
	private JSONObject tileObjectAt(int index)
	{
		// The visible index is first mapped to its JSON position, then that entry of the shown
		// group is returned, or null on a JSON error.
		try {
			index = actualIndexOf(index);
			JSONObject result = currentGroup();
			JSONArray tiles = result.getJSONArray("tiles");
			return tiles.getJSONObject(index);

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	private boolean isAtRoot()
	{
		return indexPath == null || indexPath.getLength() == 0;
	}

	// returns "tile" element of the visible tile at the given index
	private JSONObject tileAt(int index)
	{
		return tileObjectAt(index);
	}

	// returns the controller class of the tile view
	private Class tileClassAt(int index)
	{
		// The "class" name is resolved through LapTimerTiledActivity; a tile without it yields
		// null, which tileTypeAt treats as unknown.
		JSONObject ob = tileAt(index);
		try {
			String cls = ob.getString("class");
			return LapTimerTiledActivity.cellClassForName(cls);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	// returns the type of controller of the tile view
	private TileCell.TileType tileTypeAt(int index)
	{
		// Order matters: a TileHost subclass is a group even though it is no Activity; for
		// activities "available" false wins over favorite, and both favorite types arise only at
		// the root.
		Class cl = tileClassAt(index);
		if ( cl != null)
		{
			if ( TileHost.class.isAssignableFrom(cl))
				return TileCell.TileType.TileGroup;
			else if ( Activity.class.isAssignableFrom(cl))
			{
				JSONObject tile = tileAt(index);
				if ( tile.has("available"))
				{
					if ( !tile.optBoolean( "available"))
						return TileCell.TileType.TilePushControllerNotAvailable;
				}

				if ( isAtRoot() && tile.optBoolean("favorite"))
					return TileCell.TileType.TilePushControllerFavorite;
				else
					return TileCell.TileType.TilePushController;
			}
			else if ( Assistant.class.isAssignableFrom(cl))
			{
				JSONObject tile = tileAt(index);
				if ( isAtRoot() && tile.optBoolean("favorite"))
					return TileCell.TileType.TileAssistentFavorite;
				else
					return TileCell.TileType.TileAssistent;
			}
			else if ( View.class.isAssignableFrom(cl))
				return TileCell.TileType.TileView;
		}

		return TileCell.TileType.TileUnknown;
	}

	// returns the current state of the favoriteButton of tile at given index
	private FavoriteState favoriteStateOf(int index)
	{
		// Tiles already favorite report so at any level; at the root the rest never offer the
		// button, and below it only push controllers and assistants may become favorites.
		JSONObject tile = tileAt(index);
		try
		{
			if ( tile != null)
			{
				if ( LapTimerTiledActivity.isTileFavorite(tile.getString("view"), getActivity()))
					return FavoriteState.FavoriteStateIs;
				else	if ( isAtRoot())
					return FavoriteState.FavoriteStateNever;		// don't want favorites at top
				else	if ( tileTypeAt(index) == TileCell.TileType.TilePushController || tileTypeAt(index) == TileCell.TileType.TileAssistent)
					return FavoriteState.FavoriteStateCanGet;
				else
					return FavoriteState.FavoriteStateNever;
			}
			else
				return FavoriteState.FavoriteStateUnknown;

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return FavoriteState.FavoriteStateUnknown;
	}
}
