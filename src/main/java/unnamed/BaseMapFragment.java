/*
 * Abstract base for map fragments. readArguments reads the lapIndex, track and mode integers from
 * the fragment arguments after the base class has read its own. Every TouchZoomView zoom listener
 * callback gets a default that does nothing, so subclasses override only the gestures they handle.
 * Subclasses must supply bindView, and refresh and isClosing have neutral defaults.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import com.obrivik.laptimer.views.TouchZoomView;

public abstract class BaseMapFragment extends BaseFragment implements TouchZoomView.ZoomListener
{
    public int lapIndex;
    protected int track;
    protected int mode;

    @Override
    public void readArguments(Bundle savedInstanceState)
    {
        super.readArguments(savedInstanceState);
        lapIndex = getArgs().getInt("lapIndex");
        track = getArgs().getInt("track");
        mode = getArgs().getInt("mode");
    }

    @Override
    public int getMode()
    {
        // The value returned is the lapIndex read from the arguments, not the mode field.
        return lapIndex;
    }

    public abstract void bindView(View v);

    public void refresh() { }

    public boolean isClosing() { return false; }

    /**
     * Returning false here and in shouldDragAt declines flings and drags, so the matching
     * callbacks below only matter in subclasses that override these checks.
     */
    @Override
    public boolean canFling(TouchZoomView view)
    {
        return false;
    }

    @Override
    public void onFling2(boolean leftToRight) { }

    @Override
    public boolean shouldDragAt(TouchZoomView view, float[] point)
    {
        return false;
    }

    @Override
    public void onDrag(TouchZoomView view, float[] point)
    {

    }

    @Override
    public void onZoomEnd(TouchZoomView view)
    {

    }

    @Override
    public void onLongPress2(TouchZoomView v, float[] point)
    {

    }

    @Override
    public void onPointSelected(float[] point, int id)
    {

    }

    @Override
    public void onSingleTap(TouchZoomView view, float[] point)
    {

    }
}
