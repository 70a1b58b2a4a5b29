package com.dalnodor.internal.server

import simplefx.all._

/**
 * State of the server start.
 */
object JProInitializer {

  /**
   * When the server started. Holds the time this object was first used until the server start
   * sets it, on the JavaFX thread, once JavaFX is up.
   */
  var startTime: Time = systemTime
}
