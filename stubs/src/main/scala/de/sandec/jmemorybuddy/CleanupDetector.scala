// Stand-in for the jmemorybuddy library's CleanupDetector, written from the project's callers.
package de.sandec.jmemorybuddy

import java.lang.ref.{PhantomReference, ReferenceQueue}
import java.util.concurrent.ConcurrentHashMap

object CleanupDetector {

  private val queue = new ReferenceQueue[AnyRef]
  private val pending = ConcurrentHashMap.newKeySet[CleanupReference]()

  private final class CleanupReference(obj: AnyRef, val action: Runnable) extends PhantomReference[AnyRef](obj, queue)

  private val thread = new Thread(() => {
    while (true) {
      val ref = queue.remove().asInstanceOf[CleanupReference]
      pending.remove(ref)
      try ref.action.run()
      catch { case e: Throwable => e.printStackTrace() }
    }
  }, "CleanupDetector")
  thread.setDaemon(true)
  thread.start()

  def onCleanup(obj: Object, r: Runnable): Unit = pending.add(new CleanupReference(obj, r))
}
