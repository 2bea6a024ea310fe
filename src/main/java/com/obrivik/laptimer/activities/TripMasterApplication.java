/*
 * Subclasses LapTimerApplication without adding members, so it behaves exactly like its parent.
 */
package com.obrivik.laptimer.activities;

public class TripMasterApplication extends LapTimerApplication
{
}
