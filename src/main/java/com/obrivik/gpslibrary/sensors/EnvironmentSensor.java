/*
 * Package-private interface adding nothing beyond AnySensor's readiness and connection checks.
 */
package com.obrivik.gpslibrary.sensors;

interface EnvironmentSensor extends AnySensor {

}
