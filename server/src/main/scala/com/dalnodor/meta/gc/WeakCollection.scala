package com.dalnodor.meta.gc

import java.lang.ref.{ReferenceQueue, WeakReference}

/**
 * A collection that holds its elements weakly: adding an element does not keep it alive.
 * Entries whose element has been collected are dropped by check. Meant for one thread (the
 * serializer uses it on the JavaFX thread); the methods are synchronized all the same.
 */
class WeakCollection[A] {

  private val queue = new ReferenceQueue[A]()

  /**
   * The references themselves are held strongly until check (or foreachAndClear) drops them.
   */
  private val refs = new java.util.HashSet[WeakReference[A]]()

  def add(a: A): Unit = synchronized {
    refs.add(new WeakReference[A](a, queue))
  }

  /**
   * Drops at most max entries whose element was collected and returns how many it dropped, so a
   * result equal to max means there may be more left.
   */
  def check(max: Int): Int = synchronized {
    var dropped = 0
    var more = dropped < max
    while (more) {
      val ref = queue.poll()
      if (ref == null) more = false
      else {
        refs.remove(ref)
        dropped += 1
        more = dropped < max
      }
    }
    dropped
  }

  /**
   * Applies f to every element that is still alive, then empties the collection. Elements added
   * by f itself are not visited and are removed too.
   */
  def foreachAndClear(f: A => Any): Unit = {
    val alive = synchronized {
      val it = refs.iterator()
      var list = List.empty[A]
      while (it.hasNext) {
        val a = it.next().get()
        if (a != null) list ::= a
      }
      list.reverse
    }
    try alive.foreach(f)
    finally synchronized {
      refs.clear()
      // references already enqueued must not be counted by a later check
      while (queue.poll() != null) {}
    }
  }

  /**
   * Number of entries not yet dropped, including ones whose element was collected but not yet
   * checked.
   */
  def size: Int = synchronized(refs.size)
}
