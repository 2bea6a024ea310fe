/*
 * Wraps runtime permission requests so that callers get one callback saying whether a permission
 * was already held, newly granted or refused. An already granted permission answers synchronously
 * with GrantedBefore. Otherwise the listener is stored under a fresh request code, and the
 * system's answer to onRequestPermissionsResult is matched back by that code before the entry is
 * removed. Codes start at 1 and rise by one per issued request, and the listener map exists only
 * while requests are pending.
 */
package com.obrivik.gpslibrary.activities;

import android.content.pm.PackageManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.obrivik.gpslibrary.utility.Tracing;

import java.util.HashMap;
import java.util.Map;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionRequestingActivity extends AppCompatActivity
{
    public enum PermissionResult {GrantedBefore, GrantedNewly, NotGranted};

    public interface PermissionResultListener
    {
        public void onPermissionResult(PermissionResult result);
    }

    /**
     * Maps Integer request codes to listeners; it is null whenever nothing is pending.
     */
    private Map pendingListeners;
    private int nextRequestCode;

    public PermissionRequestingActivity()
    {
        nextRequestCode = 1;
        Log.d("ACTIVITYCREATE", "created " + getClass().getSimpleName());
    }


    public void requestPermission(String permission, PermissionResultListener listener)
    {
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (null != listener)
            {
                if (null == pendingListeners)
                {
                    pendingListeners = new HashMap(5);
                }

                // A null listener still issues a request and consumes a code, but nothing waits on
                // the answer.
                pendingListeners.put(nextRequestCode, listener);
            }


            String[] permissions = new String[] { permission };
            ActivityCompat.requestPermissions(this, permissions, nextRequestCode);

            if (Tracing.isClassEnabled(41))
            {
                Tracing.TRACE(41, 4,
                        "PermissionRequestingActivity::requestPermission (permission: " + permission + ", .) issued request with code " + nextRequestCode);
            }

            // The code is incremented after tracing so the logged code matches the one sent; two
            // consecutive requests use codes 1 and 2.
            ++nextRequestCode;
        }
        else
        {
            if (null != listener)
                listener.onPermissionResult(PermissionResult.GrantedBefore);
        }
    }

    //**************************************************************************
    // Handler for result of the permission request.
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if (Tracing.isClassEnabled(41))
        {
            // Checks for an empty result array before indexing it for the trace.
            if (grantResults.length > 0)
                Tracing.TRACE(41, 0, "call to PermissionRequestingActivity::onRequestPermissionsResult (requestCode: " + requestCode + ", permissions: " + permissions[0] + ", grantResults: " + grantResults[0] + ")");
            else
                Tracing.TRACE(41, 0, "call to PermissionRequestingActivity::onRequestPermissionsResult (requestCode: " + requestCode + ", permissions: none, grantResults: none)");
        }

        // did we register a Listener for this requestCode ?
        PermissionResultListener listener = null;

        if (null != pendingListeners)
        {
            // An unknown code or a null map is only traced, and no listener runs.
            if (pendingListeners.containsKey(requestCode))
            {
                listener = (PermissionResultListener)(pendingListeners.get(requestCode));

                pendingListeners.remove(requestCode);
                // Dropping the empty map restores the no-pending state, which requestPermission
                // recreates lazily.
                if (pendingListeners.isEmpty())
                    pendingListeners = null;

                if (null != listener)
                {
                    PermissionResult result;
                    // Only the first grant result counts; an empty array, as when the request
                    // interaction is cancelled, yields NotGranted.
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                        result = PermissionResult.GrantedNewly;
                    else
                        result = PermissionResult.NotGranted;

                    if (Tracing.isClassEnabled(41))
                        Tracing.TRACE(41, 4, "callback to listener with result " + result);

                    listener.onPermissionResult(result);
                }
            }
            else
            {
                if (Tracing.isClassEnabled(41))
                    Tracing.TRACE(41, 4, "no listener registered for requestCode.");
            }
        }
        else
        {
            if (Tracing.isClassEnabled(41))
                Tracing.TRACE(41, 4, "no listeners set.");
        }

        if (Tracing.isClassEnabled(41))
            Tracing.TRACE(41, 1, "PermissionRequestingActivity::onRequestPermissionsResult () returns");
    }
}
