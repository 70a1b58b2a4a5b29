package com.dalnodor.example

import javafx.application.Application
import javafx.scene.Scene
import javafx.scene.control.{Button, Label, TextField}
import javafx.scene.layout.VBox
import javafx.stage.Stage

/** Shows in its label what input reached it. */
class InputTestApp extends Application {
  def start(stage: Stage): Unit = {
    val label = new Label("idle")
    val button = new Button("Press")
    button.setOnAction(_ => label.setText("clicked"))
    val field = new TextField("edit me")
    val scene = new Scene(new VBox(10, label, button, field), 400, 300)
    scene.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, (e: javafx.scene.input.KeyEvent) => label.setText("key " + e.getCode))
    scene.setOnScroll(e => label.setText("scrolled " + e.getDeltaY))
    stage.setScene(scene)
    stage.show()
    field.requestFocus()
  }
}
