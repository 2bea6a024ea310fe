/*
 * Lays a transparent, full-size TouchableWrapper over the map fragment's view and routes its down
 * and up touches to tapListener. The listener climbs the wrapper's ancestors to the nearest
 * ScrollView and turns off that view's interception of the gesture. The wrapper then hands every
 * event to its normal dispatch, so it only observes touches.
 */
package com.obrivik.laptimer.views.tiles;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.google.android.gms.maps.SupportMapFragment;

public class WorkaroundMapFragment extends SupportMapFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The cast below assumes the map fragment's view is a ViewGroup; the wrapper is added
        // last, which draws it above the map.
        View view = super.onCreateView(inflater, parent, savedInstanceState);

        final TouchableWrapper wrapper = new TouchableWrapper(getActivity());
        wrapper.setBackgroundColor(0);
        ((ViewGroup)view).addView(wrapper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // on touch, keep an enclosing ScrollView from intercepting the map's touch events
        tapListener = new TouchListener() {
            @Override
            public void onTouch() {

                // get ScrollView reference
                View parentView = null;
                // The variable view trails candidate by a step and is used for getParent(). The
                // walk stops at the first ScrollView, or when it reaches a parent that is not a
                // View, as at the top of the hierarchy.
                View view = wrapper;

                View candidate = view;
                do {
                    if (candidate instanceof ScrollView) {
                        parentView = candidate;
                        break;
                    } else {
                        ViewParent parent = view.getParent();
                        if (parent != null && parent instanceof View) {
                            view = candidate;
                            candidate = (View) parent;
                        } else {
                            view = null;
                            candidate = null;
                        }
                    }
                } while (view != null && candidate != null);

                // ViewGroup clears this flag at the start of every gesture, so it has to be set
                // again on each down.
                if (parentView != null && parentView instanceof ScrollView)
                    ((ScrollView)parentView).requestDisallowInterceptTouchEvent(true);
            }
        };

        return view;
    }

    public class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (tapListener != null) tapListener.onTouch();
                    break;

                case MotionEvent.ACTION_UP:
                    if (tapListener != null) tapListener.onTouch();
                    break;
            }
            // Returns whatever the normal dispatch returns, so the wrapper doesn't consume events
            // on its own.
            return super.dispatchTouchEvent(event);
        }
    }


    public interface TouchListener {
        void onTouch();
    }
    /**
     * Assigned in onCreateView and null before then, which is why the wrapper checks it.
     */
    private TouchListener tapListener;
}
