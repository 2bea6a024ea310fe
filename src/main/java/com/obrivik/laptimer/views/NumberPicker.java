/*
 * A NumberPicker that restyles its inner EditText whenever a child is added, applying the app's
 * cell value font size and color. Each addView overload calls the parent first and then styles the
 * child.
 */
package com.obrivik.laptimer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obrivik.tripmaster.R;

public class NumberPicker extends android.widget.NumberPicker
{
	public NumberPicker(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	public void addView(View child)
	{
		super.addView(child);
		styleEditText(child);
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		super.addView(child, index, params);
		styleEditText(child);
	}
	
	@Override
	public void addView(View child, ViewGroup.LayoutParams params)
	{
		super.addView(child, params);
		styleEditText(child);
	}

	private void styleEditText(View child)
	{
		if (child instanceof EditText)
		{
			// getDimension returns pixels while setTextSize(float) expects sp, so dividing by
			// scaledDensity converts back; for example, 27 px at density 1.5 becomes 18 sp. A zero
			// density leaves the pixel value unchanged.
			float textSizePx = getContext().getResources().getDimension(R.dimen.CellValueFontSize);

			{
				float logicalDensity = getContext().getResources().getDisplayMetrics().scaledDensity;

				if (logicalDensity > 0.0)
				{
					textSizePx = textSizePx / logicalDensity;
				}
			}
			
			EditText edit = (EditText)child;
			edit.setTextSize(textSizePx);
			edit.setTextColor(getContext().getResources().getColor(R.color.CellValue));
		}
	}
}
