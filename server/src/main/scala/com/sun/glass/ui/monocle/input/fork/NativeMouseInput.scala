package com.sun.glass.ui.monocle.input.fork

import java.lang.reflect.{InvocationTargetException, Method}

import com.sun.glass.events.MouseEvent
import com.sun.glass.ui.{Application, Clipboard, View, Window}

/**
 * Turns successive WindowMouseStates into glass mouse events for the window each state is bound
 * to. `setState` compares the new state with the current one and delivers, in this order: exit
 * (from the window the pointer was over), enter, move or drag, one press per newly held button,
 * one release per let-go button. The events are delivered synchronously to the view of the
 * window (`View.notifyMouse`), so setState must run on the JavaFX thread.
 *
 * The pointer is over a window while it lies inside the window's bounds, or while a button that
 * went down in that window is held (a grab). Outside it, a state without buttons produces only
 * the exit event.
 *
 * After `notifyDragStart` (a drag-and-drop gesture began), moves become drag-enter/over/leave
 * events and releasing the button drops, ends the gesture at the source view and lets the
 * toolkit's drag-and-drop loop return.
 */
class NativeMouseInput {

  /** Current state; callers may replace it (reflectively) by a state bound to their window. */
  private var state: WindowMouseState = new WindowMouseState(null)

  /** Window the pointer is over (got the last enter event), or null. */
  private var hovered: Window = null

  private var dragInProgress = false
  private var dragButton = MouseEvent.BUTTON_NONE
  private var dragSource: View = null
  private var dragTarget: View = null

  /** Copies the current position, buttons and keys into `target` (which keeps its own window). */
  def getState(target: WindowMouseState): Unit = state.copyTo(target)

  def setState(newState: WindowMouseState, synthesized: Boolean): Unit = {
    import NativeMouseInput._

    val old = state
    val next = newState.copy()
    if (next.win == null) next.win = old.win
    val window = next.win
    val events = List.newBuilder[() => Unit]

    val oldHovered = hovered
    val usable = window != null && !window.isClosed && window.getView != null && !window.getView.isClosed
    val inside = usable && contains(window, next.x, next.y)
    val grab = old.buttons.nonEmpty && oldHovered == window
    val newHovered = if (usable && window.isEnabled && (inside || grab || next.buttons.nonEmpty)) window else null
    val moved = old.x != next.x || old.y != next.y
    val pressed = next.buttons.filterNot(old.buttons.contains)
    val released = old.buttons.filterNot(next.buttons.contains)

    if (dragInProgress) {
      val target = if (usable && inside) window.getView else null
      // like desktop platforms: move by default, copy with control, link with control and shift
      val action =
        if (next.control && next.shift) Clipboard.ACTION_REFERENCE
        else if (next.control) Clipboard.ACTION_COPY
        else Clipboard.ACTION_MOVE
      if (dragTarget != null && dragTarget != target) {
        val v = dragTarget
        events += (() => glass.dragLeave(v))
      }
      if (target != null && target != dragTarget) {
        events += (() => glass.dragEnter(target, relX(window, next.x), relY(window, next.y), next.x, next.y, action))
      }
      if (target != null && (moved || target != dragTarget)) {
        events += (() => glass.dragOver(target, relX(window, next.x), relY(window, next.y), next.x, next.y, action))
      }
      dragTarget = target
      if (released.contains(dragButton) || next.buttons.isEmpty) {
        val source = dragSource
        dragInProgress = false
        dragSource = null
        dragTarget = null
        events += { () =>
          val performed =
            if (target != null) glass.dragDrop(target, relX(window, next.x), relY(window, next.y), next.x, next.y, action)
            else Clipboard.ACTION_NONE
          try {
            if (source != null && !source.isClosed) glass.dragEnd(source, performed)
          } finally glass.leaveToolkitDnDLoop()
        }
        // the release itself still reaches the window, so the scene sees the button go up
        if (newHovered != null) {
          val v = window.getView
          released.foldLeft(old.buttons) { (held, b) =>
            val after = held.filterNot(_ == b)
            val m = modifiersOf(next, after)
            events += (() => glass.mouse(v, MouseEvent.UP, b, relX(window, next.x), relY(window, next.y), next.x, next.y, m, synthesized))
            after
          }
        }
      }
      hovered = newHovered
    } else {
      if (oldHovered != null && oldHovered != newHovered && !oldHovered.isClosed && oldHovered.getView != null) {
        val v = oldHovered.getView
        val (ox, oy, ob, om) = (old.x, old.y, old.button, modifiersOf(next, old.buttons))
        events += (() => glass.mouse(v, MouseEvent.EXIT, ob, relX(oldHovered, ox), relY(oldHovered, oy), ox, oy, om, synthesized))
      }
      if (usable && !window.isEnabled && pressed.nonEmpty) {
        events += (() => glass.focusDisabled(window))
      }
      if (newHovered != null) {
        val v = window.getView
        val rx = relX(window, next.x)
        val ry = relY(window, next.y)
        val heldBefore = modifiersOf(next, old.buttons)
        val buttonBefore = old.button
        if (newHovered != oldHovered) {
          events += (() => glass.mouse(v, MouseEvent.ENTER, buttonBefore, rx, ry, next.x, next.y, heldBefore, synthesized))
        }
        if (moved || newHovered != oldHovered) {
          val tpe = if (old.buttons.nonEmpty) MouseEvent.DRAG else MouseEvent.MOVE
          events += (() => glass.mouse(v, tpe, buttonBefore, rx, ry, next.x, next.y, heldBefore, synthesized))
        }
        val afterPress = pressed.foldLeft(old.buttons) { (held, b) =>
          val after = held :+ b
          val m = modifiersOf(next, after)
          events += (() => glass.mouse(v, MouseEvent.DOWN, b, rx, ry, next.x, next.y, m, synthesized))
          after
        }
        released.foldLeft(afterPress) { (held, b) =>
          val after = held.filterNot(_ == b)
          val m = modifiersOf(next, after)
          events += (() => glass.mouse(v, MouseEvent.UP, b, rx, ry, next.x, next.y, m, synthesized))
          after
        }
      }
      hovered = newHovered
    }

    // The state is updated before anything is delivered: a handler may start a nested event loop
    // (drag and drop does) in which further states arrive.
    state = next
    deliver(events.result())
  }

  /**
   * A drag-and-drop gesture started at the current pointer position: from now on the pointer
   * drags data instead of moving the mouse, until the button is released.
   */
  def notifyDragStart(): Unit = {
    dragInProgress = true
    dragButton = state.button
    val w = if (hovered != null) hovered else state.win
    dragSource = if (w != null) w.getView else null
    dragTarget = null
  }
}

object NativeMouseInput {

  private[fork] def contains(w: Window, x: Int, y: Int): Boolean =
    x >= w.getX && y >= w.getY && x < w.getX + w.getWidth && y < w.getY + w.getHeight

  private[fork] def relX(w: Window, x: Int): Int = x - w.getX - (if (w.getView != null) w.getView.getX else 0)
  private[fork] def relY(w: Window, y: Int): Int = y - w.getY - (if (w.getView != null) w.getView.getY else 0)

  private def modifiersOf(keys: WindowMouseState, buttons: List[Int]): Int = {
    val s = new WindowMouseState(null)
    keys.copyTo(s)
    s.buttons = buttons
    s.modifiers
  }

  /** Runs every event; a failing one does not stop the rest, and the first failure is rethrown. */
  private[fork] def deliver(events: List[() => Unit]): Unit = {
    var failure: Throwable = null
    events.foreach { e =>
      try e()
      catch { case t: Throwable => if (failure == null) failure = t }
    }
    if (failure != null) throw failure
  }

  /** Access to the protected notify methods of glass views and windows (Monocle's are not public). */
  private[fork] object glass {
    private val I = java.lang.Integer.TYPE
    private val B = java.lang.Boolean.TYPE

    private def method(c: Class[_], name: String, params: Class[_]*): Method = {
      val m = c.getDeclaredMethod(name, params: _*)
      m.setAccessible(true)
      m
    }

    private lazy val notifyMouse = method(classOf[View], "notifyMouse", I, I, I, I, I, I, I, B, B)
    private lazy val notifyDragEnter = method(classOf[View], "notifyDragEnter", I, I, I, I, I)
    private lazy val notifyDragOver = method(classOf[View], "notifyDragOver", I, I, I, I, I)
    private lazy val notifyDragDrop = method(classOf[View], "notifyDragDrop", I, I, I, I, I)
    private lazy val notifyDragLeave = method(classOf[View], "notifyDragLeave")
    private lazy val notifyDragEnd = method(classOf[View], "notifyDragEnd", I)
    private lazy val notifyFocusDisabled = method(classOf[Window], "notifyFocusDisabled")

    private def call(m: Method, target: AnyRef, args: AnyRef*): AnyRef =
      try m.invoke(target, args: _*)
      catch { case e: InvocationTargetException if e.getCause != null => throw e.getCause }

    private def int(i: Int): AnyRef = Integer.valueOf(i)

    def mouse(v: View, tpe: Int, button: Int, x: Int, y: Int, xAbs: Int, yAbs: Int, modifiers: Int, synthesized: Boolean): Unit =
      if (!v.isClosed) {
        call(notifyMouse, v, int(tpe), int(button), int(x), int(y), int(xAbs), int(yAbs), int(modifiers),
          java.lang.Boolean.FALSE /* popup trigger: context menus arrive as menu events */, java.lang.Boolean.valueOf(synthesized))
      }

    def dragEnter(v: View, x: Int, y: Int, xAbs: Int, yAbs: Int, action: Int): Int =
      call(notifyDragEnter, v, int(x), int(y), int(xAbs), int(yAbs), int(action)).asInstanceOf[Integer].intValue
    def dragOver(v: View, x: Int, y: Int, xAbs: Int, yAbs: Int, action: Int): Int =
      call(notifyDragOver, v, int(x), int(y), int(xAbs), int(yAbs), int(action)).asInstanceOf[Integer].intValue
    def dragDrop(v: View, x: Int, y: Int, xAbs: Int, yAbs: Int, action: Int): Int =
      call(notifyDragDrop, v, int(x), int(y), int(xAbs), int(yAbs), int(action)).asInstanceOf[Integer].intValue
    def dragLeave(v: View): Unit = call(notifyDragLeave, v)
    def dragEnd(v: View, action: Int): Unit = call(notifyDragEnd, v, int(action))

    def focusDisabled(w: Window): Unit = call(notifyFocusDisabled, w)

    /**
     * On Monocle, starting a drag-and-drop gesture runs a nested event loop until the gesture
     * ends, and marks Monocle's own mouse input as dragging. That input never sees our events, so
     * the loop is left here (only if Monocle marked a drag).
     */
    def leaveToolkitDnDLoop(): Unit = {
      val app = Application.GetApplication()
      if (app == null || app.getClass.getName != "com.sun.glass.ui.monocle.MonocleApplication") return
      val mouseInputClass = Class.forName("com.sun.glass.ui.monocle.MouseInput", true, app.getClass.getClassLoader)
      val mouseInput = method(mouseInputClass, "getInstance").invoke(null)
      val dragField = mouseInputClass.getDeclaredField("dragInProgress")
      dragField.setAccessible(true)
      if (dragField.getBoolean(mouseInput)) {
        dragField.setBoolean(mouseInput, false)
        call(method(app.getClass, "leaveDndEventLoop"), app)
      }
    }
  }
}
