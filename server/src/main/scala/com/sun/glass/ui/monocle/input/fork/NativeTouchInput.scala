package com.sun.glass.ui.monocle.input.fork

import com.sun.glass.events.TouchEvent
import com.sun.glass.ui.{GestureSupport, TouchInputSupport, View, Window}

/**
 * Turns successive TouchStates into glass touch events for a window's view (every point of a
 * state is reported as pressed, moved, still or released), then hands the state to the
 * synthesizer, which produces the matching mouse events. States without a window go to the
 * window of the previous state, or to `window`. Must run on the JavaFX thread.
 */
class NativeTouchInput(synthesizer: NativeMouseInputSynthesizer, window: Window) {

  private val gestures = new GestureSupport(false)
  private val touches = new TouchInputSupport(gestures.createTouchCountListener(), false)
  private var state: TouchState = new TouchState(window)

  def setState(newState: TouchState): Unit = {
    val old = state
    val next = newState.copy()
    if (next.win == null) next.win = if (old.win != null) old.win else window
    state = next

    var failure: Throwable = null
    def attempt(f: => Unit): Unit = try f catch { case t: Throwable => if (failure == null) failure = t }

    if (old.win != null && old.win != next.win && old.points.nonEmpty) {
      // the touches moved to another window: they end in the old one
      attempt(post(old.win, old.points.map(p => (TouchEvent.TOUCH_RELEASED, p))))
      old.points = Vector.empty
    }
    val released = old.points.filter(p => next.getPointForID(p.id) == null).map(p => (TouchEvent.TOUCH_RELEASED, p))
    val current = next.points.map { p =>
      val before = old.getPointForID(p.id)
      val tpe =
        if (before == null) TouchEvent.TOUCH_PRESSED
        else if (before.x != p.x || before.y != p.y) TouchEvent.TOUCH_MOVED
        else TouchEvent.TOUCH_STILL
      (tpe, p)
    }
    val all = released ++ current
    if (all.exists(_._1 != TouchEvent.TOUCH_STILL)) attempt(post(next.win, all))

    attempt(synthesizer.setState(next))
    if (failure != null) throw failure
  }

  private def post(w: Window, points: Vector[(Int, TouchState.Point)]): Unit = {
    val view: View = if (w == null || w.isClosed) null else w.getView
    if (view != null && !view.isClosed) {
      touches.notifyBeginTouchEvent(view, 0, true, points.size)
      try {
        points.foreach { case (tpe, p) =>
          touches.notifyNextTouchEvent(view, tpe, p.id.toLong, NativeMouseInput.relX(w, p.x), NativeMouseInput.relY(w, p.y), p.x, p.y)
        }
      } finally touches.notifyEndTouchEvent(view)
    }
  }
}
