// Stand-in for the simplefx library's util.Predef, written from the project's callers.
package simplefx.util

import java.lang.ref.{ReferenceQueue, WeakReference}
import scala.reflect.ClassTag

object Predef {

  def memoize[A, B](f: A => B): A => B = {
    val cache = new java.util.HashMap[A, B]()
    a => cache.synchronized {
      if (cache.containsKey(a)) cache.get(a)
      else {
        val b = f(a)
        cache.put(a, b)
        b
      }
    }
  }

  def memoizeWeakKey[A <: AnyRef, B](f: A => B): A => B = {
    val queue = new ReferenceQueue[AnyRef]
    val cache = new java.util.HashMap[IdentityKey, B]()
    a => if (a == null) f(a) else cache.synchronized {
      var stale = queue.poll()
      while (stale != null) {
        cache.remove(stale)
        stale = queue.poll()
      }
      val probe = new IdentityKey(a, null)
      if (cache.containsKey(probe)) cache.get(probe)
      else {
        val b = f(a)
        cache.put(new IdentityKey(a, queue), b)
        b
      }
    }
  }

  private final class IdentityKey(x: AnyRef, queue: ReferenceQueue[AnyRef]) extends WeakReference[AnyRef](x, queue) {
    private val hash = System.identityHashCode(x)
    override def hashCode: Int = hash
    override def equals(o: Any): Boolean = o match {
      case k: IdentityKey => (k eq this) || { val r = get(); r != null && (r eq k.get()) }
      case _ => false
    }
  }

  implicit class WithAsInstanceOfOption(x: Any) {
    def asInstanceOfOption[T: ClassTag]: Option[T] = x match {
      case t: T => Some(t)
      case _ => None
    }
  }

  class allowsExtension
}
