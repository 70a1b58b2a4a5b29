package com.dalnodor.internal.config

import java.time.{Duration, Instant}

/**
 * Decides when an instance is closed, from the instants at which it entered its current states.
 *
 * The instance (InstanceImpl) asks the current strategy whenever one of these instants changes,
 * and disposes itself at the returned instant (at least 1 s later) with the reason
 * `"close-" + reason`. None keeps the instance running.
 *
 * The strategy can be replaced, e.g. by a test or at server start:
 * {{{
 * CloseInstanceStrategyAPI.setStrategy { (start, tabClosed, disconnected, afk, background) =>
 *   afk.map(t => (t.plusSeconds(600), "afk"))
 * }
 * }}}
 * A new strategy applies to decisions made after the call; an instance whose instants do not
 * change keeps the decision it already has.
 */
object CloseInstanceStrategyAPI {

  trait Strategy {
    /**
     * @param start          when the instance started
     * @param tabCloseTime   since when the last view is gone because its tab was closed
     * @param disconnectTime since when the instance has no view (also set when the tab was closed)
     * @param afkTime        since when no user acted in any view
     * @param backgroundTime since when all views are in the background
     * @return when to close the instance and why; None to keep it
     */
    def getInstanceAliveInstant(start: Instant,
                                tabCloseTime: Option[Instant],
                                disconnectTime: Option[Instant],
                                afkTime: Option[Instant],
                                backgroundTime: Option[Instant]): Option[(Instant, String)]
  }

  /**
   * Closes an instance right away when its last tab was closed, and one minute after it lost its
   * last view for another reason (e.g. a dropped connection), so that a client can reconnect in
   * time. Being AFK or in the background alone never closes an instance.
   */
  object DefaultStrategy extends Strategy {
    val reconnectTimeout: Duration = Duration.ofMinutes(1)

    override def getInstanceAliveInstant(start: Instant,
                                         tabCloseTime: Option[Instant],
                                         disconnectTime: Option[Instant],
                                         afkTime: Option[Instant],
                                         backgroundTime: Option[Instant]): Option[(Instant, String)] = {
      val candidates =
        tabCloseTime.map(t => (t, "tabClosed")).toList ++
          disconnectTime.map(t => (t.plus(reconnectTimeout), "disconnected")).toList
      candidates.sortBy(_._1).headOption
    }
  }

  @volatile private var strategy: Strategy = DefaultStrategy

  /** Replaces the strategy; [[DefaultStrategy]] restores the default. */
  def setStrategy(newStrategy: Strategy): Unit = strategy = newStrategy

  /** Asks the current strategy; see [[Strategy.getInstanceAliveInstant]]. */
  def getInstanceAliveInstant(start: Instant,
                              tabCloseTime: Option[Instant],
                              disconnectTime: Option[Instant],
                              afkTime: Option[Instant],
                              backgroundTime: Option[Instant]): Option[(Instant, String)] =
    strategy.getInstanceAliveInstant(start, tabCloseTime, disconnectTime, afkTime, backgroundTime)
}
