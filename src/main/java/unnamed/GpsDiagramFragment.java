/*
 * Shows one recorded lap as a pager of diagram pages, one page per channel offered for that lap,
 * with a small track map laid over the current diagram. getAvailableChannels decides both the page
 * count and which channel each pager position shows, and the adapter builds DiagramPage objects
 * lazily into the pages cache. Touch callbacks move diagram cursors, drag the map or switch pages,
 * and updateCursorReadout turns the cursor position into a looked-up GPS record, readout text, a
 * map cursor and a video thumbnail. The gap menu toggles overlay flags and the reference-lap
 * preference, then redraws the current page. shouldDragAt must run before onDrag, because it sets
 * dragRange, which tells onDrag whether to move a cursor or the map.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewpager.widget.PagerAdapter;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSRecordType;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.laptimer.activities.gpsrecording.DiagramPage;
import com.obrivik.laptimer.views.DiagramGadget;
import com.obrivik.laptimer.views.MapGadget;
import com.obrivik.laptimer.views.TouchZoomView;
import com.obrivik.laptimer.views.ViewPager;
import com.obrivik.tripmaster.R;

import java.util.Vector;

/**
 * The root view and its pager are built once and reused, so the cached pages, listeners and gap
 * menu outlive later onCreateView calls.
 */
public class GpsDiagramFragment extends BaseMapFragment {
    /**
     * Cache of created pages, indexed by pager position and sized to the channel count when the
     * first page is created; destroyItem nulls a slot so that page is rebuilt on next use.
     */
    private DiagramPage[] pages;
    private ViewPager pager;
    private View rootView;
    /**
     * Position last committed by setPage or onPageSelected; onPageSelected reads it as the
     * previous page before overwriting it.
     */
    private int currentPage;
    public Path accumulatedGapPath;
    private TextView dataMissingLabel;
    MapGadget mapGadget;
    /**
     * Wraps mapGadget; its axis-label and non-dominant flags are seeded from byDistance in
     * onCreateView.
     */
    public DiagramGadget.MapState diagramMapOverlay;
    /**
     * Starts true when the lap is not referenced by position, and is flipped afterwards by the map
     * switch in the gap menu.
     */
    private boolean mapHidden;
    /**
     * Selects how a cursor position is read: as a distance in km or miles, or as seconds that are
     * multiplied by 100 into ticks.
     */
    public boolean byDistance;
    public boolean allVehicles;
    /**
     * Cursor found under the finger by shouldDragAt; null means the current drag moves the map
     * instead of a cursor.
     */
    private DiagramCursorSet.DiagramCursor dragRange;
    /**
     * Built lazily by getGapMenu; onGapMenuUpdated ignores any other menu.
     */
    private DiagramConfigurationView gapMenu;

    /**
     * Entry i is the label of channel i and is passed through StringUtils.LOCSTR before display;
     * the lean variant differs only at index 2, which reads Lean Angle instead of Lateral
     * Acceleration.
     */
    static final String[] channelLabels = new String[]{"Speed",
            "Overall Acceleration", "Lateral Acceleration",
            "Lineal Acceleration", "Yaw Rate", "Height", "Engine", "Power",
            "Tires", "Throttle", "Coolant Temperature"};
    static final String[] channelLabelsLean = new String[]{
            "Speed", "Overall Acceleration", "Lean Angle",
            "Lineal Acceleration", "Yaw Rate", "Height", "Engine", "Power",
            "Tires", "Throttle", "Coolant Temperature"};

    // Channels are indices into channelLabels / channelLabelsLean
    private Vector<Integer> getAvailableChannels() {
        // Rebuilt on every call, and the order of adds is the pager order. Channels 0, 1, 2, 3 and
        // 5 are always present; 4 needs the product check; 6 and 9 need an OBD recording for this
        // lap, and 7 and 10 need the product check as well; 8 needs a TPMS recording and the
        // product check. Example: OBD recording present but the product unavailable gives
        // [0,1,2,3,5,6,9], so seven pages, with channel 9 on position 6.
        Vector<Integer> channels = new Vector<>(11);
        channels.add(0);
        channels.add(1);
        channels.add(2);
        channels.add(3);
        if (AddOnsManager.isProductAvailable(Defines.fuelAlertThreshold)) {
            channels.add(4);
        }
        channels.add(5);
        if (Globals.getLaps().hasOBDRecording(lapIndex)) {
            channels.add(6);
            if (AddOnsManager.isProductAvailable(Defines.fuelAlertThreshold)) {
                channels.add(7);
            }
        }

        if (Globals.getLaps().hasTPMSRecording(lapIndex) && AddOnsManager.isProductAvailable(Defines.fuelAlertThreshold)) {
            channels.add(8);
        }

        if (Globals.getLaps().hasOBDRecording(lapIndex)) {
            channels.add(9);
            if (AddOnsManager.isProductAvailable(Defines.fuelAlertThreshold)) {
                channels.add(10);
            }
        }
        return channels;
    }

    /**
     * Linear search that maps a channel number to its pager position, or -1 when the channel is
     * not offered; with the list above, channel 8 yields -1 and the caller falls back to page 0.
     */
    private int indexOfChannel(int channel) {
        Vector<Integer> channels = getAvailableChannels();
        for (int i = 0; i < channels.size(); i += 1) {
            if (channels.elementAt(i) == channel) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Looks up the lap time for getMode(), reads that lap's vehicle type and tests it against
     * class mask 512 via Vehicles.vehicleTypeInClasses; the result picks between the two label
     * arrays.
     */
    public boolean isLeanVehicle() {
        Laps.LapTimeType lapTime = Globals.getLaps().getLapTime(getMode());
        int vehicleType = Globals.getVehicles().getVehiclesType(lapTime.vehicleIndex);
        return Vehicles.vehicleTypeInClasses(vehicleType, 512);
    }

    /**
     * Writes a one-based "n / total" label and labels the previous and next buttons with the
     * neighbouring pages' channel names, hiding a button at either end. Example: currentPage 0 of
     * 7 shows "1 / 7", hides previous, and labels next with the channel at position 1.
     */
    private void updatePageIndicators() {
        TextView textLabel = rootView.findViewById(R.id.pageLabel);
        int numPages = pager.getAdapter().getCount();
        textLabel.setText(String.valueOf(currentPage + 1) + " / " + numPages);

        ViewGroup prevButton = rootView.findViewById(R.id.previous_page);
        final boolean isLeanVehicle = isLeanVehicle();

        if (currentPage > 0) {
            prevButton.setVisibility(View.VISIBLE);
            TextView prevText = prevButton.findViewById(R.id.buttonText);
            if (isLeanVehicle) {
                // The neighbour's pager position is first mapped back to a channel number through
                // getAvailableChannels, then to its label.
                prevText.setText(StringUtils.LOCSTR(channelLabelsLean[getAvailableChannels().elementAt(currentPage - 1)]));
            } else {
                prevText.setText(StringUtils.LOCSTR(channelLabels[getAvailableChannels().elementAt(currentPage - 1)]));

            }

        } else {
            prevButton.setVisibility(View.INVISIBLE);
        }
        ViewGroup nextButton = rootView.findViewById(R.id.next_page);
        if (currentPage + 1 < numPages) {
            nextButton.setVisibility(View.VISIBLE);
            TextView nextText = nextButton.findViewById(R.id.buttonText);

            if (isLeanVehicle) {
                nextText.setText(StringUtils.LOCSTR(channelLabelsLean[getAvailableChannels().elementAt(currentPage + 1)]));
            } else {
                nextText.setText(StringUtils.LOCSTR(channelLabels[getAvailableChannels().elementAt(currentPage + 1)]));
            }
        } else {
            nextButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only on the first call; later calls return the same rootView
        // unchanged.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_gpsdiagram, container, false);
            pager = rootView.findViewById(R.id.viewPager);
            // Swiping between pages is turned off, so pages change only through setPage, called
            // from the buttons, from flings and at startup.
            pager.setPagingEnabled(false);

            dataMissingLabel = rootView.findViewById(R.id.dataMissingLabel);
            mapGadget = rootView.findViewById(R.id.mapGadget);
            diagramMapOverlay = new DiagramGadget.MapState(mapGadget);

            // The track lap time of this lap decides distance or time referencing, which then sets
            // the overlay flags and the initial map visibility.
            byDistance = Globals.getLaps().isReferenceByPositionTrack(Globals.getLaps().getTrackLapTime(lapIndex));
            diagramMapOverlay.showAxisLabels = byDistance;
            diagramMapOverlay.nonDominantHidden = !byDistance;

            mapHidden = !byDistance;

            int color = ThemeHelper.getThemeColor(1, getActivityContext());

            // Theme colour 1 with alpha 216 of 255, about 85% opaque, so the diagram shows faintly
            // through the map.
            int translucentColor = Color.argb(216, Color.red(color), Color.green(color), Color.blue(color));

            mapGadget.setBackgroundColor(translucentColor);
            // The map does not handle taps itself; dragging it is detected by shouldDragAt
            // hit-testing the map bounds against the touch point.
            mapGadget.setClickable(false);

            pager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    // Recomputed on every call, so the count follows the current lap's recordings
                    // and product state.
                    return getAvailableChannels().size();
                }

                @Override
                public Object instantiateItem(ViewGroup container, final int position) {
                    DiagramPage diagram;
                    // Pages are built on first request only; the cache array is allocated at that
                    // moment with the current count.
                    if (pages == null || pages[position] == null) {

                        int channel = getAvailableChannels().elementAt(position);
                        diagram = DiagramPage.createPage(getContext(), container, GpsDiagramFragment.this, channel);

                        if (pages == null) {
                            pages = new DiagramPage[getCount()];
                        }
                        pages[position] = diagram;
                        // Re-place the map overlay whenever the diagram gets laid out
                        diagram.primaryGadget.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                updateMapVisibility();
                            }
                        });


                    } else {
                        // A cached page is returned as is, keeping its zoom and cursors.
                        diagram = pages[position];
                    }
                    return diagram;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    // Clearing the slot forces instantiateItem to build a fresh page next time
                    // this position is needed.
                    DiagramPage page = (DiagramPage) object;
                    if (page != null) {
                        pages[position] = null;
                        container.removeView(page);
                    }
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    // Each page object is its own view, so identity comparison is enough.
                    return view == object;
                }

            });
            pager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // The previous page must be fetched through currentPage before currentPage is
                    // overwritten further down.
                    DiagramPage prevPage = getDiagramPage(GpsDiagramFragment.this.currentPage);
                    DiagramPage thePage = getDiagramPage(position);

                    // Zoom is carried across the change: entering a diagramType 1 page refreshes
                    // it, resets its primary zoom and merges the old primary into its secondary;
                    // leaving a type 1 page merges its secondary into the new primary, or resets
                    // when it has none; otherwise primary merges from primary.
                    if (thePage.diagramType == 1) {
                        thePage.refreshDiagram();
                        thePage.primaryGadget.resetZoom();
                        if (thePage.secondaryGadget != null) {
                            thePage.secondaryGadget.mergeFrom(prevPage.primaryGadget);
                        }
                    } else if (prevPage.diagramType == 1) {
                        if (prevPage.secondaryGadget != null) {
                            thePage.primaryGadget.mergeFrom(prevPage.secondaryGadget);
                        } else {
                            thePage.primaryGadget.resetZoom();
                        }
                    } else {
                        thePage.primaryGadget.mergeFrom(prevPage.primaryGadget);
                    }
                    GpsDiagramFragment.this.currentPage = position;
                    setPage(position, true);
                    updatePageIndicators();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });


            // Startup page depends on mode: mode 3 opens channel 0 and mode 4 opens channel 8,
            // each falling back to page 0 when absent. A non-smooth setPage always applies, so
            // currentPage and the map are set even for page 0.
            switch (mode) {
                case 3:
                    int index = indexOfChannel(0);
                    setPage(index < 0 ? 0 : index, false);
                    break;

                case 4:
                    int tireIndex = indexOfChannel(8);
                    setPage(tireIndex < 0 ? 0 : tireIndex, false);
                    break;

                default:
                    setPage(0, false);
                    break;
            }
            updatePageIndicators();

            rootView.findViewById(R.id.previous_page).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button steps one pager position from the pager's own current item
                    // rather than from currentPage.
                    setPage(pager.getCurrentItem() - 1, true);
                }
            });
            rootView.findViewById(R.id.next_page).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPage(pager.getCurrentItem() + 1, true);
                }
            });

            // A lap index of 0xFFFF or a lap without recorded data shows the message and hides the
            // map; the diagrams are still created.
            if (lapIndex == 0xFFFF || !Globals.getLaps().hasDataRecording(lapIndex)) {
                dataMissingLabel.setText("No GPS Data available");
                mapGadget.setVisibility(View.INVISIBLE);
            } else {
                dataMissingLabel.setVisibility(View.INVISIBLE);
                // The lap track is drawn into the map first, so updateMapVisibility can place an
                // already drawn map inside the current diagram.
                LapTrackRenderer laptrack = new LapTrackRenderer(lapIndex, Globals.getLaps().getTrackLapTime(lapIndex));
                laptrack.drawLapTrack(mapGadget, false, false, false, false, false, false);
                updateMapVisibility();

                mapGadget.compactView = true;
                mapGadget.setVisibility(mapHidden ? View.INVISIBLE : View.VISIBLE);
            }
        }

        return rootView;
    }

    /**
     * Pushes the current state into the menu switches; each overlay flag reads as false when the
     * gadget has no mapState. The last two arguments tell whether the stored reference lap equals
     * 65534 or 65532, the values the best-lap and last-lap buttons write.
     */
    public void onGapMenuUpdated(HoverDialog menu) {
        if (menu == gapMenu) {
            final DiagramGadget gadget = getCurrentDiagramPage().primaryGadget;

            gapMenu.updateLapOptions(false,
                    gadget.mapState != null && gadget.mapState.referenceHidden,
                    mapHidden,
                    gadget.mapState != null && gadget.mapState.nonDominantHidden,
                    gadget.mapState != null && gadget.mapState.showAxisLabels,
                    allVehicles,
                    Globals.getPrefs().gpsGapReferenceLap,
                    Globals.getPrefs().gpsGapReferenceLap == 65534,
                    Globals.getPrefs().gpsGapReferenceLap == 65532
            );
        }
    }

    /**
     * Stores the reference lap preference, then re-syncs the menu and restarts its timeout; the
     * click handler redraws the diagram afterwards.
     */
    private void setReferenceLap(int lapIndex) {
        Globals.getPrefs().setGPSGapReferenceLap(lapIndex);

        onGapMenuUpdated(gapMenu);
        gapMenu.resetTimer();
    }

    /**
     * Safe to call before the view exists, since a null mapGadget is skipped. Visibility is set
     * only when it differs, and the map is repositioned and raised above the pages only while
     * shown. It runs on every primary-gadget layout change, on page changes and from the map
     * switch.
     */
    private void updateMapVisibility() {
        if (mapGadget != null) {
            if (mapHidden && mapGadget.getVisibility() != View.INVISIBLE) {
                mapGadget.setVisibility(View.INVISIBLE);
            } else if (!mapHidden && mapGadget.getVisibility() != View.VISIBLE) {
                mapGadget.setVisibility(View.VISIBLE);
            }
            if (!mapHidden) {
                // reposition if needed...
                positionMapWithinDiagram();

                // Keep the map drawn above the diagrams
                mapGadget.getParent().bringChildToFront(mapGadget);
            }
        }
    }

    /**
     * Places the 80dp square map inside the current primary gadget's frame. It does nothing until
     * that gadget has a non-zero size. The start point is the saved offset, or the data-rect
     * corner shifted by legendColumnSeparation when no offset was ever saved. That point is pushed
     * right or down to the frame's left and top, then pulled back so the square fits the right and
     * bottom. Example: frame right 400, X 380, 80dp = 160px gives X 240. The final margins are
     * saved, so the next call starts there.
     */
    private void positionMapWithinDiagram() {

        DiagramGadget diagramGadget = getCurrentDiagramPage().primaryGadget;

        RectF primaryFrame = new RectF(diagramGadget.getLeft(), diagramGadget.getTop(), diagramGadget.getRight(), diagramGadget.getBottom());
        if (primaryFrame.width() > 0 && primaryFrame.height() > 0) {

            RectF dataRect = diagramGadget.diagramClipRect();


            float diagramMapOffsetX = PoorMansPalmOS.PrefGetAppIntPreference("kDiagramMapOffsetX");
            float diagramMapOffsetY = PoorMansPalmOS.PrefGetAppIntPreference("kDiagramMapOffsetY");

            if (!PoorMansPalmOS.PrefGetAppBooleanPreference("kDiagramMapOffsetsSet")) {
                diagramMapOffsetX = dataRect.left + diagramGadget.legendColumnSeparation;
                diagramMapOffsetY = dataRect.top;
            }

            diagramMapOffsetX = Math.max(diagramMapOffsetX, primaryFrame.left);
            diagramMapOffsetY = Math.max(diagramMapOffsetY, primaryFrame.top);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mapGadget.getLayoutParams();

            params.width = DrawingUtils.dpToPx(80);
            params.height = DrawingUtils.dpToPx(80);

            if (diagramMapOffsetX + params.width > primaryFrame.right) {
                diagramMapOffsetX = primaryFrame.right - params.width;
            }

            if (diagramMapOffsetY + params.height > primaryFrame.bottom) {
                diagramMapOffsetY = primaryFrame.bottom - params.height;
            }
            params.leftMargin = (int) diagramMapOffsetX;
            params.topMargin = (int) diagramMapOffsetY;

            mapGadget.setLayoutParams(params);
            PoorMansPalmOS.PrefSetAppIntPreference("kDiagramMapOffsetX", params.leftMargin);
            PoorMansPalmOS.PrefSetAppIntPreference("kDiagramMapOffsetY", params.topMargin);
            PoorMansPalmOS.PrefSetAppBooleanPreference("kDiagramMapOffsetsSet", true);
        }
    }

    /**
     * Adds the drag delta to the saved offsets, clamps them to zero or more, then repositions;
     * positionMapWithinDiagram does the clamping to the frame and stores the result again.
     */
    private void nudgeMap(float[] delta) {

        float diagramMapOffsetX = PoorMansPalmOS.PrefGetAppIntPreference("kDiagramMapOffsetX");
        float diagramMapOffsetY = PoorMansPalmOS.PrefGetAppIntPreference("kDiagramMapOffsetY");

        diagramMapOffsetX = diagramMapOffsetX + delta[0];
        diagramMapOffsetY = diagramMapOffsetY + delta[1];

        PoorMansPalmOS.PrefSetAppIntPreference("kDiagramMapOffsetX", (int) Math.max(0, diagramMapOffsetX));
        PoorMansPalmOS.PrefSetAppIntPreference("kDiagramMapOffsetY", (int) Math.max(0, diagramMapOffsetY));

        positionMapWithinDiagram();
    }

    /**
     * The menu is created once with a 30 second timeout; its refresh callback re-syncs the
     * switches through onGapMenuUpdated.
     */
    private DiagramConfigurationView getGapMenu() {
        if (gapMenu == null) {
            if (!AddOnsManager.isProductAvailable(Defines.rpmAlertThreshold)) {
                gapMenu = new DiagramConfigurationView(getActivity());
            } else {
                gapMenu = new DiagramConfigurationView(getActivity());
            }
            gapMenu.setTimeout(30000L);
            gapMenu.setDismissListener(new HoverDialog.HoverDismissListener() {

                @Override
                public void onHoverRefresh(HoverDialog sender) {
                    onGapMenuUpdated(sender);
                }
            });
            View.OnClickListener clickHandler = new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    // Only the all-vehicles, best-lap and last-lap controls fall through to the
                    // full page refresh and zoom reset below; the other switches update their own
                    // state and redraw in place.
                    boolean shouldRefresh = true;
                    DiagramGadget gadget = getCurrentDiagramPage().primaryGadget;
                    if (sender == gapMenu.findViewById(R.id.referenceLapSwitch)) {
                        if (gadget.mapState != null) {
                            // A checked toggle means shown, so the hidden flag is its inverse;
                            // redrawing is enough because the data does not change.
                            gadget.mapState.referenceHidden = !((ToggleButton) sender).isChecked();
                        }
                        gadget.invalidate();
                        gapMenu.resetTimer();
                        shouldRefresh = false;

                    } else if (sender == gapMenu.findViewById(R.id.mapSwitch)) {
                        mapHidden = !((ToggleButton) sender).isChecked();
                        updateMapVisibility();
                        gapMenu.resetTimer();
                        shouldRefresh = false;

                    } else if (sender == gapMenu.findViewById(R.id.timeGapSwitch)) {
                        if (gadget.mapState != null) {
                            gadget.mapState.nonDominantHidden = !((ToggleButton) sender).isChecked();
                        }
                        // Zoom is reset because hiding or showing the non-dominant series changes
                        // the plotted extent.
                        gadget.resetZoom();
                        gadget.invalidate();
                        gapMenu.resetTimer();
                        shouldRefresh = false;

                    } else if (sender == gapMenu.findViewById(R.id.referenceLap)) {
                        // This control is registered but changes nothing here.
                        shouldRefresh = false;

                    } else if (sender == gapMenu.findViewById(R.id.allVehiclesSwitch)) {
                        allVehicles = ((ToggleButton) sender).isChecked();

                    } else if (sender == gapMenu.findViewById(R.id.bestLap)) {
                        // 65534 and 65532 are the same values onGapMenuUpdated compares against to
                        // mark which reference option is active.
                        setReferenceLap(65534);

                    } else if (sender == gapMenu.findViewById(R.id.lastLap)) {
                        setReferenceLap(65532);

                    } else {
                        shouldRefresh = false;
                    }

                    if (shouldRefresh) {
                        getCurrentDiagramPage().refreshDiagram();
                        gadget.resetZoom();
                        gadget.invalidate();
                    }
                }
            };
            gapMenu.findViewById(R.id.referenceLapSwitch).setOnClickListener(clickHandler);
            gapMenu.findViewById(R.id.mapSwitch).setOnClickListener(clickHandler);
            gapMenu.findViewById(R.id.timeGapSwitch).setOnClickListener(clickHandler);
            gapMenu.findViewById(R.id.allVehiclesSwitch).setOnClickListener(clickHandler);
            gapMenu.findViewById(R.id.referenceLap).setOnClickListener(clickHandler);
            gapMenu.findViewById(R.id.bestLap).setOnClickListener(clickHandler);
            gapMenu.findViewById(R.id.lastLap).setOnClickListener(clickHandler);
        }

        return gapMenu;
    }

    @Override
    public void bindView(View sender) {
        // Shows or hides the gap menu; onLongPress2 calls this for the primary gadget.
        getGapMenu().toggle();

    }

    /**
     * Returns the cached page, or asks the adapter to build it, which also stores it in pages.
     */
    private DiagramPage getDiagramPage(int page) {
        DiagramPage diagramPage = (pages != null && page < pages.length) ? pages[page] : null;
        if (diagramPage == null) {
            diagramPage = (DiagramPage) pager.getAdapter().instantiateItem(pager, page);
        }

        return diagramPage;
    }

    private DiagramPage getCurrentDiagramPage() {
        return getDiagramPage(pager.getCurrentItem());
    }

    @Override
    public void refresh() {
        // Rebinds only the page currently shown.
        DiagramPage diagramPage = getCurrentDiagramPage();
        diagramPage.bindActivity();
    }

    /**
     * Chooses one of three readouts: a single dominant cursor gives values at that point, a
     * two-cursor range gives differences, and anything else clears the text, the thumbnail and the
     * map cursor.
     */
    private void updateCursorReadout(final DiagramGadget diagram) {
        if (diagram.hasDominantRange()) {
            DiagramCursorSet.DiagramCursor cursor = diagram.getActiveCursor();
            final GPSRecordType record = new GPSRecordType();
            // Negative cursor positions are clamped to 0 before lookup. In distance mode km or
            // miles go through Units.KmMiToDistance; in time mode seconds become hundredth ticks,
            // e.g. 12.345 s rounds to 1235.
            if (byDistance) {
                float selectedDistance = cursor.getPosition();

                Globals.getFixes().getRecordNearDistanceFromStart(getMode(),
                        Units.KmMiToDistance(selectedDistance < 0 ? 0 : selectedDistance), record);
            } else {
                float selectedPosition = cursor.getPosition();
                selectedPosition = selectedPosition < 0 ? 0 : selectedPosition;
                Globals.getFixes().getRecordNearTicksFromStart(getMode(), Math.round(selectedPosition * 100), record);
            }
            final boolean isLandscape = DrawingUtils.isLandscape();
            boolean hasObdSpeed = Globals.getLaps().hasOBDRecording(getMode());
            String cursorText = "";

            // Landscape shows labelled speed lines and portrait a shorter prefixed form; the
            // second source reads CSC when obdFix.fixType is 1 and OBD otherwise.
            if (isLandscape) {
                if (hasObdSpeed) {
                    cursorText += "GPS " + StringUtils.LOCSTR(R.string.ls_Speed) + " " + StringUtils.speedString(record.gpsFix.gpsSpeed10, true, false) + "\n";
                    cursorText += (record.obdFix.fixType == 1 ? "CSC" : "OBD") + " " + StringUtils.LOCSTR(R.string.ls_Speed) + " " + StringUtils.speedString(record.obdFix.obdSpeed10, true, false) + "\n";
                } else {
                    cursorText += StringUtils.LOCSTR(R.string.ls_Speed) + " " + StringUtils.speedString(record.gpsFix.gpsSpeed10, true, false) + "\n";
                }
            } else {
                cursorText += "GPS " + StringUtils.speedString(record.gpsFix.gpsSpeed10, true, true) + "\n";
                if (hasObdSpeed) {
                    cursorText += (record.obdFix.fixType == 1 ? "CSC" : "OBD") + " " + StringUtils.speedString(record.obdFix.obdSpeed10, true, true) + "\n";
                }
            }

            // Each acceleration line is added only when its value differs from -10000.
            if (record.accelerationFix.lateralAcceleration100 != -10000) {
                cursorText += StringUtils.LOCSTR(R.string.ls_Lateral) + " " + Units.AccelerationToStr(record.accelerationFix.lateralAcceleration100) + "\n";
            }
            if (record.accelerationFix.linealAcceleration100 != -10000) {
                cursorText += StringUtils.LOCSTR(R.string.ls_Lineal) + " " + Units.AccelerationToStr(record.accelerationFix.linealAcceleration100) + "\n";
            }

            cursorText += StringUtils.LOCSTR(R.string.ls_Altitude) + " " + StringUtils.stringMFtFromDistance(record.gpsFix.height10) + "\n";
            // Direction is held in tenths of a degree. Landscape prints one decimal, so 1234 reads
            // 123.4°, while portrait rounds to whole degrees: (1234+5)/10 = 123 and (1235+5)/10 =
            // 124.
            if (record.gpsFix.direction10 != -32768) {
                if (isLandscape) {
                    cursorText += StringUtils.LOCSTR(R.string.ls_Direction) + " " + (record.gpsFix.direction10 / 10) + "." + (record.gpsFix.direction10 % 10) + "°\n";
                } else {
                    cursorText += StringUtils.LOCSTR(R.string.ls_Direction) + " " + ((record.gpsFix.direction10 + 5) / 10) + "°\n";
                }
            }
            if (Globals.getLaps().hasOBDRecording(getMode())) {
                cursorText += StringUtils.LOCSTR(R.string.ls_Engine) + " " + record.obdFix.rpm1 + " " + StringUtils.LOCSTR(R.string.ls_rpm) + "\n";
            }

            cursorText += StringUtils.LOCSTR(R.string.ls_Distance) + " " + StringUtils.stringMFtFromDistance(record.distanceFromStart10) + "\n";
            cursorText += StringUtils.LOCSTR(R.string.ls_kLapTimeShort) + " " + StringUtils.ticksString(record.ticksFromStart100, true) + "\n";

            // The cursor is moved onto the record actually found, so it sits on a recorded sample
            // rather than the raw touch position.
            if (byDistance) {
                diagram.setCursorValue(cursor, (float) Units.DistanceToKmMi(record.distanceFromStart10));
            } else {
                diagram.setCursorValue(cursor, ((float) record.ticksFromStart100) / 100);
            }

            diagram.setCursorText(cursorText);

            // Longitude goes in as x and latitude as y; the heading is converted from tenths of a
            // degree to radians for the map's cursor marker.
            float curs[] = new float[2];
            curs[0] = (float) record.gpsFix.pos.longitude;

            curs[1] = (float) record.gpsFix.pos.latitude;
            mapGadget.setCursor(curs, (float) Units.degreesToRadians((double) record.gpsFix.direction10 / 10.0f));

            final DiagramPage diagramPage = getCurrentDiagramPage();
            // A video thumbnail is shown only when the cursor and its info are visible and the lap
            // has a video URL; otherwise an existing icon is hidden.
            if (diagram.showCursor && !diagram.hideCursorInfo) {
                final out_long videoStart = new out_long();

                String videoUrl = Globals.getLaps().getVideoFields(lapIndex, videoStart, null);

                if (videoUrl != null) {
                    // The icon is created once per page, 80dp tall with width scaled by the media
                    // aspect ratio, and placed at the lower left of the data area above the x
                    // legend; later calls just raise it.
                    if (diagramPage.statusIcon == null) {
                        diagramPage.statusIcon = new ImageView(getContext());
                        diagramPage.addView(diagramPage.statusIcon);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DrawingUtils.dpToPx(80 * LapTimerMediaManager.getAspectRatio()), DrawingUtils.dpToPx(80));
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

                        params.leftMargin = (int) (diagram.getLeft() + diagram.yLegendWidth);
                        params.topMargin = (int) ((diagram.getBottom() - DrawingUtils.dpToPx(80) - diagram.xLegendHeight - diagram.legendColumnSeparation * 2));
                        diagramPage.statusIcon.setLayoutParams(params);
                    } else {
                        diagramPage.bringChildToFront(diagramPage.statusIcon);
                    }
                    long totalLapTime = Globals.getLaps().getLapTimeTime(getMode());
                    // When the stored start equals 4294967295, the frame is taken 200 ticks before
                    // the cursor and floored at 0, e.g. 1500 gives 1300. Otherwise the remaining
                    // lap time is subtracted from the stored start: start 10000, lap 9000 and
                    // cursor 3000 leave 6000 remaining, giving 4000.
                    if (videoStart.value == 4294967295L) {
                        videoStart.value = record.ticksFromStart100 > 200 ? record.ticksFromStart100 - 200 : 0;
                    } else {
                        videoStart.value = videoStart.value > totalLapTime - record.ticksFromStart100 ? videoStart.value - (totalLapTime - record.ticksFromStart100) : 0;
                    }
                    diagramPage.statusIcon.setVisibility(View.VISIBLE);

                    LapTimerMediaManager.getInstance(getContext()).loadThumbnail(diagramPage.statusIcon,
                            DrawingUtils.dpToPx(80),
                            videoStart.value,
                            0,
                            UrlUtils2.resolveLocalUrl(videoUrl), null, getContext());
                }
            } else {
                if (diagramPage.statusIcon != null) {
                    diagramPage.statusIcon.setVisibility(View.GONE);
                }
            }

        } else if (diagram.isRangeSelected()) {
            // Each cursor is resolved to its own record; only distance mode snaps the cursors onto
            // the found records.
            DiagramCursorSet.DiagramCursor firstCursor = diagram.getFirstCursor();
            GPSRecordType firstRecord = new GPSRecordType();
            GPSRecordType secondRecord = new GPSRecordType();
            if (byDistance) {

                float selectedDistance = firstCursor.getPosition();
                Globals.getFixes().getRecordNearDistanceFromStart(getMode(), Units.KmMiToDistance(selectedDistance < 0 ? 0 : selectedDistance), firstRecord);
                diagram.setCursorValue(firstCursor, (float) Units.DistanceToKmMi(firstRecord.distanceFromStart10));

            } else {
                float selectedPosition = firstCursor.getPosition();
                selectedPosition = selectedPosition < 0 ? 0 : selectedPosition;
                Globals.getFixes().getRecordNearTicksFromStart(getMode(), Math.round(selectedPosition * 100), firstRecord);
            }

            DiagramCursorSet.DiagramCursor secondCursor = diagram.getSecondCursor();

            if (byDistance) {
                float selectedDistance = secondCursor.getPosition();
                Globals.getFixes().getRecordNearDistanceFromStart(getMode(), Units.KmMiToDistance(selectedDistance < 0 ? 0 : selectedDistance), secondRecord);
                diagram.setCursorValue(secondCursor, (float) Units.DistanceToKmMi(secondRecord.distanceFromStart10));
            } else {
                float selectedPosition = secondCursor.getPosition();
                selectedPosition = selectedPosition < 0 ? 0 : selectedPosition;
                Globals.getFixes().getRecordNearTicksFromStart(getMode(), Math.round(selectedPosition * 100), secondRecord);
            }

            String cursorText = "";
            float delta = 0;
            int deltaI = 0;
            boolean hasObdSpeed = Globals.getLaps().hasOBDRecording(getMode());
            String speedLabel = "Speed";
            final boolean isLandscape = DrawingUtils.isLandscape();
            if (isLandscape) {
                if (hasObdSpeed) {
                    cursorText += "GPS " + StringUtils.LOCSTR(R.string.ls_Speed) + " "
                            + StringUtils.speedString(firstRecord.gpsFix.gpsSpeed10, false, false) + "-"
                            + StringUtils.speedString(secondRecord.gpsFix.gpsSpeed10, true, false) + "\n";
                    cursorText += "OBD " + StringUtils.LOCSTR(R.string.ls_Speed) + " "
                            + StringUtils.speedString(firstRecord.obdFix.obdSpeed10, true, false) + "-"
                            + StringUtils.speedString(secondRecord.obdFix.obdSpeed10, true, false) + "\n";

                    // With OBD the speed change is the mean of the GPS and OBD changes, e.g. GPS
                    // 800→1000 and OBD 810→1030 give (200+220)/2 = 210.
                    delta = (secondRecord.gpsFix.gpsSpeed10 - firstRecord.gpsFix.gpsSpeed10 + secondRecord.obdFix.obdSpeed10 - firstRecord.obdFix.obdSpeed10) / 2.0F;

                } else {
                    cursorText += StringUtils.LOCSTR(R.string.ls_Speed) + " "
                            + StringUtils.speedString(firstRecord.gpsFix.gpsSpeed10, false, false) + "-"
                            + StringUtils.speedString(secondRecord.gpsFix.gpsSpeed10, true, false) + "\n";
                    delta = secondRecord.gpsFix.gpsSpeed10 - firstRecord.gpsFix.gpsSpeed10;
                }
            } else {

                cursorText += "GPS " + StringUtils.speedString(firstRecord.gpsFix.gpsSpeed10, false, true) + "-" + StringUtils.speedString(secondRecord.gpsFix.gpsSpeed10, true, true) + "\n";
                delta = secondRecord.gpsFix.gpsSpeed10 - firstRecord.gpsFix.gpsSpeed10;

                if (hasObdSpeed) {
                    cursorText += "OBD " + StringUtils.speedString(firstRecord.obdFix.obdSpeed10, false, true) + "-" + StringUtils.speedString(secondRecord.obdFix.obdSpeed10, true, true) + "\n";
                    // Same average as in landscape, built from the GPS delta already computed;
                    // without OBD the label becomes GPS.
                    delta = (delta + secondRecord.obdFix.obdSpeed10 - firstRecord.obdFix.obdSpeed10) / 2;
                } else {
                    speedLabel = "GPS";
                }
            }
            // The magnitude is rounded and formatted with the sign written separately in front.
            if (delta < 0) {
                deltaI = Math.round(-delta);
                cursorText += "\u0394" + StringUtils.LOCSTR(speedLabel) + " -" + StringUtils.speedString(deltaI, true, false) + "\n";
            } else {
                deltaI = Math.round(delta);
                cursorText += "\u0394" + StringUtils.LOCSTR(speedLabel) + " " + StringUtils.speedString(deltaI, true, false) + "\n";
            }
            int firstHeight = firstRecord.gpsFix.height10;
            int secondHeight = secondRecord.gpsFix.height10;
            int deltaHeight = secondHeight - firstHeight;
            // Height change gets the same sign handling, so a drop prints with a leading minus.
            if (deltaHeight >= 0) {
                cursorText += "\u0394" + StringUtils.LOCSTR(R.string.ls_Altitude) + " " + StringUtils.stringMFtFromDistance((long) deltaHeight) + "\n";
            } else {
                cursorText += "\u0394" + StringUtils.LOCSTR(R.string.ls_Altitude) + " -" + StringUtils.stringMFtFromDistance((long) (-deltaHeight)) + "\n";
            }
            long firstDistance = firstRecord.distanceFromStart10;
            long secondDistance = secondRecord.distanceFromStart10;
            long deltaDistance = secondDistance - firstDistance;
            cursorText += "\u0394" + StringUtils.LOCSTR(R.string.ls_Distance) + " " + StringUtils.stringMFtFromDistance(deltaDistance) + "\n";

            long firstTicks = firstRecord.ticksFromStart100;
            long secondTicks = secondRecord.ticksFromStart100;

            long deltaTicks = secondTicks - firstTicks;

            cursorText += "\u0394" + StringUtils.LOCSTR(isLandscape ? R.string.ls_Lap_Time : R.string.ls_kLapTimeShort) + " " + StringUtils.ticksString(deltaTicks, true);

            diagram.setCursorText(cursorText);

            // Range mode has no single point to preview, so the thumbnail is removed and the map
            // cursor hidden.
            DiagramPage diag = getCurrentDiagramPage();
            if (diag.statusIcon != null) {
                diag.removeView(diag.statusIcon);
                diag.statusIcon = null;
            }
            mapGadget.hideCursor();

        } else {
            diagram.setCursorText(null);
            DiagramPage diag = getCurrentDiagramPage();
            if (diag.statusIcon != null) {
                diag.removeView(diag.statusIcon);
                diag.statusIcon = null;
            }
            mapGadget.hideCursor();
        }
    }

    @Override
    public void onSingleTap(TouchZoomView view, float[] absVec) {
        // The view is cast unchecked, so this listener is only expected on diagram gadgets.
        DiagramGadget diagramGadget = (DiagramGadget) view;

        // Do nothing if we're in shared mode, because the non primary shared diagram is dominant then
        if (getDiagramPage(currentPage).diagramType != 1 || getDiagramPage(currentPage).secondaryGadget == diagramGadget) {
            // Tapping has no effect at all unless this product check passes.
            if (AddOnsManager.isProductAvailable(Defines.fuelAlertThreshold)) {

                // A tap near an existing cursor removes that cursor; elsewhere it moves the
                // cursor to the tap.
                DiagramCursorSet.DiagramCursor nearPointCursor = diagramGadget.pointAtViewX(absVec[0]);
                if (nearPointCursor != null) {
                    diagramGadget.removeCursor(nearPointCursor);

                } else {
                    diagramGadget.setCursorAtViewX(absVec[0]);

                }
                updateCursorReadout(diagramGadget);
                // A tap on the secondary gadget changes what the primary page shows, so the page
                // is refreshed and the map is placed again.
                if (getCurrentDiagramPage().secondaryGadget == diagramGadget) {
                    getCurrentDiagramPage().refreshDiagram();
                    updateMapVisibility();

                }
            }
        }
    }

    @Override
    public void onLongPress2(TouchZoomView sender, float[] loc) {
        // Only the primary gadget opens the menu; a long press on a secondary gadget is ignored.
        if (sender == getCurrentDiagramPage().primaryGadget) {
            // open the gap menu
            bindView(sender);
        }
    }

    @Override
    public void onZoomEnd(TouchZoomView view) {
    }

    /**
     * Records the cursor under the touch in dragRange. If the visible map covers the touch on the
     * current primary gadget, the map drag wins and dragRange is cleared. A drag starts when
     * either case applies.
     */
    @Override
    public boolean shouldDragAt(TouchZoomView view, float[] pt) {
        boolean isDragging = false;

        DiagramGadget diagram = (DiagramGadget) view;
        dragRange = diagram.pointAtViewX(pt[0]);

        if (mapGadget.getVisibility() != View.INVISIBLE &&
                getDiagramPage(currentPage).primaryGadget == diagram &&
                mapGadget.getLeft() <= pt[0] &&
                pt[0] < mapGadget.getRight() &&
                mapGadget.getTop() < pt[1] &&
                pt[1] < mapGadget.getBottom()) {

            dragRange = null;
            isDragging = true;
        }
        return dragRange != null || isDragging;
    }

    @Override
    public boolean canFling(TouchZoomView view) {
        // Every view accepts flings; onFling2 turns them into page changes.
        return true;
    }

    @Override
    public void onFling2(boolean leftToRight) {
        int page = pager.getCurrentItem();
        if (leftToRight) {
            page -= 1;
        } else {
            page += 1;
        }
        if (page >= 0 && page < pager.getAdapter().getCount()) {
            setPage(page, true);
        }
    }

    /**
     * A smooth request to the page already shown is skipped, while a non-smooth request always
     * applies and re-syncs currentPage and the map.
     */
    private void setPage(int page, boolean smooth) {
        if (pager.getCurrentItem() != page || !smooth) {
            pager.setCurrentItem(page, smooth);
            currentPage = page;
            updateMapVisibility();
        }
    }

    @Override
    public boolean isClosing() {
        // Always reports true.
        return true;
    }


    @Override
    public void onDrag(TouchZoomView view, float[] pt) {
        final DiagramGadget diagram = (DiagramGadget) view;

        if (dragRange != null) {
            diagram.moveCursor(dragRange, pt[0]);
            updateCursorReadout(diagram);

            // Moving a cursor on the secondary gadget changes the primary page's content, so that
            // page is redrawn.
            if (getCurrentDiagramPage().secondaryGadget == diagram) {
                getCurrentDiagramPage().refreshDiagram();
            }

        } else {
            float[] nudge = new float[2];
            // The map centre is pulled to the finger: centre (200,150) with the finger at
            // (230,140) gives a nudge of (30,-10).
            nudge[0] = pt[0] - (mapGadget.getLeft() + mapGadget.getRight()) / 2;
            nudge[1] = pt[1] - (mapGadget.getTop() + mapGadget.getBottom()) / 2;
            nudgeMap(nudge);
            updateCursorReadout(diagram);
        }
    }

    @Override
    public void onPointSelected(float[] normCurs, int ignoreChannel) {
        DiagramPage currPage = getCurrentDiagramPage();
        if (currPage.statusIcon != null && currPage.statusIcon.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) currPage.statusIcon.getLayoutParams();

            DiagramGadget diagramGadget = currPage.primaryGadget;

            if (ignoreChannel == 5) {
                params.leftMargin = (int) (normCurs[0] - currPage.statusIcon.getWidth() - diagramGadget.legendColumnSeparation);
            } else {
                params.leftMargin = (int) (normCurs[0] + diagramGadget.legendColumnSeparation);
            }

            params.topMargin = (int) (normCurs[1] - DrawingUtils.dpToPx(80));
            currPage.statusIcon.setLayoutParams(params);
        }
    }

}
