/*
 * Subclasses LapTimerApplication without adding or overriding anything.
 */
package com.obrivik.laptimer.activities;

public class DynoApplication extends LapTimerApplication {}
