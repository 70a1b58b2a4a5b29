package com.sun.glass.ui.monocle.input.fork

import com.sun.glass.events.MouseEvent

/**
 * Drives a NativeMouseInput from touches: the pointer follows the primary touch point (the first
 * one down) with the left button held, and is released when that point lifts. Points that come
 * down while another one is primary do not move the pointer; a new primary is chosen only once
 * every point has lifted. The mouse events are marked as synthesized.
 */
class NativeMouseInputSynthesizer(mouseInput: NativeMouseInput) {

  private var primaryID: Option[Int] = None
  /** The primary point lifted while others were still down. */
  private var waitForAllUp = false

  def setState(touch: TouchState): Unit = {
    val mouse = new WindowMouseState(touch.getWindow)
    mouseInput.getState(mouse)
    if (touch.getPointCount == 0) {
      primaryID = None
      waitForAllUp = false
      mouse.releaseButton(MouseEvent.BUTTON_LEFT)
    } else {
      val primary = primaryID.flatMap(id => Option(touch.getPointForID(id)))
      (primary, primaryID) match {
        case (Some(p), _) =>
          moveTo(mouse, p)
        case (None, Some(_)) =>
          // the primary point lifted, others remain: release where the pointer is
          primaryID = None
          waitForAllUp = true
          mouse.releaseButton(MouseEvent.BUTTON_LEFT)
        case (None, None) if !waitForAllUp =>
          val p = touch.getPoint(0)
          primaryID = Some(p.id)
          moveTo(mouse, p)
        case _ =>
      }
    }
    mouseInput.setState(mouse, true)
  }

  private def moveTo(mouse: WindowMouseState, p: TouchState.Point): Unit = {
    mouse.setX(p.x)
    mouse.setY(p.y)
    mouse.pressButton(MouseEvent.BUTTON_LEFT)
  }
}
