/*
 * Shows a lap track on a MapGadget and lets a long press toggle a configuration hover that edits
 * the gadget's display fields directly. On each resume the track for lapIndex is redrawn. In map
 * mode (mode 1) text annotations are left off and the view is made compact with fixes hidden.
 * getOverlay builds the hover once and wires one click listener and one seek listener to all its
 * controls. Each change writes a field on mapGadget, invalidates it and usually restarts the hover
 * timer. At the end of a zoom, points of interest are drawn only for the area on screen.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.ImportExport;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.ExportActivity;
import com.obrivik.laptimer.views.MapGadget;
import com.obrivik.laptimer.views.TouchZoomView;
import com.obrivik.tripmaster.R;

public class GpsMapFragment extends BaseMapFragment {
    /**
     * Set in onCreateView; every later method uses it without a null check.
     */
    private MapGadget mapGadget;
    /**
     * Created lazily by getOverlay, then kept and reused; onPause hides it.
     */
    private MapConfigurationHoverView overlay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gpsmap, container, false);
        mapGadget = (MapGadget) view.findViewById(R.id.mapGadget);
        // Routes the gadget's touch callbacks (canFling, shouldDragAt, onZoomEnd, onLongPress2)
        // back to this fragment.
        mapGadget.listener = this;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawn on every resume, so changes to lapIndex or track since the last draw show up.
        updateMap();
    }

    private boolean isMapMode() {
        // Only mode 1 counts as map mode; any other value draws text annotations.
        return mode == 1;
    }

    private void updateMap() {
        LapTrackRenderer renderer = new LapTrackRenderer(lapIndex, track);
        boolean shouldDrawTextAnnotations = !isMapMode();
        // The four annotation flags share one value; the last two arguments are always true.
        renderer.drawLapTrack(mapGadget, shouldDrawTextAnnotations, shouldDrawTextAnnotations, shouldDrawTextAnnotations, shouldDrawTextAnnotations, true, true);
        mapGadget.compactView = !shouldDrawTextAnnotations;
        // fixesHidden is forced only in map mode; otherwise it keeps whatever value it had, while
        // compactView is set either way.
        if (!shouldDrawTextAnnotations)
            mapGadget.fixesHidden = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (overlay != null) overlay.setShown(false);
    }

    private MapConfigurationHoverView getOverlay() {
        if (overlay == null) {
            // Both branches build the same view type with the same argument.
            if (isMapMode()) {
                overlay = new MapConfigurationHoverView(getActivity());
            } else {
                overlay = new MapConfigurationHoverView(getActivity());
            }
            // The hover closes by itself after 30000 ms unless resetTimer restarts the countdown.
            overlay.setTimeout(30000);
            overlay.setDismissListener(new HoverDialog.HoverDismissListener() {
                @Override
                public void onHoverRefresh(HoverDialog hover) {
                    // On each refresh the overlay receives the gadget's current settings plus two
                    // preference values divided by 100; for example, 75 gives 0.75.
                    if (hover == overlay)
                        overlay.setMapConfiguration(mapGadget.compactView, mapGadget.fixesHidden, mapGadget.accuracyMode, mapGadget.annotationScaleLimit, mapGadget.minAnnotationScale, Globals.getPrefs().CONSTVALUE(12) / 100.0f, Globals.getPrefs().CONSTVALUE(13) / 100.0f);
                }
            });
            // One listener serves all eight buttons and tells them apart by comparing v with the
            // overlay's views. Every branch that changes a display setting calls resetTimer, so
            // the hover stays open while the user keeps adjusting.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Centering resets the zoom and closes the hover.
                    if (v == overlay.findViewById(R.id.centerButton)) {
                        mapGadget.resetZoom();
                        mapGadget.invalidate();
                        overlay.setShown(false);
                    } else if (v == overlay.findViewById(R.id.exportButton)) {
                        // The hover is closed before the export screen opens; the screen gets
                        // lapIndex and all import/export format flags.
                        overlay.setShown(false);
                        Intent intent = new Intent(getActivity(), ExportActivity.class);
                        intent.putExtra("lapIndex", lapIndex);
                        intent.putExtra("formatsAllowed", ImportExport.allFlags);
                        GpsMapFragment.this.startActivity(intent);
                    } else if (v == overlay.findViewById(R.id.gridAndMeterSwitch)) {
                        // Toggle grid and meter display
                        boolean gridOn = ((ToggleButton) v).isChecked();
                        // Grid on means not compact, so checking the switch sets compactView to
                        // false.
                        mapGadget.compactView = !gridOn;
                        mapGadget.invalidate();
                        overlay.resetTimer();
                    } else if (v == overlay.findViewById(R.id.fixesSwitch)) {
                        // Toggle fix display
                        boolean fixesOn = ((ToggleButton) v).isChecked();
                        // Fixes on means not hidden, so checking the switch sets fixesHidden to
                        // false.
                        mapGadget.fixesHidden = !fixesOn;
                        mapGadget.invalidate();
                        overlay.resetTimer();
                    } else if (v == overlay.findViewById(R.id.aoalinealButton)) {
                        // Change to Linear acceleration
                        mapGadget.accuracyMode = MapConfigurationHoverView.AccuracyOrAcceleration.AccuracyOrAccelerationLineal;
                        overlay.setAoaSelection(mapGadget.accuracyMode);
                        mapGadget.invalidate();
                        overlay.resetTimer();
                    } else if (v == overlay.findViewById(R.id.aoalateralButton)) {
                        // Change to lateral acceleration
                        mapGadget.accuracyMode = MapConfigurationHoverView.AccuracyOrAcceleration.AccuracyOrAccelerationLateral;
                        overlay.setAoaSelection(mapGadget.accuracyMode);
                        mapGadget.invalidate();
                        overlay.resetTimer();
                    } else if (v == overlay.findViewById(R.id.aoaaccuracyButton)) {
                        // Change to accuracy
                        mapGadget.accuracyMode = MapConfigurationHoverView.AccuracyOrAcceleration.AccuracyOrAccelerationAccuracy;
                        overlay.setAoaSelection(mapGadget.accuracyMode);
                        mapGadget.invalidate();
                        overlay.resetTimer();
                    } else if (v == overlay.findViewById(R.id.aoareferenceButton)) {
                        // Change to reference lap
                        boolean isPaid = AddOnsManager.isProductAvailable(Defines.rpmAlertThreshold);
                        // Reference mode is applied only when AddOnsManager reports the product
                        // available; otherwise a dialog is shown and accuracyMode keeps its old
                        // value.
                        if (isPaid) {
                            mapGadget.accuracyMode = MapConfigurationHoverView.AccuracyOrAcceleration.AccuracyOrAccelerationReference;
                            overlay.setAoaSelection(mapGadget.accuracyMode);
                            mapGadget.invalidate();
                            overlay.resetTimer();
                        } else {
                            Dialog.show(9650);
                        }
                    }
                }
            };
            // Shared by both sliders; the progress field is written during dragging but re-read
            // from the bar on release.
            SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
                int progress = 0;
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    this.progress = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Values are applied only when the finger is lifted, never during the drag;
                    // progress is divided by 100, so 75 gives 0.75.
                    progress = seekBar.getProgress();
                    if (seekBar == overlay.findViewById(R.id.legendSlider)) {
                        mapGadget.annotationScaleLimit = progress / 100.0f;
                        mapGadget.invalidate();
                        overlay.resetTimer();
                    } else if (seekBar == overlay.findViewById(R.id.speedLegendSlider)) {
                        mapGadget.minAnnotationScale = progress / 100.0f;
                        mapGadget.invalidate();
                        overlay.resetTimer();
                    }
                }
            };
            // All eight buttons go to the same listener, which tells them apart by view identity.
            overlay.findViewById(R.id.centerButton).setOnClickListener(clickListener);
            overlay.findViewById(R.id.exportButton).setOnClickListener(clickListener);
            overlay.findViewById(R.id.gridAndMeterSwitch).setOnClickListener(clickListener);
            overlay.findViewById(R.id.fixesSwitch).setOnClickListener(clickListener);
            overlay.findViewById(R.id.aoalateralButton).setOnClickListener(clickListener);
            overlay.findViewById(R.id.aoalinealButton).setOnClickListener(clickListener);
            overlay.findViewById(R.id.aoaaccuracyButton).setOnClickListener(clickListener);
            overlay.findViewById(R.id.aoareferenceButton).setOnClickListener(clickListener);
            ((SeekBar) overlay.findViewById(R.id.legendSlider)).setOnSeekBarChangeListener(seekListener);
            ((SeekBar) overlay.findViewById(R.id.speedLegendSlider)).setOnSeekBarChangeListener(seekListener);
        }
        return overlay;
    }

    @Override
    public void bindView(View v) {
        // The first call creates and wires the hover; later calls show or hide it.
        getOverlay().toggle();
    }

    @Override
    public boolean canFling(TouchZoomView view) {
        // Flinging and dragging are both refused for this map.
        return false;
    }

    @Override
    public boolean shouldDragAt(TouchZoomView view, float[] point) {
        return false;
    }

    @Override
    public void onZoomEnd(TouchZoomView view) {
        // The inverted matrix maps screen coordinates back to map coordinates. If the matrix
        // cannot be inverted, invert returns false and inverse stays the identity, so the screen
        // rectangle is used as it is.
        Matrix inverse = new Matrix();
        mapGadget.matrix.invert(inverse);

        RectF screenRect = new RectF(0, 0, mapGadget.getWidth(), mapGadget.getHeight());
        // mapRect replaces the rectangle with the bounding box of its mapped corners, the map area
        // now visible.
        inverse.mapRect(screenRect);

        LapTrackRenderer renderer_ = new LapTrackRenderer(lapIndex, track);
        renderer_.drawPoisInArea(mapGadget, screenRect);
    }

    @Override
    public void onLongPress2(TouchZoomView v, float[] point) {
        // A long press toggles the configuration hover just as bindView does.
        bindView(v);
    }
}
