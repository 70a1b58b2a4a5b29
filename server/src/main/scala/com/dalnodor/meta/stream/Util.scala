/*
 * Adds reactive, bindable properties to JavaFX nodes, parents, text, scenes, windows and canvases,
 * and turns mouse, key, scroll and context-menu events into input tokens on a per-node emitter.
 * Text and TextFlow extensions read glyph runs from the internal text layout and turn them into
 * run offsets and positions. Scene extensions lay out the root from the window's preferred size,
 * pick the focused editable text control and stamp its state with a server version, and poll the
 * drag cursor. Window extensions chain popups to their owner and root window to get clamped
 * positions, and add themselves to the owner's popup list. A per-frame loop activates each showing
 * window, and canvases buffer command frames while updating object-wide counters.
 */
package com.dalnodor.meta.stream

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

import com.dalnodor.internal.config.Config
import com.dalnodor.internal.jvmabstraction.API
import com.dalnodor.internal.jvmabstraction.API.{ExtendFont, ExtendKeycode}
import com.dalnodor.internal.stats.{ServerInfo, ViewInfo}
import com.dalnodor.meta.stream.UtilMedia.toExtMediaView
import com.dalnodor.meta.tk.SceneInputListener
import com.dalnodor.webapi.{HTMLView, SVGView, StageView}
import com.sun.javafx.font.PGFont
import com.sun.javafx.geom.RectBounds
import com.sun.javafx.scene.text.{GlyphList, TextLayout}
import com.sun.javafx.text.TextRun
import javafx.collections.MapChangeListener
import javafx.geometry.BoundingBox
import javafx.scene.control.skin.ScrollPaneSkin
import org.slf4j.LoggerFactory
import p.{CanvasConstants, Data}
import p.Data.{TextInput, TextInputControlInfo}
import p.Data.Input
import p.Data.Input.{InputToken, KeyEventToken, KeyEventType, KeyPressed, KeyReleased, KeyTyped, MouseContextMenu, MouseEntered, MouseEventToken, MouseEventType, MouseExited, MouseMoved, MousePressed, MouseReleased, ScrollEventToken}
import simplefx.all._
import simplefx.core._
import simplefx.experimental._
import simplefx.macros.Extension
import simplefx.util.Predef
import simplefx.util.ReflectionUtil.HelperReflection

import scala.collection.JavaConverters._

object Util {

  /**
   * Marker key compared by identity: a window whose properties contain it is an app window, so
   * isApp is true, internalOwner is null, adamWindow is the window itself, parentPopup is None,
   * and it is never added to an owner's popup list.
   */
  val IS_APP_OBJECT: AnyRef = new Object

  /**
   * Shared by all nodes; each ExtNode takes its jproID from here with getAndIncrement, so ids run
   * 0, 1, 2, ... in order of creation.
   */
  lazy val atomicIDGen = new AtomicInteger()

  lazy val logger = LoggerFactory.getLogger(getClass.getName)

  /**
   * Chooses by runtime type: buttons go to fixButton, text input controls may get fewer shortcuts
   * depending on config, and password fields also get a new font; any other node is left as it is.
   * The returned value has no meaning.
   */
  def applyWorkaround(x: Node): Any = x match {
    case x: Button =>
      workaroundButton(x)
    case x: TextInputControl =>
      if (Config.JPRO.reduceInputKeyBindings) {
        API.JVM.fixShortcuts(x)
      }
      x match {
        case x: PasswordField =>
          // password fields always use the bundled password font in the current size
          x.fontBindable --> {
            x.font = getPasswordFont(x.font.getSize)
          }
        case _ =>
      }
    case _ =>
  }

  def workaroundButton(button: Button): Unit = API.JVM.fixButton(button)

  /**
   * Turns the native font's backing file name into a file URI and passes it through encodeURL; a
   * .ttc file only logs a warning and its URI is still returned.
   */
  def getFontRes(font: PGFont): String = {
    val file = new File(font.getFontResource.getFileName).toURI.toString
    if (file.endsWith("ttc")) {
      logger.warn("We don't support fonts with the file extension ttc: " + file)
    }
    UtilResource.encodeURL(file)
  }

  def getFontRes(font: Font): String = getFontRes(font._getNativeFont)

  /**
   * memoize keeps one loaded Font per distinct size, so later calls with the same size reuse the
   * first load instead of reading the classpath font file again.
   */
  private val getPasswordFontMemoizeHelper: Double => javafx.scene.text.Font =
    Predef.memoize((x: Double) => javafx.scene.text.Font.loadFont(getClass.getResource("/jpro/font/NotoSans-Regular.ttf").toString, x))

  def getPasswordFont(x: Double): javafx.scene.text.Font = getPasswordFontMemoizeHelper(x)

  @Extension
  class ExtSVGView(x: SVGView) {
    @Bind var content: String = x.contentProperty
  }

  @Extension
  class ExtHTMLView(x: HTMLView) {
    @Bind var content: String = x.contentProperty
    @Bind var blockMouseInput: Boolean = x.blockMouseInputProperty
    @Bind var blockKeyboardInput: Boolean = x.blockKeyboardInputProperty
  }

  @Extension
  class ExtStageView(x: StageView) {

    @Bind val subStage: Stage = x.stageProperty
    @Bind val subScene = <-- (subStage.scene)
    /**
     * While the sub stage has no scene, these fall back to null, 0.0 or (0.0, 0.0), so code that
     * depends on them never reads through a missing scene.
     */
    @Bind val root = <-- (if (subScene == null) null else subScene.root)
    @Bind val fill = <-- (if (subScene == null) null else subScene.fill)
    @Bind val width = <-- (if (subScene == null) 0.0 else subScene.width)
    @Bind val height = <-- (if (subScene == null) 0.0 else subScene.height)
    @Bind val wh = <-- (if (subScene == null) (0.0, 0.0) else subScene.wh)

    {
      // forward the input of this view into the current sub scene
      subSceneBindable ==> { subScene =>
        // A new emitter and listener are made each time the sub scene changes, so this view's
        // input goes into whichever scene the sub stage shows at that moment.
        @Bind val subSceneInputStream = createEventEmitter[InputToken]
        x.inputStream --> { e: InputToken =>
          subSceneInputStream.emit(e)
        }
        new SceneInputListener(subSceneInputStream, subScene)
      }

      // Nested reactions follow the view's scene, that scene's window and the sub scene. Only when
      // all three are non-null are the sub scene's popups appended to the main window's popup
      // list, so popups of the embedded stage appear as popups of the hosting window.
      runAsAnimation {
        x.sceneBindable ==> { scene =>
          if (scene != null) {
            scene.windowBindable ==> { mainWindow =>
              if (mainWindow != null) {
                subSceneBindable ==> { subScene =>
                  if (subScene != null) {
                    subScene.popupsBindable ==> { popups =>
                      popups.foreach(popup => mainWindow.popupsBindable <++ (popup))
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  @Extension
  class ExtNodeInputstream(x: Node) {
    /**
     * Every handler in this class emits into this single emitter; ExtStageView reads it to pass a
     * view's input on to its sub scene.
     */
    @Bind val inputStream = createEventEmitter[InputToken]

    private def send(input: InputToken): Unit = inputStream.emit(input)

    def createContextMenuEvent(e: ContextMenuEvent, tp: MouseEventType): Unit =
      // Context menu requests carry no button, and every modifier and button-down flag is false.
      send(new MouseEventToken(tp, e.getX, e.getY, Input.MouseButtonNone, false, false, false, false, false, false, false, false))

    def createDragEvent(e: DragEvent, tp: MouseEventType): Unit = {
      // Drag-over is reported as a move with the primary button held: by the argument order used
      // in createMouseEvent, the sixth flag, set true here, is primary-button-down.
      send(new MouseEventToken(tp, e.getX, e.getY, Input.MouseButtonPrimary, false, false, false, false, false, true, false, false))
    }

    def createMouseEvent(e: MouseEvent, tp: MouseEventType): Unit = {
      // Buttons this match does not list fall back to MouseButtonNone, the same as NONE.
      val button: Byte = e.getButton match {
        case MouseButton.PRIMARY => Input.MouseButtonPrimary
        case MouseButton.MIDDLE => Input.MouseButtonMiddle
        case MouseButton.NONE => Input.MouseButtonNone
        case MouseButton.SECONDARY => Input.MouseButtonSecondary
        case _ => Input.MouseButtonNone
      }
      send(new MouseEventToken(tp, e.getX, e.getY, button, e.isSynthesized, e.isShiftDown, e.isControlDown, e.isAltDown, e.isMetaDown, e.isPrimaryButtonDown, e.isMiddleButtonDown, e.isSecondaryButtonDown))
    }

    def createKeyboardEvent(e: KeyEvent, tp: KeyEventType): Unit = {
      // Sends the character and the numeric key code; JavaFX gives an undefined character for
      // pressed and released events and an undefined code for typed events.
      send(new KeyEventToken(tp, e.getCharacter, e.getCode._getCode, e.isShiftDown, e.isControlDown, e.isAltDown, e.isMetaDown))
    }

    {
      // Request focus on each click
      x.onMouseClicked --> {
        // Moving focus to the clicked node makes the key events that follow go to it.
        x.requestFocus()
      }

      x.onScroll --> { e: ScrollEvent =>
        // The wheel deltas go as an (x, y) pair ahead of the pointer position and the modifier
        // flags.
        send(new ScrollEventToken((e.getDeltaX, e.getDeltaY), e.getX, e.getY, e.isShiftDown, e.isControlDown, e.isAltDown, e.isMetaDown))
      }

      x.onContextMenuRequested --> { e: ContextMenuEvent => createContextMenuEvent(e, MouseContextMenu) }
      x.onMouseExited --> { e: MouseEvent => createMouseEvent(e, MouseExited) }
      x.onMouseEntered --> { e: MouseEvent => createMouseEvent(e, MouseEntered) }
      x.onMousePressed --> { e: MouseEvent => createMouseEvent(e, MousePressed) }
      x.onMouseReleased --> { e: MouseEvent => createMouseEvent(e, MouseReleased) }
      x.onMouseMoved --> { e: MouseEvent => createMouseEvent(e, MouseMoved) }
      // A drag with the mouse is sent as MouseMoved; the button-down flags in the token are what
      // show that a button is held.
      x.onMouseDragged --> { e: MouseEvent => createMouseEvent(e, MouseMoved) }
      x.onDragOver --> { e: DragEvent => createDragEvent(e, MouseMoved) }

      x.onKeyPressed --> { e: KeyEvent => createKeyboardEvent(e, KeyPressed) }
      x.onKeyReleased --> { e: KeyEvent => createKeyboardEvent(e, KeyReleased) }
      x.onKeyTyped --> { e: KeyEvent => createKeyboardEvent(e, KeyTyped) }
    }
  }

  @Extension
  class ExtNode(x: Node) {

    @Bind val className = x.getClass.getName

    /**
     * Set once when the extension is made for the node, so each extended node gets its own number;
     * TextInput uses it to name the control.
     */
    @Bind val jproID = Util.atomicIDGen.getAndIncrement()

    /**
     * Last text state the client reported for this control; ExtScene compares it with the current
     * text and selection to decide whether to raise the server version, and clears it when they
     * differ.
     */
    @Bind var lastTextInputFromClient: TextInput = null

    // focused, but not the focus owner of its scene
    @Bind val isFakeFocused = <-- (prev {
      // True only while the node's focused flag is set and the scene exists but its focus owner is
      // some other node.
      x.focused && x.scene != null && x.scene.focusOwner != x
    })

    /**
     * Fixed 10x10 box at the origin; it does not follow the node's real layout bounds.
     */
    @Bind val fakeLayoutBounds = new BoundingBox(0, 0, 10, 10)

    /**
     * Reading the effectiveNodeOrientation of the node and its parent makes both of them
     * dependencies, so mirroring is recomputed when either changes. The answer itself comes from
     * the node's internal hasMirroring, read by reflection, and a node with no parent is never
     * mirrored.
     */
    @Bind val isMirrored: Boolean = <-- {
      x.effectiveNodeOrientation
      if (x.parent != null) {
        x.parent.effectiveNodeOrientation
        x.useReflection.hasMirroring().asInstanceOf[Boolean]
      } else false
    }

    // Only text input controls register as the scene's fake-focused control. When the condition
    // ends, onDispose sets it back to None on the scene captured at that time, even if the node
    // has since moved to another scene.
    if (x.isInstanceOf[TextInputControl]) {
      when(isFakeFocused) ==> {
        x.scene.fakeFocusedO = Some(x.asInstanceOf[TextInputControl])
        val scene = x.scene
        onDispose {
          scene.fakeFocusedO = None
        }
      }
    }

    // MediaView nodes get their media extension activated as soon as their ExtNode is created.
    if (x.isInstanceOf[MediaView]) {
      x.asInstanceOf[MediaView].activateMediaView()
    }

    /**
     * True when the node has a scene, that scene has a window, the window is showing, and the node
     * and every ancestor are visible. The lazy vals mean window is never read when scene is null,
     * because the && chain stops first.
     */
    @Bind val isRendered = <-- {
      lazy val scene = x.scene
      lazy val window = scene.window
      // Started fresh on each evaluation; a node met a second time means the parent chain loops,
      // which counts as not rendered instead of recursing forever.
      var checked: Set[Node] = Set()

      // visible up to the root, stops on cycles
      def isVisibleR(toCheck: Node): Boolean = {
        // Reaching null means the walk went past the root and found every node visible.
        if (toCheck == null) true
        else if (checked.contains(toCheck)) false
        else {
          checked += toCheck
          if (!toCheck.visible) false
          else isVisibleR(toCheck.parent)
        }
      }

      scene != null &&
        window != null &&
        window.showing &&
        isVisibleR(x)
    }

    /**
     * Only nodes shown in a PopupWindow get an extra translation, by the popup's offset to its
     * parent window; any other window, or no scene, gives null.
     */
    def sceneToCorner: Transform =
      if (x.scene != null) {
        x.scene.window match {
          case popup: PopupWindow =>
            Translate(popup.xyOffToParent)
          case _ => null
        }
      } else null

    /**
     * Reading changeCounter makes the value recompute when the transform changes in place. With no
     * corner offset the scene transform is used as it is; otherwise it is combined with the popup
     * offset.
     */
    @Bind val localToCornerTransform = <-- {
      val toCorner = sceneToCorner
      x.localToSceneTransform.changeCounter
      if (toCorner == null) x.localToSceneTransform
      else x.localToSceneTransform * sceneToCorner
    }

    /**
     * Inverse of localToCornerTransform, recomputed on the same in-place changes; for a transform
     * that cannot be inverted, such as a zero scale, the JavaFX call throws.
     */
    @Bind val cornerToLocalTransform: Transform = <-- {
      x.localToCornerTransform.changeCounter
      x.localToCornerTransform.createInverse()
    }

    /**
     * This instance is used to compute rotateMatrix when needed
     */
    @Bind private val rotateInstance = new Rotate {
      this.angleBindable <-- x.rotate
      this.axisBindable <-- x.rotationAxis
    }

    /**
     * null while the node is not rotated; otherwise the identity times rotateInstance, which
     * follows the node's angle and axis.
     */
    @Bind val rotateMatrix = <-- {
      if (x.rotate == 0) null
      else Transform.IDENTITY * rotateInstance
    }

    @Bind val inScene = <-- (x.scene != null)

    /**
     * changeCounter makes this update when the transform is edited in place, not only when a new
     * transform object is set.
     */
    @Bind val transformUpdated: Transform = <-- {
      x.transform.changeCounter
      x.transform
    }

    @Bind val stageOpen = <-- {
      if (x.scene == null) false
      else if (x.scene.window == null) false
      else x.scene.window.showing
    }

    /**
     * True only for editable TextInputControls; any other node gives false.
     */
    @Bind val vkOnclick = <-- {
      x match {
        case x: TextInputControl => x.editable
        case _ => false
      }
    }

    @Bind val isTextArea = <-- {
      x match {
        case x: TextArea => true
        case _ => false
      }
    }

    /**
     * Password fields always give "password". Otherwise the node's "vkType" property is
     * lower-cased, with "text" when it is absent, and "numeric" becomes "number"; for example
     * "Numeric" gives "number" and "Email" gives "email".
     */
    @Bind val vkType: String = <-- {
      if (x.isInstanceOf[PasswordField]) "password"
      else {
        x.getProperties.getOrDefault("vkType", "text").toString.toLowerCase match {
          case "numeric" => "number"
          case other => other
        }
      }
    }

    /**
     * Text input controls default to Some(false) and any other node to None, which means no
     * explicit setting.
     */
    def translateDefault: Option[Boolean] =
      if (x.isInstanceOf[TextInputControl]) Some(false) else None

    // follows the "translate" entry of the node's properties
    @Bind var translate: Option[Boolean] = {
      // The block makes its own bindable var, keeps it up to date from the properties map, and
      // returns its bindable as the field's starting value.
      @Bind var translate: Option[Boolean] = translateDefault

      // A missing key gives the default, and a Boolean value gives Some of it, so TRUE gives
      // Some(true); any other value logs a warning and falls back to the default.
      def updateTranslate(): Unit = translateBindable := {
        if (!x.getProperties.containsKey("translate")) {
          translateDefault // use default value
        } else x.getProperties.get("translate") match {
          case v: java.lang.Boolean => Some(v.booleanValue())
          case _ =>
            Util.logger.warn("translate property is not a boolean")
            translateDefault // use default value
        }
      }

      // Only changes to the "translate" key cause a recompute; == on the key compares string
      // contents.
      x.getProperties.addListener(new MapChangeListener[AnyRef, AnyRef] {
        override def onChanged(change: MapChangeListener.Change[_ <: AnyRef, _ <: AnyRef]): Unit =
          if (change.getKey == "translate")
            updateTranslate()
      })
      // Called once at the start, so a value that was in the map before the listener was added is
      // picked up.
      updateTranslate()
      translateBindable
    }

    /**
     * VirtualFlow nodes are never scroll transparent. A ScrollPane is transparent when it lacks a
     * ScrollPaneSkin or content, or when its content's bilH is at most the viewport height plus 1;
     * with a 200 high viewport, 200.5 is transparent and 201.5 is not. Any other node is
     * transparent.
     */
    @Bind val scrollTransparent = <-- {
      x match {
        case x if API.JVM.isVirtualFlow(x) => false
        case x: ScrollPane =>
          if (!x.getSkin.isInstanceOf[ScrollPaneSkin]) true
          else if (x.content == null) true
          else x.content.bilH <= (x.viewportBounds.getHeight + 1)
        case _ => true
      }
    }

    /**
     * A ScrollPane reports its vertical value; every other node reports the fixed 0.5.
     */
    @Bind val scrollPos = <-- {
      x match {
        case x: ScrollPane => x.vvalue
        case _ => 0.5
      }
    }
  }

  @Extension
  class ExtParent(x: Parent) {

    /**
     * Looked up on first use, so the peer is only fetched once the clearing below actually runs.
     */
    lazy val peer = API.JVM.getNodePeer(x)

    /**
     * Sorted by viewOrder from highest to lowest; sortBy is stable, so children with equal
     * viewOrder keep their list order. An invisible parent gives Nil.
     */
    @Bind val childrenVisibleSorted = <-- {
      if (x.visible) x.childrenUnmodifiable.sortBy(n => -n.viewOrder)
      else Nil
    }

    if (Config.JPRO.workaroundPeerClearDirtyChildren) {
      // Each change to the child list schedules its own delayed clear.
      x.childrenUnmodifiableBindable --> {
        // clear the dirty state of the peer 100ms after the children changed
        in(0.1.s) --> {
          peer.useReflection.clearDirty()
        }
      }
    }
  }

  @Extension
  class ExtTextFlow(x: TextFlow) {

    /**
     * Empty body; ExtText calls it when its parent is a TextFlow.
     */
    def activate(): Unit = {}

    /**
     * Reads the flow's internal TextLayout through reflection and returns its glyph runs.
     */
    def getRuns: Array[GlyphList] = x.useReflection.getTextLayout().asInstanceOf[TextLayout].getRuns

    private var hiddenCounter = 0

    /**
     * Reading each managed child's layoutBounds, and the text of Text children, makes them
     * dependencies. The counter makes each re-evaluation give a new value, so listeners fire on
     * every change.
     */
    @Bind val childrenChanged = <-- {
      x.children.foreach { n =>
        if (n.managed) {
          n.layoutBounds
          n match {
            case n: Text =>
              n.text
            case _ =>
          }
        }
      }
      hiddenCounter += 1
      hiddenCounter
    }

    updated {
      childrenChangedBindable --> {
        // Runs after each change of childrenChanged, handing the current layout runs out to the
        // Text children again.
        updateChildren()
      }
    }

    // assigns the runs of the text flow's layout to its managed Text children
    def updateChildren(): Unit = {
      // Unmanaged children get no runs and do not move runIndex forward.
      val nodes = x.getChildren.asScala.filter(n => n.managed)

      var runIndex = 0
      val runs = getRuns

      def getRunSizeSum: Int = runs.map(_.getGlyphCount).sum

      // Runs are handed out in child order from one shared cursor; each managed child that is not
      // a Text moves the cursor forward by one run without taking it.
      nodes.foreach { node =>
        if (!node.isInstanceOf[Text]) {
          runIndex += 1
        }
        node match {
          case text: Text =>
            var buf = 0
            var temp: List[GlyphList] = Nil
            val textLen = text.getText.length

            def printDebugInfo(): Unit = {
              Util.logger.info("---- TextFlow Debugging ----")
              Util.logger.info("--> size of text is: " + textLen + " sum of textrun sizes: " + getRunSizeSum)
              Util.logger.info("runlist size: " + runs.size)
              Util.logger.info("--> printing the complete list of runs: ")
              runs.foreach { r => println(r) }
              Util.logger.info("--> printing the current text: " + text)
              Util.logger.info("--> the last runindex is: " + runIndex)
              Util.logger.info("buffer is: " + buf)
            }

            try {
              // Runs are taken until their lengths cover the text: a normal run counts its glyph
              // count, and a linebreak or tab run counts as 1. For example, "ab\tcd" (5
              // characters) with runs of 2 glyphs, a tab and 2 glyphs gives buf 2, 3, 5 and
              // assigns all three runs.
              while (buf < textLen) {
                buf += (if (!runs(runIndex).asInstanceOf[TextRun].isLinebreak && !runs(runIndex).asInstanceOf[TextRun].isTab) runs(runIndex).getGlyphCount else 1)

                // A run that would go past the text length is not taken and runIndex stays where
                // it is; buf has still grown, so the loop ends and that run is left for the next
                // child.
                if (buf > text.getText.length) {
                  Util.logger.warn("textruns are generated incorrectly ")
                } else {
                  Util.logger.debug("trying to access runindex: " + runIndex + " runlist size is: " + runs.size)
                  // Runs are added to the front as they are found and reversed once at the end to
                  // get back run order.
                  temp ::= runs(runIndex)
                  runIndex += 1
                }
              }

              // Only reached when no exception was thrown; after a failure the Text keeps its
              // earlier runs.
              text.textFlowRuns = temp.reverse
            } catch {
              // Indexing past the end of the run array lands here; the sum check tells whether the
              // total run length differs from the text length.
              case e: java.lang.ArrayIndexOutOfBoundsException =>
                Util.logger.error("an  error occured when processing the textflow: " + e)
                if (getRunSizeSum != textLen) {
                  Util.logger.error("the size of the text doesn't fit the sum of textrun sizes")
                }
                printDebugInfo()
              case x: Throwable =>
                Util.logger.error("an unexpected error occured when processing the textflow: " + x)
                printDebugInfo()
            }
          case _ =>
        }
      }
    }
  }

  @Extension
  class ExtText(x: Text) {

    /**
     * Turns float glyph bounds into a Data.DRectBounds made of (minX, minY) and (maxX, maxY) pairs
     * of doubles.
     */
    implicit def getDRectBound(x: RectBounds): Data.DRectBounds =
      new Data.DRectBounds((x.getMinX.toDouble, x.getMinY.toDouble), (x.getMaxX.toDouble, x.getMaxY.toDouble))

    when(x.parent.isInstanceOf[TextFlow]) --> {
      x.parent.asInstanceOf[TextFlow].activate()
    }

    /**
     * Fetched once on first access; later reads reuse the same layout object.
     */
    lazy val textLayout: TextLayout = x.useReflection.getTextLayout().asInstanceOf[TextLayout]

    /**
     * A selection is sent only when selectionStart is set (not -1) and selectionEnd lies within
     * the text; otherwise the value is null.
     */
    @Bind val textSelection = <-- {
      if (x.selectionStart != -1 && x.selectionEnd <= x.text.length) {
        new Data.DTextSelection(x.selectionStart, x.selectionEnd)
      } else null
    }

    var changedCounter = 0

    /**
     * Reads each property that affects layout so that it becomes a dependency. Any exception while
     * reading is swallowed, so the counter still goes up and changed still fires.
     */
    @Bind val changed: Int = <-- {
      try {
        x.text
        x.font
        x.lineSpacing
        x.wrappingWidth
        x.xy
        x.boundsType
        x.textAlignment
        x.textOrigin
      } catch {
        case x: Throwable =>
      }
      changedCounter += 1
      changedCounter
    }

    @Bind var changed2 = 0

    // Each change raises changed2 twice, once now and once on the next frame, so the values built
    // on changed2 are computed again one frame later.
    changedBindable --> {
      changed2 += 1
      nextFrame() --> {
        changed2 += 1
      }
    }

    /**
     * Filled in by ExtTextFlow.updateChildren when this Text is inside a TextFlow.
     */
    @Bind var textFlowRuns: List[GlyphList] = Nil
    @Bind var textRunList = <-- {
      changed2
      textLayout.getRuns.toList
    }

    /**
     * Inside a managed TextFlow, the runs the flow assigned are used; otherwise the Text's own
     * layout runs.
     */
    def usedRuns: List[GlyphList] =
      if (isInTextFlow) textFlowRuns else textRunList

    @Bind val yRendering = <-- {
      changed2
      x.useReflection.getYRendering().asInstanceOf[Float].toDouble
    }

    /**
     * Run starts are made relative to the smallest start among the used runs, so runs starting at
     * 12 and 17 become 0 and 5. Locations are moved by the flow's left and top padding, and the
     * ascent is the negated minY of the line bounds.
     */
    @Bind val textRuns = <-- {
      changed2
      val (px, py) = padding

      val lowestStart = if (usedRuns != Nil) usedRuns.map(_.useReflection.start.asInstanceOf[Int]).min else 0

      usedRuns.map { run =>
        val start = run.useReflection.start.asInstanceOf[Int]
        val length = run.useReflection.length.asInstanceOf[Int]
        val isRTL = !run.asInstanceOf[TextRun].isLeftToRight
        new Data.DTextRun(start - lowestStart, length, Data.toD2((run.getLocation.x + px, run.getLocation.y + py)), run.getWidth, -run.getLineBounds.getMinY.toDouble, isRTL)
      }
    }

    /**
     * Only a TextFlow parent adds padding; any other parent gives (0, 0).
     */
    def padding: Double2 = x.parent match {
      case parent: TextFlow =>
        (parent.padding.getLeft, parent.padding.getTop)
      case _ => (0.0, 0.0)
    }

    @Bind val isInTextFlow = <-- (x.parent.isInstanceOf[TextFlow] && x.managed)
  }

  @Extension
  class ExtScene(x: Scene) {

    def activateScene: Unit = {}

    /**
     * Same rule as the node version, applied to the scene's root; a scene without a root is not
     * mirrored.
     */
    @Bind val isMirrored: Boolean = <-- {
      if (x.root == null) false
      else {
        x.root.effectiveNodeOrientation
        x.root.useReflection.hasMirroring().asInstanceOf[Boolean]
      }
    }

    /**
     * Popups are always transparent and a Stage only when its style is TRANSPARENT; no window, or
     * any other window type, counts as opaque.
     */
    @Bind val isTransparent: Boolean = <-- {
      if (x.window != null) {
        if (x.window.isInstanceOf[PopupWindow]) true
        else {
          if (x.window.isInstanceOf[Stage]) {
            val w: Stage = x.window.asInstanceOf[Stage]
            if (w.getStyle() == StageStyle.TRANSPARENT) true
            else false
          } else false
        }
      } else false
    }

    /**
     * A Window that is not a Stage is shown through its toString.
     */
    def getSceneAppInfo: String = {
      x.window match {
        case st: Stage =>
          "stage title: " + st.title
        case w: Window =>
          "window: " + w
        case null =>
          "window: null"
      }
    }

    {
      // Each time the scene moves to a non-null window, that window's activateWindow is called.
      x.windowBindable --> { window: Window =>
        if (window != null) window.activateWindow()
      }

      // Only for Stage windows: layoutRoot runs again when the window's prefWH changes, and once
      // more through updated.
      when(x.window != null && x.window.isInstanceOf[Stage]) ==> {
        x.window.prefWHBindable -->* {
          x.layoutRoot()
        }
        updated {
          x.layoutRoot()
        }
      }
    }

    @Bind var popups: List[Window] = <-- {
      if (x.window != null) x.window.popups
      else List.empty
    }

    /**
     * Cursor entries from the stage's views; a window that is not a Stage gives Nil.
     */
    @Bind val multicursors = <-- {
      x.window match {
        case stage: Stage =>
          stage.cursors
        case _ =>
          Nil
      }
    }

    /**
     * Version pair stamped onto the TextInputControlInfo sent out; this code only ever raises the
     * second part, once for each text change it finds that did not come from the client.
     */
    var serverInputVersion: (Int, Int) = (0, 0)

    /**
     * Clamps value into [min, max], but when max is below min, min wins; (50, 10, 5) gives 10.
     */
    private def boundedSize(value: Double, min: Double, max: Double): Double =
      Math.min(Math.max(value, min), Math.max(min, max))

    /**
     * Sizes the root from the window's prefWH. A negative dimension is computed from the root's
     * preferred size clamped into its min and max, using the other dimension as a hint when that
     * one is set; content bias then recomputes the dependent dimension from the chosen one. For
     * example, prefWH (-1, 300) with no bias gives width = root.prefWidth(300) clamped, and height
     * 300.
     */
    def layoutRoot(): Unit = {
      // Callers must only call this while the window is a Stage.
      assert(x.window != null, "requestLayout: Window was null")
      assert(x.window.isInstanceOf[Stage], "requestLayout: Window was not a Stage!")

      val (widthSetByUser, heightSetByUser) = x.window.prefWH
      val scene: Scene = x
      val root: Parent = scene.root

      var computeWidth = false;
      var computeHeight = false;

      var rootWidth: Double = widthSetByUser
      var rootHeight: Double = heightSetByUser

      if (widthSetByUser < 0) {
        rootWidth = root.prefWidth(
          if (heightSetByUser >= 0) heightSetByUser else -1);
        rootWidth = boundedSize(rootWidth,
          root.minWidth(if (heightSetByUser >= 0) heightSetByUser else -1),
          root.maxWidth(if (heightSetByUser >= 0) heightSetByUser else -1));
        computeWidth = true;
      }

      if (heightSetByUser < 0) {
        rootHeight = root.prefHeight(if (widthSetByUser >= 0) widthSetByUser else -1)
        rootHeight = boundedSize(rootHeight,
          root.minHeight(if (widthSetByUser >= 0) widthSetByUser else -1),
          root.maxHeight(if (widthSetByUser >= 0) widthSetByUser else -1));
        computeHeight = true;
      }

      // use the preferred size to layout
      val contentBias: Orientation = root.getContentBias();
      // With horizontal bias, height depends on the final width, so it is recomputed from
      // rootWidth; vertical bias does the reverse. A dimension the user set is never replaced.
      if (contentBias == Orientation.HORIZONTAL) {
        if (heightSetByUser < 0) {
          rootHeight = boundedSize(root.prefHeight(rootWidth),
            root.minHeight(rootWidth), root.maxHeight(rootWidth));
          computeHeight = true;
        }
      } else if (root.getContentBias() == Orientation.VERTICAL) {
        if (widthSetByUser < 0) {
          rootWidth = boundedSize(root.prefWidth(rootHeight),
            root.minWidth(rootHeight), root.maxWidth(rootHeight));
          computeWidth = true;
        }
      }
      root.resize(rootWidth, rootHeight);

      // A computed dimension sizes the scene to the root's extent: for a resizable root, layout
      // position plus translate plus layout size; otherwise the maximum of its bounds in parent.
      if (computeWidth) {
        scene.useReflection.setWidth(
          if (root.isResizable) root.getLayoutX + root.getTranslateX + root.getLayoutBounds.getWidth
          else root.getBoundsInParent.getMaxX
        );
      } else {
        scene.useReflection.setWidth(widthSetByUser);
      }

      if (computeHeight) {
        scene.useReflection.setHeight(
          if (root.isResizable)
            root.getLayoutY + root.getTranslateY + root.getLayoutBounds.getHeight
          else
            root.getBoundsInParent.getMaxY);
      } else {
        scene.useReflection.setHeight(heightSetByUser);
      }

      // Put off until later: the user-set sizes are written into the scene's own fields and the
      // window is asked to fit itself to the new scene size.
      runLater {
        scene.useReflection.widthSetByUser = widthSetByUser
        scene.useReflection.heightSetByUser = heightSetByUser
        if (scene.window != null) {
          // adjust the window's size to fit the new size of the scene
          scene.window.useReflection.adjustSize(false)
        }
      }
    }

    /**
     * Reads the dragboard of the scene's current drag-and-drop gesture through reflection; null
     * when no gesture is running.
     */
    def getDragBoard: Dragboard = {
      if (x.useReflection.dndGesture != null) {
        x.useReflection.dndGesture.useReflection.dragboard.asInstanceOf[Dragboard]
      } else {
        null
      }
    }

    // While the window is showing, the drag cursor is checked every 0.1 s.
    when(x.window != null && x.window.showing) ==> {
      every(0.1.s) --> {
        updateDragboardCursor()
      }
    }

    @Bind var dragboardCursor: ImageCursor = null

    def updateDragboardCursor(): Unit = {
      val db = getDragBoard
      if (db == null) {
        dragboardCursor = null
      } else {
        db.getContentTypes.asScala.toList

        val img = db.getDragView
        if (img == null) {
          dragboardCursor = null
        } else {
          // Drag images over 128 pixels in either direction only log a warning; they are still
          // used.
          if (img.getWidth > 128 || img.getHeight > 128) {
            Util.logger.warn("Too big images, for dragImage. Size: " + img.getWidth + "x" + img.getHeight + " max: 128x128")
          }

          // only replace the cursor when the drag view changed
          if (!(dragboardCursor != null && dragboardCursor.image == img &&
            dragboardCursor.hotspotX == db.getDragViewOffsetX &&
            dragboardCursor.hotspotY == db.getDragViewOffsetY)) {
            dragboardCursor = new ImageCursor(img, db.getDragViewOffsetX, db.getDragViewOffsetY)
          }
        }
      }
    }

    @Bind var fakeFocusedO: Option[TextInputControl] = None
    /**
     * Only an editable text control that owns focus counts; asInstanceOfOption gives None for any
     * other focus owner.
     */
    @Bind val focusedTextInputO: Option[TextInputControl] = <-- {
      Predef.WithAsInstanceOfOption(x.focusOwner).asInstanceOfOption[TextInputControl].filter(_.editable)
    }
    /**
     * A fake-focused control set by ExtNode takes priority over the real focus owner.
     */
    @Bind val fixedFocusedElement: Option[TextInputControl] = <-- {
      if (fakeFocusedO.isDefined) fakeFocusedO
      else focusedTextInputO
    }

    @Bind var textInputControlInfo: TextInputControlInfo = null
    /**
     * The version stays (-1, -1) here; the listener below stamps the real server version before
     * publishing to textInputControlInfo. The timestamp is focusTimestamp in nanoseconds.
     */
    @Bind val textInputControlInfoTmp = <-- {
      fixedFocusedElement.map { focused =>
        val textInput = TextInput(focused.text, (focused.anchor, focused.caretPosition), focused.jproID,
          (-1, -1))
        TextInputControlInfo(textInput, focused.vkType,
          focused.isInstanceOf[TextArea], null, new Data.DTime(focusTimestamp.div(nanosecond))
        )
      }
    }

    // The currently focused Window. When it is no longer showing, this moves
    // on to the nearest showing owner window.
    @Bind var focusedWindow: Window = {
      // The scene must already have a window when this field starts; it begins as that window.
      assert(x.window != null)

      // Walks up internalOwner until it finds a showing owner, makes that owner focused and
      // refreshes its scene's timestamp; if the chain ends at null, nothing changes. An app window
      // has no internalOwner, so the walk stops there.
      def updateParentWindow(x: Window): Unit = {
        val owner: Window = x.internalOwner
        assert(owner != x)
        if (owner != null && owner.showing) {
          focusedWindow = owner
          focusedWindow.scene.updateFocusTimestamp()
        } else if (owner != null) {
          updateParentWindow(owner)
        }
      }

      // Whenever the focused window stops showing, focus moves to the nearest showing ancestor.
      updated {
        when(focusedWindow != null && !focusedWindow.showing) --> {
          updateParentWindow(focusedWindow)
        }
      }
      x.window
    }

    def updateFocusTimestamp(): Unit = {
      focusTimestamp = time()
    }

    // If the client's last reported state matches the current text, selection and id, and was made
    // against the current server version, the change came from the client and the version stays.
    // Otherwise the stored client input is dropped and the second part of the version goes up, so
    // (0, 3) becomes (0, 4) after a setText made on the server.
    textInputControlInfoTmpBindable --> { withoutVersion: Option[TextInputControlInfo] =>
      fixedFocusedElement.map { focused =>
        if (focused.lastTextInputFromClient != null
          && focused.lastTextInputFromClient.copy(version = (-1, -1)) == TextInput(focused.text, (focused.anchor, focused.caretPosition), focused.jproID, (-1, -1))
          && focused.lastTextInputFromClient.version == serverInputVersion) {
          // nop
        } else {
          focused.lastTextInputFromClient = null
          serverInputVersion = (serverInputVersion._1, serverInputVersion._2 + 1)
        }
      }
      // With no focused text control, null is published instead of an info.
      textInputControlInfo = withoutVersion.map { info =>
        info.copy(textInput = info.textInput.copy(version = serverInputVersion))
      }.getOrElse(null)
    }

    // When this scene's window starts showing, the root window's scene records it as the focused
    // window and this scene's focus time is refreshed.
    updated {
      when(x.window != null && x.window.showing) --> {
        x.window.adamWindow.scene.focusedWindow = x.window
        updateFocusTimestamp()
      }
    }

    /**
     * Starts at zero, so a scene that was never shown reports a zero focus time.
     */
    @Bind var focusTimestamp: Time = 0.s
  }

  @Extension
  class ExtWindow(x: Window) {

    /**
     * Forwards to ExtWindowPosition.activateWindow2, whose body is empty.
     */
    def activateWindow(): Unit = {
      x.activateWindow2()
    }

    /**
     * A negative value means not set; layoutRoot then computes that dimension from the root's
     * preferred size.
     */
    @Bind var prefWH = (-1.0, -1.0)

    // Popups and owned stages get the repeated focus marking; every Stage also calls
    // activateStage.
    x match {
      case x: PopupWindow =>
        x.activateShowableWindow
      case x: Stage =>
        if (isShowableWindow(x))
          x.activateShowableWindow
        x.activateStage
      case _ =>
    }

    @Bind var popups = List.empty[Window]

    /**
     * The window position plus the scene's offset inside it, that is, where the scene's origin
     * lies.
     */
    @Bind val sceneXY = <-- (x.xy + x.scene.xy)
    @Bind val sceneWH = <-- (x.scene.wh)

    {
      // With this config flag, each position change of a popup applies its anchor position again
      // inside a runLater.
      if (Config.JPRO.workaroundWindowPosition && x.isInstanceOf[PopupWindow]) {
        val popup = x.asInstanceOf[PopupWindow]
        popup.xyBindable --> {
          runLater {
            x.useReflection.updateWindow(popup.anchorX, popup.anchorY)
          }
        }
      }

      // A showing window whose x or y is NaN is moved to (50, 50) after one second.
      when(x.showing && (x.x.isNaN || x.y.isNaN)) ==> {
        in(1.s) --> {
          Util.logger.info("WORKAROUND! setting XY for Window because current XY is NaN")
          x.xy = (50.0, 50.0)
        }
      }
    }
  }

  @Extension
  class ExtStage_cursors(stage: Window) {

    /**
     * Turns a JavaFX color into the RGBA data type, using its red, green, blue and opacity values.
     */
    implicit private def ColorToRGBA(x: Color): Data.RGBA =
      new Data.RGBA(x.getRed, x.getGreen, x.getBlue, x.getOpacity)

    @Bind var views = List.empty[ViewInfo]
    /**
     * One cursor per view, carrying its user id, color and mouse position.
     */
    @Bind val cursors = <-- {
      views.map(x => new Data.MultiViewCursor(x.userid, ColorToRGBA(x.color), x.mousePos))
    }
  }

  @Extension
  class ExtStage(x: Stage) {
    def activateStage: Unit = {}
  }

  /**
   * Popups and stages with an owner count as showable; a stage with no owner does not.
   */
  def isShowableWindow(x: Window): Boolean =
    x.isInstanceOf[PopupWindow] || (x.isInstanceOf[Stage] && x.asInstanceOf[Stage].getOwner != null)

  @Extension
  class ExtWindowPosition(x: Window) {

    def activateWindow2(): Unit = {}

    // while the window is showing, it is marked as focused every 0.2s
    def activateShowableWindow = when(x.showing) ==> {
      every(0.2.s) --> {
        // Sets the window's focused flag directly through reflection.
        x.useReflection.setFocused(true)
      }
    }

    /**
     * App windows carry the IS_APP_OBJECT key and are treated as roots: they have no owner and are
     * their own adamWindow.
     */
    def isApp: Boolean = x.getProperties.containsKey(Util.IS_APP_OBJECT)
    def internalOwner: Window = if (isApp) null else x.ownerWindow

    /**
     * adamWindow points to the very first window (without owner)
     */
    def adamWindow: Window =
      // A non-app window follows parentPopup up the chain. Without a showable owner, the root is
      // its owner if it has one, or else the window itself.
      if (isApp) x
      else parentPopup.map(_.adamWindow).getOrElse(if (ownerWindow != null) ownerWindow else x)

    def root: Parent = x.scene.root
    def spaceStart: (Double, Double) = root.translateXY

    def internalWH: Double2 = internalWHImpl(root)

    /**
     * A Region that has children but a (0, 0) size defers to its first child, recursively;
     * otherwise the result is translate plus labWH. A zero-sized wrapper around a 200x100 child at
     * translate (0, 0) gives (200, 100).
     */
    def internalWHImpl(x: Node): Double2 =
      x match {
        case r: Region =>
          if (r.childrenUnmodifiable.isEmpty)
            x.translateXY + x.labWH
          else
            r.wh match {
              case (0, 0) =>
                val firstChild = r.childrenUnmodifiable.apply(0)
                internalWHImpl(firstChild)
              case _ => x.translateXY + x.labWH
            }
        case _ =>
          x.translateXY + x.labWH
      }

    /**
     * Stages return their owner and other windows their popup owner. With
     * linkUnownedWindowsToFirstInstance, a non-app window with no owner is linked to the first
     * instance's stage, or to null when there is no first instance or its reference is empty.
     */
    def ownerWindow: Window = {
      val owner: Window =
        if (x.isInstanceOf[Stage]) x.asInstanceOf[Stage].getOwner
        else x.asInstanceOf[PopupWindow].ownerWindow
      if (Config.JPRO.linkUnownedWindowsToFirstInstance && owner == null && !isApp) {
        ServerInfo.firstInstance.flatMap { w => Option(w.get()) }.map { _.stage }.getOrElse { null }
      } else {
        owner
      }
    }

    /**
     * Autofix applies only to popups, unless it is switched off globally; it covers either all
     * popups or only those with autoFix set.
     */
    def useAutofix: Boolean =
      !Config.JPRO.disableJProPopupAutoFix && x.isInstanceOf[PopupWindow] &&
        (Config.JPRO.autoFixAllPopups || x.asInstanceOf[PopupWindow].autoFix)

    @Bind val parentPopup = <-- {
      // Set only when the owner is itself showable, meaning a popup or an owned stage; app windows
      // never have one.
      if (!x.getProperties.containsKey(Util.IS_APP_OBJECT) && Util.isShowableWindow(ownerWindow)) Some(ownerWindow) else None
    }

    // Position is screen related, we need to substract position of parrent (adamWindow)
    @Bind val xyPos = <-- (x.sceneXY - adamWindow.sceneXY)
    /**
     * Moves this popup by the amount its parent was shifted by clamping: the parent's usedPos
     * minus its xyPos, or (0, 0) without a parent. A parent clamped from (-20, 0) to (0, 0) gives
     * (20, 0).
     */
    @Bind val parrentCorrection = <-- {
      parentPopup.map { w =>
        w.usedPos - w.xyPos
      }.getOrElse((0.0, 0.0))
    }

    @Bind val xyCorrected = <-- (xyPos + parrentCorrection)

    // Stay inside parrent
    @Bind val usedPos: Double2 = <-- {
      // With autofix, the position is clamped between -spaceStart and the root window's scene size
      // minus this window's content size, which is floored at (0, 0). With an 800x600 root, a
      // 300x200 popup and spaceStart (0, 0), a wanted (700, 100) becomes (500, 100).
      if (useAutofix) {
        minmax(
          -spaceStart,
          xyCorrected,
          maxi((0.0, 0.0), x.adamWindow.sceneWH - internalWH)
        )
      } else xyCorrected
    }

    // Position offset to parent
    @Bind val xyOffToParent = <-- {
      // Top-level windows report their own usedPos, and nested popups the difference from their
      // parent's usedPos; ExtNode.sceneToCorner uses this as its translation.
      parentPopup.map { w =>
        usedPos - w.usedPos
      }.getOrElse(usedPos)
    }

    def isJProHidden(): Boolean =
      // Only a Boolean true under "jpro-hidden" hides the window; a missing key or a value of any
      // other type does not.
      x.getProperties.containsKey("jpro-hidden") && x.getProperties.get("jpro-hidden").isInstanceOf[java.lang.Boolean] && x.getProperties.get("jpro-hidden").asInstanceOf[Boolean]

    // Registration waits for runLater; then, while the window is showing, popups are enabled, and
    // it is neither an app window nor hidden, it is appended to its owner's popup list.
    runLater {
      when(x.showing && Config.JPRO.showPopups &&
        !x.getProperties.containsKey(Util.IS_APP_OBJECT) && !isJProHidden()) ==> {
        if (ownerWindow != null) {
          ownerWindow.popupsBindable <++ (x)
        }
      }
    }
  }

  /**
   * Totals across every canvas, used only by the detail logging in addFrame.
   */
  var overallFrameCounter = 0
  var overallBytes = 0

  /**
   * One batch of canvas commands: the encoded bytes and the objects passed with them.
   */
  class JCanvasFrame(val bytes: Array[Byte], val objects: Array[AnyRef]) extends Predef.allowsExtension

  @Extension
  class ExtCanvas(x: Canvas) {
    var frameCounter = 0
    @Bind var frames: List[JCanvasFrame] = Nil

    /**
     * Frames are appended in order. A frame whose first byte is SET_DIMS or RESET clears the
     * earlier frames first; byte 0 is always read, so bytes must not be empty.
     */
    def addFrame(bytes: Array[Byte], objs: Array[AnyRef]): Unit = {
      def logDetails(x: String): Unit = {
        if (Config.JPRO.canvasLogDetails) {
          Util.logger.info(x)
        }
      }

      if (bytes(0) == CanvasConstants.SET_DIMS || bytes(0) == CanvasConstants.RESET) {
        frames = Nil
      }
      frames = frames ::: new JCanvasFrame(bytes, objs) :: Nil
      frameCounter += 1
      Util.overallFrameCounter += 1
      Util.overallBytes += bytes.length
      logDetails("")
      logDetails("Canvas, id: " + x.id + " classes: " + x.styleClass.mkString("", ",", ""))
      logDetails("Canvas overall Frame counter: " + Util.overallFrameCounter)
      logDetails("Canvas overall bytes: " + Util.overallBytes)
      logDetails("Canvas Frame counter: " + frameCounter)
      logDetails("Canvas Frame byts: " + bytes.length)
      logDetails("Canvas Frame objs: " + objs.length)
      logDetails("Canvas Frame count: " + frames.length)
      if (frames.length > 1) {
        logDetails("Multiple Canvas Frames:" + frames.length)
      }
      // Past 100 buffered frames with no reset, the list is cut to its first 90, so it is the
      // newest frames that are dropped.
      if (frames.length > 100) {
        Util.logger.warn("Dropping Canvas Instructions, because of missing clear statement")
        frames = frames.take(90)
      }
    }
  }

  // activates every showing window on each frame
  runLater {
    everyFrame --> {
      // Goes through all windows on every frame, so a window that becomes shown is activated on
      // the next frame.
      val iterator = API.JVM.getAllWindows
      while (iterator.hasNext) {
        val window = iterator.next()
        if (window.isShowing) {
          window.activateWindow()
        }
      }
    }
  }
}
