/*
 * Subclasses LapListActivity without adding or overriding any members.
 */
package com.obrivik.laptimer.activities;

public class LapListSubActivity extends LapListActivity
{
}
