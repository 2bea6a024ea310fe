/*
 * A title-less dialog that tracks its own visibility in shown and can hide itself after a timeout.
 * setShown is the one path that changes visibility. Showing first asks the HoverDismissListener to
 * refresh the content, then starts or restarts a CountdownTimer when timeoutMillis is positive.
 * Hiding cancels the timer. Cancel, toggle and close all go through setShown.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

public class HoverDialog extends Dialog implements DialogInterface.OnCancelListener {
    protected HoverDismissListener dismissListener;
    /**
     * A value of zero or less means no automatic hiding. Set it before showing, because setShown
     * reads it when deciding whether to start the timer.
     */
    protected long timeoutMillis;
    /**
     * Non-null only while a countdown is running; it is cleared when the countdown finishes and
     * when the dialog is hidden.
     */
    private CountdownTimer timer;
    public View contentView;
    /**
     * True between setShown(true) and setShown(false). hide keeps the window, so a hidden dialog
     * can be shown again.
     */
    public boolean shown;

    public interface HoverDismissListener {
        void onHoverRefresh(HoverDialog hoverDialog);
    }

    public void setDismissListener(HoverDismissListener hoverDismissListener) {
        this.dismissListener = hoverDismissListener;
    }

    public HoverDialog(Context context, int layoutId) {
        super(context);
        // The feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.contentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);
        setContentView(this.contentView);
        this.shown = false;
        setOnCancelListener(this);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        setShown(false);
    }

    public void setTimeout(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void close() {
        setShown(false);
        // setShown(false) first cancels the timer and clears shown, and then dismiss closes the
        // window.
        dismiss();
    }

    public void resetTimer() {
        // Only pushes back a countdown that is already running. It never starts one, so it does
        // nothing while the dialog is hidden.
        if (this.timeoutMillis > 0 && this.timer != null) {
            this.timer.restart(System.currentTimeMillis() + this.timeoutMillis);
        }
    }

    public void toggle() {
        setShown(!this.shown);
    }

    public void setShown(boolean shown) {
        // The listener is informed before the dialog becomes visible
        if (shown && this.dismissListener != null) {
            this.dismissListener.onHoverRefresh(this);
        }
        if (shown) {
            if (this.timeoutMillis > 0) {
                if (this.timer == null) {
                    this.timer = new CountdownTimer(this.timeoutMillis, null, false) {
                        @Override
                        protected void onFinish(Object obj) {
                            // The finished timer is dropped first, so the following
                            // setShown(false) does not try to cancel it.
                            HoverDialog.this.timer = null;
                            HoverDialog.this.setShown(false);
                        }
                    };
                } else {
                    this.timer.restart(System.currentTimeMillis() + this.timeoutMillis);
                }
            }
        } else if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        // setShown(true) on a dialog that is already shown refreshes the content and restarts the
        // timer but skips show. Likewise, setShown(false) on a hidden dialog only cancels the
        // timer.
        if (this.shown) {
            if (!shown) {
                this.shown = false;
                hide();
            }
        } else if (shown) {
            this.shown = true;
            show();
        }
    }

    public void startTimeout(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        // When the dialog is not showing, only the timeout is stored, and the next setShown(true)
        // uses it.
        if (isShowing()) {
            if (this.timer == null) {
                this.timer = new CountdownTimer(timeoutMillis, null, false) {
                    @Override
                    protected void onFinish(Object obj) {
                        HoverDialog.this.timer = null;
                        HoverDialog.this.setShown(false);
                    }
                };
            } else {
                this.timer.restart(System.currentTimeMillis() + this.timeoutMillis);
            }
        }
    }
}
