/*
 * Marks a sensor as a video sensor without adding any members to AnySensor.
 */
package com.obrivik.gpslibrary.sensors;

public interface VideoSensor extends AnySensor
{
}
