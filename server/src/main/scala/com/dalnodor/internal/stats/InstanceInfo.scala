package com.dalnodor.internal.stats

import com.dalnodor.internal.config.Config
import com.dalnodor.meta.gc.CleanupDetector
import simplefx.all._
import simplefx.core._

/**
 * InstanceInfo stores information about a running jpro instance.
 */
trait InstanceInfo {

  /**
   * Named after the concrete class, not this trait.
   */
  lazy val logger = org.slf4j.LoggerFactory.getLogger(getClass.getName);

  /**
   * Could contain a user specified instanceID.
   */
  def suggestedInstanceID: Option[String]

  /**
   * The instance id for this server instance.
   * If the suggestedIntanceID is missing or already exists, this id will be a generated id.
   */
  val instanceID = suggestedInstanceID.filter(id => !ServerInfo.instanceIDExists(id)).getOrElse(ServerInfo.genInstanceID)

  /**
   * The Time until the ClientInstance keep alive time expires.
   */
  def timeLeft = keepAliveTime - systemTime

  def runningDuration = time - startTime

  /**
   * An instance stays active until an end time is set.
   */
  def active = endTime.isEmpty

  /**
   * Disposes the InstanceInfo.
   */
  def dispose(reason: String)

  /**
   * @return Returns whether this instance is disposed.
   */
  def isDisposed: Boolean

  /**
   * Helper method to verify that no memory leak occurs.
   */
  def logMemUsage() = {
    // The per-cleanup callback does nothing; only the counts read afterwards are used.
    cleanupDetector.checkForAllCleanups((c) => {})
    val msg = applicationName + ": " + " active " + active + " overall " + cleanupDetector.registeredCleanup + " left " + cleanupDetector.cleanupsLeft
    // Warns once more than half of the registered cleanups are still pending, using integer
    // division: with 10 registered, 6 left warns and 5 left only logs.
    if (cleanupDetector.registeredCleanup / 2 < cleanupDetector.cleanupsLeft) {
      logger.warn("memoryleak?")
      logger.warn(msg)
    } else {
      logger.info(msg)
    }
  }

  /**
   * The ViewInfos for all views started in this instance.
   */
  @Bind var views = Nil: List[ViewInfo]
  def stageBindable: ROBindable[Window]

  def stage: Window

  /**
   * The cleanup detector for this application.
   */
  def cleanupDetectorBindable: Bindable[CleanupDetector.SimpleCleanupDetector[Int]]
  def cleanupDetector: CleanupDetector.SimpleCleanupDetector[Int]
  def cleanupDetector_=(v: CleanupDetector.SimpleCleanupDetector[Int]): Unit

  /**
   * Time of the last user action for the entire instance. This value is computed by taking
   * the max of all lastUserAction properties
   */
  @Bind var lastUserActionTime: Time =
    <-- (views.map(_.lastUserAction).fold(startTime)(_ max _))

  /**
   * True if this ClientInstance is afk.
   */
  @Bind var afk: Boolean = <-- (!active || !(ViewInfo.timeS - lastUserActionTime < Config.AFK_TIME))

  /**
   * True if the ClientInstance is active but all views running inside this instance are in the background
   * and therefore not visible to the user.
   */
  @Bind var background: Boolean =
    <-- (views.map(_.background).fold(true)(_ && _))

  /**
   * The start time of this instance.
   */
  @Bind var startTime: Time = time

  /**
   * Option.empty if the instance has not yet ended. Stores the time if it has ended.
   */
  @Bind var endTime: Option[Time] = None

  /**
   * Value indicating whether this instance was started.
   */
  @Bind var wasStarted = false

  def applicationNameBindable: ROBindable[String]

  /**
   * The human readable name of this application.
   */
  def applicationName: String

  /**
   * The keep alive time of this instance.
   */
  @Bind var keepAliveTime: Time = 0.s

  /**
   * Sums over all views, so it is 0 with no views.
   */
  @Bind val dataSent: Int = <-- (views.map(_.dataSent).sum)

  @Bind val dataReceived: Int = <-- (views.map(_.dataReceived).sum)

  @Bind var oldestView: Option[ViewInfo] = None

  @Bind var lastViewStopReason: Option[String] = None

  /**
   * Node counts come only from the oldest view's serializer; they are 0 when it is None.
   */
  @Bind var nodesCreated = <-- {
    oldestView.map(_.serializer.serializer.nodesCreated).getOrElse(0)
  }
  @Bind var nodesCollected = <-- {
    oldestView.map(_.serializer.serializer.nodesCollected).getOrElse(0)
  }
  /**
   * For example, 100 created and 40 collected gives 60.
   */
  @Bind var nodesSynchronized = <-- {
    nodesCreated - nodesCollected
  }
  /**
   * Order matters: afk is also true for an ended instance, so the ended check must come first, and
   * no views outranks inactive.
   */
  @Bind var instanceState = <-- {
    if (!active) {
      InstanceEnded
    } else if (views.isEmpty) {
      InstanceNoUsers
    } else if (afk) {
      InstanceInactive
    } else {
      InstanceActive
    }
  }
}
