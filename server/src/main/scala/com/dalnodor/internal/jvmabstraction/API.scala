/*
 * Fixes the JVM abstraction to a JVM8 instance and adds underscore-prefixed methods to JavaFX
 * fonts, key codes, scenes, windows and images. A call such as scene._getPeer forwards to the
 * matching AbstractJVM method of JVM, so callers never name the implementation.
 */
package com.dalnodor.internal.jvmabstraction

import com.sun.javafx.font.PGFont
import com.sun.javafx.tk.{TKScene, TKStage}
import javafx.scene.Scene
import javafx.scene.image.Image
import javafx.scene.input.KeyCode
import javafx.scene.text.Font
import javafx.stage.Window

/** The JVM abstraction in use, and extension methods over it. */
object API {

  val JVM: AbstractJVM = new JVM8

  implicit class ExtendFont(x: Font) {
    def _getNativeFont: PGFont = JVM.getNativeFont(x)
  }

  implicit class ExtendKeycode(x: KeyCode) {
    def _getCode: Int = JVM.getKeycodeCode(x)
  }

  implicit class ExtendScene(x: Scene) {
    def _getPeer: TKScene = JVM.getScenePeer(x)
  }

  implicit class ExtendWindow(x: Window) {
    def _getPeer: TKStage = JVM.getWindowPeer(x)
  }

  implicit class ExtendImage(x: Image) {
    def _getURL: String = JVM.getImageURL(x)
  }
}
