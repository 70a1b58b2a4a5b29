// Stand-in for the jmemorybuddy library's JMemoryBuddyLive, written from the project's callers.
package de.sandec.jmemorybuddy

import java.lang.ref.WeakReference
import java.util.concurrent.{Executors, TimeUnit}
import org.slf4j.LoggerFactory

object JMemoryBuddyLive {

  private lazy val logger = LoggerFactory.getLogger(getClass.getName)
  private val checkAfterSeconds = 60L

  private lazy val timer = Executors.newSingleThreadScheduledExecutor { r =>
    val t = new Thread(r, "JMemoryBuddyLive")
    t.setDaemon(true)
    t
  }

  def markCollectable(name: String, ref: Object): Unit = if (ref != null) {
    val weak = new WeakReference[Object](ref)
    CleanupDetector.onCleanup(ref, () => logger.debug(s"$name was collected"))
    timer.schedule((() => {
      if (weak.get() != null) logger.warn(s"$name was not collected $checkAfterSeconds s after being marked collectable")
    }): Runnable, checkAfterSeconds, TimeUnit.SECONDS)
  }
}
