package com.dalnodor.meta.gc

import java.lang.ref.{PhantomReference, ReferenceQueue, WeakReference}

import org.slf4j.LoggerFactory

import scala.annotation.tailrec

/**
  * CleanupDetector to detect whenever an object is not used in memory anymore.
  * Based on phantom references.
  */
trait CleanupDetector {

  /**
    * Number of cleanups registered since start.
    * Includes cleanups that already got triggered, potentially not dispatched yet.
    */
  def registeredCleanup: Int

  /**
    * The number of cleanups left, that are registered and but not triggered yet.
    */
  def cleanupsLeft: Int

  /**
    * Register the given ref for the cleanup detector, so that "fun" is run
    * once the garbage collector has placed the ref in the ReferenceQueue.
    */
  def register(ref: AnyRef, fun: () => Any): Unit

  /**
    * Check if any refs got placed in the ReferenceQueue, trigger the associated
    * runnable("fun").
    * @param x expected number of refs; not used to wait for them
    * @return number of cleanups found
    */
  def check(x: Int): Int

  def checkForAllCleanups(): Unit

  /**
    * Tries to force a Garbage Collection to happen.
    * The GC could be blocked for some time, and might never trigger
    */
  def forceGC(): Unit

  def info: String = s"registered: $registeredCleanup left: $cleanupsLeft"

}

object CleanupDetector {

  type SimpleCleanupDetector[@specialized(Int) A] = SimplePhantomBasedCleanupDetector[A]

  /**
    * Simple implementation of cleanup detector, uses java Phantom references
    * underneath to get notified when the object is placed in the ReferenceQueue.
    * If the GC doesn't kick in, the cleanUp will not trigger either.
    */
  class SimplePhantomBasedCleanupDetector[@specialized(Int) A] {

    var registeredCleanup: Int = 0
    var cleanupsLeft: Int = 0

    val queue = new ReferenceQueue[AnyRef]()
    /**
     * The container holds each phantom reference strongly until it is polled, so its size tracks
     * cleanupsLeft unless a callback throws.
     */
    val container = new java.util.HashSet[ElemPhantomRef](1000) // prevent phantom references to be garbage collected themself

    /**
     * A phantom reference never returns its referent, so the payload is kept in a field and the
     * referent itself is not retained.
     */
    class ElemPhantomRef(ref: AnyRef, queue: ReferenceQueue[AnyRef], val payload: A) extends PhantomReference[AnyRef](ref, queue)

    def register(ref: AnyRef, fun: A): Unit = synchronized {
      registeredCleanup += 1
      cleanupsLeft += 1
      container.add(new ElemPhantomRef(ref, queue, fun))
    }

    final def check(x: Int)(f: A => Any): Int = {
      check(x, 0)(f)
    }

    /**
     * Drains the queue without blocking and returns how many entries were found. x is never read.
     * If f throws, that entry is already counted and removed, and the rest stay queued until the
     * next check.
     */
    @tailrec private def check(x: Int, count: Int)(f: A => Any): Int = {
      val res = queue.poll().asInstanceOf[ElemPhantomRef]
      if (res != null) {
        synchronized {
          cleanupsLeft -= 1
          container.remove(res)
        }
        f(res.payload)
        check(x, count + 1)(f)
      } else {
        count
      }
    }

    def checkForAllCleanups(f: A => Any): Unit = {
      check(0)(f)
    }

  }

  object Detectors {

    /**
     * The poller thread starts when this object is first accessed and never stops. Each failure is
     * logged, so one failing callback does not end polling.
     */
    implicit object PhantomBasedCleanupDetector extends PhantomBasedCleanupDetector {
      // polls the reference queue every 50 ms
      new Thread(() => {
        while (true) {
          Thread.sleep(50)
          try {
            checkForAllCleanups()
          } catch {
            case e: Throwable => logger.error("error in cleanup detector", e)
          }
        }
      }).start()
    }

    class PhantomBasedCleanupDetector extends CleanupDetector {
      private val f: (() => Any) => Any = (fn: () => Any) => fn()
      private val detector = new SimplePhantomBasedCleanupDetector[() => Any]()

      def registeredCleanup = detector.registeredCleanup

      def cleanupsLeft = detector.cleanupsLeft

      def register(ref: AnyRef, fun: () => Any): Unit = {
        detector.register(ref, fun)
      }

      final def check(x: Int): Int = detector.check(x)(f)

      def checkForAllCleanups(): Unit = detector.checkForAllCleanups(f)

      /**
       * The new Object is reachable only through the weak reference, so once it is cleared a
       * collection has run. The result is ignored.
       */
      def forceGC(): Unit = waitForGC(new WeakReference(new Object))
    }

  }

  lazy val logger = LoggerFactory.getLogger(this.getClass.getName)

  final implicit class CleanupOps(val ref: AnyRef) extends AnyVal {

    /**
     * expr is by-name and runs only on cleanup. If it captures ref, ref stays reachable through
     * the container and is never collected.
     */
    def onCleanup(expr: => Any)(implicit detector: CleanupDetector): Any = {
      detector.register(ref, () => expr)
    }

  }

  def cleanupDetector(implicit detector: CleanupDetector) = detector

  /**
   * Tries at most 20 times with 500 ms sleeps, about 10 s. Returns true at once if already
   * cleared.
   */
  def waitForGC(weakReference: WeakReference[_ <: AnyRef]): Boolean = {

    def isEmpty[T](w: WeakReference[T]): Boolean = w.get() == null

    var counter = 0
    while (counter < 20 && !(isEmpty(weakReference))) {
      System.gc()
      Thread.sleep(500)
      counter += 1
    }
    if (!isEmpty(weakReference)) {
      logger.error("unable to force GC!")
      false
    } else {
      true
    }
  }

}
