/*
 * Subclasses POIListActivity without adding or overriding anything, so it behaves exactly like its
 * parent.
 */
package com.obrivik.laptimer.activities;

public class SubPOIListActivity extends POIListActivity 
{

}
