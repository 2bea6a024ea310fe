/*
 * Generic list built from the "title" and "stringArray" extras, with each string shown as one row.
 * The selected row's index into the array is the result.
 */
package com.obrivik.laptimer.activities.selection;

import android.os.Bundle;

import java.util.Vector;

public class StringArraySelectionActivity extends SelectionActivity {
	
	public StringArraySelectionActivity() {}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        Bundle b = getIntent().getExtras();
		if(b != null) {
	        String title = b.getString("title");
			// Whenever extras exist the array extra is required, because its length is read
			// directly.
			String[] items = b.getStringArray("stringArray");
	        Vector vectorItems = new Vector(items.length);
	        for(int i = 0; i < items.length; i++) {
	        	vectorItems.add(items[i]);
	        }
	        // The title extra becomes the list title, which onStart localizes through LOCSTR.
	        setItems(vectorItems, title, null);
		}
        super.onCreate(savedInstanceState);
	}
}
