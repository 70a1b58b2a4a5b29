package com.dalnodor.webapi

/** A Java function that JavaScript in the browser calls with a string; see `WebAPI.registerJavaFunction`. */
@FunctionalInterface
trait WebCallback {
  def callback(arg: String): Unit
}
