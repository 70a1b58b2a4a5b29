package com.sun.glass.ui.monocle.input.fork

import com.sun.glass.ui.Window

/**
 * The touch points currently down on one glass window, in screen coordinates. Points keep the
 * order in which they were added; a point added again with the same id replaces the earlier one.
 */
class TouchState(window: Window) {

  private[fork] var win: Window = window
  private[fork] var points: Vector[TouchState.Point] = Vector.empty

  private[fork] def getWindow: Window = win

  /** Adds a copy of `p` (callers reuse one Point for all points) and returns the copy. */
  def addPoint(p: TouchState.Point): TouchState.Point = {
    val c = p.copy()
    val i = points.indexWhere(_.id == c.id)
    points = if (i >= 0) points.updated(i, c) else points :+ c
    c
  }

  private[fork] def getPointCount: Int = points.size
  private[fork] def getPoint(index: Int): TouchState.Point = points(index)
  private[fork] def getPointForID(id: Int): TouchState.Point = points.find(_.id == id).orNull

  private[fork] def copy(): TouchState = {
    val c = new TouchState(win)
    c.points = points.map(_.copy())
    c
  }

  override def toString: String = s"TouchState[${points.mkString(",")} window=$win]"
}

object TouchState {

  /** One touch point: client id and screen position. */
  class Point {
    var id: Int = 0
    var x: Int = 0
    var y: Int = 0

    private[fork] def copy(): Point = {
      val c = new Point
      c.id = id
      c.x = x
      c.y = y
      c
    }

    override def toString: String = s"Point[id=$id,$x,$y]"
  }
}
