/*
 * Shows an alert dialog described by an element of the alerts XML resource, selected by numeric
 * alertId. The static show methods supply the current activity, and the constructor reads title,
 * message, type, buttons and default index from the matching element, falling back to placeholder
 * text. showDialog maps the buttons onto the positive, neutral and negative slots, fills the ^1 to
 * ^3 placeholders and shows the dialog. For modal use it runs a nested Looper.loop() on the
 * calling thread. A button click or the auto-dismiss timer ends that loop through
 * AlertLoopHandler, whose handleMessage throws, and the chosen button index is then returned.
 */
package com.obrivik.gpslibrary.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

public class CustomAlertView
{
	
	// Breaks out of the nested Looper.loop() of a modal dialog by throwing from handleMessage
	class AlertLoopHandler extends Handler
	{
		
		public AlertLoopHandler()
		{
		}
	
		@Override
		public void handleMessage(Message msg)
		{
			// The exception propagates out of Looper.loop() in showDialog, where it is caught to
			// end the nested loop.
			throw new RuntimeException() ;
		}
		
		void breakLoop()
		{
			sendMessage( obtainMessage() );
		}
		
	}
	
	/**
	 * Selects the title icon; the XML alertType values 0 to 3 map to these constants in
	 * declaration order.
	 */
	enum AlertType
	{
		INFORMATION_ALERT,
		WARNING_ALERT,
		ERROR_ALERT,
		CONFIRMATION_ALERT
	}

	/**
	 * Marks an unused dialog slot; 4 lies outside the button indices 0 to 2.
	 */
	private static int NO_BUTTON = 4;
	private AlertType type;
	private String title;
	private String message;
	private String buttons[];
	private int defaultButton;
	private boolean autoDismiss;
	/**
	 * Indices into buttons for each dialog slot, or NO_BUTTON; showDialog sets them from
	 * buttons.length and defaultButton.
	 */
	private int positiveButton, negativeButton, neutralButton;
	
	private Context context;
	/**
	 * Written by the click listener or the timer callback and read after the modal loop ends.
	 */
	private int result;
	
	/**
	 * Non-null only while a modal loop is running; the listener and the timer break the loop only
	 * then.
	 */
	private AlertLoopHandler loopHandler;
	
	private CustomAlertView( int alertId, Context context )
	{
		this.context = context;
		AttributeSet attributeSet = null;
		XmlResourceParser parser = this.context.getResources().getXml(R.xml.alerts);
		int event = 0;
		// The AttributeSet from Xml.asAttributeSet reads the parser's current element, so the loop
		// stops at the first match; advancing the parser further would change what it reports.
		do {
			try {
				event = parser.next();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if ( event == XmlPullParser.START_TAG && parser.getName().equals( "com.obrivik.gpslibrary.views.CustomAlertView" ) ) {
				AttributeSet as = Xml.asAttributeSet( parser );
				int attr_count = as.getAttributeCount();
				for ( int i = 0; i < attr_count; i++ ) {
					String name = as.getAttributeName( i );
					if ( name.equals( "alertId" ) ) {
						int n = as.getAttributeIntValue( i, 0 );
						if ( n == alertId ) {
							attributeSet = as;
						}
					}
				}
			}
		} while ( event != XmlPullParser.END_DOCUMENT && attributeSet == null );
		// Fallbacks if no element matches: an error alert with one placeholder button naming the
		// id.
		title = "NO TITLE FOR " + alertId;
		message = "NO MESSAGE FOR " + alertId;
		type = AlertType.ERROR_ALERT;
		defaultButton = 0;
		buttons = new String[] {"NO BUTTON FOR " + alertId};
		if ( attributeSet != null )
		{
			int attr_count = attributeSet.getAttributeCount();
			for ( int i = 0; i < attr_count; i++ )
			{
				String name = attributeSet.getAttributeName( i );
				if ( name.equals( "alertTitle" ) )
				{
					title = attributeSet.getAttributeValue(i);
				}
				else if ( name.equals( "alertMessage" ) )
				{
					message = attributeSet.getAttributeValue(i);
					if (message != null)
					{
						// The \b on both sides stops the singular from matching inside the plural,
						// so the plural is left for its own replacement; the localized words are
						// used as regex patterns.
						message = message.replaceAll("\\b" + StringUtils.LOCSTR(R.string.ls_Lap) + "\\b", StringUtils.LOCSTR(Defines.lapTitle));
						message = message.replaceAll("\\b" + StringUtils.LOCSTR(R.string.ls_Laps) + "\\b", StringUtils.LOCSTR(Defines.lapTitlePlural));
						message = message.replaceAll("\\b" + StringUtils.LOCSTR(R.string.ls_lap) + "\\b", StringUtils.LOCSTR(Defines.lapKey));
						message = message.replaceAll("\\b" + StringUtils.LOCSTR(R.string.ls_laps) + "\\b", StringUtils.LOCSTR(Defines.lapKeyPlural));
						message = message.replaceAll("\\b" + StringUtils.LOCSTR(R.string.ls_Track) + "\\b", StringUtils.LOCSTR(Defines.sessionTitle));
						message = message.replaceAll("\\b" + StringUtils.LOCSTR(R.string.ls_Tracks) + "\\b", StringUtils.LOCSTR(Defines.sessionTitlePlural));
					}
				}
				else if ( name.equals( "alertDefaultButtonIndex" ) )
				{
					defaultButton = attributeSet.getAttributeIntValue(i, 0);
				}
				else if ( name.equals( "alertType" ) )
				{
					// Values outside 0 to 3 leave the type unchanged.
					int a = attributeSet.getAttributeIntValue(i, 0); 
					switch ( a )
					{
						case 0:
							type = AlertType.INFORMATION_ALERT;
							break;
						case 1:
							type = AlertType.WARNING_ALERT;
							break;
						case 2:
							type = AlertType.ERROR_ALERT;
							break;
						case 3:
							type = AlertType.CONFIRMATION_ALERT;
							break;
					}
				}
				else if ( name.equals( "alertButton0" ) )
				{
					// setButton overwrites the placeholder at index 0 and grows the array for
					// indices 1 and 2; e.g. alertButton0 and alertButton1 give two buttons.
					setButton( attributeSet.getAttributeValue(i), 0 );
				}
				else if ( name.equals( "alertButton1" ) )
				{
					setButton( attributeSet.getAttributeValue(i), 1 );
				}
				else if ( name.equals( "alertButton2" ) )
				{
					setButton( attributeSet.getAttributeValue(i), 2 );
				}
			}
		}
		parser.close();
		// Only single-button information alerts close themselves, except that ids 9020, 9022 and
		// 1200 always do and 9260 never does.
		autoDismiss = ( buttons.length <= 1 && type == AlertType.INFORMATION_ALERT );
		if ( alertId == 9020 || alertId == 9022 || alertId == 1200 )
		{
			autoDismiss = true;
		}
		if ( alertId == 9260)
		{
			autoDismiss = false;
		}
	}
	
	/**
	 * Stores title at index which, growing the array to which + 1 when needed with the gaps left
	 * null; e.g. length 1 and which = 2 gives [old0, null, title].
	 */
	private void setButton( String title, int which )
	{
		if ( buttons == null )
		{
			buttons = new String[which + 1];
			buttons[which] = title;
		}
		else
		{
			if ( which < buttons.length )
			{
				buttons[which] = title;
			}
			else
			{
				String[] b = new String[which + 1];
				for ( int i = 0; i < buttons.length; i++ )
				{
					b[i] = buttons[i];
				}
				b[which] = title;
				buttons = b;
			}
		}
	}
	
	/**
	 * Each ^n is replaced literally by its argument, or removed when the argument is null; e.g.
	 * "Lap ^1 of ^2" with ("3", null, null) gives "Lap 3 of ".
	 */
	private String formatMessage(String message1, String message2, String message3)
	{
		String s0;
		if (message1 != null)
		{
			s0 = message.replace("^1", message1);
		}
		else
			s0 = message.replace("^1", "");

		String s1;
		if (message2 != null)
		{
			s1 = s0.replace("^2", message2);
		}
		else
			s1 = s0.replace("^2", "");

		String s2;
		if (message3 != null)
		{
			s2 = s1.replace("^3", message3);
		}
		else
		{
			s2 = s1.replace("^3", "");
		}

		
		return s2;
	}

	private int showDialog( boolean modal, String message1, String message2, String message3 )
	{
		// Reset so that a non-modal call, which returns before any click, yields 0.
		result = 0;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				// which is a dialog slot constant; it is translated back to the button index
				// stored for that slot.
				switch ( which ) {
				case DialogInterface.BUTTON_POSITIVE:
					result = positiveButton;
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					result = neutralButton;
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					result = negativeButton;
					break;
				default:
					result = 0;
					break;
				}
				if (Tracing.isClassEnabled (41)) {
					Tracing.TRACE (41, 4, "dialog.dismiss ()" );
				}
				dialog.dismiss();
				if ( loopHandler != null )
				{
					if (Tracing.isClassEnabled (41)) {
						Tracing.TRACE (41, 4, "quit using breakModalLoopHandler" );
					}
					loopHandler.breakLoop();
				}
			}
		};
		// The default button always takes the positive slot; e.g. three buttons with defaultButton
		// 2 give positive 2, neutral 1, negative 0. Other lengths or default values leave the slot
		// fields as they were.
		switch ( buttons.length )
		{
		case 1:
			positiveButton = 0;
			negativeButton = neutralButton = NO_BUTTON;
			break;
		case 2:
			if ( defaultButton == 0 )
			{
				positiveButton = 0;
				neutralButton = NO_BUTTON;
				negativeButton = 1;
			}
			else
			{
				positiveButton = 1;
				neutralButton = NO_BUTTON;
				negativeButton = 0;
			}
			break;
		case 3:
			switch ( defaultButton )
			{
			case 0:
				positiveButton = 0;
				neutralButton = 2;
				negativeButton = 1;
				break;
			case 1:
				positiveButton = 1;
				neutralButton = 2;
				negativeButton = 0;
				break;
			case 2:
				positiveButton = 2;
				neutralButton = 1;
				negativeButton = 0;
				break;
			}
			break;
		}
		int resourceId = 0;
		switch ( type )
		{
		case INFORMATION_ALERT:
			resourceId = R.drawable.alertdecorationinformation;
			break;
		case WARNING_ALERT:
			resourceId = R.drawable.alertdecorationwarning;
			break;
		case ERROR_ALERT:
			resourceId = R.drawable.alertdecorationerror;
			break;
		case CONFIRMATION_ALERT:
			resourceId = R.drawable.alertdecorationconfirmation;
			break;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder( context, R.style.AppTheme_Dialog );
		// Requires context to be an Activity; the static show methods pass the current activity.
		View titleView = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_customalert, null);
		( (TextView) titleView.findViewById( R.id.titleLabel ) ).setText(title);
		ImageView imageView = ((ImageView) titleView.findViewById(R.id.titleIcon));
		if ( resourceId != 0 )
		{
			imageView.setImageResource( resourceId );
		}
		else {
			imageView.setVisibility( View.GONE );
		}
		builder.setView( titleView );
		( (TextView) titleView.findViewById( R.id.messageLabel ) ).setText(formatMessage(message1, message2, message3));
		if ( positiveButton != NO_BUTTON )
		{
			builder.setPositiveButton( buttons[positiveButton], listener );
		}
		if ( neutralButton != NO_BUTTON )
		{
			builder.setNeutralButton( buttons[neutralButton], listener );
		}
		if ( negativeButton != NO_BUTTON )
		{
			builder.setNegativeButton( buttons[negativeButton], listener );
		}
		// Not cancelable, so back presses and outside touches do not close the dialog without
		// going through the listener or the timer.
		builder.setCancelable(false);
		final AlertDialog alertDialog = builder.create();
		// When autoDismiss is set, the timer receives the dialog as userData, and firing counts as
		// choosing the positive button.
		CountdownTimer timer = autoDismiss ? new CountdownTimer( 15000L, alertDialog, false ) {
			
			@Override
			public void onTimerFired( Object userData ) {
				if (Tracing.isClassEnabled (41)) {
					Tracing.TRACE (41, 4, "autodismissTimer.onTimerFired ()" );
				}
				AlertDialog dialog = (AlertDialog) userData;
				try {
					if (Tracing.isClassEnabled (41)) {
						Tracing.TRACE (41, 4, "dialog.dismiss ()" );
					}
					// dismiss can throw IllegalArgumentException once the dialog's window is gone;
					// the result is still set below.
					dialog.dismiss();
				} catch ( IllegalArgumentException e ) {
				}
				result = positiveButton;
				if ( loopHandler != null )
				{
					if (Tracing.isClassEnabled (41)) {
						Tracing.TRACE (41, 4, "automatically quit using breakModalLoopHandler");
					}
					loopHandler.breakLoop();
				}
			}
		} : null;
		if (Tracing.isClassEnabled (41)) {
			Tracing.TRACE (41, 4, "dialog.show ()" );
		}
		alertDialog.show();
		if ( modal )
		{
			// Created on the calling thread, so the message from breakLoop is delivered by the
			// loop started below.
			loopHandler = new AlertLoopHandler();
			if (Tracing.isClassEnabled (41)) {
				Tracing.TRACE (41, 4, "created breakModalLoopHandler for modal dialog" );
			}
			try
			{
				// Processes this thread's events, including dialog clicks, until breakLoop's
				// message makes handleMessage throw.
				Looper.loop();
			}
			catch ( RuntimeException re )
			{
				if (Tracing.isClassEnabled (41)) {
					Tracing.TRACE (41, 4, "caught RuntimeException thrown by breakModalLoopHandler" );
				}
			}
			finally
			{
				if (Tracing.isClassEnabled (41)) {
					Tracing.TRACE (41, 4, "cleaning up breakModalLoopHandler" );
				}
				// Cleared in finally so later callbacks do not post to a loop that has ended; the
				// timer is cancelled because the dialog is already closed.
				loopHandler = null;
				if ( timer != null )
				{
					timer.cancel ();
				}
			}
		}
		return result;
	}
	
	/**
	 * Blocks the caller in the nested loop and returns the chosen button index, or 0 when there is
	 * no current activity.
	 */
	public static int showModal( int alertId, String message1, String message2, String message3 )
	{
		int result;
		Activity activity = GPSLibraryApplication.currentActivity();
		if (Tracing.isClassEnabled (41) && activity != null) {
			Tracing.TRACE (41, 4, "showing modal dialog in activity " + activity.getTitle() );
		}
		if ( activity != null )
		{
			result = new CustomAlertView( alertId, activity ).showDialog( true, message1, message2, message3 );
		}
		else
		{
			result = 0;
			Log.e( "ERROR", "cannot display CustomAlertView with id = " + alertId + " without current activity..." );
		}
		return result;
	}
	
	public static int showModalDefault( int alertId )
	{
		return showModal( alertId, null, null, null );
	}
	
	/**
	 * Returns as soon as the dialog is shown; the click result is not passed back to the caller.
	 */
	public static void showAlert( int alertId, String message1, String message2, String message3 )
	{
		Activity activity = GPSLibraryApplication.currentActivity();
		if ( activity != null )
		{
			new CustomAlertView( alertId, activity ).showDialog( false, message1, message2, message3 );
		}
		else
		{
			Log.e( "ERROR", "cannot display CustomAlertView with id = " + alertId + " without current activity..." );
		}
	}
	
	public static void showAlertDefault( int alertId )
	{
		showAlert( alertId, null, null, null );
	}
	
	public static void traceCaller( String rem )
	{
		// Index 0 is getStackTrace itself, 1 is traceCaller and 2 its caller, so index 3 is the
		// caller's caller; the length check keeps that index in range.
		if ( Thread.currentThread().getStackTrace().length > 3 )
		{
			StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
			caller.getFileName();
			caller.getLineNumber();
		}
	}
	

}
