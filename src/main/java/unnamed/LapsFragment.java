/*
 * Shows a diagram of lap times for one track, filtered by sector, vehicle and period, and opens a
 * lap's summary when its bar is tapped. onCreateView sets up the sector labels and the starting
 * filters. Each filter change ends in refreshDiagram, as do popup controls, selection results and
 * resume. refreshDiagram has LapSequenceBuilder fill the DiagramGadget and keeps the returned lap
 * indices. onSingleTap maps a tap back through that list to a lap. A long press toggles the
 * options popup, which is built on first use and edits the same filter fields the diagram reads.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.LapDetailsActivity;
import com.obrivik.laptimer.activities.selection.StringArraySelectionActivity;
import com.obrivik.laptimer.activities.selection.VehicleSelectionActivity;
import com.obrivik.laptimer.views.DiagramGadget;
import com.obrivik.laptimer.views.TouchZoomView;
import com.obrivik.tripmaster.R;

import java.util.Vector;

public class LapsFragment extends BaseMapFragment
{
  /**
   * sectorIndex 0 selects the complete lap and 1..sectorCount a single sector, matching the
   * positions in sectorLabels.
   */
  private short vehicleIndex, sectorIndex, sectorCount;
  private String [] sectorLabels;
  /**
   * Period filter handed to LapSequenceBuilder: 0, 1, 2 and 3 are set by the all, season, days and
   * day buttons of the popup.
   */
  private int periodMode;
  private boolean highlightSectors, focusTimeDelta;
  /**
   * Lap indices in bar order as returned by the last refreshDiagram; onSingleTap converts a bar
   * position into a lap through this list.
   */
  private Vector lapIndices;
  

  private LapsConfigHover optionsPopup;
  private DiagramGadget diagram;
  
  // Inflates the layout and prepares the sector labels ("complete" plus one per sector)
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
	  View rootView = inflater.inflate(R.layout.fragment_laps, container, false);
    
	  diagram = (DiagramGadget)rootView.findViewById(R.id.diagramGadget);
	  // Registers this fragment as the diagram's listener, the object the touch callbacks further
	  // down belong to.
	  diagram.listener = this;
  	
	  sectorCount = Globals.getLaps().getNumIntermediates(track);
	  // The intermediates split a lap into one more sector than their count: two intermediates
	  // give three sectors and the labels Complete, Sector 1, Sector 2, Sector 3.
	  sectorCount += 1;
  	// With no intermediates the lap is a single sector, so no per-sector labels are made and
  	// sectorLabels holds only the complete-lap entry.
  	if(sectorCount == 1)
  	{
  		sectorCount = 0;
  		sectorIndex = 0;
  	}
  	sectorLabels = new String[sectorCount + 1];
  	for(int i = 0; i <= sectorCount; i++)
  	{
  		String s;
  		if(i == 0)
  			s = StringUtils.LOCSTR(R.string.ls_Complete);
  		else
  			s = StringUtils.LOCSTR(R.string.ls_Sector__x).replace("x", String.valueOf(i));
		sectorLabels[i] = s;
  	}
  	
  	// The diagram starts filtered to the vehicle of the lap at lapIndex.
  	vehicleIndex = Globals.getLaps().getLapTime(lapIndex).vehicleIndex;
  	sectorIndex = 0;
  	highlightSectors = true;
  	focusTimeDelta = false;
    
    return rootView;
  }

  @Override
  public void onResume()
  {
  	super.onResume();
  	// Redrawing on every resume shows any sector or vehicle picked in a selection activity.
  	refreshDiagram();
  }

  private String buildTitle(int sectorIndex)
  {
	  // sectorIndex must stay within 0..sectorCount, the bounds of sectorLabels.
	  return Globals.getLaps().getTracknameFromTrack(track) + " - " + sectorLabels[sectorIndex];
  }
  
  private void refreshDiagram()
  {
  	LapSequenceBuilder lapBuilder = new LapSequenceBuilder(track);
		// The returned index list replaces lapIndices, so later taps map onto the bars just drawn.
		lapIndices = lapBuilder.fillDiagram(diagram, lapIndex, sectorIndex, vehicleIndex, periodMode, focusTimeDelta, highlightSectors, false);
  }
  
  private void showLapDetails(final int lapIndex)
  {
  	Laps.LapTimeType lapTime = Globals.getLaps().getLapTime(lapIndex);
  	// An unknown lap index shows no dialog at all.
  	if(lapTime == null)
  		return;
  	
    String lapInfo = StringUtils.LOCSTR(R.string.ls_Lap) + ": ";
    // Lap numbers are shown 1-based: index 4 is displayed as "#5".
    lapInfo += "#" + String.valueOf(lapIndex + 1);
    lapInfo += "\n" + StringUtils.LOCSTR(R.string.ls_Date) + ": ";
    lapInfo += StringUtils.dateStringLocalized(lapTime.dateAndTimeInSeconds, false, true)
    				+ " - " + StringUtils.timeStringFromSeconds(lapTime.dateAndTimeInSeconds, false, false);
    lapInfo += "\n" + StringUtils.LOCSTR(R.string.ls_Lap_Time) + ": ";
    lapInfo += StringUtils.ticksString(lapTime.lapTime100, true);
    lapInfo += "\n\n" + StringUtils.LOCSTR(R.string.ls_Vehicle) + ": ";
    lapInfo += Globals.getVehicles().getVehicleName(lapTime.vehicleIndex);
    lapInfo += "\n" + StringUtils.LOCSTR(R.string.ls_Track) + ": ";
    lapInfo += StringUtils.LOCSTR(Globals.getLaps().getTracknameFromTrack(Globals.getLaps().getTrackLapTime(lapIndex)));

    Dialog.show(9101, lapInfo, new Dialog.DialogResultListener()
    {
      @Override
      public void onSelection(int result)
      {
        // any button other than the first one opens the lap details
        if(result != 0)
        {
            Activity activity = getActivity();
            if(activity != null)
            {
              Intent intent = new Intent(activity, LapDetailsActivity.class);
              intent.putExtra("lapIndex", lapIndex);
              activity.startActivity(intent);    
            }
        }
      }
    }); 
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // The popup is null if the user never opened it, so there is nothing to hide then.
    if(optionsPopup != null)
      optionsPopup.setShown(false);
  }
    
  private LapsConfigHover getOptionsPopup()
  {
	// Created once and reused; the dismiss and click listeners below are attached only on this
	// first creation.
	if(optionsPopup == null)
	{
		optionsPopup = new LapsConfigHover(getActivity());
		optionsPopup.setTimeout(30000L);
		optionsPopup.setDismissListener(new HoverDialog.HoverDismissListener()
    {
      @Override
      public void onHoverRefresh(HoverDialog dialog)
      {
        // Whenever the popup is refreshed, its summary is updated to the current vehicle, sector
        // and period.
        if(dialog == optionsPopup)
        {
          optionsPopup.updateLapsConfig(Globals.getVehicles().getVehicleName(vehicleIndex),
          				buildTitle(sectorIndex), periodMode, highlightSectors, focusTimeDelta);
        }
      }
    });
		
		// One listener serves all eight controls by comparing the clicked view with each control
		// looked up by id.
		View.OnClickListener l = new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
      	if(v == optionsPopup.findViewById(R.id.trackButton))
      	{
			// The popup is hidden before the selection activity starts; its choice comes back
			// through onActivityResult.
			optionsPopup.setShown(false);
      		Intent intent = new Intent(getActivity(), StringArraySelectionActivity.class);
          	intent.putExtra("selectedIndex", (int)sectorIndex);
          	intent.putExtra("stringArray", sectorLabels);
          	intent.putExtra("title", "Sector");
          	// Request codes 1 (sector) and 2 (vehicle) must match the cases in onActivityResult(int,
          	// int, Intent).
          	startActivityForResult(intent, 1);
      	}
      	else if(v == optionsPopup.findViewById(R.id.vehicleButton))
      	{
			optionsPopup.setShown(false);
    		Intent intent = new Intent(getActivity(), VehicleSelectionActivity.class);
          	intent.putExtra("selectedIndex", (int)vehicleIndex);
	      	intent.putExtra("vehicleClasses", 4);
          	startActivityForResult(intent, 2);
      	}
      	else if(v == optionsPopup.findViewById(R.id.allButton))
      	{
      		// Each period button stores its mode, toggles the popup and redraws with the new
      		// period.
      		periodMode = 0;
      		optionsPopup.toggle();
      		refreshDiagram();
      	}
      	else if(v == optionsPopup.findViewById(R.id.seasonButton))
      	{
      		periodMode = 1;
      		optionsPopup.toggle();
      		refreshDiagram();
      	}
      	else if(v == optionsPopup.findViewById(R.id.daysButton))
      	{
      		periodMode = 2;
      		optionsPopup.toggle();
      		refreshDiagram();
      	}
      	else if(v == optionsPopup.findViewById(R.id.dayButton))
      	{
      		periodMode = 3;
      		optionsPopup.toggle();
      		refreshDiagram();
      	}
      	else if(v == optionsPopup.findViewById(R.id.highlightSectorsSwitch))
      	{
      		// Only the diagram changes here; the popup summary is not rebuilt for this switch.
      		highlightSectors = ((ToggleButton)v).isChecked();
      		refreshDiagram();
      	}
      	else if(v == optionsPopup.findViewById(R.id.focusTimeDeltaSwitch))
      	{
      		focusTimeDelta = ((ToggleButton)v).isChecked();
          // The summary includes the focus flag, so it is rebuilt right away before redrawing.
          optionsPopup.updateLapsConfig(Globals.getVehicles().getVehicleName(vehicleIndex),
          				buildTitle(sectorIndex), periodMode, highlightSectors, focusTimeDelta);
      		refreshDiagram();
      	}
      }
    };
    
    optionsPopup.findViewById(R.id.trackButton).setOnClickListener(l);
    optionsPopup.findViewById(R.id.vehicleButton).setOnClickListener(l);
    optionsPopup.findViewById(R.id.highlightSectorsSwitch).setOnClickListener(l);
    optionsPopup.findViewById(R.id.focusTimeDeltaSwitch).setOnClickListener(l);
    optionsPopup.findViewById(R.id.allButton).setOnClickListener(l);
    optionsPopup.findViewById(R.id.seasonButton).setOnClickListener(l);
    optionsPopup.findViewById(R.id.daysButton).setOnClickListener(l);
    optionsPopup.findViewById(R.id.dayButton).setOnClickListener(l);
	}
	
	return optionsPopup;
  }
	  
	  // Handles the results of the sector (1) and vehicle (2) selections
	  @Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data)
	  {
	  	super.onActivityResult(requestCode, resultCode, data);
	  	
	  	switch(requestCode)
	  	{
	  	case 1:
	  		if(resultCode == Activity.RESULT_OK)
	  		{
        	// A missing extra falls back to 0, the complete lap; the int is narrowed to the short
        	// field.
        	sectorIndex = (short)data.getIntExtra("selectedIndex", 0);
	  			refreshDiagram();
	  		}
	  		break;
	  	
	  	case 2:
	  		if(resultCode == Activity.RESULT_OK)
	  		{
        	// Here a missing extra falls back to vehicle index 0.
        	vehicleIndex = (short)data.getIntExtra("selectedIndex", 0);
	  			refreshDiagram();
	  		}
	  		break;
	  	}    
	  }
	  
	@Override
	public boolean isClosing()
	{
		return true;
	}
	
	  @Override
	  public void bindView(View view)
	  {
	  	// Each call flips the popup's shown state, creating the popup first if needed.
	  	getOptionsPopup().toggle();
	  }

	  	@Override
	  	public void refresh()
	  	{
	  		diagram.showLegend(getActivity());
	  	}

	  	@Override
		public boolean shouldDragAt(TouchZoomView view, float[] point)
		{
			// Dragging and flinging are turned off for the diagram, so touches are taken as taps
			// and long presses.
			return false;
		}
		
		@Override
		public boolean canFling(TouchZoomView view)
		{
			return false;
		}

		/**
		 * True from a single tap until its lap dialog is requested, so a long press in that window
		 * does not toggle the options popup.
		 */
		private boolean zooming = false;
		
		@Override
		public void onLongPress2(TouchZoomView view, float[] point)
		{
			if(!zooming)
		    bindView(view);
		}
		
		@Override
		public void onSingleTap(TouchZoomView view, float[] point)
		{
			zooming = true;
			Matrix matrix = new Matrix();
    	// diagram.matrix maps diagram coordinates to the view; its inverse turns the tapped point,
    	// in place, back into diagram coordinates.
    	diagram.matrix.invert(matrix);
    	matrix.mapPoints(point);
    	
			// map the tapped x position in diagram coordinates to a bar index
			int index = (int)((point[0] - 0.6F) / 1.0F);
			if(index >= 0 && index < lapIndices.size())
			{
				final int tappedLapIndex = (Integer)lapIndices.get(index);
				// The dialog is shown on a later main-thread pass after a 1 ms delay, and zooming
				// is cleared only once it has been requested.
				MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask()
				{
					@Override
					public void execute()
					{
						showLapDetails(tappedLapIndex);
	  	  		zooming = false;
					}
				}, 1L);
			}
			else
				zooming = false;
		}
	  
}
