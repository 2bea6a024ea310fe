/*
 * An ImageView that defers setting its image resource until it is drawn. Inside a ScrollView, it
 * loads at once if any part of it is visible; otherwise it loads after a 100 ms delay on the main
 * thread. With no ScrollView ancestor, it loads on the first draw. After loading, an
 * AnimationDrawable image is started.
 */
package com.obrivik.laptimer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ScrollView;

import unnamed.MainThreadUtils;

public class LazyLoadImageView extends ImageView
{
	private boolean lazyPending = false;
	private int resourceId;
	
	public LazyLoadImageView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Only records the id. The image is set during a later draw.
	 */
	public void setLazyImageResource(int resId)
	{
		resourceId = resId;
		lazyPending = true;
	}
	
	private Rect rcVisible = new Rect();
	private void startDrawableAnimation()
	{
		Drawable drawable = getDrawable();
		
		if (drawable instanceof AnimationDrawable)
		{
			AnimationDrawable animation = (AnimationDrawable)drawable;
			animation.start();
		}
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		ViewParent p = getParent();
		
		while (p != null && ! (p instanceof ScrollView))
		{
			p = p.getParent();
		}
		
		if (p != null)
		{
			ScrollView scrollView = (ScrollView)p;
			
			scrollView.getHitRect(rcVisible);
			
			// getLocalVisibleRect overwrites rcVisible with the visible part of this view, so the
			// hit rect written just before serves only as a starting value. The result is true
			// when any part is on screen.
			boolean visible = getLocalVisibleRect(rcVisible);
			
			if (visible)
			{
				if (lazyPending)
				{
					// The flag is cleared before setImageResource, which requests another draw, so
					// the image is set only once.
					lazyPending = false;
					setImageResource(resourceId);
					startDrawableAnimation();
				}
				else
				{
					super.onDraw(canvas);
				}
			}
			else if (lazyPending)
			{
				MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask()
				{	
					@Override
					public void execute()
					{
						try
						{
							lazyPending = false;
							setImageResource(resourceId);
							startDrawableAnimation();
						}
						catch (OutOfMemoryError e)
						{
							e.printStackTrace();
						}
					}
				}, 100);
			}
			else
			{
				super.onDraw(canvas);
			}
		}
		else
		{
			// no enclosing scroll view, so just draw
			if (lazyPending)
			{
				lazyPending = false;
				setImageResource(resourceId);
				startDrawableAnimation();
			}
			super.onDraw(canvas);
		}
	}
}
