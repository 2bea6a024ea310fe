/*
 * Paints the activity's content root with either a banner bitmap or a plain background color, with
 * the drawable chosen by the overridable getBannerResId. A zero resource id selects the color.
 * Otherwise the banner is decoded, using a lighter format when total memory is not above the
 * threshold. The decoded bitmap is kept so onDestroy can detach and recycle it.
 */
package com.obrivik.gpslibrary.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;

import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.tripmaster.R;

import unnamed.DeviceUtils;

public class BackgroundLayerActivity extends PermissionRequestingActivity
{
	private View rootView;
	private Bitmap bitmap;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			rootView = findViewById(android.R.id.content);
			if (rootView != null)
			{
				int bannerId = getBannerResId();

				// Zero means no banner; the drawable is cleared first so only the color shows.
				if (bannerId == 0)
				{
					rootView.setBackgroundDrawable(null);
					rootView.setBackgroundColor(getResources().getColor(R.color.Background));
				}
				else
				{
					try
					{
						long ram = PoorMansPalmOS.getTotalMemory(this);
						// Memory exactly equal to 1,073,741,824 counts as low, because ram must
						// exceed the threshold to get the full-format decode.
						long threshold = 1024 * 1024 * 1024;

						// devices with little memory get a cheaper bitmap format
						if (ram > threshold)
							bitmap = BitmapFactory.decodeResource(getResources(), bannerId);
						else
						{
							BitmapFactory.Options o = new BitmapFactory.Options();
							o.inPreferredConfig = Bitmap.Config.RGB_565;
							o.inPurgeable = true;
							o.inDither = true;
							bitmap = BitmapFactory.decodeResource(getResources(), bannerId, o);
						}

						// A failed decode leaves whatever background the view already had; an
						// OutOfMemoryError during decoding is swallowed with the same result.
						if (bitmap != null)
						{
							BitmapDrawable draw = new BitmapDrawable(getResources(), bitmap);
							rootView.setBackgroundDrawable(draw);
						}
					}
					catch (OutOfMemoryError e)
					{
					}
				}
			}
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shows the up button on the action bar, if the screen has one.
	 */
	protected void setupActionBar()
	{
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	protected int getBannerResId()
	{
		if (DeviceUtils.isLandscape(this))
			return R.drawable.banner_landscape;
		else
			return R.drawable.banner_portrait;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The drawable is detached before recycling so the view never draws a recycled bitmap.
		rootView.setBackgroundDrawable(null);

		if (bitmap != null)
		{
			bitmap.recycle();
			bitmap = null;
		}
	}
}
