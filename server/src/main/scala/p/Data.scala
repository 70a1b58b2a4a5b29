/*
 * Defines, as immutable case classes and case objects nested in Data and Data.Input, every value
 * that crosses the connection. From the server, a scene is a table of Tokens keyed by Int:
 * composite tokens hold ID fields instead of their parts, and ServerMessageData fills, replaces or
 * drops table entries, so one property can change without resending the node that uses it. From
 * the client, ClientMessageInput batches InputTokens. The codecs in p.JSON are derived from these
 * declarations, so a class name, case-object name or field name here is also a JSON name, and
 * renaming one changes the wire format.
 */
package p

/**
 * The messages exchanged with the client. Server to client: a ServerMessage carrying the deltas of
 * the serialized scene graph (Tokens linked by integer IDs) and Commands. Client to server: a
 * ClientMessageInput (see Input). p.JSON holds the codecs.
 */
object Data {
  /**
   * Sealed, so every kind of table entry is declared in this file; ServerMessageData.adds and
   * changes hold values of this type, and the Token codec in p.JSON dispatches over all of its
   * subtypes.
   */
  sealed trait Token
  /**
   * The scene-graph node kinds are the *Part classes that extend this; NodePart and ShapePart are
   * not tokens and are only embedded by value inside them. Fields such as ScenePart.root,
   * NodePart.clip and ParentPart.children point at entries of this type.
   */
  sealed trait NodeToken extends Token

  /**
   * Only the Int is stored; T only records which token type the entry should hold and is never
   * checked. Covariance makes an ID[CirclePart] usable as an ID[NodeToken]. Because ID is itself a
   * Token, a table entry can hold another ID: a field typed ID[ID[NodeToken]] points at such a
   * slot, and replacing that slot's entry through changes redirects the reference without touching
   * the token that holds the field.
   */
  case class ID[+T](id: Int) extends Token

  /**
   * Covariant like ID, so a DList[ID[CirclePart]] passes as a DList[ID[NodeToken]]. T has no
   * bound, but p.JSON writes every element with the Token codec, so the elements must be Tokens.
   */
  case class DList[+T](list: List[T]) extends Token
  /**
   * Declared in Data itself, unlike the companion conversions below, so importing Data._ brings
   * this and toD2 into scope and lets a List[T] or a pair of Doubles stand where a DList[T] or a
   * D2 is expected.
   */
  implicit def toL[T <: Token](l: List[T]): DList[T] = DList(l)

  /**
   * A pair of Doubles, used for positions, sizes (the wh fields) and offsets.
   */
  case class D2(x: Double, y: Double) extends Token
  implicit def toD2(t: (Double, Double)): D2 = D2(t._1, t._2)

  // The conversions of plain values into tokens live in the companions, so they are found through
  // the implicit scope of the token type and do not leak into files that import Data._.
  case class D3(x: Double, y: Double, z: Double) extends Token
  /**
   * Example: where a D3 is expected, (1.0, 2.0, 3.0) becomes D3(1.0, 2.0, 3.0) with no import at
   * the call site.
   */
  object D3 { implicit def fromTuple(t: (Double, Double, Double)): D3 = D3(t._1, t._2, t._3) }

  /**
   * DDouble through DoubleList box plain values so they can be table entries; a property such as
   * NodePart.opacity is then an ID[DDouble] whose entry can be replaced on its own.
   */
  case class DDouble(value: Double) extends Token
  object DDouble { implicit def fromDouble(v: Double): DDouble = DDouble(v) }

  case class DBoolean(value: Boolean) extends Token
  object DBoolean { implicit def fromBoolean(v: Boolean): DBoolean = DBoolean(v) }

  case class DInt(value: Int) extends Token
  object DInt { implicit def fromInt(v: Int): DInt = DInt(v) }

  case class DLong(value: Long) extends Token
  object DLong { implicit def fromLong(v: Long): DLong = DLong(v) }

  case class DString(value: String) extends Token
  object DString { implicit def fromString(v: String): DString = DString(v) }

  /**
   * Holds an Option, so the entry can also say that no boolean is set; NodePart.translate refers
   * to one.
   */
  case class DOptBoolean(value: Option[Boolean]) extends Token
  object DOptBoolean { implicit def fromOption(v: Option[Boolean]): DOptBoolean = DOptBoolean(v) }

  /**
   * A flat list of numbers rather than a DList of tokens; PolygonPart and PolylinePart keep their
   * points in one, and ShapePart its dash array.
   */
  case class DoubleList(values: List[Double]) extends Token
  object DoubleList { implicit def fromList(v: List[Double]): DoubleList = DoubleList(v) }

  /**
   * Keeps the Time's nanos converted to a Double; TextInputControlInfo.focusTime embeds one by
   * value instead of referring to it.
   */
  case class DTime(nanos: Double) extends Token
  object DTime { implicit def fromTime(t: simplefx.core.Time): DTime = DTime(t.nanos.toDouble) }

  sealed trait Delta
  case class Add(id: Int, token: Token) extends Delta
  case class Update(id: Int, token: Token) extends Delta
  case class Delete(id: Int) extends Delta
  /**
   * Travels as ServerMessageData.result, pairing a userid string with the id of a ScenePart entry.
   */
  case class Result(userid: String, id: ID[ScenePart]) extends Delta

  /**
   * Paints appear both by value (inside background fills and border strokes) and as table entries
   * through ID[DPaint] fields.
   */
  sealed trait DPaint extends Token
  /**
   * Four Double components; no range is checked here.
   */
  case class RGBA(r: Double, g: Double, b: Double, a: Double) extends DPaint
  /**
   * start and end are plain tuples rather than D2 tokens, so they are written as two-element
   * arrays; each stop pairs an offset with a color, and changing any part means replacing the
   * whole gradient.
   */
  case class DLinearGradient(start: (Double, Double), end: (Double, Double), proportional: Boolean,
                             cycleMethod: DCycleMethod, stops: List[(Double, RGBA)]) extends DPaint
  case class DRadialGradient(focusAngle: Double, focusDistance: Double, center: (Double, Double), radius: Double,
                             proportional: Boolean, cycleMethod: DCycleMethod, stops: List[(Double, RGBA)]) extends DPaint
  case class DImagePattern(image: DImage, xy: (Double, Double), wh: (Double, Double), proportional: Boolean) extends DPaint
  /**
   * An empty case class rather than a case object, so it is written as an object holding only its
   * type tag, not as a plain string like the enumerations below; DNoEffect and DClosePath follow
   * the same pattern.
   */
  case class DNoFill() extends DPaint

  sealed trait DCursor extends Token
  case class CursorStandard(name: String) extends DCursor
  /**
   * Both fields are references, so a new hotspot or image replaces an entry rather than this
   * cursor token.
   */
  case class CursorImage(hotspot: ID[D2], image: ID[DImage]) extends DCursor

  case class DFont(name: String, family: String, style: String, size: Double, url: String) extends Token
  /**
   * The size is a separate entry, so it can change without resending the url.
   */
  case class DImage(url: String, wh: ID[D2]) extends Token

  /**
   * Not a Token and never a table entry: it is embedded in DMediaPlayer, so a different url needs
   * a new DMediaPlayer token.
   */
  case class DMedia(url: String, isVideo: ID[DBoolean])
  /**
   * Each playback property is its own entry, so time, status, volume and the rest change through
   * changes alone while media and audioEqualizer stay embedded by value.
   */
  case class DMediaPlayer(media: DMedia, currentTime: ID[DTime], status: ID[DMediaPlayerStatus], balance: ID[DDouble],
                          volume: ID[DDouble], cycleCount: ID[DInt], audioEqualizer: DAudioEqualizer) extends Token
  case class DAudioEqualizer(enabled: ID[DBoolean], bands: ID[DList[DEqualizerBand]])
  /**
   * Extends Token because DAudioEqualizer.bands is a DList of these.
   */
  case class DEqualizerBand(bandwidth: ID[DDouble], centerFrequency: ID[DDouble], gain: ID[DDouble]) extends Token

  /**
   * The twelve entries of a 3x4 affine matrix, listed row by row with the translation last in each
   * row.
   */
  case class DMatrix3D(mxx: Double, mxy: Double, mxz: Double, tx: Double,
                       myx: Double, myy: Double, myz: Double, ty: Double,
                       mzx: Double, mzy: Double, mzz: Double, tz: Double) extends Token
  /**
   * min and size are triples, corner plus extent per axis; DRectangle2D does the same in two
   * dimensions, while DRectBounds stores the opposite corner instead of a size.
   */
  case class DBounds(min: (Double, Double, Double), size: (Double, Double, Double)) extends Token
  case class DRectangle2D(min: (Double, Double), wh: (Double, Double)) extends Token
  case class DRectBounds(min: (Double, Double), max: (Double, Double))

  /**
   * Sides in the order top, right, bottom, left, the same order DBorderWidths uses.
   */
  case class DInsets(top: Double, right: Double, bottom: Double, left: Double)
  case class DRadiiCorner(hRadius: Double, vRadius: Double, hAsPercent: Boolean, vAsPercent: Boolean)
  /**
   * All four corners are always present, even when uniform is set.
   */
  case class DCornerRadii(empty: Boolean, uniform: Boolean, topLeft: DRadiiCorner, topRight: DRadiiCorner,
                          bottomRight: DRadiiCorner, bottomLeft: DRadiiCorner)

  /**
   * Everything below the token is embedded by value, so a change to any fill, image or outset
   * replaces the whole DBackground entry; DBorder works the same way.
   */
  case class DBackground(fills: List[DBackgroundFill], images: List[DBackgroundImage], outsets: DInsets) extends Token
  case class DBackgroundFill(fill: DPaint, radii: DCornerRadii, insets: DInsets)
  case class DBackgroundImage(image: DImage, repeatX: DBackgroundRepeat, repeatY: DBackgroundRepeat,
                              position: DBackgroundPosition, size: DBackgroundSize)
  /**
   * wh is a width and height pair, and whAsPercent marks each of the two as a percentage
   * separately; contain and cover are separate flags.
   */
  case class DBackgroundSize(wh: (Double, Double), whAsPercent: (Boolean, Boolean), contain: Boolean, cover: Boolean)
  /**
   * Each axis has its own side, offset and percent flag, both sides taken from DSide.
   */
  case class DBackgroundPosition(hSide: DSide, hPos: Double, hAsPercent: Boolean,
                                 vSide: DSide, vPos: Double, vAsPercent: Boolean)

  case class DBorder(strokes: List[DBorderStroke], images: List[DBorderImage]) extends Token
  case class DBorderStroke(topStroke: DPaint, rightStroke: DPaint, bottomStroke: DPaint, leftStroke: DPaint,
                           topStyle: DBorderStrokeStyle, rightStyle: DBorderStrokeStyle,
                           bottomStyle: DBorderStrokeStyle, leftStyle: DBorderStrokeStyle,
                           radii: DCornerRadii, widths: DBorderWidths, insets: DInsets)
  /**
   * The full stroke style of one side; dashArray is a plain List[Double] rather than a DoubleList
   * token.
   */
  case class DBorderStrokeStyle(name: String, strokeType: DStrokeType, lineJoin: DStrokeLineJoin, lineCap: DStrokeLineCap,
                                miterLimit: Double, dashOffset: Double, dashArray: List[Double], basedOnWidth: Boolean)
  /**
   * Four widths with a percent flag for each, in top, right, bottom, left order; DBorderImage
   * reuses this type for its slices.
   */
  case class DBorderWidths(top: Double, right: Double, bottom: Double, left: Double,
                           topAsPercent: Boolean, rightAsPercent: Boolean, bottomAsPercent: Boolean, leftAsPercent: Boolean)
  case class DBorderImage(image: DImage, widths: DBorderWidths, insets: DInsets, slices: DBorderWidths, filled: Boolean,
                          repeatX: DBorderRepeat, repeatY: DBorderRepeat)

  /** One canvas command buffer; objects holds the tokens its commands refer to (entries may be null). */
  case class DCanvasFrame(bytes: Array[Byte], objects: Array[Token]) extends Token

  /**
   * start and length are Int offsets into the run's text; pos, width and ascent place the run, and
   * isRTL marks a right-to-left run.
   */
  case class DTextRun(start: Int, length: Int, pos: D2, width: Double, ascent: Double, isRTL: Boolean) extends Token
  case class DTextSelection(start: Int, end: Int) extends Token

  /**
   * Not a Token: it is embedded in TextInputControlInfo toward the client and in
   * Input.TextInputToken from the client, so both directions share one shape; selection and
   * version are pairs and so become JSON arrays.
   */
  case class TextInput(text: String, selection: (Int, Int), id: Int, version: (Int, Int))
  /**
   * focusOwner is None when no node is named; focusTime is embedded by value, not referenced.
   */
  case class TextInputControlInfo(textInput: TextInput, vkType: String, isTextArea: Boolean,
                                  focusOwner: Option[ID[NodeToken]], focusTime: DTime) extends Token
  /**
   * One entry per user in ScenePart.multicursors; mousePos is None when there is no pointer
   * position for that user.
   */
  case class MultiViewCursor(userid: String, color: RGBA, mousePos: Option[(Double, Double)]) extends Token

  case class KeyboardInfo(vkOnclick: ID[DBoolean], vkType: ID[DString], isTextArea: ID[DBoolean])
  /**
   * Embedded by value in every NodePart; every field except keyboardInfo is a reference, and
   * keyboardInfo is an Option embedded directly.
   */
  case class OwnExtension(className: ID[DString], webAPIID: ID[DLong], supportedExtensions: ID[DList[DString]],
                          multiple: ID[DBoolean], selectFileOnDrop: ID[DBoolean], selectFileOnClick: ID[DBoolean],
                          shouldCreateObjectURL: ID[DBoolean], keyboardInfo: Option[KeyboardInfo],
                          scrollTransparent: ID[DBoolean], scrollPos: ID[DDouble])

  /**
   * Effect parameters are references, so each can change alone; an input taken from another effect
   * is typed ID[ID[DEffect]], a slot that can be repointed at a different effect.
   */
  sealed trait DEffect extends Token
  case class DBloom(threshold: ID[DDouble]) extends DEffect
  case class DBoxBlur(wh: ID[D2], iterations: ID[DInt]) extends DEffect
  /**
   * Empty class, written as a tagged object like DNoFill.
   */
  case class DNoEffect() extends DEffect
  case class DDropShadow(blurType: ID[DBlurType], color: ID[RGBA], wh: ID[D2], spread: ID[DDouble], offset: ID[D2]) extends DEffect
  case class DGaussianBlur(radius: ID[DDouble]) extends DEffect
  case class DGlow(level: ID[DDouble]) extends DEffect
  case class DInnerShadow(blurType: ID[DBlurType], color: ID[RGBA], wh: ID[D2], choke: ID[DDouble], offset: ID[D2]) extends DEffect
  case class DMotionBlur(angle: ID[DDouble], radius: ID[DDouble]) extends DEffect
  case class DPerspectiveTransform(ul: ID[D2], ur: ID[D2], lr: ID[D2], ll: ID[D2]) extends DEffect
  case class DReflection(topOffset: ID[DDouble], fraction: ID[DDouble], opacity: ID[DDouble]) extends DEffect
  case class DSepiaTone(level: ID[DDouble]) extends DEffect
  case class DShadow(blurType: ID[DBlurType], color: ID[RGBA], wh: ID[D2]) extends DEffect
  case class DColorAdjust(hue: ID[DDouble], saturation: ID[DDouble], brightness: ID[DDouble], contrast: ID[DDouble]) extends DEffect
  /**
   * bumpInput is this effect's one input from another effect; DBlend below has two, bottomInput
   * and topInput.
   */
  case class DLighting(light: ID[DLight], diffuseConstant: ID[DDouble], specularConstant: ID[DDouble],
                       specularExponent: ID[DDouble], surfaceScale: ID[DDouble], bumpInput: ID[ID[DEffect]]) extends DEffect
  case class DBlend(mode: ID[DBlendMode], bottomInput: ID[ID[DEffect]], topInput: ID[ID[DEffect]]) extends DEffect
  /**
   * DColorInput and DImageInput take no input from another effect: their content comes from a
   * paint or an image entry.
   */
  case class DColorInput(xy: ID[D2], wh: ID[D2], paint: ID[DPaint]) extends DEffect
  case class DImageInput(source: ID[DImage], xy: ID[D2]) extends DEffect

  /**
   * Lights are Tokens because DLighting refers to its light through an ID.
   */
  sealed trait DLight extends Token
  case class DLightSpot(xyz: ID[D3], specularExponent: ID[DDouble], color: ID[RGBA]) extends DLight
  case class DLightDistance(azimuth: ID[DDouble], elevation: ID[DDouble], color: ID[RGBA]) extends DLight
  case class DLightPoint(xyz: ID[D3], color: ID[RGBA]) extends DLight

  /**
   * Each element refers to its coordinates by ID, so one point of a path can move by replacing one
   * D2 entry; PathPart holds the elements in a DList.
   */
  sealed trait DPathElement extends Token
  case class DHLineTo(x: ID[DDouble]) extends DPathElement
  case class DVLineTo(y: ID[DDouble]) extends DPathElement
  case class DLineTo(xy: ID[D2]) extends DPathElement
  case class DMoveTo(xy: ID[D2]) extends DPathElement
  case class DQuadCurveTo(control: ID[D2], xy: ID[D2]) extends DPathElement
  case class DCubicCurveTo(control1: ID[D2], control2: ID[D2], xy: ID[D2]) extends DPathElement
  /**
   * The two flags are separate boolean entries, like the other parameters.
   */
  case class DArcTo(radius: ID[D2], xAxisRotation: ID[DDouble], xy: ID[D2],
                    largeArcFlag: ID[DBoolean], sweepFlag: ID[DBoolean]) extends DPathElement
  case class DClosePath() extends DPathElement

  /**
   * Enumerations are case objects, written as plain strings of their simple names. Those that
   * extend Token (DBlendMode, DBlurType, DArcType, DStrokeLineCap, DMediaPlayerStatus) are
   * referenced through ID fields; the rest, starting with this one, are only embedded by value.
   */
  sealed trait DBackgroundRepeat
  case object DNo_Repeat extends DBackgroundRepeat
  case object DRepeat extends DBackgroundRepeat
  case object DRound extends DBackgroundRepeat
  case object DSpace extends DBackgroundRepeat

  sealed trait DBlendMode extends Token
  case object DADD extends DBlendMode
  case object DBLUE extends DBlendMode
  case object DCOLOR_BURN extends DBlendMode
  case object DCOLOR_DODGE extends DBlendMode
  case object DDARKEN extends DBlendMode
  case object DDIFFERENCE extends DBlendMode
  case object DEXCLUSION extends DBlendMode
  case object DGREEN extends DBlendMode
  case object DHARD_LIGHT extends DBlendMode
  case object DLIGHTEN extends DBlendMode
  case object DMULTIPLY extends DBlendMode
  case object DOVERLAY extends DBlendMode
  case object DRED extends DBlendMode
  case object DSCREEN extends DBlendMode
  case object DSOFT_LIGHT extends DBlendMode
  case object DSRC_ATOP extends DBlendMode
  case object DSRC_OVER extends DBlendMode

  sealed trait DBlurType extends Token
  case object DGAUSSIAN extends DBlurType
  case object DONE_PASS_BOX extends DBlurType
  case object DTWO_PASS_BOX extends DBlurType
  case object DTHREE_PASS_BOX extends DBlurType

  /**
   * The DCycle_ prefix is part of each object's simple name and therefore of its string on the
   * wire.
   */
  sealed trait DCycleMethod
  case object DCycle_NO_CYCLE extends DCycleMethod
  case object DCycle_REFLECT extends DCycleMethod
  case object DCycle_REPEAT extends DCycleMethod

  sealed trait DSide
  case object DBottom extends DSide
  case object DLeft extends DSide
  case object DRight extends DSide
  case object DTop extends DSide

  sealed trait DArcType extends Token
  case object DARC_CHORD extends DArcType
  case object DARC_OPEN extends DArcType
  case object DARC_ROUND extends DArcType

  /**
   * The names differ from DBackgroundRepeat's because all these objects share the Data scope;
   * DBorder_Stretch has no background counterpart.
   */
  sealed trait DBorderRepeat
  case object DBorder_Repeat extends DBorderRepeat
  case object DBorder_Round extends DBorderRepeat
  case object DBorder_Space extends DBorderRepeat
  case object DBorder_Stretch extends DBorderRepeat

  sealed trait DStrokeType
  case object DCentered extends DStrokeType
  case object DInside extends DStrokeType
  case object DOutside extends DStrokeType

  sealed trait DStrokeLineJoin
  case object DJoin_Bevel extends DStrokeLineJoin
  case object DJoin_Miter extends DStrokeLineJoin
  case object DJoin_Round extends DStrokeLineJoin

  /**
   * Extends Token, unlike DStrokeLineJoin, because ShapePart.strokeLineCap refers to it by ID.
   */
  sealed trait DStrokeLineCap extends Token
  case object DCap_Butt extends DStrokeLineCap
  case object DCap_Round extends DStrokeLineCap
  case object DCap_Square extends DStrokeLineCap

  /**
   * Referenced by DMediaPlayer.status, so a status change is a single changes entry.
   */
  sealed trait DMediaPlayerStatus extends Token
  case object DMStatusDisposed extends DMediaPlayerStatus
  case object DMStatusHalted extends DMediaPlayerStatus
  case object DMStatusPaused extends DMediaPlayerStatus
  case object DMStatusPlaying extends DMediaPlayerStatus
  case object DMStatusReady extends DMediaPlayerStatus
  case object DMStatusStalled extends DMediaPlayerStatus
  case object DMStatusStopped extends DMediaPlayerStatus
  case object DMStatusUnknown extends DMediaPlayerStatus

  /**
   * The root of one scene: root is a slot holding a node ID, and popups lists PopupParts whose
   * scene slot leads to a nested ScenePart, so scenes nest through the table.
   */
  case class ScenePart(wh: ID[D2], root: ID[ID[NodeToken]], fill: ID[DPaint], isTransparent: ID[DBoolean],
                       isMirrored: ID[DBoolean], cursor: ID[DCursor], multicursors: ID[DList[MultiViewCursor]],
                       popups: ID[DList[ID[PopupPart]]], dragboardCursor: ID[DCursor],
                       textInputControlInfo: ID[TextInputControlInfo]) extends Token
  /**
   * xyOffToParent is the popup's offset from its parent scene.
   */
  case class PopupPart(scene: ID[ID[ScenePart]], xyOffToParent: ID[D2]) extends Token

  /**
   * The properties shared by all nodes, embedded by value in each node part rather than stored as
   * a token. Every field except own is a reference, so changing one property needs a changes entry
   * for that property only, and the node token itself can stay as first added.
   */
  case class NodePart(own: OwnExtension, translateXYZ: ID[D3], clip: ID[ID[NodeToken]], visible: ID[DBoolean],
                      opacity: ID[DDouble], layoutXY: ID[D2], rotateMatrix: ID[DMatrix3D], scaleXYZ: ID[D3],
                      isMirrored: ID[DBoolean], transformUpdated: ID[DMatrix3D], layoutBounds: ID[DBounds],
                      cursor: ID[DCursor], mouseTransparent: ID[DBoolean], effect: ID[ID[DEffect]],
                      blendMode: ID[DBlendMode], jproID: ID[DInt], translate: ID[DOptBoolean])
  /**
   * Fill and stroke properties shared by the shape nodes, embedded in each of them around a
   * NodePart.
   */
  case class ShapePart(node: NodePart, fill: ID[DPaint], stroke: ID[DPaint], strokeWidth: ID[DDouble],
                       strokeLineCap: ID[DStrokeLineCap], strokeDashOffset: ID[DDouble], strokeDashArray: ID[DoubleList])

  /**
   * Carries the common node properties plus a description string and nothing more.
   */
  case class UnknownPart(node: NodePart, description: String) extends NodeToken
  /**
   * children is a reference to a list of references: adding, removing or reordering children
   * replaces that one DList entry, while each child keeps its own id.
   */
  case class ParentPart(node: NodePart, children: ID[DList[ID[NodeToken]]]) extends NodeToken
  case class CirclePart(shape: ShapePart, center: ID[D2], radius: ID[DDouble]) extends NodeToken
  case class EllipsePart(shape: ShapePart, center: ID[D2], radius: ID[D2]) extends NodeToken
  case class RectanglePart(shape: ShapePart, xy: ID[D2], wh: ID[D2], arc: ID[D2]) extends NodeToken
  case class LinePart(shape: ShapePart, start: ID[D2], end: ID[D2]) extends NodeToken
  case class ArcPart(shape: ShapePart, center: ID[D2], radius: ID[D2], startAngle: ID[DDouble], length: ID[DDouble],
                     arcType: ID[DArcType]) extends NodeToken
  case class CubicCurvePart(shape: ShapePart, start: ID[D2], control1: ID[D2], control2: ID[D2], end: ID[D2]) extends NodeToken
  case class QuadCurvePart(shape: ShapePart, start: ID[D2], control: ID[D2], end: ID[D2]) extends NodeToken
  case class PolygonPart(shape: ShapePart, points: ID[DoubleList]) extends NodeToken
  case class PolylinePart(shape: ShapePart, points: ID[DoubleList]) extends NodeToken
  case class TextPart(shape: ShapePart, text: ID[DString], font: ID[DFont], xy: ID[D2], selection: ID[DTextSelection],
                      selectionFill: ID[DPaint], textRuns: ID[DList[DTextRun]], yRendering: ID[DDouble],
                      strikethrough: ID[DBoolean], underline: ID[DBoolean], isInTextFlow: ID[DBoolean]) extends NodeToken
  case class SVGPathPart(shape: ShapePart, content: ID[DString]) extends NodeToken
  case class PathPart(shape: ShapePart, elements: ID[DList[DPathElement]]) extends NodeToken
  case class SubScenePart(node: NodePart, fill: ID[DPaint], wh: ID[D2], root: ID[ID[NodeToken]]) extends NodeToken
  /**
   * Builds on ParentPart, so a region has children as well as shape, background, border and size;
   * HTMLViewPart and SVGViewPart in turn wrap a RegionPart.
   */
  case class RegionPart(parent: ParentPart, shape: ID[ID[NodeToken]], scaleShape: ID[DBoolean], centerShape: ID[DBoolean],
                        background: ID[DBackground], border: ID[DBorder], wh: ID[D2]) extends NodeToken
  case class ImageViewPart(node: NodePart, viewport: ID[DRectangle2D], xy: ID[D2], fitWH: ID[D2], image: ID[DImage],
                           preserveRatio: ID[DBoolean]) extends NodeToken
  case class MediaViewPart(node: NodePart, mediaPlayer: ID[DMediaPlayer], inScene: ID[DBoolean]) extends NodeToken
  /**
   * Wraps a ParentPart, while MediaViewPart wraps only a NodePart; both refer to their player by
   * ID.
   */
  case class AudioViewPart(parent: ParentPart, mediaPlayer: ID[DMediaPlayer], inScene: ID[DBoolean]) extends NodeToken
  case class WebViewPart(parent: ParentPart, wh: ID[D2], zoom: ID[DDouble], location: ID[DString]) extends NodeToken
  case class HTMLViewPart(region: RegionPart, content: ID[DString], blockMouseInput: ID[DBoolean],
                          blockKeyboardInput: ID[DBoolean]) extends NodeToken
  case class SVGViewPart(region: RegionPart, content: ID[DString]) extends NodeToken
  /**
   * frames is a reference to a list of frame references, so the list changes through one DList
   * entry while each DCanvasFrame is its own entry.
   */
  case class CanvasPart(node: NodePart, wh: ID[D2], frames: ID[DList[ID[DCanvasFrame]]]) extends NodeToken

  /**
   * Commands travel in ServerMessageData.commands and keep their list order in the JSON array.
   */
  sealed trait Command
  case class ServerInformations(instanceID: String, addInstanceID: Boolean) extends Command
  case class UploadFile(id: String, filename: String, objectURL: String) extends Command
  case class SetCookie(key: String, value: String) extends Command
  case class DeleteCookie(key: String) extends Command
  case class LoadNode(id: ID[NodeToken]) extends Command
  case class DefineNode(name: String, webAPIID: Long) extends Command
  case class DefineValue(name: String, value: String) extends Command
  case class DefineHTMLViewElement(name: String, webAPIID: Long) extends Command
  case class WrapNode(tag: String, name: String, webAPIID: Long) extends Command
  case class DefineCallback(name: String, id: Int) extends Command
  case class DefaultCommand(id: Int, code: String) extends Command
  case class DefaultCommandReturn(id: Int, code: String) extends Command

  /**
   * time is the server's frame time in milliseconds. adds holds the tokens for the IDs startID,
   * startID + 1, ...; changes replaces the tokens of older IDs, and deletes drops IDs.
   */
  sealed trait ServerMessage
  /**
   * adds is an Array, so == and hashCode on two messages compare it by reference, not by content.
   * deletes is a Set and changes a Map keyed by id, so a message names each deleted id once and
   * holds at most one replacement per id. Example: startID 40 with three adds defines ids 40, 41
   * and 42.
   */
  case class ServerMessageData(time: Long, messageID: Int, commands: List[Command], deletes: Set[Int], startID: Int,
                               adds: Array[Token], changes: Map[Int, Token], result: Option[Result]) extends ServerMessage

  /**
   * Client-to-server types; none of them is a Token.
   */
  object Input {
    sealed trait InputToken

    sealed trait MouseEventType
    case object MousePressed extends MouseEventType
    case object MouseReleased extends MouseEventType
    case object MouseMoved extends MouseEventType
    case object MouseClicked extends MouseEventType
    case object MouseEntered extends MouseEventType
    case object MouseExited extends MouseEventType
    case object MouseContextMenu extends MouseEventType

    sealed trait KeyEventType
    case object KeyPressed extends KeyEventType
    case object KeyReleased extends KeyEventType
    case object KeyTyped extends KeyEventType

    /**
     * A plain alias of Byte, so the codec accepts any byte value, not only the four constants
     * below.
     */
    type MouseButtonToken = Byte
    val MouseButtonNone: MouseButtonToken = 0
    val MouseButtonPrimary: MouseButtonToken = 1
    val MouseButtonMiddle: MouseButtonToken = 2
    val MouseButtonSecondary: MouseButtonToken = 3

    /**
     * button names the button of this event, while primaryDown, middleDown and secondaryDown give
     * the buttons held at that moment; the field named type is written under the key type, apart
     * from the $type tag.
     */
    case class MouseEventToken(`type`: MouseEventType, x: Double, y: Double, button: MouseButtonToken,
                               synthesized: Boolean, shiftDown: Boolean, controlDown: Boolean, altDown: Boolean,
                               metaDown: Boolean, primaryDown: Boolean, middleDown: Boolean,
                               secondaryDown: Boolean) extends InputToken {
      def pos: (Double, Double) = (x, y)
    }
    case class KeyEventToken(tpe: KeyEventType, character: String, code: Int,
                             shift: Boolean, control: Boolean, alt: Boolean, meta: Boolean) extends InputToken
    /**
     * scroll holds the two scroll amounts as a pair; x and y are the pointer position.
     */
    case class ScrollEventToken(scroll: (Double, Double), x: Double, y: Double,
                                shift: Boolean, control: Boolean, alt: Boolean, meta: Boolean) extends InputToken
    case class DTouchPoint(id: Int, pos: (Double, Double))
    /**
     * Each point keeps the Int id the client gave it; isStill is an Option, so None is distinct
     * from Some(false).
     */
    case class TouchEventToken(points: List[DTouchPoint], isStill: Option[Boolean]) extends InputToken
    case class TextInputToken(textInput: TextInput) extends InputToken
    case class ChangedSize(width: Double, height: Double) extends InputToken
    case class CommandResult(id: Int, result: String) extends InputToken
    case class FileInfo(name: String, size: Long, objectURL: String)
    case class SelectedFiles(id: Long, files: List[FileInfo]) extends InputToken
    case class FileDropHover(id: Long, types: List[String]) extends InputToken
    case class UploadProgress(id: Long, value: Double) extends InputToken

    sealed trait LogLevel
    case object TRACE extends LogLevel
    case object DEBUG extends LogLevel
    case object INFO extends LogLevel
    case object WARN extends LogLevel
    case object ERROR extends LogLevel
    /**
     * Carries client log text with one of the five levels above.
     */
    case class LoggingMessage(msg: String, level: LogLevel) extends InputToken

    case class ChangedDarkMode(dark: Boolean) extends InputToken
    case class ChangedPixelRatio(ratio: Double) extends InputToken
    case class UpdateCookies(cookies: String) extends InputToken
    case class UpdateBackground(isBackground: Boolean) extends InputToken

    /** HTTP headers by name; mapValues gives a strict Map. */
    case class Headers(toMap: Map[String, List[String]]) {
      /**
       * Applies f to each entry right away, so later lookups do not run f again and the keys stay
       * as they are. Example: Headers(Map("Accept" -> List("a", "b"))).mapValues(_.head) gives
       * Map("Accept" -> "a").
       */
      def mapValues[W](f: List[String] => W): Map[String, W] = toMap.map { case (k, v) => k -> f(v) }
    }

    /**
     * What the client reports about itself in its first message. Every field has a default, so a
     * client may leave fields out; remoteAddr, headers and websocketCookies are meant to be filled
     * in by the server from the connection.
     */
    case class ClientInfo(browserURL: String = "http://localhost/",
                          respath: String = "",
                          remoteAddr: String = "",
                          dark: Boolean = false,
                          pixelRatio: Double = 1.0,
                          cookies: String = "",
                          websocketCookies: Map[String, String] = Map.empty,
                          isMobile: Boolean = false,
                          language: String = "en",
                          languages: List[String] = List("en"),
                          headers: Headers = Headers(Map.empty),
                          browserWidth: Double = 0.0,
                          browserHeight: Double = 0.0) extends InputToken
    object ClientInfo {
      /**
       * Returns a ClientInfo with every field at its default.
       */
      def minimal(): ClientInfo = ClientInfo()
    }

    /**
     * input keeps the order of the tokens in the JSON array; stats maps names to numbers.
     */
    case class ClientMessageInput(input: List[InputToken], stats: Map[String, Double])
  }
}
