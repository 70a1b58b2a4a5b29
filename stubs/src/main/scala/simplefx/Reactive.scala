// Stand-in for the simplefx library's reactive core, written from the project's callers.
package simplefx

import scala.collection.mutable

trait Reactive {

  trait Disposer {
    def dispose(): Unit
  }

  object Disposer {
    def apply(f: => Unit): Disposer = new Disposer { def dispose(): Unit = f }
  }

  /** Collects the disposers created while it is current, and disposes them all at once. */
  final class DisposeContext extends Disposer {
    private var disposers = List.empty[Disposer]
    var disposed = false
    def add(d: Disposer): Unit = if (disposed) d.dispose() else disposers ::= d
    def dispose(): Unit = {
      disposed = true
      val l = disposers
      disposers = Nil
      l.foreach(_.dispose())
    }
  }

  /** Collects the bindables read while it is current, and the values of `prev` calls. */
  final class Tracker {
    val deps = mutable.LinkedHashSet.empty[ROBindable[_]]
    var prevIndex = 0
  }

  private[simplefx] val contextTL = new ThreadLocal[DisposeContext]
  private[simplefx] val trackerTL = new ThreadLocal[Tracker]
  /** The values of the `prev` calls at the previous evaluation, and the ones of this evaluation. */
  private[simplefx] val prevValuesTL = new ThreadLocal[(mutable.ArrayBuffer[Any], mutable.ArrayBuffer[Any])]

  private[simplefx] def register[D <: Disposer](d: D): D = {
    val ctx = contextTL.get
    if (ctx != null) ctx.add(d)
    d
  }

  private[simplefx] def withContext[T](ctx: DisposeContext)(f: => T): T = {
    val old = contextTL.get
    contextTL.set(ctx)
    try f finally contextTL.set(old)
  }

  private[simplefx] def withTracker[T](t: Tracker)(f: => T): T = {
    val old = trackerTL.get
    trackerTL.set(t)
    try f finally trackerTL.set(old)
  }

  private[simplefx] def track(b: ROBindable[_]): Unit = {
    val t = trackerTL.get
    if (t != null) t.deps += b
  }

  // transactions: updated-blocks run when the outermost transaction ends and the scheduler is stopped
  private class TxState {
    var depth = 0
    var schedulerRunning = false
    val queue = mutable.Queue.empty[() => Unit]
  }
  private val txTL = ThreadLocal.withInitial[TxState](() => new TxState)

  private[simplefx] def transaction[T](f: => T): T = {
    val tx = txTL.get
    tx.depth += 1
    try f finally {
      tx.depth -= 1
      if (tx.depth == 0 && !tx.schedulerRunning) flush(tx)
    }
  }

  private def flush(tx: TxState): Unit = {
    while (tx.queue.nonEmpty) {
      val f = tx.queue.dequeue()
      tx.depth += 1
      try f() finally tx.depth -= 1
    }
  }

  def updated(f: => Unit): Unit = {
    val tx = txTL.get
    if (tx.depth > 0 || tx.schedulerRunning) tx.queue.enqueue(() => f)
    else transaction(f)
  }

  def schedulerIsRunning(): Boolean = txTL.get.schedulerRunning

  def tryStartSchedulerStart(): Boolean = {
    val tx = txTL.get
    if (tx.schedulerRunning) false else { tx.schedulerRunning = true; true }
  }

  def tryStartSchedulerStop(started: Boolean): Unit = if (started) {
    val tx = txTL.get
    tx.schedulerRunning = false
    if (tx.depth == 0) flush(tx)
  }

  def withStart[T](f: => T): T = {
    val started = tryStartSchedulerStart()
    try f finally tryStartSchedulerStop(started)
  }

  private lazy val coreLogger = org.slf4j.LoggerFactory.getLogger("simplefx")

  class Logger {
    def logException(e: Throwable): Unit = coreLogger.error(e.toString, e)
  }
  private lazy val loggerInstance = new Logger
  def getLogger(): Logger = loggerInstance

  def withExceptionHandling(f: => Any): Unit =
    try f catch { case e: Throwable => getLogger().logException(e) }

  /** Runs a handler as its own transaction, not tracked by a binding being evaluated. */
  private[simplefx] def runHandler[T](ctx: DisposeContext)(f: => Any): Unit =
    withTracker(null)(withContext(ctx)(transaction(f)))

  /** A handler of values: a lambda, a function, or a block that ignores the value. */
  abstract class Handler[-T] {
    def apply(v: T): Any
  }
  implicit def functionToHandler[T](f: T => Any): Handler[T] = new Handler[T] { def apply(v: T) = f(v) }
  implicit def blockToHandler[T](f: => Any): Handler[T] = new Handler[T] { def apply(v: T) = f }

  trait Event[T] {
    /** Calls f on each value, without registering the subscription anywhere. */
    def subscribe(f: T => Unit): Disposer

    def -->(h: => Handler[T]): Disposer = {
      val ctx = contextTL.get
      register(subscribe(v => runHandler(ctx)(h(v))))
    }
  }

  class EventEmitter[T] extends Event[T] {
    private var listeners = Vector.empty[T => Unit]
    def subscribe(f: T => Unit): Disposer = {
      listeners :+= f
      Disposer { listeners = listeners.filterNot(_ eq f) }
    }
    def emit(v: T): Unit = transaction(listeners.foreach(_(v)))
  }

  def createEventEmitter[T]: EventEmitter[T] = new EventEmitter[T]

  abstract class ROBindable[T] {
    type tt = T
    private[simplefx] def current: T
    private[this] var listeners = Vector.empty[T => Unit]

    def v: T = { track(this); current }
    def get: T = v
    def getSilent(): T = current
    def toROB: ROBindable[T] = this

    private[simplefx] def addListener(f: T => Unit): Disposer = {
      listeners :+= f
      Disposer { listeners = listeners.filterNot(_ eq f) }
    }
    private[simplefx] def fire(value: T): Unit = transaction(listeners.foreach(_(value)))

    def onChange: Event[T] = new Event[T] {
      def subscribe(f: T => Unit): Disposer = addListener(f)
    }

    /**
     * Listens with the handler: at once, or while the scheduler is started, once with the latest
     * value when it stops.
     */
    private def addHandler(ctx: DisposeContext, h: => Handler[T]): Disposer = {
      var pending = false
      var disposed = false
      val d = addListener { v =>
        if (!schedulerIsRunning()) runHandler(ctx)(h(v))
        else if (!pending) {
          pending = true
          txTL.get.queue.enqueue { () =>
            pending = false
            if (!disposed) runHandler(ctx)(h(current))
          }
        }
      }
      Disposer { disposed = true; d.dispose() }
    }

    /** Runs the handler with the current value now and on every change. */
    def -->(h: => Handler[T]): Disposer = {
      val ctx = contextTL.get
      val d = addHandler(ctx, h)
      runHandler(ctx)(h(current))
      register(d)
    }

    /** Runs the handler on every change, not for the current value. */
    def -->*(h: => Handler[T]): Disposer = {
      val ctx = contextTL.get
      register(addHandler(ctx, h))
    }

    /** Runs the handler now and on every change, disposing what the previous run created. */
    def ==>(h: => Handler[T]): Disposer = {
      var child = new DisposeContext
      def run(v: T): Unit = {
        child.dispose()
        child = new DisposeContext
        runHandler(child)(h(v))
      }
      val d = addListener(run)
      run(current)
      register(Disposer { d.dispose(); child.dispose() })
    }

    override def toString = s"Bindable($current)"
  }

  /** A read/write bindable; a binding set by `<--` is replaced by the next `<--` or `:=`. */
  abstract class Bindable[T] extends ROBindable[T] {
    private[this] var binding: Binding = null

    /** Writes the value where it is held, without touching the binding. */
    private[simplefx] def setCurrent(v: T): Unit

    def set(v: T): Unit = {
      unbind()
      setCurrent(v)
    }
    def :=(v: T): Unit = set(v)

    def <--(e: => T): this.type = bindTo(e, weak = true)

    /** A weak binding is dropped with its bindable; a strong one is kept by what it reads. */
    private[simplefx] def bindTo(e: => T, weak: Boolean): this.type = {
      unbind()
      binding = new Binding(() => e, weak)
      register(binding)
      binding.evaluate()
      this
    }

    private[simplefx] def unbind(): Unit = if (binding != null) {
      binding.dispose()
      binding = null
    }

    private final class Binding(e: () => T, weak: Boolean) extends Disposer {
      private var deps = List.empty[Disposer]
      private var child = new DisposeContext
      private var prevs = mutable.ArrayBuffer.empty[Any]
      private var disposed = false
      private var evaluating = false
      private var dirty = false

      def evaluate(): Unit = if (!disposed) {
        if (evaluating) dirty = true
        else {
          evaluating = true
          try {
            do {
              dirty = false
              deps.foreach(_.dispose())
              child.dispose()
              child = new DisposeContext
              val tracker = new Tracker
              val oldPrevs = prevValuesTL.get
              val nextPrevs = mutable.ArrayBuffer.empty[Any]
              prevValuesTL.set((prevs, nextPrevs))
              val value = try withTracker(tracker)(withContext(child)(e())) finally {
                prevValuesTL.set(oldPrevs)
                prevs = nextPrevs
              }
              val ref = if (weak) new java.lang.ref.WeakReference(this) else null
              deps = tracker.deps.toList.filter(_ ne Bindable.this).map { dep =>
                var d: Disposer = null
                d = dep.addListener { _ =>
                  val b = if (weak) ref.get else this
                  if (b == null) d.dispose() else b.evaluate()
                }
                d
              }
              setCurrent(value)
            } while (dirty && !disposed)
          } finally evaluating = false
        }
      }

      def dispose(): Unit = {
        disposed = true
        deps.foreach(_.dispose())
        deps = Nil
        child.dispose()
      }
    }
  }

  class Var[T](init: T) extends Bindable[T] {
    private[this] var value: T = init
    private[simplefx] def current: T = value
    private[simplefx] def setCurrent(v: T): Unit = if (value != v) {
      value = v
      fire(v)
    }
  }

  object Var {
    def apply[T](init: T): Var[T] = new Var(init)
    /** A reactive computed value that can still be set. */
    def cheap[T](e: => T): Var[T] = new Var[T](null.asInstanceOf[T]) <-- e
    private[simplefx] def strong[T](e: => T): Var[T] = new Var[T](null.asInstanceOf[T]).bindTo(e, weak = false)
  }

  type B[T] = Bindable[T]
  type ROB[T] = ROBindable[T]

  object Bindable {
    def apply[T](e: => T): Bindable[T] = Var[T](withTracker(null)(e))
  }

  /** A read-only bindable backed by a getter and a way to listen to it. */
  class PropertyBindable[T](getter: () => T, setter: T => Unit, listen: (() => Unit) => Disposer) extends Bindable[T] {
    private[this] var listening: Disposer = null
    private[simplefx] def current: T = getter()
    private[simplefx] def setCurrent(v: T): Unit = if (getter() != v) setter(v)
    override private[simplefx] def addListener(f: T => Unit): Disposer = {
      if (listening == null) listening = listen(() => fire(getter()))
      super.addListener(f)
    }
  }

  /** A bindable bound to an expression. */
  def <--[T](e: => T): Bindable[T] = Var.cheap(e)

  /** A bindable that starts with init and then follows e, which may read the bindable itself. */
  def initBound[T](init: T, e: => T): Bindable[T] = {
    val r = Var[T](init)
    updated(r <-- e)
    r
  }

  /** A constant bindable. */
  def :=[T](v: T): Bindable[T] = Var(v)

  /** The bindable that is this bindable, e.g. an alias of a JavaFX property. */
  def <*>[T](b: ROBindable[T]): ROBindable[T] = b

  /** The bindable for an annotated member's initializer. */
  def bindableOf[T](m: BindableMagnet[T]): Bindable[T] = m.bindable.asInstanceOf[Bindable[T]]

  /** The bindable that follows a JavaFX value. */
  def <*>[T](o: javafx.beans.value.ObservableValue[T]): ROBindable[T] =
    new PropertyBindable[T](() => o.getValue, _ => throw new UnsupportedOperationException, f => {
      val l: javafx.beans.InvalidationListener = _ => f()
      o.addListener(l)
      Disposer(o.removeListener(l))
    })

  implicit def bindableToValue[T](b: Bindable[T]): T = b.v

  object Unboxer {
    implicit def normalGetValue[T](b: ROBindable[T]): T = b.v
  }

  object BindableTypeExtractor

  class Condition(cond: => Boolean) {
    private def edges(onTrue: => Unit, onFalse: => Unit): Disposer = {
      var last = false
      var d: Disposer = null
      val c = Var.strong(cond)
      def check(v: Boolean): Unit = if (v != last) {
        last = v
        if (v) onTrue else onFalse
      }
      val l = c.addListener(check)
      d = Disposer { l.dispose(); c.unbind() }
      check(c.getSilent())
      d
    }

    /** Runs body each time the condition becomes true. */
    def -->(body: => Any): Disposer = {
      val ctx = contextTL.get
      register(edges(runHandler(ctx)(body), ()))
    }

    /** Runs body while the condition holds, disposing what it created when the condition ends. */
    def ==>(body: => Any): Disposer = {
      var child = new DisposeContext
      val d = edges({
        child = new DisposeContext
        runHandler(child)(body)
      }, child.dispose())
      register(Disposer { d.dispose(); child.dispose() })
    }
  }

  def when(cond: => Boolean): Condition = new Condition(cond)

  class OnceCondition(cond: => Boolean) {
    def -->(body: => Any): Disposer = {
      val ctx = contextTL.get
      var done = false
      var d: Disposer = null
      val c = Var.strong(cond)
      def check(v: Boolean): Unit = if (v && !done) {
        done = true
        if (d != null) d.dispose()
        runHandler(ctx)(body)
      }
      val l = c.addListener(check)
      d = Disposer { l.dispose(); c.unbind() }
      check(c.getSilent())
      if (done) d.dispose()
      register(d)
    }
  }

  def onceWhen(cond: => Boolean): OnceCondition = new OnceCondition(cond)

  def ImplyOperatorForEvent[T](e: => T): ROBindable[T] = Var.strong(e)

  def onDispose(f: => Unit): Disposer = register(Disposer(f))

  def DetectedDisposer(f: => Unit): Disposer = onDispose(f)

  /**
   * The value e had at the previous evaluation of the binding being evaluated; its current value
   * where this call was not reached then.
   */
  def prev[T](e: => T): T = {
    val value = e
    val prevs = prevValuesTL.get
    val t = trackerTL.get
    if (prevs == null || t == null) value
    else {
      val i = t.prevIndex
      t.prevIndex += 1
      prevs._2 += value
      if (i < prevs._1.length) prevs._1(i).asInstanceOf[T] else value
    }
  }

  trait Minus[T] { def minus(a: T, b: T): T }
  implicit val intMinus: Minus[Int] = (a, b) => a - b
  implicit val doubleMinus: Minus[Double] = (a, b) => a - b
  implicit val longMinus: Minus[Long] = (a, b) => a - b

  /** The current value of e less its previous value. */
  def Δ[T](e: => T)(implicit m: Minus[T]): T = {
    val value = e
    m.minus(value, prev(value))
  }

  implicit class ListBindableOps[T](b: Bindable[List[T]]) {
    /** Adds x for as long as the current disposal context lives. */
    def <++(x: T): Disposer = {
      b.setCurrent(b.getSilent() :+ x)
      onDispose {
        val l = b.getSilent()
        val i = l.indexWhere(_.asInstanceOf[AnyRef] eq x.asInstanceOf[AnyRef])
        if (i >= 0) b.setCurrent(l.patch(i, Nil, 1))
      }
    }
  }

  /** Runs f without tracking its reads. */
  def withGetter[T](g: DefaultBindableGetter.type)(f: => T): T = withTracker(null)(f)
  object DefaultBindableGetter

  /** Runs f under the root disposal context, so what it creates outlives the current one. */
  def withDetectDisposer[T](d: DefaultDetectDisposer.type)(f: => T): T = withContext(null)(f)
  object DefaultDetectDisposer
}

/** What the annotation macros turn an initializer into: a value, a bindable, or a JavaFX property. */
final class BindableMagnet[T](val bindable: Reactive#Bindable[T])

object BindableMagnet {
  import javafx.beans.{property => jp, value => jv}
  import core._

  private def observe[T](o: javafx.beans.Observable, get: () => T, set: T => Unit): BindableMagnet[T] =
    new BindableMagnet[T](new PropertyBindable[T](get, set, f => {
      val l: javafx.beans.InvalidationListener = _ => f()
      o.addListener(l)
      Disposer(o.removeListener(l))
    }))

  private def setter[T](o: AnyRef, f: T => Unit): T => Unit = v => o match {
    case w: jv.WritableValue[_] => f(v)
    case _ => throw new UnsupportedOperationException(s"$o is read-only")
  }

  implicit def fromBindable[T](b: Bindable[T]): BindableMagnet[T] = new BindableMagnet(b)
  implicit def fromDouble(p: jv.ObservableDoubleValue): BindableMagnet[Double] =
    observe(p, () => p.get, setter(p, v => p.asInstanceOf[jv.WritableDoubleValue].set(v)))
  implicit def fromInt(p: jv.ObservableIntegerValue): BindableMagnet[Int] =
    observe(p, () => p.get, setter(p, v => p.asInstanceOf[jv.WritableIntegerValue].set(v)))
  implicit def fromBoolean(p: jv.ObservableBooleanValue): BindableMagnet[Boolean] =
    observe(p, () => p.get, setter(p, v => p.asInstanceOf[jv.WritableBooleanValue].set(v)))
  implicit def fromObservable[T](p: jv.ObservableObjectValue[T]): BindableMagnet[T] =
    observe(p, () => p.get, setter(p, v => p.asInstanceOf[jv.WritableValue[T]].setValue(v)))
  implicit def fromString(p: jv.ObservableStringValue): BindableMagnet[String] =
    observe(p, () => p.get, setter(p, v => p.asInstanceOf[jv.WritableValue[String]].setValue(v)))
  implicit def fromList[T](l: javafx.collections.ObservableList[T]): BindableMagnet[List[T]] = {
    import scala.jdk.CollectionConverters._
    observe(l, () => l.asScala.toList, v => l.setAll(v.asJava))
  }
  implicit def fromValue[T](v: T): BindableMagnet[T] = new BindableMagnet(Var(v))
}
