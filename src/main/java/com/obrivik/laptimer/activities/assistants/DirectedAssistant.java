/*
 * Provides the compass step shared by assistants that need a driving direction, plus a helper that
 * names one of eight compass sectors. checkMagneticSupport saves the true-or-magnetic preference
 * and shows a lazily built compass view when the sensors support magnetic direction.
 * toggleDirectionUpdates then switches to magnetic readings and polls them on a timer, and
 * restores the preference once the view is hidden. The view's Set and None buttons hide the
 * compass and pass the last polled direction, or -32768, to onDirectionSet, which subclasses
 * override.
 */
package com.obrivik.laptimer.activities.assistants;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.laptimer.views.digitalgadgets.TrueOrMagneticGadget;
import com.obrivik.tripmaster.R;

import unnamed.CountdownTimer;
import unnamed.HoverDirectionAssistant;

/**
 * Base for assistants that let the user set a driving direction with the compass
 */
abstract public class DirectedAssistant extends Assistant {
    // -32768 marks no direction
    private int magneticDirection;

    /**
     * Preference saved by checkMagneticSupport and written back by toggleDirectionUpdates once the
     * compass is hidden.
     */
    private boolean trueDirection;
    /** Timer polling the magnetic direction (given to the compass view) while the compass is shown */
    private CountdownTimer sensorTimer;
    private HoverDirectionAssistant directionView;

    /** Generate the direction name, for example "NW" or "SE", to accompany a direction value. */
    public static String directionName(int aDirection) {
        // return the general area of what we're pointing
        aDirection = Units.normalizeAngle(aDirection);
        String directionLabel;

        // N covers the wrap-around band from 3375 through 225, and the other sectors follow in
        // 450-unit steps. For example, 450 falls in 225 to 675 and gives N plus E, while 1800
        // gives S. Diagonal names join two localized letters.
        if (aDirection >= 3375 || aDirection <= 225) {
            directionLabel = StringUtils.LOCSTR(R.string.ls_N);
        } else if (aDirection > 225 && aDirection < 675) {
            directionLabel = StringUtils.LOCSTR(R.string.ls_N) + StringUtils.LOCSTR(R.string.ls_E);
        } else if (aDirection >= 675 && aDirection <= 1125) {
            directionLabel = StringUtils.LOCSTR(R.string.ls_E);
        } else if (aDirection > 1125 && aDirection < 1575) {
            directionLabel = StringUtils.LOCSTR(R.string.ls_S) + StringUtils.LOCSTR(R.string.ls_E);
        } else if (aDirection >= 1575 && aDirection <= 2025) {
            directionLabel = StringUtils.LOCSTR(R.string.ls_S);
        } else if (aDirection > 2025 && aDirection < 2475) {
            directionLabel = StringUtils.LOCSTR(R.string.ls_S) + StringUtils.LOCSTR(R.string.ls_W);
        } else if (aDirection >= 2475 && aDirection <= 2925) {
            directionLabel = StringUtils.LOCSTR(R.string.ls_W);
        } else {
            directionLabel = StringUtils.LOCSTR(R.string.ls_N) + StringUtils.LOCSTR(R.string.ls_W);
        }

        return directionLabel;
    }

    public DirectedAssistant(Activity parent, OnFinishListener aFinishListener) {
        super(parent, aFinishListener);
        magneticDirection = -32768;
    }

    // Show or hide the compass view
    private void setCompassActive(boolean shouldBeActive) {
        HoverDirectionAssistant aSideView = getDirectionView();
        aSideView.setShown(shouldBeActive);
    }

    protected void onDirectionSet(int aCompassHeading) {
    }

    protected HoverDirectionAssistant getDirectionView() {
        // Builds the view once and reuses it until finish drops it. Both buttons hide the compass
        // before reporting, so it is already hidden when onDirectionSet runs.
        if (directionView == null) {
            directionView = new HoverDirectionAssistant(activity, this);
            directionView.setTimeout(10*60*1000);
            directionView.findViewById(R.id.noneButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setCompassActive(false);
                    onDirectionSet(-32768);
                }
            });
            directionView.findViewById(R.id.setButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setCompassActive(false);
                    // Passes whatever the timer read last; if no tick has run yet, this is still
                    // -32768.
                    onDirectionSet(magneticDirection);
                }
            });
            ((TextView)directionView.findViewById(R.id.helpLabel)).setText(StringUtils.styledString(StringUtils.LOCSTR(R.string.ls_Point_the_device_to_the_direction_you_will_pass_the_trigger_at__and_press__ui_Set__ui___Limiting_driving_directions_improves_reliablity_of_trigger_detection_), StringUtils.TextMetaStyle.TileHelpTextMetaStyle));
        }

        return directionView;
    }
    /** Set up to use a magnetic sensor. Returns false (without using the compass View), if magnetic sensor not available */
    protected boolean checkMagneticSupport() {
        // Saved before any switch to magnetic readings, so toggleDirectionUpdates can restore it
        // later.
        trueDirection = TrueOrMagneticGadget.isUseTrueDirection();

        if (Globals.getFixes().getSensors().sensorsSupportMagneticDirection()) {
            setCompassActive(true);

            return true;
        }

        return false;
    }

	/** Start or stop polling the magnetic direction, depending on whether the compass view is shown
	 *
	 */
	public void toggleDirectionUpdates() {
		// Visibility is read from the view, so this must run after the view is shown or hidden. A
		// timer that is already running is kept rather than duplicated.
		if (getDirectionView().shown) {
			TrueOrMagneticGadget.setUseTrueDirection(false);
			if (sensorTimer == null) {
				sensorTimer = new CountdownTimer(20, null, true) {
					@Override
					public void onTimer(Object anArg) {
						Sensors sensors = Globals.getFixes().getSensors();
						// The value is kept for the Set button and is pushed to the compass only
						// if the view still exists, which it may not after finish.
						magneticDirection = sensors.getMagneticDirection10();

						if (directionView != null) {
							directionView.updateCompass(magneticDirection);
						}
					}
				};
			}
		} else {
			if (sensorTimer != null) {
				sensorTimer.cancel();
				// Clearing the field lets the next toggle while shown create a fresh timer.
				sensorTimer = null;
			}
			TrueOrMagneticGadget.setUseTrueDirection(trueDirection);
		}
	}

    @Override
    public void finish() {
        if (directionView != null) {
            // Closing and dropping the view means a later getDirectionView builds a new one.
            directionView.close();
            directionView = null;
        }

        super.finish();
    }
}
