/*
 * Touch listener that repeats a click while a view is held down. ACTION_DOWN clicks once
 * immediately and schedules repeatRunnable after the initial delay. The runnable clicks again and
 * re-posts itself every interval until ACTION_UP or ACTION_CANCEL removes it. Example: a 500 ms
 * initial delay and a 100 ms interval give clicks at 0, 500, 600, 700 ms and so on.
 */
package unnamed;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class RepeatTouchListener implements View.OnTouchListener
{

  /**
   * Bound to the looper of the thread that constructs the listener, which is where the repeats
   * run.
   */
  private Handler handler = new Handler();

  private View touchedView;

  private int initialDelay;

  private final int interval;

  private final View.OnClickListener listener;

  private Runnable repeatRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      handler.postDelayed(this, interval);
      listener.onClick(touchedView);
    }
  };


  public RepeatTouchListener(int initialIntervalMillis, int repeatIntervalMillis, View.OnClickListener listener)
  {

    if (listener == null)
    {
      throw new IllegalArgumentException("null runnable");
    }

    if (initialIntervalMillis < 0 || repeatIntervalMillis < 0)
    {
      throw new IllegalArgumentException("negative interval");
    }

    this.initialDelay = initialIntervalMillis;
    this.interval = repeatIntervalMillis;
    this.listener = listener;
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent)
  {
    switch (motionEvent.getAction())
    {

      case MotionEvent.ACTION_DOWN:
      {
        // Clears any chain still pending so a new press never runs two repeat loops at once.
        handler.removeCallbacks(repeatRunnable);
        handler.postDelayed(repeatRunnable, initialDelay);
        touchedView = view;
        touchedView.setPressed(true);
        listener.onClick(view);
        return true;
      }
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
      {
        handler.removeCallbacks(repeatRunnable);
        touchedView.setPressed(false);
        touchedView = null;
        return true;
      }
    }
    return false;
  }
}
