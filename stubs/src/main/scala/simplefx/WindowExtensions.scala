// Stand-in for the simplefx library's extension members on scenes and windows, written from the project's callers.
package simplefx

import javafx.scene.{Cursor, Node, Parent, Scene}
import javafx.scene.paint.Paint
import javafx.stage.{PopupWindow, Stage, Window}
import simplefx.core.{Bindable, ROBindable}
import Ext._

class SceneExtension(s: Scene) {
  def windowBindable: ROBindable[Window] = roProp(s, "window")(s.windowProperty)
  def window: Window = windowBindable.v
  def rootBindable: Bindable[Parent] = prop(s, "root")(s.rootProperty)
  def root: Parent = rootBindable.v
  def fillBindable: Bindable[Paint] = prop(s, "fill")(s.fillProperty)
  def fill: Paint = fillBindable.v
  def cursorBindable: Bindable[Cursor] = prop(s, "cursor")(s.cursorProperty)
  def focusOwner: Node = roProp(s, "focusOwner")(s.focusOwnerProperty).v
  def width: Double = roDbl(s, "width")(s.widthProperty).v
  def height: Double = roDbl(s, "height")(s.heightProperty).v
  def whBindable: ROBindable[(Double, Double)] = roDbl2(s, "wh")(s.widthProperty, s.heightProperty)
  def wh: (Double, Double) = whBindable.v
  def xy: (Double, Double) = roDbl2(s, "xy")(s.xProperty, s.yProperty).v
  def stylesheets_=(v: List[String]): Unit = list(s, "stylesheets")(s.getStylesheets).set(v)
}

class WindowExtension(w: Window) {
  def sceneBindable: ROBindable[Scene] = roProp(w, "scene")(w.sceneProperty)
  def scene: Scene = sceneBindable.v
  def showing: Boolean = roBool(w, "showing")(w.showingProperty).v
  def x: Double = roDbl(w, "x")(w.xProperty).v
  def y: Double = roDbl(w, "y")(w.yProperty).v
  def xyBindable: Bindable[(Double, Double)] =
    multi(w, "xy")((w.getX, w.getY))(v => { w.setX(v._1); w.setY(v._2) })(Seq(w.xProperty, w.yProperty))
  def xy: (Double, Double) = xyBindable.v
  def xy_=(v: (Double, Double)): Unit = xyBindable.set(v)
  def wh: (Double, Double) = roDbl2(w, "wh")(w.widthProperty, w.heightProperty).v
}

class PopupWindowExtension(p: PopupWindow) extends WindowExtension(p) {
  def anchorX: Double = roDbl(p, "anchorX")(p.anchorXProperty).v
  def anchorY: Double = roDbl(p, "anchorY")(p.anchorYProperty).v
  def autoFix: Boolean = bool(p, "autoFix")(p.autoFixProperty).v
  def ownerWindow: Window = roProp(p, "ownerWindow")(p.ownerWindowProperty).v
}

class StageExtension(s: Stage) extends WindowExtension(s) {
  def title: String = prop(s, "title")(s.titleProperty).v
  /** The owner given by initOwner; it cannot change once set, so it is a plain value. */
  def owner: Window = s.getOwner
}
