/*
 * Shows a certification checklist for one track's points of interest and lets the user either go
 * back to editing or send the set through ExportMailer. onCreate reads the track index from the
 * launching intent and wires the two buttons. onStart runs after onCreate and again each time the
 * activity comes back into view; it fills the name label and sets six status images from bit
 * groups of the track's validation value. setStatusIcon puts a drawable on a view as its
 * background and starts it when it is an animation.
 */
package com.obrivik.laptimer.activities;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.activities.PermissionRequestingActivity;
import com.obrivik.tripmaster.R;

import java.util.Locale;

import unnamed.ExportMailer;

public class CertificationActivity extends PermissionRequestingActivity {

    /**
     * Track whose POIs are shown and sent; it stays 0xffff when the intent carries no extras or no
     * value for the key.
     */
    private int     trackIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle      extras = this.getIntent().getExtras();

        trackIndex = 0xffff;
        if (extras != null) {
            trackIndex = extras.getInt("poiSetAndTrack", 0xffff);
        }

        this.setContentView(R.layout.activity_certification);
        this.findViewById(R.id.reworkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        this.findViewById(R.id.certifyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity passes itself as context and stays open when the callback reports
                // failure, so the user can try again.
                ExportMailer.sendPoiCertification(trackIndex, CertificationActivity.this, new ExportMailer.ResultCallback() {
                    @Override
                    public void onResult(final boolean success) {
                        // close activity if successful
                        if (success) {
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * An AnimationDrawable does not animate until start() is called, so the blinking drawable is
     * started after it is set; static drawables are left as they are.
     */
    private void setStatusIcon (final int resIcon, final int resImage) {
        final ImageView             imageView = (ImageView) this.findViewById(resIcon);
        imageView.setBackgroundResource(resImage);
        if (imageView.getBackground() instanceof AnimationDrawable) {
            ((AnimationDrawable) imageView.getBackground()).start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The label shows the name followed by the POI count in parentheses, e.g. a track with 12
        // POIs gives "Name (12)"; Locale.ENGLISH keeps the digits the same on every device.
        int trackNumPOIs =      Globals.getPOIs().getNumPOIsForTrack (trackIndex);
        String trackName =      Globals.getLaps().getTracknameFromTrack(trackIndex);


        ((TextView) CertificationActivity.this.findViewById(R.id.poiSetNameLabel)).setText(String.format(Locale.ENGLISH,"%s (%d)", trackName, trackNumPOIs));

        int     validation = Globals.getPOIs().validationForTrack (trackIndex);


        // set prepare certify view
        if ((validation & 7) != 0) {
            setStatusIcon(R.id.triggersExistImageView, R.drawable.starblinking);
        } else if ((validation & 8) != 0) {
            setStatusIcon(R.id.triggersExistImageView, R.drawable.starok);
        } else {
            setStatusIcon(R.id.triggersExistImageView, R.drawable.starnotok);
        }

        // In the next three rows the higher bit of each pair wins and shows ok, the lower bit
        // alone blinks, and neither bit shows not ok.
        if ((validation & 0x20) != 0) {
            setStatusIcon(R.id.triggersHaveDirectionImageView, R.drawable.starok);
        } else if ((validation & 0x10) != 0) {
            setStatusIcon(R.id.triggersHaveDirectionImageView, R.drawable.starblinking);
        } else {
            setStatusIcon(R.id.triggersHaveDirectionImageView, R.drawable.starnotok);
        }

        if ((validation & 0x80) != 0) {
            setStatusIcon(R.id.triggersAndPOIsPositionedImageView, R.drawable.starok);
        } else if ((validation & 0x40) != 0) {
            setStatusIcon(R.id.triggersAndPOIsPositionedImageView, R.drawable.starblinking);
        } else {
            setStatusIcon(R.id.triggersAndPOIsPositionedImageView, R.drawable.starnotok);
        }

        if ((validation & 0x200) != 0) {
            setStatusIcon(R.id.informationPOIsExistImageView, R.drawable.starok);
        } else if ((validation & 0x100) != 0) {
            setStatusIcon(R.id.informationPOIsExistImageView, R.drawable.starblinking);
        } else {
            setStatusIcon(R.id.informationPOIsExistImageView, R.drawable.starnotok);
        }

        // This row has only two states: bit 0x400 shows ok, and anything else shows not ok.
        if ((validation & 0x400) != 0) {
            setStatusIcon(R.id.poisHaveDescriptionImageView, R.drawable.starok);
        } else {
            setStatusIcon(R.id.poisHaveDescriptionImageView, R.drawable.starnotok);
        }

        // This row reverses the usual order: bit 0x800 gives ok, either 0x1000 or 0x2000 gives not
        // ok, and no bit at all blinks.
        if ((validation & 0x800) != 0) {
            setStatusIcon(R.id.intermediatesExistImageView, R.drawable.starok);

        } else if ((validation & 0x3000) != 0) {
            setStatusIcon(R.id.intermediatesExistImageView, R.drawable.starnotok);
        } else {
            setStatusIcon(R.id.intermediatesExistImageView, R.drawable.starblinking);
        }
    }


}
