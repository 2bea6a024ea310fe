/*
 * Lays out ElementView children left to right with 4 dp gaps, wrapping to a further line when the
 * next child would overflow the width. onMeasure counts the lines, and when details and
 * collapsible are both set and the children wrap, it turns details off on every child and measures
 * again so the row can fit on one line. onLayout then places the children, using as many lines as
 * the measured height allows. The details flag is shared by measuring, layout and the per-child
 * text setting, and every child must be an ElementView or the casts throw ClassCastException.
 */
package com.obrivik.gpslibrary.views.collections;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.obrivik.gpslibrary.Defines;

import unnamed.DrawingUtils;
import unnamed.ElementView;
import com.obrivik.tripmaster.R;

/**
 * Container view that re-arranges its children automatically to algin it-self
 * to a collapsed and detail view.
 */
public class CollectionView extends ViewGroup {

	// ------------------------------------------------------------------------
	// Public Member : Generic
	// ------------------------------------------------------------------------
	
	 /**
	  * If true shows the names along the numbers.
	  */
	protected boolean details;

	/**
	 * Collapse view.
	 */
	protected boolean collapsible;
	
	/**
	 * Show or hide details.
	 */
	public void setDetails(boolean enabled) {
		
		// filter
		if (enabled == details)
			return;
		// The early return above lets onMeasure's shrink retry finish, because a second
		// setDetails(false) changes nothing.
		details = enabled;
		
		for (int i = 0; i < this.getChildCount(); i++)
			((ElementView) this.getChildAt(i)).setShowText(details);

	    requestLayout();
	    invalidate();
	}	
	
	public void	clearViews() {
		removeAllViews();
	}

	public void addItemView(ElementView e) {
		addView(e);
	}

	// ------------------------------------------------------------------------
	// ViewGroup Delegate : Baseline
	// ------------------------------------------------------------------------
	
	@Override
	public int getBaseline() {
	    // Using the first child's baseline lets the collection line up with neighbouring text in
	    // baseline-aligned layouts; an empty collection falls back to the default.
	    View first = (getChildCount() > 0) ? getChildAt(0) : null;
	    
		return (first == null) ? super.getBaseline() : first.getBaseline();
	}

	// ------------------------------------------------------------------------
	// ViewGroup Delegate : Measure
	// ------------------------------------------------------------------------

	static private int[] textColors = {0xFFffffff, 0xFFffffff, 0xFFffffff, 0xFF000000, 0xFFffffff, 0xFF000000, 0xFFffffff, 0xFFffffff, 0xFF000000, 0xFFffffff, 0xFFffffff, 0xFFffffff, 0xFF000000, 0xFFffffff, 0xFFffffff, 0xFFffffff};

	/**
	 * Both colour tables hold 16 entries, so pos must be 0 to 15; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static public int getTextColor(int pos) {
		return textColors[pos];
	}

	static private int[] backgroundColors = {0xFF4BD863, 0xFFFF3B30, 0xFF798EB7, 0xFFC2CBDD, 0xFFFF8404, 0xFFFFCB2F, 0xFFFD3259, 0xFF516691, 0xFF00FF00, 0xFF00BB00, 0xFF565656, 0xFF808080, 0xFFACACAC, 0xFF880063, 0xFF60C9F8, 0xFF167FFC};

	static public int getBackgroundColor(int pos) {
		return backgroundColors[pos];
	}

	@Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        // width constraint  
        int width = MeasureSpec.getSize(widthSpec);
        
        // An unspecified mode carries no usable size, so wrapping uses a fixed 2000 px limit
        // instead.
        if (MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED)
			width = 2000;

        // height constraint  
    	int height = MeasureSpec.getSize(heightSpec);
        
        if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED)
			height = 2000;

		if (getVisibility() == VISIBLE) {
			boolean results = true;

			do {

		        float currentWidth = 0;
		        float maxWidth = 0;
		        int lineCount = 1;
		        
				// get maximum line width of all items. 
		        for (int i = 0; i < getChildCount(); i++) {
		            ElementView child = (ElementView) getChildAt(i);
		            
					measureChild(child, widthSpec, heightSpec);
				
		            float partWidth = child.getMeasuredWidth();

		            // A child wider than the whole width still goes on the current line when it is
		            // first there, so no line is left empty.
		            if ((currentWidth + partWidth) > width && currentWidth > 0) {
		            	lineCount++;
		            	currentWidth = 0;
		            }

		            // increment line
		            float spacing = DrawingUtils.dpToPx(4);
					currentWidth += partWidth + spacing;
		            // The gap after the last child on a line is not counted in that line's width.
		            float current = (currentWidth - spacing);
		            
		            if (current > maxWidth)
		            	maxWidth = current;
		        }

		       	// measure
		        int border = DrawingUtils.dpToPx(4);
		        // An exact width spec is used as given; otherwise the widest line decides the
		        // width.
		        int realWidth = (MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY) ? width : (int) maxWidth;
		        // The height is lineCount line heights plus one 4 dp border between each pair of
		        // lines.
		        int realHeight = (int) (lineCount * ElementView.getLineHeight(getContext(), details) + (lineCount - 1) * border);

		        // should we shrink?
		        if (details && collapsible && lineCount > 1) {
		        	setDetails(false);
		        	continue;
		        }

		        // entire height always    
		        if (MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY)
		        	realHeight = height;

		        // set dimension finally.
		        setMeasuredDimension(realWidth, realHeight);

		        break;
			} while (results);
		}
	}
	
	// ------------------------------------------------------------------------
    // ViewGroup Delegate : Layout
	// ------------------------------------------------------------------------
    
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		int border = DrawingUtils.dpToPx(4);
	    int margin = DrawingUtils.dpToPx(4);

		float currentWidth = 0;
        int currentLine = 1;
        // Solves n * lineHeight + (n - 1) * border <= height for n, so a view measured for two
        // lines gets maxLines 2. Once the last allowed line is reached, the remaining children
        // stay on it instead of wrapping.
        int maxLines = (int) ((getHeight() + border) / (ElementView.getLineHeight(getContext(), details) + border));
        
        for (int i = 0; i < getChildCount(); i++) {
            ElementView childView = (ElementView) getChildAt(i);
            
            float partWidth = childView.getMeasuredWidth();

            // check if position is at least the first in the line...
			if ((currentWidth + partWidth) > getWidth() && currentLine < maxLines && currentWidth > 0) {
                currentLine++;
                currentWidth = 0;
            }

            float xPos = currentWidth;
            // Rows are stepped by each child's measured height plus the border, not by the line
            // height used in measuring.
            float yPos = (currentLine - 1) * (childView.getMeasuredHeight() + border);
            
            childView.layout((int) xPos, (int) yPos,(int) xPos + childView.getMeasuredWidth(),(int) yPos + childView.getMeasuredHeight());
            currentWidth += partWidth + margin;
        }
	}

    // ------------------------------------------------------------------------
	// Private Member : Init
	// ------------------------------------------------------------------------	
		
	public CollectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (attrs != null) {
			// Styleable indices 0 and 1 give details and collapsible, each false when absent;
			// recycle returns the TypedArray after reading.
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CollectionView);
		
			details = a.getBoolean(0, false);
			collapsible = a.getBoolean(1, false);
		
			a.recycle();
		}
		
		// When cachedLayoutHints is on, a blue background is set, except in the layout editor.
		if (!this.isInEditMode() && Defines.cachedLayoutHints())
			this.setBackgroundColor(Color.BLUE);
	}
	
	public CollectionView(Context context, AttributeSet attrs, boolean details) {
	    this(context, attrs);

	    // This runs after the attribute constructor, so the argument overrides any details value
	    // from XML.
	    this.details = details;
	}

	/**
	 * Returning false tells the framework that this container does not scroll, so children show
	 * their pressed state at once.
	 */
	@Override
	public boolean shouldDelayChildPressedState() {
	    return false;
	}
}
