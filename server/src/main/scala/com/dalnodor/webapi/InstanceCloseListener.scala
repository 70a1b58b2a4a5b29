package com.dalnodor.webapi

/** Called when the instance closes; see `WebAPI.addInstanceCloseListener`. */
@FunctionalInterface
trait InstanceCloseListener {
  def handle(): Unit
}
