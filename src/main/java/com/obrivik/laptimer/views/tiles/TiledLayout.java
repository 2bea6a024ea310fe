/*
 * Sizes and places tile cells in a GridLayout so that a fixed number of columns and rows fills the
 * visible area. A parent passes its visible size to setNumTilesAndSizesForVisibleSize. That method
 * first picks the column and row counts into tileCounts, based on orientation and the display's
 * aspect ratio. It rebuilds the grid if the column count changed, then asks sizeForItemAtIndex for
 * each child's width, height and spans and writes them into the child's layout params. An optional
 * TileHost decides, per tile, whether width and height are normal, double or full, while
 * visibleHeight and tileCounts carry state between these calls.
 */
package com.obrivik.laptimer.views.tiles;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridLayout;

import com.obrivik.gpslibrary.utility.Tracing;

import unnamed.DrawingUtils;
import unnamed.TileHost;
import unnamed.TileHost.TileSize;

public class TiledLayout extends GridLayout {

    /**
     * Ten dp converted to pixels. Each tile gets half of it as margin on every side, so two
     * neighbouring tiles end up a full spacing apart and outer tiles sit half a spacing from the
     * edge.
     */
    final int tileSpacingX = DrawingUtils.dpToPx(10.0F);
    final int tileSpacingY = DrawingUtils.dpToPx(10.0F);

    /**
     * Supplies each tile's width and height size. While it is null, every tile is sized as normal
     * in both directions.
     */
    private TileHost sizeProvider = null;


    /**
     * The height last passed to setNumTilesAndSizesForVisibleSize, which sizeForItemAtIndex
     * divides among the visible rows.
     */
    int visibleHeight = 0;
    /**
     * Index 0 holds the visible column count and index 1 the row count. It stays null until
     * setNumVisibleColumnsAndRows first runs.
     */
    int[] tileCounts;

    public TiledLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFragment(TileHost sizeProvider) {
        this.sizeProvider = sizeProvider;
    }

    public TileCell getTileCell(int tileIndex) {
        // The cast throws ClassCastException if the child at that index is not a TileCell.
        return (TileCell) getChildAt(tileIndex);
    }

    // Arranges the tiles for the given visible size.
    // Returns true if there were changes.
    public boolean setNumTilesAndSizesForVisibleSize(int visibleViewWidth, int visibleViewHeight) {

        if (Tracing.isClassEnabled(41))
            Tracing.TRACE(41, 0, "call to TiledLayout::setNumTilesAndSizesForVisibleSize (visibleWidth: " + visibleViewWidth + ", visibleHeight: " + visibleViewHeight + ")");

        Boolean changes = false;

        // A new height changes every tile's row height, so it alone counts as a change.
        if (visibleHeight != visibleViewHeight) {
            changes = true;
            visibleHeight = visibleViewHeight;
        }

        // Calculate number of visible rows and columns based on view dimensions
        setNumVisibleColumnsAndRows(visibleViewWidth, visibleViewHeight);

        int numberOfTiles = getChildCount();

        // the column count changed (e.g. after a rotation): re-add all cells with fresh layout params
        if (getColumnCount() != tileCounts[0]) {
            if (Tracing.isClassEnabled(41)) Tracing.TRACE(41, 4, "change of column count...");
            // Each child gets fresh layout params with undefined specs before removal, so its old
            // specs, which refer to the old grid, don't carry over. Re-adding the children in the
            // same order keeps getChildAt(i) pointing at the same tile.
            View[] oldCells = new View[numberOfTiles];
            for (int i = 0; i < numberOfTiles; i++) {
                oldCells[i] = getChildAt(i);
                oldCells[i].setLayoutParams(new LayoutParams());
            }
            removeAllViews();
            setColumnCount(tileCounts[0]);
            for (int i = 0; i < numberOfTiles; i++) {
                addView(oldCells[i]);
            }
            changes = true;
        }

        if (Tracing.isClassEnabled(41)) {
            Tracing.TRACE(41, 4, "number of visible tile columns is " + tileCounts[0]);
            Tracing.TRACE(41, 4, "number of visible tile rows is " + tileCounts[1]);
        }

        // Reused for every tile in the order width, height, column span, row span. If
        // sizeForItemAtIndex's width switch matches no case, the previous tile's width and column
        // span stay in place.
        int[] tileSizesAndSpans = new int[4];

        // Assemble the tile layout
        for (int i = 0; i < numberOfTiles; i++) {
            View tileCellView = getChildAt(i);
            LayoutParams layoutParams = (LayoutParams) tileCellView.getLayoutParams();

            if (layoutParams.leftMargin != tileSpacingX / 2) {
                changes = true;
                layoutParams.leftMargin = tileSpacingX / 2;
            }
            if (layoutParams.rightMargin != tileSpacingX / 2) {
                changes = true;
                layoutParams.rightMargin = tileSpacingX / 2;
            }
            if (layoutParams.topMargin != tileSpacingY / 2) {
                changes = true;
                layoutParams.topMargin = tileSpacingY / 2;
            }
            if (layoutParams.bottomMargin != tileSpacingY / 2) {
                changes = true;
                layoutParams.bottomMargin = tileSpacingY / 2;
            }

            sizeForItemAtIndex(tileSizesAndSpans, i);
            // Spans are rewritten on every pass but don't count toward the returned result; only
            // margins, width, height, the visible height and the column count do.
            layoutParams.columnSpec = spec(UNDEFINED, tileSizesAndSpans[2]);
            layoutParams.rowSpec = spec(UNDEFINED, tileSizesAndSpans[3]);
            if (layoutParams.width != tileSizesAndSpans[0]) {
                changes = true;
                layoutParams.width = tileSizesAndSpans[0];
            }
            if (layoutParams.height != tileSizesAndSpans[1]) {
                changes = true;
                layoutParams.height = tileSizesAndSpans[1];
            }

            if (Tracing.isClassEnabled(41)) Tracing.TRACE(41, 4, "set columSpec and rowSpec to spans " + tileSizesAndSpans[2] + " and " + tileSizesAndSpans[3] + " for tile #" + i);

            // Setting the params back makes the view take up the edited values on its next layout.
            tileCellView.setLayoutParams(layoutParams);
        }

        if (Tracing.isClassEnabled(41)) Tracing.TRACE(41, 1, "TiledLayout::setNumTilesAndSizesForVisibleSize () returns " + changes);

        return changes;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size is read before super.onMeasure, so the trace shows the size from the
        // previous measure pass.
        if (Tracing.isClassEnabled(41)) {
            Tracing.TRACE(41, 4, "TiledLayout::onMeasure () sets a measures size of " + getMeasuredWidth() + "/" + getMeasuredHeight());
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (Tracing.isClassEnabled(41)) {
            Tracing.TRACE(41, 4, "TiledLayout::onLayout ()");
        }

        super.onLayout(changed, l, t, r, b);
    }


    // Determines the number of visible columns and rows from the orientation
    // and the aspect ratio of the display.
    void setNumVisibleColumnsAndRows(int visibleViewWidth, int visibleViewHeight) {

        if (Tracing.isClassEnabled(41))
            Tracing.TRACE(41, 0, "call to TiledLayout::setNumVisibleColumnsAndRows (visibleViewWidth: " + visibleViewWidth + ", visibleViewHeight: " + visibleViewHeight + ")");

        // Orientation comes from the visible view size, while the aspect ratio below comes from
        // the whole display and so doesn't change on rotation.
        boolean isPortrait = visibleViewWidth < visibleViewHeight;
        // Never set to true; it appears only in the trace.
        boolean isTablet = false;

        // determine the display size
        int realWidth;
        int realHeight;
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        realWidth = size.x;
        realHeight = size.y;

        // Short side over long side, so the ratio lies in (0, 1] in either orientation; for
        // example, 1080 x 1920 gives 0.5625 and 1536 x 2048 gives 0.75.
        float aspectRatio = (float) Math.min(realWidth, realHeight) / Math.max(realWidth, realHeight);
        boolean iPhoneWithHighAspectRatio;
        // Picks whichever of 0.5625 and 0.75 the ratio is nearer, so the split point is 0.65625.
        // Ratios below it get four tiles along the long side; ratios at or above it get three.
        if (Math.abs(aspectRatio - 0.5625) < Math.abs(aspectRatio - 0.75))
            iPhoneWithHighAspectRatio = true;
        else
            iPhoneWithHighAspectRatio = false;

        if (Tracing.isClassEnabled(41)) {
            Tracing.TRACE(41, 4, "visibleViewWidth: " + visibleViewWidth + ", visibleViewHeight: " + visibleViewHeight);
            Tracing.TRACE(41, 4, "isPortrait: " + isPortrait + ", isTablet: " + isTablet + ", iPhoneWithHighAspectRatio: " + iPhoneWithHighAspectRatio);
        }

        // A new array is made on each call. A 1080 x 1920 display yields 2 columns and 4 rows in
        // portrait, and 4 columns and 2 rows in landscape.
        tileCounts = new int[2];

        if (iPhoneWithHighAspectRatio) {
            if (isPortrait) {
                tileCounts[0] = 2;
                tileCounts[1] = 4;
            } else {
                tileCounts[0] = 4;
                tileCounts[1] = 2;
            }
        } else {
            if (isPortrait) {
                tileCounts[0] = 2;
                tileCounts[1] = 3;
            } else {
                tileCounts[0] = 3;
                tileCounts[1] = 2;
            }
        }

        if (Tracing.isClassEnabled(41))
            Tracing.TRACE(41, 1, "TiledLayout::setNumVisibleColumnsAndRows () returns");
    }


    // Calculates width, height, column span and row span of the tile at the given index,
    // depending on the number of visible columns and rows, and stores them in
    // tileSizesAndSpans (width, height, column span, row span).
    void sizeForItemAtIndex(int[] tileSizesAndSpans, int index) {
        int itemWidth = 0;

        // Tile widths come from this layout's last measured width; the visibleViewWidth argument
        // only affects the orientation choice.
        int availableWidth = (int)getMeasuredWidth();
        int availableHeight = (int)getWidth();

        // Without column and row counts there is nothing to divide by, so the tile gets zero width
        // and height with spans of one.
        if (tileCounts == null) {
            tileSizesAndSpans[0] = 0;
            tileSizesAndSpans[2] = 1;
            tileSizesAndSpans[1] = 0;
            tileSizesAndSpans[3] = 1;
        } else {

            availableHeight = visibleHeight;

            // Compared against visibleHeight, so a square area counts as portrait; the provider
            // may answer differently for each orientation.
            boolean isPortrait = availableWidth <= availableHeight;
            if (isPortrait)
                availableHeight += 0;

            TileSize useTileSize = TileSize.TileSizeNormal;
            if (sizeProvider != null) {
                useTileSize = sizeProvider.getWidthSize(index, isPortrait);
            }

            switch (useTileSize) {

                case TileSizeNormal: {
                    // With 1080 px and a 30 px spacing: 1080 / 2 = 540, minus 30 gives 510, and
                    // the 15 px margin on each side brings the cell back to 540. Integer division
                    // drops any remainder pixels.
                    itemWidth = availableWidth / tileCounts[0];
                    itemWidth -= tileSpacingX;
                    tileSizesAndSpans[0] = itemWidth;
                    tileSizesAndSpans[2] = 1;
                    break;
                }

                case TileSizeDouble: {
                    // Two cell widths plus the spacing between them; with the numbers above, (540
                    // - 30) * 2 + 30 = 1050, spanning two columns.
                    itemWidth = availableWidth / tileCounts[0];
                    itemWidth -= tileSpacingX;
                    itemWidth *= 2;
                    itemWidth += tileSpacingX;
                    tileSizesAndSpans[0] = itemWidth;
                    tileSizesAndSpans[2] = 2;
                    break;
                }

                case TileSizeFull: {
                    // Spans every column; the width is reduced by one spacing, so with margins
                    // added it fills exactly the measured width.
                    itemWidth = availableWidth;
                    itemWidth -= tileSpacingX;
                    tileSizesAndSpans[0] = itemWidth;
                    tileSizesAndSpans[2] = tileCounts[0];
                    break;
                }

                default: {
                    break;
                }
            }

            // Reset so that a null provider gives a normal height even when the width was wider.
            useTileSize = TileSize.TileSizeNormal;

            int itemHeight;

            if (sizeProvider != null) {
                useTileSize = sizeProvider.getHeightSize(index, isPortrait);
            }

            switch (useTileSize) {

                case TileSizeDouble:
                    // Two row heights plus the spacing between them, spanning two rows; with the
                    // numbers from the normal case below, 450 * 2 + 30 = 930.
                    itemHeight = (availableHeight - tileSpacingY * tileCounts[1]) / tileCounts[1];
                    itemHeight *= 2;
                    itemHeight += tileSpacingY;
                    tileSizesAndSpans[1] = itemHeight;
                    tileSizesAndSpans[3] = 2;
                    break;

                case TileSizeFull:
                    Log.e("ERROR", "height = full not allowed for tiles");
                    // falls back to the normal height

                case TileSizeNormal:
                default:
                    // One spacing per row, which is each tile's top plus bottom margin, comes off
                    // before dividing. With 1920 px, 4 rows and 30 px spacing, (1920 - 120) / 4 =
                    // 450, or 480 including margins.
                    itemHeight = (availableHeight - tileSpacingY * tileCounts[1]) / tileCounts[1];
                    tileSizesAndSpans[1] = itemHeight;
                    tileSizesAndSpans[3] = 1;
                    break;
            }
        }

        if (Tracing.isClassEnabled(41))
            Tracing.TRACE(41, 4, "TiledLayout::sizeForItemAtIndex (., item: " + index + ") -> width: " + tileSizesAndSpans[0] + " (availableWidth: " + availableWidth + "), height: " + tileSizesAndSpans[1]);
    }
}
