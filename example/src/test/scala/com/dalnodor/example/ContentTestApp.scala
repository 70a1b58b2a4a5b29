/*
 * Builds a scene with a 4 by 4 red image, a canvas holding a blue square, a label, a context menu
 * and an HTML view. The tests drive the canvas, menu and HTML view from outside through the
 * companion's `last` reference.
 */
package com.dalnodor.example

import javafx.application.Application
import javafx.scene.Scene
import javafx.scene.canvas.Canvas
import javafx.scene.control.{ContextMenu, Label, MenuItem}
import javafx.scene.image.{ImageView, WritableImage}
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.stage.Stage
import com.dalnodor.webapi.HTMLView

/** A generated image, a canvas, a context menu and an HTML view; the last started one is kept. */
class ContentTestApp extends Application {
  /**
   * Created as fields, not in `start`, so tests can reach them through `last`.
   */
  val html = new HTMLView("<b>first</b>")
  val label = new Label("menu owner")
  val menu = new ContextMenu(new MenuItem("the menu item"))
  val canvas = new Canvas(50, 50)

  def start(stage: Stage): Unit = {
    val image = new WritableImage(4, 4)
    for (x <- 0 until 4; y <- 0 until 4) image.getPixelWriter.setColor(x, y, Color.RED)
    canvas.getGraphicsContext2D.setFill(Color.BLUE)
    canvas.getGraphicsContext2D.fillRect(5, 5, 20, 20)
    html.setPrefSize(100, 50)
    stage.setScene(new Scene(new VBox(new ImageView(image), canvas, label, html), 300, 300))
    stage.show()
    // Set after `show`, so a test that reads it gets an instance that has already built its scene.
    ContentTestApp.last = this
  }
}

object ContentTestApp {
  /**
   * Volatile because the FX thread writes it and test threads read it.
   */
  @volatile var last: ContentTestApp = null
}
