/*
 * An empty AppCompatActivity subclass that adds no behavior of its own.
 */
package com.obrivik.gpslibrary.activities;

import androidx.appcompat.app.AppCompatActivity;

public class LapTimerPageViewActivity extends AppCompatActivity
{
}
