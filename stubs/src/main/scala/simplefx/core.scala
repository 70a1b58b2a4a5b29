// Stand-in for the simplefx library, written from the project's callers: `core`, `all` and
// `experimental` are one object, so the files may import any of them together.
package simplefx

import scala.annotation.{StaticAnnotation, compileTimeOnly}
import scala.language.experimental.macros
import simplefx.macros.BindMacros

object core extends Reactive with TimeSupport with Values with FXTypes with FXExtensions {
  val core: this.type = this

  /** `getter <-- e` as a statement binds the getter's bindable. */
  implicit class GetterBindOps[T](x: T) {
    def <--(e: T): Any = macro BindMacros.bindGetter
    def :=(e: T): Any = macro BindMacros.bindGetter
  }

  // members of the innermost enclosing class, for code inside anonymous JavaFX subclasses
  def mousePosition: Any = macro BindMacros.thisMember
  def childrenBindable: Any = macro BindMacros.thisMember
  def cursorBindable: Any = macro BindMacros.thisMember
  def styleBindable: Any = macro BindMacros.thisMember
  def yBindable: Any = macro BindMacros.thisMember
  def wrappingWidthBindable: Any = macro BindMacros.thisMember
  def textBindable: Any = macro BindMacros.thisMember
  def xBindable: Any = macro BindMacros.thisMember
  def translateXBindable: Any = macro BindMacros.thisMember
  def widthBindable: Any = macro BindMacros.thisMember
  def heightBindable: Any = macro BindMacros.thisMember
  def startXBindable: Any = macro BindMacros.thisMember
  def startYBindable: Any = macro BindMacros.thisMember
  def endXBindable: Any = macro BindMacros.thisMember
  def endYBindable: Any = macro BindMacros.thisMember
  def translateXYBindable: Any = macro BindMacros.thisMember
  def maxWHBindable: Any = macro BindMacros.thisMember
  def prefWH: Any = macro BindMacros.thisMember
  def visibleBindable: Any = macro BindMacros.thisMember
  def clipBindable: Any = macro BindMacros.thisMember
  def pointsBindable: Any = macro BindMacros.thisMember
  def points: Any = macro BindMacros.thisMember
  def onClick: Any = macro BindMacros.thisMember
  def items: Any = macro BindMacros.thisMember
  def maxWH: Any = macro BindMacros.thisMember
  def styleClass: Any = macro BindMacros.thisMember
  def item: Any = macro BindMacros.thisMember
  def minHeightProp: Any = macro BindMacros.thisMember
  def minHeightProp_=(value: Any): Unit = macro BindMacros.thisMemberApply
  def minWidthProp: Any = macro BindMacros.thisMember
  def minWidthProp_=(value: Any): Unit = macro BindMacros.thisMemberApply
  def pickOnBounds: Any = macro BindMacros.thisMember
  def pickOnBounds_=(value: Any): Unit = macro BindMacros.thisMemberApply
  def x: Any = macro BindMacros.thisMember
  def x_=(value: Any): Unit = macro BindMacros.thisMemberApply
  def textAlignment: Any = macro BindMacros.thisMember
  def textAlignment_=(value: Any): Unit = macro BindMacros.thisMemberApply
  def strokeWidth: Any = macro BindMacros.thisMember
  def strokeWidth_=(value: Any): Unit = macro BindMacros.thisMemberApply
  def stroke: Any = macro BindMacros.thisMember
  def stroke_=(value: Any): Unit = macro BindMacros.thisMemberApply
  def fill: Any = macro BindMacros.thisMember
  def fill_=(value: Any): Unit = macro BindMacros.thisMemberApply
  def styleClass_=(value: Any): Unit = macro BindMacros.thisMemberApply
  def stylesheets: Any = macro BindMacros.thisMember
  def stylesheets_=(value: Any): Unit = macro BindMacros.thisMemberApply
  def mousePressed(value: Any): Any = macro BindMacros.thisMemberApply
}
