/*
 * Shows one shared progress dialog with a message over whichever activity GPSLibraryApplication
 * reports as current, and removes it again on hide(). show() and showDeferred() both go through
 * displayMessage. It skips a repeat of the message already showing, then records the new message
 * and the visible flag under one lock. It then builds the dialog at once on the main thread, or
 * posts that work to the main thread from any other thread. All fields are static and guarded by
 * lock, so there is at most one dialog app-wide, and hide() clears the flag so a show still queued
 * for the main thread does nothing.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.GPSLibraryApplication;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.tripmaster.R;

public class ActivityView
{
  /**
   * Single shared dialog; null until the first successful showDialog and again after hide(), so
   * the next show after a hide builds a new one.
   */
  private static ProgressDialog dialog;
  /**
   * Last message requested, compared with equals() in displayMessage to skip redundant updates;
   * reset to null after hide() or a failed dialog creation so the same text can be shown again.
   */
  private static String currentMessage;
  private static Object lock = new Object();
  /**
   * Set by displayMessage and cleared by hide(); showDialog checks it so a posted show that runs
   * after hide() leaves no dialog behind.
   */
  private static boolean visible = false;
  
  public static void show(String message)
  {
    // The main-thread check chooses between the synchronous nested-loop path and posting the work
    // to the main thread.
    displayMessage(message, false, Looper.myLooper() == Looper.getMainLooper()); 
  }


  public static void showDeferred(String message, boolean mightShowNetworkIndicator)
  {
    displayMessage(message, mightShowNetworkIndicator, Looper.myLooper() == Looper.getMainLooper());
  }
  
  private static void showDialog(String message, Activity activity, int indeterminateDrawable)
  {
    synchronized (lock)
    {
      if (visible)
      {
        String localizedMessage;

        localizedMessage = StringUtils.LOCSTR(message);

        if (Tracing.isClassEnabled(41))
          Tracing.TRACE(41, 4, "showing message '" + localizedMessage + "'");

        if (dialog == null)
        {
          try
          {
            dialog = ProgressDialog.show(activity, "", localizedMessage);

            // Zero, as passed by the background-thread path, keeps the default spinner; any other
            // value is a drawable resource id used as the spinner image.
            if (indeterminateDrawable == 0)
              dialog.setIndeterminate(true);
            else
              dialog.setIndeterminateDrawable(activity.getResources().getDrawable(indeterminateDrawable));
          }
          catch (WindowManager.BadTokenException e)
          {
            // The activity window could not take the dialog; clearing the message lets a later
            // call with the same text retry instead of being skipped as unchanged.
            currentMessage = null;
            e.printStackTrace();
          }
        }
        else
        {
          // Reuses the existing dialog and only swaps its text; show() brings it back if it was
          // hidden.
          dialog.setMessage(localizedMessage);

          try
          {
            dialog.show();
          }
          catch (WindowManager.BadTokenException e)
          {
            e.printStackTrace();
          }
        }
      }
    }
  }
 
  private static void displayMessage(final String message, boolean showNetworkActivityIndicator, boolean taskPerformedOnMainThread)
  {
    if (Tracing.isClassEnabled(41))
    {
      Tracing.TRACE(41, 0, "call to ActivityView::runWithMessageAndNetworkIndicatorAndForceDisplay (message: " + message + ", ., taskPerformedOnMainThread: " + taskPerformedOnMainThread + ")");
    }
    final Activity activity = GPSLibraryApplication.currentActivity();

    if (activity != null)
    {
      if (Tracing.isClassEnabled(41))
      {
        Tracing.TRACE(41, 4, "adding activity view to " + activity.getClass().getSimpleName());
      }

      synchronized (lock)
      {
         // Example: two calls with "Loading" in a row return here on the second, leaving the
         // dialog as it is.
         if ((currentMessage != null) && currentMessage.equals(message))
         {
           if (Tracing.isClassEnabled(41))
           {
              Tracing.TRACE(41, 4, "message unchanged...");

              Tracing.TRACE(41, 1, "ActivityView::runWithMessageAndNetworkIndicatorAndForceDisplay () returns");
           }

           return;
         }

         currentMessage = message;
         visible = true;
      }

      if (taskPerformedOnMainThread)
      {
        
        if (Tracing.isClassEnabled(41))
        {
          Tracing.TRACE(41, 4, "starting display from main thread...");
        }

        // Runs synchronously, so the dialog exists before the nested loop below starts.
        showDialog(message, activity, R.drawable.action_wait);
        
        if (Tracing.isClassEnabled(41))
        {
          Tracing.TRACE(41, 4, "changes to display that need to be flushed posted to looper...");
        }

        // Run a nested message loop so the dialog gets drawn; a delayed exception ends the loop.
        try
        {
          Handler handler = new Handler(Looper.myLooper());
          
          if (Tracing.isClassEnabled(41))
          {
            Tracing.TRACE(41, 4, "posting a delayed runtime exception 'behind' display changes...");
          }
          
          // After 50 ms this runnable throws FinishLoopException out of Looper.loop(), which is
          // how this nested loop ends; by then queued work, including drawing the dialog, has been
          // processed. Other exceptions from messages handled in the loop are not caught here.
          handler.postDelayed(new Runnable()
          {
            @Override
            public void run()
            {
              if (Tracing.isClassEnabled(41))
              {
                Tracing.TRACE(41, 4, "throwing FinishLoopRunTimeException...");
              }
              
              throw new FinishLoopException();
            }
          }, 50); 
          
          if (Tracing.isClassEnabled(41))
          {
            Tracing.TRACE(41, 4, "starting local loop...");
          }
          
          Looper.loop();
          
          if (Tracing.isClassEnabled(41))
          {
            Tracing.TRACE(41, 4, "local loop finished.");
          }
        }
        catch (FinishLoopException E)
        {
          if (Tracing.isClassEnabled(41))
          {
            Tracing.TRACE(41, 4, "runtime exception '" + E.getMessage() + "' caught, changes are displayed...");
          }
        }
      }
      else
      {
        if (Tracing.isClassEnabled(41))
        {
          Tracing.TRACE(41, 4, "starting display from non UI thread");
        }

        // Posted because dialogs are touched only on the main thread; the caller returns without
        // waiting for the dialog to appear.
        MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {
          
          @Override
          public void execute()
          {
             showDialog(message, activity, 0);
            
          }
        });
      }
    }
    else
      Log.e("ERROR", "cannot display ActivityView '" + message + "' without current activity...");

    if (Tracing.isClassEnabled(41))
      Tracing.TRACE(41, 1, "ActivityView::runWithMessageAndNetworkIndicatorAndForceDisplay () returns");
  }


  public static void hide()
  {
    if (Tracing.isClassEnabled(41))
    {
      Tracing.TRACE(41, 0, "call to ActivityView::hide ()");
    }

    synchronized (lock)
    {
      // Cleared before dismissing so any showDialog still queued on the main thread finds visible
      // false and does nothing.
      visible = false;
      currentMessage = null;
      
      if (dialog != null)
      {
        try
        {
          if (Tracing.isClassEnabled(41))
          {
            Tracing.TRACE(41, 4, "dismissing ActivityView...");
          }
          
          dialog.dismiss();
        }
        catch (IllegalArgumentException e)
        {
          
        }
        // An IllegalArgumentException from dismiss() is ignored and the reference is dropped
        // either way, so a dialog whose window is gone is never reused.
        dialog = null;
        
      }
    }

    if (Tracing.isClassEnabled(41))
    {
      Tracing.TRACE(41, 1, "call to ActivityView::hide () returns");
    }
  }
}
