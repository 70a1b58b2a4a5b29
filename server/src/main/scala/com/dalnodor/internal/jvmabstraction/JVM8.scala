package com.dalnodor.internal.jvmabstraction

import simplefx.all._
import java.lang.reflect.Field

import com.dalnodor.meta.util.ReducedKeyBindings
import com.sun.javafx.font.PGFont
import com.sun.javafx.sg.prism.NGNode
import javafx.scene.control.skin.{ButtonSkin, TextInputControlSkin, VirtualFlow}

import javafx.event.EventHandler
import simplefx.core._
import simplefx.util.ReflectionUtil._

class JVM8 extends AbstractJVM {

  override def getAllWindows(): java.util.Iterator[Window] = {
    new java.util.ArrayList[Window](javafx.stage.Window.getWindows()).iterator()
  }

  override def getImageURL(x: javafx.scene.image.Image): String = {
    x.getUrl()
  }

  override def getKeycodeCode(x: javafx.scene.input.KeyCode): Int = {
    x.getCode()
  }

  override def getNodePeer(x: Node): NGNode = {
    com.sun.javafx.scene.NodeHelper.getPeer[NGNode](x)
  }

  override def getScenePeer(x: Scene): com.sun.javafx.tk.TKScene = {
    com.sun.javafx.scene.SceneHelper.getPeer(x)
  }

  override def getWindowPeer(x: Window): com.sun.javafx.tk.TKStage = {
    com.sun.javafx.stage.WindowHelper.getPeer(x)
  }

  override def getNativeFont(x: Font): PGFont = {
    com.sun.javafx.scene.text.FontHelper.getNativeFont(x).asInstanceOf[PGFont]
  }

  def fixShortcutsStatic(): Unit = {
    // overwrites a private static final field through sun.misc.Unsafe
    def setFinalStatic(className: String, fieldName: String, newValue: Any): Unit = {
      val field = getClass.getClassLoader().loadClass(className).getDeclaredField(fieldName);
      field.setAccessible(true);

      // Field.set on a static final field throws IllegalAccessException even after
      // setAccessible(true), and since JDK 12 its FINAL bit can no longer be cleared, so Unsafe writes it.
      val unsafeField = classOf[sun.misc.Unsafe].getDeclaredField("theUnsafe");
      unsafeField.setAccessible(true);
      val unsafe = unsafeField.get(null).asInstanceOf[sun.misc.Unsafe];

      // The field is static: its class is initialized first (as Field.set does), so that its
      // initializer cannot overwrite the value later.
      unsafe.ensureClassInitialized(field.getDeclaringClass());
      unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), newValue);
    }

    // Any failure here, such as a missing class or field, propagates to the caller instead of
    // being caught as in fixShortcuts2.
    setFinalStatic("com.sun.javafx.scene.control.behavior.TextInputControlBehavior",
      "TEXT_INPUT_BINDINGS", ReducedKeyBindings.TEXT_INPUT_BINDINGS)
    setFinalStatic("com.sun.javafx.scene.control.behavior.TextAreaBehavior",
      "TEXT_AREA_BINDINGS", ReducedKeyBindings.TEXT_AREA_BINDINGS)
  }

  override def fixShortcuts(x: TextInputControl): Unit = {
    // fixShortcuts2 reads the skin when it runs, so it waits until the control has one and then
    // runs only once.
    onceWhen(x.skin != null) --> (fixShortcuts2(x))
  }

  def fixShortcuts2(x: TextInputControl): Unit = {
    try {
      val skin = x.getSkin();
      ReducedKeyBindings.install(x);
      // Every KEY_TYPED event is consumed, so typed keys reach no handler after this one. The
      // handler keeps using the skin present when it was added.
      x.addEventHandler(javafx.scene.input.KeyEvent.KEY_TYPED, new EventHandler[javafx.scene.input.KeyEvent] {
        override def handle(e: javafx.scene.input.KeyEvent): Unit = {
          skin.asInstanceOf[TextInputControlSkin[_]].setCaretAnimating(false);
          e.consume();
          skin.asInstanceOf[TextInputControlSkin[_]].setCaretAnimating(true);
        }
      });
    } catch {
      // Errors are printed and swallowed, so one failing control does not stop the caller.
      case e: Throwable =>
        println("Error at fixShourtcuts:");
        e.printStackTrace();
    }

  }

  override def isVirtualFlow(x: Node): Boolean = {
    x.isInstanceOf[VirtualFlow[_]]
  }

  // When the button leaves a scene, removes its default/cancel accelerators from that scene
  override def fixButton(button: Button): Unit = {
    // Holds the scene from before the latest change; it stays null until the first scene arrives,
    // so nothing is removed on that call.
    var oldScene: Scene = null
    button.sceneBindable --> { scene =>
      if (oldScene != null) {
        button.getSkin() match {
          case skin: ButtonSkin =>
            try {
              val defaultButtonRunnable = skin.useReflection.selectDynamic("defaultButtonRunnable")
              val cancelButtonRunnable = skin.useReflection.selectDynamic("cancelButtonRunnable")
              val defaultAcceleratorKeyCodeCombination = new KeyCodeCombination(KeyCode.ENTER)
              val cancelAcceleratorKeyCodeCombination = new KeyCodeCombination(KeyCode.ESCAPE)
              // KeyCodeCombination compares by key and modifiers, so these new instances find the
              // entries the skin registered.
              val currentDefaultRunnable = oldScene.getAccelerators().get(defaultAcceleratorKeyCodeCombination)
              val currentCancelRunnable = oldScene.getAccelerators().get(cancelAcceleratorKeyCodeCombination)
              // Each accelerator is removed only while it still runs this button's own runnable.
              // One set by another default or cancel button in the same scene is kept.
              if (defaultButtonRunnable.equals(currentDefaultRunnable)) {
                oldScene.getAccelerators().remove(defaultAcceleratorKeyCodeCombination);
              }
              if (cancelButtonRunnable.equals(currentCancelRunnable)) {
                oldScene.getAccelerators().remove(cancelAcceleratorKeyCodeCombination);
              }
            } catch {
              case e: Throwable =>
                println("Error while fixing Button", e)
            }
          case _ =>
        }
      }
      // Updated even when the skin is not a ButtonSkin or removal failed, so the next change
      // compares against the right scene.
      oldScene = scene
    }
  }

  /**
   * Use the given peer function to draw canvas
   * @param f The first function argument, of type simplefx.all.Canvas, is the canvas object.
   *          The second function argument, of type Array[Byte], is the recording command buffer to draw on canvas
   *          The third function argument, of type Array[Object], is the list of images that are referenced in the recording command buffer
   *          The return value, of type Boolean, indicates whether this function should be called whenever paint is called the next time
   */
  def setCanvasUpdatePeer(f: (simplefx.all.Canvas, Array[Byte], Array[Object]) => Boolean) = {
    CanvasUpdatePeer.set(f)
  }
}
