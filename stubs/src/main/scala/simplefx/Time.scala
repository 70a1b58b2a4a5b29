// Stand-in for the simplefx library's time values, clock and timers, written from the project's callers.
package simplefx

import javafx.animation.AnimationTimer
import javafx.application.Platform
import scala.collection.mutable

/** A point in time or a span of time, in nanoseconds. */
final class Time(val ns: Double) extends Ordered[Time] {
  def nanos: Long = ns.toLong
  def +(o: Time): Time = new Time(ns + o.ns)
  def -(o: Time): Time = new Time(ns - o.ns)
  def unary_- : Time = new Time(-ns)
  def %(o: Time): Time = new Time(ns % o.ns)
  def /(o: Time): Double = ns / o.ns
  def /(d: Double): Time = new Time(ns / d)
  def *(d: Double): Time = new Time(ns * d)
  def div(o: Time): Long = (ns / o.ns).toLong
  def max(o: Time): Time = if (this >= o) this else o
  def min(o: Time): Time = if (this <= o) this else o
  def toDate: java.util.Date = new java.util.Date((ns / 1e6).toLong)
  def compare(o: Time): Int = java.lang.Double.compare(ns, o.ns)
  override def equals(o: Any): Boolean = o match {
    case t: Time => t.ns == ns
    case _ => false
  }
  override def hashCode: Int = ns.hashCode
  override def toString: String = s"${ns / 1e9} s"
}

object Time {
  def apply(ns: Double): Time = new Time(ns)
  implicit val ordering: Ordering[Time] = Ordering.fromLessThan(_ < _)
  implicit def toDuration(t: Time): javafx.util.Duration = javafx.util.Duration.millis(t.ns / 1e6)
}

trait TimeSupport { self: Reactive =>

  type Time = simplefx.Time
  val Time = simplefx.Time

  val nanosecond = Time(1)
  val millisecond = Time(1e6)
  val second = Time(1e9)
  val minute = second * 60
  val hour = minute * 60
  val day = hour * 24
  val week = day * 7
  val month = day * 30
  val year = day * 365

  implicit class TimeUnits(x: Double) {
    def s: Time = second * x
    def m: Time = minute * x
    def *(t: Time): Time = t * x
  }
  implicit class TimeUnitsInt(x: Int) {
    def s: Time = second * x
    def m: Time = minute * x
    def *(t: Time): Time = t * x
  }
  implicit class TimeUnitsLong(x: Long) {
    def s: Time = second * x.toDouble
    def m: Time = minute * x.toDouble
    def *(t: Time): Time = t * x.toDouble
  }

  implicit val timeMinus: Minus[Time] = (a, b) => a - b

  def systemTime: Time = Time(System.currentTimeMillis() * 1e6)

  // the frame clock: advanced on each JavaFX pulse, which also runs the timers
  private val clock = Var[Time](systemTime)
  private val frameEmitter = createEventEmitter[Unit]
  private var clockStarted = false
  @volatile private var frames = 0
  @volatile private var framerateValue = 0
  private var framerateSince = System.nanoTime()

  private def ensureClock(): Unit = if (!clockStarted) {
    try {
      Platform.runLater(() => if (!clockStarted) {
        clockStarted = true
        new AnimationTimer {
          def handle(now: Long): Unit = onPulse()
        }.start()
      })
    } catch { case _: IllegalStateException => }
  }

  // pulses run with the scheduler started, as the timers' handlers expect
  private def onPulse(): Unit = transaction(withStart {
    frames += 1
    if (System.nanoTime() - framerateSince >= 1e9) {
      framerateValue = frames
      frames = 0
      framerateSince = System.nanoTime()
    }
    clock := systemTime
    runTimers()
    frameEmitter.emit(())
  })

  /** The time of the current frame; reading it in a binding makes the binding follow the clock. */
  def time(): Time = {
    ensureClock()
    clock.v
  }

  def framerate: Int = framerateValue

  private class Timer(var due: Time, val period: Option[Time], val f: () => Unit) {
    var cancelled = false
  }
  private val timers = mutable.ArrayBuffer.empty[Timer]

  private def runTimers(): Unit = {
    val now = clock.getSilent()
    val dueTimers = timers.synchronized(timers.filter(t => !t.cancelled && t.due <= now).toList)
    dueTimers.foreach { t =>
      t.period match {
        case Some(p) => t.due = if (t.due + p <= now) now + p else t.due + p
        case None => t.cancelled = true
      }
      t.f()
    }
    timers.synchronized(timers.filterInPlace(!_.cancelled))
  }

  private def schedule(delay: Time, period: Option[Time], f: () => Unit): Disposer = {
    ensureClock()
    val t = new Timer(systemTime + delay, period, f)
    timers.synchronized(timers += t)
    Disposer { t.cancelled = true }
  }

  final class TimerEvent(delay: Time, period: Option[Time]) extends Event[Time] {
    def subscribe(f: Time => Unit): Disposer = schedule(delay, period, () => f(clock.getSilent()))
  }

  def every(t: Time): Event[Time] = new TimerEvent(t, Some(t))
  def in(t: Time): Event[Time] = new TimerEvent(t, None)

  def nextFrame(): Event[Unit] = new Event[Unit] {
    def subscribe(f: Unit => Unit): Disposer = {
      ensureClock()
      var d: Disposer = null
      var done = false
      d = frameEmitter.subscribe { _ =>
        if (!done) {
          done = true
          d.dispose()
          f(())
        }
      }
      d
    }
  }

  def everyFrame: Event[Unit] = new Event[Unit] {
    def subscribe(f: Unit => Unit): Disposer = {
      ensureClock()
      frameEmitter.subscribe(f)
    }
  }

  def sleep(t: Time): Unit = Thread.sleep((t.ns / 1e6).toLong)

  def isApplicationThread(): Boolean = Platform.isFxApplicationThread

  def runLater(f: => Any): Unit = Platform.runLater(() => runHandler(null)(f))

  /** Runs f on the next animation pulse. */
  def runAsAnimation(f: => Any): Unit = {
    val d = nextFrame().subscribe(_ => runHandler(null)(f))
  }

  /** Runs f on the JavaFX thread, with the scheduler started, and returns its value. */
  def inFX[T](f: => T): T = {
    if (Platform.isFxApplicationThread) transaction(withStart(f))
    else {
      val task = new java.util.concurrent.FutureTask[T](() => transaction(withStart(f)))
      Platform.runLater(task)
      try task.get() catch {
        case e: java.util.concurrent.ExecutionException => throw e.getCause
      }
    }
  }
}
