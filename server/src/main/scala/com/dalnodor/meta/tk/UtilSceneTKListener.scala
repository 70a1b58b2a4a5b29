/*
 * Bridges JavaFX scene internals and the program's Input event tokens. Implicit conversions map
 * JavaFX mouse event types, mouse buttons and key event types to and from Input values, and
 * unknown mouse values are logged and then thrown through ???. Reflection instantiates Scene's
 * inner listener classes so the scene, drop-target and drag-source listeners can be driven from
 * outside JavaFX. ExtendView reaches a scene's peers, platform View and monocle Window, builds
 * native mouse and touch input on that window, forces focus flags, and detects drag start.
 * SceneWithOutTKListener creates each listener lazily per wrapper instance.
 */
package com.dalnodor.meta.tk

import com.dalnodor.internal.jvmabstraction.API.{ExtendScene, ExtendWindow}
import javafx.scene.Scene
import com.sun.glass.ui.View
import com.sun.glass.ui.Window
import com.sun.glass.ui.monocle.input.fork.{NativeMouseInput, NativeMouseInputSynthesizer, NativeTouchInput, WindowMouseState}
import com.sun.javafx.tk.{TKDragSourceListener, TKDropTargetListener, TKSceneListener, TKScene, TKStage}

import p.Data.Input
import simplefx.all._
import simplefx.core._
import simplefx.util.ReflectionUtil._

import scala.language.implicitConversions

object UtilSceneTKListener {

  /**
   * True only when the glass.platform property equals "monocle" ignoring case; an unset property
   * gives false, and the value is read once on first access.
   */
  lazy val isMonocle = System.getProperty("glass.platform") match {
    case null => false
    case p => p.toLowerCase == "monocle"
  }

  lazy val logger = org.slf4j.LoggerFactory.getLogger(getClass.getName)

  /**
   * MOUSE_DRAGGED collapses to MouseMoved, so converting it back through toEventType yields
   * MOUSE_MOVED; any other type logs a warning and then throws NotImplementedError.
   */
  implicit def fromEventType(x: javafx.event.EventType[javafx.scene.input.MouseEvent]): Input.MouseEventType = x match {
    case javafx.scene.input.MouseEvent.MOUSE_PRESSED => Input.MousePressed
    case javafx.scene.input.MouseEvent.MOUSE_RELEASED => Input.MouseReleased
    case javafx.scene.input.MouseEvent.MOUSE_MOVED => Input.MouseMoved
    case javafx.scene.input.MouseEvent.MOUSE_CLICKED => Input.MouseClicked
    case javafx.scene.input.MouseEvent.MOUSE_DRAGGED => Input.MouseMoved
    case javafx.scene.input.MouseEvent.MOUSE_ENTERED => Input.MouseEntered
    case javafx.scene.input.MouseEvent.MOUSE_EXITED => Input.MouseExited
    case e => logger.warn("unexpected mouse-event: " + e); ???
  }

  /**
   * No Input value maps to MOUSE_DRAGGED, so drag events cannot be recreated from Input tokens.
   */
  implicit def toEventType(x: Input.MouseEventType): javafx.event.EventType[javafx.scene.input.MouseEvent] = x match {
    case Input.MousePressed => javafx.scene.input.MouseEvent.MOUSE_PRESSED
    case Input.MouseReleased => javafx.scene.input.MouseEvent.MOUSE_RELEASED
    case Input.MouseMoved => javafx.scene.input.MouseEvent.MOUSE_MOVED
    case Input.MouseClicked => javafx.scene.input.MouseEvent.MOUSE_CLICKED
    case Input.MouseEntered => javafx.scene.input.MouseEvent.MOUSE_ENTERED
    case Input.MouseExited => javafx.scene.input.MouseEvent.MOUSE_EXITED
    case e => logger.warn("unexpected mouse-event: " + e); ???
  }



  /**
   * Only these four buttons convert; any other constant logs and throws.
   */
  implicit def fromMouseButton(x:javafx.scene.input.MouseButton) : Input.MouseButtonToken =
    x match {
      case javafx.scene.input.MouseButton.MIDDLE => Input.MouseButtonMiddle
      case javafx.scene.input.MouseButton.NONE => Input.MouseButtonNone
      case javafx.scene.input.MouseButton.PRIMARY => Input.MouseButtonPrimary
      case javafx.scene.input.MouseButton.SECONDARY => Input.MouseButtonSecondary
      case e => logger.warn("unexpected mouse-button: " + e); ???
  }


  implicit def toMouseButton(x:Input.MouseButtonToken) : javafx.scene.input.MouseButton =
    x match {
      case Input.MouseButtonMiddle => javafx.scene.input.MouseButton.MIDDLE
      case Input.MouseButtonNone => javafx.scene.input.MouseButton.NONE
      case Input.MouseButtonPrimary=> javafx.scene.input.MouseButton.PRIMARY
      case Input.MouseButtonSecondary => javafx.scene.input.MouseButton.SECONDARY
      case e => logger.warn("unexpected mouse-button: " + e); ???
  }


  private val KeyEventMap = Map[Input.KeyEventType, javafx.event.EventType[javafx.scene.input.KeyEvent]](
    Input.KeyPressed -> javafx.scene.input.KeyEvent.KEY_PRESSED,
    Input.KeyReleased -> javafx.scene.input.KeyEvent.KEY_RELEASED,
    Input.KeyTyped -> javafx.scene.input.KeyEvent.KEY_TYPED
  )

  /**
   * Reverse lookup built by swapping pairs, valid because the three JavaFX types are distinct;
   * both maps throw NoSuchElementException for an absent key.
   */
  private val KeyEventMapRev = KeyEventMap.map(_.swap)

  implicit def toJKeyEvent(x: Input.KeyEventType): javafx.event.EventType[javafx.scene.input.KeyEvent] =
    KeyEventMap(x)

  implicit def toKeyEvent(x: javafx.event.EventType[javafx.scene.input.KeyEvent]): Input.KeyEventType =
    KeyEventMapRev(x)

  /**
   * Each suffix is matched against the names of Scene's declared inner classes, so
   * "ScenePeerListener" finds a class named like Scene$ScenePeerListener.
   */
  def getDropListener(scene: Scene): TKDropTargetListener = getFromScene[TKDropTargetListener](scene, "DropTargetListener")
  def getDragSourceListener(scene: Scene): TKDragSourceListener = getFromScene[TKDragSourceListener](scene, "DragSourceListener")
  def getSceneListener(scene: Scene): TKSceneListener = getFromScene[TKSceneListener](scene, "ScenePeerListener")

  // Instantiates the inner class of Scene whose name ends with the given suffix.
  def getFromScene[A](scene: Scene, classname: String): A = {
    val sceneClass = classOf[Scene]
    val classes = sceneClass.getDeclaredClasses
    // head throws when no inner class matches; with several matches the first in
    // getDeclaredClasses order wins.
    val peerListener = classes.filter(c => c.getName.endsWith(classname)).head
    // An inner class constructor takes the enclosing Scene as its only argument, and setAccessible
    // lets it be invoked even when not public.
    val constructor = peerListener.getDeclaredConstructor(sceneClass)
    constructor.setAccessible(true)
    constructor.newInstance(scene).asInstanceOf[A]
  }

  @extension class ExtendView(x: Scene) {
    def getScenePeer: TKScene = ExtendScene(x)._getPeer
    def getWindowPeer: TKStage = ExtendWindow(x.window)._getPeer
    /**
     * Null when the scene has no peer; getScenePeer is evaluated a second time in the non-null
     * branch.
     */
    def view: View = getScenePeer match {
      case null => null
      case _ => getScenePeer.useReflection.getPlatformView().asInstanceOf[View]
    }
    def monocleWindow: Window = view match {
      case null => null
      case _ => view.getWindow
    }

    /**
     * Per wrapper instance, remembers the last non-null window so callers still get one after the
     * view disappears.
     */
    private var latestMonocleWindow: Window = null
    def getLatestMonocleWindow = monocleWindow match {
      case null =>
        latestMonocleWindow
      case w =>
        this.latestMonocleWindow = w
        w
    }

    // Mouse input bound to the mouse state of the current monocle window.
    lazy val mouseInput = new NativeMouseInput {
      // Runs on first access only, so the window is captured then and never refreshed; a scene
      // without a monocle window fails the assertion.
      assert(monocleWindow != null, "MonocleWindow was null!")
      this.useReflection.state = new WindowMouseState(monocleWindow)
    }
    /**
     * Wraps the same mouseInput, so first access also forces mouseInput and its assertion.
     */
    lazy val touchInput  = new NativeTouchInput(new NativeMouseInputSynthesizer(mouseInput), monocleWindow)

    /**
     * The parameter shadows the object-level isMonocle, so the caller picks the path; off monocle,
     * focus is forced only for an unfocused window whose peer is a quantum WindowStage, setting
     * both the Window and its platform window.
     */
    def setInternalFocusedToTrue(isMonocle: Boolean): Unit = {
      if (x.window != null) {
        if(isMonocle) {
          if(x.monocleWindow != null) x.monocleWindow.useReflection.isFocused = true
        } else {
          if (!x.window.isFocused) {
            x.getWindowPeer match {
              case null =>
              case peer =>
                if (peer.getClass.getName == "com.sun.javafx.tk.quantum.WindowStage") {
                  x.window.useReflection.setFocused(true)
                  peer.useReflection.platformWindow.useReflection.isFocused = true
                }
            }
          }
        }
      }
    }

    def getDragSourceListener = getScenePeer match {
      case null => null
      case _ => getScenePeer.useReflection.dragSourceListener
    }

    /**
     * Baseline taken when the wrapper is built; dragHasStarted reports true once the peer's
     * listener no longer equals it, and dragDetected moves the baseline to the current listener.
     */
    private var old: AnyRef = getDragSourceListener
    def dragHasStarted(): Boolean = old != getDragSourceListener
    def dragDetected(): Unit = {
      old = getDragSourceListener
    }

  }

  @extension class SceneWithOutTKListener(scene: Scene) {
    val SCENE = scene

    /**
     * Created on first read of this instance; outTkListener reads the held listener through v, and
     * the two fields below follow the same pattern.
     */
    lazy val outTkListenerBindable = :=(getSceneListener(scene)).toROB
    def outTkListener = outTkListenerBindable.v

    lazy val outTkDropListenerBindable = :=(getDropListener(scene)).toROB
    def outTkDropListener = outTkDropListenerBindable.v

    lazy val outTkDragSourceListenerBindable = :=(getDragSourceListener(scene)).toROB
    def outTkDragSourceListener = outTkDragSourceListenerBindable.v
  }

}
