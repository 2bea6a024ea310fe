/*
 * Abstract view that turns touch gestures into changes of a shared Matrix: pinch scales it, drag
 * translates it, and double tap resets it. Subclasses supply applyBounds and notifyZoomChanged.
 * Every change this class makes to matrix is followed by updateInverseMatrix, so inverseMatrix
 * stays usable for mapping screen points back. onTouchEvent feeds the scale detector first and the
 * gesture detector only while no pinch is in progress. onDown snapshots the matrix so a fling
 * handed to the listener can undo that gesture's scrolling. The optional listener receives taps,
 * long presses, drags, flings and zoom-end events, and can take over drags.
 */
package com.obrivik.laptimer.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public abstract class TouchZoomView extends View
{
    /**
     * Callbacks receive raw view coordinates. shouldDragAt decides per scroll event whether the
     * listener drags or the view pans, and canFling decides whether a fast swipe is handed over.
     */
    public interface ZoomListener
    {
        void onZoomEnd(TouchZoomView sender);
        void onLongPress2(TouchZoomView sender, float[] pt);
        void onSingleTap(TouchZoomView sender, float[] pt);
        void onFling2(boolean bRight);
        void onDrag(TouchZoomView sender, float[] startpt);
        void onPointSelected(float[] pt, int pointIdx);
        boolean canFling(TouchZoomView sender);
        boolean shouldDragAt(TouchZoomView sender, float[] pt);
        int getMode();
    }

    public Matrix matrix;
    public ZoomListener listener;

    /**
     * When true, pinching and panning change only the x axis.
     */
    public boolean keepHeight;

    /**
     * Copy of matrix taken at every finger down; a handed-over fling restores it.
     */
    protected Matrix savedMatrix;

    protected Matrix inverseMatrix;
    /**
     * Last factor reported by the scale detector. It stays 0 until the first pinch, which the
     * fling threshold relies on.
     */
    protected float scaleFactor;
    protected boolean isPanning;
    protected ScaleGestureDetector scaleDetector;
    protected GestureDetector gestureDetector;

    protected abstract void applyBounds(RectF bounds, boolean animated);

    protected abstract void notifyZoomChanged();

    protected void updateInverseMatrix()
    {
        // A non-invertible matrix leaves the inverse as identity rather than stale.
        if (!matrix.invert(inverseMatrix)) inverseMatrix.reset();
    }

    public TouchZoomView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setClickable(true);

        matrix = new Matrix();
        inverseMatrix = new Matrix();

        setupDetectors();

    }

    protected void setupDetectors()
    {
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                float sf = detector.getScaleFactor();
                TouchZoomView.this.scaleFactor = detector.getScaleFactor();

                // Scales about the centre of the content rect, not the pinch focus point. For
                // example, sf 1.1 with keepHeight stretches x by 10% around the centre and leaves
                // y unchanged.
                TouchZoomView.this.matrix.postScale(sf, keepHeight ? 1.0f : sf, getContentRect().centerX(), getContentRect().centerY());

                updateInverseMatrix();

                invalidate();
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector)
            {
                scaleFactor = detector.getScaleFactor();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector)
            {
                notifyZoomChanged();

                if (listener != null)
                    listener.onZoomEnd(TouchZoomView.this);

                invalidate();
            }
        });

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // A fresh copy, so later edits to matrix do not alter the snapshot.
                savedMatrix = new Matrix(matrix);

                return true;
            }

            @Override
            public void onShowPress(MotionEvent e)
            {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                // Single taps are reported from onSingleTapConfirmed instead, so a double tap does
                // not also fire a tap.
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent moved, float distx, float disty)
            {
                float[] pt = new float[] { moved.getX(), moved.getY() };

                // The listener gets first choice. When it claims the drag, the matrix is left
                // unchanged.
                if ((listener != null) && listener.shouldDragAt(TouchZoomView.this, pt))
                {
                    listener.onDrag(TouchZoomView.this, pt);
                }
                else
                {
                    isPanning = true;
                    // The scroll distance is the previous minus the current position, so negating
                    // it makes the content follow the finger.
                    matrix.postTranslate(-distx, keepHeight ? 0.0f : -disty);
                    updateInverseMatrix();
                    invalidate();
                }

                return true;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                if (listener != null)
                {
                    float[] pt = { e.getX(), e.getY() };
                    listener.onLongPress2(TouchZoomView.this, pt);
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityx, float velocityy)
            {
                // Parsed as (no pinch yet and |vx| > 2000) or |vx| > 4000, so after any pinch only
                // a faster swipe counts.
                if (scaleFactor == 0.0 && Math.abs(velocityx) > 2000.0f || Math.abs(velocityx) > 4000.0f)
                {
                    if ((listener != null) && listener.canFling(TouchZoomView.this))
                    {
                        isPanning = false;

                        // undo the scrolling of this gesture, the listener handles the fling
                        matrix = savedMatrix;
                        updateInverseMatrix();
                        notifyZoomChanged();

                        // Reports true when the horizontal velocity is positive.
                        listener.onFling2(velocityx > 0.0);
                    }
                }

                // Returning false lets onTouchEvent go on to the ACTION_UP pan-end handling.
                return false;
            }
        });

        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener()
        {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                if (listener != null)
                {
                    float[] pt = { e.getX(), e.getY() };
                    listener.onSingleTap(TouchZoomView.this, pt);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                // Double tap jumps back to the full content rect without animation and reports a
                // zoom end.
                resetZoom();
                notifyZoomChanged();

                if (listener != null)
                    listener.onZoomEnd(TouchZoomView.this);

                invalidate();
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e)
            {
                return false;
            }
        });

    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Non-clickable views ignore all touches, including pinch.
        if (!isClickable())
            return false;

        // The scale detector sees every event, so it can begin a pinch at any time.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress())
        {
            if (gestureDetector.onTouchEvent(event))
                return true;

            // A pan that ended without a consumed gesture event is reported once here, on finger
            // up.
            if ((event.getAction() == MotionEvent.ACTION_UP) && isPanning)
            {
                isPanning = false;

                notifyZoomChanged();

                if (listener != null)
                    listener.onZoomEnd(this);
            }
        }
        else
        {
            // Clearing the pan flag during a pinch keeps a later ACTION_UP from reporting a second
            // zoom end after onScaleEnd has already done so.
            isPanning = false;
            return true;
        }

        return false;
    }

    protected RectF getContentRect()
    {
        // The whole view in local coordinates; resetZoom passes it to applyBounds as the target
        // bounds.
        return new RectF(0, 0, (float)this.getWidth(), (float)this.getHeight());
    }

    public void resetZoom()
    {
        applyBounds(getContentRect(), false);
    }

    public void resetZoomAnimated()
    {
        applyBounds(getContentRect(), true);
    }
}
