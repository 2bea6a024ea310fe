/*
 * Returns banner id 0 when plain list backgrounds are configured, so the base class paints a solid
 * color instead of a banner.
 */
package com.obrivik.gpslibrary.activities;

import com.obrivik.gpslibrary.Defines;

public class TopLevelListActivity extends TopLevelActivity
{
	@Override
	protected int getBannerResId()
	{
		if (Defines.plainListBackground)
			return 0;
		else
			return super.getBannerResId();
	}
}
