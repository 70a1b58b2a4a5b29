// Stand-in for the simplefx library's extension members on JavaFX nodes, written from the project's callers.
package simplefx

import javafx.event.ActionEvent
import javafx.geometry.{Bounds, Insets, NodeOrientation, Point3D, Rectangle2D, VPos}
import javafx.scene.{Cursor, Group, Node, Parent, SubScene}
import javafx.scene.canvas.Canvas
import javafx.scene.control.{Button, Control, Labeled, ScrollPane, Skin, TableRow, TableView, TextInputControl}
import javafx.scene.effect.{BlendMode, Effect}
import javafx.scene.image.{Image, ImageView}
import javafx.scene.input.{ContextMenuEvent, DragEvent, KeyEvent, MouseButton, MouseEvent, ScrollEvent}
import javafx.scene.layout.{Background, Border, Pane, Region}
import javafx.scene.media.{MediaPlayer, MediaView}
import javafx.scene.paint.Paint
import javafx.scene.shape._
import javafx.scene.text.{Font, Text, TextAlignment, TextBoundsType}
import javafx.scene.transform.Transform
import javafx.scene.web.WebView
import simplefx.core.{Bindable, Disposer, ListBindableOps, ROBindable}
import Ext._

class NodeExtension(n: Node) {
  def sceneBindable: ROBindable[javafx.scene.Scene] = roProp(n, "scene")(n.sceneProperty)
  def scene: javafx.scene.Scene = sceneBindable.v
  def focused: Boolean = roBool(n, "focused")(n.focusedProperty).v
  def effectiveNodeOrientation: NodeOrientation = roProp(n, "effectiveNodeOrientation")(n.effectiveNodeOrientationProperty).v
  def parent: Parent = roProp(n, "parent")(n.parentProperty).v
  def visibleBindable: Bindable[Boolean] = bool(n, "visible")(n.visibleProperty)
  def visible: Boolean = visibleBindable.v
  def rotate: Double = dbl(n, "rotate")(n.rotateProperty).v
  def rotationAxis: Point3D = prop(n, "rotationAxis")(n.rotationAxisProperty).v
  def localToSceneTransform: Transform = roProp(n, "localToSceneTransform")(n.localToSceneTransformProperty).v
  def transform: Transform = transforms(n).v
  def managed: Boolean = bool(n, "managed")(n.managedProperty).v
  def layoutBoundsBindable: ROBindable[Bounds] = roProp(n, "layoutBounds")(n.layoutBoundsProperty)
  def layoutBounds: Bounds = layoutBoundsBindable.v
  def viewOrder: Double = dbl(n, "viewOrder")(n.viewOrderProperty).v
  def id: String = prop(n, "id")(n.idProperty).v
  def styleClass: List[String] = list(n, "styleClass")(n.getStyleClass).v
  def styleClass_=(v: List[String]): Unit = list(n, "styleClass")(n.getStyleClass).set(v)
  def translateXYZBindable: Bindable[(Double, Double, Double)] = dbl3(n, "translateXYZ")(n.translateXProperty, n.translateYProperty, n.translateZProperty)
  def translateXYBindable: Bindable[(Double, Double)] = dbl2(n, "translateXY")(n.translateXProperty, n.translateYProperty)
  def translateXY: (Double, Double) = translateXYBindable.v
  def translateXBindable: Bindable[Double] = dbl(n, "translateX")(n.translateXProperty)
  def clipBindable: Bindable[Node] = prop(n, "clip")(n.clipProperty)
  def opacityBindable: Bindable[Double] = dbl(n, "opacity")(n.opacityProperty)
  def layoutXYBindable: Bindable[(Double, Double)] = dbl2(n, "layoutXY")(n.layoutXProperty, n.layoutYProperty)
  def scaleXYZBindable: Bindable[(Double, Double, Double)] = dbl3(n, "scaleXYZ")(n.scaleXProperty, n.scaleYProperty, n.scaleZProperty)
  def cursorBindable: Bindable[Cursor] = prop(n, "cursor")(n.cursorProperty)
  def mouseTransparentBindable: Bindable[Boolean] = bool(n, "mouseTransparent")(n.mouseTransparentProperty)
  def effectBindable: Bindable[Effect] = prop(n, "effect")(n.effectProperty)
  def blendModeBindable: Bindable[BlendMode] = prop(n, "blendMode")(n.blendModeProperty)
  def styleBindable: Bindable[String] = prop(n, "style")(n.styleProperty)
  def pickOnBounds_=(v: Boolean): Unit = bool(n, "pickOnBounds")(n.pickOnBoundsProperty).set(v)
  def labWH: (Double, Double) =
    ro(n, "labWH")({ val b = n.getLayoutBounds; (b.getWidth, b.getHeight) })(Seq(n.layoutBoundsProperty)).v
  def bilH: Double = ro(n, "bilH")(n.getBoundsInLocal.getHeight)(Seq(n.boundsInLocalProperty)).v
  def mousePosition: (Double, Double) = Ext.mousePosition(n).v
  def mousePressed(b: MouseButton): Boolean = Ext.mousePressed(n, b).v
  def onMouseClicked: core.Event[MouseEvent] = events(n, MouseEvent.MOUSE_CLICKED)
  def onMouseExited: core.Event[MouseEvent] = events(n, MouseEvent.MOUSE_EXITED)
  def onMouseEntered: core.Event[MouseEvent] = events(n, MouseEvent.MOUSE_ENTERED)
  def onMousePressed: core.Event[MouseEvent] = events(n, MouseEvent.MOUSE_PRESSED)
  def onMouseReleased: core.Event[MouseEvent] = events(n, MouseEvent.MOUSE_RELEASED)
  def onMouseMoved: core.Event[MouseEvent] = events(n, MouseEvent.MOUSE_MOVED)
  def onMouseDragged: core.Event[MouseEvent] = events(n, MouseEvent.MOUSE_DRAGGED)
  def onScroll: core.Event[ScrollEvent] = events(n, ScrollEvent.SCROLL)
  def onContextMenuRequested: core.Event[ContextMenuEvent] = events(n, ContextMenuEvent.CONTEXT_MENU_REQUESTED)
  def onDragOver: core.Event[DragEvent] = events(n, DragEvent.DRAG_OVER)
  def onKeyPressed: core.Event[KeyEvent] = events(n, KeyEvent.KEY_PRESSED)
  def onKeyReleased: core.Event[KeyEvent] = events(n, KeyEvent.KEY_RELEASED)
  def onKeyTyped: core.Event[KeyEvent] = events(n, KeyEvent.KEY_TYPED)
  def extensionMap: java.util.Map[AnyRef, AnyRef] = n.getProperties
}

class ParentExtension(p: Parent) extends NodeExtension(p) {
  def childrenUnmodifiableBindable: ROBindable[List[Node]] = roList(p, "childrenUnmodifiable")(p.getChildrenUnmodifiable)
  def childrenUnmodifiable: List[Node] = childrenUnmodifiableBindable.v
}

class GroupExtension(g: Group) extends ParentExtension(g) {
  def childrenBindable: Bindable[List[Node]] = list(g, "children")(g.getChildren)
  /** Adds x for as long as the current disposal context lives. */
  def <++(x: Node): Disposer = childrenBindable <++ x
}

class RegionExtension(r: Region) extends ParentExtension(r) {
  def whBindable: ROBindable[(Double, Double)] = roDbl2(r, "wh")(r.widthProperty, r.heightProperty)
  def wh: (Double, Double) = whBindable.v
  def widthProp: Double = roDbl(r, "width")(r.widthProperty).v
  def heightProp: Double = roDbl(r, "height")(r.heightProperty).v
  def minWidthProp_=(v: Double): Unit = dbl(r, "minWidth")(r.minWidthProperty).set(v)
  def minHeightProp_=(v: Double): Unit = dbl(r, "minHeight")(r.minHeightProperty).set(v)
  def prefWH: (Double, Double) = dbl2(r, "prefWH")(r.prefWidthProperty, r.prefHeightProperty).v
  def maxWHBindable: Bindable[(Double, Double)] = dbl2(r, "maxWH")(r.maxWidthProperty, r.maxHeightProperty)
  def maxWH: (Double, Double) = maxWHBindable.v
  def shapeBindable: Bindable[Shape] = prop(r, "shape")(r.shapeProperty)
  def scaleShapeBindable: Bindable[Boolean] = bool(r, "scaleShape")(r.scaleShapeProperty)
  def centerShapeBindable: Bindable[Boolean] = bool(r, "centerShape")(r.centerShapeProperty)
  def backgroundBindable: Bindable[Background] = prop(r, "background")(r.backgroundProperty)
  def borderBindable: Bindable[Border] = prop(r, "border")(r.borderProperty)
  def padding: Insets = prop(r, "padding")(r.paddingProperty).v
}

class PaneExtension(p: Pane) extends RegionExtension(p) {
  def childrenBindable: Bindable[List[Node]] = list(p, "children")(p.getChildren)
  def children: List[Node] = childrenBindable.v
  /** Adds x for as long as the current disposal context lives. */
  def <++(x: Node): Disposer = childrenBindable <++ x
}

class ControlExtension(c: Control) extends RegionExtension(c) {
  def skin: Skin[_] = prop[Skin[_]](c, "skin")(c.skinProperty).v
}

class TextInputControlExtension(t: TextInputControl) extends ControlExtension(t) {
  def fontBindable: Bindable[Font] = prop(t, "font")(t.fontProperty)
  def font: Font = fontBindable.v
  def font_=(v: Font): Unit = fontBindable.set(v)
  def editable: Boolean = bool(t, "editable")(t.editableProperty).v
  def text: String = prop(t, "text")(t.textProperty).v
  def anchor: Int = roInt(t, "anchor")(t.anchorProperty).v
  def caretPosition: Int = roInt(t, "caretPosition")(t.caretPositionProperty).v
}

class ScrollPaneExtension(s: ScrollPane) extends ControlExtension(s) {
  def content: Node = prop(s, "content")(s.contentProperty).v
  def viewportBounds: Bounds = prop(s, "viewportBounds")(s.viewportBoundsProperty).v
  def vvalue: Double = dbl(s, "vvalue")(s.vvalueProperty).v
}

class TableViewExtension[S](t: TableView[S]) extends ControlExtension(t) {
  def itemsBindable: Bindable[List[S]] = Ext.items(t)
  def items: List[S] = itemsBindable.v
  def rowFactory: TableView[S] => TableRow[S] = {
    val f = t.getRowFactory
    if (f == null) null else f.call(_)
  }
  def rowFactory_=(f: TableView[S] => TableRow[S]): Unit =
    t.setRowFactory(if (f == null) null else (v: TableView[S]) => f(v))
}

class LabeledExtension(l: Labeled) extends ControlExtension(l) {
  def textBindable: Bindable[String] = prop(l, "text")(l.textProperty)
}

class TableRowExtension[T](r: TableRow[T]) extends LabeledExtension(r) {
  def item: T = roProp(r, "item")(r.itemProperty).v
}

class ButtonExtension(b: Button) extends LabeledExtension(b) {
  def onClick: core.Event[ActionEvent] = events(b, ActionEvent.ACTION)
}

class ShapeExtension(s: Shape) extends NodeExtension(s) {
  def fillBindable: Bindable[Paint] = prop(s, "fill")(s.fillProperty)
  def fill: Paint = fillBindable.v
  def fill_=(v: Paint): Unit = fillBindable.set(v)
  def strokeBindable: Bindable[Paint] = prop(s, "stroke")(s.strokeProperty)
  def stroke: Paint = strokeBindable.v
  def stroke_=(v: Paint): Unit = strokeBindable.set(v)
  def strokeWidthBindable: Bindable[Double] = dbl(s, "strokeWidth")(s.strokeWidthProperty)
  def strokeWidth_=(v: Double): Unit = strokeWidthBindable.set(v)
  def strokeLineCapBindable: Bindable[StrokeLineCap] = prop(s, "strokeLineCap")(s.strokeLineCapProperty)
  def strokeDashOffsetBindable: Bindable[Double] = dbl(s, "strokeDashOffset")(s.strokeDashOffsetProperty)
  def strokeDashArrayBindable: Bindable[List[Double]] = doubles(s, "strokeDashArray")(s.getStrokeDashArray)
}

class CircleExtension(c: Circle) extends ShapeExtension(c) {
  def centerBindable: Bindable[(Double, Double)] = dbl2(c, "center")(c.centerXProperty, c.centerYProperty)
  def centerXBindable: Bindable[Double] = dbl(c, "centerX")(c.centerXProperty)
  def centerYBindable: Bindable[Double] = dbl(c, "centerY")(c.centerYProperty)
  def radiusBindable: Bindable[Double] = dbl(c, "radius")(c.radiusProperty)
}

class EllipseExtension(e: Ellipse) extends ShapeExtension(e) {
  def centerBindable: Bindable[(Double, Double)] = dbl2(e, "center")(e.centerXProperty, e.centerYProperty)
  def radiusBindable: Bindable[(Double, Double)] = dbl2(e, "radius")(e.radiusXProperty, e.radiusYProperty)
}

class RectangleExtension(r: Rectangle) extends ShapeExtension(r) {
  def xyBindable: Bindable[(Double, Double)] = dbl2(r, "xy")(r.xProperty, r.yProperty)
  def whBindable: Bindable[(Double, Double)] = dbl2(r, "wh")(r.widthProperty, r.heightProperty)
  def arcBindable: Bindable[(Double, Double)] = dbl2(r, "arc")(r.arcWidthProperty, r.arcHeightProperty)
  def xBindable: Bindable[Double] = dbl(r, "x")(r.xProperty)
  def yBindable: Bindable[Double] = dbl(r, "y")(r.yProperty)
  def widthBindable: Bindable[Double] = dbl(r, "width")(r.widthProperty)
  def heightBindable: Bindable[Double] = dbl(r, "height")(r.heightProperty)
}

class LineExtension(l: Line) extends ShapeExtension(l) {
  def startBindable: Bindable[(Double, Double)] = dbl2(l, "start")(l.startXProperty, l.startYProperty)
  def endBindable: Bindable[(Double, Double)] = dbl2(l, "end")(l.endXProperty, l.endYProperty)
  def startXBindable: Bindable[Double] = dbl(l, "startX")(l.startXProperty)
  def startYBindable: Bindable[Double] = dbl(l, "startY")(l.startYProperty)
  def endXBindable: Bindable[Double] = dbl(l, "endX")(l.endXProperty)
  def endYBindable: Bindable[Double] = dbl(l, "endY")(l.endYProperty)
}

class ArcExtension(a: Arc) extends ShapeExtension(a) {
  def centerBindable: Bindable[(Double, Double)] = dbl2(a, "center")(a.centerXProperty, a.centerYProperty)
  def radiusBindable: Bindable[(Double, Double)] = dbl2(a, "radius")(a.radiusXProperty, a.radiusYProperty)
  def startAngleBindable: Bindable[Double] = dbl(a, "startAngle")(a.startAngleProperty)
  def lengthBindable: Bindable[Double] = dbl(a, "length")(a.lengthProperty)
  def typeBindable: Bindable[ArcType] = prop(a, "type")(a.typeProperty)
}

class CubicCurveExtension(c: CubicCurve) extends ShapeExtension(c) {
  def startBindable: Bindable[(Double, Double)] = dbl2(c, "start")(c.startXProperty, c.startYProperty)
  def control1Bindable: Bindable[(Double, Double)] = dbl2(c, "control1")(c.controlX1Property, c.controlY1Property)
  def control2Bindable: Bindable[(Double, Double)] = dbl2(c, "control2")(c.controlX2Property, c.controlY2Property)
  def endBindable: Bindable[(Double, Double)] = dbl2(c, "end")(c.endXProperty, c.endYProperty)
}

class QuadCurveExtension(q: QuadCurve) extends ShapeExtension(q) {
  def startBindable: Bindable[(Double, Double)] = dbl2(q, "start")(q.startXProperty, q.startYProperty)
  def controlBindable: Bindable[(Double, Double)] = dbl2(q, "control")(q.controlXProperty, q.controlYProperty)
  def endBindable: Bindable[(Double, Double)] = dbl2(q, "end")(q.endXProperty, q.endYProperty)
}

class PolygonExtension(p: Polygon) extends ShapeExtension(p) {
  def pointsBindable: Bindable[List[Double]] = doubles(p, "points")(p.getPoints)
  def points: List[Double] = pointsBindable.v
}

class PolylineExtension(p: Polyline) extends ShapeExtension(p) {
  def pointsBindable: Bindable[List[Double]] = doubles(p, "points")(p.getPoints)
  def points: List[Double] = pointsBindable.v
}

class SVGPathExtension(p: SVGPath) extends ShapeExtension(p) {
  def contentBindable: Bindable[String] = prop(p, "content")(p.contentProperty)
}

class PathExtension(p: Path) extends ShapeExtension(p) {
  def elementsBindable: Bindable[List[PathElement]] = list(p, "elements")(p.getElements)
}

class TextExtension(t: Text) extends ShapeExtension(t) {
  def textBindable: Bindable[String] = prop(t, "text")(t.textProperty)
  def text: String = textBindable.v
  def fontBindable: Bindable[Font] = prop(t, "font")(t.fontProperty)
  def font: Font = fontBindable.v
  def xyBindable: Bindable[(Double, Double)] = dbl2(t, "xy")(t.xProperty, t.yProperty)
  def xy: (Double, Double) = xyBindable.v
  def xBindable: Bindable[Double] = dbl(t, "x")(t.xProperty)
  def x_=(v: Double): Unit = xBindable.set(v)
  def yBindable: Bindable[Double] = dbl(t, "y")(t.yProperty)
  def selectionFillBindable: Bindable[Paint] = prop(t, "selectionFill")(t.selectionFillProperty)
  def selectionStart: Int = int(t, "selectionStart")(t.selectionStartProperty).v
  def selectionEnd: Int = int(t, "selectionEnd")(t.selectionEndProperty).v
  def strikethroughBindable: Bindable[Boolean] = bool(t, "strikethrough")(t.strikethroughProperty)
  def underlineBindable: Bindable[Boolean] = bool(t, "underline")(t.underlineProperty)
  def lineSpacing: Double = dbl(t, "lineSpacing")(t.lineSpacingProperty).v
  def wrappingWidthBindable: Bindable[Double] = dbl(t, "wrappingWidth")(t.wrappingWidthProperty)
  def wrappingWidth: Double = wrappingWidthBindable.v
  def boundsType: TextBoundsType = prop(t, "boundsType")(t.boundsTypeProperty).v
  def textAlignment: TextAlignment = prop(t, "textAlignment")(t.textAlignmentProperty).v
  def textAlignment_=(v: TextAlignment): Unit = prop(t, "textAlignment")(t.textAlignmentProperty).set(v)
  def textOrigin: VPos = prop(t, "textOrigin")(t.textOriginProperty).v
}

class SubSceneExtension(s: SubScene) extends NodeExtension(s) {
  def fillBindable: Bindable[Paint] = prop(s, "fill")(s.fillProperty)
  def whBindable: Bindable[(Double, Double)] = dbl2(s, "wh")(s.widthProperty, s.heightProperty)
  def rootBindable: Bindable[Parent] = prop(s, "root")(s.rootProperty)
}

class ImageViewExtension(i: ImageView) extends NodeExtension(i) {
  def image: Image = prop(i, "image")(i.imageProperty).v
  def viewportBindable: Bindable[Rectangle2D] = prop(i, "viewport")(i.viewportProperty)
  def xyBindable: Bindable[(Double, Double)] = dbl2(i, "xy")(i.xProperty, i.yProperty)
  def fitWHBindable: Bindable[(Double, Double)] = dbl2(i, "fitWH")(i.fitWidthProperty, i.fitHeightProperty)
  def preserveRatioBindable: Bindable[Boolean] = bool(i, "preserveRatio")(i.preserveRatioProperty)
}

class CanvasExtension(c: Canvas) extends NodeExtension(c) {
  def whBindable: Bindable[(Double, Double)] = dbl2(c, "wh")(c.widthProperty, c.heightProperty)
}

class WebViewExtension(w: WebView) extends ParentExtension(w) {
  def whBindable: ROBindable[(Double, Double)] = roDbl2(w, "wh")(w.widthProperty, w.heightProperty)
  def zoomBindable: Bindable[Double] = dbl(w, "zoom")(w.zoomProperty)
  def locationBindable: ROBindable[String] = roProp(w, "location")(w.getEngine.locationProperty)
}

class MediaViewExtension(m: MediaView) extends NodeExtension(m) {
  def mediaPlayerBindable: Bindable[MediaPlayer] = prop(m, "mediaPlayer")(m.mediaPlayerProperty)
}
