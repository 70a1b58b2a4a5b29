package com.dalnodor.webapi

/** Information about the server; see `WebAPI.getServerInfo()`. */
trait ServerInfo {

  /** Labelled statistics of the server: start time, uptime, instance and view counts, memory, versions, ... */
  def getStats(): java.util.Map[String, Object]
}
