package com.dalnodor.internal.webapi.impl

import com.dalnodor.internal.stats.ServerInfo

import scala.jdk.CollectionConverters._

/** The server information of the WebAPI: a Java view of the server's statistics. */
class JavaServerInfoImpl extends com.dalnodor.webapi.ServerInfo {

  /**
   * The labelled values of `ServerInfo.statsList`, in that order; Scala collections among the
   * values become Java lists. Computed on the JavaFX thread.
   */
  override def getStats(): java.util.Map[String, Object] = {
    val stats = simplefx.core.inFX(ServerInfo.statsList)
    val result = new java.util.LinkedHashMap[String, Object]()
    stats.foreach { case (key, value) =>
      val javaValue: Object = value match {
        case xs: Iterable[_] => xs.toList.asJava
        case x => x
      }
      result.put(key, javaValue)
    }
    java.util.Collections.unmodifiableMap(result)
  }
}
