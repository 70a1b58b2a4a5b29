/*
 * Adapts one InstanceImpl to the WebAPI InstanceInfo interface, converting its times to Instant
 * and its optional end time to Optional. Every getter except getInstanceID passes its body through
 * read, the only place that calls inFX.
 */
package com.dalnodor.internal.webapi.impl

import java.time.Instant
import java.util.Optional

import com.dalnodor.internal.communicator.InstanceImpl

/** The instance information of the WebAPI: a Java view of one instance. Values are read on the JavaFX thread. */
class JavaInstanceInfoImpl(instance: InstanceImpl) extends com.dalnodor.webapi.InstanceInfo {

  /**
   * f is by-name, so the wrapped expression is evaluated inside inFX rather than by the caller.
   */
  private def read[T](f: => T): T = simplefx.core.inFX(f)

  override def getInstanceID(): String = instance.instanceID

  override def getApplicationName(): String = read(instance.applicationName)

  override def getStartTime(): Instant = read(instance.toInstant(instance.startTime))

  override def getEndTime(): Optional[Instant] = read {
    instance.endTime match {
      case Some(end) => Optional.of(instance.toInstant(end))
      case None => Optional.empty[Instant]()
    }
  }

  override def getViewCount(): Int = read(instance.views.size)

  override def isActive(): Boolean = read(instance.active)

  override def isAFK(): Boolean = read(instance.afk)

  override def isBackground(): Boolean = read(instance.background)
}
