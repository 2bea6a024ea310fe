/*
 * Implements OpenWeatherMap.RequestWeatherHandler natively: the constructor hands a native pointer
 * to BlockListener, and the native onCompletion receives each weather result.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.jnipeer.BlockListener;

public class RequestWeatherBlockHandler extends BlockListener implements OpenWeatherMap.RequestWeatherHandler {

  public RequestWeatherBlockHandler(long releaseBlockPtr) {
    super(releaseBlockPtr);
  }

  @Override
  public native void onCompletion(short temperature, short humidity, int track, short requestIndex);

}
