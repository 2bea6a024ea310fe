/*
 * Shows a country picker built from the ISO country codes minus a fixed excluded set, sorted by
 * localized display name and shown with flag icons. onCreate reads an optional "countryCode"
 * extra, fills the list and calls the base onCreate. It then replaces the selected index so the
 * row for that code is marked. countryCodes keeps the codes in the same order as the displayed
 * names, so getItemIcon can find a flag by row. getCountryCodeAt rebuilds the same sorted list to
 * turn a returned row back into a code.
 */
package com.obrivik.laptimer.activities.selection;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Vector;

import unnamed.ThemeHelper;

public class CountrySelectionActivity extends SelectionActivity {
	
	public static String getCountryName(String code)
	{
		// A null code falls back to "US" rather than producing an empty locale.
		if(code == null)
			code = "US";
		String ret = new Locale("", code).getDisplayCountry(Locale.getDefault());
		// An empty display name, as for an empty code, is replaced by the localized unknown
		// string.
		if(ret == null || ret.length() == 0)
			ret = StringUtils.LOCSTR(R.string.ls_Unknown);
		return ret;
	}

	public static String getCountryNameOrUnknown(String code)
	{
		String ret = getCountryName(code);
		if(ret == null)
			ret = StringUtils.LOCSTR(R.string.ls_Unknown);
		return ret;
	}
	
	/**
	 * Each call rebuilds and re-sorts the whole list, calling getDisplayCountry twice per
	 * comparison.
	 */
	private static Vector sortedCountryCodes() {
		String[] tmp = Locale.getISOCountries();
		Vector ret = new Vector(Arrays.asList(tmp));

		// exclude these country codes from the list
		tmp = new String[] {"AX","BV","IO","BQ","CX","CC","CW","FK","GF","TF","HM","YT","NU","NF","MP","PN","SX","GS","SS","BL","SH","MF","PM","SJ","TK","UM","WF"};
		for (String t : tmp) {
			ret.remove(t);
		}

		// sort by country name
		Collections.sort(ret, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareByName((String)o1, (String)o2);
		    }

			public int compareByName(String o1, String o2) {
				String name1 = getCountryNameOrUnknown(o1);
				String name2 = getCountryNameOrUnknown(o2);

				// String.compareTo orders by UTF-16 code units, so names starting with an accented
				// letter sort after those starting with plain Z.
				return name1.compareTo(name2);
		    }
		});

		return ret;
	}

	private Vector countryCodes;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        Bundle b = getIntent().getExtras();
        String countryCode = null;
        if (b != null)
        	countryCode = b.getString("countryCode");
		countryCodes = sortedCountryCodes();
		// 0xFFFF means no row matched, which SelectionActivity.onResume checks before scrolling.
		int selectedIndex = 0xFFFF;
        Vector countries = new Vector(countryCodes.size());
        for(int i = 0; i < countryCodes.size(); i++) {
        	String code = (String)countryCodes.elementAt(i);
        	if(code.equals(countryCode)) {
        		selectedIndex = i; 
        	}
        	countries.add(getCountryNameOrUnknown(code));
        }
        setItems(countries, "Country", "Select the country the vehicle has been manufactured for. Vehicles typically differ by country to match local legislation and preferences.");
        // The base onCreate resets selectedIndex from the "selectedIndex" extra, defaulting to 0.
        super.onCreate(savedInstanceState);
        // The index derived from the country code must be assigned after super.onCreate, or the
        // base value would overwrite it.
        this.selectedIndex = selectedIndex;
	}

	@Override
	protected Drawable getItemIcon(int index)
	{
		return ThemeHelper.getFlagDrawable((String)countryCodes.elementAt(index), this);
	}

	/**
	 * The position matches the displayed order only while the default locale is unchanged, because
	 * sorting depends on localized names.
	 */
	public static String getCountryCodeAt(int position) {
		return (String)sortedCountryCodes().elementAt(position);
	}
}
