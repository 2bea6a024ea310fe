/*
 * Base for assistants shown in a hover panel: subclasses build the panel in createTimer and redraw
 * it in refreshView. This class creates the panel lazily, shows, hides, times out and closes it,
 * and reports completion to an optional listener.
 */
package com.obrivik.laptimer.activities.assistants;

import android.app.Activity;

import unnamed.HoverDialog;

abstract public class Assistant implements HoverDialog.HoverDismissListener {

    abstract protected HoverDialog createTimer();
    abstract public void refreshView();

    protected Activity  activity;
    protected HoverDialog timer;
    private OnFinishListener finishListener;

    public interface OnFinishListener {

        void onAssistantFinished(Assistant assistant);
    }

    public Assistant(Activity activity, OnFinishListener finishListener)
    {
        this.activity = activity;
        this.finishListener = finishListener;
    }


    public void start()
    {
        getOrCreateTimer();
        timer.setShown(true);
    }

    /**
     * Only hides the panel, so isStopped stays false.
     */
    public void stop()
    {
        getOrCreateTimer().setShown(false);
    }

    /**
     * Arms a 10-minute (600000 ms) timeout, toggles the panel and fills it with current data.
     */
    public void begin()
    {
        getOrCreateTimer();
        timer.startTimeout(10 * 60 * 1000);
        timer.toggle();
        refreshView();
    }

    /**
     * On first use, registers this object as the panel's dismiss listener so that its refreshes
     * reach onHoverRefresh.
     */
    public HoverDialog getOrCreateTimer()
    {
        if (timer == null) {
            timer = createTimer();
            timer.setDismissListener(this);
        }
        return timer;
    }

    @Override
    public void onHoverRefresh(HoverDialog callback) {
        // Refreshes of other hover dialogs are ignored.
        if (callback == timer) {
            refreshView();
        }
    }

    /**
     * Drops the panel so isStopped turns true and the next use builds a new one. The listener is
     * told even when no panel was open.
     */
    public void finish()
    {
        if (timer != null) {
            getOrCreateTimer().close();
            timer = null;
        }
        if (finishListener != null) finishListener.onAssistantFinished(Assistant.this);
    }

    public boolean isStopped()
    {
        return (timer == null);
    }

}
