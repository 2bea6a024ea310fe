/*
 * Keeps a named set of numeric codes saved as one comma-joined string preference, keyed by the
 * list name. forName builds an instance that loads the stored set at once. addCode stores a new
 * code as its decimal string and rewrites the whole preference, while containsCode checks only the
 * in-memory set.
 */
package unnamed;

import android.content.Context;

import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CodeListStore
{
	// codes
	Set codes;
	// name
	private String listName;

	private CodeListStore(String inListName)
	{
		codes = new HashSet(10);
		listName = inListName;

		loadCodes();
	}

	public static CodeListStore forName(String inListName)
	{
		return new CodeListStore(inListName);
	}

	private String prefKey()
	{
		// For list name "Track" the key is "kTrackListCodes".
		return "k" + listName + "ListCodes";
	}

	private void saveCodes()
	{
		String allCodes = null;
		Iterator iterator = codes.iterator();
		while(iterator.hasNext())
		{
			String code = (String) iterator.next();
			if(code.length() > 0)
			{
				if(allCodes != null)
				{
					allCodes += "," + code;
				}
				else
				{
					allCodes = code;
				}
			}
		}
		// An empty set removes the preference rather than storing an empty string.
		if((allCodes == null) || (allCodes.length() < 1))
		{
			PoorMansPalmOS.PrefRemoveAppPreference(prefKey());
		}
		else
		{
			PoorMansPalmOS.PrefSetAppStringPreference(prefKey(), allCodes);
		}
	}

	private void loadCodes()
	{
		String allCodes = PoorMansPalmOS.PrefGetAppStringPreference(prefKey());
		codes.clear();
		if(allCodes != null)
		{
			String[] ar = allCodes.split(",");
			if(ar != null)
			{
				for(String code : ar)
				{
					// Empty fields, for example from a leading or doubled comma, are skipped.
					if(code.length() > 0)
					{
						codes.add(code);
					}
				}
			}
		}
	}

	private void addCode(String inCode, Context inContext)
	{
		// A duplicate is ignored, so no save happens; the context is not used.
		if(codes.contains(inCode) == false)
		{
			codes.add(inCode);
			saveCodes();
		}
	}

	public void addCode(long inCode, Context inContext)
	{
		// Code 42 is stored as "42"; containsCode converts the same way, so lookups match.
		addCode(Long.valueOf(inCode).toString(), inContext);
	}

	public boolean containsCode(long inCode)
	{
		return codes.contains(Long.valueOf(inCode).toString());
	}
}
