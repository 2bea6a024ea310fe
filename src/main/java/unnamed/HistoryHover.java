package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.obrivik.tripmaster.R;

public class HistoryHover extends HoverDialog {
    private CountdownTimer refreshTimer;
    
    public HistoryHover(Activity activity) {
        super(activity, R.layout.hover_history);
    }

    private void onRefreshTick() {
        if (this.dismissListener != null) {
            dismissListener.onHoverRefresh(this);
        }
    }
    
    @Override
    public void setShown(boolean shown) {
        super.setShown(shown);
        
        // The timer is built only if none is running, so repeated setShown(true) calls keep a
        // single timer.
        if (shown && refreshTimer == null) {
            refreshTimer = new CountdownTimer(1000, null, true) {

                @Override
                public void onTick(Object opaqueData) {
                    onRefreshTick();
                }
                
            };
        } 
        // On hide the timer is cancelled and dropped, and the next show builds a fresh one.
        if ( !shown && refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    public void setCopyright(String copyright) {
        TextView copyrightLabel = (TextView) findViewById(R.id.copyrightLabel);
        if (copyright != null) {
            copyrightLabel.setText(copyright);
            copyrightLabel.setVisibility(View.VISIBLE);
        } else copyrightLabel.setVisibility(View.GONE);
    }
}
