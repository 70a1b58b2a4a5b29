package com.sun.glass.ui.monocle.input.fork

import com.sun.glass.events.{KeyEvent, MouseEvent}
import com.sun.glass.ui.Window

/**
 * The mouse as seen by one glass window: pointer position in screen coordinates, the buttons held
 * (glass `MouseEvent.BUTTON_*` codes, in the order they were pressed) and the modifier keys.
 *
 * The window is fixed at construction; NativeMouseInput delivers the events for this state to
 * that window's view instead of looking a window up by position.
 */
class WindowMouseState(window: Window) {

  private[fork] var win: Window = window
  private[fork] var x: Int = 0
  private[fork] var y: Int = 0
  private[fork] var buttons: List[Int] = Nil
  private[fork] var shift: Boolean = false
  private[fork] var control: Boolean = false
  private[fork] var alt: Boolean = false
  private[fork] var meta: Boolean = false

  def setX(x: Int): Unit = this.x = x
  def setY(y: Int): Unit = this.y = y

  def pressButton(button: Int): Unit = if (!buttons.contains(button)) buttons = buttons :+ button
  def releaseButton(button: Int): Unit = buttons = buttons.filterNot(_ == button)

  def setKeys(shift: Boolean, control: Boolean, alt: Boolean, meta: Boolean): Unit = {
    this.shift = shift
    this.control = control
    this.alt = alt
    this.meta = meta
  }

  /** The button reported with move, drag, enter and exit events: the first one held, else none. */
  private[fork] def button: Int = buttons.headOption.getOrElse(MouseEvent.BUTTON_NONE)

  /** Glass modifier mask: keys plus held buttons. */
  private[fork] def modifiers: Int = {
    var m = 0
    if (shift) m |= KeyEvent.MODIFIER_SHIFT
    if (control) m |= KeyEvent.MODIFIER_CONTROL
    if (alt) m |= KeyEvent.MODIFIER_ALT
    if (meta) m |= KeyEvent.MODIFIER_WINDOWS
    buttons.foreach(b => m |= WindowMouseState.buttonModifier(b))
    m
  }

  /** Copies position, buttons and keys into target; its window is replaced only when it has none. */
  private[fork] def copyTo(target: WindowMouseState): Unit = {
    if (target.win == null) target.win = win
    target.x = x
    target.y = y
    target.buttons = buttons
    target.setKeys(shift, control, alt, meta)
  }

  private[fork] def copy(): WindowMouseState = {
    val c = new WindowMouseState(win)
    copyTo(c)
    c
  }

  override def toString: String =
    s"WindowMouseState[$x,$y buttons=${buttons.mkString(",")} modifiers=$modifiers window=$win]"
}

private[fork] object WindowMouseState {
  def buttonModifier(button: Int): Int = button match {
    case MouseEvent.BUTTON_LEFT => KeyEvent.MODIFIER_BUTTON_PRIMARY
    case MouseEvent.BUTTON_RIGHT => KeyEvent.MODIFIER_BUTTON_SECONDARY
    case MouseEvent.BUTTON_OTHER => KeyEvent.MODIFIER_BUTTON_MIDDLE
    case MouseEvent.BUTTON_BACK => KeyEvent.MODIFIER_BUTTON_BACK
    case MouseEvent.BUTTON_FORWARD => KeyEvent.MODIFIER_BUTTON_FORWARD
    case _ => 0
  }
}
