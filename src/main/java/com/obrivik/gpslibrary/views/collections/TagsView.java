package com.obrivik.gpslibrary.views.collections;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.model.Laps;

import com.obrivik.tripmaster.R;
import unnamed.LapElement;

/**
 * Displays an element for each tag that is set in the tag bitmask.
 */
public class TagsView extends CollectionView {

	// ------------------------------------------------------------------------
	// Private Member : Display
	// ------------------------------------------------------------------------
	
	private int	tags;

	/**
	 * Set all tags at once.
	 */
	public void setTags(int tags) {
		// Rebuilds all elements, so setting the same mask again replaces them rather than
		// duplicating them.
		clearViews();

		this.tags = tags;

		// add an element per set tag.
		for (int i = 0; i < 16; i++) {
			// Only bits 0..15 are checked. Higher bits are stored in tags but show nothing.
			if (Laps.isBitSet(i, tags))
				addItemView(new LapElement(getContext(), i, details));
		}

	    requestLayout();
	    invalidate();
	}

	// ------------------------------------------------------------------------
	// Private Member : Init
	// ------------------------------------------------------------------------
	
	public TagsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TagsView);
	
			// Without a tags attribute the mask is 0 and no elements are shown.
			setTags(a.getInteger(0, 0));

			a.recycle();
		}
	}
	
	public TagsView(Context context, AttributeSet attrs, boolean details) {
		// The delegated constructor does not read the tags attribute, so this view starts empty.
		super(context, attrs, details);
	}
}
