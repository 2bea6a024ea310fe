/*
 * Receives a view intent carrying a content or file Uri, turns it into a local file path and hands
 * that path to the running LapTimerTiledActivity. onCreate wraps the Uri in a PathSource, starts
 * LapTimerTiledActivity with FLAG_ACTIVITY_CLEAR_TOP and begins openPathDelayed. openPathDelayed
 * polls every 500 ms until LapTimerTiledActivity.getInstance() returns an instance. Only then is
 * getPath called, so any copying happens on the handler's thread after the main activity exists.
 * This activity finishes once the path is opened or the retries run out.
 */
package com.obrivik.laptimer.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.obrivik.gpslibrary.utility.Tracing;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * retryCount is shared by the whole chain of delayed runnables; onCreate resets it to 0 before the
 * first post.
 */
public class ImportDataActivity extends AppCompatActivity
{
	/* Members */
	private int retryCount;
	/* Methods */
	public ImportDataActivity()
	{
		Log.d ("ACTIVITYCREATE", "created " + this.getClass().getSimpleName());
	}

	private void openPathDelayed (final PathSource pathSource)
	{
		if (Tracing.isClassEnabled(33))
			Tracing.TRACE(33, 0, "call to ImporterDataActivity::openPathDelayed (.)");

		// A Handler built with no arguments binds to the calling thread's Looper, the main thread
		// here, since the calls come from onCreate or from a previous runnable.
		Handler myHandler = new Handler();
		if (Tracing.isClassEnabled(33))
			Tracing.TRACE(33, 4, "starting open delayed...");
		myHandler.postDelayed (new Runnable()
		{ public void run()
			{
				LapTimerTiledActivity lapTimer = LapTimerTiledActivity.getInstance();
				if (lapTimer != null)
				{
					if (Tracing.isClassEnabled (33))
						Tracing.TRACE(33, 4, "LapTimer activity ready, opening file...");

					// getPath runs only here, so a content Uri is copied just before use; a null
					// result skips openPath but still finishes.
					String fileName = pathSource.getPath();
					if (fileName != null)
						lapTimer.openPath (fileName);

					finish();
				}
				else if (retryCount > 120)
				{
					// Retries run for retryCount 0 through 120, and the check that sees 121 gives
					// up: 122 checks 500 ms apart, so about 61 seconds after the first post.
					if (Tracing.isClassEnabled (33))
						Tracing.TRACE(33, 4, "LapTimer activity not ready, finishing deferred open file.");

					finish();
				}
				else
				{
					if (Tracing.isClassEnabled (33))
						Tracing.TRACE(33, 4, "LapTimer activity not ready, further deferring open file...");

					retryCount++;
					// Each retry posts a fresh runnable instead of looping, so the thread is never
					// blocked while waiting.
					openPathDelayed(pathSource);
				}
			}
		}, 500);

		if (Tracing.isClassEnabled(33))
			Tracing.TRACE(33, 1, "ImporterDataActivity::openPathDelayed () returns");
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		if (Tracing.isClassEnabled(33))
			Tracing.TRACE(33, 0, "call to ImporterDataActivity::onCreate (.)");
		
		super.onCreate(savedInstanceState);

		Intent receivedIntent = getIntent();
		// data is final and captured by the PathSource instances, so clearing the intent's data
		// below does not affect them.
		final Uri data = receivedIntent.getData();
		PathSource pathSource = null;
		if (data != null)
		{
			String scheme = receivedIntent.getScheme();

			if (Tracing.isClassEnabled(33))
				Tracing.TRACE(33, 4, "onCreate called with data scheme '" + scheme + "'");

			// Schemes other than content and file leave pathSource null, so the activity finishes
			// without opening anything.
			if (scheme.equals("content"))
			{
				pathSource = new PathSource()
				{
					@Override
					public String getPath ()
					{
						ContentResolver content = getContentResolver();
						InputStream source = null;
						try {source = content.openInputStream(data);}
						catch (FileNotFoundException e) {e.printStackTrace();}
						catch (SecurityException e) {e.printStackTrace();}
						String resultPath = null;
						if (source != null)
						{
							if (Tracing.isClassEnabled(33))
								Tracing.TRACE(33, 4, "content available, downloading attachment");
							// The file name comes from OpenableColumns.DISPLAY_NAME; if the cursor
							// has no rows, getString throws, the exception is caught and the name
							// stays null.
							Cursor attachmentInfo = content.query(data, null, null, null, null);
							String attachmentName = null;
							if (attachmentInfo != null)
							{
								attachmentInfo.moveToFirst();
								int nameIndex = attachmentInfo.getColumnIndex(OpenableColumns.DISPLAY_NAME);
								if (nameIndex >= 0)
								{try { attachmentName = attachmentInfo.getString(nameIndex);}catch (CursorIndexOutOfBoundsException e) {}}
								attachmentInfo.close();
							}
							if (attachmentName == null)
							{
								if (Tracing.isClassEnabled(33))
									Tracing.TRACE(33, 4, "attachment name is missing!");
							}
							else
							{
								if (Tracing.isClassEnabled(33))
									Tracing.TRACE(33, 4, "attachment name is " + attachmentName);
	
								// only the last path segment is used, so the copy stays inside the cache directory
								String targetPath = getCacheDir().getAbsolutePath() + "/" + new File(attachmentName).getName();
								OutputStream target = null;
								try
								{
									// A cache file with the same name is overwritten; the stream
									// is copied in 1024-byte chunks until read returns -1.
									target = new FileOutputStream(new File(targetPath));
									byte buffer[] = new byte[1024];
									int count;
									while ((count = source.read(buffer)) != -1)
										target.write(buffer, 0, count);
									target.close();
	
									if (Tracing.isClassEnabled(33))
										Tracing.TRACE(33, 4, "downloaded attachment to temporary file " + targetPath);
	
									// resultPath is set only after the copy and close succeed; any
									// exception leaves it null, so the caller skips openPath.
									resultPath = targetPath;
								}
								catch (Exception e) {e.printStackTrace();}
								finally
								{
									if (target != null)
										try {target.close();} catch (Exception e) {}
								}
							}
							try {source.close();} catch (Exception e) {}
						}
						else
						{
							if (Tracing.isClassEnabled(33))
								Tracing.TRACE(33, 4, "not able to open attachment...");
						}

						return resultPath;
					}
				};
			}
			else if (scheme.equals("file"))
				pathSource = new PathSource()
				{
					@Override
					public String getPath()
					{
						// File Uris are used directly by their path, with no copy.
						return data.getPath();
					}
				};
			// After this, a later getIntent() on this activity no longer carries the Uri.
			receivedIntent.setData(null);

			if (pathSource != null)
			{
				retryCount = 0;
				openPathDelayed (pathSource);
			}
		}
		if (pathSource == null)
			finish();
		// LapTimerTiledActivity is started in every case, even right after finish(); CLEAR_TOP
		// reuses an existing instance by removing activities above it, and the polling waits for
		// that instance.
		Intent lapTimerIntent = new Intent(this, LapTimerTiledActivity.class);
		lapTimerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(lapTimerIntent);

		if (Tracing.isClassEnabled(33))
			Tracing.TRACE(33, 1, "ImporterDataActivity::onCreate () returns");
	}

	/* Internal classes */
	interface PathSource
	{
		/**
		 * Implementations may return null when no readable file could be produced; the caller then
		 * skips opening.
		 */
		String getPath();
	}
}
