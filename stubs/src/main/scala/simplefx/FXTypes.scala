// Stand-in for the simplefx library's JavaFX re-exports and small value helpers, written from the project's callers.
package simplefx

import javafx.{geometry => g, scene => s, stage => st}
import s.{control => c, effect => e, layout => l, paint => p, shape => sh, input => i}

trait Values {
  type Double2 = (Double, Double)

  implicit class Double2Ops(a: (Double, Double)) {
    def +(b: (Double, Double)): (Double, Double) = (a._1 + b._1, a._2 + b._2)
    def -(b: (Double, Double)): (Double, Double) = (a._1 - b._1, a._2 - b._2)
    def unary_- : (Double, Double) = (-a._1, -a._2)
  }

  /** Clamps each component of v between lo and hi. */
  def minmax(lo: (Double, Double), v: (Double, Double), hi: (Double, Double)): (Double, Double) =
    (Math.min(Math.max(lo._1, v._1), hi._1), Math.min(Math.max(lo._2, v._2), hi._2))

  def maxi(a: (Double, Double), b: (Double, Double)): (Double, Double) = (Math.max(a._1, b._1), Math.max(a._2, b._2))

  trait RandomGenerator[T] { def next(): T }
  object RandomGenerator {
    private val rnd = new java.util.Random
    implicit val randomLong: RandomGenerator[Long] = () => rnd.nextLong()
    implicit val randomInt: RandomGenerator[Int] = () => rnd.nextInt()
    val randomFill: RandomGenerator[p.Color] = () => p.Color.hsb(rnd.nextDouble() * 360, 0.7, 0.9)
  }
  def random[T](implicit gen: RandomGenerator[T]): T = gen.next()
}

trait FXTypes {
  type Window = st.Window
  type Stage = st.Stage
  type PopupWindow = st.PopupWindow
  type StageStyle = st.StageStyle
  object StageStyle { val TRANSPARENT = st.StageStyle.TRANSPARENT }
  type Scene = s.Scene
  type Node = s.Node
  type Parent = s.Parent
  type ImageCursor = s.ImageCursor
  type Button = c.Button
  type TextInputControl = c.TextInputControl
  type PasswordField = c.PasswordField
  type TextArea = c.TextArea
  type ScrollPane = c.ScrollPane
  type TableView[S] = c.TableView[S]
  object TableView { def CONSTRAINED_RESIZE_POLICY = c.TableView.CONSTRAINED_RESIZE_POLICY }
  type TableColumn[S, T] = c.TableColumn[S, T]
  type TableRow[T] = c.TableRow[T]
  type BorderPane = l.BorderPane
  type Pane = l.Pane
  type StackPane = l.StackPane
  type GridPane = l.GridPane
  type Region = l.Region
  type BackgroundRepeat = l.BackgroundRepeat
  object BackgroundRepeat {
    val NO_REPEAT = l.BackgroundRepeat.NO_REPEAT
    val REPEAT = l.BackgroundRepeat.REPEAT
    val ROUND = l.BackgroundRepeat.ROUND
    val SPACE = l.BackgroundRepeat.SPACE
  }
  type BorderRepeat = l.BorderRepeat
  object BorderRepeat {
    val REPEAT = l.BorderRepeat.REPEAT
    val ROUND = l.BorderRepeat.ROUND
    val SPACE = l.BorderRepeat.SPACE
    val STRETCH = l.BorderRepeat.STRETCH
  }
  type Circle = sh.Circle
  type StrokeType = sh.StrokeType
  object StrokeType {
    val CENTERED = sh.StrokeType.CENTERED
    val INSIDE = sh.StrokeType.INSIDE
    val OUTSIDE = sh.StrokeType.OUTSIDE
  }
  type StrokeLineJoin = sh.StrokeLineJoin
  object StrokeLineJoin {
    val BEVEL = sh.StrokeLineJoin.BEVEL
    val MITER = sh.StrokeLineJoin.MITER
    val ROUND = sh.StrokeLineJoin.ROUND
  }
  type StrokeLineCap = sh.StrokeLineCap
  object StrokeLineCap {
    val BUTT = sh.StrokeLineCap.BUTT
    val ROUND = sh.StrokeLineCap.ROUND
    val SQUARE = sh.StrokeLineCap.SQUARE
  }
  type CycleMethod = p.CycleMethod
  type Color = p.Color
  /**
   * Only WHITE is named in this companion, while JavaFX's Color class has many more named colors,
   * so other colors must be taken from javafx.scene.paint.Color itself.
   */
  object Color { val WHITE = p.Color.WHITE }
  type BlendMode = e.BlendMode
  object BlendMode {
    val ADD = e.BlendMode.ADD
    val BLUE = e.BlendMode.BLUE
    val COLOR_BURN = e.BlendMode.COLOR_BURN
    val COLOR_DODGE = e.BlendMode.COLOR_DODGE
    val DARKEN = e.BlendMode.DARKEN
    val DIFFERENCE = e.BlendMode.DIFFERENCE
    val EXCLUSION = e.BlendMode.EXCLUSION
    val GREEN = e.BlendMode.GREEN
    val HARD_LIGHT = e.BlendMode.HARD_LIGHT
    val LIGHTEN = e.BlendMode.LIGHTEN
    val MULTIPLY = e.BlendMode.MULTIPLY
    val OVERLAY = e.BlendMode.OVERLAY
    val RED = e.BlendMode.RED
    val SCREEN = e.BlendMode.SCREEN
    val SOFT_LIGHT = e.BlendMode.SOFT_LIGHT
    val SRC_ATOP = e.BlendMode.SRC_ATOP
    val SRC_OVER = e.BlendMode.SRC_OVER
  }
  type BlurType = e.BlurType
  object BlurType {
    val GAUSSIAN = e.BlurType.GAUSSIAN
    val ONE_PASS_BOX = e.BlurType.ONE_PASS_BOX
    val TWO_PASS_BOX = e.BlurType.TWO_PASS_BOX
    val THREE_PASS_BOX = e.BlurType.THREE_PASS_BOX
  }
  type Side = g.Side
  object Side {
    val BOTTOM = g.Side.BOTTOM
    val LEFT = g.Side.LEFT
    val RIGHT = g.Side.RIGHT
    val TOP = g.Side.TOP
  }
  type Orientation = g.Orientation
  object Orientation {
    val HORIZONTAL = g.Orientation.HORIZONTAL
    val VERTICAL = g.Orientation.VERTICAL
  }
  type Text = s.text.Text
  type TextFlow = s.text.TextFlow
  type TextAlignment = s.text.TextAlignment
  /**
   * Only CENTER and RIGHT are named in this companion, while JavaFX's TextAlignment also has LEFT
   * and JUSTIFY.
   */
  object TextAlignment {
    val CENTER = s.text.TextAlignment.CENTER
    val RIGHT = s.text.TextAlignment.RIGHT
  }
  type Font = s.text.Font
  type Canvas = s.canvas.Canvas
  type ImageView = s.image.ImageView
  type MediaView = s.media.MediaView
  type MediaPlayer = s.media.MediaPlayer
  object MediaPlayer {
    type Status = s.media.MediaPlayer.Status
    object Status {
      val DISPOSED = s.media.MediaPlayer.Status.DISPOSED
      val HALTED = s.media.MediaPlayer.Status.HALTED
      val PAUSED = s.media.MediaPlayer.Status.PAUSED
      val PLAYING = s.media.MediaPlayer.Status.PLAYING
      val READY = s.media.MediaPlayer.Status.READY
      val STALLED = s.media.MediaPlayer.Status.STALLED
      val STOPPED = s.media.MediaPlayer.Status.STOPPED
      val UNKNOWN = s.media.MediaPlayer.Status.UNKNOWN
    }
  }
  type Transform = s.transform.Transform
  object Transform { val IDENTITY: s.transform.Transform = new s.transform.Translate(0, 0) }
  type Translate = s.transform.Translate
  object Translate { def apply(xy: (Double, Double)): s.transform.Translate = new s.transform.Translate(xy._1, xy._2) }
  type Rotate = s.transform.Rotate
  type MouseEvent = i.MouseEvent
  type KeyEvent = i.KeyEvent
  type ScrollEvent = i.ScrollEvent
  type DragEvent = i.DragEvent
  type ContextMenuEvent = i.ContextMenuEvent
  type MouseButton = i.MouseButton
  object MouseButton {
    val PRIMARY = i.MouseButton.PRIMARY
    val MIDDLE = i.MouseButton.MIDDLE
    val NONE = i.MouseButton.NONE
    val SECONDARY = i.MouseButton.SECONDARY
  }
  type KeyCode = i.KeyCode
  /**
   * Apart from all, which lists every JavaFX key code in the enum's own order, only UNDEFINED,
   * ENTER and ESCAPE are named here, while JavaFX's KeyCode names each key.
   */
  object KeyCode {
    val all: List[i.KeyCode] = i.KeyCode.values.toList
    val UNDEFINED = i.KeyCode.UNDEFINED
    val ENTER = i.KeyCode.ENTER
    val ESCAPE = i.KeyCode.ESCAPE
  }
  type Dragboard = i.Dragboard
  type KeyCodeCombination = i.KeyCodeCombination

  implicit class TransformOps(t: s.transform.Transform) {
    def *(o: s.transform.Transform): s.transform.Transform = t.createConcatenation(o)
  }
}
