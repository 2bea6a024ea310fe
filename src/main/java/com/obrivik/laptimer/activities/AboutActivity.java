package com.obrivik.laptimer.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.GPSLibraryApp;
import com.obrivik.gpslibrary.activities.BackgroundLayerActivity;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.tripmaster.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

import unnamed.AddOnsManager;
import unnamed.DeviceUtils;
import unnamed.DrawingUtils;
import unnamed.ExportMailer;
import unnamed.ThemeHelper;

public class AboutActivity extends BackgroundLayerActivity {

    // don't allow back gesture
    @Override
    public void onBackPressed() {
    }

    public void agree(View view) {
        finish();
    }

    /**
     * Picks the landscape or portrait banner drawable from the device's current orientation.
     */
    @Override
    public int getBannerResId() {
        if (DeviceUtils.isLandscape(this)) {
            return R.drawable.harrysgpssuitebanner_landscape;
        }
        return R.drawable.harrysgpssuitebanner_portrait;
    }

    public void contact(View view) {
        // Passes null as the second argument, so no extra payload is attached to the contact mail.
        ExportMailer.sendContact(this, null);
    }

    public void secondContact(View view) {
        // Goes through the shared LapTimerTiledActivity instance, so that activity must already
        // exist when this button is tapped.
        LapTimerTiledActivity.getInstance().openClubLogin();
    }


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		AboutActivity that = this;

		setContentView(R.layout.activity_about);

		String buildStr;
		// The add-on level picks the image names, for example level 2 loads "AboutLogo2.png" and
		// "AboutEdition2.png". When no such drawable exists, the layout's default image stays in
		// place.
		int level = AddOnsManager.getLevel();
		TextView textView;
		ImageView logoView = (ImageView)findViewById(R.id.aboutLogoImageView);
		Drawable drawable =  DrawingUtils.getDrawableByName("AboutLogo" + level + ".png", that);
		Drawable editionDrawable = DrawingUtils.getDrawableByName("AboutEdition" + level + ".png", that);

		if (logoView != null && drawable != null) {
			logoView.setImageDrawable(drawable);
		}
		textView = (TextView)findViewById(R.id.productnameLabel);
		if (textView != null) {
			textView.setText(Defines.displayName);
		}

        ImageView alphaBetaView = that.findViewById(R.id.alphaBetaImageView);
        Drawable indicatorDrawable = DrawingUtils.getDrawableByName(Defines.DEBUG_INDICATOR_IMAGE(), that);
        // With no debug indicator image the view is removed from the layout (GONE) rather than
        // left as an empty gap.
        if (indicatorDrawable == null) {
            alphaBetaView.setVisibility(View.GONE);
        } else {
            alphaBetaView.setImageDrawable(indicatorDrawable);
            alphaBetaView.setVisibility(View.VISIBLE);
        }

        ImageView editionImageView = (ImageView)findViewById(R.id.aboutEditionImageView);
		if (editionDrawable != null && editionImageView != null) {
            editionImageView.setImageDrawable(editionDrawable);
        }

		TextView buildLabel = (TextView)findViewById(R.id.buildLabel);
		// Debug level 1 shows the short version number and every other level shows the full one.
		// In both cases the date is added only when the standard detail level is enabled.
		if (Defines.DEBUG_LEVEL() == 1) {
			if (ThemeHelper.isDetailLevelEnabled(ThemeHelper.detailLevelStandard)) {
				buildStr = GPSLibraryApp.versionNumberWithDate();
			} else {
				buildStr = GPSLibraryApp.versionNumber();
			}
		} else {
			if (ThemeHelper.isDetailLevelEnabled(ThemeHelper.detailLevelStandard)) {
				buildStr = GPSLibraryApp.versionNumberFullWithDate();
			} else {
				buildStr = GPSLibraryApp.versionNumberFull();
			}
		}
		buildLabel.setText(buildStr);

		TextView expirationLabel = (TextView)findViewById(R.id.expirationLabel);
		String expirationString = GPSLibraryApp.expirationString();
		if (expirationString != null) {
			expirationLabel.setText(expirationString);
			expirationLabel.setVisibility(View.VISIBLE);
		} else {
			expirationLabel.setVisibility(View.GONE);
		}
		// The expiration dialog is posted 500 ms later rather than shown straight away. Whatever
		// button the user picks, the same notification is posted.
		if (GPSLibraryApp.hasExpired()) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Dialog.show(5400, Defines.appName, 	new Dialog.DialogResultListener() {
						@Override
						public void onSelection(int index) {
							GPSNotificationCenter.sharedNotificationCenter().postNotifications(67108864L);
						}
					});
				}
			}, 500);
		}

		// Rewrites the challenge name in both edition labels by plain text replacement, so it only
		// works if the layout text contains the exact phrase.
		if (Defines.isProductEighteen) {
			// rename the challenge in the edition texts
			int idList[] = new int[] { R.id.aboutEditionLabel, R.id.additionalLabel };
			for (int id : idList) {
				TextView control = (TextView) that.findViewById(id);
				String text = control.getText().toString();
				text = text.replace("MICHELIN Pilot Sport Challenge", "MICHELIN Moto Challenge");
				control.setText(text);
			}
		}

		TextView copyrightLabel = (TextView)findViewById(R.id.copyrightLabel);
		if (copyrightLabel != null) {
			// copyright year taken from the build time
			String year = new SimpleDateFormat("yyyy", Locale.getDefault()).format(1647593507728L);
			String copyright = copyrightLabel.getText().toString().replace("YEAR", year);
			copyrightLabel.setText(copyright);
		}
	}

}
