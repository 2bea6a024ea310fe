/*
 * Lets the user choose a filter strength for one lap with a slider, previews the result on a map
 * and then commits it. The filter kind comes from the intent. GPS smoothing previews a computed
 * coordinate path as a map overlay and commits through applyKalmanForLap after a confirmation
 * dialog. The lateral acceleration and lean angle kinds recalculate the lap on each preview and,
 * on apply, recalculate either that lap or its whole session. onStart resets the slider to 10 and
 * runs a first preview; after that, previews run only when the user releases the slider.
 */
package com.obrivik.laptimer.activities;

import android.graphics.Path;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.views.MapGadget;
import com.obrivik.tripmaster.R;

import unnamed.LapTrackRenderer;
import unnamed.MapConfigurationHoverView;

/******************************************************************************************************
 DataFilter activity class definition
 *****************************************************************************************************/

public class DataFilterActivity extends AppCompatActivity  {

    /**
     * Selects which preview and apply path the activity takes; lateral acceleration and lean angle
     * share one path and differ only in the title text.
     */
    public enum FilterType {
        DataFilterGPSPositions,
        DataFilterLateralAcceleration,
        DataFilterLeanAngle
    }
    /**
     * Lap being filtered; it stays 0xffff when the intent has no extras or no value for the key.
     */
    private int     lapIndex;
    /**
     * When true, a session with more than one lap is filtered as a whole without asking.
     */
    private boolean forceFullSession;
    private FilterType  filterType;


    public DataFilterActivity () {
        Log.d ("ACTIVITYCREATE", "created " + this.getClass().getSimpleName());

    }

    private void refreshMap () {
        // Each call redraws the lap with a new renderer. The first drawLapTrack flag is set for
        // GPS positions and the second for the acceleration kinds, and each is paired with a
        // matching accuracyMode on the gadget.
        LapTrackRenderer        trackRenderer = new LapTrackRenderer(lapIndex, Globals.getLaps().getTrackLapTime(lapIndex));
        MapGadget               mapGadget =     (MapGadget) this.findViewById ( R.id.mapGadget);

        switch (filterType) {
            case DataFilterGPSPositions:
                trackRenderer.drawLapTrack(mapGadget,true, false,false,false,false, false);
                mapGadget.accuracyMode = MapConfigurationHoverView.AccuracyOrAcceleration.AccuracyOrAccelerationAccuracy;
                break;
            case DataFilterLateralAcceleration:
            case DataFilterLeanAngle:
                trackRenderer.drawLapTrack(mapGadget,false, true,false,false,false, false);
                mapGadget.accuracyMode = MapConfigurationHoverView.AccuracyOrAcceleration.AccuracyOrAccelerationLateral;
                break;
        }
        mapGadget.compactView = true;
        // invalidate makes the gadget redraw with the new track, mode and compact setting.
        mapGadget.invalidate();
    }

    private void applyPreview () {
        SeekBar         seekBar = (SeekBar) findViewById(R.id.filterStrengthSlider);

        switch (filterType) {
            case DataFilterGPSPositions : {
                // calculate lat/long path and pass path in overlayPathKeepTint of the map gadget
                GPSCoordinateType[] coords = Globals.getFixes().allocKalmanForLap(lapIndex, seekBar.getProgress());

                MapGadget mapGadget = (MapGadget) findViewById(R.id.mapGadget);
                // When allocKalmanForLap returns null, any previous overlay is cleared. Otherwise
                // the path starts at the first coordinate and joins each later one in order, with
                // longitude as x and latitude as y.
                if (coords != null) {
                    Path path = new Path();
                    path.moveTo((float) coords[0].longitude, (float) coords[0].latitude);
                    for (int idx = 1; idx < coords.length; idx++) {
                        path.lineTo((float) coords[idx].longitude, (float) coords[idx].latitude);
                    }
                    mapGadget.setOverlayPathKeepTint(path);
                } else {
                    mapGadget.setOverlayPathKeepTint((Path) null);
                }
                mapGadget.invalidate();
                break;
            }

            case DataFilterLateralAcceleration:
            case DataFilterLeanAngle: {
                // Unlike the GPS case, no overlay is built here; the fix store is recalculated at
                // the slider strength, and refreshMap then redraws the whole lap from it.
                Globals.getFixes().recalculateLateralAcceleration (lapIndex, seekBar.getProgress());
                refreshMap();
                break;
            }
        }
    }

    /**
     * Both bounds are inclusive, so equal bounds filter a single lap, and session laps 4..6 give
     * three recalculations; the activity closes afterwards.
     */
    private void filterLapRange (final int beginSession, final int endSession) {
        SeekBar         seekBar = (SeekBar) findViewById(R.id.filterStrengthSlider);

        for (int lapIdx = beginSession; lapIdx <= endSession; lapIdx++) {
            Globals.getFixes().recalculateLateralAcceleration(lapIdx, seekBar.getProgress());
        }
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracing.TRACE(33, 4, "DataFilterActivity::onCreate ()");

        Bundle      extras = this.getIntent().getExtras();

        // These defaults are used when the intent has no extras. filterType is read as a
        // serializable extra and falls back to GPS positions when it is missing.
        lapIndex = 0xffff;
        forceFullSession = false;
        if (extras != null) {
            lapIndex = extras.getInt("lapIndex", 0xffff);
            filterType = (FilterType) extras.get("filterType");
            forceFullSession = extras.getBoolean ("forceFullSessionChange", false);
        }

        if (filterType == null) {
            filterType = FilterType.DataFilterGPSPositions;
        }

        setContentView(R.layout.activity_datafilter);

        this.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(); /* this will close the activity */
            }
        });

        this.findViewById(R.id.applyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (filterType) {
                    case DataFilterGPSPositions : {
                        // The dialog answers asynchronously. Only choice 1 commits the smoothing
                        // at the slider's current strength, shows a follow-up dialog and closes
                        // the activity; any other choice leaves it open.
                        Dialog.show(9033, new Dialog.DialogResultListener() {
                            @Override
                            public void onSelection(int selectedAction) {
                                if (selectedAction == 1) {
                                    SeekBar seekBar = (SeekBar) findViewById(R.id.filterStrengthSlider);
                                    Globals.getFixes().applyKalmanForLap(lapIndex, seekBar.getProgress());
                                    Dialog.show(9034);

                                    finish();
                                }
                            }
                        });
                        break;
                    }
                    case DataFilterLateralAcceleration :
                    case DataFilterLeanAngle : {
                        final out_int   beginSession = new out_int();
                        final out_int   endSession = new out_int();


                        // sessionIndexes fills in the session's first and last lap indexes, and a
                        // result above 1 takes the session path. The dialog receives the lap
                        // count, e.g. laps 3..7 give "5". Choice 1 filters all of those laps; any
                        // other choice filters only this lap.
                        if (Globals.getLaps().sessionIndexes(lapIndex, beginSession, endSession) > 1) {
                            if (!forceFullSession) {
                                Dialog.show(9672, String.valueOf(endSession.value - beginSession.value + 1),
                                        new Dialog.DialogResultListener() {
                                            @Override
                                            public void onSelection(int selectedAction) {
                                                if (selectedAction == 1) {
                                                    filterLapRange(beginSession.value, endSession.value);
                                                } else {
                                                    filterLapRange(lapIndex, lapIndex);
                                                }
                                            }
                                        });
                            } else {
                                filterLapRange(beginSession.value, endSession.value);
                            }
                        } else {
                            filterLapRange(lapIndex, lapIndex);
                        }
                        break;
                    }
                }
            }
        });

        SeekBar     seekBar = (SeekBar) this.findViewById(R.id.filterStrengthSlider);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // do nothing here

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                // do nothing here
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The preview runs only when the slider is released, not on each progress step, so
                // dragging does not start a recalculation at every position.
                applyPreview();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        SeekBar     seekBar = (SeekBar) this.findViewById(R.id.filterStrengthSlider);
        // The reset runs on every start, so any strength chosen before the activity left view is
        // replaced by 10.
        seekBar.setProgress(10);  // set progress to standard strength
        refreshMap();

        switch (filterType) {
            case DataFilterGPSPositions :
                ((TextView) this.findViewById(R.id.titleLabel)).setText(StringUtils.LOCSTR(R.string.ls_Smooth_Data));
                break;
            case DataFilterLateralAcceleration:
            case DataFilterLeanAngle: { /** no cancel button here, so the text is Done */
                if (filterType == FilterType.DataFilterLeanAngle) {
                    ((TextView) findViewById(R.id.titleLabel)).setText(StringUtils.LOCSTR(R.string.ls_Adjust_Lean_Angle));
                } else {
                    ((TextView) findViewById(R.id.titleLabel)).setText(StringUtils.LOCSTR(R.string.ls_Adjust_Acceleration));
                }

                ((Button) findViewById(R.id.applyButton)).setText (R.string.ls_Done);
                // With cancel and its separator hidden, setting the weight sum to 1 lets the apply
                // button fill the row alone.
                findViewById(R.id.cancelButton).setVisibility(View.GONE);
                findViewById(R.id.applyButtonSep).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.buttonRow)).setWeightSum(1.0f);
                break;
            }
        }

        // This first preview uses the reset strength, so the map shows filtered data before the
        // user touches the slider.
        applyPreview();
    }
}
