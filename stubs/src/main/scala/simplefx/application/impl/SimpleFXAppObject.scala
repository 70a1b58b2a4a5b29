// Stand-in for the simplefx library's SimpleFXAppObject, written from the project's callers.
package simplefx.application.impl

import javafx.scene.Scene
import javafx.stage.Stage

class SimpleFXAppObject(primaryStage: Stage) {
  def stage(): Stage = primaryStage
  def scene: Scene = primaryStage.getScene
  def scene_=(s: Scene): Unit = primaryStage.setScene(s)
  def showStage: Boolean = true
}
