/*
 * Writes the track name, localised vehicle, period choice and two toggle states into the laps
 * configuration hover. The views are used without null checks, so the layout must contain every
 * one of them.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

public class LapsConfigHover extends HoverDialog {
    
    public LapsConfigHover(Activity activity) {
        super(activity, R.layout.hover_lapsconfiguration);
    }

    // Convenience function to change the state of the laps configuration buttons
    public void setPeriodSelection(int periodSelection) {
        Button allButton = (Button) findViewById(R.id.allButton);
        Button seasonButton = (Button)findViewById(R.id.seasonButton);
        Button daysButton =  (Button) findViewById(R.id.daysButton);
        Button dayButton = (Button) findViewById(R.id.dayButton);

        // Values 0 to 3 select exactly one of the all, season, days and day buttons; any other
        // value leaves all four deselected.
        allButton.setSelected(periodSelection==0);
        seasonButton.setSelected(periodSelection==1);
        daysButton.setSelected(periodSelection==2);
        dayButton.setSelected(periodSelection==3);
    }

    // Changes the buttons visible in the hover to reflect the current configurations of the laps hover. 
    public void updateLapsConfig(String vehicle, String trackname, int periodSelection, boolean highlightSectors, boolean timeDeltaFocus) {
        // Trackname
        ((TextView) ((LinearLayout) findViewById(R.id.trackButton)).findViewById(R.id.buttonText)).setText(trackname);

        // Vehicle
        vehicle = StringUtils.LOCSTR(vehicle);
        ((TextView) ((LinearLayout) findViewById(R.id.vehicleButton)).findViewById(R.id.buttonText)).setText(vehicle);
        
        // Period
        setPeriodSelection(periodSelection);
        
        ToggleButton highlightSectorsSwitch = (ToggleButton) findViewById(R.id.highlightSectorsSwitch);
        // With time-delta focus the sector switch is unchecked and enabled, then disabled by a
        // runnable posted 100 ms later on a Handler bound to the calling thread's looper. Without
        // focus it mirrors highlightSectors and stays enabled.
        if (timeDeltaFocus) {
            highlightSectorsSwitch.setChecked(false);
            highlightSectorsSwitch.setEnabled(true);
            Handler timerHandler = new Handler();
            timerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    highlightSectorsSwitch.setEnabled(false);
                }
            }, 100);
        } else {
            highlightSectorsSwitch.setChecked(highlightSectors);
            highlightSectorsSwitch.setEnabled(true);
        }
        
        ((ToggleButton) findViewById(R.id.focusTimeDeltaSwitch)).setChecked(timeDeltaFocus);
    }
}
