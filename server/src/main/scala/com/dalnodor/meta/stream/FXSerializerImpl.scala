/*
 * Turns a live JavaFX scene graph into a stream of numbered deltas on deltaStream. Each scene,
 * node, observed bindable, effect and canvas frame gets an integer ID announced by an Add token,
 * and later changes arrive as Update tokens for that ID. The overloaded _T methods build one part
 * token per node type by nesting the part of its supertype. _b and _bList subscribe to bindables,
 * and the implicit conversions shape their values. IDs are registered with a phantom-based cleanup
 * detector, so a periodic poll emits Delete once an object is collected, and transferScene emits a
 * Result naming a scene's ID for a user.
 */
package com.dalnodor.meta.stream

import javafx.scene._
import javafx.scene.control.TextInputControl
import javafx.scene.image.{Image, ImageView}
import javafx.scene.layout._
import javafx.scene.paint._
import javafx.scene.shape._
import javafx.scene.web.WebView

import com.dalnodor.WebAPIImpl
import com.dalnodor.internal.config.Config
import com.dalnodor.meta.gc.{CleanupDetector, WeakCollection}
import com.dalnodor.meta.stream.Util._
import com.dalnodor.meta.stream.UtilResource._
import com.dalnodor.webapi.{HTMLView, SVGView, StageView}
import javafx.geometry.{Bounds, Insets, Rectangle2D}
import javafx.scene.canvas.Canvas
import javafx.scene.effect.{Effect, _}
import javafx.scene.media.{AudioEqualizer, EqualizerBand, Media, MediaPlayer, MediaView}
import javafx.stage.Window
import p.ConversionMaps._
import p.Data
import p.Data._

import scala.collection.JavaConverters._

import simplefx.all._
import simplefx.core.Unboxer.normalGetValue
import simplefx.experimental._
import simplefx.util.Predef

private class FXSerializerImpl extends FXSerializer {

  lazy val logger = org.slf4j.LoggerFactory.getLogger(getClass.getName)

  /**
   * Starts true. While true, the cleanup poll runs and new disposers are kept. Turning it false
   * disposes every tracked subscription once, and from then on addDisp disposes new ones
   * immediately.
   */
  @bindable var active: Boolean = true

  /**
   * Fixed at 1 here, so the high-res branch in getDImageFun is not taken unless a subclass
   * overrides this to return at least 2.
   */
  def pixelRatio: Double = 1

  /**
   * Maps each registered object to its Int ID. When check finds collected objects, it hands their
   * IDs to delete.
   */
  implicit val detector = new CleanupDetector.SimplePhantomBasedCleanupDetector[Int]()

  /**
   * Holds the subscriptions created by _b. They are disposed all at once when active turns false,
   * and the poll's disps.check prunes entries.
   */
  var disps = new WeakCollection[Disposer]()

  /**
   * After deactivation the collection has already been flushed. A late disposer would otherwise
   * only be disposed on a later deactivation, so it is disposed right away.
   */
  def addDisp(disp: Disposer) = {
    if (!active)
      disp.dispose()
    else
      disps.add(disp)
  }

  /**
   * Carries every Add, Update, Delete and Result token produced by this class.
   */
  override lazy val deltaStream = createEventEmitter[Data.Delta]

  // While active, periodically emit deletes for collected objects and drop collected disposers
  when(active) ==> {
    every(0.1 s).-->({
      // Each pass is capped at 100 entries, and passes repeat while a pass reports more than 20.
      // So a burst drains within one tick: reports of 100, then 35, then 8 stop after the third
      // pass.
      while (detector.check(100)(delete) > 20) {}
      while (disps.check(100) > 20) {}
    })
  }

  // foreachAndClear both disposes and empties the collection, so a later reactivation starts from
  // an empty set.
  when(!active) --> {
    disps.foreachAndClear(_.dispose())
  }

  /**
   * Lets an ID be passed where an Int is expected, as in add(result, x) inside _v.
   */
  implicit def IDToInt(x: Data.ID[_]): Int = x.id

  /**
   * Takes a fresh ID and registers ref under it with the detector, so collecting ref later
   * produces Delete(id). Nothing is emitted here; the caller sends the Add.
   */
  private final def toID[R <: AnyRef, A, B <: Token](ref: R)(implicit f: A => B): Data.ID[B] = {
    val id = nextID
    detector.register(ref, id)
    Data.ID[B](id)
  }

  private var nextIDVariable = 0

  /**
   * Sequential counter starting at 0: the first call returns 0 and the next returns 1. IDs are not
   * recycled when objects are deleted.
   */
  private def nextID: Int = {
    val result = nextIDVariable
    nextIDVariable = nextIDVariable + 1
    result
  }

  /**
   * Published counts of node IDs created and collected. They lag the underscore counters below
   * until the coalesced update block runs.
   */
  @bindable var nodesCreated = 0
  @bindable var nodesCollected = 0
  @bindable var _nodesCreated = 0
  @bindable var _nodesCollected = 0

  /**
   * Set while an update block is pending, so repeated requests in one burst schedule only one
   * block.
   */
  var requestedUpdateStats = false

  /**
   * Creating 50 nodes in a row schedules a single updated block. That block copies the final raw
   * counts into the public bindables and clears the flag, so the next change schedules again.
   */
  def requestUpdateStats(): Unit = {
    if (requestedUpdateStats == false) {
      requestedUpdateStats = true
      updated {
        requestedUpdateStats = false
        nodesCreated = _nodesCreated
        nodesCollected = _nodesCollected
      }
    }
  }

  /**
   * Consumers see the Add for an ID before any Update, because _b emits the Add before it
   * subscribes to changes.
   */
  def update(id: Int, x: Token) = deltaStream.emit(Data.Update(id, x))

  def add(id: Int, x: Token) = {
    deltaStream.emit(Data.Add(id, x))
  }

  /**
   * The detector calls this for every collected ID, node or not. Only IDs recorded by rememberNode
   * count toward nodesCollected, and each is removed so it is counted once.
   */
  def delete(id: Int) = {
    deltaStream.emit(Data.Delete(id))
    if (nodes.contains(id)) {
      _nodesCollected += 1
      nodes -= id
      requestUpdateStats()
    }
  }

  /**
   * IDs produced by __funNodeType that have not been deleted yet. The set is used only to tell
   * node deletions apart from other deletions.
   */
  var nodes: Set[Int] = Set()

  def rememberNode(x: ID[Token]) = {
    nodes += x.id
    _nodesCreated += 1
    requestUpdateStats()
  }

  /**
   * Runs inside updated. The asserts reject a null scene or root, while an empty root only logs a
   * warning. Scene IDs are memoized, so a second call for the same scene emits another Result with
   * the same ID instead of reserializing.
   */
  def transferScene(userid: String, scene: Scene) = updated {
    assert(scene != null, "scene was null")
    assert(scene.root != null, "root was null")
    if (scene.root.childrenUnmodifiable.length <= 0) {
      logger.warn("WARNING: serializing empty scene!")
    }
    val id = __Scene(scene)
    deltaStream.emit(Data.Result(userid, id))
  }

  override def loadNode(node: Node): ID[NodeToken] = __Node(node)

  def __Scene(scene: Scene): ID[ScenePart] = __memSceneType(scene)

  /**
   * Weak-key memoization gives each Scene one ID while it lives. It is implicit so scene-typed
   * bindables, such as a popup's sceneBindable, can go through _b.
   */
  implicit val __memSceneType: Scene => ID[ScenePart] = Predef.memoizeWeakKey(__funSceneType)

  /**
   * _v receives the ScenePart already built. So every property inside gets its ID and Add before
   * the scene is assigned its own ID, and the scene's Add follows those of its parts.
   */
  def __funSceneType(x: Scene): ID[ScenePart] = {
    // Sets the current focus owner of the scene into the text input info
    def fixTextInput(t: TextInputControlInfo): TextInputControlInfo = {
      // A null info stays null. Otherwise the focus owner node is replaced by its serialized ID,
      // or None when no node has focus.
      if (t == null) null
      else t.copy(focusOwner = Option(x.focusOwner).map(__Node(_)))
    }
    _v(x, ScenePart(
      _b(x.whBindable),
      _bParent(x.rootBindable),
      _b(x.fillBindable),
      _b(x.isTransparentBindable),
      _b(x.isMirroredBindable),
      _b(x.cursorBindable),
      _bList(x.multicursorsBindable),
      _bList(x.popupsBindable)(_Popup),
      _b(x.dragboardCursorBindable),
      _b(x.textInputControlInfoBindable)(fixTextInput)
    ))
  }

  /**
   * Memoized per Window because _bList resends the whole popup list on each change. A popup
   * already sent keeps its ID instead of being serialized again.
   */
  val _Popup: Window => ID[PopupPart] = Predef.memoizeWeakKey(_PopupFun)

  def _PopupFun(x: Window): ID[PopupPart] = _v(x, PopupPart(
    _b(x.sceneBindable),
    _b(x.xyOffToParentBindable)
  ))

  def __Node(node: Node): ID[NodeToken] = __memNodeType(node)

  /**
   * Every route to a node ID goes through this weak-key memo: children, clips, region shapes,
   * focus owners and canvas objects. A node is therefore serialized once and afterwards referenced
   * only by ID.
   */
  val __memNodeType: Node => ID[NodeToken] = Predef.memoizeWeakKey(__funNodeType)

  def __funNodeType(orig: Node): ID[NodeToken] = {
    applyWorkaround(orig)
    // Case order matters because subtypes must precede their supertypes. HTMLView and SVGView
    // build on _T(x: Region), so they sit above Region; AudioView and WebView build on _T(x:
    // Parent), so they sit above Parent. Each _T(x) call picks the overload for the static type
    // bound in its case.
    val r: ID[NodeToken] = _v(orig, orig match {
      case x: StageView => _T(x)
      case x: SVGView => _T(x)
      case x: HTMLView => _T(x)
      case x: Region => _T(x)
      case x: MediaView => _T(x)
      case x: com.dalnodor.meta.media.AudioView => _T(x)
      case x: WebView => _T(x)
      case x: Parent => _T(x)
      case x: Circle => _T(x)
      case x: Ellipse => _T(x)
      case x: Rectangle => _T(x)
      case x: Line => _T(x)
      case x: Text => _T(x)
      case x: ImageView => _T(x)
      case x: SVGPath => _T(x)
      case x: Path => _T(x)
      case x: SubScene => _T(x)
      case x: Arc => _T(x)
      case x: CubicCurve => _T(x)
      case x: QuadCurve => _T(x)
      case x: Polygon => _T(x)
      case x: Polyline => _T(x)
      case x: Canvas => _T(x)
      // Anything unmatched still gets a full NodePart. It is wrapped with its class and superclass
      // names so the fallen-through type travels in the token.
      case x: Node =>
        logger.error(s"couldn't wrap node ... class: ${x.getClass.getName} ... ${x.getClass.getSuperclass.getName}")
        _T(x, s"class: ${x.getClass.getName} ... ${x.getClass.getSuperclass.getName}")
      case null => null
    })
    // Recorded after _v, so the ID counted is the node's own ID. That ID is assigned after all of
    // its property IDs.
    rememberNode(r)
    r
  }

  /**
   * Evaluating x before this call assigns IDs to all nested parts first, and the container then
   * gets the next ID and its Add. For a new Circle, its node, shape and circle bindables take the
   * lower IDs and the Circle node takes the highest.
   */
  def _v[B <: AnyRef, A <: Token](ref: B, x: A): ID[A] = {
    val result = toID[B, A, A](ref)
    add(result, x)
    result
  }

  /**
   * f runs on the current value from getSilent before this bindable takes its ID. So any object f
   * serializes, such as a referenced node, gets a lower ID and its Add first.
   */
  def _b[A, B <: Token](x: ROB[A])(implicit f: A => B): ID[B] = {
    val initV = f(x.getSilent())

    val id = toID[ROB[A], A, B](x)
    add(id, initV)

    // One object serves as both the change listener and its own Disposer, so disposing it removes
    // exactly the subscription stored in disp.
    val dispAndFun = new (A => Unit) with Disposer {
      val disp = x -->* this

      def dispose(): Unit = disp.dispose()

      // Each change reruns f. If the new value maps to a new object, such as a fresh node, effect
      // or image, that object is serialized before the Update that names it.
      def apply(v: A): Unit = update(id, f(v))
    }
    addDisp(dispAndFun)
    id
  }

  /**
   * Follows the same Add-then-Update protocol as _b, but logs every change and converts x.get
   * rather than the passed value. This subscription is not added to disps.
   */
  def _bLog[A, B <: Token](x: ROB[A])(implicit f: A => B): ID[B] = {
    val id = toID[ROB[A], A, B](x)
    add(id, f(x.getSilent()))
    x -->* { (v: A) =>
      logger.info(id + " changed: " + f(x.get))
      update(id, f(x.get))
    }
    id
  }

  /**
   * The whole list shares one ID, so any change sends the full remapped list as one Update. With
   * __Node as f, going from [a, b] to [a, b, c] maps a and b to their memoized IDs again, and only
   * c is newly serialized.
   */
  def _bList[A, B <: Token](x: ROB[List[A]])(implicit f: A => B): ID[DList[B]] =
    _b(x)(x => Data.toL(x.map(f)))

  def _Children(x: ROB[List[Node]]): ID[DList[ID[NodeToken]]] = _bList(x)(__Node)
  /**
   * The casts only widen the element type so both methods can reuse _bNode; a Parent and a Shape
   * are both Nodes.
   */
  def _bParent(x: ROB[Parent]): ID[ID[NodeToken]] = _bNode(x.asInstanceOf[ROB[Node]])
  def _bShape(x: ROB[Shape]): ID[ID[NodeToken]] = _bNode(x.asInstanceOf[ROB[Node]])
  def _bNode(x: ROB[Node]): ID[ID[NodeToken]] = _b(x)(__Node)

  /**
   * Memoized because a Path's element list is resent whole on each change. An element seen before
   * keeps its bindable IDs instead of subscribing again.
   */
  implicit val PathElemToID: PathElement => DPathElement = Predef.memoizeWeakKey(PathElemToIDFun)
  def PathElemToIDFun(path: PathElement): DPathElement = {
    path.absoluteProperty.set(path.isAbsolute)
    if (!path.isAbsolute()) {
      logger.warn("Relative paths are not supported!")
    }
    path match {
      case x: HLineTo => DHLineTo(_b(x.xBindable))
      case x: VLineTo => DVLineTo(_b(x.yBindable))
      case x: LineTo => DLineTo(_b(x.xyBindable))
      case x: MoveTo => DMoveTo(_b(x.xyBindable))
      case x: QuadCurveTo => DQuadCurveTo(_b(x.controlBindable), _b(x.xyBindable))
      case x: CubicCurveTo => DCubicCurveTo(_b(x.control1Bindable), _b(x.control2Bindable), _b(x.xyBindable))
      case x: ArcTo => DArcTo(
        _b(x.radiusBindable),
        _b(x.XAxisRotationBindable),
        _b(x.xyBindable),
        _b(x.largeArcFlagBindable),
        _b(x.sweepFlagBindable)
      )
      case x: ClosePath => DClosePath()
      // An unknown element type is sent as a ClosePath, so the path still decodes, though that
      // element's geometry is lost.
      case _ =>
        logger.warn("unknown Path element: " + path + " inserting closePath as replacement")
        DClosePath()
    }
  }

  def _TKeyboardInfo(x: TextInputControl) = KeyboardInfo(
    _b(x.vkOnclickBindable),
    _b(x.vkTypeBindable),
    _b(x.isTextAreaBindable)
  )

  /**
   * Only text input controls carry keyboard info; for any other node the field is None.
   */
  def _TKeyboardInfoO(x: Node): Option[KeyboardInfo] = x match {
    case x: TextInputControl => Some(_TKeyboardInfo(x))
    case _                   => None
  }

  /**
   * Collects per-node extras from the node's WebAPI extension. Each value becomes its own bindable
   * ID, and the keyboard part is present only for text inputs.
   */
  def _TOwnExtension(x: Node) = OwnExtension(
    _b(x.classNameBindable),
    _b(WebAPIImpl.toExtendNode(x).webAPIIDBindable),
    _bList(WebAPIImpl.toExtendNode(x).fileUploaderImpl.supportedExtensionsListBindable),
    _b(WebAPIImpl.toExtendNode(x).fileUploaderImpl.multipleBindable),
    _b(WebAPIImpl.toExtendNode(x).fileUploaderImpl.selectFileOnDropBindable),
    _b(WebAPIImpl.toExtendNode(x).fileUploaderImpl.selectFileOnClickBindable),
    _b(WebAPIImpl.toExtendNode(x).fileUploaderImpl.shouldCreateObjectURLBindable),
    _TKeyboardInfoO(x),
    _b(x.scrollTransparentBindable),
    _b(x.scrollPosBindable)
  )

  /**
   * The base part for every node type; each other _T overload reaches it through its supertype's
   * overload.
   */
  def _T(x: Node): NodePart = {
    // Groups may use fake layout bounds, depending on the configuration
    def layoutBounds2: ROB[Bounds] =
      // When the config flag is on, a Group reports fakeLayoutBounds, cast to ROB[Bounds]. Other
      // nodes, or any node with the flag off, use the real layout bounds.
      if (Config.JPRO.skipLayoutBoundsForGroup && x.isInstanceOf[Group]) x.fakeLayoutBoundsBindable.asInstanceOf[ROB[Bounds]]
      else x.layoutBoundsBindable

    NodePart(
      _TOwnExtension(x),
      _b(x.translateXYZBindable),
      _bNode(x.clipBindable),
      _b(x.visibleBindable),
      _b(x.opacityBindable),
      _b(x.layoutXYBindable),
      _b(x.rotateMatrixBindable),
      _b(x.scaleXYZBindable),
      _b(x.isMirroredBindable),
      _b(x.transformUpdatedBindable),
      _b(layoutBounds2),
      _b(x.cursorBindable),
      _b(x.mouseTransparentBindable),
      _b(x.effectBindable),
      _b(x.blendModeBindable),
      _b(x.jproIDBindable),
      _b(x.translateBindable)
    )
  }

  def _T(x: Node, description: String): UnknownPart = UnknownPart(_T(x), description)
  /**
   * Children come from childrenVisibleSortedBindable, so each entry is a memoized node ID, and a
   * reorder resends the list with unchanged IDs.
   */
  def _T(x: Parent): ParentPart = ParentPart(_T(x: Node), _Children(x.childrenVisibleSortedBindable))
  /**
   * Adds fill and stroke on top of NodePart. Every specific shape overload below, Text included,
   * nests this ShapePart as its first field.
   */
  def _T(x: Shape): ShapePart = ShapePart(
    _T(x: Node),
    _b(x.fillBindable),
    _b(x.strokeBindable),
    _b(x.strokeWidthBindable),
    _b(x.strokeLineCapBindable),
    _b(x.strokeDashOffsetBindable),
    _b(x.strokeDashArrayBindable)
  )

  def _T(x: Circle): CirclePart = CirclePart(
    _T(x: Shape),
    _b(x.centerBindable),
    _b(x.radiusBindable)
  )

  def _T(x: Ellipse): EllipsePart = EllipsePart(
    _T(x: Shape),
    _b(x.centerBindable),
    _b(x.radiusBindable)
  )

  def _T(x: Rectangle): RectanglePart = RectanglePart(
    _T(x: Shape),
    _b(x.xyBindable),
    _b(x.whBindable),
    _b(x.arcBindable)
  )

  def _T(x: Line): LinePart = LinePart(
    _T(x: Shape),
    _b(x.startBindable),
    _b(x.endBindable)
  )

  def _T(x: Arc): ArcPart = ArcPart(
    _T(x: Shape),
    _b(x.centerBindable),
    _b(x.radiusBindable),
    _b(x.startAngleBindable),
    _b(x.lengthBindable),
    _b(x.typeBindable)
  )

  def _T(x: CubicCurve): CubicCurvePart = CubicCurvePart(
    _T(x: Shape),
    _b(x.startBindable),
    _b(x.control1Bindable),
    _b(x.control2Bindable),
    _b(x.endBindable)
  )

  def _T(x: QuadCurve): QuadCurvePart = QuadCurvePart(
    _T(x: Shape),
    _b(x.startBindable),
    _b(x.controlBindable),
    _b(x.endBindable)
  )

  def _T(x: Polygon): PolygonPart = PolygonPart(
    _T(x: Shape),
    _b(x.pointsBindable)
  )

  def _T(x: Polyline): PolylinePart = PolylinePart(
    _T(x: Shape),
    _b(x.pointsBindable)
  )

  def _T(x: Text): TextPart = TextPart(
    _T(x: Shape),
    _b(x.textBindable),
    _b(x.fontBindable),
    _b(x.xyBindable),
    _b(x.textSelectionBindable),
    _b(x.selectionFillBindable),
    _b(x.textRunsBindable),
    _b(x.yRenderingBindable),
    _b(x.strikethroughBindable),
    _b(x.underlineBindable),
    _b(x.isInTextFlowBindable)
  )

  def _T(x: SVGPath): SVGPathPart = SVGPathPart(
    _T(x: Shape),
    _b(x.contentBindable)
  )

  def _T(x: Path): PathPart = PathPart(
    _T(x: Shape),
    _bList(x.elementsBindable)
  )

  def _T(x: SubScene): SubScenePart = SubScenePart(
    _T(x: Node),
    _b(x.fillBindable),
    _b(x.whBindable),
    _bParent(x.rootBindable)
  )

  /**
   * A StageView is sent in the same SubScenePart shape as a SubScene, so the token type does not
   * distinguish the two.
   */
  def _T(x: StageView): SubScenePart = SubScenePart(
    _T(x: Node),
    _b(x.fillBindable),
    _b(x.whBindable),
    _bParent(x.rootBindable)
  )

  /**
   * Nests ParentPart, so a region's children are serialized too; the HTMLView and SVGView
   * overloads in turn nest this RegionPart.
   */
  def _T(x: Region): RegionPart = RegionPart(
    _T(x: Parent),
    _bShape(x.shapeBindable),
    _b(x.scaleShapeBindable),
    _b(x.centerShapeBindable),
    _b(x.backgroundBindable),
    _b(x.borderBindable),
    _b(x.whBindable)
  )

  def _T(x: ImageView): ImageViewPart = {
    ImageViewPart(
      _T(x: Node),
      _b(x.viewportBindable),
      _b(x.xyBindable),
      _b(x.fitWHBindable),
      _b(x.imageInfoBindable),
      _b(x.preserveRatioBindable)
    )
  }

  /**
   * mediaPlayerBindable converts through toMediaPlayer, which is not memoized. Each change of
   * player therefore builds a new DMediaPlayer with new bindable IDs.
   */
  def _T(x: MediaView): MediaViewPart = MediaViewPart(
    _T(x: Node),
    _b(x.mediaPlayerBindable),
    _b(x.inSceneBindable)
  )

  def _T(x: com.dalnodor.meta.media.AudioView): AudioViewPart = AudioViewPart(
    _T(x: Parent),
    _b(x.mediaPlayerBindable),
    _b(x.inSceneBindable)
  )

  def _T(x: WebView): WebViewPart = WebViewPart(
    _T(x: Parent),
    _b(x.whBindable),
    _b(x.zoomBindable),
    _b(x.locationBindable)
  )

  def _T(x: HTMLView): HTMLViewPart = HTMLViewPart(
    _T(x: Region),
    _b(x.contentBindable),
    _b(x.blockMouseInputBindable),
    _b(x.blockKeyboardInputBindable)
  )

  def _T(x: SVGView): SVGViewPart = SVGViewPart(
    _T(x: Region),
    _b(x.contentBindable)
  )

  /**
   * Frames map through the memoized __memToDCanvasFrame, so a resent frame list keeps the IDs of
   * frames already sent.
   */
  def _T(x: Canvas): CanvasPart = CanvasPart(
    _T(x: Node),
    _b(x.whBindable),
    _bList(x.framesBindable)(__memToDCanvasFrame)
  )

  /**
   * A null player maps to null. Otherwise the media, timing, status and volume settings each
   * become a bindable nested in the token.
   */
  implicit def toMediaPlayer(x: MediaPlayer): DMediaPlayer = {
    if (x == null)
      null
    else
      DMediaPlayer(
        getDMedia(x.getMedia),
        _b(x.currentTimeBindable),
        _b(x.statusBindable),
        _b(x.balanceBindable),
        _b(x.volumeBindable),
        _b(x.cycleCountBindable),
        toAudioEqualizer(x.getAudioEqualizer)
      )
  }

  implicit def toAudioEqualizer(x: AudioEqualizer): DAudioEqualizer = {
    if (x == null)
      null
    else
      DAudioEqualizer(
        _b(x.enabledBindable),
        _bList(x.bandsBindable)(x => toEqualizerBand(x))
      )
  }

  implicit def toEqualizerBand(x: EqualizerBand): DEqualizerBand = DEqualizerBand(
    _b(x.bandwidthBindable),
    _b(x.centerFrequencyBindable),
    _b(x.gainBindable)
  )

  /**
   * Channels are the Color's 0–1 doubles, so Color.RED becomes RGBA(1.0, 0.0, 0.0, 1.0).
   */
  implicit def ColorToRGBA(x: Color): RGBA = RGBA(x.getRed, x.getGreen, x.getBlue, x.getOpacity)

  /**
   * A null paint maps to DNoFill. An unrecognised paint type is logged and replaced by
   * half-transparent mid-grey, RGBA(0.5, 0.5, 0.5, 0.5). Gradient stops convert through fromStop.
   */
  implicit def paintToData(x: Paint): DPaint = x match {
    case x: Color => x
    case x: LinearGradient => DLinearGradient(
      (x.getStartX, x.getStartY),
      (x.getEndX, x.getEndY),
      x.isProportional,
      x.getCycleMethod,
      x.getStops.asScala.toList.map(x => x: (Double, RGBA))
    )
    case x: RadialGradient => DRadialGradient(
      x.getFocusAngle,
      x.getFocusDistance,
      (x.getCenterX, x.getCenterY),
      x.getRadius,
      x.isProportional,
      x.getCycleMethod,
      x.getStops.asScala.toList.map(x => x: (Double, RGBA))
    )
    case x: ImagePattern => {
      DImagePattern(
        getDImage(x.getImage),
        (x.getX, x.getY),
        (x.getWidth, x.getHeight),
        x.isProportional
      )
    }
    case null =>
      DNoFill()
    case x =>
      logger.warn("couldn't transform " + x + " to Paint")
      RGBA(0.5, 0.5, 0.5, 0.5)
  }

  import com.sun.prism.paint.{Color => PColor, ImagePattern => PImagePattern, LinearGradient => PLinearGradient, Paint => PPaint, RadialGradient => PRadialGradient}

  /**
   * Mirrors paintToData for prism paints. Their spread method is an int, translated by
   * spreadToDCycleMethod.
   */
  def pgradientToData(x: PPaint) = x match {
    case x: PColor => {
      RGBA(x.getRed, x.getGreen, x.getBlue, x.getAlpha)
    }

    case x: PLinearGradient =>
      DLinearGradient(
        (x.getX1, x.getY1),
        (x.getX2, x.getY2),
        x.isProportional,
        spreadToDCycleMethod(x.getSpreadMethod),
        x.getStops.asScala.toList.map(x => (x.getOffset, prismColorToRGBA(x.getColor())))
      )
    case x: PRadialGradient => {
      DRadialGradient(
        x.getFocusAngle,
        x.getFocusDistance,
        (x.getCenterX, x.getCenterY),
        x.getRadius,
        x.isProportional,
        spreadToDCycleMethod(x.getSpreadMethod),
        x.getStops.asScala.toList.map(x => (x.getOffset, prismColorToRGBA(x.getColor())))
      )
    }
    case x: PImagePattern => ???
  }

  implicit def prismColorToRGBA(c: PColor): RGBA = {
    RGBA(c.getRed, c.getGreen, c.getBlue, c.getAlpha)
  }

  /**
   * 0, 1 and 2 map to no-cycle, reflect and repeat. Any other value throws, which aborts the
   * surrounding conversion.
   */
  def spreadToDCycleMethod(x: Int): DCycleMethod = x match {
    case 0 => CycleMethod.NO_CYCLE
    case 1 => CycleMethod.REFLECT
    case 2 => CycleMethod.REPEAT
    case _ => throw new Exception("unknown prism cycle method:" + x)
  }

  /**
   * Effects are memoized and get their own ID, so the same Effect object, whether on several nodes
   * or as a Blend or Lighting input, is referenced by one ID.
   */
  implicit val effectToData: Effect => ID[DEffect] = Predef.memoizeWeakKey(effectToDataFun)

  def effectToDataFun(x: Effect): ID[DEffect] = _v(x, effectToDataFun2(x))

  /**
   * Unmatched effect types map to DNoEffect without logging; DisplacementMap also maps to
   * DNoEffect but logs a warning first.
   */
  def effectToDataFun2(x: Effect): DEffect = x match {
    case x: Bloom => DBloom(_b(x.thresholdBindable))
    case x: BoxBlur => DBoxBlur(_b(x.whBindable), _b(x.iterationsBindable)) //width height iterations
    case x: DisplacementMap => {
      logger.warn("Server: The Effect \"DisplacementMap\" is currently not supported!")
      DNoEffect()
    }
    case x: DropShadow => DDropShadow(
      _b(x.blurTypeBindable),
      _b(x.colorBindable),
      _b(x.whBindable),
      _b(x.spreadBindable),
      _b(x.offsetBindable),
    )
    case x: GaussianBlur => DGaussianBlur(
      _b(x.radiusBindable)
    )
    case x: Glow => DGlow(
      _b(x.levelBindable)
    )
    case x: InnerShadow => DInnerShadow(
      _b(x.blurTypeBindable),
      _b(x.colorBindable),
      _b(x.whBindable),
      _b(x.chokeBindable),
      _b(x.offsetBindable)
    )
    case x: MotionBlur => DMotionBlur(
      _b(x.angleBindable),
      _b(x.radiusBindable)
    )
    case x: PerspectiveTransform => DPerspectiveTransform(
      _b(x.ulBindable),
      _b(x.urBindable),
      _b(x.lrBindable),
      _b(x.llBindable)
    )
    case x: Reflection => DReflection(
      _b(x.topOffsetBindable),
      _b(x.fractionBindable),
      _b(x.opacityBindable)
    )
    case x: SepiaTone => DSepiaTone(
      _b(x.levelBindable)
    )
    case x: Shadow => DShadow(
      _b(x.blurTypeBindable),
      _b(x.colorBindable),
      _b(x.whBindable)
    )
    case x: ColorAdjust => DColorAdjust(
      _b(x.hueBindable),
      _b(x.saturationBindable),
      _b(x.brightnessBindable),
      _b(x.contrastBindable)
    )
    case x: Lighting => DLighting(
      _b(x.lightBindable),
      _b(x.diffuseConstantBindable),
      _b(x.specularConstantBindable),
      _b(x.specularExponentBindable),
      _b(x.surfaceScaleBindable),
      _b(x.bumpInputBindable)
    )
    case x: Blend => DBlend(
      _b(x.modeBindable),
      _b(x.bottomInputBindable),
      _b(x.topInputBindable)
    )
    case x: ColorInput => DColorInput(
      _b(x.xyBindable),
      _b(x.whBindable),
      _b(x.paintBindable)
    )
    case x: ImageInput => DImageInput(
      _b(x.sourceBindable),
      _b(x.xyBindable)
    )
    case _ => {
      DNoEffect()
    }
  }

  implicit def toDCycleMethod(x: CycleMethod): DCycleMethod = MapCycleMethod(x)

  implicit def fromStop(x: Stop): (Double, RGBA) = (x.getOffset(), ColorToRGBA(x.getColor()))

  import com.sun.javafx.font.PGFont

  /**
   * Prism fonts met in canvas frames use the same DFont shape as scene fonts.
   */
  implicit def fontToDFont(font: PGFont): DFont = DFont(font.getName, font.getFamilyName, font.getStyleName, font.getSize, getFontRes(font))

  /**
   * A null font falls back to the platform default font rather than sending null.
   */
  implicit def fontToDFont(font: javafx.scene.text.Font): DFont = {
    if (font == null) {
      fontToDFont(javafx.scene.text.Font.getDefault())
    } else {
      DFont(font.getName, font.getFamily, font.getStyle, font.getSize, getFontRes(font))
    }
  }

  /**
   * A null cursor becomes a standard cursor with an empty name. Other non-image cursors are sent
   * by their toString name.
   */
  implicit def getDCursor(x: javafx.scene.Cursor): DCursor = {
    x match {
      case _ if x == null => CursorStandard("")
      case x: ImageCursor => CursorImage(_b(x.hotspotBindable), _b(x.imageBindable))
      case _ => CursorStandard(x.toString)
    }
  }

  /**
   * A missing background becomes an empty one with zero outsets, so the token is never null.
   */
  implicit def getDBackground(x: Background): DBackground = {
    if (x == null) {
      DBackground(List(), List(), DInsets(0, 0, 0, 0))
    } else {
      DBackground(
        x.getFills.asScala.map(f => getDBackgroundFill(f)).toList,
        x.getImages.asScala.map(f => getDBackgroundImage(f)).toList,
        x.getOutsets: DInsets
      )
    }
  }

  implicit def getDInsets(x: Insets): DInsets = {
    DInsets(x.getTop, x.getRight, x.getBottom, x.getLeft)
  }

  implicit def getDBackgroundFill(x: BackgroundFill): DBackgroundFill = {
    DBackgroundFill(
      x.getFill: DPaint,
      x.getRadii: DCornerRadii,
      x.getInsets: DInsets
    )
  }

  /**
   * Each corner carries horizontal and vertical radii plus a percentage flag for each. The leading
   * flags record whether the radii equal CornerRadii.EMPTY and whether all corners are uniform.
   */
  implicit def getDCornerRadii(x: CornerRadii): DCornerRadii = {
    val topLeft =
      DRadiiCorner(
        x.getTopLeftHorizontalRadius(),
        x.getTopLeftVerticalRadius(),
        x.isTopLeftHorizontalRadiusAsPercentage(),
        x.isTopLeftVerticalRadiusAsPercentage()
      )
    val topRight =
      DRadiiCorner(
        x.getTopRightHorizontalRadius(),
        x.getTopRightVerticalRadius(),
        x.isTopRightHorizontalRadiusAsPercentage(),
        x.isTopRightVerticalRadiusAsPercentage()
      )
    val bottomRight =
      DRadiiCorner(
        x.getBottomRightHorizontalRadius(),
        x.getBottomRightVerticalRadius(),
        x.isBottomRightHorizontalRadiusAsPercentage(),
        x.isBottomRightVerticalRadiusAsPercentage()
      )
    val bottomLeft =
      DRadiiCorner(
        x.getBottomLeftHorizontalRadius(),
        x.getBottomLeftVerticalRadius(),
        x.isBottomLeftHorizontalRadiusAsPercentage(),
        x.isBottomLeftVerticalRadiusAsPercentage()
      )
    DCornerRadii(
      x == CornerRadii.EMPTY,
      x.isUniform(),
      topLeft,
      topRight,
      bottomRight,
      bottomLeft
    )
  }

  implicit def getDBackgroundImage(x: BackgroundImage): DBackgroundImage = {
    DBackgroundImage(
      x.getImage: DImage,
      x.getRepeatX: DBackgroundRepeat,
      x.getRepeatY: DBackgroundRepeat,
      x.getPosition: DBackgroundPosition,
      x.getSize: DBackgroundSize
    )
  }

  implicit def getDBackgroundRepeat(x: BackgroundRepeat): DBackgroundRepeat = {
    MapBackgroundRepeat(x)
  }

  implicit def getDBackgroundSize(x: BackgroundSize): DBackgroundSize = {
    DBackgroundSize(
      (x.getWidth, x.getHeight),
      (x.isWidthAsPercentage, x.isHeightAsPercentage),
      x.isContain,
      x.isCover
    )
  }

  implicit def getDBackgroundPosition(x: BackgroundPosition): DBackgroundPosition = {
    DBackgroundPosition(
      x.getHorizontalSide: DSide, x.getHorizontalPosition, x.isHorizontalAsPercentage,
      x.getVerticalSide: DSide, x.getVerticalPosition, x.isVerticalAsPercentage
    )
  }

  implicit def getDSide(x: Side): DSide = {
    MapSide(x)
  }

  implicit def getDBorder(x: Border): DBorder = {
    if (x == null) {
      DBorder(List(), List())
    } else {
      DBorder(
        x.getStrokes.asScala.map(s => getDBorderStroke(s)).toList,
        x.getImages.asScala.map(i => getDBorderImage(i)).toList
      )
    }
  }

  implicit def getDBorderStroke(x: BorderStroke): DBorderStroke = {
    DBorderStroke(
      x.getTopStroke: DPaint, x.getRightStroke: DPaint, x.getBottomStroke: DPaint, x.getLeftStroke: DPaint,
      x.getTopStyle: DBorderStrokeStyle, x.getRightStyle: DBorderStrokeStyle, x.getBottomStyle: DBorderStrokeStyle, x.getLeftStyle: DBorderStrokeStyle,
      x.getRadii: DCornerRadii, x.getWidths: DBorderWidths, x.getInsets: DInsets
    )
  }

  /**
   * The miter limit is raised to at least 1: 0.5 becomes 1.0, and 10 stays 10. basedOnWidth
   * compares by reference, so only the DASHED and DOTTED constants set it; a style built with
   * equal values does not.
   */
  implicit def getDBorderStrokeStyle(x: BorderStrokeStyle): DBorderStrokeStyle = {
    val m = math.max(1.0, x.getMiterLimit)
    val basedOnWidth =
      (x eq BorderStrokeStyle.DASHED) || (x eq BorderStrokeStyle.DOTTED)

    DBorderStrokeStyle(
      x.toString,
      x.getType: DStrokeType,
      x.getLineJoin: DStrokeLineJoin,
      x.getLineCap: DStrokeLineCap,
      m,
      x.getDashOffset,
      x.getDashArray.asScala.map(x => x: Double).toList,
      basedOnWidth
    )
  }

  implicit def getDStrokeType(x: StrokeType): DStrokeType = {
    MapStrokeType(x)
  }

  implicit def getDStrokeLineJoin(x: StrokeLineJoin): DStrokeLineJoin = {
    MapStrokeLineJoin(x)
  }

  implicit def getDStrokeLineCap(x: StrokeLineCap): DStrokeLineCap = {
    MapStrokeLineCap(x)
  }

  implicit def getDBorderWidth(x: BorderWidths): DBorderWidths = {
    DBorderWidths(
      x.getTop, x.getRight, x.getBottom, x.getLeft,
      x.isTopAsPercentage, x.isRightAsPercentage, x.isBottomAsPercentage, x.isLeftAsPercentage
    )
  }

  implicit def getDBorderImage(x: BorderImage): DBorderImage = {
    DBorderImage(
      x.getImage: DImage,
      x.getWidths: DBorderWidths,
      x.getInsets: DInsets,
      x.getSlices: DBorderWidths,
      x.isFilled,
      x.getRepeatX,
      x.getRepeatY
    )
  }

  implicit def getDBorderRepeat(x: BorderRepeat): DBorderRepeat = {
    MapBorderRepeat(x)
  }

  /**
   * Null maps to null. The twelve values are the affine matrix row by row with each row's
   * translation last: mxx, mxy, mxz, tx, then the y row, then the z row.
   */
  implicit def getMatrix3D(x: javafx.scene.transform.Transform): DMatrix3D = {
    if (x == null) {
      null
    } else {
			x.changeCounter()
			DMatrix3D(
				x.getMxx,
				x.getMxy,
				x.getMxz,
				x.getTx,

				x.getMyx,
				x.getMyy,
				x.getMyz,
				x.getTy,

				x.getMzx,
				x.getMzy,
				x.getMzz,
				x.getTz
			)
		}
  }

  implicit def getDBounds(x: Bounds): DBounds = {
    DBounds(
      (x.getMinX, x.getMinY, x.getMinZ),
      (x.getWidth, x.getHeight, x.getDepth)
    )
  }

  implicit def getDTime(t: simplefx.core.Time) = DTime(t.nanos)

  /**
   * Logs the source and video flag at info level on every conversion. The source is sent once, and
   * only isVideo is observed as a bindable.
   */
  implicit def getDMedia(x: Media): DMedia = {
    logger.info("is " + x.getSource() + " video: " + x.isVideo())
    DMedia(
      getURLSource(x.getSource),
      _b(x.isVideoBindable)
    )
  }

  implicit def getDImage2(img: ImageInfo): DImage =  getDImageFunValue2(img)

  /**
   * Two memo tables share getDImageFun, one keyed by ImageInfo and one by Image via its imageInfo.
   * Each table caches its own result.
   */
  val getDImageFunValue2: ImageInfo => DImage = Predef.memoizeWeakKey(getDImageFun)

  implicit def getDImage(img: Image): DImage = getDImageFunValue(img)

  val getDImageFunValue: Image => DImage = Predef.memoizeWeakKey(i => getDImageFun(i.imageInfo))

  /**
   * The URL choice is made once per image and then cached. High-res needs both the config flag and
   * a pixelRatio of at least 2; with pixelRatio 1 here, normalURL is used. A missing URL logs an
   * error and yields null.
   */
  def getDImageFun(img: ImageInfo): DImage = {
    if (img == null) {
      null
    } else {
      val useHighRes = Config.JPRO.useHighResImages && pixelRatio >= 2.0
      val url = if (useHighRes) img.highResURL else img.normalURL;

      if (url == null) {
        logger.error("Couldn't get the URL of the image " + img)
        null
      } else {
        DImage(
          url,
          _b(img.infowhBindable)
        )
      }
    }
  }

  /**
   * A null rectangle maps to null; otherwise the token holds the min corner and the size.
   */
  implicit def getDRectangle2D(x: Rectangle2D): DRectangle2D = {
    if (x == null)
      null
    else
      DRectangle2D((x.getMinX, x.getMinY), (x.getWidth, x.getHeight))
  }

  implicit def toDBlurType(x: BlurType): DBlurType = MapBlurType(x)

  /**
   * Spot comes before Point because Light.Spot extends Light.Point, so the reverse order would
   * send spotlights as point lights.
   */
  implicit def toDLight(x: Light): DLight = x match {
    case x: Light.Spot => DLightSpot(
      _b(x.xyzBindable),
      _b(x.specularExponentBindable),
      _b(x.colorBindable)
    )
    case x: Light.Distant => DLightDistance(
      _b(x.azimuthBindable),
      _b(x.elevationBindable),
      _b(x.colorBindable)
    )
    case x: Light.Point => DLightPoint(
      _b(x.xyzBindable),
      _b(x.colorBindable)
    )
  }

  implicit def toDBlendMode(x: BlendMode): DBlendMode = MapBlendMode(x)

  implicit def toDArcType(x: ArcType): DArcType = MapArcType(x)

  implicit def toDMediaPlayerStatus(x: MediaPlayer.Status): DMediaPlayerStatus = MapMediaplayerStatus(x)

  implicit val __memToDCanvasFrame: JCanvasFrame => ID[DCanvasFrame] = Predef.memoizeWeakKey(toDCanvasFrame)

  /**
   * The frame's bytes are sent unchanged. Each entry of objects is converted in place, keeping its
   * position in the list; unsupported entries become null.
   */
  def toDCanvasFrame(x: JCanvasFrame): ID[DCanvasFrame] = {
    _v(x, DCanvasFrame(
      x.bytes,
      x.objects.map(objectsToID)
    ))
  }

  /**
   * Order matters here: JavaFX Paint is tried before the prism PPaint. Null maps to null silently,
   * while Path2D and unsupported objects log a warning and map to null.
   */
  def objectsToID(x: AnyRef): Token = x match {
    case null => null
    case x: Node => __memNodeType.apply(x)
    case x: String => DString(x)
    case x: Paint => {
      paintToData(x)
    }
    case x: PPaint => pgradientToData(x)
    case x: Effect => {
      effectToData.apply(x)
    }
    case x: PGFont => {
      fontToDFont(x)
    }
    case x: Image => {
      getDImage(x)
    }
    case x: com.sun.javafx.geom.Path2D => {
      logger.warn("Canvas Path2D is not supported yet!");
      null
    }
    case x: Array[_] => {
      // Each element is cast to Double, so an array holding anything else throws during
      // conversion.
      DoubleList(x.map(x => x.asInstanceOf[Double]).toList)
    }
    case x => {
      val str = x match {
        case arr: Array[_] => arr.mkString("Array[", ",", "]")
        case _ => x.toString
      }
      logger.warn("Unsupported Object: " + str + " ... " + x.getClass.getName)
      null
    }
  }

}
