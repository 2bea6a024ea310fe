/*
 * Pro variant of LapTimerApplication, inheriting all of its behavior without changes.
 */
package com.obrivik.laptimer.activities;

public class LapTimerProApplication extends LapTimerApplication { }
