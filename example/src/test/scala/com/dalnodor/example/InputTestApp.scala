/*
 * Shows in one label which input reached it: button clicks, keys, scrolls on the scene, on an
 * embedded inner stage or on two rectangles in a popup. It also counts clicks and keeps the stage,
 * popup and itself reachable so tests can drive them from outside.
 */
package com.dalnodor.example

import javafx.application.Application
import javafx.scene.Scene
import javafx.scene.control.{Button, Label, TextField}
import javafx.scene.layout.{HBox, Pane, VBox}
import javafx.scene.shape.Rectangle
import javafx.stage.{Popup, Stage}
import com.dalnodor.webapi.StageView

/** Shows in its label what input reached it; the last started one is kept. */
class InputTestApp extends Application {
  /**
   * Kept so tests can hide and show the stage again.
   */
  var stage: Stage = null
  /**
   * Raised on the FX thread by each button action; tests read it through `inFX`.
   */
  var clicks = 0
  val popup = new Popup()

  def start(stage: Stage): Unit = {
    this.stage = stage
    val label = new Label("idle")
    val button = new Button("Press")
    button.setOnAction(_ => { clicks += 1; label.setText("clicked") })
    val field = new TextField("edit me")
    val innerStage = new Stage()
    innerStage.setScene(new Scene(new Pane(), 50, 30))
    // Reports whether control was down, so a test can check that the modifier reaches the inner
    // scene.
    innerStage.getScene.setOnScroll(e => label.setText("inner scroll, control " + e.isControlDown))
    val view = new StageView(innerStage)
    view.setMinHeight(30)
    // Lets the whole area of the view take input, even where the inner pane draws nothing.
    view.setPickOnBounds(true)
    val scene = new Scene(new VBox(10, label, button, field, view), 400, 300)
    // A filter runs before the focused text field handles the key, so every pressed key reaches
    // the label.
    scene.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, (e: javafx.scene.input.KeyEvent) => label.setText("key " + e.getCode))
    scene.setOnScroll(e => label.setText("scrolled " + e.getDeltaY))
    val (left, right) = (new Rectangle(50, 50), new Rectangle(50, 50))
    left.setOnScroll(_ => label.setText("popup left"))
    right.setOnScroll(_ => label.setText("popup right"))
    popup.getContent.add(new HBox(left, right))
    stage.setScene(scene)
    stage.show()
    // Set on the inner stage before it is shown.
    innerStage.getProperties.put("jpro-hidden", true)
    innerStage.show()
    // The field gets focus, so text input tokens go to it.
    field.requestFocus()
    InputTestApp.last = this
  }
}

object InputTestApp {
  @volatile var last: InputTestApp = null
}
