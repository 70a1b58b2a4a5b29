/*
 * Queues input tokens from an event stream and replays them into JavaFX scenes on the FX
 * application thread. Each arriving token is appended to `inputs`, and a drain is requested
 * through runLater. processOrRequest drains at most once per core time value and otherwise defers
 * to the next frame. While draining, runs of mouse-moves and same-direction scrolls can be merged.
 * processInput then picks the target window and shifts coordinates into it, and
 * processInputInScene turns each token into Monocle mouse or touch state or into toolkit listener
 * calls. On dispose, a synthetic move and exit release a pointer still inside the scene.
 */
package com.dalnodor.meta.tk

import com.dalnodor.internal.config.Config
import com.dalnodor.internal.jvmabstraction.API.ExtendKeycode
import com.dalnodor.meta.stream.Util._
import com.dalnodor.meta.tk.UtilSceneTKListener._
import com.sun.glass.ui.monocle.input.fork.{TouchState, WindowMouseState}
import javafx.application.Platform
import org.slf4j.{Logger, LoggerFactory}
import p.Data.Input.MouseEventToken
import p.Data._
import simplefx.all._
import simplefx.core._
import simplefx.experimental._
import simplefx.util.ReflectionUtil._

/**
 *
 * Reads the user input and processes them on the main scene.
 */
//noinspection ConvertExpressionToSAM
class SceneInputListener(stream: Event[Input.InputToken], primaryScene: Scene) {

  assert(primaryScene != null, "Scene was null: " + primaryScene)

  /**
   * Maps the integer codes carried by key-press and key-release tokens back to JavaFX key codes;
   * if two key codes share an integer, toMap keeps the later one.
   */
  val keyMap : Map[Int, javafx.scene.input.KeyCode] =
    KeyCode.all.map { x =>
      (x._getCode, x)
    }.toMap;

  lazy val logger : Logger = LoggerFactory.getLogger(this.getClass.getName)

  /**
   * Pending tokens in arrival order: the stream handler appends to the end, and processInputs and
   * combineInput consume from the head.
   */
  var inputs: Vector[Input.InputToken] = Vector.empty

  /**
   * lastRequestTime holds the core time of the last drain; scheduled stays true while a next-frame
   * retry is pending, so at most one retry is queued at a time.
   */
  var lastRequestTime: Time = 0.s
  var scheduled: Boolean = false

  /**
   * Must run outside the scheduler. If core time has moved since the last drain, this clears the
   * retry flag, records the time and drains unless disposed. Otherwise it hooks a single nextFrame
   * callback that re-enters through runLater. For example, with three requests at time 5s, the
   * first drains, the second hooks the retry and the third does nothing. Tokens left in the queue
   * then wait for the retry, which drains them only if core time has moved by then.
   */
  def processOrRequest(): Unit = {
    assert(!core.schedulerIsRunning())
    if (lastRequestTime != core.time) {
      scheduled = false
      lastRequestTime = core.time
      if (!disposed) {
        processInputs()
      }
    } else {
      // here we check, whether there could be an upcoming frame:
      if (!scheduled) {
        // no frame is scheduled yet
        scheduled = true
        core.nextFrame --> {
          runLater(processOrRequest())
        }
      }
    }
  }

  /**
   * Set only by onDispose; after that, processOrRequest stops draining, so tokens queued later
   * stay in `inputs`.
   */
  var disposed: Boolean = false

  // The handler only queues the token and requests a drain, so all processing happens later on the
  // FX thread, in arrival order.
  stream --> { input =>
    assert(input != null, "input was null!")
    inputs :+= input

    runLater(processOrRequest())
  }

  // mouseEntered is updated only on the Monocle mouse path. When it is still true, a buttonless
  // move and an exit are replayed at the last known position so the scene sees the pointer leave.
  // Any error is logged, not propagated.
  onDispose {
    try {
      disposed = true

      val forceRelease = mouseEntered
      if (forceRelease) {
        if (primaryScene.window != null) {
          // force-release the mouse in the scene!
          processInput(Input.MouseEventToken(Input.MouseMoved, previousMousePositionX, previousMousePositionY, Input.MouseButtonNone, synthesized = false, shiftDown = false, controlDown = false, altDown = false, metaDown = false, primaryDown = false, middleDown = false, secondaryDown = false))
          processInput(Input.MouseEventToken(Input.MouseExited, previousMousePositionX, previousMousePositionY, Input.MouseButtonNone, synthesized = false, shiftDown = false, controlDown = false, altDown = false, metaDown = false, primaryDown = false, middleDown = false, secondaryDown = false))
        } else {
          logger.info("On disposing SceneInputListener: primaryScene.window was null. Skipped the forced release of the mouse.")
        }
      }
    } catch {
      case e : Throwable =>
        logger.error("Error while disposing SceneInputListener", e)
    }
  }

  /**
   * Returns `next` alone when `x` is a MouseMoved and the two tokens differ only in x/y; comparing
   * copies with zeroed coordinates checks type, button and every flag at once. The earlier move is
   * thus dropped. Any other pair gives None.
   */
  def combineMouseMove(x : Input.InputToken, next : Input.InputToken) : Option[Input.InputToken] = {
    (next, x) match {
      case (nextmouse : Input.MouseEventToken, xmouse : Input.MouseEventToken) => {
        if (xmouse.`type` == Input.MouseMoved) { // input is a mouse-move
          if (xmouse.copy(x = 0, y = 0) == nextmouse.copy(x = 0, y = 0)) { // only x/y is different
            // this means, the mouse only moved! we don't need to spam the backend with this information. We just delete this mouse-move
            if (Config.JPRO.logUserInputEvents) {
              logger.info("Merged MouseEvents")
            }

            return Some(nextmouse)
          }
        }
      }
      case _ =>
    }
    return None
  }
  /**
   * Merges two scrolls at the same position whose horizontal and vertical deltas have matching
   * signs, with zero matching only zero; the result keeps next's modifiers and combines the deltas
   * with `+`. For example, (0,-3) then (0,-2) become one token, while (0,-3) then (0,2) stay
   * separate.
   */
  def combineScroll(x : Input.InputToken, next : Input.InputToken) : Option[Input.InputToken] = {
    (next, x) match {
      case (nextScroll : Input.ScrollEventToken, xScroll : Input.ScrollEventToken) => {
        if (xScroll.x == nextScroll.x && xScroll.y == nextScroll.y && xScroll.scroll._1.signum == nextScroll.scroll._1.signum && xScroll.scroll._2.signum == nextScroll.scroll._2.signum) {
          if (Config.JPRO.logUserInputEvents) {
            logger.info("Merged ScrollEvents")
          }
          return Some(nextScroll.copy(scroll = nextScroll.scroll + xScroll.scroll))
        }
      }
      case _ =>
    }
    return None
  }

  /**
   * Only when optimization is enabled and tokens are waiting: keeps folding the queue head into
   * `x` while a merge rule applies, removing each merged head. A run of five pure moves therefore
   * collapses into the last one. With an empty queue, `x` is returned unchanged.
   */
  def combineInput(x: Input.InputToken): Input.InputToken = {

    if (Config.JPRO.optimizeUserInput && !inputs.isEmpty) {
      lazy val next = inputs.head

      var optimized : Option[Input.InputToken] = Option.empty

      // Rules are tried in order, and the first one that matches wins.
      if (optimized.isEmpty) {
        optimized = combineMouseMove(x, next)
      }
      if (optimized.isEmpty) {
        optimized = combineScroll(x, next)
      }

      optimized match {
        case Some(combined) => {
          inputs = inputs.tail
          combineInput(combined)
        }
        case None => x
      }

    } else {
      x;
    }

  }

  /**
   * Drains the whole queue one token at a time; each token may absorb following ones before
   * dispatch. Off the FX thread it only logs and leaves the queue untouched.
   */
  def processInputs(): Unit = {
    if (Platform.isFxApplicationThread == false) {
      logger.error("We are not using the JavaFX-Thread after runlater! (shouldn't be possible, according to the API)")
    } else {

      while (!inputs.isEmpty) {
        val input = inputs.head
        inputs = inputs.tail
        if (Config.JPRO.logUserInputEvents) {
          logger.info("Got user-input-event: "+input)
        }

        processInput(combineInput(input))

      }

    }
  }

  def focusedWindow : Window = primaryScene.focusedWindow
  /**
   * previousWindow is the window that received the last press. Drags and releases keep going there
   * even after the pointer leaves it.
   */
  var previousWindow: Window = focusedWindow
  /**
   * Last mouse position, or the first touch point; used by onDispose for the forced release.
   */
  var previousMousePositionX : Double = 0
  var previousMousePositionY : Double = 0
  def processInput(input: Input.InputToken): Unit = {

    // The predicates are lazy, so each is evaluated only by the routing branch that needs it. A
    // touch counts as a press whenever it has any point.
    lazy val isPress: Boolean = input match {
      case mouse: MouseEventToken if mouse.`type` == Input.MousePressed => true
      case touch: Input.TouchEventToken if touch.points.nonEmpty => true
      case _ => false
    }

    // A release counts as a drag so that it reaches the same window as the press.
    lazy val isDrag: Boolean = input match {
      case mouse: MouseEventToken => {
        mouse.`type` == Input.MouseReleased || mouse.primaryDown || mouse.middleDown || mouse.secondaryDown
      }
      case _ => false
    }

    lazy val isKeyEvent: Boolean = input.isInstanceOf[Input.KeyEventToken]

    lazy val isClientInfo: Boolean = input.isInstanceOf[Input.ClientInfo]

    /**
     * Searches the window which contains the position of the input.
     */
    def getWindowOfInput: Window = {
      // Depth-first search that checks popups from the end of the list. Within each popup, its own
      // popups are tested before the popup itself, and the first hit wins. Tokens without a
      // position never match, so they fall back to the main window.
      def getWindowOfInputInWindow(popup: Window): Window = {

        assert(popup != null, "Window was null")

        var result: Window = null
        popup.popups.reverse.map { subpopup =>
          if (result == null) {
            result = getWindowOfInputInWindow(subpopup)
          }
          if (result == null && isInside(input, subpopup.usedPos, subpopup.wh)) {
            result = subpopup
          }
        }
        if (result != null) {
          result
        } else {
          if (isInside(input, popup.usedPos, popup.wh)) {
            popup
          } else {
            null
          }
        }
      }
      val w = primaryScene.window
      assert(w != null, "Window of main scene was null!")
      val r : Window = getWindowOfInputInWindow(w)
      if (r != null) r else w
    }

    // A touch with no points leaves the remembered position unchanged.
    input match {
      case mouse: Input.MouseEventToken => {
        previousMousePositionX = mouse.x
        previousMousePositionY = mouse.y
      }
      case _ =>
    }
    input match {
      case touch: Input.TouchEventToken if touch.points.nonEmpty => {
        previousMousePositionX = touch.points(0).pos.x
        previousMousePositionY = touch.points(0).pos.y
      }
      case _ =>
    }

    // Text inputs go to the primary scene with unchanged coordinates, and its handler then
    // searches the popups. A pointer press moves focus to the window under the pointer and
    // remembers that window. Drags and releases go to the remembered window, and other pointer
    // tokens go to the window under the pointer. Keys and client info go to the focused window.
    // Coordinates are shifted by the target's usedPos minus xyPos.
    input match {
      case t : Input.TextInputToken => {
        // there is a scene with the matching node. It could be a popupwindow or the primaryScene
        processInputInScene(input, primaryScene)
      }
      case _ if !isKeyEvent && ! isClientInfo =>
        if (isPress) {
          // set focus to the new window
          primaryScene.focusedWindow = getWindowOfInput
          focusedWindow.scene.updateFocusTimestamp()

          previousWindow = focusedWindow
          processInputInScene(moveInput(input, focusedWindow.usedPos - focusedWindow.xyPos), focusedWindow.scene)
        } else if (isDrag) {
          processInputInScene(moveInput(input, previousWindow.usedPos - previousWindow.xyPos), previousWindow.scene)
        } else {
          val window = getWindowOfInput
          processInputInScene(moveInput(input, window.usedPos - window.xyPos), window.scene)
        }
      case _ =>
        processInputInScene(moveInput(input, focusedWindow.usedPos - focusedWindow.xyPos), focusedWindow.scene)
    }
  }

  /**
   * Code of the most recent KeyPressed, read when a typed character arrives.
   */
  var lastKeyPressed : Int = 0

  var mouseEntered : Boolean = false
  /**
   * Monocle window of the last touch that had points; a touch with no points, meaning everything
   * was released, goes to this window.
   */
  var previousTouchEventWindow : com.sun.glass.ui.Window = null

  /**
   * Invokes the specific user-input on the scene
   */
  def processInputInScene(input: Input.InputToken, scene: Scene): Unit = {
    try {
      input match {
        case Input.TouchEventToken(points, isStill) => {

          val window = if (points.isEmpty) {
            previousTouchEventWindow
          } else {
            scene.getLatestMonocleWindow
          }

          previousTouchEventWindow = window

          val state = new TouchState(window)
          var point = new TouchState.Point()
          points.map { dpoint =>

            // Window position is added to each point. Because `p` is lazy and the null check comes
            // first, a missing window or a NaN result falls back to the raw position.
            lazy val p = primaryScene.window.xy + dpoint.pos
            val (px, py) = if (primaryScene.window != null && !p._1.isNaN && !p._2.isNaN) p else dpoint.pos

            point.id = dpoint.id
            point.x = px.toInt
            point.y = py.toInt
            state.addPoint(point)
          }
          // When the still flag is present, it is written through reflection into the click
          // generator's last press, if there is one.
          isStill.map { isStill =>
            val clickgen = primaryScene.useReflection.selectDynamic("clickGenerator");
            val lastPress = clickgen.useReflection.selectDynamic("lastPress");
            if (lastPress != null)
              lastPress.useReflection.updateDynamic("still") (isStill)
          }
          primaryScene.touchInput.useReflection.applyDynamic("setState") (state);
        }
        case Input.MouseEventToken(tpe, x, y, buttonToken, syn, shift, control, alt, meta, prim, middle, second) => {

          tpe match {
            // A context-menu request bypasses both dispatch paths and goes straight to menuEvent
            // with absolute coordinates.
            case Input.MouseContextMenu =>
              val (absx, absy) = (x, y) + scene.window.xy + scene.xy
              scene.outTkListener.menuEvent(x, y, absx, absy, false);
              return
            case _ =>
          }

          if (isMonocle) {
            lazy val p = primaryScene.window.xy + ((x, y))
            val state = new WindowMouseState(scene.getLatestMonocleWindow);

            def updateButton(pressed: Boolean, button: Int): Unit = {
              if (pressed) state.pressButton(button)
              else state.releaseButton(button)
            }

            mouseEntered = tpe != Input.MouseExited;
            // The state is first seeded with getState; position, buttons and modifiers are then
            // overwritten before setState pushes it back.
            primaryScene.mouseInput.useReflection.applyDynamic("getState") (state);
            val (px, py) = if (primaryScene.window != null && !p._1.isNaN && !p._2.isNaN) p else (x, y)
            state.setX(px.toInt);
            state.setY(py.toInt);
            updateButton(prim, com.sun.glass.events.MouseEvent.BUTTON_LEFT)
            updateButton(middle, com.sun.glass.events.MouseEvent.BUTTON_OTHER)
            updateButton(second, com.sun.glass.events.MouseEvent.BUTTON_RIGHT)

            state.setKeys(shift, control, alt, meta);

            scene.setInternalFocusedToTrue(true)
            // When the scene reports a drag start, the drag is signalled. An animation step then
            // writes the dragboard captured before the signal back into the drag gesture.
            if (scene.dragHasStarted()) {
              scene.dragDetected()
              primaryScene.mouseInput.notifyDragStart()
              val old = primaryScene.getDragBoard;
              runAsAnimation({
                val dragBoard = primaryScene.getDragBoard;
                if (old != null && old == dragBoard) {
                  // do nothing
                } else {
                }
                primaryScene.useReflection.selectDynamic("dndGesture").useReflection.updateDynamic("dragboard") (old)
              })
            }
            assert(primaryScene.mouseInput != null, "mouseInput was null!");
            primaryScene.mouseInput.useReflection.applyDynamic("setState") (state, false);
            return ;
          }

          val (absx, absy) = (x, y) + scene.window.xy + scene.xy

          // A move with any button held becomes MOUSE_DRAGGED; every other type maps through
          // toEventType.
          val fxEventType = if (prim || middle || second) {
            if (tpe == Input.MouseMoved) javafx.scene.input.MouseEvent.MOUSE_DRAGGED else toEventType(tpe)
          } else {
            toEventType(tpe)
          }

          scene.setInternalFocusedToTrue(false)
          val button = toMouseButton(buttonToken)

          // The listener's mouseEvent takes two extra trailing booleans except on the version-11
          // check, so reflection selects the matching call.
          if (Config.JavaFXVersion.is11) {
            scene.outTkListener.useReflection.applyDynamic("mouseEvent")(fxEventType,
              x, y, absx, absy,
              button,
              false, // popupTrigger
              syn, shift, control, alt, meta, prim, middle, second)
          } else {
            scene.outTkListener.useReflection.applyDynamic("mouseEvent")(fxEventType,
              x, y, absx, absy,
              button,
              false, // popupTrigger
              syn, shift, control, alt, meta, prim, middle, second,
              false,
              false)
          }

        }
        case Input.KeyEventToken(tpe, s, code, shift, control, alt, meta) => {

          import javafx.scene.input.{KeyCode => KCode}

          if (tpe == Input.KeyPressed) {
            lastKeyPressed = code
          }

          // A typed "@" right after a press of key code 76 is sent with alt cleared.
          val event = if (tpe == Input.KeyTyped) {
            val workaround = (s == "@" && lastKeyPressed == 76) // 76 = L
            if (workaround) {
              logger.info("Applying workaround for @ on Mac!")
            }
            // KeyTyped has "undefined" as keycode
            new javafx.scene.input.KeyEvent(toJKeyEvent(tpe), s, "", KeyCode.UNDEFINED, shift, control, !workaround && alt, meta);
          } else {
            // KeyPressed and KeyReleased has the actual keycodes as parameter

            val kcodeO = keyMap.get(code)
            if (kcodeO.isEmpty) {
              logger.warn("Unknown Keycode: "+code)
            }

            new javafx.scene.input.KeyEvent(toJKeyEvent(tpe), javafx.scene.input.KeyEvent.CHAR_UNDEFINED, s, kcodeO.getOrElse(KCode.UNDEFINED), shift, control, alt, meta);
          }

          scene.outTkListener.keyEvent(event);
        }
        case Input.TextInputToken(p.Data.TextInput(text,(start,end),id, version)) => {

          // Candidates are this scene plus its popups' scenes whose focused element has the
          // token's id and whose serverInputVersion._2 is at most the token's. With a server value
          // of 4, token versions 4 and 5 are accepted and 3 is rejected.
          val matchingElements = (scene :: scene.popups.map(_.scene)).filter { s =>
            val n = s.fixedFocusedElement
            n.isDefined && n.get.jproID == id && s.serverInputVersion._2 <= version._2
          }.map(_.fixedFocusedElement);

          if (!matchingElements.isEmpty) {
            val n = matchingElements.head

            try {
              // The scheduler is stopped only if this call started it. An exception is logged here
              // and rethrown to the outer handler, which logs it again.
              val sched = core.tryStartSchedulerStart
              try {
                n.get.lastTextInputFromClient = p.Data.TextInput(text, (start,end), id, version)
                n.get.asInstanceOf[TextInputControl].setText(text)
                n.get.asInstanceOf[TextInputControl].selectRange(start, end)
              } finally {
                if (sched) {
                  core.tryStartSchedulerStop(sched)
                }
              }
            } catch {
              case e : Throwable =>
                core.getLogger.logException(e)
                throw e
            }
          } else {
            // Without a match, nothing is applied and only the likely reason is logged.
            if (scene.getFocusOwner() != null) {
              if (scene.getFocusOwner().jproID != id) {
                logger.debug("prevented Input because jproID doesn't match: "+scene.getFocusOwner().jproID+" "+id)
              }
              if (scene.serverInputVersion._2 > version._2) {
                logger.debug("received input is outdated")
              }
            } else {
              logger.debug("scene has no focused elements")
            }
          }
        }
        case Input.ScrollEventToken(scroll, x, y, shift, control, alt, meta) =>

          // The position is made relative to the scene's window, then made absolute with the
          // primary window and scene offsets. Deltas are divided by ten, so (0,-30) becomes a
          // deltaY of -3.0.
          val (sceneX, sceneY) = (x, y) - scene.window.xyPos
          val (absx, absy) = (sceneX, sceneY) + primaryScene.window.xy + primaryScene.xy
          scene.outTkListener.scrollEvent(javafx.scene.input.ScrollEvent.SCROLL, scroll._1 / 10.0, scroll._2 / 10.0, 0.0, 0.0, 10.0, 10.0, 0, 0, 0, 0, 0,
            sceneX, sceneY, absx, absy, shift, control, alt, meta, false, false)

        // Size changes and client info need no scene call here.
        case _ : Input.ChangedSize =>

        case _ : Input.ClientInfo =>

      }

    } catch {
      case e : Throwable => logger.error("Error while processing the input: "+input+" app: "+ primaryScene.getSceneAppInfo, e)
    }
  }

  /**
   * Shifts the position of the input by offset.
   */
  def moveInput(input: Input.InputToken, offset: Double2): Input.InputToken = {
    input match {
      case Input.TouchEventToken(points, isStill) =>
        Input.TouchEventToken(points.map { dpoint =>
          Input.DTouchPoint(dpoint.id, dpoint.pos - offset)
        }, isStill)
      case mouse: Input.MouseEventToken =>
        mouse.copy(x = mouse.x - offset._1, y = mouse.y - offset._2)
      case scroll: Input.ScrollEventToken =>
        scroll.copy(x = scroll.x - offset._1, y = scroll.y - offset._2)
      case _ => input
    }
  }

  /**
   * minmax returns `p` only when it lies within the box, edges included: with xy (10,10) and wh
   * (100,50), (110,60) is inside and (111,60) is not. NaN geometry or a token without a position
   * gives false.
   */
  def isInside(input: Input.InputToken, xy: Double2, wh: Double2): Boolean = {
    val pos = getPos(input)
    pos.map { p =>
      (!xy._1.isNaN && !xy._2.isNaN && !wh._1.isNaN && !wh._2.isNaN) && minmax(xy, p, xy + wh) == p
    }.getOrElse(false)
  }
  /**
   * A touch with no points has no position.
   */
  def getPos(input: Input.InputToken): Option[Double2] = {
    input match {
      case mouse: Input.MouseEventToken =>
        Some((mouse.x, mouse.y))
      case scroll: Input.ScrollEventToken =>
        Some((scroll.x, scroll.y))
      case Input.TouchEventToken(points, isStill) =>
        points.headOption.map { dpoint =>
          dpoint.pos
        }
      case _ : Input.KeyEventToken => None
      case _ : Input.ChangedSize => None
      case _ : Input.TextInputToken => None
    }
  }

}
