/*
 * Shows a single text element whose content setText replaces in place. setNumber formats an
 * integer through the same path, and both rely on the constructor having added that element as
 * child 0.
 */
package com.obrivik.gpslibrary.views.collections;

import android.content.Context;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.Defines;

import unnamed.ElementView;

/**
 * Displays a badge number, provides numerical data.
 */
public class BadgeView extends CollectionView {

	/**
	 * Displays a letter instead of a number.
	 */
	public void setText(String string) {
		ElementView badgeElement;
		
		badgeElement = (ElementView) getChildAt(0);
		badgeElement.text = string;
	    badgeElement.invalidate();

	    // New text can change the element's width, so the badge is measured again as well as
	    // redrawn.
	    requestLayout();
	}
	
	/**
	 * Displays a number.
	 */
	public void setNumber(int number) {
		setText(String.valueOf(number));
	}

	// ------------------------------------------------------------------------
	// Private Member : Init
	// ------------------------------------------------------------------------
	
	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		collapsible = true;
		details = true;

		addItemView(new ElementView(context, "6", (Defines.isProductTwentyTwo ? 11 : 1), ElementView.ElementDisclosure.ElementDisclosureNone, true));
	}

}
