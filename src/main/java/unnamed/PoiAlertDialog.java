/*
 * A hover dialog that shows an alert with a description, an optional distance and an icon chosen
 * by alert type. Taps anywhere on the content and cancelling both reach the AlertClickListener. A
 * cancel passes a null view, so the listener can tell the two apart.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrivik.tripmaster.R;

public class PoiAlertDialog extends HoverDialog {
    private AlertClickListener clickListener;
    /**
     * Starts as null, so the first showAlert call always sets the icon.
     */
    private AlertHoverType alertType;

    public enum AlertHoverType {
        AlertHoverNone,
        AlertHoverSign,
        AlertHoverOnTrack,
        AlertHoverApproachingStandingStart,
        AlertHoverNearStandingStart,
        AlertHoverChargeStandingStart,
        AlertHoverStandingStart,
        AlertHoverShiftGear
    }

    public interface AlertClickListener {
        void onAlertClick(View view);
    }

    public PoiAlertDialog(Activity activity, AlertClickListener alertClickListener) {
        super(activity, R.layout.hover_poialert);
        setClickListener(alertClickListener);
    }

    public void setClickListener(AlertClickListener alertClickListener) {
        this.clickListener = alertClickListener;
        // The handler reads the field at click time, so a later setClickListener replaces the
        // target and a null listener turns taps into no-ops.
        this.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PoiAlertDialog.this.clickListener != null) {
                    PoiAlertDialog.this.clickListener.onAlertClick(view);
                }
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // super.onCancel hides the dialog and stops its timer before the listener is told.
        super.onCancel(dialogInterface);
        if (this.clickListener != null) {
            this.clickListener.onAlertClick(null);
        }
    }

    /**
     * A null distanceText makes the label INVISIBLE rather than GONE, so the layout
     * does not shift.
     */
    public void showAlert(String distanceText, String descriptionText, AlertHoverType alertHoverType) {
        ((TextView) this.contentView.findViewById(R.id.descriptionLabel)).setText(descriptionText);
        // The distance text is only set when it is non-null, so an invisible label keeps its old
        // text.
        TextView textView = (TextView) this.contentView.findViewById(R.id.distanceLabel);
        if (distanceText != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(distanceText);
        } else {
            textView.setVisibility(View.INVISIBLE);
        }
        // The icon is only replaced when the type changes, so repeated calls with the same type
        // leave a running animation alone instead of restarting it.
        if (alertHoverType != this.alertType) {
            if (this.alertType != alertHoverType) {
                this.contentView.invalidate();
            }
            this.alertType = alertHoverType;
            ImageView imageView = (ImageView) this.contentView.findViewById(R.id.alertImageView);
            // AlertHoverNone and AlertHoverSign have no case of their own; both get the
            // poialertsign icon through default.
            switch (alertHoverType) {
                case AlertHoverOnTrack:
                    imageView.setBackgroundResource(R.drawable.poialertflag);
                    break;
                case AlertHoverApproachingStandingStart:
                    imageView.setBackgroundResource(R.drawable.poialertapproachingstandinggo);
                    break;
                case AlertHoverChargeStandingStart:
                    imageView.setBackgroundResource(R.drawable.poialertchargestandinggo);
                    break;
                case AlertHoverShiftGear:
                    imageView.setBackgroundResource(R.drawable.alertshiftgear);
                    break;
                case AlertHoverStandingStart:
                    imageView.setBackgroundResource(R.drawable.poialertstandinggo);
                    break;
                case AlertHoverNearStandingStart:
                    imageView.setBackgroundResource(R.drawable.poialertnearstandinggo);
                    break;
                default:
                    imageView.setBackgroundResource(R.drawable.poialertsign);
                    break;
            }
            // An animated background is started once for each type change; a static image is left
            // as is.
            if (imageView.getBackground() instanceof AnimationDrawable) {
                ((AnimationDrawable) imageView.getBackground()).start();
            }
        }
    }
}
