/*
 * Application subclass that adds nothing to LapTimerApplication.
 */
package com.obrivik.laptimer.activities;

public class BikerApplication extends LapTimerApplication {
}
