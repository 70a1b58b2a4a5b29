package com.dalnodor.webapi

/** Gets the result of a script; see [[WebAPI.executeScriptWithListener]]. */
@FunctionalInterface
trait ScriptResultListener {
  def handle(result: String): Unit
}
