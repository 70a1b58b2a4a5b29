package com.dalnodor.webapi

import java.time.Instant
import java.util.Optional

/** Information about a running instance; see [[WebAPI.getInstanceInfo]]. */
trait InstanceInfo {
  def getInstanceID(): String

  def getApplicationName(): String

  def getStartTime(): Instant

  /** Empty while the instance runs. */
  def getEndTime(): Optional[Instant]

  /** The number of views (browser tabs) that show the instance. */
  def getViewCount(): Int

  /** True until the instance ended. */
  def isActive(): Boolean

  /** True if no user acted in any view for a while, or the instance ended. */
  def isAFK(): Boolean

  /** True if every view is in the background, e.g. in a hidden tab. */
  def isBackground(): Boolean
}
