package com.obrivik.gpslibrary.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.GPSLibraryApplication;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.tripmaster.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.CountdownTimer;
import androidx.appcompat.app.AlertDialog;

/*
 * the Dialog class encapsulates the functionality for showing custom alert
 * dialogs. All alerts are produced using static calls to the Dialog.show ()
 * methods. The alerts are read from the alerts XML resource.
 */

public class Dialog
{
	/*
	 * the DialogResultListener interface can be implemented by any object that
	 * wants to be sent the result of the user's input on a Dialog
	 */

	public interface DialogResultListener
	{
		/**
		 * Receives the index of the chosen label as ordered in the alert resource (alertButton0 to
		 * alertButton2), not an Android button constant.
		 */
		public void onSelection (int selection);
	}

	/**
	 * The order matches the integer alertType attribute: 0 information, 1 warning, 2 error, 3
	 * confirmation.
	 */
	enum AlertType
	{
		INFORMATION_ALERT,
		WARNING_ALERT, ERROR_ALERT, CONFIRMATION_ALERT
	};

	private String alertTitle;
	private String alertMessage;
	private AlertType alertType;
	private String[] alertButtonLabels;

	// remember which button is associated with what indices

	private int positiveButtonIndex;
	private int neutralButtonIndex;
	private int negativeButtonIndex;

	// define a button index that means 'pointing at no button'

	private static int noButtonIndex = 4;

	// remember the default button index, the index of the button that is
	// placed on the positive button

	private int defaultButtonIndex;

	private Context context;

	// remember the dialog result listener

	private DialogResultListener resultListener;

	// certain alerts need to be automatically dismissed after 15 seconds of
	// display

	private boolean autoDismiss;
	private CountdownTimer autoDismissTimer;

	/*
	 * the Dialog () constructor takes the alert ID and a context. The alert
	 * with that ID is looked up in the alerts XML resource, which is reached
	 * through the context.
	 */

	private Dialog (int alertId, Context context)
	{
		// first, remember the context

		this.context = context;

		// get the XMLPullParser for the alerts file:

		XmlResourceParser parser = context.getResources ().getXml (
			R.xml.alerts);

		// now, run through the XML file from the beginning:

		int eventType = 0;
		// Stays null when no tag carries the requested alertId; the defaults set below are then
		// kept.
		AttributeSet foundAttributes = null;

		do
		{
			try
			{
				// If next() throws, eventType keeps its previous value and the loop carries on
				// with the next call.
				eventType = parser.next ();
			}
			catch (XmlPullParserException exception)
			{
				// TODO Handle this better (maybe not)...

				exception.printStackTrace ();
			}
			catch (IOException exception)
			{
				// TODO Handle this better (maybe not)...

				exception.printStackTrace ();
			}

			// Only tags named exactly like this class's full name are alert entries; all other
			// tags are skipped.
			if (eventType == XmlPullParser.START_TAG
				&& parser.getName ().equals (
					"com.obrivik.gpslibrary.views.Dialog"))
			{
				// we see if the current tag is the alert we are looking for,
				// searching for the attribute alertId:

				AttributeSet currentSet = Xml.asAttributeSet (parser);

				for (int  i = 0; i < currentSet.getAttributeCount (); i++)
				{
					// An alertId attribute that is not an integer reads as 0, so it only matches a
					// request for ID 0.
					if (currentSet.getAttributeName (i).equals ("alertId")
						&& (currentSet.getAttributeIntValue (i, 0) == alertId))
					{
						foundAttributes = currentSet;
					}
				}
			}
		}
		// Stops at the first matching alert, so a later entry with the same ID is never read.
		while ((eventType != XmlPullParser.END_DOCUMENT)
			&& !(foundAttributes != null));

		// the attribute retrieval process:

		alertTitle = "NO TITLE FOR " + alertId;
		// These defaults make a missing alert visible by its ID: an error alert with one
		// placeholder button. Found attributes overwrite them one by one.
		alertMessage = "NO MESSAGE FOR " + alertId;
		alertType = AlertType.ERROR_ALERT;
		defaultButtonIndex = 0;
		// Starting with one label means the array is never null here, and an alert without
		// alertButton0 keeps this placeholder at index 0.
		alertButtonLabels = new String[]{"NO BUTTON FOR " + alertId};

		if (foundAttributes != null)
		{
			for (int i = 0; i < foundAttributes.getAttributeCount (); i++)
			{
				String currentAttributeName = foundAttributes.getAttributeName (i);

				if (currentAttributeName.equals ("alertTitle"))
				{
					alertTitle = foundAttributes.getAttributeValue (i);
				}
				else if (currentAttributeName.equals ("alertMessage"))
				{
					alertMessage = foundAttributes.getAttributeValue (i);

					// The replacements are case-sensitive regular expressions with word
					// boundaries, so "Lap" does not match inside "Laps". The localised strings
					// serve as pattern and as replacement text, so regex characters, '$' or '\' in
					// them keep their special meaning.
					if (alertMessage != null)
					{
						// perform internationalizing copy:

						alertMessage =
							alertMessage.replaceAll (
								"\\b" + StringUtils.LOCSTR (R.string.ls_Lap) + "\\b",
								StringUtils.LOCSTR (Defines.lapTitle));
						alertMessage =
							alertMessage.replaceAll (
								"\\b" + StringUtils.LOCSTR (R.string.ls_Laps) + "\\b",
								StringUtils.LOCSTR (Defines.lapTitlePlural));
						alertMessage =
							alertMessage.replaceAll (
								"\\b" + StringUtils.LOCSTR (R.string.ls_lap) + "\\b",
								StringUtils.LOCSTR (Defines.lapKey));
						alertMessage =
							alertMessage.replaceAll (
								"\\b" + StringUtils.LOCSTR (R.string.ls_laps) + "\\b",
								StringUtils.LOCSTR (Defines.lapKeyPlural));
						alertMessage =
							alertMessage.replaceAll (
								"\\b" + StringUtils.LOCSTR (R.string.ls_Track) + "\\b",
								StringUtils.LOCSTR (Defines.sessionTitle));
						alertMessage =
							alertMessage.replaceAll (
								"\\b" + StringUtils.LOCSTR (R.string.ls_Tracks) + "\\b",
								StringUtils.LOCSTR (Defines.sessionTitlePlural));
					}
				}
				else if (currentAttributeName.equals ("alertDefaultButtonIndex"))
				{
					// A value that is not an integer reads as 0, which makes the first label the
					// default.
					defaultButtonIndex = foundAttributes.getAttributeIntValue (i, 0);
				}
				else if (currentAttributeName.equals ("alertType"))
				{
					// Values outside 0 to 3 leave the type unchanged, which is error by default.
					switch (foundAttributes.getAttributeIntValue (i, 0))
					{
						case 0:
							alertType = AlertType.INFORMATION_ALERT;
						break;
						case 1:
							alertType = AlertType.WARNING_ALERT;
						break;
						case 2:
							alertType = AlertType.ERROR_ALERT;
						break;
						case 3:
							alertType = AlertType.CONFIRMATION_ALERT;
						break;
						default:
						break;
					}
				}
				else if (currentAttributeName.equals ("alertButton0"))
				{
					// Attributes may come in any order; setButtonLabel grows the array, so a
					// higher index can be set first.
					setButtonLabel (foundAttributes.getAttributeValue (i), 0);
				}
				else if (currentAttributeName.equals ("alertButton1"))
				{
					setButtonLabel (foundAttributes.getAttributeValue (i), 1);
				}
				else if (currentAttributeName.equals ("alertButton2"))
				{
					setButtonLabel (foundAttributes.getAttributeValue (i), 2);
				}
			}
		}

		// the found attributes are read through the parser, so it is closed
		// only after they have been retrieved

		parser.close ();

		// now, make any decisions about this dialog...

		autoDismiss = (alertButtonLabels.length <= 1)
			&& (alertType == AlertType.INFORMATION_ALERT);

		// These IDs always auto-dismiss, whatever their type or button count. 9260 is tested last,
		// so it never auto-dismisses.
		if ((alertId == 9020) || (alertId == 9022) || (alertId == 1200))
		{
			autoDismiss = true;
		}

		if (alertId == 9260)
		{
			autoDismiss = false;
		}
	}

	/*
	 * the setButtonLabel () method sets the label of the button at the given
	 * index, growing the label array when needed
	 */

	private void setButtonLabel (String label, int index)
	{
		// A null array gets room up to index; lower positions stay null.
		if (alertButtonLabels == null)
		{
			alertButtonLabels = new String[index + 1];
			alertButtonLabels[index] = label;
		}
		else
		{
			// The array grows to exactly index + 1 and skipped positions stay null. For example,
			// setting index 2 on a one-label array gives {old, null, label}.
			if (index >= alertButtonLabels.length)
			{
				String[] newLabels = new String[index + 1];

				for (int i = 0; i < alertButtonLabels.length; i++)
				{
					newLabels[i] = alertButtonLabels[i];
				}

				newLabels[index] = label;
				alertButtonLabels = newLabels;
			}
			else
			{
				alertButtonLabels[index] = label;
			}
		}
	}

	/*
	 * the formatMessage () method runs through a series of string
	 * replacement operations to take something like "Are you sure you want to
	 * delete ^1 from your library?" and replace any cases of "^1" with the
	 * first argument, "^2" with the second and so on; missing arguments are
	 * replaced with an empty string.
	 */

	private String formatMessage (String argument1, String argument2,
		String argument3, String argument4)
	{
		// Placeholders are replaced in order ^1 to ^4 across the whole text, so a "^2" inside
		// argument1 is then replaced by argument2. Example: "^1 of ^2" with "3" and null gives "3
		// of ".
		String toReturn = alertMessage;

		if (argument1 != null)
		{
			toReturn = toReturn.replace ("^1", argument1);
		}
		else
		{
			toReturn = toReturn.replace ("^1", "");
		}

		if (argument2 != null)
		{
			toReturn = toReturn.replace ("^2", argument2);
		}
		else
		{
			toReturn = toReturn.replace ("^2", "");
		}

		if (argument3 != null)
		{
			toReturn = toReturn.replace ("^3", argument3);
		}
		else
		{
			toReturn = toReturn.replace ("^3", "");
		}

		if (argument4 != null)
		{
			toReturn = toReturn.replace ("^4", argument4);
		}
		else
		{
			toReturn = toReturn.replace ("^4", "");
		}

		return toReturn;
	}

	/**
	 * Called by both the buttons and the auto-dismiss timer. The listener is cleared after use, so
	 * at most one selection is reported per shown dialog.
	 */
	private void onButtonClicked (DialogInterface dialog, int selection)
	{
		try
		{
			if (Tracing.isClassEnabled (41))
			{
				Tracing.TRACE (41, 4,
					"dialog.dismiss ()");
			}
			// Dismissing comes first so the dialog is gone before the listener runs.
			dialog.dismiss ();
		}
		catch (IllegalArgumentException exception)
		{
			// dismissing may fail when the dialog is no longer attached; ignore
		}

		if (resultListener != null)
		{
			// stop the auto-dismiss timer if it is still running

			if (autoDismissTimer != null)
			{
				// Cancelled before the listener is called so the timer cannot select the default
				// button a second time.
				autoDismissTimer.cancel ();
				autoDismissTimer = null;
			}

			if (resultListener != null)
			{
				resultListener.onSelection (selection);
			}

			resultListener = null;
		}
	}

	/*
	 * the showDialog () method does the busy work of turning the information
	 * that was passed into the static Dialog.show () method into a true dialog
	 * box
	 */

	private void showDialog (String argument1, String argument2,
		String argument3, String argument4, DialogResultListener listener)
	{
		// a listener to handle the buttons on the dialog:

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener ()
		{
			@Override
			public void onClick (DialogInterface dialog, int which)
			{
				// Any other which value reports label 0.
				int selection = 0;

				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						selection = positiveButtonIndex;
					break;
					case DialogInterface.BUTTON_NEUTRAL:
						selection = neutralButtonIndex;
					break;
					case DialogInterface.BUTTON_NEGATIVE:
						selection = negativeButtonIndex;
					break;
				}

				onButtonClicked (dialog, selection);
			}
		};

		// determine which button goes to which listener index

		switch (alertButtonLabels.length)
		{
			// The label count is always 1 to 3 here. The default label always goes on the positive
			// button; for example, three labels with default 1 put label 1 positive, 0 negative
			// and 2 neutral.
			case 1:
				positiveButtonIndex = 0;
				neutralButtonIndex = negativeButtonIndex = noButtonIndex;
			break;
			case 2:
				// With two labels, any default other than 0 is treated as 1.
				switch (defaultButtonIndex)
				{
					case 0:
						positiveButtonIndex = 0;
						neutralButtonIndex = noButtonIndex;
						negativeButtonIndex = 1;
					break;
					default:
						positiveButtonIndex = 1;
						neutralButtonIndex = noButtonIndex;
						negativeButtonIndex = 0;
					break;
				}
			break;
			case 3:
				switch (defaultButtonIndex)
				{
					case 0:
						positiveButtonIndex = 0;
						neutralButtonIndex = 2;
						negativeButtonIndex = 1;
					break;
					case 1:
						positiveButtonIndex = 1;
						neutralButtonIndex = 2;
						negativeButtonIndex = 0;
					break;
					case 2:
						positiveButtonIndex = 2;
						neutralButtonIndex = 1;
						negativeButtonIndex = 0;
					break;
				}
			break;
		}

		// pick the title icon for the alert type

		int decoration = 0;

		switch (alertType)
		{
			case INFORMATION_ALERT:

				decoration = R.drawable.alertdecorationinformation;

			break;
			case WARNING_ALERT:

				decoration = R.drawable.alertdecorationwarning;

			break;
			case ERROR_ALERT:

				decoration = R.drawable.alertdecorationerror;

			break;
			case CONFIRMATION_ALERT:

				decoration = R.drawable.alertdecorationconfirmation;

			break;
		}

		// now, build the dialog:

		AlertDialog.Builder builder =
			new AlertDialog.Builder (
				context, R.style.AppTheme_Dialog);
		// The cast holds because show() only builds a Dialog with the current Activity.
		View dialogView = ((Activity) context).getLayoutInflater ().inflate (
			R.layout.dialog_customalert, null);
		((TextView) dialogView.findViewById (R.id.titleLabel)).setText (alertTitle);
		ImageView imageView =
			((ImageView) dialogView.findViewById (R.id.titleIcon));
		// Decoration stays 0 only when alertType matched no case; the icon is then hidden rather
		// than left blank.
		if (decoration != 0)
		{
			imageView.setImageResource (decoration);
		}
		else
		{
			imageView.setVisibility (View.GONE);
		}
		builder.setView (dialogView);

		((TextView) dialogView.findViewById (R.id.messageLabel)).setText (formatMessage (
			argument1, argument2, argument3, argument4));

		// this puts our buttons in the dialog:

		if (positiveButtonIndex != noButtonIndex)
		{
			// noButtonIndex (4) must stay outside the label indices 0 to 2, or a real button would
			// be left out.
			builder.setPositiveButton (alertButtonLabels[positiveButtonIndex],
				clickListener);
		}
		if (neutralButtonIndex != noButtonIndex)
		{
			builder.setNeutralButton (alertButtonLabels[neutralButtonIndex],
				clickListener);
		}
		if (negativeButtonIndex != noButtonIndex)
		{
			builder.setNegativeButton (alertButtonLabels[negativeButtonIndex],
				clickListener);
		}

		// The back key cannot close the dialog, so it only closes through a button or the timer.
		builder.setCancelable (false);

		AlertDialog dialog = builder.create ();

		// set up the auto-dismiss timer, if appropriate; it selects the
		// positive button after 15 seconds

		if (autoDismiss)
		{
			// 15000 ms is the 15 seconds. The dialog is passed as the timer parameter so the
			// callback can dismiss it.
			autoDismissTimer = new CountdownTimer (15000, dialog, false)
			{
				@Override
				public void onTimerFired (Object parameter)
				{
					if (Tracing.isClassEnabled (41))
					{
						Tracing.TRACE (41, 4,
							"autodismissTimer.onTimerFired ()");
					}

					AlertDialog dialog = (AlertDialog) parameter;

					// Acts as a click on the default button, which always sits at
					// positiveButtonIndex.
					onButtonClicked (dialog, positiveButtonIndex);
				}
			};
		}

		if (Tracing.isClassEnabled (41))
		{
			Tracing.TRACE (41, 4, "dialog.show ()");
		}

		// Set just before showing; onButtonClicked clears it after the first selection.
		resultListener = listener;

		dialog.show ();
	}

	/*
	 * shows the alert with the given ID in the current activity, filling in
	 * up to four message arguments and reporting the selected button to the
	 * listener
	 */

	public static void show (int alertId, String argument1, String argument2,
		String argument3, String argument4, DialogResultListener listener)
	{
		// we determine the activity to dispatch this to...

		Activity dispatchActivity = GPSLibraryApplication.currentActivity ();

		if (Tracing.isClassEnabled (41))
		{
			Tracing.TRACE (41, 4,
				"showing modal dialog in activity "
					+ (dispatchActivity != null ? dispatchActivity.getTitle () : null));
		}

		// Without a current activity nothing is shown and the listener is never called.
		if (dispatchActivity != null)
		{
			new Dialog (alertId, dispatchActivity).showDialog (argument1, argument2,
				argument3, argument4, listener);
		}
		else
		{
			Log.e ("ERROR", "cannot display Dialog with id = " + alertId
				+ " without current activity...");
		}
	}

	/*
	 * convenience overloads; missing arguments are passed on as null
	 */

	public static void show (int alertId, String argument1, String argument2,
		String argument3, DialogResultListener listener)
	{
		show (alertId, argument1, argument2, argument3, null, listener);
	}

	public static void show (int alertId, String argument1, String argument2,
		DialogResultListener listener)
	{
		show (alertId, argument1, argument2, null, null, listener);
	}

	public static void show (int alertId, String argument1,
		DialogResultListener listener)
	{
		show (alertId, argument1, null, null, null, listener);
	}

	public static void show (int alertId, DialogResultListener listener)
	{
		show (alertId, null, null, null, null, listener);
	}

	/*
	 * also, some dialogs will only take string arguments, and not expect any
	 * callbacks
	 */

	public static void show (int alertId, String argument1, String argument2,
		String argument3)
	{
		show (alertId, argument1, argument2, argument3, null, (DialogResultListener) null);
	}

	public static void show (int alertId, String argument1, String argument2)
	{
		show (alertId, argument1, argument2, null, null, (DialogResultListener) null);
	}

	public static void show (int alertId, String argument1)
	{
		show (alertId, argument1, null, null, null, (DialogResultListener) null);
	}

	public static void show (int alertId)
	{
		show (
			alertId, (String) null, null, null, null,
			(DialogResultListener) null);
	}

	/*
	 * shows alert 1200 with the calling file name, line number and the given
	 * text
	 */

	public static void showDebugAlert (String text)
	{
		// Frame 3 is reported as the caller, and the length check keeps that index in range. The
		// file name, line and text fill ^1, ^2 and ^3 of alert 1200.
		if (Thread.currentThread ().getStackTrace ().length > 3)
		{
			StackTraceElement thisElement = Thread.currentThread ().getStackTrace ()[3];
			Dialog.show (
				1200, thisElement.getFileName (),
				String.valueOf (thisElement.getLineNumber ()), text);
		}
	}
}
