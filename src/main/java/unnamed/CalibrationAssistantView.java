/*
 * Drives a hover panel that walks through device calibration stage by stage. showStep turns a step
 * number into the visible spinners and checkmarks for the four stages (mount, pitch, straight,
 * acceleration), a help picture, a help text and the calibrate button label, then rearms the
 * dialog timeout. Steps 0 and 3 share the pitch display, 1 and 2 share the mount display with a
 * right- or left-facing picture, 4 is straight driving, 5 is acceleration, and 6 and 7 are the
 * finished state. While the panel is shown, a timer calls the dismiss listener's onHoverRefresh
 * with this dialog.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

public class CalibrationAssistantView extends HoverDialog {
    public CalibrationAssistantView(Activity activity) {
        super(activity, R.layout.assistant_calibration);
    }

    /**
     * Every case sets all eight indicator views explicitly, so the result never depends on the
     * step shown before. A step outside 0 to 7 matches no case: visibilities stay as they were and
     * both resource ids stay 0.
     */
    public void showStep(int step) {
        // Default button label; only steps 6 and 7 replace it.
        String calibrateButtonLabel = StringUtils.LOCSTR(R.string.ls_Force_Calibration);
        ProgressBar mountActivityIndicator = (ProgressBar) findViewById(R.id.mountActivityIndicator);
        ImageView mountCheckmarkImage = (ImageView) findViewById(R.id.mountCheckmarkImage);
        ProgressBar pitchActivityIndicator = (ProgressBar) findViewById(R.id.pitchActivityIndicator);
        ImageView pitchCheckmarkImage = (ImageView) findViewById(R.id.pitchCheckmarkImage);
        ProgressBar straightActivityIndicator = (ProgressBar) findViewById(R.id.straightActivityIndicator);
        ImageView straightCheckmarkImage = (ImageView) findViewById(R.id.straightCheckmarkImage);
        ProgressBar accelerationActivityIndicator = (ProgressBar) findViewById(R.id.accelerationActivityIndicator);
        ImageView accelerationCheckmarkImage = (ImageView) findViewById(R.id.accelerationCheckmarkImage);
        int helpImageId = 0;
        int helpLabelId = 0;
        // A finished stage shows its checkmark, and the current and later stages show spinners;
        // for example, step 4 checks mount and pitch and spins straight and acceleration.
        switch (step) {
            case 0:
            case 3:
                // Show pitch STEP
                mountActivityIndicator.setVisibility(View.GONE);
                pitchActivityIndicator.setVisibility(View.VISIBLE);
                straightActivityIndicator.setVisibility(View.VISIBLE);
                accelerationActivityIndicator.setVisibility(View.VISIBLE);
                mountCheckmarkImage.setVisibility(View.VISIBLE);
                pitchCheckmarkImage.setVisibility(View.GONE);
                straightCheckmarkImage.setVisibility(View.GONE);
                accelerationCheckmarkImage.setVisibility(View.GONE);
                helpImageId = R.drawable.calibrationpitchhelp;
                helpLabelId = R.string.ls_Stand_still_on_even_surface_for__ui_Pitch_Calibration__ui__using_gravity_;
                break;
            case 1:
            case 2:
                // Show mount STEP
                mountActivityIndicator.setVisibility(View.VISIBLE);
                pitchActivityIndicator.setVisibility(View.VISIBLE);
                straightActivityIndicator.setVisibility(View.VISIBLE);
                accelerationActivityIndicator.setVisibility(View.VISIBLE);
                mountCheckmarkImage.setVisibility(View.GONE);
                pitchCheckmarkImage.setVisibility(View.GONE);
                straightCheckmarkImage.setVisibility(View.GONE);
                accelerationCheckmarkImage.setVisibility(View.GONE);
                // Step 1 gets the mount-to-right picture, step 2 the mount-to-left picture; both
                // share one help text.
                helpImageId = (step == 1) ? R.drawable.calibrationmounttorighthelp : R.drawable.calibrationmounttolefthelp;
                helpLabelId = R.string.ls_Mount_your_device_in_portrait_orientation__both_pitching__and_gearing_is_allowed_;
                break;
            case 4:
                // Show straight STEP
                mountActivityIndicator.setVisibility(View.GONE);
                pitchActivityIndicator.setVisibility(View.GONE);
                straightActivityIndicator.setVisibility(View.VISIBLE);
                accelerationActivityIndicator.setVisibility(View.VISIBLE);
                mountCheckmarkImage.setVisibility(View.VISIBLE);
                pitchCheckmarkImage.setVisibility(View.VISIBLE);
                straightCheckmarkImage.setVisibility(View.GONE);
                accelerationCheckmarkImage.setVisibility(View.GONE);
                helpImageId = R.drawable.calibrationstraighthelp;
                helpLabelId = R.string.ls_Drive_a_straight_line_with_moderate_speed__do_not_turn_left_or_right_;
                break;
            case 5:
                // Show acceleration STEP
                mountActivityIndicator.setVisibility(View.GONE);
                pitchActivityIndicator.setVisibility(View.GONE);
                straightActivityIndicator.setVisibility(View.GONE);
                accelerationActivityIndicator.setVisibility(View.VISIBLE);
                mountCheckmarkImage.setVisibility(View.VISIBLE);
                pitchCheckmarkImage.setVisibility(View.VISIBLE);
                straightCheckmarkImage.setVisibility(View.VISIBLE);
                accelerationCheckmarkImage.setVisibility(View.GONE);
                helpImageId = R.drawable.calibrationgearhelp;
                helpLabelId = R.string.ls_Brake_or_accelerate_in_a_straight_line_for__ui_Gear_Calibration__ui___This_is_on_your_own_risk_;
                break;
            case 6:
            case 7:
                // Show success STEP
                calibrateButtonLabel = (step == 6) ? StringUtils.LOCSTR(R.string.ls_Lock_Calibration) : StringUtils.LOCSTR(R.string.ls_Unlock_Calibration);
                mountActivityIndicator.setVisibility(View.GONE);
                pitchActivityIndicator.setVisibility(View.GONE);
                straightActivityIndicator.setVisibility(View.GONE);
                accelerationActivityIndicator.setVisibility(View.GONE);
                mountCheckmarkImage.setVisibility(View.VISIBLE);
                pitchCheckmarkImage.setVisibility(View.VISIBLE);
                straightCheckmarkImage.setVisibility(View.VISIBLE);
                accelerationCheckmarkImage.setVisibility(View.VISIBLE);
                helpImageId = R.drawable.calibrationdonehelp;
                helpLabelId = R.string.ls_Device_calibrated_successfully__Please_reset_calibration_when_changing_the_mount_;
                break;
        }
        // Apply data
        ImageView helpImage = (ImageView) findViewById(R.id.helpImage);
        helpImage.setImageResource(helpImageId);
        TextView label = (TextView) findViewById(R.id.helpLabel);
        label.setText(StringUtils.styledString(StringUtils.LOCSTR(helpLabelId), StringUtils.TextMetaStyle.TileHelpTextMetaStyle));
        LinearLayout calibrateButton = (LinearLayout) findViewById(R.id.calibrateButton);
        TextView calibrateButtonText = (TextView) calibrateButton.findViewById(R.id.buttonText);
        // LOCSTR is applied to the label text itself, which for steps 6 and 7 is already a
        // looked-up string.
        calibrateButtonText.setText(StringUtils.LOCSTR(calibrateButtonLabel));
        // Step 6 gets 3000 ms and every other step 600000 ms (ten minutes). The timeout restarts
        // only when the value differs from timeoutMillis, so calling showStep(4) twice keeps the
        // countdown already running instead of starting it over.
        long newTimeout = (step == 6) ? 3000 : 600000;
        if (newTimeout != timeoutMillis)
            startTimeout(newTimeout);
    }

    /**
     * The timer is created only when showing with none present, and cancelled and nulled when
     * hiding, so repeated shows never stack timers. dismissListener must be set before the first
     * fire, since each fire calls it without a null check.
     */
    @Override
    public void setShown(boolean shown) {
        super.setShown(shown);
        if (shown && timer == null) timer = new CountdownTimer(100, null, true) {
            @Override
            protected void onTimerFired(Object object) {
                dismissListener.onHoverRefresh(CalibrationAssistantView.this);
            }
        };
        if (!shown && timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Non-null from the first show until the next hide; setShown is the only place that writes it.
     */
    private CountdownTimer timer;
}
