/*
 * Application subclass that adds no members, so it runs with exactly the behaviour inherited from
 * LapTimerApplication.
 */
package com.obrivik.laptimer.activities;

public class MichelinLapTimerApplication extends LapTimerApplication
{
  // Empty
}
