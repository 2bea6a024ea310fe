/*
 * Shows a Kp index as a rounded whole number with a "+" or "-" suffix for the fractional part. The
 * background colour comes from the supplied level, not from the value; any other level shows "-"
 * on the normal background.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.model.FixTypes;

import unnamed.KpIndexService;

public class KpIndexGadget extends DigitalGadget {
  public KpIndexGadget(Context context, AttributeSet attrs) {
    super(context, attrs);

    setHistoryType(FixTypes.GPSRecordDataType.GPSRecordDataKpIndex);
  }

	/**
	 * Suffix comes from the sign of value minus its rounding. 4.33 rounds to 4 with a positive
	 * remainder, giving "4+". 4.67 rounds to 5 with a negative remainder, giving "5-". 4.0 gives
	 * "4".
	 */
	public void setKpIndexAndLevel(double newValue, KpIndexService.KpLevel level) {
    Background newBackground = Background.NormalBackground;
    
		switch (level) {
		case KpIndexGood:
		  String newString = String.valueOf((int) Math.round(newValue));
		  if (newValue - Math.round(newValue) > 0) {
		    newString = newString + "+";
		  } else if (newValue - Math.round(newValue) < 0) {
        newString = newString + "-";
		  }
		  setValues(newString, "K");
			break;
		case KpIndexWarning:
      newString = String.valueOf((int) Math.round(newValue));
      if (newValue - Math.round(newValue) > 0) {
        newString = newString + "+";
      } else if (newValue - Math.round(newValue) < 0) {
        newString = newString + "-";
      }
      setValues(newString, "K");
      newBackground = Background.WarningBackground;
			break;
		case KpIndexCritical:
      newString = String.valueOf((int) Math.round(newValue));
      if (newValue - Math.round(newValue) > 0) {
        newString = newString + "+";
      } else if (newValue - Math.round(newValue) < 0) {
        newString = newString + "-";
      }
      setValues(newString, "K");
      newBackground = Background.ErrorBackground;
			break;
      // in these cases going by the level, not the current value, for analyzing good vs bad 
    default:
      setValues("-", "");
      break;
    }
		setBackgroundValue(newBackground);
  }
}
