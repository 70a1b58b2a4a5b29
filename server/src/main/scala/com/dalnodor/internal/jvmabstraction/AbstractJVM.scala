package com.dalnodor.internal.jvmabstraction

import java.lang.ref.WeakReference
import java.util.{Collections, WeakHashMap}

import com.sun.javafx.font.PGFont
import com.sun.javafx.geom.BaseBounds
import com.sun.javafx.geom.transform.BaseTransform
import com.sun.javafx.scene.canvas.CanvasHelper
import com.sun.javafx.sg.prism.{GrowableDataBuffer, NGCanvas, NGNode}
import com.sun.javafx.tk.{TKScene, TKStage, Toolkit}
import javafx.scene.canvas.Canvas
import javafx.scene.control.{Button, TextInputControl}
import javafx.scene.image.Image
import javafx.scene.input.KeyCode
import javafx.scene.text.Font
import javafx.scene.{Node, Scene}
import javafx.stage.Window

/**
 * The JavaFX internals the server needs, behind one interface (the implementation depends on the
 * JavaFX version; API.JVM holds the one in use).
 */
abstract class AbstractJVM {

  /** All windows of the toolkit (a snapshot: windows may open or close while it is iterated). */
  def getAllWindows(): java.util.Iterator[Window]

  def getImageURL(x: Image): String

  def getKeycodeCode(x: KeyCode): Int

  def getNodePeer(x: Node): NGNode

  def getScenePeer(x: Scene): TKScene

  def getWindowPeer(x: Window): TKStage

  def getNativeFont(x: Font): PGFont

  /** Reduces the key handling of a text input to what the server must still do itself. */
  def fixShortcuts(x: TextInputControl): Unit

  def isVirtualFlow(x: Node): Boolean

  /** Keeps the default/cancel accelerators of a button from outliving its scene. */
  def fixButton(button: Button): Unit

  /**
   * Hands the drawing commands of every Canvas to f whenever they reach the canvas' renderer: the
   * command bytes and the objects they reference. f returns whether it wants the next commands of
   * that canvas too.
   */
  def setCanvasUpdatePeer(f: (Canvas, Array[Byte], Array[Object]) => Boolean): Unit
}

/**
 * The canvas hook for JavaFX 9+: the toolkit's Canvas accessor is replaced by one whose peers
 * (NGCanvas) pass each command buffer to the callback before rendering it as usual. Only canvases
 * whose peer is created after the installation are hooked.
 */
private[jvmabstraction] object CanvasUpdatePeer {

  @volatile private var callback: (Canvas, Array[Byte], Array[Object]) => Boolean = null

  def set(f: (Canvas, Array[Byte], Array[Object]) => Boolean): Unit = {
    installed
    callback = f
  }

  private lazy val installed: Unit = {
    // Canvas' static initializer registers its accessor
    Class.forName(classOf[Canvas].getName, true, classOf[Canvas].getClassLoader)
    val field = classOf[CanvasHelper].getDeclaredField("canvasAccessor")
    field.setAccessible(true)
    val original = field.get(null).asInstanceOf[CanvasHelper.CanvasAccessor]
    field.set(null, new CanvasHelper.CanvasAccessor {
      override def doCreatePeer(node: Node): NGNode = new RecordingNGCanvas(node.asInstanceOf[Canvas])
      override def doUpdatePeer(node: Node): Unit = original.doUpdatePeer(node)
      override def doComputeGeomBounds(node: Node, bounds: BaseBounds, tx: BaseTransform): BaseBounds =
        original.doComputeGeomBounds(node, bounds, tx)
      override def doComputeContains(node: Node, localX: Double, localY: Double): Boolean =
        original.doComputeContains(node, localX, localY)
    })
  }

  private class RecordingNGCanvas(canvas: Canvas) extends NGCanvas {
    private var wanted = true
    private var dims = Seq.empty[Byte]

    override def updateRendering(buf: GrowableDataBuffer): Boolean = {
      val f = callback
      if (f != null && wanted && buf != null && !buf.isEmpty) {
        // copied before rendering: the renderer may merge the buffer into its own and recycle it
        val all = Buffer.bytes(buf)
        // every buffer begins with SET_DIMS; it is handed on only when the size changed since the last buffer
        val bytes = if (all.length >= 9 && all(0) == NGCanvas.SET_DIMS) {
          val same = dims == all.slice(1, 9).toSeq
          dims = java.nio.ByteBuffer.allocate(8).putFloat(canvas.getWidth.toFloat).putFloat(canvas.getHeight.toFloat).array.toSeq
          if (same) all.drop(9) else all
        } else all
        if (bytes.nonEmpty) {
          try wanted = f(canvas, bytes, Buffer.objects(buf).map(Buffer.toFXObject))
          catch { case e: Exception => org.slf4j.LoggerFactory.getLogger(getClass.getName).error("Error in the canvas update hook", e) }
        }
      }
      super.updateRendering(buf)
    }
  }

  /** The unread part of a command buffer (its fields are package-private). */
  private object Buffer {
    private def field(name: String) = {
      val f = classOf[GrowableDataBuffer].getDeclaredField(name)
      f.setAccessible(true)
      f
    }
    private val vals = field("vals")
    private val readValPos = field("readvalpos")
    private val writeValPos = field("writevalpos")
    private val objs = field("objs")
    private val readObjPos = field("readobjpos")
    private val writeObjPos = field("writeobjpos")

    def bytes(b: GrowableDataBuffer): Array[Byte] = {
      val a = vals.get(b).asInstanceOf[Array[Byte]]
      if (a == null) Array.emptyByteArray
      else java.util.Arrays.copyOfRange(a, readValPos.getInt(b), writeValPos.getInt(b))
    }

    def objects(b: GrowableDataBuffer): Array[Object] = {
      val a = objs.get(b).asInstanceOf[Array[Object]]
      if (a == null) Array.empty[Object]
      else java.util.Arrays.copyOfRange(a, readObjPos.getInt(b), writeObjPos.getInt(b))
    }

    /** Images are referenced by their toolkit image; they are handed on as JavaFX images. */
    private val fxImages = Collections.synchronizedMap(new WeakHashMap[AnyRef, WeakReference[Image]]())

    def toFXObject(x: Object): Object = x match {
      case img: com.sun.prism.Image =>
        val cached = Option(fxImages.get(img)).map(_.get).orNull
        if (cached != null) cached
        else {
          val fx = Toolkit.getImageAccessor.fromPlatformImage(img)
          fxImages.put(img, new WeakReference(fx))
          fx
        }
      case _ => x
    }
  }
}
