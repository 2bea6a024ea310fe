/*
 * Shows the add-on list narrowed to add-ons lying near a position passed in the launching intent.
 * onCreate reads that position, installs the distance filter and forces a full load, and only then
 * runs the base list setup. getFilterPosition hands the position to the base class only while the
 * filter scope is 1.
 */
package com.obrivik.laptimer.activities;

import android.os.Bundle;

import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.GPSCoordinateType;

import unnamed.AddOnItem;
import unnamed.AddOnsManager;

public class LoadMatchingTrackActivity extends AddOnListActivity
{
  private GPSCoordinateType referencePosition;



  // MARK: AddOnListActivity overrides

  @Override
  protected GPSCoordinateType getFilterPosition ()
  {
    return filterSelectedScope == 1 ? referencePosition : null;
  }



  // MARK: Activity overrides

  @Override
  public void onCreate (Bundle savedInstanceState)
  {
    Bundle  theExtras = getIntent ().getExtras ();

    // Without extras, or without the referencePosition key, the position stays null, so
    // getFilterPosition returns null whatever the scope.
    referencePosition = null;
    if (theExtras != null)
    {
      referencePosition = theExtras.getParcelable ("referencePosition");
    }

    // These base-class fields are assigned before super.onCreate, so they already hold these
    // values while the base onCreate runs.
    filterState   = new ReferencePositionFilter ();
    forceFullLoad = true;

    super.onCreate (savedInstanceState);
  }



  class ReferencePositionFilter implements AddOnsManager.AddOnFilter
  {
    @Override
    public boolean matches (AddOnItem item, GPSCoordinateType location)
    {
      GPSCoordinateType  theReferencePosition = item.getCoordinate ();

      // Add-ons without a coordinate never match; the others match while calcDistance10 to
      // location stays below 100000.
      return (theReferencePosition != null &&
              FixTypes.calcDistance10 (location, theReferencePosition) < 100000);
    }
  }
}
