/*
 * Drawable that forwards drawing, bounds, state, level, alpha, filters and size queries to an
 * inner Drawable, so a subclass can override selected calls while the rest behave like the inner
 * one. The wrapper registers itself as the inner drawable's callback. Invalidation and animation
 * scheduling requested by the inner drawable are therefore passed on through this wrapper's own
 * callback to whatever view hosts it. Tint, mirroring and hotspot calls go through DrawableTints
 * rather than straight to the inner drawable, and setWrapped can swap the inner drawable at
 * runtime.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

public class DrawableWrapper extends Drawable implements Drawable.Callback
{

  private Drawable wrapped;

  /**
   * Constructor taking a wrapped Drawable
   * 
   * @param drawable the Drawable to wrap
   */
  public DrawableWrapper(Drawable drawable)
  {
    // Goes through setWrapped so the callback link is in place from the start.
    this.setWrapped(drawable);
  }

  @Override
  public void draw(Canvas canvas)
  {
    wrapped.draw(canvas);
  }

  @Override
  protected void onBoundsChange(Rect bounds)
  {
    // Keeps the inner drawable's bounds equal to the wrapper's, so it draws in the same rectangle.
    wrapped.setBounds(bounds);
  }

  @Override
  public void setChangingConfigurations(int configs)
  {
    wrapped.setChangingConfigurations(configs);
  }

  @Override
  public int getChangingConfigurations()
  {
    return wrapped.getChangingConfigurations();
  }

  @Override
  public void setDither(boolean dither)
  {
    wrapped.setDither(dither);
  }

  @Override
  public void setFilterBitmap(boolean filter)
  {
    wrapped.setFilterBitmap(filter);
  }

  @Override
  public void setAlpha(int alpha)
  {
    wrapped.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter cf)
  {
    wrapped.setColorFilter(cf);
  }

  @Override
  public boolean isStateful()
  {
    return wrapped.isStateful();
  }

  @Override
  public boolean setState(int[] stateSet)
  {
    return wrapped.setState(stateSet);
  }

  @Override
  public int[] getState()
  {
    return wrapped.getState();
  }

  @Override
  public void jumpToCurrentState()
  {
    wrapped.jumpToCurrentState();
  }

  @Override
  public Drawable getCurrent()
  {
    return wrapped.getCurrent();
  }

  @Override
  public boolean setVisible(boolean visible, boolean restart)
  {
    // Both the wrapper and the inner drawable record the new visibility; the result is true if
    // either one changed.
    boolean changed = super.setVisible(visible, restart);
    return wrapped.setVisible(visible, restart) || changed;
  }

  @Override
  public int getOpacity()
  {
    return wrapped.getOpacity();
  }

  @Override
  public Region getTransparentRegion()
  {
    return wrapped.getTransparentRegion();
  }

  @Override
  public int getIntrinsicWidth()
  {
    return wrapped.getIntrinsicWidth();
  }

  @Override
  public int getIntrinsicHeight()
  {
    return wrapped.getIntrinsicHeight();
  }

  @Override
  public int getMinimumWidth()
  {
    return wrapped.getMinimumWidth();
  }

  @Override
  public int getMinimumHeight()
  {
    return wrapped.getMinimumHeight();
  }

  @Override
  public boolean getPadding(Rect padding)
  {
    return wrapped.getPadding(padding);
  }

  @Override
  public void invalidateDrawable(Drawable who)
  {
    // Called by the inner drawable as its callback; the request is re-issued as coming from the
    // wrapper, which is the drawable the host view knows about.
    invalidateSelf();
  }

  @Override
  public void scheduleDrawable(Drawable who, Runnable what, long when)
  {
    scheduleSelf(what, when);
  }

  @Override
  public void unscheduleDrawable(Drawable who, Runnable what)
  {
    unscheduleSelf(what);
  }

  @Override
  protected boolean onLevelChange(int level) {
      // Drawable.setLevel calls this after storing the wrapper's own level; returning the inner
      // result tells the caller whether a redraw is needed.
      return wrapped.setLevel(level);
  }

  @Override
  public void setAutoMirrored(boolean mirrored)
  {
      DrawableTints.setAutoMirrored(wrapped, mirrored);
  }

  @Override
  public boolean isAutoMirrored()
  {
      return DrawableTints.isAutoMirrored(wrapped);
  }

  @Override
  public void setTint(int tintColor)
  {
      DrawableTints.setTint(wrapped, tintColor);
  }

  @Override
  public void setTintList(ColorStateList tint)
  {
      DrawableTints.setTintList(wrapped, tint);
  }

  @Override
  public void setTintMode(PorterDuff.Mode tintMode)
  {
      DrawableTints.setTintMode(wrapped, tintMode);
  }

  @Override
  public void setHotspot(float x, float y)
  {
      DrawableTints.setHotspot(wrapped, x, y);
  }

  @Override
  public void setHotspotBounds(int left, int top, int right, int bottom)
  {
      DrawableTints.setHotspotBounds(wrapped, left, top, right, bottom);
  }

  public Drawable getWrapped()
  {
    return wrapped;
  }

  public void setWrapped(Drawable wrapped)
  {
    // The old inner drawable is detached first so it can no longer invalidate or schedule through
    // this wrapper.
    if (this.wrapped != null)
    {
      this.wrapped.setCallback(null);
    }
    this.wrapped = wrapped;
    if (this.wrapped != null)
    {
      // Registering as callback is what routes the inner drawable's invalidations to
      // invalidateDrawable and its scheduling to scheduleDrawable.
      this.wrapped.setCallback(this);
    }
  }

}
